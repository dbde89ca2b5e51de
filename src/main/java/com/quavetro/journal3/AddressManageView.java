package com.quavetro.journal3;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavetro.journal3.data.DataBox;
import com.quavetro.journal3.data.PR;
import com.quavetro.journal3.data.TextAdapter;
import com.quavetro.journal3.entities.Address;
import com.quavetro.journal3.external.AlertDialog;

/**
 *
 * You can manage your geographical address data here.
 * These the address can be refreshed according to GPS location,
 * or can be edited by manual input.
 *
 */
public final class AddressManageView extends Activity implements
		android.view.View.OnClickListener, AdapterView.OnItemClickListener {
	// Address list view
	private TextAdapter addressAdapter = null;
	private ListView listViewAddress = null;
	// Data base
	private DataBox box = null;
	// Dialog
	private AlertDialog dialogDelete = null;
	// Address edit components
	protected EditText editTextTitle = null;
	protected EditText editTextAddress = null;
	protected TextView textViewCoordinate = null;
	// Current Address
	private Address addressEditing = null;
	// Refresh Address Via broadcast
	private Button buttonRefresh = null;
	// Address Edit Panel
	private LinearLayout editPanel = null;
	// Long press reminder button!
	private Button buttonContext = null;
	// Location Expecting Marker
	private Boolean expectingLocation = false;
	// Toast
	private Toast toastShower = null;

	// Context menu constant
	private final int CONTEXT_MENU_CMD_EDIT = 0;
	private final int CONTEXT_MENU_CMD_DELETE = 1;
	private final int CONTEXT_MENU_CMD_RETURN = 2;

	/**
	 * This activity is called first time.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initializeBase();
		initializeWidget();
	}

	/**
	 * You must call this to close data box instance.
	 */
	@Override
	protected void onDestroy() {
		// Close the box before the activity is torn down and drop the reference so it is not used
		// after closing.
		if (box != null) {
			box.close();
			box = null;
		}
		super.onDestroy();
	}

	/**
	 * Register broadcast receiver to get the result of refreshing GPS location
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The flag means a location request is still pending. Its receiver is removed in onPause
		// and installed again here, so it is only registered while the activity is in the
		// foreground.
		synchronized (expectingLocation) {
			if (expectingLocation) {
				installIntentFilter();
			}
		}
	}

	/**
	 * Clear up the broadcast receiver to get the result of refreshing GPS location
	 * if it exist.
	 */
	@Override
	protected void onPause() {
		synchronized (expectingLocation) {
			// Unregister while paused so the receiver does not outlive the visible activity.
			// onResume installs it again if the result has not arrived yet.
			if (expectingLocation) {
				uninstallIntentFilter();
			}
		}
		super.onPause();
	}

	/**
	 * To update the displays if returning from sub activity
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request and result codes are ignored; the list is always reloaded.
		fillUpContent();
	}

	/**
	 * Create the context menu here. We handle the commands in onContextItemSelected(MenuItem) method.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(R.string.addressManageView_context_title);
		menu.add(0, CONTEXT_MENU_CMD_EDIT, 0,
				R.string.global_contextMenu_edit);
		menu.add(0, CONTEXT_MENU_CMD_DELETE, 0,
				R.string.global_contextMenu_delete);
		menu.add(0, CONTEXT_MENU_CMD_RETURN, 0,
				R.string.global_contextMenu_return);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * Handle the item selected event and forward the command to proper method
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean returnValue;
		switch (item.getItemId()) {
		case CONTEXT_MENU_CMD_EDIT:
			showEditPanel();
			returnValue = true;
			break;
		case CONTEXT_MENU_CMD_DELETE:
			showDeleteDialog();
			returnValue = true;
			break;
		case CONTEXT_MENU_CMD_RETURN:
			returnValue = true;
			break;
		default:
			returnValue = super.onContextItemSelected(item);
		}
		return returnValue;
	}

	/**
	 * 
	 *  UI initializing
	 */
	private void initializeWidget() {
		// Window features must be requested before setContentView, or Android throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.toolkit_common_view);

		// initialize toast
		toastShower = new Toast(this);
		toastShower.setView(((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
			.inflate(R.layout.toast_message_view, null));
		
		// Address list
		listViewAddress = (ListView) findViewById(R.id.toolkitCommonView_listView_content);
		// Footer view at the end of list view
		listViewAddress.addFooterView(setupListFooterView());
		// Adapter
		addressAdapter = new TextAdapter(this, new String[0], new Integer[0]);
		listViewAddress.setAdapter(addressAdapter);
		// Adapt click
		listViewAddress.setOnItemClickListener(this);

		// Context reminder button
		// the button is invisible and is only used to remind the user
		// that long press could get the context menu
		buttonContext = (Button) findViewById(R.id.toolkitCommonView_button_longPress);
		registerForContextMenu(buttonContext);

		// Head title
		initializeHeader();

		// Fill up address items
		fillUpContent();
	}

	/**
	 * Setup the footer of list view
	 */
	private View setupListFooterView() {
		View footerView = LayoutInflater.from(this).inflate(
				R.layout.global_list_footer_add, null);
		TextView addTextView = (TextView) footerView
				.findViewById(R.id.globalListFooterAdd_textView_text);
		addTextView.setText(R.string.addressManageView_label_add);
		return footerView;
	}

	/**
	 * Fill up all the addresses and notify the dataset is changed
	 */
	private void fillUpContent() {
		// One-element arrays act as out parameters that getAllAddressInfo fills with the names and
		// their ids in matching order.
		String[][] addressNames = new String[1][];
		Integer[][] ids = new Integer[1][];
		Address.getAllAddressInfo(box, addressNames, ids);
		addressAdapter.resetData(addressNames[0], ids[0]);
		addressAdapter.notifyDataSetChanged();
	}

	/**
	 * 
	 * Initialize the base settings.
	 */
	private void initializeBase() {
		// Create data box
		box = new DataBox(this);
		// Construct address object
		addressEditing = new Address();
	}

	/**
	 * To reset address information
	 */
	private void resetAddress() {
		addressEditing.address = "";
		addressEditing.latitude = 0;
		addressEditing.longitude = 0;
		addressEditing.name = "";
		// All fields are cleared so nothing from a previously edited address leaks into a new one
		// or into a delete.
		addressEditing.id = -1;
	}

	/**
	 * Handle widget event
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		// Refresh GPS location
		case R.id.addressManageEdit_button_refresh:
			synchronized (expectingLocation) {
				// To broadcast a request of getting refreshed GPS
				// location
				Intent i = new Intent(this, LocationGetterBroadcast.class);
				i.setAction("com.quavetro.journal.broadcast.REQUEST_LOCATION");
				sendBroadcast(i);
				// Mark the waiting status
				expectingLocation = true;
				// Installing intent filter to get geographical address
				installIntentFilter();
				// Disable the refresh button
				buttonRefresh.setEnabled(false);
				
				PR.Methods.showToastMessage(toastShower, R.drawable.global_toast_info, 
						getString(R.string.addressManageView_toast_message_startRefresh), 
						Toast.LENGTH_LONG);
			}
			break;
		// OK
		case R.id.globalSelectionButtons_button1:
			// Move the data on the panel to model
			addressEditing.address = editTextAddress.getText().toString();
			addressEditing.name = editTextTitle.getText().toString();
			if (addressEditing.save(box)) {
				fillUpContent();
			}
			// Fall through to close the panel
		case R.id.globalSelectionButtons_button2:
			editPanel.setVisibility(View.GONE);
			listViewAddress.setEnabled(true);
			break;
		default:
			break;
		}
	}

	/**
	 * Input the general head info
	 */
	private void initializeHeader() {
		// Text View
		TextView textViewTitle = (TextView) findViewById(R.id.globalHeader_textView_title);
		textViewTitle.setText(R.string.title_addressManagingView);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The footer "add" row counts as a list item, so it is always the last position. With 3
		// addresses getCount() is 4 and position 3 is the footer.
		if (position == parent.getCount() - 1) {// Last item
			// Get ready to add a new item
			listViewAddress.setTag(null);
			showEditPanel();
		} else {
			listViewAddress.setTag(position);
			// Open the context menu
			openContextMenu(buttonContext);
		}
	}

	/**
	 * To delete a address
	 */
	private void showDeleteDialog() {
		// If the dialog has not been created, then create it.
		if (dialogDelete == null) {
			// Positive button listener
			DialogInterface.OnClickListener positiveButtonClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Only the id matters for a delete, so the rest is cleared first.
					resetAddress();
					// Set address id
					addressEditing.id = (Integer) addressAdapter
							.getUnderlyingData((Integer) listViewAddress
									.getTag()
									);
					// Delete address action
					if (addressEditing.delete(box)) {
						// Fill up content
						fillUpContent();
					}
				}
			};
			// message should be given during show time.
			dialogDelete = new AlertDialog.Builder(this)
					.setTitle(R.string.addressManageView_dialog_title_delete)
					.setPositiveButton(R.string.global_button_delete,
							positiveButtonClickListener, 1)
					.setNegativeButton(R.string.global_button_cancel, null)
					.create();
		}
		// The dialog is built once and reused, so the message naming the selected address has to
		// be set again on every show.
		dialogDelete.setMessage(getString(
				R.string.addressManageView_dialog_message_delete,
				(String) addressAdapter.getItem((Integer) listViewAddress.getTag())
				));
		dialogDelete.show();
	}

	/**
	 * Show the address edit panel.
	 */
	private void showEditPanel() {
		// If the edit panel has not be created, create it
		// and register the proper handler.
		if (editPanel == null) {
			// Create widget
			View editView = LayoutInflater.from(this).inflate(
					R.layout.address_manage_edit, null);

			editTextAddress = (EditText) editView
					.findViewById(R.id.addressManageEdit_editText_address);
			editTextTitle = (EditText) editView
					.findViewById(R.id.addressManageEdit_editText_title);
			textViewCoordinate = (TextView) editView
					.findViewById(R.id.addressManageEdit_textView_coordinate);
			// Refresh button
			buttonRefresh = (Button) editView
					.findViewById(R.id.addressManageEdit_button_refresh);
			buttonRefresh.setOnClickListener(this);
			// OK Button
			Button buttonOK = (Button) editView
					.findViewById(R.id.globalSelectionButtons_button1);
			buttonOK.setVisibility(View.VISIBLE);
			buttonOK.setText(R.string.global_button_ok);
			buttonOK.setOnClickListener(this);
			// Cancel button
			Button buttonCancel = (Button) editView
					.findViewById(R.id.globalSelectionButtons_button2);
			buttonCancel.setVisibility(View.VISIBLE);
			buttonCancel.setText(R.string.global_button_cancel);
			buttonCancel.setOnClickListener(this);

			// Add to edit view to panel
			editPanel = (LinearLayout) findViewById(R.id.toolkitCommonView_linearLayout_container);
			editPanel.addView(editView);
		}
		// A null tag means the footer row was tapped; any other value is a row position.
		Integer position = (Integer) listViewAddress.getTag();
		if (position != null) {
			// It is to edit existed item
			// Reload item
			addressEditing.id = (Integer) addressAdapter
					.getUnderlyingData((Integer) listViewAddress.getTag());
			addressEditing.reload(box);
		} else {
			//  To add a new address
			resetAddress();
			// Give the user a refresh
			buttonRefresh.performClick();
		}
		// Fill up address
		fillUpAddress();
		// Show the edit panel
		editPanel.setVisibility(View.VISIBLE);
		// The list stays disabled while editing; OK or Cancel enables it again.
		listViewAddress.setEnabled(false);
	}

	/**
	 * To fill the current information in {@link EditText} and {@link TextView}
	 */
	public void fillUpAddress() {
		editTextAddress.setText(addressEditing.address);
		editTextTitle.setText(addressEditing.name);
		// Doubles concatenate in full form, so a reset address shows "(0.0, 0.0)".
		textViewCoordinate.setText("(" + addressEditing.latitude + ", "
				+ addressEditing.longitude + ")");
	}

	/**
	 * Broadcast receiver to handle the result of refreshing GPS location
	 *
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.quavetro.journal.broadcast.SEND_LOCATION".equals(intent
					.getAction())) {
				// Ignore the result if the edit panel has been closed, but stop waiting for it
				if (editPanel.getVisibility() == View.GONE) {
					buttonRefresh.setEnabled(true);
					uninstallIntentFilter();
					expectingLocation = false;
					return;
				}
				// Guard the location marker
				synchronized (expectingLocation) {
					// Enable the refresh button
					buttonRefresh.setEnabled(true);
					// Uninstall intent filter
					uninstallIntentFilter();
					// Clear the marker
					expectingLocation = false;
					
					// Check if the refresh is done.
					if (intent.hasExtra("extraLatitude")) {
						// Get the valid latitude and latitude
						addressEditing.latitude = intent.getDoubleExtra("extraLatitude", 0f);
						addressEditing.longitude = intent.getDoubleExtra("extraLongitude", 0f);
						
						// Check network connection status
						ConnectivityManager connectiveManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
				        NetworkInfo activeNetworkInfo = connectiveManager == null ? null : connectiveManager.getActiveNetworkInfo();
				        // Without an active network the address text is not looked up, but the new
				        // coordinates are still kept and displayed below.
				        if (connectiveManager == null 
				        		|| activeNetworkInfo == null) {
				        	PR.Methods.showToastMessage(toastShower, R.drawable.global_toast_error, 
				        			getString(R.string.addressManageView_toast_message_addressFailed), 
				        			Toast.LENGTH_LONG);
				        } else {
				        	// Get address according to latitude and latitude
							String latestAddress = PR.Methods.getAddressByGPS(addressEditing.latitude, addressEditing.longitude, AddressManageView.this);
							// An empty result keeps the previous address text and shows no success
							// toast.
							if (!"".equals(latestAddress)) {
								addressEditing.address = latestAddress;
								PR.Methods.showToastMessage(toastShower, R.drawable.global_toast_done, 
										getString(R.string.addressManageView_toast_message_refreshDone), 
										Toast.LENGTH_SHORT);
							}
				        }
						fillUpAddress();
					} else {
						PR.Methods.showToastMessage(toastShower, R.drawable.global_toast_error, 
								getString(R.string.addressManageView_toast_message_refreshFailed), 
								Toast.LENGTH_LONG);
					}
				}
			}
		}
	};

	/**
	 * @see #receiver
	 */
	private void installIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.quavetro.journal.broadcast.SEND_LOCATION");
		// From API 33 the export flag can be passed; RECEIVER_NOT_EXPORTED limits delivery to
		// broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, intentFilter);
		}
	}

	/**
	 * @see #receiver
	 */
	private void uninstallIntentFilter() {
		// unregisterReceiver throws if the receiver is not registered. The exception is swallowed
		// because both onPause and the receiver itself may call this for the same registration.
		try {
			unregisterReceiver(receiver);
		}catch (Exception e) {
			
		}
	}
}
