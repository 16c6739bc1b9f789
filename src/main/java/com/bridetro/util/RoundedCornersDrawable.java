package com.bridetro.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class RoundedCornersDrawable extends BitmapDrawable {

	private final BitmapShader bitmapShader;

	private final Paint p;
	
	private final RectF rect;
	
	private final float borderRadius;

	public RoundedCornersDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
		// draw() scales the bitmap to fill the rect, so CLAMP repeats no edge pixels.
		bitmapShader = new BitmapShader(getBitmap(), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		p = getPaint();
		p.setAntiAlias(true); // set anti alias so it smooths
		p.setShader(bitmapShader);
		// Until the first draw the rect is a list row: the screen width less 35dp; at density 2 a
		// 1080px screen gives 1080 - 70 = 1010px.
		float factor = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 35, res.getDisplayMetrics());
		int deviceWidthPixels = res.getDisplayMetrics().widthPixels;
		deviceWidthPixels = deviceWidthPixels - (int) factor;
		// Height is a fixed 200px at any density.
		rect = new RectF(0, 0, deviceWidthPixels, 200f); 
		DisplayMetrics metrics = res.getDisplayMetrics();
		borderRadius = (10 * metrics.density); // set the border radius
	}

	@Override
	public void draw(Canvas canvas) {
		// Draws into getBounds(), with the bitmap scaled to fill them.
		rect.set(getBounds());
		Matrix matrix = new Matrix();
		matrix.setRectToRect(new RectF(0, 0, getBitmap().getWidth(), getBitmap().getHeight()), rect, Matrix.ScaleToFit.FILL);
		bitmapShader.setLocalMatrix(matrix);
		canvas.drawRoundRect(rect, borderRadius, borderRadius, p); 
	}
}
