/*
 * Immutable screen rectangle in pixels, used by CoreWebView for both the web view and its close
 * button.
 */
package com.soldelin.core.frontend.webview.data;

/**
 * A rectangle on the screen, in pixels: its top left corner and its size.
 */
public class Viewport {
    /**
     * Left edge, so the right edge is x + width; x 100 with width 300 ends at 400.
     */
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public Viewport(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
