/*
 * Fetches the route names serving one stop and shows them, followed by the stop's direction, in a
 * given view. The background step searches for the stop's id, reads the first match's coordinates
 * and route short names, and joins the de-duplicated names into a comma-separated string.
 * onPostExecute copies the coordinates into the stop only when that string is non-empty, so a
 * failed lookup changes neither the view nor the stop.
 */
package com.appspot.HelloListView;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

class DownloadBusListTask_bk extends AsyncTask<String, Void, String> {
	Context context;
	
	private Stop stop;       	
	private View view;
	String latitude;
	String longitude;

	public DownloadBusListTask_bk(Context context, View view, Stop stop){
		this.view = view;	
		this.context = context;
		this.stop = stop;		
	}

	// onPostExecute displays the results of the AsyncTask.
	@Override
	protected void onPostExecute(String busStr) { 		
		// busStr is never null, because doInBackground starts from an empty string and returns it
		// on failure.
		if (!busStr.equals("")){
			try {
				// view must be a TextView; any other view is caught and logged.
				TextView t = (TextView) view;
				t.setText(busStr+" "+stop.direction);	
				stop.latitude = latitude;
				stop.longitude = longitude;
			} catch (Exception e) {
				Log.e("downloadBusListTask onPost", e.toString());
			}
		}
	}

	@Override
	protected String doInBackground(String... urls) {
		String timing = "";
		try {
			timing = downloadTFL(); 
		} catch (Exception e) {
			Log.e("error at doInBackground", e.toString());				      
		}            
		return timing;        
	}

	private String downloadTFL() throws IOException {
		String urlString = "http://bustime.mta.info/api/search?q=" + stop.stopId; 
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
			// An empty body returns before parsing, so the coordinate fields keep their earlier
			// values.
			if (response.equals("")) return "" ;
			Log.d("downloadBusListTask TFL", "response: "+response);
			JSONObject result = new JSONObject(response);
			longitude = result.getJSONObject("searchResults").getJSONArray("matches").
			getJSONObject(0).getString("longitude");
			latitude = result.getJSONObject("searchResults").getJSONArray("matches").
			getJSONObject(0).getString("latitude"); 
			JSONArray busArray = result.getJSONObject("searchResults").getJSONArray("matches").
			getJSONObject(0).getJSONArray("routesAvailable");
			for (int i=0; i < busArray.length();i++){
				String name = busArray.getJSONObject(i).getString("shortName"); 		
				busSet.add(name);	
			}

		} catch (Exception e) {
			Log.e("downloadBusListTask task error", e.toString());
		} finally {
			client.getConnectionManager().shutdown();
		}
		Log.d("downloadBusListTask", "TFL busStr: " + busSet.toString());
		// If parsing fails after the coordinates are read but before any route is added, the
		// result is an empty string, and onPostExecute then discards those coordinates.
		return busSet.toString().replace("[", "").replace("]", "");
	}
}
