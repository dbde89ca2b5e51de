package com.quavetro.journal3.external;

import android.media.MediaRecorder;

import com.quavetro.journal3.data.PR;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone into a 3GPP (AMR) file. Paths are relative to the SD card path, as the
 * media rows store them.
 */
public class AudioRecorder
{
	private MediaRecorder recorder = null;
	private String savingPath = null;

	public AudioRecorder()
	{
	}

	public void start(String path) throws IOException
	{
		// path is relative to the SD card path.
		File target = new File(PR.Methods.getSDcardPath() + path);
		File folder = target.getParentFile();
		if (folder != null && !folder.exists() && !folder.mkdirs())
			throw new IOException("Cannot create " + folder);

		// Any recorder still held is released first, which ends its recording.
		reset();
		recorder = new MediaRecorder();
		try
		{
			// MediaRecorder needs this order: source, format, encoder, file, then prepare and
			// start.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(target.getAbsolutePath());
			recorder.prepare();
			recorder.start();
		}
		catch (RuntimeException e)
		{
			reset();
			throw new IOException(e);
		}
		// Set only after a successful start.
		savingPath = path;
	}

	public void stop() throws IOException
	{
		if (recorder == null)
			return;
		try
		{
			// stop throws when nothing was recorded yet, e.g. right after start. The recorder is
			// released either way.
			recorder.stop();
		}
		catch (RuntimeException e)
		{
			throw new IOException(e);
		}
		finally
		{
			reset();
		}
	}

	public boolean isRecording()
	{
		return recorder != null;
	}

	/**
	 * Releases the recorder; the last saving path is kept for getSavingPath.
	 */
	public void reset()
	{
		if (recorder != null)
		{
			recorder.reset();
			recorder.release();
			recorder = null;
		}
	}

	public String getSavingPath()
	{
		return savingPath;
	}
}
