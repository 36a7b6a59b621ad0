/*
 * Starts MainActivity as Android does and reaches it the way its callers do: the "RvsApp" bridge
 * object and the clients that the WebView holds, the layout's views, and the lifecycle.
 */
package com.quasalio.video;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecordingWebView.class)
public abstract class AppTestBase {
  ActivityController<MainActivity> controller;
  MainActivity activity;
  WebView webView;

  @Before public void startActivity() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    webView = activity.findViewById(R.id.web_view);
  }

  <T extends View> T view(int id) {
    return activity.findViewById(id);
  }

  WebViewClient webClient() {
    return shadowOf(webView).getWebViewClient();
  }

  WebChromeClient chromeClient() {
    return shadowOf(webView).getWebChromeClient();
  }

  List<String> scripts() {
    return ((ScriptRecordingWebView) Shadow.extract(webView)).scripts;
  }

  boolean anyScriptContains(String text) {
    return scripts().stream().anyMatch(script -> script.contains(text));
  }

  /** Calls a method of the "RvsApp" object as page script does: only those it exposes. */
  void callBridge(String name, Object... args) throws Exception {
    Object bridge = shadowOf(webView).getJavascriptInterface("RvsApp");
    for (Method method : bridge.getClass().getMethods()) {
      if (method.getName().equals(name)) {
        assertTrue(method.isAnnotationPresent(JavascriptInterface.class));
        method.setAccessible(true);
        method.invoke(bridge, args);
        return;
      }
    }
    throw new AssertionError("RvsApp has no " + name);
  }

  static void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }
}
