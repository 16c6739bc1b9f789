package com.bridetro.passwallet;

import android.graphics.Bitmap;

/**
 * Row model for one pass in the list; colors are packed ints, and both bitmaps are stored as
 * given.
 */
public class RowDataListItemForPassFile {
	
	// Bitmap of the Logo
	protected Bitmap mLogoBitmap;
	
	// Bitmap of the background
	protected Bitmap mBackgroundBitmap;
	
	// Background color of the offer
	protected int mBackGroundColor;
	
	// Logo Text of the offer
	protected String mLogoText;
	
	// Foreground color of the offer
	protected int mForegroundColor;
	
	// Header text of the offer
	protected String headerText;
	
	/**
	 * Value shown with headerText.
	 */
	protected String headerValueText;

	public RowDataListItemForPassFile(Bitmap logoBitmap, Bitmap backgroundBitmap, int backgroundColor,
			String logoText, int foreGroundColor, String headerText, String headerValueText) {
		this.mLogoBitmap = logoBitmap;
		this.mBackgroundBitmap = backgroundBitmap;
		this.mBackGroundColor = backgroundColor;
		this.mLogoText = logoText;
		this.mForegroundColor = foreGroundColor;
		this.headerText = headerText;
		this.headerValueText = headerValueText;
	}
}
