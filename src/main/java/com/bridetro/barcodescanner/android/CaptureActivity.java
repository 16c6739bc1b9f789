/*
 * Shows a live camera preview and decodes barcodes from it one frame at a time. The camera is
 * opened in onResume or once camera permission is granted, and released in onPause; the preview
 * starts only when both the camera and the surface exist, whichever comes second. Each frame comes
 * from a one-shot preview callback and is decoded on a background executor: a miss asks for
 * another frame, a hit ends scanning. A hit is either returned as text and format to a caller that
 * used the scan action, or shown through a type-specific handler with its own action button.
 */
package com.bridetro.barcodescanner.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bridetro.barcodescanner.camera.open.GingerbreadOpenCameraInterface;
import com.bridetro.barcodescanner.commons.executor.AsyncTaskExecInterface;
import com.bridetro.barcodescanner.commons.executor.HoneycombAsyncTaskExecInterface;
import com.bridetro.barcodescanner.result.ResultHandler;
import com.bridetro.barcodescanner.result.ResultHandlerFactory;
import com.bridetro.passwallet.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private static final String TAG = CaptureActivity.class.getSimpleName();
	/**
	 * An incoming intent with this action marks a caller that wants the decoded text back as the
	 * activity result.
	 */
	private static final String SCAN_ACTION = "com.bridetro.barcodescanner.android.SCAN";
	private static final int PERMISSION_REQUEST_CODE = 1;

	private final AsyncTaskExecInterface taskExec = new HoneycombAsyncTaskExecInterface();
	private IntentSource source;
	private SurfaceHolder holder;
	/**
	 * Whether the preview surface currently exists; set by the surface callbacks and read by
	 * openCamera to decide whether to start the preview now.
	 */
	private boolean hasSurface;
	private Camera camera;
	/**
	 * Preview frame size, read once when the camera opens; every frame is decoded as a YUV plane
	 * of this size.
	 */
	private int previewWidth;
	private int previewHeight;
	private View resultView;
	private TextView resultTitle;
	private TextView resultContents;
	private Button resultButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		resultView = findViewById(R.id.result_view);
		resultTitle = (TextView) findViewById(R.id.result_title);
		resultContents = (TextView) findViewById(R.id.result_contents);
		resultButton = (Button) findViewById(R.id.result_button);
		holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		holder.addCallback(this);
		source = SCAN_ACTION.equals(getIntent().getAction()) ? IntentSource.NATIVE_APP_INTENT : IntentSource.NONE;
		// The camera then opens from onRequestPermissionsResult or a later onResume; openCamera
		// returns early when already open, so both paths together open it once.
		if (!checkPermission()) {
			requestPermission();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (checkPermission()) {
			openCamera();
		}
	}

	@Override
	protected void onPause() {
		// Nulling the field makes openCamera open a fresh camera on the next resume, and stops a
		// decode still in flight from asking the released camera for another frame.
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	public Camera getCamera() {
		return camera;
	}

	private void openCamera() {
		if (camera != null) {
			return;
		}
		camera = new GingerbreadOpenCameraInterface().open();
		Camera.Size size = camera.getParameters().getPreviewSize();
		previewWidth = size.width;
		previewHeight = size.height;
		// Without a surface yet, surfaceCreated starts the preview later.
		if (hasSurface) {
			startPreview();
		}
		// One-shot: only the next frame is delivered, and DecodeTask asks again after a miss, so
		// frames are decoded one after another instead of for every preview frame.
		camera.setOneShotPreviewCallback(this);
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			Log.e(TAG, "preview display", e);
		}
		camera.startPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		hasSurface = true;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		hasSurface = false;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera previewCamera) {
		decodeFrame(data, previewWidth, previewHeight);
	}

	public void decodeFrame(byte[] data, int width, int height) {
		// Decoding runs on the thread pool to keep the UI thread free; the frame bytes are the
		// task's single argument.
		taskExec.execute(new DecodeTask(width, height), data);
	}

	private void handleDecode(Result rawResult) {
		// A caller that used the scan action gets the text and format as extras with RESULT_OK,
		// and the screen closes without showing the result view.
		if (source == IntentSource.NATIVE_APP_INTENT) {
			Intent intent = new Intent();
			intent.putExtra("SCAN_RESULT", rawResult.getText());
			intent.putExtra("SCAN_RESULT_FORMAT", rawResult.getBarcodeFormat().toString());
			setResult(RESULT_OK, intent);
			finish();
			return;
		}
		// Otherwise the factory supplies a handler for this result, which gives the title,
		// contents, button label and button action.
		final ResultHandler handler = ResultHandlerFactory.makeResultHandler(this, rawResult);
		resultTitle.setText(handler.getDisplayTitle());
		resultContents.setText(handler.getDisplayContents());
		resultButton.setText(handler.getButtonText());
		resultButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.handleButtonPress();
			}
		});
		// No new frame is requested after a hit, so scanning stops while the result is shown.
		resultView.setVisibility(View.VISIBLE);
	}

	/**
	 * Width and height are fixed when the task is created, so each frame is read with the size
	 * current at that moment.
	 */
	private final class DecodeTask extends AsyncTask<byte[], Void, Result> {

		private final int width;
		private final int height;

		DecodeTask(int width, int height) {
			this.width = width;
			this.height = height;
		}

		@Override
		protected Result doInBackground(byte[]... frame) {
			// The whole frame is the crop area, offset 0,0 at full width and height, with no
			// horizontal mirroring.
			PlanarYUVLuminanceSource luminance = new PlanarYUVLuminanceSource(frame[0], width, height, 0, 0, width, height, false);
			try {
				return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(luminance)));
			} catch (NotFoundException e) {
				// A frame with no barcode is an ordinary outcome and comes back as null instead of
				// an error.
				return null;
			}
		}

		@Override
		protected void onPostExecute(Result rawResult) {
			if (rawResult != null) {
				handleDecode(rawResult);
			} else if (camera != null) {
				camera.setOneShotPreviewCallback(CaptureActivity.this);
			}
		}
	}

	private boolean checkPermission() {
		return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}

	private void requestPermission() {
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
			Toast.makeText(this, getString(R.string.scan_camera_permission_msg), Toast.LENGTH_LONG).show();
		}
		ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == PERMISSION_REQUEST_CODE) {
			// An empty result array counts as a denial and only shows the toast.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				openCamera();
			} else {
				Toast.makeText(this, getString(R.string.scan_camera_permission_msg), Toast.LENGTH_LONG).show();
			}
		}
	}
}
