/*
 * Lists the SDK's services, each with the Android permissions it needs and an active flag. Enum
 * constants are process-wide, so every caller shares the flag set through setActive, and both
 * accessors lock on the constant.
 */
package com.dorbenex.zen.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public enum DorbenexService
{
	LOCATION("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"),
	ACTIVITY,
	WEATHER("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"),
	PLACES("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"),
	PEOPLE("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");

	private boolean active = false;
	private List<String> requiredPermissions = new ArrayList<String>();

	DorbenexService(String... reqPerms)
	{
		Collections.addAll(requiredPermissions, reqPerms);
	}

	/**
	 * Merges every service's permissions, dropping repeats and keeping first-seen order, so the
	 * constants shown yield just two entries.
	 */
	static List<String> allRequiredPermissions()
	{
		List<String> uniqueSet = new ArrayList<String>();
		for (DorbenexService service : DorbenexService.values())
		{
			List<String> required = service.getRequiredPermissions();
			for (String perm : required)
			{
				if (!uniqueSet.contains(perm))
				{
					uniqueSet.add(perm);
				}
			}
		}
		return uniqueSet;
	}

	List<String> getRequiredPermissions()
	{
		// Returns a copy, so callers cannot alter the constant's own list.
		return new ArrayList<String>(requiredPermissions);
	}

	synchronized void setActive(boolean active)
	{
		this.active = active;
	}

	synchronized boolean isActive()
	{
		return this.active;
	}
}
