/*
 * Reads the package's versionName once per instance into a static field that getVersion() then
 * serves to every caller; a package that is not found is only logged.
 */
package com.renmelor;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Holds the app's version, the versionName of its package, and the flag that tells the game's
 * native side that its content is ready.
 */
public class Query
{
	private static String version = "";
	private static boolean contentReady = false;

	public Query(Activity activity)
	{
		try
		{
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e("Query", "package info not found", e);
		}
	}

	public static String getVersion()
	{
		return version;
	}

	/**
	 * Sets the static flag, so a value set through any instance is what isContentReady() and the
	 * native side read.
	 */
	public void setContentReady(boolean ready)
	{
		contentReady = ready;
	}

	// Read by the game's native side.
	public static boolean isContentReady()
	{
		return contentReady;
	}
}
