/*
 * Opens StopActivity for a Stop that has only an id and a name, waits for its adapter, and checks
 * the arrivals it groups into directions. The arrivals come from the real-time feed, or from the
 * timetable when the station is absent from the feed or the feed request fails. The last test
 * checks that tapping a train stores it once as a favorite. The @Before method prepares the
 * servers and the stop dictionary, and open keeps the controller in a field so that each test can
 * pause the screen it opened.
 */
package com.appspot.HelloListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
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

import standin.SubwayServers;


/** J3 and J4: a station's arrivals, and a tapped train stored as a favorite. */
@RunWith(RobolectricTestRunner.class)
public class StopTest {
	/**
	 * Set by each open call; a second open replaces it, so the earlier screen has to be paused
	 * first, as the feed-down test does.
	 */
	ActivityController<StopActivity> controller;

	@Before
	public void loadData() throws Exception {
		// StandIn.start clears the set of down hosts, so a failure set up in one test does not
		// carry into the next.
		StandIn.start();
		// the nearby tab loads the stations, not the lines
		((Common) RuntimeEnvironment.getApplication()).loadStopDict();
	}

	/**
	 * Builds a Stop with only the two fields these screens are given; RouteTest uses it too.
	 */
	static Stop stop(String id, String name) {
		Stop stop = new Stop();
		stop.stopId = id;
		stop.stopName = name;
		return stop;
	}

	private StopActivity open(String id, String name) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StopActivity.class).putExtra("stop", stop(id, name));
		controller = Robolectric.buildActivity(StopActivity.class, intent).setup();
		StopActivity activity = controller.get();
		StandIn.until(() -> activity.getListAdapter() != null);
		return activity;
	}


	@Test
	public void realTimeStationShowsBothDirectionsAndOpensLines() throws Exception {
		StopActivity activity = open("127", "Times Sq - 42 St");
		assertEquals("Times Sq - 42 St", ((TextView) activity.findViewById(R.id.title)).getText().toString());
		// The hint toast shows as soon as the screen opens.
		assertEquals("Tab row to add favorite.", ShadowToast.getTextOfLatestToast());
		assertEquals(2, activity.towards.size());
		assertEquals("Uptown", activity.towards.get(0).name);
		assertEquals("Downtown", activity.towards.get(1).name);
		View uptown = activity.getListAdapter().getView(0, null, activity.getListView());
		assertEquals("Uptown", StandIn.text(uptown, "platform0"));
		// Each of the Uptown row's three trains is bound for 96 St and shows a time in minutes.
		for (int i = 0; i < 3; i++) {
			assertEquals("96 St", StandIn.text(uptown, "direction" + i));
			assertTrue(StandIn.text(uptown, "timing" + i).matches("\\d+ min"));
		}
		// sorted by minutes
		Train first = activity.towards.get(1).trains.get(0), second = activity.towards.get(1).trains.get(1);
		// The number before the space is compared, for example "3 min" gives 3, so the first
		// Downtown train is never later than the second.
		assertTrue(Integer.parseInt(first.timing.split(" ")[0]) <= Integer.parseInt(second.timing.split(" ")[0]));
		assertEquals("14 St", first.direction);
		assertEquals("132", first.directionId);

		// The Q line button starts LineActivity with a Line whose lineId is "Q".
		activity.findViewById(R.id.lineq).performClick();
		Intent line = shadowOf(activity).getNextStartedActivity();
		assertEquals(LineActivity.class.getName(), line.getComponent().getClassName());
		assertEquals("Q", ((Line) line.getSerializableExtra("line")).lineId);
		assertNotNull(activity.timer);
		controller.pause();
	}

	@Test
	public void stationMissingFromTheFeedShowsTheTimetable() throws Exception {
		StopActivity activity = open("R16", "Times Sq - 42 St");
		assertEquals(2, activity.towards.size());
		Train train = activity.towards.get(0).trains.get(0);
		// The timetable gives 12-hour clock times such as "7:05 am"; the train carries the
		// directional stop id R16N and an empty direction id.
		assertTrue(train.timing, train.timing.matches("(1[0-2]|\\d):\\d\\d [ap]m"));
		assertEquals("57 St - 7 Av", train.direction);
		assertEquals("R16N", train.stopId);
		assertEquals("", train.directionId);
		controller.pause();
	}

	@Test
	public void aFeedThatIsDownOrNamesAnUnknownTerminalStillGivesTrains() throws Exception {
		// the first real-time request fails: the timetable stands in
		SubwayServers.DOWN.add("apps.mta.info");
		StopActivity activity = open("127", "Times Sq - 42 St");
		assertTrue(activity.towards.get(0).trains.get(0).timing.matches("(1[0-2]|\\d):\\d\\d [ap]m"));
		controller.pause();
		// a terminal missing from the stop table: the other trains stay, and this one shows its id
		SubwayServers.DOWN.clear();
		((Common) RuntimeEnvironment.getApplication()).getStopDict().remove("120");
		// The station is opened again after the first screen was paused; with 120 missing from the
		// stop table, the uptown train shows the id "120" as its terminal, while downtown still
		// shows "14 St".
		activity = open("127", "Times Sq - 42 St");
		assertEquals("120", activity.towards.get(0).trains.get(0).direction);
		assertEquals("14 St", activity.towards.get(1).trains.get(0).direction);
		controller.pause();
	}

	@Test
	public void tappingATrainStoresItOnceAndRestartsRunningWidgets() throws Exception {
		StopActivity activity = open("127", "Times Sq - 42 St");
		// The activity manager now reports DepartureWidget.UpdateService as running, so the tap
		// below must start that service.
		StandIn.running(DepartureWidget.UpdateService.class);

		View downtown = activity.getListAdapter().getView(1, null, activity.getListView());
		Train train = activity.towards.get(1).trains.get(0);
		int timing = activity.getResources().getIdentifier("timing0", "id", "com.appspot.nycsubwaytimes");
		downtown.findViewById(timing).performClick();
		assertEquals("Times Sq - 42 St added to favorite!", ShadowToast.getTextOfLatestToast());
		assertEquals(DepartureWidget.UpdateService.class.getName(),
				shadowOf(activity).getNextStartedService().getComponent().getClassName());
		// The second tap on the same train must not add a row, and the count of one below checks
		// this.
		downtown.findViewById(timing).performClick();

		DBAdapter db = new DBAdapter(activity).open();
		Cursor c = db.getAllFavorite();
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// The stored row holds the line in column 1, the stop in column 2, the direction in column
		// 4 and the direction id in column 7.
		assertEquals(train.lineId, c.getString(1));
		assertEquals("127", c.getString(2));
		assertEquals("14 St", c.getString(4));
		assertEquals("132", c.getString(7));
		c.close();
		db.close();
		controller.pause();
	}
}
