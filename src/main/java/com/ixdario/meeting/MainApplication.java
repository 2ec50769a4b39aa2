/*
 * Sets up app-wide services at process start and reacts as the app moves between foreground and
 * background. attachBaseContext runs first: it detects the device vendor and installs the crash
 * handler with a writable directory. onCreate then stores the singleton, initialises configuration
 * and notification channels, and registers a lifecycle listener. That listener tells the agent
 * whether the app is in the background, and it runs a keep-alive service only while CallManager
 * reports a connected call. showToastSafely lets any thread show a toast through a main-thread
 * handler.
 */
package com.ixdario.meeting;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ixdario.common.notification.NotificationChannels;
import com.ixdario.common.service.KeepAppAliveService;
import com.ixdario.common.utils.ActivityLifecycleHelper;
import com.ixdario.common.utils.AppConfig;
import com.ixdario.common.utils.Device;
import com.ixdario.meeting.calls.CallManager;
import com.ixdario.sdk.agent.AgentHolder;
import com.ixdario.utils.Log;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MainApplication extends Application
{
    private static MainApplication instance;

    /**
     * An Application's fields are initialised on the main thread, so this handler binds to the
     * main looper and its posts run there.
     */
    private final Handler mainHandler = new Handler();
    private Intent keepAliveIntent;
    private boolean keepAliveRunning;

    public static MainApplication getInstance()
    {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);

        // Runs in attachBaseContext, ahead of onCreate, so vendor detection and the crash handler
        // are in place before any other startup code runs.
        Device.getInstance().detectVendor(this);
        // External files storage can be unavailable and return null, so internal files storage is
        // the fallback.
        File crashPath = getExternalFilesDir(null);
        if (crashPath == null)
        {
            crashPath = getFilesDir();
        }

        // The crash folder goes under the parent of the chosen files directory, beside it rather
        // than inside it.
        File dir = new File(crashPath.getParent(), "crash");
        if (!dir.exists())
        {
            if (!dir.mkdirs())
            {
                dir = crashPath;
            }
        }

        CrashHandler.getInstance().init(this, dir.getAbsolutePath());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;

        AppConfig.getInstance().init(getApplicationContext());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannels.createNotificationChannels(getApplicationContext());
        }

        ActivityLifecycleHelper.registerLifecycle(this, new ActivityLifecycleHelper.LifecycleListener()
        {
            @Override
            public void onForeground()
            {
                stopKeepAlive();
                if (AgentHolder.getAgent().runOnBackground(false) == 0)
                {
                    Log.debug("MainApplication", "appTurnIntoForeground");
                }
            }

            @Override
            public void onBackground()
            {
                if (AgentHolder.getAgent().runOnBackground(true) == 0)
                {
                    Log.debug("MainApplication", "appTurnIntoBackGround");
                }

                // A background move with no connected call leaves the keep-alive service off.
                if (CallManager.getInstance().hasConnectedCall())
                {
                    startKeepAlive();
                }
            }

            @Override
            public void onAllActivitiesDestroyed()
            {
                stopKeepAlive();
            }
        });

        if (Build.VERSION.SDK_INT >= 28)
        {
            hideHiddenApiWarnings();
        }

        Log.debug("MainApplication", "manufacturer:%s brand:%s, model:%s",
          Build.MANUFACTURER, Build.BRAND, Build.MODEL);

        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null)
        {
            ConfigurationInfo ci = am.getDeviceConfigurationInfo();
            // reqGlEsVersion holds the major version in its upper 16 bits and the minor version in
            // its lower 16, so 0x30002 is logged as 3.2.
            Log.debug("MainApplication", "OpenGL ES version: %d.%d",
              ci.reqGlEsVersion >> 16, ci.reqGlEsVersion & 0xFFFF);
        }
    }

    public void showToastSafely(final String text)
    {
        // Toasts must be shown on the main thread, so calls from other threads are posted to
        // mainHandler and run later rather than at once.
        if (Looper.myLooper() != Looper.getMainLooper())
        {
            mainHandler.post(() -> showToast(text));
        }
        else
        {
            showToast(text);
        }
    }

    private void showToast(final String text)
    {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    private void hideHiddenApiWarnings()
    {
        try
        {
            Constructor<?> packageConstructor = Class.forName("android.content.pm.PackageParser$Package")
              .getDeclaredConstructor(String.class);
            packageConstructor.setAccessible(true);
        }
        catch (Exception exception)
        {
            Log.logException(exception);
        }

        // Marks the current ActivityThread as having already shown its hidden API warning, so that
        // warning is not shown; any reflection failure here is ignored without logging.
        try
        {
            Class<?> cls = Class.forName("android.app.ActivityThread");
            Method method = cls.getDeclaredMethod("currentActivityThread");
            method.setAccessible(true);
            Object instance = method.invoke(null);

            Field field = cls.getDeclaredField("mHiddenApiWarningShown");
            field.setAccessible(true);
            field.setBoolean(instance, true);
        }
        catch (Exception ignored)
        {
        }
    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();
    }

    private void startKeepAlive()
    {
        if (keepAliveIntent == null)
        {
            keepAliveIntent = new Intent(this, KeepAppAliveService.class);
        }

        startService(keepAliveIntent);
        keepAliveRunning = true;
    }

    private void stopKeepAlive()
    {
        // Does nothing unless startKeepAlive has run since the last stop, so stopService only ever
        // gets the intent that started the service.
        if (keepAliveRunning)
        {
            stopService(keepAliveIntent);
            keepAliveIntent = null;
            keepAliveRunning = false;
        }
    }
}
