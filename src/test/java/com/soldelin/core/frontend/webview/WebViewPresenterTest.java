/*
 * Tests WebViewPresenter's decisions on their own by giving it RecordingView, which writes down
 * each action the presenter asks for and reports a fixed WebView area of 100 to 300 in x and y.
 * Taps are pairs of down and up events at one point, with their duration set by the gap between
 * event times; keys and page starts are passed in directly. The assertions check the calls list in
 * order.
 */
package com.soldelin.core.frontend.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.soldelin.core.frontend.webview.data.KeyList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The overlay's rules for taps, keys and close keywords. */
@RunWith(RobolectricTestRunner.class)
public class WebViewPresenterTest {

    /** The overlay's Android side, recording what the presenter asks of it. */
    private static final class RecordingView implements IWebView {
        /**
         * One entry per action asked for, in call order.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * What webViewCanGoBack reports; tests set it before pressing Back.
         */
        boolean canGoBack;

        @Override
        public void closeWebView() {
            calls.add("close");
        }

        @Override
        public Rect getWebViewHitRect() {
            // Taps from 100 to 300 on both axes count as inside the WebView.
            return new Rect(100, 100, 300, 300);
        }

        @Override
        public void startDialActivity(Uri uri) {
            calls.add("dial");
        }

        @Override
        public void startSendToActivity(Uri uri) {
            calls.add("sendTo");
        }

        @Override
        public void webViewGoBack() {
            calls.add("back");
        }

        @Override
        public boolean webViewCanGoBack() {
            return canGoBack;
        }

        @Override
        public void startActivityForResult(Intent intent) {
            calls.add("forResult");
        }
    }

    /**
     * JUnit makes a new instance for each test method, so every test gets a new view and
     * presenter.
     */
    private final RecordingView view = new RecordingView();
    private final WebViewPresenter presenter = new WebViewPresenter(view);

    private void tap(int x, int y, long milliseconds) {
        presenter.onLayoutTouch(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_DOWN, x, y, 0));
        // Both events share downTime 0, and the up event's time is 1000 plus the given
        // milliseconds, so that sum sets the tap's duration.
        presenter.onLayoutTouch(MotionEvent.obtain(0, 1000 + milliseconds, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void onlyAQuickTapOutsideTheWebViewCloses() {
        // (200, 200) lies inside the hit rect, so even a 10 ms tap there does not close.
        tap(200, 200, 10);
        // At 90 ms the tap outside is too slow to close.
        tap(50, 50, 90);
        assertTrue(view.calls.isEmpty());

        // At 89 ms it is quick enough, so the limit lies between 89 and 90 ms.
        tap(50, 50, 89);
        assertEquals(Collections.singletonList("close"), view.calls);
    }

    @Test
    public void keysAreConsumedAndOnlyBackReleasedActs() {
        // Key events are always consumed: Back on key down does nothing, and neither does any key
        // other than Back.
        assertTrue(presenter.onWebViewKeyEvent(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(presenter.onWebViewKeyEvent(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)));
        assertTrue(view.calls.isEmpty());

        view.canGoBack = true;
        // Back released with history goes back; without history it closes.
        presenter.onWebViewKeyEvent(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        view.canGoBack = false;
        presenter.onWebViewKeyEvent(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(Arrays.asList("back", "close"), view.calls);
    }

    @Test
    public void closeKeywordsMatchTheUrlInLowerCaseOnce() {
        presenter.setKeysToCloseWebView(new KeyList(Arrays.asList("done", "cancel")));

        presenter.onPageStarted("https://shop.example.com/offer");
        assertTrue(view.calls.isEmpty());
        // The upper-case "DONE" matches "done", and "cancel" matches as well, but the overlay
        // closes only once.
        presenter.onPageStarted("https://shop.example.com/DONE/cancel");
        assertEquals(Collections.singletonList("close"), view.calls);
    }
}
