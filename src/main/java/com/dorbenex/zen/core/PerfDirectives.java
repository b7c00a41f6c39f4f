package com.dorbenex.zen.core;

/**
 * These are constants, so changing one means rebuilding every class that reads it.
 */
public class PerfDirectives
{
	/**
	 * Turn on SDK logging.
	 */
	public static final boolean EnableLogging = false;

	/**
	 * Turn on some debug-only features
	 */
	public static final boolean EnableDebugMode = false;

	/**
	 * Use NetUtils.LiveServerUrl (true) or the emulator's host address (false) for RPC calls.
	 */
	public static final boolean UseLiveRpcServer = true;
}
