// Engine stand-in: how an asynchronous setting read or write ended.
package com.dortatra.wcl.api.settings;

/**
 * Engine stand-in: how an asynchronous setting read or write ended.
 */
public class AsyncSettingActionResponse {

    public enum Result {
        SUCCESS,
        ERROR_TIMEOUT,
        ERROR_UNKNOWN,
        ERROR_NOT_FOUND,
        ERROR_NOT_AVAILABLE,
        ERROR_NO_CONNECTION,
        ERROR_REQUEST_FAILED,
        ERROR_INVALID_TARGET
    }

    private final Result mResult;

    public AsyncSettingActionResponse(Result result) {
        mResult = result;
    }

    public Result getResult() {
        return mResult;
    }
}
