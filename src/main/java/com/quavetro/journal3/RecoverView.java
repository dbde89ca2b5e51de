/*
 * Restores journal backups from a zip archive into the app's current database. The archive is
 * picked on this screen, either from two fixed backup folders or through a file browser. The main
 * thread only handles widgets and dialogs. Confirming the warning dialog posts a message to a
 * worker thread with its own Looper. That worker unzips the archive, detects a UM2 or UM3 database
 * inside it, and copies address pool rows, templates, categories, entries and media into the
 * destination in one transaction. Progress goes back as Bundles to handlerMain, and the archive
 * path in targetFile is read by both threads.
 */
package com.quavetro.journal3;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.quavetro.journal3.data.DataBox;
import com.quavetro.journal3.data.PR;
import com.quavetro.journal3.data.SPC;
import com.quavetro.journal3.data.ZipUtil;
import com.quavetro.journal3.entities.Entry;
import com.quavetro.journal3.entities.EntryCategory;
import com.quavetro.journal3.entities.Media;
import com.quavetro.journal3.external.AlertDialog;
import com.quavetro.journal3.external.DataCentre;
import com.quavetro.journal3.models.FileBrowserModel;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * 备份文件恢复界面。
 */
public final class RecoverView
		extends Activity
		implements
			View.OnClickListener,
			RadioGroup.OnCheckedChangeListener
{
	/** 用于存放数据的类实例 */
	protected SPC						spc				= null;
	/** 恢复启动按钮 */
	private Button						buttonStart		= null;
	/** 选择源文件的方式单选按钮 */
	private RadioGroup					radioGroupPickMode	= null;
	/** 自动寻找文件单选按钮 */
	private RadioButton					radioButtonAuto	= null;
	/** 手动选择文件单选按钮 */
	private RadioButton					radioButtonManu	= null;
	/** 用于表示工作进行的进度条 */
	private ProgressBar					progressBar		= null;
	/** 当前状态描述文本 */
	private TextView					textViewState	= null;
	/** 指向的目标文件 */
	private String						targetFile		= null;
	/** Toast实例对象 */
	private Toast						toastShower		= null;
	/** 警告弹窗实例对象 */
	private AlertDialog					warnDialog		= null;
	/** 自动搜索文件实例对象 */
	private AlertDialog					autoFindDialog	= null;
	/** 列表控件实例 */
	private ListView					listViewFiles	= null;

	/**
	 * Assigned on the worker thread once its Looper is prepared, and read on the main thread by
	 * the warning dialog's start button and by onDestroy. It stays null until the worker reaches
	 * that point, and volatile makes the assignment visible to the main thread.
	 */
	volatile Handler					handlerRecover	= null;
	/**
	 * Bound to the main Looper in initializeBase before the worker thread starts, so the worker
	 * can always post to it. Every widget change made during a restore arrives through this
	 * handler.
	 */
	Handler								handlerMain		= null;

	/**
	 * 消息处理线程。
	 * <p>
	 * 使用这个线程搭配后面的{@link #handlerRecover}处理耗时操作，避免其影响主交互现场。
	 * 当该线程开始时，就会启动{@link #handlerRecover}完成后续初始化工作。
	 * </p>
	 */
	private Thread						threadRecover	= new Thread() {
															// Runs on the worker thread: prepares a Looper,
															// builds handlerRecover on it, then processes
															// messages until the Looper is quit.
															@Override
															public void run()
															{
																// 准备消息处理器
																Looper.prepare();
																// The no-argument Handler constructor binds to the
																// calling thread's Looper, so Looper.prepare above
																// must run first or this constructor throws.
																handlerRecover = new Handler() {
																	/** 消息处理器内部变量，数据信息包 */
																	Bundle	data	= null;
																	/** 消息处理器内部变量，消息实体 */
																	Message	msg		= null;

																	/*
																	 * @see android.os.Handler#handleMessage(android.os.Message)
																	 */
																	@Override
																	public void handleMessage(Message msg)
																	{
																		// Each message, whatever its content, shows the
																		// progress bar and disables the start button and
																		// both radios before extraction. That way the start
																		// button cannot launch a second restore while this
																		// one runs.
																		refreshUI(true, false, getString(R.string.recoverView_text_extracting), false);

																		// 待解包完成后，检查其目标文件
																		switch (extractFile())
																		{
																			// Code 2 means the archive root held a file named
																			// "ultraMateII". The broadcast is sent once
																			// recoverUM2 returns, whether it reported success,
																			// failure or a failed database copy.
																			case 2:
																				recoverUM2();
																				sendBroadCast();
																				break;
																			// Code 3 means a root file named "umDB" was found
																			// and no "ultraMateII" file was.
																			case 3:
																				recoverUM3();
																				sendBroadCast();
																				break;
																			// The archive unpacked, but neither marker name was
																			// at its root. The error text is shown and the start
																			// button and radios are enabled again.
																			case -1:
																				refreshUI(false, true, getString(R.string.recoverView_text_illegalBackupFile), true);
																				break;
																			// 解包失败
																			case -2:
																				// No UI update here because extractFile has already
																				// posted the failure text and enabled the start
																				// button and radios again.
																				break;
																		}
																	}

																	/** 更新UI界面，若传递的参数对象为null则忽略对应项的处理。 */
																	private void refreshUI(Boolean progressBar, Boolean startButton, String stateInfo, Boolean radioGroup)
																	{
																		// 构建消息数据包
																		// Each message gets a Bundle of its own, so a later
																		// call cannot change one that handlerMain has not
																		// read yet. Only the keys that were set get applied
																		// by handlerMain.
																		data = new Bundle();
																		// Each null argument leaves its key out of the
																		// Bundle, and handlerMain treats a missing key as
																		// "leave this widget unchanged". For example,
																		// refreshUI(null, null, text, null) would change
																		// only the status text.
																		if (progressBar != null)
																			data.putBoolean("progressBar", progressBar);
																		if (startButton != null)
																			data.putBoolean("buttonStart", startButton);
																		if (radioGroup != null)
																			data.putBoolean("radioGroupPickMode", radioGroup);
																		if (stateInfo != null)
																			data.putString("textViewState", stateInfo);

																		// 发送消息给UI线程自行处理
																		msg = handlerMain.obtainMessage();
																		msg.setData(data);
																		handlerMain.sendMessage(msg);
																	}

																	/** 恢复完成后即发送这个广播给备份恢复后台引用 */
																	private void sendBroadCast()
																	{
																		// Sent with no extras, so receivers learn only that
																		// a restore attempt ended, not its outcome.
																		Intent i = new Intent("com.quavetro.journal.broadcast.SYNC_FINAL_RESULT");
																		sendBroadcast(i);
																	}

																	/**
																	 * 解压文件，并判断其归属。
																	 * 
																	 * @return 2代表为UM2备份，3代表为UM3备份，-1代表非法备份文件，-2代表解压失败
																	 */
																	private int extractFile()
																	{
																		// 执行解压
																		try
																		{
																			// Unpacks into a folder named after the archive path
																			// minus its last extension, e.g. "/x/b.zip" into
																			// "/x/b". Every later step derives homeSrc the same
																			// way, so the two must stay in step. Any exception
																			// from unzip becomes code -2, with its message
																			// shown.
																			ZipUtil.unzip(targetFile, targetFile.substring(0, targetFile.lastIndexOf('.')));
																		}
																		catch (Exception e)
																		{
																			refreshUI(false, true, getString(R.string.recoverView_text_extractFailed, e.getMessage()), true);
																			return -2;
																		}

																		// folder.list() returns only top-level names, so a
																		// marker file must sit at the archive root to be
																		// found.
																		File folder = new File(targetFile.substring(0, targetFile.lastIndexOf('.')));
																		String[] files = folder.list();
																		int result = -1;

																		// "ultraMateII" is searched in a full pass before
																		// "umDB" is looked for, so an archive holding both
																		// is restored as UM2.
																		for (int i = 0; i < files.length; i++)
																		{
																			if ("ultraMateII".equals(files[i]))
																			{
																				result = 2;
																				break;
																			}
																		}

																		if (result == -1)
																		{
																			for (int i = 0; i < files.length; i++)
																			{
																				if ("umDB".equals(files[i]))
																				{
																					result = 3;
																					break;
																				}
																			}
																		}

																		// Only 2, 3 or -1 can be returned here; -2 comes
																		// solely from the unzip failure above.
																		return result;
																	}

																	/**
																	 * 恢复备份。该方法主要用于处理数据的初步转储、数据库的拷贝、以及后续准备工作，恢复数据则由内部方法{@link #recoverUM3(DataBox, String)}完成。
																	 */
																	public void recoverUM3()
																	{
																		// 定义临时数据库名称以及路径，用于转储源数据库中的数据，之后会被覆盖删除
																		String tmpDB = "tmpDB.db";
																		// The extraction folder produced by extractFile;
																		// media paths stored in the backup are resolved
																		// against it.
																		String homeSrc = targetFile.substring(0, targetFile.lastIndexOf('.'));

																		// The state text switches to "restoring". The "umDB"
																		// file is then copied beside the app's own umDB
																		// database as tmpDB.db and opened through DataBox
																		// under that name. That temporary copy is deleted
																		// again once the rows are read.
																		refreshUI(true, false, getString(R.string.recoverView_text_restoring), false);

																		// 将物理数据库文件拷贝到内部，并确过成功
																		if (PR.Methods.copyFile(homeSrc + File.separatorChar + "umDB", getDatabasePath("umDB").getParent() + File.separatorChar + tmpDB))
																		{
																			// 连接源数据库
																			DataBox dbSrc = new DataBox(RecoverView.this, tmpDB);

																			// 执行条目签到
																			boolean recovered = recoverUM3(dbSrc, homeSrc);

																			// 释放源数据库资源
																			dbSrc.close();
																			// 删除临时数据库
																			new File(getDatabasePath("umDB").getParent() + File.separatorChar + tmpDB).delete();
																			// 删除（解压文件）所有目录资源
																			PR.Methods.removeFolder(new File(homeSrc));

																			// By this point the temporary database and the
																			// extraction folder are already removed, whatever
																			// recoverUM3 returned. The text only tells whether
																			// the destination transaction was committed.
																			refreshUI(false, true, getString(recovered ? R.string.recoverView_text_recoverDone : R.string.recoverView_text_recoverFailed), true);
																		}
																		else
																			refreshUI(false, true, getString(R.string.recoverView_text_copyDBFailed), true);
																	}

																	/**
																	 * 恢复备份。
																	 * 
																	 * @param dbSrc 源数据库
																	 * @param homeSrc 解压文件所在目录
																	 */
																	public boolean recoverUM3(DataBox dbSrc, String homeSrc)
																	{
																		// One ContentValues object is reused for every
																		// address pool and template row, so each loop clears
																		// it first; otherwise keys from the previous row
																		// would carry over.
																		ContentValues values = new ContentValues();
																		// Destination database built from the context alone.
																		// Every row written below stays inside the single
																		// transaction begun on its underlying database.
																		DataBox dbDst = new DataBox(RecoverView.this);
																		// the rows are kept only when the whole restore succeeds
																		dbDst.getDB().beginTransaction();

																		// 转储用户头像到内部
																		File srcFolder = new File(homeSrc + File.separator + "portraits");
																		// listFiles returns null when the backup has no
																		// portraits folder, so that case simply skips the
																		// portrait copy.
																		File[] list = srcFolder.listFiles();
																		if (list != null && list.length > 0)
																		{
																			// The target sits beside the databases folder: for a
																			// database at ".../databases/umDB" this resolves to
																			// ".../programFiles/portraits". These file copies
																			// happen outside the database transaction, so they
																			// remain even when the rows are rolled back.
																			File filePortraitFolder = new File(getDatabasePath("umDB").getParentFile().getParent() + File.separatorChar + "programFiles"
																					+ File.separatorChar + "portraits");

																			if (!filePortraitFolder.exists())
																				filePortraitFolder.mkdirs();

																			// The result of copyFile is not checked, so one
																			// portrait that fails to copy does not stop the
																			// restore.
																			for (int i = 0; i < list.length; i++)
																				PR.Methods.copyFile(list[i], filePortraitFolder.getAbsolutePath() + File.separator + list[i].getName());
																		}

																		// 签到地址池
																		Cursor c = dbSrc.query("tableAddressPool", null, null, null, null);
																		// Each source address gets a fresh id from
																		// getAvailableId and hash 2 instead of its old id.
																		// Nothing in the destination is deleted first, so
																		// restored rows are added next to existing ones.
																		// Coordinates pass through getFloat.
																		for (int i = 0; i < c.getCount(); i++)
																		{
																			values.clear();
																			c.moveToPosition(i);

																			values.put("id", dbDst.getAvailableId("tableAddressPool"));
																			values.put("hash", 2);
																			values.put("address", c.getString(c.getColumnIndex("address")));
																			values.put("latitude", c.getFloat(c.getColumnIndex("latitude")));
																			values.put("longitude", c.getFloat(c.getColumnIndex("longitude")));
																			values.put("name", c.getString(c.getColumnIndex("name")));

																			dbDst.insert("tableAddressPool", values);
																		}
																		c.close();

																		// 签到条目模板
																		c = dbSrc.query("tableEntryTemplate", null, null, null, null);
																		// Templates are copied the same way. Their category
																		// number is copied as stored in the source and is
																		// not mapped through the new category ids created
																		// later in recoverEntriesUM3.
																		for (int i = 0; i < c.getCount(); i++)
																		{
																			values.clear();
																			c.moveToPosition(i);

																			values.put("id", dbDst.getAvailableId("tableEntryTemplate"));
																			values.put("hash", 2);
																			values.put("category", c.getInt(c.getColumnIndex("category")));
																			values.put("content", c.getString(c.getColumnIndex("content")));
																			values.put("font", c.getString(c.getColumnIndex("font")));
																			values.put("name", c.getString(c.getColumnIndex("name")));
																			values.put("style", c.getString(c.getColumnIndex("style")));

																			dbDst.insert("tableEntryTemplate", values);
																		}
																		c.close();

																		// An early false rolls back everything inserted up to
																		// that point in dbDst.
																		boolean recovered = recoverEntriesUM3(dbSrc, homeSrc, dbDst);
																		// endTransaction commits only when
																		// setTransactionSuccessful ran; otherwise it rolls
																		// back. close follows in both cases, so the
																		// destination is released either way.
																		if (recovered)
																			dbDst.getDB().setTransactionSuccessful();
																		dbDst.getDB().endTransaction();
																		dbDst.close();
																		// The caller uses this result only to choose between
																		// the done and failed status texts.
																		return recovered;
																	}

																	/** 恢复条目数据。 */
																	public boolean recoverEntriesUM3(DataBox dbSrc, String homeSrc, DataBox dbDst)
																	{
																		// 从源数据库中查询所有块的分类
																		Cursor cursorCategory = dbSrc.rawQuery("SELECT DISTINCT category FROM tableDiary");
																		// One row per distinct category number used by some
																		// source entry. A source category with no entries is
																		// never looked up or copied.
																		int categoryCount = cursorCategory.getCount();

																		// 缓存条目查询游标
																		Cursor cursorEntry;
																		// 声明条目所有列的游标索引
																		int entryIndexType = -1, entryIndexStyle = -1, entryIndexCreatedDate = -1, entryIndexContent = -1;
																		// Every index starts at -1, meaning "not read yet".
																		// They are filled from the first entry cursor and
																		// reused for all later categories.
																		int entryIndexFont = -1, entryIndexFontColor = -1, entryIndexLongitude = -1, entryIndexLatitude = -1;
																		int entryIndexAddress = -1, entryIndexMood = -1, entryIndexId = -1;

																		// 缓存多媒体查询游标
																		Cursor cursorMedia;
																		// 声明多媒体所有列的游标索引
																		int mediaIndexPath = -1, mediaIndexSize = -1, mediaIndexType = -1, mediaIndexAddress = -1, mediaIndexComment = -1;
																		int mediaIndexLatitude = -1, mediaIndexLongitude = -1;

																		// 定义ContentValues
																		ContentValues categoryValues = new ContentValues(), entryValues = new ContentValues(), mediaValues = new ContentValues();
																		// Declared once outside the loops. newCategoryId is
																		// set again at the start of every category, so no
																		// mapping carries over between categories.
																		int oldCategoryId, newCategoryId, oldEntryId, newEntryId, entryCount, mediaCount, mediaType, newMediaId;
																		String mediaSavingPath;

																		// 遍历所有的分类
																		for (int i = 0; i < categoryCount; i++)
																		{
																			// The DISTINCT query returns a single column, so
																			// index 0 is the source category number.
																			cursorCategory.moveToPosition(i);
																			oldCategoryId = cursorCategory.getInt(0);

																			// A number at or above
																			// EntryCategory.getDefaultCategoryId() is written
																			// unchanged into the restored entries. Only numbers
																			// below it are copied as new category rows.
																			newCategoryId = oldCategoryId;

																			// 处理源为自定义分类时，需要从源数据库查询分类信息并重新加入当前数据库。
																			if (oldCategoryId < EntryCategory.getDefaultCategoryId())
																			{
																				// Example: if source category 5 is below the default
																				// id and getAvailableId returns 12, a category row
																				// with id 12, hash 2 and the source name and icon
																				// blob is inserted. Every entry of source category 5
																				// is then saved with category 12.
																				Cursor cursorCategoryInfo = dbSrc.query("tableCategoryDiary", new String[] { "name", "icon" },
																						"id=" + oldCategoryId, null, null);

																				// 查询失败时终止恢复。
																				if (!cursorCategoryInfo.moveToFirst())
																				{
																					// Aborting here makes recoverUM3 roll back the
																					// categories and entries restored so far in dbDst.
																					cursorCategory.close();
																					cursorCategoryInfo.close();
																					return false;
																				}

																				categoryValues.clear();

																				// This id is written into the row, but the value
																				// returned by insert below replaces it and is what
																				// the entries receive. A return of -1 ends the whole
																				// restore.
																				newCategoryId = (int) dbDst.getAvailableId("tableCategoryDiary");
																				categoryValues.put("id", newCategoryId);
																				// 重新定义哈希表
																				categoryValues.put("hash", 2);
																				categoryValues.put("name", cursorCategoryInfo.getString(cursorCategoryInfo.getColumnIndex("name")));
																				categoryValues.put("icon", cursorCategoryInfo.getBlob(cursorCategoryInfo.getColumnIndex("icon")));

																				newCategoryId = (int) dbDst.insert("tableCategoryDiary", categoryValues);

																				// 加入失败时终止恢复。
																				if (newCategoryId == -1)
																				{
																					cursorCategory.close();
																					cursorCategoryInfo.close();
																					return false;
																				}

																				// Closed on the normal path; both failure branches
																				// above close it themselves before returning.
																				cursorCategoryInfo.close();
																			}

																			// 查询属于该分类下的所有条目
																			cursorEntry = dbSrc.query("tableDiary", null, "category=" + oldCategoryId,
																					null, null);

																			// 初始化条目列索引
																			if (entryIndexStyle == -1)
																			{
																				// Read only on the first pass. Every later query
																				// also selects all columns of tableDiary, so the
																				// positions match. If "style" were absent,
																				// getColumnIndex would give -1 and this block would
																				// run again for each category.
																				entryIndexAddress = cursorEntry.getColumnIndex("writtenAddress");
																				entryIndexContent = cursorEntry.getColumnIndex("content");
																				entryIndexCreatedDate = cursorEntry.getColumnIndex("createdDate");
																				entryIndexFont = cursorEntry.getColumnIndex("font");
																				entryIndexFontColor = cursorEntry.getColumnIndex("fontColor");
																				entryIndexLatitude = cursorEntry.getColumnIndex("latitude");
																				// The source column is spelled "longtitude", and the
																				// destination column written below uses the same
																				// spelling.
																				entryIndexLongitude = cursorEntry.getColumnIndex("longtitude");
																				entryIndexMood = cursorEntry.getColumnIndex("mood");
																				entryIndexStyle = cursorEntry.getColumnIndex("style");
																				entryIndexType = cursorEntry.getColumnIndex("type");
																				entryIndexId = cursorEntry.getColumnIndex("id");
																			}

																			// The same category can hold any number of entries;
																			// zero simply skips the loop and closes the cursor.
																			entryCount = cursorEntry.getCount();
																			for (int j = 0; j < entryCount; j++)
																			{
																				cursorEntry.moveToPosition(j);
																				// The old id is used only to find this entry's media
																				// in the source; the destination row gets a new one.
																				oldEntryId = cursorEntry.getInt(entryIndexId);

																				newEntryId = (int) dbDst.getAvailableId("tableDiary");

																				entryValues.clear();
																				entryValues.put("id", newEntryId);
																				// 重新定义哈希表并清空提醒日期
																				entryValues.put("hash", 2);
																				// Each restored entry has its alarm date and rate
																				// reset to zero, whatever the source held.
																				entryValues.put("alarmDate", 0);
																				entryValues.put("rate", 0f);
																				entryValues.put("category", newCategoryId);
																				entryValues.put("content", cursorEntry.getString(entryIndexContent));
																				entryValues.put("createdDate", cursorEntry.getLong(entryIndexCreatedDate));
																				entryValues.put("fontColor", cursorEntry.getInt(entryIndexFontColor));
																				entryValues.put("font", cursorEntry.getString(entryIndexFont));
																				entryValues.put("latitude", cursorEntry.getDouble(entryIndexLatitude));
																				entryValues.put("longtitude", cursorEntry.getDouble(entryIndexLongitude));
																				entryValues.put("mood", cursorEntry.getInt(entryIndexMood));
																				entryValues.put("style", cursorEntry.getString(entryIndexStyle));
																				// The summary is recomputed from the content by
																				// Entry.generateSummary rather than copied from the
																				// source.
																				entryValues.put("summary", Entry.generateSummary(cursorEntry.getString(entryIndexContent)));
																				entryValues.put("type", cursorEntry.getInt(entryIndexType));
																				entryValues.put("writtenAddress", cursorEntry.getString(entryIndexAddress));

																				// The id returned by insert replaces the one chosen
																				// above. On -1 the entry's media are skipped and the
																				// loop moves to the next entry; unlike a failed
																				// category, this does not make the method return
																				// false.
																				newEntryId = (int) dbDst.insert("tableDiary", entryValues);

																				// 判断插入是否成功，目前如果不成功则忽略多媒体的处理
																				if (newEntryId != -1)
																				{
																					// 查询该条目下的所有多媒体
																					cursorMedia = dbSrc.query("tableMedia", null, "entryId=" + oldEntryId,
																							null, null);

																					// Media are looked up in the source by the old entry
																					// id, so they follow their entry even though its id
																					// changes.
																					mediaCount = cursorMedia.getCount();

																					// 初始化多媒体列索引
																					if (mediaIndexPath == -1)
																					{
																						// Filled from the first media cursor, even one with
																						// no rows, since the column layout comes from the
																						// query and not from data.
																						mediaIndexPath = cursorMedia.getColumnIndex("path");
																						mediaIndexAddress = cursorMedia.getColumnIndex("addressMade");
																						mediaIndexComment = cursorMedia.getColumnIndex("comment");
																						mediaIndexLatitude = cursorMedia.getColumnIndex("latitude");
																						mediaIndexLongitude = cursorMedia.getColumnIndex("longtitude");
																						mediaIndexType = cursorMedia.getColumnIndex("type");
																						mediaIndexSize = cursorMedia.getColumnIndex("size");
																					}

																					for (int k = 0; k < mediaCount; k++)
																					{
																						cursorMedia.moveToPosition(k);

																						// The stored UM3 path is relative, for example
																						// "/.ultraMateHome3/pic/a.jpg". processMedia
																						// receives it both joined to homeSrc as the source
																						// and on its own as the name to rewrite.
																						mediaSavingPath = cursorMedia.getString(mediaIndexPath);
																						mediaType = cursorMedia.getInt(mediaIndexType);

																						// The stored path is relative, so it is joined to
																						// homeSrc with a separator.
																						mediaSavingPath = processMedia(homeSrc + File.separator + mediaSavingPath, mediaSavingPath, mediaType);

																						// 当返回值为null时，代表该多媒体文件获取失败
																						if (mediaSavingPath != null)
																						{
																							// Each media row gets a fresh id and is linked to
																							// newEntryId, the destination entry, not to the
																							// source entry id.
																							newMediaId = (int) dbDst.getAvailableId("tableMedia");

																							mediaValues.clear();
																							mediaValues.put("id", newMediaId);
																							mediaValues.put("hash", 2);
																							mediaValues.put("addressMade", cursorMedia.getString(mediaIndexAddress));
																							mediaValues.put("comment", cursorMedia.getString(mediaIndexComment));
																							mediaValues.put("entryId", newEntryId);
																							// Set to true because processMedia has just copied
																							// the file; media whose copy failed never reach this
																							// row.
																							mediaValues.put("isFileValid", PR.Methods.booleanToInt(true));
																							mediaValues.put("latitude", cursorMedia.getDouble(mediaIndexLatitude));
																							mediaValues.put("longtitude", cursorMedia.getDouble(mediaIndexLongitude));
																							// The randomly renamed path from processMedia,
																							// relative to the SD card path, replaces the path
																							// from the backup.
																							mediaValues.put("path", mediaSavingPath);
																							mediaValues.put("size", cursorMedia.getLong(mediaIndexSize));
																							mediaValues.put("type", mediaType);

																							// The insert result is not checked, so a failed
																							// media row does not affect the returned value.
																							dbDst.insert("tableMedia", mediaValues);
																						}
																					}

																					cursorMedia.close();
																				}
																			}

																			// Closed per category, since a new entry cursor is
																			// opened for each category.
																			cursorEntry.close();
																		}

																		cursorCategory.close();
																		// True once every category is processed. Failed
																		// entry or media inserts do not turn this false;
																		// only a failed category lookup or insert does.
																		return true;
																	}

																	/** 恢复备份。该方法主要用于处理数据的初步转储、数据库的拷贝、以及后续准备工作，恢复数据则由内部方法{@link #recoverUM2(DataCentre, String)}完成。 */
																	public void recoverUM2()
																	{
																		// 定义临时数据库名称以及路径，用于转储源数据库中的数据，之后会被覆盖删除
																		String tmpDB = "tmpDB.db";
																		// Same extraction folder that extractFile unpacked
																		// into.
																		String homeSrc = targetFile.substring(0, targetFile.lastIndexOf('.'));

																		// Unlike recoverUM3, the copied source file is the
																		// one named "ultraMateII", and it is opened through
																		// DataCentre instead of DataBox; it still lands as
																		// tmpDB.db beside umDB.
																		refreshUI(true, false, getString(R.string.recoverView_text_restoring), false);

																		// 将物理数据库文件拷贝到内部，并确过成功
																		if (PR.Methods.copyFile(homeSrc + File.separatorChar + "ultraMateII", getDatabasePath("umDB").getParent() + File.separatorChar + tmpDB))
																		{
																			// 连接源数据库
																			DataCentre dbSrc = new DataCentre(RecoverView.this, tmpDB);

																			// 执行条目签到
																			boolean recovered = recoverUM2(dbSrc, homeSrc);

																			// 释放源数据库资源
																			dbSrc.close();
																			// 删除临时数据库
																			new File(getDatabasePath("umDB").getParent() + File.separatorChar + tmpDB).delete();
																			// 删除（解压文件）所有目录资源
																			PR.Methods.removeFolder(new File(homeSrc));

																			// As in recoverUM3, the temporary database and the
																			// extraction folder are already removed, whatever
																			// the row copy returned.
																			refreshUI(false, true, getString(recovered ? R.string.recoverView_text_recoverDone : R.string.recoverView_text_recoverFailed), true);
																		}
																		else
																			refreshUI(false, true, getString(R.string.recoverView_text_copyDBFailed), true);
																	}

																	/**
																	 * 恢复备份。
																	 * 
																	 * @param dbSrc 源数据库
																	 * @param homeSrc 解压文件所在目录
																	 */
																	public boolean recoverUM2(DataCentre dbSrc, String homeSrc)
																	{
																		ContentValues values = new ContentValues();
																		// The destination is the same DataBox type as for
																		// UM3 backups, so UM2 rows are written with the
																		// destination column names.
																		DataBox dbDst = new DataBox(RecoverView.this);
																		// the rows are kept only when the whole restore succeeds
																		dbDst.getDB().beginTransaction();

																		// 转储用户头像到内部
																		File srcFolder = new File(homeSrc + File.separator + "portraits");
																		File[] list = srcFolder.listFiles();
																		if (list != null && list.length > 0)
																		{
																			File filePortraitFolder = new File(getDatabasePath("umDB").getParentFile().getParent() + File.separatorChar + "programFiles"
																					+ File.separatorChar + "portraits");

																			if (!filePortraitFolder.exists())
																				filePortraitFolder.mkdirs();

																			for (int i = 0; i < list.length; i++)
																				PR.Methods.copyFile(list[i], filePortraitFolder.getAbsolutePath() + File.separator + list[i].getName());
																		}

																		// 签到地址池
																		Cursor c = dbSrc.query("tableAddressPool", null, null, null, null);
																		for (int i = 0; i < c.getCount(); i++)
																		{
																			values.clear();
																			c.moveToPosition(i);

																			values.put("id", dbDst.getAvailableId("tableAddressPool"));
																			values.put("hash", 2);
																			// UM2 address columns carry an "addressPool" prefix,
																			// and coordinates come from the "R"-suffixed
																			// columns. They are mapped onto the destination's
																			// address, latitude, longitude and name.
																			values.put("address", c.getString(c.getColumnIndex("addressPoolAddress")));
																			values.put("latitude", c.getFloat(c.getColumnIndex("addressPoolLatitudeR")));
																			values.put("longitude", c.getFloat(c.getColumnIndex("addressPoolLongitudeR")));
																			values.put("name", c.getString(c.getColumnIndex("addressPoolName")));

																			dbDst.insert("tableAddressPool", values);
																		}
																		c.close();

																		// 签到条目模板
																		c = dbSrc.query("tableEntryTemplate", null, null, null, null);
																		for (int i = 0; i < c.getCount(); i++)
																		{
																			values.clear();
																			c.moveToPosition(i);

																			values.put("id", dbDst.getAvailableId("tableEntryTemplate"));
																			values.put("hash", 2);
																			// UM2 template columns carry an "entryTemplate"
																			// prefix. The category number is copied unchanged,
																			// as in the UM3 path.
																			values.put("category", c.getInt(c.getColumnIndex("entryTemplateCategory")));
																			values.put("content", c.getString(c.getColumnIndex("entryTemplateContent")));
																			values.put("font", c.getString(c.getColumnIndex("entryTemplateFont")));
																			values.put("name", c.getString(c.getColumnIndex("entryTemplateName")));
																			values.put("style", c.getString(c.getColumnIndex("entryTemplateStyle")));

																			dbDst.insert("tableEntryTemplate", values);
																		}
																		c.close();

																		// Same rule as for UM3: a false result leaves the
																		// transaction unmarked, so endTransaction rolls back
																		// the address, template, category and entry rows.
																		boolean recovered = recoverEntriesUM2(dbSrc, homeSrc, dbDst);
																		if (recovered)
																			dbDst.getDB().setTransactionSuccessful();
																		dbDst.getDB().endTransaction();
																		dbDst.close();
																		return recovered;
																	}

																	/** 恢复条目数据。 */
																	private boolean recoverEntriesUM2(DataCentre dbSrc, String homeSrc, DataBox dbDst)
																	{
																		// 从源数据库中查询所有块的分类
																		Cursor cursorCategory = dbSrc.rawQuery("SELECT DISTINCT entryCategory FROM tableDiary");
																		// UM2 stores an entry's category in the
																		// entryCategory column of tableDiary.
																		int categoryCount = cursorCategory.getCount();

																		// 缓存条目查询游标
																		Cursor cursorEntry;
																		// 声明条目所有列的游标索引
																		int entryIndexStyle = -1, entryIndexCreatedDate = -1, entryIndexContent = -1;
																		int entryIndexFont = -1, entryIndexFontColor = -1, entryIndexLongitude = -1, entryIndexLatitude = -1;
																		int entryIndexAddress = -1, entryIndexMood = -1, entryIndexId = -1;

																		// 缓存多媒体查询游标
																		Cursor cursorMedia;
																		// 声明多媒体所有列的游标索引
																		int mediaIndexPath = -1, mediaIndexSize = -1, mediaIndexType = -1, mediaIndexAddress = -1, mediaIndexComment = -1;
																		int mediaIndexLatitude = -1, mediaIndexLongitude = -1;

																		// 定义ContentValues
																		ContentValues categoryValues = new ContentValues(), entryValues = new ContentValues(), mediaValues = new ContentValues();
																		int oldCategoryId, newCategoryId, oldEntryId, newEntryId, entryCount, mediaCount, mediaType, newMediaId;
																		String mediaSavingPath, um3MediaName;

																		// 遍历所有的分类
																		for (int i = 0; i < categoryCount; i++)
																		{
																			cursorCategory.moveToPosition(i);
																			// Single column of the DISTINCT query, read as the
																			// UM2 category number.
																			oldCategoryId = cursorCategory.getInt(0);

																			newCategoryId = oldCategoryId;

																			// 处理源为自定义分类时，需要从源数据库查询分类信息并重新加入当前数据库。
																			if (oldCategoryId < EntryCategory.getDefaultCategoryId())
																			{
																				// UM2 category rows are keyed by categoryDiaryId,
																				// and the categoryDiaryName and categoryDiaryIcon
																				// columns become name and icon below.
																				Cursor cursorCategoryInfo = dbSrc.query("tableCategoryDiary",
																						new String[] { "categoryDiaryName", "categoryDiaryIcon" },
																						"categoryDiaryId=" + oldCategoryId, null, null);

																				// 查询失败时终止恢复。
																				if (!cursorCategoryInfo.moveToFirst())
																				{
																					// An empty lookup aborts the restore in the same way
																					// as in the UM3 path.
																					cursorCategory.close();
																					cursorCategoryInfo.close();
																					return false;
																				}

																				categoryValues.clear();

																				newCategoryId = (int) dbDst.getAvailableId("tableCategoryDiary");
																				categoryValues.put("id", newCategoryId);
																				// 重新定义哈希表
																				categoryValues.put("hash", 2);
																				categoryValues.put("name",
																						cursorCategoryInfo.getString(cursorCategoryInfo.getColumnIndex("categoryDiaryName")));
																				categoryValues.put("icon",
																						cursorCategoryInfo.getBlob(cursorCategoryInfo.getColumnIndex("categoryDiaryIcon")));

																				newCategoryId = (int) dbDst.insert("tableCategoryDiary", categoryValues);

																				// 加入失败时终止恢复。
																				if (newCategoryId == -1)
																				{
																					cursorCategory.close();
																					cursorCategoryInfo.close();
																					return false;
																				}

																				cursorCategoryInfo.close();
																			}

																			// 查询属于该分类下的所有条目
																			cursorEntry = dbSrc.query("tableDiary", null, "entryCategory=" + oldCategoryId,
																					null, null);

																			// 初始化条目列索引
																			if (entryIndexStyle == -1)
																			{
																				// UM2 entry columns mapped onto destination names:
																				// entryBackgroundSet becomes style, entryMoodId
																				// becomes mood, and the "R"-suffixed coordinates
																				// become latitude and longtitude. No type column is
																				// read.
																				entryIndexAddress = cursorEntry.getColumnIndex("entryWrittenAddress");
																				entryIndexContent = cursorEntry.getColumnIndex("entryContent");
																				entryIndexCreatedDate = cursorEntry.getColumnIndex("entryCreatedDate");
																				entryIndexFont = cursorEntry.getColumnIndex("entryFont");
																				entryIndexFontColor = cursorEntry.getColumnIndex("entryFontColor");
																				entryIndexLatitude = cursorEntry.getColumnIndex("entryLatitudeR");
																				entryIndexLongitude = cursorEntry.getColumnIndex("entryLongtitudeR");
																				entryIndexMood = cursorEntry.getColumnIndex("entryMoodId");
																				entryIndexStyle = cursorEntry.getColumnIndex("entryBackgroundSet");
																				entryIndexId = cursorEntry.getColumnIndex("entryId");
																			}

																			entryCount = cursorEntry.getCount();
																			for (int j = 0; j < entryCount; j++)
																			{
																				cursorEntry.moveToPosition(j);
																				oldEntryId = cursorEntry.getInt(entryIndexId);

																				newEntryId = (int) dbDst.getAvailableId("tableDiary");

																				entryValues.clear();
																				entryValues.put("id", newEntryId);
																				// 重新定义哈希表并清空提醒日期
																				entryValues.put("hash", 2);
																				entryValues.put("alarmDate", 0);
																				entryValues.put("rate", 0f);
																				entryValues.put("category", newCategoryId);
																				entryValues.put("content", cursorEntry.getString(entryIndexContent));
																				entryValues.put("createdDate", cursorEntry.getLong(entryIndexCreatedDate));
																				entryValues.put("fontColor", cursorEntry.getInt(entryIndexFontColor));
																				entryValues.put("font", cursorEntry.getString(entryIndexFont));
																				entryValues.put("latitude", cursorEntry.getDouble(entryIndexLatitude));
																				entryValues.put("longtitude", cursorEntry.getDouble(entryIndexLongitude));
																				entryValues.put("mood", cursorEntry.getInt(entryIndexMood));
																				entryValues.put("style", cursorEntry.getString(entryIndexStyle));
																				entryValues.put("summary", Entry.generateSummary(cursorEntry.getString(entryIndexContent)));
																				// Since no type is read from UM2 rows, every
																				// restored UM2 entry is written with type 0.
																				entryValues.put("type", 0);
																				entryValues.put("writtenAddress", cursorEntry.getString(entryIndexAddress));

																				newEntryId = (int) dbDst.insert("tableDiary", entryValues);

																				// 判断插入是否成功，目前如果不成功则忽略多媒体的处理
																				if (newEntryId != -1)
																				{
																					// 查询该条目下的所有多媒体
																					cursorMedia = dbSrc.query("tableMedia", null, "mediaDiaryId=" + oldEntryId,
																							null, null);

																					// UM2 links media to entries through mediaDiaryId,
																					// matched against the old entry id.
																					mediaCount = cursorMedia.getCount();

																					// 初始化多媒体列索引
																					if (mediaIndexPath == -1)
																					{
																						mediaIndexPath = cursorMedia.getColumnIndex("mediaSavingPath");
																						mediaIndexAddress = cursorMedia.getColumnIndex("mediaAddressMade");
																						mediaIndexComment = cursorMedia.getColumnIndex("mediaComment");
																						mediaIndexLatitude = cursorMedia.getColumnIndex("mediaLatitudeR");
																						mediaIndexLongitude = cursorMedia.getColumnIndex("mediaLongtitudeR");
																						mediaIndexType = cursorMedia.getColumnIndex("mediaType");
																						mediaIndexSize = cursorMedia.getColumnIndex("mediaSize");
																					}

																					for (int k = 0; k < mediaCount; k++)
																					{
																						cursorMedia.moveToPosition(k);

																						mediaSavingPath = cursorMedia.getString(mediaIndexPath);
																						mediaType = cursorMedia.getInt(mediaIndexType);
																						// Only the folder segment ".ultraMateHome" is
																						// renamed. The source file is still read from its
																						// original UM2 path in the processMedia call below.
																						um3MediaName = mediaSavingPath.replace(".ultraMateHome", ".ultraMateHome3");

																						// The source path is homeSrc plus the stored path
																						// with no separator added, so the stored path must
																						// begin with one. Example:
																						// "/.ultraMateHome/pic/a.jpg" under "/x/b" reads
																						// "/x/b/.ultraMateHome/pic/a.jpg" and is saved as
																						// "/.ultraMateHome3/pic/<random>.jpg". Without the
																						// leading separator, "/x/b.ultraMateHome/..." falls
																						// outside the extraction folder and is skipped.
																						mediaSavingPath = processMedia(homeSrc + mediaSavingPath, um3MediaName, mediaType);

																						// 当返回值为null时，代表该多媒体文件获取失败
																						if (mediaSavingPath != null)
																						{
																							newMediaId = (int) dbDst.getAvailableId("tableMedia");

																							mediaValues.clear();
																							mediaValues.put("id", newMediaId);
																							mediaValues.put("hash", 2);
																							mediaValues.put("addressMade", cursorMedia.getString(mediaIndexAddress));
																							mediaValues.put("comment", cursorMedia.getString(mediaIndexComment));
																							mediaValues.put("entryId", newEntryId);
																							mediaValues.put("isFileValid", PR.Methods.booleanToInt(true));
																							mediaValues.put("latitude", cursorMedia.getDouble(mediaIndexLatitude));
																							mediaValues.put("longtitude", cursorMedia.getDouble(mediaIndexLongitude));
																							mediaValues.put("path", mediaSavingPath);
																							mediaValues.put("size", cursorMedia.getLong(mediaIndexSize));
																							mediaValues.put("type", mediaType);

																							dbDst.insert("tableMedia", mediaValues);
																						}
																					}

																					cursorMedia.close();
																				}
																			}

																			cursorEntry.close();
																		}

																		cursorCategory.close();
																		return true;
																	}

																	/**
																	 * 多媒体处理，包含随机命名、转移文件、以及生成缩略图。
																	 * 
																	 * @param file 源文件路径
																	 * @param mediaSavingPath 原命名文件路径（必须为UM3工作目录下的路径形式，用于路径替换）
																	 * @param mediaType 文件类型
																	 * @return 处理结果新路径名，为null时代表失败
																	 */
																	private String processMedia(String file, String mediaSavingPath, int mediaType)
																	{
																		// 将文件名替换为随机名称。
																		String newSavingPath = mediaSavingPath.replace(mediaSavingPath.subSequence(mediaSavingPath.lastIndexOf('/') + 1, mediaSavingPath.lastIndexOf('.')),
																				PR.Methods.generateRandomFileName());
																		// 源文件必须位于解压目录内，目标文件必须位于SD卡目录内
																		String sdcardPath = PR.Methods.getSDcardPath();
																		// By now the name between the last '/' and the last
																		// '.' has been replaced with a random one, keeping
																		// folder and extension, e.g.
																		// "/.ultraMateHome3/pic/a.jpg" becomes
																		// "/.ultraMateHome3/pic/<random>.jpg". The source
																		// must resolve inside the extraction folder and the
																		// destination inside the SD card path. If either
																		// check fails, null is returned and the caller
																		// writes no media row.
																		if (!isInsideFolder(targetFile.substring(0, targetFile.lastIndexOf('.')), file)
																				|| !isInsideFolder(sdcardPath, sdcardPath + newSavingPath))
																			return null;
																		// 拷贝文件，并确保拷贝结果正确
																		boolean copyResult = PR.Methods.copyFile(file, sdcardPath + newSavingPath);
																		Log.e("", newSavingPath + ":" + copyResult);

																		// 当拷贝结果为false时，代表有多媒体文件获取失败
																		if (copyResult)
																			Media.generateThumbnail(newSavingPath, mediaType, spc, RecoverView.this);
																		else
																			newSavingPath = null;

																		// The returned path is relative to the SD card path,
																		// which is what the media row stores. A thumbnail is
																		// generated from it only after the copy succeeded.
																		return newSavingPath;
																	}

																	/** 判断路径是否位于指定目录之内。 */
																	private boolean isInsideFolder(String base, String path)
																	{
																		try
																		{
																			// Canonical paths resolve ".", ".." and symbolic
																			// links before comparing, so "/x/b/../c" is judged
																			// as "/x/c", which is outside "/x/b".
																			String basePath = new File(base).getCanonicalPath();
																			// The trailing separator stops a sibling with a
																			// longer name from matching: base "/x/b" becomes
																			// "/x/b/", so "/x/bc/f" is rejected.
																			if (!basePath.endsWith(File.separator))
																				basePath = basePath + File.separator;
																			// The base folder itself is not counted as inside
																			// it, since "/x/b" does not start with "/x/b/".
																			return new File(path).getCanonicalPath().startsWith(basePath);
																		}
																		catch (IOException e)
																		{
																			// Any I/O error while resolving either path counts
																			// as outside, so the media file is skipped.
																			return false;
																		}
																	}
																};
																// This blocks until onDestroy quits the loop.
																Looper.loop();
															}
														};

	/*
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Creates handlerMain and starts the worker before any widget exists. That order works
		// because handlerMain touches widgets only when a message arrives, and a message first
		// needs the start button that initializeWidget sets up.
		initializeBase();
		initializeWidget();
		// Needs textViewState, so it must come after initializeWidget.
		checkState();
	}

	/*
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any request code is accepted. Only an OK result carrying a non-null "extraResult" string
		// changes the target; a cancel leaves targetFile null, as onCheckedChanged already cleared
		// it.
		super.onActivityResult(requestCode, resultCode, data);
		// 处理文件选择结果
		if (resultCode == RESULT_OK && data != null && data.getStringExtra("extraResult") != null)
		{
			targetFile = data.getStringExtra("extraResult");
			checkState();
		}
	}

	/** 初始化头部，获取控件，设置事件。 */
	private void initializeHeader()
	{
		((TextView) findViewById(R.id.globalHeader_textView_title)).setText(R.string.title_restoreEntries);
	}

	/** 初始化后台数据、相关属性、以及对象实例。 */
	private void initializeBase()
	{
		// Kept for processMedia, which passes it to Media.generateThumbnail.
		spc = new SPC(this);
		// A Toast with a custom inflated view, later passed to PR.Methods.showToastMessage when
		// the start button is tapped with no file chosen.
		toastShower = new Toast(this);
		toastShower.setView(((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.toast_message_view, null));

		// 初始化UI线程消息处理器，并启动负责处理工作的消息处理器。
		handlerMain = new Handler(getMainLooper()) {
			/*
			 * @see android.os.Handler#handleMessage(android.os.Message)
			 */
			@Override
			public void handleMessage(Message msg)
			{
				// A message without data yields an empty Bundle here, so every key simply reads as
				// absent.
				Bundle data = msg.getData();
				// 声明变量，其默认值根据对应的类型而定，实际值会于存在时读取。
				boolean progressVisible = data.getBoolean("progressBar"), startButtonEnable = data.getBoolean("buttonStart"), radioGroup = data.getBoolean("radioGroupPickMode");
				String stateInfo = data.getString("textViewState");

				if (data.containsKey("progressBar"))
				{
					// INVISIBLE rather than GONE keeps the bar's space in the layout, so the other
					// widgets do not shift.
					if (progressVisible)
						progressBar.setVisibility(View.VISIBLE);
					else
						progressBar.setVisibility(View.INVISIBLE);
				}
				if (data.containsKey("buttonStart"))
					buttonStart.setEnabled(startButtonEnable);
				if (data.containsKey("radioGroupPickMode"))
				{
					// Only the two buttons are toggled; the group and its listener stay as they
					// are.
					radioButtonAuto.setEnabled(radioGroup);
					radioButtonManu.setEnabled(radioGroup);
				}
				if (stateInfo != null)
					setStateInfo(stateInfo);
			}
		};
		// threadRecover is an instance field, so each activity instance starts its own worker
		// exactly once, here.
		threadRecover.start();
	}

	/*
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy()
	{
		// ends the recover thread's loop; a restore that is running still finishes
		if (handlerRecover != null)
			handlerRecover.getLooper().quit();
		super.onDestroy();
	}

	/** 初始化窗体，设置控件、以及事件。 */
	private void initializeWidget()
	{
		// requestWindowFeature must be called before setContentView; Android throws if the content
		// is already set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.recover_view);
		// Runs after setContentView because findViewById needs the inflated layout.
		initializeHeader();

		buttonStart = (Button) findViewById(R.id.recoverView_button_start);
		buttonStart.setOnClickListener(this);

		radioGroupPickMode = (RadioGroup) findViewById(R.id.recoverView_radioGroup_pick);
		radioGroupPickMode.setOnCheckedChangeListener(this);
		progressBar = (ProgressBar) findViewById(R.id.recoverView_progressBar_progress);
		radioButtonAuto = (RadioButton) findViewById(R.id.recoverView_radioButton_auto);
		radioButtonManu = (RadioButton) findViewById(R.id.recoverView_radioButton_manu);
		textViewState = (TextView) findViewById(R.id.recoverView_textView_info);
	}

	/** 检查当前界面的状态。 */
	private void checkState()
	{
		// Shows only the part after the last '/', e.g. "/x/UltraMate3Backup/b.zip" appears as
		// "b.zip".
		if (targetFile == null)
			textViewState.setText(R.string.recoverView_text_notReady);
		else
			textViewState.setText(getString(R.string.recoverView_text_ready, targetFile.subSequence(targetFile.lastIndexOf('/') + 1, targetFile.length())));
	}

	/** 设置状态描述 */
	private void setStateInfo(String msg)
	{
		textViewState.setText(msg);
	}

	/*
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View v)
	{
		switch (v.getId())
		{
		// 启动恢复前提供警告对话框（当源文件路径不为空时）
			case R.id.recoverView_button_start:
				// TextUtils.isEmpty treats both null and "" as no file chosen.
				if (TextUtils.isEmpty(targetFile))
					PR.Methods.showToastMessage(toastShower, R.drawable.global_toast_stop, getString(R.string.recoverView_toast_message_pickFirst), Toast.LENGTH_LONG);
				else
					showWarningDialog();
				break;

		}
	}

	/** 显示备份警告对话框。 */
	private void showWarningDialog()
	{
		// Built on first use and reused, so its listener is created only once.
		if (warnDialog == null)
		{
			DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
				/*
				 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
				 */
				public void onClick(DialogInterface dialog, int which)
				{
					// The message content is ignored. Any message starts a full restore of
					// targetFile on the recover thread. A tap before that thread has its handler
					// does nothing.
					if (handlerRecover != null)
						handlerRecover.sendEmptyMessage(0);
				}
			};

			warnDialog = new AlertDialog.Builder(this).setTitle(R.string.recoverView_dialog_title_recover).setMessage(R.string.recoverView_dialog_message_recover)
					.setPositiveButton(R.string.global_button_start, buttonListener, 1).setNegativeButton(R.string.global_button_cancel, null).create();
		}

		// Cancel only dismisses; the start button sends the message that launches the restore.
		warnDialog.show();
	}

	/** 显示自动搜索文件对话框。 */
	private void showAutoFindDialog()
	{
		// Built and filled once, on first use. Archives added to the folders later appear only
		// after the activity is created again.
		if (autoFindDialog == null)
		{
			FilenameFilter filter = new FilenameFilter() {
				/*
				 * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
				 */
				public boolean accept(File dir, String filename)
				{
					// The extension test ignores case, so "B.ZIP" is listed as well.
					return filename.toLowerCase().endsWith(".zip");
				}
			};
			// list() returns null for a missing folder, which is counted as zero files when sizing
			// the combined array.
			String[] um2BackupFiles = new File(PR.Methods.getSDcardPath() + "Ultra_Mate2_Backup_Folder").list(filter), um3BackupFiles = new File(PR.Methods.getSDcardPath()
					+ "UltraMate3Backup").list(filter),
			// 初始化将会展示的备份文件列表，其长度为查询到的文件数量
			totalBackupFiles = new String[(um2BackupFiles == null ? 0 : um2BackupFiles.length) + (um3BackupFiles == null ? 0 : um3BackupFiles.length)];

			int index = 0;
			// UM2 names are placed first and UM3 names after them; the choose button relies on
			// this order.
			for (int i = 0; um2BackupFiles != null && i < um2BackupFiles.length; i++)
				totalBackupFiles[index++] = um2BackupFiles[i];
			for (int i = 0; um3BackupFiles != null && i < um3BackupFiles.length; i++)
				totalBackupFiles[index++] = um3BackupFiles[i];

			// 设置显示的列表适配器
			listViewFiles = new ListView(this);
			listViewFiles.setScrollingCacheEnabled(false);

			// 当发现不存在备份文件时
			if (totalBackupFiles.length < 1)
			{
				// With no archives, a single placeholder row is shown in CHOICE_MODE_NONE.
				// getCheckedItemPosition then returns INVALID_POSITION, and choosing does nothing.
				listViewFiles.setAdapter(new ArrayAdapter<String>(this, R.layout.entry_list_search_node, new String[] { getString(R.string.recoverView_label_noBackupFile) }));
				listViewFiles.setChoiceMode(ListView.CHOICE_MODE_NONE);
			}
			else
			{
				listViewFiles.setAdapter(new ArrayAdapter<String>(this, R.layout.entry_list_search_node, totalBackupFiles));
				listViewFiles.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			}

			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				/*
				 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
				 */
				public void onClick(DialogInterface dialog, int which)
				{
					// Read from the list's own checked state, not from the which argument of the
					// dialog button.
					int selectedIndex = listViewFiles.getCheckedItemPosition();
					if (selectedIndex != ListView.INVALID_POSITION)
					{
						// Only the bare name was kept; the UM2 names come first in the list, so the
						// index tells which folder the chosen name is in.
						targetFile = PR.Methods.getSDcardPath() + "Ultra_Mate2_Backup_Folder" + File.separatorChar + totalBackupFiles[selectedIndex];
						// Example: UM2 holds a.zip and b.zip and UM3 holds c.zip, giving
						// ["a.zip","b.zip","c.zip"]. Index 1 is under 2 and resolves to the UM2
						// folder. Index 2 fails that test and falls through to the UM3 folder.
						if (um2BackupFiles != null && selectedIndex < um2BackupFiles.length && new File(targetFile).exists())
							checkState();
						else
						{
							// Also reached when an index points into the UM2 part but that file no
							// longer exists; the same name is then tried in the UM3 folder.
							targetFile = PR.Methods.getSDcardPath() + "UltraMate3Backup" + File.separatorChar + totalBackupFiles[selectedIndex];
							if (new File(targetFile).exists())
								checkState();
							else
							{
								// If neither folder has the file, the choice is dropped and the
								// state text returns to "not ready".
								targetFile = null;
								checkState();
							}
						}
					}
				}
			};

			// The chosen path is stored by the positive button's listener only; the list row
			// itself does nothing until that button is pressed.
			autoFindDialog = new AlertDialog.Builder(this).setTitle(R.string.recoverView_dialog_title_recover).setListView(listViewFiles)
					.setPositiveButton(R.string.global_button_choose, listener).setNegativeButton(R.string.global_button_cancel, null).create();
		}

		autoFindDialog.show();
	}

	/*
	 * @see android.widget.RadioGroup.OnCheckedChangeListener#onCheckedChanged(android.widget.RadioGroup, int)
	 */
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		// 切换前将源文件路径重置，并标示重置结果，显示则选择源文件方式并找到妥当的源文件时再提供。
		targetFile = null;
		// The path is cleared on every switch, so a file picked in one mode never survives into
		// the other.
		checkState();
		Intent mIntent;
		switch (checkedId)
		{
		// 自动搜索时
			case R.id.recoverView_radioButton_auto:
				showAutoFindDialog();
				break;
			// 手动选择时
			case R.id.recoverView_radioButton_manu:
				// The extras ask FileBrowserView to pick a readable file with a ".zip" extension
				// and hide unknown types.
				mIntent = new Intent(this, FileBrowserView.class);
				mIntent.putExtra("extraActionTarget", FileBrowserModel.ACTION_PICK_FILE_READ);
				mIntent.putExtra("extraTargetHideUnknown", true);
				mIntent.putExtra("extraTargetTypePostscript", new String[] { ".zip" });
				// Its path comes back in onActivityResult, which does not check this request code.
				startActivityForResult(mIntent, 0);
				break;
		}
	}
}
