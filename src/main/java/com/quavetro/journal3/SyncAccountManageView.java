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
		// The title feature must be requested before setContentView, or the framework throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sync_account_manage_view);
		
		findViewById(R.id.syncAccountManageView_linearLayout_fill).setOnClickListener(this);
		findViewById(R.id.syncAccountManageView_linearLayout_register).setOnClickListener(this);
		findViewById(R.id.syncAccountManageView_linearLayout_changeExisting).setOnClickListener(this);
		findViewById(R.id.syncAccountManageView_linearLayout_resetExisting).setOnClickListener(this);
		
		initializeHeader();
	}
	
	
	private void initializeHeader(){
		((TextView)findViewById(R.id.globalHeader_textView_title)).setText(R.string.title_syncAccountManagingView);
	}


	public void onClick(View v) {
		Intent intent = new Intent(this, SyncAccountEditView.class);
		// Each row maps to an "action" code read by SyncAccountEditView; an unmatched id still
		// starts the editor with no "action" extra.
		switch(v.getId()){
		case R.id.syncAccountManageView_linearLayout_register:
			intent.putExtra("action", 2);
			break;
		case R.id.syncAccountManageView_linearLayout_fill:
			intent.putExtra("action", 3);
			break;
		case R.id.syncAccountManageView_linearLayout_changeExisting:
			intent.putExtra("action", 1);
			break;
		case R.id.syncAccountManageView_linearLayout_resetExisting:
			intent.putExtra("action", 4);
			break;
		}
		startActivity(intent);
	}
}
