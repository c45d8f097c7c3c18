/* Stand-in for Expo's SplashScreenManager: there is no screen here to keep a splash on. */
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) {}
}
