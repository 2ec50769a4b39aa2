/*
 * Plays ringtones, short chat and network cues, and vibrations through one app-wide instance that
 * setup must configure before any other instance method runs. setup reads on/off flags from the
 * "ringtone" shared preferences, takes raw resource IDs from a SoundResources and preloads short
 * clips into a SoundPool. The ring methods drive three MediaPlayer fields; each play method
 * creates its player, and its error, completion or stop path releases it. Every player requests
 * audio focus through one shared listener. The static helpers turn a content, document or file URI
 * into a file path so the notification tone can be loaded.
 */
package com.ixdario.sdk.notify;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseIntArray;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;

import com.ixdario.utils.Log;

public class NotificationSounds {
    /**
     * Patterns alternate off and on durations in milliseconds, starting with an off delay;
     * playIncomingRing repeats the incoming pattern from index 2, while the chat pattern runs
     * once.
     */
    private static final long[] incomingVibratePattern = {0L, 1300L, 1200L, 1300L};
    private static final long[] chatVibratePattern = {0, 250, 200, 200};

    /**
     * Created eagerly; the instance cannot be used until setup has filled in its context, services
     * and sounds.
     */
    private final static NotificationSounds INSTANCE = new NotificationSounds();

    /**
     * Fallback when setup gets null: -1 marks every slot as absent, and loadSounds and the play
     * methods skip a -1 resource.
     */
    private static final SoundResources NO_SOUND_RES = new SoundResources() {
        @Override
        public int incomingRingRes() {
            return -1;
        }

        @Override
        public int chatRingRes() {
            return -1;
        }

        @Override
        public int defaultRingRes() {
            return -1;
        }

        @Override
        public int systemRingRes() {
            return -1;
        }

        @Override
        public int connectRes() {
            return -1;
        }

        @Override
        public int disconnectRes() {
            return -1;
        }
    };

    private SoundResources soundResources;

    private Context context;
    private AudioManager audioManager;
    private Vibrator vibrator;
    private SharedPreferences preferences;

    /**
     * Copies of the stored preference flags, read once in setup; only the two vibrate flags can
     * change afterwards, through setters that also persist them.
     */
    private boolean incomingRingEnabled;
    private boolean chatRingEnabled;
    private boolean incomingVibrateEnabled;
    private boolean chatVibrateEnabled;
    private boolean incomingSystemRing;
    private boolean chatSystemRing;

    private int incomingRingResId;
    private int chatRingResId;
    private int systemRingResId;

    /**
     * Each player is non-null only while its sound is active; the stop, error and completion paths
     * release it and set it back to null, so the next play call builds a new one.
     */
    private MediaPlayer incomingPlayer = null;
    private MediaPlayer chatPlayer = null;
    private MediaPlayer systemPlayer = null;

    private SoundPool soundPool;
    private SparseIntArray soundIds;

    private NotificationSounds() {
    }

    public static synchronized NotificationSounds getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the DATA column of the first matching row, or an empty string when the query gives
     * no cursor or no rows; the cursor is closed in both cases.
     */
    public static String queryDataColumn(Context context, Uri uri, String sel, String[] selectionArgs) {
        String path = "";
        final String column = MediaStore.MediaColumns.DATA;
        final String[] projection = {column};

        Cursor cursor = context.getContentResolver().query(uri, projection, sel, selectionArgs, null);
        if (cursor != null && cursor.moveToFirst()) {
            path = cursor.getString(cursor.getColumnIndexOrThrow(column));
        }
        if (cursor != null) {
            cursor.close();
        }
        return path;
    }

    /**
     * Each of these checks compares the URI authority case-insensitively, so a URI without an
     * authority yields false.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equalsIgnoreCase(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equalsIgnoreCase(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equalsIgnoreCase(uri.getAuthority());
    }

    /**
     * Assigns every field the other instance methods read, so it must run first. The incoming ring
     * player takes chatRingRes, the chat ring player takes defaultRingRes and the system player
     * takes systemRingRes, while incomingRingRes only feeds SoundPool key 0.
     */
    public void setup(Context context, SoundResources soundResources) {
        this.soundResources = soundResources == null ? NO_SOUND_RES : soundResources;

        this.context = context;

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        preferences = context.getSharedPreferences("ringtone", Context.MODE_PRIVATE);

        loadPreferences();

        incomingRingResId = this.soundResources.chatRingRes();
        chatRingResId = this.soundResources.defaultRingRes();
        systemRingResId = this.soundResources.systemRingRes();

        loadSounds();
    }

    /**
     * Each sound has a fixed SoundPool key: 0 and 1 for playChatSound, 2 and 3 for
     * playNetworkConnect. A sound that does not exist leaves its key out, and a missing key reads
     * as 0 from SparseIntArray, which plays nothing.
     */
    private void loadSounds() {
        // SoundPool loads samples asynchronously, so a play call made before a sample has finished
        // loading may produce no sound.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        soundIds = new SparseIntArray();
        if (soundResources.incomingRingRes() != -1) {
            soundIds.put(0, soundPool.load(context, soundResources.incomingRingRes(), 1));
        }
        // Key 1 holds the user's default notification tone, loaded from its file path; when that
        // path is null or empty, key 1 stays unset.
        String path = getPathFromUri(getDefaultRingtoneUri(RingtoneManager.TYPE_NOTIFICATION));
        if (!TextUtils.isEmpty(path)) {
            soundIds.put(1, soundPool.load(path, 1));
        }
        // Connect and disconnect cues load only as a pair; if either resource is -1, neither key 2
        // nor key 3 is set.
        if (soundResources.connectRes() != -1 && soundResources.disconnectRes() != -1) {
            soundIds.put(2, soundPool.load(context, soundResources.connectRes(), 1));
            soundIds.put(3, soundPool.load(context, soundResources.disconnectRes(), 1));
        }
    }

    /**
     * Returns null for a null URI, otherwise a path that is empty when no branch resolves it.
     * Before API 19 the DATA column is read directly; from API 19 document URIs are matched by
     * provider authority, then plain content and file URIs are handled by scheme.
     */
    public String getPathFromUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        String path = "";
        if (Build.VERSION.SDK_INT < 19) {
            final String[] projection = {MediaStore.MediaColumns.DATA};
            CursorLoader loader = new CursorLoader(context, uri, projection, null, null, null);
            Cursor cursor = loader.loadInBackground();
            if (cursor == null) {
                return "";
            }
            int idx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            if (idx < 0 || idx >= cursor.getColumnCount()) {
                return "";
            }
            // With no rows, moveToFirst leaves the cursor before the first row and getString
            // throws, which the catch turns into an empty path.
            cursor.moveToFirst();
            try {
                path = cursor.getString(idx);
            } catch (Exception unused) {
                return "";
            } finally {
                cursor.close();
            }
        } else if (DocumentsContract.isDocumentUri(context, uri)) {
            final String docId = DocumentsContract.getDocumentId(uri);
            if (isExternalStorageDocument(uri)) {
                // External storage IDs have the form volume:relative-path; only the primary volume
                // maps to a path, so primary:Ringtones/a.ogg becomes the external storage
                // directory plus /Ringtones/a.ogg, and other volumes leave the path empty.
                final String[] split = docId.split(":");
                final String type = split[0];
                if ("primary".equalsIgnoreCase(type)) {
                    path = Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if (isDownloadsDocument(uri)) {
                // The download document ID is parsed as a numeric row ID and appended to the
                // public downloads URI; a non-numeric ID makes Long.valueOf throw
                // NumberFormatException.
                final Uri contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                path = queryDataColumn(context, contentUri, null, null);
            } else if (isMediaDocument(uri)) {
                Uri contentUri = null;
                // Media IDs have the form type:id, so audio:42 queries the audio table with
                // _id=42.
                final String[] split = docId.split(":");
                final String type = split[0];
                if ("audio".equalsIgnoreCase(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else if ("image".equalsIgnoreCase(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equalsIgnoreCase(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }
                final String selection = "_id=?";
                final String[] selectionArgs = new String[]{
                        split[1]
                };
                return queryDataColumn(context, contentUri, selection, selectionArgs);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            path = queryDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            path = uri.getPath();
        }
        return path;
    }

    /**
     * Vibration starts on every call, even while a ring is already playing, and repeats until
     * stopIncomingRing cancels it; the non-null player check keeps a second call from starting a
     * second ring.
     */
    public void playIncomingRing() {
        if (incomingVibrateEnabled) {
            vibrate(incomingVibratePattern, 2);
        }
        if (incomingPlayer != null) {
            return;
        }
        // 1 is AudioManager.AUDIOFOCUS_GAIN; focus is requested even when the ring itself is
        // disabled.
        requestFocus(1);
        if (incomingRingEnabled) {
            try {
                // A bundled resource loops at reduced volume; when there is none, or the user
                // chose the system ring, the device's default ringtone plays once at the player's
                // default volume.
                if (incomingRingResId != -1 && !incomingSystemRing) {
                    incomingPlayer = MediaPlayer.create(context, incomingRingResId);
                    incomingPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    incomingPlayer.setVolume(0.65f, 0.65f);
                    incomingPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
                    incomingPlayer.setLooping(true);
                    // Returning false lets MediaPlayer go on to its completion listener, which
                    // this player lacks; clearing the field lets a later playIncomingRing try
                    // again.
                    incomingPlayer.setOnErrorListener(new ErrorCallback() {
                        @Override
                        public boolean handleError(MediaPlayer mp, int what, int extra) {
                            incomingPlayer.release();
                            incomingPlayer = null;
                            abandonFocus();
                            return false;
                        }
                    });
                    incomingPlayer.start();
                } else {
                    incomingPlayer = MediaPlayer.create(context, getDefaultRingtoneUri(RingtoneManager.TYPE_RINGTONE));
                    incomingPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    incomingPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
                    incomingPlayer.setOnErrorListener(new ErrorCallback() {
                        @Override
                        public boolean handleError(MediaPlayer mp, int what, int extra) {
                            incomingPlayer.release();
                            incomingPlayer = null;
                            abandonFocus();
                            return false;
                        }
                    });
                    // create returns a prepared player, so it starts at once.
                    incomingPlayer.start();
                }
            } catch (Exception e) {
                // MediaPlayer.create returns null when it cannot open the source, so such a
                // failure shows up here as an exception that is only logged, with the player field
                // left null.
                Log.logException(e);
            }
        }
    }

    /**
     * Also works when no ring is playing: vibration is cancelled and focus abandoned either way.
     */
    public void stopIncomingRing() {
        // cancelVibrate stops vibration only when incoming vibration is enabled, and the
        // vibrator's cancel ends whatever pattern is running.
        cancelVibrate();
        try {
            if (incomingPlayer != null) {
                incomingPlayer.stop();
                incomingPlayer.release();
                incomingPlayer = null;
            }
        } catch (Exception e) {
            Log.logException(e);
        } finally {
            abandonFocus();
        }
    }

    /**
     * One listener object serves every request and abandon call, so focus is held per listener
     * rather than per player: abandoning it for one sound gives it up for all of them.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Focus changes are ignored.
        }

        @NonNull
        @Override
        public String toString() {
            return "RingtoneManager";
        }
    };

    /**
     * type is an AudioManager focus gain constant, such as 1 for AUDIOFOCUS_GAIN.
     */
    private void requestFocus(int type) {
        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, type);
    }

    private void abandonFocus() {
        audioManager.abandonAudioFocus(audioFocusListener);
    }

    /**
     * Returns early when chatRingResId is -1. The ring loops until stopChatRing; a call while it
     * plays requests focus again but creates no second player.
     */
    public void playChatRing() {
        if (chatRingResId == -1) {
            return;
        }
        try {
            requestFocus(1);
            if (chatPlayer == null) {
                chatPlayer = MediaPlayer.create(context, chatRingResId);
                chatPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                chatPlayer.setVolume(0.65f, 0.65f);
                chatPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
                chatPlayer.setLooping(true);
                chatPlayer.setOnErrorListener(new ErrorCallback() {
                    @Override
                    public boolean handleError(MediaPlayer mp, int what, int extra) {
                        chatPlayer.release();
                        chatPlayer = null;
                        abandonFocus();
                        return false;
                    }
                });
                chatPlayer.start();
            }
        } catch (Exception e) {
            Log.logException(e);
        }
    }

    public void stopChatRing() {
        try {
            if (chatPlayer != null) {
                chatPlayer.stop();
                chatPlayer.release();
                chatPlayer = null;
            }
        } catch (Exception e) {
            Log.logException(e);
        } finally {
            abandonFocus();
        }
    }

    /**
     * Each call starts the sound over with a new non-looping player, which releases itself and
     * abandons focus when it completes.
     */
    public void playSystemRing() {
        if (systemRingResId == -1) {
            return;
        }
        try {
            requestFocus(1);
            // A sound still playing is released first, with its wake lock and callbacks.
            if (systemPlayer != null) {
                systemPlayer.release();
            }
            systemPlayer = MediaPlayer.create(context, systemRingResId);
            systemPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            systemPlayer.setVolume(0.65f, 0.65f);
            systemPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
            systemPlayer.setOnErrorListener(new ErrorCallback() {
                @Override
                public boolean handleError(MediaPlayer mp, int what, int extra) {
                    systemPlayer.release();
                    systemPlayer = null;
                    abandonFocus();
                    return false;
                }
            });
            systemPlayer.setOnCompletionListener(new CompletionCallback() {
                @Override
                public void handleCompletion(MediaPlayer mp) {
                    // The error handler may already have released and cleared the field.
                    if (systemPlayer != null) {
                        systemPlayer.release();
                        systemPlayer = null;
                    }
                    abandonFocus();
                }
            });
            systemPlayer.start();
        } catch (Exception e) {
            Log.logException(e);
        }
    }

    /**
     * Vibrates once (repeat -1). If chat sounds are enabled, it then plays a pooled clip with
     * transient, duck-allowing focus. It needs setup to have created the pool.
     */
    public void playChatSound() {
        if (chatVibrateEnabled) {
            vibrate(chatVibratePattern, -1);
        }
        if (!chatRingEnabled) {
            return;
        }
        requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        // Volume is the ratio of current to maximum music volume, so 9 of 15 gives 0.6 on both
        // channels.
        float streamVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Key 1 is the system notification tone; key 0 is the bundled incomingRingRes clip.
        int soundID = chatSystemRing ? 1 : 0;
        // After the volumes come priority 1, no loop and normal rate.
        soundPool.play(soundIds.get(soundID), streamVolume, streamVolume, 1, 0, 1.0f);
    }

    private Uri getDefaultRingtoneUri(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(context, type);
    }

    /**
     * Missing keys default to rings on, vibration off, and bundled sounds rather than system ones.
     */
    private void loadPreferences() {
        incomingRingEnabled = preferences.getBoolean("incomingRingIsPlay", true);
        chatRingEnabled = preferences.getBoolean("chatRingIsPlay", true);
        chatVibrateEnabled = preferences.getBoolean("chatVibrate", false);
        incomingVibrateEnabled = preferences.getBoolean("incomingVibrate", false);
        incomingSystemRing = preferences.getBoolean("incomingSystem", false);
        chatSystemRing = preferences.getBoolean("chatSystem", false);
    }

    @RequiresPermission(Manifest.permission.VIBRATE)
    public void vibrate(long[] pattern, int repeat) {
        if (vibrator.hasVibrator()) {
            vibrator.vibrate(pattern, repeat);
        }
    }

    @RequiresPermission(Manifest.permission.VIBRATE)
    public void cancelVibrate() {
        if (incomingVibrateEnabled && vibrator.hasVibrator()) {
            vibrator.cancel();
        }
    }

    /**
     * The flag changes in memory at once and is persisted through apply, which writes
     * asynchronously; setup reads it back on the next start.
     */
    public void setChatVibrate(boolean chatVibrate) {
        chatVibrateEnabled = chatVibrate;
        preferences.edit().putBoolean("chatVibrate", chatVibrateEnabled).apply();
    }

    public void setIncomingVibrate(boolean incomingVibrate) {
        this.incomingVibrateEnabled = incomingVibrate;
        preferences.edit().putBoolean("incomingVibrate", incomingVibrate).apply();
    }

    /**
     * Plays key 2 for connect and key 3 for disconnect, at the same relative volume as
     * playChatSound; when those keys are unset, nothing plays.
     */
    public void playNetworkConnect(boolean connect) {
        android.util.Log.v("dev1024", "playNetworkConnect: " + connect + "  " + soundIds.size());
        float streamVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) /
                (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int soundID = connect ? 2 : 3;
        android.util.Log.v("dev1024", "playNetworkConnect: soundID = " + soundIds.get(soundID));
        soundPool.play(soundIds.get(soundID), streamVolume, streamVolume, 1, 0, 1.0f);
    }

    /**
     * Wraps completion handling so an exception thrown by a handler is logged rather than escaping
     * the MediaPlayer callback.
     */
    private static abstract class CompletionCallback implements MediaPlayer.OnCompletionListener {
        @Override
        public final void onCompletion(MediaPlayer mp) {
            try {
                handleCompletion(mp);
            } catch (Exception e) {
                Log.logException(e);
            }
        }

        public abstract void handleCompletion(MediaPlayer mp);
    }

    private static abstract class ErrorCallback implements MediaPlayer.OnErrorListener {
        @Override
        public final boolean onError(MediaPlayer mp, int what, int extra) {
            try {
                return handleError(mp, what, extra);
            } catch (Exception e) {
                Log.logException(e);
                return true;
            }
        }

        public abstract boolean handleError(MediaPlayer mp, int what, int extra);
    }
}
