/*
 * Robolectric shadow for a hidden SDK class, named by string because it is outside the public SDK.
 * Returning false for every intent means no launched activity is treated as a sandbox activity.
 */
package com.ixvatro.miyin.shadows;

import android.content.Context;
import android.content.Intent;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * SDK 35's ActivityThread.performLaunchActivity (used by LocalActivityManager) asks
 * SdkSandboxActivityAuthority with a null system context under Robolectric: answer "no".
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class NoSdkSandboxActivities {
  @Implementation
  protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
    return false;
  }
}
