// Engine stand-in: the media definitions of the engine SDK (audio formats).
package com.dortatra.wcl;

public class MediaDefinitions {

    public enum AudioFormat {
        AUDIOFORMAT_OGG
    }
}
