/*
 * Stand-in for React Native's host, its application interface and autolinked package list, and
 * the Expo module runtime inside the host: they need a JavaScript engine and native libraries that
 * can't run here. The host does their part for the app's modules for real: it creates each module
 * of the app's module list, gives it its AppContext and runs OnCreate; keeps the current activity;
 * runs OnStartObserving for an event's first listener, OnNewIntent and OnDestroy. A caller plays
 * the JavaScript side: it calls a module's functions by name and listens to its events.
 */
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import expo.modules.ExpoModulesPackage
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import java.util.concurrent.Callable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

interface ReactApplication {
  val reactHost: ReactHost
}

interface ReactPackage

/** The packages autolinking finds; in this app, Expo's. */
class PackageList(application: Application) {
  val packages: ArrayList<ReactPackage> = arrayListOf(ExpoModulesPackage())
}

/** Loads React Native's native libraries, of which there are none here. */
object ReactNativeApplicationEntryPoint {
  fun loadReactNative(context: Context) {}
}

class ReactHost(context: Context, packages: List<ReactPackage>) {
  private val appContext = AppContext(context)
  private val modules = LinkedHashMap<String, Pair<Module, ModuleDefinitionBuilder>>()

  // Expo runs AsyncFunction bodies on a queue of its own, off the main thread.
  private val queue = Executors.newSingleThreadExecutor { Thread(it, "expo-modules").apply { isDaemon = true } }

  init {
    for (type in packages.filterIsInstance<ExpoModulesPackage>().flatMap { it.modules }) {
      val module = type.getDeclaredConstructor().newInstance().also { it.appContext = appContext }
      val definition = module.definition()
      modules[definition.name] = module to definition
    }
    modules.values.forEach { it.second.onCreate() }
  }

  /**
   * Calls [function] of the module named [module] with [args], as JavaScript does: a Function's
   * result, or for an AsyncFunction a Future of it (JavaScript's Promise); null for a function
   * that returns nothing, as JavaScript gets it.
   */
  fun call(module: String, function: String, vararg args: Any?): Any? {
    val definition = modules.getValue(module).second
    val body = definition.functions.getValue(function)
    val run = { body(args.toList()).takeUnless { it == Unit } }
    return if (function in definition.async) queue.submit(Callable(run)) else run()
  }

  fun addListener(module: String, event: String, listener: (Map<String, Any?>) -> Unit) {
    val (target, definition) = modules.getValue(module)
    val listeners = target.listeners.getOrPut(event) { CopyOnWriteArrayList() }
    listeners += listener
    if (listeners.size == 1) definition.onStartObserving[event]?.invoke()
  }

  fun onHostResume(activity: Activity) {
    appContext.currentActivity = activity
  }

  fun onHostDestroy(activity: Activity) {
    if (appContext.currentActivity === activity) appContext.currentActivity = null
  }

  fun onNewIntent(intent: Intent) = modules.values.forEach { it.second.onNewIntent(intent) }

  fun destroy() {
    modules.values.forEach { it.second.onDestroy() }
    queue.shutdown()
  }
}
