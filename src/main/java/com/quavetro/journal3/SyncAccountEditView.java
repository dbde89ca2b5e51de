/*
 * One screen that serves four account actions, chosen by an int extra: change password, register,
 * enter an existing account, or reset. In onCreate it binds to SyncService and registers a
 * receiver for the final sync-result broadcast. Requests go out through the binder, and results
 * come back later as that broadcast. A matching expecting flag tells the receiver which request
 * the result belongs to. On success the receiver saves credentials to SPC where needed and
 * finishes; on failure it shows a toast with the service's message. Saving an entered account
 * writes to SPC directly without asking the service.
 */
package com.quavetro.journal3;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quavetro.journal3.data.PR;
import com.quavetro.journal3.data.SPC;

public final class SyncAccountEditView extends Activity implements View.OnClickListener,
							ServiceConnection {

	// intent extra
	public static final String EXTRA_ACTION_INT = "action";

	// action type
	public static final int ACTION_CHANGE_PASSWORD = 1;
	public static final int ACTION_REGISTER = 2;
	public static final int ACTION_INPUT = 3;
	public static final int ACTION_RESET = 4;

	
	// widgets
	private EditText editTextAccount = null;
	private EditText editTextOldPassword = null;
	private EditText editTextNewPassword = null;
	private EditText editTextConfirmPassword = null;
	private int actionType = -1;
	
	// data
	private SPC spc = null;
	private ProgressBar progressBar = null;
	private SyncServiceBinder serviceBinder = null;
	/**
	 * Each flag is set just before its binder request and cleared when the result broadcast
	 * arrives or the call throws. While a flag is set, a repeat press only shows a hold-on toast.
	 */
	private boolean expectingRegister = false;
	private boolean expectingTest = false;
	private boolean expectingReset = false;
	private boolean expectingChange = false;
	/**
	 * One Toast with a custom layout is reused for every message through
	 * PR.Methods.showToastMessage.
	 */
	private Toast toastShower = null;
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts with any other action are ignored.
			if("com.quavetro.journal.broadcast.SYNC_FINAL_RESULT".equals(intent.getAction())){
				// A missing result extra counts as failure.
				boolean result = intent.getBooleanExtra("extraResult", false);

				// The flags are checked in a fixed order, and only the first one that is set
				// handles the broadcast.
				if(expectingRegister){
					expectingRegister = false;
					if(result){
						// save account information if register successfully
						PR.Methods.showToastMessage(toastShower, 
								R.drawable.global_toast_done, 
								getString(R.string.syncAccountEditView_toast_message_registerDone), 
								Toast.LENGTH_LONG);
						// Credentials are stored only after the service confirms the registration;
						// the password comes from the new-password field.
						spc.savePreferences(SPC.stringGlobalSyncAccount, editTextAccount.getText().toString());
						spc.savePreferences(SPC.stringGlobalSyncPassword, editTextNewPassword.getText().toString());
						// Returning skips hiding the progress bar because the activity is
						// finishing.
						finish();
						return;
					}else{
						PR.Methods.showToastMessage(toastShower, 
								R.drawable.global_toast_error, 
								String.format("%s %s", 
										getString(R.string.syncAccountEditView_toast_message_registerFailed),
										intent.getStringExtra("extraMessage")), 
								Toast.LENGTH_LONG);
					}
				}else if(expectingTest){
					expectingTest = false;
					if(result){
						PR.Methods.showToastMessage(toastShower, 
								R.drawable.global_toast_done, 
								getString(R.string.syncAccountEditView_toast_message_testOK), 
								Toast.LENGTH_SHORT);
					}else{
						PR.Methods.showToastMessage(toastShower, 
								R.drawable.global_toast_stop,
								String.format("%s %s", 
										getString(R.string.syncAccountEditView_toast_message_testFailed),
										intent.getStringExtra("extraMessage")), 
								Toast.LENGTH_LONG);
					}
				}else if(expectingChange){
					expectingChange = false;
					if(result){
						// save account if change password successfully
						PR.Methods.showToastMessage(toastShower, 
								R.drawable.global_toast_done, 
								getString(R.string.syncAccountEditView_toast_message_changeOK), 
								Toast.LENGTH_SHORT);
						spc.savePreferences(SPC.stringGlobalSyncPassword, editTextNewPassword.getText().toString());
						finish();
						return;
					}else{
						PR.Methods.showToastMessage(toastShower, 
								R.drawable.global_toast_stop,
								String.format("%s %s", 
										getString(R.string.syncAccountEditView_toast_message_changeFailed),
										intent.getStringExtra("extraMessage")), 
								Toast.LENGTH_LONG);
					}
				}else if(expectingReset){
					expectingReset = false;
					if(result){
						PR.Methods.showToastMessage(toastShower, 
								R.drawable.global_toast_done, 
								getString(R.string.syncAccountEditView_toast_message_resetOK), 
								Toast.LENGTH_SHORT);
						finish();
						return;
					}else{
						PR.Methods.showToastMessage(toastShower, 
								R.drawable.global_toast_stop,
								String.format("%s %s", 
										getString(R.string.syncAccountEditView_toast_message_resetFailed),
										intent.getStringExtra("extraMessage")), 
								Toast.LENGTH_LONG);
					}
				}else{
					// No request is pending, so the broadcast is not for this screen and the
					// progress bar is left as it is.
					return;
				}
				// Reached after any failed result and after a successful test, so the screen stays
				// open for another try.
				progressBar.setVisibility(View.GONE);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initializeBase();
		initializeWidget();
		// Runs after initializeWidget, because setContentView there creates the views this method
		// looks up.
		initializeHeader();
	}

	private void initializeHeader() {
		TextView title = (TextView) findViewById(R.id.globalHeader_textView_title);
		TextView message = (TextView)findViewById(R.id.syncAccountEditView_textView_message);
		switch(actionType){
		case ACTION_CHANGE_PASSWORD : 
			title.setText(R.string.title_syncAccountEditView_change);
			message.setText(R.string.syncAccountEditView_message_change);
			break;
		case ACTION_REGISTER : 
			title.setText(R.string.title_syncAccountEditView_register);
			message.setText(R.string.syncAccountEditView_message_register);
			break;
		case ACTION_INPUT : 
			title.setText(R.string.title_syncAccountEditView_input);
			message.setText(R.string.syncAccountEditView_message_fill);
			break;
		case ACTION_RESET : 
			title.setText(R.string.title_syncAccountEditView_reset);
			message.setText(R.string.syncAccountEditView_message_reset);
			break;
		default:
			finish();
		}
	}

	private void initializeBase() {
		spc = new SPC(this);
		// -1 marks a missing extra; both init methods finish the activity on it.
		actionType = getIntent().getIntExtra(EXTRA_ACTION_INT, -1);
		
		// connect to service
		connectToService();
	
		// install intent filter
		installIntentFilter();
	}

	@Override
	protected void onDestroy() {
		// uninstall intent filter
		uninstallIntentFilter();
		
		// release service connection
		unbindService(this);
	
		super.onDestroy();
	}

	private void initializeWidget() {
		// Must come before setContentView, or the window throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sync_account_edit_view);
		
		// edit text account
		editTextAccount = (EditText)findViewById(R.id.syncAccountEditView_editText_userName);
		// Prefills the stored account so that the change and reset actions, which disable this
		// field, send the saved name.
		editTextAccount.setText((String)spc.getPreferences(SPC.stringGlobalSyncAccount));
		
		// progressBar
		progressBar = (ProgressBar)findViewById(R.id.syncAccountEditView_progressBar_progress);
		
		// toast
		toastShower = new Toast(this);
		toastShower.setView(((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.toast_message_view, null));

		// each action's special widget
		switch(actionType){
		// There is no break here, on purpose: change password shows the old-password field and
		// then falls through to also show the new and confirm fields used by register.
		case ACTION_CHANGE_PASSWORD : 
			editTextAccount.setEnabled(false);
			editTextOldPassword = (EditText)findViewById(R.id.syncAccountEditView_editText_oldPassword);
			editTextOldPassword.setVisibility(EditText.VISIBLE);
		case ACTION_REGISTER : 
			editTextNewPassword = (EditText)findViewById(R.id.syncAccountEditView_editText_newPassword);
			editTextConfirmPassword = (EditText)findViewById(R.id.syncAccountEditView_editText_confirmPassword);
			editTextNewPassword.setVisibility(EditText.VISIBLE);
			editTextConfirmPassword.setVisibility(EditText.VISIBLE);
			break;
		case ACTION_INPUT : 
			// Input reuses the old-password field as the single password box that doTest and
			// doSaveAccount read.
			editTextOldPassword = (EditText)findViewById(R.id.syncAccountEditView_editText_oldPassword);
			editTextOldPassword.setVisibility(EditText.VISIBLE);
			break;
		case ACTION_RESET : 
			// Reset shows only the disabled account field.
			editTextAccount.setEnabled(false);
			break;
		// Returning here skips button setup for an unknown action.
		default:
			finish();
			return;
		}
		
		// button cancel
		Button button = (Button)findViewById(R.id.syncAccountEditView_button_cancel);
		button.setOnClickListener(this);
		
		// button positive
		button = (Button)findViewById(R.id.syncAccountEditView_button_positive);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(this);
		switch(actionType){
		case ACTION_CHANGE_PASSWORD : 
			button.setText(R.string.syncAccountEditView_button_change);
			break;
		case ACTION_REGISTER : 
			button.setText(R.string.syncAccountEditView_button_register);
			break;
		case ACTION_INPUT : 
			button.setText(R.string.syncAccountEditView_button_save);
			
			// button negative
			button = (Button)findViewById(R.id.syncAccountEditView_button_negative);
			button.setText(R.string.syncAccountEditView_button_test);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(this);
			
			break;
		case ACTION_RESET : 
			button.setText(R.string.syncAccountEditView_button_reset);
			break;
		default:
			// do nothing default
			break;
		}
	}

	public void onClick(View view) {
		switch(view.getId()){
		// The positive button's meaning depends on actionType, which was fixed at creation.
		case R.id.syncAccountEditView_button_positive : 
			// positive button for different action
			switch(actionType){
			case ACTION_REGISTER : 
				doRegister();
				break;
			case ACTION_CHANGE_PASSWORD : 
				doChangePassword();
				break;
			case ACTION_RESET : 
				doReset();
				break;
			case ACTION_INPUT : 
				doSaveAccount();
				break;
			default:
				// do nothing default
				break;
			}
			break;
		case R.id.syncAccountEditView_button_negative : 
			doTest();
			break;
		case R.id.syncAccountEditView_button_cancel : 
			finish();
			break;
		}
	}

	private void doTest() {
		if(expectingTest){
			PR.Methods.showToastMessage(toastShower, 
					R.drawable.global_toast_info, 
					getString(R.string.syncAccountEditView_toast_message_holdOn), 
					Toast.LENGTH_SHORT);
		}else{
			// A test needs a non-empty password; it is sent with the typed account.
			if(!TextUtils.isEmpty(editTextOldPassword.getText().toString())){
				try {
					// A null binder means the service is not connected yet or has disconnected,
					// and it is reported the same way as a busy service.
					if(serviceBinder == null || serviceBinder.isWorking()){
						PR.Methods.showToastMessage(toastShower, 
								R.drawable.global_toast_stop, 
								getString(R.string.syncMessage_serviceBusy), 
								Toast.LENGTH_LONG);
					}else{
						// Set before the call so the receiver can match the result; the progress
						// bar is shown only if the call returns normally.
						expectingTest = true;
						serviceBinder.testAccount(editTextAccount.getText().toString(), editTextOldPassword.getText().toString());
						progressBar.setVisibility(View.VISIBLE);
					}
				} catch (RemoteException e) {
					// A failed test call only clears the flag, with no message shown.
					expectingTest = false;
				}
			}else{
				PR.Methods.showToastMessage(toastShower, 
						R.drawable.global_toast_stop, 
						getString(R.string.syncAccountEditView_toast_message_passwordEmpty), 
						Toast.LENGTH_SHORT);
			}
		}
	}

	private void doRegister(){
		if(expectingRegister){
			PR.Methods.showToastMessage(toastShower, 
					R.drawable.global_toast_info, 
					getString(R.string.syncAccountEditView_toast_message_holdOn), 
					Toast.LENGTH_SHORT);
		}else{
			// checkRegisterInfo shows its own toast when it rejects the input.
			if(checkRegisterInfo()){
				try {
					if(serviceBinder == null || serviceBinder.isWorking()){
						PR.Methods.showToastMessage(toastShower, 
								R.drawable.global_toast_stop, 
								getString(R.string.syncMessage_serviceBusy), 
								Toast.LENGTH_LONG);
					}else{
						expectingRegister = true;
						// request registration
						serviceBinder.registerAccount(editTextAccount.getText().toString(), 
								editTextNewPassword.getText().toString());
						
						progressBar.setVisibility(View.VISIBLE);
					}
				} catch (RemoteException e) {
					expectingRegister = false;
					PR.Methods.showToastMessage(toastShower, 
							R.drawable.global_toast_error, 
							getString(R.string.syncAccountEditView_toast_message_registerFailed), 
							Toast.LENGTH_LONG);
				}
			}
		}
	}
	
	private void doReset(){
		if(expectingReset){
			PR.Methods.showToastMessage(toastShower, 
					R.drawable.global_toast_info, 
					getString(R.string.syncAccountEditView_toast_message_holdOn), 
					Toast.LENGTH_SHORT);
		}else{
			try {
				if(serviceBinder == null || serviceBinder.isWorking()){
					PR.Methods.showToastMessage(toastShower, 
							R.drawable.global_toast_stop, 
							getString(R.string.syncMessage_serviceBusy), 
							Toast.LENGTH_LONG);
				}else{
					expectingReset = true;
					// No fields are sent; the request carries no arguments.
					serviceBinder.resetSyncPassword();
					progressBar.setVisibility(View.VISIBLE);
				}
			} catch (RemoteException e) {
				// As with test, a failed reset call clears the flag silently.
				expectingReset = false;
			}
		}
	}
	
	private void doSaveAccount(){
		spc.savePreferences(SPC.stringGlobalSyncAccount, editTextAccount.getText().toString());
		// Stores whatever was typed without any check against the server; the Test button is the
		// way to verify it.
		spc.savePreferences(SPC.stringGlobalSyncPassword, editTextOldPassword.getText().toString());
		
		PR.Methods.showToastMessage(toastShower, 
				R.drawable.global_toast_done, 
				getString(R.string.syncAccountEditView_toast_message_accountSaved), 
				Toast.LENGTH_SHORT);
		
		finish();
	}
	
	private void doChangePassword(){
		if(expectingChange){
			PR.Methods.showToastMessage(toastShower, 
					R.drawable.global_toast_info, 
					getString(R.string.syncAccountEditView_toast_message_holdOn), 
					Toast.LENGTH_SHORT);
		}else{
			// The && short-circuits, so the new-password checks and their toasts run only when the
			// old password matches.
			if(checkOldPassword() && checkNewPassword()){
				// the old password matches the stored one; save it then request for modification
				spc.savePreferences(SPC.stringGlobalSyncPassword, editTextOldPassword.getText().toString());
				
				try {
					if(serviceBinder == null || serviceBinder.isWorking()){
						PR.Methods.showToastMessage(toastShower, 
								R.drawable.global_toast_stop, 
								getString(R.string.syncMessage_serviceBusy), 
								Toast.LENGTH_LONG);
					}else{
						expectingChange = true;
						// Only the new password is passed to the service.
						serviceBinder.changeSyncPassword(editTextNewPassword.getText().toString());
						
						progressBar.setVisibility(View.VISIBLE);
					}
				} catch (RemoteException e) {
					expectingChange = false;
					PR.Methods.showToastMessage(toastShower, 
							R.drawable.global_toast_stop, 
							getString(R.string.syncAccountEditView_toast_message_changeFailed), 
							Toast.LENGTH_LONG);
				}
			}
		}
	}
	
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Turns the raw IBinder into the AIDL interface that the request methods call.
		serviceBinder = SyncServiceBinder.Stub.asInterface(service);
	}

	public void onServiceDisconnected(ComponentName name) {
		// Later requests will report busy until the service connects again.
		serviceBinder = null;
	}
	
	public boolean connectToService() {
		// BIND_AUTO_CREATE starts the service if it is not already running.
		return bindService(new Intent(this, SyncService.class), this, BIND_AUTO_CREATE);
	}
	
	private boolean checkRegisterInfo(){
		String accountNew = editTextAccount.getText().toString();
		// An empty account stops here, before the password checks run.
		if(TextUtils.isEmpty(accountNew)){
			// empty account
			PR.Methods.showToastMessage(toastShower, 
					R.drawable.global_toast_stop, 
					getString(R.string.syncAccountEditView_toast_message_accountEmpty), 
					Toast.LENGTH_LONG);
			return false;
		}else{
			return checkNewPassword();
		}
	}

	private boolean checkOldPassword(){
		// compare old password with store old password
		String oldPasswordReal = (String)spc.getPreferences(SPC.stringGlobalSyncPassword);
		String oldPassword = editTextOldPassword.getText().toString();
		// TextUtils.equals compares by content and also handles null, so an unset stored password
		// differs from any typed text.
		if(!TextUtils.equals(oldPasswordReal, oldPassword)){
			// incorrect password typed
			PR.Methods.showToastMessage(toastShower, 
					R.drawable.global_toast_stop, 
					"Old password incorrect", 
					Toast.LENGTH_LONG);
			return false;
		}else{
			return true;
		}
	}
	
	private boolean checkNewPassword(){
		// compare new password with its confirmation
		String password = editTextNewPassword.getText().toString();
		String passwordAgain = editTextConfirmPassword.getText().toString();
		
		if(TextUtils.isEmpty(password)){
			// empty password
			PR.Methods.showToastMessage(toastShower, 
					R.drawable.global_toast_stop, 
					getString(R.string.syncAccountEditView_toast_message_passwordEmpty), 
					Toast.LENGTH_LONG);
			return false;
		}else if(!password.equals(passwordAgain)){
			// two password inconsistent
			PR.Methods.showToastMessage(toastShower, 
					R.drawable.global_toast_stop, 
					getString(R.string.syncAccountEditView_toast_message_newPasswordDiffer), 
					Toast.LENGTH_LONG);
			return false;
		}else{
			return true;
		}
	}
	
	private void installIntentFilter(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.quavetro.journal.broadcast.SYNC_FINAL_RESULT");
		// Registered at creation, so a result that arrives at any point while the activity exists
		// is received.
		registerReceiver(receiver, filter);
	}
	
	private void uninstallIntentFilter(){
		// Unregistering a receiver that was never registered throws, so this depends on
		// installIntentFilter having run first in onCreate.
		unregisterReceiver(receiver);
	}
}
