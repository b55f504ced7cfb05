package com.dortatra.wcl;

/**
 * Engine stand-in: a one-to-one chat's draft as the chat list sees it (type 131072).
 */
public class DraftEntry extends Entry {

    public static final int TYPE = 131072;

    private final String mContent;

    public DraftEntry(URI peer, String content) {
        this(TYPE, peer, content);
    }

    protected DraftEntry(int type, URI peer, String content) {
        super(type, peer, false);
        mContent = content;
        setDisplayed(true);
    }

    public String getContent() {
        return mContent;
    }

    public String getTextPreview() {
        return mContent;
    }

    @Override
    public Object getData() {
        return mContent;
    }
}
