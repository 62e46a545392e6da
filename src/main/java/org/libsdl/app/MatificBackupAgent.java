/*
 * Backup agent that has the platform back up the SharedPreferences file app_cloud_data, the file
 * FileManager writes, under the helper key prefs.
 */
package org.libsdl.app;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class MatificBackupAgent extends BackupAgentHelper
{
	static final String CLOUD_DATA_PREFS	= "app_cloud_data";
	static final String PREFS_BACKUP_KEY  = "prefs";

	//-------------------------------------------------
  //-------------------------------------------------
	public void onCreate()
	{
		// The file name must stay equal to FileManager's PREFS_NAME for written values to be
		// backed up.
		SharedPreferencesBackupHelper hlp = new SharedPreferencesBackupHelper(this, CLOUD_DATA_PREFS);
		addHelper(PREFS_BACKUP_KEY, hlp);
	}
}
