/*
 * Renders menu rows, each an image plus a label, for a list view. getView inflates the row layout
 * only when no recycled view is offered and attaches a holder to it. The holder finds child views
 * lazily and keeps them, so recycled rows skip repeated lookups.
 */
package com.bridetro.passwallet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class CustomAdapterForMenuItems extends ArrayAdapter<RowDataListItemForMenuItem> {

	private LayoutInflater layoutInflater;

	/**
	 * Caches a row's child views after their first lookup; one holder lives in each row's tag.
	 */
	private class ViewHolder {
		private View mRow;
		private ImageView itemImageView;
		private TextView itemTagTextView;

		public ViewHolder(View row) {
			mRow = row;
		}

		public ImageView getItemImageView() {
			if (null == itemImageView) {
				itemImageView = (ImageView) mRow.findViewById(R.id.itemImageView);
			}
			return itemImageView;
		}

		public TextView getItemTagTextView() {
			if (null == itemTagTextView) {
				itemTagTextView = (TextView) mRow.findViewById(R.id.itemName);
			}
			return itemTagTextView;
		}
	}

	public CustomAdapterForMenuItems(Context context, int resource, List<RowDataListItemForMenuItem> objects) {
		super(context, resource, objects);

		this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;

		try 
		{
			RowDataListItemForMenuItem rowDataItem = getItem(position);

			// A null convertView means no row can be reused, so a new one is inflated and tagged;
			// otherwise the holder stored in the tag is read back.
			if(convertView == null){
				convertView = layoutInflater.inflate(R.layout.list_layout_menuitems, null);
				viewHolder = new ViewHolder(convertView);
				
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			ImageView itemImageView = viewHolder.getItemImageView();			

			// Both image and label are rewritten on every call because a recycled row still shows
			// the previous item's content.
			itemImageView.setImageResource(rowDataItem.mMenuItemImageId);
		

			TextView itemTagTextView = viewHolder.getItemTagTextView();
				
			itemTagTextView.setText(rowDataItem.mMenuItemTag);


		}
		catch (Exception e) {
			
		}
		return convertView;
	}
}
