/*
 * Base for objects that store themselves whole with Java serialization, in a file named by the
 * given name or else the class's simple name, inside the given directory or else the app's files
 * directory. save writes this object and records the time of the save in it. load reads the stored
 * object back and passes it to copy, which each subclass implements to take over the fields it
 * needs. The context-free save and load are synchronized on the instance and use the context from
 * GlobalData, so GlobalData.init must have run.
 */
package com.brilanex.app_sdk.data;

import android.content.Context;

import com.brilanex.app_sdk.loggers.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;

public abstract class PersistentObject<T> implements Serializable
{
	public String TAG = getClass().getSimpleName(); 
	private String mName = null;
	private String mDir = null;
	
	private long mSavedTimestamp;
		
	public PersistentObject()
	{
		this(null);
	}
	
	public PersistentObject(String name)
	{
		this(name,null);
	}
	
	public PersistentObject(String name, String dir)
	{
		this.mName = name;
		this.mDir = dir;
	}
	
	public synchronized boolean  save()
	{
		return save(GlobalData.getInstance().getContext());
	}
	
	/**
	 * The run method locks the Runnable, but save(Context) still locks this object, so it cannot
	 * overlap other saves or loads.
	 */
	public synchronized void saveInBackground()
	{
		new Thread(new Runnable()
		{			
			public synchronized void run()
			{
				save(GlobalData.getInstance().getContext());
			}
		}).start();
	}
	
	public synchronized void load()
	{
		load(GlobalData.getInstance().getContext());
	}
	
	public File getFile()
	{
		return getFile(GlobalData.getInstance().getContext());
	}
	
	/**
	 * The old file is deleted before writing, so a failed write leaves no file. Returns false on
	 * any exception, and the timestamp changes only on success. The timestamp is set before the
	 * object is written, so the file holds the time of this save.
	 */
	public synchronized boolean  save(Context context)
	{
		boolean success = false;
		ObjectOutputStream outputStream = null;
		long previousTimestamp = mSavedTimestamp;
		
		try 
		{
			File config = getFile(context);
			
			if (config.exists())
				config.delete();
			
			FileOutputStream fileOutput = new FileOutputStream(config);
			
			outputStream = new ObjectOutputStream(fileOutput);
			mSavedTimestamp = Calendar.getInstance().getTimeInMillis();
			outputStream.writeObject(this);
			outputStream.flush();
			
			outputStream.close();
			success = true;
		} 
		catch (FileNotFoundException fnfe) 
		{
			fnfe.printStackTrace();
		} 
		catch (IOException ioe) 
		{
			ioe.printStackTrace();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			if (!success)
				mSavedTimestamp = previousTimestamp;
			if (outputStream != null)
			{
				try 
				{
					outputStream.close();
				} 
				catch (IOException e) 
				{
					// Do nothing
				}
			}
		}
		
		return success;
	}

	/**
	 * When the file is missing or reading fails, copy is called with null, so every copy must
	 * accept null. The timestamp is taken only from a successfully read object.
	 */
	@SuppressWarnings("unchecked")
	public synchronized void load(Context context)
	{
		PersistentObject<T> clientState = null;
		
		ObjectInputStream input = null;
		FileInputStream fileInput = null;
		
		try 
		{
			File config = getFile(context);
			
			if (config.exists())
			{
				fileInput = new FileInputStream(config);
				
				input = new ObjectInputStream(fileInput);
			
				clientState = (PersistentObject<T>) input.readObject();
			}
		} 
		catch (Exception e) 
		{
			Log.error(TAG, "Error loading PersistentObject<T>", e);
			e.printStackTrace();
		} 
		finally 
		{	
			if (input != null)
			{
				try { input.close(); } catch (Exception e) {}
			}
			// Also closes the file when the stream header could not be read.
			if (fileInput != null)
			{
				try { fileInput.close(); } catch (Exception e) {}
			}
		}
		
		if (clientState != null)
		{
			mSavedTimestamp =  clientState.mSavedTimestamp;
		}
		copy((T)clientState);
	}
		
	/**
	 * A name given to the constructor wins; ColorMatrixContainer, for example, stores under
	 * "Brilanex_preferences".
	 */
	public String getFileName()
	{
		return (mName == null) ? this.getClass().getSimpleName() : mName;
	}
	
	/**
	 * Returns whether the file still exists afterwards, so false means it was deleted or never
	 * present.
	 */
	public boolean deleteFile(Context context)
	{
		File file = getFile(context);		
		try 
		{
			if (file.exists())
			{
				file.delete();
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return file.exists();
	}
	
	public File getFile(Context context)
	{
		return new File(getFileDir(context) + File.separator + getFileName());
	}
	
	public File getDir(Context context)
	{
		return new File(getFileDir(context));
	}
	
	/**
	 * A directory set through the constructor or setFileDir replaces the app files directory.
	 */
	public String getFileDir(Context context)
	{
		if (mDir != null)
		{
			return mDir;
		}
		
		return context.getFilesDir().toString();
	}

	public void setFileDir(String mDir)
	{
		this.mDir = mDir;
	}
	
	/**
	 * Receives the loaded object, or null when nothing could be read.
	 */
	abstract public void copy(T data);

	public long getSavedTimestamp()
	{
		return mSavedTimestamp;
	}
}
