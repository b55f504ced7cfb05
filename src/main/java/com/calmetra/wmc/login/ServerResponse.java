package com.calmetra.wmc.login;

/**
 * Response of the login server: the HTTP status code and the body
 */
public class ServerResponse {

    private final int mCode;
    private final String mMessage;

    public ServerResponse(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        return "ServerResponse [code=" + mCode + ", message=" + mMessage + "]";
    }
}
