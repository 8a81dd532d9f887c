/*
 * Looks up places matching a search word from the launching intent and lists their names; tapping
 * one opens NearbyActivity with that place's coordinates. onCreate sets the title, binds an empty
 * adapter to items and starts DownloadStopListTask with the encoded search URL. The task's
 * background download fills the places field from the JSON reply, and onPostExecute copies the
 * names into items in the same order, refreshes the list and sets the click listener, which maps a
 * list position back to places by that shared index.
 */
package com.appspot.HelloListView;

import android.content.Intent;
import android.net.Uri;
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

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class RoadActivity extends TitleListActivity {
	/**
	 * Static, so it is shared across instances and overwritten by each onCreate.
	 */
	private static String search;
	private static String stopName;
	private static String stopId;
	private ArrayList<String> items;
	private ArrayAdapter adapter;
	private String url = "";
	private int taskCount = 0;
	private ArrayList<DownloadStopListTask.Place> places;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// get search word from main
		search = getIntent().getStringExtra("search");
		setContentView(R.layout.list_view);
		title.setText("Results for " + search);

		items = new ArrayList<String>();
		adapter = new ArrayAdapter<String>(this, R.layout.list_item, items);
		setListAdapter(adapter);

		// set url for http get request with places request
		url = "http://countdown.tfl.gov.uk/search?searchTerm=" + Uri.encode(search);
		new DownloadStopListTask().execute(url);
	}

	// Task that searches places for the search word
	class DownloadStopListTask extends
			AsyncTask<String, Void, ArrayList<DownloadStopListTask.Place>> {
	
		public class Place {
			String name;
			String lat;
			String lng;
		}
	
		@Override
		protected void onPostExecute(ArrayList<Place> result) {
			// setup adapters if results returned from http call
			if (places.size() > 0) {
				for (int i = 0; i < places.size(); i++) {
					items.add(places.get(i).name);
				}
				adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(getApplicationContext(), R.string.noResult,
						Toast.LENGTH_SHORT).show();
			}
			Log.d("In onPostExecute for place search", items.toString());
			ListView lv = getListView();
			// The listener is set only once results arrive; positions match places because items
			// started empty and got the names in the same order.
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view,
						int position, long id) {
					// pass place latitude and longitude as extras
					// to the nearby activity
					Intent intent = new Intent(getApplicationContext(),
							NearbyActivity.class);
					intent.putExtra("latitude", places.get(position).lat);
					intent.putExtra("longitude", places.get(position).lng);
					// reorder an existing activity to front
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
			});
		}
	
		@Override
		protected ArrayList<Place> doInBackground(String... urls) {
			ArrayList<Place> result = null;
	
			try {
				result = downloadUrl(urls[0]);
			} catch (Exception e) {
				Log.e("error at doInBackground", e.toString());
			}
			return result;
		}
	
		private ArrayList<Place> downloadUrl(String urlString)
				throws IOException {
			Log.d("DownloadStopListTask", "In downloadUrl");
			// A new list for each download; this is the same object that is returned and that
			// onPostExecute reads.
			places = new ArrayList<Place>();
	
			// get place info as JSON
			String str = "";
			DefaultHttpClient client = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(urlString);
	
			try {
				HttpResponse execute = client.execute(httpGet);
				InputStream content = execute.getEntity().getContent();
	
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(content));
				String s = "";
				while ((s = buffer.readLine()) != null) {
					str += s;
				}
				Log.d("DownloadStopListTask", "str: " + str);
				org.json.JSONObject jObject = new org.json.JSONObject(str);
	
				// The reply must be an object whose results object holds a placeResults array; a
				// missing key throws, the exception is logged, and only the places added before it
				// remain.
				org.json.JSONArray placeArray = jObject.getJSONObject("results")
						.getJSONArray("placeResults");
	
				for (int i = 0; i < placeArray.length(); i++) {
	
					String name = placeArray.getJSONObject(i).getString("name");
					String lat = placeArray.getJSONObject(i).getString("lat");
					String lng = placeArray.getJSONObject(i).getString("lng");
	
					Place place = new Place();
					place.name = name;
					place.lat = lat;
					place.lng = lng;
					places.add(place);
				}
	
			} catch (Exception e) {
				Log.e("task error", e.toString());
			} finally {
				// The connection manager is shut down whether the request succeeded or not.
				client.getConnectionManager().shutdown();
			}
			return places;
		}
	}
}
