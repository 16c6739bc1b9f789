/*
 * Base for the handlers of each scanned content type: subclasses give a title and button label as
 * string resource ids plus a button action, while this class holds the activity and parsed result
 * and starts the intents those actions build.
 */
package com.bridetro.barcodescanner.result;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.bridetro.barcodescanner.android.CaptureActivity;
import com.bridetro.passwallet.R;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;

public abstract class ResultHandler {

	private final CaptureActivity activity;
	private final ParsedResult result;

	ResultHandler(CaptureActivity activity, ParsedResult result) {
		this.activity = activity;
		this.result = result;
	}

	/**
	 * Takes the raw decode result as well but stores only the activity and the parsed result.
	 */
	ResultHandler(CaptureActivity activity, ParsedResult result, Result rawResult) {
		this(activity, result);
	}

	ParsedResult getResult() {
		return result;
	}

	public String getDisplayContents() {
		return result.getDisplayResult();
	}

	public abstract int getDisplayTitle();

	public abstract int getButtonText();

	public abstract void handleButtonPress();

	final void openUri(String action, String uri) {
		launchIntent(new Intent(action, Uri.parse(uri)));
	}

	final void webSearch(String query) {
		launchIntent(new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, query));
	}

	/**
	 * Every button action ends here: when no installed app accepts the intent, a toast is shown
	 * instead of the exception reaching the caller.
	 */
	final void launchIntent(Intent intent) {
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, R.string.scan_no_app, Toast.LENGTH_LONG).show();
		}
	}
}
