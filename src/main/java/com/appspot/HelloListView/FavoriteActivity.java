/*
 * Shows the saved favorites from DBAdapter as a list whose departure timings refresh every 30
 * seconds. Through the shared title button, the user can switch into a drag-and-drop mode that
 * reorders them. onResume fetches the favorites cursor and starts a Timer whose GetFavorite task
 * rebuilds the list on the UI thread. Entering edit mode cancels that timer; leaving it restarts
 * the timer and sends new start commands to any widget update services already running. The
 * database is opened in onCreate and closed in onDestroy, while each cursor and timer lasts only
 * from onResume to onPause.
 */
package com.appspot.HelloListView;

import android.app.ActivityManager;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.appspot.nycsubwaytimes.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FavoriteActivity extends ListActivity {
	@Override 
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState); 
        Log.d("FavoriteActivity", "onCreate");

    	// The database stays open across pause and resume; each onResume only takes a fresh cursor
    	// from it.
    	db.open();
	}
	
    public void onResume() {
    	super.onResume();
        // A new cursor is needed on every resume because onPause closes the previous one.
        cursor = db.getAllFavorite();
        Log.d("FavoriteActivity", "onResume");
        // A resume always shows live timings, even when the pause came in edit mode.
        edit = false;
        // A new Timer is made each time because a cancelled Timer cannot schedule again. Delay 0
        // makes the first refresh happen at once, then GetFavorite fires every 30000 ms.
        timer = new Timer();
		timer.schedule(new GetFavorite(), 0, 30000);
		Log.d("FavoriteActivity", "timer starts");
		
		// button is one shared view, so its text, visibility and listener are reset on every
		// resume.
		button.setText("Edit");
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click flips the mode: Edit to Done stops the refresh and shows the reorder
				// list, and Done to Edit restarts the refresh and the widget services.
				edit = !edit;
				if(edit) {
					button.setText("Done");
					if(timer !=null) {
						// Stopping the timer keeps displayFavorite from replacing the edit layout
						// while rows are being dragged.
						timer.cancel();
						Log.d("FavoriteActivity", "timer cancels");
					}
					editFavorite();
				}
				else {
					button.setText("Edit");
					timer = new Timer();
					timer.schedule(new GetFavorite(), 0, 30000);
					Log.d("FavoriteActivity", "timer starts");
					
					// restart the running widget update services
			        ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
			        List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(Integer.MAX_VALUE);
			        // Integer.MAX_VALUE asks for every running service, and only the three widget
			        // update services found running get a new start command, so a widget service
			        // that is not running stays stopped.
			        for (ActivityManager.RunningServiceInfo info : serviceList) {
			            if (DepartureWidget.UpdateService.class.getName()
			                    .equals(info.service.getClassName())) {
			                startService(new Intent(FavoriteActivity.this, DepartureWidget.UpdateService.class));
			            }
			            if (DepartureStopWidget.UpdateServiceStop.class.getName()
			                    .equals(info.service.getClassName())) {
			                startService(new Intent(FavoriteActivity.this, DepartureStopWidget.UpdateServiceStop.class));
			            }
			            if (DepartureSingleWidget.UpdateServiceSingle.class.getName()
			                    .equals(info.service.getClassName())) {
			                startService(new Intent(FavoriteActivity.this, DepartureSingleWidget.UpdateServiceSingle.class));
			            }
			        }
				}
			}	
		});
	}
    
    public void onRestart() {
        super.onRestart();
        Log.d("FavoriteActivity", "onRestart");
        }
    
    public void displayFavorite() {
        Log.d("FavoriteActivity", "displayFavorite()");
        setContentView(R.layout.list_view);
        
        // requery reloads the rows so a new order or changed favorites show up; the same cursor
        // and adapter are then handed to every download task.
        cursor.requery();
        adapter = new AdapterFavorite(this, R.layout.list_item_favorite, cursor, 
        new String[] { "lineId", "stopName"}, 
           new int[] { R.id.favoriteLine0, R.id.favoriteLine1} );

       	setListAdapter(adapter);
	        
		// One DownloadTimingTask starts per row, given its row index i; columns 1, 2, 4 and 7 are
		// read as line, stop id, stop name and end stop id. With N favorites, every tick starts N
		// downloads.
		for(int i=0; i<cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			String line = cursor.getString(1);
			String stopId = cursor.getString(2);
			String stop = cursor.getString(4);
			String endStopId = cursor.getString(7);
			Log.d("FavoriteActivity", "downloadtiming: " + line + "," + stopId + "," + endStopId);
			new DownloadTimingTask(db, cursor, adapter, i, line,  stopId, endStopId, stop).execute();
		}
    }
    
	public void editFavorite() {
		setContentView(R.layout.edit_list_view);
       	// The list view in edit_list_view must be a TouchInterceptor, or the cast below throws
       	// ClassCastException.
       	mTrackList = getListView(); 

       	adapter = new AdapterEdit(
    	        this,
    	        R.layout.edit_list_item,
    	        cursor,
    	        new String[] { "lineId", "stopName" }, 
    	        new int[] { R.id.route, R.id.timing });
    	((TouchInterceptor) mTrackList).setDropListener(mDropListener);
       	setListAdapter(adapter);
   	}
	
	protected void onPause() {
		super.onPause();
		Log.d("FavoriteActivity", "onPause");
        if(cursor !=null) {
        	// After this close, the cursor must be fetched again in onResume before
        	// displayFavorite or the drop listener uses it.
        	cursor.close();
        }
        
        if(timer !=null) {
			timer.cancel();
			Log.d("FavoriteActivity", "timer cancels");
        }
	}
	
	@Override 
	public void onBackPressed() { 
		Log.i("HA", "Finishing"); 
		// In edit mode, Back leaves edit mode and resumes refreshing, just as pressing Done does.
		if(edit) {
		    edit = false;
		    button.setText("Edit");
		    timer = new Timer();
		    timer.schedule(new GetFavorite(), 0, 30000);
		    Log.d("FavoriteActivity", "timer starts");
		    // restart the running widget update services
		    ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		    List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(Integer.MAX_VALUE);
		    for (ActivityManager.RunningServiceInfo info : serviceList) {
		        if (DepartureWidget.UpdateService.class.getName()
		                .equals(info.service.getClassName())) {
		            startService(new Intent(FavoriteActivity.this, DepartureWidget.UpdateService.class));
		        }
		        if (DepartureStopWidget.UpdateServiceStop.class.getName()
		                .equals(info.service.getClassName())) {
		            startService(new Intent(FavoriteActivity.this, DepartureStopWidget.UpdateServiceStop.class));
		        }
		        if (DepartureSingleWidget.UpdateServiceSingle.class.getName()
		                .equals(info.service.getClassName())) {
		            startService(new Intent(FavoriteActivity.this, DepartureSingleWidget.UpdateServiceSingle.class));
		        }
		    }
		}
		else {
		    // Outside edit mode, Back opens the home screen instead of calling super, so this
		    // activity goes to the background rather than finishing.
		    Intent intent = new Intent(Intent.ACTION_MAIN);
		    intent.addCategory(Intent.CATEGORY_HOME);
		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    startActivity(intent);
		}
	} 
	
	protected void onDestroy() {
		super.onDestroy();
		Log.d("FavoriteActivity", "onDestroy");
		if(db != null) {
    		db.close();
    	}
	}

	// -----------------------------------------------------------
	// Internal Elements
	DBAdapter db = new DBAdapter(this);
	Cursor cursor;
	SimpleCursorAdapter adapter;
	/**
	 * True while the reorder list is shown and the refresh timer is cancelled.
	 */
	boolean edit = false;
	Timer timer;
	/**
	 * Read from SGBusesTabWidgetActivity's static field when this object is constructed, so that
	 * field must be set before the activity is created.
	 */
	Button button = SGBusesTabWidgetActivity.button;
	private ListView mTrackList;

	// Reorders the favorites after a drag & drop,
	// used by TouchInterceptor
	private TouchInterceptor.DropListener mDropListener = 
		new TouchInterceptor.DropListener() {
			// Moves row from to row to and renumbers the rows between them. For example, from=1
			// and to=3 gives row 1 the column-6 value of row 3, then rows 2 and 3 get 1 and 2,
			// each shifting up one place. When from equals to, nothing is written.
			public void drop(int from, int to) {
				Log.d("FavoriteActivity Touch", "onDrop");
				if (from < to) {
					cursor.moveToPosition(to);
					int pos = cursor.getInt(6);
					cursor.moveToPosition(from);
					db.reorderFavorite(cursor.getInt(0), pos);
					for (int i=from + 1; i<=to; i++) {
						cursor.moveToPosition(i);
						db.reorderFavorite(cursor.getInt(0), i-1);
					}
				} else if (from > to) {
					cursor.moveToPosition(to);
					int pos = cursor.getInt(6);
					cursor.moveToPosition(from);
					db.reorderFavorite(cursor.getInt(0), pos);
					for (int i=from - 1; i>=to; i--) {
						cursor.moveToPosition(i);
						db.reorderFavorite(cursor.getInt(0), i+1);
					}
				}
				// All writes above use the old row order, so the requery must come after them and
				// before the adapter redraws.
				cursor.requery();
				adapter.notifyDataSetChanged();
			}
		};

	/**
	 * run is called on the Timer's own thread, so displayFavorite, which changes views, is posted
	 * to the UI thread.
	 */
	class GetFavorite extends TimerTask {   
	    public void run() {       
	        runOnUiThread(new Runnable() {
	            public void run() {
	            	displayFavorite();
	            }
	        });
	    }  
	} 
}
