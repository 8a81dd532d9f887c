/*
 * Lists the stops of a bus route in both of its directions using the TfL countdown search service.
 * onCreate requests the route and starts DownloadStopListTask. On a worker thread, the task parses
 * the JSON reply into one Direction per entry of the first route result. onPostExecute builds a
 * text row list for each of the first two directions, shows the first, and wires a button that
 * swaps between them. The static directionToggle records which list is showing and picks the
 * direction whose stop a tapped row opens in StopActivity.
 */
package com.appspot.HelloListView;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.appspot.nycsubwaytimes.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class RouteAllActivity extends TitleListActivity {
	/**
	 * Both static fields are shared by every instance of this activity, so opening the screen
	 * again overwrites the route and toggle that an earlier one sees.
	 */
	private static String route;
	private static int directionToggle;
	ArrayList <String> formatArray1, formatArray2;
  
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        route = getIntent().getStringExtra("route");
        String url = "http://countdown.tfl.gov.uk/search?searchTerm="+route;
        
        setContentView(R.layout.route);
        
        title.setText("Route " + route);

		new DownloadStopListTask().execute(url);
    }
    
    /**
     * Holds the stops of one direction in the order the feed lists them.
     */
    class Direction {
    	ArrayList <Stop> stopArray;
    }
    
    class DownloadStopListTask extends AsyncTask<String, Void, ArrayList <Direction>> {
    	protected ArrayList <Direction> doInBackground(String... urls) {
        	ArrayList <Direction> directions = null;
    		try {
    			directions = downloadUrl(urls[0]);
    		}catch(Exception e) {
    			Log.e("error at doInBackground in routeActivity", e.toString());
    		}
    		return directions;
    	}
    	/**
    	 * Failures inside the try are logged, and the directions completed so far are returned.
    	 * For example, if the second direction lacks segments, the result holds just the first
    	 * one.
    	 */
    	private ArrayList <Direction> downloadUrl(String myurl) throws IOException {
    		Log.d("DownloadStopListTask", "In downloadUrl");
    		ArrayList <Direction> directions = new ArrayList<Direction>();
    		String str="";
    		DefaultHttpClient httpclient = new DefaultHttpClient();
    		HttpGet httpget = new HttpGet(myurl);
    		try {
    			HttpResponse response;
    			response = httpclient.execute(httpget);
    			InputStream inputStream = response.getEntity().getContent();
    			BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));

    			String line=null;
                while ((line = r.readLine()) != null) {
                    str += line;
                }

            	Log.d("DownloadStopListTask","str: "+str);
              
            	JSONObject json = new JSONObject(str);
            	// Only the first route result is used, and each direction's stops come from its
            	// first segment only.
            	JSONArray segmentArray = json.getJSONObject("results").getJSONArray("routeResults").getJSONObject(0).getJSONArray("directions");
            	for(int i = 0; i<segmentArray.length();i++) {
            		Direction direction = new Direction();
            		direction.stopArray = new ArrayList <Stop>();
            		
            		JSONArray stopArray = segmentArray.getJSONObject(i).getJSONArray("segments").getJSONObject(0).getJSONArray("markers");
            		for( int j = 0; j <stopArray.length();j++) {
            			String id = stopArray.getJSONObject(j).getString("id");
            			String name = stopArray.getJSONObject(j).getString("name");
            			String indicator = stopArray.getJSONObject(j).getString("stopIndicator");
            			JSONArray routeArray = stopArray.getJSONObject(j).getJSONArray("routes");
            			// Route names are joined with a comma and space, and the regex , $ removes
            			// the trailing separator. Names N1 and 25 build N1, 25, followed by a
            			// space and end as N1, 25. An empty routes array leaves an empty string.
            			String routes = "";
            			for(int k = 0; k<routeArray.length();k++) {
            				routes += routeArray.getJSONObject(k).getString("name") + ", ";
            			}
            			routes = routes.replaceAll(", $", "");
 
            			// These Stops get id, name, indicator and routes. Agency and coordinates
            			// are not set here.
            			Stop stop = new Stop();
            			stop.stopId = id;
            			stop.stopName = name;
            			stop.stopIndicator = indicator;
            			stop.routes = routes;
            			direction.stopArray.add(stop);
            		}
            		directions.add(direction);
            	}
    		} catch (Exception e) {	
    			Log.e("task error", e.toString());
    		} finally {
    			httpclient.getConnectionManager().shutdown();
    		}
    		return directions;
    	}
    	protected void onPostExecute(final ArrayList <Direction> directions) {    	
    		if(directions.size()==0) {  
    		} else{
    			int stopCnt;
    			formatArray1 = new ArrayList<String>();
    			formatArray2 = new ArrayList<String>();
        		// Rows read as stopId name (indicator) routes and are built in stop order, so row
        		// i maps to stopArray.get(i) of the same direction.
        		stopCnt = directions.get(0).stopArray.size();
    			for(int i = 0; i < stopCnt; i++){
    				formatArray1.add(directions.get(0).stopArray.get(i).stopId + " " + directions.get(0).stopArray.get(i).stopName 
    						+ " (" +directions.get(0).stopArray.get(i).stopIndicator +") "
    						+directions.get(0).stopArray.get(i).routes);
    			}
    	        setListAdapter(new ArrayAdapter<String>(RouteAllActivity.this, R.layout.list_item, formatArray1));
    	        
       			// A route with only one direction leaves the second list empty.
       			stopCnt = directions.size() > 1 ? directions.get(1).stopArray.size() : 0;
    			for(int i = 0; i < stopCnt; i++){
    				formatArray2.add(directions.get(1).stopArray.get(i).stopId + " " + directions.get(1).stopArray.get(i).stopName 
    						+ " (" +directions.get(1).stopArray.get(i).stopIndicator +") "
    						+directions.get(1).stopArray.get(i).routes);
    			}

    			ListView lv = getListView();
    			// Until the button is first pressed, taps resolve against direction 0, which
    			// matches the first list shown.
    			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    				public void onItemClick(AdapterView<?> a, View v, int i, long id) {
    					Intent myIntent = new Intent(getApplicationContext(), StopActivity.class);
    					myIntent.putExtra("stop",directions.get(0).stopArray.get(i));
    					RouteAllActivity.this.startActivity(myIntent);
    				}
    			});
        		
    			button.setText("Direction");
    			button.setVisibility(View.VISIBLE);
    			// The value is reset to 1 because the static field may still hold 2 from an
    			// earlier screen. It must match formatArray1 being the list shown.
    			directionToggle = 1;
	    			// Switch the list between the two directions of the route
	    			button.setOnClickListener(new View.OnClickListener() {	
	    				@Override
	    				public void onClick(View v) {
	    					// Each press flips the value between 1 and 2, shows the matching list,
	    					// then replaces the row listener.
	    					if (directionToggle == 1){
	    						directionToggle = 2;
	            				setListAdapter(new ArrayAdapter<String>(RouteAllActivity.this, R.layout.list_item, formatArray2));
	    					} else {
	    						directionToggle = 1;
	            				setListAdapter(new ArrayAdapter<String>(RouteAllActivity.this, R.layout.list_item, formatArray1));
	    					}
	    					ListView lv = getListView();
	    					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    					public void onItemClick(AdapterView<?> a, View v, int i, long id) {
	    							Intent myIntent = new Intent(getApplicationContext(), StopActivity.class);		
	    							// The listener reads directionToggle at tap time, so
	    							// directionToggle-1 picks index 0 or 1 for whichever list is
	    							// showing. REORDER_TO_FRONT brings an existing StopActivity in
	    							// the task forward instead of stacking a new one.
	    							myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    							myIntent.putExtra("stop",directions.get(directionToggle-1).stopArray.get(i));
	    							RouteAllActivity.this.startActivity(myIntent);						
	    						}
	    					});	    					
	    				}
	    			});
    			}
    		}
    }
}
