/*
 * Lists the stored entry templates with an add row at the foot and lets the user edit, delete or
 * mark one as the default. A tap on a template row stores its position in the list view's tag and
 * opens a context menu anchored to a button. The menu and the delete dialog later read that tag
 * and map it through the adapter to a template id. The DataBox opened in onCreate serves every
 * query until onDestroy closes it, and SPC holds the default template id. Each change, and each
 * return from EditView, reloads the list through fillUpContent.
 */
package com.quavetro.journal3;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavetro.journal3.data.DataBox;
import com.quavetro.journal3.data.PR;
import com.quavetro.journal3.data.SPC;
import com.quavetro.journal3.data.TextAdapter;
import com.quavetro.journal3.entities.EntryTemplate;
import com.quavetro.journal3.external.AlertDialog;

public final class TemplateManageView extends Activity implements OnItemClickListener{
	/**
	 * Holds display strings alongside the template ids they belong to, indexed by list position.
	 */
	private TextAdapter templateAdapter = null;
	private ListView listViewTemplates = null;
	private DataBox box = null;
	/**
	 * Built on the first delete and reused afterwards.
	 */
	private AlertDialog dialogDelete = null; 
	private SPC spc = null;
	private Toast toastShower = null;
	private Button buttonContext = null;
	/**
	 * Menu item ids; they decide which branch onContextItemSelected takes, whatever order the
	 * items are added in.
	 */
	private final int CONTEXT_MENU_CMD_EDIT = 0;
	private final int CONTEXT_MENU_CMD_DELETE = 1;
	private final int CONTEXT_MENU_CMD_SET_DEFAULT = 2;
	private final int CONTEXT_MENU_CMD_RETURN = 3;


	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The database and preferences must exist first, because initializeWidget ends with
        // fillUpContent, which reads both.
        initializeBase();
        initializeWidget();
    }
    
    
    @Override
	protected void onDestroy(){
    	if(box != null){
    		box.close();
    		box = null;
    	}
    	super.onDestroy();
	}
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	// Request and result codes are ignored, so even a cancelled edit triggers a reload.
    	fillUpContent();
    }
    
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {
    	menu.setHeaderTitle(R.string.templateManageView_context_title);
    	menu.add(Menu.NONE, CONTEXT_MENU_CMD_EDIT, 0, R.string.global_contextMenu_edit);
    	menu.add(Menu.NONE, CONTEXT_MENU_CMD_SET_DEFAULT, 0, R.string.templateManageView_contextMenu_setDefault);
    	menu.add(Menu.NONE, CONTEXT_MENU_CMD_DELETE, 0, R.string.global_contextMenu_delete);
    	menu.add(Menu.NONE, CONTEXT_MENU_CMD_RETURN, 0, R.string.global_contextMenu_return);

        super.onCreateContextMenu(menu, view, menuInfo);
	}
    
    
    @Override
	public boolean onContextItemSelected(MenuItem menuItem) {
    	boolean ret = true;
    	
        switch(menuItem.getItemId()){
    	case CONTEXT_MENU_CMD_EDIT:
    		Intent intent = new Intent(this, EditView.class);
    		intent.setAction("com.quavetro.journal.action.UPDATE_TEMPLATE");
    		// The tag holds the row position set in onItemClick; the adapter maps it to the
    		// template id that EditView edits.
    		intent.putExtra("templateId", (Integer)templateAdapter.getUnderlyingData((Integer)listViewTemplates.getTag()));
    		
    		startActivityForResult(intent,0);
			break;
    	case CONTEXT_MENU_CMD_DELETE:
    		showDeleteDialog();
			break;
    	case CONTEXT_MENU_CMD_SET_DEFAULT:
    		// Preference key 110 stores the default template id; 0 or -1 means none is chosen yet.
    		spc.savePreferences(SPC.intEditUIDefaultTemplate, (Integer)templateAdapter.getUnderlyingData((Integer)listViewTemplates.getTag()));
    		// Reloading moves the default label onto the newly chosen row.
    		fillUpContent();
			break;
    	case CONTEXT_MENU_CMD_RETURN:
			break;
		default:
			ret = super.onContextItemSelected(menuItem);
			break;
    	}
		return ret;
	}
	
	
	private void initializeWidget(){
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.toolkit_common_view);
		
		listViewTemplates = (ListView)findViewById(R.id.toolkitCommonView_listView_content);
		// The footer is added before setAdapter because older Android versions refuse footers on a
		// list that already has an adapter. It also makes the row count one more than the number
		// of templates.
		listViewTemplates.addFooterView(setupListFooterView());
		// Starts empty; fillUpContent supplies the real rows at the end of this method.
		templateAdapter = new TextAdapter(this, new String[]{}, new Integer[]{});
		listViewTemplates.setAdapter(templateAdapter);
		listViewTemplates.setOnItemClickListener(this);
		
		initializeHeader();
		
		buttonContext = (Button)findViewById(R.id.toolkitCommonView_button_longPress);
		// The context menu hangs off this button rather than the list, and onItemClick opens it by
		// hand.
		registerForContextMenu(buttonContext);
		
		toastShower = new Toast(this);
		toastShower.setView(((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.toast_message_view, null));
		
		fillUpContent();
    }
    
    
    
    private View setupListFooterView(){
    	View viewTemp = LayoutInflater.from(this).inflate(R.layout.global_list_footer_add, null);
    	
    	((TextView)viewTemp.findViewById(R.id.globalListFooterAdd_textView_text)).setText(R.string.templateManageView_label_add);
    	
    	return viewTemp;
    }
    
    
    private void fillUpContent(){
    	// One-element arrays serve as out-parameters that getAllTemplateInfo fills with the names
    	// and ids.
    	String[][] strings = new String[1][];
    	Integer[][] ids = new Integer[1][];
    	
    	EntryTemplate.getAllTemplateInfo(box, strings, ids);
    	
    	// With templates present and no default set (SPC stores 0 for none, -1 when the key is
    	// absent), the first template becomes the default but is not labelled until the next refresh.
    	if(ids[0].length > 0 && (Integer)spc.getPreferences(SPC.intEditUIDefaultTemplate) <= 0){
    		
    		spc.savePreferences(SPC.intEditUIDefaultTemplate, ids[0][0]);
    	}else{
    		int defaultTemplateId = (Integer)spc.getPreferences(SPC.intEditUIDefaultTemplate);
    		
    		// Only the first row whose id equals the stored default gets the prefix. For default
    		// id 7 at ids[0][2], strings[0][2] becomes the label, a space, then the name. If no id
    		// matches, no row is labelled.
    		for(int i = 0; i < ids[0].length; i++){
    			if(defaultTemplateId == ids[0][i]){
    				strings[0][i] = new StringBuilder(getString(R.string.templateManageView_label_defaultTemplate)).append(" ").append(strings[0][i]).toString();
    				
    				break;
    			}
    		}
    	}
    	
    	templateAdapter.resetData(strings[0], ids[0]);
    	
    	templateAdapter.notifyDataSetChanged();
    }
    
    
    private void initializeBase(){
    	box = new DataBox(this);
    	spc = new SPC(this);
    }
    
    
    private void initializeHeader(){
		((TextView)findViewById(R.id.globalHeader_textView_title)).setText(R.string.title_templateManagingView);
	}


	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The count includes the footer, so the last position is the add row. A count of at most 2
		// means one template or none, so creating is allowed. With two templates the count is 3,
		// and only version state 3 permits another.
		if(position == parent.getCount()-1){
			if(PR.Methods.getVersionState(this) == 3 || parent.getCount() <= 2){
				Intent intent = new Intent(this, EditView.class);
	    		intent.setAction("com.quavetro.journal.action.CREATE_TEMPLATE");
	    		
	    		startActivityForResult(intent, 0);
	    	}else{
	    		PR.Methods.showToastMessage(toastShower, R.drawable.global_toast_stop, getString(R.string.global_toast_message_proVersionFeature),Toast.LENGTH_LONG);
	    	}
		}else{
			// Remembers which row the menu or the delete dialog should act on.
			listViewTemplates.setTag(position);
	    	openContextMenu(buttonContext);
		}
	}
	
	
	private void showDeleteDialog(){
    	if(dialogDelete == null){
    		//set OnClickListener for the ok button
    		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The listener reads the tag when the button is pressed, so the reused dialog
					// deletes whichever row was tapped last. The list reloads only when the delete
					// reports success.
					if(EntryTemplate.delete(box, (Integer)templateAdapter.getUnderlyingData((Integer)listViewTemplates.getTag()))){
						fillUpContent();
					}
				}
			};
			//create the dialog
			dialogDelete = new AlertDialog.Builder(this).setTitle(R.string.templateManageView_dialog_title_delete).setPositiveButton(R.string.global_button_delete, listener, 1).setNegativeButton(R.string.global_button_cancel, null).create();
    	}
    	//reset the message before shown again
		dialogDelete.setMessage(getString(R.string.templateManageView_dialog_message_delete, (String)templateAdapter.getItem((Integer)listViewTemplates.getTag())));
		dialogDelete.show();
	}
}
