/*
 * Public implementation of the camera-opening contract, marked for the Gingerbread API level, that
 * returns the no-argument Camera.open() result directly.
 */
package com.bridetro.barcodescanner.camera.open;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public final class GingerbreadOpenCameraInterface implements OpenCameraInterface {

	@Override
	  public Camera open() {
	    return Camera.open();
	  }

}
