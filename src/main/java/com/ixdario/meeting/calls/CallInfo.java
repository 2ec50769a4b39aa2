/*
 * Holds the state of one call and passes it between components as a Parcelable: peer identity,
 * call and media type, view slots, and connection and network flags. writeToParcel and the Parcel
 * constructor must handle fields in the same order. networkError and networkWarning are not
 * parceled, so an unparceled copy starts with both false.
 */
package com.ixdario.meeting.calls;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Size;

import androidx.annotation.NonNull;

public class CallInfo implements Parcelable
{
    public String user;
    public String displayName;
    public int index;
    public int type;
    public int mediaType;
    public int globalIndex;
    public boolean incoming;
    public boolean connected;
    public int viewIndex;
    public int shareViewIndex;
    public int videoStatus;
    public Size size;
    public boolean networkError = false;
    public boolean networkWarning = false;

    /**
     * A new call starts unbound (viewIndex and shareViewIndex -1) and unconnected, with
     * globalIndex 0 and an empty displayName; user stays null until it is assigned.
     */
    public CallInfo(final int index, final int type, final int mediaType, final boolean incoming)
    {
        this.index = index;
        this.type = type;
        this.mediaType = mediaType;
        globalIndex = 0;
        viewIndex = -1;
        shareViewIndex = -1;
        videoStatus = 0;
        connected = false;
        this.incoming = incoming;
        displayName = "";
    }

    /**
     * Reads in exactly the order writeToParcel writes, so adding or moving a field in one needs
     * the same change in the other.
     */
    protected CallInfo(Parcel in)
    {
        user = in.readString();
        displayName = in.readString();
        index = in.readInt();
        mediaType = in.readInt();
        videoStatus = in.readInt();
        type = in.readInt();
        globalIndex = in.readInt();
        viewIndex = in.readInt();
        shareViewIndex = in.readInt();
        incoming = in.readByte() != 0;
        connected = in.readByte() != 0;
        // Always yields a Size, so a call written without one comes back as 0x0 rather than null.
        size = in.readSize();
    }

    public static final Creator<CallInfo> CREATOR = new Creator<CallInfo>()
    {
        @Override
        public CallInfo createFromParcel(Parcel in)
        {
            return createInstance(in);
        }

        public CallInfo createInstance(Parcel in)
        {
            return new CallInfo(in);
        }

        @Override
        public CallInfo[] newArray(int size)
        {
            return createArray(size);
        }

        public CallInfo[] createArray(int size)
        {
            return new CallInfo[size];
        }
    };

    /**
     * Exchanges the primary and shared slots; for example, viewIndex 2 and shareViewIndex 3 become
     * 3 and 2.
     */
    public void swapViewIndices()
    {
        int temp = viewIndex;
        viewIndex = shareViewIndex;
        shareViewIndex = temp;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(user);
        dest.writeString(displayName);
        dest.writeInt(index);
        dest.writeInt(mediaType);
        dest.writeInt(videoStatus);
        dest.writeInt(type);
        dest.writeInt(globalIndex);
        dest.writeInt(viewIndex);
        dest.writeInt(shareViewIndex);
        dest.writeByte((byte) (incoming ? 1 : 0));
        dest.writeByte((byte) (connected ? 1 : 0));
        // A size not yet known goes as 0x0, which readers treat like none.
        dest.writeSize(size != null ? size : new Size(0, 0));
    }

    @SuppressLint("DefaultLocale")
    @NonNull
    @Override
    public String toString()
    {
        // The unlabelled values after index and after viewIndex are globalIndex and
        // shareViewIndex.
        return String.format("Call[name = %s, user = %s, type = %d, connected = %s, mediaType = %d, videoStatus = %d, Size = %s, "
          + "index = %d, %d, viewIndex = %d, %d]", displayName, user, type, connected, mediaType, videoStatus, size,
          index, globalIndex, viewIndex, shareViewIndex);
    }
}
