/*
 * Adapts the file browser model's listing to rows showing an icon and a name, and passes item taps
 * and clicks on to the model. Both the row count and the row data come from the model, so whatever
 * navigation the model performs appears once the list rebinds; this controller never calls
 * notifyDataSetChanged itself.
 */
package com.quavetro.journal3.controllers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavetro.journal3.FileBrowserView;
import com.quavetro.journal3.R;
import com.quavetro.journal3.models.FileBrowserModel;

public class FileBrowserController extends BaseAdapter implements View.OnClickListener, AdapterView.OnItemClickListener
{
	// *** Inner Class ***
	private class ViewHolder
	{
		ImageView icon = null;
		TextView fileName = null;
	}

	// *** Member Variable ***
	private FileBrowserModel model = null;
	private FileBrowserView view = null;
	private LayoutInflater factory = null;
	/**
	 * Holds the node of the row last filled in getView; it is replaced on each bind and read only
	 * within that same call.
	 */
	private FileBrowserModel.FileInfoNode fileInfo = null;

	// **********
	// Constructor
	// **********
	public FileBrowserController(FileBrowserModel model, FileBrowserView view)
	{
		this.model = model;
		this.view = view;
		this.factory = LayoutInflater.from(view);
	}

	// **********
	// Abstract Method From OnItemClickListener
	// **********
	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id)
	{
		this.model.clickFile(position);
	}

	// **********
	// Abstract Method From OnClickListener
	// **********
	@Override
	public void onClick(View v)
	{
		// Any view registered with this listener goes up a level, because the clicked view's id is
		// never checked.
		this.model.goUp();
	}

	// **********
	// Abstract Method From BaseAdapter
	// **********
	@Override
	public int getCount()
	{
		return this.model.getListLength();
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View represent, ViewGroup parent)
	{
		View root;
		ViewHolder vh;
		if (represent == null)
		{
			root = this.factory.inflate(R.layout.file_browser_node, null);
			vh = new ViewHolder();
			vh.icon = (ImageView) root.findViewById(R.id.fileBrowserNode_imageView_icon);
			vh.fileName = (TextView) root.findViewById(R.id.fileBrowserNode_textView_fileName);
			root.setTag(vh);
		}
		else
		{
			root = represent;
			vh = (ViewHolder) root.getTag();
		}
		// Resolve view
		this.fileInfo = this.model.getFileInfo(position);
		vh.fileName.setText(this.fileInfo.fileName);
		if (this.fileInfo.isFolder)// Folders use a pseudo file name as icon key
			vh.icon.setImageDrawable(this.model.getIconByName(".314159265543"));
		else
			vh.icon.setImageDrawable(this.model.getIconByName(this.fileInfo.fileName));
		return root;
	}

	// **********
	// General Function
	// **********
	public void toReturnData()
	{
		// Hands the browser's result back through the model.
		this.model.returnData();
	}

}
