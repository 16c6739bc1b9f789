/*
 * Opens the system's new-event screen with a scanned event's summary, start, location and
 * description, plus its end when one is given.
 */
package com.bridetro.barcodescanner.result;

import android.content.Intent;
import android.provider.CalendarContract;

import com.bridetro.barcodescanner.android.CaptureActivity;
import com.bridetro.passwallet.R;
import com.google.zxing.client.result.CalendarParsedResult;
import com.google.zxing.client.result.ParsedResult;

public final class CalendarResultHandler extends ResultHandler {

	CalendarResultHandler(CaptureActivity activity, ParsedResult result) {
		super(activity, result);
	}

	@Override
	public int getDisplayTitle() {
		return R.string.scan_result_calendar;
	}

	@Override
	public int getButtonText() {
		return R.string.scan_button_add_calendar;
	}

	@Override
	public void handleButtonPress() {
		CalendarParsedResult event = (CalendarParsedResult) getResult();
		// The begin time is the start timestamp as a long; the four extras are put whatever their
		// values.
		Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
				.putExtra(CalendarContract.Events.TITLE, event.getSummary())
				.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.getStartTimestamp())
				.putExtra(CalendarContract.Events.EVENT_LOCATION, event.getLocation())
				.putExtra(CalendarContract.Events.DESCRIPTION, event.getDescription());
		// A negative end timestamp is taken as no end, and the end-time extra is left out.
		if (event.getEndTimestamp() >= 0) {
			intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.getEndTimestamp());
		}
		launchIntent(intent);
	}
}
