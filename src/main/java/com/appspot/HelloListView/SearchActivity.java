/*
 * Shows subway lines as a list sorted by id and refreshes each line's service status from a status
 * feed every 30 seconds while the screen is in the foreground. Line and stop data live in maps
 * held by the Common application object. onResume loads those maps when they are empty, rebuilds
 * the list from the line map's keys and starts a Timer whose GetStatus ticks launch a
 * DownloadStatus task on the UI thread. That task copies the feed's status and text onto each Line
 * and redraws the list, and onPause cancels the tasks and the timer. DownloadMtaStopTask parses a
 * stop page into the same maps and saves the raw response to preferences.
 */
package com.appspot.HelloListView;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import com.appspot.nycsubwaytimes.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class SearchActivity extends ListActivity {
	ArrayList<Line> lines;
	ArrayAdapter<Line> adapter;
	String search = "";
	/**
	 * Static button owned by the tab activity; onResume relabels it and replaces its click handler
	 * each time this screen comes forward.
	 */
	Button button = SGBusesTabWidgetActivity.button;
	Map<String, Stop> stopDict;
	Map<String, ArrayList<Stop>> lineDict;
	Common common;
	Timer timer;
	/**
	 * Every task started from this screen is added here so onPause can cancel the ones still
	 * running.
	 */
	ArrayList<AsyncTask<String, Void, Void>> asyncTasks;
	
	@Override
	public void onBackPressed() {
		Log.i("HA", "Finishing");
		Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);	
	}		
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Log.d("SearchActivity", "onCreate");
		asyncTasks = new ArrayList<AsyncTask<String,Void,Void>>();

		// The line and stop maps come from the application object, so they outlast this activity
		// instance.
		common = ((Common)this.getApplication());
		this.stopDict = common.getStopDict();
        this.lineDict = common.getLineDict();
        // Search layout
        setContentView(R.layout.list_view);
        lines = new ArrayList<Line>();
        this.adapter = new AdapterLines(this, R.layout.list_item_lines, lines);
        
        this.setListAdapter(this.adapter);
	}

	/**
	 * Appends one Line per lineDict key, holding only the id, to whatever lines already holds,
	 * then sorts case-insensitively; onResume empties the list before calling it. Status fields
	 * stay unset until DownloadStatus fills them.
	 */
	public void getLines() {
		for (String key : lineDict.keySet()) {
			Line line = new Line();
			line.lineId = key;
			lines.add(line);
		}
		// Example: keys "a", "B", "7" sort as "7", "a", "B", since digits come before letters and
		// case is ignored.
		Collections.sort(lines, new Comparator<Line>(){
			@Override
			public int compare(final Line lineA, final Line lineB) {
				return lineA.lineId.compareToIgnoreCase(lineB.lineId);
			}
		});
		adapter.notifyDataSetChanged();
	}
	@Override
	public void onResume() {
		super.onResume();
		button.setText("Info");
		button.setVisibility(View.VISIBLE);
        
        button.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			Intent intent = new Intent(getApplicationContext(), InfoActivity.class);
    			startActivity(intent);
    		}
    	});
		// Removing the list from itself empties it, so each resume rebuilds the list instead of
		// adding duplicates.
		lines.removeAll(lines);
		if (stopDict.size() == 0) {
			common.loadStopDict();
		}
		// The line map is checked again after loading because the load can still leave it empty.
		if (lineDict.size() == 0) {
			Toast.makeText(this, "Loading lines..", Toast.LENGTH_LONG).show();
			common.loadLineDict();
		}
		this.getLines();
		// The timer starts only when there are lines to look up; otherwise nothing polls until the
		// next resume.
		if (lineDict.size() > 0) {
			timer = new Timer();
			// The first tick runs at once (delay 0), then every 30 * 1000 = 30000 ms until onPause
			// cancels the timer.
			timer.schedule(new GetStatus(), 0, 30*1000);	// in millisecond. Timer.
			Log.d("SearchActivity", "timer started");
		}		 
		Log.d("SearchActivity", "onResume");
	}
	@Override
    protected void onPause() {
    	super.onPause(); 
		Log.d("SearchActivity", "onPause");

		// cancel(true) may interrupt a running download, and a cancelled task skips onPostExecute,
		// so the adapter is not redrawn after pausing.
		for (AsyncTask<String, Void, Void> t : asyncTasks) {
			t.cancel(true);
		}
		// timer stays null when onResume found no lines; a cancelled Timer cannot be rescheduled,
		// so onResume creates a new one.
		if (timer != null ) {
			timer.cancel();
			Log.d("SearchActivity", "timer cancelled");			
		}
    }	
	/**
	 * Cuts the page at each "var line" and turns every chunk containing "Stations = new Array()"
	 * into one line with its stops. Runs on the download thread.
	 */
	public void getMtaStop(String response) {
		Log.d("getMtaStop from response", response);
		String[] lineArray;
		String[] stopArray;
		
		lineDict = common.getLineDict();
		stopDict = common.getStopDict();
		
		lineArray = response.split("var line");
		for (String line : lineArray) {
			if (line.contains("Stations = new Array()")) {
				// The line id is the text before the chunk's first "Stations"; a chunk starting
				// "XStations = new Array()" gives the id "X".
				String lineId = line.split("Stations")[0];
				ArrayList<Stop> stops = new ArrayList<Stop>();
				stopArray = line.split("Stations");
				// In each bracketed piece the comma fields are id, name and type. A piece with
				// fewer than three fields, or an id without a double quote, throws
				// ArrayIndexOutOfBoundsException. The parse then stops, downloadUrl catches the
				// exception, and the maps keep the entries added so far.
				for (String stop : stopArray) {
					if (stop.contains("]")) {	// make sure it is [ ] enclosed
						// The name is the raw text between the first and second comma, including
						// any spaces or quotes.
						String stopName = stop.split(",")[1];
						String stopId = stop.split(",")[0];
						stopId = stopId.split("\"")[1];	//[ "stopId"
						// Entries with the id "x" are skipped, so they are neither listed under
						// the line nor added to stopDict.
						if (!stopId.equals("x")) {				
							String stopType = stop.split(",")[2];
							stopType = stopType.split("\"")[0];
	
							Stop stopRecord = new Stop();
							stopRecord.stopName = stopName;
							stopRecord.stopId = stopId;
							stopRecord.stopType = stopType;
							stops.add(stopRecord);
							
							Log.d("getMtaStop stopName", stopName);
							// A later stop with the same id replaces the earlier one in stopDict,
							// while each line's own list keeps every entry.
							stopDict.put(stopId, stopRecord);
						}
					}
				}
				// A repeated line id replaces that line's earlier stop list.
				lineDict.put(lineId, stops);
			}
		}
		
		Log.d("lineDict array size", String.valueOf(lineDict.size()));
		for (String key : lineDict.keySet()) {
			Log.d("lineDict key", key);
		}
	}
	class DownloadMtaStopTask extends AsyncTask<String, Void, Void> {
		int found = 0;

		// Do the long-running work in here
		protected Void doInBackground(String... urls) {
			try {
				downloadUrl(urls[0]);
			} catch (Exception e) {
				Log.e("DownloadMtaStopTask doInBackground", e.toString());
			}
			return null;
		}

		// This is called when doInBackground() is finished
		protected void onPostExecute(Void empty) {
			// found is set on the background thread before onPostExecute runs on the UI thread, so
			// the list is rebuilt only after a response passed the check. found is still 1 if
			// parsing then threw.
			if (found == 1) {
				getLines();
				if (asyncTasks != null) {
				}
				Log.d("DownloadMtaStopTask", "onPostExecute");
			}
		}
		private void downloadUrl(String strUrl) throws IOException {
			Log.d("DownloadMtaStopTask downloadUrl", strUrl);
			String response = "";
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(strUrl);
			try {
				HttpResponse execute = httpclient.execute(httpGet);
				InputStream content = execute.getEntity().getContent();
				BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
				String s = "";
				
				// readLine drops line breaks, so lines are joined without separators. The length
				// is checked after each append, so the text can pass 20000 characters by up to one
				// line.
				while ((s = buffer.readLine()) != null) {
					response += s;
					Log.d("response size", String.valueOf(response.length()));
					// stop reading once more than 20000 characters were received
					if (response.length() > 20000) {
						break;
					}
				}
				// check if we got something correct
				if (!response.contains("stations")) {
					// Returning here skips saving and parsing and leaves found at 0, so
					// onPostExecute does nothing.
					return;
				}
				Log.d("DownloadMtaStopTask save response", "");

				// we save it for future use
				SharedPreferences ss = getSharedPreferences("setting", MODE_PRIVATE);
				SharedPreferences.Editor editor = ss.edit();
				editor.putString("response", response);
				// commit writes before returning, which blocks only this background thread.
				editor.commit();
				
				found = 1;
				getMtaStop(response);
			} catch (Exception e) {
				Log.e("DownloadMtaStopTask downloadUrl", e.toString());
			} finally {
				// Shutting down in finally releases the client on success, early return and
				// failure alike.
				httpclient.getConnectionManager().shutdown();
			}
		}
	}
	
	
	/**
	 * Fetches the whole status feed, copies each Line's status and text from it, then redraws the
	 * list on the UI thread.
	 */
	class DownloadStatus extends AsyncTask<String, Void, Void> {

		// Do the long-running work in here
		protected Void doInBackground(String... urls) {
			try {
				downloadUrl();
			}
			catch (Exception e) {
				Log.e("SearchActivity DownloadStatus doInBackground", e.toString());
			}
			return null;
		}

		// This is called when doInBackground() is finished
		protected void onPostExecute(Void notUsed) {
			adapter.notifyDataSetChanged();
		}
		
		private void downloadUrl() throws IOException {
			String urlString = "http://www.mta.info/status/serviceStatus.txt";
			Log.d("DownloadStatus downloadUrl", urlString);

			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(urlString);

			// A network failure here is thrown out to doInBackground, which logs it; onPostExecute
			// still redraws.
			HttpResponse httpresponse = httpclient.execute(httpget);
			try { 
				HttpEntity ht = httpresponse.getEntity();

				BufferedHttpEntity buf = new BufferedHttpEntity(ht);
				InputStream is = buf.getContent();
			 
				BufferedReader r = new BufferedReader(new InputStreamReader(is));
			 
				StringBuilder total = new StringBuilder();
				String lineStr;
				while ((lineStr = r.readLine()) != null) {
					total.append(lineStr + "\n");
				}
				String response = total.toString();
				Log.d("DownloadStatus response", response);
				
				// check if we got something correct
				if (!response.contains("status")) {
					return;
				}
				String statusDiv = "";
				String status = "";
				String search = "";
				String text = "";
				
				// The chain tests substrings in order. "2" or "23" map to "123", and "F" is caught
				// by "BDFM" before the shuttle tests, so only "S" and "FS" reach "S" there. "SI"
				// maps to "SIR", and "L" falls through unchanged, giving <name>L</name>.
				for (Line line : lines) {
					// map the line id to the name used in the status feed
					if ("123".contains(line.lineId)) {
						search = "123";
					}
					else if ("456".contains(line.lineId)) {
						search = "456";
					}
					else if ("ACE".contains(line.lineId)) {
						search = "ACE";
					}
					else if ("BDFM".contains(line.lineId)) {
						search = "BDFM";
					}
					else if ("JZ".contains(line.lineId)) {
						search = "JZ";
					}
					else if ("NQR".contains(line.lineId)) {
						search = "NQR";
					}
					else if ("GS".equals(line.lineId)) {
						// The shuttle ids GS, FS and H all share the "S" entry in the feed; G has
						// its own.
						search = "S";					
					}
					else if ("FS".contains(line.lineId)) {
						search = "S";					
					}					
					else if ("H".contains(line.lineId)) {
						search = "S";					
					}
					else if ("SI".contains(line.lineId)) {
						search = "SIR";					
					}	
					else {
						search = line.lineId;
					}
					// split treats the tag as a regex; the fixed group names match literally, and
					// an id from the last branch is used as it stands.
					search = "<name>" + search + "</name>";
					Log.d("DownloadStatus search", search);
					// Keeps the text after the first matching name up to the next </line>, then
					// takes what lies between <status> and </status>. If the name or a tag is
					// missing, indexing [1] throws and the catch ends the loop. Lines updated
					// before that keep their new values, and later lines keep their old ones.
					statusDiv = response.split(search)[1];
					statusDiv = statusDiv.split("</line>")[0];
					status = statusDiv.split("<status>")[1];
					status = status.split("</status>")[0];
					text = "";
					// An empty <text /> element leaves text empty; otherwise text is what lies
					// between <text> and </text>.
					if (!statusDiv.contains("<text />")) {
						text = statusDiv.split("<text>")[1];
					}
					text = text.split("</text>")[0];
					line.lineStatus = status;
					line.lineText = text;
				}
				Log.d("End of DownloadStatus", "End");
			}
			catch (Exception e) {
				Log.e("DownloadStatus downloadUrl", e.toString());
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
		}	
	}
	
    /**
     * Runs on the Timer's own thread on each tick and only posts work to the UI thread, where a
     * new DownloadStatus starts and is recorded for onPause.
     */
    class GetStatus extends TimerTask {
    	public void run ()
    	{
    		runOnUiThread(new Runnable() {
    			public void run() {					    			    					
					// the AsyncTask is started from the UI thread
					if (asyncTasks != null) {
						// execute returns the task itself, so the check passes and each tick adds
						// one entry to asyncTasks.
						AsyncTask<String, Void, Void> t = new DownloadStatus().execute(new String[]{});
						if (t != null) {
							asyncTasks.add(t);
						}
					}			
    			}
    		});    		
    	}
    }     	
}
