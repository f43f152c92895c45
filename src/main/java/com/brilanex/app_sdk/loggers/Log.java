/*
 * Wraps android.util.Log behind one static threshold: a message is written only when
 * currentLevel's ordinal is at or below the ordinal of the message's level.
 */
package com.brilanex.app_sdk.loggers;

/**
 * Logging class, control logs per environment.
 */
public class Log {

    /**
     * The declaration order matters, since the methods compare ordinals and lower entries let more
     * through. Disabled is last, so at the default level nothing is written; Assert blocks every
     * method here too, as none of them logs at Assert.
     */
    public static enum Level
    {
        Verbose,
        Debug,
        Info,
        Warn,
        Error,
        Assert,
        Disabled
    }

    // Environment logging control code
    public static Level currentLevel = Level.Disabled;

    public static void debug(String tag, String msg)
    {
        // E.g. at Info, debug is dropped (Info ordinal 2 > Debug ordinal 1) while error still
        // prints.
        if(currentLevel.ordinal() <= Level.Debug.ordinal())
            android.util.Log.d(tag, msg);
    }
    public static void info(String tag, String msg)
    {
        if(currentLevel.ordinal() <= Level.Info.ordinal())
            android.util.Log.i(tag, msg);
    }

    public static void warn(String tag, String msg)
    {
        if(currentLevel.ordinal() <= Level.Warn.ordinal())
            android.util.Log.w(tag, msg);
    }

    public static void error(String tag, String msg)
    {
        if(currentLevel.ordinal() <= Level.Error.ordinal())
            android.util.Log.e(tag, msg);
    }

    public static void debug(String tag, String msg, Throwable throwable)
    {
        if(currentLevel.ordinal() <= Level.Debug.ordinal())
            android.util.Log.d(tag, msg, throwable);
    }

    public static void warn(String tag, String msg, Throwable throwable)
    {
        if(currentLevel.ordinal() <= Level.Warn.ordinal())
            android.util.Log.w(tag, msg, throwable);
    }

    public static void error(String tag, String msg, Throwable throwable)
    {
        if(currentLevel.ordinal() <= Level.Error.ordinal())
            android.util.Log.e(tag, msg, throwable);
    }
}
