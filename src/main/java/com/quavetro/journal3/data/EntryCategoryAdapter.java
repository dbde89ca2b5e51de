/*
 * Lists entry categories as icon-and-name rows for an AdapterView. The constructor gathers
 * category ids and names from the DataBox together with the preset ids and names, stores them as
 * two arrays, and makes a LayoutInflater. getView reuses rows through a ViewHolder and fetches
 * each icon again on every bind. getCategoryIndex turns a stored category id into a list position.
 */
package com.quavetro.journal3.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavetro.journal3.R;
import com.quavetro.journal3.entities.EntryCategory;

/**
 * The Adapter for listing categories.
 * 
 * @see EntryCategory
 */
public class EntryCategoryAdapter extends BaseAdapter {

	// ============================================================================================
	// Inner Class
	// ============================================================================================
	private class ViewHolder {
		/**
		 * Caches the row's child views, so a recycled row skips findViewById.
		 */
		protected ImageView icon = null;
		protected TextView name = null;
	}

	// ============================================================================================
	// Internal Fields
	// ============================================================================================
	int[] categoryIds = null;
	/**
	 * Read at the same position as categoryIds in getView, so entry i must name category
	 * categoryIds[i].
	 */
	String[] categoryNames = null;

	DataBox mBox = null;
	LayoutInflater factory = null;

	Context context = null;

	ImageView iconView = null;
	TextView nameView = null;

	// ============================================================================================
	// Lifecycle
	// ============================================================================================
	public EntryCategoryAdapter(DataBox box, Context context) {

		mBox = box;
		this.context = context;
		categoryIds = EntryCategory.getAllEntryCategoryIds(mBox,
				EntryCategory.getPresetIds());
		categoryNames = EntryCategory.getAllEntryCategoryNames(mBox,
				EntryCategory.getPresetNames(context));
		factory = LayoutInflater.from(context);
	}

	// ============================================================================================
	// Overrides or Implements
	// ============================================================================================
	@Override
	public int getCount() {

		return categoryIds.length;
	}

	@Override
	public Object getItem(int position) {

		// Returns the category id, boxed as an Integer, rather than a row object.
		return categoryIds[position];
	}

	@Override
	public long getItemId(int position) {

		// The row id is always 0, so callers must use getItem for the category id.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result;
		ViewHolder holder;

		if (convertView == null) {
			// The row is inflated with no parent, so the parent's layout params are not applied to
			// the row root.
			result = factory.inflate(R.layout.edit_view_category_node, null);
			holder = new ViewHolder();
			holder.icon = ((ImageView) result
					.findViewById(R.id.editViewCategoryNode_imageView_icon));
			holder.name = ((TextView) result
					.findViewById(R.id.editViewCategoryNode_name));

			// Stores the holder on the row so the else branch can get it back when convertView is
			// reused.
			result.setTag(holder);
		} else {
			result = convertView;
			holder = (ViewHolder) result.getTag();
		}

		holder.icon.setImageBitmap(EntryCategory.getIconById(context, mBox,
				categoryIds[position]));
		holder.name.setText(categoryNames[position]);

		return result;
	}

	// ============================================================================================
	// Public methods
	// ============================================================================================
	public int getCategoryIndex(int entryCategoryId) {
		// Does a linear scan for the id. For example, with ids {3, 7, 9}, id 7 gives position 1.
		// An id that is absent falls back to the position of the default category id.
		int categoryIndex = 0;
		int listCount = categoryIds.length;

		for (int i = 0; i < listCount; i++) {
			if (categoryIds[i] == entryCategoryId) {
				categoryIndex = i;
				return categoryIndex;
			}
		}

		// this entry category is deleted, display the default category
		categoryIndex = getCategoryIndex(EntryCategory.getDefaultCategoryId());

		return categoryIndex;
	}
}
