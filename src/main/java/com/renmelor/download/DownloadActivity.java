/*
 * Fetches the content once per app version and reports its folder to a listener. setAssetPath must
 * run before init, and init posts a check of the done flag to the main looper. If the check fails,
 * start() shows a progress dialog and runs download() on a new thread. download() reads the url
 * property from the assets, saves the HTTP body to download.zip, unpacks it into the folder and
 * writes the flag. The outcome is posted back to the UI thread, where a failure sets failed so
 * that onResume can start again.
 */
package com.renmelor.download;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.renmelor.Query;
import com.renmelor.deadspace_full_azn.DeadSpaceActivity;
import com.renmelor.deadspace_full_azn.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.microedition.khronos.opengles.GL10;

/**
 * The download flow: fetches the zip named by url in downloadcontent/config.properties and unpacks
 * it into the asset folder, unless that folder's done flag already holds the hash of
 * Query.getVersion(), as ContentUnzip writes it. The listener gets onResult(folder, RESULT_OK) on success;
 * a failure shows layout download_fail, and the next onResume tries again.
 */
public class DownloadActivity implements Runnable
{
	private static final String TAG = "DownloadActivity";
	private static final String FLAG_DONE = "done";

	private Activity activity;
	private Context context;
	private IDownloadActivity listener;
	/**
	 * Bound to the main looper, so work posted from the GL thread and from the download thread
	 * both runs on the UI thread, where dialogs and views may be touched.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private File folder;
	private ProgressDialog progress = null;
	private boolean failed = false;

	public DownloadActivity(Activity main)
	{
		activity = main;
	}

	public void setAssetPath(String path, boolean sdcard)
	{
		// With sdcard set, the path is put under /sdcard, so /data/x becomes /sdcard/data/x;
		// folder stays null until this runs, and isDone and download need it.
		folder = new File(sdcard ? "/sdcard" + path : path);
	}

	// Called on the GL thread: the rest runs on the UI thread.
	public void init(Activity main, Context ctx, IDownloadActivity da, GL10 gl)
	{
		activity = main;
		context = ctx;
		listener = da;
		handler.post(new Runnable()
		{
			public void run()
			{
				// Content already unpacked for this version goes straight to the listener, with no
				// dialog and no network request.
				if (isDone())
					listener.onResult(folder.getPath(), Activity.RESULT_OK);
				else
					start();
			}
		});
	}

	public void onResume()
	{
		// Only a failed attempt restarts; while an attempt runs, start() has already cleared
		// failed, so a resume then starts nothing.
		if (failed)
			start();
	}

	public void destroyDownloadActvity()
	{
		if (progress != null)
			progress.dismiss();
		progress = null;
		activity = null;
		listener = null;
	}

	private boolean isDone()
	{
		try (DataInputStream dis = new DataInputStream(new FileInputStream(new File(folder, FLAG_DONE))))
		{
			// The flag holds the version string's hashCode as four big-endian bytes; a missing,
			// short or unreadable file gives false, so the content is fetched again, as it is
			// after any version change.
			return dis.readInt() == Query.getVersion().hashCode();
		}
		catch (IOException e)
		{
			return false;
		}
	}

	private void start()
	{
		// Cleared before the thread starts, so an onResume during this attempt does not start a
		// second one.
		failed = false;
		progress = new ProgressDialog(activity);
		progress.setCancelable(false);
		progress.setIcon(R.drawable.deadspace);
		progress.setTitle(R.string.app_name);
		progress.setMessage("Downloading...");
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.show();
		new Thread(this).start();
	}

	public void run()
	{
		// Any exception, runtime ones included, counts as failure, because ok is set only after
		// download() returns.
		boolean ok = false;
		try
		{
			download();
			ok = true;
		}
		catch (Exception e)
		{
			Log.e(TAG, "download failed", e);
		}
		// The posted Runnable can capture only an effectively final local, hence this copy of ok.
		final boolean done = ok;
		handler.post(new Runnable()
		{
			public void run()
			{
				// The dialog is closed whatever the outcome, before the listener or the fail
				// layout takes over.
				progress.dismiss();
				if (done)
				{
					Toast.makeText(activity, R.string.download_ok, Toast.LENGTH_LONG).show();
					listener.onResult(folder.getPath(), Activity.RESULT_OK);
				}
				else
				{
					failed = true;
					activity.setContentView(R.layout.download_fail);
				}
			}
		});
	}

	private void download() throws IOException
	{
		Properties config = new Properties();
		// Read from the packed assets through the Context given to init, so init must have run
		// first.
		try (InputStream in = context.getAssets().open(DeadSpaceActivity.DOWNLOAD_PROPERTIES))
		{
			config.load(in);
		}
		String url = config.getProperty("url");
		if (url == null)
			throw new IOException("no url in " + DeadSpaceActivity.DOWNLOAD_PROPERTIES);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// A code such as 404 fails here, before any file is written.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
		// The bar's maximum is the body's length in bytes, which copy() counts up to.
		progress.setMax(connection.getContentLength());
		folder.mkdirs();
		File zipFile = new File(folder, "download.zip");
		try (InputStream body = connection.getInputStream())
		{
			copy(body, zipFile, true);
		}
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile)))
		{
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null)
			{
				// Each name is resolved under folder, so maps/one.map is written to
				// folder/maps/one.map.
				File out = new File(folder, entry.getName());
				if (entry.isDirectory())
					out.mkdirs();
				else
				{
					// Parents are made because a zip may list a file before, or without, an entry
					// for its folder.
					out.getParentFile().mkdirs();
					// Reading the ZipInputStream yields only the current entry, up to its end, and
					// copy() leaves the stream open for the next entry.
					copy(zip, out, false);
				}
			}
		}
		zipFile.delete();
		// Written last, so an unpack that throws leaves no flag and the next attempt starts over.
		try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(folder, FLAG_DONE))))
		{
			dos.writeInt(Query.getVersion().hashCode());
		}
	}

	private void copy(InputStream in, File file, boolean countProgress) throws IOException
	{
		try (OutputStream out = new FileOutputStream(file))
		{
			byte[] buf = new byte[8192];
			int len, total = 0;
			// The loop ends at -1, the end of the HTTP body or of the current zip entry.
			while ((len = in.read(buf)) > 0)
			{
				out.write(buf, 0, len);
				// total is the running byte count: after chunks of 8192 and 100 bytes the bar
				// shows 8292. Only the HTTP body is counted, so unpacking leaves the bar as it is.
				if (countProgress)
					progress.setProgress(total += len);
			}
		}
	}
}
