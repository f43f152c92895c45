/*
 * Base for plugins that act on an action set ID from an ActivityHost and report through a
 * callback; PlugType maps integer codes to plug kinds.
 */
package com.brilanex.app_sdk.data.plugins;

import com.brilanex.app_sdk.activities.ActivityHost;
import com.brilanex.app_sdk.data.ResultCallback;

public abstract class Plugin
{
    protected final String TAG = getClass().getName();

    public static enum PlugType{
        Unknown,
        InteractiveAd,
        Unknown2,
        Unknown3,
        Voucher;

        /**
         * Out-of-range codes fall back to Unknown, e.g. get(4) gives Voucher while get(5) or
         * get(-1) gives Unknown.
         */
        public static PlugType get(int i){
            PlugType[] values = PlugType.values();
            if(i < 0 || i >= values.length)
            {
                return Unknown;
            }
            else
                return values[i];
        }
    }


    // Abstract Methods
    public abstract void handle(ActivityHost activityHost, String actionSetId, ResultCallback<Void> callback);
}
