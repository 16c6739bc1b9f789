/*
 * Renders pass rows in a list, each with a logo image, logo text, an optional header and value
 * pair, and a rounded background. The constructor scans the item list once and records which
 * positions have a background bitmap and which have both header strings non-empty. getView
 * consults those position lists to pick each row's look. Rows reuse inflated views through a
 * holder that caches child lookups, and each styling step sits in its own try, so one failing part
 * leaves the others applied.
 */
package com.bridetro.passwallet;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridetro.util.RoundedCornersDrawable;

import java.util.ArrayList;
import java.util.List;

public class CustomAdapterForPassFileContent extends ArrayAdapter<RowDataListItemForPassFile>
{
	private LayoutInflater layoutInflater;
	/**
	 * Filled only in the constructor, so it reflects the list as it was passed in; later changes
	 * to the items are not seen here.
	 */
	private ArrayList<Integer> backgroundBitmapPosition  = new ArrayList<Integer>();
	/**
	 * Positions whose header and header value are both non-empty, likewise fixed at construction.
	 */
	private ArrayList<Integer> eventOfferPosition  = new ArrayList<Integer>();

	private class ViewHolder {
		private View mRow;
		private ImageView imageViewLogo;
		private TextView logoTextView;

		private TextView headerTextView;
		private TextView headerValueTextView;

		
		private LinearLayout parentLayout;
		private LinearLayout topLayout;

		public ViewHolder(View row) {
			mRow = row;
		}

		public ImageView getLogoImage() {
			if (null == imageViewLogo) {
				imageViewLogo = (ImageView) mRow.findViewById(R.id.logoImageView);
			}

			return imageViewLogo;
		}

		public TextView getLogoTextView() {
			if (null == logoTextView) {
				logoTextView = (TextView) mRow.findViewById(R.id.logoTextView);

			}
			return logoTextView;
		}
		public TextView getHeaderTextView() {
			if (null == headerTextView) {
				headerTextView = (TextView) mRow.findViewById(R.id.headerTextView);
			}

			return headerTextView;
		}
		public TextView getHeaderValueTextView() {
			if (null == headerValueTextView) {
				headerValueTextView = (TextView) mRow.findViewById(R.id.headerValueTextView);
			}

			return headerValueTextView;
		}		

		public LinearLayout getParentLayout() {
			if (null == parentLayout) {
				parentLayout = (LinearLayout) mRow.findViewById(R.id.parentLinerLayout);
			}

			return parentLayout;
		}				
		public LinearLayout getTopLayout() {
			if (null == topLayout) {
				topLayout = (LinearLayout) mRow.findViewById(R.id.topLinearLayout);
			}

			return topLayout;
		}		
	}

	public CustomAdapterForPassFileContent(Context context, int resource, List<RowDataListItemForPassFile> objects) {
		super(context, resource, objects);

		this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		for (int i = 0; i < objects.size(); i++) {
			RowDataListItemForPassFile rowData = objects.get(i);
			
			if (null!= rowData.mBackgroundBitmap) {
				backgroundBitmapPosition.add(i);
			}
			
			// Requires both header strings to be non-null, since equals is called on them; the
			// pair is marked for display only when neither is empty.
			if (!rowData.headerText.equals("") && !rowData.headerValueText.equals("")) {
				eventOfferPosition.add(i);
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;

		try 
		{
			RowDataListItemForPassFile rowDataItem = getItem(position);

			if(convertView == null){
				// Inflated with a null parent, so the layout parameters of the row's XML root are
				// not applied.
				convertView = layoutInflater.inflate(R.layout.listforpassfilecontent, null);
				viewHolder = new ViewHolder(convertView);
				
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			try {
				ImageView imageViewLogo = viewHolder.getLogoImage();
			
				imageViewLogo.setImageBitmap(rowDataItem.mLogoBitmap);			
			}catch (Exception e) {
			}								
			
			try  {
				TextView logoTextView = viewHolder.getLogoTextView();

				logoTextView.setText(rowDataItem.mLogoText);
				// Logo text, header and header value all share the item's foreground color.
				logoTextView.setTextColor(rowDataItem.mForegroundColor);
			}
			catch (Exception e) {
			}



			try {
				TextView headerTextView = viewHolder.getHeaderTextView();
				TextView headerValueTextView = viewHolder.getHeaderValueTextView();

				if (eventOfferPosition.contains(position)) {
					headerTextView.setText(rowDataItem.headerText);
					headerTextView.setTextColor(rowDataItem.mForegroundColor);
					
					headerValueTextView.setTextColor(rowDataItem.mForegroundColor);
					headerValueTextView.setText(rowDataItem.headerValueText);

				}
				else {
					// Cleared rather than left alone, because a recycled row may still show
					// another item's header.
					headerTextView.setText("");
					headerValueTextView.setText("");
					
				}
			}catch (Exception e) {
			}											

			try {
				LinearLayout parentLayout = viewHolder.getParentLayout();
				
				// A recorded bitmap is drawn with rounded corners; otherwise the shared
				// rounded_corner shape is set and tinted with the item's background color.
				if (backgroundBitmapPosition.contains(position)) {
					parentLayout.setBackgroundDrawable(new RoundedCornersDrawable(convertView.getResources(), rowDataItem.mBackgroundBitmap));
				}else{
					parentLayout.setBackgroundResource(R.drawable.rounded_corner);
					// The cast assumes rounded_corner yields a GradientDrawable; if it fails, the
					// catch below only logs, and the height step after it is skipped.
					GradientDrawable drawable = (GradientDrawable) parentLayout.getBackground();
					drawable.setColor(rowDataItem.mBackGroundColor);							
				}
				
				LinearLayout topLayout = viewHolder.getTopLayout();				
				// Height is reset from the content_list_height dimension on every bind, overriding
				// what the inflated layout set.
				topLayout.getLayoutParams().height = (int) convertView.getResources().getDimension(R.dimen.content_list_height);
				
			}
			catch (Exception e) {
				// Log.v throws on a null message, so the logging call is itself guarded.
				try {
					Log.v("PassApp", e.getMessage());					
				}catch (Exception e2) {
				}
			}
			
		} catch (Exception e1) {

		}
		return convertView;
	}
}
