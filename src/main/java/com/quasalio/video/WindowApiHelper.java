/*
 * Wraps window APIs that exist only on newer Android releases, so MainActivity can call them
 * behind its own SDK_INT checks: the back-invocation dispatcher (API 33) and display-cutout mode
 * (API 28).
 */
package com.quasalio.video;

import android.os.Build;
import android.view.WindowManager;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.RequiresApi;

final class WindowApiHelper {
  @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
  static OnBackInvokedDispatcher getBackDispatcher(MainActivity activity) {
    return activity.getOnBackInvokedDispatcher();
  }

  @RequiresApi(api = Build.VERSION_CODES.P)
  static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams attributes, int mode) {
    attributes.layoutInDisplayCutoutMode = mode;
  }

  private WindowApiHelper() {}
}
