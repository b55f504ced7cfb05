/*
 * Abstract base giving image and video shares one common view of id, peer URI, direction and type.
 */
package com.calmetra.wmc.contentshare.entities;

import com.dortatra.wcl.URI;

public abstract class ContentShare<T> {

    public enum Type {
        IMAGE_SHARE,
        VIDEO_SHARE
    }

    public abstract int getId();

    public abstract URI getPeer();

    public abstract boolean isIncoming();

    public abstract Type getType();
}
