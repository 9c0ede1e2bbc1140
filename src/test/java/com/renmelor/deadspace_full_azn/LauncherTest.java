/*
 * Robolectric tests of the launcher's startup: the licence dialog, the memory warning, restored
 * saves and a retried download. Each test starts from Device.newDevice(), launches, and compares
 * Device.screen() lines or file contents. The download test serves content from a local HttpServer
 * and changes its answer between attempts.
 */
package com.renmelor.deadspace_full_azn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.renmelor.Query;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
	private static final String LICENCE = "The licence for this application could not be verified.";

	@Before
	public void newDevice() throws Exception
	{
		Device.newDevice();
	}

	@Test
	public void withNothingPackedTheGameStartsAtOnceAndWarnsOnlyOfLowMemory() throws Exception
	{
		Activity activity = Device.launch().get();
		assertTrue(Query.isContentReady());
		// With no assets added there is nothing to unzip or download, so the engine's frame is up
		// at once, and the only dialog is the licence refusal.
		assertEquals(List.of("content: the engine's frame", "dialog: " + LICENCE), Device.screen(activity));

		ActivityManager.MemoryInfo low = new ActivityManager.MemoryInfo();
		low.lowMemory = true;
		// Low memory is set after the first launch, and the second launch sees it once newProcess
		// has reset the statics.
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(low);
		Device.newProcess();
		Device.launch();
		assertTrue(ShadowToast.showedToast("Memory is low. Please close other applications."));
	}

	@Test
	public void theLicenceIsRefusedAndItsButtonFinishesTheActivity() throws Exception
	{
		Activity activity = Device.launch().get();
		AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(licence.isShowing());
		assertEquals(LICENCE, shadowOf(licence).getMessage());
		// The button runs the listener that finishes the activity; settle lets any posted work run
		// before the check.
		licence.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.settle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void shippedSavesAreRestoredWithoutOverwritingTheUsersOwn() throws Exception
	{
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		// The user's own slot1.sav exists before the launch, so the shipped file of the same name
		// must be skipped.
		Files.write(new File(files, "slot1.sav").toPath(), "mine".getBytes());
		Device.launch(Device.assets("saves/slot1.sav", "shipped", "saves/profile/slot2.sav", "shipped too"));
		assertEquals("mine", Device.read(new File(files, "slot1.sav")));
		// The path below saves/ keeps its folders: saves/profile/slot2.sav becomes
		// files/profile/slot2.sav.
		assertEquals("shipped too", Device.read(new File(files, "profile/slot2.sav")));
	}

	@Test
	public void aFailedDownloadIsRetriedOnResumeAndItsContentKept() throws Exception
	{
		final AtomicInteger requests = new AtomicInteger();
		// A one-slot array lets the handler lambda see content that is set later; null means the
		// server answers 404.
		final byte[][] served = { null };
		// Port 0 asks for any free port, which the config URL then reads back from getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/content.zip", exchange -> {
			requests.incrementAndGet();
			// A length of -1 sends no body; a 200 sends the exact length, which becomes the
			// download's progress maximum.
			exchange.sendResponseHeaders(served[0] == null ? 404 : 200, served[0] == null ? -1 : served[0].length);
			if (served[0] != null)
				exchange.getResponseBody().write(served[0]);
			exchange.close();
		});
		server.start();
		try
		{
			String config = Device.assets("downloadcontent/config.properties",
					"url=http://localhost:" + server.getAddress().getPort() + "/content.zip");
			ActivityController<Activity> controller = Device.launch(config);
			Activity activity = controller.get();
			// The first request gets a 404, so download() throws and the fail layout becomes the
			// content.
			assertTrue(Device.screen(activity).contains("content: " + activity.getString(R.string.download_fail)));

			served[0] = Device.zip("maps/", "", "maps/one.map", "level one", "game.cfg", "settings");
			// The resume is what makes the second request, now answered with the zip.
			controller.pause().resume();
			Device.settle();
			assertEquals("level one", Device.read(new File(Device.CONTENT, "maps/one.map")));
			assertEquals("settings", Device.read(new File(Device.CONTENT, "game.cfg")));
			assertTrue(Device.screen(activity).containsAll(List.of("toast: " + activity.getString(R.string.download_ok),
					"content: the engine's frame")));
			assertTrue(Query.isContentReady());
			// Exactly two requests: the 404 and the retry.
			assertEquals(2, requests.get());

			Device.newProcess();
			assertTrue(Device.screen(Device.launch(config).get()).contains("content: the engine's frame"));
			assertTrue(Query.isContentReady());
			// Still two: the done flag matches the version, so the new process starts the engine
			// without asking the server.
			assertEquals(2, requests.get());
		}
		finally
		{
			server.stop(0);
		}
	}
}
