/*
 * Scans camera frames for barcodes on a background worker thread and keeps only the latest decoded
 * value for polling. Callers hand frames to analyze, which copies one into a reusable direct
 * buffer under mLock and wakes the worker; frames that arrive while the worker is busy are
 * dropped. The worker turns the buffer into an ARGB_8888 bitmap, runs the detector built for the
 * chosen DetectionType and stores the first barcode's text and format. fetchLastResult hands out
 * each result once. setDetectionType must run with a type other than None before analyze, since it
 * is the only place the detector is built.
 */
package com.brilanex.app_sdk.utils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.brilanex.app_sdk.data.GlobalData;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class BarcodeAnalyzer {

	public static final String TAG = "BarcodeAnalyzer";
	/**
	 * Written by the worker thread on each detection and never cleared.
	 */
	public int lastFormat;
	
	/**
	 * Each value carries detector format bits combined with bitwise OR.
	 */
	public enum DetectionType{
		None(-1),
		BarcodeOnly(Barcode.CODABAR | Barcode.CODE_39 | Barcode.CODE_93 | Barcode.CODE_128 | Barcode.EAN_13
				| Barcode.EAN_8 | Barcode.ITF | Barcode.UPC_A | Barcode.UPC_E),
		QRCodeOnly(Barcode.DATA_MATRIX | Barcode.QR_CODE | Barcode.AZTEC | Barcode.PDF417),
		All(Barcode.ALL_FORMATS);
		
		final int flags;
		private DetectionType(int flags) {
			this.flags = flags;
		}	
	}
	
	@SuppressLint("StaticFieldLeak") 
	private static BarcodeAnalyzer sharedInstance = null;
	public static BarcodeAnalyzer getInstance(){
		if(sharedInstance == null)
			sharedInstance = new BarcodeAnalyzer();
		return sharedInstance;
	}
	
	private Detector<?> mDetector;
	private DetectionType mDetectionType = DetectionType.None;
	private ByteBuffer mBuffer;
	private int mWidth;
	private int mHeight;
	private boolean mIsProcessing = false;
	private final Object mLock = new Object();
	private String mLastResult;
	private AnalyzerThread mThread;
	
	/**
	 * Interrupting the old thread makes its wait throw, which ends its loop.
	 */
	private void initThread(){
		if(mThread!= null){
			mThread.mShouldRun = false;
			mThread.interrupt();
			mThread = null;
		}
		mThread = new AnalyzerThread();
		mThread.start();
	}
	
	private void init(DetectionType type){
		mDetectionType = type;	
		mDetector = new BarcodeDetector.Builder(GlobalData.getInstance().getContext())
				.setBarcodeFormats(mDetectionType.flags)
				.build();
		reset();
	}
	
	public void setDetectionType(DetectionType type){
		if(type == mDetectionType)
			return;
		Detector<?> detector = mDetector;
		// The old detector is released only after the new one is installed.
		init(type);
		if(detector != null)
			detector.release();
	}
	
	public void analyze(ByteBuffer data, int width, int height){
		synchronized(mLock){
			// mIsProcessing is false only while the worker waits, so this gate drops a frame
			// rather than overwrite the buffer during detection.
			if(!mIsProcessing && mDetector.isOperational()){
				
				//compatibility check
				if(width != mWidth || height != mHeight || 
						(mBuffer != null && mBuffer.capacity() != data.capacity())){
					mBuffer = null;
				}
				
				//init buffer
				if(mBuffer == null){
					mWidth = width;
					mHeight = height;
					mBuffer = ByteBuffer.allocateDirect(data.capacity());	
				}else{
					//buffer exists
					mBuffer.clear();
					data.rewind();					
				}
				
				//fill buffer
				mBuffer.put(data);
				// Wakes the worker, which resumes once analyze leaves the synchronized block.
				mLock.notifyAll();
			}	
		}		
	}
	
	private class AnalyzerThread extends Thread{
		boolean mShouldRun = true;
		@Override
		public void run() {
			while(mShouldRun){
				synchronized (mLock) {
					try{
						mIsProcessing = false;
						//wait for notify
						mLock.wait();
						// Set while the lock is still held, so analyze sees the worker as busy
						// before detection starts.
						mIsProcessing = true;
					}catch (Exception e) {
						mIsProcessing = false;
						mShouldRun = false;
					}
				}

				// Detection runs outside mLock, so analyze never waits on it; mIsProcessing keeps
				// analyze from touching the buffer meanwhile.
				if(mShouldRun){
					Bitmap bitmap = null;
					try {				
						bitmap = getBitmap(mBuffer, mWidth, mHeight);
						Frame frame = new Frame.Builder().setBitmap(bitmap).build();
						SparseArray<?> detectedResults = mDetector.detect(frame);
										
						// When several codes are found, only the first entry is kept.
						if(detectedResults!= null && detectedResults.size() > 0 && detectedResults.valueAt(0) instanceof Barcode){
							//barcode detected
							Barcode barcode = (Barcode) detectedResults.valueAt(0);
							setLastResult(barcode.displayValue);
							lastFormat = barcode.format;
						}
						
						if(bitmap != null){
							bitmap.recycle();
							bitmap = null;
						}
					} catch (Throwable e) {
						Log.e(TAG, "Exception thrown from receiver.", e);
						if(bitmap != null && !bitmap.isRecycled() ){
							bitmap.recycle();
						}
					}
				}
			}
		}
	}	
	
	private Bitmap getBitmap(Buffer data, int width, int height){
		// Rewinds because put left the position at the end, and copyPixelsFromBuffer reads from
		// the current position.
		data.rewind();
		Bitmap bmp = Bitmap.createBitmap(width, height , Bitmap.Config.ARGB_8888);
		bmp.copyPixelsFromBuffer(data);
		return bmp;
	}
	
	//synchronized
	public synchronized String fetchLastResult(){
		String rval = null;
		if(mLastResult != null){
			rval = mLastResult;
			mLastResult = null;
		}
		return rval;
	}
	
	private synchronized void setLastResult(String lastResult){
		mLastResult = lastResult;
	}
	
	/**
	 * Restarts the worker thread, so this also runs on every detection type change through init.
	 */
	public synchronized void reset(){
		initThread();
		mLastResult = null;
	}
}
