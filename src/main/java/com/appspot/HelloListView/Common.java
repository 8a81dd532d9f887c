/*
 * Application-wide lookup tables: loadStopDict parses the raw stops resource into stopDict keyed
 * by stop id, then loadLineDict parses the raw lines resource into lineDict, a list of those Stop
 * objects per line id. loadLineDict reads stopDict, so it only finds stops after loadStopDict has
 * run. findStopIdFromStopName matches a name with a parenthesized line list against lineDict to
 * recover a stop id.
 */
package com.appspot.HelloListView;

import android.app.Application;
import android.util.Log;

import com.appspot.nycsubwaytimes.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Common extends Application{
	Map<String, Stop> stopDict = new HashMap<String, Stop>();
	Map<String, ArrayList<Stop>> lineDict = new HashMap<String, ArrayList<Stop>>(); 
	
	public HashMap<String, Stop> getStopDict(){
		return (HashMap<String, Stop>) stopDict;	
	}
	
	public HashMap<String, ArrayList<Stop>> getLineDict(){
		return (HashMap<String, ArrayList<Stop>>) lineDict;
	}

	/**
	 * Reads the whole resource into one buffer sized by available() and parses only lines
	 * containing ",,", taking fields 0, 2, 4 and 5 as id, name, latitude and longitude; ids longer
	 * than three characters are skipped, a repeated id replaces the earlier entry, and an
	 * exception is logged, keeping entries parsed so far.
	 */
	public void loadStopDict(){
		try {
			InputStream in_s = getResources().openRawResource(R.raw.stops);
			byte[] b = new byte[in_s.available()];
			in_s.read(b);
			in_s.close();
			String[] stopArray = (new String(b)).split("\n");
			for (String stopStr: stopArray) {
				if (stopStr.contains(",,")) {
					String stopName = stopStr.split(",")[2];
					String stopId = stopStr.split(",")[0];
					if (stopId.length()>3) {continue;}
					String latitude = stopStr.split(",")[4];
					String longitude = stopStr.split(",")[5];
					Stop stop = new Stop();
					stop.stopId = stopId;
					stop.stopName = stopName;
					stop.latitude = latitude;
					stop.longitude = longitude;
					Log.d("loadStopDict stopName", stopName);
					stopDict.put(stopId, stop);
				}
			}
			Log.d("loadStopDict count", String.valueOf(stopDict.size()));
		} catch (Exception e) {
        		Log.e("Common stopsDict", e.toString());
		}
	}
	
	public void loadLineDict(){
		try {
			InputStream in_s = getResources().openRawResource(R.raw.lines);
			byte[] b = new byte[in_s.available()];
			in_s.read(b);
			in_s.close();
			// Each chunk between "Next" markers is one line; its key is the line id of its last
			// ",," row, so a chunk with no such row is stored under a null key with an empty list.
			String[] lineArray = (new String(b)).split("Next");
			for (String lineStr: lineArray) {
				String lineId = null;
				ArrayList<Stop> stops = new ArrayList<Stop>(); //a list of stops 				
				String[] stopArray = lineStr.split("\n");
				for (String stopStr: stopArray) {
					if (stopStr.contains(",,")) {
						// line id is the third '_' part of the first field, before any dot
						lineId = stopStr.split(",")[0];
						lineId = lineId.split("\\.")[0];
						lineId = lineId.split("_")[2];
						// stopDict keeps only ids of up to three characters, so longer ids are cut
						// to match.
						String stopId = stopStr.split(",")[3];
            					if (stopId.length()>3) {stopId = stopId.substring(0,3);} 
						// Stops missing from stopDict are left out.
						Stop stop = stopDict.get(stopId);
						if (stop != null) {stops.add(stop);}
					}
				}
				lineDict.put(lineId, stops);
				Log.d("loadLineDict line", lineId+" "+stops.size());		
			}
			Log.d("loadLineDict count", String.valueOf(lineDict.size()));
		} catch (Exception e) {
        		Log.e("Common loadLineDict", e.toString());
		}
	}
	
	/**
	 * Requires a "(" in stopName: the text after it up to ")" or the first comma is the line id,
	 * with S read as GS. E.g. "Times Sq - 42 St (N,Q,R)" gives keyword "42" and line N; one N stop
	 * whose name contains "42" gives its id, several are narrowed by their first word appearing in
	 * stopName, and none gives "".
	 */
	public String findStopIdFromStopName(String stopName) {
		// This method attemps to find a stop Id 
        	String stopId = "";
        	String keyword = "";
        	String[] keywordArray = stopName.split("\\(")[0].split(" ");
        // take the digits of the first word that has at least two of them
       	for (String word: keywordArray) {
        	keyword = word.replaceAll("\\D+","");
       		if (keyword.length()>1) {break;}
        	}
        	// Without a keyword of two or more digits, the first word of the full name longer than
        	// two characters is used.
        	if (keyword.length()<2) {
        		String[] keyArray = stopName.split(" ");
        		for (String key: keyArray) {
				if (key.length()>2) {	
					keyword = key;
					break;	
				}
			}
       		}
		Log.d("stopName keyword", keyword);
		String lineId = stopName.split("\\(")[1].split("\\)")[0].split(",")[0];
		if (lineId.equals("S")) {lineId = "GS";}
		ArrayList<Stop> stops = lineDict.get(lineId);
		ArrayList<Stop> result = new ArrayList<Stop>();
		if (stops != null) {
			for (Stop mtaStop: stops) {
				if (mtaStop.stopName.contains(keyword)) {
					result.add(mtaStop);
				}
			}			
		}	
		if (result.size() ==1) {
			stopId = result.get(0).stopId;
			Log.d("nearby StopId found", keyword);
		}
		else if (result.size()>1) {
			for (Stop mtaStop: result) {
				keyword = mtaStop.stopName.split(" ")[0];
				if (stopName.contains(keyword)){
					stopId = mtaStop.stopId;
					Log.d("nearby StopId from a group", mtaStop.stopId);
					break;
				}
			}
		}
		return stopId;
	}
	
}
