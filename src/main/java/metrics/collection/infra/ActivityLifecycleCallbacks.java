package metrics.collection.infra;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Forwards activity pause and resume times to EventsClient. All other lifecycle events are
 * ignored.
 */
class ActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
	private EventsClient eventsClient=null;
	private static Logger logger=Logger.getInstance();
	public ActivityLifecycleCallbacks(EventsClient eventsClient){
		// With a null client it only logs here. From then on, every pause and resume also just
		// logs and returns.
		if(eventsClient==null){
			logger.error("com.events.api.Callbacks", "Need to initialize Callbacks with EventsClient instance");    
			return;
		}
		this.eventsClient=eventsClient;
		// Reached only when the client is non-null.
		eventsClient.onCallbacksAttached();
		
	}
	
	@Override
	public void onActivityCreated(Activity arg0, Bundle arg1) {
		
	}

	@Override
	public void onActivityDestroyed(Activity arg0) {
				
	}

	@Override
	public void onActivityPaused(Activity arg0) {
		if(eventsClient==null){
			logger.error("com.events.api.Callbacks", "Need to initialize Callbacks with EventsClient instance");    
			return;
		}
		eventsClient.onPause(getCurrentTime());
	}

	@Override
	public void onActivityResumed(Activity arg0) {
		if(eventsClient==null){
			logger.error("com.events.api.Callbacks", "Need to initialize Callbacks with EventsClient instance");    
			return;
		}
	
		eventsClient.onResume(getCurrentTime());
	}

	@Override
	public void onActivitySaveInstanceState(Activity arg0, Bundle arg1) {
		
	}

	@Override
	public void onActivityStarted(Activity arg0) {
		
	}

	@Override
	public void onActivityStopped(Activity arg0) {
			
	}

	
	/**
	 * Wall-clock milliseconds. Protected, so a subclass can supply a different clock.
	 */
	protected long getCurrentTime(){
		return System.currentTimeMillis();
	}
}
