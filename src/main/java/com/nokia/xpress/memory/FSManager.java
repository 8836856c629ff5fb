package com.nokia.xpress.memory;

import android.content.Context;
import android.os.StatFs;

import com.nokia.xpress.utils.Log;

public class FSManager {
	
	private static final String fsManagerLogTag = "FS manager";
	public static final long reservedFSThresholdMegabytes = 2;

	public static long getAvailableSpaceInBytes(String path)
	{
		long availableSpaceInBytes = -1;
		try 
		{
			StatFs statFs = new StatFs(path);
			availableSpaceInBytes = (long)statFs.getAvailableBlocks()
					* (long)statFs.getBlockSize();
		} 
		catch (Exception e)
		{
			Log.debug(fsManagerLogTag,
					"Exception while accessing external storage: "
							+ e.getMessage());
		}
		Log.debug(fsManagerLogTag, "FS available space in " + path + " is "
				+ availableSpaceInBytes + " bytes");
		return availableSpaceInBytes;
	}
	
	
	
/**
 * Returns available space in the app's files directory in bytes.
 */
	public static long getAvailableBytesForApp(Context context) 
	{
		String path = context.getFilesDir().getPath();
    	return getAvailableSpaceInBytes(path);
	}
	
	/**
	 * Returns available space in kilo bytes.
	 */
	public static long getAvailableKiloBytesForApp(Context context) {
		return getAvailableBytesForApp(context) / 1024;
	}
	
	/**
	 * Returns available space in Mega bytes.
	 */
	public static long getAvailableMegaBytesForApp(Context context) {
		return getAvailableKiloBytesForApp(context) / 1024;
	}
	
	/**
	 * Checks whether available space is greater than passed limit.
	 */
	public static boolean isMbSpaceAvailable(Context context, long limit) {
		return (getAvailableMegaBytesForApp(context) > limit);
	}
	
}
