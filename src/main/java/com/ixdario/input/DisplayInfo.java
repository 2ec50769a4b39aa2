/*
 * Holds the width and height of the captured screen, fixed at construction; ScreenCopier reads
 * them to size both the encoder and the mirroring display.
 */
package com.ixdario.input;

/**
 * The size of the screen as it is captured.
 */
public class DisplayInfo {
    private final int width;
    private final int height;

    public DisplayInfo(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
