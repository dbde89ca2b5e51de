/*
 * Runs a backup on a background looper thread and reports each stage to the screen through a
 * handler on the main thread. A tap on the start button sends a message to the worker's handler.
 * The worker copies the database, the media files listed in it and the portrait images into a new
 * folder on the external storage path, zips that folder and then removes it. Each stage sends
 * handlerMain a Bundle of optional keys, which shows or hides the progress bar, sets the state
 * text and enables the button. The worker thread starts in onCreate, and onDestroy quits its
 * looper.
 */
package com.quavetro.journal3;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavetro.journal3.data.DataBox;
import com.quavetro.journal3.data.PR;
import com.quavetro.journal3.data.ZipUtil;

import java.io.File;
import java.util.Calendar;

public final class BackupView extends Activity implements View.OnClickListener
{
	/**
	 * Set on the worker thread by each backup run; it holds only the folder name, without the
	 * path.
	 */
	protected String backupFileName = null;
	protected Handler handlerMain = null;
	/**
	 * Volatile because the worker thread assigns it after Looper.prepare, while the UI thread
	 * reads it in onClick and onDestroy; it stays null until the worker gets that far.
	 */
	protected volatile Handler handlerWorker = null;
	private Button buttonStart = null;
	private ProgressBar progress = null;
	private TextView textViewState = null;
	/**
	 * Started once, from initializeBase; a Thread object cannot be started twice.
	 */
	private Thread threadWorker = new Thread()
	{
		@Override
		public void run()
		{
			// Looper.prepare must run before the Handler is built, because a Handler made without
			// a Looper argument binds to the current thread's looper.
			Looper.prepare();
			handlerWorker = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					// Every message runs a full backup, whatever its what value; messages are
					// handled one at a time on this thread, so a second tap queues a second backup
					// behind the first.
					doBackup();
					return;
				}
				private void doBackup()
				{
					Calendar calendar = Calendar.getInstance();
					// The name is the prefix, then year, month and day, then a random number from
					// 0 to 9999 placed right after the day with no separator; Calendar months
					// start at 0, hence the +1.
					backupFileName = new StringBuilder("UM3BKPf_").append(calendar.get(Calendar.YEAR)).append("_").append(calendar.get(Calendar.MONTH) + 1).append("_").append(calendar.get(Calendar.DAY_OF_MONTH)).append((int)(Math.random() * 10000)).toString();
					// getSDcardPath's result is joined to the folder name with no separator added,
					// in the same way the media paths are joined further down.
					final String targetFolder = new StringBuilder(PR.Methods.getSDcardPath()).append("UltraMate3Backup").append(File.separator).append(backupFileName).toString();
					new File(targetFolder).mkdirs();
					refreshUI(true, getString(R.string.backupView_text_copying), false);
					File dbFile = BackupView.this.getDatabasePath("umDB");
					// The database is copied first, and media and portraits are added only if that
					// copy reports success.
					if(PR.Methods.copyFile(dbFile, new StringBuilder(targetFolder).append(File.separator).append("umDB").toString()))
					{
						DataBox sBox = new DataBox(BackupView.this);
						// media rows whose hash has bit 4 cleared
						Cursor mediaCursor = sBox.query("tableMedia", new String[]{"path"}, "hash & 4 = 0", null, null);
						// Rows are read by index from 0 to getCount()-1; the result of each media
						// copy is not checked, so the loop simply goes on to the next file.
						int len = mediaCursor.getCount();
						for(int i = 0; i < len; i++)
						{
							mediaCursor.moveToPosition(i);
							String path = mediaCursor.getString(0);
							PR.Methods.copyFile(new StringBuilder(PR.Methods.getSDcardPath()).append(path).toString(), new StringBuilder(targetFolder).append(File.separator).append(path).toString());
						}
						mediaCursor.close();
						// the portraits live in programFiles/portraits beside the databases folder
						File filePortraitFolder = new File(new StringBuilder(dbFile.getParentFile().getParent()).append(File.separator).append("programFiles").append(File.separator).append("portraits").append(File.separator).toString());
						// listFiles returns null when the folder is missing or unreadable, and the
						// check below handles that case before the loop.
						File[] listFiles = filePortraitFolder.listFiles();
						if(filePortraitFolder.exists() == true && listFiles != null && listFiles.length > 0)
						{
							for(int i = 0; i < listFiles.length; i++)
							{
								// Each portrait gets a newly generated name with a .jpg suffix, so
								// the backup does not keep the original file names.
								PR.Methods.copyFile(listFiles[i], new StringBuilder(targetFolder).append(File.separator).append("portraits").append(File.separator).append(PR.Methods.generateRandomFileName()).append(".jpg").toString());
							}
						}
						refreshUI(true, getString(R.string.backupView_text_compressing), false);
						String stateText;
						try
						{
							// The zip is written beside the folder as folder + ".zip"; on any
							// exception the partial zip is deleted and the exception's message
							// goes into the state text.
							ZipUtil.zip(new StringBuilder(targetFolder).append(".zip").toString(), targetFolder);
							stateText = getString(R.string.backupView_text_done, new StringBuilder(targetFolder).append(".zip").toString());
						}
						catch(final Exception e){new File(new StringBuilder(targetFolder).append(".zip").toString()).delete(); stateText = getString(R.string.backupView_text_compressFailed, e.getMessage());}
						// The uncompressed folder is removed whether or not zipping worked; then
						// the progress bar is hidden and the button is enabled again.
						PR.Methods.removeFolder(new File(targetFolder));
						refreshUI(false, stateText, true);
					}
					else
					{
						new File(targetFolder).delete();
						// Nothing after the database copy has run, so the state line shows the
						// copy failure and the button is enabled again.
						refreshUI(false, getString(R.string.backupView_text_copyFailed), true);
					}
					return;
				}
				// Only the non-null arguments go into the Bundle, so a null leaves its key out;
				// the message is handled on the UI thread, because views may only be touched
				// there.
				private void refreshUI(Boolean progressVisibility, String stateText, Boolean buttonEnable)
				{
					Bundle data = new Bundle();
					Message msg = handlerMain.obtainMessage(0);
					if(progressVisibility != null)
					{
						data.putBoolean("progress", progressVisibility);
					}
					if(buttonEnable != null)
					{
						data.putBoolean("buttonStart", buttonEnable);
					}
					if(stateText != null)
					{
						data.putString("textViewState", stateText);
					}
					msg.setData(data);
					handlerMain.sendMessage(msg);
					return;
				}
			};
			// Blocks here, handling messages, until onDestroy quits the looper; run then returns
			// and the thread ends.
			Looper.loop();
			return;
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initializeBase();
		initializeWidget();
		return;
	}
	private void initializeBase()
	{
		// Bound to the main looper so that handleMessage runs on the UI thread; it must exist
		// before the worker starts, because refreshUI reads it.
		handlerMain = new Handler(getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				Bundle data = msg.getData();
				Boolean progress = data.getBoolean("progress");
				String text = data.getString("textViewState");
				Boolean startButton = data.getBoolean("buttonStart");
				if(progress != null)
				{
					if(progress.booleanValue() == true)
					{
						BackupView.this.progress.setVisibility(View.VISIBLE);
					}
					else
					{
						BackupView.this.progress.setVisibility(View.INVISIBLE);
					}
				}
				if(text != null)
				{
					textViewState.setText(text);
				}
				if(startButton != null)
				{
					buttonStart.setEnabled(startButton);
				}
				return;
			}
		};
		// Started only after handlerMain is set; no backup message can arrive before a tap on the
		// button that initializeWidget wires up.
		threadWorker.start();
		return;
	}
	@Override
	protected void onDestroy()
	{
		// ends the worker's loop; a backup that is running still finishes
		if(handlerWorker != null)
		{
			handlerWorker.getLooper().quit();
		}
		super.onDestroy();
	}
	private void initializeWidget()
	{
		// requestWindowFeature has to come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.backup_view);
		buttonStart = (Button)findViewById(R.id.backupView_button_start);
		buttonStart.setOnClickListener(this);
		progress = (ProgressBar)findViewById(R.id.backupView_progressBar_progress);
		textViewState = (TextView)findViewById(R.id.backupView_textView_info);
		initializeHeader();
	}
	private void initializeHeader()
	{
		TextView textViewHeader = (TextView)findViewById(R.id.globalHeader_textView_title);
		textViewHeader.setText(R.string.title_backupEntries);
	}
	public void onClick(View view)
	{
		switch(view.getId())
		{
			case R.id.backupView_button_start:
			{
				// This falls into default, which only breaks. A tap before the worker has its
				// handler does nothing.
				if(handlerWorker != null)
				{
					handlerWorker.sendEmptyMessage(0);
				}
			}
			default:
			{
				break;
			}
		}
		return;
	}
}
