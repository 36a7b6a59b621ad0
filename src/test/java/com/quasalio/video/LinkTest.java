/*
 * Link routing, popup windows and downloads: what the WebView's clients and download listener do
 * with the URLs that the page hands them.
 */
package com.quasalio.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

public class LinkTest extends AppTestBase {
  /**
   * Builds a minimal request for the request-taking override: only the URL and the main-frame flag
   * vary, and PageTest reuses it to tell main-frame errors apart from errors on resources inside a
   * page.
   */
  static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /**
   * Robolectric queues the activities started from this activity, and each call takes the next one
   * off that queue, so null means the client started nothing since the last read.
   */
  private Intent nextStarted() {
    return shadowOf(activity).getNextStartedActivity();
  }

  /**
   * The String overload of shouldOverrideUrlLoading is deprecated, but the test calls both
   * overloads so that both routes are held to the same answer.
   */
  @SuppressWarnings("deprecation")
  @Test public void internalLinksStayAndOthersOpenInAnotherApp() {
    WebViewClient client = webClient();
    // These URLs cover both schemes, a www prefix and an upper-case subdomain, so the expected
    // false answers show that the host match ignores case and accepts subdomains of the listed
    // hosts.
    for (String url : new String[] {"https://videohost.example/watch/1", "http://www.videohost-mirror.example/",
        "https://streamcdn.example/v", "https://edge.STREAMCDN.example/v"}) {
      assertFalse(url, client.shouldOverrideUrlLoading(webView, request(url, true)));
      assertFalse(url, client.shouldOverrideUrlLoading(webView, url));
    }
    // No in-app URL may start another app.
    assertNull(nextStarted());

    // A true return tells the WebView that the client took the URL; the test then expects a
    // browsable VIEW intent that carries the URL unchanged.
    assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example/a", true)));
    Intent intent = nextStarted();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("https://other.example/a", intent.getDataString());
    assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
    // A non-web scheme passed through the String overload is also handed to another app rather
    // than loaded.
    assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:a@b.example"));
    assertEquals("mailto:a@b.example", nextStarted().getDataString());
  }

  @Test public void intentUriIsReducedBeforeLaunch() {
    // The URI names both a target package and an explicit component.
    String uri = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;"
      + "component=com.example.scanner/.Secret;end";
    assertTrue(webClient().shouldOverrideUrlLoading(webView, request(uri, true)));
    Intent intent = nextStarted();
    assertEquals("zxing://scan/", intent.getDataString());
    assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
    assertNull(intent.getComponent());
    assertNull(intent.getSelector());
  }

  @Test public void linkThatNoAppTakesShowsToast() {
    // With checkActivities on, starting an intent that no activity resolves throws
    // ActivityNotFoundException. The activity must turn that into the toast and still report the
    // URL as taken.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertTrue(webClient().shouldOverrideUrlLoading(webView, request("https://other.example/a", true)));
    assertEquals(activity.getString(R.string.no_app_for_link), ShadowToast.getTextOfLatestToast());
  }

  private WebView openPopup() {
    // onCreateWindow must put the new WebView into the transport carried as the message's obj; the
    // test reads it back from the transport afterwards.
    WebView.WebViewTransport transport = webView.new WebViewTransport();
    Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
    // The arguments mean "not a dialog" and "user gesture"; a true return means the client created
    // the window.
    assertTrue(chromeClient().onCreateWindow(webView, false, true, message));
    return transport.getWebView();
  }

  @Test public void popupGetsOwnWebViewWithSameRoutingShowsOverPageAndClosesOnBackOrWithActivity() {
    WebView popup = openPopup();
    assertTrue(popup.getSettings().getJavaScriptEnabled());
    WebViewClient popupClient = shadowOf(popup).getWebViewClient();
    assertFalse(popupClient.shouldOverrideUrlLoading(popup, request("https://videohost.example/p", true)));
    assertTrue(popupClient.shouldOverrideUrlLoading(popup, request("https://other.example/p", true)));
    assertEquals("https://other.example/p", nextStarted().getDataString());

    // The popup stays detached until its first page starts, and is then shown over the page inside
    // the content container.
    assertNull(popup.getParent());
    popupClient.onPageStarted(popup, "https://videohost.example/p", null);
    assertSame(view(R.id.content_container), popup.getParent());
    // While a popup is showing, back removes and destroys the popup instead of leaving the
    // activity.
    activity.onBackPressed();
    assertNull(popup.getParent());
    assertTrue(shadowOf(popup).wasDestroyCalled());
    assertFalse(activity.isFinishing());

    WebView secondPopup = openPopup();
    // A popup that is still open when the activity is destroyed must be destroyed along with it.
    controller.pause().stop().destroy();
    assertTrue(shadowOf(secondPopup).wasDestroyCalled());
  }

  @Test public void downloadIsQueuedAndOneThatCannotBeGoesToLinkRouting() {
    // The arguments are the URL, user agent, content disposition, MIME type and length. The quoted
    // filename in the disposition becomes both the request's title and the file name in the public
    // Download folder.
    shadowOf(webView).getDownloadListener().onDownloadStart("https://videohost.example/files/report",
      "TestAgent", "attachment; filename=\"report.pdf\"", "application/pdf", 10);
    DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(0));
    assertEquals("application/pdf", request.getMimeType());
    assertTrue(request.getRequestHeaders().contains(new Pair<>("User-Agent", "TestAgent")));
    assertEquals("report.pdf", request.getTitle());
    assertTrue(request.getDestination().toString().endsWith("/Download/report.pdf"));
    assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
    assertEquals(activity.getString(R.string.download_started), ShadowToast.getTextOfLatestToast());

    // DownloadManager.Request accepts only http and https URIs, so this ftp download is expected
    // to fall through to link routing and open as a VIEW intent.
    shadowOf(webView).getDownloadListener().onDownloadStart("ftp://files.example/a.zip", "TestAgent", null, "application/zip", 1);
    assertEquals("ftp://files.example/a.zip", nextStarted().getDataString());
  }
}
