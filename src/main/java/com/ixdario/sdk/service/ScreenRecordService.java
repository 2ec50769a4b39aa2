/*
 * Runs a bound service that captures the screen and hands encoded video frames to
 * AgentImpl.sendVideoFrame. A client binds with extras that choose root mode and an optional
 * floating overlay. It must then call setDisplayProvider before onMediaProjectionReady:
 * startRecord reads the provider's screen, and outside root mode prepareEncoder mirrors the
 * projection into the encoder's input surface through a virtual display. Each start also launches
 * a thread that runs ScreenCopier.streamScreen on the same provider, and its frames go to the same
 * send call as the frames reaching onVideoEncoded. Overlay clicks, onMediaProjectionReady and
 * onDestroy all change the shared recording flag through startRecord and stopRecord.
 */
package com.ixdario.sdk.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodecInfo;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixdario.call.ScreenRecordListener;
import com.ixdario.input.CaptureConfig;
import com.ixdario.input.DisplayInfo;
import com.ixdario.input.ScreenCopier;
import com.ixdario.media.BaseCodec;
import com.ixdario.media.CodecConfig;
import com.ixdario.media.VideoEncoder;
import com.ixdario.sdk.R;
import com.ixdario.sdk.agent.AgentImpl;
import com.ixdario.utils.CommonUtils;
import com.ixdario.utils.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ScreenRecordService extends Service implements View.OnClickListener, View.OnTouchListener, VideoEncoder.EncodedListener {
	private static final String TAG = "ScreenRecordService";

	/**
	 * Set only at the end of a startRecord that got past encoder setup, and cleared by stopRecord;
	 * while it is true, startRecord returns at once.
	 */
	private boolean recording = false;
	private MediaProjection projection;

	private VideoEncoder encoder;
	private VirtualDisplay virtualDisplay;
	/**
	 * Read once in onCreate from the default display and reused for every virtual display that
	 * prepareEncoder creates.
	 */
	private int densityDpi;

	/**
	 * When true, no encoder or virtual display is built and no rotation listener is installed, so
	 * only the ScreenCopier thread produces frames.
	 */
	private boolean rootUser = false;
	private boolean showFloatWindow = false;
	private WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;
	/**
	 * Raw screen coordinates of the previous touch event, kept so each move can be turned into a
	 * delta.
	 */
	private int lastRawX;
	private int lastRawY;
	private ImageView toggleButton;
	private TextView statusText;
	private ImageView closeButton;
	private LinearLayout floatView;
	private ScreenCopier screenCopier;
	private CaptureConfig displayProvider = null;
	private ScreenRecordListener recordListener = null;

	/**
	 * Returned from onBind so in-process clients can reach this instance through
	 * LocalBinder.getService.
	 */
	private LocalBinder binder = new LocalBinder();

	public class LocalBinder extends Binder {
		public ScreenRecordService getService() {
			return ScreenRecordService.this;
		}
	}

	/**
	 * Gates the raw bitstream copy: the file is opened in startRecord (non-root only), written in
	 * onVideoEncoded and closed in stopRecord.
	 */
	private boolean saveToFile = false;
	private FileOutputStream outputStream = null;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					statusText.setText("停止");
					toggleButton.setImageResource(R.drawable.ic_stop_record);
					break;
				case 1:
					statusText.setText("开始");
					toggleButton.setImageResource(R.drawable.ic_start_record);
					break;
				default:
					super.handleMessage(msg);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		encoder = null;
		screenCopier = null;
		virtualDisplay = null;

		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		densityDpi = displayMetrics.densityDpi;

		Log.info(TAG, "onCreate: Display metrics, size = %dx%d, density = %d",
				displayMetrics.widthPixels, displayMetrics.heightPixels,
				densityDpi);
	}

	@NonNull
	@Override
	public IBinder onBind(Intent intent) {
		// Missing extras default to false, which means no overlay and non-root mode.
		showFloatWindow = intent.getBooleanExtra("SHOW_FLOAT_WINDOW", false);
		rootUser = intent.getBooleanExtra("IS_ROOT_USER", false);

		if (showFloatWindow) {
			showFloatingWindow();
		}

		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	public void setDisplayProvider(CaptureConfig provider) {
		displayProvider = provider;

		// Only the non-root path has an encoder to resize, so only that path listens for rotation.
		if (!rootUser) {
			displayProvider.setRotationListener(this::onRotationChanged);
		}
	}

	private void onRotationChanged(int rotation) {
		DisplayInfo displayInfo = displayProvider.getScreen().getDisplayInfo();

		Log.warn(TAG, "Rotation changed: %d, Screen size: %dx%d",
				rotation, displayInfo.getWidth(), displayInfo.getHeight());

		// Rotation can arrive before recording starts or after it stops; with no encoder there is
		// nothing to rebuild.
		if (encoder == null) {
			return;
		}

		// Turning a 1080x2340 portrait screen to landscape reports 2340x1080, which differs from
		// the encoder's size and rebuilds the encoder. A 180° turn keeps 1080x2340, so the current
		// encoder is kept.
		if (encoder.getWidth() != displayInfo.getWidth() || encoder.getHeight() != displayInfo.getHeight()) {
			prepareEncoder(displayInfo.getWidth(), displayInfo.getHeight());
		}
	}

	/**
	 * Throws NullPointerException if setDisplayProvider has not been called yet, because
	 * displayProvider starts as null.
	 */
	public DisplayInfo getDisplayInfo() {
		return displayProvider.getScreen().getDisplayInfo();
	}

	private void showFloatingWindow() {
		Log.debug(TAG, "showFloatingWindow");

		// From API 23 on, the overlay needs the draw-over-apps permission. Without it the method
		// returns early, floatView stays null, and every later floatView null check skips the
		// overlay.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(this)) {
				return;
			}
		}

		floatView = (LinearLayout) LayoutInflater
				.from(getApplicationContext())
				.inflate(R.layout.layout_record_view, null);

		toggleButton = floatView.findViewById(R.id.iv_toggle_record);
		statusText = floatView.findViewById(R.id.tv_text);
		closeButton = floatView.findViewById(R.id.iv_close);

		// The container, close button and status text share the drag handler, while the toggle
		// button only gets a click listener.
		floatView.setOnTouchListener(this);
		closeButton.setOnTouchListener(this);
		statusText.setOnTouchListener(this);

		closeButton.setOnClickListener(this);
		toggleButton.setOnClickListener(this);

		layoutParams = new WindowManager.LayoutParams();
		// FLAG_NOT_TOUCH_MODAL lets touches outside this small window reach the windows behind it,
		// and FLAG_KEEP_SCREEN_ON keeps the display on while the overlay is attached.
		layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

		// TYPE_APPLICATION_OVERLAY is required for overlays from API 26 on; older releases use
		// TYPE_PHONE.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else {
			layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		}

		layoutParams.format = PixelFormat.RGBA_8888;
		// With END|BOTTOM gravity, x and y are distances in from the end and bottom edges. At a
		// density of 2.0, 32dp gives 64px from the bottom-end corner.
		layoutParams.gravity = Gravity.END | Gravity.BOTTOM;

		layoutParams.x = CommonUtils.dipToPx(this, 32);
		layoutParams.y = CommonUtils.dipToPx(this, 32);

		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.height = CommonUtils.dipToPx(this, 44);

		windowManager.addView(floatView, layoutParams);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.debug(TAG, "onDestroy");
		// stopRecord runs first, so the virtual display and encoder are released before the
		// projection behind them is stopped.
		this.stopRecord();

		if (this.projection != null) {
			this.projection.stop();
			this.projection = null;
		}

		// The overlay is removed only if it was actually added; showFloatingWindow leaves
		// floatView null when the permission is missing.
		if (showFloatWindow && floatView != null) {
			windowManager.removeView(floatView);
		}

		// Drops pending overlay updates, including the one that stopRecord just posted, so none of
		// them touches the removed view.
		handler.removeCallbacksAndMessages(null);
		recordListener = null;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastRawX = (int) event.getRawX();
				lastRawY = (int) event.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				int movedX = (int) event.getRawX();
				int movedY = (int) event.getRawY();

				int deltaX = movedX - lastRawX;
				int deltaY = movedY - lastRawY;
				lastRawX = movedX;
				lastRawY = movedY;

				// The window is anchored bottom-end, so offsets grow opposite to the finger movement
				layoutParams.x -= deltaX;
				layoutParams.y -= deltaY;
				windowManager.updateViewLayout(floatView, layoutParams);
				break;
		}

		// Returning false leaves the event unconsumed, so the view's own click handling still
		// runs, for example on the close button.
		return false;
	}

	@Override
	public void onClick(View view) {
		// Each branch tells the listener only after the state change. The close button only stops
		// recording and never starts it, and the service keeps running afterwards.
		if (view.getId() == R.id.iv_toggle_record) {
			if (recording)    {
				stopRecord();

				if (recordListener != null) {
					recordListener.onRecordStop();
				}
			} else {
				startRecord();

				if (recordListener != null) {
					recordListener.onRecordStart();
				}
			}
		} else if (view.getId() == R.id.iv_close) {
			if (recording) {
				stopRecord();

				if (recordListener != null) {
					recordListener.onRecordStop();
				}
			}
		}
	}

	public boolean isRecording() {
		return recording;
	}

	public void setRecordListener(ScreenRecordListener listener) {
		recordListener = listener;
	}

	/**
	 * In non-root mode the projection must be set before recording starts, because prepareEncoder
	 * creates the virtual display from it.
	 */
	public void onMediaProjectionReady(MediaProjection projection) {
		this.projection = projection;
		this.startRecord();
		// Told only when recording really started, and only when someone listens.
		if (recording && recordListener != null) {
			recordListener.onRecordStart();
		}
	}

	private void startRecord() {
		// A repeated call while recording does nothing, so no second encoder or copy thread is
		// created.
		if (recording) {
			return;
		}

		if (!rootUser && saveToFile) {
			try {
				outputStream = new FileOutputStream(new File("/sdcard/Download", "scrcpy.h264"));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		DisplayInfo displayInfo = displayProvider.getScreen().getDisplayInfo();
		Log.debug(TAG, "startRecord, video size: %dx%d", displayInfo.getWidth(), displayInfo.getHeight());

		// If the encoder cannot be configured or started, the method returns before any copy
		// thread exists and recording stays false, so onMediaProjectionReady does not report a
		// start.
		if (!rootUser) {
			if (!prepareEncoder(displayInfo.getWidth(), displayInfo.getHeight())) {
				Log.error(TAG, "startEncoder error");
				return;
			}
		}

		// The copier gets the same size-based bitrate, frame rate 15 and interval 10 as the
		// encoder configuration in prepareEncoder.
		int bitRate = BaseCodec.getBitrate(displayInfo.getWidth(), displayInfo.getHeight(), 2);
		screenCopier = new ScreenCopier(bitRate,
				15, 10);
		screenCopier.setCopyListener(new ScreenCopier.CopyListener() {
			@Override
			public void onSizeChanged(int width, int height) {
				Log.debug(TAG, "onScreenSizeChanged: %dx%d", width, height);
			}

			@Override
			public void onFrame(byte[] data, int offset, int length,
								int width, int height, long timestamp, boolean keyFrame) {
				// Frames from the copier are tagged with a fixed 15 fps, matching the frame rate
				// passed to its constructor.
				AgentImpl.sendVideoFrame(data, offset, length, timestamp, keyFrame,
						width, height, 15);
			}
		});

		// streamScreen runs on a separate named thread, which logs and ends when streamScreen
		// returns.
		new Thread(this::runScreenCopy, "scrcpy").start();

		// Set only after the thread is started, so a failed encoder setup above leaves the service
		// not recording.
		recording = true;

		if (showFloatWindow && floatView != null) {
			handler.sendEmptyMessage(0);
		}
	}

	private void runScreenCopy() {
		screenCopier.streamScreen(displayProvider);
		Log.warn(TAG, "screen copy thread exit!");
	}

	@SuppressLint("WrongConstant")
	private boolean prepareEncoder(int width, int height) {
		// Any current encoder and virtual display are torn down first, so a rotation can rebuild
		// both at the new size. VideoEncoder.create receives this service, which implements
		// VideoEncoder.EncodedListener.
		if (encoder != null) {
			encoder.stop();
		}

		if (virtualDisplay != null) {
			virtualDisplay.release();
		}

		encoder = VideoEncoder.create(this);
		CodecConfig codecConfig = new CodecConfig();

		codecConfig.width = width;
		codecConfig.height = height;
		codecConfig.endOfStream = true;
		codecConfig.bitrate = BaseCodec.getBitrate(width, height, 2);
		codecConfig.frameRate = 15;
		codecConfig.iFrameInterval = 10;
		// COLOR_FormatSurface makes the codec take its input from a Surface instead of from byte
		// buffers.
		codecConfig.colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;

		// A nonzero result means failure, and startRecord then abandons recording.
		if (encoder.configure(codecConfig) != 0) {
			Log.debug(TAG, "startRecord: init video encoder error");
			return false;
		}

		// The input surface has to be created between configure and start. With AUTO_MIRROR, the
		// virtual display draws the mirrored default display into that surface at the dpi read in
		// onCreate.
		Surface surface = encoder.createInputSurface();
		virtualDisplay = projection.createVirtualDisplay(TAG, width, height,
				densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
				surface, null, null);

		int ret = encoder.start();
		// Only a zero result from start counts as success.
		return ret == 0;
	}

	private void stopRecord() {
		Log.debug(TAG, "stop record screen...");

		// Each resource is null-checked and cleared, so stopRecord can also run when nothing was
		// started, as it does from onDestroy.
		if (showFloatWindow && floatView != null) {
			handler.sendEmptyMessage(1);
		}

		if (virtualDisplay != null) {
			virtualDisplay.release();
			virtualDisplay = null;
		}

		if (encoder != null) {
			encoder.stop();
			encoder = null;
		}

		if (screenCopier != null) {
			screenCopier.stop();
			screenCopier = null;
		}

		if (saveToFile && outputStream != null) {
			CommonUtils.closeQuietly(outputStream);
		}

		recording = false;
	}

	@Override
	public void onVideoEncoded(byte[] data, int offset, int length,
							   int width, int height, long timestamp, boolean keyFrame, int frameRate) {

		// The raw bitstream is appended only when saving is on and the file was opened. After
		// that, every frame is forwarded with the encoder's own frame rate.
		if (saveToFile) {
			if (outputStream != null) {
				try {
					outputStream.write(data, offset, length);
					outputStream.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		AgentImpl.sendVideoFrame(data, offset, length, timestamp, keyFrame,
				width, height, frameRate);
	}

	/**
	 * Only the bitrate is applied, to whichever of the encoder and the copier currently exists;
	 * width, height and frameRate are only logged.
	 */
	public void adjustVideoBandwidth(int width, int height, int bitrate, int frameRate) {
		Log.debug(TAG, "adjustVideoBandwidth: size = %dx%d, bitrate = %d, fps = %d",
				width, height, bitrate, frameRate);

		if (encoder != null) {
			encoder.setBitrate(bitrate);
		}

		if (screenCopier != null) {
			screenCopier.setBitrate(bitrate);
		}
	}

}
