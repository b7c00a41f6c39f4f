/*
 * Marks a SmartResource that can be released with one shutdown call.
 */
package com.dorbenex.zen.core;

public interface Shutdownable extends SmartResource
{
	public void shutdown();
}
