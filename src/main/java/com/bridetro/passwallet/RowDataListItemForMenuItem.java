package com.bridetro.passwallet;

/**
 * Row model pairing a menu image resource id with its tag.
 */
public class RowDataListItemForMenuItem {
	// image of the Menu Item
	protected int mMenuItemImageId;
	// Tag of the Menu Item
	protected String mMenuItemTag;
	
	public RowDataListItemForMenuItem(int mMenuItemImageId, String mMenuItemTag) {
		super();
		this.mMenuItemImageId = mMenuItemImageId;
		this.mMenuItemTag = mMenuItemTag;
	}
	
}
