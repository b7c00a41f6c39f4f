/*
 * Keeps one JSON value per property id in memory and writes it to a key-value store, using the id
 * as a decimal string key. Listeners are kept in a list per id. setValue and clearValue update
 * memory and the store, then post one task per listener to the handler, so listeners run on the
 * handler's thread in registration order. Both then report an instrumentation signal. A newly
 * added listener is called at once on the caller's thread with the current value or the default it
 * supplies.
 */
package com.dorbenex.zen.core.observableprops;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.SparseArray;

import com.dorbenex.R;
import com.dorbenex.zen.core.AppData;
import com.dorbenex.zen.core.SDK_Instrumentation;
import com.dorbenex.zen.core.db.DbKVP;
import com.dorbenex.zen.utlis.AndroidUtils;
import com.dorbenex.zen.utlis.IconPaths;

import constants.SharedConstants;

import java.util.ArrayList;
import java.util.List;

import utils.SharedUtils;

import zen.rpc.json.me.JSONObject;

public class PersistentObservablePropertyManager {
    final AppData appData;

    /**
     * Every change notification is posted here instead of being called directly.
     */
    private Handler handler;
    /**
     * Lists are created on first registration and are kept even after they become empty.
     */
    private SparseArray<ArrayList<PersistentPropertyListener>> listeners = new SparseArray<>();
    private SparseArray<JSONObject> values = new SparseArray<>();

    final ImageHelper imageHelper;

    public PersistentObservablePropertyManager(Handler handler, AppData appData) {
        this.handler = handler;
        this.appData = appData;
        this.imageHelper = new ImageHelper(appData);
    }

    /**
     * An image is present only when the image key exists and its string is neither null nor empty.
     * optString with a null fallback makes a missing or non-string entry count as absent.
     */
    final boolean hasImage(JSONObject val){
        return val.has("dorbenex_image_2468") &&
                SharedUtils.notNullOrEmpty(val.optString("dorbenex_image_2468", null));
    }

    /**
     * Returns the listener it was given, including when it is null or when registration failed, so
     * callers can chain or keep it.
     */
    public PersistentPropertyListener addPropertyChangeObserver(PersistentPropertyListener o, JSONObject defaultVal) {
        if (o == null) return o;
        try {
            int propertyId = o.getPropertyId();
            ArrayList<PersistentPropertyListener> listenerList = null;

            if (listeners.indexOfKey(propertyId) > -1) listenerList = listeners.get(propertyId);
            else {
                listenerList = new ArrayList<PersistentPropertyListener>();
                listeners.put(propertyId, listenerList);
            }

            // A listener already in the list (by equals) is neither added again nor given the
            // initial value.
            if (!listenerList.contains(o)) {
                listenerList.add(o);
                AndroidUtils.log(IconPaths.DORBENEX_System,
                    String.format("ObservableProperty.[%s] property change observer [%s] added", appData.getResourceName(propertyId), o.getName())
                );

                // The default is what the listener receives when no value is stored for the
                // property.
                JSONObject currentValue = getValue(propertyId, defaultVal);// Always run
                try {
                    if(o instanceof PersistentImageListener){
                        if(hasImage(currentValue)) {
                            Bitmap b = ImageHelper.getBitmapFromJSON(currentValue);
                            if(b != null)
                                ((PersistentImageListener)o).onChange(propertyId, b);
                        }
                    }else if(o instanceof PersistentObservablePropertyListener) {
                        o.onChange(propertyId, currentValue);
                    } else{
                        AndroidUtils.log(IconPaths.DORBENEX_System, "PersistentPropertyListener of unknown type");
                    }
                } catch (Exception e) {
                    AndroidUtils.logErr(IconPaths.DORBENEX_System, String.format("ObservableProperty.[%s] problem running property change observer [%s]",
                            appData.getResourceName(propertyId), o.getName()), e);
                }
                AndroidUtils.log(IconPaths.DORBENEX_System,
                        String.format("ObservableProperty.[%s] property change observer [%s] fired", appData.getResourceName(propertyId), o.getName())
                );
            }
        } catch (Exception e) {
            AndroidUtils.logErr(IconPaths.DORBENEX_System, String.format("ObservableProperty.[%s] problem adding listener [%s]", appData.getResourceName(o.getPropertyId()), o.getName()));
        }
        return o;
    }

    public boolean areListenersAttached(int propertyId) {
        // Both checks are needed because removing the last listener leaves an empty list behind.
        return (listeners.indexOfKey(propertyId) > -1 && listeners.get(propertyId).size() > 0);
    }

    public void clearValue(int propertyId) {
        try {
            // Already cleared: nothing is stored, fired or signalled
            if (values.indexOfKey(propertyId) > -1 && values.get(propertyId) == null) {
                return;
            }
            // Removed from memory before the store, so getValue returns the caller's default from
            // this point on.
            values.remove(propertyId);
            DbKVP db = appData.dbManager.getDB_KVP(SharedConstants.DB_KVP.db_kvp_DORBENEX_POP.name());
            if(db.containsKey(Integer.toString(propertyId)))
                db.remove(Integer.toString(propertyId));

            // A registered but empty list posts nothing and also skips the "no listeners" log.
            if (listeners.indexOfKey(propertyId) > -1) {
                for (PersistentPropertyListener l : listeners.get(propertyId)) {
                    handler.post(new PersistentNullChangeTask(this, l, propertyId));
                }
            }else{
                AndroidUtils.log(IconPaths.DORBENEX_System,
                        String.format("ObservableProperty.[%s] propertyId changed to [%s], no listeners fired", appData.getResourceName(propertyId), "null")
                );
            }
        } catch (Exception e) {
            AndroidUtils.logErr(IconPaths.DORBENEX_System,
                    String.format("ObservableProperty.[%s] problem setting value [%s] to change value to null", appData.getResourceName(propertyId), "null")
            );
        }
        // Sent after the catch, so it is reported even when clearing failed, but not on the early
        // return above.
        SDK_Instrumentation.op_signal_generated(propertyId);
    }

    public ImageHelper getImageHelper(){
        return imageHelper;
    }

    /**
     * SparseArray.get gives null for a missing key, so a missing entry and a stored null both
     * produce defaultVal.
     */
    public JSONObject getValue(int propId, JSONObject defaultVal) {
        try {
            JSONObject result = values.get(propId);
            return result != null ? result : defaultVal;
        } catch (Exception e) {
            // no op
        }
        return null;
    }

    public void removePropertyChangeObserver(PersistentPropertyListener o) {
        if (o == null) return;
        try {
            ArrayList<PersistentPropertyListener> ens = listeners.get(o.getPropertyId());
            // Removal uses equals, and the list stays in the map even when it becomes empty.
            if (ens != null) ens.remove(o);
        } catch (Exception e) {
            AndroidUtils.logErr(IconPaths.DORBENEX_System, String.format("ObservableProperty.[%s] problem removing listener [%s]", appData.getResourceName(o.getPropertyId()), o.getName()));
        }
    }

    public void setValue(int propId, JSONObject v) {
        // We are not accepting null values here.  Clear if you want to clear the value.
        if (v == null) {
            // Thrown before any state is touched, so a rejected call changes nothing.
            throw new IllegalArgumentException(String.format("value for propertyId [%s] can't be null!", propId));
        }
        try {
            // Unchanged value: nothing is stored, fired or signalled
            if (values.indexOfKey(propId) > -1 && values.get(propId).equals(v)) {
                return;
            }
            // Memory is updated first, so listeners that read getValue see v when their posted
            // task runs.
            values.put(propId, v);
            DbKVP db = appData.dbManager.getDB_KVP(SharedConstants.DB_KVP.db_kvp_DORBENEX_POP.name());
            // Stored as the JSON text, replacing any earlier entry for the same id.
            db.add(Integer.toString(propId), v.toString());
            if (listeners.indexOfKey(propId) > -1) {
                for (PersistentPropertyListener l : listeners.get(propId)) {
                    // Each listener gets its own task, so an exception in one does not affect the
                    // others.
                    handler.post(new PersistentChangeTask(this, l, v, propId));
                }
            }else{
                AndroidUtils.log(IconPaths.DORBENEX_System,
                        String.format("ObservableProperty.[%s] propertyId changed to [%s], no listeners fired", appData.getResourceName(propId), v.toString())
                );
            }
        } catch (Exception e) {
            AndroidUtils.logErr(IconPaths.DORBENEX_System,
                    String.format("ObservableProperty.[%s] problem setting value [%s]", appData.getResourceName(propId), v.toString())
            );
        }


        // These two ids report the value's size when it can be treated as a List. When the cast
        // fails, fixed counts are reported instead: 15 for places and 1 for people. All other ids
        // report a plain signal. This step runs even if storing threw.
        if(propId == R.id.op_SmartPlaces){
            try{
                SDK_Instrumentation.op_signal_generated(propId, ((List)v).size());
            }catch (Exception e){
                SDK_Instrumentation.op_signal_generated(propId, 15);
                AndroidUtils.log(IconPaths.DORBENEX_System, "Failed casting value to List<PlaceEntry> - default sig gen reporting instead.");
            }
        }else if(propId == R.id.op_SmartPeople) {
            try {
                SDK_Instrumentation.op_signal_generated(propId, ((List) v).size());
            } catch (Exception e) {
                SDK_Instrumentation.op_signal_generated(propId, 1);
                AndroidUtils.log(IconPaths.DORBENEX_System, "Failed casting value to List<PersonEntry> - default sig gen reporting instead.");
            }
        }else{
            SDK_Instrumentation.op_signal_generated(propId);
        }
    }

    public boolean valueEquals(int propId, Object value, JSONObject defaultVal) {
        try {
            // If nothing is stored and defaultVal is null, getValue returns null, the call throws,
            // and the catch makes the result false.
            return getValue(propId, defaultVal).equals(value);
        } catch (Exception e) {
            // no op
        }
        return false;
    }
}
