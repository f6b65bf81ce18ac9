/*
 * Immutable holder of the close button's label and colours, given to CoreWebView.updateWebView.
 */
package com.soldelin.core.frontend.webview.data;

/**
 * The close button's text and colours (ARGB).
 */
public class ButtonConfig {
    private final String text;
    /**
     * Packed ARGB int, so 0xFFFFFFFF is opaque white.
     */
    private final int textColor;
    private final int backgroundColor;

    public ButtonConfig(String text, int textColor, int backgroundColor) {
        this.text = text;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
    }

    public String getText() {
        return text;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }
}
