package com.calmetra.wmc.sketch.utils;

import android.graphics.Matrix;

/**
 * Reads values from a <code>Matrix</code>
 */
public class MatrixUtils {

    private MatrixUtils() {
    }

    /**
     * Gets the X translation of a matrix
     *
     * @param matrix Matrix
     * @return X translation
     */
    public static float getXValueFromMatrix(Matrix matrix) {
        return getValue(matrix, Matrix.MTRANS_X);
    }

    /**
     * Gets the Y translation of a matrix
     *
     * @param matrix Matrix
     * @return Y translation
     */
    public static float getYValueFromMatrix(Matrix matrix) {
        return getValue(matrix, Matrix.MTRANS_Y);
    }

    private static float getValue(Matrix matrix, int index) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[index];
    }
}
