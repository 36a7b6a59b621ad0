/*
 * The start: window, WebView set-up, the start page or the saved history, and the back callback.
 */
package com.quasalio.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.window.OnBackInvokedCallback;
import android.window.WindowOnBackInvokedDispatcher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The tests check the window and WebView set-up after a normal start, a start from saved state,
 * and the registered back callback.
 */
public class StartTest extends AppTestBase {
  @Test public void startSetsUpWindowAndWebViewAndLoadsStartPage() {
    assertEquals(Color.rgb(8, 10, 16), activity.getWindow().getStatusBarColor());
    assertEquals(Color.rgb(8, 10, 16), activity.getWindow().getNavigationBarColor());
    // The keep-screen-on bit must be set among the window flags.
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    WebSettings settings = webView.getSettings();
    assertTrue(settings.getJavaScriptEnabled());
    assertTrue(settings.getDomStorageEnabled());
    // File access is off, and multiple windows are on, which the popup tests in LinkTest rely on.
    assertFalse(settings.getAllowFileAccess());
    assertTrue(settings.supportMultipleWindows());
    assertNotNull(shadowOf(webView).getJavascriptInterface("RvsApp"));
    assertNotNull(webClient());
    assertNotNull(chromeClient());
    assertNotNull(shadowOf(webView).getDownloadListener());
    assertEquals("https://videohost.example/", shadowOf(webView).getLastLoadedUrl());
  }

  @Test public void savedStateRestoresHistoryInsteadOfLoadingStartPage() {
    // Gives the shadow a history entry, which saveInstanceState then writes into the bundle.
    shadowOf(webView).pushEntryToHistory("https://videohost.example/watch/7");
    Bundle state = new Bundle();
    controller.saveInstanceState(state);

    // setup(state) passes the bundle to onCreate. Since the restored WebView's last load is the
    // saved page, the start page was not loaded over it.
    MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(state).get();
    WebView restoredWebView = restored.findViewById(R.id.web_view);
    assertEquals("https://videohost.example/watch/7", shadowOf(restoredWebView).getLastLoadedUrl());
  }

  /** The platform keeps the callback for apps that opt in to back callbacks; this test opts in. */
  @Test public void backCallbackIsRegisteredAndUnregisteredOnDestroy() {
    // This must be set before the activity is built so that its registration is kept.
    RuntimeEnvironment.getApplication().getApplicationInfo().setEnableOnBackInvokedCallback(true);
    ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).setup();
    WebView startedWebView = started.get().findViewById(R.id.web_view);
    WindowOnBackInvokedDispatcher dispatcher = (WindowOnBackInvokedDispatcher)
      started.get().getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher();
    // The top callback is the activity's own; invoking it while history exists goes back once.
    OnBackInvokedCallback callback = dispatcher.getTopCallback();
    shadowOf(startedWebView).setCanGoBack(true);
    callback.onBackInvoked();
    assertEquals(1, shadowOf(startedWebView).getGoBackInvocations());

    started.pause().stop().destroy();
    // Once the activity is destroyed, its callback is no longer on top, showing it was
    // unregistered.
    assertNotEquals(callback, dispatcher.getTopCallback());
  }
}
