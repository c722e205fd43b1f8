/*
 * Shows departure boards for stations. On resume it loads the full station list in the background,
 * fills an auto-complete field with normalized names and restores up to three favourite buttons
 * from preferences. Choosing a station by typing, picking a suggestion or pressing a favourite
 * resolves it to an index shared by the stations array and stationNames. A background task then
 * fetches departures for that station's urlname and extId. The result is sorted by expected time
 * and rebuilt row by row into a three-column table, or replaced by a single error row.
 */
package de.ralrito.muctransport;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps its state in fields shared between UI callbacks and three AsyncTask subclasses, whose
 * onPostExecute methods run on the UI thread and write back into those fields.
 */
public class MucTransportActivity extends Activity {

	// Auto-complete component matching the user entry
	private AutoCompleteTextView entry = null;

	// Buttons of the saved favourite stations
	private Button[] favStationButtons;

	// JSONArray of the departures received for the current station
	private JSONArray sbahn = null;

	// JSONArray of all stations
	private JSONArray stations = null;

	// Linear array of all station names
	private ArrayList<String> stationNames = null;

	// Station number of the currently set station
	private int currentStationNumber = -1;

	// Array of all saved stations which will be checked when app starts
	private int[] favStationNumbers;

	// Marks if App started correctly
	private boolean correctlyStarted = false;

	// Is called when the activity is created
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getResources();
		setContentView(R.layout.main);

		// --- GET REFERENCES TO ALL FORM ITEMS ---
		entry = (AutoCompleteTextView) findViewById(R.id.autocomplete);

		// Index 0 to 2 of this array, of favStationNumbers and of the preference keys fav0 to fav2
		// all refer to the same favourite slot.
		favStationButtons = new Button[3];
		favStationButtons[0] = (Button) findViewById(R.id.fav1);
		favStationButtons[1] = (Button) findViewById(R.id.fav2);
		favStationButtons[2] = (Button) findViewById(R.id.fav3);

		TableLayout header = (TableLayout) findViewById(R.id.header);

		// The visible yellow header lives in its own table, separate from the departure table that
		// deleteTable clears.
		addHeader(header, true);

		Button buttonGo = (Button) findViewById(R.id.buttonGo);

		// Passes whatever text is in the field, which may not match any station; requestStation
		// handles that case.
		buttonGo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				requestStation(entry.getText().toString());
			}
		});

		entry.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// requests the station and hides the soft keyboard when enter is pressed
				boolean handled = false;
				// Only the key-down of Enter is acted on, so the matching key-up does not request
				// the station a second time.
				if (event != null
						&& event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_ENTER) {
					requestStation(entry.getText().toString());
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							MucTransportActivity.this.entry.getWindowToken(), 0);
					handled = true;
				}
				return handled;
			}
		});

		// Long-pressing a favourite opens the save/delete menu built in onCreateContextMenu.
		registerForContextMenu(favStationButtons[0]);
		registerForContextMenu(favStationButtons[1]);
		registerForContextMenu(favStationButtons[2]);

		// Check if first time..
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		// Defaults to true while the key has never been written, so only a launch before the flag
		// was ever stored sees true.
		boolean firstTime = settings.getBoolean("firstTime", true);

		// Load the favourites from last sessions
		favStationNumbers = new int[3];
		// Slot values are station indexes, with -1 for an empty slot. Empty slots get the
		// placeholder label now; filled ones can only be labelled after TrainStations has built
		// stationNames.
		for (int i = 0; i < 3; i++) {
			favStationNumbers[i] = settings.getInt("fav" + i, -1);
			if (favStationNumbers[i] == -1) {
				assignButton(i, -1);
			}
		}

		// Mark session being started already once..
		SharedPreferences.Editor edit = settings.edit();
		// Written before the check below, so the Clock task starts on that one launch only.
		edit.putBoolean("firstTime", false);
		edit.commit();

		if (firstTime) {
			// Fetches the time from MvgConnection off the UI thread.
			Clock clock = new Clock();
			clock.execute();
		}
	}

	// Is called when screen orientation changes
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	// Is called when App is resumed
	@Override
	public void onResume(){
		super.onResume();

		// correctlyStarted turns true only after a successful station load, so until one succeeds
		// every resume starts a new station download.
		if (!correctlyStarted) {
			TrainStations ts = new TrainStations();
			ts.execute();
		}


	}

	// Is called when contextmenu is created
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.button_SaveContextMenuTitle);
		// Both entries carry the pressed button's view id as item id; onContextItemSelected tells
		// the action apart by title and the slot by that id.
		menu.add(0, v.getId(), 0, R.string.button_SaveContextMenuSave);
		menu.add(0, v.getId(), 0, R.string.button_SaveContextMenuDelete);
	}

	@Override
	public boolean onSearchRequested() {
		// Moves focus to the station field; returning false means no search UI is launched.
		entry.requestFocus();
		return false;
	}

	// Is called when contextmenu's item is selected
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The action is recognised by comparing the item title with the same string resources used
		// in onCreateContextMenu.
		if (getString(R.string.button_SaveContextMenuSave).equals(
				item.getTitle().toString())) {
			// currentStationNumber is -1 until a station has been requested, and again after a
			// departure request fails with an IOException.
			if (currentStationNumber >= 0
					&& currentStationNumber <= stationNames.size()) {
				entry.setText(stationNames.get(currentStationNumber));
				int itemId = item.getItemId();
				// Matches the menu item id against the three button ids to find the slot being
				// saved into.
				for (int i = 0; i < 3; i++) {
					if (itemId == favStationButtons[i].getId()) {
						assignButton(i, currentStationNumber);
						return true;
					}
				}
				return false;
			} else {
				Toast.makeText(this,
						R.string.button_MsgSaveNoCurrentStation,
						Toast.LENGTH_SHORT).show();
			}
		} else if (getString(R.string.button_SaveContextMenuDelete).equals(
				item.getTitle().toString())) {
			int itemId = item.getItemId();
			for (int i = 0; i < 3; i++) {
				if (itemId == favStationButtons[i].getId()) {
					// Writing -1 both shows the placeholder and stores the empty marker in
					// preferences.
					assignButton(i, -1);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Sets the label and a listener that finds the slot from the clicked view's id and reads
	 * favStationNumbers at click time, so a later change to the slot takes effect without a new
	 * listener.
	 */
	public void labelButton(int i, String buttonText) {
		favStationButtons[i].setText(buttonText);
		favStationButtons[i].setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				int itemId = v.getId();
				for (int i = 0; i < 3; i++) {
					if (itemId == favStationButtons[i].getId()) {
						requestTable(favStationNumbers[i]);
					}
				}
			}
		});
	}

	/**
	 * Updates label, click behaviour, the in-memory slot and the stored preference together, so
	 * all three stay in step. A stationNumber other than -1 must be a valid index into
	 * stationNames, which is filled only after the station list has loaded.
	 */
	public void assignButton(int buttonNumber, int stationNumber) {
		if (stationNumber == -1) { // Button has not been set yet..
			favStationButtons[buttonNumber]
					.setText(R.string.button_EmptyButtonLabel);
			favStationButtons[buttonNumber]
					.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							Toast.makeText(
									MucTransportActivity.this,
									R.string.button_MsgClickNoCurrentStation,
									Toast.LENGTH_SHORT).show();
						}
					});
		} else { // Button has been set correctly
			labelButton(buttonNumber, stationNames.get(stationNumber));
		}

		favStationNumbers[buttonNumber] = stationNumber;

		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		// commit writes synchronously, so the slot is stored before this method returns.
		edit.putInt("fav" + buttonNumber, stationNumber);
		edit.commit();
	}

	public void onPause() {
		super.onPause();
	}

	/**
	 * Resolves free text to a station index: first an exact match, then the first case-insensitive
	 * match, e.g. 'ostbahnhof' finds 'Ostbahnhof'. Anything else only shows a toast. Timings are
	 * logged in whole milliseconds derived from nanoTime.
	 */
	public void requestStation(String click) {
		Log.d("Clicked on", click);
		int positionOfStation;
		long start, end;

		// Try to be fast: find click-entry in array?
		start = System.nanoTime();
		positionOfStation = stationNames.indexOf(click);
		end = System.nanoTime();
		Log.d("TIMEMEASURE indexOf()",
				Long.toString((end - start) / 1000000) + "ms");

		if (positionOfStation > -1) {
			Log.d("at", Integer.toString(positionOfStation));
			requestTable(positionOfStation);
		} else {
			// Hack: the click-entry might only differ in lower/upper case..
			start = System.nanoTime();
			boolean found = false;
			int i = 0;
			for (String currentStation : stationNames) {
				if (click.equalsIgnoreCase(currentStation)) {
					positionOfStation = i;
					found = true;
					break;
				}
				i++;
			}
			end = System.nanoTime();
			Log.d("TIMEMEASURE equalsIgnoreeCase()",
					Long.toString((end - start) / 1000000) + "ms");

			// Found now?
			if (found) {
				requestTable(positionOfStation);
			} else { // Bad luck. Click-entry is not in array: Stop processing &
				// print Toast
				Toast.makeText(this, R.string.request_MsgStationNotFound,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * stationNames and stations are built in the same order, so the index chosen from the names
	 * selects the matching JSON object. The departure request runs asynchronously, and the table
	 * is rebuilt only in SBahn.onPostExecute.
	 */
	public void requestTable(int positionOfStation) {
		entry.setText(stationNames.get(positionOfStation));
		JSONObject station = null;
		currentStationNumber = positionOfStation;
		try {
			station = stations.getJSONObject(positionOfStation);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		SBahn sbahn = new SBahn();
		try {
			// urlname and extId are passed in this order and reach getDepartures as its second and
			// third arguments.
			sbahn.execute(station.get("urlname").toString(), station.get("extId").toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the departure table from the sbahn field; currTime is the H:M string captured when
	 * the request ran, not the time of drawing.
	 */
	public void updateTable(String currTime) {
		deleteTable();

		TableLayout tl = (TableLayout) findViewById(R.id.myTableLayout);

		// Copied into a List so Collections.sort can order the departures.
		List<JSONObject> sbahnList = new ArrayList<JSONObject>(sbahn.length());

		for (int i = 0; i < sbahn.length(); i++) {
			try {
				sbahnList.add(sbahn.getJSONObject(i));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		// Orders by expected departure: the planned date da and time ti, plus the delay dlm in
		// minutes when rt is an object, its status is not 'fällt aus' and dlm is not empty. For
		// example, 10:05 with a 7 minute delay sorts as 10:12, after a punctual 10:10.
		Collections.sort(sbahnList, new Comparator <JSONObject>(){

			@Override
			public int compare(JSONObject trainA, JSONObject trainB) {
				Log.d("TAG30", trainA.toString());
				Log.d("TAG30", trainB.toString());


				SimpleDateFormat parse = new SimpleDateFormat("dd.MM.yy HH:mm");
				Date left = null;
				Date right = null;


				try {

					try {
						left  = parse.parse(trainA.get("da") + " " + trainA.get("ti"));
						right = parse.parse(trainB.get("da") + " " + trainB.get("ti"));
					} catch (ParseException e) {
						e.printStackTrace();
					}

					// rt holds the literal false when no realtime data exists, which is why it is
					// compared as a string before getJSONObject is called on it.
					if (!trainA.get("rt").toString().equals("false") && !trainA.getJSONObject("rt").get("status").toString().equals("fällt aus") && !trainA.getJSONObject("rt").get("dlm").toString().equals("")) {
						Calendar cal = Calendar.getInstance();
						cal.setTime(left);
						cal.add(Calendar.MINUTE, Integer.parseInt(trainA.getJSONObject("rt").get("dlm").toString()));
						left = cal.getTime();

					}
					if (!trainB.get("rt").toString().equals("false") && !trainB.getJSONObject("rt").get("status").toString().equals("fällt aus") && !trainB.getJSONObject("rt").get("dlm").toString().equals("")) {
						Calendar cal = Calendar.getInstance();
						cal.setTime(right);
						cal.add(Calendar.MINUTE, Integer.parseInt(trainB.getJSONObject("rt").get("dlm").toString()));
						right = cal.getTime();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

				return left.compareTo(right);

		    }});

		TableRow tr;

		for(JSONObject train : sbahnList){

			tr = new TableRow(this);
			tr.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			TextView line = new TextView(this);
			TextView destination = new TextView(this);
			TextView departure = new TextView(this);

			try {
				// Spaces are removed, and labels longer than three characters that start with S
				// are shortened to plain S; 'S 8' becomes 'S8' and stays.
				String lineText = train.get("pr").toString().replaceAll(" ", "");
				if (lineText.length() > 3 && lineText.charAt(0) == 'S') {
					lineText = "S";
				}

				line.setText(lineText);
				destination.setText(changeStationNameToMvv(train.get("st").toString()));

				// Three display cases: without realtime data, minutes to the planned time ti; with
				// realtime data, a red cancellation, a red status text when dlt is empty, or
				// minutes to dlt coloured by delay.
				String realtime = train.get("rt").toString();
				if (realtime.equals("false")) {
					Log.d("TAG24", train.toString());

					// inMins is negative only when ti equals currTime, since timeDifference
					// returns the minute gap minus one; such a row is bold with a blank countdown.
					int inMins = timeDifference(currTime, train.get("ti").toString());

					if (inMins < 0) {
						line.setTypeface(null, Typeface.BOLD);
						destination.setTypeface(null, Typeface.BOLD);
						departure.setText(" ");

					} else {
						departure.setText(Integer.toString(inMins));

					}

				} else {
					Log.d("TAG25", train.toString());

					// Train is cancelled
					boolean cancelled = train.getJSONObject("rt").get("status").toString().equals("fällt aus");
					if (cancelled) {
						departure.setTextColor(Color.RED);
						departure.setText(R.string.table_TrainCancelled);

						// No real time, show the status from rt
					} else if (train.getJSONObject("rt").get("dlt").toString().equals("")) {
						departure.setTextColor(Color.RED);
						departure
						.setText(train.getJSONObject("rt").get("status").toString());
						// Real time known
					} else {
					    int inMins = timeDifference(currTime, train.getJSONObject("rt").get("dlt").toString());

						if (inMins < 0) {
							line.setTypeface(null, Typeface.BOLD);
							destination.setTypeface(null, Typeface.BOLD);
							departure.setText(" ");

						} else {
							departure.setText(Integer.toString(inMins));
							// A delay of more than two minutes turns the countdown red, otherwise
							// green.
							if (train.getJSONObject("rt").getInt("dlm") > 2)
								departure.setTextColor(Color.RED);
							else
							    departure.setTextColor(Color.GREEN);
						}
					}
				}
			} catch (JSONException e1) {
			    e1.printStackTrace();
			}

			line.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			line.setPadding(3, 3, 3, 3);

			destination.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			destination.setSingleLine();
			destination.setPadding(3, 3, 3, 3);
			departure.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			departure.setPadding(3, 3, 3, 3);
			departure.setGravity(Gravity.RIGHT);

			/* Add TextView to <tr> and set the layout for each column */
			tr.addView(line);
			tr.addView(destination);
			tr.addView(departure);

			/* Add <tr> to <table> */
			tl.addView(
					tr,
					new TableLayout.LayoutParams(LayoutParams.FILL_PARENT,
							LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * Clears all rows, then adds a zero-height header row whose texts still count toward the
	 * column widths.
	 */
	public void deleteTable() {
		TableLayout tl = (TableLayout) findViewById(R.id.myTableLayout);
		tl.removeAllViews();
		addHeader(tl, false);
	}

	/**
	 * visible true gives black text on a yellow row; false sets each cell's height to 0 so the row
	 * takes no vertical space.
	 */
	public void addHeader(TableLayout tl, boolean visible) {

		TableRow tr = new TableRow(this);
		tr.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));

		TextView line = new TextView(this);
		TextView destination = new TextView(this);
		TextView departure = new TextView(this);

		line.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		line.setPadding(3, 3, 3, 3);
		destination.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		destination.setPadding(3, 3, 3, 3);
		departure.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		departure.setPadding(3, 3, 3, 3);

		line.setText(R.string.ui_TableHeaderLine);
		destination.setText(R.string.ui_TableHeaderDest);
		departure.setText(R.string.ui_TableHeaderIn);
		departure.setGravity(Gravity.RIGHT);

		if (visible) {
			departure.setTextColor(Color.BLACK);
			line.setTextColor(Color.BLACK);
			destination.setTextColor(Color.BLACK);
			tr.setBackgroundColor(Color.YELLOW);
		} else {
			departure.setHeight(0);
			line.setHeight(0);
			destination.setHeight(0);
		}

		/* Add TextView to <tr> and set the layout for each column */
		tr.addView(line);
		tr.addView(destination);
		tr.addView(departure);

		/* Add <tr> to <table> */
		tl.addView(tr, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Returns the minutes from t1 to t2 minus one, reading both as H:M on a 24-hour clock and
	 * wrapping past midnight; values need no zero padding, e.g. '9:5'. Examples: 10:05 to 10:20
	 * gives 15-1 = 14; 23:50 to 0:10 gives 20-1 = 19; equal times give -1; 10:20 to 10:05 wraps to
	 * 1425-1 = 1424.
	 */
	public int timeDifference(String t1, String t2) {
		int t1dot = t1.indexOf(':');
		int t2dot = t2.indexOf(':');

		int t1part = Integer.parseInt(t1.substring(0, t1dot));
		int t2part = Integer.parseInt(t2.substring(0, t2dot));

		int diffpart = t2part - t1part;
		int diff;

		// A negative hour gap means t2 lies on the next day.
		if (diffpart < 0) {
			diff = diffpart + 24;
		} else {
			diff = diffpart;
		}

		t1part = Integer.parseInt(t1.substring(t1dot + 1, t1.length()));
		t2part = Integer.parseInt(t2.substring(t2dot + 1, t2.length()));
		diffpart = t2part - t1part;

		// Borrows an hour when the minute gap is negative; a zero hour gap becomes 24, so a t2
		// earlier within the same hour wraps round a full day.
		if (diffpart < 0) {
			if (diff == 0) {
				diff = 24;
			}
			diff = (diff - 1) * 60 + 60 + diffpart;
		} else {
			diff = diff * 60 + diffpart;
		}

		Log.d("TIME", t1 + " -> " + t2 + ": " + (diff - 1) + "mins");
		return (diff - 1);
	}

	/**
	 * Normalizes a station name: cuts from the first '(' unless it is the first character, removes
	 * 8 characters when the name starts with 'Münch', then maps a few abbreviations to full names.
	 * E.g. 'München Hbf (tief)' becomes 'München Hbf ', then 'Hbf ', then 'Hauptbahnhof (tief)'.
	 */
	public String changeStationNameToMvv(String station) {
		if ("Holzkirchen".equals(station)) {
			Log.d("Holz", "kirchen");
		}
		// Cut off everything from the first opening parenthesis
		int charPosition = station.indexOf('(');
		if (charPosition > 0) {
			station = station.substring(0, charPosition);
		}
		// Strip the "München" prefix
		if (station.startsWith("Münch")) {
			station = station.substring(8);
		}

		// Anderer Bahnhof: Quickfix
		switch (station.charAt(0)) {
		case 'F':
			if (station.equals("Flughafen Terminal")) {
				station = "Flughafen/Airport";
			}
			break;
		case 'G':
			if (station.equals("Großhesselohe Isartalbf")) {
				station = "Großhesselohe Isartalbahnhof";
			}
			break;
		case 'H':
			// 'Hbf ' with a trailing space is the form left when a parenthesised suffix followed a
			// space.
			if (station.charAt(1) == 'b') {
				Log.d("Hb", station);
				if (station.equals("Hbf")) {
					Log.d("Hbf 11-26", station);
					station = "Hauptbahnhof (Gl. 11-26)";
				} else if (station.equals("Hbf ")) {
					Log.d("Hbf tief", station);
					station = "Hauptbahnhof (tief)";
				} else if (station.equals("Hbf Gl.27-36")) {
					Log.d("Hbf 27-36", station);
					station = "Hauptbahnhof (Gl. 27-36)";
				}

			}
			break;
		case 'K':
			if (station.equals("Karlsplatz")) {
				station = "Karlsplatz (Stachus)";
			}
			break;
		case 'L':
			if (station.equals("Leienfelsstr.")) {
				station = "Leienfelsstraße";
			}
			break;
		case 'O':
			if (station.equals("Ost")) {
				station = "Ostbahnhof";
			}
			break;
		case 'S':
			if (station.equals("St.Martin-Str.")) {
				station = "Sankt-Martin-Straße";
			} else if (station.equals("St Koloman")) {
				station = "St. Koloman";
			}
			break;
		}
		return station;
	}

	/**
	 * Replaces the departure rows with one centred message cell spanning all three columns.
	 */
	public void printError(String errorMsg) {
		deleteTable();
		TableRow tr = new TableRow(this);
		tr.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		TextView error = new TextView(this);
		TableRow.LayoutParams tvParams = new TableRow.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		tvParams.span = 3;
		error.setLayoutParams(tvParams);
		error.setText(errorMsg);
		error.setGravity(Gravity.CENTER);
		tr.addView(error);
		TableLayout tl = (TableLayout) findViewById(R.id.myTableLayout);
		tl.addView(tr, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Downloads the station list. On failure it offers a retry, which starts a fresh task, or
	 * closes the activity. On success it fills the shared stations, stationNames and
	 * correctlyStarted fields and wires up auto-completion and favourites.
	 */
	private class TrainStations extends AsyncTask<Void, Void, JSONArray> {
		// Was an exception thrown?
		Exception ex = null;

		ProgressDialog dialog;

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(MucTransportActivity.this);
			dialog.setMessage(getString(R.string.start_ProgressDialogText));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected JSONArray doInBackground(Void... params) {
			// Runs off the UI thread, so it touches no views; failures are kept in ex for
			// onPostExecute to act on.
			JSONArray res = null;
			try {
				res = SBahnConnection.getStops();
			} catch (IOException e) {
				// No connection..
				ex = e;
				e.printStackTrace();
			} catch (JSONException e) {
				// MVV sent bad data
				ex = e;
				e.printStackTrace();
			}
			return res;
		}

		protected void onPostExecute(JSONArray res) {
			// No connection or bad data offers a retry. A new task is created because an
			// AsyncTask instance runs only once.
			if (ex != null) {

				// define the dialog text and ask "yes" or "no"
				AlertDialog.Builder builder = new AlertDialog.Builder(
						MucTransportActivity.this);
				builder.setMessage(R.string.start_NoInternetDialaogMsg)
				.setCancelable(false)
				.setPositiveButton(R.string.start_NoInternetDialogYes,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int id) {
						// retry
						new TrainStations().execute();
					}
				})
				.setNegativeButton(R.string.start_NoInternetDialogNo,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								// terminate
								MucTransportActivity.this.finish();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();

				// The progress dialog is dismissed on both branches of onPostExecute.
				dialog.dismiss();
			} else {
				correctlyStarted = true;
				stations = res;
				Log.d("STATIONS", res.toString());

				// Creating linear Array of all station names for autocompletion
				stationNames = new ArrayList<String>();
				// Names are added in station order, so each name's index matches its JSON object's
				// index in stations; a JSON error stops the loop.
				for (int i = 0; i < res.length(); i++) {
					String currStation = null;
					try {
						currStation = res.getJSONObject(i).get("name")
								.toString();
						currStation = changeStationNameToMvv(currStation);
						stationNames.add(currStation);
					} catch (JSONException e) {
						e.printStackTrace();
						// result can't be parsed to a JSON Object..this
						// shouldn't happen
						break;
					}
				}
				entry = (AutoCompleteTextView) findViewById(R.id.autocomplete);

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						MucTransportActivity.this, R.layout.list_item,
						stationNames);
				entry.setAdapter(adapter);

				// Favourite labels need stationNames, so filled slots restored in onCreate are
				// labelled only now.
				for (int i = 0; i < 3; i++) {
					if (favStationNumbers[i] > -1) {
						labelButton(i, stationNames.get(favStationNumbers[i]));
					}
				}

				entry.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Hiding software Keyboard
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								MucTransportActivity.this.entry
								.getWindowToken(), 0);

						Log.d("ITEM-CLICK", "AdapterView: " + parent + "View: "
								+ view + "int " + position + "long " + id);
						// The text is read from the adapter, which may be filtered, so position
						// refers to the suggestion list rather than stationNames; requestStation
						// maps the name back to an index.
						String click = (String) MucTransportActivity.this.entry
								.getAdapter().getItem(position);
						requestStation(click);
					}

				});

				dialog.dismiss();
			}
		}
	}

	/**
	 * Fetches departures for the urlname and extId given as params[0] and params[1] and hands them
	 * to updateTable on success.
	 */
	private class SBahn extends AsyncTask<String, Long, JSONArray> {
		ProgressDialog dialog;
		String currTime;
		// Was an exception thrown?
		Exception ex = null;

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(MucTransportActivity.this);
			dialog.setMessage(getString(R.string.request_ProgressDialogText));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected JSONArray doInBackground(String... params) {
			Calendar calendar = Calendar.getInstance();
			// Captured on the background thread as unpadded H:M, e.g. 9:05 becomes '9:5'; the same
			// string goes to the request and later to timeDifference.
			currTime = Integer.toString(calendar.get(Calendar.HOUR_OF_DAY))
			+ ":" + Integer.toString(calendar.get(Calendar.MINUTE));
			JSONArray res = null;
			try {
			    res = SBahnConnection.getDepartures(
			    		currTime, params[0], params[1]);

			} catch (IOException e) {
				ex = e;
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				ex = e;
			}
			return res;
		}

		protected void onPostExecute(JSONArray res) {
			// A JSON error means no usable departures; an IOException also resets
			// currentStationNumber so the station cannot be saved as a favourite.
			if (ex instanceof JSONException) {
				printError(getString(R.string.request_MsgNoDepartures));
				dialog.dismiss();
			} else if (ex instanceof IOException) {
				currentStationNumber = -1;
				printError(getString(R.string.request_MsgNoInternet));
				dialog.dismiss();
			} else {
				// Stored in the activity field that updateTable reads.
				sbahn = res;

				updateTable(currTime);
				dialog.dismiss();
			}
		}
	}

	/**
	 * Fetches the time from MvgConnection off the UI thread, returning null on an IOException.
	 */
	private class Clock extends AsyncTask<Void, Void, Date> {
		protected Date doInBackground(Void... params) {
			Date time = null;
			try {
				time = MvgConnection.getTime();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return time;
		}

		protected void onPostExecute(Date time) {
		}
	}

}
