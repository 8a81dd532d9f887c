/*
 * Shows upcoming trains for one subway stop, grouped by direction, and refreshes them every 30
 * seconds while the screen is visible. onCreate reads the Stop from the launching intent and fills
 * the stop and line maps held by the Common application object, parsing a cached response from
 * preferences when the stop map is empty. It also gives each line button a click handler that
 * opens LineActivity. onResume builds the real-time and timetable URLs and starts a Timer whose
 * GetTrains task launches DownloadTrain on the UI thread, and onPause cancels that timer.
 * DownloadTrain parses the real-time page into Toward groups; when it finds none it starts
 * DownloadTrainSchedule, which fills the same towards list from JSON, and whichever task finishes
 * binds an AdapterStop to the list.
 */
package com.appspot.HelloListView;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.appspot.nycsubwaytimes.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class StopActivity extends TitleListActivity 
{
	/**
	 * The stop being shown; its stopId may be looked up by name in onCreate or replaced by
	 * DownloadLine.
	 */
	Stop stop;
	AdapterStop adapter;
	Timer timer;
	/**
	 * Maps taken from Common; getMtaStop adds entries to them directly, and DownloadTrain reads
	 * stopDict to name directions.
	 */
	Map<String, ArrayList<Stop>> lineDict; 
	Common common;
	Map<String, Stop> stopDict;
	/**
	 * Each download task assigns a new list here on a background thread, then reads it in its
	 * onPostExecute.
	 */
	ArrayList<Toward> towards;
	/**
	 * Stations collected by DownloadLine and read back in its onPostExecute.
	 */
	ArrayList<Stop> stops;
	/**
	 * Reset to 0 by GetTrains before each timed download and incremented when DownloadTrain
	 * finishes.
	 */
	int tries;
	/**
	 * Built in onResume from the stop id; onResume runs again whenever DownloadLine matches a
	 * station.
	 */
	String urlStop="", urlStopSchedule="", urlLine="";

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		Log.d("StopActivity","onCreate");

		// The launching intent must carry a Serializable Stop under the key "stop", because its
		// stopName is read right away.
		stop = (Stop)this.getIntent().getSerializableExtra("stop");
		common = ((Common)this.getApplication());
		lineDict = common.getLineDict();
		stopDict = common.getStopDict();
		setContentView(R.layout.stop);
		title.setText(stop.stopName);
		// With no stops loaded yet, rebuild both maps from the raw response cached in the
		// "setting" preferences; when nothing is cached, no entries are added.
		if(stopDict.size()==0){
			SharedPreferences pref = getSharedPreferences("setting",MODE_PRIVATE);
			String response = pref.getString("response", "");
			getMtaStop(response);
		}
		
		// The looked-up id must not be null, because it is compared with the empty string next.
		if(stop.stopId==null){
			stop.stopId = common.findStopIdFromStopName(stop.stopName);
		}
		// An empty id only triggers this message; onResume still builds URLs and starts the timer
		// with it.
		if(stop.stopId.equals("")){
			Toast.makeText(this.getApplicationContext(), "Your station has no timing now or is not served real time yet. Go to line tab for available routes.", Toast.LENGTH_LONG).show();
		}else{
			// The favourites database is opened only to check whether it is empty, and shows a
			// hint in that case.
			DBAdapter db = new DBAdapter(this.getApplicationContext());
			db.open();
			if(db.getSize()==0){
				Toast.makeText(this.getApplicationContext(), "Tab row to add favorite.", Toast.LENGTH_SHORT).show();
			}
			db.close();
		}

		// The line tab may not have loaded the lines yet; they are read from the stop table.
		if(lineDict.size()==0){
			if(stopDict.size()==0){
				common.loadStopDict();
			}
			common.loadLineDict();
		}
		//line button as separate intent to other lines
		for(String lineId : lineDict.keySet()){
			// A new final Line on each pass, so each click listener captures its own line id.
			final Line line = new Line();
			line.lineId = lineId;
			// The view id is "line" plus the lower-cased line id, so a line "A" needs R.id.linea;
			// the layout must hold an ImageButton for every key in lineDict.
			int id = getResources().getIdentifier("line" + lineId.toLowerCase(), "id", "com.appspot.nycsubwaytimes");
			ImageButton button = ((ImageButton)findViewById(id));
			button.setOnClickListener(new ImageButton.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(StopActivity.this, LineActivity.class);
					i.putExtra("line", line);
					StopActivity.this.startActivity(i);
				}
			});
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		Log.d("StopActivity","onResume");

		// Only the first three characters of the id go into the URLs; for example "A57N" becomes
		// "A57", and shorter ids are kept as they are.
		String stopId = stop.stopId;
		if(stopId.length()>3){
			stopId = stopId.substring(0,3);
		}

		// The date takes the form full month name, day, year and 24-hour time, with spaces encoded
		// as %20 so it fits in the query string.
		SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd yyyy HH:mm:ss", Locale.US);
		String date = sdf.format(new java.sql.Date(System.currentTimeMillis())).replace(" ", "%20");
		urlStopSchedule = "http://schedule.example:8000/nycsubway/?stop_id=" + stopId + "&date=" + date;
		urlStop = "http://apps.mta.info/traintime/getTimesByStation.aspx?stationID=" + stopId;
		
		Log.d("StopActivity","onCreate");
		if (urlStop!="")
		{
			// A new Timer is made on every resume because onPause cancels the old one, and a
			// cancelled Timer cannot schedule again; the first download runs at once, then every
			// 30 seconds.
			timer = new Timer();
			timer.schedule(new GetTrains(), 0, 30000);
			Log.d("StopActivity","timer starts");
		}
	}


	@Override
	protected void onPause() {
		super.onPause();

		Log.d("StopActivity","onPause");
		if(timer!=null){
			timer.cancel();
			Log.d("StopActivity","timer cancels");
		}
	}
	
	/**
	 * Runs on the Timer's own thread, so it hands the AsyncTask start to the UI thread through
	 * runOnUiThread.
	 */
	class GetTrains extends TimerTask
	{ 
		@Override 
		public void run(){ 
			runOnUiThread(new Runnable() 
			{ 
				@Override 
				public void run() 
				{ 
					tries=0;
					Log.d("StopActivity Timer","DownloadTrain");
					new DownloadTrain().execute(urlStop); 
				}
			});
		}
	};
	
	/**
	 * Splits the text on "var line"; each chunk containing "Stations = new Array()" becomes one
	 * line, keyed by the text before its first "Stations". Every piece of that chunk split on
	 * "Stations" that holds "]" is read as comma fields. The first quoted value of field 0 is the
	 * id, field 1 is the name, and field 2 up to its first quote is stored as stopType. Stations
	 * with id "x" are skipped, and a repeated line id replaces the earlier list.
	 */
	public void getMtaStop(String response){

		Log.d("getMtaStop from response", response);
		lineDict = common.getLineDict();
		stopDict = common.getStopDict();
		String[] lines = response.split("var line");
		for(String lineInput : lines){
			if (lineInput.contains("Stations = new Array()")){
				String lineid = lineInput.split("Stations")[0];
				ArrayList<Stop> stops = new ArrayList<Stop>();
				String[] stations = lineInput.split("Stations");
				for(String stationInput : stations){
					if(stationInput.contains("]")){
						String stationName = stationInput.split(",")[1];
						String stationId = stationInput.split(",")[0];
						stationId = stationId.split("\"")[1];
						
						if(!stationId.equals("x")){
							String borough = stationInput.split(",")[2];
							borough = borough.split("\"")[0];
							Stop stop = new Stop();
							stop.stopName = stationName;
							stop.stopId = stationId;
							stop.stopType = borough;
							stops.add(stop);
							Log.d("getMtaStop stopName", stationName);
							stopDict.put(stationId, stop);
						}
					}
				}
				lineDict.put(lineid, stops);
			}
		}
		Log.d("lineDict array size", lineDict.size() + "");
		for(String lineId : lineDict.keySet()){
			Log.d("lineDict key", lineId);
		}
	}
	
	/**
	 * Fetches a line's station page, collects its stations, and matches one to this stop by name
	 * so the stop gets that station's id.
	 */
	class DownloadLine extends AsyncTask<String, Void, Void> {

	    @Override
	    protected Void doInBackground(String... urls) {
	        try {
	            downloadUrl(urls[0]);
	        } catch (Exception e) { 
	            Log.e("error at doInBackground", e.toString());
	        }
	        return null;         
	    }

	    private void downloadUrl(String httpUrl) throws IOException{
	        Log.d("DownloadLine", httpUrl);
	    	// Reset before the request, so a failed download leaves the list empty and
	    	// onPostExecute reports the line as not served.
	    	stops = new ArrayList<Stop>();
	        String str = "";
	      	DefaultHttpClient client = new DefaultHttpClient();
	      	HttpGet httpGet = new HttpGet(httpUrl);
	        httpGet.setHeader("Cache-Control","no-cache");
	      	try {      		
	      		HttpResponse execute = client.execute(httpGet);
	      		InputStream content = execute.getEntity().getContent();

	      		BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
	      		String s = "";
	      		while ((s = buffer.readLine()) != null) {
	      			str += s;
	      		}

	    		Log.d("DownloadLine", "str: " + str);
	      		if(str.contains("StationDetails")){
	      		    // Each block after "<a name=" that mentions StationDetails yields one station:
	      		    // the id runs from "station=" to the next "&", and the name from "value='" to
	      		    // the next quote.
	      		    String[] targets = str.split("<a name=");
	      			for(String target : targets){
	      			    if(target.contains("StationDetails")){
	      			    	String stationId = target.split("station=")[1]; 
	      			    	stationId = stationId.split("&")[0]; //A57&
	      			    	String stationName = target.split("value='")[1];
	      			    	stationName = stationName.split("'")[0];
	      			    	Stop stop = new Stop();
	      			    	stop.stopId = stationId;
	      			    	stop.stopName = stationName;
	      			    	stop.lineId = StopActivity.this.stop.lineId;
	      			    	stops.add(stop);
	      			    }		
	      			}
	      		}
	      	} catch (Exception e) {
	            Log.e("task error DownloadLine", e.toString());
	      	} finally {
	      		client.getConnectionManager().shutdown();
	      	}
	        return;

	    }

	    @Override
        protected void onPostExecute(Void nothing) {
	    	boolean found = false;
	    	
	    	if(StopActivity.this.stops.size()>0){
				for(Stop stopLine : StopActivity.this.stops){
					// The match key is the name's digits, so "59 St" gives "59". With fewer than
					// two digits it falls back to the first word, so "Canal St" gives "Canal".
					// When that word is shorter than three letters it takes the second word, so "1
					// Av" gives "Av". The first station whose key appears in this stop's name
					// wins.
					String search = stopLine.stopName.replaceAll("\\D+","");
					if(search.length()<2){
						search = stopLine.stopName.split(" ")[0];
						if(search.length()<3){
							search = stopLine.stopName.split(" ")[1];
						}
					}
					Log.d("search", StopActivity.this.stop.stopName + "(OSM) vs " + search);
					if(StopActivity.this.stop.stopName.contains(search)){
						StopActivity.this.title.setText(stopLine.stopName);
						StopActivity.this.stop.stopId = stopLine.stopId;
						// The line part of the URL uses only the first comma-separated line id of
						// this stop.
						StopActivity.this.urlStop = "http://203.0.113.84/subwayTime/StationDetails.aspx?line=" + StopActivity.this.stop.lineId.split(",")[0] + "&station=" + StopActivity.this.stop.stopId + "&session=777966737669";
						// Runs onResume again with the new stop id, which rebuilds both URLs and
						// starts another timer.
						StopActivity.this.onResume();
						found = true;
						break;
					}
				}

		    	// When no name matches, LineActivity opens for this stop's line so the user can
		    	// pick the station there.
		    	if(!found){
		    		Log.d("DownloadLine", "Station not found!");			    		
		    		Toast.makeText(StopActivity.this.getApplicationContext(),"Your station could not be found. Please select your station from the list.",Toast.LENGTH_LONG).show();			    		
			           Intent i = new Intent(StopActivity.this.getApplicationContext(), LineActivity.class);
			           Line line = new Line();
			           line.lineId = StopActivity.this.stop.lineId;
			           line.lineStatus = "";
			           i.putExtra("line", line);
					   startActivity(i);
		    	}
	    	}else{
	    		Log.d("DownloadLine", "Line not found!");			    		
	    		Toast.makeText(StopActivity.this.getApplicationContext(),"Your line " + StopActivity.this.stop.lineId + " is not served by MTA Subway Time yet. Please check again when MTA releases it.",Toast.LENGTH_LONG).show();
	    	}
        }

	}
	
	/**
	 * Downloads the real-time page for urlStop and turns it into one Toward per direction label,
	 * each holding its trains sorted by minutes until arrival.
	 */
	class DownloadTrain extends AsyncTask<String, Void, Void> {

	    @Override
	    protected Void doInBackground(String... urls) {
	        try {
	            downloadUrl(urls[0]);
	        } catch (Exception e) { 
	            Log.e("StopActivity error at doInBackground", e.toString());
	        }
	        return null;         
	    }

	    private void downloadUrl(String httpUrl) throws IOException{
	        Log.d("StopActivity DownloadTrain", httpUrl);
	        String str = "";
	      	DefaultHttpClient client = new DefaultHttpClient();
	      	HttpGet httpGet = new HttpGet(httpUrl);
	        httpGet.setHeader("Cache-Control","no-cache");
	        // A failed request leaves towards empty, so onPostExecute falls back to the schedule.
	        towards = new ArrayList<Toward>();
	        // The request sends a mobile-browser User-Agent and a Referer; the body is parsed only
	        // if it holds both "Label" and "direction1[0]".
	        String agent = "Mozilla/5.0 (iPhone; CPU iPhone OS 7_0_2 like Mac OS X) AppleWebKit/537.51.1 (KHTML, like Gecko) Version/7.0 Mobile/11A501 Safari/9537.53";
	        httpGet.setHeader("User-Agent",agent);
	        httpGet.setHeader("Referer","http://apps.mta.info/traintime/m.html");

	      	try {

	      		HttpResponse execute = client.execute(httpGet);
	      		InputStream content = execute.getEntity().getContent();

	      		BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
	      		String s = "";
	      		while ((s = buffer.readLine()) != null) {
	      			str += s;
	      		}

	    		Log.d("StopActivity DownloadTrain", "str: " + str);
	      		if(str.contains("Label") && str.contains("direction1[0]")){			      			
	      			ArrayList<String> directions = new ArrayList<String>();
	      			// Direction names are the text after each "Label = '" up to the next quote,
	      			// and the part before the first label is skipped; their count decides how many
	      			// directionN[ groups are read.
	      			String[] targets_direction = str.split("Label = '");
	      			boolean firstItemDirection = false;
	      			for(String target_direction : targets_direction){
	      				if(!firstItemDirection){
	      					firstItemDirection = true;
	      				}else{
	      					String direction = target_direction.split("'")[0];
	      					directions.add(direction);
	      				}		
	      			}
	      			Log.d("direction count ", directions.size() + "");

	      			for(int i=0; i<directions.size(); i++){
	      				// For index i the body is split on "direction" + (i+1) + "[", so the
	      				// second direction uses "direction2[". Each piece after the first is one
	      				// train, read as comma fields: field 0 holds the quoted line id, field 2
	      				// the arrival time in epoch seconds (0 for none), and field 3 the
	      				// direction stop id.
	      				String directionSplit = "direction" + (i+1) + "\\[";
	      				String[] targets = str.split(directionSplit);
	      				boolean firstItem = false;
	      				ArrayList<Train> trains = new ArrayList<Train>();

	      				for(String target : targets){			      					
	      					Log.d("timingStr",target);
	      					if(!firstItem){
	      						firstItem = true;
	      					}
	      					else{
	      						String lineId = target.split(",")[0]; 
	      						lineId = lineId.split("'")[1]; 
	      						String timing = target.split(",")[2];
	      						if (!timing.equals("0"))
	      						{
	      							Long time = Long.parseLong(timing)*1000;
	      							Long currentTime = System.currentTimeMillis();				      							
	      							// Whole minutes, truncated toward zero: an arrival 150 s ahead
	      							// gives 2, and one up to 59 s past gives 0 and is kept, while
	      							// anything later past is dropped.
	      							int diff= (int) ((time-currentTime)/1000/60);
	      							if (diff>=0){
	      								timing = diff + "";
	      								String directionId = target.split(",")[3];
	      								// A direction id missing from stopDict is shown as it is.
	      								Stop directionStop = stopDict.get(directionId);
	      								String directionName = directionStop == null ? directionId : directionStop.stopName;
	      								Train train = new Train();
	      								train.lineId = lineId;
	      								train.stopId = stop.stopId;
	      								train.stopName = stop.stopName;
	      								train.timing = timing;
	      								train.direction = directionName;
	      								train.directionId = directionId;
	      								trains.add(train);						      							
	      							}
	      						}
	      					}
	      				}
	      				Toward toward = new Toward();
	      				toward.name = directions.get(i);
	      				// sort by minutes until arrival
	      				Collections.sort(trains, new Comparator<Train>() {
	      				    @Override 
	      				    public int compare(final Train element1, final Train element2) {
	      				    	return Long.signum(fixString(element1.timing) - fixString(element2.timing));
	      				    }
	      					private long fixString(String value) {
	      						return Long.parseLong(value);
	      					}
	      				});

	      				// The " min" suffix is added only after sorting, because the comparator
	      				// parses timing as a plain number.
	      				for (int j=0; j<trains.size(); j++)
	      				{
	      					trains.get(j).timing = trains.get(j).timing+" min";
	      				}

	      				toward.trains = trains;						      				
	      				towards.add(toward);
	      			}

	      			Log.d("End of StopHttp towards",towards.size()+"");			      			
	      		}
	      	} catch (Exception e) {
	            Log.e("StopActivity DownloadTrain task error", e.toString());
	      	} finally {
	      		client.getConnectionManager().shutdown();
	      	}
	        return;

	    }


	    @Override
        protected void onPostExecute(Void nothing) {
	    	tries++;
	    	// Each refresh that yields no direction groups starts one timetable request in place
	    	// of real-time data.
	    	if(towards.size()==0){
	    		new DownloadTrainSchedule().execute(urlStopSchedule);
	    		Log.d("StopActivity get schedule as no real time", "");
	    	}else{
		    	adapter = new AdapterStop(StopActivity.this, R.layout.list_item_stop, towards);
		        setListAdapter(adapter);
		        Log.d("StopActivity In onPostExecute items", towards.toString());
	    	}
        }

	}
	
	/**
	 * Reads the timetable service's JSON, an array of arrays of arrival objects. The first inner
	 * array is labelled Uptown and every later one Downtown, and each object gives route_id,
	 * stop_id, arrival_time and trip_headsign.
	 */
	class DownloadTrainSchedule extends AsyncTask<String, Void, Void> {

	    @Override
	    protected Void doInBackground(String... urls) {
	        try {
	            downloadUrl(urls[0]);
	        } catch (Exception e) { 
	            Log.e("StopActivity DownloadTrainSchedule error at doInBackground", e.toString());
	        }
	        return null;         
	    }

	    private void downloadUrl(String httpUrl) throws IOException{
	        Log.d("DownloadTrainSchedule DownloadTrain", httpUrl);
	        String str = "";
	      	DefaultHttpClient client = new DefaultHttpClient();
	      	HttpGet httpGet = new HttpGet(httpUrl);
	        httpGet.setHeader("Cache-Control","no-cache");

	      	try {

	      		HttpResponse execute = client.execute(httpGet);
	      		InputStream content = execute.getEntity().getContent();

	      		BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
	      		String s = "";
	      		while ((s = buffer.readLine()) != null) {
	      			str += s;
	      		}

	    		Log.d("StopActivity DownloadTrainSchedule DownloadTrain", "str: " + str);
	    		// Reset only after the body is read, so a request that fails earlier keeps the
	    		// list DownloadTrain left, which is empty whenever this task is started from
	    		// there.
	    		towards = new ArrayList<Toward>();
	      		if(str.contains("arrival_time")){		
	      			JSONArray data = new JSONArray(str);
	      			for(int i=0; i<data.length(); i++){
	      				JSONArray dataTrain = data.getJSONArray(i);
	      				Toward toward = new Toward();
	      				if(i==0){
	      					toward.name = "Uptown";
	      				}else{
	      					toward.name = "Downtown";
	      				}

	      				ArrayList<Train> trains = new ArrayList<Train>();
	      				for(int j=0; j<dataTrain.length(); j++){
	      					JSONObject dataStop = dataTrain.getJSONObject(j);
	      					Train train = new Train();
	      					train.lineId = dataStop.getString("route_id");
	      					train.stopId = dataStop.getString("stop_id");
	      					train.stopName = stop.stopName;
	      					
	      					String time = dataStop.getString("arrival_time");
	      					String[] timeParts = time.split(":");
	      					// Service past midnight runs on as hour 24 and later.
	      					int hour = Integer.parseInt(timeParts[0]) % 24;
	      					String ampm = "am";
	      					// Converts 24-hour "HH:MM" to 12-hour, e.g. "14:05" gives "2:05 pm",
	      					// "12:30" gives "12:30 pm" and "00:10" gives "12:10 am".
	      					if (hour>=12) {
	      						 ampm = "pm";
	      						 if (hour>12) {
	      							 hour = hour-12;
	      						 }
	      					}
	      					if (hour==0) {
	      						hour = 12;
	      					}
	      					// Minutes are taken as the second colon field and any seconds are
	      					// dropped, so "14:05:00" shows as "2:05 pm".
	      					time = hour + ":" + timeParts[1] + " " + ampm;	      					
	      					
	      					train.timing = time;
	      					train.direction = dataStop.getString("trip_headsign");
	      					// Timetable entries carry no direction stop id.
	      					train.directionId = "";
	      					trains.add(train);
	      				}
	      				
	      				toward.trains = trains;
	      				towards.add(toward);
	      			}

	      			Log.d("End of StopHttp towards",towards.size()+"");			      			
	      		}
	      	} catch (Exception e) {
	            Log.e("StopActivity DownloadTrain task error", e.toString());
	      	} finally {
	      		client.getConnectionManager().shutdown();
	      	}
	        return;

	    }

	    @Override
        protected void onPostExecute(Void nothing) {
	    	// Binds whatever towards holds, including an empty list when the timetable had no
	    	// arrivals.
	    	adapter = new AdapterStop(StopActivity.this, R.layout.list_item_stop , towards);
	        setListAdapter(adapter);
	        Log.d("StopActivity DownloadTrainSchedule In onPostExecute items", towards.toString());
        }

	}
	

	
}
