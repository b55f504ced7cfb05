// Engine stand-in: a video share's history entry (type 512); its data is the share as it ended.
package com.dortatra.wcl;

public class VideoShareEntry extends TemplatedEntry<VideoShare> {

    public static final int TYPE = 512;

    public VideoShareEntry(VideoShare share) {
        super(TYPE, share.getPeer(), share.getIncoming(), share);
    }
}
