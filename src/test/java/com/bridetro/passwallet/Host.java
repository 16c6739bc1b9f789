package com.bridetro.passwallet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.bridetro.global.Global;
import com.bridetro.stubs.StubServers;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** What the start does for the app, for the tests: one external storage, the stand-ins, the permissions. */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {

	protected Application app;
	protected StubServers servers;
	protected LocalDatabase db;

	/** Starts the stand-ins serving the Downloads folder and points Global at them; grants the manifest's permissions. */
	@Before
	public void startHost() throws Exception {
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		downloads.mkdirs();
		servers = StubServers.start(downloads);
		Global.remoteAPIUrl = servers.apiUrl;
		Global.remoteBitmapUrl = servers.bitmapUrl;
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions);
		db = new LocalDatabase(app);
	}

	@After
	public void stopHost() {
		servers.stop();
	}

	/** Taps Add; once the add task has closed the screen, destroys it at once, as the system may, then runs the rest. */
	static void addThenDestroy(ActivityController<? extends Activity> screen) throws InterruptedException {
		screen.get().findViewById(R.id.addBtn).performClick();
		for (int n = 0; n < 200 && !screen.get().isFinishing(); n++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		screen.pause().stop().destroy();
		idle();
	}

	/** Runs the posted work and waits for the background tasks, as the start does. */
	static void idle() throws InterruptedException {
		Start.runPendingWork();
	}
}
