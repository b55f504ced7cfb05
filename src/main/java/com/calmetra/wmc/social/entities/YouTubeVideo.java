/*
 * Holds a YouTube video's id, title and description, plus a watch URL and a thumbnail URL that the
 * constructor builds from the id through YoutubeClient. No setters exist, so all five values are
 * fixed once constructed; the getters cover only the title and the two URLs.
 */
package com.calmetra.wmc.social.entities;

import com.calmetra.wmc.social.YoutubeClient;

public class YouTubeVideo {

    private String mVideoId;
    private String mTitle;
    private String mDescription;
    private String mThumbUrl;
    private String mVideoUrl;

    public YouTubeVideo(String videoId, String title, String description) {
        mVideoId = videoId;
        mTitle = title;
        mDescription = description;
        // Both URLs depend on the video id alone, so a null or wrong id gives matching wrong URLs
        // that cannot be corrected later.
        mVideoUrl = YoutubeClient.getYoutubeVideoUrl(videoId);
        mThumbUrl = YoutubeClient.getThumbnailUrl(videoId);
    }

    public String getTitle() {
        return mTitle;
    }

    public String getThumbUrl() {
        return mThumbUrl;
    }

    public String getVideoUrl() {
        return mVideoUrl;
    }

    @Override
    public String toString() {
        return "YoutubeVideo{" +
                "mVideoId='" + mVideoId + '\'' +
                ", mTitle='" + mTitle + '\'' +
                ", mDescription='" + mDescription + '\'' +
                ", mThumbUrl='" + mThumbUrl + '\'' +
                ", mVideoUrl='" + mVideoUrl + '\'' +
                '}';
    }
}
