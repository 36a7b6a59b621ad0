/*
 * What the WebView's clients do while a page loads and asks for things: load feedback, the page
 * scripts, web fullscreen with the video size from the bridge, file upload and permissions.
 */
package com.quasalio.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The tests call the clients' callbacks directly with hand-built requests, errors and callbacks,
 * then read the views, the recorded scripts and the orientation that the activity changed.
 */
public class PageTest extends AppTestBase {
  /**
   * The error code is always host lookup and only the description varies, because the text the
   * error view shows comes from the description.
   */
  static WebResourceError error(String description) {
    return new WebResourceError() {
      @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
      @Override public CharSequence getDescription() { return description; }
    };
  }

  @Test public void loadShowsProgressAndMainFrameErrorsAndRetryReloads() {
    ProgressBar progress = view(R.id.progress_bar);
    View errorView = view(R.id.error_view);
    TextView errorText = view(R.id.error_text);
    String page = "https://videohost.example/watch/1";

    // onPageStarted shows the bar; onProgressChanged then copies the percentage into it and hides
    // the bar at 100.
    webClient().onPageStarted(webView, page, null);
    assertEquals(View.VISIBLE, progress.getVisibility());
    chromeClient().onProgressChanged(webView, 40);
    assertEquals(40, progress.getProgress());
    chromeClient().onProgressChanged(webView, 100);
    assertEquals(View.GONE, progress.getVisibility());

    // An error on a page resource (main frame false) must leave the error view hidden; only
    // main-frame errors count.
    webClient().onReceivedError(webView, LinkTest.request(page + "/a.png", false), error("image gone"));
    assertEquals(View.GONE, errorView.getVisibility());
    webClient().onReceivedError(webView, LinkTest.request(page, true), error("net::ERR_NAME_NOT_RESOLVED"));
    // onPageFinished after a main-frame error must not hide the error view that the error opened.
    webClient().onPageFinished(webView, page);
    assertEquals(View.VISIBLE, errorView.getVisibility());
    assertEquals("net::ERR_NAME_NOT_RESOLVED", errorText.getText().toString());
    // A description that is only whitespace falls back to offline_message instead of showing blank
    // text.
    webClient().onReceivedError(webView, LinkTest.request(page, true), error(" "));
    assertEquals(activity.getString(R.string.offline_message), errorText.getText().toString());

    // Retry hides the error view and loads the start page, not the watch page that failed.
    view(R.id.retry_button).performClick();
    assertEquals(View.GONE, errorView.getVisibility());
    assertEquals("https://videohost.example/", shadowOf(webView).getLastLoadedUrl());
  }

  /**
   * Each script starts with a guard on a window flag, so injecting both on every finished page
   * runs each body only once per page. The player hook calls back into the bridge's
   * onNativePlayRequest.
   */
  @Test public void finishedPageGetsGuardedSurfaceFixAndPlayerHook() {
    webClient().onPageFinished(webView, "https://videohost.example/");
    assertTrue(anyScriptContains("if(window.__rvsAppVideoFix)return;"));
    assertTrue(anyScriptContains("if(window.__rvsNativePlayerHook)return;"));
    assertTrue(anyScriptContains("RvsApp.onNativePlayRequest("));
  }

  /**
   * Counts hide calls so the test can check that each fullscreen callback is told exactly once.
   */
  private static final class Callback implements WebChromeClient.CustomViewCallback {
    int hidden;
    @Override public void onCustomViewHidden() { hidden++; }
  }

  @Test public void webFullscreenShowsViewInVideoOrientationAndBackButtonRestoresPage() throws Exception {
    FrameLayout fullscreen = view(R.id.fullscreen_container);
    View backButton = view(R.id.fullscreen_back_button);
    View videoView = new View(activity);
    Callback callback = new Callback();

    // A 0 by 0 size after 1080 by 1920 must not replace the stored size: the orientation chosen
    // later is still portrait, so zero sizes are ignored.
    callBridge("onVideoSize", 1080, 1920);
    callBridge("onVideoSize", 0, 0);
    chromeClient().onShowCustomView(videoView, callback);
    assertEquals(View.VISIBLE, fullscreen.getVisibility());
    assertEquals(fullscreen, videoView.getParent());
    assertEquals(View.VISIBLE, backButton.getVisibility());
    assertEquals(View.INVISIBLE, view(R.id.content_container).getVisibility());
    // The orientation is requested after a delay, so the looper is advanced 180 ms before it is
    // read.
    idle(180);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

    // A second custom view while one is already showing is refused: its callback is hidden at once
    // and the container keeps one child.
    Callback second = new Callback();
    chromeClient().onShowCustomView(new View(activity), second);
    assertEquals(1, second.hidden);
    assertEquals(1, fullscreen.getChildCount());

    // Cleared so that the resize script found below can only be one sent after leaving fullscreen.
    scripts().clear();
    backButton.performClick();
    assertEquals(1, callback.hidden);
    assertEquals(View.GONE, fullscreen.getVisibility());
    assertEquals(View.VISIBLE, view(R.id.content_container).getVisibility());
    idle(500);
    // After the delay, leaving fullscreen requests portrait and fires a resize event in the page
    // so it lays out again.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    assertTrue(anyScriptContains("new Event('resize')"));

    // Width greater than height, 1920 by 1080, selects landscape.
    callBridge("onVideoSize", 1920, 1080);
    chromeClient().onShowCustomView(videoView, new Callback());
    idle(180);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
  }

  @Test public void fileChooserHandsPickedUrisOrNullToThePage() {
    List<Uri[]> answers = new ArrayList<>();
    ValueCallback<Uri[]> callback = answers::add;
    // A true return means the activity keeps the callback. With null params the request is still
    // expected to open any type, openable only, with several picks allowed.
    assertTrue(chromeClient().onShowFileChooser(webView, callback, null));
    Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
    // The activity starts a chooser that wraps the open-document request in EXTRA_INTENT.
    Intent request = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
    assertTrue(request.hasCategory(Intent.CATEGORY_OPENABLE));
    assertEquals("*/*", request.getType());
    assertTrue(request.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

    Uri first = Uri.parse("content://docs/1");
    Uri second = Uri.parse("content://docs/2");
    Intent picked = new Intent();
    // Several picks arrive as ClipData, and each item's URI is passed on in order.
    picked.setClipData(new ClipData("files", new String[] {"*/*"}, new ClipData.Item(first)));
    picked.getClipData().addItem(new ClipData.Item(second));
    shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, picked);
    assertArrayEquals(new Uri[] {first, second}, answers.get(0));

    // Starting a chooser while another is pending answers the older callback with null, so the
    // page is never left waiting. The next result then answers only once.
    chromeClient().onShowFileChooser(webView, callback, null);
    chromeClient().onShowFileChooser(webView, callback, null);
    assertNull(answers.get(1));
    // A single pick comes back as the intent's data and reaches the page as a one-element array.
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
      Activity.RESULT_OK, new Intent().setData(first));
    assertArrayEquals(new Uri[] {first}, answers.get(2));

    chromeClient().onShowFileChooser(webView, callback, null);
    // A cancel hands null to the page; a total of four answers shows that no request was answered
    // twice.
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
      Activity.RESULT_CANCELED, null);
    assertNull(answers.get(3));
    assertEquals(4, answers.size());
  }

  /**
   * A camera request from the app's own start host must still be denied; grant throws, so any
   * grant fails the test.
   */
  @Test public void pagePermissionRequestsAreDenied() {
    boolean[] denied = {false};
    chromeClient().onPermissionRequest(new PermissionRequest() {
      @Override public Uri getOrigin() { return Uri.parse("https://videohost.example/"); }
      @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
      @Override public void grant(String[] resources) { throw new AssertionError("granted"); }
      @Override public void deny() { denied[0] = true; }
    });
    assertTrue(denied[0]);
  }
}
