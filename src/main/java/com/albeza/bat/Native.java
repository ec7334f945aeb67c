/*
 * Declares the JNI entry points into the loaded game library. Java passes key input, keyboard, ad
 * and purchase events to native code, and getKey turns the raw key.bin bytes into the purchase
 * key.
 */
package com.albeza.bat;

public class Native {
	//Generic
	public static native void keyBufferPush(String s);
	
	//Video
	public static native void videoOnCompleted();
	
	//Keyboard
	public static native void onKeyboardHidden();
	
	//Chartboost
	public static native void chartboostDidInitialize();
	public static native void chartboostDidDisplayInterstitial();
	public static native void chartboostDidDismissInterstitial();
	
	//Purchases
	public static native void onPurchase(int code, String message, String jsonData);
	public static native byte[] getKey(byte[] encodedKey);
	
	public static native void onPurchasesUpdated();
	public static native void onPurchasesSetupComplete(int code);
}
