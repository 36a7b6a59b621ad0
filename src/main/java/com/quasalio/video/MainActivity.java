/*
 * Hosts a video website in a WebView and, when injected page scripts report a playing video, lays
 * a media3 ExoPlayer over the page's player box. Those scripts call back through the bridge
 * registered as "RvsApp": they send a play request with the stream URL, resume time and on-screen
 * rectangle, then keep the overlay aligned as the page scrolls. Two separate fullscreen paths
 * exist: the WebView's custom view (customView, hideFullscreen) and the native player's own
 * fullscreen (nativeFullscreen, setNativeFullscreen). Each path saves and restores orientation and
 * display-cutout mode. Native position goes back into the page when the player closes or fails,
 * and is also posted to a history endpoint through page script.
 */
package com.quasalio.video;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class MainActivity extends Activity {
  private static final String START_URL = "https://videohost.example/";
  /**
   * Request code that onActivityResult matches before it hands the picked URIs to
   * filePathCallback.
   */
  private static final int FILE_CHOOSER_REQUEST = 7101;
  /**
   * Seek target used when the requested resume position is 3000 ms or less. For example,
   * startSeconds 2.5 gives 2500 ms, so playback starts at 26000 ms instead, while startSeconds 90
   * gives 90000 ms and is used as is.
   */
  private static final long NEW_VIDEO_START_POSITION_MS = 26_000L;
  private static final boolean DISABLE_PREROLL_TEST = false;
  /**
   * Chooses what onPlayerError posts: strictNativeFailure when true, which keeps the page video
   * blocked, or fallbackToWebPlayer when false, which resumes playback in the page.
   */
  private static final boolean STRICT_NATIVE_ONLY = true;
  // Hosts that stay inside the app's WebView; everything else is handed to other apps.
  private static final Set<String> INTERNAL_HOSTS = new HashSet<>(Arrays.asList(
    "videohost.example", "www.videohost.example", "videohost-mirror.example", "www.videohost-mirror.example"
  ));

  private FrameLayout rootView;
  private FrameLayout contentContainer;
  private FrameLayout fullscreenContainer;
  private View customView;
  private WebView webView;
  private ProgressBar progressBar;
  private View errorView;
  private TextView errorText;
  private TextView fullscreenBackButton;
  private ValueCallback<Uri[]> filePathCallback;
  private WebChromeClient.CustomViewCallback customViewCallback;
  private FrameLayout nativePlayerContainer;
  private PlayerView nativePlayerView;
  private ExoPlayer nativePlayer;
  /**
   * Gates history ticks, back handling, bridge viewport updates and lifecycle resume and pause.
   * openNativePlayer sets it, and every teardown path clears it.
   */
  private boolean nativePlayerActive = false;
  private boolean nativeFullscreen = false;
  /**
   * Set by the first player error so that later errors from the same failure do not post a second
   * recovery. It is cleared 1500 ms after recovery, or when a new player opens.
   */
  private boolean nativeFallbackInProgress = false;
  private long nativeResumePositionMs = 0L;
  /**
   * Start from a 16:9 default, which openNativePlayer resets on every open, until
   * onVideoSizeChanged reports real dimensions. Only the fullscreen orientation choice reads them.
   */
  private int nativeVideoWidth = 16;
  private int nativeVideoHeight = 9;
  /**
   * Inline position and height in physical pixels, taken from the page's CSS pixels times
   * devicePixelRatio (never less than 1). A height of 0 makes applyNativeInlineLayout fall back to
   * a 16:9 box.
   */
  private int nativeInlineTop = 0;
  private int nativeInlineHeight = 0;
  /**
   * Cutout mode saved when native fullscreen starts. It is restored on exit and by the fallback
   * and strict-failure teardowns.
   */
  private int nativeCutoutModeBeforeFullscreen = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
  /**
   * Bound to the main looper, so historyTick and the delayed reset of nativeFallbackInProgress run
   * on the UI thread, where the player and WebView are used.
   */
  private final Handler historyHandler = new Handler(Looper.getMainLooper());
  // Periodically saves the native player's position while it is active.
  private final Runnable historyTick = new Runnable() {
    @Override public void run() {
      saveNativePlaybackHistory();
      if (nativePlayerActive) {
        historyHandler.postDelayed(this, 5000L);
      }
    }
  };
  /**
   * Popup WebViews created by onCreateWindow, kept so that onDestroy can stop and destroy each
   * one.
   */
  private final Set<WebView> popupWebViews = new HashSet<>();
  private OnBackInvokedCallback onBackInvokedCallback;
  /**
   * Orientation captured when the WebView's custom view enters fullscreen. hideFullscreen uses it
   * for its first orientation request.
   */
  private int orientationBeforeFullscreen = Configuration.ORIENTATION_PORTRAIT;
  private int cutoutModeBeforeFullscreen = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
  /**
   * Volatile because onVideoSize writes it on the JavaScript bridge thread and onShowCustomView
   * reads it on the UI thread. A height equal to or greater than the width counts as portrait.
   */
  private volatile boolean portraitVideo = false;
  /**
   * showError sets this and each page start clears it, so onPageFinished hides the error view only
   * when no main-frame error happened during that load.
   */
  private boolean pageHadError = false;

  /**
   * Views must be looked up before configureWebView, which uses webView. With no saved state the
   * start page loads. Otherwise the WebView history saved by onSaveInstanceState is restored.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().setStatusBarColor(Color.rgb(8, 10, 16));
    getWindow().setNavigationBarColor(Color.rgb(8, 10, 16));
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    setContentView(R.layout.activity_main);

    rootView = findViewById(R.id.root_view);
    contentContainer = findViewById(R.id.content_container);
    webView = findViewById(R.id.web_view);
    progressBar = findViewById(R.id.progress_bar);
    errorView = findViewById(R.id.error_view);
    errorText = findViewById(R.id.error_text);
    fullscreenBackButton = findViewById(R.id.fullscreen_back_button);
    fullscreenContainer = findViewById(R.id.fullscreen_container);
    nativePlayerContainer = findViewById(R.id.native_player_container);
    nativePlayerView = findViewById(R.id.native_player_view);
    TextView nativePlayerClose = findViewById(R.id.native_player_close);
    Button retryButton = findViewById(R.id.retry_button);

    configureWebView();
    registerBackCallback();

    retryButton.setOnClickListener(view -> {
      hideError();
      webView.loadUrl(START_URL);
    });
    fullscreenBackButton.setOnClickListener(view -> hideFullscreen());
    // In native fullscreen the first press only returns to inline mode, and a second press closes
    // the player.
    nativePlayerClose.setOnClickListener(view -> {
      if (nativeFullscreen) {
        setNativeFullscreen(false);
      } else {
        closeNativePlayer();
      }
    });
    // The fullscreen button listener receives the new fullscreen boolean directly. The initial
    // controller setup is the inline one, with skip buttons and settings hidden.
    nativePlayerView.setControllerShowTimeoutMs(3500);
    nativePlayerView.setKeepContentOnPlayerReset(false);
    nativePlayerView.setFullscreenButtonClickListener(this::setNativeFullscreen);
    nativePlayerView.setFullscreenButtonState(false);
    updateNativeControllerForFullscreen(false);

    if (savedInstanceState == null) {
      webView.loadUrl(START_URL);
    } else {
      webView.restoreState(savedInstanceState);
    }
  }

  private void configureWebView() {
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(true);
    settings.setLoadsImagesAutomatically(true);
    // Lets injected scripts and the page start playback without a tap, which the native hook
    // relies on when it pauses and resumes page videos.
    settings.setMediaPlaybackRequiresUserGesture(false);
    // With multiple windows supported, window.open and target links reach onCreateWindow instead
    // of replacing the current page.
    settings.setJavaScriptCanOpenWindowsAutomatically(true);
    settings.setSupportMultipleWindows(true);
    settings.setAllowContentAccess(true);
    // No file-scheme access. Content access stays on for content URIs.
    settings.setAllowFileAccess(false);
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setGeolocationEnabled(false);
    settings.setBuiltInZoomControls(false);
    settings.setDisplayZoomControls(false);
    settings.setSupportZoom(false);
    settings.setUseWideViewPort(true);
    settings.setLoadWithOverviewMode(true);
    settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

    CookieManager cookieManager = CookieManager.getInstance();
    // Third-party cookies are accepted so that embedded players on other hosts keep their
    // sessions. openNativePlayer later copies cookies from this same CookieManager.
    cookieManager.setAcceptThirdPartyCookies(webView, true);
    cookieManager.setAcceptCookie(true);
    WebView.setWebContentsDebuggingEnabled(false);

    webView.setBackgroundColor(Color.rgb(8, 10, 16));
    webView.setVerticalScrollBarEnabled(false);
    webView.setHorizontalScrollBarEnabled(false);
    webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    // Registered before the first load so that injected scripts find window.RvsApp. The name must
    // match the string those scripts call.
    webView.addJavascriptInterface(new VideoSizeBridge(), "RvsApp");
    // The second argument, false, keeps the renderer at important priority even while the WebView
    // is not visible.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      webView.setRendererPriorityPolicy(
        WebView.RENDERER_PRIORITY_IMPORTANT,
        false
      );
    }
    webView.setWebViewClient(new AppWebViewClient());
    webView.setWebChromeClient(new AppWebChromeClient());
    webView.setDownloadListener(new AppDownloadListener());
  }

  /**
   * From API 33 onward, back gestures come through OnBackInvokedCallback. Older releases reach
   * handleBack through onBackPressed. The callback is kept so that onDestroy can unregister it.
   */
  private void registerBackCallback() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      onBackInvokedCallback = this::handleBack;
      WindowApiHelper.getBackDispatcher(this).registerOnBackInvokedCallback(
        OnBackInvokedDispatcher.PRIORITY_DEFAULT,
        onBackInvokedCallback
      );
    }
  }

  private boolean isInternalUrl(Uri uri) {
    if (uri == null) return false;
    String scheme = uri.getScheme();
    String host = uri.getHost();
    if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return false;
    if (host == null) return false;
    String lowerHost = host.toLowerCase(Locale.ROOT);
    return INTERNAL_HOSTS.contains(lowerHost) || lowerHost.equals("streamcdn.example") || lowerHost.endsWith(".streamcdn.example");
  }

  /**
   * Returns false only for internal URLs, which lets the WebView load them. Every other URL
   * returns true, so the WebView never navigates away, even when no app can take the link or
   * launching throws.
   */
  private boolean handleUrl(WebView view, Uri uri) {
    if (uri == null) return false;
    if (isInternalUrl(uri)) return false;

    String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
    if ("intent".equals(scheme)) {
      try {
        // The page's intent URI is reduced before launch. The BROWSABLE category is added and the
        // component and selector are cleared, so resolution goes only through activities that
        // accept browsable links.
        Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        startActivity(intent);
        return true;
      } catch (ActivityNotFoundException ignored) {
        Toast.makeText(this, R.string.no_app_for_link, Toast.LENGTH_SHORT).show();
        return true;
      } catch (Exception ignored) {
        return true;
      }
    }
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      intent.addCategory(Intent.CATEGORY_BROWSABLE);
      startActivity(intent);
      return true;
    } catch (ActivityNotFoundException ignored) {
      Toast.makeText(this, R.string.no_app_for_link, Toast.LENGTH_SHORT).show();
      return true;
    } catch (Exception ignored) {
      return true;
    }
  }

  /**
   * A null or blank description shows the offline message instead.
   */
  private void showError(String description) {
    pageHadError = true;
    errorText.setText((description == null || description.trim().isEmpty())
      ? getString(R.string.offline_message)
      : description);
    errorView.setVisibility(View.VISIBLE);
    progressBar.setVisibility(View.GONE);
  }

  private void hideError() {
    pageHadError = false;
    errorView.setVisibility(View.GONE);
  }

  /**
   * Does nothing when no custom view is shown, so onDestroy can call it unconditionally.
   * Orientation is first restored from orientationBeforeFullscreen, then 500 ms later set to
   * portrait while the page gets a resize event, so the sequence ends in portrait.
   */
  private void hideFullscreen() {
    if (customView == null) return;
    setRequestedOrientation(orientationBeforeFullscreen == Configuration.ORIENTATION_LANDSCAPE
      ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
      : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    fullscreenContainer.removeView(customView);
    fullscreenContainer.setVisibility(View.GONE);
    contentContainer.setVisibility(View.VISIBLE);
    webView.setVisibility(View.VISIBLE);
    customView = null;
    fullscreenBackButton.setVisibility(View.GONE);
    if (customViewCallback != null) {
      // Tells the WebView its fullscreen view is gone. The callback is then cleared so a second
      // call cannot signal it again.
      customViewCallback.onCustomViewHidden();
      customViewCallback = null;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowInsetsController controller = getWindow().getInsetsController();
      if (controller != null) {
        controller.show(WindowInsets.Type.systemBars());
      }
    } else {
      getWindow().getDecorView().setSystemUiVisibility(0);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      WindowManager.LayoutParams attributes = getWindow().getAttributes();
      WindowApiHelper.setLayoutInDisplayCutoutMode(attributes, cutoutModeBeforeFullscreen);
      getWindow().setAttributes(attributes);
    }
    // Re-applies insets so the content lays out again now that the system bars are shown.
    contentContainer.requestApplyInsets();
    contentContainer.postDelayed(() -> {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      notifyWebContentResize();
    }, 500);
  }

  /**
   * Along with relayout and redraw, dispatches a synthetic window resize event so that page
   * scripts recompute player sizes after the containers change.
   */
  private void notifyWebContentResize() {
    if (webView == null) return;
    webView.requestLayout();
    webView.invalidate();
    webView.evaluateJavascript(
      "window.dispatchEvent(new Event('resize'));",
      null
    );
  }

  // Keeps the page's video.js controls visible and reports video dimensions to the app.
  private void installVideoSurfaceFix() {
    if (webView == null) return;
    // A window flag makes the script run once per document, even though onPageFinished injects it
    // after every load. Media events do not bubble, so capture-phase listeners on document catch
    // them from any video. After 80 ms each one syncs poster and play-button state, re-enables
    // video.js controls, and reports the size through RvsApp.onVideoSize for the active, main or
    // unpaused video. The injected style keeps the control bar visible.
    String script =
      "(function(){" +
      "if(window.__rvsAppVideoFix)return;" +
      "window.__rvsAppVideoFix=true;" +
      "var activeVideo=null;" +
      "function sync(v){" +
      "if(!v||v.tagName!=='VIDEO')return;" +
      "var box=v.closest? v.closest('.video-js'):null;" +
      "var poster=box? box.querySelector('.vjs-poster'):null;" +
      "var big=box? box.querySelector('.vjs-big-play-button'):null;" +
      "var playing=!v.paused&&!v.ended;" +
      "if(playing){" +
      "window.dispatchEvent(new Event('resize'));" +
      "v.style.opacity='1';" +
      "if(poster)poster.style.display='none';" +
      "if(big)big.style.display='none';" +
      "if(box){box.classList.add('vjs-playing');box.classList.remove('vjs-paused');}" +
      "}else{" +
      "if(big)big.style.display='';" +
      "if(box){box.classList.remove('vjs-playing');box.classList.add('vjs-paused');}" +
      "}" +
      "}" +
      "function reportSize(v){" +
      "if(!v||!v.videoWidth||!v.videoHeight)return;" +
      "var mainVideo=document.querySelector('.video-js video');" +
      "if(v.paused&&v!==activeVideo&&v!==mainVideo)return;" +
      "if(window.RvsApp&&RvsApp.onVideoSize){RvsApp.onVideoSize(v.videoWidth,v.videoHeight);}" +
      "}" +
      "function enableControls(){" +
      "if(!window.videojs||typeof videojs.getPlayers!=='function')return;" +
      "var ps=videojs.getPlayers();" +
      "Object.keys(ps).forEach(function(k){" +
      "var p=ps[k];" +
      "if(!p||typeof p.el!=='function')return;" +
      "try{if(typeof p.controls==='function')p.controls(true);}catch(e){}" +
      "var el=p.el();" +
      "el.classList.remove('vjs-controls-disabled');" +
      "el.classList.add('vjs-controls-enabled');" +
      "try{if(typeof p.userActive==='function')p.userActive(true);}catch(e){}" +
      "});" +
      "}" +
      "if(!document.getElementById('rvs-app-video-controls')){" +
      "var st=document.createElement('style');" +
      "st.id='rvs-app-video-controls';" +
      "st.textContent='.video-js.vjs-controls-enabled .vjs-control-bar{display:flex!important;visibility:visible!important;opacity:1!important;pointer-events:auto!important}.video-js.vjs-controls-enabled .vjs-big-play-button{display:none!important}';" +
      "document.head.appendChild(st);" +
      "}" +
      "enableControls();" +
      "['loadedmetadata','playing','pause','ended'].forEach(function(n){" +
      "document.addEventListener(n,function(e){if(n==='playing')activeVideo=e.target;setTimeout(function(){reportSize(e.target);sync(e.target);enableControls();},80);},true);" +
      "});" +
      "})();";
    // The script's result is not needed, so no callback is passed.
    webView.evaluateJavascript(script, null);
  }

  // Intercepts playback of page videos and asks the app to play them in the native player.
  private void installNativePlayerHook() {
    // Window globals set here (__rvsNativeOpening, __rvsStrictBlocked, __rvsNativeBox,
    // __rvsNativeBoxVisibility, __rvsWasMutedBeforeNative, __rvsActiveVideo) are read and reset by
    // the scripts in closeNativePlayer, fallbackToWebPlayer and strictNativeFailure. Their names
    // must stay in sync.
    if (webView == null) return;
    // A play or click on a video calls ask() 80 ms later. ask() accepts only http(s) URLs whose
    // path ends in a stream extension or contains "/watch". It pauses, mutes and hides the page
    // player box and sets __rvsNativeOpening before calling the bridge, which blocks repeat
    // requests. Resume comes from RVSHistoryConfig.position if valid, otherwise from currentTime.
    // Without a usable URL the box is hidden, playback is strict-blocked and onNativeUnsupported
    // is called. A later click on a video lifts the block and asks again.
    String script =
      "(function(){" +
      "if(window.__rvsNativePlayerHook)return;" +
      "window.__rvsNativePlayerHook=true;" +
      "var style=document.getElementById('rvs-native-player-style');" +
      "if(!style){style=document.createElement('style');style.id='rvs-native-player-style';style.textContent='button.rvs-mobile-fullscreen,.vjs-fullscreen-control{display:none!important;visibility:hidden!important;}';document.head.appendChild(style);}" +
      "function mediaUrl(v){" +
      "if(!v)return '';" +
      "var raw=v.currentSrc||v.src||'';" +
      "if(!raw||raw.indexOf('blob:')===0||raw.indexOf('data:')===0)return '';" +
      "try{" +
      "var u=new URL(raw,location.href);" +
      "if(u.protocol!=='http:'&&u.protocol!=='https:')return '';" +
      "var p=u.pathname.toLowerCase();" +
      "if(!/\\.(m3u8|mp4|webm|mpd)$/.test(p)&&p.indexOf('/watch')===-1)return '';" +
      "return u.href;" +
      "}catch(e){return '';}" +
      "}" +
      "function playerBox(v){return v.closest? (v.closest('.ri-video-warp')||v.closest('.video-js')||v) : v;}" +
      "function ask(v){" +
      "if(window.__rvsNativeOpening)return;" +
      "var url=mediaUrl(v);" +
      "if(!url){try{v.pause();v.muted=true;var badBox=playerBox(v);window.__rvsNativeBox=badBox;window.__rvsNativeBoxVisibility=badBox.style.visibility;badBox.style.visibility='hidden';}catch(e){}window.__rvsNativeOpening=true;window.__rvsStrictBlocked=true;if(window.RvsApp&&RvsApp.onNativeUnsupported)RvsApp.onNativeUnsupported();return;}" +
      "window.__rvsNativeOpening=true;" +
      "window.__rvsStrictBlocked=false;" +
      "window.__rvsActiveVideo=v;" +
      "var box=playerBox(v);" +
      "window.__rvsNativeBox=box;" +
      "window.__rvsNativeBoxVisibility=box.style.visibility;" +
      "window.__rvsWasMutedBeforeNative=!!v.muted;" +
      "try{v.pause();v.muted=true;box.style.visibility='hidden';}catch(e){}" +
      "var cfg=window.RVSHistoryConfig||{};" +
      "var resume=Number(cfg.position);" +
      "if(!isFinite(resume)||resume<0)resume=Number(v.currentTime)||0;" +
      "var rect=playerBox(v).getBoundingClientRect();" +
      "if(window.RvsApp&&RvsApp.onNativePlayRequest){" +
      "RvsApp.onNativePlayRequest(url,v.poster||'',resume,rect.top,rect.height,window.devicePixelRatio||1);" +
      "}else{" +
      "window.__rvsNativeOpening=false;" +
      "}" +
      "}" +
      "document.addEventListener('play',function(e){var v=e.target;if(v&&v.tagName==='VIDEO'){" +
      "if(window.__rvsNativeOpening||window.__rvsStrictBlocked){try{v.pause();}catch(e){}return;}" +
      "setTimeout(function(){ask(v);},80);}},true);" +
      "document.addEventListener('click',function(e){" +
      "var v=e.target&&e.target.closest?e.target.closest('video'):null;" +
      "if(v&&window.__rvsStrictBlocked){window.__rvsStrictBlocked=false;window.__rvsNativeOpening=false;var box=window.__rvsNativeBox;if(box)box.style.visibility=window.__rvsNativeBoxVisibility||'';}" +
      "if(v)setTimeout(function(){ask(v);},80);" +
      "},true);" +
      "var positionFrame=0;" +
      "function reportPosition(){" +
      "var v=window.__rvsActiveVideo;if(!v||!window.__rvsNativeOpening||!window.RvsApp||!RvsApp.onNativeViewportChanged)return;" +
      "var rect=playerBox(v).getBoundingClientRect();" +
      "RvsApp.onNativeViewportChanged(rect.top,rect.height,window.devicePixelRatio||1);" +
      "}" +
      "function schedulePosition(){if(positionFrame)return;positionFrame=requestAnimationFrame(function(){positionFrame=0;reportPosition();});}" +
      "window.addEventListener('scroll',schedulePosition,{passive:true,capture:true});" +
      "document.addEventListener('scroll',schedulePosition,{passive:true,capture:true});" +
      "window.addEventListener('resize',schedulePosition,{passive:true});" +
      "setInterval(function(){var vs=document.querySelectorAll('video');for(var i=0;i<vs.length;i++){var v=vs[i];if(!v.paused&&mediaUrl(v))ask(v);}},1500);" +
      "return 'installed';" +
      "})();";
    // Scroll and resize updates are collapsed into one report per animation frame and sent only
    // while native playback is open. A 1500 ms poll also calls ask() for any unpaused video that
    // has a usable URL.
    webView.evaluateJavascript(script, null);
  }


  private boolean isNativePlayableUrl(String url) {
    if (url == null) return false;
    Uri uri = Uri.parse(url);
    String scheme = uri.getScheme();
    String path = uri.getPath();
    if (scheme == null || path == null) return false;
    scheme = scheme.toLowerCase(Locale.ROOT);
    path = path.toLowerCase(Locale.ROOT);
    return ("http".equals(scheme) || "https".equals(scheme))
      && (path.endsWith(".m3u8") || path.endsWith(".mp4") || path.endsWith(".webm") || path.endsWith(".mpd")
        || path.contains("/watch"));
  }

  /**
   * Runs on the UI thread, posted from the bridge. Any previous player is released first, so at
   * most one ExoPlayer exists. CSS values are scaled by density, never less than 1: a top of 120.5
   * with density 2.75 gives 331 px. A negative height is clamped to 0, which selects the 16:9
   * fallback.
   */
  private void openNativePlayer(String url, String posterUrl, double startSeconds, double videoTop, double videoHeight, double density) {
    if (webView == null || nativePlayerContainer == null || nativePlayerView == null) return;
    releaseNativePlayer();
    nativeFallbackInProgress = false;
    nativeResumePositionMs = Math.round(startSeconds * 1000d);
    nativeInlineTop = (int) Math.round(videoTop * Math.max(1d, density));
    nativeInlineHeight = Math.max(0, (int) Math.round(videoHeight * Math.max(1d, density)));

    // Every request from this factory, segments included, carries a Referer of START_URL and the
    // WebView's cookies for the stream URL. The stream is therefore fetched with the same session
    // the page has.
    DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
      .setAllowCrossProtocolRedirects(true)
      .setConnectTimeoutMs(15000)
      .setReadTimeoutMs(20000);
    HashMap<String, String> headers = new HashMap<>();
    headers.put("Referer", START_URL);
    String cookies = CookieManager.getInstance().getCookie(url);
    if (cookies != null && !cookies.trim().isEmpty()) {
      headers.put("Cookie", cookies);
    }
    dataSourceFactory.setDefaultRequestProperties(headers);

    // Playback starts once 1 s is buffered, or 2 s after a rebuffer. The buffer is kept between 3
    // s and 30 s, with time thresholds taking priority over byte size.
    DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
      .setBufferDurationsMs(3000, 30000, 1000, 2000)
      .setPrioritizeTimeOverSizeThresholds(true)
      .build();

    nativePlayer = new ExoPlayer.Builder(this, new DefaultMediaSourceFactory(dataSourceFactory))
      .setLoadControl(loadControl)
      .build();
    // Pauses when audio output becomes noisy, for example when headphones are unplugged.
    nativePlayer.setHandleAudioBecomingNoisy(true);
    nativePlayer.addListener(new Player.Listener() {
      @Override public void onVideoSizeChanged(VideoSize videoSize) {
        updateNativeVideoSize(videoSize.width, videoSize.height);
      }
      @Override public void onPlaybackStateChanged(int playbackState) {
        if (playbackState == Player.STATE_ENDED) {
          saveNativePlaybackHistory();
        }
      }
      @Override public void onPlayerError(PlaybackException error) {
        // Only the first error starts a recovery. Posting with an 80 ms delay defers the teardown,
        // which releases this player, until after the listener callback returns.
        if (nativeFallbackInProgress) return;
        nativeFallbackInProgress = true;
        nativePlayerContainer.postDelayed(STRICT_NATIVE_ONLY ? MainActivity.this::strictNativeFailure : MainActivity.this::fallbackToWebPlayer, 80L);
      }
    });
    MediaItem.Builder mediaItem = new MediaItem.Builder().setUri(url);
    MediaMetadata.Builder metadata = new MediaMetadata.Builder();
    // Artwork is set only for an http(s) poster URL. Other values are skipped.
    if (posterUrl != null && isHttpUrl(posterUrl)) {
      metadata.setArtworkUri(Uri.parse(posterUrl));
    }
    mediaItem.setMediaMetadata(metadata.build());

    nativePlayerView.setPlayer(nativePlayer);
    nativePlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
    nativePlayer.setMediaItem(mediaItem.build());
    // Positions of 3 s or less count as a new video, which starts at a fixed offset.
    long resumePosition = nativeResumePositionMs > 3000 ? nativeResumePositionMs : NEW_VIDEO_START_POSITION_MS;
    if (resumePosition > 0) {
      nativePlayer.seekTo(resumePosition);
    }
    // The overlay is shown above the page and its size state reset before the inline layout is
    // placed from the page rectangle.
    nativePlayerContainer.setVisibility(View.VISIBLE);
    nativePlayerContainer.bringToFront();
    nativeFullscreen = false;
    nativePlayerView.setFullscreenButtonState(false);
    updateNativeControllerForFullscreen(false);
    nativeVideoWidth = 16;
    nativeVideoHeight = 9;
    applyNativeInlineLayout();
    setNativeSystemBarsHidden(false);
    // Must be true before prepare, because updateNativeVideoSize and saveNativePlaybackHistory
    // return early while it is false.
    nativePlayerActive = true;
    nativePlayer.prepare();
    nativePlayer.setPlayWhenReady(true);
    // Any pending tick is removed first, so reopening does not leave two tick chains running.
    historyHandler.removeCallbacks(historyTick);
    historyHandler.postDelayed(historyTick, 5000L);
  }

  private boolean isHttpUrl(String url) {
    Uri uri = Uri.parse(url);
    String scheme = uri.getScheme();
    return scheme != null && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));
  }

  /**
   * Zero or negative sizes, which the player reports while the size is unknown, are ignored. In
   * fullscreen the orientation is chosen again. Inline layout uses the page-reported height, not
   * the video's aspect ratio.
   */
  private void updateNativeVideoSize(int width, int height) {
    if (!nativePlayerActive || width <= 0 || height <= 0) {
      return;
    }
    nativeVideoWidth = width;
    nativeVideoHeight = height;
    if (nativeFullscreen) {
      applyNativeFullscreenOrientation();
    } else {
      applyNativeInlineLayout();
    }
  }

  /**
   * On a 1080 px wide screen the fallback height is 1080 × 9 / 16 = 607.5, rounded to 608. A
   * positive nativeInlineHeight replaces it.
   */
  private void applyNativeInlineLayout() {
    if (nativePlayerContainer == null) {
      return;
    }
    int height = Math.round(getResources().getDisplayMetrics().widthPixels * 9f / 16f);
    if (nativeInlineHeight > 0) {
      height = nativeInlineHeight;
    }
    ViewGroup.LayoutParams rawParams = nativePlayerContainer.getLayoutParams();
    FrameLayout.LayoutParams params;
    if (rawParams instanceof FrameLayout.LayoutParams) {
      params = (FrameLayout.LayoutParams) rawParams;
    } else {
      params = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        height
      );
    }
    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
    params.height = height;
    // Vertical position comes only from translationY, with topMargin held at 0 so the two never
    // add up. A negative page top moves the overlay partly off screen, tracking the scrolled page
    // player.
    params.topMargin = 0;
    nativePlayerContainer.setLayoutParams(params);
    nativePlayerContainer.setTranslationY(nativeInlineTop);
    nativePlayerContainer.setFitsSystemWindows(false);
    nativePlayerContainer.requestLayout();
  }

  private void applyNativeFullscreenLayout() {
    if (nativePlayerContainer == null) {
      return;
    }
    ViewGroup.LayoutParams rawParams = nativePlayerContainer.getLayoutParams();
    FrameLayout.LayoutParams params;
    if (rawParams instanceof FrameLayout.LayoutParams) {
      params = (FrameLayout.LayoutParams) rawParams;
    } else {
      params = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
      );
    }
    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
    params.topMargin = 0;
    nativePlayerContainer.setLayoutParams(params);
    // Translation is reset so the fullscreen view is not shifted by the last inline scroll
    // position.
    nativePlayerContainer.setTranslationY(0);
    nativePlayerContainer.setFitsSystemWindows(false);
    nativePlayerContainer.requestLayout();
  }

  /**
   * A square or taller video counts as portrait. For example, 1920×1080 requests landscape and
   * 1080×1920 requests portrait.
   */
  private void applyNativeFullscreenOrientation() {
    if (nativeVideoWidth <= 0 || nativeVideoHeight <= 0) {
      return;
    }
    setRequestedOrientation(
      nativeVideoHeight >= nativeVideoWidth
        ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    );
  }

  /**
   * Ignored unless a native player is active. Leaving fullscreen hands off to
   * restoreNativePlayerAfterFullscreen and returns early, skipping the delayed relayouts below. A
   * false request while already inline takes the else branch and re-applies the inline state.
   */
  private void setNativeFullscreen(boolean fullscreen) {
    if (!nativePlayerActive || nativePlayerContainer == null) {
      return;
    }
    if (!fullscreen && nativeFullscreen) {
      restoreNativePlayerAfterFullscreen();
      return;
    }
    nativeFullscreen = fullscreen;
    if (fullscreen) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        // Captured before the switch to short-edges mode so that exiting fullscreen can put it
        // back.
        nativeCutoutModeBeforeFullscreen = attributes.layoutInDisplayCutoutMode;
        WindowApiHelper.setLayoutInDisplayCutoutMode(
          attributes,
          WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        );
        getWindow().setAttributes(attributes);
      }
      applyNativeFullscreenLayout();
      setNativeSystemBarsHidden(true);
      applyNativeFullscreenOrientation();
    } else {
      applyNativeInlineLayout();
      setNativeSystemBarsHidden(false);
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        WindowApiHelper.setLayoutInDisplayCutoutMode(
          attributes,
          nativeCutoutModeBeforeFullscreen
        );
        getWindow().setAttributes(attributes);
      }
    }
    nativePlayerView.setFullscreenButtonState(fullscreen);
    updateNativeControllerForFullscreen(fullscreen);
    // Re-apply the fullscreen layout a few times while the window settles after rotation.
    nativePlayerContainer.postDelayed(() -> {
      if (nativeFullscreen) {
        applyNativeFullscreenLayout();
      }
    }, 250);
    nativePlayerContainer.postDelayed(() -> {
      if (nativeFullscreen) {
        applyNativeFullscreenLayout();
      }
    }, 700);
    nativePlayerContainer.postDelayed(() -> {
      if (nativeFullscreen) {
        applyNativeFullscreenLayout();
      }
    }, 1200);
    // Layout is requested again after 180 ms for both container and player view, whichever mode is
    // current.
    nativePlayerContainer.postDelayed(() -> {
      nativePlayerContainer.requestLayout();
      nativePlayerView.requestLayout();
    }, 180);
  }

  /**
   * Previous, rewind, fast-forward and next are always hidden, and only settings follows
   * fullscreen. Each view is null-checked because the controller layout may not contain that id.
   */
  private void updateNativeControllerForFullscreen(boolean fullscreen) {
    if (nativePlayerView == null) return;
    View previous = nativePlayerView.findViewById(androidx.media3.ui.R.id.exo_prev);
    View rewind = nativePlayerView.findViewById(androidx.media3.ui.R.id.exo_rew_with_amount);
    View fastForward = nativePlayerView.findViewById(androidx.media3.ui.R.id.exo_ffwd_with_amount);
    View next = nativePlayerView.findViewById(androidx.media3.ui.R.id.exo_next);
    View settings = nativePlayerView.findViewById(androidx.media3.ui.R.id.exo_settings);
    if (previous != null) previous.setVisibility(View.GONE);
    if (rewind != null) rewind.setVisibility(View.GONE);
    if (fastForward != null) fastForward.setVisibility(View.GONE);
    if (next != null) next.setVisibility(View.GONE);
    if (settings != null) settings.setVisibility(fullscreen ? View.VISIBLE : View.GONE);
  }

  /**
   * Undoes native fullscreen: inline layout, visible bars, portrait and the saved cutout mode. The
   * player is reattached if the view lost it. After 180 ms it checks again that playback is still
   * active and inline, because the user may have closed the player or re-entered fullscreen in the
   * meantime.
   */
  private void restoreNativePlayerAfterFullscreen() {
    nativeFullscreen = false;
    applyNativeInlineLayout();
    setNativeSystemBarsHidden(false);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      WindowManager.LayoutParams attributes = getWindow().getAttributes();
      WindowApiHelper.setLayoutInDisplayCutoutMode(
        attributes,
        nativeCutoutModeBeforeFullscreen
      );
      getWindow().setAttributes(attributes);
    }
    if (nativePlayerView != null) {
      nativePlayerView.setFullscreenButtonState(false);
      if (nativePlayerView.getPlayer() != nativePlayer) {
        nativePlayerView.setPlayer(nativePlayer);
      }
      nativePlayerView.showController();
    }
    nativePlayerContainer.postDelayed(() -> {
      if (!nativePlayerActive || nativeFullscreen) {
        return;
      }
      if (nativePlayer != null && nativePlayerView.getPlayer() != nativePlayer) {
        nativePlayerView.setPlayer(nativePlayer);
      }
      applyNativeInlineLayout();
      nativePlayerContainer.requestLayout();
      nativePlayerView.requestLayout();
      nativePlayerView.showController();
    }, 180);
  }

  /**
   * On API 30 and later the insets controller hides the bars, which can be brought back briefly by
   * a swipe. Older releases use the immersive-sticky flags. Showing the bars clears all flags to
   * 0.
   */
  private void setNativeSystemBarsHidden(boolean hidden) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowInsetsController controller = getWindow().getInsetsController();
      if (controller == null) return;
      if (hidden) {
        controller.hide(WindowInsets.Type.systemBars());
        controller.setSystemBarsBehavior(
          WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        );
      } else {
        controller.show(WindowInsets.Type.systemBars());
      }
    } else if (hidden) {
      getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_FULLSCREEN
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
          | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
      );
    } else {
      getWindow().getDecorView().setSystemUiVisibility(0);
    }
  }

  // Posts the native player's position to the site's playback-history endpoint via the page.
  private void saveNativePlaybackHistory() {
    // Returns early once nativePlayerActive is false, so every teardown calls this before clearing
    // the flag. Values are formatted with Locale.US because they are spliced into JavaScript
    // source and need a '.' separator, for example 83450 ms becomes "83.450". An unset duration is
    // sent as 0.000. The page script does nothing without ajaxUrl and nonce, and swallows fetch
    // failures.
    if (!nativePlayerActive || nativePlayer == null || webView == null) return;
    long positionMs = Math.max(0L, nativePlayer.getCurrentPosition());
    long durationMs = nativePlayer.getDuration();
    if (durationMs == C.TIME_UNSET || durationMs < 0L) durationMs = 0L;
    String script =
      "(function(){try{" +
      "var cfg=window.RVSHistoryConfig;" +
      "if(!cfg||!cfg.ajaxUrl||!cfg.nonce)return;" +
      "var body=new URLSearchParams({" +
      "action:'rvs_playback_history_save'," +
      "nonce:cfg.nonce," +
      "post_id:String(cfg.postId)," +
      "position:'" + String.format(Locale.US, "%.3f", positionMs / 1000d) + "'," +
      "duration:'" + String.format(Locale.US, "%.3f", durationMs / 1000d) + "'" +
      "});" +
      "fetch(cfg.ajaxUrl,{method:'POST',credentials:'same-origin',headers:{'Content-Type':'application/x-www-form-urlencoded;charset=UTF-8'},body:body.toString()}).catch(function(){});" +
      "}catch(e){}})();";
    webView.evaluateJavascript(script, null);
  }

  private void closeNativePlayer() {
    // The position is read first, because the player is released below.
    long positionMs = nativePlayer == null ? 0L : Math.max(0L, nativePlayer.getCurrentPosition());
    saveNativePlaybackHistory();
    historyHandler.removeCallbacks(historyTick);
    // Fullscreen is left while nativePlayerActive is still true, because setNativeFullscreen
    // ignores calls once it is false.
    if (nativeFullscreen) {
      setNativeFullscreen(false);
    }
    nativePlayerActive = false;
    nativeFullscreen = false;
    if (nativePlayer != null) {
      nativePlayer.setPlayWhenReady(false);
      nativePlayer.stop();
    }
    if (nativePlayerView != null) {
      nativePlayerView.setPlayer(null);
    }
    releaseNativePlayer();
    if (nativePlayerContainer != null) {
      nativePlayerContainer.setVisibility(View.GONE);
      // Hidden overlays go back to fitting system windows. Both layout methods turn this off while
      // the overlay is shown.
      nativePlayerContainer.setFitsSystemWindows(true);
    }
    if (contentContainer != null) {
      contentContainer.setVisibility(View.VISIBLE);
    }
    setNativeSystemBarsHidden(false);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    if (webView != null) {
      String resumePositionSeconds = String.format(Locale.US, "%.3f", positionMs / 1000d);
      // The page script restores the box's visibility and the mute state from before the native
      // player, then seeks the page video to the native position unless it falls in the last
      // second of a known duration. With p = 120.000, a duration of 121.5 seeks, but a duration of
      // 120.8 does not, since 120 is not below 119.8.
      webView.evaluateJavascript(
        "(function(){try{var box=window.__rvsNativeBox;if(box)box.style.visibility=window.__rvsNativeBoxVisibility||'';var v=document.querySelector('.video-js video')||document.querySelector('video');if(!v)return;v.muted=!!window.__rvsWasMutedBeforeNative;var p=" + resumePositionSeconds + ";if(p>0&&(!isFinite(v.duration)||v.duration<=0||p<v.duration-1))v.currentTime=p;}catch(e){}})();",
        null
      );
      // Clearing these flags lets the next play or click on a page video call ask() again.
      webView.evaluateJavascript("window.__rvsNativeOpening=false;window.__rvsActiveVideo=null;", null);
      notifyWebContentResize();
    }
  }

  /**
   * Same teardown as closeNativePlayer, except that it restores the cutout mode itself and does
   * not go through setNativeFullscreen. It also restarts page playback: after 120 ms every
   * video.js player is played, or the video element directly when video.js is missing.
   */
  private void fallbackToWebPlayer() {
    long positionMs = nativePlayer == null ? 0L : Math.max(0L, nativePlayer.getCurrentPosition());
    saveNativePlaybackHistory();
    historyHandler.removeCallbacks(historyTick);
    nativeFullscreen = false;
    nativePlayerActive = false;
    if (nativePlayer != null) {
      nativePlayer.setPlayWhenReady(false);
      nativePlayer.stop();
    }
    if (nativePlayerView != null) {
      nativePlayerView.setPlayer(null);
      nativePlayerView.setFullscreenButtonState(false);
    }
    releaseNativePlayer();
    setNativeSystemBarsHidden(false);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      WindowManager.LayoutParams attributes = getWindow().getAttributes();
      WindowApiHelper.setLayoutInDisplayCutoutMode(
        attributes,
        nativeCutoutModeBeforeFullscreen
      );
      getWindow().setAttributes(attributes);
    }
    if (nativePlayerContainer != null) {
      nativePlayerContainer.setVisibility(View.GONE);
      nativePlayerContainer.setFitsSystemWindows(true);
    }
    if (contentContainer != null) {
      contentContainer.setVisibility(View.VISIBLE);
    }
    Toast.makeText(this, R.string.native_player_fallback, Toast.LENGTH_SHORT).show();
    if (webView != null) {
      String resumePositionSeconds = String.format(Locale.US, "%.3f", positionMs / 1000d);
      webView.evaluateJavascript(
        "(function(){try{var box=window.__rvsNativeBox;if(box)box.style.visibility=window.__rvsNativeBoxVisibility||'';var v=document.querySelector('.video-js video')||document.querySelector('video');if(!v)return;v.muted=!!window.__rvsWasMutedBeforeNative;var p=" + resumePositionSeconds + ";if(p>0&&(!isFinite(v.duration)||v.duration<=0||p<v.duration-1))v.currentTime=p;window.__rvsNativeOpening=false;window.__rvsActiveVideo=null;setTimeout(function(){try{if(window.videojs&&typeof videojs.getPlayers==='function'){var ps=videojs.getPlayers();Object.keys(ps).forEach(function(k){var player=ps[k];if(player&&typeof player.play==='function')player.play();});}else{v.play();}}catch(e){}},120);}catch(e){}})();",
        null
      );
      notifyWebContentResize();
    }
    // Lets a new player error start a recovery again 1500 ms after this one, unless
    // openNativePlayer clears the flag sooner.
    historyHandler.postDelayed(() -> nativeFallbackInProgress = false, 1500L);
  }

  /**
   * Tears down like fallbackToWebPlayer, but leaves the page blocked. The script hides the box,
   * pauses and mutes the video, and sets __rvsNativeOpening and __rvsStrictBlocked so the hook
   * pauses further play events. Only a click on a video lifts the block.
   */
  private void strictNativeFailure() {
    long positionMs = nativePlayer == null ? 0L : Math.max(0L, nativePlayer.getCurrentPosition());
    saveNativePlaybackHistory();
    historyHandler.removeCallbacks(historyTick);
    nativeFullscreen = false;
    nativePlayerActive = false;
    if (nativePlayer != null) {
      nativePlayer.setPlayWhenReady(false);
      nativePlayer.stop();
    }
    if (nativePlayerView != null) {
      nativePlayerView.setPlayer(null);
      nativePlayerView.setFullscreenButtonState(false);
    }
    releaseNativePlayer();
    setNativeSystemBarsHidden(false);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      WindowManager.LayoutParams attributes = getWindow().getAttributes();
      WindowApiHelper.setLayoutInDisplayCutoutMode(
        attributes,
        nativeCutoutModeBeforeFullscreen
      );
      getWindow().setAttributes(attributes);
    }
    if (nativePlayerContainer != null) {
      nativePlayerContainer.setVisibility(View.GONE);
      nativePlayerContainer.setFitsSystemWindows(true);
    }
    if (contentContainer != null) {
      contentContainer.setVisibility(View.VISIBLE);
    }
    Toast.makeText(this, R.string.native_player_strict_error, Toast.LENGTH_SHORT).show();
    if (webView != null) {
      String resumePositionSeconds = String.format(Locale.US, "%.3f", positionMs / 1000d);
      webView.evaluateJavascript(
        "(function(){try{var box=window.__rvsNativeBox;if(box)box.style.visibility='hidden';var v=document.querySelector('.video-js video')||document.querySelector('video');if(v){v.pause();v.muted=true;var p=" + resumePositionSeconds + ";if(p>0&&(!isFinite(v.duration)||v.duration<=0||p<v.duration-1))v.currentTime=p;}window.__rvsNativeOpening=true;window.__rvsStrictBlocked=true;}catch(e){}})();",
        null
      );
      notifyWebContentResize();
    }
    historyHandler.postDelayed(() -> nativeFallbackInProgress = false, 1500L);
  }

  /**
   * The view is detached before the player is released, so the view never holds a released player.
   */
  private void releaseNativePlayer() {
    if (nativePlayerView != null) {
      nativePlayerView.setPlayer(null);
    }
    if (nativePlayer != null) {
      nativePlayer.release();
      nativePlayer = null;
    }
  }

  /**
   * Several picked files arrive through ClipData and a single file through getData. Cancellation
   * or no data sends null, which tells the WebView nothing was chosen. The callback is then
   * cleared so it gets exactly one value.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode != FILE_CHOOSER_REQUEST || filePathCallback == null) return;

    Uri[] results = null;
    if (resultCode == RESULT_OK && data != null) {
      ClipData clipData = data.getClipData();
      if (clipData != null) {
        results = new Uri[clipData.getItemCount()];
        for (int i = 0; i < clipData.getItemCount(); i++) {
          results[i] = clipData.getItemAt(i).getUri();
        }
      } else if (data.getData() != null) {
        results = new Uri[] { data.getData() };
      }
    }
    filePathCallback.onReceiveValue(results);
    filePathCallback = null;
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stores the WebView's back/forward history, which onCreate restores through restoreState.
    webView.saveState(outState);
  }

  @Override protected void onResume() {
    super.onResume();
    // Playback resumes only if the player was active when paused.
    if (nativePlayerActive && nativePlayer != null) {
      nativePlayer.setPlayWhenReady(true);
    }
    webView.onResume();
  }

  @Override protected void onPause() {
    // History is saved while the player is still active, before playback is paused. Cookies are
    // flushed so page and native sessions persist.
    if (nativePlayerActive && nativePlayer != null) {
      saveNativePlaybackHistory();
      nativePlayer.setPlayWhenReady(false);
    }
    CookieManager.getInstance().flush();
    webView.onPause();
    super.onPause();
  }

  /**
   * closeNativePlayer must run before the WebView is destroyed, because it evaluates script in it.
   * Each WebView is removed from its parent before destroy.
   */
  @Override protected void onDestroy() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && onBackInvokedCallback != null) {
      WindowApiHelper.getBackDispatcher(this).unregisterOnBackInvokedCallback(onBackInvokedCallback);
      onBackInvokedCallback = null;
    }
    closeNativePlayer();
    hideFullscreen();
    if (webView != null) {
      webView.stopLoading();
      ViewGroup parent = (ViewGroup) webView.getParent();
      if (parent != null) parent.removeView(webView);
      webView.destroy();
      webView = null;
    }
    for (WebView popupWebView : popupWebViews) {
      if (popupWebView == null) continue;
      popupWebView.stopLoading();
      ViewGroup parent = (ViewGroup) popupWebView.getParent();
      if (parent != null) parent.removeView(popupWebView);
      popupWebView.destroy();
    }
    popupWebViews.clear();
    super.onDestroy();
  }

  /**
   * Takes a popup window off the screen and out of popupWebViews, then destroys it. Other WebViews
   * are left alone.
   */
  private void closePopup(WebView popup) {
    if (!popupWebViews.remove(popup)) return;
    contentContainer.removeView(popup);
    popup.destroy();
  }

  @Override public void onBackPressed() {
    handleBack();
  }

  /**
   * Priority order: web custom-view fullscreen, then native fullscreen, then the inline native
   * player, then a popup window shown over the page, then WebView history, then the default back
   * action.
   */
  private void handleBack() {
    if (customView != null) {
      hideFullscreen();
      return;
    }
    if (nativePlayerActive) {
      if (nativeFullscreen) {
        setNativeFullscreen(false);
      } else {
        closeNativePlayer();
      }
      return;
    }
    View topView = contentContainer.getChildAt(contentContainer.getChildCount() - 1);
    if (popupWebViews.contains(topView)) {
      closePopup((WebView) topView);
      return;
    }
    if (webView != null && webView.canGoBack()) {
      webView.goBack();
      return;
    }
    super.onBackPressed();
  }

  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Re-applies whichever native layout is current for the new configuration. After 180 ms the
    // page gets a resize event.
    if (rootView != null) rootView.requestApplyInsets();
    if (nativePlayerActive) {
      if (nativeFullscreen) {
        applyNativeFullscreenLayout();
      } else {
        applyNativeInlineLayout();
      }
    }
    if (webView != null) {
      webView.postDelayed(this::notifyWebContentResize, 180);
    }
  }

  // Exposed to page scripts as "RvsApp".
  private final class VideoSizeBridge {
    /**
     * Runs on the bridge thread, which is why only the volatile flag is written. Zero sizes are
     * ignored.
     */
    @JavascriptInterface
    public void onVideoSize(int width, int height) {
      if (width > 0 && height > 0) {
        portraitVideo = height >= width;
      }
    }

    @JavascriptInterface
    public void onNativePlayRequest(String url, String posterUrl, double startSeconds, double videoTop, double videoHeight, double density) {
      // The URL is checked on the bridge thread. All player work is posted to the UI thread. A
      // negative start time is clamped to 0.
      if (!isNativePlayableUrl(url)) return;
      runOnUiThread(() -> openNativePlayer(url, posterUrl, Math.max(0d, startSeconds), videoTop, videoHeight, density));
    }

    @JavascriptInterface
    public void onNativeViewportChanged(double videoTop, double videoHeight, double density) {
      // Checked once to skip posting, and again on the UI thread, because the player may close or
      // enter fullscreen before the runnable runs. A non-positive height keeps the previous one,
      // but the top is always updated.
      if (!nativePlayerActive || nativeFullscreen) return;
      runOnUiThread(() -> {
        if (!nativePlayerActive || nativeFullscreen) return;
        nativeInlineTop = (int) Math.round(videoTop * Math.max(1d, density));
        if (videoHeight > 0) {
          nativeInlineHeight = (int) Math.round(videoHeight * Math.max(1d, density));
        }
        applyNativeInlineLayout();
      });
    }

    @JavascriptInterface
    public void onNativeUnsupported() {
      runOnUiThread(() -> Toast.makeText(MainActivity.this, R.string.native_player_unsupported, Toast.LENGTH_SHORT).show());
    }
  }

  private final class AppWebViewClient extends WebViewClient {
    @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // Both overloads route to handleUrl, so the same host rules apply on WebView versions that
      // call either one.
      return handleUrl(view, request.getUrl());
    }

    @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
      return handleUrl(view, Uri.parse(url));
    }

    @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
      pageHadError = false;
      // Any navigation closes the native player, because the page that owns its player box is
      // going away.
      if (nativePlayerActive) {
        closeNativePlayer();
      }
      progressBar.setVisibility(View.VISIBLE);
      progressBar.setProgress(0);
    }

    @Override public void onPageFinished(WebView view, String url) {
      progressBar.setVisibility(View.GONE);
      if (!pageHadError) hideError();
      // Reinstalled after every load, because a new document loses the window flags. Those flags
      // stop a second install within the same document.
      installVideoSurfaceFix();
      installNoPrerollTest();
      installNativePlayerHook();
    }

    @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      // Only main-frame failures show the error view. Failed subresources are ignored.
      if (request.isForMainFrame()) {
        String message = error != null && error.getDescription() != null
          ? error.getDescription().toString()
          : getString(R.string.offline_message);
        showError(message);
      }
    }

    @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      String currentUrl = view.getUrl();
      // The older overload skips errors for URLs other than the current page, which approximates
      // the main-frame check.
      if (currentUrl != null && failingUrl != null && !currentUrl.equals(failingUrl)) return;
      showError(description);
    }
  }

  private final class AppWebChromeClient extends WebChromeClient {
    @Override public void onProgressChanged(WebView view, int newProgress) {
      progressBar.setProgress(newProgress);
      progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
    }

    @Override public boolean onShowFileChooser(
      WebView view,
      ValueCallback<Uri[]> callback,
      FileChooserParams fileChooserParams
    ) {
      // Any pending callback is answered with null before being replaced, so each callback
      // receives exactly one value.
      if (filePathCallback != null) filePathCallback.onReceiveValue(null);
      filePathCallback = callback;

      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("*/*");
      intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

      try {
        startActivityForResult(
          Intent.createChooser(intent, getString(R.string.choose_file)),
          FILE_CHOOSER_REQUEST
        );
        return true;
      } catch (ActivityNotFoundException ignored) {
        filePathCallback = null;
        // Returning false tells the WebView this callback will not be invoked.
        return false;
      }
    }

    @Override public boolean onCreateWindow(
      WebView view,
      boolean isDialog,
      boolean isUserGesture,
      Message resultMsg
    ) {
      // The popup gets its own basic settings and the same link routing through handleUrl. It is
      // shown over the page once a page starts in it, so a link handed to another app leaves no
      // empty window, and tracked for closePopup and onDestroy. Placing it in the transport and
      // sending the message hands it to the page that requested the window.
      if (nativePlayerActive) {
        closeNativePlayer();
      }
      WebView popup = new WebView(MainActivity.this);
      WebSettings settings = popup.getSettings();
      settings.setJavaScriptEnabled(true);
      settings.setDomStorageEnabled(true);
      settings.setJavaScriptCanOpenWindowsAutomatically(true);
      settings.setMediaPlaybackRequiresUserGesture(false);
      CookieManager.getInstance().setAcceptThirdPartyCookies(popup, true);
      popup.setWebChromeClient(new AppWebChromeClient());
      popup.setWebViewClient(new WebViewClient() {
        @Override public boolean shouldOverrideUrlLoading(WebView popupView, WebResourceRequest request) {
          return handleUrl(popupView, request.getUrl());
        }

        @Override public boolean shouldOverrideUrlLoading(WebView popupView, String url) {
          return handleUrl(popupView, Uri.parse(url));
        }

        @Override public void onPageStarted(WebView popupView, String url, Bitmap favicon) {
          if (popupView.getParent() == null) contentContainer.addView(popupView);
        }
      });
      popupWebViews.add(popup);
      WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
      transport.setWebView(popup);
      resultMsg.sendToTarget();
      return true;
    }

    @Override public void onCloseWindow(WebView window) {
      closePopup(window);
    }

    @Override public void onShowCustomView(View view, CustomViewCallback callback) {
      // Only one custom view at a time. A second one is refused at once through its callback.
      if (customView != null) {
        callback.onCustomViewHidden();
        return;
      }
      orientationBeforeFullscreen = getResources().getConfiguration().orientation;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        cutoutModeBeforeFullscreen = attributes.layoutInDisplayCutoutMode;
        WindowApiHelper.setLayoutInDisplayCutoutMode(
          attributes,
          WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        );
        getWindow().setAttributes(attributes);
      }
      customView = view;
      customViewCallback = callback;
      view.setBackgroundColor(Color.BLACK);
      view.setPadding(0, 0, 0, 0);
      fullscreenContainer.addView(view, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
      ));
      fullscreenContainer.bringToFront();
      fullscreenContainer.setVisibility(View.VISIBLE);
      contentContainer.setVisibility(View.INVISIBLE);
      fullscreenBackButton.setVisibility(View.VISIBLE);
      fullscreenBackButton.bringToFront();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        WindowInsetsController controller = getWindow().getInsetsController();
        if (controller != null) {
          controller.hide(WindowInsets.Type.systemBars());
          controller.setSystemBarsBehavior(
            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
          );
        }
      } else {
        getWindow().getDecorView().setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        );
      }
      // Orientation is chosen after 180 ms, from the portraitVideo flag reported by onVideoSize,
      // and only if this view is still the one shown.
      fullscreenContainer.postDelayed(() -> {
        if (customView != view) return;
        view.requestLayout();
        view.invalidate();
        setRequestedOrientation(portraitVideo
          ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
          : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      }, 180);
      // Extra relayout passes while the window settles. Each one checks that this view is still
      // shown.
      int[] delays = {350, 800, 1500};
      for (int delay : delays) {
        fullscreenContainer.postDelayed(() -> {
          if (customView == view) {
            view.requestLayout();
            view.invalidate();
          }
        }, delay);
      }
    }

    @Override public void onHideCustomView() {
      hideFullscreen();
    }

    @Override public void onPermissionRequest(PermissionRequest request) {
      // Every page permission request is denied.
      request.deny();
    }
  }

  private final class AppDownloadListener implements DownloadListener {
    @Override public void onDownloadStart(
      String url,
      String userAgent,
      String contentDisposition,
      String mimeType,
      long contentLength
    ) {
      // The notification title and the file name in the public Downloads directory are both
      // guessed from the URL, Content-Disposition and MIME type.
      try {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(mimeType);
        request.addRequestHeader("User-Agent", userAgent);
        request.setDescription(getString(R.string.download_description));
        request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType));
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(
          Environment.DIRECTORY_DOWNLOADS,
          URLUtil.guessFileName(url, contentDisposition, mimeType)
        );
        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        downloadManager.enqueue(request);
        Toast.makeText(MainActivity.this, R.string.download_started, Toast.LENGTH_SHORT).show();
      } catch (Exception ignored) {
        // If the download cannot be queued, the URL goes to handleUrl. A non-internal URL opens in
        // another app. An internal one returns false there and nothing else happens.
        handleUrl(webView, Uri.parse(url));
      }
    }
  }

  private void installNoPrerollTest() {}
}
