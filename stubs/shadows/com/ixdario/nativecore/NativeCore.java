/*
 * Simulates the core in one process. Static state under one lock holds the own ID and alias
 * (stored in identity.properties under workDir/core), the friends, the calls and any offered
 * update. Each call answers by building a record in native byte order and queuing it on the
 * current Session, where receive hands it to its reader. A record is a type, a zero int, then ints
 * and zero-padded fixed-width fields. The public remote methods act for the other peers and the
 * update server. awaitDelivered waits until the reader has emptied the queue.
 */
package com.ixdario.nativecore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the app's native P2P core (libmeeting and its companions), which is absent here:
 * one simulated core shared by the native shadows. It keeps the own identity in the work dir,
 * the friends and calls, and answers each native call with the records MessageService reads, in
 * their native layout. The remote side (other peers, the update server) is driven through the
 * static "remote" methods by a test or a run.
 */
public final class NativeCore {
    /** Record types (MsgType ordinals). */
    static final int SET_NAME_RESULT = 2, UPDATE_CHECK_RESULT = 3, DOWNLOAD_FILE_PROGRESS = 4, DOWNLOAD_FILE_RESULT = 5,
            APK_FILE_EXISTS = 6, FRIEND_ONLINE = 22, FRIEND_MESSAGE = 29, FRIEND_INCOMING_REQUEST = 31,
            FRIEND_ACCEPT_REQUEST = 32, FRIEND_SEND_REQUEST = 33, AV_CALL_INCOMING = 36, AV_CALL_RINGING = 37,
            AV_CALL_CONNECTED = 39, AV_CALL_DISCONNECTED = 40, AV_MEMBER_STATUS = 44, AV_SHARE_VIDEO_RESULT = 50,
            AV_MEDIA_CHANGED = 51, AV_LIVE_BARRAGE = 54;
    /** Call-end reasons. */
    public static final int REASON_REFUSED = 0, REASON_HUNG_UP = 1, REASON_LOCAL = 9;

    /** The queue MessageService reads, one per native session (initNative to release). */
    static final class Session {
        final LinkedBlockingQueue<byte[]> records = new LinkedBlockingQueue<>();
        volatile boolean closed;
        volatile boolean readerWaiting;
    }

    static final class Call {
        final String peer;
        final int mediaType;
        int channel, width, height;

        Call(String peer, int mediaType, int channel, int width, int height) {
            this.peer = peer;
            this.mediaType = mediaType;
            this.channel = channel;
            this.width = width;
            this.height = height;
        }
    }

    static final class Update {
        final String versionName, description;
        final int versionCode;
        final boolean stable;

        Update(String versionName, int versionCode, String description, boolean stable) {
            this.versionName = versionName;
            this.versionCode = versionCode;
            this.description = description;
            this.stable = stable;
        }
    }

    private static final Object lock = new Object();
    private static Session session = new Session();
    private static File workDir;
    private static File downloadDir;
    private static boolean host;
    private static String id;
    private static String alias = "";
    private static final Map<String, String> friends = new LinkedHashMap<>();
    private static final Map<String, Boolean> online = new LinkedHashMap<>();
    private static final List<String> tempFriends = new ArrayList<>();
    private static final List<String> pendingRequests = new ArrayList<>();
    private static final Map<Integer, Call> calls = new LinkedHashMap<>();
    private static int nextCall;
    private static Update update;
    private static final Map<Integer, Thread> downloads = new LinkedHashMap<>();
    private static final List<String> feedbacks = new ArrayList<>();
    private static final List<String> commonMessages = new ArrayList<>();
    private static int jitterBuffer;
    private static String neighborAddress = "";

    private NativeCore() {
    }

    // ---- identity and session ----

    /**
     * Opens a session on workDir (created when missing); the own ID and alias persist there.
     * Update files go to downloads.
     */
    static int init(String workDirPath, File downloads, boolean hostMode) {
        synchronized (lock) {
            workDir = new File(workDirPath != null ? workDirPath : System.getProperty("java.io.tmpdir"), "core");
            if (!workDir.isDirectory() && !workDir.mkdirs()) {
                return -12;
            }
            downloadDir = downloads;
            host = hostMode;
            Properties identity = new Properties();
            File file = new File(workDir, "identity.properties");
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    identity.load(in);
                } catch (IOException e) {
                    return -12;
                }
            }
            id = identity.getProperty("id");
            if (id == null || id.length() != 40) {
                StringBuilder sb = new StringBuilder();
                Random random = new Random();
                for (int i = 0; i < 39; i++) {
                    sb.append("0123456789ABCDEF".charAt(random.nextInt(16)));
                }
                // The last character tells the device type: '0' a box, '1' a phone.
                id = sb.append(host ? '0' : '1').toString();
            }
            alias = identity.getProperty("alias", "");
            return saveIdentity();
        }
    }

    private static int saveIdentity() {
        Properties identity = new Properties();
        identity.setProperty("id", id);
        identity.setProperty("alias", alias);
        try (OutputStream out = new FileOutputStream(new File(workDir, "identity.properties"))) {
            identity.store(out, "simulated core identity");
            return 0;
        } catch (IOException e) {
            return -12;
        }
    }

    /**
     * Ends the session: its reader gets -9, and a reader that comes later reads the next one.
     */
    static void release() {
        synchronized (lock) {
            session.closed = true;
            session.records.offer(new byte[0]);
            session = new Session();
            calls.clear();
            for (Thread download : downloads.values()) {
                download.interrupt();
            }
            downloads.clear();
        }
    }

    static Session currentSession() {
        synchronized (lock) {
            return session;
        }
    }

    /**
     * MessageService's receiveMessage: blocks for the next record of the reader's session and
     * writes it from index 0; -9 once the session is released.
     */
    static int receive(Session reader, ByteBuffer buffer) {
        try {
            byte[] record = reader.records.poll();
            if (record == null) {
                reader.readerWaiting = true;
                record = reader.records.take();
                reader.readerWaiting = false;
            }
            if (record.length == 0 || reader.closed) {
                return -9;
            }
            for (int i = 0; i < record.length; i++) {
                buffer.put(i, record[i]);
            }
            return 0;
        } catch (InterruptedException e) {
            return -9;
        }
    }

    public static String getId() {
        synchronized (lock) {
            return id;
        }
    }

    static String getAlias() {
        synchronized (lock) {
            return alias;
        }
    }

    static int setAlias(String newAlias) {
        synchronized (lock) {
            alias = newAlias;
            int result = saveIdentity();
            emit(record(SET_NAME_RESULT).putInt(result));
            return result;
        }
    }

    /** The device type an ID stands for: 0 a box, 1 a phone. */
    static int devType(String peer) {
        return peer.endsWith("0") ? 0 : 1;
    }

    private static boolean isValidId(String peer) {
        return peer != null && peer.matches("[0-9A-Fa-f]{40}");
    }

    // ---- friends ----

    static int addFriend(String peer, String message) {
        synchronized (lock) {
            if (!isValidId(peer) || peer.equalsIgnoreCase(id)) {
                return -1;
            }
            emit(friendRecord(FRIEND_SEND_REQUEST, 0, 0, devType(peer), peer, ""));
            return 0;
        }
    }

    static int acceptFriendRequest(String peer, String name, int type) {
        synchronized (lock) {
            if (!isValidId(peer)) {
                return -1;
            }
            pendingRequests.remove(peer.toUpperCase(Locale.ROOT));
            friends.put(peer.toUpperCase(Locale.ROOT), name);
            online.put(peer.toUpperCase(Locale.ROOT), true);
            emit(friendRecord(FRIEND_ACCEPT_REQUEST, 0, 0, type, peer, name));
            emit(onlineRecord(1, peer, name));
            return 0;
        }
    }

    static int rejectFriendRequest(String peer) {
        synchronized (lock) {
            pendingRequests.remove(peer.toUpperCase(Locale.ROOT));
            return 0;
        }
    }

    static int loadFriend(String peer, String name) {
        synchronized (lock) {
            if (!isValidId(peer)) {
                return -1;
            }
            friends.put(peer.toUpperCase(Locale.ROOT), name);
            emit(onlineRecord(isOnline(peer) ? 1 : 3, peer, name));
            return 0;
        }
    }

    static int removeFriend(String peer) {
        synchronized (lock) {
            friends.remove(peer.toUpperCase(Locale.ROOT));
            return 0;
        }
    }

    static int addTempFriend(String peer) {
        synchronized (lock) {
            if (!isValidId(peer)) {
                return -1;
            }
            tempFriends.add(peer.toUpperCase(Locale.ROOT));
            return 0;
        }
    }

    static int subscribeFriends(String joined) {
        synchronized (lock) {
            for (String peer : joined.split(";")) {
                String key = peer.toUpperCase(Locale.ROOT);
                if (friends.containsKey(key)) {
                    emit(onlineRecord(isOnline(peer) ? 1 : 3, peer, friends.get(key)));
                }
            }
            return 0;
        }
    }

    private static boolean isOnline(String peer) {
        return Boolean.TRUE.equals(online.get(peer.toUpperCase(Locale.ROOT)));
    }

    static String dumpDhtInfo() {
        synchronized (lock) {
            return "ID: " + id + "\nFriends: " + friends.size() + ", online: "
                    + online.values().stream().filter(Boolean::booleanValue).count() + "\nCalls: " + calls.size()
                    + "\nNeighbor: " + (neighborAddress.isEmpty() ? "-" : neighborAddress);
        }
    }

    // ---- calls ----

    static int sendCallRequest(String peer, int mediaType, int channel, int width, int height) {
        synchronized (lock) {
            if (!isValidId(peer) || !friends.containsKey(peer.toUpperCase(Locale.ROOT)) && !tempFriends.contains(peer.toUpperCase(Locale.ROOT))) {
                return -2;
            }
            if (!isOnline(peer) && !tempFriends.contains(peer.toUpperCase(Locale.ROOT))) {
                return -3;
            }
            int index = nextCall++;
            calls.put(index, new Call(peer, mediaType, channel, width, height));
            emit(record(AV_MEMBER_STATUS).putInt(index).putInt(devType(peer)).putInt(0).putInt(mediaType).put(fixed(peer, 40)));
            emit(record(AV_CALL_RINGING));
            return index;
        }
    }

    static int acceptCall(int index, int channel, int width, int height) {
        synchronized (lock) {
            Call call = calls.get(index);
            if (call == null) {
                return -7;
            }
            call.channel = channel;
            call.width = width;
            call.height = height;
            emit(connectedRecord(index, call));
            return 0;
        }
    }

    static int endCall(int index) {
        synchronized (lock) {
            if (calls.remove(index) == null) {
                return -7;
            }
            emit(record(AV_CALL_DISCONNECTED).putInt(index).putInt(REASON_LOCAL));
            return 0;
        }
    }

    static int endAllCalls() {
        synchronized (lock) {
            for (Integer index : new ArrayList<>(calls.keySet())) {
                endCall(index);
            }
            return 0;
        }
    }

    static int changeCallMedia(int index, int width, int height) {
        synchronized (lock) {
            Call call = calls.get(index);
            if (call == null) {
                return -7;
            }
            call.width = width;
            call.height = height;
            emit(record(AV_MEDIA_CHANGED).putInt(index).putInt(0).putInt(call.mediaType).putInt(width).putInt(height));
            return 0;
        }
    }

    static int shareVideo(int index) {
        synchronized (lock) {
            if (!calls.containsKey(index)) {
                return -7;
            }
            emit(record(AV_SHARE_VIDEO_RESULT).putInt(index).putInt(0).putInt(0).putInt(0));
            return 0;
        }
    }

    static int callCount() {
        synchronized (lock) {
            return calls.size();
        }
    }

    /** The peer of a call, null when there is no such call. */
    public static String callPeer(int index) {
        synchronized (lock) {
            Call call = calls.get(index);
            return call == null ? null : call.peer;
        }
    }

    // ---- update, download, feedback and settings ----

    /**
     * Looks for a version on offer; "none" is reported only to a check the user asked for.
     */
    static int checkUpdate(boolean report) {
        synchronized (lock) {
            if (update == null) {
                if (report) {
                    emit(record(UPDATE_CHECK_RESULT).putInt(0).putInt(0));
                }
                return 0;
            }
            String name = updateFileName();
            File description = new File(downloadDir, name + ".txt");
            if (!downloadDir.isDirectory() && !downloadDir.mkdirs()) {
                return -12;
            }
            String json = String.format(Locale.ROOT, "{\"appType\":%d,\"versionName\":\"%s\",\"versionCode\":%d,\"fileLength\":%d,"
                            + "\"buildTime\":\"%s\",\"description\":\"%s\",\"introduceURL\":\"\",\"stable\":%s}",
                    host ? 0 : 1, update.versionName, update.versionCode, apkBytes().length, "2021-11-04 17:52",
                    update.description, update.stable);
            try {
                Files.write(description.toPath(), json.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                return -12;
            }
            emit(record(UPDATE_CHECK_RESULT).putInt(0).putInt(1).putInt(1).put(fixed(name + ".txt", 32))
                    .put(fixed(name + ".apk", 32)).put(fixed(md5(apkBytes()), 34)));
            return 0;
        }
    }

    private static String updateFileName() {
        return (host ? "Box_V" : "Phone_V") + update.versionName;
    }

    private static byte[] apkBytes() {
        return ("simulated apk " + update.versionName + " (" + update.versionCode + ")").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Downloads the file on offer in steps of 25%, a record each, then writes it and reports the
     * result; a cancelled download reports nothing.
     */
    static int downloadFile(int fileType, String fileName) {
        synchronized (lock) {
            if (update == null || !fileName.equals(updateFileName() + ".apk")) {
                return -12;
            }
            byte[] content = apkBytes();
            Session owner = session;
            Thread download = new Thread(() -> {
                try {
                    for (int percent = 0; percent <= 100; percent += 25) {
                        emitTo(owner, record(DOWNLOAD_FILE_PROGRESS).putInt(fileType).putInt(percent));
                        Thread.sleep(100);
                    }
                    File apk = new File(downloadDir, fileName);
                    Files.write(apk.toPath(), content);
                    emitTo(owner, record(DOWNLOAD_FILE_RESULT).putInt(fileType).putInt(1).put(fixed(apk.getAbsolutePath(), 255)));
                } catch (InterruptedException e) {
                    // Cancelled: the download just stops, with no result.
                } catch (IOException e) {
                    emitTo(owner, record(DOWNLOAD_FILE_RESULT).putInt(fileType).putInt(0).put(fixed("", 255)));
                } finally {
                    synchronized (lock) {
                        downloads.remove(fileType);
                    }
                }
            }, "core-download");
            download.setDaemon(true);
            downloads.put(fileType, download);
            download.start();
            return 0;
        }
    }

    static int cancelDownload(int fileType) {
        synchronized (lock) {
            Thread download = downloads.get(fileType);
            if (download != null) {
                download.interrupt();
            }
            return 0;
        }
    }

    static int ignoreVersion(String versionName) {
        synchronized (lock) {
            if (update != null && update.versionName.equals(versionName)) {
                update = null;
            }
            return 0;
        }
    }

    static int feedback(String path) {
        synchronized (lock) {
            if (path == null || !new File(path).isFile()) {
                return -12;
            }
            feedbacks.add(path);
            return 0;
        }
    }

    static int sendCommonMessage(int friendType, String target, String text) {
        synchronized (lock) {
            commonMessages.add(friendType + ":" + target + ":" + text);
            return 0;
        }
    }

    static void setJitterBuffer(int ms) {
        synchronized (lock) {
            jitterBuffer = ms;
        }
    }

    static void setNeighborAddress(String address) {
        synchronized (lock) {
            neighborAddress = address;
        }
    }

    // ---- what a test or a run reads back ----

    public static List<String> feedbacks() {
        synchronized (lock) {
            return new ArrayList<>(feedbacks);
        }
    }

    public static List<String> commonMessages() {
        synchronized (lock) {
            return new ArrayList<>(commonMessages);
        }
    }

    public static int jitterBuffer() {
        synchronized (lock) {
            return jitterBuffer;
        }
    }

    public static String neighborAddress() {
        synchronized (lock) {
            return neighborAddress;
        }
    }

    public static boolean isFriend(String peer) {
        synchronized (lock) {
            return friends.containsKey(peer.toUpperCase(Locale.ROOT));
        }
    }

    /** A friend request from the peer that hasn't been accepted or rejected yet. */
    public static boolean hasPendingRequest(String peer) {
        synchronized (lock) {
            return pendingRequests.contains(peer.toUpperCase(Locale.ROOT));
        }
    }

    public static String workDir() {
        synchronized (lock) {
            return workDir.getParent();
        }
    }

    public static String downloadDir() {
        synchronized (lock) {
            return downloadDir.getAbsolutePath();
        }
    }

    /**
     * Waits until every record so far has been read and dispatched (the reader is back waiting
     * for the next one).
     */
    public static void awaitDelivered() {
        Session current = currentSession();
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            if (current.records.isEmpty() && current.readerWaiting) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
        throw new IllegalStateException("records not delivered: " + current.records.size() + " left");
    }

    // ---- the remote side ----

    /** A peer asks to become a friend. */
    public static void remoteFriendRequest(int devType, String peer, String name, String message) {
        synchronized (lock) {
            pendingRequests.add(peer.toUpperCase(Locale.ROOT));
        }
        emit(record(FRIEND_INCOMING_REQUEST).putShort((short) devType).put(fixed(peer, 40)).put(fixed(name, 64)).put(fixed(message, 512)));
    }

    /** The peer a friend request was sent to accepts it. */
    public static void remoteAcceptsFriendRequest(String peer, String name) {
        synchronized (lock) {
            friends.put(peer.toUpperCase(Locale.ROOT), name);
            online.put(peer.toUpperCase(Locale.ROOT), true);
            emit(friendRecord(FRIEND_ACCEPT_REQUEST, 0, 0, devType(peer), peer, name));
            emit(onlineRecord(1, peer, name));
        }
    }

    /** The peer refuses the friend request, with an error code for the reason. */
    public static void remoteRefusesFriendRequest(String peer, int errorCode) {
        emit(friendRecord(FRIEND_ACCEPT_REQUEST, -4, errorCode, devType(peer), peer, ""));
    }

    /** A friend comes online (or goes offline), with its name. */
    public static void remoteOnline(String peer, String name, boolean isOnline) {
        synchronized (lock) {
            online.put(peer.toUpperCase(Locale.ROOT), isOnline);
            emit(onlineRecord(isOnline ? 1 : 3, peer, name));
        }
    }

    /** A peer calls in; returns the call's index. */
    public static int remoteCall(String peer, int devType, int mediaType, int width, int height) {
        synchronized (lock) {
            int index = nextCall++;
            calls.put(index, new Call(peer, mediaType, mediaType, width, height));
            emit(record(AV_CALL_INCOMING).putInt(index).putInt(devType).putInt(mediaType).putInt(width).putInt(height).put(fixed(peer, 40)));
            return index;
        }
    }

    /** The called peer answers. */
    public static void remoteAnswers(int index) {
        synchronized (lock) {
            Call call = calls.get(index);
            if (call != null) {
                emit(connectedRecord(index, call));
            }
        }
    }

    /** The peer ends the call: refuses it (REASON_REFUSED) or hangs up (REASON_HUNG_UP). */
    public static void remoteEndsCall(int index, int reason) {
        synchronized (lock) {
            if (calls.remove(index) != null) {
                emit(record(AV_CALL_DISCONNECTED).putInt(index).putInt(reason));
            }
        }
    }

    /** A message from a peer: type 1 remote control, 4 live room. */
    public static void remoteMessage(String peer, int type, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        emit(record(FRIEND_MESSAGE).putInt(type).putInt(bytes.length).put(fixed(peer, 40)).put(bytes));
    }

    /** A barrage comment in a live room ("skin;text"). */
    public static void remoteBarrage(int call, String skin, String text) {
        byte[] bytes = (skin + ";" + text).getBytes(StandardCharsets.UTF_8);
        emit(record(AV_LIVE_BARRAGE).putInt(call).putInt(bytes.length).put(bytes));
    }

    /** The update server offers a new version; null for none. */
    public static void remoteOffersUpdate(String versionName, int versionCode, String description, boolean stable) {
        synchronized (lock) {
            update = versionName == null ? null : new Update(versionName, versionCode, description, stable);
        }
    }

    /** The version on offer is already downloaded: the core says so. */
    public static void remoteApkExists(int fileType) {
        synchronized (lock) {
            File apk = new File(downloadDir, updateFileName() + ".apk");
            try {
                Files.write(apk.toPath(), apkBytes());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            emit(record(APK_FILE_EXISTS).putInt(fileType).put(fixed(apk.getAbsolutePath(), 255)));
        }
    }

    // ---- records ----

    private static ByteBuffer record(int type) {
        ByteBuffer buffer = ByteBuffer.allocate(2060).order(ByteOrder.nativeOrder());
        return buffer.putInt(type).putInt(0);
    }

    private static ByteBuffer friendRecord(int type, int result, int errorCode, int devType, String peer, String name) {
        return record(type).putInt(result).putInt(errorCode).putInt(devType).put(fixed(peer, 40)).put(fixed(name, 64));
    }

    private static ByteBuffer onlineRecord(int status, String peer, String name) {
        return record(FRIEND_ONLINE).putInt(status).put(fixed(peer, 40)).put(fixed(name, 64));
    }

    private static ByteBuffer connectedRecord(int index, Call call) {
        return record(AV_CALL_CONNECTED).putInt(index).putInt(0).putInt(call.channel).putInt(call.width).putInt(call.height)
                .put(fixed(call.peer, 40));
    }

    /** A zero-padded UTF-8 field of the given width. */
    static byte[] fixed(String text, int width) {
        byte[] field = new byte[width];
        byte[] bytes = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, field, 0, Math.min(bytes.length, width));
        return field;
    }

    private static void emit(ByteBuffer record) {
        emitTo(currentSession(), record);
    }

    private static void emitTo(Session target, ByteBuffer record) {
        byte[] bytes = new byte[record.position()];
        record.flip();
        record.get(bytes);
        target.records.offer(bytes);
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Decodes a zero-terminated UTF-8 field. */
    static String decode(byte[] data) {
        int end = 0;
        while (end < data.length && data[end] != 0) {
            end++;
        }
        return new String(data, 0, end, StandardCharsets.UTF_8);
    }
}
