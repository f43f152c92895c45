/*
 * Application-wide activity lifecycle listener that forwards pause and resume moments to an
 * EventsClient as millisecond timestamps. The constructor tells the client it is attached, and the
 * remaining lifecycle hooks do nothing.
 */
package metrics.collection.infra;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

class ActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
	private EventsClient eventsClient=null;
	private static Logger logger=Logger.getInstance();
	public ActivityLifecycleCallbacks(EventsClient eventsClient){
		// With a null client the error is logged and the field stays null, so every later pause or
		// resume only logs and returns.
		if(eventsClient==null){
			logger.error("com.events.api.Callbacks", "Need to initialize Callbacks with EventsClient instance");    
			return;
		}
		this.eventsClient=eventsClient;
		eventsClient.onCallbacksAttached();
		
	}
	
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
				
	}

	@Override
	public void onActivityPaused(Activity activity) {
		if(eventsClient==null){
			logger.error("com.events.api.Callbacks", "Need to initialize Callbacks with EventsClient instance");    
			return;
		}
		eventsClient.onPause(getCurrentTime());
	}

	@Override
	public void onActivityResumed(Activity activity) {
		if(eventsClient==null){
			logger.error("com.events.api.Callbacks", "Need to initialize Callbacks with EventsClient instance");    
			return;
		}
	
		eventsClient.onResume(getCurrentTime());
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		
	}

	@Override
	public void onActivityStarted(Activity activity) {
		
	}

	@Override
	public void onActivityStopped(Activity activity) {
			
	}

	
	/**
	 * Wall-clock time in milliseconds since the epoch; protected so a subclass can supply another
	 * clock.
	 */
	protected long getCurrentTime(){
		return System.currentTimeMillis();
	}
}
