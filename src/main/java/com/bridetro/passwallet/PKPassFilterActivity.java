/*
 * Routes an incoming pass link to the matching add screen. The URI comes from the "uriString"
 * extra, or else from the intent data, and Util.getOfferType classifies it. The coupon, first
 * event, second event or generic add activity is then started with the scheme and URI as extras,
 * and this activity finishes itself.
 */
package com.bridetro.passwallet;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

import com.bridetro.util.Util;

public class PKPassFilterActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pkpass_filter);
		
		String uriString = "";
		// Without extras getExtras() returns null, so the exception leaves uriString empty and the
		// intent data branch runs.
		try{
			uriString = this.getIntent().getExtras().getString("uriString");
		}catch(Exception e) {
			// do nothing
		}
		
		String scheme;
		
		String uriPathToSave;
		
		if(uriString != null && !uriString.equals("")) {
			
			Uri uri = Uri.parse(uriString);
			
			scheme = uri.getScheme();
			
			uriPathToSave = uri.toString();
			
		}else {
			Intent intent = getIntent();
			
			// Only "%20" is decoded, so "my%20pass.pkpass" is saved as "my pass.pkpass".
			Uri uri = Uri.parse(intent.getData().toString().replaceAll("%20", " "));
			
			scheme = uri.getScheme();
			
			uriPathToSave = uri.toString();
			
		}
		
		String offerType = Util.getOfferType(uriPathToSave, this);
		
		Intent addPassActivityIntent;
		
		if(offerType.equals("coupon")) {
			addPassActivityIntent = new Intent(getApplicationContext(), CouponAddActivity.class);
		}else if(offerType.equals("first_event_type")) {
			addPassActivityIntent = new Intent(getApplicationContext(), FirstEventAddActivity.class);
		}else if(offerType.equals("second_event_type")) {
			addPassActivityIntent = new Intent(getApplicationContext(), SecondEventAddActivity.class);
		}else {
			addPassActivityIntent = new Intent(getApplicationContext(), GenericOfferAddActivity.class);
		}
		
		addPassActivityIntent.putExtra("scheme", scheme);
		addPassActivityIntent.putExtra("uriString" , uriPathToSave);
		
		startActivity(addPassActivityIntent);
		
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		finish();
	}

	
}
