/*
 * Stores string values in a private SharedPreferences file for the native app and returns them on
 * request. A write message carries a JSON object with key and value fields. A read message carries
 * the bare key and is answered with a JSON reply. After each write the platform BackupManager is
 * told the data changed, so initBackupManager must run before the first write. The static
 * disk-space helper is separate from the message flow.
 */
package org.libsdl.app;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;

import org.json.JSONException;
import org.json.JSONObject;

import solrolix.FileManagerEnums;

public class FileManager extends CommunicationResponder
{
   /**
    * Null until initBackupManager runs; handleWriteToCloud dereferences it.
    */
   BackupManager mBackupManager;

   public void initBackupManager()
   {
      mBackupManager = new BackupManager(SlateMathV2Activity.getActivity().getApplicationContext());
   }

   //-------------------------------------------------
   //-------------------------------------------------
   public boolean handleMessageFromApp(int message, String param)
   {
      if (message == FileManagerEnums.REQUEST_WRITE_TO_CLOUD.ordinal())
         handleWriteToCloud(param);
      else if(message == FileManagerEnums.REQUEST_READ_FROM_CLOUD.ordinal())
         handleReadFromCloud(param);

      return true;
   }

   //-------------------------------------------------
   //-------------------------------------------------
   public static String getAvailableDiskSpaceInMB()
   {
      StatFs z_stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
      // Free bytes are the block size times the available blocks on the external storage volume,
      // computed in long so that large volumes cannot overflow an int.
      long z_bytesAvailable = z_stat.getBlockSizeLong() * z_stat.getAvailableBlocksLong();
      // Integer division truncates: 1,572,864 free bytes yields 1.
      long z_megaAvailable = z_bytesAvailable/(1024*1024);
      return "" + z_megaAvailable;
   }

   //-------------------------------------------------
   //-------------------------------------------------
   private void handleWriteToCloud(String param)
   {
      SharedPreferences z_preferences = SlateMathV2Activity.getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      try
      {
         // Malformed JSON, or a missing key or value field, throws here. The write is then dropped
         // and no reply is sent.
         JSONObject z_data = new JSONObject(param);
         String z_key = z_data.getString(DATA_KEY);
         String z_data_to_write = z_data.getString(DATA_VALUE);

         SharedPreferences.Editor z_editor = z_preferences.edit();
         z_editor.putString(z_key, z_data_to_write);
         z_editor.apply();

         mBackupManager.dataChanged();
      }
      catch(JSONException e) {}
   }

   //-------------------------------------------------
   //-------------------------------------------------
   private void handleReadFromCloud(String param)
   {
      SharedPreferences z_preferences = SlateMathV2Activity.getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      String z_key = param;
      // A key that was never written reads back as the empty string.
      String z_data_read = z_preferences.getString(z_key, "");

      try
      {
         JSONObject z_data = new JSONObject();
         z_data.put(DATA_KEY, z_key);
         // The reply names its value field "data", not the "value" name used for writes, so
         // replies have the shape {"key":..., "data":...}.
         z_data.put("data", z_data_read);

         sendMessageToApp(FileManagerEnums.RESPONSE_READ_FROM_CLOUD.ordinal(), z_data.toString());
      }
      catch(JSONException e)
      {
         // On a JSON error a reply still goes out, with an empty payload, so a read request is
         // always answered.
         sendMessageToApp(FileManagerEnums.RESPONSE_READ_FROM_CLOUD.ordinal(), "");
      }
   }

   /**
    * This name must match the prefs file that MatificBackupAgent registers, or written values are
    * not part of the backup.
    */
   final String PREFS_NAME = "app_cloud_data";
   final String DATA_KEY = "key";
   final String DATA_VALUE = "value";
}
