/*
 * Queries the S-Bahn München HAFAS endpoints with fixed parameters through DataGetter and returns
 * one JSON array from each reply. getDepartures returns the "journey" array of a departure board
 * for a given station and time, and getStops returns the "stops" array of a stop lookup. The two
 * methods share no state and each call makes exactly one HTTP request.
 */
package de.ralrito.muctransport;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SBahnConnection
{
	
	/**
	 * The time string is passed through unchanged, while station and stationID are joined with '#'
	 * into the input parameter, so station "X" with ID "12" becomes "X#12".
	 */
	public static JSONArray getDepartures(String time, String station, String stationID) throws IOException, URISyntaxException, JSONException
	{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("L", ""));
        nameValuePairs.add(new BasicNameValuePair("additionalTime", "0"));
        nameValuePairs.add(new BasicNameValuePair("boardType", "dep"));
        nameValuePairs.add(new BasicNameValuePair("disableEquivs", "yes"));
        nameValuePairs.add(new BasicNameValuePair("input", station+"#"+stationID));
        nameValuePairs.add(new BasicNameValuePair("maxJourneys", "20"));
        nameValuePairs.add(new BasicNameValuePair("monitor", "1"));
        nameValuePairs.add(new BasicNameValuePair("outputMode", "undefined"));
        nameValuePairs.add(new BasicNameValuePair("productsFilter", "000010000000"));
        nameValuePairs.add(new BasicNameValuePair("requestType", "0"));
        nameValuePairs.add(new BasicNameValuePair("selectDate", "today"));
        nameValuePairs.add(new BasicNameValuePair("start", "yes"));
        nameValuePairs.add(new BasicNameValuePair("time", time));
        nameValuePairs.add(new BasicNameValuePair("widget", "yes"));
		
		String url = "http://s-bahn-muenchen.hafas.de/bin/stboard.exe/dn";
		String res = DataGetter.executeHttpGet(url, nameValuePairs).toString();
		// Parsing starts at the first '{' so any text before the object is skipped; with no '{',
		// indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
		JSONObject obj = new JSONObject(res.substring(res.indexOf('{'), res.length()));
		// getJSONArray throws JSONException if "journey" is missing or is not an array.
		return obj.getJSONArray("journey");
	}
	/**
	 * Takes no arguments and sends only constant form fields, so every call posts the same
	 * request.
	 */
	public static JSONArray getStops() throws IOException, JSONException
	{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("look_maxx", "12440389"));
		nameValuePairs.add(new BasicNameValuePair("look_maxy", "48416811"));
		nameValuePairs.add(new BasicNameValuePair("look_minx", "10744745"));
		nameValuePairs.add(new BasicNameValuePair("look_miny", "47825027"));
		nameValuePairs.add(new BasicNameValuePair("look_stopclass", "16"));
		nameValuePairs.add(new BasicNameValuePair("performLocating", "2"));
		nameValuePairs.add(new BasicNameValuePair("tpl", "stop2json"));
		String url = "http://s-bahn-muenchen.hafas.de/bin/query.exe/dny";
		String res = DataGetter.executeHttpPost(url, "application/x-www-form-urlencoded; charset=UTF-8", nameValuePairs).toString();
		// Unlike getDepartures, the whole body is parsed with no prefix stripped, so any leading
		// text makes this throw.
		JSONObject obj = new JSONObject(res);
		return obj.getJSONArray("stops");
	}
}
