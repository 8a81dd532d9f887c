package com.appspot.HelloListView;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The widget host's part that Robolectric lacks: an update for a provider updates its widgets. */
@Implements(AppWidgetManager.class)
public class WidgetHost extends ShadowAppWidgetManager {
	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		// Forwarded to every widget id of the provider; with none, nothing changes.
		updateAppWidget(getAppWidgetIds(provider), views);
	}

	/** A partial update changes only what it sets, and keeps the rest of the widgets' views. */
	@Implementation
	protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
		// reapply runs only the actions in views on the widget's current view, so whatever they
		// leave unset keeps its text.
		for (int id : appWidgetIds) views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
	}

	@Implementation
	protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
		partiallyUpdateAppWidget(new int[] {appWidgetId}, views);
	}
}
