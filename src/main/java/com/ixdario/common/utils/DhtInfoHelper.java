/*
 * Two helpers. showDhtInfo opens a dialog with the text the agent's dumpDHTInfo returns. init runs
 * prepareWebView, which, in a process with the system uid, builds the WebView provider through
 * reflection and stores it in WebViewFactory's static field before anything else loads it.
 */
package com.ixdario.common.utils;

import android.app.Activity;
import android.os.Process;

import androidx.appcompat.app.AlertDialog;

import com.ixdario.sdk.agent.AgentHolder;
import com.ixdario.utils.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The core's DHT state for the box's debug icon, and WebView set-up for a box build: a process with
 * the system uid may not load WebView's provider the normal way, so it is loaded here first.
 */
public class DhtInfoHelper {

    public static void init() {
        prepareWebView();
    }

    /**
     * Does nothing outside the system uid, or when the provider is loaded already.
     */
    public static void prepareWebView() {
        if (Process.myUid() != Process.SYSTEM_UID) {
            return;
        }
        try {
            Class<?> factoryClass = Class.forName("android.webkit.WebViewFactory");
            Field providerField = factoryClass.getDeclaredField("sProviderInstance");
            providerField.setAccessible(true);
            // A provider that is already set is left alone, so this step works only if it runs
            // before the first WebView load.
            if (providerField.get(null) != null) {
                return;
            }
            Method getProviderClass = factoryClass.getDeclaredMethod("getProviderClass");
            getProviderClass.setAccessible(true);
            Class<?> providerClass = (Class<?>) getProviderClass.invoke(null);
            Class<?> delegateClass = Class.forName("android.webkit.WebViewDelegate");
            Constructor<?> delegateConstructor = delegateClass.getDeclaredConstructor();
            delegateConstructor.setAccessible(true);
            Constructor<?> providerConstructor = providerClass.getConstructor(delegateClass);
            // Builds a WebViewDelegate through its private no-argument constructor, passes it to
            // the provider class's public constructor that takes a delegate, and stores the result
            // in the static field.
            providerField.set(null, providerConstructor.newInstance(delegateConstructor.newInstance()));
        } catch (Exception e) {
            // A platform build without these hidden members throws here; the error is only logged,
            // and WebView is left to load its usual way.
            Log.logException(e);
        }
    }

    public static void showDhtInfo(Activity activity) {
        // Must be called on the UI thread because it shows a dialog; the button only closes it.
        new AlertDialog.Builder(activity)
                .setTitle("DHT")
                .setMessage(AgentHolder.getAgent().dumpDHTInfo())
                .setPositiveButton("确定", null)
                .show();
    }
}
