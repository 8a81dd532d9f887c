/*
 * Plain record for one stop, with fields set directly by code in the same package.
 */
package com.appspot.HelloListView;

import java.io.Serializable;
import java.util.ArrayList;

public class Stop implements Serializable 
{
	String stopName;
	String stopId;
	String stopType;
	String lineId;
	String timing;
	String routeName;
	// only applicable to nearby
	transient ArrayList<NearbyActivity.NearbyLine> lines;
	String direction;
	String stopIndicator;
	String latitude;
	String longitude;
	String agency;
	String towards;
	String routes;
	double distance;		

	public Stop()
	{
		lines = new ArrayList<NearbyActivity.NearbyLine>();
	}
}
