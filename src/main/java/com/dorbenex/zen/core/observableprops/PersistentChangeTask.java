/*
 * A Runnable that delivers one persisted JSON value to one listener, choosing the payload by
 * listener type. An image listener gets a Bitmap decoded from the JSON. It is called only when the
 * value carries a non-empty image entry and decoding returns non-null, so otherwise it is silently
 * skipped. A plain persistent listener gets the JSON itself. The same choice is made when a
 * listener is first added to the manager.
 */
package com.dorbenex.zen.core.observableprops;

import android.graphics.Bitmap;

import com.dorbenex.zen.utlis.AndroidUtils;
import com.dorbenex.zen.utlis.IconPaths;

import zen.rpc.json.me.JSONObject;

class PersistentChangeTask implements Runnable {
    final PersistentObservablePropertyManager manager;
    final PersistentPropertyListener listener;
    final int propertyId;
    final JSONObject value;

    PersistentChangeTask(PersistentObservablePropertyManager manager, PersistentPropertyListener listener, JSONObject value, int propertyId) {
        this.manager = manager;
        this.listener = listener;
        this.value = value;
        this.propertyId = propertyId;
    }

    @Override
    public void run() {
        try {
            if(listener instanceof PersistentImageListener){
                // Skipping here means an image listener is never called with a value that has no
                // image.
                if(manager.hasImage(value)) {
                    Bitmap b = ImageHelper.getBitmapFromJSON(value);
                    if(b != null)
                        ((PersistentImageListener)listener).onChange(propertyId, b);
                }
            }else if(listener instanceof PersistentObservablePropertyListener) {
                listener.onChange(propertyId, value);
            } else{
                AndroidUtils.log(IconPaths.DORBENEX_System, "PersistentPropertyListener of unknown type");
            }


        } catch (Exception e) {
            AndroidUtils.logErr(IconPaths.DORBENEX_System, String.format("ObservableProperty.[%s] problem running propertyId change observer [%s]", manager.appData.getResourceName(propertyId), listener.getName()), e);
        }

        // Logged after the try block, so it appears even when dispatch failed or an image listener
        // was skipped.
        AndroidUtils.log(IconPaths.DORBENEX_System, String.format("ObservableProperty.[%s] propertyId changed to [%s], and listener [%s] fired", manager.appData.getResourceName(propertyId), value.toString(), listener.getName()));
    }
}
