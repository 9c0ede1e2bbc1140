/*
 * Asks the ActivityManager to fill a fresh MemoryInfo and, only when the system has set its
 * lowMemory flag, shows a long Toast on the given activity; otherwise it returns having done
 * nothing.
 */
package com.renmelor.deadspace_full_azn;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.widget.Toast;

/** Warns, as the game takes over, when the system reports that memory is low. */
public class Overload
{
	public static void check(Activity activity)
	{
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(info);
		if (info.lowMemory)
			Toast.makeText(activity, "Memory is low. Please close other applications.", Toast.LENGTH_LONG).show();
	}
}
