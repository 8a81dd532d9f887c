package com.appspot.HelloListView;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start, not a test: launches the app in Robolectric against the stand-in server, with the
 * device at Times Sq, prints what the launch screen, the nearby tab and its map show and saves their
 * pictures in target/. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void run() throws Exception {
		StandIn.start();
		Activity launcher = Robolectric.setupActivity(SGBusesTabWidgetActivity.class);
		print(launcher.getWindow().getDecorView(), "");
		// Robolectric keeps the tabs' specs but draws no tab indicators
		for (String tag : new String[] {"nearby", "recent", "search"}) {
			// The label is read from the tab spec because nothing is drawn for it.
			System.out.println("tab: " + shadowOf(shadowOf(((TabActivity) launcher).getTabHost()).getSpecByTag(tag)).getIndicatorLabel());
		}
		save(launcher, "target/launch.png");

		NearbyActivity nearby = Robolectric.setupActivity(NearbyActivity.class);
		// The fix comes after setup, so the running screen receives it. It lies at Times Sq.
		StandIn.locate(40.7553, -73.9872);
		StandIn.until(() -> nearby.stops.size() == 3 && nearby.stops.stream().allMatch(s -> s.lines.size() > 0));
		System.out.println("-- nearby --");
		print(nearby.getWindow().getDecorView(), "");
		save(nearby, "target/nearby.png");

		// The tab screen's Map button starts Maps from the nearby screen; that started intent
		// builds the map.
		SGBusesTabWidgetActivity.button.performClick();
		Maps map = Robolectric.buildActivity(Maps.class, shadowOf(nearby).getNextStartedActivity()).setup().get();
		// Waits until at least one line is drawn on the map.
		StandIn.until(() -> map.mapOverlays.stream().anyMatch(o -> o instanceof Maps.LineOverlay));
		System.out.println("-- map: " + map.itemizedoverlay.size() + " stations, lines "
				+ map.ways.stream().map(w -> w.line).toList() + " --");
		save(map, "target/map.png");
	}

	/** Prints the text of every shown text view, one per line. */
	static void print(View view, String indent) {
		// A hidden view hides its children too.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// Rows of a list view get two more spaces, and nested lists add to that.
				print(((ViewGroup) view).getChildAt(i), indent + (view instanceof android.widget.ListView ? "  " : ""));
			}
		}
	}

	static void save(Activity activity, String file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The decor view must be laid out, or createBitmap fails on a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// target/ must already exist; FileOutputStream does not create directories.
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("(saved " + file + ")");
	}
}
