/*
 * Holds an in-app billing response code and a readable message built from
 * IabHelper.getResponseDesc, which appends that description to any caller text; code 0 counts as
 * success.
 */
package com.calmetra.wmc.store.vending.utils;

/**
 * Represents the result of an in-app billing operation.
 */
public class IabResult {

    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // A null or all-blank message falls back to the bare description.
        if (message == null || message.trim().length() == 0) {
            mMessage = IabHelper.getResponseDesc(response);
        } else {
            mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")" ;
        }
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess(){
        // response code 0 means success
        return mResponse == 0;
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
