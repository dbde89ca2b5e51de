package com.quavetro.journal3;

/**
 * What the views ask of SyncService. Each call returns at once; the outcome comes as the
 * SYNC_FINAL_RESULT broadcast.
 */
interface SyncServiceBinder {
	boolean isWorking();
	void startSync();
	void registerAccount(String account, String password);
	void testAccount(String account, String password);
	void changeSyncPassword(String newPassword);
	void resetSyncPassword();
	void resetAccessPassword();
}
