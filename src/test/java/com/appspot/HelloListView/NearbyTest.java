/*
 * Checks the nearby tab after a location fix: NearbyActivity must list three stations with their
 * lines. The times shown differ by station, as clock times, per-line minutes or one direction
 * only. Taps open a station, and the shared title button changes from Refresh to Map. Another test
 * starts a search with no fix, which warns, then refreshes with a new fix. A hand-built station
 * with no lines must only warn when tapped.
 */
package com.appspot.HelloListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.appspot.nycsubwaytimes.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** J2: the nearby tab with a location fix: the three nearest stations with their lines and times. */
@RunWith(RobolectricTestRunner.class)
public class NearbyTest {
	/**
	 * Kept so each test can pause the same activity at its end.
	 */
	ActivityController<NearbyActivity> controller;
	NearbyActivity nearby;

	@Before
	public void openTab() throws Exception {
		StandIn.start();
		// the tab activity first, as the TabHost starts its tabs: they take its title button
		Robolectric.setupActivity(SGBusesTabWidgetActivity.class);
		controller = Robolectric.buildActivity(NearbyActivity.class).setup();
		nearby = controller.get();
	}

	/**
	 * Builds a fresh row view from the adapter rather than reading on-screen children.
	 */
	private View row(int position) {
		return nearby.getListAdapter().getView(position, null, nearby.getListView());
	}


	@Test
	public void fixListsTheThreeNearestStationsWithTimesAndOpensThem() throws Exception {
		// Before a fix the shared button reads Refresh.
		assertEquals("Refresh", SGBusesTabWidgetActivity.button.getText().toString());
		StandIn.locate(40.7553, -73.9872);
		// Stations can appear before their lines are filled in, so both are awaited.
		StandIn.until(() -> nearby.stops.size() == 3 && nearby.stops.stream().allMatch(s -> s.lines.size() > 0));
		ArrayList<String> ids = new ArrayList<String>();
		for (Stop s : nearby.stops) ids.add(s.stopId);
		// Sorted because the test doesn't depend on the list's order, only on which stations it
		// holds.
		assertEquals("[127, 902, R16]", ids.stream().sorted().toList().toString());
		assertEquals(3, nearby.getListAdapter().getCount());

		for (int i = 0; i < 3; i++) {
			View row = row(i);
			Stop stop = nearby.stops.get(i);
			// All three stations share the name Times Sq - 42 St.
			assertEquals("Times Sq - 42 St", StandIn.text(row, "nearbyStop"));
			String times = StandIn.text(row, "nearbyLine0");
			if (stop.stopId.equals("R16")) {
				// lettered lines: the timetable's clock times
				assertTrue(times, times.matches("⇡ (1[0-2]|\\d):\\d\\d [ap]m (1[0-2]|\\d):\\d\\d [ap]m ⇣ (1[0-2]|\\d):\\d\\d [ap]m (1[0-2]|\\d):\\d\\d [ap]m"));
			} else if (stop.stopId.equals("127")) {
				// numbered lines: the real-time minutes, a row per line
				assertTrue(times, times.matches("⇡ \\d+ min \\d+ min ⇣ \\d+ min \\d+ min"));
				// Station 127 shows one row per line, so the third row holds minutes too.
				assertTrue(StandIn.text(row, "nearbyLine2").contains("min"));
			} else {
				// The remaining station, 902, shows a single direction arrow with two minute
				// counts; trailing spaces are allowed.
				assertTrue(times, times.matches("⇢ \\d+ min \\d+ min\\s*"));
			}
		}

		// tapping a station opens its arrivals
		row(0).performClick();
		Intent stop = shadowOf(nearby).getNextStartedActivity();
		assertEquals(StopActivity.class.getName(), stop.getComponent().getClassName());
		assertEquals(nearby.stops.get(0).stopId, ((Stop) stop.getSerializableExtra("stop")).stopId);

		// Map shows the three stations around the fix
		assertEquals("Map", SGBusesTabWidgetActivity.button.getText().toString());
		SGBusesTabWidgetActivity.button.performClick();
		Intent map = shadowOf(nearby).getNextStartedActivity();
		assertEquals(Maps.class.getName(), map.getComponent().getClassName());
		assertEquals("40.7553", map.getStringExtra("latitude"));
		assertEquals(3, ((ArrayList<?>) map.getSerializableExtra("stops")).size());
		controller.pause();
	}

	@Test
	public void refreshSearchesAgainAndNoFixWarns() throws Exception {
		// Runs the no-fix path directly, which ends in the "could not be found" toast.
		nearby.new stopGPS().run();
		StandIn.until(() -> ShadowToast.getTextOfLatestToast() != null
				&& ShadowToast.getTextOfLatestToast().startsWith("Your location could not be found."));

		SGBusesTabWidgetActivity.button.performClick();
		// The refresh then gets a second fix, whose stations must include 635.
		StandIn.locate(40.7347, -73.9900);
		StandIn.until(() -> nearby.stops.size() == 3 && nearby.stops.stream().allMatch(s -> s.lines.size() > 0));
		assertTrue(nearby.stops.stream().anyMatch(s -> s.stopId.equals("635")));
		controller.pause();
	}

	@Test
	public void stationWithoutTimesOnlyWarns() {
		// A station with only a name and no lines, so it has no times.
		Stop stop = new Stop();
		stop.stopName = "Nowhere";
		ArrayList<Stop> stops = new ArrayList<Stop>();
		stops.add(stop);
		View row = new AdapterNearby(nearby, R.layout.list_item_nearby, stops).getView(0, null, null);
		assertEquals("Nowhere", StandIn.text(row, "nearbyStop"));
		// Tapping it only shows a toast; no activity is started.
		row.performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your station has no timing now"));
		assertEquals(null, shadowOf(nearby).getNextStartedActivity());
		controller.pause();
	}
}
