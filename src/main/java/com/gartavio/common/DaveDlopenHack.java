/*
 * Loads a native library when the class initializes and exposes one native method.
 */
package com.gartavio.common;

public class DaveDlopenHack
   {
    static
       {
       System.loadLibrary("dave_dlopen_hack");
       }

    /**
     * Bound to the library that the static block loads before any call.
     */
    public native static String dlopentest(String libPath);
    }
