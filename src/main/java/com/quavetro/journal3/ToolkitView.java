/*
 * Runs the toolkit screen: most rows open a management activity, while the shortcut, export and
 * reset rows go through dialogs. onClick turns the clicked view id into an Intent, and branches
 * that show a dialog return before startActivity. The screen expects to be hosted by a StartView:
 * the back key switches that parent to its home tab, and a confirmed reset asks it to restart. The
 * shortcut and reset dialogs are created on first use and kept for later clicks.
 */
package com.quavetro.journal3;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quavetro.journal3.data.DataBox;
import com.quavetro.journal3.data.PR;
import com.quavetro.journal3.data.SPC;
import com.quavetro.journal3.external.AlertDialog;

import java.io.File;

public final class ToolkitView extends Activity implements OnClickListener{
	
	/**
	 * Created on first use and kept, so the checked rows in its list persist between showings.
	 */
	AlertDialog shortcutDialog = null;
	
	/**
	 * Created on first use and reused for later reset clicks.
	 */
	AlertDialog resetDialog = null;
	

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		initializeWidget();
	}
	
	
	private void initializeWidget(){
		// Must precede setContentView, since the window only accepts feature requests before
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.toolkit_view);
		
		findViewById(R.id.toolkitView_linearLayout_address).setOnClickListener(this);
		findViewById(R.id.toolkitView_linearLayout_backup).setOnClickListener(this);
		findViewById(R.id.toolkitView_linearLayout_category).setOnClickListener(this);
		findViewById(R.id.toolkitView_linearLayout_loginAccount).setOnClickListener(this);
		findViewById(R.id.toolkitView_linearLayout_portrait).setOnClickListener(this);
		findViewById(R.id.toolkitView_linearLayout_restore).setOnClickListener(this);
		findViewById(R.id.toolkitView_linearLayout_syncAccount).setOnClickListener(this);
		findViewById(R.id.toolkitView_linearLayout_template).setOnClickListener(this);
		findViewById(R.id.toolkitView_linearLayout_settings).setOnClickListener(this);
		findViewById(R.id.toolkitView_linearLayout_shortcutInstaller).setOnClickListener(this);
		findViewById(R.id.toolkitView_button_reset).setOnClickListener(this);
		
		findViewById(R.id.toolkitView_linearLayout_exportPDF).setOnClickListener(this);
		
		
		initializeBg();
	}
	
	
	public void onClick(View v) {
		// Stays null only in branches that return early, so startActivity always receives an
		// intent.
		Intent intent = null;

		switch(v.getId()){
		case R.id.toolkitView_linearLayout_syncAccount:
			intent = new Intent(this, SyncAccountManageView.class);
			break;
		case R.id.toolkitView_linearLayout_settings:
			intent = new Intent(this, SettingsView.class);
			break;
		case R.id.toolkitView_linearLayout_loginAccount:
			intent = new Intent(this, PasswordView.class);
			break;
		case R.id.toolkitView_linearLayout_shortcutInstaller:
			showShortcutDialog();
			return;
		case R.id.toolkitView_linearLayout_portrait:
			intent = new Intent(this, PortraitManageView.class);
			break;
		case R.id.toolkitView_linearLayout_category:
			intent = new Intent(this, CategoryManageView.class);
			break;
		case R.id.toolkitView_linearLayout_template:
			intent = new Intent(this, TemplateManageView.class);
			break;
		case R.id.toolkitView_linearLayout_address:
			intent = new Intent(this, AddressManageView.class);
			break;
		case R.id.toolkitView_linearLayout_backup:
			intent = new Intent(this, BackupView.class);
			break;
		case R.id.toolkitView_linearLayout_restore:
			intent = new Intent(this, RecoverView.class);
			break;
		case R.id.toolkitView_linearLayout_exportPDF:
			PackageManager pm;
		    pm = getPackageManager();
		    try {
		        // throws when the exporter package is not installed
		        pm.getPackageInfo("com.quavetro.exporter", PackageManager.GET_ACTIVITIES);
		        // Implicit intent that the system resolves to an activity declaring this action
		        // with the default category.
		        intent = new Intent("com.quavetro.journal.action.EXPORT_PDF");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
		    }catch (PackageManager.NameNotFoundException e) {
		    	// Without the package, the user is offered the store page instead, and no activity
		    	// starts here.
		    	leadToInstallPDFExporter();
		    	return;
		    }
			break;
		case R.id.toolkitView_button_reset:
			showResetDialog();
			return;
		// Unknown ids return here, so startActivity is never reached without an intent.
		default:
			return;
		}
		startActivity(intent);
	}
	
	
	public void leadToInstallPDFExporter(){
		DialogInterface.OnClickListener installListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The market scheme opens the app store search for the exporter's package name.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:com.quavetro.exporter")));
			}
		};
		// Unlike the shortcut and reset dialogs, this one is rebuilt on every call.
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle(R.string.entriesListView_dialog_title_exportPDF)
		.setMessage(R.string.entriesListView_dialog_message_exportPDF)
		.setPositiveButton(R.string.global_button_ok, installListener)
		.create();
		dialog.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean ret = false;

		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			// getParent returns the hosting activity when this screen is embedded as a tab. It
			// returns null when the screen runs alone, and then normal back handling applies.
			StartView parentView = (StartView)getParent();
			
			if(parentView != null){
				parentView.setCurrentTab(StartView.TAB_INDEX_HOME);
				
				// Returning true consumes the key so this activity is not finished.
				ret = true;
			}else{
				ret = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		
		return ret;
	}
	
	
	private void initializeBg(){
	}
	
	
	private void showShortcutDialog(){
		if(shortcutDialog == null){
			//get all the shortcut titles
			final String[] shortcuts = getResources().getStringArray(R.array.toolkitView_label_shortcuts);
			//set the list for the dialog
			final ListView list = new ListView(this);
			list.setAdapter(new ArrayAdapter<String>(this, R.layout.entry_list_search_node, shortcuts));
			// Multiple choice lets the user pick any subset of the shortcut rows in one pass.
			list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			list.setScrollingCacheEnabled(false);
			//set OnClickListener for the confirmation button
			DialogInterface.OnClickListener installListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					SparseBooleanArray sparseBooleanArray = list.getCheckedItemPositions();
					// List positions and entry types differ: row 0 installs type 0, row 1 type 3,
					// row 2 type 1 and row 3 type 2. installShortCut maps each type back to the
					// same row's label, so type 3 takes strings[1].
					if(sparseBooleanArray.get(0)){
						installShortCut(0);
					}
					if(sparseBooleanArray.get(1)){
						installShortCut(3);
					}
					
					if(sparseBooleanArray.get(2)){
						installShortCut(1);
					}
					
					if(sparseBooleanArray.get(3)){
						installShortCut(2);
					}
				}
			};
			//generate the dialog
			shortcutDialog = new AlertDialog.Builder(this).setTitle(R.string.toolkitView_dialog_title_shortcut).setListView(list).setPositiveButton(R.string.toolkitView_button_install, installListener).setNegativeButton(R.string.global_button_cancel, null).create();
		}
		shortcutDialog.show();
	}
	
	
	private void showResetDialog(){
		if(resetDialog == null){
			
			DialogInterface.OnClickListener resetListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					//reset all the preferences;
					SPC spc = new SPC(ToolkitView.this);
					// Reset order: app preferences, the settings screen's default preferences, the
					// database, the folder on external storage, the portraits folder, then a
					// restart of the parent screen.
					spc.resetAll();
					// and the store the settings screen keeps its choices in
					PreferenceManager.getDefaultSharedPreferences(ToolkitView.this).edit().clear().commit();
					//Destroy the database
					DataBox.destroy(ToolkitView.this);
					
					// The folder name is appended straight after getSDcardPath with no separator,
					// so that path must already end in one.
					PR.Methods.removeFolder(new File(new StringBuilder(String.valueOf(PR.Methods.getSDcardPath())).append(".ultraMateHome3").toString()));
					//delete the portraits from the system directory
					PR.Methods.removeFolder(new File(new StringBuilder(String.valueOf(getDatabasePath("umDB").getParentFile().getParent())).append(File.separatorChar).append("programFiles").append(File.separatorChar).append("portraits").toString()));
					//restart the current view
					((StartView)getParent()).restart();
				}
			};
			resetDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.toolkitView_dialog_title_reset).setMessage(R.string.toolkitView_dialog_message_reset)
			.setPositiveButton(R.string.toolkitView_button_reset, resetListener, 1)
			.setNegativeButton(R.string.global_button_cancel, null).create();
		}
		
		resetDialog.show();
	}
	
	
	private void installShortCut(int type){
		Intent shortcutIntent = new Intent(this, EditView.class);
		// The shortcut reopens EditView in create-journal mode, with entryType picking the entry
		// kind.
		shortcutIntent.putExtra("entryType", type);
		shortcutIntent.setAction("com.quavetro.journal.action.CREATE_JOURNAL");
		
		String[] strings = getResources().getStringArray(R.array.toolkitView_label_shortcuts);
		
		// This outer intent is the payload the launcher reads: the target intent, a name and an
		// icon.
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		
		// Type chooses the label index and icon: 0 to strings[0], 3 to strings[1], 1 to
		// strings[2], 2 to strings[3]. Any other type gets no name or icon.
		switch(type){
		case 0:
			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, strings[0]);
			Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(ToolkitView.this, R.drawable.global_shortcut_text_entry);
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
			break;
		case 3:
			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, strings[1]);
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(ToolkitView.this, R.drawable.global_shortcut_image_entry));
			break;
		case 1:
			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, strings[2]);
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(ToolkitView.this, R.drawable.global_shortcut_audio_entry));
			break;
		case 2:
			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, strings[3]);
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(ToolkitView.this, R.drawable.global_shortcut_video_entry));
			break;
		}

		// Launchers accept this broadcast only from apps holding the INSTALL_SHORTCUT permission.
		intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		
		sendBroadcast(intent);
	}
}
