/*
 * Single-method contract that hands its caller an opened Camera instance.
 */
package com.bridetro.barcodescanner.camera.open;

import android.hardware.Camera;

public interface OpenCameraInterface {

	  public Camera open();
}
