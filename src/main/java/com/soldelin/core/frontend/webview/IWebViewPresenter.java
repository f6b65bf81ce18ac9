/*
 * The fragment calls this for touches, keys, button clicks, page starts, URL overrides and file
 * choosers. It also holds the overlay's settings: the clear-history flag, the close keywords, the
 * regex for ignoring errors and the pending file-upload callbacks.
 */
package com.soldelin.core.frontend.webview;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;

import com.soldelin.core.frontend.webview.data.KeyList;

/**
 * The overlay's state and decisions, which WebViewFragment asks.
 */
interface IWebViewPresenter {
    void setClearHistory(boolean clearHistory);

    boolean shouldClearHistory();

    /**
     * There are two upload callbacks: the Uri[] one given to onShowFileChooser and the single-Uri
     * one given to openFileChooser.
     */
    ValueCallback<Uri[]> getFilePathCallback();

    ValueCallback<Uri> getUploadMessage();

    void setKeysToCloseWebView(KeyList keysToCloseWebView);

    boolean onLayoutTouch(MotionEvent motionEvent);

    void onButtonClick();

    boolean onWebViewKeyEvent(int keyCode, KeyEvent keyEvent);

    void onPageStarted(String url);

    /**
     * Receives the result of an activity started through IWebView.startActivityForResult.
     */
    void onActivityResult(int resultCode, Intent data);

    void openFileChooser(ValueCallback<Uri> uploadMsg);

    boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);

    boolean shouldOverrideUrlLoading(String url);

    /**
     * Overload for the request object; the other takes the URL as a string.
     */
    boolean shouldOverrideUrlLoading(WebResourceRequest request);

    String getRegexToIgnoreErrors();

    void setRegexToIgnoreErrors(String regexToIgnoreErrors);

    /**
     * Tells whether a URL matches the regex set through setRegexToIgnoreErrors.
     */
    boolean regexMatchesWith(String url);
}
