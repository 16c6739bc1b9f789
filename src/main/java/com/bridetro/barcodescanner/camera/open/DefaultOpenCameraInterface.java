/*
 * Opens the device camera by returning the platform's no-argument Camera.open() result.
 */
package com.bridetro.barcodescanner.camera.open;

import android.hardware.Camera;

final class DefaultOpenCameraInterface implements OpenCameraInterface {
	  
	  @Override
	  public Camera open() {
		    return Camera.open();
		  }

}
