/*
 * Runs a file browser that lets the caller pick a file or folder. The model holds the folder and
 * the choice, and the controller is the list's adapter and the listener for list clicks and the up
 * button. This activity only shows what they ask for. After a change the list is redrawn through
 * refreshWidget, messages appear as toasts, and a choice is confirmed in a dialog whose positive
 * button calls the controller's toReturnData.
 */
package com.quavetro.journal3;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.widget.ListView;
import android.widget.Toast;

import com.quavetro.journal3.controllers.FileBrowserController;
import com.quavetro.journal3.data.PR;
import com.quavetro.journal3.external.AlertDialog;
import com.quavetro.journal3.models.FileBrowserModel;
import com.quavetro.journal3.parents.ViewBase;

/**
 * Lets the caller pick a file or folder; the model returns it as "extraResult" with RESULT_OK.
 */
public final class FileBrowserView extends ViewBase
{
	private FileBrowserModel model = null;
	private FileBrowserController controller = null;
	private ListView listViewFiles = null;
	private Toast toastShower = null;
	private AlertDialog dialogConfirm = null;

	@Override
	public void initializeMVC()
	{
		model = new FileBrowserModel(this);
		// Unlike the other views, this controller takes the model first and the view second.
		controller = new FileBrowserController(model, this);
	}

	@Override
	public void initializeWidgets()
	{
		setContentView(R.layout.file_browser_view);
		listViewFiles = (ListView) findViewById(R.id.fileBrowserView_listView_list);
		listViewFiles.setAdapter(controller);
		listViewFiles.setOnItemClickListener(controller);
		findViewById(R.id.fileBrowserView_imageButton_up).setOnClickListener(controller);

		toastShower = new Toast(this);
		toastShower.setView(((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.toast_message_view, null));
	}

	@Override
	public void startView()
	{
		model.initializeModel();
	}

	@Override
	public void finalizeMVC()
	{
		model.finalizeModel();
	}

	/**
	 * The model names the current folder here; the caller's title, when given, is shown instead.
	 */
	@Override
	public void setTitle(CharSequence title)
	{
		// A title passed in the starting intent wins over whatever title the model or activity
		// sets.
		String actionTitle = getIntent().getStringExtra(FileBrowserModel.EXTRA_ACTION_TITLE_STRING);
		super.setTitle(actionTitle != null ? actionTitle : title);
	}

	public void refreshWidget()
	{
		controller.notifyDataSetChanged();
		// Jumping to the first row keeps a newly opened folder from showing at the old scroll
		// position.
		listViewFiles.setSelection(0);
	}

	public void showToastMessage(int icon, String message, int lastTime)
	{
		PR.Methods.showToastMessage(toastShower, icon, message, lastTime);
	}

	public void showConfirmDialog(String message)
	{
		if (dialogConfirm == null)
		{
			dialogConfirm = new AlertDialog.Builder(this)
				.setTitle(R.string.fileBrowserView_dialog_title_chooseFile)
				.setPositiveButton(R.string.fileBrowserView_button_choose, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						controller.toReturnData();
					}
				}, 2)
				.setNegativeButton(R.string.global_button_cancel, null)
				.create();
		}
		// The message is set on each call, so the one cached dialog serves every file.
		dialogConfirm.setMessage(message);
		dialogConfirm.show();
	}
}
