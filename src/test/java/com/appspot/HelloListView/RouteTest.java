/*
 * Drives the place search, nearby, route and route-all screens through Robolectric and checks the
 * lists they build from downloaded data. Each test starts from the setup in start(), opens a
 * screen with an intent, waits in StandIn.until for its list to fill, and then taps rows. The
 * helper open launches a list screen and waits for rows, and opened taps a row and returns the
 * Stop handed on to StopActivity. The tests that keep an ActivityController pause it before they
 * end.
 */
package com.appspot.HelloListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.appspot.nycsubwaytimes.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** J16 to J18: a place search leading to the stations around it, and the two route screens. */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {
	/**
	 * StandIn.start runs first, so the servers are up and the station-server preference is set
	 * before the launcher or any later screen starts a download; the nearby test later reads the
	 * launcher's static button.
	 */
	@Before
	public void start() throws Exception {
		StandIn.start();
		Robolectric.setupActivity(SGBusesTabWidgetActivity.class);
	}

	/**
	 * The null check sits in the loop condition, so a screen without an adapter gives an empty
	 * list instead of a NullPointerException.
	 */
	private static List<String> items(ListAdapter adapter) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) items.add(adapter.getItem(i).toString());
		return items;
	}

	/**
	 * The screen must be a ListActivity with an adapter; getView with a null convert view builds
	 * the row that performItemClick needs, and the assertion fails unless the tap launched
	 * StopActivity with a serialized "stop" extra.
	 */
	private static Stop opened(Activity from, int position) {
		ListView list = ((android.app.ListActivity) from).getListView();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(StopActivity.class.getName(), intent.getComponent().getClassName());
		return (Stop) intent.getSerializableExtra("stop");
	}

	/**
	 * The intent gets its target class here, so callers pass only extras; setup runs the whole
	 * lifecycle, and the wait needs at least one row, so a screen whose list stays empty fails
	 * after StandIn's 15 seconds.
	 */
	private static <T extends Activity> T open(Class<T> screen, Intent intent) throws Exception {
		T activity = Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
		StandIn.until(() -> ((android.app.ListActivity) activity).getListAdapter() != null
				&& ((android.app.ListActivity) activity).getListAdapter().getCount() > 0);
		return activity;
	}

	@Test
	public void placeSearchLeadsToTheStationsAroundThePlace() throws Exception {
		// "union" matches two rows with the same name; tapping the second, at index 1, must start
		// NearbyActivity with the place's latitude passed as the string "40.735736".
		RoadActivity road = open(RoadActivity.class, new Intent().putExtra("search", "union"));
		assertEquals("Results for union", ((TextView) road.findViewById(R.id.title)).getText().toString());
		assertEquals(List.of("14 St - Union Sq", "14 St - Union Sq"), items(road.getListAdapter()));
		ListView list = road.getListView();
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent place = shadowOf(road).getNextStartedActivity();
		assertEquals(NearbyActivity.class.getName(), place.getComponent().getClassName());
		assertEquals("40.735736", place.getStringExtra("latitude"));

		// no device fix: the stations around the place, with their times
		ActivityController<NearbyActivity> controller = Robolectric.buildActivity(NearbyActivity.class, place).setup();
		NearbyActivity nearby = controller.get();
		// The wait needs exactly three stations and a line on every one, so it also waits for each
		// station's arrivals and not just the station list.
		StandIn.until(() -> nearby.stops.size() == 3 && nearby.stops.stream().allMatch(s -> s.lines.size() > 0));
		assertEquals("R20", nearby.stops.get(0).stopId);
		// The launcher's static button reads "Map" once the nearby screen is up.
		assertEquals("Map", SGBusesTabWidgetActivity.button.getText().toString());
		controller.pause();
	}

	@Test
	public void anUnknownPlaceSaysSo() throws Exception {
		// This builds the screen directly instead of using open, because open would wait for rows
		// that never come; the wait is on the toast instead.
		RoadActivity road = Robolectric.buildActivity(RoadActivity.class, new Intent().putExtra("search", "Flushing")).setup().get();
		StandIn.until(() -> "No result found.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, road.getListAdapter().getCount());
	}

	@Test
	public void routeListsTheStopsFromTheGivenOneInItsDirection() throws Exception {
		// The title joins the route with the vehicle number, and the list runs from the given stop
		// 127 downtown to 132, each row showing the id and then the name.
		Intent intent = new Intent().putExtra("route", "1").putExtra("stopId", "127").putExtra("directionId", "1_Downtown")
				.putExtra("agency", "nyct").putExtra("stopName", "Times Sq - 42 St").putExtra("vehicleNumber", "1042");
		RouteActivity route = open(RouteActivity.class, intent);
		assertEquals("Route 1 (1042)", ((TextView) route.findViewById(R.id.title)).getText().toString());
		assertEquals(List.of("127 Times Sq - 42 St", "128 34 St - Penn Station", "129 28 St", "130 23 St", "131 18 St",
				"132 14 St"), items(route.getListAdapter()));
		Stop stop = opened(route, 1);
		assertEquals("34 St - Penn Station", stop.stopName);
		assertEquals("128", stop.stopId);
		// the nearby tab has loaded the stations; the stop's arrivals show
		((Common) RuntimeEnvironment.getApplication()).loadStopDict();
		ActivityController<StopActivity> controller = Robolectric.buildActivity(StopActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), StopActivity.class).putExtra("stop", stop)).setup();
		StopActivity arrivals = controller.get();
		StandIn.until(() -> arrivals.getListAdapter() != null);
		assertEquals("34 St - Penn Station", ((TextView) arrivals.findViewById(R.id.title)).getText().toString());
		// Two directions come back, and a real-time first train ends in " min".
		assertEquals(2, arrivals.towards.size());
		assertTrue(arrivals.towards.get(0).trains.get(0).timing.endsWith(" min"));
		controller.pause();

		// The favorite toast names the route and the stop the screen was opened with, here "Route
		// 1 at Times Sq - 42 St".
		route.findViewById(R.id.button).performClick();
		assertEquals("Route 1 at Times Sq - 42 St added to favorite!", ShadowToast.getTextOfLatestToast());

		// putExtra changes the same intent, so only the direction differs; uptown from 127 the
		// rows go 127, 126 and on down to 120, which is the eighth row, index 7.
		RouteActivity uptown = open(RouteActivity.class, intent.putExtra("directionId", "1_Uptown"));
		assertEquals("127 Times Sq - 42 St", items(uptown.getListAdapter()).get(0));
		assertEquals("120 96 St", items(uptown.getListAdapter()).get(7));
	}

	@Test
	public void routeAllShowsOneDirectionAndSwitchesToTheOther() throws Exception {
		// The Q route lists its stations in the northbound order, and each row shows the id, the
		// name, the direction letter and the lines that stop there.
		RouteAllActivity route = open(RouteAllActivity.class, new Intent().putExtra("route", "Q"));
		assertEquals("Route Q", ((TextView) route.findViewById(R.id.title)).getText().toString());
		assertEquals(List.of("R20 14 St - Union Sq (N) Q, R", "R17 34 St - Herald Sq (N) Q, R", "R16 Times Sq - 42 St (N) Q, R",
				"R14 57 St - 7 Av (N) Q, R"), items(route.getListAdapter()));
		assertEquals("R17", opened(route, 1).stopId);

		TextView direction = route.findViewById(R.id.button);
		assertEquals("Direction", direction.getText().toString());
		// The button flips to the other direction and reverses the rows, so R14 comes first and
		// R20, the row opened at index 3, comes last; a second click restores the northbound
		// order.
		direction.performClick();
		assertEquals("R14 57 St - 7 Av (S) Q, R", items(route.getListAdapter()).get(0));
		Stop stop = opened(route, 3);
		assertEquals("R20", stop.stopId);
		assertEquals("14 St - Union Sq", stop.stopName);
		direction.performClick();
		assertEquals("R20 14 St - Union Sq (N) Q, R", items(route.getListAdapter()).get(0));

		// a route with only one direction shows it
		RouteAllActivity.Direction one = route.new Direction();
		one.stopArray = new ArrayList<Stop>(List.of(StopTest.stop("R16", "Times Sq - 42 St")));
		// Calling onPostExecute directly with a single Direction skips the download and replaces
		// the list at once, so the rows can be read without waiting.
		route.new DownloadStopListTask().onPostExecute(new ArrayList<RouteAllActivity.Direction>(List.of(one)));
		assertTrue(items(route.getListAdapter()).get(0).startsWith("R16 Times Sq - 42 St"));
	}
}
