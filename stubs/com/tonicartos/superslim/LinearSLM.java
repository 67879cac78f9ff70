/*
 * Stand-in for the SuperSLiM library (not served by Maven Central): only the members this app
 * calls. LinearSLM.ID marks items of a linear section, laid out one per row by LayoutManager.
 */
package com.tonicartos.superslim;

public class LinearSLM {

    public static final int ID = 1;

    private LinearSLM() {
    }
}
