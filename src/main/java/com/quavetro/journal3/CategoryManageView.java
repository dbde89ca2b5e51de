/*
 * Lists entry categories from the database, with a footer row for adding a new one, and edits or
 * deletes them through an inline panel and a context menu. A tap on a category stores its list
 * position in the ListView's tag and opens a context menu anchored on a button from the layout; a
 * tap on the footer stores null there. showEditPanel reads that tag to load the chosen category,
 * or a blank one, into the shared categoryEditing object, and OK saves it and reloads the
 * adapter's id list. A picked icon comes back through onActivityResult, gets rounded corners and
 * is put on categoryEditing. The DataBox is opened in onCreate and closed in onDestroy.
 */
package com.quavetro.journal3;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quavetro.journal3.data.DataBox;
import com.quavetro.journal3.entities.EntryCategory;
import com.quavetro.journal3.external.AlertDialog;

public final class CategoryManageView extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener
{
	private CategoryAdapter categoryAdapter = null;
	private ListView listViewCategories = null;
	private DataBox box = null;
	private AlertDialog dialogDelete = null;
	/**
	 * A single object reused for every edit: showEditPanel reloads or resets it, onActivityResult
	 * sets its icon, and the OK button saves it.
	 */
	private EntryCategory categoryEditing = null;
	protected ImageView imageViewIcon = null;
	protected EditText editTextName = null;
	private LinearLayout linearLayoutContainer = null;
	private Button buttonContext = null;
	/**
	 * Item ids for the context menu, matched again in onContextItemSelected.
	 */
	private final int CONTEXT_MENU_CMD_EDIT = 0, CONTEXT_MENU_CMD_DELETE = 1, CONTEXT_MENU_CMD_RETURN = 2;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// initializeBase opens the DataBox before initializeWidget builds the adapter, because the
		// adapter reads ids from the box straight away.
		initializeBase();
		initializeWidget();
		// A recreated activity opens the edit panel it had, so a picked icon has a panel to land in.
		if(savedInstanceState != null && savedInstanceState.containsKey("editPosition"))
		{
			int position = savedInstanceState.getInt("editPosition");
			listViewCategories.setTag(position < 0 ? null : position);
			showEditPanel();
		}
		return;
	}
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if(linearLayoutContainer != null && linearLayoutContainer.getVisibility() == View.VISIBLE)
		{
			// A null tag is saved as -1, since a Bundle int cannot hold null; onCreate turns -1
			// back into null, which restores an add rather than an edit.
			outState.putInt("editPosition", listViewCategories.getTag() == null ? -1 : (Integer)listViewCategories.getTag());
		}
	}
	@Override
	protected void onDestroy()
	{
		if(box != null)
		{
			box.close();
			box = null;
		}
		super.onDestroy();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// A cancelled picker leaves the icon unchanged.
		if(resultCode == RESULT_CANCELED){return;}
		Bundle extras = data.getExtras();
		if(extras == null){return;}
		// The picker sends the cropped image back as a Bitmap under the "data" extra, because
		// onClick set return-data.
		Bitmap bitmap = (Bitmap)extras.getParcelable("data");
		if(bitmap != null)
		{
			// round the picked icon's corners through a rounded-rect mask
			RectF rectBorder = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
			Bitmap bitmapRounded = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvasAdd = new Canvas(bitmapRounded);
			Paint paintAdd = new Paint(Paint.ANTI_ALIAS_FLAG);
			paintAdd.setColor(0xffff0000);
			canvasAdd.drawRoundRect(rectBorder, 8.0f, 8.0f, paintAdd);
			// The red rounded rectangle only acts as an alpha mask; with DST_IN, drawing it over
			// the picked bitmap keeps only the pixels where the mask is opaque, so the corners
			// outside the radius-8 curve become transparent.
			paintAdd.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			Bitmap bitmapOut = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			canvasAdd = new Canvas(bitmapOut);
			canvasAdd.drawBitmap(bitmap, 0, 0, null);
			canvasAdd.drawBitmap(bitmapRounded, 0, 0, paintAdd);
			// The rounded icon is set on categoryEditing now but reaches the database only when OK
			// is pressed.
			categoryEditing.icon = bitmapOut;
			imageViewIcon.setImageBitmap(bitmapOut);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		menu.setHeaderTitle(R.string.categoryManageView_context_title);
		menu.add(0, CONTEXT_MENU_CMD_EDIT, 0, R.string.global_contextMenu_edit);
		menu.add(0, CONTEXT_MENU_CMD_DELETE, 0, R.string.global_contextMenu_delete);
		menu.add(0, CONTEXT_MENU_CMD_RETURN, 0, R.string.global_contextMenu_return);
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean flagReturn = true;
		switch(item.getItemId())
		{
			// RETURN just closes the menu.
			case CONTEXT_MENU_CMD_EDIT:
			{
				showEditPanel();
				break;
			}
			case CONTEXT_MENU_CMD_DELETE:
			{
				showDeleteDialog();
				break;
			}
			case CONTEXT_MENU_CMD_RETURN:
			{
				break;
			}
			default:
			{
				flagReturn = super.onContextItemSelected(item);
				break;
			}
		}
		return flagReturn;
	}
	private void initializeWidget()
	{
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// getWindow().requestFeature must also run before setContentView.
		setContentView(R.layout.toolkit_common_view);
		listViewCategories = (ListView)findViewById(R.id.toolkitCommonView_listView_content);
		// The footer is added before setAdapter and counts as the last position, so in onItemClick
		// getCount()-1 is the add row.
		listViewCategories.addFooterView(setupListFooterView());
		categoryAdapter = new CategoryAdapter(this, box);
		listViewCategories.setAdapter(categoryAdapter);
		listViewCategories.setOnItemClickListener(this);
		initializeHeader();
		buttonContext = (Button)findViewById(R.id.toolkitCommonView_button_longPress);
		// Registering this button is what lets openContextMenu show the menu on a plain row tap;
		// the ListView itself is not registered for a context menu.
		registerForContextMenu(buttonContext);
		registerForContextMenu(buttonContext);
		return;
	}
	private View setupListFooterView()
	{
		View viewFooter = LayoutInflater.from(this).inflate(R.layout.global_list_footer_add, null);
		((TextView)viewFooter.findViewById(R.id.globalListFooterAdd_textView_text)).setText(R.string.categoryManageView_label_add);
		return viewFooter;
	}
	private void fillUpContent()
	{
		// The id list is reloaded from the database before notifying, so added or deleted rows
		// show up.
		categoryAdapter.resetData();
		categoryAdapter.notifyDataSetChanged();
		return;
	}
	private void initializeBase()
	{
		box = new DataBox(this);
		categoryEditing = new EntryCategory();
		return;
	}
	public void onClick(View view)
	{
		switch(view.getId())
		{
			case R.id.categoryManageEdit_imageView_icon:
			{
				// Asks a picker for a cropped image in the aspect ratio and output size of the
				// built-in category icon, so a custom icon matches it; the image comes back in
				// onActivityResult.
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
				intent.setType("image/*");
				intent.putExtra("crop", "true");
				Drawable drawable = getResources().getDrawable(R.drawable.global_category_entry_daily);
				final int iconSize = drawable.getMinimumWidth();
				intent.putExtra("aspectX", iconSize);
				intent.putExtra("aspectY", drawable.getMinimumHeight());
				intent.putExtra("outputX", iconSize);
				intent.putExtra("outputY", drawable.getMinimumHeight());
				intent.putExtra("return-data", true);
				startActivityForResult(intent, 0);
				break;
			}
			case R.id.globalSelectionButtons_button1:
			{
				// Only the name is read from the panel here; any new icon is already on
				// categoryEditing from onActivityResult.
				categoryEditing.name = editTextName.getText().toString();
				if(categoryEditing.save(box, this) == true)
				{
					fillUpContent();
				}
				// falls through to close the panel after saving
			}
			case R.id.globalSelectionButtons_button2:
			{
				hideEditPanel();
				break;
			}
			default:
			{
				break;
			}
		}
		return;
	}
	private void initializeHeader()
	{
		TextView textViewHeader = (TextView)findViewById(R.id.globalHeader_textView_title);
		textViewHeader.setText(R.string.title_categoryManagingView);
		return;
	}
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		// With the footer attached, the last position is the add row; any other position is a
		// category, and its index is kept in the tag for the menu actions.
		if(position == adapterView.getCount() - 1)
		{
			listViewCategories.setTag(null);
			showEditPanel();
		}
		else
		{
			listViewCategories.setTag(position);
			openContextMenu(buttonContext);
		}
		return;
	}
	private void showDeleteDialog()
	{
		if(dialogDelete == null)
		{
			DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// The row's database id is found through the position that onItemClick stored
					// in the tag; only a result of 0 from delete reloads the list.
					if(EntryCategory.delete((int)listViewCategories.getItemIdAtPosition((Integer)listViewCategories.getTag()), box) == 0)
					{
						fillUpContent();
					}
					return;
				}
			};
			// The dialog is built once and reused; only its message changes on each call.
			dialogDelete = new AlertDialog.Builder(this).
				setTitle(R.string.categoryManageView_dialog_title_delete).
				setPositiveButton(R.string.global_button_delete, clickListener, 1).
				setNegativeButton(R.string.global_button_cancel, null).
				create();
		}
		// getItem reloads the adapter's shared targetCategory, so its name is read at once, while
		// it still belongs to this row.
		dialogDelete.setMessage(getString(R.string.categoryManageView_dialog_message_delete, ((EntryCategory)categoryAdapter.getItem((Integer)listViewCategories.getTag())).name));
		dialogDelete.show();
		return;
	}
	private void showEditPanel()
	{
		// The edit layout is inflated and added to the container only on first use; later calls
		// reuse the same views and listeners.
		if(linearLayoutContainer == null)
		{
			View viewCategory = LayoutInflater.from(this).inflate(R.layout.category_manage_edit, null);
			imageViewIcon = (ImageView)viewCategory.findViewById(R.id.categoryManageEdit_imageView_icon);
			imageViewIcon.setOnClickListener(this);
			editTextName = (EditText)viewCategory.findViewById(R.id.categoryManageEdit_editText_name);
			linearLayoutContainer = (LinearLayout)findViewById(R.id.toolkitCommonView_linearLayout_container);
			linearLayoutContainer.addView(viewCategory);
			Button button = (Button)viewCategory.findViewById(R.id.globalSelectionButtons_button1);
			button.setVisibility(View.VISIBLE);
			button.setText(R.string.global_button_ok);
			button.setOnClickListener(this);
			button = (Button)viewCategory.findViewById(R.id.globalSelectionButtons_button2);
			button.setVisibility(View.VISIBLE);
			button.setText(R.string.global_button_cancel);
			button.setOnClickListener(this);
		}
		// A null tag means a new category, so the shared object is reset to id -1 with no name or
		// icon; otherwise the row's id is loaded from the database.
		Integer position = (Integer)listViewCategories.getTag();
		if(position != null)
		{
			categoryEditing.id = (int)listViewCategories.getItemIdAtPosition(position);
			categoryEditing.reload(box, this);
		}
		else
		{
			resetCategory();
		}
		fillUpCategory();
		linearLayoutContainer.setVisibility(View.VISIBLE);
		// With the list disabled, taps cannot change the tag while the panel is open;
		// hideEditPanel enables it again.
		listViewCategories.setEnabled(false);
		return;
	}
	private void hideEditPanel()
	{
		linearLayoutContainer.setVisibility(View.GONE);
		listViewCategories.setEnabled(true);
		return;
	}
	private void fillUpCategory()
	{
		editTextName.setText(categoryEditing.name);
		if(categoryEditing.icon == null)
		{
			// With no icon yet, a placeholder image is shown in its place.
			imageViewIcon.setImageResource(R.drawable.entry_category_view_add_icon);
		}
		else
		{
			imageViewIcon.setImageBitmap(categoryEditing.icon);
		}
		return;
	}
	private void resetCategory()
	{
		categoryEditing.id = -1;
		categoryEditing.name = "";
		categoryEditing.icon = null;
		return;
	}
	/**
	 * Keeps a row's views in the row's own tag, so getView can skip findViewById when a row is
	 * recycled.
	 */
	private class ViewHolder
	{
		ImageView icon = null;
		TextView name = null;
	}
	private class CategoryAdapter extends BaseAdapter
	{
		/**
		 * Category ids in list order; a list position is an index into this array.
		 */
		int[] ids = null;
		LayoutInflater factory = null;
		Context context = null;
		DataBox mBox = null;
		/**
		 * A single EntryCategory shared by getItem and getView, so any object getItem returned
		 * changes as soon as another row is loaded.
		 */
		EntryCategory targetCategory = null;
		public CategoryAdapter(Context ctx, DataBox box)
		{
			context = ctx;
			mBox = box;
			factory = LayoutInflater.from(context);
			resetData();
			targetCategory = new EntryCategory();
		}
		public void resetData()
		{
			ids = EntryCategory.getAllEntryCategoryIds(mBox, new int[0]);
		}
		@Override
		public int getCount()
		{
			return ids.length;
		}
		@Override
		public Object getItem(int position)
		{
			targetCategory.id = ids[position];
			targetCategory.reload(mBox, context);
			return targetCategory;
		}
		@Override
		public long getItemId(int position)
		{
			// Returns the database id, which the activity uses for editing and deleting instead of
			// the position.
			return ids[position];
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = null;
			if(convertView == null)
			{
				convertView = factory.inflate(R.layout.category_manage_node, null);
				holder = new ViewHolder();
				holder.icon = (ImageView)convertView.findViewById(R.id.categoryManageNode_imageView_icon);
				holder.name = (TextView)convertView.findViewById(R.id.categoryManageNode_textView_name);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			targetCategory.id = ids[position];
			// If reload fails, a recycled row keeps the name and icon it showed before.
			if(targetCategory.reload(mBox, context) == true)
			{
				holder.name.setText(targetCategory.name);
				holder.icon.setImageBitmap(targetCategory.icon);
			}
			return convertView;
		}
	}
}
