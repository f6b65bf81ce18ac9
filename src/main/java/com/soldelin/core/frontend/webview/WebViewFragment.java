/*
 * Builds a full-screen overlay holding a WebView and an optional close button, adds it to the host
 * activity's content view, and keeps it across configuration changes. Decisions about taps, keys,
 * close keywords, mailto and tel links, error filtering and file choosing go to a
 * WebViewPresenter, which answers through the IWebView methods here. The two share a clear-history
 * flag: updateWebView sets it, onPageFinished clears the history and resets it, and
 * webViewCanGoBack reads it. Work that changes views is posted with runOnUiThread. Page events go
 * to ICoreWebViewCallbacks, which must be set before any page loads or the overlay closes, because
 * it is called without a null check.
 */
package com.soldelin.core.frontend.webview;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.soldelin.core.frontend.webview.data.ButtonConfig;
import com.soldelin.core.frontend.webview.data.KeyList;
import com.soldelin.core.frontend.webview.data.Viewport;
import com.soldelin.core.frontend.webview.logger.Logger;

public class WebViewFragment extends Fragment implements IWebView {
    public static final String FRAGMENT_TAG = "SoldeLin_WebViewFragment";
    /**
     * Request code used for every intent started through startActivityForResult(Intent);
     * onActivityResult passes only results carrying it to the presenter.
     */
    private static final int FILECHOOSER_REQUESTCODE = 133025341;
    /**
     * Loaded by closeWebView to replace the current page; the page callbacks skip it so the host
     * never sees it.
     */
    private static final String BLANK_PAGE = "about:blank";
    /**
     * When true, load errors that arrive while the overlay is hidden are not reported.
     */
    private boolean ignoreErrorsAfterClosing;
    private ICoreWebViewCallbacks callbacks;
    private RelativeLayout webLayout;
    private WebView webView;
    private Button button;
    /**
     * The activity the overlay is attached to; onActivityCreated replaces it after a configuration
     * change.
     */
    private Activity activity;
    /**
     * The context of the overlay's views. It wraps the current activity, so a retained overlay
     * holds no activity that a configuration change has destroyed.
     */
    private MutableContextWrapper viewContext;
    /**
     * Created with the fragment and holding the input, file-chooser and error-filter state; it
     * calls back into this fragment through IWebView.
     */
    private IWebViewPresenter presenter = new WebViewPresenter(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance is kept across configuration changes, so onCreate and createWebView
        // do not run again and the same overlay and WebView stay in use; onActivityCreated moves
        // them to the new activity.
        setRetainInstance(true);
        // onCreate runs on the main thread, so runOnUiThread in createWebView runs its work at
        // once and the views exist when onCreate returns.
        activity = getActivity();
        viewContext = new MutableContextWrapper(activity);
        createWebView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After a configuration change the retained overlay moves to the new activity's content.
        if (webLayout != null && activity != getActivity()) {
            activity = getActivity();
            viewContext.setBaseContext(activity);
            ((ViewGroup) webLayout.getParent()).removeView(webLayout);
            activity.addContentView(webLayout, webLayout.getLayoutParams());
        }
    }

    /**
     * Must be called before any page event or close, since the listeners call these callbacks
     * without a null check.
     */
    public void setCallbacks(ICoreWebViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    void setRegexToIgnoreErrors(String regex) {
        presenter.setRegexToIgnoreErrors(regex);
    }

    void setKeysToCloseWebView(KeyList keysToCloseWebView) {
        presenter.setKeysToCloseWebView(keysToCloseWebView);
    }

    public void setIgnoreErrorsAfterClosing(boolean ignoreErrorsAfterClosing) {
        this.ignoreErrorsAfterClosing = ignoreErrorsAfterClosing;
    }

    /**
     * Can be called from any thread; the change is posted to the UI thread.
     */
    void setVisibility(final boolean visibility) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setVisibilityInternal(visibility);
            }
        });
    }

    /**
     * Sizes and places the WebView, creates, moves or hides the button, then loads the URL.
     * Viewport values become pixel layout params, with x and y as left and top margins inside the
     * overlay.
     */
    void updateWebView(final String urlToLoad, final Viewport webViewViewport, final Viewport buttonViewport, final ButtonConfig config) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(webViewViewport.getWidth(), webViewViewport.getHeight());
                layoutParams.leftMargin = webViewViewport.getX();
                layoutParams.topMargin = webViewViewport.getY();
                webView.setLayoutParams(layoutParams);

                // First call with a positive button size: getButton creates the button, stores it
                // in the field and it is added to the layout. Example: a 100 by 40 viewport adds a
                // 100 by 40 button.
                if (button == null && webLayout != null && buttonViewport != null && config != null
                        && buttonViewport.getWidth() > 0 && buttonViewport.getHeight() > 0) {

                    webLayout.addView(getButton(config), getButtonLayoutParams(buttonViewport));

                } else if (button != null && buttonViewport != null && config != null
                        && buttonViewport.getWidth() > 0 && buttonViewport.getHeight() > 0) {

                    button = getButton(config);
                    button.setLayoutParams(getButtonLayoutParams(buttonViewport));
                    button.setVisibility(View.VISIBLE);

                } else if (button != null) {

                    button.setVisibility(View.GONE);

                }

                if (webView != null) {
                    webView.loadUrl(urlToLoad);
                }
                // Marks the history for clearing; onPageFinished clears it after the new content
                // loads, so back does not return to pages from an earlier URL.
                presenter.setClearHistory(true);
            }
        });
    }

    @Override
    public void closeWebView() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null)
                    webView.loadUrl(BLANK_PAGE);

                setVisibilityInternal(false);

                // Callback
                callbacks.onWebViewClosed();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILECHOOSER_REQUESTCODE
                && (presenter.getFilePathCallback() != null || presenter.getUploadMessage() != null)) {
            presenter.onActivityResult(resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            Logger.warning("Request code does not match or no file chooser callback is pending.");
        }
    }

    @Override
    public Rect getWebViewHitRect() {
        Rect boundsRect = new Rect();
        if (webView != null) {
            webView.getHitRect(boundsRect);
        } else {
            Logger.warning("Web view is null and cannot get the hit rect.");
        }
        return boundsRect;
    }

    @Override
    public void startDialActivity(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_DIAL, uri);
        startActivity(intent);
    }

    @Override
    public void startSendToActivity(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        startActivity(intent);
    }

    @Override
    public void webViewGoBack() {
        if (webView != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.goBack();
                }
            });
        } else {
            Logger.warning("Web view is null and cannot go back.");
        }
    }

    @Override
    public boolean webViewCanGoBack() {
        return webView != null && webView.canGoBack()
                && !presenter.shouldClearHistory();
    }

    @Override
    public void startActivityForResult(Intent intent) {
        startActivityForResult(intent, FILECHOOSER_REQUESTCODE);
    }

    /**
     * Variables which were not instantiated before must be instantiated.
     **/
    private void createWebView() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Views are made with viewContext, not the activity, so they can move to a new
                // activity after a configuration change.
                webLayout = new RelativeLayout(viewContext);
                webLayout.setBackgroundColor(0x80000000);
                // Being clickable, the layout consumes touches outside the WebView so they do not
                // reach views of the activity below.
                webLayout.setClickable(true);
                webLayout.setFocusable(false);
                // The presenter sees each touch first and always returns false, so the layout's
                // own click handling still runs.
                webLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        return presenter.onLayoutTouch(motionEvent);
                    }
                });

                webView = new WebView(viewContext);

                configureWebView();
                setWebViewClient();
                setWebChromeClient();

                // The overlay starts hidden; setVisibility(true) shows it.
                webLayout.setVisibility(View.GONE);
                // The WebView fills the overlay until updateWebView sets its viewport.
                webLayout.addView(webView,
                        new RelativeLayout.LayoutParams(new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0)));
                activity.addContentView(webLayout,
                        new RelativeLayout.LayoutParams(new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0)));

                // Key events reach the presenter before the WebView; the presenter consumes every
                // key event and acts on a back-key release.
                webView.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                        return presenter.onWebViewKeyEvent(keyCode, keyEvent);
                    }
                });
            }
        });
    }

    private void configureWebView() {
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);

        // The transparent background lets the overlay's own background show where the page paints
        // nothing.
        webView.setBackgroundColor(Color.TRANSPARENT);

        WebSettings settings = webView.getSettings();
        // With multiple windows supported, links that open a new window arrive in onCreateWindow,
        // which sends them to another app.
        settings.setSupportMultipleWindows(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAppCacheEnabled(false);
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        // File and content access allow the WebView to load file and content URIs.
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
    }

    private void setWebViewClient() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The presenter may close the overlay here when the URL contains a close keyword.
                presenter.onPageStarted(url);

                // Callback
                if (!url.equalsIgnoreCase(BLANK_PAGE)) {
                    callbacks.onPageLoadingStarted(url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Clear history once newly requested content has finished loading
                if (presenter.shouldClearHistory()) {
                    webView.clearHistory();
                    presenter.setClearHistory(false);
                }

                super.onPageFinished(view, url);
                // Callback
                if (!url.equalsIgnoreCase(BLANK_PAGE)) {
                    callbacks.onPageLoadingFinished(url);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // A URL that fully matches the ignore pattern is logged and dropped before any
                // other check.
                if (presenter.regexMatchesWith(failingUrl)) {
                    Logger.verbose(failingUrl + " url matches with " + presenter.getRegexToIgnoreErrors() + " so error will be ignored.");
                    return;
                }

                // Errors are dropped only when the flag is set and the overlay is not showing.
                if (ignoreErrorsAfterClosing) {
                    if (webView != null) {
                        if (webLayout.getVisibility() != View.VISIBLE) {
                            return; // If user closed results can be ignored.
                        }
                    }
                }

                // From Android 6 on, the variant below reports the error; its super call runs
                // this one as well for the main frame.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    callbacks.onPageLoadingFailed("Error:: " + errorCode + "\nDescription: " + description + "\nUrl: " + failingUrl);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                String failingUrl = request.getUrl().toString();

                if (presenter.regexMatchesWith(failingUrl)) {
                    Logger.verbose(failingUrl + " url matches with " + presenter.getRegexToIgnoreErrors() + " so error will be ignored.");
                    return;
                }

                // Same filtering as the older variant, so both report the same errors.
                if (ignoreErrorsAfterClosing) {
                    if (webView == null || webLayout.getVisibility() != View.VISIBLE) {
                        return; // If user closed results can be ignored.
                    }
                }

                // Callback
                callbacks.onPageLoadingFailed("Error:: " + error.getErrorCode() + "\nDescription: " + error.getDescription() + "\nUrl: " + failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading mailto and tel links, which the
                // presenter sends to other apps; any other URL returns false and loads normally.
                return presenter.shouldOverrideUrlLoading(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Newer variant of the same check, taking the URL from the request.
                return presenter.shouldOverrideUrlLoading(request);
            }
        });
    }

    private void setWebChromeClient() {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The URL comes from the hit test of the tapped element. If there is none, nothing
                // is opened. Clearing component and selector leaves resolution to the VIEW action
                // and BROWSABLE category; a link that no app handles is logged and dropped.
                // Returning false means no new WebView window is created.
                WebView.HitTestResult result = view.getHitTestResult();
                String data = result.getExtra();
                if (data != null) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
                    browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    browserIntent.setComponent(null);
                    browserIntent.setSelector(null);
                    try {
                        activity.startActivity(browserIntent);
                    } catch (ActivityNotFoundException e) {
                        Logger.error("No app can open " + data);
                    }
                }
                return false;
            }

            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                // Callback
                callbacks.onWebViewClosed();
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                presenter.openFileChooser(uploadMsg);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                return presenter.onShowFileChooser(filePathCallback, fileChooserParams);
            }
        });
    }

    /**
     * Must run on the UI thread. Showing requests focus for the WebView so the back key reaches
     * its key listener.
     */
    private void setVisibilityInternal(boolean visibility) {
        if (webLayout == null) {
            Logger.warning("Web layout is null and cannot set its visibility");
        } else {
            if (visibility) {
                webLayout.setVisibility(View.VISIBLE);
                if (webView != null) {
                    webView.requestFocus();
                }
            } else {
                // hide webLayout
                webLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Keeps one button for the fragment's life: created on first use and stored in the field, then
     * only restyled. Each call sets a new click listener that closes the overlay through the
     * presenter.
     */
    private Button getButton(ButtonConfig config) {
        if (button == null) {
            button = new Button(viewContext);
        }

        button.setText(config.getText());
        button.setTextColor(config.getTextColor());
        button.setBackgroundColor(config.getBackgroundColor());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.onButtonClick();
            }
        });
        return button;
    }

    /**
     * Example: x 20, y 30, width 100, height 40 gives a 100 by 40 button 20 pixels from the
     * overlay's left edge and 30 from its top.
     */
    private RelativeLayout.LayoutParams getButtonLayoutParams(Viewport buttonViewport) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(buttonViewport.getWidth(), buttonViewport.getHeight());
        layoutParams.leftMargin = buttonViewport.getX();
        layoutParams.topMargin = buttonViewport.getY();
        return layoutParams;
    }

}
