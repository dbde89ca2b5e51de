package com.quavetro.journal3.data;

/**
 * A class to store intent names used to communicate with other applications.
 * */
public class UMIntents {
	/** Intent action to create a template. */
	public static final String ACTION_CREATE_TEMPLATE = "com.quavetro.journal.action.CREATE_TEMPLATE";
	/** Intent action to update a template. */
	public static final String ACTION_UPDATE_TEMPLATE = "com.quavetro.journal.action.UPDATE_TEMPLATE";
	/** Intent action to create a journal. */
	public static final String ACTION_CREATE_JOURNAL = "com.quavetro.journal.action.CREATE_JOURNAL";
	/** Extra holding the ids of the entries to export as PDF. */
	public final static String EXTRA_EXPORT_PDF_IDS_INTARRAY = "extraExportPdfIds";
	/** Intent action to update a journal. */
	public static final String ACTION_UPDATE_JOURNAL = "com.quavetro.journal.action.UPDATE_JOURNAL";

	/** Intent action to export journal entries into a PDF file. */
	public final static String ACTION_EXPORT_PDF = "com.quavetro.journal.action.EXPORT_PDF";

	/** Broadcast sending a location. */
	public static final String BROADCAST_SEND_LOCATION = "com.quavetro.journal.broadcast.SEND_LOCATION";

	/** Broadcast requesting a location. */
	public static final String BROADCAST_REQUEST_LOCATION = "com.quavetro.journal.broadcast.REQUEST_LOCATION";
	/** Intent used to start a syncManager. */
	public static final String BROADCAST_SYNC_START_DOING = "com.quavetro.journal.broadcast.SYNC_START_DOING";
	/** Intent used to show the sync result. */
	public static final String BROADCAST_SYNC_FINAL_RESULT = "com.quavetro.journal.broadcast.SYNC_FINAL_RESULT";
	/** Intent used to cancel the currently running sync. */
	public static final String BROADCAST_SYNC_CANCEL = "com.quavetro.journal.broadcast.SYNC_CANCEL";

}
