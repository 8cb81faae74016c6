/*
 * Reads the battery capacity from Android's internal PowerProfile class through reflection. The
 * class is looked up once when this class loads, each wrapper builds an instance from its Context,
 * and getBatteryCapacity invokes the method on that instance.
 */
package com.evlevio.charginginfo;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Wraps the PowerProfileClass for error handling and direct invoking of
 * methods via reflection
 */
public class PowerProfileWrapper {
	static final String TAG = PowerProfileWrapper.class.getSimpleName();
	static Class powerProfileClass = null; 
	final Object powerProfile; 

	static {
		try {
			powerProfileClass = Class.forName("com.android.internal.os.PowerProfile");
		} catch (Exception e){
			e.printStackTrace();
			Log.e(TAG, e.getMessage());
		} 
	}

	public PowerProfileWrapper(Context context) {
		Object localTemp = null;
		try {
			//create the power profile instance
			localTemp = powerProfileClass.
				getConstructor(Context.class).
				newInstance(context);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, e.getMessage());
		} finally {
			// Assigning in finally gives the final field exactly one value, which stays null when
			// the class was missing or construction failed.
			powerProfile = localTemp; 
		}
	}

	/**
	 * uses getBatteryCapacity method on android internal PowerProfile class 
	 * 
	 * @return the required battery Capacity
	 */
	public double getBatteryCapacity() {
		double value = 0;
		try {
			// Any failure, including a missing class or instance, is caught and gives 0.
			Method method = powerProfileClass.getMethod("getBatteryCapacity");
			Double d = (Double) method.invoke(powerProfile);
			value = d.doubleValue();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, e.getMessage());
		}
		return value;
	}
}
