/*
 * Keeps the current value of each observable property and the listeners attached to it, keyed by
 * property id in two SparseArrays. setValue and clearValue store or drop the value and post one
 * task per listener to the handler. A listener added later is replayed the current value, so every
 * listener ends up with the latest state. All access to the arrays happens inside synchronized
 * methods, which allows calls from any thread; listener code runs afterwards on the handler's
 * thread, outside the lock.
 */
package com.dorbenex.zen.core.observableprops;

import android.os.Handler;
import android.util.SparseArray;

import com.dorbenex.R;
import com.dorbenex.zen.core.AppData;
import com.dorbenex.zen.core.SDK_Instrumentation;
import com.dorbenex.zen.utlis.AndroidUtils;
import com.dorbenex.zen.utlis.IconPaths;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the latest value of any type per property id, in memory only. Listeners are notified
 * through the handler, so they run later, on the handler's thread. Values may be set from any
 * thread.
 */
public class ObservablePropertyManager {
	final AppData appData;

	private Handler handler;
	private SparseArray<ArrayList<ObservablePropertyListener>> listeners = new SparseArray<>();
	private SparseArray<Object> values = new SparseArray<>();

	public ObservablePropertyManager(Handler handler, AppData appData) {
		this.handler = handler;
		this.appData = appData;
	}

	/**
	 * A listener already in the list (by equals) is not added again. A new listener is given the
	 * current value, if there is one, through the handler. Returns the same listener.
	 */
	public synchronized ObservablePropertyListener addPropertyChangeObserver(ObservablePropertyListener o) {
		int propertyId = o.getPropertyId();
		ArrayList<ObservablePropertyListener> listenerList = listeners.get(propertyId);
		if (listenerList == null) {
			listenerList = new ArrayList<ObservablePropertyListener>();
			listeners.put(propertyId, listenerList);
		}
		// contains uses equals, so adding the same listener twice leaves one entry and replays
		// nothing.
		if (!listenerList.contains(o)) {
			listenerList.add(o);
			AndroidUtils.log(IconPaths.DORBENEX_ObservableProperty,
					String.format("ObservableProperty.[%s] property change observer [%s] added", appData.getResourceName(propertyId), o.getName()));
			Object currentValue = values.get(propertyId);
			if (currentValue != null) {
				// The replay is posted like any change, so a setValue made after this call reaches
				// the listener after the replay.
				handler.post(new ObservableChangeTask(this, o, propertyId, currentValue));
			}
		}
		return o;
	}

	/**
	 * The emptied list stays in the map under its id.
	 */
	public synchronized void removePropertyChangeObserver(ObservablePropertyListener o) {
		ArrayList<ObservablePropertyListener> ens = listeners.get(o.getPropertyId());
		if (ens != null) ens.remove(o);
	}

	public synchronized boolean areListenersAttached(int propertyId) {
		ArrayList<ObservablePropertyListener> ens = listeners.get(propertyId);
		return ens != null && ens.size() > 0;
	}

	public synchronized Object getValue(int propId, Object defaultVal) {
		Object result = values.get(propId);
		// A stored value is never null, so null here always means unset and yields defaultVal.
		return result != null ? result : defaultVal;
	}

	/**
	 * Stores the value and posts one change task per listener. Null clears the value (see
	 * clearValue). Places and people count one signal per list element.
	 */
	public synchronized void setValue(int propId, Object v) {
		if (v == null) {
			clearValue(propId);
			return;
		}
		values.put(propId, v);
		post(propId, v);
		// A places list of 5 elements counts 5 signals; any other value counts one.
		if ((propId == R.id.op_SmartPlaces || propId == R.id.op_SmartPeople) && v instanceof List) {
			SDK_Instrumentation.op_signal_generated(propId, ((List) v).size());
		} else {
			SDK_Instrumentation.op_signal_generated(propId);
		}
	}

	/**
	 * Drops the value and posts a null change to every listener.
	 */
	public synchronized void clearValue(int propId) {
		values.remove(propId);
		post(propId, null);
		SDK_Instrumentation.op_signal_generated(propId);
	}

	private void post(int propId, Object v) {
		ArrayList<ObservablePropertyListener> ens = listeners.get(propId);
		// The caller has already stored the value, so a listener that attaches later still gets it
		// through the replay in addPropertyChangeObserver.
		if (ens == null || ens.isEmpty()) {
			AndroidUtils.log(IconPaths.DORBENEX_ObservableProperty,
					String.format("ObservableProperty.[%s] propertyId changed to [%s], no listeners fired", appData.getResourceName(propId), v));
			return;
		}
		for (ObservablePropertyListener l : ens) {
			handler.post(v == null ? new NullChangeTask(this, l, propId) : new ObservableChangeTask(this, l, propId, v));
		}
	}
}
