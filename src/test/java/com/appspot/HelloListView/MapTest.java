/*
 * Checks the Maps activity. A fix and one or more stations are passed in; the stations become
 * pins, and the downloaded ways become LineOverlays coloured by Line.getBackgroundColor. One test
 * drags the map east and waits for new pins and new lines. It then checks that the lines were
 * replaced and that the pin overlay wasn't added twice. A local HTTP server feeds a hand-written
 * way answer to test parse order. The last test pins down the colour for each sort of line name.
 */
package com.appspot.HelloListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.appspot.nycsubwaytimes.R;
import com.google.android.maps.Overlay;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/** J11: the map of the nearby stations with the subway lines of its view, and a drag. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
	/**
	 * Loaded once per test so stations can be taken by id.
	 */
	Common common;

	@Before
	public void start() throws Exception {
		StandIn.start();
		common = (Common) RuntimeEnvironment.getApplication();
		common.loadStopDict();
	}

	/**
	 * Every map opens on the same fix, passed as strings; the centre checks below read it back.
	 */
	private Maps open(Intent intent) {
		return Robolectric.buildActivity(Maps.class, intent.putExtra("latitude", "40.7553").putExtra("longitude", "-73.9872"))
				.setup().get();
	}

	/** Each drawn line's name and colour. */
	private static Map<String, Integer> lines(Maps maps) {
		// A TreeMap keyed by line name keeps one entry per name however many ways share it, in
		// sorted order.
		Map<String, Integer> lines = new TreeMap<String, Integer>();
		for (Overlay o : maps.mapOverlays) {
			if (o instanceof Maps.LineOverlay) {
				// A throwaway Line carries the way's name only to get its colour.
				Line line = new Line();
				line.lineName = ((Maps.LineOverlay) o).way.line;
				lines.put(line.lineName, line.getBackgroundColor());
			}
		}
		return lines;
	}

	@Test
	public void nearbyMapPinsTheStationsDrawsTheLinesAndReloadsAfterADrag() throws Exception {
		ArrayList<Stop> stops = new ArrayList<Stop>();
		for (String id : new String[] {"127", "R16", "902"}) stops.add(common.getStopDict().get(id));
		Maps maps = open(new Intent(common, Maps.class).putExtra("stops", stops));
		// The centre is in microdegrees and comes from the float value, so the expected value is
		// computed the same way.
		assertEquals((int) (40.7553f * 1E6), maps.mapView.getMapCenter().getLatitudeE6());
		assertEquals((int) (-73.9872f * 1E6), maps.mapView.getMapCenter().getLongitudeE6());
		// Three pins in the order given; item 1 is R16, Times Sq - 42 St.
		assertEquals(3, maps.itemizedoverlay.size());
		assertEquals("Times Sq - 42 St", maps.itemizedoverlay.getItem(1).getTitle());
		// The ways arrive from a download, so the test waits for the four line names.
		StandIn.until(() -> lines(maps).size() == 4);
		assertEquals(Color.RED, (int) lines(maps).get("1,2,3"));
		assertEquals(Color.GREEN, (int) lines(maps).get("4,5,6"));
		assertEquals(Color.YELLOW, (int) lines(maps).get("Q,R"));
		assertEquals(Color.GRAY, (int) lines(maps).get("S"));

		// Counts how often the pin overlay appears in the list, so a reload that adds it again
		// would show.
		long pins = maps.mapOverlays.stream().filter(o -> o == maps.itemizedoverlay).count();
		// dragging the map 40 pixels a step to the left shows the stations further east
		long t = SystemClock.uptimeMillis();
		maps.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
		MotionEvent move = MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 260, 200, 0);
		// Batched points at x = 220, 180, 140, 100, 60 and 20 carry the finger left in 40-pixel
		// steps.
		for (int x = 220; x >= 0; x -= 40) move.addBatch(t + 20 + x, x, 200, 1, 1, 0);
		maps.dispatchTouchEvent(move);
		maps.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 0, 200, 0));
		// A longitude above the fix's -73.9872 means the centre moved east.
		assertTrue(maps.mapView.getMapCenter().getLongitudeE6() > -73987200);
		// Every pin must lie west of the new centre plus 0.01 degrees, so only stations around the
		// new view were added.
		double east = maps.mapView.getMapCenter().getLongitudeE6() / 1E6 + 0.01;
		StandIn.until(() -> maps.itemizedoverlay.size() > 3);
		for (int i = 0; i < maps.itemizedoverlay.size(); i++) {
			assertTrue(maps.itemizedoverlay.getItem(i).getPoint().getLongitudeE6() / 1E6 <= east);
		}
		assertEquals("Map Search", ((TextView) maps.findViewById(R.id.title)).getText().toString());
		// the lines of the new view take the place of the old ones, and the pins are not added again
		StandIn.until(() -> maps.asyncTasks.size() == 3 && maps.asyncTasks.stream().allMatch(task -> task.getStatus() == AsyncTask.Status.FINISHED));
		// One LineOverlay per way means the old lines were removed and not kept beside the new
		// ones.
		assertEquals(maps.ways.size(), maps.mapOverlays.stream().filter(o -> o instanceof Maps.LineOverlay).count());
		assertEquals(pins, maps.mapOverlays.stream().filter(o -> o == maps.itemizedoverlay).count());
	}

	@Test
	public void aSingleStationIsPinnedAlone() {
		// One stop under "stop" titles the map with its name and makes the pin overlay the only
		// overlay.
		Maps maps = open(new Intent(common, Maps.class).putExtra("stop", common.getStopDict().get("R16")));
		assertEquals("Times Sq - 42 St", ((TextView) maps.findViewById(R.id.title)).getText().toString());
		assertEquals(1, maps.itemizedoverlay.size());
		assertEquals(1, maps.mapOverlays.size());
	}

	@Test
	public void aWayWithAMissingNodeEndsTheParse() throws Exception {
		// Port 0 picks any free port; every request gets the same answer.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Way 10 refers to nodes 2 and 1, and only node 1 has a name with "(7)". Way 11 refers to
		// node 3, which is not defined, and the parse ends there, so way 12 is never read.
		byte[] osm = ("<osm><node id=\"1\" lat=\"40.75\" lon=\"-73.98\"><tag k=\"name\" v=\"A (7)\"/></node>"
				+ "<node id=\"2\" lat=\"40.76\" lon=\"-73.97\"></node>"
				+ "<way id=\"10\"><nd ref=\"2\"/><nd ref=\"1\"/></way><way id=\"11\"><nd ref=\"3\"/><nd ref=\"1\"/></way>"
				+ "<way id=\"12\"><nd ref=\"1\"/></way></osm>").getBytes(StandardCharsets.UTF_8);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, osm.length);
			exchange.getResponseBody().write(osm);
			exchange.close();
		});
		server.start();
		try {
			Maps maps = open(new Intent(common, Maps.class).putExtra("stop", common.getStopDict().get("R16")));
			maps.new DownloadWayTask().execute("http://127.0.0.1:" + server.getAddress().getPort() + "/xapi");
			// Two overlays: the pin and the single line of way 10.
			StandIn.until(() -> maps.mapOverlays.size() == 2);
			assertEquals(1, maps.ways.size());
			// a way takes the line of its first node that has one
			assertEquals("7", maps.ways.get(0).line);
			assertEquals(0xFFFF00FF, new Line() {{ lineName = "7"; }}.getBackgroundColor());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void lineColoursFollowTheOrderOfTheChecks() {
		// Names and colours are paired by index. S, L and a lone comma give gray, and a name that
		// matches no check gives light gray.
		String[] names = {"S", "L", ",", "7", "G", "4", "5,6", "2", "N,Q", "F", "A,C,E", "Z", "X"};
		int[] colours = {Color.GRAY, Color.GRAY, Color.GRAY, 0xFFFF00FF, 0xFF00FFFF, Color.GREEN, Color.GREEN, Color.RED,
				Color.YELLOW, 0xFFFF7F00, Color.BLUE, 0xFFAE6118, Color.LTGRAY};
		for (int i = 0; i < names.length; i++) {
			Line line = new Line();
			line.lineName = names[i];
			assertEquals(names[i], colours[i], line.getBackgroundColor());
		}
	}
}
