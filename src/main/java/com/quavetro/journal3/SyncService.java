package com.quavetro.journal3;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;

import com.quavetro.journal3.data.DataBox;
import com.quavetro.journal3.data.PR;
import com.quavetro.journal3.data.SPC;
import com.quavetro.journal3.data.UMIntents;
import com.quavetro.journal3.entities.Address;
import com.quavetro.journal3.entities.DataSummary;
import com.quavetro.journal3.entities.Entry;
import com.quavetro.journal3.entities.EntryCategory;
import com.quavetro.journal3.entities.EntryTemplate;
import com.quavetro.journal3.entities.GoogleWeather;
import com.quavetro.journal3.entities.Media;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the sync server for the views: the account operations and the sync itself. The binder
 * runs one operation at a time on a worker thread and returns at once; every operation ends with
 * the SYNC_FINAL_RESULT broadcast (extraResult, extraMessage; the sync's own results also carry
 * extraStep, which SyncListener turns into a notification). The server is the syncServer_address
 * resource, or pref 311 when it is set.
 */
public final class SyncService extends Service {

	/**
	 * In milliseconds (30 s). It applies separately to connecting and to reading, for every
	 * request.
	 */
	private static final int TIMEOUT = 30000;
	// The synced tables, in the order they go: categories before the entries and templates that
	// name them, entries before the media and weather that belong to them.
	private static final String[] TABLES = {"tableAddressPool", "tableCategoryDiary", "tableEntryTemplate",
			"tableDiary", "tableMedia", "tableWeatherDiary"};

	private static final int OPERATION_SYNC = 0;
	private static final int OPERATION_REGISTER = 1;
	private static final int OPERATION_TEST = 2;
	private static final int OPERATION_CHANGE = 3;
	private static final int OPERATION_RESET_SYNC = 4;
	private static final int OPERATION_RESET_ACCESS = 5;

	private SPC spc = null;
	private String server = null;
	/**
	 * These flags are read and written from binder threads, the worker and the cancel receiver, so
	 * they are volatile.
	 */
	private volatile boolean working = false;
	private volatile boolean canceled = false;
	/**
	 * The last step sent. It goes out with the final result so a failed sync can report where it
	 * stopped.
	 */
	private int step = 1;

	private final SyncServiceBinder.Stub binder = new SyncServiceBinder.Stub() {
		public boolean isWorking() {
			return working;
		}
		public void startSync() {
			begin(OPERATION_SYNC, null, null);
		}
		public void registerAccount(String account, String password) {
			begin(OPERATION_REGISTER, account, password);
		}
		public void testAccount(String account, String password) {
			begin(OPERATION_TEST, account, password);
		}
		public void changeSyncPassword(String newPassword) {
			begin(OPERATION_CHANGE, null, newPassword);
		}
		public void resetSyncPassword() {
			begin(OPERATION_RESET_SYNC, null, null);
		}
		public void resetAccessPassword() {
			begin(OPERATION_RESET_ACCESS, null, null);
		}
	};

	// The notification's SYNC_CANCEL stops a running sync at its next table or file.
	private final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			canceled = true;
		}
	};

	/** Ends an operation with one of the syncMessage_* strings. */
	private static final class Failure extends Exception {
		final int message;

		Failure(int message) {
			this.message = message;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		spc = new SPC(this);
		registerReceiver(cancelReceiver, new IntentFilter(UMIntents.BROADCAST_SYNC_CANCEL));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(cancelReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Synchronized so that two binder calls cannot both pass the working check. A refused call
	 * still gets a result broadcast, while the running operation carries on.
	 */
	private synchronized void begin(final int operation, final String account, final String password) {
		if (working) {
			sendResult(operation, 1, false, getString(R.string.syncMessage_serviceBusy));
			return;
		}
		working = true;
		// Cleared here so that a cancel from an earlier run does not stop this one at its first
		// check.
		canceled = false;
		new Thread() {
			@Override
			public void run() {
				String message;
				boolean result;
				step = 1;
				try {
					message = perform(operation, account, password);
					result = true;
				} catch (Failure e) {
					message = getString(e.message);
					result = false;
				} catch (JSONException e) {
					message = getString(R.string.syncMessage_dataError);
					result = false;
				}
				// Cleared before the result goes out, so a view reacting to the result can start
				// the next operation without being refused as busy.
				working = false;
				sendResult(operation, step, result, message);
			}
		}.start();
	}

	/**
	 * Runs one operation; answers the message of its success (the new access password for
	 * OPERATION_RESET_ACCESS).
	 */
	private String perform(int operation, String account, String password) throws Failure, JSONException {
		// Register and test use the account that was typed in; every other operation uses the
		// stored account.
		if (operation != OPERATION_REGISTER && operation != OPERATION_TEST) {
			account = (String) spc.getPreferences(SPC.stringGlobalSyncAccount);
		}
		// Change keeps the new password it was given, and a sync password reset needs no password
		// at all.
		if (operation == OPERATION_SYNC || operation == OPERATION_RESET_ACCESS) {
			password = (String) spc.getPreferences(SPC.stringGlobalSyncPassword);
		}
		if (TextUtils.isEmpty(account)) {
			throw new Failure(R.string.syncMessage_syncAccountEmpty);
		}
		if (operation != OPERATION_RESET_SYNC && TextUtils.isEmpty(password)) {
			throw new Failure(R.string.syncMessage_syncPasswordEmpty);
		}
		NetworkInfo network = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (network == null || !network.isConnected()) {
			throw new Failure(R.string.syncMessage_networkInavailable);
		}
		server = (String) spc.getPreferences(311);
		if (TextUtils.isEmpty(server)) {
			server = getString(R.string.syncServer_address);
		}
		JSONObject request = new JSONObject();
		request.put("account", account);
		request.put("password", password);
		switch (operation) {
		case OPERATION_REGISTER:
			post("register", request);
			return getString(R.string.syncAccountEditView_toast_message_registerDone);
		case OPERATION_TEST:
			post("login", request);
			return getString(R.string.syncAccountEditView_toast_message_testOK);
		case OPERATION_CHANGE:
			// The view stored the old password as the sync password before asking.
			request.put("password", spc.getPreferences(SPC.stringGlobalSyncPassword));
			request.put("newPassword", password);
			post("changePassword", request);
			return getString(R.string.syncAccountEditView_toast_message_changeOK);
		case OPERATION_RESET_SYNC:
			// The server mails the new sync password to the account.
			post("resetSyncPassword", request);
			return getString(R.string.syncAccountEditView_toast_message_resetOK);
		case OPERATION_RESET_ACCESS:
			// The success message is the new access password itself.
			return post("resetAccessPassword", request).getString("accessPassword");
		default:
			// Steps: 1 is the login, 2 is the tables, 3 is the files.
			sendStep(1);
			post("login", request);
			// The box is closed in the finally block even when a table fails or the user cancels.
			DataBox box = new DataBox(this);
			try {
				checkCanceled();
				sendStep(2);
				// Tables go in TABLES order, with one cancel check before each.
				for (int table = 0; table < TABLES.length; table++) {
					checkCanceled();
					syncTable(box, table, request);
				}
				checkCanceled();
				sendStep(3);
				syncFiles(box, request);
			} finally {
				box.close();
			}
			return getString(R.string.syncMessage_syncDone);
		}
	}

	/**
	 * Compares the server's summary with the local one: removes the rows the server deleted and
	 * marks the synced rows it never had (a restored backup, another account) as creates. Then
	 * sends the table's local changes, marks what the server took as synced (with the server's
	 * hash and, where it gave one, a new id) and removes the rows sent as deleted; last it takes
	 * the records this device lacks or holds in an older form.
	 */
	private void syncTable(DataBox box, int table, JSONObject request) throws Failure, JSONException {
		// The request object is shared across calls. Each added key is removed afterwards so that
		// later requests do not carry it.
		request.put("table", TABLES[table]);
		JSONObject summary = post("summary", request);
		DataSummary[] local = DataSummary.collectSummary(box, TABLES[table]);
		DataSummary[] remote = DataSummary.jsArrayToDataSummary(summary.getJSONArray("data"));
		if (remote == null) {
			throw new Failure(R.string.syncMessage_dataError);
		}
		ArrayList<Integer> deleted = toList(summary.getJSONArray("deleted"));
		DataSummary.sort(remote);
		JSONArray wanted = new JSONArray();
		ArrayList<Integer> gone = new ArrayList<Integer>();
		ContentValues create = new ContentValues(1);
		create.put("hash", DataBox.HASH_FILTER_TO_SYNC);
		// Both arrays must be sorted by id and end with an entry whose id is Integer.MAX_VALUE,
		// because the walk stops only when both reach it. For example, with local 1,3 and remote
		// 2,3: 1 exists only locally, 2 is wanted, and 3 is compared by hash.
		for (int i = 0, j = 0; local[i].id != Integer.MAX_VALUE || remote[j].id != Integer.MAX_VALUE; ) {
			if (local[i].id < remote[j].id) {
				// The server lacks this row. If the server deleted it, it is removed here;
				// otherwise it is marked to be sent as a create.
				if (deleted.contains(local[i].id)) {
					gone.add(local[i].id);
				} else {
					box.getDB().update(TABLES[table], create, "id=?", new String[]{String.valueOf(local[i].id)});
				}
				i++;
			} else {
				// The row exists only on the server, or the two copies differ, so it is fetched.
				if (local[i].id > remote[j].id || local[i].hash != remote[j].hash) {
					wanted.put(remote[j].id);
				}
				if (local[i].id == remote[j].id) {
					i++;
				}
				j++;
			}
		}
		// Removed before collecting changes, so rows the server deleted are not pushed back.
		remove(box, table, gone);

		JSONObject changes = collect(box, table);
		if (changes != null) {
			request.put("data", changes.getJSONArray("data"));
			JSONObject answer = post("push", request);
			request.remove("data");
			JSONArray saved = answer.getJSONArray("saved");
			for (int i = 0; i < saved.length(); i++) {
				JSONObject record = saved.getJSONObject(i);
				ContentValues cv = new ContentValues(2);
				// The server's hash moves above the 10 low bits, which hold the sync state; a hash
				// of 5 becomes 5120 combined with HASH_FILTER_SYNCED.
				cv.put("hash", (record.getLong("hash") << 10) | DataBox.HASH_FILTER_SYNCED);
				if (record.getInt("newId") != record.getInt("id")) {
					cv.put("id", record.getInt("newId"));
				}
				// The row is matched by the id it was sent with, since the new id is only written
				// by this update.
				box.getDB().update(TABLES[table], cv, "id=?", new String[]{String.valueOf(record.getInt("id"))});
			}
			remove(box, table, toList(answer.getJSONArray("deleted")));
		}

		// The wanted list was built before the push, so the fetch asks only for rows the summary
		// showed as new or different.
		if (wanted.length() > 0) {
			request.put("ids", wanted);
			insert(box, table, post("fetch", request).getJSONArray("data"));
			request.remove("ids");
		}
		request.remove("table");
	}

	/**
	 * Sends the media files the server lacks, then fetches the ones Media.collectVirtualMedia
	 * lists (rows whose file is not on this device) and makes their thumbnails.
	 */
	private void syncFiles(DataBox box, JSONObject request) throws Failure, JSONException {
		JSONArray paths = new JSONArray();
		Cursor c = box.getDB().query("tableMedia", new String[]{"path"}, "isFileValid=? AND hash & 4 = 0",
				new String[]{String.valueOf(PR.Methods.booleanToInt(true))}, null, null, null);
		while (c.moveToNext()) {
			paths.put(c.getString(0));
		}
		c.close();
		request.put("paths", paths);
		JSONArray missing = post("missingFiles", request).getJSONArray("paths");
		request.remove("paths");
		for (int i = 0; i < missing.length(); i++) {
			checkCanceled();
			try {
				// A file that cannot be read is skipped, and the rest are still sent.
				request.put("data", Base64.encodeToString(readAll(new FileInputStream(PR.Methods.getSDcardPath() + missing.getString(i))), Base64.NO_WRAP));
			} catch (IOException e) {
				continue;
			}
			request.put("path", missing.getString(i));
			post("putFile", request);
			// The file data is removed so that the next request does not carry it. The path is
			// overwritten on each pass.
			request.remove("data");
		}

		int[] virtual = Media.collectVirtualMedia(box);
		Media media = new Media();
		for (int i = 0; i < virtual.length; i++) {
			checkCanceled();
			media.id = virtual[i];
			if (!media.reload(box)) {
				continue;
			}
			request.put("path", media.path);
			JSONObject answer = post("getFile", request);
			// The server has no file for this row; the row is left unmarked.
			if (!answer.has("data")) {
				continue;
			}
			byte[] data = Base64.decode(answer.getString("data"), Base64.DEFAULT);
			// The whole file is held in memory; its decoded size is checked against the free space
			// before writing.
			if (data.length > new File(PR.Methods.getSDcardPath()).getUsableSpace()) {
				throw new Failure(R.string.syncMessage_insufficientSpace);
			}
			if (!PR.Methods.copyFile(data, PR.Methods.getSDcardPath() + media.path)) {
				throw new Failure(R.string.syncMessage_copyFailed);
			}
			ContentValues cv = new ContentValues(1);
			// The row is marked valid only after the copy has succeeded.
			cv.put("isFileValid", PR.Methods.booleanToInt(true));
			box.getDB().update("tableMedia", cv, "id=?", new String[]{String.valueOf(media.id)});
			Media.generateThumbnail(media.path, media.type, spc, this);
		}
		request.remove("path");
	}

	private static JSONObject collect(DataBox box, int table) {
		switch (table) {
		case 0:
			return Address.collectAsJS(box);
		case 1:
			return EntryCategory.collectAsJS(box);
		case 2:
			return EntryTemplate.collectAsJS(box);
		case 3:
			return Entry.collectAsJS(box);
		case 4:
			return Media.collectAsJS(box);
		default:
			// Table 5 in TABLES falls to the default case.
			return GoogleWeather.collectAsJS(box);
		}
	}

	private static void insert(DataBox box, int table, JSONArray records) {
		switch (table) {
		case 0:
			Address.insertFromJS(box, records);
			break;
		case 1:
			EntryCategory.insertFromJS(box, records);
			break;
		case 2:
			EntryTemplate.insertFromJS(box, records);
			break;
		case 3:
			Entry.insertFromJS(box, records);
			break;
		case 4:
			Media.insertFromJS(box, records);
			break;
		default:
			GoogleWeather.insertFromJS(box, records);
			break;
		}
	}

	private static void remove(DataBox box, int table, ArrayList<Integer> ids) {
		switch (table) {
		case 0:
			Address.delete(box, ids);
			break;
		case 1:
			EntryCategory.delete(box, ids);
			break;
		case 2:
			EntryTemplate.delete(box, ids);
			break;
		case 3:
			// Only the entry rows: their media rows go (or go up as deletions) with the media table.
			for (int i = 0; i < ids.size(); i++) {
				box.getDB().delete(TABLES[table], "id=?", new String[]{String.valueOf(ids.get(i))});
			}
			break;
		case 4:
			Media.delete(box, ids);
			break;
		default:
			// Weather is out of scope: its deletions are not applied, and Entry.delete leaves an
			// entry's weather rows in place.
			break;
		}
	}

	private static ArrayList<Integer> toList(JSONArray array) throws JSONException {
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getInt(i));
		}
		return list;
	}

	private void checkCanceled() throws Failure {
		if (canceled) {
			throw new Failure(R.string.syncMessage_userCanceled);
		}
	}

	/** One request to the server: a JSON object posted to the operation's path. */
	private JSONObject post(String operation, JSONObject request) throws Failure {
		HttpURLConnection connection = null;
		try {
			// The server address is used as a prefix, so it has to end where an operation name can
			// follow.
			connection = (HttpURLConnection) new URL(server + operation).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			out.write(request.toString().getBytes("UTF-8"));
			out.close();
			int status = connection.getResponseCode();
			// 403 and 409 mean the account details are wrong, and 400 means the data was rejected.
			// Any other status apart from 200 counts as the server cancelling.
			if (status == HttpURLConnection.HTTP_FORBIDDEN || status == HttpURLConnection.HTTP_CONFLICT) {
				throw new Failure(R.string.syncMessage_incorrectAcountInfo);
			} else if (status == HttpURLConnection.HTTP_BAD_REQUEST) {
				throw new Failure(R.string.syncMessage_dataError);
			} else if (status != HttpURLConnection.HTTP_OK) {
				throw new Failure(R.string.syncMessage_serverCanceled);
			}
			// The response body must be a JSON object; anything else ends as a data error.
			return new JSONObject(new String(readAll(connection.getInputStream()), "UTF-8"));
		} catch (SocketTimeoutException e) {
			throw new Failure(R.string.syncMessage_timeout);
		} catch (IOException e) {
			throw new Failure(R.string.syncMessage_networkInavailable);
		} catch (JSONException e) {
			throw new Failure(R.string.syncMessage_dataError);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		try {
			// read returns -1 at the end of the stream. The stream is closed in every case.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}

	private void sendStep(int step) {
		this.step = step;
		Intent intent = new Intent(UMIntents.BROADCAST_SYNC_START_DOING);
		// Limited to this app's package so that the results, which can include an access password,
		// stay inside it.
		intent.setPackage(getPackageName());
		intent.putExtra("extraStep", step);
		sendBroadcast(intent);
	}

	private void sendResult(int operation, int step, boolean result, String message) {
		Intent intent = new Intent(UMIntents.BROADCAST_SYNC_FINAL_RESULT);
		intent.setPackage(getPackageName());
		// Only the sync's results get a notification: the account operations' messages (a new
		// access password among them) stay off the status bar.
		if (operation == OPERATION_SYNC) {
			intent.putExtra("extraStep", step);
		}
		intent.putExtra("extraResult", result);
		intent.putExtra("extraMessage", message);
		sendBroadcast(intent);
	}
}
