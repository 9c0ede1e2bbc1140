// Stand-in for the saves helper, which is outside code: it copies the saves shipped under the
// assets folder saves/ into the app's files folder, leaving files that are already there as they are.
package com.savegame;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SavesRestoring
{
	private static final String SAVES = "saves";

	public static void DoSmth(Context context)
	{
		try
		{
			restore(context, SAVES);
		}
		catch (IOException e)
		{
			Log.e("SavesRestoring", "restoring saves failed", e);
		}
	}

	private static void restore(Context context, String asset) throws IOException
	{
		String[] children = context.getAssets().list(asset);
		if (children != null && children.length > 0)
		{
			for (String child : children)
				restore(context, asset + "/" + child);
			return;
		}
		File out = new File(context.getFilesDir(), asset.substring(SAVES.length()));
		if (asset.equals(SAVES) || out.exists())
			return;
		out.getParentFile().mkdirs();
		InputStream in = context.getAssets().open(asset);
		OutputStream os = new FileOutputStream(out);
		byte[] buf = new byte[8192];
		int len;
		while ((len = in.read(buf)) > 0)
			os.write(buf, 0, len);
		os.close();
		in.close();
	}
}
