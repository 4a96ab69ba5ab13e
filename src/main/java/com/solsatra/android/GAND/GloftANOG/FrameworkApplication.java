/*
 * Application subclass that keeps a process-wide Context in a static field and installs MultiDex
 * when the base context is attached. onCreate fills the field. getContext() throws if the field is
 * still empty, while getContext(Activity) fills it from the activity's application context when
 * needed.
 */
package com.solsatra.android.GAND.GloftANOG;

import android.app.Activity;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.buongiorno.wrapper.MainApplication;

public class FrameworkApplication extends MainApplication
{
    /**
     * Unchecked, so callers of getContext need not declare it.
     */
    static class FrameworkContextException
            extends RuntimeException
    {
        public FrameworkContextException() {}

        public FrameworkContextException(String s)
        {
            super(s);
        }
    }

    private static Context appContext;

    public static Context getContext()
    {
        if (appContext == null) {
            throw new FrameworkContextException("getContext() FrameworkApplication.context == null");
        }
        return appContext;
    }

    public static Context getContext(Activity activity)
    {
        // The activity is consulted only when onCreate has not yet set the field; after that, the
        // first value is kept.
        if (appContext == null)
        {
            appContext = activity.getApplicationContext();
            if (appContext == null) {
                throw new FrameworkContextException("getContext(Activity) FrameworkApplication.context == null");
            }
        }
        return appContext;
    }

    protected void attachBaseContext(Context context)
    {
        super.attachBaseContext(context);
        // This runs after super.attachBaseContext, because MultiDex needs the base context to be
        // attached.
        MultiDex.install(this);
    }

    public void onCreate()
    {
        super.onCreate();
        appContext = getApplicationContext();
    }
}
