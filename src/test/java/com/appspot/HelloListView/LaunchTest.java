/*
 * Launches SGBusesTabWidgetActivity and checks it against the "setting" preferences it writes.
 * These hold "notice" for the first-launch dialog, "open" for the launch count and "rate" for the
 * rating answer. Tests seed these keys and then relaunch to check which dialog appears, if any.
 * Each click runs the main looper so the dialog's handlers finish before the keys are read.
 */
package com.appspot.HelloListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.appspot.nycsubwaytimes.R;
import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J1: the launcher's title, ad banner and tabs, the first-launch notice and the rating prompt. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	/**
	 * The same preferences file and keys the launcher reads on start.
	 */
	private SharedPreferences setting() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE);
	}

	@Test
	public void firstLaunchShowsTitleTabsAndTheNoticeUntilOk() {
		SGBusesTabWidgetActivity activity = Robolectric.setupActivity(SGBusesTabWidgetActivity.class);
		assertEquals("NYC Subway Times", ((TextView) activity.findViewById(R.id.title)).getText().toString());
		assertTrue(((LinearLayout) activity.findViewById(R.id.linearLayout)).getChildAt(0) instanceof AdView);
		TabHost tabs = activity.getTabHost();
		// Tag, then indicator label: the "recent" tab is labelled favorite and the "search" tab is
		// labelled line.
		String[][] specs = {{"nearby", "nearby"}, {"recent", "favorite"}, {"search", "line"}};
		Class<?>[] screens = {NearbyActivity.class, FavoriteActivity.class, SearchActivity.class};
		for (int i = 0; i < 3; i++) {
			TabHost.TabSpec spec = shadowOf(tabs).getSpecByTag(specs[i][0]);
			assertEquals(specs[i][1], shadowOf(spec).getIndicatorLabel());
			assertEquals(screens[i].getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
		}

		AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Thank you for using!", shadowOf(notice).getTitle().toString());
		// OK records the notice as seen; the count of 1 is this first launch.
		click(notice, DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, setting().getInt("notice", 0));
		assertEquals(1, setting().getInt("open", 0));

		// Reset so the second launch's dialog, if any, isn't confused with the first; with notice
		// set, none appears.
		ShadowAlertDialog.reset();
		Robolectric.setupActivity(SGBusesTabWidgetActivity.class);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * Clicks run their work through the main looper, so it is idled before preferences or started
	 * activities are checked.
	 */
	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AlertDialog ratingAfterFourLaunches() {
		// With the notice already seen and four launches recorded, this launch raises the count to
		// 5 and shows the rating question.
		setting().edit().putInt("notice", 1).putInt("open", 4).commit();
		Robolectric.setupActivity(SGBusesTabWidgetActivity.class);
		AlertDialog rating = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("How do you find the app?", shadowOf(rating).getTitle().toString());
		assertEquals(5, setting().getInt("open", 0));
		return rating;
	}

	@Test
	public void ratingILikeItOpensTheMarketAndStopsAsking() {
		AlertDialog rating = ratingAfterFourLaunches();
		// The negative button opens the app's market page and records rate=1, after which a later
		// launch shows nothing.
		click(rating, DialogInterface.BUTTON_NEGATIVE);
		Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("market://details?id=com.appspot.nycsubwaytimes", market.getDataString());
		assertEquals(1, setting().getInt("rate", 0));

		ShadowAlertDialog.reset();
		Robolectric.setupActivity(SGBusesTabWidgetActivity.class);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void ratingNextTimeStartsTheCountAgain() {
		// The positive button puts the launch count back to 1 and leaves rate at 0, so the
		// question comes again after more launches.
		click(ratingAfterFourLaunches(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, setting().getInt("open", 0));
		assertEquals(0, setting().getInt("rate", 0));
	}
}
