/*
 * Stand-in for Expo's module API (expo-modules-core): the base class of a native module and the
 * `ModuleDefinition { }` block in which it declares its name, events, lifecycle and functions.
 * The JavaScript runtime that calls them can't run here; com.facebook.react.ReactHost plays it.
 */
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import android.content.Intent
import expo.modules.kotlin.AppContext
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

abstract class Module {
  lateinit var appContext: AppContext
    internal set

  /** JavaScript's listeners, by event name. */
  internal val listeners = ConcurrentHashMap<String, CopyOnWriteArrayList<(Map<String, Any?>) -> Unit>>()

  abstract fun definition(): ModuleDefinitionBuilder

  /** Hands [body] to every JavaScript listener of [name]. */
  fun sendEvent(name: String, body: Map<String, Any?>) {
    listeners[name]?.forEach { it(body) }
  }
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionBuilder =
  ModuleDefinitionBuilder().apply(block)

class ModuleDefinitionBuilder {
  var name = ""
    private set
  internal var onCreate: () -> Unit = {}
  internal var onDestroy: () -> Unit = {}
  internal var onNewIntent: (Intent) -> Unit = {}
  internal val onStartObserving = HashMap<String, () -> Unit>()
  internal val functions = HashMap<String, (List<Any?>) -> Any?>()
  /** The functions whose bodies run off the calling thread. */
  internal val async = HashSet<String>()

  fun Name(name: String) { this.name = name }
  fun Events(vararg names: String) {}
  fun OnCreate(body: () -> Unit) { onCreate = body }
  fun OnDestroy(body: () -> Unit) { onDestroy = body }
  fun OnNewIntent(body: (Intent) -> Unit) { onNewIntent = body }
  fun OnStartObserving(event: String, body: () -> Unit) { onStartObserving[event] = body }

  fun <R> Function(name: String, body: () -> R) { functions[name] = { body() } }
  fun <R> AsyncFunction(name: String, body: () -> R) { Function(name, body); async += name }

  // A lambda that names its one parameter comes here, given as the plain function type, which the
  // no-argument forms above are more specific than; it is called with the first argument.
  fun <R> Function(name: String, body: kotlin.Function<R>) {
    functions[name] = { args -> (body as (Any?) -> R)(args[0]) }
  }

  fun <R> AsyncFunction(name: String, body: kotlin.Function<R>) { Function(name, body); async += name }
}
