/*
 * Handles the outcome of an image download by writing the received bytes into an existing JSON
 * object through ImageHelper and then storing that same object as the property's value on the
 * app's popManager. Any exception while filling or storing is logged and not rethrown, so a failed
 * download leaves the property unchanged.
 */
package com.dorbenex.zen.core.observableprops;

import com.dorbenex.zen.rpcclient.NetCallback;
import com.dorbenex.zen.utlis.AndroidUtils;
import com.dorbenex.zen.utlis.IconPaths;

import zen.rpc.json.me.JSONObject;

class JsonImageCallback extends NetCallback {
    /**
     * Gives access to appData, whose popManager receives the updated value.
     */
    final ImageHelper helper;
    final JSONObject image;
    final int propertyId;

    JsonImageCallback(ImageHelper helper, JSONObject image, int propertyId) {
        this.helper = helper;
        this.image = image;
        this.propertyId = propertyId;
    }

    @Override
    public void begin_inBGT() {
        AndroidUtils.log(IconPaths.DORBENEX_System, "POP.ImageHelper - image download - begin");
    }

    @Override
    public void ok_inBGT(byte[] result) {
        try {
            ImageHelper.putImageInJSON(image, result);
            helper.appData.popManager.setValue(propertyId, image);
            AndroidUtils.log(IconPaths.DORBENEX_System, "POP.ImageHelper - image download - complete");

        } catch (Exception e) {
            AndroidUtils.logErr(IconPaths.DORBENEX_System, "POP.ImageHelper - image download - error", e);
        }
    }
}
