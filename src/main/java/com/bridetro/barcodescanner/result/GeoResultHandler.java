/*
 * Handles a scanned geographic location by offering to show it on a map.
 */
package com.bridetro.barcodescanner.result;

import android.content.Intent;

import com.bridetro.barcodescanner.android.CaptureActivity;
import com.bridetro.passwallet.R;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ParsedResult;

public final class GeoResultHandler extends ResultHandler {

	GeoResultHandler(CaptureActivity activity, ParsedResult result) {
		super(activity, result);
	}

	@Override
	public int getDisplayTitle() {
		return R.string.scan_result_geo;
	}

	@Override
	public int getButtonText() {
		return R.string.scan_button_show_map;
	}

	@Override
	public void handleButtonPress() {
		// The result's geo URI is opened with ACTION_VIEW, so whichever app handles that URI shows
		// it; with none, launchIntent shows a toast.
		openUri(Intent.ACTION_VIEW, ((GeoParsedResult) getResult()).getGeoURI());
	}
}
