/*
 * Fills in one stop's longitude, latitude and name from a search response at a given URL. The
 * background step requests the first argument with a no-cache header, parses the first match, and
 * writes the fields straight into the Stop passed to the constructor. onPostExecute does nothing,
 * so the caller sees the fields change on the shared Stop without any callback.
 */
package com.appspot.HelloListView;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

class DownloadStopLocationTask extends AsyncTask<String, Void, Void> {
	Stop stop;

	public DownloadStopLocationTask(Stop stop){
		this.stop = stop;
	}

	/**
	 * There is no completion work; the only results are the fields already written into stop.
	 */
	@Override
	protected void onPostExecute(Void nothing) {
		
	}

	@Override
	protected Void doInBackground(String... urls) {
		try {
			downloadUrl(urls[0]); 
		} catch (Exception e) {
			Log.e("error at doInBackground", e.toString());				      
		}            
		return null;        
	}

	private void downloadUrl(String urlString) throws IOException {
		Log.d("DownloadStopLocationTask", "In downloadTFL");
		String response = "";

		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(urlString);
		// The no-cache header asks caches along the way for a fresh response.
		httpGet.setHeader("Cache-Control", "no-cache");
		try {
			HttpResponse execute = client.execute(httpGet);
			InputStream content = execute.getEntity().getContent();

			BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
			String s = "";
			while ((s = buffer.readLine()) != null) {
				response += s;
			}
			// An empty body returns with the stop unchanged.
			if (response.equals("")) return ;
			JSONObject result = new JSONObject(response);
			stop.longitude = result.getJSONObject("searchResults").getJSONArray("matches").
			getJSONObject(0).getString("longitude");
			stop.latitude = result.getJSONObject("searchResults").getJSONArray("matches").
			getJSONObject(0).getString("latitude"); 
			// Fields are written one at a time, so a match without a name throws here, but the new
			// coordinates stay in place.
			stop.stopName = result.getJSONObject("searchResults").getJSONArray("matches").
			getJSONObject(0).getString("name");
		} catch (Exception e) {
			Log.e("DownloadStopLocationTask task error", e.toString());
		} finally {
			client.getConnectionManager().shutdown();
		}

	}

}
