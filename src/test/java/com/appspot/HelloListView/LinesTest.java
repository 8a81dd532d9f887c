/*
 * Checks the line tab of SearchActivity, whose statuses come from SubwayServers.STATUS, and the
 * screens it opens. lineTab() waits until the expected number of lines have a status and all of
 * the activity's async tasks have finished. The tests check the sorted list, a G line added on the
 * fly, a feed missing an entry and an empty feed. LineActivity is opened with a serialized Line
 * and must list that line's stations and open the stop, status and other-line screens.
 * StatusActivity and InfoActivity are checked for their text.
 */
package com.appspot.HelloListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.appspot.nycsubwaytimes.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import standin.SubwayServers;

/** J7 to J10: the line tab with statuses, one line's stations, a line's status, the information. */
@RunWith(RobolectricTestRunner.class)
public class LinesTest {
	/**
	 * The tab activity is set up first so SGBusesTabWidgetActivity.button exists for the line tab.
	 */
	@Before
	public void start() throws Exception {
		StandIn.start();
		Robolectric.setupActivity(SGBusesTabWidgetActivity.class);
	}

	/**
	 * Joins id and status; a line without a status prints as "id null".
	 */
	private static List<String> statuses(SearchActivity search) {
		List<String> statuses = new ArrayList<String>();
		for (Line line : search.lines) statuses.add(line.lineId + " " + line.lineStatus);
		return statuses;
	}

	private static ActivityController<SearchActivity> lineTab(int statusesAwaited) throws Exception {
		ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
		SearchActivity search = controller.get();
		// Counting statuses alone could pass mid-run, so all tasks must also be FINISHED; with
		// statusesAwaited 0 the task check is what makes the wait meaningful.
		StandIn.until(() -> search.lines.stream().filter(l -> l.lineStatus != null).count() == statusesAwaited
				&& !search.asyncTasks.isEmpty() && search.asyncTasks.stream().allMatch(t -> t.getStatus() == android.os.AsyncTask.Status.FINISHED));
		return controller;
	}

	@Test
	public void lineTabListsSortedLinesWithTheirStatusAndOpensThem() throws Exception {
		ActivityController<SearchActivity> controller = lineTab(9);
		SearchActivity search = controller.get();
		// Digit lines come first, then GS, Q and R. 1-3 are GOOD SERVICE, 4-6 PLANNED WORK and Q
		// and R DELAYS.
		assertEquals(List.of("1 GOOD SERVICE", "2 GOOD SERVICE", "3 GOOD SERVICE", "4 PLANNED WORK", "5 PLANNED WORK",
				"6 PLANNED WORK", "GS GOOD SERVICE", "Q DELAYS", "R DELAYS"), statuses(search));
		// Index 7 is Q; its text comes from the same feed entry as its status.
		assertEquals("Q and R trains are running with delays.", search.lines.get(7).lineText);
		View row = search.getListAdapter().getView(7, null, search.getListView());
		assertEquals("DELAYS", ((TextView) row.findViewById(R.id.statusView)).getText().toString());
		BitmapDrawable icon = (BitmapDrawable) ((ImageView) row.findViewById(R.id.imageView)).getDrawable();
		// The Q row's icon is checked by the colour of the pixel at (16,16).
		assertEquals(0xFFFCCC0A, icon.getBitmap().getPixel(16, 16));

		// Clicking the status opens LineActivity with the Line, status included.
		row.findViewById(R.id.statusView).performClick();
		Intent line = shadowOf(search).getNextStartedActivity();
		assertEquals(LineActivity.class.getName(), line.getComponent().getClassName());
		assertEquals("DELAYS", ((Line) line.getSerializableExtra("line")).lineStatus);

		// On the line tab the shared title button reads Info and opens InfoActivity.
		assertEquals("Info", SGBusesTabWidgetActivity.button.getText().toString());
		SGBusesTabWidgetActivity.button.performClick();
		assertEquals(InfoActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
		controller.pause();
	}

	@Test
	public void theGLineShowsItsOwnStatus() throws Exception {
		Common common = (Common) RuntimeEnvironment.getApplication();
		common.loadStopDict();
		common.loadLineDict();
		// Adding G, with no stations, to the line dictionary and to the feed makes ten lines; G
		// sorts after 6, at index 6.
		common.getLineDict().put("G", new ArrayList<Stop>());
		SubwayServers.STATUS.put("G", new String[] {"DELAYS", "G trains are delayed."});
		ActivityController<SearchActivity> controller = lineTab(10);
		assertEquals("G DELAYS", statuses(controller.get()).get(6));
		assertEquals("G trains are delayed.", controller.get().lines.get(6).lineText);
		controller.pause();
	}

	@Test
	public void aLineMissingFromTheFeedStopsTheStatusesAfterIt() throws Exception {
		// With the "456" entry gone only 1, 2 and 3 get a status; every line listed after them
		// stays null, not just 4, 5 and 6.
		SubwayServers.STATUS.remove("456");
		ActivityController<SearchActivity> controller = lineTab(3);
		assertEquals("[1 GOOD SERVICE, 2 GOOD SERVICE, 3 GOOD SERVICE, 4 null, 5 null, 6 null, GS null, Q null, R null]",
				statuses(controller.get()).toString());
		controller.pause();
	}

	@Test
	public void anEmptyStatusAnswerLeavesTheLinesAsTheyWere() throws Exception {
		// An empty feed sets no status, but all nine lines are still listed.
		SubwayServers.STATUS.clear();
		ActivityController<SearchActivity> controller = lineTab(0);
		assertEquals(9, controller.get().lines.size());
		assertNull(controller.get().lines.get(0).lineStatus);
		controller.pause();
	}

	@Test
	public void lineScreenListsItsStationsAndOpensStationStatusAndLines() {
		Common common = (Common) RuntimeEnvironment.getApplication();
		common.loadStopDict();
		common.loadLineDict();
		Line line = new Line();
		line.lineId = "2";
		line.lineStatus = "GOOD SERVICE";
		line.lineText = "";
		// LineActivity reads the Line from the "line" extra; only id and status are needed here.
		Intent intent = new Intent(common, LineActivity.class).putExtra("line", line);
		LineActivity activity = Robolectric.buildActivity(LineActivity.class, intent).setup().get();
		assertEquals("Line 2", ((TextView) activity.findViewById(R.id.title)).getText().toString());
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < activity.getListAdapter().getCount(); i++) {
			View row = activity.getListAdapter().getView(i, null, activity.getListView());
			names.add(((TextView) row.findViewById(R.id.stopView)).getText().toString());
		}
		assertEquals(List.of("96 St", "72 St", "Times Sq - 42 St", "34 St - Penn Station", "14 St"), names);

		// Row 2 is Times Sq - 42 St, and the stop passed on has id 127.
		activity.getListAdapter().getView(2, null, activity.getListView()).findViewById(R.id.stopView).performClick();
		Intent stop = shadowOf(activity).getNextStartedActivity();
		assertEquals(StopActivity.class.getName(), stop.getComponent().getClassName());
		assertEquals("127", ((Stop) stop.getSerializableExtra("stop")).stopId);

		// The button shows the line's status and opens StatusActivity.
		TextView button = activity.findViewById(R.id.button);
		assertEquals("GOOD SERVICE", button.getText().toString());
		button.performClick();
		Intent status = shadowOf(activity).getNextStartedActivity();
		assertEquals(StatusActivity.class.getName(), status.getComponent().getClassName());

		// The GS view opens LineActivity for the GS line.
		activity.findViewById(R.id.linegs).performClick();
		Intent other = shadowOf(activity).getNextStartedActivity();
		assertEquals(LineActivity.class.getName(), other.getComponent().getClassName());
		assertEquals("GS", ((Line) other.getSerializableExtra("line")).lineId);
	}

	@Test
	public void statusAndInfoScreensShowTheirText() {
		Line line = new Line();
		line.lineId = "4";
		line.lineStatus = "PLANNED WORK";
		line.lineText = "Downtown 6 trains skip 33 St this weekend.";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StatusActivity.class).putExtra("line", line);
		// StatusActivity needs the Line under "line"; without it onCreate would dereference null.
		StatusActivity status = Robolectric.buildActivity(StatusActivity.class, intent).setup().get();
		assertEquals("Line 4", ((TextView) status.findViewById(R.id.title)).getText().toString());
		assertEquals("PLANNED WORK", ((TextView) status.findViewById(R.id.statusView)).getText().toString());
		assertEquals(line.lineText, ((TextView) status.findViewById(R.id.text)).getText().toString());

		// InfoActivity needs no extras and shows the info string.
		InfoActivity info = Robolectric.setupActivity(InfoActivity.class);
		assertEquals(info.getString(R.string.info), ((TextView) info.findViewById(R.id.text)).getText().toString());
	}
}
