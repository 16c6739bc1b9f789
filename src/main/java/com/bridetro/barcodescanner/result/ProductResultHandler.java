/*
 * Handles a scanned product code by offering a web search for it.
 */
package com.bridetro.barcodescanner.result;

import com.bridetro.barcodescanner.android.CaptureActivity;
import com.bridetro.passwallet.R;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ProductParsedResult;

public final class ProductResultHandler extends ResultHandler {

	/**
	 * The raw decode result is handed up, but the base constructor keeps only the activity and
	 * parsed result.
	 */
	ProductResultHandler(CaptureActivity activity, ParsedResult result, Result rawResult) {
		super(activity, result, rawResult);
	}

	@Override
	public int getDisplayTitle() {
		return R.string.scan_result_product;
	}

	@Override
	public int getButtonText() {
		return R.string.scan_button_web_search;
	}

	@Override
	public void handleButtonPress() {
		// The query is the normalized product ID instead of the display text.
		webSearch(((ProductParsedResult) getResult()).getNormalizedProductID());
	}
}
