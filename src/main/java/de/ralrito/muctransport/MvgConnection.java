/*
 * Fetches the current server time from the MVG clock RPC service by posting a fixed GWT-RPC
 * request through DataGetter. It then reads the first two comma-separated numbers after the first
 * '[' of the reply into a Date.
 */
package de.ralrito.muctransport;

import java.io.IOException;
import java.util.Date;

public class MvgConnection
{
	static final private String UrlDepartureTable = "http://www.mvg-live.de/MvgLive/mvglive/rpc/guiAnzeigeService";
	static final private String UrlClockService = "http://www.mvg-live.de/MvgLive/mvglive/rpc/clockService";
	static final private String UrlNewstickerService = "http://www.mvg-live.de/MvgLive/mvglive/rpc/newstickerService";
	
	static final private String contentType = "text/x-gwt-rpc; charset=utf-8";
	static final private String sessionTokenClock = "A9D132432B13395B8A8183F50A2DCBA4";
	static final private String sessionTokenDeparture = "0AADC4C63B8E3313F63FB1450997DA6E";
	
	public static Date getTime() throws IOException
	{
		String payload = "5|0|4|http://www.mvg-live.de/MvgLive/mvglive/|" + sessionTokenClock + "|de.swm.mvglive.gwt.client.clock.ClockService|getCurrentDate|1|2|3|4|0|";
		// The reply is handled as plain text and cut apart with indexOf and substring, not parsed
		// as JSON.
		String rpcResult = DataGetter.executeHttpPost(UrlClockService, contentType, payload).toString();
		
		int fieldStart, fieldEnd;
		
		//get seconds
		fieldStart = rpcResult.indexOf('[') + 1;
		// With no '[' in the reply, indexOf gives -1, so fieldStart becomes 0 and the first field
		// is read from the start of the text.
		fieldEnd = rpcResult.indexOf(',', fieldStart);
		String stringSeconds = rpcResult.substring(fieldStart, fieldEnd);
		// Step past the comma so the second field begins right after it.
		++fieldEnd;
		
		//get milliseconds
		fieldStart = fieldEnd;
		fieldEnd = rpcResult.indexOf(",", fieldStart);
		String stringMilliseconds = rpcResult.substring(fieldStart, fieldEnd);
		
		double seconds = Double.parseDouble(stringSeconds);
		double milliseconds = Double.parseDouble(stringMilliseconds);
		
		// The two parsed values are added and cast to long, dropping any fraction, to give the
		// Date's millisecond count.
		return new Date((long)(seconds + milliseconds));
	}

}
