/*
 * Lets the user set, change or remove the login password that SPC keeps in preferences. The
 * old-password field is shown only while a password is stored, and its visibility then makes both
 * setting and removing depend on a correct old password. Each successful change calls
 * setupPassword, which rebuilds the fields from the saved value. Messages go through one
 * custom-view toast. Pressing back while a password exists but no sync account is stored shows a
 * dialog that can open SyncAccountEditView, and either button closes this screen.
 */
package com.quavetro.journal3;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quavetro.journal3.data.PR;
import com.quavetro.journal3.data.SPC;
import com.quavetro.journal3.external.AlertDialog;

public final class PasswordView extends Activity implements View.OnClickListener {

	private SPC spc									= null;
	
	private EditText editTextNewPassword			= null;
	private EditText editTextConfirmPassword		= null;
	private EditText editTextOldPassword			= null;
	private Button buttonRemove						= null;
	
	private Toast toastShower						= null;
	private AlertDialog warnDialog				    = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initializeBase();
		initializeWidget();
		// setupPassword reads both the stored password and the widgets, so it runs after both
		// initializers.
		setupPassword();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result=true;
		switch(keyCode){
		// When a password is stored but no sync account is, back shows the warning and the key is
		// consumed because result stays true. Otherwise the case falls through to the default
		// handling.
		case KeyEvent.KEYCODE_BACK:
			if(!TextUtils.isEmpty((String)spc.getPreferences(SPC.stringGlobalLoginPassword)) && TextUtils.isEmpty((String)spc.getPreferences(SPC.stringGlobalSyncAccount))){
				showWarnDialog();
				break;
			}
		default:
			result=super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	private void initializeBase() {
		spc=new SPC(this);
	}
	
	private void initializeWidget(){
		// The window feature is requested before setContentView, as Android requires for
		// requestFeature.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.password_view);
		
		editTextConfirmPassword=(EditText) findViewById(R.id.passwordView_editText_confirmPassword);
		editTextNewPassword=(EditText) findViewById(R.id.passwordView_editText_newPassword);
		editTextOldPassword=(EditText) findViewById(R.id.passwordView_editText_oldPassword);
		
		findViewById(R.id.passwordView_button_set).setOnClickListener(this);
		
		buttonRemove=(Button) findViewById(R.id.passwordView_button_remove);
		buttonRemove.setOnClickListener(this);
		
		// One toast with a custom layout is built here and reused for every message shown through
		// PR.Methods.
		toastShower = new Toast(this);
		LayoutInflater factory  = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View toastContent=factory.inflate(R.layout.toast_message_view,null);
	    toastShower.setView(toastContent);
	    
	    initializeHeader();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.passwordView_button_set:
			setPassword();
			break;
		case R.id.passwordView_button_remove:
			removePassword();
			break;
		}
	}
	
	private void setupPassword(){
		String oldPassword=(String) spc.getPreferences(SPC.stringGlobalLoginPassword);
		// TextUtils.isEmpty covers both null and the empty string, so an unset or removed password
		// hides the old-password field and disables removal.
		if(TextUtils.isEmpty(oldPassword)){
			editTextOldPassword.setVisibility(View.GONE);
			buttonRemove.setEnabled(false);
		}else{
			editTextOldPassword.setVisibility(View.VISIBLE);
			// A stored password leaves the old-password field empty, with its normal hint restored
			// after any earlier error.
			editTextOldPassword.setText("");
			editTextOldPassword.setHint(R.string.passwordView_text_hint_oldPassword);
			buttonRemove.setEnabled(true);
		}
		editTextNewPassword.setText("");
		editTextConfirmPassword.setText("");
	}
	
	private void setPassword(){
		String oldPasswordReal=null;
		String newPassword=null;
		String confirmPassword=null;
		
		// The old-password field's visibility, set by setupPassword, marks whether a password is
		// stored; only then must the typed old password match it.
		if(editTextOldPassword.getVisibility() != View.GONE){
			oldPasswordReal=(String) spc.getPreferences(SPC.stringGlobalLoginPassword);
			String oldPasswordGot=editTextOldPassword.getText().toString();
			if(!oldPasswordReal.equals(oldPasswordGot)){
				editTextOldPassword.setText("");
				editTextOldPassword.requestFocus();
				// An empty entry gets the plain hint back, while a wrong one gets the
				// incorrect-password hint.
				if(TextUtils.isEmpty(oldPasswordGot))
					editTextOldPassword.setHint(R.string.passwordView_text_hint_oldPassword);
				else
					editTextOldPassword.setHint(R.string.passwordView_text_hint_oldPasswordIncorrect);
				showToastMessage(
						R.drawable.global_toast_stop,
						getString(R.string.passwordView_toast_message_oldPasswordIncorrect),
						Toast.LENGTH_LONG
				);
				return;
			}
		}
		newPassword=editTextNewPassword.getText().toString();
		confirmPassword=editTextConfirmPassword.getText().toString();
		
		// On a mismatch both new fields are cleared while the old-password entry is kept.
		if(!newPassword.equals(confirmPassword)){
			editTextNewPassword.setText("");
			editTextConfirmPassword.setText("");
			showToastMessage(
					R.drawable.global_toast_stop,
					getString(R.string.passwordView_toast_message_newPasswordDiffer),
					Toast.LENGTH_LONG
			);
		}else if(editTextOldPassword.getVisibility() != View.GONE || !(TextUtils.isEmpty(newPassword))){
			// with no old password set, an empty new password changes nothing
			spc.savePreferences(SPC.stringGlobalLoginPassword, newPassword);
			// With a password stored, a blank new and confirm pair saves the empty string and so
			// removes it. For example, typing the old password 'abc' correctly and leaving both
			// new fields blank shows the removed toast.
			if(TextUtils.isEmpty(newPassword)){
				showToastMessage(
						R.drawable.global_toast_done,
						getString(R.string.passwordView_toast_message_oldPasswordRemoved),
						Toast.LENGTH_SHORT
				);
			}
			else{
				showToastMessage(
						R.drawable.global_toast_done,
						getString(R.string.passwordView_toast_message_oldpasswordUpdated),
						Toast.LENGTH_SHORT
				);
			}
			// Rebuilds the fields from the value just saved, so the old-password field appears
			// after a first password is set and disappears after removal.
			setupPassword();
		}
	}
	
	private void removePassword(){
		String oldPasswordReal=null;
		String oldPasswordGot=null;
		
		// Nothing happens without a stored password; setupPassword also disables the remove button
		// in that case.
		if(editTextOldPassword.getVisibility()!= View.GONE){
			oldPasswordReal=(String) spc.getPreferences(SPC.stringGlobalLoginPassword);
			oldPasswordGot=editTextOldPassword.getText().toString();
			if(!oldPasswordReal.equals(oldPasswordGot)){
				editTextOldPassword.setText("");
				editTextOldPassword.requestFocus();
				if(TextUtils.isEmpty(oldPasswordGot))
					editTextOldPassword.setHint(R.string.passwordView_text_hint_oldPassword);
				else
					editTextOldPassword.setHint(R.string.passwordView_text_hint_oldPasswordIncorrect);
				showToastMessage(
						R.drawable.global_toast_stop,
						getString(R.string.passwordView_toast_message_oldPasswordIncorrect),
						Toast.LENGTH_LONG
				);
			}else{
				// Removal stores the empty string, which every check here reads as no password.
				spc.savePreferences(SPC.stringGlobalLoginPassword, "");
				showToastMessage(
						R.drawable.global_toast_done,
						getString(R.string.passwordView_toast_message_oldPasswordRemoved),
						Toast.LENGTH_SHORT
				);
				setupPassword();
			}
		}
	}
	
	private void showToastMessage(int iconRes,String message,int lastTime){
		PR.Methods.showToastMessage(toastShower, iconRes, message,lastTime);
	}
	
	private void showWarnDialog(){
		// The dialog is built on the first qualifying back press and reused afterwards.
		if(warnDialog == null) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
		        public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE){
						Intent intent = new Intent(PasswordView.this, SyncAccountEditView.class);
						intent.putExtra("action", 2);
						startActivity(intent);
					}
					// Either button closes this screen; the positive one first opens the account
					// editor.
					PasswordView.this.finish();
				}
			}; 
			warnDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.passwordView_dialog_title_resetPassword)
				.setMessage(R.string.passwordView_dialog_message_resetPassword)
				.setPositiveButton(R.string.passwordView_button_set, listener, 2)
				.setNegativeButton(R.string.passwordView_button_ignore, listener, 1)
				.create();
		}
		warnDialog.show();
	}
	
	private void initializeHeader(){
		TextView textViewHeader=(TextView) findViewById(R.id.globalHeader_textView_title);
		textViewHeader.setText(R.string.title_passwordManagingView);
	}
}
