/*
 * Gives callers both a Context and a Handler through one object.
 */
package com.dorbenex.zen.core;

import android.content.Context;
import android.os.Handler;

public interface ContextHolderIF
{
	public Context getMyContext();
	public Handler getMyHandler();
}
