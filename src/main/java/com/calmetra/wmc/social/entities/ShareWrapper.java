/*
 * Holds a share's numeric id, -1 until assigned, with its state.
 */
package com.calmetra.wmc.social.entities;

import com.calmetra.wmc.social.SocialValues;

public class ShareWrapper {

    public int id = -1;
    public SocialValues.ShareState state = SocialValues.ShareState.SHARE_STATE_NONE;

}
