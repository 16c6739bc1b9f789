/*
 * Handles a scanned link by offering to open it.
 */
package com.bridetro.barcodescanner.result;

import android.content.Intent;

import com.bridetro.barcodescanner.android.CaptureActivity;
import com.bridetro.passwallet.R;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.URIParsedResult;

public final class URIResultHandler extends ResultHandler {

	URIResultHandler(CaptureActivity activity, ParsedResult result) {
		super(activity, result);
	}

	@Override
	public int getDisplayTitle() {
		return R.string.scan_result_uri;
	}

	@Override
	public int getButtonText() {
		return R.string.scan_button_open;
	}

	@Override
	public void handleButtonPress() {
		// The URI is opened with ACTION_VIEW, so the app chosen depends on its scheme, such as a
		// browser for an http link; with no such app a toast appears.
		openUri(Intent.ACTION_VIEW, ((URIParsedResult) getResult()).getURI());
	}
}
