/*
 * A Callable that captures a MainActivity, an OnlineSpeech, an int array, a long array and a long
 * at construction. On call it passes them unchanged to a static MainActivity method and returns
 * its result. The arrays are shared by reference, so any changes are visible to their creator.
 */
package com.fenrito.persiandictation;

import java.util.concurrent.Callable;

public final class SingleModelRecording implements Callable<Object> {
    public final MainActivity activity;
    public final OnlineSpeech speech;
    public final int[] chunk;
    public final long[] accepted;
    public final long owned;

    public SingleModelRecording(MainActivity activity, OnlineSpeech speech, int[] chunk, long[] accepted, long owned) {
        this.activity = activity;
        this.speech = speech;
        this.chunk = chunk;
        this.accepted = accepted;
        this.owned = owned;
    }

    @Override
    public final Object call() {
        return MainActivity.recordSingleModel(this.activity, this.speech, this.chunk, this.accepted, this.owned);
    }
}
