/*
 * Lists portrait images kept as files in a portraits folder under the app's data directory.
 * Tapping a row lets the user delete that file, and the footer row adds a new one. Adding creates
 * a temp PNG on the SD card and launches a GET_CONTENT image picker with crop extras that write
 * into it. A successful result is copied into the folder under the first free numbered .png name,
 * and the temp file is deleted. The adapter holds a snapshot of the folder listing, so each change
 * to the folder is followed by resetData and notifyDataSetChanged to keep rows matched to files.
 */
package com.quavetro.journal3;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavetro.journal3.data.PR;
import com.quavetro.journal3.external.AlertDialog;

import java.io.File;
import java.io.IOException;

public final class PortraitManageView extends Activity 
	implements AdapterView.OnItemClickListener
{
	
	private ListView listViewPortraits 			= null;
	
	private PortraitAdapter portraitAdapter 	= null;
	private AlertDialog dialogDelete			= null;
	
	private File portraitFolder					= null;
	/**
	 * Crop width requested from the picker: 87.5% of the shorter screen side.
	 */
	private int intIdealWidth					= 0;
	/**
	 * Temp file the picker writes into; it is created in prepareIntent and deleted after a failed
	 * result or after the copy.
	 */
	protected File mTempFile 					= null;
	
	private Toast toastShower					= null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initializeBase();
		initializeWidget();
	}
	
	private void initializeWidget(){
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.toolkit_common_view);
		
		listViewPortraits=(ListView) findViewById(R.id.toolkitCommonView_listView_content);
		// The footer row counts in the ListView's item count, so it always holds the last
		// position; onItemClick relies on that.
		listViewPortraits.addFooterView(setupListFooterView());
		portraitAdapter=new PortraitAdapter(this);
		listViewPortraits.setAdapter(portraitAdapter);
		listViewPortraits.setOnItemClickListener(this);
		
		initializeHeader();
		
		toastShower = new Toast(this);
		LayoutInflater factory  = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View toastContent=factory.inflate(R.layout.toast_message_view,null);
	    toastShower.setView(toastContent);
	}
	
	private View setupListFooterView(){
		LayoutInflater factory  = LayoutInflater.from(this);
		View result = (View) factory.inflate(R.layout.global_list_footer_add,null);
		((TextView)result.findViewById(R.id.globalListFooterAdd_textView_text)).setText(R.string.portraitManageView_label_add);
		return result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any cancelled or failed result discards the temp file and stops here.
		if(resultCode != RESULT_OK){
			if(mTempFile != null && mTempFile.exists())
					mTempFile.delete();
			return;
		}
		switch (requestCode) {
		case 0:
			if(resultCode == RESULT_OK && data != null){
				if(mTempFile.exists()){
					String[] filesNames=portraitFolder.list();
					int numberOfFiles=filesNames.length;
					int index=0;
					final String FORMAT_PORTRAIT = ".png";
					String finalPortraitName = "";
					// first "<n>.png" not yet present in the folder
					boolean portraitNameDuplicated=true;
					// Worked example: with 0.png and 2.png present, index 0 is taken and index 1
					// is free, so the new file is 1.png; gaps left by deletions are reused.
					while(portraitNameDuplicated){
						finalPortraitName = index + FORMAT_PORTRAIT;
						portraitNameDuplicated = false;
						for(int i=0;i<numberOfFiles;i++){
							if(finalPortraitName.equals(filesNames[i])){
								portraitNameDuplicated = true;
								break;
							}
						}
						index++;
					}
					StringBuilder dstName = new StringBuilder(portraitFolder.getAbsolutePath());
					dstName.append(File.separator);
					dstName.append(finalPortraitName);
					// The list is refreshed only if the copy succeeded, but the temp file is
					// removed either way.
					if(PR.Methods.copyFile(mTempFile, dstName.toString())){
						portraitAdapter.resetData();
						portraitAdapter.notifyDataSetChanged();
					}
					mTempFile.delete();
				}
			} break;
		default: break;
		}
	}
	
	private void initializeBase(){
		File database=getDatabasePath("umDB");
		// getDatabasePath gives the databases directory plus umDB; the parent of that directory is
		// the app data directory, so portraits live in programFiles/portraits under it.
		portraitFolder=new File(new StringBuilder(database.getParentFile().getParent()).append(File.separatorChar).append("programFiles").append(File.separatorChar).append("portraits").toString());
		if(!portraitFolder.exists())
			portraitFolder.mkdirs();
		DisplayMetrics dm=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The shorter side is used so the width does not depend on orientation: a 480 by 800
		// screen gives 420 either way.
		if(dm.widthPixels > dm.heightPixels)
			intIdealWidth=(int)(dm.heightPixels*0.875);
		else
			intIdealWidth=(int)(dm.widthPixels*0.875);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		// No header views are added, so every position before the footer equals an index into the
		// adapter's names snapshot.
		if(position == (parent.getCount()-1)){
			// Any SD card state other than 0 blocks adding and shows the needs-SD-card toast.
			if(PR.Methods.getSDCardState() != 0)
				PR.Methods.showToastMessage(toastShower, 
						R.drawable.global_toast_stop,
						getString(R.string.global_toast_message_needsSDCard),
						Toast.LENGTH_LONG
				);
			else{
				Intent intent=prepareIntent();
				// A null intent means the temp file could not be created, and no picker is
				// launched.
				if(intent != null)
					startActivityForResult(intent,0);
			}
		} else{
			// The tapped position is kept in the ListView's tag, where the delete dialog's
			// listener reads it.
			listViewPortraits.setTag(Integer.valueOf(position));
			showDialogDelete();
		}
	}
	
	protected Intent prepareIntent(){
		File root = new File(new StringBuilder(String.valueOf(PR.Methods.getSDcardPath())).append(".ultraMateHome3").toString());
		if(!root.exists())
			root.mkdirs();
		try {
			// createTempFile creates the empty file in that folder, and the picker is then asked
			// to write into it.
			mTempFile=File.createTempFile("portrait",".png",root);
		} catch (IOException e) {
			return null;
		}
		mTempFile.getParentFile().mkdirs();
		Intent  intent = new Intent("android.intent.action.GET_CONTENT",null);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		// The crop box is 100:68 and the output height follows it: an ideal width of 420 gives 420
		// times 0.68 = 285.6, truncated to 285.
		intent.putExtra("aspectX", 100);
		intent.putExtra("aspectY", 68);
		intent.putExtra("outputX", intIdealWidth);
		intent.putExtra("outputY", (int)(intIdealWidth*0.68));
		intent.putExtra("scale", true);
		intent.putExtra("noFaceDetection", false);
		intent.putExtra("setWallpaper", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempFile));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.name());

		return intent;
		
	}
	
	private void showDialogDelete(){
		// Built once; its listener reads the tag at click time, so one dialog serves every row.
		if(dialogDelete == null){
			DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					File currentPortrait=portraitAdapter.getPortrait((Integer)listViewPortraits.getTag());
					boolean isDeleteSuccessed=currentPortrait.delete();
					if(isDeleteSuccessed){
						portraitAdapter.resetData();
						portraitAdapter.notifyDataSetChanged();
					}
				}
			};
			dialogDelete=new AlertDialog.Builder(this)
				.setTitle(R.string.portraitManageView_dialog_title_delete)
				.setPositiveButton(R.string.global_button_delete, listener, 1)
				.setNegativeButton(R.string.global_button_cancel, null)
				.create();
		}
		// The message shows the row's position, the same number as the row's index label.
		dialogDelete.setMessage(getString(R.string.portraitManageView_dialog_message_delete, (Integer)listViewPortraits.getTag()));
		dialogDelete.show();
	}
	
	private void initializeHeader(){
		TextView textViewHeader=(TextView) findViewById(R.id.globalHeader_textView_title);
		textViewHeader.setText(R.string.title_portraitManagingView);
	}
	
	/**
	 * Adapter over a snapshot of the folder listing, with rows in the order File.list returns.
	 * names changes only in resetData, so after any add or delete the caller resets and notifies
	 * to keep positions matching files.
	 */
	private class PortraitAdapter extends BaseAdapter{
		private Context context		=null;
		private String[] names		=null;
		private String folder		=null;
		
		private LayoutInflater factory=null;
		
		public PortraitAdapter(Context ctx) {
			context=ctx;
			folder=portraitFolder.getAbsolutePath();
			factory=LayoutInflater.from(context);
			resetData();
		}
		
		@Override
		public int getCount() {
			return names.length;
		}

		@Override
		public Object getItem(int position) {
			return names[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			FrameLayout result=null;
			ViewHolder holder=null;
			// Rows are recycled: a new row gets a ViewHolder stored in its tag, and a reused row
			// gets its holder back from the tag.
			if(convertView == null){
				result=(FrameLayout) factory.inflate(R.layout.portrait_manage_node, null);
				holder=new ViewHolder();
				holder.index=(TextView) result.findViewById(R.id.portraitManageNode_textView_index);
				holder.portrait=(ImageView) result.findViewById(R.id.portraitManageNode_imageView_portrait);
				result.setTag(holder);
			} else{
				result=(FrameLayout) convertView;
				holder=(ViewHolder) result.getTag();
			}
			
			// The label is the position, not the file name, so the third row reads 2 whatever its
			// file is called.
			holder.index.setText(String.valueOf(position));
			// decodeFile returns null for an unreadable file, which leaves the row without an
			// image.
			holder.portrait.setImageBitmap(BitmapFactory.decodeFile(new StringBuilder(folder).append(File.separator).append(names[position]).toString()));	
			return result;
		}
		
		public void resetData(){
			names=portraitFolder.list();
		}
		
		/**
		 * The position indexes the current snapshot, so it must come from the list as it was when
		 * last reset.
		 */
		public File getPortrait(int position){
			return new File(new StringBuilder(portraitFolder.getAbsolutePath()).append(File.separator).append(names[position]).toString());
		}
	}
	private class ViewHolder{
		public TextView index					=null;
		public ImageView portrait				=null;
	}
}
