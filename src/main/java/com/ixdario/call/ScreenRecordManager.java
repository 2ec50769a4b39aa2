package com.ixdario.call;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import com.ixdario.input.CaptureConfig;
import com.ixdario.input.DisplayInfo;
import com.ixdario.sdk.agent.AgentImpl;
import com.ixdario.sdk.service.ScreenRecordService;
import com.ixdario.utils.Log;

/**
 * Shares the screen with a friend: asks for the screen-capture permission, calls the friend with
 * video, and once that call is connected records the screen through ScreenRecordService into it.
 */
public class ScreenRecordManager {
    private static final String TAG = "ScreenRecordManager";
    private static final int REQUEST_SCREEN_CAPTURE = 0x5352;
    private static final ScreenRecordManager instance = new ScreenRecordManager();

    private Context context;
    private CaptureConfig captureConfig;
    private String friendId;
    private boolean withAudio;
    private ScreenRecordListener listener;
    private MediaProjection projection;
    private ScreenRecordService service;
    private ServiceConnection connection;
    private int callId = -1;

    public static ScreenRecordManager getInstance() {
        return instance;
    }

    public void init(Context context, AgentImpl agent) {
        this.context = context.getApplicationContext();
    }

    public void setCallback(CaptureConfig config) {
        this.captureConfig = config;
        config.attach(context);
    }

    /**
     * Asks for the screen-capture permission; the share goes on in onActivityResult.
     */
    public int startRecord(Activity activity, String friendId, boolean withAudio, ScreenRecordListener listener) {
        if (callId >= 0 || projection != null) {
            Log.error(TAG, "startRecord: already sharing with call %d", callId);
            return -6;
        }
        this.friendId = friendId;
        this.withAudio = withAudio;
        this.listener = listener;
        MediaProjectionManager manager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        activity.startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
        return 0;
    }

    /**
     * Returns -1 for a result that isn't the screen-capture request, -4 when the user refused, or
     * the result of the call to the friend.
     */
    public int onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_SCREEN_CAPTURE) {
            return -1;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            Log.warn(TAG, "screen capture refused");
            return -4;
        }
        MediaProjectionManager manager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        projection = manager.getMediaProjection(resultCode, data);
        if (projection == null) {
            return -15;
        }
        // When the system ends the capture, the share ends with it.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                if (connection != null) {
                    stopRecord();
                }
            }
        }, new Handler(Looper.getMainLooper()));
        DisplayInfo info = captureConfig.getScreen().getDisplayInfo();
        // channel and media type: bit 1 audio, bit 2 video
        int channel = withAudio ? 3 : 2;
        int result = AgentImpl.sendCallRequest(friendId, channel, channel, info.getWidth(), info.getHeight(), "");
        if (result < 0) {
            Log.error(TAG, "share call to %s failed: %d", friendId, result);
            projection.stop();
            projection = null;
            return result;
        }
        callId = result;
        return 0;
    }

    public int getCallId() {
        return callId;
    }

    /**
     * The share call is connected: recording starts.
     */
    public void onSessionEnded(String toxId) {
        if (projection == null || connection != null) {
            return;
        }
        Log.info(TAG, "share call with %s connected, start recording", toxId);
        final MediaProjection granted = projection;
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = ((ScreenRecordService.LocalBinder) binder).getService();
                service.setDisplayProvider(captureConfig);
                service.setRecordListener(listener);
                service.onMediaProjectionReady(granted);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        Intent intent = new Intent(context, ScreenRecordService.class);
        intent.putExtra("SHOW_FLOAT_WINDOW", true);
        // A system build copies the screen itself; others record through the projection.
        intent.putExtra("IS_ROOT_USER", Process.myUid() == Process.SYSTEM_UID);
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public void setRecordRegion(int width, int height, int bitrate, int fps) {
        if (service != null) {
            service.adjustVideoBandwidth(width, height, bitrate, fps);
        }
    }

    public int stopRecord() {
        if (connection != null) {
            // Unbinding destroys the service, which stops recording and the projection.
            context.unbindService(connection);
            connection = null;
            service = null;
            projection = null;
        }
        if (projection != null) {
            projection.stop();
            projection = null;
        }
        if (callId >= 0 && listener != null) {
            listener.onRecordStop();
        }
        callId = -1;
        return 0;
    }
}
