// Stand-in for the game engine's audio, which is outside code: starting and stopping it does nothing.
package com.ea.EAAudioCore;

public class AndroidEAAudioCore
{
	public static void Startup()
	{
	}

	public static void Shutdown()
	{
	}
}
