/*
 * Lists the view-side actions a presenter needs: closing, going back, hit-testing the web view,
 * and starting dial, send-to and result activities.
 */
package com.soldelin.core.frontend.webview;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;

/**
 * The Android side of the overlay, which WebViewPresenter drives.
 */
interface IWebView {
    void closeWebView();

    Rect getWebViewHitRect();

    void startDialActivity(Uri uri);

    void startSendToActivity(Uri uri);

    void webViewGoBack();

    boolean webViewCanGoBack();

    void startActivityForResult(Intent intent);
}
