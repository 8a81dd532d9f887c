/*
 * Home-screen widget provider that shows one saved favorite per widget instance and lets the user
 * step through the favorites. onUpdate and resize broadcasts start UpdateServiceSingle, which
 * renders every instance by loading the favorites JSON from DBAdapter and passing it to
 * showFavorite. showFavorite picks a page, stores it in the "setting" preferences under a key
 * holding the widget id, fills the title and stop label, attaches "refresh" and "page" broadcasts
 * that carry the widget id as intent data, and starts a DownloadTimingTask. onReceive answers
 * those broadcasts by reloading the favorites and re-rendering that single instance, or starts the
 * app for "open".
 */
package com.appspot.HelloListView;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.appspot.nycsubwaytimes.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class DepartureSingleWidget extends AppWidgetProvider{
	public static final String PREFS_NAME = "SharedPreferences";
	public static final String PREF_USERID = "userId";
	/**
	 * Shared by every instance and by both the service and onReceive. It stays null until
	 * UpdateServiceSingle first runs, and showFavorite starts a download only when it is non-null.
	 */
	static ArrayList<AsyncTask<String, Void, Void>> asyncTasks;
    static String url;
    
    /**
     * Opens its own DBAdapter, reads the favorites and closes it again. Returns the JSON array
     * string, or "" when nothing is saved.
     */
    private static String loadFavoriteStr(Context context) {
    	DBAdapter db = new DBAdapter(context);
    	db.open();
    	String favoriteStr = db.getAllFavoriteRouteJson();
    	db.close();
    	return favoriteStr;
    }
    
    /**
     * showFavorite stores the widget id as the intent data via Uri.parse(""+id), so data "42"
     * gives 42. Null or non-numeric data gives INVALID_APPWIDGET_ID, which makes onReceive drop
     * the broadcast.
     */
    private static int parseWidgetId(Uri data) {
    	if(data == null) return AppWidgetManager.INVALID_APPWIDGET_ID;
    	try {
    		return Integer.parseInt(data.toString());
    	}
    	catch (NumberFormatException e) {
    		return AppWidgetManager.INVALID_APPWIDGET_ID;
    	}
    }
    
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	// The appWidgetIds argument is not used; the service looks up every placed instance
    	// itself.
    	Intent i = new Intent(context, UpdateServiceSingle.class);
        context.startService(i);
    }
    
    public static class UpdateServiceSingle extends Service{
    	@Override
    	public void onStart(Intent intent, int startId) {
    		Log.d("Single Widget", "onStart");
    		
    		// A fresh list is created on each service start; showFavorite needs a non-null list
    		// before it will start downloads.
    		asyncTasks = new ArrayList<AsyncTask<String, Void, Void>>();
    		// To prevent any ANR timeouts, we perform the update in a service
    		
    		RemoteViews updateViews;
    		
    		AppWidgetManager manager = AppWidgetManager.getInstance(this);
    		// Every placed instance of this provider is rebuilt, each one on its own stored page.
    		int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(this, DepartureSingleWidget.class));
    		
    		for (int id : appWidgetIds) {
    			updateViews = buildUpdate(this, id);
    			// Push update for this widget to the home screen
    			manager.updateAppWidget(id, updateViews);
    		}
    	}

    	/**
    	 * Build a widget update showing the saved favorite for the given widget.
    	 */
    	public RemoteViews buildUpdate(Context context, int id) {
    		
    		Log.d("NYC Subway In departure single update", "onUpdate");
    		RemoteViews updateViews = null;
    		updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_departure_single);
    		
    		//get favoriteStr
    		DBAdapter db = new DBAdapter(this);
			db.open();
			String favoriteStr = db.getAllFavoriteRouteJson();
			db.close();
			
			// Page 0 makes showFavorite use the page already stored for this widget id.
			showFavorite(id, context, updateViews, favoriteStr, 0);
    		
    		return updateViews;
    	}
    	
    	@Override
    	public IBinder onBind(Intent intent) {
    		// We don't need to bind to this service
    		return null;
    	}
    }
    
    public static void showFavorite(int id, Context context, RemoteViews updateViews, String favoriteStr, int page){
		// route0 is looked up by name; it shows the stop label, takes the refresh tap, and its id
		// is passed to DownloadTimingTask.
		int timingID = context.getResources().getIdentifier("route0", "id", "com.appspot.nycsubwaytimes");
		int titleID;
		
        if(favoriteStr != ""){
        	try {
        		JSONArray stops = new JSONArray(favoriteStr);
        		{
        			SharedPreferences sharedpreferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        			SharedPreferences.Editor e = sharedpreferences.edit();
        			
        			// Page 0 means "use the stored page", so the stored value replaces it. Any
        			// result outside 0..length-1 falls back to 0. For example, page 3 with three
        			// favorites wraps to the first one.
        			if(page == 0) page = sharedpreferences.getInt("widgetSinglePage"+id, 0);
        			if(page < 0 || page >= stops.length()) page = 0;
        			// Storing the resolved page under this widget's key lets later service runs
        			// show the same favorite.
        			e.putInt("widgetSinglePage"+id, page);
        			e.commit();

        			String stopName = stops.getJSONObject(page).getString("stopName");
        			String stopId = stops.getJSONObject(page).getString("stopId");
        			String route = stops.getJSONObject(page).getString("lineId");
        			String directionId = stops.getJSONObject(page).getString("directionId");
        			String direction = stops.getJSONObject(page).getString("direction");
        			
        			titleID = context.getResources().getIdentifier("title", "id", "com.appspot.nycsubwaytimes");
        			String str = route+" "+direction;
        			
        			// Text longer than 8 characters is cut to its first 7. For example, "4
        			// Downtown" (10 characters) becomes "4 Downt"; an 8-character text stays
        			// whole, and trim then drops any edge spaces.
        			if(str.length() >8) str = str.substring(0, 7);
        			
	        		str = str.trim();
        			updateViews.setTextViewText(titleID, str);
        			
        			// The label shows the first three characters of the stop name, or "..." when
        			// the name has two characters or fewer.
        			if(stopName.length() > 2) updateViews.setTextViewText(timingID, stopName.substring(0, 3));
					else updateViews.setTextViewText(timingID, "...");
					
				    Intent intentT = new Intent(context, DepartureSingleWidget.class);
				    intentT.setAction("refresh");
				    intentT.putExtra("favoriteStr", favoriteStr);
				    intentT.putExtra("page", page);
				    // Putting the widget id in the data makes each instance's intent distinct, so
				    // PendingIntents with request code 0 are not merged across widgets by
				    // FLAG_UPDATE_CURRENT.
				    intentT.setData(Uri.parse(""+id));
				    PendingIntent pendingIntentT = PendingIntent.getBroadcast(context, 0, intentT, PendingIntent.FLAG_UPDATE_CURRENT);
			        updateViews.setOnClickPendingIntent(timingID, pendingIntentT);
			        
        			Intent intentFavorite = new Intent(context, DepartureSingleWidget.class);
        			intentFavorite.setAction("page");
        			intentFavorite.putExtra("favoriteStr", favoriteStr);
    		        // Tapping the title asks for the next page. Past the last favorite, the range
    		        // check above resets it to 0.
    		        intentFavorite.putExtra("page", page+1);
    		        intentFavorite.setData(Uri.parse(""+id));
    		        PendingIntent pendingIntentFavorite = PendingIntent.getBroadcast(context, 0, intentFavorite, PendingIntent.FLAG_UPDATE_CURRENT);
        			updateViews.setOnClickPendingIntent(R.id.title, pendingIntentFavorite);
					    		        
        	        // Each started download is kept in the shared list.
        	        if(asyncTasks != null){
        	        	AsyncTask<String, Void, Void> t = 
        	        		new DownloadTimingTask(id, timingID, context, route, stopId, R.layout.widget_departure_single, directionId, direction).execute();
        	        	if(t != null) asyncTasks.add(t);
        	        }
        			
        		}
        	} 
        	catch (JSONException e) {
        		// Malformed JSON or a missing key is logged, and the views keep whatever was set
        		// before the failure.
        		Log.d("In singleWidget showFavorite", e.toString());
        	}
        }
        else {
            // With no favorites, tapping the text sends "open", which starts the app. This intent
            // has no data, so all instances share one PendingIntent.
            updateViews.setTextViewText(R.id.route0, "Tab logo to add favorite.");
            Intent intentFavorite = new Intent(context, DepartureSingleWidget.class);
		    intentFavorite.setAction("open");
		    PendingIntent pendingIntentFavorite = PendingIntent.getBroadcast(context, 0, intentFavorite, PendingIntent.FLAG_UPDATE_CURRENT);
	        updateViews.setOnClickPendingIntent(R.id.route0, pendingIntentFavorite);
        }
	}
    
    /**
     * Actions are matched with contains and tested in order: "refresh", "page", "open", then
     * resize. Any other action, including the standard update broadcast, goes to the base class,
     * which dispatches it to onUpdate.
     */
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(action.contains("refresh")){
        	int page = intent.getIntExtra("page", 0);
			int id = parseWidgetId(intent.getData());
			if(id == AppWidgetManager.INVALID_APPWIDGET_ID) return;
			// The favorites are re-read from the database and the favoriteStr extra is ignored, so
			// the page index applies to the current list.
			String favoriteStr = loadFavoriteStr(context);
			
	    	RemoteViews updateViews;
	    	updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_departure_single);
	    	
	    	showFavorite(id, context, updateViews, favoriteStr, page);
	        AppWidgetManager manager = AppWidgetManager.getInstance(context);
			manager.updateAppWidget(id, updateViews);
        }
        else if(action.contains("page")){
	    	Log.d("onclick", "page is clicked");
	    	// The "page" intent carries the next page, already incremented by showFavorite.
	    	int page = intent.getIntExtra("page", 0);
			int id = parseWidgetId(intent.getData());
			if(id == AppWidgetManager.INVALID_APPWIDGET_ID) return;
			String favoriteStr = loadFavoriteStr(context);
			
	    	RemoteViews updateViews;
	    	updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_departure_single);
	    	
	    	showFavorite(id, context, updateViews, favoriteStr, page);
	        AppWidgetManager manager = AppWidgetManager.getInstance(context);
			manager.updateAppWidget(id, updateViews);
        }
        else if(action.contains("open")){
        	Log.d("status", "onReceive - app clicked");
            try {
                Intent i = new Intent(context, SGBusesTabWidgetActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            } 
            catch (Exception e1) {
            	Log.e("status", "App open fails: " + e1);
            }
        }
        else if (action.contains("APPWIDGET_RESIZE")){
        	// A resize rebuilds every instance through the service rather than only the resized
        	// one.
        	Intent i = new Intent(context, UpdateServiceSingle.class);
            context.startService(i);
        }
        else {
            super.onReceive(context, intent);
        }
    }
}
