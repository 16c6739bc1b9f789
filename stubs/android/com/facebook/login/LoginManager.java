// Stand-in for the Facebook SDK's com.facebook.login.LoginManager: every login succeeds. The answer is posted
// to the main looper, so it reaches the callback registered right after the login was started.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {

	private static final String TAG = "FacebookStub";
	private static LoginManager instance;
	private FacebookCallback<LoginResult> callback;

	private LoginManager() {
	}

	public static synchronized LoginManager getInstance() {
		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}

	public void logOut() {
		Log.d(TAG, "LoginManager.logOut");
	}

	public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
		Log.d(TAG, "LoginManager.logInWithPublishPermissions " + permissions);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					Log.d(TAG, "LoginManager login succeeded");
					callback.onSuccess(new LoginResult());
				}
			}
		});
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		Log.d(TAG, "LoginManager.registerCallback");
		this.callback = callback;
	}
}
