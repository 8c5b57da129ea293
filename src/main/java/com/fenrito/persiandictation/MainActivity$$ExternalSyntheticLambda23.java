/*
 * A Callable that captures a MainActivity, an OnlineSpeech, an int array, a long array and a long
 * at construction. On call it passes them unchanged to a static MainActivity method and returns
 * its result. The arrays are shared by reference, so any changes are visible to their creator.
 */
package com.fenrito.persiandictation;

import java.util.concurrent.Callable;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda23 implements Callable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ OnlineSpeech f$1;
    public final /* synthetic */ int[] f$2;
    public final /* synthetic */ long[] f$3;
    public final /* synthetic */ long f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda23(MainActivity mainActivity, OnlineSpeech onlineSpeech, int[] iArr, long[] jArr, long j) {
        this.f$0 = mainActivity;
        this.f$1 = onlineSpeech;
        this.f$2 = iArr;
        this.f$3 = jArr;
        this.f$4 = j;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        return MainActivity.$r8$lambda$ZAg6TbRkCjDo__JJLfO1ht7_UGw(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
