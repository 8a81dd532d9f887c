/*
 * Keeps the map's pins in a list and serves them to ItemizedOverlay through size() and
 * createItem(i). Adding or clearing calls populate() so the overlay rereads the list.
 */
package com.appspot.HelloListView;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * Pin overlay of the map screen: one marker per stop added.
 */
public class MapItem extends ItemizedOverlay<OverlayItem> {
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	Context mContext;

	public MapItem(Drawable defaultMarker, Context context) {
		super(defaultMarker);
		mContext = context;
	}

	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		// populate() makes ItemizedOverlay read the items again through size() and createItem, so
		// a change it doesn't follow stays off the map.
		populate();
	}

	public void clear() {
		mOverlays.clear();
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}
}
