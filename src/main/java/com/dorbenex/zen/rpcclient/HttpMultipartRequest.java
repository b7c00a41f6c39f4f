/*
 * Builds a complete multipart/form-data body in memory, once, at construction, from string form
 * fields plus a single file part, and exposes it through getBytes. NetClient.doPost sends these
 * bytes and takes the Content-Type boundary from getBoundary, so both always use the same
 * separator.
 */
package com.dorbenex.zen.rpcclient;

import com.dorbenex.zen.utlis.AndroidUtils;
import com.dorbenex.zen.utlis.IconPaths;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class HttpMultipartRequest {


	/**
	 * This is the fixed separator for every part, so field values or file contents that contain
	 * this sequence would split the body in the wrong place.
	 */
	static final String boundary = "----------V2ymHFg03ehbqgZCaKO6jy";
	byte[] body = null;

	/**
	 * Builds a multipart/form-data request body from the given parameters and
	 * one file part.
	 * 
	 * @param params - a hashtable of key value pairs
	 * @param contentdesc - name of the file field
	 * @param filename - name of the content (e.g. avatar.jpg)
	 * @param contenttype - content type of the file (e.g. image/jpeg)
	 * @param file - the file contents
	 * @throws IOException
	 */
	public HttpMultipartRequest(Hashtable params, String contentdesc, String filename, String contenttype, byte[] file)
			throws IOException {

		String header = buildPartHeaders(getBoundary(), params, contentdesc, filename, contenttype);
		// The leading CRLF ends the file data, so the file bytes are written between the part
		// headers and this closing delimiter with no separator of their own.
		String footer = "\r\n--" + getBoundary() + "--\r\n";

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		// String.getBytes() encodes field names and values with the platform default charset.
		bos.write(header.getBytes());
		bos.write(file);

		bos.write(footer.getBytes());

		body = bos.toByteArray();
		bos.close();

	}

	String getBoundary() {
		return boundary;
	}

	String buildPartHeaders(String boundary, Hashtable params, String contentdesc, String filename,
			String contenttype) {

		String NEWLINE = "\r\n";

		// Example with params {user=bob} and boundary B: "--B\r\nContent-Disposition: form-data;
		// name=\"user\"\r\n\r\nbob\r\n--B\r\n", followed by the file part's headers and a blank
		// line. Empty params leave only the opening boundary before the file part.
		StringBuffer header = new StringBuffer().append("--").append(boundary).append(NEWLINE);

		Enumeration keys = params.keys();

		while (keys.hasMoreElements()) {
			// Keys and values must be Strings, because any other type fails these casts with
			// ClassCastException.
			String key = (String) keys.nextElement();
			String value = (String) params.get(key);

			header.append(new StringBuffer().append("Content-Disposition: form-data; name=\"").append(key).append("\"")
					.append(NEWLINE).append(NEWLINE).append(value).append(NEWLINE).append("--").append(boundary)
					.append(NEWLINE));

		}

		header.append(new StringBuffer().append("Content-Disposition: form-data; name=\"").append(contentdesc)
				.append("\"; filename=\"").append(filename).append("\"").append(NEWLINE).append("Content-Type: ")
				.append(contenttype).append(NEWLINE).append(NEWLINE));

		return header.toString();
	}

	public byte[] getBytes() {

		AndroidUtils.log(IconPaths.DORBENEX_Network, "NetUtils - using HttpMultipartRequest");
		AndroidUtils.log(IconPaths.DORBENEX_Network, "byte size: " + body.length);

		return body;
	}

}
