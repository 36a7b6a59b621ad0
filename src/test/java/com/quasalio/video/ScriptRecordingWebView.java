/*
 * Test shadow: Robolectric's WebView keeps only the last script it was given, so this one keeps
 * every script that MainActivity evaluates.
 */
package com.quasalio.video;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ScriptRecordingWebView extends ShadowWebView {
  final List<String> scripts = new ArrayList<>();

  @Implementation
  @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    scripts.add(script);
    super.evaluateJavascript(script, callback);
  }
}
