/*
 * Ties the smart resources and executors of one owner to that owner's lifetime. addResource stores
 * each item and, by its type, registers it with the observable property manager, the persistent
 * property manager or LocalEventsManager. onDestroy undoes each registration and shuts the
 * executors down. All three methods lock the helper, so adding and destroying from different
 * threads never interleave.
 */
package com.dorbenex.zen.core;

import com.dorbenex.zen.core.localevent.LocalEventsListener;
import com.dorbenex.zen.core.localevent.LocalEventsManager;
import com.dorbenex.zen.core.observableprops.ObservablePropertyListener;
import com.dorbenex.zen.core.observableprops.PersistentPropertyListener;
import com.dorbenex.zen.utlis.AndroidUtils;
import com.dorbenex.zen.utlis.IconPaths;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Owns the smart resources of one activity, fragment or service. Listeners are registered as soon
 * as they are added; onDestroy unregisters them, shuts down the Shutdownables and the executors.
 */
public class LifecycleHelper {

	final String name;
	final AppData appData;
	private final List<SmartResource> resources = new ArrayList<SmartResource>();
	private final List<ExecutorService> executors = new ArrayList<ExecutorService>();

	public LifecycleHelper(String name, AppData appData) {
		this.name = name;
		this.appData = appData;
	}

	public void onCreate() {
		AndroidUtils.log(IconPaths.DORBENEX_System, "LifecycleHelper [" + name + "] created");
	}

	public synchronized void addResource(SmartResource... resourceRay) {
		for (SmartResource r : resourceRay) {
			resources.add(r);
			// Types are tested in this order and only the first match is registered, so a resource
			// that is two kinds of listener lands with the observable property manager only.
			if (r instanceof ObservablePropertyListener) {
				appData.observablePropertyManager.addPropertyChangeObserver((ObservablePropertyListener) r);
			} else if (r instanceof PersistentPropertyListener) {
				appData.popManager.addPropertyChangeObserver((PersistentPropertyListener) r, null);
			} else if (r instanceof LocalEventsListener) {
				LocalEventsManager.register(appData, (LocalEventsListener) r);
			}
		}
	}

	public synchronized void addResource(ExecutorService... execServiceRay) {
		for (ExecutorService e : execServiceRay) {
			executors.add(e);
		}
	}

	public synchronized void onDestroy() {
		// The same else-if order applies here: a Shutdownable that is also a listener is
		// unregistered but not shut down.
		for (SmartResource r : resources) {
			if (r instanceof ObservablePropertyListener) {
				appData.observablePropertyManager.removePropertyChangeObserver((ObservablePropertyListener) r);
			} else if (r instanceof PersistentPropertyListener) {
				appData.popManager.removePropertyChangeObserver((PersistentPropertyListener) r);
			} else if (r instanceof LocalEventsListener) {
				LocalEventsManager.unregister(appData, (LocalEventsListener) r);
			} else if (r instanceof Shutdownable) {
				((Shutdownable) r).shutdown();
			}
		}
		for (ExecutorService e : executors) {
			// shutdown refuses new tasks but lets queued ones finish, and it does not wait for
			// them.
			e.shutdown();
		}
		// Clearing makes a second onDestroy do nothing and lets the helper take new resources
		// afterwards.
		resources.clear();
		executors.clear();
		AndroidUtils.log(IconPaths.DORBENEX_System, "LifecycleHelper [" + name + "] destroyed");
	}
}
