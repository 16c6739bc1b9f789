/*
 * Handles a scanned SMS by opening a message composer for its number with the body prefilled.
 */
package com.bridetro.barcodescanner.result;

import android.content.Intent;
import android.net.Uri;

import com.bridetro.barcodescanner.android.CaptureActivity;
import com.bridetro.passwallet.R;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.SMSParsedResult;

public final class SMSResultHandler extends ResultHandler {

	SMSResultHandler(CaptureActivity activity, ParsedResult result) {
		super(activity, result);
	}

	@Override
	public int getDisplayTitle() {
		return R.string.scan_result_sms;
	}

	@Override
	public int getButtonText() {
		return R.string.scan_button_sms;
	}

	@Override
	public void handleButtonPress() {
		SMSParsedResult sms = (SMSParsedResult) getResult();
		// Only the first number goes into the smsto: URI, and the body travels in the sms_body
		// extra: numbers {a, b} give smsto:a.
		launchIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + sms.getNumbers()[0]))
				.putExtra("sms_body", sms.getBody()));
	}
}
