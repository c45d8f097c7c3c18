/*
 * Stand-in for Firebase Performance's FirebasePerfUrlConnection: the monitoring service can't be
 * had, so the connection is handed back as it is.
 */
package com.google.firebase.perf.network

object FirebasePerfUrlConnection {
  @JvmStatic
  fun instrument(connection: Any): Any = connection
}
