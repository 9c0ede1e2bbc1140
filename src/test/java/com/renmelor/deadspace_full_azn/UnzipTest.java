/*
 * Tests how a data.zip packed in the assets is unpacked into the SD card's content folder. Each
 * launch uses packed, a package holding data.zip, and the tests check the files, the done flag,
 * the dialogs and whether the engine starts. assertAlertEndsTheApp launches anew and checks that
 * an error alert's button finishes the activity and kills the process.
 */
package com.renmelor.deadspace_full_azn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.renmelor.Query;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class UnzipTest
{
	private String packed;

	@Before
	public void newDevice() throws Exception
	{
		Device.newDevice();
		// The zip is stored as a byte[] entry named data.zip, so it sits as a zip within the asset
		// package's zip.
		packed = Device.assets("data.zip", Device.zip("maps/", "", "maps/one.map", "level one", "game.cfg", "settings"));
	}

	@Test
	public void dataIsInstalledKeptAndCheckedAgainOnANewVersion() throws Exception
	{
		List<String> screen = Device.screen(Device.launch(packed).get());
		assertEquals("level one", Device.read(new File(Device.CONTENT, "maps/one.map")));
		// The flag is the hashCode of the versionName that Query read.
		assertEquals(Query.getVersion().hashCode(), doneFlag());
		assertTrue(screen.containsAll(List.of("dialog: Installing... (closed)", "content: the engine's frame")));
		assertTrue(Query.isContentReady());

		File cfg = new File(Device.CONTENT, "game.cfg");
		// A user's edit to an unpacked file must survive a relaunch of the same version.
		Files.write(cfg.toPath(), "tuned".getBytes());
		Device.newProcess();
		Activity activity = Device.launch(packed).get();
		screen = Device.screen(activity);
		// Shown dialogs build up over the test, so a single Installing line means the second
		// launch opened none.
		assertEquals(1, screen.stream().filter(line -> line.startsWith("dialog: Installing...")).count()); // no new dialog
		assertFalse(screen.stream().anyMatch(line -> line.startsWith("dialog: Checking for updates...")));
		assertEquals("tuned", Device.read(cfg));
		assertTrue(Query.isContentReady());

		// A new versionName makes the stored hash stale, so the next launch unpacks again and
		// overwrites the user's edit.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "2.0";
		Device.newProcess();
		screen = Device.screen(Device.launch(packed).get());
		assertEquals("settings", Device.read(cfg));
		assertEquals("2.0".hashCode(), doneFlag());
		// An install over existing content shows Checking for updates instead of Installing.
		assertTrue(screen.containsAll(List.of("dialog: Checking for updates... (closed)", "content: the engine's frame")));
		assertTrue(Query.isContentReady());
	}

	@Test
	public void eachErrorShowsItsAlertAndOkEndsTheApp() throws Exception
	{
		// Each error gets its own setup and launch, starting with an unmounted card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertAlertEndsTheApp("Storage card is not found. Please insert storage card and restart application.");

		Device.sdCard(100);
		// 100 MB free is below the amount the alert asks for.
		assertAlertEndsTheApp("150MB is required for your game. Insert or clear space on your SD memory card.");

		Device.sdCard(4096);
		Device.CONTENT.mkdirs();
		// An empty done file has no int to read, which gives the third alert.
		new File(Device.CONTENT, "done").createNewFile();
		assertAlertEndsTheApp("Cannot read version \"done\"");
	}

	@Test
	public void backOnTheProgressDialogCancelsTheInstall() throws Exception
	{
		// The first entry's file is a pipe, so unpacking waits on it until back has been pressed.
		Device.CONTENT.mkdirs();
		final File pipe = new File(Device.CONTENT, "maps");
		// mkfifo runs as a real process, so the machine running the test must provide it.
		new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
		// maps is a file entry here, not a folder, so unpacking writes its content into the pipe.
		packed = Device.assets("data.zip", Device.zip("maps", "level one", "game.cfg", "settings"));
		final Handler main = new Handler(Looper.getMainLooper());
		// Retries every 20 ms on the main looper until the latest dialog is the progress dialog,
		// then presses back on it.
		main.post(new Runnable() {
			public void run()
			{
				Dialog dialog = ShadowDialog.getLatestDialog();
				if (!(dialog instanceof ProgressDialog))
				{
					main.postDelayed(this, 20);
					return;
				}
				dialog.onBackPressed();
				// Opening the pipe for reading and draining it lets the blocked write go on, so
				// the unpack can notice the cancel.
				new Thread(() -> {
					try (FileInputStream in = new FileInputStream(pipe))
					{
						while (in.read() >= 0);
					}
					catch (Exception e)
					{
						throw new RuntimeException(e);
					}
				}).start();
			}
		});
		assertAlertEndsTheApp("Installation canceled by user.");
		// The entry after the pipe is never written and no done flag is left, so the next launch
		// installs again.
		assertFalse(new File(Device.CONTENT, "game.cfg").exists());
		assertFalse(new File(Device.CONTENT, "done").exists());
		pipe.delete();
	}

	private void assertAlertEndsTheApp(String message) throws Exception
	{
		// Resets the statics and the list of killed processes, so each alert in one test is
		// checked on its own.
		Device.newProcess();
		ShadowProcess.clearKilledProcesses();
		Activity activity = Device.launch(packed).get();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(alert).getMessage());
		// An error must leave the content-ready flag unset.
		assertFalse(Query.isContentReady());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.settle();
		assertTrue(activity.isFinishing());
		// Ok ends the process as well as finishing the activity.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	private static int doneFlag() throws Exception
	{
		// Reads the same four-byte int that DownloadActivity's isDone compares with the version's
		// hash.
		try (DataInputStream in = new DataInputStream(new FileInputStream(new File(Device.CONTENT, "done"))))
		{
			return in.readInt();
		}
	}
}
