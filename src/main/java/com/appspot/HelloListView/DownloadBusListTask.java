/*
 * Looks up the routes and position of one stop in a shared list and writes them back into that
 * stop. In the background, the task searches for the stop's id, takes the first match's longitude,
 * latitude and route short names, and removes duplicate names through a set. On the UI thread,
 * onPostExecute stores the results into stopsAll at index i and tells the adapter to refresh.
 */
package com.appspot.HelloListView;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

class DownloadBusListTask extends AsyncTask<String, Void, String> {
	ArrayList<Stop> stopsAll;
	AdapterNearby adapter;	
	/**
	 * The index in stopsAll of the stop this task reads and later fills.
	 */
	private int i;
	private String latitude;
	private String longitude;
	
	public DownloadBusListTask(AdapterNearby adapter, int i, ArrayList<Stop> stopsAll){
		this.adapter = adapter;			
		this.i = i;
		this.stopsAll = stopsAll;	
	}

	// onPostExecute displays the results of the AsyncTask.
	@Override
	protected void onPostExecute(String busStr) { 
		// An index no longer in the list, or a null adapter, is caught and logged. When the fetch
		// fails, the coordinates stored are the still-null fields and routes is an empty string.
		try {
			stopsAll.get(i).latitude = latitude;
			stopsAll.get(i).longitude = longitude;
			stopsAll.get(i).routes = busStr;			
			adapter.notifyDataSetChanged();	
			
		} catch (Exception e) {
			Log.e("downloadBusListTask onPost", e.toString());
		}
	}

	@Override
	protected String doInBackground(String... urls) {
		// The urls arguments are not read; the address is built from the stop's id.
		String timing = "";
		try {
			timing = downloadTFL(); 
		} catch (Exception e) {
			Log.e("error at doInBackground", e.toString());				      
		}            
		return timing;        
	}

	private String downloadTFL() throws IOException {
		String urlString = "http://bustime.mta.info/api/search?q=" + stopsAll.get(i).stopId; 
		Log.d("downloadBusListTask", "In downloadTFL");
		String response = "";
		Set<String> busSet = new HashSet<String> ();

		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(urlString);
		try {
			HttpResponse execute = client.execute(httpGet);
			InputStream content = execute.getEntity().getContent();

			BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
			String s = "";
			while ((s = buffer.readLine()) != null) {
				response += s;
			}
			Log.d("downloadBusListTask TFL", "response: "+response);
			JSONObject result = new JSONObject(response);
			longitude = result.getJSONObject("searchResults").getJSONArray("matches").
			getJSONObject(0).getString("longitude");
			latitude = result.getJSONObject("searchResults").getJSONArray("matches").
			getJSONObject(0).getString("latitude"); 
			JSONArray busArray = result.getJSONObject("searchResults").getJSONArray("matches").
			getJSONObject(0).getJSONArray("routesAvailable");
			// This loop's i hides the field i, which is read only before the loop.
			for (int i=0; i < busArray.length();i++){
				String name = busArray.getJSONObject(i).getString("shortName"); 		
				busSet.add(name);	
			}

		} catch (Exception e) {
			Log.e("downloadBusListTask task error", e.toString());
		} finally {
			client.getConnectionManager().shutdown();
		}
		Log.d("downloadBusListTask", "TFL busStr String: " + busSet.toString());
		// A set holding M15 and M101 prints as "[M15, M101]" and is returned as "M15, M101", in
		// the set's unspecified order. An empty set gives "".
		return busSet.toString().replace("[", "").replace("]", "");
	}
}
