package com.fenvovio.treasurehunt.utils;

/**
 * Moving average over the last N values (used to smooth beacon distances).
 */
public class MovingAverageFilter {

    private final float[] values;
    private int count;
    private int next;

    /**
     * @param size number of recent values averaged
     */
    public MovingAverageFilter(int size) {
        values = new float[size];
    }

    /**
     * Adds value and returns the average of the values kept so far (at most size of them).
     */
    public float compute(float value) {
        values[next] = value;
        next = (next + 1) % values.length;
        if (count < values.length) {
            count++;
        }
        float sum = 0;
        for (int i = 0; i < count; i++) {
            sum += values[i];
        }
        return sum / count;
    }
}
