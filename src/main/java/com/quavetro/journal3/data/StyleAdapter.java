package com.quavetro.journal3.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.quavetro.journal3.R;

import java.util.ArrayList;

/** Adapter class which initializes necessary UI elements for GridView displaying styles. It can obtain 
 * style from self-defined resources (style package) and internal resources. Moreover, it can reset 
 * resource name on the run. All the previews of the styles will be cached in this adapter for recycle. 
 * This class uses the resource name (for example: com.xxx.stylename) to distinguish different styles 
 * from each other.
 * 
 * <p><strong>Attention</strong>: The numbering of style will be transformed into a index which is only 
 * used in this class. 
 */
public class StyleAdapter extends BaseAdapter{
	
	private Context contextUsing = null;
	private Context contextResource = null;
	private String resourcePackageName = null;
	private String resourceCategoryName = null;
	private AttributeParser attributeParser = null;
	private ArrayList<Node> styles = null;
	private int count = 0;
	private boolean isFullVersion = false;
	
	/** Constructor. 
	 * @param c a <strong>UIContext</strong> used for creating resource context. 
	 * */
	public StyleAdapter(Context c){
		contextUsing = c;
		attributeParser = new  AttributeParser(contextUsing);
		styles = new ArrayList<StyleAdapter.Node>();
		// Only version state 3 unlocks every style; any other state shows the locked background
		// past the free ones.
		isFullVersion = PR.Methods.getVersionState(contextUsing) == 3;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int location) {
		// Internal styles give just the position ("2"); packaged styles give "package:position".
		return "".equals(resourcePackageName) ? String.valueOf(location) : resourcePackageName + ":" + location;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

    public void resetData(String[][] data){
    }
    
    /** Change the source of style.
     * @param resourceName Package name of a style. If empty, it means using internal styles. */
	public void setResourceName(String resourceName) {
		styles.clear(); //remove old preview cache
		if (TextUtils.isEmpty(resourceName)) {
			contextResource = null;
			resourcePackageName = ""; //using internal resources
			// Internal styles are the three preview slots 0..2 handled by getPreloadPreview.
			count = 3; //default count
		} else {
			resourcePackageName = resourceName;
			try {
				//Create new Context according to the targeting package.
				contextResource = contextUsing.createPackageContext(resourcePackageName, Context.CONTEXT_IGNORE_SECURITY); 
				//Reset attribute parser according to the new context
				attributeParser = new AttributeParser(contextResource); 
				//Change count
				int[] tmpArray = attributeParser.getIntArray("backgroundSetDashLineLength");
				// The length of this array sets how many styles the package offers.
				count = tmpArray != AttributeParser.ARRAY_NOT_FOUND ? tmpArray.length : 0;
			} catch (PackageManager.NameNotFoundException e) {
				//If the selected resource does not exist, clear some data
				contextResource = null;
				count = 0;
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView subView = null;
		if(convertView == null){
			subView = new ImageView(contextUsing);
			subView.setAdjustViewBounds(true);
			subView.setPadding(0, 8, 0, 8);
			subView.setScaleType(ImageView.ScaleType.CENTER);
		} else{
			subView = (ImageView) convertView;
		}
		if(!isFullVersion){
			// Positions 0 to 3 are free, so four styles show without the lock.
			if(position > 3){ //only 4 free styles
				subView.setBackgroundResource(R.drawable.global_locked_feature_bg);
			}else{
				subView.setBackgroundResource(R.drawable.global_empty);
			}
		}
		// Previews are cached per index, so a recycled view still gets its image from the cache
		// without reloading it.
		subView.setImageDrawable(getPreview(position));
		return subView;
	}

	/** Obtain a preview of a style according to its index.
	 * @param index index of a style <strong>maybe not the ultimate number of a style</strong>
	 * @return a preview for displaying
	 * */
	public Drawable getPreview(int index) {
		Drawable dr = null; 
		int i, c = styles.size();
		// Linear search over the cache; it is cleared each time the resource name changes, so
		// indexes from different packages never mix.
		for(i = 0; i < c; i ++){
			if(styles.get(i).index == index){
				dr = styles.get(i).preview;
				return dr;
			}
		}
		// no preview record
		Node node = new Node();
		node.index = index;
		if(TextUtils.isEmpty(resourcePackageName)){ // using internal resources
			node.preview = getPreloadPreview(index);
		} else { // using self-defined resources
			// Packaged previews are looked up by name, e.g. index 2 reads
			// "background_set_preview_2".
			node.preview = attributeParser.getDrawable("background_set_preview_"+index);
		}
		styles.add(node);
		dr = node.preview;
		return dr;
	}

	/** Get a preload style according to its index.
	 * @param index index of a style <strong>maybe not the ultimate number of a style</strong>
	 * @return a preview for displaying
	 * */
	private Drawable getPreloadPreview(int index) {
		int resId = 0;
		switch(index){
		case 1:
			resId = R.drawable.global_entry_style_preview_simple;
			break;
		case 2:
			resId = R.drawable.global_entry_style_preview_sweet;
			break;
		// Any index other than 1 or 2 falls back to this preview.
		default: //0 is included in
			resId = R.drawable.global_entry_style_preview_person;
			break;
		}
		return contextUsing.getResources().getDrawable(resId);
	}

	/** Cache structure for storing previews. */
	private class Node{
		public int index = -1;
		public Drawable preview = null;
		public Node(){	}
	}
}
