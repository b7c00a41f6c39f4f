package com.dorbenex.zen.core.observableprops;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.dorbenex.zen.core.AppData;
import com.dorbenex.zen.utlis.IconPaths;

import zen.rpc.json.me.JSONObject;

/**
 * Helper class for transferring images between webservers, POP systems, etc.  Currently requires passing an AppData instance.
 *
 */
public class ImageHelper
{
	/**
	 * Every read and write of image data uses this one field name, so changing it orphans images
	 * already stored.
	 */
	static final String IMAGE_KEY = "dorbenex_image_2468";
	final AppData appData;
	
	public ImageHelper(AppData appData) 
	{
		this.appData = appData;
	}
	
	/**
	 * Interpret a ByteRay obtained from an HTTP request or POP as a Bitmap. 
	 * 
	 * @param bytes ByteRay representing a downloaded Image.
	 *  
	 * @return Bitmap for bytes, or null if bytes can not be decoded
	 */
	private static Bitmap decodeBitmap(byte[] bytes)
	{
		// A null array throws here. Bytes that cannot be decoded return null without throwing.
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}


	/**
	 * JSONObject to Bitmap
	 * 
	 * convert a Base64 encoded string that has been stored into a JSON object into a Bitmap. 
	 * 
	 * @param jsonObject JSONObject this object presumably an image JSON. 
	 *  
	 * @return Bitmap that makes up the image, or null on error. 
	 */    
	public static Bitmap getBitmapFromJSON(JSONObject jsonObject)
	{
		Bitmap bitmap = null;
		try
		{
			// A missing key or bad Base64 throws and is logged, leaving bitmap null. Undecodable
			// image bytes also give null, but without a log entry.
			bitmap = decodeBitmap(Base64.decode(jsonObject.getString(IMAGE_KEY), Base64.DEFAULT));
		}
		catch(Exception ex)
		{
			com.dorbenex.zen.utlis.AndroidUtils.logErr(IconPaths.DORBENEX_System, "POP.ImageHelper - error getting Bitmap with image", ex);
		}
		
		return bitmap;
	}
	
	
	/**
	 * JSONObject to byte[]
	 * 
	 * convert a Base64 encoded string that has been stored into a JSON object back into its byte[] representation. 
	 * 
	 * @param jsonObject JSONObject this object presumably an image JSON. 
	 *  
	 * @return byte[] that makes up the image, or null on error. 
	 */    
	public static byte[] getImageFromJSON(JSONObject jsonObject)
	{
		byte[] data = null;
		try
		{
			String dataStr = jsonObject.getString(IMAGE_KEY);
			data = Base64.decode(dataStr, Base64.DEFAULT);
		}
		catch(Exception ex)
		{
			com.dorbenex.zen.utlis.AndroidUtils.logErr(IconPaths.DORBENEX_System, "POP.ImageHelper - error getting image from JSON", ex);
		}
		return data;
	}

	/**
	 * byte[] to JSONObject
	 * 
	 * wraps an image-byteRay into a JSON object so that it can be added on to a parent JSON before being POP-PUT.
	 * 
	 * @param bytes byte[] The image bytes.
	 *  
	 * @return JSONObject that wraps {bytes}, or null on error. 
	 */    
	public static JSONObject getJSONwithImage(byte[] bytes)
	{
		JSONObject jo = null;
		try
		{
			jo = new JSONObject();
			jo.put(IMAGE_KEY, Base64.encodeToString(bytes, Base64.DEFAULT));
		}
		catch(Exception ex)
		{
			com.dorbenex.zen.utlis.AndroidUtils.logErr(IconPaths.DORBENEX_System, "POP.ImageHelper - error getting JSON with image", ex);
			// Drops the half-built object so callers see only null on failure.
			jo = null;
		}
		return jo;
	}
	
	/**
	 * Save the image bytes into a JSONObject so that it can be POP-PUT
	 * 
	 * @param jo JSONObject The JSON to put the image into.
	 * @param imageBytes byte[] The image bytes.
	 */
	public static void putImageInJSON(JSONObject jo, byte[] imageBytes)
	{
		// Encoding sits outside the try, so null imageBytes reaches the caller as an exception
		// instead of being logged.
		String b64 = Base64.encodeToString(imageBytes, Base64.DEFAULT);
		
		try
		{
			jo.put(IMAGE_KEY, b64);
		}
		catch(Exception ex)
		{
			com.dorbenex.zen.utlis.AndroidUtils.logErr(IconPaths.DORBENEX_System, "POP.ImageHelper - error putting image in JSON", ex);
		}
	}
	
	//download an image & save the associated image
	public void downloadAndSaveImage(int propertyId, String url)
	{
		appData.netClient.runRpcTask(
				appData.netClient.createHttpGETTask(appData, url, null, new PropertyImageCallback(this, propertyId)) );
	}
	
	//get image from property id
	public Bitmap getImage(int propertyId)
	{
		Bitmap bitmap = null;
		JSONObject jo = appData.popManager.getValue(propertyId, null);
		if(jo != null)
		{
			try
			{
				// getImageFromJSON returns null on failure, and decodeBitmap then throws on that
				// null array, which the catch below logs.
				bitmap = decodeBitmap(ImageHelper.getImageFromJSON(jo));
			}
			catch(Exception ex)
			{
				com.dorbenex.zen.utlis.AndroidUtils.logErr(IconPaths.DORBENEX_System, "POP.ImageHelper - error fetching image from POP");
			}
		}
		return bitmap;
	}
	
	//download an image & put it into the given JSON for the property
	public void loadAndPutImage(int propertyId, String url, JSONObject jo)
	{
		appData.netClient.runRpcTask(
				appData.netClient.createHttpGETTask(appData, url, null, new JsonImageCallback(this, jo, propertyId)) );
	}
	
	public void putImage(int propertyId, byte[] data)
	{
		JSONObject jo = new JSONObject();
		try
		{
		    // putImageInJSON logs its own failures and does not rethrow, so setValue can store an
		    // object that has no image field.
		    ImageHelper.putImageInJSON(jo, data);
			appData.popManager.setValue(propertyId, jo);
		}
		catch(Exception ex)
		{
			com.dorbenex.zen.utlis.AndroidUtils.logErr(IconPaths.DORBENEX_System, "POP.ImageHelper - error adding image to json object");
		}
	}
	
}
