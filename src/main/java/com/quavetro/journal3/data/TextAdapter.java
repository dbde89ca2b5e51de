package com.quavetro.journal3.data;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavetro.journal3.R;

/** This class organizes a series of texts into a pure String list which 
 * can be displayed in GridView. And attention that its outer class should 
 * set the visible behavior of GridView themselves. 
 * */
public class TextAdapter extends BaseAdapter {

	private String[] texts = null;
	private Object[] underlyingData = null;
	private Context mContext  = null;
	private int padding;
	
	public TextAdapter(Context c, String[] txt, Object[] underlyingData){
		mContext = c;
		texts = txt;
		this.underlyingData = underlyingData;
		// The dimension is truncated to int before doubling, e.g. 4.5 becomes 4, then 8 pixels.
		padding = (int)mContext.getResources().getDimension(R.dimen.globalPaddingSize) * 2;
	}
	
	@Override
	public int getCount() {
		return texts.length;
	}
	
	/**
	 * Does not notify the view; callers must call notifyDataSetChanged themselves. Both arrays
	 * should have the same length so an index means the same item in each.
	 */
	public void resetData(String[] txt, Object[] data){
		texts = txt;
		underlyingData = data;
	}

	@Override
	public Object getItem(int index) {
		return texts[index];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public Object getUnderlyingData(int index) {
		return underlyingData[index];
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		TextView subView = null;
		if(convertView == null){
			subView = new TextView(mContext);
			subView.setTextColor(mContext.getResources().getColor(R.color.colorBlack));
			subView.setBackgroundResource(R.drawable.global_list_node_selector);
			subView.setPadding(padding, padding, padding, padding);
		}else{
			subView = (TextView)convertView;
		}
		subView.setText(texts[index]);
		return subView;
	}
	
	/** Get the index of the value in the underlying data, or -1 if it is absent. */
	public int getTextIndex(String value){
		int index = -1;
		for(int i = 0; i < underlyingData.length; i ++){
			// Each element is cast to String, so underlying data holding other types throws
			// ClassCastException. TextUtils.equals treats two nulls as equal. The first match wins
			// on duplicates.
			if(TextUtils.equals((String) underlyingData[i], value)){
				index = i;
				break;
			}
		}
		return index;
	}
}
