/*
 * Application-wide position tracker. At start-up it subscribes to every provider and seeds itself
 * from the newest cached fix. Each later fix replaces ld and is reverse-geocoded into a city name
 * stored in mData, plus an address shown in mTv when a screen has set it. Until the first fix,
 * getLd returns -1 coordinates and getmData returns null.
 */
package com.dorberel.data;

import java.util.List;

import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.TextView;

public class Location extends Application implements LocationListener {
	public TextView mTv;
	private String mData;
	private LocData ld = new LocData();
	private Geocoder geocoder;

	public static class LocData {
		public double latitude = -1;
		public double longitude = -1;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		geocoder = new Geocoder(this);
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		android.location.Location last = null;
		for (String provider : lm.getAllProviders()) {
			try {
				// Asks for updates every 5000 ms with no minimum distance. A provider the app may
				// not use throws SecurityException, which is logged and skipped so the remaining
				// providers still register.
				lm.requestLocationUpdates(provider, 5000, 0, this);
				android.location.Location l = lm.getLastKnownLocation(provider);
				// Of the cached fixes, the one with the latest time wins. Providers with no cached
				// fix are passed over.
				if (l != null && (last == null || l.getTime() > last.getTime())) {
					last = l;
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
		if (last != null) {
			onLocationChanged(last);
		}
	}

	public String getmData() {
		return mData;
	}

	public LocData getLd() {
		return ld;
	}

	@Override
	public void onLocationChanged(android.location.Location location) {
		LocData d = new LocData();
		d.latitude = location.getLatitude();
		d.longitude = location.getLongitude();
		// The new LocData is swapped in only after both coordinates are set, so an object a caller
		// already got from getLd is never changed.
		ld = d;
		try {
			List<Address> list = geocoder.getFromLocation(d.latitude, d.longitude, 1);
			// With no result, no locality or a geocoder exception, mData and mTv keep their
			// previous values.
			if (list != null && !list.isEmpty() && list.get(0).getLocality() != null) {
				Address address = list.get(0);
				String city = address.getLocality();
				// A trailing 市 is dropped, so a locality of "AB市" is stored as "AB".
				mData = city.endsWith("市") ? city.substring(0, city.length() - 1) : city;
				if (mTv != null) {
					mTv.setText(address.getAddressLine(0) != null ? address.getAddressLine(0) : mData);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
