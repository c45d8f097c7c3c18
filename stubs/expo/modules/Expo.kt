/*
 * Stand-ins for Expo's app classes: the React host factory, the package that carries the app's
 * module list (expo.modules.ExpoModulesPackageList) to the host, the application lifecycle
 * dispatcher (none of the app's modules listens to it) and the activity delegate wrapper.
 */
package expo.modules

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    ReactHost(context, packageList)
}

class ExpoModulesPackage : ReactPackage {
  val modules = ExpoModulesPackageList.getModulesList()
}

object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) {}
  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  isNewArchitectureEnabled: Boolean,
  delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName)
