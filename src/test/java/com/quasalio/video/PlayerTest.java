/*
 * The native player jobs, driven through the "RvsApp" bridge against streams that the test serves
 * on 127.0.0.1: playback, overlay tracking, unsupported videos, native fullscreen, closing,
 * playback failure, and back and the lifecycle around an open player.
 */
package com.quasalio.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;

import androidx.media3.ui.PlayerView;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test gets a fresh local HTTP server. The player's real requests go to it on other threads,
 * which is why some asserts wait on the request queue or advance the looper in real time.
 */
public class PlayerTest extends AppTestBase {
  // A live playlist with no segments yet: the player keeps waiting on it without an error.
  private static final byte[] PLAYLIST = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n".getBytes(StandardCharsets.UTF_8);

  private HttpServer server;
  /**
   * Filled on the server's thread with the headers of each request. poll with a timeout waits for
   * the player's first request to arrive.
   */
  private final BlockingQueue<Headers> requests = new LinkedBlockingQueue<>();
  private String streamUrl;
  private PlayerView playerView;
  private View overlay;

  @Before public void serveStreams() throws Exception {
    // Port 0 lets the system pick a free port, and the URL is built from the bound address once
    // the server has started; a backlog of 0 uses the system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      requests.add(exchange.getRequestHeaders());
      // Paths under /missing get a 404 with no body, since a length of -1 tells HttpServer to send
      // none; every other path gets the playlist with its exact length.
      boolean missing = exchange.getRequestURI().getPath().startsWith("/missing");
      exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : PLAYLIST.length);
      if (!missing) exchange.getResponseBody().write(PLAYLIST);
      exchange.close();
    });
    server.start();
    streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/v.m3u8";
    playerView = view(R.id.native_player_view);
    overlay = view(R.id.native_player_container);
  }

  @After public void stopServer() {
    server.stop(0);
  }

  /**
   * The bridge arguments are the URL, an empty string, the start in seconds, then three numbers.
   * The asserts show top 100 and height 200 at scale 2 giving a translation of 200 and a height of
   * 400 pixels.
   */
  private void play(String url, double startSeconds) throws Exception {
    callBridge("onNativePlayRequest", url, "", startSeconds, 100.0, 200.0, 2.0);
  }

  private void pressFullscreenButton() {
    playerView.findViewById(androidx.media3.ui.R.id.exo_fullscreen).performClick();
  }

  @Test public void playRequestOpensOverlayAndStreamsWithPageSession() throws Exception {
    // A cookie set for the stream URL in the WebView's cookie store must reach the player's
    // request, together with the start page as Referer.
    CookieManager.getInstance().setCookie(streamUrl, "session=abc");
    play(streamUrl, 90);

    Headers request = requests.poll(20, TimeUnit.SECONDS);
    assertNotNull("the player asked for the stream", request);
    assertEquals("https://videohost.example/", request.getFirst("Referer"));
    assertTrue(request.getFirst("Cookie").contains("session=abc"));
    assertEquals(View.VISIBLE, overlay.getVisibility());
    assertEquals(200f, overlay.getTranslationY(), 0f);
    assertEquals(400, overlay.getLayoutParams().height);
    // A start of 90 s becomes a position of 90 × 1000 = 90_000 ms.
    assertEquals(90_000L, playerView.getPlayer().getCurrentPosition());

    scripts().clear();
    // After 5 s the activity evaluates a history-save script with the position to three decimals.
    // The position is still 90 because the playlist has no segments to play.
    idle(5000);
    assertTrue(anyScriptContains("rvs_playback_history_save"));
    assertTrue(anyScriptContains("position:'90.000'"));
  }

  @Test public void playRequestRulesOnUrlResumeTimeAndHeight() throws Exception {
    // A .html URL is refused and the overlay stays hidden.
    play("https://streamcdn.example/page.html", 90);
    assertEquals(View.GONE, overlay.getVisibility());

    // Start 3.0, top 10, height 0, scale 1. The test expects 26 s rather than the 3 s passed, by
    // the activity's resume-time rule.
    callBridge("onNativePlayRequest", streamUrl, "", 3.0, 10.0, 0.0, 1.0);
    assertEquals(View.VISIBLE, overlay.getVisibility());
    assertEquals(26_000L, playerView.getPlayer().getCurrentPosition());
    // A height of 0 gives a 16:9 box over the screen's width.
    int width = activity.getResources().getDisplayMetrics().widthPixels;
    // For example, a 1080 px wide screen gives 1080 × 9 / 16 = 607.5, which rounds to 608.
    assertEquals(Math.round(width * 9f / 16f), overlay.getLayoutParams().height);

    // The page hook also hands over stream paths under /watch that have no extension.
    String watchUrl = streamUrl.replace("/v.m3u8", "/watch/v");
    play(watchUrl, 90);
    assertEquals(Uri.parse(watchUrl), playerView.getPlayer().getCurrentMediaItem().localConfiguration.uri);
  }

  @Test public void viewportChangesMoveTheInlineOverlayOnly() throws Exception {
    // Before any play request, a viewport change moves nothing.
    callBridge("onNativeViewportChanged", 50.0, 100.0, 2.0);
    assertEquals(0f, overlay.getTranslationY(), 0f);

    play(streamUrl, 90);
    // Top -30 at scale 2 gives a translation of -60, so the box can scroll partly off screen;
    // height 150 × 2 gives 300.
    callBridge("onNativeViewportChanged", -30.0, 150.0, 2.0);
    assertEquals(-60f, overlay.getTranslationY(), 0f);
    assertEquals(300, overlay.getLayoutParams().height);
    // Unlike a play request, a height of 0 in a viewport update keeps the previous 300 rather than
    // using 16:9, while top 10 still moves the box to 20.
    callBridge("onNativeViewportChanged", 10.0, 0.0, 2.0);
    assertEquals(20f, overlay.getTranslationY(), 0f);
    assertEquals(300, overlay.getLayoutParams().height);

    pressFullscreenButton();
    // In native fullscreen, viewport changes from the page are ignored and the box keeps filling
    // the screen.
    callBridge("onNativeViewportChanged", 70.0, 100.0, 2.0);
    assertEquals(0f, overlay.getTranslationY(), 0f);
    assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, overlay.getLayoutParams().height);
  }

  @Test public void unsupportedVideoShowsToast() throws Exception {
    callBridge("onNativeUnsupported");
    assertEquals(activity.getString(R.string.native_player_unsupported), ShadowToast.getTextOfLatestToast());
  }

  @Test public void fullscreenButtonFillsScreenAndLeavingRestoresInlineBox() throws Exception {
    play(streamUrl, 90);
    // The settings control is hidden while the player is inline and shown only in fullscreen.
    View settings = playerView.findViewById(androidx.media3.ui.R.id.exo_settings);
    assertEquals(View.GONE, settings.getVisibility());

    pressFullscreenButton();
    // Advances the looper past the delayed orientation and window changes before checking them.
    idle(1500);
    assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, overlay.getLayoutParams().height);
    assertEquals(0f, overlay.getTranslationY(), 0f);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
      activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    assertEquals(View.VISIBLE, settings.getVisibility());
    // The previous, next and rewind and fast-forward-by-amount controls stay hidden even in
    // fullscreen.
    for (int id : new int[] {androidx.media3.ui.R.id.exo_prev, androidx.media3.ui.R.id.exo_next,
        androidx.media3.ui.R.id.exo_rew_with_amount, androidx.media3.ui.R.id.exo_ffwd_with_amount}) {
      assertEquals(View.GONE, playerView.findViewById(id).getVisibility());
    }

    // A second press leaves fullscreen and restores the last inline values, 400 high at 200.
    pressFullscreenButton();
    idle(500);
    assertEquals(400, overlay.getLayoutParams().height);
    assertEquals(200f, overlay.getTranslationY(), 0f);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT,
      activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
  }

  @Test public void closeButtonLeavesFullscreenThenClosesAndHandsPositionBack() throws Exception {
    play(streamUrl, 90);
    pressFullscreenButton();
    View close = view(R.id.native_player_close);

    // The first close only leaves fullscreen; the player stays open inline.
    close.performClick();
    assertEquals(View.VISIBLE, overlay.getVisibility());
    assertEquals(400, overlay.getLayoutParams().height);

    scripts().clear();
    // The second close releases the player, so getPlayer is null, sends the position back to the
    // page and clears the page's opening flag.
    close.performClick();
    assertEquals(View.GONE, overlay.getVisibility());
    assertNull(playerView.getPlayer());
    assertTrue(anyScriptContains("rvs_playback_history_save"));
    assertTrue(anyScriptContains("var p=90.000;"));
    assertTrue(anyScriptContains("window.__rvsNativeOpening=false;"));
  }

  @Test public void streamThatFailsTearsDownOnceAndBlocksPageVideo() throws Exception {
    // The 404 path makes playback fail; the poll makes sure the player really asked before the
    // test waits for the error.
    play(streamUrl.replace("/v.m3u8", "/missing.m3u8"), 90);
    assertNotNull(requests.poll(20, TimeUnit.SECONDS));
    // The error comes from the player's background loading, so the loop alternates looper time and
    // real sleeps, for up to 200 rounds or 50 s of looper time, until the first toast.
    for (int i = 0; i < 200 && ShadowToast.shownToastCount() == 0; i++) {
      idle(250);
      Thread.sleep(20);
    }
    assertEquals(activity.getString(R.string.native_player_strict_error), ShadowToast.getTextOfLatestToast());
    assertEquals(View.GONE, overlay.getVisibility());
    assertNull(playerView.getPlayer());
    assertTrue(anyScriptContains("window.__rvsStrictBlocked=true;"));
    // More idling must not raise a second toast, which shows the teardown runs once.
    idle(3000);
    assertEquals(1, ShadowToast.shownToastCount());
  }

  @Test public void backLeavesWebFullscreenThenNativeFullscreenThenPlayerThenHistory() throws Exception {
    play(streamUrl, 90);
    pressFullscreenButton();
    // An empty lambda serves as the custom-view callback.
    chromeClient().onShowCustomView(new View(activity), () -> { });

    // Each back press undoes one layer: web fullscreen, then native fullscreen, then the player,
    // then WebView history, and only then finishing.
    activity.onBackPressed();
    assertEquals(View.GONE, view(R.id.fullscreen_container).getVisibility());
    assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, overlay.getLayoutParams().height);
    activity.onBackPressed();
    assertEquals(400, overlay.getLayoutParams().height);
    activity.onBackPressed();
    assertEquals(View.GONE, overlay.getVisibility());
    // With history available, back calls goBack once and keeps the activity.
    shadowOf(webView).setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    shadowOf(webView).setCanGoBack(false);
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test public void lifecyclePausesResumesSurvivesRotationAndDestroyClosesPlayer() throws Exception {
    play(streamUrl, 90);
    scripts().clear();
    // Pause saves the position through a history script and pauses both the player and the
    // WebView; resume sets playWhenReady again.
    controller.pause();
    assertTrue(anyScriptContains("rvs_playback_history_save"));
    assertFalse(playerView.getPlayer().getPlayWhenReady());
    assertTrue(shadowOf(webView).wasOnPauseCalled());
    controller.resume();
    assertTrue(playerView.getPlayer().getPlayWhenReady());

    // A landscape configuration of 470 by 320 dp.
    Configuration landscape = new Configuration(activity.getResources().getConfiguration());
    landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
    landscape.screenWidthDp = 470;
    landscape.screenHeightDp = 320;
    scripts().clear();
    controller.configurationChange(landscape);
    // The same instance afterwards shows the activity handles the change itself without being
    // recreated, so the overlay and its height survive; after the delay a resize event goes to the
    // page.
    assertSame(activity, controller.get());
    assertEquals(View.VISIBLE, overlay.getVisibility());
    assertEquals(400, overlay.getLayoutParams().height);
    idle(180);
    assertTrue(anyScriptContains("new Event('resize')"));

    // Destroy hides the overlay, releases the player and destroys the WebView.
    controller.pause().stop().destroy();
    assertEquals(View.GONE, overlay.getVisibility());
    assertNull(playerView.getPlayer());
    assertTrue(shadowOf(webView).wasDestroyCalled());
  }
}
