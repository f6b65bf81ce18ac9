/*
 * Facade the game holds. Every call is forwarded to one WebViewFragment that the constructor finds
 * or creates.
 */
package com.soldelin.core.frontend.webview;

import android.app.Activity;
import android.app.FragmentManager;

import com.soldelin.core.frontend.webview.data.ButtonConfig;
import com.soldelin.core.frontend.webview.data.KeyList;
import com.soldelin.core.frontend.webview.data.Viewport;

/**
 * The web view overlay as the game calls it. Create it on the UI thread: it attaches the retained
 * WebViewFragment to the activity under WebViewFragment.FRAGMENT_TAG, or reuses the one already
 * attached, and gives it the game's callbacks. Its methods may then be called from any thread.
 */
public class CoreWebView {
    /**
     * The one fragment every call goes to, fixed in the constructor.
     */
    private final WebViewFragment fragment;

    public CoreWebView(Activity activity, ICoreWebViewCallbacks callbacks) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        // Looking up the tag first means a second CoreWebView, or one made after the activity is
        // recreated, reuses the fragment instead of stacking a new one.
        WebViewFragment attached = (WebViewFragment) fragmentManager.findFragmentByTag(WebViewFragment.FRAGMENT_TAG);
        if (attached == null) {
            attached = new WebViewFragment();
            // commitNow attaches the fragment before the constructor returns, so the next lookup
            // or forwarded call already sees it.
            fragmentManager.beginTransaction().add(attached, WebViewFragment.FRAGMENT_TAG).commitNow();
        }
        // Set on a reused fragment too, so the newest caller's callbacks replace any earlier ones.
        attached.setCallbacks(callbacks);
        this.fragment = attached;
    }

    /**
     * Loads the URL in the web view, placed at its viewport, with the close button at its own
     * viewport. A null config or an empty button viewport hides the button.
     */
    public void updateWebView(String url, Viewport webViewViewport, Viewport buttonViewport, ButtonConfig config) {
        fragment.updateWebView(url, webViewViewport, buttonViewport, config);
    }

    public void setVisibility(boolean visibility) {
        fragment.setVisibility(visibility);
    }

    public void setRegexToIgnoreErrors(String regex) {
        fragment.setRegexToIgnoreErrors(regex);
    }

    public void setKeysToCloseWebView(KeyList keysToCloseWebView) {
        fragment.setKeysToCloseWebView(keysToCloseWebView);
    }
}
