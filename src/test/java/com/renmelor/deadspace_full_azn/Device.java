/*
 * Test helpers that reset and drive a Robolectric device. newDevice wipes the content folder,
 * resets the statics and mounts a roomy SD card. launch builds the launcher with extra asset
 * packages, runs it through setup, and calls the renderer from its own thread, as a GL thread
 * would. settle turns the main looper until no thread has app code on its stack. screen turns what
 * the user sees into lines that tests compare.
 */
package com.renmelor.deadspace_full_azn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.renmelor.Query;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * What a device does for the launcher and Robolectric does not: an SD card, the GL thread that
 * calls the renderer, and a UI thread that keeps running while the app's own threads work.
 */
class Device
{
	static final File CONTENT = new File("/sdcard" + DeadSpaceActivity.SDCARD_DATA_FOLDER);

	/** A new device: the content folder is empty and the SD card has room. */
	static void newDevice() throws IOException
	{
		if (CONTENT.exists())
			try (Stream<Path> paths = Files.walk(CONTENT.toPath()))
			{
				// Deepest paths come first in reverse order, so each folder is already empty when
				// it is deleted, and the root goes last.
				paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		newProcess();
		sdCard(4096);
	}

	/** Mounts the SD card with this many megabytes free. */
	static void sdCard(int freeMegabytes)
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Blocks per megabyte times megabytes; dividing first keeps the product small. With a
		// block size of 4096 that is 256 blocks a megabyte, so 4096 MB gives 1048576 blocks.
		int blocks = freeMegabytes * (1024 * 1024 / ShadowStatFs.BLOCK_SIZE);
		// The total is twice the free count, and free equals available, so the card reports itself
		// half full.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks * 2, blocks, blocks);
	}

	/** A new process: the static state of the last launch is gone. */
	static void newProcess()
	{
		// These statics would otherwise carry a first launch's state into the next launch in the
		// same test.
		DeadSpaceActivity.UNZIP = false;
		// The private fields are set by name through reflection, so a renamed field fails here at
		// run time.
		ReflectionHelpers.setStaticField(ContentUnzip.class, "userCancel", false);
		ReflectionHelpers.setStaticField(ContentUnzip.class, "checkingForUpdates", false);
		ReflectionHelpers.setStaticField(Query.class, "contentReady", false);
	}

	/** Starts the manifest's launcher activity, with the assets of each zip added before create(). */
	static ActivityController<Activity> launch(String... assetZips) throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<Activity> launcher = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<Activity> controller = Robolectric.buildActivity(launcher, intent);
		// Assets must be added before setup() runs onCreate, where the app reads them.
		for (String zip : assetZips)
			ReflectionHelpers.callInstanceMethod(controller.get().getAssets(), "addAssetPath",
					ReflectionHelpers.ClassParameter.from(String.class, zip));
		// setup() runs create, start, postCreate, resume and visible in that order.
		controller.setup();
		settle();
		// The GL thread calls the renderer of a GLSurfaceView in the content once its surface exists.
		View view = content(controller.get());
		if (view instanceof GLSurfaceView)
		{
			// GLSurfaceView keeps its renderer in the private field mRenderer; with none set, as
			// in the engine stub, no GL step runs.
			final GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
			if (renderer != null)
			{
				// A separate named thread, so code that posts from the renderer to the UI thread
				// really crosses threads.
				Thread gl = new Thread(new Runnable() {
					public void run()
					{
						renderer.onSurfaceCreated(null, null);
					}
				}, "GLThread");
				gl.start();
				// join waits for onSurfaceCreated to return; whatever it posted to the main looper
				// runs in the settle() that follows.
				gl.join();
				settle();
			}
		}
		return controller;
	}

	/** Runs the main looper until no thread of the app works any more and its queue is empty. */
	static void settle() throws InterruptedException
	{
		// Ends after three quiet rounds in a row, or after 600 rounds of at least 20 ms real time
		// each, so a stuck thread cannot hang the test for good.
		for (int quiet = 0, round = 0; quiet < 3 && round < 600; round++)
		{
			// Moves the paused looper's clock on by 20 ms and runs what became due, so postDelayed
			// work runs too.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// Gives the app's own threads real time to make progress.
			Thread.sleep(20);
			quiet = working() ? 0 : quiet + 1;
		}
	}

	private static boolean working()
	{
		// A thread counts as working while any frame of its stack is in the com.renmelor packages,
		// even if it is blocked there.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread != Thread.currentThread() && thread.isAlive())
				for (StackTraceElement frame : thread.getStackTrace())
					if (frame.getClassName().startsWith("com.renmelor"))
						return true;
		return false;
	}

	/** A zip of the entries, each a name and its content (a String or a byte[]); a name ending in / is a folder. */
	static byte[] zip(Object... entries) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		// Entries come in pairs of name then content; an odd count throws on the missing content.
		for (int i = 0; i < entries.length; i += 2)
		{
			zip.putNextEntry(new ZipEntry((String) entries[i]));
			// A String is stored with getBytes() in the default charset; a folder's empty content
			// writes nothing.
			zip.write(entries[i + 1] instanceof byte[] ? (byte[]) entries[i + 1] : ((String) entries[i + 1]).getBytes());
		}
		// close() writes the zip's central directory, so the bytes form a readable zip only after
		// it.
		zip.close();
		return bytes.toByteArray();
	}

	/** A package holding the entries as assets, for launch(). */
	static String assets(Object... entries) throws IOException
	{
		// Prefixes each name with assets/, where a package keeps its assets; this changes the
		// varargs array in place.
		for (int i = 0; i < entries.length; i += 2)
			entries[i] = "assets/" + entries[i];
		// deleteOnExit removes the temp file when the JVM ends, not at the end of the test.
		File apk = File.createTempFile("assets", ".zip");
		apk.deleteOnExit();
		Files.write(apk.toPath(), zip(entries));
		return apk.getPath();
	}

	static String read(File file) throws IOException
	{
		return new String(Files.readAllBytes(file.toPath()));
	}

	static View content(Activity activity)
	{
		// The first child of android.R.id.content is the view the activity set, or null if it set
		// none.
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** What a user sees: the content view, each dialog (and whether it is closed) and Toast shown, the content folder's files. */
	static List<String> screen(Activity activity)
	{
		List<String> lines = new ArrayList<>();
		View view = content(activity);
		// A TextView is shown by its text, the engine's FrameLayout by identity, anything else by
		// its simple class name; the cast requires the activity to be the engine's MainActivity or
		// a subclass of it.
		lines.add("content: " + (view == null ? "none" : view instanceof TextView ? ((TextView) view).getText()
				: view == ((com.ea.blast.MainActivity) activity).mFrameLayout ? "the engine's frame" : view.getClass().getSimpleName()));
		// Every dialog shown so far is listed, closed ones too, so one dismissed during the launch
		// still shows up with (closed).
		for (Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs())
			lines.add("dialog: " + (dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getMessage() : "")
					+ (dialog.isShowing() ? "" : " (closed)"));
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
			lines.add("toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
		files(CONTENT, lines);
		return lines;
	}

	private static void files(File file, List<String> lines)
	{
		// Walks depth first in listFiles order and lists files only, so empty folders do not
		// appear and a missing folder adds nothing.
		if (file.isDirectory())
			for (File child : file.listFiles())
				files(child, lines);
		else if (file.exists())
			lines.add("file: " + file.getPath() + " (" + file.length() + " bytes)");
	}
}
