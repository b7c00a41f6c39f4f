/*
 * A Runnable that calls one persistent listener with null when its property is cleared. Unlike the
 * value task, it does no type dispatch, so an image listener also receives null. Listener
 * exceptions are caught and logged, and the "fired" log line follows regardless.
 */
package com.dorbenex.zen.core.observableprops;

import com.dorbenex.zen.utlis.AndroidUtils;
import com.dorbenex.zen.utlis.IconPaths;

class PersistentNullChangeTask implements Runnable {
    final PersistentObservablePropertyManager manager;
    final PersistentPropertyListener listener;
    final int propertyId;

    PersistentNullChangeTask(PersistentObservablePropertyManager manager, PersistentPropertyListener listener, int propertyId) {
        this.manager = manager;
        this.listener = listener;
        this.propertyId = propertyId;
    }

    @Override
    public void run() {
        try {
            listener.onChange(propertyId, null);
        } catch (Exception e) {
            AndroidUtils.logErr(IconPaths.DORBENEX_System, String.format("ObservableProperty.[%s] problem running propertyId change observer [%s] to change value to null", manager.appData.getResourceName(propertyId), listener.getName()), e);
        }
        AndroidUtils.log(IconPaths.DORBENEX_System, String.format("ObservableProperty.[%s] propertyId changed to [%s], and listener [%s] fired", manager.appData.getResourceName(propertyId), "null", listener.getName()));
    }
}
