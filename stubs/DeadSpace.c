/* Stand-in for the game's native engine library, which is outside code and not rebuilt here.
 * It is compiled into libDeadSpace.so only so that the activity's System.loadLibrary finds it. */
