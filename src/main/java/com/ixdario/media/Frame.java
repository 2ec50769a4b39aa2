/*
 * Carries one buffer and its timestamp through BaseCodec's queue. A positive size allocates data
 * of that length; otherwise data stays null.
 */
package com.ixdario.media;

public class Frame {
    public byte[] data;
    public int offset = 0;
    public int size;
    public long timestamp = 0;
    public int index = 0;
    public int flags = 0;
    public int reserved = 0;
    public boolean keyFrame = false;

    public Frame() {
        this(0);
    }

    public Frame(int size) {
        if (size > 0) {
            this.data = new byte[size];
            this.size = size;
        } else {
            this.data = null;
            this.size = 0;
        }
    }
}
