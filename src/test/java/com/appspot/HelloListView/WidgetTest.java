/*
 * Creates each home-screen widget with the shadow widget manager, to which WidgetHost adds
 * provider-wide and partial updates. create then runs by hand the update service that the provider
 * started. Favorites are inserted before create, so the first update can read them. Tests read and
 * tap widget views by resource name and wait in StandIn.until for the views to change. They cover
 * paging through favorites, pages saved in the "setting" preferences, the timetable fallback, the
 * status line groups, and taps that open SGBusesTabWidgetActivity.
 */
package com.appspot.HelloListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.appspot.nycsubwaytimes.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import standin.SubwayServers;

/** J12 to J15: the four home-screen widgets, as the widget host creates them and runs their services. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.class)
public class WidgetTest {
	/**
	 * Three minute times each followed by a space, such as "2 min 8 min 14 min ".
	 */
	static final String TIMES = "(\\d+ min ){3}";
	/**
	 * A 12-hour time such as "7:05 am", whose hour is 10 to 12 or a single digit.
	 */
	static final String CLOCK = "(1[0-2]|\\d):\\d\\d [ap]m";
	/**
	 * Favorite rows in insertFavorite's order: line, stop id, stop name, direction, direction id;
	 * the timetable row uses the directional stop R16N and an empty direction id.
	 */
	static final String[] REAL_TIME = {"1", "127", "Times Sq - 42 St", "14 St", "132"};
	static final String[] TIMETABLE = {"Q", "R16N", "Times Sq - 42 St", "57 St - 7 Av", ""};
	Context app;
	ShadowAppWidgetManager host;

	@Before
	public void start() throws Exception {
		StandIn.start();
		app = RuntimeEnvironment.getApplication();
		host = shadowOf(AppWidgetManager.getInstance(app));
	}

	void favorites(String[]... favorites) {
		DBAdapter db = new DBAdapter(app).open();
		for (String[] f : favorites) db.insertFavorite(f[0], f[1], f[2], f[3], f[4]);
		db.close();
	}

	/** Creates the widgets as the host does, and runs the update service their provider starts. */
	int[] create(Class<? extends android.appwidget.AppWidgetProvider> provider, int layout, int count,
			Class<? extends Service> service) {
		// The provider's update only records the service start; the test checks that it is the
		// expected service, then builds it with that intent and runs create and one startCommand
		// itself.
		int[] ids = host.createWidgets(provider, layout, count);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(service.getName(), started.getComponent().getClassName());
		Robolectric.buildService(service, started).create().startCommand(0, 1);
		return ids;
	}

	/**
	 * Views are found by name because the tests build names such as "arrival4" from an index.
	 */
	TextView view(int widget, String name) {
		return host.getViewFor(widget).findViewById(app.getResources().getIdentifier(name, "id", "com.appspot.nycsubwaytimes"));
	}

	String text(int widget, String name) {
		return view(widget, name).getText().toString();
	}

	void tap(int widget, int id) {
		host.getViewFor(widget).findViewById(id).performClick();
	}

	/**
	 * Each poll removes one started activity, so earlier launches are skipped until the app's
	 * launcher shows up, or the wait times out.
	 */
	void opensTheApp(int widget, int id) throws Exception {
		tap(widget, id);
		StandIn.until(() -> {
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(SGBusesTabWidgetActivity.class.getName());
		});
	}

	@Test
	public void favoritesWidgetPagesFiveAtATimeWithTimes() throws Exception {
		favorites(new String[] {"1", "121", "86 St", "Manhattan-bound", "132"});
		// Seven favorites fill a first page of five, and the second page holds the last two, so
		// route2 is empty there.
		for (int i = 2; i < 8; i++) favorites(new String[] {"1", "12" + i, "Stop " + i, "14 St", "132"});
		int w = create(DepartureWidget.class, R.layout.widget_departure, 1, DepartureWidget.UpdateService.class)[0];
		StandIn.until(() -> text(w, "arrival4").matches(TIMES));
		// a first word over 11 letters is cut
		assertEquals("1 Manhattan-b", text(w, "route0"));
		assertEquals("1 14 St", text(w, "route4"));

		tap(w, R.id.pageArea);
		StandIn.until(() -> text(w, "arrival1").matches(TIMES) && text(w, "route2").isEmpty());
		assertEquals("1 14 St", text(w, "route1"));
		// past the last page it starts again
		tap(w, R.id.pageArea);
		StandIn.until(() -> text(w, "route0").equals("1 Manhattan-b") && text(w, "arrival4").matches(TIMES));

		// a row tap redraws the page
		view(w, "arrival2").setText("");
		tap(w, view(w, "arrival2").getId());
		StandIn.until(() -> text(w, "arrival2").matches(TIMES));
		// a route row reloads that row alone: the other rows stay when the host rebuilds the widget
		host.setAlwaysRecreateViewsDuringUpdate(true);
		view(w, "arrival1").setText("");
		tap(w, view(w, "route1").getId());
		StandIn.until(() -> text(w, "arrival1").matches(TIMES));
		assertEquals("1 Manhattan-b", text(w, "route0"));
		assertTrue(text(w, "arrival0").matches(TIMES));
		opensTheApp(w, R.id.logo);
	}

	@Test
	public void favoritesWidgetWithoutFavoritesAsksForOne() {
		// The prompt is read straight after create with no wait, so the service writes it during
		// startCommand.
		int w = create(DepartureWidget.class, R.layout.widget_departure, 1, DepartureWidget.UpdateService.class)[0];
		assertEquals("Tab logo to add favorite.", text(w, "route0"));
	}

	@Test
	public void stopWidgetShowsOneFavoritesDeparturesAndStepsThroughThem() throws Exception {
		favorites(REAL_TIME, TIMETABLE);
		int w = create(DepartureStopWidget.class, R.layout.widget_departure_stop, 1, DepartureStopWidget.UpdateServiceStop.class)[0];
		// the station page: Uptown then Downtown, three trains each
		StandIn.until(() -> text(w, "arrival5").matches("\\d+ min"));
		assertEquals("Times Sq - 42 St", text(w, "title"));
		assertEquals("1 96 St", text(w, "route0"));
		assertEquals("1 14 St", text(w, "route3"));
		assertEquals(0xFF00FF00, view(w, "route0").getCurrentTextColor());
		assertEquals(0xFFFF9A15, view(w, "arrival3").getCurrentTextColor());

		// the next favorite comes from the timetable, whose trains of every line there show
		tap(w, R.id.pageArea);
		StandIn.until(() -> text(w, "route0").matches("[QR] 57 St - 7 Av") && text(w, "arrival5").matches(CLOCK));
		// The page reached is saved under "widgetStopPage", here 1 for the second favorite.
		assertEquals(1, app.getSharedPreferences("setting", Context.MODE_PRIVATE).getInt("widgetStopPage", 0));
		view(w, "arrival0").setText("");
		tap(w, view(w, "route2").getId());
		StandIn.until(() -> text(w, "arrival0").matches(CLOCK));
		assertTrue(text(w, "route0").matches("[QR] 57 St - 7 Av"));
		tap(w, R.id.pageArea);
		// With two favorites, a third page tap wraps back to the first.
		StandIn.until(() -> text(w, "route0").equals("1 96 St"));
		opensTheApp(w, R.id.title);
	}

	@Test
	public void singleWidgetsEachKeepTheirOwnFavorite() throws Exception {
		favorites(REAL_TIME, TIMETABLE);
		int[] w = create(DepartureSingleWidget.class, R.layout.widget_departure_single, 2,
				DepartureSingleWidget.UpdateServiceSingle.class);
		for (int id : w) {
			// Both widgets start on the first favorite, each showing three bare numbers.
			StandIn.until(() -> text(id, "route0").matches("\\d+ \\d+ \\d+"));
			assertEquals("1 14 St", text(id, "title"));
		}
		tap(w[0], R.id.title);
		StandIn.until(() -> text(w[0], "route0").matches("(" + CLOCK + " ?){3}"));
		assertEquals("Q 57 St", text(w[0], "title"));
		assertEquals("1 14 St", text(w[1], "title"));
		// Each widget saves its own page under "widgetSinglePage" followed by its id, so tapping
		// w[0] leaves w[1] on "1 14 St".
		assertEquals(1, app.getSharedPreferences("setting", Context.MODE_PRIVATE).getInt("widgetSinglePage" + w[0], 0));

		// a broadcast without a widget id changes nothing
		app.sendBroadcast(new Intent(app, DepartureSingleWidget.class).setAction("page").putExtra("page", 0)
				.setData(Uri.parse("nowidget")));
		// A condition that is always true idles the main looper once, which delivers the broadcast
		// before the check.
		StandIn.until(() -> true);
		assertEquals("Q 57 St", text(w[0], "title"));
	}

	@Test
	public void singleWidgetWithoutFavoritesOpensTheApp() throws Exception {
		int w = create(DepartureSingleWidget.class, R.layout.widget_departure_single, 1,
				DepartureSingleWidget.UpdateServiceSingle.class)[0];
		// With no favorites the prompt takes the first row, and tapping that row opens the app.
		StandIn.until(() -> text(w, "route0").equals("Tab logo to add favorite."));
		opensTheApp(w, R.id.route0);
	}

	@Test
	public void statusWidgetMarksEachLineGroupAndRefreshes() throws Exception {
		int w = create(StatusWidget.class, R.layout.widget_status, 1, StatusWidget.UpdateServiceStatus.class)[0];
		// The wait ends when the last group, row 10, shows "SIR"; the rows are read after that.
		StandIn.until(() -> text(w, "line10").equals("SIR"));
		assertEquals("123", text(w, "line0"));
		assertEquals("O", text(w, "status0"));
		assertEquals(0xFF00FF00, view(w, "status0").getCurrentTextColor());
		// planned work is yellow, delays are red
		assertEquals("O", text(w, "status1"));
		assertEquals(0xFFFFFF00, view(w, "status1").getCurrentTextColor());
		assertEquals("NQR", text(w, "line8"));
		assertEquals("X", text(w, "status8"));
		assertEquals(0xFFFF0000, view(w, "status8").getCurrentTextColor());

		// A service change for the 123 group then turns status0 yellow after a tap on row 4, so a
		// tap on one row refreshes the others too.
		SubwayServers.STATUS.put("123", new String[] {"SERVICE CHANGE", "1 trains run express."});
		tap(w, view(w, "line4").getId());
		StandIn.until(() -> view(w, "status0").getCurrentTextColor() == 0xFFFFFF00);
		// after the app's process restarts, a row tap has the service build the widget again
		StatusWidget.updateViews = null;
		StatusWidget.asyncTasks = null;
		tap(w, view(w, "line4").getId());
		// Idling once lets the tap's broadcast run before the check for the service start.
		StandIn.until(() -> true);
		assertEquals(StatusWidget.UpdateServiceStatus.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		opensTheApp(w, R.id.title);
	}
}
