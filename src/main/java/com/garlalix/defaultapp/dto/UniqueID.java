package com.garlalix.defaultapp.dto;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * IDs are generated once and then cached in private shared preferences, so later calls return the
 * stored value.
 */
public class UniqueID {

    /*
     *  Application unique ID which is stored in shared preferences.
     */
    public static String getGobalUniqueAppID(Context pContext)
    {
        String lUniqueID;
        SharedPreferences lPref = pContext.getSharedPreferences("UNIQUE_APP_ID", android.content.Context.MODE_PRIVATE);
        lUniqueID = lPref.getString("UNIQUE_APP_ID", "NO_ID");
        // "NO_ID" marks a value not yet generated. commit() writes synchronously, so the read
        // below sees the new ID.
        if("NO_ID".equals(lUniqueID))
        {
            Log.d("UNIQUEID", "Unique App ID generated");
            lPref.edit().putString("UNIQUE_APP_ID", GenerateUniqueID(pContext,true)).commit();
        }
        return lPref.getString("UNIQUE_APP_ID", "NO_ID");
    }

	/*
     *  Device unique ID which is stored in shared preferences.
	 */

    public static String getGobalUniqueDeviceID(Context pContext)
    {
        String lUniqueID;
        SharedPreferences lPref = pContext.getSharedPreferences("UNIQUE_DEVICE_ID", android.content.Context.MODE_PRIVATE);
        lUniqueID = lPref.getString("UNIQUE_DEVICE_ID", "NO_ID");
        if("NO_ID".equals(lUniqueID))
        {
            Log.d("UNIQUEID", "Unique Device ID generated");
            lPref.edit().putString("UNIQUE_DEVICE_ID", GenerateUniqueID(pContext, false)).commit();
        }
        return lPref.getString("UNIQUE_DEVICE_ID", "NO_ID");
    }
	/*
	 * Builds an upper case MD5 hex ID from build property lengths and the Android ID,
	 * plus the package name for app IDs.
	 */
	private static String GenerateUniqueID(Context pContext, boolean isApp){
		// Each build field adds one digit, its length mod 10 (a length of 14 adds 4). This gives
		// "35" followed by 13 digits, 15 characters in all.
		String mDevIDShort = "35" +
		Build.BOARD.length()%10 + Build.BRAND.length()%10 + Build.CPU_ABI.length()%10 +
		Build.DEVICE.length()%10 + Build.DISPLAY.length()%10 + Build.HOST.length()%10 +
		Build.ID.length()%10 + Build.MANUFACTURER.length()%10 + Build.MODEL.length()%10 +
		Build.PRODUCT.length()%10 + Build.TAGS.length()%10 + Build.TYPE.length()%10 +
		Build.USER.length()%10;

		String mAndroidID = Settings.Secure.getString(pContext.getContentResolver(),Settings.Secure.ANDROID_ID); //hexadecimal format

        String mLongID;
        if (isApp) {
            String mPackageName = pContext.getPackageName();
            mLongID = mDevIDShort + mAndroidID + mPackageName;
        } else {
            mLongID = mDevIDShort + mAndroidID;
        }

        MessageDigest m = null;
		try {
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		m.update(mLongID.getBytes(),0,mLongID.length());
		byte[] md5Data = m.digest();

		String mUniqueID = new String();
		int b;
		// The 16 MD5 bytes become 32 hex characters, each byte padded to two digits. For example,
		// 0x0A becomes "0a", then "0A" after upper-casing.
		for (int i=0;i<md5Data.length;i++)
		{
			//Update Negative bytes
			b = (0xFF & md5Data[i]);
			// if it is a single digit, make sure it have 0 in front (proper padding)
			if (b <= 0xF) mUniqueID+="0";
			// add number to string
			mUniqueID+=Integer.toHexString(b);
		}
		return mUniqueID.toUpperCase();
	}
}
