/*
 * Gathers every existing file from the given lists, writes a device report text file, copies the
 * live settings preferences file and fetches a configuration file from the server, then uploads
 * them all over FTP into one remote directory per device and run, on a pool thread. The three made
 * files share a name prefix of device name and run timestamp; the finally block deletes them and
 * disconnects both FTP helpers. Progress drives the ProgressDialog, where a value of 0 resets its
 * max to the file count. Afterwards the callback gets the files whose upload threw, plus any error
 * that ended the run early.
 */
package com.brilanex.app_sdk.asyncTask;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Pair;

import com.brilanex.analyzer.camera.CameraContainer;
import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.data.ResultCallback;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.model.FtpHelper;
import com.brilanex.app_sdk.model.ServerUrls;
import com.brilanex.app_sdk.model.WebHelper;
import com.brilanex.app_sdk.utils.Devices;
import com.brilanex.app_sdk.utils.FileTools;
import com.brilanex.app_sdk.utils.Size;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DeviceFilesUploadTask extends AsyncTask<Void, Integer, Void>
{
	private static String LOG_TAG = "DeviceTesterFilesUploadAsyncTask";

	private ResultCallback<ArrayList<File>> mCallback;
	private Throwable mError;
	private ArrayList<File>[] mFileLists;
	private ArrayList<File> mFilesToUpload = new ArrayList<File>(10);
	private ArrayList<File> mFailedFiles = new ArrayList<File>(10);
	private SettingsHelper mSettings;
	private ProgressDialog mProgressDialog;

	public DeviceFilesUploadTask(ArrayList<File>[] fileLists,
								 ProgressDialog progressDialog,
								 ResultCallback<ArrayList<File>> callback)
	{
		mCallback = callback;
		mSettings = SettingsHelper.getInstance();
		mFileLists = fileLists;
		mProgressDialog = progressDialog;
		// Placeholder scale of 100 until the background step knows the file count and publishes 0.
		mProgressDialog.setProgress(0);
		mProgressDialog.setMax(100);
	}

	protected Void uploadFiles(Void... params)
	{
		// The lock is the static tag string, so only one upload runs at a time across all
		// instances, even though startUpload uses the parallel pool executor.
		synchronized (LOG_TAG)
		{
			// Separate helpers for fetching the configuration file and for sending, both
			// disconnected in finally.
			FtpHelper ftpFetch = ServerUrls.getDeviceLabFtp();
			FtpHelper ftpSend = ServerUrls.getDeviceLabFtp();
			// The report, settings copy and configuration file this run writes for the upload.
			ArrayList<File> madeFiles = new ArrayList<File>(3);

			try
			{
				for (int j = 0; j < mFileLists.length; j++)
				{
					// Null lists are skipped, and files that no longer exist are dropped before
					// counting.
					if (mFileLists[j] != null)
					{
						for (File file : mFileLists[j])
						{
							if (file.exists())
							{
								mFilesToUpload.add(file);
							}
						}
					}
				}

				Date date = Calendar.getInstance().getTime();
				String strDate = GlobalData.FILE_NAME_DATE_FORMAT.format(date);

				File tempDir = GlobalData.getInstance().getContext().getApplicationContext().getFilesDir();

				// Shared prefix of the made files: simple device name, an underscore, then the run
				// time in FILE_NAME_DATE_FORMAT.
				String currentDevice = Devices.getSimpleName() + "_" + strDate;
				StringBuilder sb = new StringBuilder();
				
				for (Pair<String, String> appInfo : SettingsHelper.getInstance().getAppInfoList()) 
				{
					// Underscores in each key become spaces; each entry is written as key, colon,
					// newline, value and a blank line.
					sb.append(appInfo.first.replaceAll("_", " ") + ":\n"
							+ appInfo.second + "\n\n");
				}

				try
				{
					sb.append("Supported Preview Sizes: " + "\n");
					for (Size size : CameraContainer.getInstance().getSupportedSizes())
					{
						sb.append(size.mWidth + "x" + size.mHeight + ", ");
					}
					// Drops the trailing space of the last ", " separator; with no sizes it
					// removes the newline after the heading instead.
					sb.deleteCharAt(sb.length() - 1);
					sb.append("\n\n");
				}
				catch (Exception e)
				{
					Log.error(LOG_TAG, "Unable to get camera supported resolutions", e);
					// The report still gets a preview-size line, holding the exception message.
					sb.append("Supported Preview Sizes: " + e.getMessage() + "\n\n");
				}

				try
				{
					File logFile = new File(tempDir, currentDevice + "_prf_log.txt");
					logFile.deleteOnExit();
					FileTools.saveTextFile(logFile, sb.toString());
					mFilesToUpload.add(logFile);
					madeFiles.add(logFile);
				}
				catch (Exception e)
				{
					Log.error(LOG_TAG, "saveFrame error: Failed to create file " + currentDevice + "_prf_log.txt", e);
				}

				try
				{
					// Add current settings preferences file
					File liveConfigurationFile = new File(tempDir, currentDevice + "_current_prf.xml");
					// The copy is queued only when copyFile reports success.
					if (FileTools.copyFile(mSettings.getPreferencesFile(), liveConfigurationFile))
					{
						mFilesToUpload.add(liveConfigurationFile);
						madeFiles.add(liveConfigurationFile);
					}
				}
				catch (Exception e)
				{
					Log.error(LOG_TAG, "saveFrame error: Failed to create file " + currentDevice + "_prf.gif", e);
				}

				// Add configuration file from server (FTP, falling back to http)
				String settingsFileName = mSettings.getFileName();
				File configurationFile = new File(tempDir, currentDevice + "_" + settingsFileName);
				try
				{
					ftpFetch.download(settingsFileName, configurationFile);
				}
				catch (Throwable e)
				{
					String msg = "Error getting file " + settingsFileName + " using FTP. Tryin to get it using http";
					Log.error(LOG_TAG, msg, e);
					// The http fallback runs only when the FTP download throws.
					if (!WebHelper.getInstance().downloadFile(ServerUrls.resolve("https://content.devicelab.example/DeviceConfig/"
							+ settingsFileName), configurationFile, false))
					{
						msg = "Failed to get settings file from server: " + settingsFileName + " using http";
						Log.error(LOG_TAG, msg);
					}
				}
				// Queued if either attempt produced the file.
				if (configurationFile.exists())
				{
					mFilesToUpload.add(configurationFile);
					madeFiles.add(configurationFile);
				}

				// Start sending files
				int totalFiles = mFilesToUpload.size();
				// Published once the list is final, so updateProgress sets the dialog max to the
				// real count.
				publishProgress(0); // update max number

				String remoteDirName = Devices.getSimpleName() + "$" + strDate;
				// A failed change is only logged; uploads still go to whatever directory the
				// helper is in.
				if (!ftpSend.changeDirectory(remoteDirName, true))
				{
					Log.error(LOG_TAG, "Failed to changed remote working dir to: " + remoteDirName);
				}

				for (int i = 0; i < totalFiles; i++)
				{
					File file = mFilesToUpload.get(i);
					try
					{
						publishProgress(i);

						ftpSend.upload(file);
					}
					catch (Throwable e)
					{
						Log.error(LOG_TAG, "Error sending file: " + file, e);
						// One failed file does not stop the rest; the callback receives this list.
						mFailedFiles.add(file);
					}
				}
			}
			catch (Throwable e)
			{
				// Passed to the callback as the error, alongside any files that failed before it.
				mError = e;
				Log.error(LOG_TAG, "doInBackground failed", e);
			}
			finally
			{
				// The files made for this run are removed once sent or failed, so runs do not pile
				// them up in the files directory.
				for (File file : madeFiles)
				{
					file.delete();
				}
				try
				{
					if (ftpFetch != null)
						ftpFetch.disconnect();
					if (ftpSend != null)
						ftpSend.disconnect();
				}
				catch (Exception e)
				{
					// Do nothing
				}
			}
		}
		return null;
	}

	/**
	 * Runs on the UI thread; both the count publish and the first file send 0, and each resets the
	 * max.
	 */
	protected void updateProgress(Integer... progress)
	{
		super.onProgressUpdate(progress);

		if (mProgressDialog != null)
		{
			int currentPos = progress[0].intValue();
			if (currentPos == 0) // new max
			{
				mProgressDialog.setMax(mFilesToUpload.size());
			}
			mProgressDialog.setProgress(currentPos);
		}
	}

	protected void reportResult(Void result)
	{
		super.onPostExecute(result);
		if (mCallback != null)
			mCallback.onResult(mFailedFiles, mError);

		// Clears references so the finished task no longer holds the callback or settings.
		mCallback = null;
		mError = null;
		mSettings = null;
		mFileLists = null;
	}

	public void startUpload()
	{
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	@Override
	protected void onProgressUpdate(Integer... progress)
	{
		updateProgress(progress);
	}

	@Override
	protected void onPostExecute(Void result)
	{
		reportResult(result);
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		return uploadFiles(params);
	}

}
