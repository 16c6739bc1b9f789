/*
 * Handles an opened deep link by recovering the web address embedded in it, following one redirect
 * from an allowed host and downloading the target into the public Downloads folder as a
 * timestamped .pkpass file. onCreate rewrites the link and, when a network is connected, starts a
 * background task. The task shows a horizontal progress dialog, writes the file, and stores its
 * file URI in the activity field uri. onPostExecute then hands that URI to PKPassFilterActivity
 * when it is set, and finishes the activity in every case.
 */
package com.bridetro.passwallet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.bridetro.global.Global;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class DeepLinkDownloadActivity extends Activity {

	/**
	 * Created in onPreExecute and read both by the download loop and by the progress and
	 * completion callbacks.
	 */
	private ProgressDialog pDialog;
	DownloadFileFromURL downloadFileFromURL;
	/**
	 * Set by the background task only after an uncancelled download; onPostExecute reads it on the
	 * UI thread to decide whether to open the pass.
	 */
	private Uri uri = null;

	/**
	 * Resolves one hop of a shortened address: it returns the Location header without following
	 * it, or null when the response carries none, and bypasses any configured proxy.
	 */
	public static String expandUrl(String shortenedUrl) throws IOException {
		URL url = new URL(shortenedUrl);
		// open connection
		HttpURLConnection httpURLConnection = (HttpURLConnection) url
				.openConnection(Proxy.NO_PROXY);

		// stop following browser redirect
		httpURLConnection.setInstanceFollowRedirects(false);

		// extract location header containing the actual destination URL
		String expandedURL = httpURLConnection.getHeaderField("Location");
		// Reading the header above already sent the request, so no explicit connect is needed
		// before releasing the connection.
		httpURLConnection.disconnect();

		return expandedURL;
	}

	/**
	 * Accepts a host only if it equals one of the two listed domains or ends with a dot plus one
	 * of them, ignoring case; e.g. cdn.short.example passes, while othershort.example fails
	 * because the leading dot is required.
	 */
	private static boolean isPassHost(URL url) {
		String host = url.getHost();
		if (host == null) {
			return false;
		}
		host = host.toLowerCase(Locale.US);
		for (String domain : new String[] { "api.example", "short.example" }) {
			if (host.equals(domain) || host.endsWith("." + domain)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_deep_link_download);

			Intent intent = getIntent();
			String url = intent.getDataString();

			// Skip the deep-link scheme, then request with the embedded scheme
			try {
				String firstString = url.substring(url.indexOf("//") + 2);
				String scheme = firstString.toLowerCase(Locale.US).startsWith("https:") ? "https://" : "http://";
				url = firstString.substring(firstString.indexOf("//") + 2);
				url = scheme + url;

			} catch (Exception e) {
				url = url.replaceAll("pocket://", "");
			}

			// check for internet connection.
			ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			// With no active or connected network, the activity shows a message and closes without
			// starting the task.
			if (conMan.getActiveNetworkInfo() != null
					&& conMan.getActiveNetworkInfo().isConnected()) {
				downloadFileFromURL = new DownloadFileFromURL();
				// From Honeycomb on, plain execute runs tasks one after another, so the thread
				// pool executor lets this download run alongside other tasks.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					downloadFileFromURL.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, url);
				} else {
					downloadFileFromURL.execute(url);
				}

			} else {
				Toast.makeText(this, getString(R.string.check_net_connection),
						Toast.LENGTH_LONG).show();
				finish();
			}

		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		try {
			// The field is null when no task was started, and the try absorbs that case;
			// cancel(true) also interrupts a running download.
			downloadFileFromURL.cancel(true);
		} catch (Exception e) {
		}
	}

	class DownloadFileFromURL extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(DeepLinkDownloadActivity.this);
			pDialog.setMessage(getString(R.string.download_file));
			pDialog.setIndeterminate(false);
			pDialog.setMax(100);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// The user cannot cancel the dialog, but the loop below still checks whether it is
			// showing.
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@SuppressLint("DefaultLocale")
		@Override
		protected String doInBackground(String... f_url) {
			int count;

			try {

				URL url = new URL(f_url[0]);

				// Only links on the allowed hosts are fetched; for others, a message is posted to
				// the UI thread, since this worker thread cannot show a toast.
				if (isPassHost(url)) {

					HttpURLConnection connection;

					Log.e(Global.TAG, "url " + f_url[0]);

					if (url.getProtocol().toLowerCase().equals("https")) {
						connection = (HttpsURLConnection) url
								.openConnection();
					} else {
						connection = (HttpURLConnection) url.openConnection();
					}

					// The first response is expected to redirect: its Location header gives the
					// file address, and exactly one hop is followed.
					connection.setInstanceFollowRedirects(false);
					String expandedURL = connection.getHeaderField("Location");
					connection.disconnect();

					// A missing Location header makes this constructor throw; the catch logs it,
					// uri stays null, and the activity simply finishes.
					url = new URL(expandedURL);

					Log.e(Global.TAG, "url1 " + expandedURL);

					if (url.getProtocol().toLowerCase().equals("https")) {
						connection = (HttpsURLConnection) url
								.openConnection();
					} else {
						connection = (HttpURLConnection) url.openConnection();
					}

					// getting file length
					connection.connect();
					int lengthOfFile = connection.getContentLength();

					// input stream to read file - with 8k buffer
					InputStream input = new BufferedInputStream(url.openStream(), 8192);

					// The current time in milliseconds names the file, e.g. 1000 becomes
					// Downloads/1000.pkpass, so downloads made at different milliseconds get
					// distinct names.
					long timeStamp = new Date().getTime();

					// Output stream to write file
					OutputStream output = new FileOutputStream(Environment
							.getExternalStoragePublicDirectory(
									Environment.DIRECTORY_DOWNLOADS).toString()
							+ "/" + timeStamp + ".pkpass");

					byte data[] = new byte[1024];

					long total = 0;

					while ((count = input.read(data)) != -1) {

						// Cancellation stops the copy; the partial file stays on disk, but uri is
						// not set.
						if (isCancelled()) {
							break;
						}

						try {
							// If the dialog is no longer showing, the task cancels itself through
							// the activity's field, so the next pass of the loop breaks.
							if (!pDialog.isShowing()) {
								downloadFileFromURL.cancel(true);
							}
						} catch (Exception e) {
						}

						total += count;
						// Progress is the percentage of bytes read so far, e.g. 4096 of 8192 gives
						// (4096*100)/8192 = 50; total is a long, so the product does not overflow
						// for large files.
						publishProgress(""
								+ (int) ((total * 100) / lengthOfFile));
						output.write(data, 0, count);
					}

					output.flush();
					output.close();
					input.close();

					// Only an uncancelled download records its URI; the path is rebuilt from the
					// same timestamp, so it matches the file just written.
					if (!isCancelled()) {

						String destinationFile = Environment
								.getExternalStoragePublicDirectory(
										Environment.DIRECTORY_DOWNLOADS)
								.toString()
								+ "/" + timeStamp + ".pkpass";

						File file = new File(destinationFile);

						uri = Uri.fromFile(new File(file.getAbsolutePath()));
					}
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(DeepLinkDownloadActivity.this,
									getString(R.string.only_pkpass_download), Toast.LENGTH_LONG).show();
						}
					});
				}
			} catch (Exception e) {
				Log.e(Global.TAG, "exception " + e.getMessage());
			}

			// onPostExecute reads the uri field rather than this null result.
			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			// Parses the percentage string published by the loop into the dialog's 0 to 100 bar.
			pDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(String file_url) {

			try {
				// Guarded so that a failure closing the dialog does not stop the hand-off below.
				pDialog.cancel();
			} catch (Exception e) {
			}
			if ((uri != null)) {

				Intent filterIntent = new Intent(getApplicationContext(),
						PKPassFilterActivity.class);
				filterIntent.putExtra("uriString", uri.toString());
				// CLEAR_TOP removes activities above an existing PKPassFilterActivity in the task
				// instead of stacking another.
				filterIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(filterIntent);
				overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_left);
			}

			// Finishes whether or not a pass was opened, including after a failed download or a
			// host that was not allowed.
			finish();
		}
	}
}
