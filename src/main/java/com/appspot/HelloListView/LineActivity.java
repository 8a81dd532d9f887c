/*
 * Shows the stops of one line, taken from the application-wide line dictionary, together with a
 * status button and one image button per line that opens this same screen for that line.
 * DownloadLine is a separate path: it fetches an HTML page on a worker thread, scrapes stop
 * entries into the stops field, then replaces the list with their names, where a tap opens
 * StopActivity.
 */
package com.appspot.HelloListView;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import com.appspot.nycsubwaytimes.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class LineActivity extends TitleListActivity {
	String url;
	ArrayList<Stop> stops;
	ArrayAdapter<Stop> adapter;
	Line line;
	Common common;
	Map<String, ArrayList<Stop>> lineDict;
	
	@Override 
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState); 
        // The Line arrives serialized under "line"; lineDict maps each line id to its stops, and
        // this line's list is looked up by its id.
        line = (Line) getIntent().getSerializableExtra("line");
		common = (Common)getApplication();
		lineDict = common.getLineDict(); 
        setContentView(R.layout.line);
		title.setText("Line "+ line.lineId);
		stops = lineDict.get(line.lineId);
       	adapter = new AdapterLine(this, R.layout.list_item_line, stops);
       	setListAdapter(adapter);
 		// The shared title button shows the line's status text and opens StatusActivity for this
 		// line.
 		button.setText(line.lineStatus);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
		        Intent intent = new Intent(LineActivity.this, StatusActivity.class);
		        intent.putExtra("line", line);
				startActivity(intent);
			}	 
		});
		
		// Each dictionary key needs a view with id "line" plus the lowercased key, so key "A"
		// needs "linea"; if the layout has no such view, findViewById gives null and the next call
		// throws.
		for(String key: lineDict.keySet()) {
	        // This Line carries only lineId; it is final so the click listener can capture it, and
	        // it shadows the line field.
	        final Line line = new Line();
			line.lineId = key;
	        int id = getResources().getIdentifier("line" + key.toLowerCase(), "id","com.appspot.nycsubwaytimes"); 
	        ImageButton button = (ImageButton) findViewById(id); 
	        button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			        Intent intent = new Intent(LineActivity.this, LineActivity.class);
			        intent.putExtra("line", line);
			        startActivity(intent);
				}	 
	        });
		}
	}
	
	class DownloadLine extends AsyncTask<String, Void, Void> {   
        @Override
	    protected void onPostExecute(Void nothing) {
	    	
        	// An empty result leaves the adapter set in onCreate in place.
        	if(stops.size()!=0) {
        		ArrayList<String> items = new ArrayList<String>(); 
    	    	for(Stop s: stops) {
    	    		items.add(s.stopName);
    	    	}
    			// display stops
    	    	setListAdapter(new ArrayAdapter<String>(LineActivity.this, R.layout.list_item, items));
    	    	ListView lv = getListView();
    	        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    	          	@Override
    				public void onItemClick(AdapterView<?> parent, View view,
    						int position, long id) {
    			        Intent intent = new Intent(getApplicationContext(), StopActivity.class);
    		       	intent.putExtra("stop", stops.get(position));
    					startActivity(intent);
    				}
                });
    	    	Log.d("In onPostExecute items",stops.toString());
        	}
	    }
        
	    protected Void doInBackground(String... urls) {
	    	try {
				// Failures are logged and swallowed, so onPostExecute still runs with whatever
				// stops holds.
				downloadUrl(urls[0]);
			} catch (Exception e) {
				Log.e("error at doInBackground",e.toString());
			}
        	return null;
	    }
	    
		private void downloadUrl(String urlString) throws IOException {
			// construct stops
			Log.d("DownloadLine", urlString);
			// stops is replaced before the request, so the previous list is dropped even if the
			// download fails.
			stops = new ArrayList<Stop>();
			String str = "";
	    	DefaultHttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(urlString);
			request.setHeader("Cache-Control", "no-cache");
	    	try {
	    		// send the request.get the response.
	    		HttpResponse response = client.execute(request);
	    		InputStream is = response.getEntity().getContent();
	    		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    		String line=null;
	    		// readLine drops line breaks, so the whole body ends up as one string.
	    		while ((line=reader.readLine())!=null) { 
	    			str = str + line;
	    		}
		    	Log.d("DownloadLine","str: " + str);
	    		if (str.contains("StationDetails")) {
			    	// Splitting on "<a name=" gives one chunk per anchor, and only chunks
			    	// mentioning StationDetails become stops. A chunk holding "station=101&x ...
			    	// value='Main St'" gives stopId "101" and stopName "Main St".
			    	String stopString[] = str.split("<a name=");
			    	for(String s: stopString) {
	    				if (s.contains("StationDetails")) {
    						// A chunk lacking "station=" or "value='" throws
    						// ArrayIndexOutOfBoundsException, caught below, which stops parsing
    						// but keeps the stops already added.
    						String stopId = s.split("station=")[1];
    						stopId = stopId.split("&")[0];
    						String stopName = s.split("value='")[1];
    						stopName = stopName.split("'")[0];
    						Stop stop = new Stop();
    						stop.stopId = stopId;
    						stop.stopName = stopName;
    						// LineActivity.this.line reaches the field because the local string
    						// named line shadows it.
    						stop.lineId = LineActivity.this.line.lineId;
    						stops.add(stop);
	    				}
			    	}
	    		}
	    	}
	    	catch (Exception e) {
	    		Log.e("task error DownloadLine", e.toString());
	    	}
		}
	}

}
