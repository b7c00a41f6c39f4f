/*
 * Handles an image download by building a new JSON object from the received bytes through
 * ImageHelper and storing it as the property's value on the app's popManager. This differs from
 * filling an existing object in place. Any exception during building or storing is logged and
 * swallowed, and the property keeps its previous value.
 */
package com.dorbenex.zen.core.observableprops;

import com.dorbenex.zen.rpcclient.NetCallback;
import com.dorbenex.zen.utlis.AndroidUtils;
import com.dorbenex.zen.utlis.IconPaths;

import zen.rpc.json.me.JSONObject;

class PropertyImageCallback extends NetCallback {
    final ImageHelper helper;
    final int propertyId;

    PropertyImageCallback(ImageHelper helper, int propertyId) {
        this.helper = helper;
        this.propertyId = propertyId;
    }

    @Override
    public void begin_inBGT() {
        AndroidUtils.log(IconPaths.DORBENEX_System, "POP.ImageHelper - image download - begin");
    }

    @Override
    public void ok_inBGT(byte[] result) {
        try {
            JSONObject imageJson = ImageHelper.getJSONwithImage(result);

            helper.appData.popManager.setValue(propertyId, imageJson);
            AndroidUtils.log(IconPaths.DORBENEX_System, "POP.ImageHelper - image download - complete");

        } catch (Exception e) {
            AndroidUtils.logErr(IconPaths.DORBENEX_System, "POP.ImageHelper - image download - error", e);
        }
    }
}
