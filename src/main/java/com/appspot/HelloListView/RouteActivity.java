/*
 * Shows the stops of one route from a given stop onward. onCreate reads the route, stop,
 * direction, vehicle and agency extras from the launching Intent, builds a NextBus routeConfig
 * request and starts DownloadStopListTask. On a worker thread the task downloads the XML, indexes
 * every stop of the route by its tag, then walks the stop tags listed under the requested
 * direction, starting at the current stop, to fill the shared stops field. onPostExecute runs on
 * the UI thread, turns that list into rows and opens StopActivity for a tapped stop.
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
import android.widget.Toast;

import com.appspot.nycsubwaytimes.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Route parameters belong to each screen, so a second RouteActivity leaves the first one's alone.
 */
public class RouteActivity extends TitleListActivity {
	ArrayList<Stop> stops;
	private String route, stopId, direction, directionId, vehicleNumber, stopName, agency;

	@Override
    protected void onPause(){
    	super.onPause();
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        route = getIntent().getStringExtra("route");
        stopId = getIntent().getStringExtra("stopId");
        stopName = getIntent().getStringExtra("stopName");
        direction = getIntent().getStringExtra("direction");
        directionId = getIntent().getStringExtra("directionId");
        vehicleNumber = getIntent().getStringExtra("vehicleNumber");
        agency = getIntent().getStringExtra("agency");
        String url = "http://webservices.nextbus.com/service/publicXMLFeed?command=routeConfig&a="+agency+"&r="+route+"&terse&verbose";
        
        setContentView(R.layout.route);
        
        title.setText("Route " + route + " (" + vehicleNumber + ")");
        button.setText("Favorite");
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View arg0) {
			    	DBAdapter db = new DBAdapter(getApplicationContext());
			        db.open();

					Toast.makeText(getApplicationContext(), "Route " + route + " at " + stopName + " added to favorite!", Toast.LENGTH_SHORT).show();
					
					db.close();
			}
        });

        // Retrieve the stops of the route
		new DownloadStopListTask().execute(url);
    }

    // Retrieve the stops of the route following the given stop
    class DownloadStopListTask extends AsyncTask<String, Void, Void> {
    	protected Void doInBackground(String... urls) {
    		try {
    			downloadUrl(urls[0]);
    		}catch(Exception e) {
    			Log.e("error at doInBackground in routeActivity", e.toString());
    		}
    		return null;
    	}
    	private void downloadUrl(String myurl) throws IOException {
    		Log.d("DownloadStopListTask", "In downloadUrl");
    		// A fresh list is assigned before anything here can throw, so onPostExecute still
    		// finds a list, empty on failure, when the request or parsing fails.
    		stops = new ArrayList<Stop>();
    		String str="";
    		DefaultHttpClient httpclient = new DefaultHttpClient();
    		HttpGet httpget = new HttpGet(myurl);
    		try {
    			HttpResponse response;
    			response = httpclient.execute(httpget);
    			InputStream inputStream = response.getEntity().getContent();
    			BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));

    			String line=null;
                // Lines are joined with no separator, so the whole response becomes one string for
                // the split-based parsing below.
                while ((line = r.readLine()) != null) {
                    str += line;
                }

            	Log.d("DownloadStopListTask","str: "+str);
              
    			
            	Log.d("stopId directionId url", stopId+" "+directionId+" "+myurl);
            	if(!str.contains("</direction>")) {
            		Log.d("no direction id found", directionId);
            	}

        		Map <String,Stop> stopDict = new HashMap <String,Stop>();

            	// Everything before the first direction element holds the route's stop
            	// definitions. Splitting that on <stop leaves the header text at index 0, which
            	// the loop skips, and one fragment per stop after it.
            	String[] stopArray = str.split("<direction")[0].split("<stop");
            	for(int i = 0 ; i< stopArray.length; i++) {
            		if(i==0) {
            			continue;
            		}
                    // Each attribute is read by splitting on its opening name=" and keeping the
                    // text up to the next quote. For example, the fragment tag="12" title="A &amp;
                    // B" lat="40.7" lon="-73.9"/> yields stopId 12 and name A & B. A missing
                    // attribute throws an index exception, which the catch below logs, leaving
                    // stops empty. The local stopId shadows the field.
                    String stopId = stopArray[i].split("tag=\"")[1];
                    stopId = stopId.split("\"")[0];
                    String stopName = stopArray[i].split("title=\"")[1];
                    stopName = stopName.split("\"")[0];
                    stopName = stopName.replace("&amp;", "&");
                    String latitude = stopArray[i].split("lat=\"")[1];
                    latitude = latitude.split("\"")[0];
                    String longitude = stopArray[i].split("lon=\"")[1];
                    longitude = longitude.split("\"")[0];
                    Stop stop = new Stop();
                    stop.stopId = stopId;
                    stop.stopName = stopName;
                    stop.longitude = longitude;
                    stop.latitude = latitude;
                    stop.agency  = agency;
                    stopDict.put(stopId, stop);
            	}
            	// Take the relevant part of returned xml, from the current stop's whole tag on
            	String subsequentStr = str.split(directionId)[1].split("</direction>")[0].split("tag=\"" + stopId + "\"")[1];
            	// Putting the current tag back makes the first fragment start with it, so the
            	// current stop comes first. Example: the direction text <stop tag="A"/><stop
            	// tag="B"/><stop tag="C"/> with stopId B leaves /><stop tag="C"/>. That becomes
            	// tag="B"/><stop tag="C"/>, which splits into fragments for B, then C.
            	stopArray = ("tag=\""+stopId + "\"" + subsequentStr).split("<stop");
            	for(int i = 0 ; i< stopArray.length; i++) {
                    String stopId = stopArray[i].split("tag=\"")[1];
                    stopId = stopId.split("\"")[0];
                    Stop stop = stopDict.get(stopId);
                    stops.add(stop);
            	}
            	
             	
    		} catch (Exception e) {	
    			Log.e("task error at RouteActivity download", e.toString());
    		} finally {
    			httpclient.getConnectionManager().shutdown();
    		}
    	}
    	/**
    	 * Runs on the UI thread after doInBackground. An empty stops list leaves the list view
    	 * without an adapter.
    	 */
    	protected void onPostExecute(Void nothing) {    		
    		if(stops.size()==0) {  
    		} else{
    			int stopCnt = stops.size();
    			ArrayList <String> formatArray = new ArrayList<String>();
    			for(int i = 0; i < stopCnt; i++){
    				// Rows are built in list order, which lets the click listener map position i
    				// straight back to stops.get(i).
    				formatArray.add(stops.get(i).stopId + " " + stops.get(i).stopName);
    			}
    	        setListAdapter(new ArrayAdapter<String>(RouteActivity.this, R.layout.list_item, formatArray));           
				ListView lv = getListView();
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> a, View v, int i, long id) {
						Intent myIntent = new Intent(getApplicationContext(), StopActivity.class);		
						myIntent.putExtra("stop",stops.get(i));
						myIntent.putExtra("agency", stops.get(i).agency);
						RouteActivity.this.startActivity(myIntent);						
					}
				});	        
    			}
    		}
    }
}
