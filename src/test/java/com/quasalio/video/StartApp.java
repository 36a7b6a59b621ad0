/*
 * The start: Robolectric builds MainActivity and takes it through create, start and resume as
 * Android does, then this prints what the WebView loaded and whether the page bridge is there.
 * Its name keeps it out of the default test run; the README's start command runs it.
 */
package com.quasalio.video;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test public void start() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
    WebView webView = activity.findViewById(R.id.web_view);
    System.out.println("Loaded: " + shadowOf(webView).getLastLoadedUrl());
    System.out.println("RvsApp bridge registered: " + (shadowOf(webView).getJavascriptInterface("RvsApp") != null));
  }
}
