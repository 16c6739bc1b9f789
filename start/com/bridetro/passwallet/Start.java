// The start: the app's host here is Robolectric. Starts the server stand-ins on loopback and points
// Global at them, grants the manifest's permissions, opens the screen for the arguments, runs its
// pending work and follows the screens the app starts, printing their texts and saving screenshots.
//   mvn -q test -Dtest=Start [-Dpass=FILE.pkpass | -Duri=URI] [-Dclick=idName,...] (a view in a list row taps the row)
// In -Duri the text PORT stands for the stand-ins' port, e.g. -Duri=pocket://http://short.example:PORT/SERIAL
package com.bridetro.passwallet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.bridetro.global.Global;
import com.bridetro.stubs.StubServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Start {

	private static final int WIDTH = 1080, HEIGHT = 1920, SCREENS = 6;

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		String pass = System.getProperty("pass"), uri = System.getProperty("uri");
		String[] clicks = System.getProperty("click", "").split(",");
		// One external storage, as on a device: the screens read Downloads under either name.
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		downloads.mkdirs();
		StubServers servers = StubServers.start(pass != null ? new File(pass).getAbsoluteFile().getParentFile() : downloads);
		Global.remoteAPIUrl = servers.apiUrl;
		Global.remoteBitmapUrl = servers.bitmapUrl;
		try {
			shadowOf(app).grantPermissions(pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
			Intent intent;
			if (uri != null) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.replace("PORT", String.valueOf(servers.port))));
			} else if (pass != null) {
				File copy = new File(downloads, new File(pass).getName());
				Files.copy(new File(pass).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
				intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(copy));
			} else {
				intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
			}
			for (int n = 1; intent != null && n <= SCREENS; n++) {
				ResolveInfo ri = pm.resolveActivity(intent, 0);
				if (ri == null) {
					System.out.println("no screen of the app for " + intent);
					break;
				}
				Class<? extends Activity> cls = Class.forName(ri.activityInfo.name).asSubclass(Activity.class);
				Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
				runPendingWork();
				show(n, activity);
				for (String name : clicks) {
					int id = name.isEmpty() ? 0 : activity.getResources().getIdentifier(name, "id", app.getPackageName());
					View v = id == 0 ? null : activity.findViewById(id);
					if (v != null && v.isShown()) {
						System.out.println("tap " + name);
						tap(v);
						runPendingWork();
					}
				}
				intent = shadowOf(app).getNextStartedActivity();
			}
		} finally {
			servers.stop();
		}
	}

	/** Runs posted work (the clock moves 0.5 s a round) and waits for AsyncTasks until quiet, about 10 s at most. */
	static void runPendingWork() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int quiet = 0, i = 0; quiet < 3 && i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Thread.sleep(100);
			boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
			quiet = idle && !picassoLoading() ? quiet + 1 : 0;
		}
	}

	/** Taps the view, or the list row that holds it as a list does. */
	private static void tap(View v) {
		for (View row = v; row.getParent() instanceof View; row = (View) row.getParent()) {
			if (row.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) row.getParent();
				int position = list.getPositionForView(row);
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
				return;
			}
		}
		v.performClick();
	}

	/** Picasso names a thread after the request it loads and "Picasso-Idle" once done. */
	private static boolean picassoLoading() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			String name = t.getName();
			if (name.startsWith("Picasso-") && !name.matches("Picasso-(Idle|Dispatcher|Stats|refQueue)")) {
				return true;
			}
		}
		return false;
	}

	/** Prints the screen's class and shown texts and writes target/screens/<n>-<SimpleName>.png. */
	private static void show(int n, Activity activity) throws Exception {
		View decor = activity.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collectTexts(decor, texts);
		System.out.println("screen " + n + ": " + activity.getClass().getName() + texts);
		decor.measure(MeasureSpec.makeMeasureSpec(WIDTH, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(HEIGHT, MeasureSpec.EXACTLY));
		decor.layout(0, 0, WIDTH, HEIGHT);
		Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/screens", n + "-" + activity.getClass().getSimpleName() + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  screenshot " + file);
	}

	private static void collectTexts(View v, StringBuilder texts) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			texts.append("\n  ").append(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collectTexts(((ViewGroup) v).getChildAt(i), texts);
			}
		}
	}
}
