package de.ralrito.muctransport;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app's activity in Robolectric, its host here, as Android starts it, lets
 * its tasks finish, prints what the screen shows and saves it as target/screen.png. Given
 * -Dstation=NAME, it first types NAME into the entry and presses Go. Its name keeps it out of the
 * plain test run; see the README for the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void run() throws Exception {
		MucTransportActivity activity = Robolectric.buildActivity(MucTransportActivity.class)
				.create().start().resume().visible().get();
		settle();
		String station = System.getProperty("station");
		AutoCompleteTextView entry = activity.findViewById(R.id.autocomplete);
		if (station != null && entry.getAdapter() != null) {
			entry.setText(station);
			activity.findViewById(R.id.buttonGo).performClick();
			settle();
		}

		System.out.println("Entry: " + entry.getText());
		System.out.println("Favourites: " + activity.<TextView>findViewById(R.id.fav1).getText() + " | "
				+ activity.<TextView>findViewById(R.id.fav2).getText() + " | "
				+ activity.<TextView>findViewById(R.id.fav3).getText());
		print(activity.findViewById(R.id.header), 0);
		// The departures table starts with a hidden copy of the header
		print(activity.findViewById(R.id.myTableLayout), 1);
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getMessage());
		}

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved as target/screen.png");
	}

	// Waits until no progress dialog shows, that is until the tasks' results are in
	private static void settle() throws InterruptedException {
		do {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		} while (ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& ShadowDialog.getLatestDialog().isShowing());
	}

	// One line a row, with the departure's colour where it has one
	private static void print(TableLayout table, int first) {
		for (int i = first; i < table.getChildCount(); i++) {
			TableRow row = (TableRow) table.getChildAt(i);
			StringBuilder line = new StringBuilder();
			for (int j = 0; j < row.getChildCount(); j++) {
				TextView cell = (TextView) row.getChildAt(j);
				line.append(j == 0 ? "" : "\t").append(cell.getText());
				if (cell.getCurrentTextColor() == Color.RED) {
					line.append(" (red)");
				} else if (cell.getCurrentTextColor() == Color.GREEN) {
					line.append(" (green)");
				}
			}
			System.out.println(line);
		}
	}
}
