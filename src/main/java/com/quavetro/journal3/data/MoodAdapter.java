/*
 * Maps mood ids -5 through 11 to the 17 list positions 0 through 16 by an offset of 5. getItem,
 * getItemId and getView subtract 5 from the position, and getMoodIndex adds 5.
 */
package com.quavetro.journal3.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * The adapter for listing moods, whose ids range from -5 to 11.
 */
public class MoodAdapter extends BaseAdapter {
	// ============================================================================================
	// Fields
	// ============================================================================================
	Context context = null;

	// ============================================================================================
	// Public Methods
	// ============================================================================================
	/**
	 * Construct an adapter.
	 */
	public MoodAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Return the list index of a mood.
	 */
	public int getMoodIndex(int moodId) {
		// For example, mood 3 maps to index 8. Any id outside -5..11 maps to index 0, which is
		// mood -5.
		if (moodId <= 11 && moodId >= -5)
			return moodId - -5;
		else
			return 0;
	}

	// ============================================================================================
	// Overrides
	// ============================================================================================
	@Override
	public int getCount() {
		// The count is 5 + 11 + 1 = 17, one row for each id from -5 to 11 inclusive.
		return Math.abs(-5) + 11 + 1;
	}

	@Override
	public Object getItem(int position) {

		// Position 0 gives -5 and position 16 gives 11.
		return position - 5;
	}

	@Override
	public long getItemId(int position) {

		return position - 5;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView result;

		if (convertView == null) {
			result = new ImageView(context);
			result.setPadding(0, 24, 0, 24);
		} else {
			result = (ImageView) convertView;
		}

		// The image is set on every call, so a recycled view shows this position's mood icon.
		result.setImageResource(PR.Methods
				.getEMOResourceIdByEMOId(position - 5));

		return result;
	}

}
