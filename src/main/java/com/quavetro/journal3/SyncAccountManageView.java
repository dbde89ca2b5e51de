/*
 * Shows the sync-account menu of four rows and, on a tap, opens SyncAccountEditView with an
 * integer extra telling it which action to run: register, fill in, change password or reset.
 */
package com.quavetro.journal3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

public final class SyncAccountManageView extends Activity implements OnClickListener{
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		initializeWidget();
	}
	
	
	private void initializeWidget(){
		// Window features must be requested before setContentView, or Android throws, so this call
		// has to stay first.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sync_account_manage_view);
		
		findViewById(R.id.syncAccountManageView_linearLayout_fill).setOnClickListener(this);
		findViewById(R.id.syncAccountManageView_linearLayout_register).setOnClickListener(this);
		findViewById(R.id.syncAccountManageView_linearLayout_changeExisting).setOnClickListener(this);
		findViewById(R.id.syncAccountManageView_linearLayout_resetExisting).setOnClickListener(this);
		
		// The header title view lives in the inflated layout, so it can only be set after
		// setContentView.
		initializeHeader();
	}
	
	
	private void initializeHeader(){
		((TextView)findViewById(R.id.globalHeader_textView_title)).setText(R.string.title_syncAccountManagingView);
	}


	public void onClick(View v) {
		// Only the four rows registered above send clicks here, so each click adds exactly one
		// action extra before the edit screen starts.
		Intent intent = new Intent(this, SyncAccountEditView.class);
		switch(v.getId()){
		case R.id.syncAccountManageView_linearLayout_register:
			intent.putExtra(SyncAccountEditView.EXTRA_ACTION_INT, SyncAccountEditView.ACTION_REGISTER);
			break;
		case R.id.syncAccountManageView_linearLayout_fill:
			intent.putExtra(SyncAccountEditView.EXTRA_ACTION_INT, SyncAccountEditView.ACTION_INPUT);
			break;
		case R.id.syncAccountManageView_linearLayout_changeExisting:
			intent.putExtra(SyncAccountEditView.EXTRA_ACTION_INT, SyncAccountEditView.ACTION_CHANGE_PASSWORD);
			break;
		case R.id.syncAccountManageView_linearLayout_resetExisting:
			intent.putExtra(SyncAccountEditView.EXTRA_ACTION_INT, SyncAccountEditView.ACTION_RESET);
			break;
		}
		startActivity(intent);
	}
}
