package com.bridetro.passwallet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.HorizontalScrollView;

/**
 * The slide menu's scroller (layout activity_main, one horizontal container). It scrolls only
 * when told to (the slide button), never by touch.
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public interface SizeCallback {
		void onGlobalLayout();

		void getViewSize(int idx, int w, int h, int[] dims);
	}

	/**
	 * Adds the children at once; on the first layout sizes them by the callback from this view's
	 * size, and on the layout after that scrolls to child scrollToViewIdx.
	 */
	public void initViews(final View[] children, final int scrollToViewIdx, final SizeCallback sizeCallback) {
		ViewGroup parent = (ViewGroup) getChildAt(0);
		for (View child : children) {
			parent.addView(child);
		}
		getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			private boolean sized = false;
			private int scrollToX = 0;

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				if (!sized) {
					sized = true;
					sizeCallback.onGlobalLayout();
					int[] dims = new int[2];
					for (int i = 0; i < children.length; i++) {
						sizeCallback.getViewSize(i, getMeasuredWidth(), getMeasuredHeight(), dims);
						ViewGroup.LayoutParams params = children[i].getLayoutParams();
						params.width = dims[0];
						params.height = dims[1];
						children[i].setLayoutParams(params);
						if (i < scrollToViewIdx) {
							scrollToX += dims[0];
						}
					}
					return;
				}
				getViewTreeObserver().removeGlobalOnLayoutListener(this);
				scrollTo(scrollToX, 0);
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}
}
