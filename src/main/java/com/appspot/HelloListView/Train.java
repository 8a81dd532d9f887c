/*
 * One arrival row: its line, stop, direction and display timing, all stored as strings.
 */
package com.appspot.HelloListView;

public class Train {
	String lineId;
	String stopId;
	String stopName;
	String directionId;
	String direction;
	String timing;
	String status;
	String platformId;
}
