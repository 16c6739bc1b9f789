// Stand-in for Google Play services' com.google.android.gms.maps.SupportMapFragment: a plain view, no map tiles.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("MapsStub", "SupportMapFragment.onCreateView");
		return new FrameLayout(inflater.getContext());
	}

	/**
	 * Never null here, whereas the real getMap() gives null until the fragment's view is ready.
	 */
	public GoogleMap getMap() {
		return map;
	}
}
