/*
 * Bridges Java to a native library for reading and writing GPIO states; the static block loads the
 * library on first use of the class, and the public static methods log each call and forward it to
 * a native function.
 */
package com.fenvorio.gpio;

import android.util.Log;

public class GpioManager {

    private static final String TAG = "Gpio Manager";
    private static int gpio;

    //Load native library
    static {
        Log.v(TAG,"Loading gpiolibrary_jni...");
        System.loadLibrary("gpiolibrary_jni");
    }

    //Constructor
    public GpioManager() {
        Log.v(TAG,"Creating Gpio service");
    }

	
    //Native functions
    private static native boolean JgetGpioState(int gpio);
    private static native int JsetGpioState(int gpio, int value);


    public static boolean getGpioState(int gpio) {
        Log.v(TAG,"getGpioState");
		boolean state = JgetGpioState(gpio);
        Log.v(TAG,"STATE "+state);
        return state;
    }

    public static int setGpioState(int gpio, boolean enable) {
        Log.v(TAG,"setGpioState");
        int intEnable = 0;
        // The native call receives 1 for true and 0 for false, and its int result is returned
        // unchanged.
        if (enable) intEnable = 1;
		
		int result = 0;
		GpioManager.gpio = gpio;
		result = JsetGpioState(gpio,intEnable);
		
        return result;
    }
	

}
