/*
 * Holds a subway line's id, name, text and status and maps its name to a display colour; it is
 * Serializable so it can travel as an Intent extra.
 */
package com.appspot.HelloListView;

import android.graphics.Color;

import java.io.Serializable;

public class Line implements Serializable{
	String lineId, lineName, lineText, lineStatus;
	
	/**
	 * Checks run in order and the first match wins, matching the comma lists as substrings: "Q"
	 * falls through to "N,Q,R" and gives yellow, and an unmatched name keeps light gray. lineName
	 * must not be null.
	 */
	public int getBackgroundColor() {
		
		int color = Color.LTGRAY;
		
		if("S,L".contains(lineName)) {
			color = Color.GRAY;
		}
		else if(lineName.contains("7")) {
			color = Color.MAGENTA;
		}
		else if(lineName.contains("G")) {
			color = Color.CYAN;
		}			
		else if("4,5,6".contains(lineName)) {
			color = Color.GREEN;
		}
		else if("1,2,3".contains(lineName)) {
			color = Color.RED;
		}
		else if("N,Q,R".contains(lineName)) {
			color = Color.YELLOW;
		}
		else if("B,D,F,M".contains(lineName)) {
			color = Color.parseColor("#FF7F00");
		}
		else if("A,C,E".contains(lineName)) {
			color = Color.BLUE;
		}
		else if("J,Z".contains(lineName)) {
			color = Color.parseColor("#AE6118"); 
		}
		return color;
	}
	
}
