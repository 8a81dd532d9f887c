/*
 * Drives a home-screen widget that shows up to five favorite routes per page and reacts to taps on
 * its rows, header and page area. A full rebuild runs in UpdateService: it reads the favorites
 * JSON from DBAdapter and hands it to showFavorite, which blanks the rows, fills them and wires
 * every tap as a broadcast back to this provider. onReceive then redraws according to the tapped
 * intent's action, using the page and favorites carried in that intent's extras. The static
 * asyncTasks list is shared by both paths, and each path cancels its tasks before starting new
 * ones.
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

import org.json.JSONArray;
import org.json.JSONException;

public class DepartureWidget extends AppWidgetProvider {				
	final public static String PREFS_NAME = "SharedPreferences";
	final public static String PREF_USERID = "userId";
	final public static int ROUTE_MAX = 5;
	final public static int STOPNAMEMAX = 20;
    /**
     * Shared by UpdateService and onReceive. It stays null until buildUpdate first runs in this
     * process, and while it is null, neither showFavorite nor an arrival tap starts a task.
     */
    static ArrayList<AsyncTask<String, Void, Void>> asyncTasks;
    
	@Override		
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {				
	    // The widget ids are ignored: the service builds one layout and pushes it to every
	    // instance of this provider through the ComponentName.
	    Intent intent = new Intent(context,UpdateService.class);
	    context.startService(intent);
	}    
	
	public static class UpdateService extends Service {		
	    @Override		
	    public void onStart(Intent intent, int startId) {
	    	// The views are built first and then pushed to all instances of the provider in one
	    	// call.
	    	RemoteViews updateViews = buildUpdate(this);
        	ComponentName thisWidget = new ComponentName(this,DepartureWidget.class);	        	
	        AppWidgetManager manager = AppWidgetManager.getInstance(this);	                			
            manager.updateAppWidget(thisWidget,updateViews);
	    }
	    
	    public RemoteViews buildUpdate(Context context){
	    	// Old tasks are cancelled before the list is replaced, because once it is replaced
	    	// nothing holds them to cancel later.
	    	if (asyncTasks != null){
        		for (AsyncTask<String, Void, Void> task: asyncTasks){
        			task.cancel(true);
        		}
        	}
	    	// A fresh list collects the downloads of this build.
	    	asyncTasks = new ArrayList<AsyncTask<String, Void, Void>>();
	    	Log.d("In departure list update","buildUpdate");
	    	RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_departure);
        	// The adapter is closed as soon as the favorites string is read, before any views are
        	// filled.
        	DBAdapter db = new DBAdapter(UpdateService.this);
            db.open();
            
	    	// "header" will launch the app
			Intent intent = new Intent(context, DepartureWidget.class);
			intent.setAction("header");
			// Every broadcast here uses request code 0, so PendingIntents are told apart by
			// action. This header intent stays separate from the row and page intents, and
			// FLAG_UPDATE_CURRENT swaps in new extras for an earlier intent with the same action.
			PendingIntent pendingIntent1 = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        	updateViews.setOnClickPendingIntent(R.id.title, pendingIntent1);
        	updateViews.setOnClickPendingIntent(R.id.logo, pendingIntent1);
            
        	// Page 0 is shown first. showFavorite treats an empty string as having no favorites.
        	String favoriteStr = db.getAllFavoriteRouteJson();
        	db.close();
        	showFavorite(context, updateViews, favoriteStr, 0);   
        	return updateViews;
	    }
	    
	    @Override		
	    public IBinder onBind(Intent intent) {		
	        return null;		
	    } 
	}  

	 public static void showFavorite(Context context, RemoteViews updateViews, String favoriteStr, int page){
		 // All five rows are blanked first and given an intent with an empty action, so rows past
		 // the end of this page show nothing and their taps reach the base class.
		 for (int i = 0; i < ROUTE_MAX; i++ ){
	    		int routeID = context.getResources().getIdentifier("route"+i, "id", "com.appspot.nycsubwaytimes");
	    		int resArrivalID = context.getResources().getIdentifier("arrival"+i, "id", "com.appspot.nycsubwaytimes");
	    		updateViews.setTextViewText(routeID,"");
				updateViews.setTextViewText(resArrivalID,"                ");	
				int timingID = context.getResources().getIdentifier("arrival"+i, "id", "com.appspot.nycsubwaytimes");
				Intent intentF = new Intent(context, DepartureWidget.class);
				intentF.setAction("");
				PendingIntent pendingIntent1 = PendingIntent.getBroadcast(context, 0, intentF, PendingIntent.FLAG_UPDATE_CURRENT);
				updateViews.setOnClickPendingIntent(timingID, pendingIntent1);
				updateViews.setOnClickPendingIntent(routeID, pendingIntent1);
			}
		    // update favorite
		    if (!"".equals(favoriteStr)){    
		    	try {            	
		    		JSONArray favorites = new JSONArray(favoriteStr);
	            	String route;  
	            	String stopId;        			            
	            	String stopName;
	            	String direction;
	            	String directionId;
	            	// Page p starts at favorite p*5. With 7 favorites, page 1 shows indexes 5 and
	            	// 6. Page 2 would start at 10, which is at least 7, so it wraps to page 0.
	            	int start = page*ROUTE_MAX;
	            	if (start >= favorites.length()){
	            		start = 0;
	            		page = 0;
	            	}
	            	Log.d("start favorite", Integer.toString(start));
	            	Log.d("page favorite", Integer.toString(page));
	            	// j is the row on screen and start is the favorite's index; the loop stops
	            	// early when the array runs out.
	            	for (int j=0; j<ROUTE_MAX && start < favorites.length(); j++){    
	            		route = favorites.getJSONObject(start).getString("lineId");
	            		stopId = favorites.getJSONObject(start).getString("stopId");
	            		stopName = favorites.getJSONObject(start).getString("stopName");
	            		direction = favorites.getJSONObject(start).getString("direction");
	            		directionId = favorites.getJSONObject(start).getString("directionId");
	            		Intent intentF = new Intent(context, DepartureWidget.class);
						// The row number in the action gives each row its own PendingIntent
						// despite the shared request code, and onReceive resolves the view id from
						// this action.
						intentF.setAction("arrival"+j);
						intentF.putExtra("route", route);		
						intentF.putExtra("stopId", stopId);
						intentF.putExtra("stopName", stopName);
						intentF.putExtra("directionId", directionId);
						intentF.putExtra("direction", direction);								
						//build pending intent
						PendingIntent pendingIntent1 = PendingIntent.getBroadcast(context, 0, intentF, PendingIntent.FLAG_UPDATE_CURRENT);							

						int routeID = context.getResources().getIdentifier("route"+j, "id", "com.appspot.nycsubwaytimes");	        									 
						// The whole direction is cut to 11 characters only when its first word is
						// longer than that. For example, "Manhattanbound Local" has a 14-character
						// first word and becomes "Manhattanbo".
						if (direction.split(" ")[0].length() > 11 ){
							direction = direction.substring(0, 11);
						}
						updateViews.setTextViewText(routeID, route+" "+direction);
						updateViews.setOnClickPendingIntent(routeID, pendingIntent1);
						
						int timingID = context.getResources().getIdentifier("arrival"+j, "id", "com.appspot.nycsubwaytimes");
						updateViews.setTextViewText(timingID, stopName);
						// The list is null only when no build has created it in this process; the
						// row then keeps showing just the stop name.
						if (asyncTasks != null){
							AsyncTask<String, Void, Void> t = new DownloadTimingTask(timingID, context, route, stopId, directionId,  direction).execute();
							if (t != null) asyncTasks.add(t);
						}
						start = start + 1;	        											            			
	            	}	            	
	        	} catch (JSONException e) {	        		
	        		Log.d("In listWidget showFavorite", e.toString());	
	        	} 
		    	// This runs after the row loop, so each arrival view ends up firing refresh while
		    	// the route view keeps its row intent. All five rows share one PendingIntent
		    	// because the action is the same.
		    	for (int k=0; k < ROUTE_MAX; k++){
		    		int timingID = context.getResources().getIdentifier("arrival"+k, "id", "com.appspot.nycsubwaytimes");
		    		Intent intentT = new Intent(context, DepartureWidget.class);
		    		intentT.setAction("refresh");
		    		intentT.putExtra("favoriteStr", favoriteStr);
		    		intentT.putExtra("page", page);
		    		PendingIntent pendingIntentT = PendingIntent.getBroadcast(context, 0, intentT, PendingIntent.FLAG_UPDATE_CURRENT);
		        	// update	        		       	
		        	updateViews.setOnClickPendingIntent(timingID, pendingIntentT);
		    	}
			} else {
				updateViews.setTextViewText(R.id.route0, "Tab logo to add favorite.");
			}
		    
		    // for page button
			Intent intentFavorite = new Intent(context, DepartureWidget.class);
			intentFavorite.setAction("page");
			intentFavorite.putExtra("favoriteStr", favoriteStr);
			// The next page is stored without a bound; showFavorite wraps it to 0 once it passes
			// the end of the list.
			intentFavorite.putExtra("page", page + 1);
			PendingIntent pendingIntentFavorite = PendingIntent.getBroadcast(context, 0, intentFavorite, PendingIntent.FLAG_UPDATE_CURRENT);
			updateViews.setOnClickPendingIntent(R.id.pageArea, pendingIntentFavorite);		
			
	 }
	 
	@Override
	public void onReceive(Context context, Intent intent){			 
        String action = intent.getAction();	        
        RemoteViews updateViews;
        // Every broadcast, whatever its action, cancels the running tasks first. The cancelled
        // tasks stay in the list, and new ones are appended after them.
        if (asyncTasks != null){
    		for (AsyncTask<String, Void, Void> task: asyncTasks){
    			task.cancel(true);
    		}
    	}
        AppWidgetManager manager;
        ComponentName thisWidget;  
        // Actions are tested with contains in this order, so the first matching word decides. The
        // row actions arrival0 to arrival4 land here.
        if (action.contains("arrival")){
        	String route = intent.getStringExtra("route");
        	String stopId = intent.getStringExtra("stopId");
        	String stopName = intent.getStringExtra("stopName");
        	String directionId = intent.getStringExtra("directionId");
        	String direction = intent.getStringExtra("direction");
        	Log.d("status","onReceive - update arrival");
        	Log.d("route",route);
        	Log.d("stopId",stopId);
        	updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_departure);
        	// The action doubles as the view name, so arrival2 resolves to the arrival2 view.
        	int timingID = context.getResources().getIdentifier(action, "id", "com.appspot.nycsubwaytimes"); 
        	updateViews.setTextViewText(timingID, stopName);
        	//update  
			manager = AppWidgetManager.getInstance(context);
			thisWidget = new ComponentName(context, DepartureWidget.class);
	        // The stop name is pushed now so the row shows something while its timing downloads; a
	        // partial update leaves the other rows and their taps as they are.
	        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget),updateViews);      	
            if (asyncTasks != null){
				AsyncTask<String, Void, Void> t = new DownloadTimingTask(timingID, context, route, stopId, directionId, direction).execute();
				if (t != null) asyncTasks.add(t);
			}
        } else if (action.contains("header")){ 
        	Log.d("status","onReceive - header clicked"); 
        	try{
        		Intent i = new Intent(context,SGBusesTabWidgetActivity.class);
    			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
    			context.startActivity(i);
        	} catch(Exception e){
	    		Log.e("status","App open fails: "+e);
	    	}
        } else if (action.contains("refresh")){ 
        	// The page and the favorites come from the tapped intent's extras, not the database.
        	// Refresh therefore redraws the list that was current when that intent was last set.
        	int page = intent.getIntExtra("page", 0); 
        	String favoriteStr = intent.getStringExtra("favoriteStr"); 
        	updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_departure);
        	showFavorite(context, updateViews, favoriteStr, page);
        	//update  
			manager = AppWidgetManager.getInstance(context);
			thisWidget = new ComponentName(context, DepartureWidget.class);
	        manager.updateAppWidget(thisWidget,updateViews);
        } else if (action.contains("page")){
        	Log.d("onclick","page is clicked"); 
        	// The stored page is already one ahead of the page shown, so redrawing with it
        	// advances the widget.
        	int page = intent.getIntExtra("page", 0); 
        	String favoriteStr = intent.getStringExtra("favoriteStr"); 
        	Log.d("favoriteStr","favoriteStr"+ favoriteStr); 
        	updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_departure);
        	showFavorite(context, updateViews, favoriteStr, page);
        	//update  
			manager = AppWidgetManager.getInstance(context);
			thisWidget = new ComponentName(context, DepartureWidget.class);
	        manager.updateAppWidget(thisWidget,updateViews);
		} else if (action.toUpperCase().contains("SIZE")) { 		
			Intent ii = new Intent(context,UpdateService.class);		
			context.startService(ii); 
		} else {		
			// All other actions go to AppWidgetProvider, including the standard update broadcast,
			// which reaches onUpdate, and the empty row action.
			super.onReceive(context, intent); 
		}		
    }	



}
