/*
 * Drives a home-screen widget that shows line statuses. Update and resize broadcasts start
 * UpdateServiceStatus. It builds fresh RemoteViews, resets the status texts and starts a status
 * download through showFavorite, wires click broadcasts and pushes the views to the widget's
 * instances. Clicks return to onReceive: the title opens the tabbed activity, and a row click
 * repeats the reset and download on the saved views. The static updateViews and asyncTasks are
 * shared by the provider and the service, and every build or received broadcast first cancels the
 * downloads already listed.
 */
package com.appspot.HelloListView;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.appspot.nycsubwaytimes.R;

import java.util.ArrayList;

public class StatusWidget extends AppWidgetProvider
{
	public final static String PREFS_NAME = "SharedPreferences";
	public static final String PREF_USERID = "userId";
	/**
	 * Static field; it is null in a new process until buildUpdate runs, and row clicks reuse it.
	 */
	static RemoteViews updateViews = null;
	/**
	 * Number of rows, looked up by the names line0..line10 and status0..status10.
	 */
	public static final int LINE_MAX = 11;
	static ArrayList<AsyncTask<String, Void, Void>> asyncTasks;

//Get update. This is called based on the trigger in xml file
 	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
	{
		// Build the widget update
		Intent i = new Intent(context, UpdateServiceStatus.class);

		context.startService(i);	// this will go to override onStart method in class 'UpdateServiceStatus'
	}

 	public static class UpdateServiceStatus extends Service 
	{
		@Override
		public void onStart(Intent intent, int startId) 
		{
			// Build the widget update
			updateViews = buildUpdate(this);
	
			// Push update for this widget to the home screen
			ComponentName thisWidget = new ComponentName(this, StatusWidget.class);
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			manager.updateAppWidget(thisWidget, updateViews);
		}
		public RemoteViews buildUpdate(Context context) 
		{
			if (asyncTasks != null) {
				for (AsyncTask<String, Void, Void> t : asyncTasks) {
					t.cancel(true);
				}
			}
			// A fresh list collects the downloads of this build.
			asyncTasks = new ArrayList<AsyncTask<String, Void, Void>>();

			Log.d("In status widget update", "buildUpdate");

			updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_status);
	        showFavorite(context);

	 		for (int k = 0; k < LINE_MAX; k++) {
	 			int wID = context.getResources().getIdentifier("line" + k, "id", "com.appspot.nycsubwaytimes");	//must be lower case
	 			Intent launchIntent = new Intent(context, StatusWidget.class);
	
	 			launchIntent.setAction("refresh");
	 			// Every row gets an equal intent (same target and action, request code 0), so all
	 			// rows share one PendingIntent that sends "refresh".
	 			PendingIntent intent = PendingIntent.getBroadcast(context, 0, launchIntent,
	 					PendingIntent.FLAG_UPDATE_CURRENT);
	 			updateViews.setOnClickPendingIntent(wID, intent);	// this will trigger onReceive in StatusWidget
	 		}
			Intent launchIntent = new Intent(context, StatusWidget.class);
			launchIntent.setAction("header");
			PendingIntent intent = PendingIntent.getBroadcast(context, 0, launchIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			// The "header" action differs from "refresh", so the title gets a separate
			// PendingIntent.
			updateViews.setOnClickPendingIntent(R.id.title, intent);
						
	 		return updateViews;
		}

		@Override
		public IBinder onBind(Intent intent) 
		{

			return null;
		}

	}

 	@Override
 	public void onReceive(Context context, Intent intent) 
 	{
 		String action = intent.getAction();
 		Log.d("action", action);

 		// cancel ALL asyncTasks
 		if (asyncTasks != null) {
 			for (AsyncTask<String, Void, Void> t : asyncTasks) {
 				t.cancel(true);
 			}	
 		}

 		// Actions are matched with contains. Anything matching none of the three, including the
 		// update broadcast, goes to super, which dispatches onUpdate.
 		if (action.contains("header")) {
 			Log.d("status", "onReceive - header clicked");
			try {
				Intent i = new Intent(context, SGBusesTabWidgetActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			} catch (Exception e) {
				Log.e("status", "App open fails: " + e);					
			}
 		}
 		else if (action.contains("refresh")) {
            // Reuses the static updateViews, which is null until the service has run buildUpdate
            // once; until then the service builds the widget.
            if (updateViews == null) {
            	Intent i = new Intent(context, UpdateServiceStatus.class);
            	context.startService(i);
            	return;
            }
            // Reuses the saved views rather than rebuilding them, so the click intents set by
            // buildUpdate stay attached.
            showFavorite(context);		// react to refresh button
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
			ComponentName thisWidget = new ComponentName(context, StatusWidget.class);
			manager.updateAppWidget(thisWidget, updateViews);
         }
 		else if (action.contains("APPWIDGET_RESIZE")) {     	       	
			Intent i = new Intent(context, UpdateServiceStatus.class);
			context.startService(i);			
    	}
        else {
        	super.onReceive(context, intent);
        }
    }    
	/**
	 * Needs updateViews to be non-null. getIdentifier returns 0 for a missing view name. No
	 * download starts while asyncTasks is null, which holds until buildUpdate first runs.
	 */
	public static void showFavorite(Context context) 
	{
		int wID = -1;

		for (int k = 0; k < LINE_MAX; k++) {
			wID = context.getResources().getIdentifier("status" + k, "id", "com.appspot.nycsubwaytimes");	//must be lower case
			// Each row shows "." once these views are next pushed to the widget.
			updateViews.setTextViewText(wID, ".");
		}		

		String strUrl = "http://www.mta.info/status/serviceStatus.txt";
		if (asyncTasks != null) {
			AsyncTask<String, Void, Void> t = new DownloadStatus(context).execute(new String[]{strUrl});
			if (t != null) {
				asyncTasks.add(t);
			}
		}
	}		
}
