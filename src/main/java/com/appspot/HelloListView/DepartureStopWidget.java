/*
 * Widget provider that shows the departures of one saved favorite stop, with the same view on
 * every instance. UpdateServiceStop builds the view from the favorites JSON produced by DBAdapter.
 * showFavorite then selects the page stored under widgetStopPage, builds a departure URL based on
 * the favorite's directionId, and starts a DownloadStopTask with it. Taps on the title or logo,
 * the page area and the route rows come back as "header", "page" and "refresh" broadcasts.
 * onReceive cancels running downloads first, then starts the app or rebuilds the view for the
 * requested page.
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
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.appspot.nycsubwaytimes.R;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class DepartureStopWidget extends AppWidgetProvider{
	public static final String PREFS_NAME = "SharedPreferences";
	public static final String PREF_USERID = "userId";
	/**
	 * Downloads started by showFavorite. buildUpdate and onReceive cancel every task in this list
	 * before starting new work.
	 */
	static ArrayList<AsyncTask<String, Void, ArrayList<Train>>> asyncTasks;
    /**
     * Holds the last URL built by showFavorite, which is passed to the task it starts.
     */
    static String url;
    
    /**
     * showFavorite clears and wires route0 to route5 and arrival0 to arrival5 by name, so the
     * layout must define ids with those names.
     */
    public final static int ROUTE_MAX = 6;
    public final static int STOPNAMEMAX = 20;
    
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
    
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	// The service rebuilds the shared view; the ids passed in are not used.
    	Intent i = new Intent(context, UpdateServiceStop.class);
        context.startService(i);
    }
    
    public static class UpdateServiceStop extends Service{
    	@Override
    	public void onStart(Intent intent, int startId) {
    		// To prevent any ANR timeouts, we perform the update in a service
    		
    		// Build the widget update
    		RemoteViews updateViews = buildUpdate(this);
    		
    		// Push update for this widget to the home screen
    		ComponentName thisWidget = new ComponentName(this, DepartureStopWidget.class);
    		AppWidgetManager manager = AppWidgetManager.getInstance(this);
    		// Updating by ComponentName applies the same views to every instance of this widget.
    		manager.updateAppWidget(thisWidget, updateViews);
    	}
 
    	/**
    	 * Build a widget update showing the departures of the saved favorite stop.
    	 */
    	public RemoteViews buildUpdate(Context context) {
    		// Downloads from an earlier update are cancelled before a fresh list is created, and
    		// showFavorite adds the new task to that list.
    		if(asyncTasks != null){
    			for(AsyncTask<String, Void, ArrayList<Train>> t : asyncTasks)
    				t.cancel(true);
    		}
    		asyncTasks = new ArrayList<AsyncTask<String, Void, ArrayList<Train>>>();
    		
    		Log.d("In departure stop update", "onUpdate");
    		RemoteViews updateViews = null;
    		
    		updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_departure_stop);
    		
    		//get favoriteStr
    		DBAdapter db = new DBAdapter(this);
			db.open();
			String favoriteStr = db.getAllFavoriteRouteJson();
			db.close();
			
			// Page 0 makes showFavorite use the stored page.
			showFavorite(context, updateViews, favoriteStr, 0);
			
			// The title and logo share one "header" PendingIntent, which starts the app.
			Intent intent = new Intent(context, DepartureStopWidget.class);
		    intent.setAction("header");
		    PendingIntent pendingIntent1 = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			updateViews.setOnClickPendingIntent(R.id.title, pendingIntent1);
	        updateViews.setOnClickPendingIntent(R.id.logo, pendingIntent1);
    		
    		return updateViews;
    	}
    	
    	@Override
    	public IBinder onBind(Intent intent) {
    		// We don't need to bind to this service
    		return null;
    	}
    }
    
    public static void showFavorite(Context context, RemoteViews updateViews, String favoriteStr, int page){
		int routeID;
		int resArrivalID;
		
		//reset all first
        for(int i=0; i<ROUTE_MAX; i++){
        	routeID = context.getResources().getIdentifier("route"+i, "id", "com.appspot.nycsubwaytimes");
        	resArrivalID = context.getResources().getIdentifier("arrival"+i, "id", "com.appspot.nycsubwaytimes");
        	if(i == 0) updateViews.setTextViewText(routeID, "...");
        	else updateViews.setTextViewText(routeID, "");
        	updateViews.setTextViewText(resArrivalID, "                ");
        }
		
        if(favoriteStr != ""){
        	try {
        		JSONArray stops = new JSONArray(favoriteStr);
        		{
        			SharedPreferences sharedpreferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        			SharedPreferences.Editor e = sharedpreferences.edit();
        			
        			// Same rule as the single widget: page 0 reads the stored page, and anything
        			// outside 0..length-1 becomes 0. This widget uses one key for all instances,
        			// so they share a page.
        			if(page == 0) page = sharedpreferences.getInt("widgetStopPage", 0);
        			if(page < 0 || page >= stops.length()) page = 0;
        			e.putInt("widgetStopPage", page);
        			e.commit();

        			String stopName = stops.getJSONObject(page).getString("stopName");
        			
        			int titleID = context.getResources().getIdentifier("title", "id", "com.appspot.nycsubwaytimes");
        	        updateViews.setTextViewText(titleID, stopName);
        			// Both URLs use only the first three characters of stopId. A stored stopId
        			// shorter than three characters throws StringIndexOutOfBoundsException, which
        			// this JSONException handler does not catch.
        			String stopId = stops.getJSONObject(page).getString("stopId").substring(0, 3);
        			String routeName = stops.getJSONObject(page).getString("lineId");
        			String directionId = stops.getJSONObject(page).getString("directionId");
        			
        			// An empty directionId selects the first server, queried by stop and current
        			// time; the formatted time has its spaces replaced with %20 so it fits in the
        			// query string.
        			if(directionId.equals("")){
        				SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd yyyy HH:mm:ss", Locale.US);
						String date = dateFormat.format(new Date(System.currentTimeMillis())).replace(" ", "%20");
						url = "http://subway-times.example:8000/nycsubway/?stop_id=" + stopId + "&date=" + date;
        			}
        			else url = "http://" + sharedpreferences.getString("stationServer", "203.0.113.84") + "/subwayTime/StationDetails.aspx?line=" 
		            		+routeName+"&station="+stopId+"&session=777966737669";
        			
        			Intent intentFavorite = new Intent(context, DepartureStopWidget.class);
        			intentFavorite.setAction("page");
        			intentFavorite.putExtra("favoriteStr", favoriteStr);
    		        // Tapping the page area asks for page+1. Past the last favorite, the range
    		        // check wraps it to 0.
    		        intentFavorite.putExtra("page", page+1);
    		        PendingIntent pendingIntentFavorite = PendingIntent.getBroadcast(context, 0, intentFavorite, PendingIntent.FLAG_UPDATE_CURRENT);
        			updateViews.setOnClickPendingIntent(R.id.pageArea, pendingIntentFavorite);
					        
        	        // If buildUpdate has not run yet in this process, asyncTasks is null and no
        	        // download starts, although the text is still filled in.
        	        if(asyncTasks != null){
        	        		AsyncTask<String, Void, ArrayList<Train>> t = new DownloadStopTask(context, routeName, stopId, stopName,directionId).execute(url);
        	        	if(t != null) asyncTasks.add(t);
        	        }

        		}
        	} 
        	catch (JSONException e) {
        		Log.d("In stopWidget showFavorite", e.toString());
        	}
            
            // These run after the try block, so the rows are wired even when parsing failed. All
            // six share one intent carrying the current page.
            for(int i=0; i<ROUTE_MAX; i++){
				int timingID = context.getResources().getIdentifier("route"+i, "id", "com.appspot.nycsubwaytimes");
				
				Intent intentT = new Intent(context, DepartureStopWidget.class);
			    intentT.setAction("refresh");
			    intentT.putExtra("favoriteStr", favoriteStr);
			    intentT.putExtra("page", page);
			    // The six intents are identical, so they resolve to one PendingIntent;
			    // FLAG_UPDATE_CURRENT replaces its extras with the latest page.
			    PendingIntent pendingIntentT = PendingIntent.getBroadcast(context, 0, intentT, PendingIntent.FLAG_UPDATE_CURRENT);
		        updateViews.setOnClickPendingIntent(timingID, pendingIntentT);
            }
        }
        else updateViews.setTextViewText(R.id.route0, "Tab logo to add favorite.");
	}
    
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Every broadcast, including ones passed on to the base class, cancels the running
        // downloads first.
        if(asyncTasks != null){
			for(AsyncTask<String, Void, ArrayList<Train>> t : asyncTasks)
				t.cancel(true);
		}
        // Actions are matched with contains and tested in order: "header", "refresh", "page", then
        // resize; any other action falls through to the base class.
        if (action.contains("header")) {
            Log.d("status", "onReceive - header clicked");
            try {
                Intent i = new Intent(context, SGBusesTabWidgetActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            } 
            catch (Exception e1) {
            	Log.e("status", "App open fails: " + e1);
            }
        }
        else if(action.contains("refresh")){
	    	Log.d("onclick", "page is clicked");
	    	int page = intent.getIntExtra("page", 0);
			// The favorites are re-read from the database and the favoriteStr extra is ignored, so
			// the page index applies to the current list.
			String favoriteStr = loadFavoriteStr(context);
			
	    	RemoteViews updateViews;
	    	updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_departure_stop);
	    	
	    	showFavorite(context, updateViews, favoriteStr, page);
	    	AppWidgetManager manager = AppWidgetManager.getInstance(context);
	        ComponentName thisWidget=new ComponentName(context, DepartureStopWidget.class);
	        manager.updateAppWidget(thisWidget, updateViews);
        }
        else if(action.contains("page")) {
        	Log.d("onclick", "page is clicked");
			// The "page" intent carries the next page, already incremented by showFavorite.
			int page = intent.getIntExtra("page", 0);
			String favoriteStr = loadFavoriteStr(context);
			Log.d("favoriteStr", "favoriteStr"+favoriteStr);
	    	RemoteViews updateViews;
	    	updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_departure_stop);
	    	showFavorite(context, updateViews, favoriteStr, page);
	        AppWidgetManager manager = AppWidgetManager.getInstance(context);
	        ComponentName thisWidget=new ComponentName(context, DepartureStopWidget.class);
	        manager.updateAppWidget(thisWidget, updateViews);
        } 
        else if (action.contains("APPWIDGET_RESIZE")){
        	// A resize rebuilds the shared view through the service.
        	Intent i = new Intent(context, UpdateServiceStop.class);
            context.startService(i);
        }
        else super.onReceive(context, intent);
    }
}
