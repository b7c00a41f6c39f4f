/*
 * A Runnable that tells one listener its property became null. Any exception the listener throws
 * is caught and logged, so one failing listener does not stop the task. The manager is used only
 * to look up the property's resource name for log text.
 */
package com.dorbenex.zen.core.observableprops;

import com.dorbenex.zen.utlis.AndroidUtils;
import com.dorbenex.zen.utlis.IconPaths;

class NullChangeTask implements Runnable {
    final ObservablePropertyManager manager;
    final ObservablePropertyListener listener;
    final int propertyId;

    NullChangeTask(ObservablePropertyManager manager, ObservablePropertyListener listener, int propertyId) {
        this.manager = manager;
        this.listener = listener;
        this.propertyId = propertyId;
    }

    @Override
    public void run() {
        try {
            listener.onChange(propertyId, null);
        } catch (Exception e) {
            AndroidUtils.logErr(IconPaths.DORBENEX_ObservableProperty, String.format("ObservableProperty.[%s] problem running propertyId change observer [%s] to change value to null", manager.appData.getResourceName(propertyId), listener.getName()), e);
        }
        // Runs even when onChange threw, so the log reports the listener as fired in both cases.
        AndroidUtils.log(IconPaths.DORBENEX_ObservableProperty, String.format("ObservableProperty.[%s] propertyId changed to [%s], and listener [%s] fired", manager.appData.getResourceName(propertyId), "null", listener.getName()));
    }
}
