// Stand-in for the Facebook SDK's com.facebook.CallbackManager: the login stand-in answers without an activity result.
package com.facebook;

import android.content.Intent;
import android.util.Log;

public interface CallbackManager {

	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return new CallbackManager() {
				@Override
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					Log.d("FacebookStub", "CallbackManager.onActivityResult " + requestCode + " " + resultCode);
					return false;
				}
			};
		}
	}
}
