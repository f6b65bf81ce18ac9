/*
 * Four notifications: one for closing, and three for a page load's start, finish and failure.
 */
package com.soldelin.core.frontend.webview;

/**
 * What the game hears from the web view overlay.
 */
public interface ICoreWebViewCallbacks {
    void onWebViewClosed();

    void onPageLoadingStarted(String url);

    void onPageLoadingFinished(String url);

    void onPageLoadingFailed(String error);
}
