/*
 * A Runnable that hands one new value to one listener. Any exception the listener throws is caught
 * and logged, so a failing listener does not break the task. The "fired" log entry follows either
 * way. The manager is read only for the property's resource name in log messages.
 */
package com.dorbenex.zen.core.observableprops;

import com.dorbenex.zen.utlis.AndroidUtils;
import com.dorbenex.zen.utlis.IconPaths;

class ObservableChangeTask implements Runnable {
    final ObservablePropertyManager manager;
    final ObservablePropertyListener listener;
    final int propertyId;
    final Object value;

    ObservableChangeTask(ObservablePropertyManager manager, ObservablePropertyListener listener, int propertyId, Object value) {
        this.manager = manager;
        this.listener = listener;
        this.propertyId = propertyId;
        this.value = value;
    }

    @Override
    public void run() {
        try {
            listener.onChange(propertyId, value);
        } catch (Exception e) {
            AndroidUtils.logErr(IconPaths.DORBENEX_ObservableProperty, String.format("ObservableProperty.[%s] problem running propertyId change observer [%s]", manager.appData.getResourceName(propertyId), listener.getName()), e);
        }
        AndroidUtils.log(IconPaths.DORBENEX_ObservableProperty, String.format("ObservableProperty.[%s] propertyId changed to [%s], and listener [%s] fired", manager.appData.getResourceName(propertyId), value.toString(), listener.getName()));
    }
}
