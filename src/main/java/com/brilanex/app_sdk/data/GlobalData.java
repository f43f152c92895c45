/*
 * Process-wide singleton that init builds once from the application context and a Handler, and
 * that getInstance returns afterwards, throwing until init has run. Other code reaches context,
 * strings, screen size, storage directories, package and SDK version data and media-scanner
 * notification through it. Screen width and height are read from the default display once and then
 * cached. The temp directory it names on external storage is also the one clearTempFiles empties
 * on a background thread.
 */
package com.brilanex.app_sdk.data;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.WindowManager;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.utils.Devices;

import java.io.File;
import java.text.SimpleDateFormat;

public class GlobalData
{
	protected final String TAG = getClass().getSimpleName();
	private static GlobalData instance;
	private Context mContext;
	private Handler mHandler;
	
	public enum FramesProcessType
	{
		Single, ContinuesOnClick, Continues
	}

	/**
	 * Timestamp pattern with no colons or spaces, so it can go into file and remote directory
	 * names. One instance is shared by all threads, and SimpleDateFormat has no internal locking.
	 */
	public final static SimpleDateFormat FILE_NAME_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
	public final static SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("dd-MM-yyyy,HH:mm");

	/**
	 * -1 marks "not read yet"; any positive value is returned as cached.
	 */
	private int mScreenWidth = -1;
	private int mScreenHeight = -1;

	/**
	 * Only the first call sets state; later calls ignore their context and return the existing
	 * instance. new Handler() binds to the calling thread's Looper, so the first call must come
	 * from a thread that has one.
	 */
	public static GlobalData init(Context context)
	{
		if (instance == null) 
		{
			instance = new GlobalData();
			// set global application context
			instance.mContext = context.getApplicationContext();
			instance.mHandler = new Handler();
		}
		return instance;
	}

	public static GlobalData getInstance()
	{
		if (instance == null) 
		{
			throw new RuntimeException("Brilanex is not initialized.\n" +
						"Please run Brilanex.init(Application application,int appID,String appToken,BrilanexInitCallback callback) first");
		}

		return instance;
	}

	public Context getContext()
	{
		return mContext;
	}

	public Handler getHandler()
	{
		return mHandler;
	}

	public String getString(int strId)
	{
		return mContext.getString(strId);
	}

	public int getScreenWidth()
	{
		if (mScreenWidth > 0)
			return mScreenWidth;

		Display display = ((WindowManager) this.mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Platforms before HONEYCOMB_MR2 use the deprecated getWidth. The cache is written on the
		// static instance, the same object as this once init has run.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			instance.mScreenWidth = display.getWidth();
		}
		else
		{
			Point size = new Point();
			display.getSize(size);
			instance.mScreenWidth = size.x;
		}

		return mScreenWidth;
	}

	public int getScreenHeight()
	{
		if (mScreenHeight > 0)
			return mScreenHeight;

		Display display = ((WindowManager) this.mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			instance.mScreenHeight = display.getHeight();
		}
		else
		{
			Point size = new Point();
			display.getSize(size);
			instance.mScreenHeight = size.y;
		}

		return mScreenHeight;
	}

	public File getPicturesDir()
	{
		// Both storage permissions must be granted, otherwise null.
		if (!hasPermissions(new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
				android.Manifest.permission.READ_EXTERNAL_STORAGE}))
		{
			return null;
		}
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
				+ File.separator + getInstance().getAppName());
		// mkdirs also returns false when the directory already exists, so only a still-missing
		// directory counts as failure.
		if (mediaStorageDir != null && !mediaStorageDir.mkdirs())
		{
			if (!mediaStorageDir.exists())
			{
				Log.error("CameraSample", "failed to create directory");
				return null;
			}
		}

		return mediaStorageDir;
	}

	public String getTempDir()
	{
		if (!hasPermissions(new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
				android.Manifest.permission.READ_EXTERNAL_STORAGE}))
		{
			return null;
		}
		// A hidden directory at the external storage root, named by a dot and the package name,
		// returned as a path string.
		File mediaStorageDir = new File(Environment.getExternalStorageDirectory()
				+ File.separator
				+ '.'
				+ mContext.getPackageName());
		if (mediaStorageDir != null && !mediaStorageDir.mkdirs())
		{
			if (!mediaStorageDir.exists())
			{
				return null;
			}
		}

		return mediaStorageDir.toString();
	}

	/**
	 * True only if every permission is granted; an empty array yields true.
	 */
	public boolean hasPermissions(String[] permissions)
	{
		for (String permission : permissions)
		{

			if (ContextCompat.checkSelfPermission(mContext, permission)
				!= PackageManager.PERMISSION_GRANTED)
			{
				return false;
			}
		}
		return true;
	}

	@SuppressWarnings("deprecation")
	public void notifyMediaScanner(File file)
	{
		String[] path = new String[1];
		path[0] = file.getParent();
		// Scans the file's parent directory and also broadcasts a scan request for the file
		// itself.
		MediaScannerConnection.scanFile(GlobalData.getInstance().getContext(), path,
				null, null);
	    Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    i.setData(Uri.fromFile(file));
	    mContext.sendBroadcast(i);

	}


	public boolean isMainBrilanexApp()
	{
		return isBrilanexApp() && mContext.getPackageName().equals("com.brilanex.app");
	}

	public boolean isBrilanexApp()
	{
		return mContext.getPackageName().equals("com.brilanex.app");
	}

	public String getAndroidId()
	{
		return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public String getAppName()
	{
		final ApplicationInfo applicationInfo = mContext.getApplicationInfo();
		final int stringId = applicationInfo.labelRes;
		// Uses the label resource first, then the plain label, then "Brilanex".
		return stringId == 0 ? applicationInfo.nonLocalizedLabel == null ? "Brilanex" : applicationInfo.nonLocalizedLabel
				.toString() : mContext.getString(stringId);
	}

	public String getAppVersionName()
	{
		String versionName = "Unknown";
		try
		{
			versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		}
		catch (Exception e)
		{
			Log.warn(TAG, "Failed to get application version number", e);
		}

		return versionName;
	}

	public String getAppVersionCode()
	{
		String versionCode = "Unknown";
		PackageInfo pInfo;
		try
		{
			pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			versionCode = pInfo.versionCode + "";
		}
		catch (Exception e)
		{
			Log.warn(TAG, "Failed to get application version code", e);
		}

		return versionCode;
	}

	/**
	 * Removes every "v", so "v1.2" becomes "1.2".
	 */
	public String getSdkVersionName()
	{
		return getString(R.string.brilanex_lib_version_name).replace("v", "");
	}

	public int getSdkVersionCode()
	{
		int ver_code = 0;
		try
		{
			// Dots are stripped before parsing, so "1.2.3" gives 123; any other non-digit
			// character makes parsing fail, and 0 is returned.
			ver_code = Integer.parseInt(getString(R.string.brilanex_lib_version_name).replace(".", ""));
		}
		catch (Exception e)
		{
			Log.error(TAG, "GlobalData.getBrilanexSDKVersionCode() - Error parsing versionName");
		}

		return ver_code;
	}
	
	/**
	 * Called when the scanner activity is destroyed: its temporary files go with it.
	 */
	public void onActivityDestroyed()
	{
		clearTempFiles();
	}

	/**
	 * The notification icon belongs to the host; every device the SDK runs on can show one.
	 */
	public boolean isNotificationIconSupported()
	{
		return true;
	}

	/**
	 * The scanner always checks the downloaded minimum and current versions.
	 */
	public boolean isVersionCheckEnabled()
	{
		return true;
	}

	/**
	 * On a new thread, deletes the files in the temp directory whose names start with the full or
	 * simple device name, then removes the directory if nothing is left. A missing directory makes
	 * listFiles return null, which lands in the catch and is logged.
	 */
	public void clearTempFiles()
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					String tempDir = getInstance().getTempDir();
					if (tempDir != null)
					{
						File dir = new File(tempDir);
						for (File f : dir.listFiles())
						{
							if (f.getName().startsWith(Devices.getName())
									|| f.getName().startsWith(Devices.getSimpleName()))
							{
								f.delete();
							}
						}
						File[] filesArray = dir.listFiles();
						if (filesArray == null || filesArray.length == 0)
							dir.delete();
					}
				}
				catch (Exception e)
				{
					Log.error(TAG, "Error deleting temp files");
					e.printStackTrace();
				}
			}
		}).start();
	}
}
