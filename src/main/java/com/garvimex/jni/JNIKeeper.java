/*
 * Loads the native GarvimexJni library when the class loads and exposes two native lookups that
 * each take two string keys.
 */
package com.garvimex.jni;

public class JNIKeeper {

    static {
        System.loadLibrary("GarvimexJni");
    }

    public static native String getSomething(String key1, String key2);

    public static native byte[] getByteArray(String key1, String key2);

}
