/*
 * Exposes Android home-screen features to a JavaScript launcher app: it reports home presses as
 * "onHome" events, lists launchable apps, renders app icons to PNG files and returns their file
 * URIs, checks and requests the home role, and starts apps. Icon rendering keeps an in-memory map
 * from package, update time and pixel size to URI. That map is backed by PNG files under filesDir,
 * so an app update or a density change produces a new file, and the older files for that package
 * are deleted. On Android Q and later the role functions use RoleManager; on older versions they
 * resolve the home intent or open home settings.
 */
package expo.modules.buddilauncher

import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.provider.Settings
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

class BuddiLauncherModule : Module() {
  /**
   * ConcurrentHashMap lets overlapping async icon calls read and write the memo without extra
   * locking.
   */
  private val iconCache = ConcurrentHashMap<String, String>()

  override fun definition() = ModuleDefinition {
    Name("BuddiLauncher")
    Events("onHome")

    // Fires when a home intent reaches the activity that is already running, such as a home press
    // while the launcher is open.
    OnNewIntent {
      if (it.hasCategory(Intent.CATEGORY_HOME)) {
        sendEvent("onHome", emptyMap<String, Any?>())
      }
    }

    Function("launchedFromHome") {
      // Checks only the intent held by the current activity; with no activity the result is false.
      appContext.currentActivity?.intent?.hasCategory(Intent.CATEGORY_HOME) ?: false
    }

    AsyncFunction("getAppIcons") { packageNames: List<String> ->
      val context = appContext.reactContext ?: return@AsyncFunction emptyMap<String, String>()
      val packageManager = context.packageManager
      // For example, density 2.0 gives 112 px, density 0.75 gives 42, raised to 56, and density
      // 4.0 gives 224, lowered to 168.
      val iconSizePx = (ICON_SIZE_DP * context.resources.displayMetrics.density)
        .toInt()
        .coerceIn(MIN_ICON_SIZE_PX, MAX_ICON_SIZE_PX)

      // Duplicates are dropped before the limit of 120, so repeats don't use up slots; a package
      // that fails at any step is left out of the map and doesn't fail the whole call.
      packageNames
        .asSequence()
        .distinct()
        .take(MAX_ICON_REQUESTS)
        .mapNotNull { packageName ->
          try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            val app = packageInfo.applicationInfo ?: return@mapNotNull null
            val updatedAt = packageInfo.lastUpdateTime
            val iconDir = File(context.filesDir, "launcher-icons").apply { if (!exists() && !mkdirs()) return@mapNotNull null }
            val iconHash = sha256(packageName)
            // Hashing keeps the file name a fixed 64 hex characters whatever the package name
            // holds; the update time and size suffix make a new file whenever either changes.
            val iconFile = File(iconDir, "$iconHash-$updatedAt-$iconSizePx.png")
            val memoKey = "$packageName:$updatedAt:$iconSizePx"
            val memoUri = iconCache[memoKey]

            // A memo hit is only trusted while its file still exists, so a deleted file is
            // rendered again.
            if (memoUri != null && iconFile.isFile) {
              return@mapNotNull packageName to memoUri
            }

            // A file left from an earlier process run is reused even when the memo is empty.
            if (!iconFile.isFile) {
              val icon = packageManager.getApplicationIcon(app)
              val bitmap = Bitmap.createBitmap(iconSizePx, iconSizePx, Bitmap.Config.ARGB_8888)
              var tmp: File? = null
              try {
                // Rendering into a temp file in the same directory and then renaming it means the
                // final name never points at a half-written PNG; a failed compress throws from
                // check and the outer catch skips the package.
                tmp = File.createTempFile("buddi-icon-", ".tmp", iconDir)
                icon.setBounds(0, 0, iconSizePx, iconSizePx)
                icon.draw(Canvas(bitmap))
                FileOutputStream(tmp).use { output ->
                  check(bitmap.compress(Bitmap.CompressFormat.PNG, ICON_QUALITY, output))
                }
                // When the rename fails but the target already exists, for example because another
                // call wrote it, the existing file is kept.
                if (!tmp.renameTo(iconFile) && !iconFile.isFile) {
                  tmp.copyTo(iconFile, overwrite = true)
                }
              } finally {
                bitmap.recycle()
                // After a successful rename the temp path no longer exists, so this delete only
                // cleans up after failures.
                tmp?.delete()
              }

              // Remove older icon files of this package.
              iconDir.listFiles { f -> f.name.startsWith("$iconHash-") && f.name != iconFile.name }
                ?.forEach { it.delete() }
            }

            val uri = Uri.fromFile(iconFile).toString()
            iconCache[memoKey] = uri
            packageName to uri
          } catch (_: Exception) {
            null
          }
        }
        .toMap()
    }

    AsyncFunction("getInstalledApps") {
      val context = appContext.reactContext ?: return@AsyncFunction emptyList<Map<String, String?>>()
      val pm = context.packageManager
      val startupIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
      val selfPackage = context.packageName

      pm.queryIntentActivities(startupIntent, 0)
        .map {
          // distinctBy keeps the label of the first launcher activity found for each package, and
          // the list is then sorted by label ignoring case.
          it.activityInfo.packageName to it.loadLabel(pm).toString()
        }
        .filter { it.first != selfPackage }
        .distinctBy { it.first }
        .sortedBy { it.second.lowercase() }
        .map { mapOf("packageName" to it.first, "label" to it.second) }
    }

    AsyncFunction("isDefaultLauncher") {
      val context = appContext.reactContext ?: return@AsyncFunction false
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val roleManager = context.getSystemService(RoleManager::class.java)
        if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_HOME)) {
          return@AsyncFunction roleManager.isRoleHeld(RoleManager.ROLE_HOME)
        }
      }

      // Any resolved package other than this one, or no resolution at all, gives false.
      val pm = context.packageManager
      val homeIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
      val resolved = pm.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY)
      val defaultHome = resolved?.activityInfo?.packageName
      defaultHome == context.packageName
    }

    // True means only that the role is already held or that a request screen was opened, not that
    // the user granted the role; the result code isn't read here.
    AsyncFunction("requestDefaultLauncher") {
      val context = appContext.reactContext ?: return@AsyncFunction false
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val roleManager = context.getSystemService(RoleManager::class.java)
        if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_HOME)) {
          if (roleManager.isRoleHeld(RoleManager.ROLE_HOME)) {
            return@AsyncFunction true
          }

          val roleIntent = roleManager.createRequestRoleIntent(RoleManager.ROLE_HOME)
          try {
            // The role screen closes at once unless an activity starts it for a result, without a
            // new task; with no activity, the settings fallback below is opened.
            val activity = appContext.currentActivity
            if (activity != null) {
              activity.startActivityForResult(roleIntent, REQUEST_HOME_ROLE)
              return@AsyncFunction true
            }
          } catch (_: Exception) {
            // Fall through to settings fallback.
          }
        }
      }

      val fallbackIntent = Intent(Settings.ACTION_HOME_SETTINGS)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      return@AsyncFunction try {
        context.startActivity(fallbackIntent)
        true
      } catch (_: Exception) {
        false
      }
    }

    AsyncFunction("openHomeSettings") {
      val context = appContext.reactContext ?: return@AsyncFunction false
      val intent = Intent(Settings.ACTION_HOME_SETTINGS)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      try {
        context.startActivity(intent)
        true
      } catch (_: Exception) {
        false
      }
    }

    // Returns false when there is no context or the package has no launch intent; exceptions from
    // startActivity aren't caught here.
    AsyncFunction("launch") { packageName: String ->
      val context = appContext.reactContext
      var launched = false
      context?.let {
        val intent = it.packageManager.getLaunchIntentForPackage(packageName)
        if (intent != null) {
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          it.startActivity(intent)
          launched = true
        }
      }
      launched
    }
  }

  private fun sha256(value: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
    // Masking with 0xff stops negative bytes from sign-extending, so each byte becomes exactly two
    // lowercase hex digits.
    return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
  }

  private companion object {
    private const val ICON_SIZE_DP = 56
    private const val MIN_ICON_SIZE_PX = 56
    private const val MAX_ICON_SIZE_PX = 168
    private const val ICON_QUALITY = 100
    private const val MAX_ICON_REQUESTS = 120
    private const val REQUEST_HOME_ROLE = 4101
  }
}
