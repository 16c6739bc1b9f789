/*
 * Opens a mail composer for a scanned e-mail, with recipients, subject and body passed as extras.
 */
package com.bridetro.barcodescanner.result;

import android.content.Intent;
import android.net.Uri;

import com.bridetro.barcodescanner.android.CaptureActivity;
import com.bridetro.passwallet.R;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.ParsedResult;

public final class EmailAddressResultHandler extends ResultHandler {

	EmailAddressResultHandler(CaptureActivity activity, ParsedResult result) {
		super(activity, result);
	}

	@Override
	public int getDisplayTitle() {
		return R.string.scan_result_email_address;
	}

	@Override
	public int getButtonText() {
		return R.string.scan_button_email;
	}

	@Override
	public void handleButtonPress() {
		EmailAddressParsedResult email = (EmailAddressParsedResult) getResult();
		// A bare mailto: URI with ACTION_SENDTO offers only apps that handle that scheme; the
		// recipients travel as an array in EXTRA_EMAIL instead of inside the URI.
		launchIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
				.putExtra(Intent.EXTRA_EMAIL, email.getTos())
				.putExtra(Intent.EXTRA_SUBJECT, email.getSubject())
				.putExtra(Intent.EXTRA_TEXT, email.getBody()));
	}
}
