package com.calmetra.wmc.store.vending.utils;

/**
 * Exception thrown when something went wrong with in-app billing. Holds the {@link IabResult} of
 * the failed operation.
 */
public class IabException extends Exception {

    private IabResult mResult;

    public IabException(IabResult result) {
        super(result.getMessage());
        mResult = result;
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    /**
     * Returns the result of the failed operation.
     */
    public IabResult getResult() {
        return mResult;
    }
}
