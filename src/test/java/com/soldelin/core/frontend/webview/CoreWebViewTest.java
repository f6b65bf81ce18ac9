/*
 * Tests CoreWebView on a fresh Robolectric activity by showing it with updateWebView and
 * setVisibility, then reading the overlay back from the activity's content view and its WebView
 * and close button from the overlay's first and second children. The shadow WebView never calls
 * its clients by itself, so each test plays the renderer by calling the captured WebViewClient or
 * WebChromeClient directly. Every ICoreWebViewCallbacks call is written into heard as a short
 * string, and the assertions compare that list. Two tests change static platform state, SDK_INT
 * and WebViewFactory's provider, and put it back in a finally block so later tests see the real
 * values.
 */
package com.soldelin.core.frontend.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.soldelin.core.frontend.webview.data.ButtonConfig;
import com.soldelin.core.frontend.webview.data.KeyList;
import com.soldelin.core.frontend.webview.data.Viewport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The web view overlay as the game shows it, through its start, on Robolectric's WebView. */
@RunWith(RobolectricTestRunner.class)
public class CoreWebViewTest {
    /**
     * The URL every show() loads; tests compare it with the shadow's last loaded URL and with the
     * strings written to heard.
     */
    private static final String PAGE = "https://shop.example.com/offer";
    private static final ButtonConfig CLOSE = new ButtonConfig("Close", Color.WHITE, Color.DKGRAY);

    /**
     * Each callback appends one string, such as "started <url>" or "closed"; assertions compare
     * the whole list, so both the order and the count of events matter.
     */
    private final List<String> heard = new ArrayList<>();
    private ActivityController<Activity> controller;
    private Activity activity;
    private CoreWebView coreWebView;
    private final ICoreWebViewCallbacks callbacks = new ICoreWebViewCallbacks() {
        @Override
        public void onWebViewClosed() {
            heard.add("closed");
        }

        @Override
        public void onPageLoadingStarted(String url) {
            heard.add("started " + url);
        }

        @Override
        public void onPageLoadingFinished(String url) {
            heard.add("finished " + url);
        }

        @Override
        public void onPageLoadingFailed(String error) {
            heard.add("failed " + error);
        }
    };

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so its content view exists
        // before CoreWebView attaches the overlay to it.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        coreWebView = new CoreWebView(activity, callbacks);
    }

    private void show() {
        // The first Viewport places the WebView and the second sizes the button;
        // showLoadsThePageInItsViewportWithTheCloseButton reads back (10, 20, 300, 400) as left
        // margin, top margin, width and height, and 80 as the button width.
        coreWebView.updateWebView(PAGE, new Viewport(10, 20, 300, 400), new Viewport(5, 5, 80, 40), CLOSE);
        coreWebView.setVisibility(true);
        // Runs any work the overlay posted to the main looper, so the assertions after show() see
        // the finished layout.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RelativeLayout overlay() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The overlay is taken to be the content view's last child, which holds only while nothing
        // else is added after it.
        return (RelativeLayout) content.getChildAt(content.getChildCount() - 1);
    }

    private WebView webView() {
        // The WebView is child 0 and the close button child 1; the other helpers and tests rely on
        // this order.
        return (WebView) overlay().getChildAt(0);
    }

    private WebViewClient client() {
        // The shadow keeps the client CoreWebView set on the WebView, so tests can call its
        // callbacks the way the renderer would.
        return shadowOf(webView()).getWebViewClient();
    }

    private void assertClosed() {
        assertEquals(View.GONE, overlay().getVisibility());
        // Closing loads about:blank, which also stops the page that was showing.
        assertEquals("about:blank", shadowOf(webView()).getLastLoadedUrl());
        // Requires exactly one "closed" and nothing else, so callers clear heard after any page
        // events they fed in.
        assertEquals(Collections.singletonList("closed"), heard);
    }

    @Test
    public void showLoadsThePageInItsViewportWithTheCloseButton() {
        show();

        assertEquals(View.VISIBLE, overlay().getVisibility());
        assertEquals(PAGE, shadowOf(webView()).getLastLoadedUrl());
        RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) webView().getLayoutParams();
        // Viewport(10, 20, 300, 400) gives leftMargin 10, topMargin 20, width 300 and height 400.
        assertEquals(Arrays.asList(10, 20, 300, 400), Arrays.asList(place.leftMargin, place.topMargin, place.width, place.height));
        Button button = (Button) overlay().getChildAt(1);
        assertEquals("Close", button.getText().toString());
        assertEquals(80, button.getLayoutParams().width);

        // A button viewport of zero size hides the existing Button instead of removing it, and the
        // same object stays at index 1.
        coreWebView.updateWebView(PAGE, new Viewport(0, 0, 100, 100), new Viewport(0, 0, 0, 0), CLOSE);
        assertSame(button, overlay().getChildAt(1));
        assertEquals(View.GONE, button.getVisibility());
        // A non-zero viewport shows that Button again without adding a second one, so the overlay
        // still has two children.
        coreWebView.updateWebView(PAGE, new Viewport(0, 0, 100, 100), new Viewport(1, 1, 60, 30), CLOSE);
        assertEquals(2, overlay().getChildCount());
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    @Test
    public void secondStartReusesTheAttachedOverlay() {
        show();
        ViewGroup content = activity.findViewById(android.R.id.content);
        int views = content.getChildCount();

        // A second CoreWebView on the same activity finds the overlay already attached and adds
        // nothing, yet its setVisibility acts on that shared overlay.
        new CoreWebView(activity, callbacks).setVisibility(false);

        assertEquals(views, content.getChildCount());
        assertEquals(View.GONE, overlay().getVisibility());
    }

    @Test
    public void overlayMovesToTheActivityARotationRecreates() {
        show();
        RelativeLayout overlay = overlay();
        ViewGroup oldContent = activity.findViewById(android.R.id.content);

        // recreate() gives a new Activity with a new content view, the way a rotation does.
        activity = controller.recreate().get();
        new CoreWebView(activity, callbacks).setVisibility(true);

        // The new instance moves the same overlay into the new activity's content view and removes
        // it from the old one.
        assertSame(overlay, overlay());
        assertEquals(-1, oldContent.indexOfChild(overlay));
        // The WebView's context is a ContextWrapper whose base becomes the new activity, so it
        // does not keep using the destroyed one.
        assertSame(activity, ((ContextWrapper) webView().getContext()).getBaseContext());
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }

    @Test
    public void closeButtonClosesTheOverlay() {
        show();

        overlay().getChildAt(1).performClick();

        assertClosed();
    }

    @Test
    public void quickTapOutsideTheWebViewClosesTheOverlay() {
        show();
        long down = SystemClock.uptimeMillis();

        // Point (600, 900) lies outside the WebView's area of x 10 to 310 and y 20 to 420; down
        // and up are 50 ms apart, under the 90 ms that WebViewPresenterTest shows no longer
        // closes.
        overlay().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 600, 900, 0));
        overlay().dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 600, 900, 0));

        assertClosed();
    }

    /** Hands Back to the WebView's key listener, as the window does; WebView's own dispatch is the renderer's. */
    private void pressBack() {
        // Reads the key listener from View's internal mListenerInfo.mOnKeyListener, so this
        // depends on those framework field names.
        View.OnKeyListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(webView(), "mListenerInfo"), "mOnKeyListener");
        listener.onKey(webView(), KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backGoesBackInTheHistoryOrCloses() {
        show();
        // The finished event is fed in before the history is built; its "finished" entry is
        // dropped when heard is cleared below.
        client().onPageFinished(webView(), PAGE);
        shadowOf(webView()).pushEntryToHistory(PAGE);
        // Two history entries make the shadow's canGoBack true for the first press.
        shadowOf(webView()).pushEntryToHistory(PAGE + "/details");
        heard.clear();

        pressBack();
        // With history, Back goes back once and neither closes nor reports anything.
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
        assertTrue(heard.isEmpty());

        // Once nothing is left to go back to, the same key closes the overlay.
        shadowOf(webView()).setCanGoBack(false);
        pressBack();
        assertClosed();
    }

    @Test
    public void pageWithACloseKeywordClosesTheOverlay() {
        // The keyword is lower case while the URL below has "Payment-Done"; the match still
        // closes, because the URL is compared in lower case.
        coreWebView.setKeysToCloseWebView(new KeyList(Collections.singletonList("payment-done")));
        show();
        heard.clear();

        client().onPageStarted(webView(), "https://shop.example.com/Payment-Done?id=1", null);

        assertEquals(View.GONE, overlay().getVisibility());
        // Checked with contains, because the same onPageStarted may also report "started" besides
        // "closed".
        assertTrue(heard.contains("closed"));
    }

    @Test
    public void pageEventsReachTheGameButNotForTheBlankPage() {
        show();

        client().onPageStarted(webView(), PAGE, null);
        client().onPageFinished(webView(), PAGE);
        // The about:blank load that closing produces is never reported, so the game sees only the
        // real page's two events.
        client().onPageStarted(webView(), "about:blank", null);
        client().onPageFinished(webView(), "about:blank");

        assertEquals(Arrays.asList("started " + PAGE, "finished " + PAGE), heard);
    }

    /**
     * A minimal request in which only the URL varies; every other property is fixed.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return false;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    /**
     * A host lookup failure, whose code ERROR_HOST_LOOKUP is -2, the value the "Error:: -2"
     * messages below check for.
     */
    private static final WebResourceError OFFLINE = new WebResourceError() {
        @Override
        public int getErrorCode() {
            return WebViewClient.ERROR_HOST_LOOKUP;
        }

        @Override
        public CharSequence getDescription() {
            return "net::ERR_NAME_NOT_RESOLVED";
        }
    };

    @Test
    public void loadErrorsReachTheGameUnlessIgnored() {
        // Errors for URLs that this pattern matches are not passed on to the game.
        coreWebView.setRegexToIgnoreErrors("https://ads\\.example\\.com/.*");
        show();

        client().onReceivedError(webView(), request("https://ads.example.com/banner"), OFFLINE);
        assertTrue(heard.isEmpty());
        // This URL contains the ad URL after "?from=" and is still reported, so the pattern has to
        // match the whole URL, not only a part of it.
        client().onReceivedError(webView(), request(PAGE + "?from=https://ads.example.com/x"), OFFLINE);
        assertEquals(1, heard.size());
        assertTrue(heard.get(0), heard.get(0).startsWith("failed Error:: -2"));

        int sdk = Build.VERSION.SDK_INT;
        // At LOLLIPOP_MR1 the deprecated four-argument onReceivedError is the one the client
        // handles; the real level is restored in finally even when the call throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            client().onReceivedError(webView(), WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", PAGE);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(2, heard.size());
        // The reported text is "Error:: <code>", then "Description: <description>" and then "Url:
        // <url>", joined by newlines.
        assertEquals("failed Error:: -2\nDescription: net::ERR_NAME_NOT_RESOLVED\nUrl: " + PAGE, heard.get(1));

        WebViewFragment fragment = (WebViewFragment) activity.getFragmentManager().findFragmentByTag(WebViewFragment.FRAGMENT_TAG);
        // The flag lives on the fragment registered under FRAGMENT_TAG; once it is set and the
        // overlay closes, later load errors are dropped.
        fragment.setIgnoreErrorsAfterClosing(true);
        overlay().getChildAt(1).performClick();
        // Cleared after the click so that only what the error produces is checked, not the
        // "closed" event.
        heard.clear();
        client().onReceivedError(webView(), request(PAGE), OFFLINE);
        assertTrue(heard.isEmpty());
    }

    @Test
    public void mailAndPhoneLinksOpenTheirAppsInsteadOfLoading() {
        show();
        ShadowActivity shadowActivity = shadowOf(activity);

        // mailto links start an ACTION_SENDTO activity, and returning true stops the WebView from
        // loading them itself.
        assertTrue(client().shouldOverrideUrlLoading(webView(), request("mailto:support@example.com")));
        assertEquals(Intent.ACTION_SENDTO, shadowActivity.getNextStartedActivity().getAction());
        // tel links start ACTION_DIAL in the same way.
        assertTrue(client().shouldOverrideUrlLoading(webView(), request("tel:+4912345")));
        assertEquals(Intent.ACTION_DIAL, shadowActivity.getNextStartedActivity().getAction());
        // Ordinary links return false, so the WebView loads them and no activity is started.
        assertFalse(client().shouldOverrideUrlLoading(webView(), request(PAGE + "/next")));
        assertNull(shadowActivity.getNextStartedActivity());
    }

    @Test
    public void newWindowLinksOpenInTheAppThatHandlesThem() {
        show();
        WebChromeClient chrome = shadowOf(webView()).getWebChromeClient();
        // The hit test result gives the link that was tapped, which onCreateWindow opens instead
        // of a new window.
        shadowOf(webView()).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, PAGE + "/terms"));

        // It returns false, so no WebView window is created, and the link goes out as ACTION_VIEW
        // with that URL as data.
        assertFalse(chrome.onCreateWindow(webView(), false, true, null));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse(PAGE + "/terms"), opened.getData());

        // With checkActivities on, starting an intent that no app resolves throws; the call below
        // still returns false without throwing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(webView()).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "no-such-app://open"));
        assertFalse(chrome.onCreateWindow(webView(), false, true, null));
    }

    /**
     * The renderer's part of reading a chooser result, which Robolectric's WebView lacks: an OK
     * result gives its data URI.
     */
    private static void useRendererStatics() {
        // The proxy answers parseFileChooserResult with the intent's data for RESULT_OK and with
        // null for anything else; every other Statics method returns null.
        ClassLoader loader = WebViewFactoryProvider.class.getClassLoader();
        Object statics = Proxy.newProxyInstance(loader, new Class<?>[]{WebViewFactoryProvider.Statics.class},
                (proxy, method, args) -> method.getName().equals("parseFileChooserResult")
                        && (int) args[0] == Activity.RESULT_OK ? new Uri[]{((Intent) args[1]).getData()} : null);
        // The provider returns those statics from getStatics and null from every other method.
        Object provider = Proxy.newProxyInstance(loader, new Class<?>[]{WebViewFactoryProvider.class},
                (proxy, method, args) -> method.getName().equals("getStatics") ? statics : null);
        // Installed as WebViewFactory's provider, so the platform's static parsing of a chooser
        // result goes through the proxy; the caller must set it back to null.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", provider);
    }

    @Test
    public void fileInputStartsTheChooserAndGetsItsResult() {
        show();
        List<Uri[]> chosen = new ArrayList<>();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return MODE_OPEN;
            }

            @Override
            public String[] getAcceptTypes() {
                return new String[]{"image/*"};
            }

            @Override
            public boolean isCaptureEnabled() {
                return false;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            }
        };

        // Returning true means the client keeps the callback and starts the params' intent for a
        // result.
        assertTrue(shadowOf(webView()).getWebChromeClient().onShowFileChooser(webView(), chosen::add, params));

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        Uri photo = Uri.parse("content://media/photo/1");
        useRendererStatics();
        try {
            // The result comes in through the overlay's fragment, with the request code it started
            // the chooser with, and the fragment passes the parsed URIs to the callback.
            activity.getFragmentManager().findFragmentByTag(WebViewFragment.FRAGMENT_TAG)
                    .onActivityResult(started.requestCode, Activity.RESULT_OK, new Intent().setData(photo));
        } finally {
            // Cleared in finally so later tests do not find the proxy provider.
            ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
        }
        assertEquals(1, chosen.size());
        assertEquals(photo, chosen.get(0)[0]);

        List<Uri> chosenByLegacyInput = new ArrayList<>();
        // The older openFileChooser path receives a single Uri; the proxy is removed by now, so
        // this path gets the URI from the result intent without the platform's parser.
        shadowOf(webView()).getWebChromeClient().openFileChooser(chosenByLegacyInput::add, "image/*", "");
        started = shadowOf(activity).getNextStartedActivityForResult();
        activity.getFragmentManager().findFragmentByTag(WebViewFragment.FRAGMENT_TAG)
                .onActivityResult(started.requestCode, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(Collections.singletonList(photo), chosenByLegacyInput);
    }

    @Test
    public void visibilityHidesAndShowsWithoutClosing() {
        show();

        // Hiding is not closing: the page stays loaded, nothing loads about:blank, and no "closed"
        // is reported.
        coreWebView.setVisibility(false);
        assertEquals(View.GONE, overlay().getVisibility());
        coreWebView.setVisibility(true);
        assertEquals(View.VISIBLE, overlay().getVisibility());
        assertEquals(PAGE, shadowOf(webView()).getLastLoadedUrl());
        assertTrue(heard.isEmpty());
    }
}
