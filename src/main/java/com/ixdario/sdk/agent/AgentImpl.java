/*
 * Implements the SDK agent as a thin Java layer over native libraries that are loaded when the
 * class loads. init stores the config, binds MessageService and MediaCodecService, and starts
 * native setup on a background thread. It then prepares screen recording, the controller link and
 * notification sounds, and reports native readiness later through the listener. Camera and surface
 * calls are forwarded to MediaCodecService once its binder connects; until then they return a
 * fallback code or do nothing. On host devices, localViewActive decides whether the camera preview
 * runs or a DrawingThread paints a no-signal bitmap instead, and deInit undoes setup, unbinding
 * both services.
 */
package com.ixdario.sdk.agent;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixdario.call.ScreenRecordListener;
import com.ixdario.call.ScreenRecordManager;
import com.ixdario.camera.CameraManager2;
import com.ixdario.controller.ControllerManager;
import com.ixdario.controller.MiniController;
import com.ixdario.display.DrawingThread;
import com.ixdario.input.CaptureConfig;
import com.ixdario.media.BaseCodec;
import com.ixdario.sdk.R;
import com.ixdario.sdk.notify.NotificationSounds;
import com.ixdario.sdk.notify.SoundResources;
import com.ixdario.sdk.service.MediaCodecService;
import com.ixdario.sdk.service.MessageService;
import com.ixdario.utils.CommonUtils;
import com.ixdario.utils.Log;
import com.ixdario.utils.NumberUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * SDK代理实现
 */
public class AgentImpl implements IAgent {

    /**
     * Set by init and used afterwards for services, resources, audio and unbinding, so any method
     * that reaches it before init sees null.
     */
    private Context context;
    private AgentConfig config;
    private CaptureConfig captureConfig;
    /**
     * Copied from config.isDevice. When true the agent acts as a host: it gets the controller,
     * native audio properties and the HDMI-in and no-signal handling, and vibration is turned off.
     */
    private boolean isDeviceTypeHost;
    /**
     * Set at the end of init, before native setup has finished; nativeInitialized tracks native
     * readiness separately.
     */
    private boolean initialized;
    /**
     * Created only on host devices by initController and stays null otherwise; setAgentListener
     * and deInit test it for null.
     */
    private MiniController sdkController;
    /**
     * Holds the proxy built by AgentProxyFactory, not the caller's object, so the message service
     * and the controller receive the same wrapped listener.
     */
    private SDKListener agentListener;

    /**
     * Maps each notification sound slot to a raw resource and is handed to NotificationSounds
     * during init.
     */
    private final SoundResources ringtoneResources = new SoundResources() {
        @Override
        public int incomingRingRes() {
            return R.raw.incoming_chat;
        }

        @Override
        public int chatRingRes() {
            return R.raw.incoming_ring;
        }

        @Override
        public int defaultRingRes() {
            return R.raw.ringback_new;
        }

        @Override
        public int systemRingRes() {
            return R.raw.busy_ring;
        }

        @Override
        public int connectRes() {
            return R.raw.network_connect;
        }

        @Override
        public int disconnectRes() {
            return R.raw.network_disconnect;
        }
    };

    /**
     * Passed to release, setAlias, getAlias and getToxID; this class never assigns it after its
     * initial 0.
     */
    private long callHandle = 0;
    /**
     * Paints noSignalBitmap onto a preview surface while the local view is inactive.
     * renderNoSignal creates it lazily and releaseNoSignal tears it down.
     */
    private DrawingThread drawingThread;
    private Bitmap noSignalBitmap;

    //Binder服务相关
    private ServiceConnection messageConnection, mediaCodecConnection;
    private MessageService messageService;
    private MediaCodecService mediaCodecService;
    /**
     * cameraInitialized makes initCamera run once, and nativeInitialized is written from the
     * native init thread. localViewActive starts true, so the preview runs until
     * setLocalPreviewActive(false).
     */
    private boolean cameraInitialized = false, nativeInitialized = false, localViewActive = true;

    /**
     * initSdk treats a returned 0 as success and any other value as an error code; the value is
     * not stored as callHandle.
     */
    private native long initNative(boolean nativeMode, String pkgName, String workDir, String cacheDir, boolean logDebug, boolean deviceTypeHost, boolean logEnable);

    private native void release(long callHandle);

    public native static boolean startNetworkCamera(boolean hdmi, int width, int height, int fps, int rotation, Surface surface);

    public native static void stopNetworkCamera(boolean hdmi);

    public native static void resumeHDMI();

    public native static void checkHDMIinExists(boolean isExists);

    public native static void yuvToBuffer(ByteBuffer y, ByteBuffer u, ByteBuffer v, int y_stride, int u_stride, int v_stride, int width, int height, int u_height, int v_height, int ku, ByteBuffer byteBuffer, int stride, int access_type);

    public native static void putVideoFrame(byte[] data, int width, int height);

    public native static int startVideoEncoder(int bitrate, int width, int height, int fps, int offset);

    public native static void stopVideoEncoder();

    public native static int shareVideoCapture(int callId, int width, int height);

    public native static void stopShareVideo();

    public native static void setHEVCEnable(boolean enableHEVC, boolean useShortTerm);

    private native static void printVersion();

    public native static int getCallCount();

    public native static void sendVideoFrame(byte[] data, int width, int height, long timestamp, boolean keyFrame, int rotation, int bitrate, int limit);

    public native static void sendHDMIVideoFrame(byte[] data, int width, int height, long timestamp, boolean keyFrame, int rotation, int bitrate, int limit);

    public native static void setAudioProperty(int sampleRate, int bufferSize);

    static {
        // Runs once, when the class is initialized, so these libraries are loaded before any
        // native method below can be called.
        CommonUtils.loadNativeLibrary("platform");
        CommonUtils.loadNativeLibrary("yuv");
        CommonUtils.loadNativeLibrary("webrtc_vad");
        CommonUtils.loadNativeLibrary("resampler");
        CommonUtils.loadNativeLibrary("netcamera");
        CommonUtils.loadNativeLibrary("UpgradeClient");
        CommonUtils.loadNativeLibrary("meeting");
    }

    @Override
    public int init(@NonNull final Context context, @NonNull final AgentConfig config) {
        // Context and config are stored before the repeat check, so a second call still replaces
        // them even though it returns early.
        this.context = context;
        this.isDeviceTypeHost = config.isDevice;
        this.config = config;

        // Once native setup has succeeded, init returns 0 without binding services or starting
        // native init again.
        if (nativeInitialized) {
            Log.error("AgentImpl", "Agent has already init");
            return 0;
        }

        initLog(context, config.workDir);

        // HEVC encoding is enabled only on hosts, while supportedHEVC also counts a non-host that
        // BaseCodec reports as HEVC-capable. For example, enableHEVC=true on such a phone gives
        // enableHEVC=false and supportedHEVC=true.
        final boolean enableHEVC = config.enableHEVC && isDeviceTypeHost;
        final boolean supportedHEVC = config.enableHEVC && (isDeviceTypeHost || BaseCodec.isCodecSupported(MediaFormat.MIMETYPE_VIDEO_HEVC, false));

        // Binding is asynchronous: the service fields stay null until onServiceConnected runs, so
        // calls made right after init may take their fallback paths.
        bindServices(enableHEVC);

        // Native setup runs on its own thread, and init returns before it finishes. initSdk calls
        // the listener without a null check, so setAgentListener must run before init.
        new Thread(() -> initSdk(config, enableHEVC, supportedHEVC), "thr-native").start();

        // The same CaptureConfig goes to ScreenRecordManager as its callback and, on hosts, to
        // ControllerManager inside initController, so it must exist before initController runs.
        captureConfig = new CaptureConfig(null, 1080);
        ScreenRecordManager.getInstance().init(this.context, this);
        ScreenRecordManager.getInstance().setCallback(captureConfig);

        initController();
        NotificationSounds.getInstance().setup(context, ringtoneResources);
        // Vibration is enabled only on non-host devices, and then only where the config asks for
        // it.
        NotificationSounds.getInstance().setChatVibrate(!isDeviceTypeHost && config.chatVibrate);
        NotificationSounds.getInstance().setIncomingVibrate(!isDeviceTypeHost && config.incomingVibrate);

        initialized = true;
        return 0;
    }

    private void initSdk(AgentConfig config, boolean enableHEVC, boolean supportedHEVC) {
        copyMaintenanceFile("maintenance.properties");//将维护模式的配置文件放到该指定目录
        String packageName = context.getPackageName();
        File cacheDir = this.context.getExternalCacheDir();
        // dataDir is the parent of the external cache dir, or an empty string when external
        // storage is unavailable and getExternalCacheDir returns null.
        String dataDir = cacheDir != null ? cacheDir.getParent() : "";

        // 初始化失败时最多重试10次
        int retry = 0;
        long errorCode;
        // Makes at most 11 calls: the first attempt plus 10 retries, 100 ms apart. If every call
        // fails, retry reaches 10 after the eleventh call and the loop exits with that call's
        // error code.
        while (true) {
            errorCode = initNative(config.nativeMode, packageName, config.workDir, dataDir, config.logDebug, isDeviceTypeHost, config.logEnable);
            if (errorCode == 0 || retry >= 10) {
                break;
            }
            Log.error("AgentImpl", "init native sdk error[%s]!", AgentHolder.getOperationError((int) errorCode));
            CommonUtils.sleepQuietly(100);
            retry++;
        }
        // Taken from the final attempt, so the listener hears true only if some attempt returned
        // 0.
        nativeInitialized = errorCode == 0;
        agentListener.onConnectDHT(nativeInitialized);
        if (errorCode == 0) {
            // On failure this whole block is skipped, so HEVC, the neighbor address and audio
            // properties are only pushed after native init returned 0.
            setHEVCEnable(enableHEVC, supportedHEVC);

            if (!TextUtils.isEmpty(config.neighborAddress)) {
                setNeighborAddress(config.neighborAddress);
            }

            if (isDeviceTypeHost) {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                String nativeSampleRateString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
                String nativeBufferSizeString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
                // A missing or non-numeric property falls back to 0, which is passed to native
                // unchanged.
                int nativeSampleRate = NumberUtils.parseIntOrDefault(nativeSampleRateString, 0);
                int nativeBufferSize = NumberUtils.parseIntOrDefault(nativeBufferSizeString, 0);
                setAudioProperty(nativeSampleRate, nativeBufferSize);
            }
        }

        Log.debug("AgentImpl", "init: native exit, result = %d", errorCode);
    }

    @Override
    public int initCamera(Context context) {
        // Runs only once; later calls return 0 without re-initializing, even when given another
        // context.
        if (!cameraInitialized) {
            // Hosts use camera API type 1 and all other devices type 2, and this must be set
            // before CameraManager2.getInstance().init.
            CameraManager2.apiType = isDeviceTypeHost ? 1 : 2;
            CameraManager2.getInstance().init(context);
            cameraInitialized = true;
            Log.debug("AgentImpl", "Init camera, api level " + CameraManager2.apiType);
        }
        return 0;
    }

    private void initLog(Context context, String workDir) {
        File logFolder = new File(workDir, "log");
        // Logs go to workDir/log when that folder exists or can be created; otherwise they go
        // straight into workDir.
        String logPath = logFolder.exists() || logFolder.mkdirs() ? logFolder.getAbsolutePath() : workDir;

        String packageName = context.getPackageName();
        // The log tag is the last segment of the package name, so a.b.demo gives demo. A name
        // without dots is used whole, because lastIndexOf returns -1.
        Log.init(true, 0, packageName.substring(packageName.lastIndexOf('.') + 1), logPath);
    }

    /**
     * 复制配置文件到指定目录，用于配置内容
     */
    private void copyMaintenanceFile(String filename) {
        File filesDir = this.context.getExternalFilesDir(null);
        if (filesDir == null) {
            return;
        }
        File file = new File(filesDir, filename);
        // The asset is copied only when the file is missing, is not a regular file or is empty, so
        // an existing non-empty file is left untouched.
        if (!file.exists() || !file.isFile() || file.length() <= 0) {
            CommonUtils.copyAsset(this.context, filesDir.getAbsolutePath(), filename, false);
        }
    }

    @Override
    public void printVersionInfo() {
        // Logs the fixed SDK version strings, then asks native to print its own version.
        Log.info("AgentImpl", "%-16s = %s", "SDK Version", "V1.1.0-zulu");
        Log.info("AgentImpl", "%-16s = %s", "SDK Build Time", "2021-11-04 17:52");
        printVersion();
    }

    private void initController() {
        // Non-hosts get no controller and no ControllerManager link.
        if (!isDeviceTypeHost) {
            sdkController = null;
            return;
        }
        // 和控制器建立连接
        ControllerManager.getInstance().start(captureConfig);
        sdkController = new MiniController();
        // The listener is attached here only if setAgentListener ran first; otherwise
        // setAgentListener attaches it to the controller later.
        SDKListener listener = agentListener;
        if (listener != null) {
            sdkController.setListener(listener);
        }
        sdkController.start();
    }

    /**
     * SDK是否已初始化
     *
     * @return 是否
     */
    @Override
    public boolean isInit() {
        return initialized;
    }

    /**
     * Reflects the outcome of the last native init attempt, and deInit clears it.
     */
    public boolean isNativeInitialized() {
        return nativeInitialized;
    }

    @Override
    public void setAgentListener(@NonNull SDKListener agentListener) {
        // The new proxy replaces any earlier listener and is pushed to whichever of the message
        // service and controller already exist. Ones that appear later pick it up in
        // onServiceConnected or initController.
        this.agentListener = AgentProxyFactory.createListenerProxy(agentListener);
        if (messageService != null) {
            messageService.setListener(this.agentListener);
        }
        if (sdkController != null) {
            sdkController.setListener(this.agentListener);
        }
    }

    @Override
    public int deInit() {
        // Both flags are cleared first, so a later init passes its repeat check and runs native
        // setup again.
        nativeInitialized = false;
        initialized = false;
        // The controller exists only on hosts, so ControllerManager is stopped only there.
        if (sdkController != null) {
            sdkController.stop();
            ControllerManager.getInstance().stop();
        }
        ScreenRecordManager.getInstance().stopRecord();
        this.release(callHandle);
        // Unbinding nulls the service references, so later camera and surface calls take their
        // fallback paths; the connection objects themselves are kept.
        if (messageConnection != null) {
            context.unbindService(messageConnection);
            messageService = null;
        }
        if (mediaCodecConnection != null) {
            context.unbindService(mediaCodecConnection);
            mediaCodecService = null;
        }
        return 0;
    }

    /**
     * 绑定本地服务
     */
    private void bindServices(boolean enableHEVC) {
        // On connect, MessageService receives this agent and, if one is already set, the current
        // listener.
        messageConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Log.verbose("AgentImpl", "MessageService connected");
                messageService = ((MessageService.ServiceBinder) iBinder).getService();
                messageService.setAgent(AgentImpl.this);

                if (agentListener != null) {
                    messageService.setListener(agentListener);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // A disconnect only logs; messageService keeps pointing at the old instance.
                Log.warn("AgentImpl", "MessageService disconnected");
            }
        };
        Intent messageIntent = new Intent(context, MessageService.class);
        context.bindService(messageIntent, messageConnection, Context.BIND_AUTO_CREATE);

        mediaCodecConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.verbose("AgentImpl", "MediaCodecService connected!");
                mediaCodecService = ((MediaCodecService.LocalBinder) service).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.debug("AgentImpl", "MediaCodecService disconnected!");
            }
        };
        Intent mediaCodecIntent = new Intent(context, MediaCodecService.class);
        // The HEVC extra is the host-only enableHEVC computed in init, not supportedHEVC.
        mediaCodecIntent.putExtra("DeviceType", isDeviceTypeHost);
        mediaCodecIntent.putExtra("NetCamera", config.netCamera);
        mediaCodecIntent.putExtra("EnableHEVC", enableHEVC);
        context.bindService(mediaCodecIntent, mediaCodecConnection, Context.BIND_AUTO_CREATE);
    }

    public void onVideoSizeChanged(int width, int height) {
        // The encoder is stopped at once (delay 0) only when the service is bound and the width is
        // positive, and on hosts a height of 0 also skips it. For example, width 1280 and height 0
        // stop the encoder on a non-host only.
        if (!isDeviceTypeHost || height != 0) {
            if (mediaCodecService != null) {
                if (width > 0) {
                    mediaCodecService.stopEncoderDelayed(0);
                }
            }
        }
    }

    @Override
    public int sendCallRequest(String address, int mediaType, int channel, Size resolution, String phoneNumber) {
        int width = 0, height = 0;
        // Channel bit 2 marks video, which needs a resolution. Channel 3 with a null resolution
        // returns -1, while channel 1 with a null resolution sends 0x0.
        if ((channel & 2) != 0) {
            if (resolution == null) {
                Log.error("AgentImpl", "视频通话请指定分辨率");
                return -1;
            }
        }

        if (resolution != null) {
            width = resolution.getWidth();
            height = resolution.getHeight();
        }
        // Delegates to the static native overload, with phoneNumber passed as its invitation
        // argument.
        return this.sendCallRequest(address, mediaType, channel, width, height, phoneNumber);
    }

    @Override
    public int acceptCall(int callID, int channel, Size resolution) {
        // The incoming ring is stopped before validation, so it stops even when the call then
        // returns -1.
        NotificationSounds.getInstance().stopIncomingRing();
        if ((channel & 2) != 0) {
            if (resolution == null) {
                Log.error("AgentImpl", "视频通话请指定分辨率");
                return -1;
            }
        }

        int width = 0, height = 0;
        if (resolution != null) {
            width = resolution.getWidth();
            height = resolution.getHeight();
        }
        return acceptCall(callID, channel, width, height);
    }

    @Override
    public int changeCallMedia(int callID, Size resolution) {
        if ((callID & 2) != 0) {
            if (resolution == null) {
                Log.error("AgentImpl", "视频通话请指定分辨率");
                return -1;
            }
        }

        int width = 0, height = 0;
        if (resolution != null) {
            width = resolution.getWidth();
            height = resolution.getHeight();
        }
        return changeCallMedia(callID, width, height);
    }

    @Override
    public int rejectCall(int callID, int type) {
        // Incoming and chat rings are both silenced before native rejects, as in hangupCall and
        // hangupAllCall.
        NotificationSounds.getInstance().stopIncomingRing();
        NotificationSounds.getInstance().stopChatRing();
        return rejectCallNative(callID, type);
    }

    @Override
    public int hangupCall(int callID) {
        NotificationSounds.getInstance().stopIncomingRing();
        NotificationSounds.getInstance().stopChatRing();
        return hangupCallNative(callID);
    }

    @Override
    public int hangupAllCall() {
        NotificationSounds.getInstance().stopIncomingRing();
        NotificationSounds.getInstance().stopChatRing();
        return hangupAllCallNative();
    }

    @Override
    public int shareScreen(Activity activity, String friendID, boolean withAudio, ScreenRecordListener listener) {
        // Returns -1 without starting anything when the activity or stored context is null (the
        // latter before init) or the friend ID is empty; otherwise it returns
        // ScreenRecordManager's result.
        if (activity == null || this.context == null) {
            Log.error("AgentImpl", "startRecordScreen error, check param");
            return -1;
        } else if (TextUtils.isEmpty(friendID)) {
            Log.error("AgentImpl", "Share failed, friend ID is NULL");
            return -1;
        } else {
            return ScreenRecordManager.getInstance().startRecord(activity, friendID, withAudio, listener);
        }
    }

    @Override
    public int onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return ScreenRecordManager.getInstance().onActivityResult(activity, requestCode, resultCode, data);
    }

    @Override
    public int stopRecordScreen() {
        // A negative call ID means no call is tied to the recording, so only the recording is
        // stopped. Otherwise the call is hung up first, which also silences rings.
        int callID = ScreenRecordManager.getInstance().getCallId();
        if (callID >= 0) {
            hangupCall(callID);
        }
        return ScreenRecordManager.getInstance().stopRecord();
    }

    @Override
    public int changeCamera() {
        // -99 means MediaCodecService has not connected yet.
        if (mediaCodecService != null) {
            return mediaCodecService.switchCamera();
        }
        return -99;
    }

    public int getCameraState() {
        // Returns -10 until MediaCodecService is bound; otherwise it returns the service's result.
        if (mediaCodecService != null) {
            return mediaCodecService.startShareVideoEncoder();
        }
        return -10;
    }

    public void startMediaCapture() {
        if (mediaCodecService != null) {
            mediaCodecService.stopVideoEncoder();
        }
    }

    public void setVideoParams(int bitrate, int width, int height, int fps, int rotation) {
        // Dropped without notice while the service is unbound.
        if (mediaCodecService != null) {
            mediaCodecService.setEncodeParams(bitrate, width, height, fps, rotation);
        }
    }

    @Override
    public int setAlias(String nickname) {
        // A null or empty nickname is rejected here with -1 and never reaches native.
        if (TextUtils.isEmpty(nickname)) {
            Log.error("AgentImpl", "setAlias: alias is empty");
            return -1;
        }
        return this.setAlias(callHandle, nickname);
    }

    @Nullable
    @Override
    public String getAlias() {
        return this.getAlias(callHandle);
    }

    @NonNull
    @Override
    public String getToxID() {
        return this.getToxID(callHandle);
    }

    @Override
    public int openLocalCamera(final int macro, @NonNull final Size previewSize, @NonNull SurfaceView view, int jpegWidth, int jpegHeight, boolean useHEVC) {
        // Stays 0 when the service is not bound, so nothing opens yet the call reports success.
        int result = 0;
        if (mediaCodecService != null) {
            // On hosts, any macro other than -1 resumes HDMI before the open and reports HDMI-in
            // present after a successful one.
            if (isDeviceTypeHost) {
                if (macro != -1) {
                    resumeHDMI();
                }
            }
            result = mediaCodecService.openLocalCamera(macro, previewSize, view, jpegWidth, jpegHeight, useHEVC);
            // If the local view was made inactive earlier, the just-opened preview is stopped
            // again and the no-signal image is drawn on the given view.
            if (result == 0 && isDeviceTypeHost) {
                if (macro != -1) {
                    checkHDMIinExists(true);
                    if (!localViewActive) {//切换界面时停止摄像头，渲染没信号
                        mediaCodecService.stopCameraPreview(0);
                        renderNoSignal(view.getHolder());
                    }
                }
            }
        }
        return result;
    }

    @Override
    public int closeLocalCamera(final int macro, final boolean retainSurface) {
        if (mediaCodecService != null) {
            // Skipped only when macro is 0, the local view is inactive and the surface is to be
            // retained; for example, macro 0, inactive and retain=true returns 0 and does nothing.
            if (macro != 0 || localViewActive || !retainSurface) {
                if (isDeviceTypeHost) {
                    if (macro != -1) {
                        // On hosts, closing any macro except -1 without keeping the surface also
                        // drops the no-signal drawing, reports HDMI-in absent and turns HDMI-in
                        // audio off.
                        if (!retainSurface) {
                            releaseNoSignal();
                            checkHDMIinExists(false);
                            setHdmiInAudio(false);
                        }
                    }
                }
                mediaCodecService.closeLocalCamera(macro, retainSurface);
            }
        }
        return 0;
    }

    private void setHdmiInAudio(boolean enable) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // setLocalPreviewActive(true) turns this key on and closeLocalCamera turns it off.
        if (enable) {
            Log.debug("AgentImpl", "EnableHDMIInAudio enable=====");
            audioManager.setParameters("HDMIin_enable=true");
        } else {
            Log.debug("AgentImpl", "EnableHDMIInAudio disable=====");
            audioManager.setParameters("HDMIin_enable=false");
        }
    }

    /**
     * 渲染无信号
     */
    private void renderNoSignal(SurfaceHolder holder) {
        // An existing drawing thread is reused by moving it to the new holder, so the bitmap is
        // decoded and the thread started only once until releaseNoSignal.
        if (drawingThread != null) {
            drawingThread.changeHolder(holder, true);
            return;
        }
        try {
            String packageName = context.getPackageName();
            // The image is looked up by name in the app's own package, so the app must ship a
            // mipmap named no_signal_local; if none is found, getIdentifier gives 0 and nothing is
            // drawn.
            int id = context.getResources().getIdentifier("no_signal_local", "mipmap", packageName);
            if (id > 0) {
                noSignalBitmap = BitmapFactory.decodeResource(context.getResources(), id);
            }
        } catch (Exception e) {
            Log.logException(e);
        }
        if (noSignalBitmap != null) {
            drawingThread = new DrawingThread(holder, noSignalBitmap);
            drawingThread.start();
        }
    }

    /**
     * 释放无信号资源
     */
    private void releaseNoSignal() {
        // Stops the thread before recycling the bitmap it draws, then nulls both so the next
        // renderNoSignal builds them afresh.
        if (drawingThread != null) {
            drawingThread.quitSafely();
            drawingThread = null;
        }
        if (noSignalBitmap != null) {
            noSignalBitmap.recycle();
            noSignalBitmap = null;
        }
    }

    @Override
    public int sendShareVideo(int callId, boolean start) {
        if (start) {
            // Starting always asks native for 1920x1080 capture for the given call. Stopping stops
            // the service encoder if it is bound, then native sharing, and returns 0.
            return shareVideoCapture(callId, 1920, 1080);
        } else {
            if (mediaCodecService != null) {
                mediaCodecService.stopVideoEncoder();
            }
            stopShareVideo();
            return 0;
        }
    }

    public void setLocalPreviewActive(boolean active) {
        // Activating always turns HDMI-in audio on, but restarts the camera 0 preview and drops
        // the no-signal image only when the view was inactive.
        if (active) {
            setHdmiInAudio(true);
            if (!localViewActive) {
                localViewActive = true;
                releaseNoSignal();
                if (mediaCodecService != null) {
                    mediaCodecService.startCameraPreview(0);
                }
            }
        } else {
            // Deactivating stops the camera 0 preview and draws the no-signal image on its current
            // view. If that view or its holder is missing, an error is logged instead.
            localViewActive = false;
            if (mediaCodecService != null) {
                mediaCodecService.stopCameraPreview(0);
                SurfaceView view = mediaCodecService.getSurfaceView(0);
                if (view != null) {
                    SurfaceHolder holder = view.getHolder();
                    if (holder != null) {
                        renderNoSignal(holder);
                        return;
                    }
                }
                Log.error("AgentImpl", "renderNoSignal: view == null");
            }
        }
    }

    @Override
    public int switchLocalSurface(int divId, int surfaceId, SurfaceView view) {
        // When either ID is 1, the camera moves onto the given view through the service, returning
        // -100 if it is unbound. Otherwise native switchSurface runs with both IDs passed as 0,
        // and on success the service swaps its preview surfaces.
        if (divId == 1 || surfaceId == 1) {
            int result;
            if (mediaCodecService != null) {
                if (isDeviceTypeHost) {
                    // The no-signal thread is released before the view change. If the preview must
                    // stay off, it is rebuilt on the camera view the service reports afterwards.
                    if (!localViewActive) {//切换界面时停止摄像头，渲染没信号
                        releaseNoSignal();
                    }
                }
                result = mediaCodecService.changeCameraView(view);
                SurfaceView cameraView = mediaCodecService.getSurfaceView(0);
                if (isDeviceTypeHost) {
                    if (!localViewActive && result == 0) {//切换界面时停止摄像头，渲染没信号
                        mediaCodecService.stopCameraPreview(0);
                        if (cameraView != null) {
                            SurfaceHolder holder = cameraView.getHolder();
                            if (holder != null) {
                                renderNoSignal(holder);
                            }
                        }
                    }
                }
            } else {
                result = -100;
            }
            return result;
        } else {
            int result = switchSurface(0, 0, 0, 0, view.getHolder().getSurface());
            if (result == 0 && mediaCodecService != null) {
                mediaCodecService.swapPreviewSurfaces();
            }
            return result;
        }
    }

    @Override
    public int saveWifiDisplayView(SurfaceView view) {
        if (mediaCodecService != null) {
            mediaCodecService.setSecondSurface(view);
        }
        return 0;
    }

    @Override
    public int changeCameraView(int macro, SurfaceView view) {
        int result;
        if (mediaCodecService != null) {
            if (isDeviceTypeHost) {
                // Same no-signal handling as switchLocalSurface, but only for macro 0, and drawn
                // on the passed view rather than the one the service reports.
                if (macro == 0) {
                    if (!localViewActive) {//切换界面时停止摄像头，渲染没信号
                        releaseNoSignal();
                    }
                }
            }
            result = mediaCodecService.changeCameraSurface(macro, view);
            if (isDeviceTypeHost) {
                if (macro == 0) {
                    if (!localViewActive && result == 0) {//切换界面时停止摄像头，渲染没信号
                        mediaCodecService.stopCameraPreview(0);
                        renderNoSignal(view.getHolder());
                    }
                }
            }
        } else {
            result = -100;
        }
        return result;
    }

    @Override
    public void enableHEVC(boolean enabled, boolean shortTerm) {
        // Native is updated first, then the service's encoder choice if it is bound; shortTerm
        // goes only to native.
        setHEVCEnable(enabled, shortTerm);
        if (mediaCodecService != null) {
            mediaCodecService.setUseHevc(enabled);
        }
    }

    @Override
    public int changeCallWindow(int callID, int channel, SurfaceView view) {
        // Unwraps the view's surface and calls the static native overload.
        return changeCallWindow(callID, channel, view.getHolder().getSurface());
    }

    @Override
    public int subscribeFriends(List<String> friendList, boolean subscribe) {
        int count;
        // A null or empty list returns 0 without a native call.
        if (friendList == null || (count = friendList.size()) == 0) {
            return 0;
        }
        StringBuilder builder = new StringBuilder();
        // Joins the IDs with ';' and no trailing separator, so [a, b, c] becomes "a;b;c" and a
        // single ID is sent alone.
        for (int i = 0; ; i++) {
            builder.append(friendList.get(i));
            if (i == count - 1) {
                break;
            }
            builder.append(";");
        }
        return subscribeFriends(builder.toString(), subscribe);
    }

    /* Native(C) Function Definitions */

    @Override
    public native int wakeupDHT();

    @Override
    public native int setJitterBuffer(int jitterBufferMs);

    @Override
    public native int runOnBackground(boolean inForeground);

    @Override
    public native int setCallVideoView(int callID, int channel, @NonNull Surface surface, boolean primary);

    @Override
    public native int sendCommonMessage(int friendType, String target, String text, boolean emoji);

    @Override
    public native int sendSessionMessage(int sessionId, int messageType, String target, int voiceDuration);

    @Override
    public native int subscribeAllFriends(boolean subscribe);

    @Override
    public native int addFriend(String phoneNumber, String friendID, String message);

    @Override
    public native int addTempFriend(String friendID, String message);

    @Override
    public native int acceptFriendRequest(final String friendID, final String nickname, final int autoTemp);

    @Override
    public native int rejectFriendRequest(String friendID);

    @Override
    public native int removeFriend(String friendID);

    @Override
    public native int loadFriend(String phoneNumber, String friendID, int autoTemp);

    @Override
    public native int checkUpdate(boolean forced);

    @Override
    public native int ignoreVersion(String version, int forced);

    @Override
    public native int feedback(String message);

    @Override
    public native int switchSurface(int unused, int divId, int surfaceId, int flag, Surface surface);

    @Override
    public native int removeCallWindow(final int callID, final int channel, boolean unused);

    @Override
    public native int setupWifiDisplay(boolean videoMode);

    @Override
    public native int closeWifiDisplay(boolean unused);

    @Override
    public native int startWifiDisplayVideo(boolean unused, int bitrate, int fps, Surface surface);

    @Override
    public native int startWifiDisplayAudio(boolean unused, int sampleRate, int channels, int bitrate);

    @Override
    public native int changeWifiDisplayVolume(int volumePercentage);

    @Override
    public native int downloadFile(int fileId, String url, String path);

    @Override
    public native int cancelDownloadFile(int fileId);

    @Override
    public native String dumpDHTInfo();

    @Override
    public native boolean setNeighborAddress(String address);

    public native String getToxID(long handle);

    public native int setAlias(long handle, String alias);

    public native String getAlias(long handle);

    public static native int changeCallWindow(int callID, int channel, Surface surface);

    /**
     * These private native overloads are reached only through the public wrappers, which first
     * stop notification sounds or unpack the Size.
     */
    private native int hangupCallNative(int callID);

    private native int rejectCallNative(int callID, int type);

    private native int hangupAllCallNative();

    private native int acceptCall(int callID, int channel, int width, int height);

    public native static int sendCallRequest(String address, int mediaType, int channel, int width, int height, String invitation);

    private native static int subscribeFriends(String friendList, boolean subscribe);

    private native int changeCallMedia(int callID, int width, int height);
}
