/*
 * Launches with the project's own assets and a roomy SD card but without newDevice(), so content
 * from earlier runs stays.
 */
package com.renmelor.deadspace_full_azn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as a device would, with the packed src/main/assets, and prints what a user sees. */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start() throws Exception
	{
		Device.sdCard(4096);
		for (String line : Device.screen(Device.launch().get()))
			System.out.println(line);
	}
}
