/*
 * Sends named RPC calls to one shared webmethod URL and turns some of the replies into typed
 * objects. Each static method builds a JSON parameter set whose "method" entry carries the call
 * name, alongside that call's own string arguments. It then creates an HTTP POST task bound to the
 * client's ctx and the given callback, logs the call name, and passes the task to
 * NetClient.runRpcTask. The four nested abstract callbacks check the raw reply for marker prefixes
 * and either report an error or parse the text into a WeatherReport, SearchResults or
 * PersonAdapterList.
 */
package com.dorbenex.rpcconnect;

import adapters.geonames.PersonAdapterList;
import adapters.weatherapp.SearchResults;
import adapters.weatherapp.WeatherReport;

import com.dorbenex.zen.rpcclient.NetCallback;
import com.dorbenex.zen.rpcclient.NetClient;
import com.dorbenex.zen.rpcclient.WebmethodsHelper;
import com.dorbenex.zen.utlis.AndroidUtils;
import com.dorbenex.zen.utlis.IconPaths;

import constants.SharedConstants;

import zen.rpc.json.me.JSONException;
import zen.rpc.json.me.JSONObject;

/**
 * Every call is a static method taking the NetClient explicitly, so no instance of this class is
 * needed.
 */
public class WebmethodsStub implements SharedConstants {

/**
 * Shows the pattern every call here follows. Build params, create the POST task, log, then run it.
 * The method returns once runRpcTask has the task, and the server reply reaches the caller only
 * through callback.
 */
public static void add_download(String payload, NetClient clt, NetCallback callback) throws JSONException {
    IconPaths icon = IconPaths.DORBENEX_WebMethod;
    String methodName = "add_download";
    // The key array and the value array are matched by position, so "method" pairs with methodName
    // and "payload" with payload. To add a parameter, insert it into the same slot of both arrays,
    // or values will go out under the wrong keys.
    JSONObject params = WebmethodsHelper.assembleInputParams(
        new String[]{"method", "payload"},
        new String[]{methodName, payload}
    );
    // The task is only built here. Nothing is sent until runRpcTask receives it two lines below.
    Runnable queuedTask = clt.createHttpPOSTTask(clt.ctx, WebmethodsHelper.getUrl(), params, callback);
    AndroidUtils.log(icon, String.format("Making webmethod call:[%s]", methodName));
    clt.runRpcTask(queuedTask);
}

/**
 * This call uses the key "api_key" with an underscore, while isapikeyvalid sends "apikey". Each
 * key string must match what the server expects for that method, not the Java parameter name.
 */
public static void add_user_preference(String api_key, String payload, NetClient clt, NetCallback callback) throws JSONException {
    IconPaths icon = IconPaths.DORBENEX_WebMethod;
    String methodName = "add_user_preference";
    JSONObject params = WebmethodsHelper.assembleInputParams(
        new String[]{"method", "api_key", "payload"},
        new String[]{methodName, api_key, payload}
    );
    Runnable queuedTask = clt.createHttpPOSTTask(clt.ctx, WebmethodsHelper.getUrl(), params, callback);
    AndroidUtils.log(icon, String.format("Making webmethod call:[%s]", methodName));
    clt.runRpcTask(queuedTask);
}

/**
 * The argument is sent under the key "token" and the reply goes back as raw bytes through a plain
 * NetCallback.
 */
public static void addapikey(String token, NetClient clt, NetCallback callback) throws JSONException {
    IconPaths icon = IconPaths.DORBENEX_WebMethod;
    String methodName = "addapikey";
    JSONObject params = WebmethodsHelper.assembleInputParams(
        new String[]{"method", "token"},
        new String[]{methodName, token}
    );
    Runnable queuedTask = clt.createHttpPOSTTask(clt.ctx, WebmethodsHelper.getUrl(), params, callback);
    AndroidUtils.log(icon, String.format("Making webmethod call:[%s]", methodName));
    clt.runRpcTask(queuedTask);
}

/**
 * Sends only the method name and pin.
 */
public static void addroslicperp(String pin, NetClient clt, NetCallback callback) throws JSONException {
    IconPaths icon = IconPaths.DORBENEX_WebMethod;
    String methodName = "addroslicperp";
    JSONObject params = WebmethodsHelper.assembleInputParams(
        new String[]{"method", "pin"},
        new String[]{methodName, pin}
    );
    Runnable queuedTask = clt.createHttpPOSTTask(clt.ctx, WebmethodsHelper.getUrl(), params, callback);
    AndroidUtils.log(icon, String.format("Making webmethod call:[%s]", methodName));
    clt.runRpcTask(queuedTask);
}

/**
 * Sends token before payload. The order only matters for keeping the two arrays aligned, not for
 * the JSON keys.
 */
public static void adduseraccount(String token, String payload, NetClient clt, NetCallback callback) throws JSONException {
    IconPaths icon = IconPaths.DORBENEX_WebMethod;
    String methodName = "adduseraccount";
    JSONObject params = WebmethodsHelper.assembleInputParams(
        new String[]{"method", "token", "payload"},
        new String[]{methodName, token, payload}
    );
    Runnable queuedTask = clt.createHttpPOSTTask(clt.ctx, WebmethodsHelper.getUrl(), params, callback);
    AndroidUtils.log(icon, String.format("Making webmethod call:[%s]", methodName));
    clt.runRpcTask(queuedTask);
}

public static void android_sdk_snapshot(String payload, NetClient clt, NetCallback callback) throws JSONException {
    IconPaths icon = IconPaths.DORBENEX_WebMethod;
    String methodName = "android_sdk_snapshot";
    JSONObject params = WebmethodsHelper.assembleInputParams(
        new String[]{"method", "payload"},
        new String[]{methodName, payload}
    );
    Runnable queuedTask = clt.createHttpPOSTTask(clt.ctx, WebmethodsHelper.getUrl(), params, callback);
    AndroidUtils.log(icon, String.format("Making webmethod call:[%s]", methodName));
    clt.runRpcTask(queuedTask);
}

/**
 * Requires a NetCallback_cellidlookup, so the reply is screened for error markers and parsed into
 * a WeatherReport before the caller sees it. It is passed to createHttpPOSTTask like any other
 * NetCallback because it extends that class.
 */
public static void cellidlookup(String cellidkey, String pin, NetClient clt, NetCallback_cellidlookup callback) throws JSONException {
    IconPaths icon = IconPaths.DORBENEX_WebMethod;
    String methodName = "cellidlookup";
    JSONObject params = WebmethodsHelper.assembleInputParams(
        new String[]{"method", "cellidkey", "pin"},
        new String[]{methodName, cellidkey, pin}
    );
    Runnable queuedTask = clt.createHttpPOSTTask(clt.ctx, WebmethodsHelper.getUrl(), params, callback);
    AndroidUtils.log(icon, String.format("Making webmethod call:[%s]", methodName));
    clt.runRpcTask(queuedTask);
}

/**
 * Uses a plain NetCallback, so the caller receives the unparsed reply bytes for the place_id
 * lookup.
 */
public static void get_place(String place_id, NetClient clt, NetCallback callback) throws JSONException {
    IconPaths icon = IconPaths.DORBENEX_WebMethod;
    String methodName = "get_place";
    JSONObject params = WebmethodsHelper.assembleInputParams(
        new String[]{"method", "place_id"},
        new String[]{methodName, place_id}
    );
    Runnable queuedTask = clt.createHttpPOSTTask(clt.ctx, WebmethodsHelper.getUrl(), params, callback);
    AndroidUtils.log(icon, String.format("Making webmethod call:[%s]", methodName));
    clt.runRpcTask(queuedTask);
}

/**
 * Reads back the preference stored under the same "api_key" key that add_user_preference uses.
 */
public static void get_user_preference(String api_key, NetClient clt, NetCallback callback) throws JSONException {
    IconPaths icon = IconPaths.DORBENEX_WebMethod;
    String methodName = "get_user_preference";
    JSONObject params = WebmethodsHelper.assembleInputParams(
        new String[]{"method", "api_key"},
        new String[]{methodName, api_key}
    );
    Runnable queuedTask = clt.createHttpPOSTTask(clt.ctx, WebmethodsHelper.getUrl(), params, callback);
    AndroidUtils.log(icon, String.format("Making webmethod call:[%s]", methodName));
    clt.runRpcTask(queuedTask);
}

public static void getuseraccount(String token, NetClient clt, NetCallback callback) throws JSONException {
    IconPaths icon = IconPaths.DORBENEX_WebMethod;
    String methodName = "getuseraccount";
    JSONObject params = WebmethodsHelper.assembleInputParams(
        new String[]{"method", "token"},
        new String[]{methodName, token}
    );
    Runnable queuedTask = clt.createHttpPOSTTask(clt.ctx, WebmethodsHelper.getUrl(), params, callback);
    AndroidUtils.log(icon, String.format("Making webmethod call:[%s]", methodName));
    clt.runRpcTask(queuedTask);
}

public static void ios_sdk_snapshot(String payload, NetClient clt, NetCallback callback) throws JSONException {
    IconPaths icon = IconPaths.DORBENEX_WebMethod;
    String methodName = "ios_sdk_snapshot";
    JSONObject params = WebmethodsHelper.assembleInputParams(
        new String[]{"method", "payload"},
        new String[]{methodName, payload}
    );
    Runnable queuedTask = clt.createHttpPOSTTask(clt.ctx, WebmethodsHelper.getUrl(), params, callback);
    AndroidUtils.log(icon, String.format("Making webmethod call:[%s]", methodName));
    clt.runRpcTask(queuedTask);
}

/**
 * The key is spelled "apikey", unlike the "api_key" used by the preference calls.
 */
public static void isapikeyvalid(String apikey, NetClient clt, NetCallback callback) throws JSONException {
    IconPaths icon = IconPaths.DORBENEX_WebMethod;
    String methodName = "isapikeyvalid";
    JSONObject params = WebmethodsHelper.assembleInputParams(
        new String[]{"method", "apikey"},
        new String[]{methodName, apikey}
    );
    Runnable queuedTask = clt.createHttpPOSTTask(clt.ctx, WebmethodsHelper.getUrl(), params, callback);
    AndroidUtils.log(icon, String.format("Making webmethod call:[%s]", methodName));
    clt.runRpcTask(queuedTask);
}

/**
 * Sends seven entries: "method" plus six strings. lat and lon are passed as whatever text the
 * caller formatted, with no conversion here.
 */
public static void markadaction(String lat, String lon, String pin, String aduid, String adactionname, String adactiontarget, NetClient clt, NetCallback callback) throws JSONException {
    IconPaths icon = IconPaths.DORBENEX_WebMethod;
    String methodName = "markadaction";
    JSONObject params = WebmethodsHelper.assembleInputParams(
        new String[]{"method", "lat", "lon", "pin", "aduid", "adactionname", "adactiontarget"},
        new String[]{methodName, lat, lon, pin, aduid, adactionname, adactiontarget}
    );
    Runnable queuedTask = clt.createHttpPOSTTask(clt.ctx, WebmethodsHelper.getUrl(), params, callback);
    AndroidUtils.log(icon, String.format("Making webmethod call:[%s]", methodName));
    clt.runRpcTask(queuedTask);
}

/**
 * Same as markadaction without the two adaction fields, so the arrays hold five entries each.
 */
public static void markadclicked(String lat, String lon, String pin, String aduid, NetClient clt, NetCallback callback) throws JSONException {
    IconPaths icon = IconPaths.DORBENEX_WebMethod;
    String methodName = "markadclicked";
    JSONObject params = WebmethodsHelper.assembleInputParams(
        new String[]{"method", "lat", "lon", "pin", "aduid"},
        new String[]{methodName, lat, lon, pin, aduid}
    );
    Runnable queuedTask = clt.createHttpPOSTTask(clt.ctx, WebmethodsHelper.getUrl(), params, callback);
    AndroidUtils.log(icon, String.format("Making webmethod call:[%s]", methodName));
    clt.runRpcTask(queuedTask);
}

/**
 * Shares lat, lon and pin with the ad calls but names the action with "actionname" instead of an
 * ad uid.
 */
public static void markuseraction(String lat, String lon, String pin, String actionname, NetClient clt, NetCallback callback) throws JSONException {
    IconPaths icon = IconPaths.DORBENEX_WebMethod;
    String methodName = "markuseraction";
    JSONObject params = WebmethodsHelper.assembleInputParams(
        new String[]{"method", "lat", "lon", "pin", "actionname"},
        new String[]{methodName, lat, lon, pin, actionname}
    );
    Runnable queuedTask = clt.createHttpPOSTTask(clt.ctx, WebmethodsHelper.getUrl(), params, callback);
    AndroidUtils.log(icon, String.format("Making webmethod call:[%s]", methodName));
    clt.runRpcTask(queuedTask);
}

/**
 * The whole pingbackdata string is sent as one value, and this code does not inspect it.
 */
public static void pingback(String pingbackdata, NetClient clt, NetCallback callback) throws JSONException {
    IconPaths icon = IconPaths.DORBENEX_WebMethod;
    String methodName = "pingback";
    JSONObject params = WebmethodsHelper.assembleInputParams(
        new String[]{"method", "pingbackdata"},
        new String[]{methodName, pingbackdata}
    );
    Runnable queuedTask = clt.createHttpPOSTTask(clt.ctx, WebmethodsHelper.getUrl(), params, callback);
    AndroidUtils.log(icon, String.format("Making webmethod call:[%s]", methodName));
    clt.runRpcTask(queuedTask);
}

/**
 * Requires a NetCallback_placesearch, so a successful reply arrives as SearchResults.
 */
public static void placesearch(String searchterm, String pin, NetClient clt, NetCallback_placesearch callback) throws JSONException {
    IconPaths icon = IconPaths.DORBENEX_WebMethod;
    String methodName = "placesearch";
    JSONObject params = WebmethodsHelper.assembleInputParams(
        new String[]{"method", "searchterm", "pin"},
        new String[]{methodName, searchterm, pin}
    );
    Runnable queuedTask = clt.createHttpPOSTTask(clt.ctx, WebmethodsHelper.getUrl(), params, callback);
    AndroidUtils.log(icon, String.format("Making webmethod call:[%s]", methodName));
    clt.runRpcTask(queuedTask);
}

/**
 * Both arrays have length one, so the request carries only the "method" entry.
 */
public static void reset(NetClient clt, NetCallback callback) throws JSONException {
    IconPaths icon = IconPaths.DORBENEX_WebMethod;
    String methodName = "reset";
    JSONObject params = WebmethodsHelper.assembleInputParams(
        new String[]{"method"},
        new String[]{methodName}
    );
    Runnable queuedTask = clt.createHttpPOSTTask(clt.ctx, WebmethodsHelper.getUrl(), params, callback);
    AndroidUtils.log(icon, String.format("Making webmethod call:[%s]", methodName));
    clt.runRpcTask(queuedTask);
}

public static void sendemail(String email, NetClient clt, NetCallback callback) throws JSONException {
    IconPaths icon = IconPaths.DORBENEX_WebMethod;
    String methodName = "sendemail";
    JSONObject params = WebmethodsHelper.assembleInputParams(
        new String[]{"method", "email"},
        new String[]{methodName, email}
    );
    Runnable queuedTask = clt.createHttpPOSTTask(clt.ctx, WebmethodsHelper.getUrl(), params, callback);
    AndroidUtils.log(icon, String.format("Making webmethod call:[%s]", methodName));
    clt.runRpcTask(queuedTask);
}

/**
 * The widest call, with eleven key and value pairs. json_payload is put in as a plain string
 * value, and this method does no JSON parsing of it. range_m is also passed as text. The reply is
 * parsed into a PersonAdapterList by NetCallback_smartpeople.
 */
public static void smartpeople(String product_name, String user_token, String platform_id, String api_key, String app_id, String json_payload, String lat, String lon, String user_activity, String range_m, NetClient clt, NetCallback_smartpeople callback) throws JSONException {
    IconPaths icon = IconPaths.DORBENEX_WebMethod;
    String methodName = "smartpeople";
    JSONObject params = WebmethodsHelper.assembleInputParams(
        new String[]{"method", "product_name", "user_token", "platform_id", "api_key", "app_id", "json_payload", "lat", "lon", "user_activity", "range_m"},
        new String[]{methodName, product_name, user_token, platform_id, api_key, app_id, json_payload, lat, lon, user_activity, range_m}
    );
    Runnable queuedTask = clt.createHttpPOSTTask(clt.ctx, WebmethodsHelper.getUrl(), params, callback);
    AndroidUtils.log(icon, String.format("Making webmethod call:[%s]", methodName));
    clt.runRpcTask(queuedTask);
}

/**
 * Returns the same WeatherReport type as cellidlookup but sends lat, lon, pin and cellidkey
 * instead of cellidkey and pin alone.
 */
public static void weatherupdate(String lat, String lon, String pin, String cellidkey, NetClient clt, NetCallback_weatherupdate callback) throws JSONException {
    IconPaths icon = IconPaths.DORBENEX_WebMethod;
    String methodName = "weatherupdate";
    JSONObject params = WebmethodsHelper.assembleInputParams(
        new String[]{"method", "lat", "lon", "pin", "cellidkey"},
        new String[]{methodName, lat, lon, pin, cellidkey}
    );
    Runnable queuedTask = clt.createHttpPOSTTask(clt.ctx, WebmethodsHelper.getUrl(), params, callback);
    AndroidUtils.log(icon, String.format("Making webmethod call:[%s]", methodName));
    clt.runRpcTask(queuedTask);
}

/**
 * Adapts the byte-level NetCallback to a WeatherReport result for cellidlookup. Subclasses
 * implement only the typed overload, because the byte version is final.
 */
public static abstract class NetCallback_cellidlookup extends NetCallback {

@Override
public final void ok_inBGT(byte[] data) {
 // new String(byte[]) decodes with the platform default charset.
 String datastr = new String(data);
 // The markers are matched case-sensitively and only at the very start. A reply such as
 // "!!Overload!!" goes to error_inBGT, with the whole text as the exception message, while text
 // with anything before the marker falls through to parsing.
 if (
    datastr.startsWith("!!Error!!") || datastr.startsWith("!!Empty!!") || datastr.startsWith("!!Overload!!")
    )
    {
    error_inBGT(new Exception(datastr));
    // Returning here is what keeps the success overload from also firing on an error reply.
    return;//don't trigger the success callback
    }
 // Overload resolution picks ok_inBGT(WeatherReport) from the argument type, so this calls the
 // subclass method and does not recurse into this one.
 ok_inBGT(WeatherReport.transformFromString(datastr));
 }


public abstract void ok_inBGT(WeatherReport wr);

}

/**
 * Same screening as the other callbacks, but a successful reply is parsed into SearchResults for
 * placesearch.
 */
public static abstract class NetCallback_placesearch extends NetCallback {

@Override
public final void ok_inBGT(byte[] data) {
 String datastr = new String(data);
 if (
    datastr.startsWith("!!Error!!") || datastr.startsWith("!!Empty!!") || datastr.startsWith("!!Overload!!")
    )
    {
    // The marker text becomes the exception message, so error handlers can tell "!!Empty!!" from
    // "!!Error!!" only by reading that message.
    error_inBGT(new Exception(datastr));
    return;//don't trigger the success callback
    }
 // The parse step runs only after the three prefix checks have all failed.
 ok_inBGT(SearchResults.transformFromString(datastr));
 }


public abstract void ok_inBGT(SearchResults wr);

}

/**
 * Screens smartpeople replies and, on success, hands the subclass a PersonAdapterList parsed from
 * the decoded text.
 */
public static abstract class NetCallback_smartpeople extends NetCallback {

@Override
public final void ok_inBGT(byte[] data) {
 String datastr = new String(data);
 if (
    datastr.startsWith("!!Error!!") || datastr.startsWith("!!Empty!!") || datastr.startsWith("!!Overload!!")
    )
    {
    error_inBGT(new Exception(datastr));
    return;//don't trigger the success callback
    }
 // Any exception thrown inside PersonAdapterList.transformFromString is not caught here.
 ok_inBGT(PersonAdapterList.transformFromString(datastr));
 }


public abstract void ok_inBGT(PersonAdapterList pl);

}

/**
 * Parses weatherupdate replies with the same WeatherReport.transformFromString call that
 * NetCallback_cellidlookup uses, so both calls share one reply format on the parsing side.
 */
public static abstract class NetCallback_weatherupdate extends NetCallback {

@Override
public final void ok_inBGT(byte[] data) {
 String datastr = new String(data);
 if (
    datastr.startsWith("!!Error!!") || datastr.startsWith("!!Empty!!") || datastr.startsWith("!!Overload!!")
    )
    {
    error_inBGT(new Exception(datastr));
    return;//don't trigger the success callback
    }
 // Reached only when none of the three marker prefixes matched.
 ok_inBGT(WeatherReport.transformFromString(datastr));
 }


/**
 * Subclasses implement this to receive the parsed report, and it is never called for a
 * marker-prefixed reply.
 */
public abstract void ok_inBGT(WeatherReport wr);

}

}
