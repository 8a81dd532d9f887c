/*
 * Runs FavoriteActivity against seeded favorites: open() writes the rows with DBAdapter, builds
 * the activity and waits until every row has its timing. The tests check the live rows and their
 * clicks, the text shown when no time can be given, and edit mode entered through the tab
 * activity's shared title button. In edit mode the list is a TouchInterceptor. Remove and drag are
 * checked against the order read back from the database, and Done or Back must bring the live
 * adapter back and start the widget update service. Each test sets up the tab activity first so
 * that button exists.
 */
package com.appspot.HelloListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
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

import java.util.ArrayList;
import java.util.List;

/** J5 and J6: the favorite tab's live times, and editing: remove, drag to reorder, Done and Back. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteTest {
	/**
	 * Kept so a test can pause or resume the same activity it reads through favorite.
	 */
	ActivityController<FavoriteActivity> controller;
	FavoriteActivity favorite;

	@Before
	public void start() throws Exception {
		StandIn.start();
		Robolectric.setupActivity(SGBusesTabWidgetActivity.class);
	}

	/**
	 * Each array gives route, stop id, final stop and a fourth value, which goes in as
	 * insertFavorite's last argument; the middle station name is the same for all.
	 */
	private void open(String[]... favorites) throws Exception {
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
		for (String[] f : favorites) db.insertFavorite(f[0], f[1], "Times Sq - 42 St", f[2], f[3]);
		db.close();
		controller = Robolectric.buildActivity(FavoriteActivity.class).setup();
		favorite = controller.get();
		// Waits until the cursor is open and no row's timing is empty, so assertions see the
		// fetched times and not a half-filled list.
		StandIn.until(() -> favorite.cursor != null && !favorite.cursor.isClosed() && timings().stream().noneMatch(String::isEmpty));
	}

	private List<String> timings() {
		List<String> timings = new ArrayList<String>();
		Cursor c = favorite.cursor;
		// Column 5 of the activity's cursor is the timing text; the first test checks that it
		// matches what row 0 shows.
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) timings.add(c.getString(5));
		return timings;
	}

	/**
	 * Reads route (column 1) straight from the database in stored order, so reorders are checked
	 * where they are saved and not only on screen.
	 */
	private List<String> order() {
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
		Cursor c = db.getAllFavorite();
		List<String> order = new ArrayList<String>();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) order.add(c.getString(1));
		c.close();
		db.close();
		return order;
	}

	/**
	 * Builds a fresh row from the adapter instead of reading an on-screen child, so it works while
	 * the list isn't laid out.
	 */
	private View row(int position) {
		return favorite.getListAdapter().getView(position, null, favorite.getListView());
	}

	@Test
	public void favoritesShowTheirNextTimesInRankOrderAndOpenTheirStation() throws Exception {
		// The first favorite gets minute counts and the second, whose fourth value is empty, gets
		// clock times, as the two patterns below require.
		open(new String[] {"1", "127", "14 St", "132"}, new String[] {"Q", "R16N", "57 St - 7 Av", ""});
		List<String> timings = timings();
		assertTrue(timings.get(0), timings.get(0).matches("(\\d+ min ){3}"));
		// Three 12-hour times each followed by a space, for example "9:05 am 10:15 am 12:00 pm ".
		assertTrue(timings.get(1), timings.get(1).matches("((1[0-2]|\\d):\\d\\d [ap]m ){3}"));
		View row = row(0);
		// The row writes the station with a space in place of the " - " and puts the final stop
		// after the arrow.
		assertEquals("Times Sq   42 ⇢ 14 St", ((TextView) row.findViewById(R.id.favoriteLine0)).getText().toString());
		assertEquals(timings.get(0), ((TextView) row.findViewById(R.id.favoriteLine1)).getText().toString());
		row(1).performClick();
		Intent stop = shadowOf(favorite).getNextStartedActivity();
		assertEquals(StopActivity.class.getName(), stop.getComponent().getClassName());
		assertEquals("R16N", ((Stop) stop.getSerializableExtra("stop")).stopId);
		controller.pause();
	}

	@Test
	public void missingTimesSayWhy() throws Exception {
		open(new String[] {"Q", "R16", "57 St - 7 Av", "R14"}, new String[] {"1", "127", "14 St", "X01"},
				new String[] {"Q", "X99N", "57 St - 7 Av", ""});
		// a station missing from the feed, a direction not in it, an empty timetable
		assertEquals(List.of("No Prediction", "No Timing", "No Prediction"), timings());
		controller.pause();
	}

	/**
	 * Down on the source row, a move halfway, a move onto the target, then up. The halfway move
	 * gives pointToPosition a row other than the one pressed, which makes TouchInterceptor treat
	 * the gesture as a drag. The +5 keeps each point inside its row.
	 */
	private void drag(ListView list, int from, int to) {
		long t = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f;
		float y0 = list.getChildAt(from).getTop() + 5, y1 = list.getChildAt(to).getTop() + 5;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, (y0 + y1) / 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y1, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, y1, 0));
	}

	@Test
	public void editRemovesAndDragsThenDoneAndBackShowTheNewOrder() throws Exception {
		open(new String[] {"1", "127", "14 St", "132"}, new String[] {"2", "127", "14 St", "132"},
				new String[] {"3", "127", "14 St", "132"}, new String[] {"Q", "R16N", "57 St - 7 Av", ""});
		// After both Done and Back, the test expects this widget update service to be the next one
		// started.
		StandIn.running(DepartureSingleWidget.UpdateServiceSingle.class);

		SGBusesTabWidgetActivity.button.performClick();
		assertEquals("Done", SGBusesTabWidgetActivity.button.getText().toString());
		// The edit list replaces the live one, so its rows are awaited before children are read.
		StandIn.until(() -> favorite.getListView().getChildCount() == 4);
		ListView list = favorite.getListView();
		assertTrue(list instanceof TouchInterceptor);
		View first = list.getChildAt(0);
		assertEquals("1", ((TextView) first.findViewById(R.id.route)).getText().toString());
		// In edit mode the timing view shows the final stop instead of times.
		assertEquals("14 St", ((TextView) first.findViewById(R.id.timing)).getText().toString());

		// Removing the fourth row (Q) deletes it from the database at once; the list catches up
		// afterwards.
		list.getChildAt(3).findViewById(R.id.remove).performClick();
		assertEquals(List.of("1", "2", "3"), order());
		StandIn.until(() -> list.getChildCount() == 3);

		// Moving row 0 to 2 sends route 1 to the end: [1,2,3] becomes [2,3,1].
		drag(list, 0, 2);
		assertEquals(List.of("2", "3", "1"), order());
		// drag() reads child positions, so the list must redraw in the new order before the next
		// gesture.
		StandIn.until(() -> ((TextView) list.getChildAt(0).findViewById(R.id.route)).getText().toString().equals("2"));
		// [2,3,1] with row 2 moved to 0 becomes [1,2,3]; the next drag, 1 to 2, gives [1,3,2].
		drag(list, 2, 0);
		assertEquals(List.of("1", "2", "3"), order());
		drag(list, 1, 2);
		assertEquals(List.of("1", "3", "2"), order());

		SGBusesTabWidgetActivity.button.performClick();
		assertEquals("Edit", SGBusesTabWidgetActivity.button.getText().toString());
		assertEquals(DepartureSingleWidget.UpdateServiceSingle.class.getName(),
				shadowOf(favorite).getNextStartedService().getComponent().getClassName());
		// Done brings back AdapterFavorite; the timings are awaited again because the live rows
		// reload.
		StandIn.until(() -> favorite.getListAdapter() instanceof AdapterFavorite && timings().stream().noneMatch(String::isEmpty));
		// Row 1 is now route 3, which shares stop 127 and final stop 14 St, so the text matches
		// the first test.
		assertEquals("Times Sq   42 ⇢ 14 St", ((TextView) row(1).findViewById(R.id.favoriteLine0)).getText().toString());

		// Back while editing returns to live times as Done does
		SGBusesTabWidgetActivity.button.performClick();
		StandIn.until(() -> favorite.getListView() instanceof TouchInterceptor && favorite.getListView().getChildCount() == 3);
		// [1,3,2] with row 2 moved to 0 becomes [2,1,3], which Back must keep.
		drag(favorite.getListView(), 2, 0);
		favorite.onBackPressed();
		assertEquals("Edit", SGBusesTabWidgetActivity.button.getText().toString());
		StandIn.until(() -> favorite.getListAdapter() instanceof AdapterFavorite);
		assertEquals(List.of("2", "1", "3"), order());
		assertEquals(DepartureSingleWidget.UpdateServiceSingle.class.getName(),
				shadowOf(favorite).getNextStartedService().getComponent().getClassName());
		controller.pause();
	}

	@Test
	public void backOrAPauseEndsEditingSoTheNextPressesDoWhatTheyShow() throws Exception {
		open(new String[] {"1", "127", "14 St", "132"});
		Button button = SGBusesTabWidgetActivity.button;
		button.performClick();
		// The first Back only ends editing.
		favorite.onBackPressed();
		// the next Back leaves for the home screen
		favorite.onBackPressed();
		assertTrue(shadowOf(favorite).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		// paused while editing, it comes back with live times, and Edit edits again
		button.performClick();
		// A pause and resume while editing must bring back the live list with the button reading
		// Edit.
		controller.pause().resume();
		assertEquals("Edit", button.getText().toString());
		button.performClick();
		assertEquals("Done", button.getText().toString());
		controller.pause();
	}
}
