/*
 * Checks the rules the screens rely on without any network: how Common parses the bundled stations
 * and lines, how findStopIdFromStopName matches a name, how DBAdapter keeps favorites, and how
 * AdapterNearby formats a line's times. The tests that use Common load the stop dictionary before
 * the line dictionary. That order matters, because a line keeps only the stations found in the
 * stop dictionary, as the second test shows by removing a station and reloading.
 */
package com.appspot.HelloListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/** The rules the jobs rest on: the bundled data's parsing, the favorites table, the nearby text. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Test
	public void commonReadsEveryStationAndEachLineInTripOrder() {
		Common common = (Common) RuntimeEnvironment.getApplication();
		common.loadStopDict();
		common.loadLineDict();
		// only the three-character parent stations, the whole file
		assertEquals(32, common.getStopDict().size());
		assertEquals("57 St - 7 Av", common.getStopDict().get("R14").stopName);
		assertEquals("40.75529", common.getStopDict().get("127").latitude);
		Map<String, ArrayList<Stop>> lines = common.getLineDict();
		// The keys are sorted before the comparison, so the result does not depend on the map's
		// iteration order.
		assertEquals("[1, 2, 3, 4, 5, 6, GS, Q, R]", lines.keySet().stream().sorted().toList().toString());
		ArrayList<String> ids = new ArrayList<String>();
		for (Stop s : lines.get("2")) ids.add(s.stopId);
		assertEquals(Arrays.asList("120", "123", "127", "128", "132"), ids);
		assertEquals(13, lines.get("1").size());
	}

	@Test
	public void findStopIdMatchesNameNumbersWordsAndGroups() {
		Common common = (Common) RuntimeEnvironment.getApplication();
		common.loadStopDict();
		common.loadLineDict();
		// the street number on the named line
		assertEquals("127", common.findStopIdFromStopName("Times Sq - 42 St (1,2,3)"));
		assertEquals("631", common.findStopIdFromStopName("Grand Central - 42 St (4,5,6)"));
		// S is the shuttle; both of its stations hold 42, the first word decides
		assertEquals("901", common.findStopIdFromStopName("Grand Central - 42 St (S)"));
		// no number: the first word longer than two letters
		assertEquals("R17", common.findStopIdFromStopName("Herald Square (Q)"));
		// A name with no match returns the empty string, not null.
		assertEquals("", common.findStopIdFromStopName("Wall St (4)"));
		assertEquals("", common.findStopIdFromStopName("Times Sq - 42 St (7)"));
		// a line's station missing from the stop table is left out of the line
		common.getStopDict().remove("128");
		common.loadLineDict();
		assertEquals(12, common.getLineDict().get("1").size());
		assertEquals("127", common.findStopIdFromStopName("Times Sq - 42 St (1,2,3)"));
	}

	@Test
	public void favoritesAreUniquePerLineStopAndDirectionAndKeepDenseRanks() {
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
		// An empty table gives "" and not an empty JSON array.
		assertEquals("", db.getAllFavoriteRouteJson());
		db.insertFavorite("1", "127", "Times Sq - 42 St", "96 St", "120");
		db.insertFavorite("1", "127", "Times Sq - 42 St", "14 St", "132");
		db.insertFavorite("Q", "R16N", "Times Sq - 42 St", "57 St - 7 Av", "");
		db.insertFavorite("1", "127", "Renamed", "Elsewhere", "120");
		assertEquals(3, db.getSize());
		db.deleteFavorite("1", "127", "132");
		Cursor c = db.getAllFavorite();
		assertEquals(2, c.getCount());
		c.moveToPosition(1);
		assertEquals("Q", c.getString(1));
		// Once the middle row is deleted, the Q row is second and reads 1 in column 6, so the
		// ranks close up with no gap.
		assertEquals(1, c.getInt(6));
		c.close();
		db.updateTiming("Q", "R16N", "", "7:05 am ");
		// The JSON has five fields for each favorite and no timing field, so the updateTiming call
		// above does not change it.
		assertEquals("[{\"lineId\":\"1\",\"stopId\":\"127\",\"stopName\":\"Times Sq - 42 St\",\"direction\":\"96 St\","
				+ "\"directionId\":\"120\"}, {\"lineId\":\"Q\",\"stopId\":\"R16N\",\"stopName\":\"Times Sq - 42 St\","
				+ "\"direction\":\"57 St - 7 Av\",\"directionId\":\"\"}]", db.getAllFavoriteRouteJson());
		db.close();
	}

	@Test
	public void nearbyTextTakesTwoTimesADirectionAndArrowsByLine() {
		// The inner classes need an enclosing NearbyActivity, which is created with new and never
		// started.
		NearbyActivity owner = new NearbyActivity();
		NearbyActivity.NearbyLine line = owner.new NearbyLine();
		line.name = "GS";
		line.directions = new ArrayList<NearbyActivity.NearbyDirection>();
		for (String name : new String[] {"Uptown", "Downtown"}) {
			NearbyActivity.NearbyDirection d = owner.new NearbyDirection();
			d.name = name;
			d.timings = new ArrayList<String>(Arrays.asList("1 min", "7 min", "13 min"));
			line.directions.add(d);
		}
		AdapterNearby adapter = new AdapterNearby(RuntimeEnvironment.getApplication(), 0, new ArrayList<Stop>());
		Map<String, String> text = adapter.formatLineTiming(line);
		assertEquals("GS", text.get("lineId"));
		assertEquals("Downtown", text.get("direction1"));
		// Each direction keeps only its first two times joined by a space, so "13 min" is dropped;
		// with two directions only index keys 0 and 1 exist, and timing2 is null.
		assertEquals("1 min 7 min", text.get("timing0"));
		assertNull(text.get("timing2"));
		// GS takes left and right arrows, while 6 and Q take up and down arrows; a null direction
		// gives an empty string.
		assertEquals("⇠", adapter.arrow("Uptown", "GS"));
		assertEquals("⇢", adapter.arrow("Downtown", "GS"));
		assertEquals("⇡", adapter.arrow("Uptown", "6"));
		assertEquals("⇣", adapter.arrow("Downtown", "Q"));
		assertEquals("", adapter.arrow(null, "1"));
	}
}
