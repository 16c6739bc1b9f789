// Stand-in for the Facebook SDK's com.facebook.share.widget.ShareDialog: logs the content it is asked to share.
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

	private static ShareLinkContent lastShown;

	public ShareDialog(Activity activity) {
	}

	public static boolean canShow(Class<?> contentType) {
		return true;
	}

	public void show(ShareLinkContent content) {
		Log.d("FacebookStub", "ShareDialog.show " + content);
		lastShown = content;
	}

	/** Test hook: the content that the last dialog showed, or null. */
	public static ShareLinkContent getLastShownContent() {
		return lastShown;
	}
}
