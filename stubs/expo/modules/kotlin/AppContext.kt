/*
 * Stand-in for Expo's AppContext (expo-modules-core): what a module sees of the app. The host
 * stand-in, com.facebook.react.ReactHost, creates it and keeps the current activity in it.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?) {
  /** The resumed React activity, or null while none lives. */
  @Volatile var currentActivity: Activity? = null
    internal set
}
