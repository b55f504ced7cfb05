package com.calmetra.wmc.utils;

/**
 * A ProgressStatus.
 */
public class ProgressStatus {

    /**
     * The Total.
     */
    private long mTotal = 0;
    /**
     * The Remaining.
     */
    private long mRemaining = 0;

    /**
     * Instantiates a new Progress status.
     */
    public ProgressStatus() {

    }

    /**
     * Instantiates a new Progress status.
     *
     * @param total     The total.
     * @param remaining The remaining.
     */
    public ProgressStatus(long total, long remaining) {
        mTotal = total;
        mRemaining = remaining;
    }

    /**
     * Gets the remaining.
     *
     * @return Returns the remaining.
     */
    public long getRemaining() {
        return mRemaining;
    }

    /**
     * Gets the total.
     *
     * @return Returns the total.
     */
    public long getTotal() {
        return mTotal;
    }

    @Override
    public String toString() {
        return "ProgressStatus{" +
                "mTotal=" + mTotal +
                ", mRemaining=" + mRemaining +
                '}';
    }
}
