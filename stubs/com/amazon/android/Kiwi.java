// Stand-in for the app store's licence (DRM) library, which is outside code. It never verifies a
// licence: with drm on, it always shows its refusal dialog, whose one button finishes the activity.
package com.amazon.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

public class Kiwi
{
	private static final int LICENCE_DIALOG = 0x4b697769;

	public static void onCreate(Activity activity, boolean drm)
	{
		if (drm)
			activity.showDialog(LICENCE_DIALOG);
	}

	public static Dialog onCreateDialog(final Activity activity, int id)
	{
		if (id != LICENCE_DIALOG)
			return null;
		return new AlertDialog.Builder(activity)
				.setMessage("The licence for this application could not be verified.")
				.setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						activity.finish();
					}
				})
				.create();
	}

	public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
		// Kiwi started no activity, so no result is its own.
		return false;
	}

	public static void onDestroy(Activity activity)
	{
	}

	public static void onPause(Activity activity)
	{
	}

	public static void onResume(Activity activity)
	{
	}

	public static void onStart(Activity activity)
	{
	}

	public static void onStop(Activity activity)
	{
	}
}
