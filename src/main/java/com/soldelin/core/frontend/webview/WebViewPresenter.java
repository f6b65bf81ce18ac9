/*
 * Decides how the overlay reacts to input and page events and calls back into the IWebView it was
 * built with. It holds the state those decisions need: the clear-history flag, one pending
 * callback for each file-chooser variant, the error pattern, the close keywords and the time of
 * the last touch down. A file chooser is opened by storing its callback and starting an activity;
 * onActivityResult later answers the callback and clears it. Taps are found by pairing a touch
 * down with the following up.
 */
package com.soldelin.core.frontend.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;

import com.soldelin.core.frontend.webview.data.KeyList;
import com.soldelin.core.frontend.webview.logger.Logger;
import com.soldelin.core.frontend.webview.utility.CoreWebViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class WebViewPresenter implements IWebViewPresenter {
    private static final String DIAL_KEY = "tel:";
    private static final String MAILTO_KEY = "mailto:";

    private final IWebView view;
    /**
     * Set when a new URL is loaded and reset after its history is cleared; while set, back closes
     * the overlay.
     */
    private boolean clearHistory = false;
    /**
     * Pending callback of the older single-file chooser; null when none is waiting.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Pending callback of the multi-file chooser; null when none is waiting.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Null means no error is ignored; otherwise it is compiled again on every check.
     */
    private String regexToIgnoreErrors;
    /**
     * Empty until set, so by default no URL closes the overlay.
     */
    private List<String> keysToCloseWebView = new ArrayList<>();

    /**
     * Longest time in milliseconds between touch down and up that still counts as a tap.
     */
    private final static float CLICK_TIME = 90;
    private long clickStart, clickEnd;

    WebViewPresenter(IWebView view) {
        this.view = view;
    }

    @Override
    public void setClearHistory(boolean clearHistory) {
        this.clearHistory = clearHistory;
    }

    @Override
    public boolean shouldClearHistory() {
        return clearHistory;
    }

    @Override
    public ValueCallback<Uri[]> getFilePathCallback() {
        return filePathCallback;
    }

    @Override
    public ValueCallback<Uri> getUploadMessage() {
        return uploadMessage;
    }

    @Override
    public void setKeysToCloseWebView(KeyList keysToCloseWebView) {
        this.keysToCloseWebView = keysToCloseWebView.getKeys();
    }

    @Override
    public boolean onLayoutTouch(MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            clickStart = motionEvent.getEventTime();
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            clickEnd = motionEvent.getEventTime();
            if (clickEnd - clickStart < CLICK_TIME) {
                // To check user wants to close webview
                if (!view.getWebViewHitRect().contains((int) motionEvent.getX(), (int) motionEvent.getY())) {
                    view.closeWebView();
                }
            }
        }
        return false;
    }

    @Override
    public void onButtonClick() {
        view.closeWebView();
    }

    @Override
    public boolean onWebViewKeyEvent(int keyCode, KeyEvent keyEvent) {
        if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (view.webViewCanGoBack()) {
                    view.webViewGoBack();
                } else {
                    view.closeWebView();
                }
            }
        }
        return true;
    }

    @Override
    public void onPageStarted(String url) {
        for (int i = 0; i < keysToCloseWebView.size(); i++) {
            String keyToCloseWebView = keysToCloseWebView.get(i);
            // URL and key are compared in lower case. The first match closes the overlay and stops
            // the loop.
            if (url.toLowerCase().contains(keyToCloseWebView.toLowerCase())) {
                view.closeWebView();
                Logger.verbose("Url contains " + keyToCloseWebView + " keyword so web view will be closed automatically.");
                return;
            }
        }
    }

    @Override
    public void onActivityResult(int resultCode, Intent data) {
        // The legacy chooser's callback takes the one chosen file, or null when none was chosen.
        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(data == null || resultCode != Activity.RESULT_OK ? null : data.getData());
            uploadMessage = null;
        }
        // A null result, such as a cancelled chooser, still answers the multi-file callback with
        // null so the WebView stops waiting.
        if (data == null) {
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
            }
            Logger.warning("Data is null for onActivityResult");
            filePathCallback = null;
            return;
        }

        // The framework parser turns the result code and intent into the array of chosen URIs.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(
                    WebChromeClient.FileChooserParams.parseResult(resultCode, data));
        }
        // Each callback is answered at most once; clearing it also makes later results with this
        // request code go to the framework.
        filePathCallback = null;
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        this.uploadMessage = uploadMsg;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        view.startActivityForResult(Intent.createChooser(intent, "File Chooser"));
    }

    @Override
    public boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        this.filePathCallback = filePathCallback;

        Intent intent = fileChooserParams.createIntent();
        CoreWebViewUtils.printBundleKeys(intent.getExtras());
        try {
            view.startActivityForResult(intent);
        } catch (ActivityNotFoundException e) {
            this.filePathCallback = null;
            Logger.error("Cannot start activity for file chooser.");
            return false;
        }

        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        return proceedUrl(Uri.parse(url));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebResourceRequest request) {
        return proceedUrl(request.getUrl());
    }

    @Override
    public String getRegexToIgnoreErrors() {
        return regexToIgnoreErrors;
    }

    @Override
    public void setRegexToIgnoreErrors(String regexToIgnoreErrors) {
        this.regexToIgnoreErrors = regexToIgnoreErrors;
    }

    @Override
    public boolean regexMatchesWith(String url) {
        if (regexToIgnoreErrors == null) {
            return false;
        }

        Pattern pattern = Pattern.compile(regexToIgnoreErrors);
        Matcher matcher = pattern.matcher(url);
        return matcher.matches();
    }

    private boolean proceedUrl(Uri uri) {
        // The prefix checks are case-sensitive, so only lower-case "mailto:" and "tel:" are
        // caught; true means the WebView does not load the URL.
        if (uri.toString().startsWith(MAILTO_KEY)) {
            view.startSendToActivity(uri);
            return true;
        } else if (uri.toString().startsWith(DIAL_KEY)) {
            view.startDialActivity(uri);
            return true;
        }

        return false;
    }
}
