/*
 * Holds an age range's two ends as plain int fields, set and read with no check that startAge
 * stays at or below endAge.
 */
package com.ralnoro.iwawa.iwawastore.iwawaapp.app;

/**
 * An age range in years, both ends inclusive.
 */
public class AgeRange {
    private int startAge;
    private int endAge;

    public int getStartAge() {
        return startAge;
    }

    public void setStartAge(int startAge) {
        this.startAge = startAge;
    }

    public int getEndAge() {
        return endAge;
    }

    public void setEndAge(int endAge) {
        this.endAge = endAge;
    }
}
