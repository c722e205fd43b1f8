/*
 * Drives MucTransportActivity through Robolectric against an in-process HttpServer. startServer
 * binds the server to a free local port and points the JVM's HTTP proxy properties at it, so the
 * app's HTTP requests arrive at answer, which serves the stops, clock and board fields by request
 * path. Tests change those fields before a load to choose each answer, and waitFor pumps the main
 * looper until the activity's background results show. stopServer clears the proxy properties so
 * that nothing later is routed to a stopped server.
 */
package de.ralrito.muctransport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's jobs, run in Robolectric against a small HTTP server that the JVM's proxy setting
 * points the app's fixed addresses at.
 */
@RunWith(RobolectricTestRunner.class)
public class MucTransportActivityTest {

	// Answers of the server; null gives an error status
	private String stops = "{\"stops\":[{\"name\":\"München Hbf\",\"urlname\":\"München Hbf\",\"extId\":\"1\"},"
			+ "{\"name\":\"München Ost\",\"urlname\":\"München Ost\",\"extId\":\"2\"},"
			+ "{\"name\":\"München Marienplatz\",\"urlname\":\"München Marienplatz\",\"extId\":\"3\"}]}";
	/**
	 * The word departures makes answer build a fresh board from the request's time through
	 * departures(); any other text is sent as it is, and null gives a 503.
	 */
	private String board = "departures";
	/**
	 * timeAndNameRules expects MvgConnection.getTime to read this as 1300000000000 plus 456
	 * milliseconds.
	 */
	private String clock = "//OK[1.3E12,456.0,[],0,7]";

	private HttpServer server;
	/**
	 * Decoded input parameter of the last board request, such as München Marienplatz#3, so tests
	 * can check which stop was asked for.
	 */
	private String requestedInput;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, which is read back below for the proxy setting.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::answer);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
	}

	@After
	public void stopServer() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = null;
		// Paths other than these three, and a board request while board is null, leave body null.
		if (path.equals("/bin/query.exe/dny")) {
			body = stops;
		} else if (path.equals("/MvgLive/mvglive/rpc/clockService")) {
			body = clock;
		} else if (path.equals("/bin/stboard.exe/dn") && board != null) {
			String query = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8");
			// Keeps the value after input= up to the next &; if the query has no input parameter,
			// replaceAll returns the whole query unchanged.
			requestedInput = query.replaceAll(".*input=([^&]*).*", "$1");
			String time = query.replaceAll(".*time=([^&]*).*", "$1");
			body = board.equals("departures") ? departures(time) : board;
		}
		byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
		// A length of -1 tells HttpServer that no body follows, which is used for the empty 503;
		// for example, stops = null gives a 503 to the stop query.
		exchange.sendResponseHeaders(body == null ? 503 : 200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	// Four trains, listed out of order, leaving the given number of minutes after the request
	private static String departures(String time) {
		// Expected times are S 20 at +3 but cancelled, S 8 at +5 with dlm 4 so +9, S 1 at +7 with
		// no real-time data, and S 2 at +8 with no delay, so the activity should order them S 20,
		// S 1, S 2, S 8.
		return "journeysObj = {\"journey\":["
				+ train("S 8", "München Flughafen Terminal", time, 5, "{\"status\":\"\",\"dlm\":\"4\",\"dlt\":\"" + at(time, 9) + "\"}")
				+ "," + train("S 1", "Freising", time, 7, "false")
				+ "," + train("S 20", "München Hbf (tief)", time, 3, "{\"status\":\"fällt aus\",\"dlm\":\"\",\"dlt\":\"\"}")
				+ "," + train("S 2", "München Ost", time, 8, "{\"status\":\"\",\"dlm\":\"0\",\"dlt\":\"" + at(time, 8) + "\"}")
				+ "]}";
	}

	private static String train(String line, String end, String time, int minutes, String rt) {
		return "{\"pr\":\"" + line + "\",\"st\":\"" + end + "\",\"ti\":\"" + at(time, minutes) + "\",\"da\":\""
				+ after(time, minutes).format(DateTimeFormatter.ofPattern("dd.MM.yy")) + "\",\"rt\":" + rt + "}";
	}

	private static String at(String time, int minutes) {
		return after(time, minutes).format(DateTimeFormatter.ofPattern("H:mm"));
	}

	// Today's date and time of the request, the given number of minutes later
	private static LocalDateTime after(String time, int minutes) {
		// The H:m pattern accepts both 9:5 and 09:05, and adding minutes can pass midnight, moving
		// the date to tomorrow, which train writes into da.
		return LocalDateTime.of(LocalDate.now(), LocalTime.parse(time, DateTimeFormatter.ofPattern("H:m")))
				.plusMinutes(minutes);
	}

	// Lets the tasks' background threads finish and their results reach the main looper
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Allows at most 500 rounds of 20 ms, about ten seconds, before the assertion fails; the
		// condition is checked before each sleep, so one that is already true returns at once.
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("timed out", i < 500);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	// The alert shown after the given one; a progress dialog may count as an alert, and is passed over
	private static AlertDialog nextAlert(AlertDialog previous) throws InterruptedException {
		waitFor(() -> {
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			// Requiring a different dialog object tells a retry's alert apart from the one shown
			// before it.
			return latest != null && latest != previous && !(latest instanceof ProgressDialog);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static MucTransportActivity start() throws InterruptedException {
		MucTransportActivity activity = Robolectric.buildActivity(MucTransportActivity.class).setup().get();
		// The entry gets its adapter only once the stop list has loaded, so this also waits for
		// the start-up query.
		waitFor(() -> entry(activity).getAdapter() != null);
		return activity;
	}

	private static AutoCompleteTextView entry(MucTransportActivity activity) {
		return activity.findViewById(R.id.autocomplete);
	}

	private static Button fav(MucTransportActivity activity, int i) {
		return activity.findViewById(new int[] { R.id.fav1, R.id.fav2, R.id.fav3 }[i]);
	}

	private static TableLayout table(MucTransportActivity activity) {
		return activity.findViewById(R.id.myTableLayout);
	}

	private static String cell(MucTransportActivity activity, int row, int column) {
		return ((TextView) ((TableRow) table(activity).getChildAt(row)).getChildAt(column)).getText().toString();
	}

	private static void go(MucTransportActivity activity, String station) {
		entry(activity).setText(station);
		activity.findViewById(R.id.buttonGo).performClick();
	}

	// Opens a favourite button's context menu and picks the item with that title
	private static void choose(MucTransportActivity activity, int button, int title) {
		// A long click opens the context menu, which Robolectric records as the latest alert
		// dialog; idling first lets it be created.
		fav(activity, button).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		// Items are matched by their shown text against the string resource, so a title missing
		// from the menu clicks nothing.
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i).toString().equals(activity.getString(title))) {
				shadowOf(menu).clickOnItem(i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startLoadsStopListWithMvvNames() throws Exception {
		MucTransportActivity activity = start();

		ListAdapter names = entry(activity).getAdapter();
		// The three stops of the default stops answer, in server order, each renamed to its MVV
		// form.
		assertEquals(3, names.getCount());
		assertEquals("Hauptbahnhof (Gl. 11-26)", names.getItem(0));
		assertEquals("Ostbahnhof", names.getItem(1));
		assertEquals("Marienplatz", names.getItem(2));
		for (int i = 0; i < 3; i++) {
			assertEquals(activity.getString(R.string.button_EmptyButtonLabel), fav(activity, i).getText().toString());
		}
	}

	@Test
	public void unreachableStopListOffersRetry() throws Exception {
		stops = null;
		MucTransportActivity activity = Robolectric.buildActivity(MucTransportActivity.class).setup().get();
		AlertDialog dialog = nextAlert(null);
		// The stop query gets a 503 here.
		assertEquals(activity.getString(R.string.start_NoInternetDialaogMsg), shadowOf(dialog).getMessage().toString());

		// A body that is no stop list offers the retry too
		stops = "<html>Wartungsarbeiten</html>";
		// The positive button repeats the stop query, which now receives the HTML body.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog again = nextAlert(dialog);
		assertEquals(activity.getString(R.string.start_NoInternetDialaogMsg), shadowOf(again).getMessage().toString());

		stops = "{\"stops\":[{\"name\":\"Pasing\",\"urlname\":\"München-Pasing\",\"extId\":\"4\"}]}";
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> entry(activity).getAdapter() != null);
		assertEquals("Pasing", entry(activity).getAdapter().getItem(0));
	}

	@Test
	public void departuresAreSortedByExpectedTime() throws Exception {
		MucTransportActivity activity = start();
		go(activity, "marienplatz");
		// One header row plus the four departures.
		waitFor(() -> table(activity).getChildCount() == 5);

		// The typed lower-case name is matched to the stop and sent as its urlname, a hash and its
		// extId, and the entry is then rewritten to the MVV name.
		assertEquals("München Marienplatz#3", requestedInput);
		assertEquals("Marienplatz", entry(activity).getText().toString());
		// Row 0 is the hidden header
		assertEquals("S20", cell(activity, 1, 0));
		assertEquals("Hauptbahnhof (tief)", cell(activity, 1, 1));
		assertEquals(activity.getString(R.string.table_TrainCancelled), cell(activity, 1, 2));
		assertEquals("S1", cell(activity, 2, 0));
		// S 1 leaves 7 minutes after the request and shows 6, one below that, in line with the
		// one-less results of timeDifference in timeAndNameRules.
		assertEquals("6", cell(activity, 2, 2));
		assertEquals("Ostbahnhof", cell(activity, 3, 1));
		assertEquals("7", cell(activity, 3, 2));
		assertEquals("Flughafen/Airport", cell(activity, 4, 1));
		assertEquals("8", cell(activity, 4, 2));

		TableRow onTime = (TableRow) table(activity).getChildAt(3);
		TableRow late = (TableRow) table(activity).getChildAt(4);
		// S 2 with a delay of 0 is green, and S 8 with a delay of 4 is red.
		assertEquals(Color.GREEN, ((TextView) onTime.getChildAt(2)).getCurrentTextColor());
		assertEquals(Color.RED, ((TextView) late.getChildAt(2)).getCurrentTextColor());
	}

	@Test
	public void unknownStopShowsToast() throws Exception {
		MucTransportActivity activity = start();
		go(activity, "Atlantis");

		// Atlantis matches no stop in the list, so only a toast appears and the table gets no
		// rows.
		assertEquals(activity.getString(R.string.request_MsgStationNotFound), ShadowToast.getTextOfLatestToast());
		assertEquals(0, table(activity).getChildCount());
	}

	@Test
	public void departureErrorsShowOneRow() throws Exception {
		MucTransportActivity activity = start();
		// Set after start so that the stop list still loads; the board answer then carries an
		// error instead of journeys.
		board = "journeysObj = {\"error\":\"no journeys\"}";
		go(activity, "Ostbahnhof");
		waitFor(() -> table(activity).getChildCount() == 2);
		assertEquals(activity.getString(R.string.request_MsgNoDepartures), cell(activity, 1, 0));

		// A 503 for the board replaces the message in the same single row rather than adding rows.
		board = null;
		go(activity, "Ostbahnhof");
		waitFor(() -> cell(activity, 1, 0).equals(activity.getString(R.string.request_MsgNoInternet)));
		assertEquals(2, table(activity).getChildCount());
	}

	@Test
	public void favouritesAreSavedUsedAndDeleted() throws Exception {
		MucTransportActivity activity = start();
		choose(activity, 0, R.string.button_SaveContextMenuSave);
		// Saving before any departures were shown produces only this toast.
		assertEquals(activity.getString(R.string.button_MsgSaveNoCurrentStation), ShadowToast.getTextOfLatestToast());

		go(activity, "Ostbahnhof");
		waitFor(() -> table(activity).getChildCount() == 5);
		choose(activity, 1, R.string.button_SaveContextMenuSave);
		assertEquals("Ostbahnhof", fav(activity, 1).getText().toString());

		// A restart reads the favourite back from the preferences
		MucTransportActivity restarted = start();
		assertEquals("Ostbahnhof", fav(restarted, 1).getText().toString());
		fav(restarted, 1).performClick();
		waitFor(() -> table(restarted).getChildCount() == 5);
		// Clicking the favourite queries its stop as urlname#extId.
		assertEquals("München Ost#2", requestedInput);

		choose(restarted, 1, R.string.button_SaveContextMenuDelete);
		assertEquals(restarted.getString(R.string.button_EmptyButtonLabel), fav(restarted, 1).getText().toString());
		// A further start confirms that the deletion reached the stored preferences.
		assertEquals(restarted.getString(R.string.button_EmptyButtonLabel), fav(start(), 1).getText().toString());
	}

	@Test
	public void timeAndNameRules() throws Exception {
		assertEquals(new Date(1300000000456L), MvgConnection.getTime());

		MucTransportActivity activity = start();
		// 10:00 to 10:25 is 25 minutes and yields 24, one less, and equal times yield -1 even when
		// written as 9:5 and 9:05.
		assertEquals(24, activity.timeDifference("10:00", "10:25"));
		assertEquals(-1, activity.timeDifference("9:5", "9:05"));
		// The difference wraps past midnight: 23:50 to 0:10 is 20 minutes, yielding 19, and a
		// later first time counts into the next day, 1440 − 5 − 1 = 1434.
		assertEquals(19, activity.timeDifference("23:50", "0:10"));
		assertEquals(1434, activity.timeDifference("10:05", "10:00"));

		// Covers the platform suffix, an added bracket, expanded abbreviations and St. becoming
		// Sankt; a trailing bracket is dropped but leaves its preceding space, and a name that is
		// only a bracket stays as it is.
		assertEquals("Hauptbahnhof (Gl. 27-36)", activity.changeStationNameToMvv("München Hbf Gl.27-36"));
		assertEquals("Karlsplatz (Stachus)", activity.changeStationNameToMvv("München Karlsplatz"));
		assertEquals("Leienfelsstraße", activity.changeStationNameToMvv("Leienfelsstr."));
		assertEquals("Sankt-Martin-Straße", activity.changeStationNameToMvv("München St.Martin-Str."));
		assertEquals("Erding ", activity.changeStationNameToMvv("Erding (Bahnhof)"));
		assertEquals("(Gl. 1)", activity.changeStationNameToMvv("(Gl. 1)"));
	}
}
