/*
 * Turns a raw decoded barcode into a matching result handler. The raw result is first parsed by
 * the ZXing ResultParser, and the parsed type then selects one handler class. Only static use is
 * possible because the constructor is private.
 */
package com.bridetro.barcodescanner.result;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.bridetro.barcodescanner.android.CaptureActivity;

public final class ResultHandlerFactory {
	

	private ResultHandlerFactory() { }

	/**
	 * Product, ISBN and the text fallback also receive the raw result alongside the parsed one;
	 * the other handlers get only the parsed form.
	 */
	public static ResultHandler makeResultHandler(CaptureActivity activity, Result rawResult) {
	    ParsedResult result = parseResult(rawResult);

		ResultHandler handler;

	    switch (result.getType()) {
			case ADDRESSBOOK:
				handler = new AddressBookResultHandler(activity, result);
				break;
			case EMAIL_ADDRESS:
				handler = new EmailAddressResultHandler(activity, result);
				break;
			case PRODUCT:
		      handler = new ProductResultHandler(activity, result, rawResult);
		      break;
		      
			case URI:
		      handler = new URIResultHandler(activity, result);
		      break;
		      
			case GEO:
		      handler = new GeoResultHandler(activity, result);
		      break;
		      			            
			case TEL:
		      handler = new TelResultHandler(activity, result);
		      break;
		      
			case SMS:
		      handler = new SMSResultHandler(activity, result);
		      break;
		      			      
			case CALENDAR:
		      handler = new CalendarResultHandler(activity, result);
		      break;			      
		      
			case ISBN:
		      handler = new ISBNResultHandler(activity, result, rawResult);
		      break;		          
		      		      
			// Any parsed type not listed above falls through to the text handler, so every call
			// returns a newly built handler and never null.
			default:
		      handler = new TextResultHandler(activity, result, rawResult); 
		      break;
		    }
		return handler;
	  }
	
	/**
	 * Delegates to ResultParser.parseResult, which chooses the parsed form of the raw result.
	 */
	private static ParsedResult parseResult(Result rawResult) {
		    return ResultParser.parseResult(rawResult);
	  }	
	
}
