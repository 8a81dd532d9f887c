/*
 * Finds the subway stations closest to a position and fills a list with their upcoming train
 * times. setup takes the position from intent extras or from the first GPS or network fix, with a
 * Timer that stops listening after ten seconds. getNearbyStop ranks every stop in the shared stop
 * dictionary by coordinate distance and keeps the closest three in the list the adapter shows.
 * Each of those stops then gets a live-times download, with a fallback to scheduled times when the
 * live fetch yields no lines. Every task started is kept so onPause and the Map button can cancel
 * it, and the shared button switches between Refresh and Map.
 */
package com.appspot.HelloListView;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class NearbyActivity extends ListActivity {
	/**
	 * Obtained in onCreate; listener registrations made in setup are removed on the first fix, by
	 * stopGPS, on pause and when a nearby download finishes.
	 */
	private LocationManager mLocationManager;
	/**
	 * Backed by the stops list, so every change to stops has to be followed by
	 * notifyDataSetChanged before the list redraws.
	 */
	AdapterNearby adapter;
	String url;
	String longitude, latitude;
	/**
	 * This is the same list object handed to the adapter, so it is filled in place with clear and
	 * add and never reassigned.
	 */
	ArrayList<Stop> stops;
	/**
	 * Collects each task started here so onPause and the Map button can cancel them all in one
	 * pass.
	 */
	ArrayList<AsyncTask<String, Void, Void>> asyncTasks;
	Common common;
	Map<String, ArrayList<Stop>> lineDict;
	Map<String, Stop> stopDict;
	/**
	 * Holds the pending ten-second cutoff; each setup cancels the previous one and schedules a
	 * fresh one.
	 */
	Timer timer;
	/**
	 * A single button shared with another activity; each state here resets its text, visibility
	 * and click listener.
	 */
	final Button button = SGBusesTabWidgetActivity.button;
	
	/**
	 * Runs on the Timer's thread, so it moves to the UI thread before touching the location
	 * manager or showing a Toast. Last-known fixes are checked, GPS first and then network, only
	 * to decide whether to warn; a fix found here does not start a search.
	 */
	class stopGPS extends TimerTask {
    	@Override
    	public void run() {
    		runOnUiThread(new Runnable() {    			
    			@Override
    			public void run() {
    				Log.d("NearbyActivity stopGPS", "stopGPS");
    				if(mLocationManager!=null) {
    					mLocationManager.removeUpdates(listener);
    					Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    					if(location==null) {
    						location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    					}
    					if(location==null) {
    						Toast.makeText(getApplicationContext(),
            		                "Your location could not be found." +
            		                " Tab line to select your station.", Toast.LENGTH_LONG).show();
    					}
    				}
    			}
    		});
    	}
    };

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("NearbyActivity", "onCreate");
        setContentView(R.layout.nearby);  
        
        stops = new ArrayList<Stop>();
        adapter = new AdapterNearby(this, R.layout.list_item_nearby, stops);
        setListAdapter(adapter);
        
        Toast.makeText(NearbyActivity.this, "Search nearby stations...", Toast.LENGTH_SHORT).show();
        
        asyncTasks = new ArrayList<AsyncTask<String, Void, Void>>();
        
        common = ((Common)getApplication());
        stopDict = common.getStopDict();
        lineDict = common.getLineDict();
        
        // getNearbyStop ranks entries of this dictionary, so it is loaded here when still empty.
        if(stopDict.size()==0) {
        	common.loadStopDict();
        }
        
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }
	
	@Override
    public void onResume() {
		super.onResume(); 
		Log.d("NearbyActivity", "onResume");
		
		button.setText("Refresh");
		button.setVisibility(View.VISIBLE);
    	button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	setup();
            }
        });
		// after the Refresh button, so that a search around a place given can turn it into Map
		setup();
	}
	
	@Override
    protected void onPause() {
        super.onPause();
        Log.d("NearbyActivity", "onPause");
        if(mLocationManager!=null) {
        	mLocationManager.removeUpdates(listener);
        }
        if(timer!=null) {
        	timer.cancel();
        }
        for(AsyncTask<String, Void, Void> t : asyncTasks) {
			t.cancel(true);
		}
    }
	
	public void setup() {
    	Log.d("NearbyActivity", "setup");
    	// A place handed in (RoadActivity) is searched around instead of the device's fix.
    	if(getIntent().getStringExtra("latitude")!=null) {
    		latitude = getIntent().getStringExtra("latitude");
    		longitude = getIntent().getStringExtra("longitude");
    		// With coordinates supplied, the search runs at once and no location listener or timer
    		// is involved.
    		getNearbyStop();
    		getNearbyStopDetail();
    		return;
    	}
    	// A Refresh cancels the ten-second wait of the search before it.
    	if(timer!=null) {
    		timer.cancel();
    	}
    	timer = new Timer();
        // Gives location updates ten seconds. After that, stopGPS drops the listener and warns the
        // user if no last-known fix exists.
        timer.schedule(new stopGPS(), 10000);
        // Clears any earlier registration so both providers start from a single fresh request.
        if(mLocationManager!=null) {
        	mLocationManager.removeUpdates(listener);
        }
        // A zero minimum time and distance asks for every update; both providers feed the same
        // listener, and whichever fix arrives first is used because updateUILocation removes the
        // listener.
        if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			mLocationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 0, 0, listener);
        }
		if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			mLocationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 0, 0, listener);
        }
    }

    /**
     * Only onLocationChanged acts; provider and status changes are ignored.
     */
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
        	Log.d("NearbyActivity", "onLocationChanged");
            updateUILocation(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Removing updates first makes sure only one fix triggers a search. The coordinates are kept
     * as strings because getNearbyStop parses them back and the Map button passes them as extras.
     */
    private void updateUILocation(Location location) {
    	Log.d("NearbyActivity", "updateUILocation");
    	mLocationManager.removeUpdates(listener);
    	this.longitude = location.getLongitude() + "";
    	this.latitude = location.getLatitude() + "";
    	getNearbyStop();
    	getNearbyStopDetail();
    }
    
    /**
     * Fetches a response made of node elements, turns those named with a parenthesised line into
     * stops, then resolves their ids against the station list and switches the button to Map.
     */
    class DownloadNearbyTask extends AsyncTask<String, Void, Void> { 
    	
		@Override
        protected void onPostExecute(Void v) {
			Log.d("NearbyActivity", "onPostExecute");
			
			if(mLocationManager!=null) {
	        	mLocationManager.removeUpdates(listener);
	        }
			
			// With no stops parsed, only a Toast is shown and the button keeps its previous role.
			if(stops.size() > 0) {
				// The station list is cached in the "setting" preferences under "response"; an
				// empty string means it was never stored, so it is downloaded and
				// DownloadMtaStopTask resolves the ids once it arrives.
				SharedPreferences settings = getSharedPreferences("setting", Context.MODE_PRIVATE);
		        String response = settings.getString("response", "");
		        if(response.equals("")) {
		        	String url = "http://apps.mta.info/trainTime/m.html";
			        if(asyncTasks!=null) {
			        	AsyncTask<String, Void, Void> t = new DownloadMtaStopTask().execute(url);
			        	if(t!=null) {
			        		asyncTasks.add(t);
			        	}
			        }
		        } else {
					// Read from the application rather than the field, so a map filled since
					// onCreate is seen; it is parsed from the cache only when still empty.
					Map<String, ArrayList<Stop>> lineDict = common.getLineDict();
					if(lineDict.size()==0) {
						getMtaStop(response);
					}
					findStopId();
				}
				
				adapter.notifyDataSetChanged();
				
				button.setText("Map");
				button.setVisibility(View.VISIBLE);
		    	// Cancels outstanding downloads before opening the map, passing the position and
		    	// the nearby stops; REORDER_TO_FRONT brings an existing map screen forward instead
		    	// of stacking a new one.
		    	button.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		            	for(AsyncTask<String, Void, Void> t : asyncTasks) {
			    			t.cancel(true);
			    		}
		            	Intent i = new Intent(NearbyActivity.this, Maps.class);
		            	i.putExtra("longitude", longitude);
		            	i.putExtra("latitude", latitude);
		            	i.putExtra("stops", stops);
		        	    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		        	    startActivity(i);
		        	    
		            }
		        });
			} else {
				Toast.makeText(getApplicationContext(),
		                "Nearby stations could not be found." +
		                " Tab line to select your station.", Toast.LENGTH_LONG).show();
			}       
        }
		
		@Override
		protected Void doInBackground(String... urls) {
			try {
				downloadUrl(urls[0]);
			} catch (Exception e) {
				Log.e("NearbyActivity doInBackground", e.toString());
			}

			return null;
		}
		
		// Download url and parse the nodes into nearby stops
		private void downloadUrl(String url) throws IOException {
			Log.d("NearbyActivity downloadUrl", url);
			// Initializing
			String response = "";
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(url);
			httpget.setHeader("Cache-Control", "no-cache");

			try {
				HttpResponse res = httpclient.execute(httpget);
				HttpEntity httpEntity = res.getEntity();

				InputStream inputStream = httpEntity.getContent();
				BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));

	            String thisLine;
				while((thisLine = in.readLine()) != null) {
					response = response + thisLine;
				}
				
				Log.d("NearbyActivity response", response);
				// For a node containing name" v="Foo St (A C)" the stop name is Foo St (A C), and
				// splitting at the first parenthesis and dropping the closing one gives the line A
				// C.
				if(response.contains("node")) {
					String[] nodes = response.split("<node");
					for(String node : nodes) {
						if(node.contains("</node>")) {
							String stopName = node.split("name")[1];
							stopName = stopName.split("v=\"")[1];
							stopName = stopName.split("\"")[0];
				            if(stopName.contains("(")) {
				            	String line = stopName.split("[(]")[1];
				            	
				            	line = line.replace(")", "");
				            	
				            	// lat and lon are taken from the first lat=" and lon=" in the node
				            	// text, each up to the next quote.
				            	String latitude = node.split("lat=\"")[1];
				            	latitude = latitude.split("\"")[0];
				            	String longitude = node.split("lon=\"")[1];
				            	longitude = longitude.split("\"")[0];
				            	
				            	Stop stop = new Stop();
				    			stop.stopName = stopName;
				    			stop.latitude = latitude;
				    			stop.longitude = longitude;
				    			stop.lineId = line;
				    			
				    			stops.add(stop);
				            }
						}
					}
				}
			} catch (Exception e) {
				Log.e("NearbyActivity downloadUrl", e.toString());
			} finally {
				// Runs whether parsing succeeded or not, so the client's connections are always
				// released.
				httpclient.getConnectionManager().shutdown();
			}
		}
	}
    
    /**
     * One line serving a stop, with the directions its trains run in; stop.lines holds these and
     * both timing tasks build them.
     */
    class NearbyLine {
    	String name;
    	ArrayList<NearbyDirection> directions;
    }
    
    /**
     * A direction label with its list of display strings, minutes such as "5 min" from the live
     * task or clock times from the schedule task.
     */
    class NearbyDirection {
    	String name;
    	ArrayList<String> timings;
    }
    
    /**
     * Distance is the straight-line difference in degrees, not metres. For example, a stop at
     * 40.75, -73.99 seen from 40.74, -73.98 gives differences of 0.01 and -0.01 and a distance of
     * about 0.01414. The value is written onto the shared dictionary entries themselves.
     */
    public void getNearbyStop() {
    	Log.d("NearbyActivity", "getNearbyStop");
    	ArrayList<Stop> allStop = new ArrayList<Stop>();
    	for(Stop s : common.getStopDict().values()) {
    		double lat = Double.parseDouble(s.latitude) - Double.parseDouble(latitude);
    		double lon = Double.parseDouble(s.longitude) - Double.parseDouble(longitude);
    		double dist = Math.hypot(lat, lon);
    		s.distance = dist;
    		allStop.add(s);
    	}
    	
    	Collections.sort(allStop, new Comparator<Stop>() {
	        public int compare(Stop a, Stop b) {
	        	// The difference is scaled by ten million and truncated, so two stops less than
	        	// 0.0000001 degrees apart in distance compare as equal.
	        	return (int)((a.distance - b.distance) * 10000000.0);
	        }
	    });
    	
    	// Keeps the first three sorted stops; an empty dictionary leaves stops empty. The log runs
    	// after the break check, so the third stop is added but not logged.
    	int top = 3, index = 0;
    	stops.clear();
    	for(Stop s : allStop) {
    		stops.add(s);
    		index++;
    		if(index==top) {
    			break;
    		}
    		Log.d("NearbyActivity top " + top, s.stopId + " " + s.stopName);
    	}
    }
    
    /**
     * Starts one live-times task per nearby stop, using the stop ids the dictionary entries carry,
     * then redraws so the names show before any times arrive.
     */
    public void getNearbyStopDetail() {
    	Log.d("NearbyActivity", "getNearbyStopDetail");
    	for(Stop s : stops) {
    		Log.d("getNearbyStopDetail", s.stopId + " " + s.stopName);
    		if(asyncTasks!=null) {
    			AsyncTask<String, Void, Void> t = new DownloadTimingStopTask(s).execute();
            	if(t!=null) {
            		asyncTasks.add(t);
            	}
            }
    	}
    	
    	adapter.notifyDataSetChanged();
    	
    	button.setText("Map");
		button.setVisibility(View.VISIBLE);
    	button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	for(AsyncTask<String, Void, Void> t : asyncTasks) {
	    			t.cancel(true);
	    		}
            	Intent i = new Intent(NearbyActivity.this, Maps.class);
            	i.putExtra("longitude", longitude);
            	i.putExtra("latitude", latitude);
            	i.putExtra("stops", stops);
        	    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        	    startActivity(i);
            }
        });
    }
        
    /**
     * Fetches live arrivals for one stop and groups them into stop.lines by line and direction.
     * When that leaves stop.lines empty, onPostExecute starts the scheduled-times task for the
     * same stop instead of redrawing.
     */
    class DownloadTimingStopTask extends AsyncTask<String, Void, Void> {
    	Stop stop;
    	
    	public DownloadTimingStopTask(Stop s) {
    		stop = s;
	    }
    	
    	@Override
        protected void onPostExecute(Void v) {
    		if(stop.lines.size()==0) {
    			if(asyncTasks!=null) {
    				AsyncTask<String, Void, Void> t = new DownloadTimingStopTaskSchedule(stop).execute();
    				if(t!=null) {
    					asyncTasks.add(t);
    				}
    			}
    		} else {   			
    			adapter.notifyDataSetChanged();    		
    		}
    		Log.d("DownloadTimingStopTask", "onPostExecute");
        }
		
		@Override
		protected Void doInBackground(String... urls) {
			try {
				downloadUrl();
			} catch (Exception e) {
				Log.e("DownloadTimingStopTask doInBackground", e.toString());
			}

			return null;
		}
		
		private void downloadUrl() throws IOException {
			String url = "http://apps.mta.info/traintime/getTimesByStation.aspx?stationID=" + stop.stopId;
			Log.d("DownloadTimingStopTask downloadUrl", url);
			// Initializing
			String response = "";
			HttpParams httpParameters = new BasicHttpParams();
			// Connecting may take five seconds and each read ten before the request fails and is
			// logged.
			int timeoutConnection = 5000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 10000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpGet httpget = new HttpGet(url);
			httpget.setHeader("Cache-Control", "no-cache");
			httpget.setHeader("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 7_0_2 like Mac OS X) AppleWebKit/537.51.1 (KHTML, like Gecko) Version/7.0 Mobile/11A501 Safari/9537.53");
			httpget.setHeader("Referer", "http://apps.mta.info/traintime/m.html");

			try {
				HttpResponse res = httpclient.execute(httpget);
				HttpEntity httpEntity = res.getEntity();

				InputStream inputStream = httpEntity.getContent();
				BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));

	            String thisLine;
				while((thisLine = in.readLine()) != null) {
					response = response + thisLine;
				}
				
				Log.d("DownloadTimingStopTask response", response);
				if(response.contains("Label")) {
					stop.lines = new ArrayList<NearbyLine>();
					
					int index = 0;
					ArrayList<String> directions = new ArrayList<String>();
					// The text before the first Label is not a label, so it is skipped; each later
					// piece up to its next quote becomes a direction name, kept in the order
					// found.
					String directionArray[] = response.split("Label = '");
					for(String direction : directionArray) {
						if(index == 0) {
							index++;
							continue;
						}
						direction = direction.split("'")[0];
						directions.add(direction);
					}
					
					for(index = 0; index<directions.size(); index ++) {
						// Direction labels are numbered from one, so the label at list position 0
						// matches entries after "direction1[".
						String directionSplit = "direction" + (index+1) + "\\[";
						String timingArray[] = response.split(directionSplit);
						int myindex = 0;
						for(String timing : timingArray) {
							if(myindex == 0) {
								myindex++;
								continue;
							}
							// The first field holds the quoted line name; the third field is the
							// arrival time in epoch seconds, with the second used when the third
							// is "0", and entries where both are "0" are dropped.
							String line = timing.split(",")[0];
							line = line.split("'")[1];
							String time = timing.split(",")[2];
							if(time.equals("0")) {
								time = timing.split(",")[1];
							}
							if(time.equals("0")) {
								continue;
							} else {
								Long s = Long.parseLong(time) * 1000;
								Long s1 = System.currentTimeMillis();
								// An arrival 300 seconds ahead gives 300000 ms, then 300 s, then 5
								// minutes. Integer division truncates toward zero, so one 30
								// seconds past gives 0 and is kept, while one 90 seconds past
								// gives -1 and is skipped.
								int t = (int)(((s-s1)/1000)/60);
								
								boolean foundLine = false;
								
								if(t<0) {
									continue;
								} else {
									time = t + "";
								}
								
// The labelled breaks stop at the first matching line and direction, so each time is added once; a
// missing direction or line is created with that time as its first entry.
In:								for(NearbyLine l : stop.lines) {
									if(l.name.equals(line)) {
										foundLine = true;
										boolean foundDir = false;
Out:									for(NearbyDirection d : l.directions) {
											if(d.name.equals(directions.get(index))) {
												foundDir = true;
												d.timings.add(time);
												break Out;
											}
										}
										if(!foundDir) {
											NearbyDirection newDir = new NearbyDirection();
											newDir.name = directions.get(index);
											newDir.timings = new ArrayList<String>();
											newDir.timings.add(time);
											l.directions.add(newDir);
										}
										break In;
									}
								}
								if(!foundLine) {
									NearbyLine newLine = new NearbyLine();
									newLine.name = line;
									newLine.directions = new ArrayList<NearbyDirection>();
									NearbyDirection newDir = new NearbyDirection();
									newDir.name = directions.get(index);
									newDir.timings = new ArrayList<String>();
									newDir.timings.add(time);
									newLine.directions.add(newDir);
									stop.lines.add(newLine);
								}
								Log.d("stop lines count ", stop.lines.size() + "");
							}
						}
					}
					for(NearbyLine l : stop.lines) {
						for(NearbyDirection d : l.directions) {
							// Timings are sorted numerically while still bare numbers, so "12"
							// follows "3"; " min" is appended only afterwards because
							// Long.parseLong would fail on the suffix.
							Collections.sort(d.timings, new Comparator<String>() {
						        public int compare(String a, String b) {
						            return Long.signum(fixString(a) - fixString(b));
						        }
						        private long fixString(String in) {
					                return Long.parseLong(in);
					            }
						    });
							for(int i=0; i<d.timings.size(); i++) {
								d.timings.set(i, d.timings.get(i) + " min");
							}
						}
					}
					
					Log.e("End of StopTiming", "");
				}
			} catch (Exception e) {
				// A failure after stop.lines was replaced leaves whatever lines were grouped so
				// far.
				Log.e("DownloadTimingStopTask downloadUrl", e.toString());
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
		}
	}
    
    /**
     * Fetches timetable arrivals for one stop from a separate service keyed by stop id and the
     * current date, and rebuilds stop.lines from them. It runs only after the live fetch produced
     * no lines.
     */
    class DownloadTimingStopTaskSchedule extends AsyncTask<String, Void, Void> {
    	Stop stop;
    	
    	public DownloadTimingStopTaskSchedule(Stop s) {
    		stop = s;
	    }
    	
    	@Override
        protected void onPostExecute(Void v) {
			adapter.notifyDataSetChanged();
			Log.d("DownloadTimingStopTaskSchedule", "onPostExecute");			
        }
		
		@Override
		protected Void doInBackground(String... urls) {
			try {
				downloadUrl();
			} catch (Exception e) {
				Log.e("DownloadTimingStopTask doInBackground", e.toString());
			}

			return null;
		}
		
		private void downloadUrl() throws IOException {
			SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd yyyy HH:mm:ss", Locale.US);
	        // The date is formatted with English month names in the default timezone, with spaces
	        // escaped as %20 for the query string. Other characters are not encoded.
	        String currentDateandTime = sdf.format(new Date(System.currentTimeMillis()));
	        currentDateandTime = currentDateandTime.replace(" ", "%20");
			String url = "http://schedule.example:8000/nycsubway/?stop_id=" + stop.stopId + "&date=" + currentDateandTime;
			Log.d("DownloadTimingStopTask downloadUrl", url);
			
			// Initializing
			String response = "";
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 10000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 10000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpGet httpget = new HttpGet(url);
			httpget.setHeader("Cache-Control", "no-cache");

			try {
				HttpResponse res = httpclient.execute(httpget);
				HttpEntity httpEntity = res.getEntity();

				InputStream inputStream = httpEntity.getContent();
				BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));

	            String thisLine;
				while((thisLine = in.readLine()) != null) {
					response = response + thisLine;
				}
				
				Log.d("DownloadTimingStopTaskSchedule response", response);
				// A response without arrival_time leaves stop.lines as the live fetch left it.
				if(response.contains("arrival_time")) {
					ArrayList<Toward> towards = new ArrayList<Toward>();
					
					// The response is an array of arrays; the first inner array is labelled Uptown
					// and every later one Downtown.
					JSONArray arrayToward = new JSONArray(response);
					for(int i=0; i<arrayToward.length(); i++) {
						JSONArray arrayTrain = arrayToward.getJSONArray(i);
						Toward toward = new Toward();
						if(i==0) {
							toward.name = "Uptown";
						} else {
							toward.name = "Downtown";
						}
						ArrayList<Train> trains = new ArrayList<Train>();
						for(int j=0; j<arrayTrain.length(); j++) {
							JSONObject trainJson = arrayTrain.getJSONObject(j);
							Train train = new Train();
							train.lineId = trainJson.getString("route_id");
							train.stopId = trainJson.getString("stop_id");
							train.stopName = stop.stopName;
							String time = trainJson.getString("arrival_time");
							String[] times = time.split(":");
							// Service past midnight runs on as hour 24 and later.
							int hour = Integer.parseInt(times[0]) % 24;
							String ampm = "am";
							// Turns a 24-hour "HH:mm:ss" into 12-hour form. For example,
							// "13:05:00" becomes "1:05 pm", "12:30:00" becomes "12:30 pm" and
							// "24:10:00" becomes "12:10 am".
							if(hour>12) {
								hour = hour - 12;
								ampm = "pm";
							} else if(hour==12){
								ampm = "pm";
							}
							if(hour==0) {
								hour = 12;
							}
							time = hour + ":" + times[1] + " " + ampm;
							train.timing = time;
							train.direction = trainJson.getString("trip_headsign");
							// The schedule gives no direction id, so an empty one is stored.
							train.directionId = "";
							trains.add(train);
						}
						toward.trains = trains;
						towards.add(toward);
					}
					
					Log.d("DownloadTimingStopTaskSchedule towards", towards.size() + "");
					// Replaces stop.lines with a new list, so grouping starts fresh; times keep
					// the order the service returned, with no sort.
					stop.lines = new ArrayList<NearbyLine>();
					for(Toward t : towards) {
						for(Train n : t.trains) {
							boolean foundLine = false;
In:							for(NearbyLine l : stop.lines) {
								if(l.name.equals(n.lineId)) {
									foundLine = true;
									boolean foundDir = false;
Out:								for(NearbyDirection d : l.directions) {
										if(d.name.equals(t.name)) {
											foundDir = true;
											d.timings.add(n.timing);
											break Out;
										}
									}
									if(!foundDir) {
										NearbyDirection newDir = new NearbyDirection();
										newDir.name = t.name;
										newDir.timings = new ArrayList<String>();
										newDir.timings.add(n.timing);
										l.directions.add(newDir);
									}
									break In;
								}
							}
							if(!foundLine) {
								NearbyLine newLine = new NearbyLine();
								newLine.name = n.lineId;
								newLine.directions = new ArrayList<NearbyDirection>();
								NearbyDirection newDir = new NearbyDirection();
								newDir.name = t.name;
								newDir.timings = new ArrayList<String>();
								newDir.timings.add(n.timing);
								newLine.directions.add(newDir);
								stop.lines.add(newLine);
							}
						}
					}
				}
			} catch (Exception e) {
				Log.e("DownloadTimingStopTask downloadUrl", e.toString());
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
		}
	}
    
    @Override
    public void onBackPressed() {
    	Log.d("NearbyActivity", "onBackPressed");
    	if(getIntent().getStringExtra("latitude")==null) {
		    Intent intent = new Intent(Intent.ACTION_MAIN);
		    intent.addCategory(Intent.CATEGORY_HOME);
		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    startActivity(intent);
	    } else {
	    	super.onBackPressed();
	    }
    }
    
    /**
     * Downloads the station list page, caches it in preferences, parses it into the shared
     * dictionaries and then resolves the nearby stops' ids.
     */
    class DownloadMtaStopTask extends AsyncTask<String, Void, Void> {
    	/**
    	 * Set to 1 only after a response containing "stations" was saved and parsed; onPostExecute
    	 * does nothing otherwise.
    	 */
    	int found = 0;
    	
		@Override
        protected void onPostExecute(Void v) {
			if(found==1) {
				findStopId();		
				
				adapter.notifyDataSetChanged();
				Log.d("DownloadMtaStopTask", "onPostExecute");
			}
        }
		
		@Override
		protected Void doInBackground(String... urls) {
			try {
				downloadUrl(urls[0]);
			} catch (Exception e) {
				Log.e("DownloadMtaStopTask doInBackground", e.toString());
			}

			return null;
		}
		
		// Download url and store the station list response
		private void downloadUrl(String url) throws IOException {
			Log.d("DownloadMtaStopTask downloadUrl", url);
			// Initializing
			String response = "";
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(url);

			try {
				HttpResponse res = httpclient.execute(httpget);
				HttpEntity httpEntity = res.getEntity();

				InputStream inputStream = httpEntity.getContent();
				BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));

	            String thisLine;
				while((thisLine = in.readLine()) != null) {
					response = response + thisLine;
					Log.d("response size", response.length() + "");
					// Reading stops once the text passes 20000 characters, so the line that
					// crosses the limit is kept and the rest is never read.
					if(response.length()>20000) {
						break;
					}
				}
				
				if(response.contains("stations")) {
					Log.d("DownloadMtaStopTask save response", "");
					SharedPreferences settings = getSharedPreferences("setting", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("response", response);
					// commit writes the preference synchronously, which is acceptable here because
					// this runs on the background thread.
					editor.commit();
					found =1 ;
					
					getMtaStop(response);
				} else {
					// The finally block still runs after this return, so the client is shut down
					// on this path too.
					return;
				}
			} catch (Exception e) {
				Log.e("DownloadMtaStopTask downloadUrl", e.toString());
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
		}
	}
    
    /**
     * Splits the page on "var line", and each piece with a "Stations = new Array()" declaration is
     * one line. Its key is the text before the first "Stations", kept exactly as found. The
     * per-line stops list here is local and separate from the nearby stops field.
     */
    public void getMtaStop(String response) {
    	Log.d("getMtaStop from response", response);
    	Map<String, ArrayList<Stop>> lineDict = common.getLineDict();
    	Map<String, Stop> stopDict = common.getStopDict();
    	String res[] = response.split("var line");
		for(String station : res) {
			if(!station.contains("Stations = new Array()")) {
				continue;
			}
			String line = station.split("Stations")[0];
			ArrayList<Stop> stops = new ArrayList<Stop>();
			String stations[] = station.split("Stations");
			for(String s : stations) {
				// The piece before the first array element has no "]" and is skipped. For an
				// element such as [0]="101,Foo St,2"]; the comma fields give id 101, name Foo St
				// and type 2.
				if(!s.contains("]")) {
					continue;
				}
				String stopName = s.split(",")[1];	
				String stopId = s.split(",")[0];
				stopId = stopId.split("\"")[1];
				// Entries whose id is "x" are not stops and are left out of both maps.
				if(stopId.equals("x")) {
					continue;
				}
				String stopType = s.split(",")[2];
				stopType = stopType.split("\"")[0];
				Stop stop = new Stop();
				stop.stopName = stopName;
				stop.stopId = stopId;
				stop.stopType = stopType;
				stops.add(stop);
				
				Log.d("getMtaStop stopName", stopName);
				// A stop id listed under several lines keeps the entry from the last one parsed,
				// and a repeated line key replaces the earlier list.
				stopDict.put(stopId, stop);
			}
			lineDict.put(line, stops);
		}
		Log.d("lineDict array size", lineDict.size() + "");
		for(String key : lineDict.keySet()) {
			Log.d("lineDict key", key);
		}
    }
    
    /**
     * Replaces each nearby stop's id with the one the application finds for its name, then starts
     * a live-times task under that id; the counter only labels the log.
     */
    public void findStopId() {
		int i = 0;
		for(Stop s : stops) {
			Log.d("nearby Stop", s.stopName);
			String stopId = common.findStopIdFromStopName(s.stopName);		
			s.stopId = stopId;
			
			Log.d("getTimingStopId", s.stopId + " " + i);
	    	if(asyncTasks!=null) {
	    		AsyncTask<String, Void, Void> t = new DownloadTimingStopTask(s).execute();
	        	if(t!=null) {
	        		asyncTasks.add(t);
	        	}
	        }
	    	i++;
		}
    }
}
