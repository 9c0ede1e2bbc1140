/*
 * Extracts the bundled data.zip asset onto external storage on a background thread, shows
 * progress, and reports the outcome to an IDownloadActivity. The constructor checks that the card
 * is mounted and has enough free megabytes, then starts a thread that runs run(). run() calls
 * unpack(), posts a dismiss of the progress dialog, and then either posts onResult with RESULT_OK
 * or shows an alert whose OK button posts RESULT_CANCELED. unpack() compares a hash stored in a
 * "done" file with Query.getVersion().hashCode() to decide whether to extract, and writes the hash
 * again after a finished, uncancelled pass. The worker thread and the UI thread share progress,
 * userCancel, errorMessage and checkingForUpdates, and all dialog work goes through the handler.
 */
package com.renmelor.deadspace_full_azn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;
import android.view.KeyEvent;

import com.renmelor.Query;
import com.renmelor.download.IDownloadActivity;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ContentUnzip implements Runnable 
{
	private static final String TAG = "ContentUnzip";
	private static final String FLAG_UNPACK_DONE = "done";
	/**
	 * Because this is 0, the space check needs only UNPACK_DATA_SIZE megabytes and the progress
	 * bar's maximum is 0.
	 */
	private static final int PACK_SIZE = 0;
	
	/**
	 * The posted alert runnable reads this static field when it runs, so if two alerts are queued
	 * before either one runs, both show the later message.
	 */
	private static String errorMessage = null;
	/**
	 * Set on the UI thread by a back press and read by the worker's extraction loop; volatile
	 * makes the change visible to that loop.
	 */
	private static volatile boolean userCancel = false;
	/**
	 * True when a done file exists but its hash differs from the current version; this switches
	 * the dialog text and skips creating the root folder.
	 */
	private static boolean checkingForUpdates = false;
	
	/**
	 * Counts files handled while the progress dialog does not exist yet, so they are added to the
	 * bar once it appears.
	 */
	private int increment;
	private Thread thr = null;
	private ProgressDialog progress = null;
	private Activity activity = null;
	private IDownloadActivity downloadActivity = null;
	private Handler handler;
	
	public ContentUnzip(Activity main, IDownloadActivity da, Handler hdr) 
	{
		activity = main;
		downloadActivity = da;
		handler = hdr;

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			showAlert("Storage card is not found. Please insert storage card and restart application.");
		else 
		{
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			// The block count is cast to long before multiplying so the byte total cannot overflow
			// an int. For example, 40000 blocks × 4096 bytes = 163,840,000 bytes, which is 156 MB
			// after both divisions and passes the 150 MB check.
			long availableSize = (((long) stat.getAvailableBlocks()) * stat.getBlockSize())/1024/1024; //memory size in megabytes
			Log.d(TAG, "availableSize = " + availableSize);
			Log.d(TAG, "path=" + path.toString());
			Log.d(TAG, "available blocks=" + stat.getAvailableBlocks() + " total blocks=" + stat.getBlockCount() + " size=" + stat.getBlockSize());
			// No worker thread is started when space is short or the card is missing; the alert
			// then ends the app through onResult.
			if (availableSize < DeadSpaceActivity.UNPACK_DATA_SIZE + PACK_SIZE)
				showAlert("150MB is required for your game. Insert or clear space on your SD memory card.");
			else 
			{
				thr = new Thread(this);
				thr.start();
			}
		}
	}
	
	/**
	 * Can be called from the worker thread because the dialog is only built inside the posted
	 * runnable.
	 */
	private void showAlert(String message) 
	{
		errorMessage = message;
		handler.post(new Runnable() {
			public void run() {
					try {
							Log.e(TAG, errorMessage);
							AlertDialog.Builder alt_bld = new AlertDialog.Builder(activity);
							alt_bld.setMessage(errorMessage)
										  .setCancelable(false)
										  .setPositiveButton("Ok",		
													new DialogInterface.OnClickListener() {
											  public void onClick(DialogInterface dialog, int id) 
											  {
											    dialog.cancel();
											    handler.post(new Runnable() 
											    {
											      @Override
											      public void run() 
											      {
											    	  		// A result other than RESULT_OK makes DeadSpaceActivity
											    	  		// finish and kill its process, so dismissing any
											    	  		// alert ends the app.
											    	  		downloadActivity.onResult("", Activity.RESULT_CANCELED);
											      }
											    });
											  }
											});
									
									AlertDialog alert = alt_bld.create();
									alert.show();
			
					} catch (Exception e) {
						Log.e(TAG, "showAlert(" + errorMessage + ")", e);
					}
			}
		});
	}

	public void run() 
	{
		String result = unpack();
		// The dialog is built by a runnable posted earlier to the same handler, so a dismiss posted
		// after it finds the dialog even when unpacking ended before it was built.
		handler.post(new Runnable() 
		{
			public void run() 
			{
				if (progress != null) 
				{
					progress.dismiss();
				}
			}
		});
		// Cancel is checked before the result: a cancelled unpack returns null but leads to the
		// cancel alert, not to success.
		if (userCancel) 
		{
			showAlert("Installation canceled by user.");
		} 
		else 
		{		
			if (result == null) 
			{
				handler.post(new Runnable() 
				{
						public void run() 
						{
								// RESULT_OK is the success code DeadSpaceActivity.onResult waits for
								// before marking content ready.
								downloadActivity.onResult("/sdcard" + DeadSpaceActivity.SDCARD_DATA_FOLDER, Activity.RESULT_OK);
						}
				});
			} 
			else 
			{
				// Any extraction error message is replaced by the storage message if the card was
				// unmounted in the meantime.
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
				{
					result = "Storage card is not found. Please insert storage card and restart application.";
				}
				showAlert(result);
			}
		}
		thr = null;
	}
	
	/**
	 * For example, the entry "sound/a.bin" maps to
	 * "/sdcard/Android/data/com.ea.deadspace_full_azn/files/sound/a.bin".
	 */
	private String getOutFilePath(final String filepath) {
		return "/sdcard" + DeadSpaceActivity.SDCARD_DATA_FOLDER + "/" + filepath;
	}
	
	/**
	 * Returns null on success, on cancel and when nothing needs extracting, and returns an error
	 * message otherwise; err is set before each step so that step's failure returns the matching
	 * text.
	 */
	private String unpack() 
	{
		// Extract
		String err;
		InputStream is;
		File done = new File(getOutFilePath(FLAG_UNPACK_DONE));
		
		err = "Cannot open file \"" + DeadSpaceActivity.INNER_DATA_ZIP + "\"";
		// The asset is opened before the flag check, so a missing archive is reported even when
		// the content is already unpacked.
		try 
		{
			is = activity.getAssets().open(DeadSpaceActivity.INNER_DATA_ZIP);
		}
		catch (IOException e) 
		{
			return err;
		}
		
		// Already unpacked?
		if (done.exists()) 
		{		
			int hash;
			InputStream in = null;
			DataInputStream dis;
			try 
			{
				in = new FileInputStream(done);
				dis = new DataInputStream(in);
				// Reads 4 bytes as a big-endian int; a flag file shorter than that throws and is
				// reported as a version read error.
				hash = dis.readInt();
			} 
			catch (Exception e) 
			{			
				close(in, is);
				return "Cannot read version \"" + done.getName() + "\"";
			}
			try 
			{
				dis.close();
				in.close();
			} 
			catch (Exception e) 
			{
				// ignored
			}

			// flag that we're checking for differences
			checkingForUpdates = (hash != Query.getVersion().hashCode());
		}
		
		// Extract again if new version or don't exists
		if (done.exists() == false || checkingForUpdates) 
		{		
			// The dialog is created on the handler's thread, so progress stays null on the worker
			// until this runs.
			handler.post(new Runnable()
			{
				public void run() 
				{
					progress = new ProgressDialog(activity)
					{
						public void onBackPressed() 
						{
							super.onBackPressed();
							// The dialog is not cancelable, so the super call leaves it open, but
							// the flag still stops the loop before the next entry; the current
							// file is finished first.
							userCancel = true;
						}
						
						@Override
						public boolean onKeyUp(int keyCode, KeyEvent event) 
						{
							switch (keyCode) 
							{
								// The search key is consumed so it does not reach the dialog's
								// default handling.
								case KeyEvent.KEYCODE_SEARCH:
									return true;
									
								default:
									return super.onKeyUp(keyCode, event);
							}
						}
					};
					progress.setCancelable(false);
					progress.setIcon(R.drawable.deadspace);
					progress.setTitle(R.string.app_name);
					if(checkingForUpdates == false) 
						progress.setMessage("Installing...");		
					else
						progress.setMessage("Checking for updates...");
					progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progress.setMax(PACK_SIZE);
					progress.show();
				}	
			});
			
			// Create destination dir (if not checking for updates)
			if(checkingForUpdates == false)
			{
				// Only done on a first install; in update mode the folder already holds the done
				// file.
				File tmp = new File("/sdcard" + DeadSpaceActivity.SDCARD_DATA_FOLDER);
				err = "Cannot create directory \"" + tmp.getName() + "\"";
				try 
				{
					tmp.mkdirs();
				} 
				catch (Exception e) 
				{
					return err;
				}
			}
			
			// Unpack archive
			ZipEntry entry;
			ZipInputStream zip = new ZipInputStream(is);
			byte[] buf = new byte[1024];
			
			increment = 1;
			
			// Ends at the archive's end or once userCancel is set.
			while (userCancel == false) 
			{
				try 
				{
					Thread.yield();
				} 
				catch (Exception e) 
				{
					// Ignore
				}
				err = "Error reading entry from zip";
				try 
				{
					entry = zip.getNextEntry();
				} 
				catch (IOException e) 
				{					
					close(zip, is);
					return err;
				}		
				if (entry == null) break;
				
				final File tmp = new File(getOutFilePath(entry.getName()));
				// An entry is skipped when its file exists with the same modified time. The
				// setLastModified call below keeps this true, so an update pass rewrites only
				// entries whose times changed.
				if (tmp.exists() == false || entry.getTime() != tmp.lastModified()) 
				{				
					if (entry.isDirectory()) 
					{
						err = "Cannot create directory \"" + tmp.getName() + "\"";
						try 
						{
							tmp.mkdirs();
						} 
						catch (Exception e) 
						{
							return err;
						}
					} 
					else 
					{					
						File parent = tmp.getParentFile(); 
						if (parent.exists() == false) 
						{
							err = "Cannot create directory \"" + parent.getName() + "\"";
							try 
							{
								parent.mkdirs();
							} 
							catch (Exception e) 
							{							
								return err;
							}					
						}
						OutputStream out;				
						err = "Cannot open \"" + tmp.getName() + "\" for writing.";
						try 
						{						
							out = new FileOutputStream(tmp);
						} 
						catch (Exception e) 
						{
							close(zip, is);
							return err;	
						}
						err = "Error writing file \"" + tmp.getName() + "\"";
						try 
						{
							int len;
							// read returns -1 at the end of the current entry, so this copies one
							// entry in 1024-byte chunks.
							while ((len = zip.read(buf)) > 0) 
							{	
								out.write(buf, 0, len);
							}
							out.flush();
						} 
						catch (Exception e) 
						{
							e.printStackTrace();
							close(out, zip, is);
							return err;
						}
						try 
						{
							out.close();
						} 
						catch (Exception e) 
						{
							// ignored
						}
					}
					// Stamps both folders and files with the entry time, which the skip test above
					// compares against.
					tmp.setLastModified(entry.getTime());
				}
				// Only file entries count, whether written or skipped. Trace: increment starts at
				// 1; three files seen before the dialog exists raise it to 4; the next file, with
				// the dialog present, adds 4 and resets it to 1.
				if(!entry.isDirectory())
				{
					if(progress != null)
					{
						progress.incrementProgressBy(increment);
						increment = 1;
					}
					else
						increment++;		
				}
			}
			
			try 
			{
				if (zip != null) zip.close();
				if (is != null) is.close();
			} 
			catch (Exception e) 
			{
				// ignored
			}
			// The hash is written only after an uncancelled pass, so a cancelled install leaves no
			// flag or the old hash, and the next launch extracts again.
			if (userCancel == false) 
			{
				// Write version hash
				OutputStream out = null;
				DataOutputStream dos;
				err = "Error writing file \"" + done.getName() + "\"";
				try 
				{
					out = new FileOutputStream(done);
					dos = new DataOutputStream(out);
					dos.writeInt(Query.getVersion().hashCode());
					dos.flush();
				} catch (Exception e) 
				{
					close(out);
					return err;
				}
				try 
				{
					if (dos != null) dos.close();
					if (out != null) out.close();
				} catch (Exception e) {
					// Ignored
				}
			}
		}
		else
		{
			close(is);
		}
		
		return null;
	}

	/**
	 * Closes the streams in the given order, skipping nulls and ignoring any close errors.
	 */
	private static void close(Closeable... streams)
	{
		for (Closeable stream : streams)
		{
			try 
			{
				if (stream != null) stream.close();
			} 
			catch (Exception e) 
			{
				// ignored
			}
		}
	}

	
}
