/*
 * Handles a scanned phone number by offering to dial it.
 */
package com.bridetro.barcodescanner.result;

import android.content.Intent;

import com.bridetro.barcodescanner.android.CaptureActivity;
import com.bridetro.passwallet.R;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.TelParsedResult;

public final class TelResultHandler extends ResultHandler {

	TelResultHandler(CaptureActivity activity, ParsedResult result) {
		super(activity, result);
	}

	@Override
	public int getDisplayTitle() {
		return R.string.scan_result_tel;
	}

	@Override
	public int getButtonText() {
		return R.string.scan_button_dial;
	}

	@Override
	public void handleButtonPress() {
		// ACTION_DIAL opens the dialer with the number filled in but does not place the call, so
		// no call permission is needed.
		openUri(Intent.ACTION_DIAL, ((TelParsedResult) getResult()).getTelURI());
	}
}
