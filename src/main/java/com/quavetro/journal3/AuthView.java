package com.quavetro.journal3;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.quavetro.journal3.data.PR;
import com.quavetro.journal3.data.SPC;
import com.quavetro.journal3.external.AlertDialog;

/**
 * 
 * To access the programme by verifying access password
 * or rest access password.
 *
 */
public final class AuthView extends Activity implements android.view.View.OnClickListener {
	
	private SPC spc = null;
	private EditText editTextInput = null;
	private Toast toastShower = null;
	private ProgressBar progressBar = null;
	private AlertDialog resetDialog = null;
	private AlertDialog msgDialog = null;
	// Binder to sync service
	private SyncServiceBinder serviceBinder = null;
	// Marker expect rest
	private boolean isExpectReset = false;
	
	// Service connection to sync service
	ServiceConnection conn = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			serviceBinder = null;
		}
		public void onServiceConnected(ComponentName name, IBinder service) {
			serviceBinder = SyncServiceBinder.Stub.asInterface(service);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initializeBase();
		// initializeBase finishes this activity when no password is stored, so the widgets are not
		// set up in that case.
		if (isFinishing()) {
			return;
		}
		initializeWidget();
	}

	@Override
	protected void onDestroy() {
		// Release what a reset bound and registered
		if (serviceBinder != null) {
			// The binder is only set once the connection is established, so it is used as the sign
			// that the service is bound.
			unbindService(conn);
		}
		// A reset still in flight leaves the receiver registered; remove it here.
		if (isExpectReset) {
			uninstallIntentFilter();
		}
		super.onDestroy();
	}

	private void initializeWidget() {
		setContentView(R.layout.auth_view);
		// Button
		findViewById(R.id.authView_button_forgot).setOnClickListener(this);
		findViewById(R.id.authView_button_access).setOnClickListener(this);
		// Mark the version type
		if (PR.Methods.getVersionState(this) == 3) {
			((ImageView) findViewById(R.id.authView_imageView_versionTag)).setImageResource(R.drawable.auth_view_pro);
		}
		// Input
		editTextInput = (EditText) findViewById(R.id.authView_editText_password);		
		// Progress
		progressBar = (ProgressBar) findViewById(R.id.authView_progressBar_progress);	
	}

	private void initializeBase() {
		spc = new SPC(this);
		// If there is no password stored, the user can enter the next
		// page directly.
		if (!TextUtils.isEmpty((String) spc
				.getPreferences(SPC.stringGlobalLoginPassword))) {
			return;
		}
		// Enter the status set view
		Intent i = new Intent(this, StartView.class);
		startActivity(i);
		finish();
	}

	/**
	 * 
	 * To show the short information.
	 */
	private void showShortMessage(int messageTag, String message,
			int duration) {
		if (toastShower == null) {
			toastShower = new Toast(this);
			toastShower.setView(((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.toast_message_view, null));
		}
		PR.Methods.showToastMessage(toastShower, messageTag, message, duration);
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.authView_button_forgot:
			showResetDialog();
			break;
		case R.id.authView_button_access:
			// TextUtils.equals also handles null, comparing the stored password with the typed
			// input.
			if (TextUtils.equals((String)spc.getPreferences(SPC.stringGlobalLoginPassword), editTextInput.getText().toString())) {
				// Enter the status set view
				Intent i = new Intent(this, StartView.class);
				startActivity(i);
				finish();
			} else {
				showShortMessage(R.drawable.global_toast_error, 
						getString(R.string.authView_toast_message_incorrectPassword),
						Toast.LENGTH_SHORT);
				editTextInput.setText("");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 
	 * To show a message dialog on the top of current view for sendings, warnings.
	 */
	private void showMessageDialog(String message, String title) {
		// Built once with empty text; the title and message are set on each call.
		if (msgDialog == null) {
			msgDialog = new AlertDialog.Builder(this)
				.setTitle("")
				.setMessage("")
				.setPositiveButton(R.string.global_button_ok, null)
				.create();
		}
		msgDialog.setTitle(title);
		msgDialog.setMessage(message);
		// show the message dialog
		msgDialog.show();
	}
	
	/**
	 * To show a confirm dialog for reseting.
	 */
	private void showResetDialog() {
		// Create dialog if necessary.
		if (resetDialog == null) {
			// Positive button listener
			DialogInterface.OnClickListener positiveButtonClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Reset action is available only if you have a one.
					if (TextUtils.isEmpty((String) spc
							.getPreferences(SPC.stringGlobalSyncAccount))) {
						showMessageDialog(
								getString(R.string.authView_dialog_message_syncAccountEmpty),
								getString(R.string.authView_dialog_title_reset)
								);
					} else {
						doReset();
					}
				}
			};
			resetDialog = new AlertDialog.Builder(AuthView.this)
					.setTitle(R.string.authView_dialog_title_reset)
					.setMessage(R.string.authView_dialog_message_reset)
					.setPositiveButton(R.string.authView_button_reset,
							positiveButtonClickListener,
							1)
					.setNegativeButton(R.string.global_button_cancel, null)
					.create();
		}
		resetDialog.show();
	}

	/**
	 * 
	 * To reset current access password.
	 */
	private void doReset() {
		// Bind the sync service
		if (serviceBinder == null) {
			bindService(new Intent(AuthView.this, SyncService.class), conn, Context.BIND_AUTO_CREATE);
		}
		toggleProgressBar(true);
		// To wait for the fulfilling of binder interface.
		new Thread() {
			@Override
			public void run() {
				// Empty loop
				while (serviceBinder == null) {
					try {
						sleep(300);
					} catch (InterruptedException e) {
						return;
					}
				}
				
				// The binder is not null any more at this time
				try {
					// Set the flag and register the receiver before the call so a result broadcast
					// sent right after it is not missed.
					isExpectReset = true;
					installIntentFilter();
					// Try to rest the access password
					serviceBinder.resetAccessPassword();
				} catch (RemoteException e) {
					// Undo the registration when the remote call fails so no result is expected.
					uninstallIntentFilter();
					isExpectReset = false;
				}
			}
		}.start();
	}

	/**
	 * Toggle the progress bar
	 */
	private void toggleProgressBar(boolean progress) {
		if (progress) {
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.GONE);
		}
	}

	private void installIntentFilter(){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.quavetro.journal.broadcast.SYNC_FINAL_RESULT");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, intentFilter);
		}
	}
	
	private void uninstallIntentFilter(){
		unregisterReceiver(receiver);
	}
	
	/**
	 * To handle broadcast for synchronization progress
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.quavetro.journal.broadcast.SYNC_FINAL_RESULT".equals(intent.getAction())) {
				// Get the result of resetting
				boolean result = intent.getBooleanExtra("extraResult", false);
				// Handle with the result
				if (isExpectReset) {
					isExpectReset = false;
					if (result) {
						// The password is changed
						spc.savePreferences(SPC.stringGlobalLoginPassword, intent.getStringExtra("extraMessage"));
						showMessageDialog(
								getString(R.string.authView_dialog_message_resetDone), 
								getString(R.string.authView_dialog_title_reset));
					} else {
						// The password is not changed
						showMessageDialog(
								getString(R.string.authView_dialog_message_resetFailed) + " " + intent.getStringExtra("extraMessage"),
								getString(R.string.authView_dialog_title_reset));
					}
				}
				// Hidden the progress bar
				toggleProgressBar(false);
				// Uninstall intent filter
				uninstallIntentFilter();	
			}
		}
	};
}
