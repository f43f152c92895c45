/*
 * Plays and records audio through one shared instance that holds at most one MediaPlayer and one
 * MediaRecorder. Playback setup and teardown are posted to the handler from GlobalData, so a
 * stopPlaying followed by a startPlaying runs the teardown first, in posting order. Pause and the
 * state queries act on the player directly. A PlayerListener receives the player's completion,
 * error and buffering callbacks, and its prepared callback only after playback has started.
 * Recording runs synchronously on the caller's thread, and releaseResources frees both objects.
 */
package com.brilanex.app_sdk.utils;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaRecorder;
import android.os.Handler;

import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.loggers.Log;

import java.io.IOException;

public class AudioController {

	private static final String TAG = "AudioController";

	private String mCurrentPlayingFile;
	
	
	/**
	 * Combines the four MediaPlayer callbacks so that setupPlayerListener can install one object
	 * for all of them.
	 */
	public interface PlayerListener 
		extends OnCompletionListener, OnErrorListener, OnPreparedListener, OnBufferingUpdateListener{
		
	}
	
	private static AudioController mInstance = null;
	private PlayerListener mListener;
	
	/**
	 * Created lazily on the first call; nothing locks this creation.
	 */
	public static AudioController getInstance(){
		if( mInstance == null ){
			mInstance = new AudioController();
		}
		return mInstance;
	}
	
	private AudioController(){}

	private MediaRecorder mRecorder = null;
	private MediaPlayer mPlayer = null;
	

	public void startPlaying(final String fileName, final PlayerListener listener){
		// The same file with a live player resumes instead of rebuilding, so a paused track
		// continues from its position; any other file, or a null name, tears the current player
		// down first.
		if(mPlayer != null && 
				fileName != null && fileName.equals(mCurrentPlayingFile)){
			if(!isPlaying())
				mPlayer.start();
			return;
		}else {
			stopPlaying();
		}
		
		Handler handler = GlobalData.getInstance().getHandler();
		// Posted after the teardown queued by stopPlaying, so on this handler the old player is
		// released before the new one is created.
		handler.post(new Runnable() {			
			@Override
			public void run() {		
				mPlayer = new MediaPlayer();
				try {					
					setupPlayerListener(listener);
					mPlayer.setDataSource(fileName);
					mCurrentPlayingFile = fileName;
					// Installed after setupPlayerListener, so the caller's onPrepared runs only
					// through this wrapper, after start.
					mPlayer.setOnPreparedListener(new OnPreparedListener(){
						@Override
						public void onPrepared(MediaPlayer mp) {
							mPlayer.start();
							if(mListener != null){
								mListener.onPrepared(mp);
							}
						}
					});
					mPlayer.prepareAsync();
				} catch (IOException e) {
					if(listener != null){
						// Reports the failure with -1 as both the what and extra codes.
						listener.onError(mPlayer, -1, -1);
					}
					Log.error(TAG, "prepare() failed", e);
				}			
			}
		});
		
	}
	
	public void pause(){
		if(isPlaying()){
			try{
				mPlayer.pause();
			}catch(Exception e){
				Log.error(TAG, "Pause failed", e);
			}
		}
	}
	
	public void stopPlaying(){
		Handler handler = GlobalData.getInstance().getHandler();
		handler.post(new Runnable() {			
			@Override
			public void run() {
				destroyCurrentPlayer();
			}
		});
		
	}
	
	/**
	 * When nothing is playing, startPlaying either resumes the same paused file or restarts with
	 * the new one.
	 */
	public void togglePlayPause(String fileName, final PlayerListener listener){
		if(isPlaying()){
			pause();
		}else {
			startPlaying(fileName, listener);
		}
	}
	
	public boolean isPlaying(){
		boolean rval = false;
		try{
			// MediaPlayer.isPlaying can throw on a player in an invalid state; such errors are
			// logged and reported as not playing.
			rval = mPlayer != null && mPlayer.isPlaying();
		}catch(Exception e){
			Log.error(TAG, "isPlaying error", e);
		}
		return rval;
	}
	
	private void destroyCurrentPlayer(){
		if(mPlayer == null) return;
		try{
			mPlayer.stop();
			mPlayer.reset();
			// Cleared only when stop and reset both succeed; release and nulling happen either
			// way.
			mCurrentPlayingFile = null;
		}catch(Exception e){
			Log.error(TAG, "destroyCurrentPlayer error", e);
		}
		mPlayer.release();
		mPlayer = null;
	}
	
	/**
	 * Names ending in .amr are recorded as AMR_NB; any other name as AAC in MPEG_4. A
	 * recording in progress is stopped first. A prepare failure is logged, releases the recorder
	 * and returns false.
	 */
	public boolean startRecording(String fileName){
		stopRecording();
		int outputType = MediaRecorder.OutputFormat.MPEG_4;
		int encoderType = MediaRecorder.AudioEncoder.AAC;
		if(fileName.endsWith(".amr")){
			outputType = MediaRecorder.OutputFormat.AMR_NB;
			encoderType = MediaRecorder.AudioEncoder.AMR_NB;
		}
		
		mRecorder = new MediaRecorder();
		// MediaRecorder needs the source before the output format and the format before the
		// encoder, so this order must stay.
		mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		mRecorder.setOutputFormat(outputType);
		mRecorder.setOutputFile(fileName);
		mRecorder.setAudioEncoder(encoderType);
		try{
			mRecorder.prepare();
			mRecorder.start();
		} catch (IOException e) {
			Log.error(TAG, "prepare() failed", e);
			// Releases the half-configured recorder so the next startRecording begins from
			// nothing.
			stopRecording();
			return false;
		} 
		return true;
	}
	
	public void stopRecording(){
		if(mRecorder != null){
			try{
				mRecorder.stop();
				mRecorder.reset();
			}catch(Exception e){
				e.printStackTrace();
			}
			mRecorder.release();
			mRecorder = null;
		}
	}

    public void releaseResources() {
        // Both release even when stop throws, as for a recorder or player that never started.
        stopRecording();
        destroyCurrentPlayer();
    }

	/**
	 * Does nothing while mPlayer is null, so it must run after the player is created.
	 */
	private void setupPlayerListener(PlayerListener listener){
		if(mPlayer != null){
			mListener = listener;
			mPlayer.setOnBufferingUpdateListener(listener);
			mPlayer.setOnCompletionListener(listener);
			mPlayer.setOnErrorListener(listener);
		}
	}

    /**
     * Position in milliseconds; returns 0 when paused as well as when there is no player.
     */
    public synchronized double getPlayerPosition (){
        if (mPlayer != null && mPlayer.isPlaying()) {
            return mPlayer.getCurrentPosition();
        } else {
            return 0;
        }
    }
}
