package com.calmetra.wmc.social;

public class SocialValues
{
    /**
     *  States of the shared media
     */
    public enum ShareState
    {
        SHARE_STATE_NONE,
        SHARE_STATE_PENDING,
        SHARE_STATE_SUCCESS,
        SHARE_STATE_ERROR
    }
}
