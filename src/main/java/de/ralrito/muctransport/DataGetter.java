/*
 * Sends HTTP GET and POST requests and returns the response body as UTF-8 text. A name-value list
 * is turned into a form string by encode; GET puts it after a question mark in the address, while
 * POST writes it, or a ready payload, as the request body with the given content type. Every
 * request ends in read, which checks the status, drains the body and disconnects in all cases.
 */
package de.ralrito.muctransport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Plain HTTP GET and POST calls. Each returns the response body; a failed connection or an error
 * status is an IOException. The JVM's http.proxyHost and http.proxyPort are honoured.
 */
public class DataGetter
{
	public static String executeHttpGet(String url, List<NameValuePair> params) throws IOException, URISyntaxException
	{
		URI uri = new URI(url + "?" + encode(params));
		HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
		return read(connection);
	}

	public static String executeHttpPost(String url, String contentType, List<NameValuePair> params) throws IOException
	{
		return executeHttpPost(url, contentType, encode(params));
	}

	public static String executeHttpPost(String url, String contentType, String payload) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", contentType);
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		try {
			// The payload is sent as UTF-8 whatever charset contentType names, and closing the
			// stream before read completes the request body.
			out.write(payload.getBytes("UTF-8"));
		} finally {
			out.close();
		}
		return read(connection);
	}

	// Form encoding: name=value pairs joined by '&'
	private static String encode(List<NameValuePair> params) throws UnsupportedEncodingException
	{
		StringBuilder query = new StringBuilder();
		for (NameValuePair pair : params) {
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
				.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
		}
		return query.toString();
	}

	private static String read(HttpURLConnection connection) throws IOException
	{
		try {
			int status = connection.getResponseCode();
			// Any status of 300 or more, such as 404 or 503, becomes an IOException before the
			// body is read, and the finally block still disconnects.
			if (status >= 300) {
				throw new IOException("HTTP " + status + " from " + connection.getURL());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			in.close();
			// Decoded as UTF-8 regardless of any charset the response declares.
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
