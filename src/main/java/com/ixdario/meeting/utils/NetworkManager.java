/*
 * A single process-wide broadcast receiver that tracks the active network type and whether the
 * internet can be reached, and reports changes to registered listeners. init must run first: it
 * creates the listener list, fetches the system services and registers for connectivity
 * broadcasts, plus Wi-Fi state, Wi-Fi network and signal broadcasts when the isBox resource is
 * true. onReceive updates networkType and wifiConnected and emits events 16 to 19. On each network
 * type change it starts a fresh "Network-Auth" thread, or only stops the old one when the network
 * is lost. That thread runs detectNetwork, one HTTP probe followed by a ping loop that reports
 * reachability changes.
 */
package com.ixdario.meeting.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import com.ixdario.common.utils.AppConfig;
import com.ixdario.meeting.R;
import com.ixdario.meeting.settings.Settings;
import com.ixdario.sdk.notify.NotificationSounds;
import com.ixdario.utils.CommonUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class NetworkManager extends BroadcastReceiver {
    /**
     * Created eagerly, but the fields stay null until init runs, so addListener before init throws
     * NullPointerException.
     */
    private static final NetworkManager instance = new NetworkManager();

    private boolean isBox = false;
    private ConnectivityManager connectivityManager;
    private WifiManager wifiManager;
    private boolean wifiEnabled;
    private int wifiState = WifiManager.WIFI_STATE_UNKNOWN;
    private boolean wifiConnected = false;

    /**
     * -2 means not yet computed. Since -2 is not -1, isNetworkConnected returns true before the
     * first update, and the first CONNECTIVITY_ACTION always counts as a change.
     */
    private int networkType = -2;
    private Context context;
    private List<NetworkListener> listeners;

    /**
     * onEvent gets the event codes from onReceive, and obj is null in every call here.
     * onDetectResult gets the probe's HTTP code and redirect, then 200 or 300 with an empty string
     * from the ping loop.
     */
    public interface NetworkListener {
        void onEvent(int what, int arg, Object obj);
        void onDetectResult(int code, String redirectUrl);
    }

    public static NetworkManager getInstance() {
        return instance;
    }

    /**
     * The thread now running detectNetwork. Its loop compares itself to this field to notice that
     * it has been replaced.
     */
    private volatile Thread authThread;

    public void init(Context context) {
        this.context = context;
        isBox = this.context.getResources().getBoolean(R.bool.isBox);

        listeners = new ArrayList<>();
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Wi-Fi broadcasts are only subscribed on box builds, so events 17 to 19 never fire
        // elsewhere.
        if (isBox) {
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        }
        this.context.registerReceiver(this, filter);
    }

    public void addListener(NetworkListener listener) {
        // Duplicates, judged by equals, are ignored, so a listener is never called twice per
        // event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(NetworkListener listener) {
        listeners.remove(listener);
    }

    /**
     * Uses the older NetworkInfo API. An active network that is connected but is neither Wi-Fi nor
     * mobile, such as ethernet, leaves networkType at its previous value.
     */
    public void updateNetworkState()
    {
        wifiConnected = false;

        NetworkInfo active = connectivityManager.getActiveNetworkInfo();
        if (active == null || !active.isAvailable()) {
            networkType = -1;
        } else {
            if (active.getType() == ConnectivityManager.TYPE_WIFI && active.isConnected()) {
                wifiConnected = true;
                networkType = 1;
            } else if (active.getType() == ConnectivityManager.TYPE_MOBILE && active.isConnected()) {
                networkType = 2;
            }
        }
    }

    // 0:	ethernet
    // 1:	wifi
    // 2:	mobile
    // -1:	disconnected
    public int getNetworkType() {
        return networkType;
    }

    /**
     * Written by the detect thread and read by callers on other threads.
     */
    private boolean internetAvailable = false;
    public boolean isInternetAvailable() {
        return isNetworkConnected() && internetAvailable;
    }

    public boolean isNetworkConnected() {
        return networkType != -1;
    }

    private void notifyListeners(int event, int arg1, Object arg2)
    {
        for (NetworkListener listener: listeners) {
            listener.onEvent(event, arg1, arg2);
        }
    }

    /**
     * Set by stopDetectThread and reset to false by onReceive before each new thread starts.
     */
    private boolean stopped = false;
    private static native int pingOnce(String url);

    /**
     * Runs only on the "Network-Auth" thread started in onReceive.
     */
    private void detectNetwork() {
        Log.v("NetworkManager", "detectNetwork: enter thread");
        int responseCode = -1;
        String redirectUrl = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(AppConfig.getInstance().getProbeUrl()).openConnection();
            // Redirects are not followed, so a redirect reply and its Location header reach this
            // code.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(10*1000);
            conn.setReadTimeout(10*1000);
            conn.setUseCaches(false);
            conn.setRequestProperty("Upgrade-Insecure-Requests", String.valueOf(1));
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 7.1.2; Example-3399J Build/NHG47K; wv)");
            conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
            conn.setRequestProperty("Accept-Language", "zh-CN,en-US;q=0.8");
            conn.connect();
            responseCode = conn.getResponseCode();
            // Only a 302 reads Location; other 3xx codes leave redirectUrl null.
            if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                redirectUrl = conn.getHeaderField("Location");
            }
            // For example, 200 gives true, 302 with a Location gives false, 302 without one gives
            // true, and 301 or 500 give true.
            internetAvailable = responseCode / 100 != 3 || TextUtils.isEmpty(redirectUrl);
        } catch (IOException e) {
            com.ixdario.utils.Log.logException(e);
            internetAvailable = false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // The probe result is reported once per thread, whatever its outcome.
        for (NetworkListener listener: listeners) {
            listener.onDetectResult(responseCode, redirectUrl);
        }

        // Failed pings 1 and 2 in a row retry after 5 s. Failure 3 confirms an outage. A success is
        // accepted at once and re-checked every 10 s.
        int errorCount = 0;
        // A thread that a newer one replaced ends too.
        while (!stopped && networkType != -1 && authThread == Thread.currentThread()) {
            // A return value of 0 from the native ping counts as reachable.
            boolean available = (0 == pingOnce(AppConfig.getInstance().getPingAddress()));
            // a failure is only reported after more than two failed pings
            boolean confirmed = available;
            long timeout = 10*1000;
            if (!available) {
                errorCount++;
                if (errorCount > 2) {
                    confirmed = true;
                } else {
                    timeout = 5*1000;
                }
            }
            if (available) {
                // Only consecutive failures count towards an outage.
                errorCount = 0;
            }
            // Listeners are told only when the state flips. Example: state true, then three failed
            // pings, reports 300 on the third. State false after the probe, then one good ping,
            // reports 200 at once.
            if (available != internetAvailable && confirmed) {
                internetAvailable = available;
                for (NetworkListener listener: listeners) {
                    listener.onDetectResult(internetAvailable? HttpURLConnection.HTTP_OK: 300, "");
                }
                // After a confirmed outage, later failures do not report again, because available
                // then equals internetAvailable.
                errorCount = 0;
            }
            CommonUtils.sleepQuietly(timeout);
        }
        com.ixdario.utils.Log.warn("NetworkManager", "detectNetwork thread exit!");
    }

    /**
     * The old thread is not joined. It may finish its current probe or ping and call listeners
     * once more before noticing it is no longer current.
     */
    private void stopDetectThread() {
        Thread thread = authThread;
        if (thread != null) {
            try {
                stopped = true;
                thread.interrupt();
                authThread = null;
            } catch (Exception e) {
                com.ixdario.utils.Log.logException(e);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String strAction = intent.getAction();
        // Intents without an action are ignored.
        if (TextUtils.isEmpty(strAction)) {
            return;
        }

        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(strAction)) {
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            com.ixdario.utils.Log.debug("NetworkManager", "Wifi state changed:%d isWifi = " + wifiConnected, state);
            // Event 17 fires only while on Wi-Fi and when the state really changed, but wifiState
            // is recorded every time.
            if (wifiConnected && wifiState != state) {
                notifyListeners(17, state, null);
            }
            wifiState = state;
            wifiEnabled = (WifiManager.WIFI_STATE_ENABLED == wifiState);
        } else if (WifiManager.RSSI_CHANGED_ACTION.equals(strAction)) {
            if (wifiConnected && wifiState == WifiManager.WIFI_STATE_ENABLED) {
                WifiInfo conn = wifiManager.getConnectionInfo();
                // With 5 levels the result is 0 to 4, and it is raised to at least 1; for example
                // 0 becomes 1 and 3 stays 3.
                int level = WifiManager.calculateSignalLevel(conn.getRssi(), 5);
                notifyListeners(18, level > 1 ? level : 1, null);
            }
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(strAction)) {
            // Stays -1 when there is no active network or it has none of the three transports.
            int newNetworkType = -1;
            Network network = connectivityManager.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities networkInfo = connectivityManager.getNetworkCapabilities(network);
                // Ethernet is checked first, so a network that also reports Wi-Fi counts as
                // ethernet.
                if (networkInfo != null && networkInfo.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    newNetworkType = 0;
                } else if (networkInfo != null && networkInfo.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    newNetworkType = 1;
                } else if (networkInfo != null && networkInfo.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    newNetworkType = 2;
                }
            }

            // Repeated broadcasts for the same type return here, so the detect thread is not
            // restarted.
            if (networkType == newNetworkType) {
                return;
            }
            networkType = newNetworkType;
            wifiConnected = (networkType == 1);
            com.ixdario.utils.Log.debug("NetworkManager", "CONNECTIVITY_ACTION: networkType = %d", networkType);
            notifyListeners(16, networkType, null);
            if (networkType != -1) {
                stopDetectThread();
                // stopDetectThread has just set stopped to true, so without this reset the new
                // thread's loop would end at once. The old thread still exits through the
                // authThread check.
                stopped = false;
                authThread = new Thread(this::detectNetwork, "Network-Auth");
                authThread.start();
            } else {
                stopDetectThread();
            }

            // Box builds also play a sound and toggle Settings on every connect or disconnect.
            if (isBox) {
                NotificationSounds.getInstance().playNetworkConnect(networkType != -1);
                Settings.getInstance().setEnabled(networkType != -1);
            }
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(strAction)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // Only connected states count. wifiConnected follows the reported type and event 19
            // fires with arg 0.
            if (networkInfo != null && networkInfo.isConnected()) {
                Log.v("NetworkManager", "onReceive: NETWORK_STATE_CHANGED_ACTION " + networkInfo.getType());
                wifiConnected = (networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
                notifyListeners(19, 0, null);
            }
        }
    }

}
