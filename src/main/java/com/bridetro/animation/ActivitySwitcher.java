/*
 * Runs a 3D turn of a view about a vertical axis through the display's centre, either from face-on
 * to edge-on or from edge-on back to face-on. animationOut turns the view away, holds the last
 * frame and then calls the listener, so a caller can start the next screen only once the view is
 * hidden. animationIn turns a view back in and reports nothing.
 */
package com.bridetro.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

/** Flips a screen's container about its vertical axis, away from view and back into it. */
public class ActivitySwitcher {

	/**
	 * Length of each flip in milliseconds, passed to setDuration by every FlipAnimation.
	 */
	private static final int DURATION = 300;

	public interface AnimationFinishedListener {
		void onAnimationFinished();
	}

	/**
	 * Rotates from 0 to -90 degrees at an accelerating pace; fill-after keeps the view edge-on
	 * after the end, so it does not snap back before the listener has acted.
	 */
	public static void animationOut(View container, WindowManager windowManager, final AnimationFinishedListener listener) {
		Animation flip = new FlipAnimation(windowManager, 0, -90);
		flip.setInterpolator(new AccelerateInterpolator());
		flip.setFillAfter(true);
		flip.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				listener.onAnimationFinished();
			}
		});
		container.startAnimation(flip);
	}

	public static void animationIn(View container, WindowManager windowManager) {
		Animation flip = new FlipAnimation(windowManager, 90, 0);
		flip.setInterpolator(new DecelerateInterpolator());
		container.startAnimation(flip);
	}

	private static class FlipAnimation extends Animation {
		private final float fromDegrees;
		private final float toDegrees;
		private final float centerX;
		private final float centerY;
		private final Camera camera = new Camera();

		@SuppressWarnings("deprecation")
		FlipAnimation(WindowManager windowManager, float fromDegrees, float toDegrees) {
			Display display = windowManager.getDefaultDisplay();
			this.fromDegrees = fromDegrees;
			this.toDegrees = toDegrees;
			centerX = display.getWidth() / 2.0f;
			centerY = display.getHeight() / 2.0f;
			setDuration(DURATION);
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			Matrix matrix = t.getMatrix();
			camera.save();
			// The angle moves linearly with interpolated time: for animationIn, from 90 to 0, a
			// time of 0.5 gives 90 + (0 - 90) * 0.5 = 45 degrees.
			camera.rotateY(fromDegrees + (toDegrees - fromDegrees) * interpolatedTime);
			camera.getMatrix(matrix);
			camera.restore();
			// Camera rotation pivots on the origin, so shifting by minus the centre before and
			// back after makes the turn pivot on the display centre rather than the view's corner.
			matrix.preTranslate(-centerX, -centerY);
			matrix.postTranslate(centerX, centerY);
		}
	}
}
