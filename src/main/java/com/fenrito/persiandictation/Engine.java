/*
 * Static JNI entry points into the "persian_bridge" native library, which is loaded once when the
 * class is first used. Models come back as long handles, with 0 treated by LanguageDetector as a
 * failed lidLoad, and each handle must be released with free, sessionFree or lidFree.
 */
package com.fenrito.persiandictation;

final class Engine {
    static { System.loadLibrary("persian_bridge"); }
    static native void init(String nativeLibraryDir);
    static native int version();
    static native long load(String model, String vad);
    static native long sessionNew(long recognizer, String languages, String language, int sampleRate, boolean entropy);
    static native String push(long session, byte[] pcm, int offset, int length);
    static native String finish(long session);
    static native String[] languages(long session);
    static native void sessionFree(long session);
    static native void free(long recognizer);
    static native void pinFast();
    static native long lidLoad(byte[] model);
    static native String[] lidLanguages(long handle);
    static native boolean lidPredict(long handle, byte[] pcm, int offset, int length, boolean oneShot, float[] out);
    static native void lidFree(long handle);
}
