/*
 * Carries the outcome of one collection step, or of several merged: a list of produced file paths
 * and a status that starts as UNKNOWN. Steps add paths with addAll and settle the status with the
 * two setters. getFilesList returns the internal list itself, so a caller's changes show up here.
 */
package com.calmetra.wmc.debugtools;

import java.util.ArrayList;
import java.util.List;

public class DebugToolsOperationResult {

    public enum OperationResult {
        UNKNOWN,
        FAILED_NO_LOGS,
        FAILED_ERROR,
        SUCCESS
    }

    private List<String> mFiles;

    private OperationResult mCurrentOperationResult;

    public DebugToolsOperationResult() {
        mFiles = new ArrayList<String>();
        mCurrentOperationResult = OperationResult.UNKNOWN;
    }

    public OperationResult getCurrentOperationResult() {
        return mCurrentOperationResult;
    }

    public void addAll(List<String> files) {
        mFiles.addAll(files);
    }

    public List<String> getFilesList() {
        return mFiles;
    }

    /**
     * Examples: UNKNOWN then FAILED_NO_LOGS gives FAILED_NO_LOGS; FAILED_ERROR then FAILED_NO_LOGS
     * stays FAILED_ERROR; FAILED_ERROR then SUCCESS gives SUCCESS.
     */
    public void setCurrentOperationResultConditional(OperationResult newOperationResult) {
        // Keep a success, ignore unknown results and never downgrade an error to "no logs"
        if (mCurrentOperationResult != OperationResult.SUCCESS
                && newOperationResult != OperationResult.UNKNOWN
                && (mCurrentOperationResult != OperationResult.FAILED_ERROR || newOperationResult != OperationResult.FAILED_NO_LOGS)) {
            setCurrentOperationResult(newOperationResult);
        }
    }

    /**
     * Overwrites with no merge rules, even a SUCCESS.
     */
    public void setCurrentOperationResult(OperationResult currentOperationResult) {
        mCurrentOperationResult = currentOperationResult;
    }
}
