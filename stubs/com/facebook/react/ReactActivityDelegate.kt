/*
 * Stand-in for React Native's ReactActivityDelegate: it tells the app's host which activity is
 * current and hands on new intents.
 */
package com.facebook.react

import android.app.Activity
import android.content.Intent

open class ReactActivityDelegate(private val activity: Activity, val mainComponentName: String?) {
  private val host: ReactHost get() = (activity.application as ReactApplication).reactHost

  fun onResume() = host.onHostResume(activity)

  fun onDestroy() = host.onHostDestroy(activity)

  fun onNewIntent(intent: Intent) = host.onNewIntent(intent)
}
