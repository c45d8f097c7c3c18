/*
 * Robolectric tests that play the app's JavaScript side through Js, calling the BuddiLauncher,
 * BuddiListener and BuddiWake modules by name and checking their results, the events they send and
 * the activities they start. Apps are installed through Js.install or the shadow package manager,
 * and started() takes each started activity off Robolectric's queue in turn. Some tests build
 * MainActivity first because the module needs a current activity, which the host records when the
 * activity resumes.
 */
package om.buddi.kids

import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Jobs 1 to 6: the app's start and the launcher module. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
  private val js = Js()
  private val pm = shadowOf(js.app.packageManager)

  private fun started(): Intent? = shadowOf(js.app).nextStartedActivity

  @Test
  fun appStartsAndItsModulesAnswerByName() {
    // The activity is built with no home intent, so launchedFromHome stays false.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertEquals(false, js.call("BuddiLauncher", "launchedFromHome"))
    assertEquals(false, js.call("BuddiListener", "isRunning"))
    assertEquals(false, js.call("BuddiWake", "isListening"))
    // On this SDK the back press takes the default path.
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun homeIntentsReachTheLauncher() {
    val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
    val controller = Robolectric.buildActivity(MainActivity::class.java, home).setup()
    assertEquals(true, js.call("BuddiLauncher", "launchedFromHome"))
    js.listen("BuddiLauncher", "onHome")
    // An ACTION_VIEW intent sends no onHome event; only MAIN with the HOME category does, with an
    // empty body.
    controller.newIntent(Intent(Intent.ACTION_VIEW))
    assertTrue(js.events.isEmpty())
    controller.newIntent(home)
    assertEquals(listOf("onHome" to emptyMap<String, Any?>()), js.events)
  }

  @Test
  fun installedAppsAreSortedByLabelOncePerPackage() {
    js.install("com.example.zoo", "zoo")
    js.install("com.example.art", "Art")
    js.install("com.example.music", "Music")
    // A second launcher activity in the same package must not add a second "Music" entry.
    pm.addActivityIfNotPresent(ComponentName("com.example.music", "com.example.music.Second"))
    pm.addIntentFilterForActivity(
      ComponentName("com.example.music", "com.example.music.Second"),
      IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
    )
    // Each expected packageName comes from the lowercased label, so "Art" gives com.example.art.
    assertEquals(
      listOf("Art", "Music", "zoo").map { mapOf("packageName" to "com.example.${it.lowercase()}", "label" to it) },
      js.call("BuddiLauncher", "getInstalledApps"),
    )
  }

  @Test
  fun appIconsAreKeptAsPngFiles() {
    js.install("com.example.art", "Art", updated = 1L)
    // The repeated package yields one key, and the package that isn't installed is left out of the
    // map.
    val icons = js.call("BuddiLauncher", "getAppIcons", listOf("com.example.art", "com.example.art", "com.example.none")) as Map<*, *>
    assertEquals(setOf("com.example.art"), icons.keys)
    val file = File(Uri.parse(icons["com.example.art"] as String).path!!)
    // The file must sit in launcher-icons, and bytes 1 to 3 must hold the PNG signature's letters.
    assertTrue(file.parentFile!!.name == "launcher-icons" && file.readBytes().copyOfRange(1, 4).decodeToString() == "PNG")
    // The old timestamp survives the second call, so an unchanged lastUpdateTime reuses the file
    // without rewriting it.
    file.setLastModified(1_000L)
    assertEquals(icons, js.call("BuddiLauncher", "getAppIcons", listOf("com.example.art")))
    assertEquals(1_000L, file.lastModified())
    // An update gives a new file and removes the old one.
    js.install("com.example.art", "Art", updated = 2L)
    val updated = js.call("BuddiLauncher", "getAppIcons", listOf("com.example.art")) as Map<*, *>
    assertTrue(File(Uri.parse(updated["com.example.art"] as String).path!!).isFile)
    assertFalse(file.exists())
  }

  @Test
  fun defaultLauncherFollowsTheHomeRole() {
    val roles = shadowOf(js.app.getSystemService(RoleManager::class.java))
    // Without the role, the home settings.
    assertEquals(true, js.call("BuddiLauncher", "requestDefaultLauncher"))
    assertEquals(Settings.ACTION_HOME_SETTINGS, started()!!.action)
    roles.addAvailableRole(RoleManager.ROLE_HOME)
    // The role is available but not held.
    assertEquals(false, js.call("BuddiLauncher", "isDefaultLauncher"))
    // The role screen needs the app's activity as its caller: started for a result, in its task.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertEquals(true, js.call("BuddiLauncher", "requestDefaultLauncher"))
    assertTrue(shadowOf(activity).nextStartedActivityForResult.requestCode >= 0)
    val role = started()!!
    assertEquals(RoleManager.ROLE_HOME, role.getStringExtra(Intent.EXTRA_ROLE_NAME))
    // The role screen is started from the activity, so it carries no NEW_TASK flag.
    assertEquals(0, role.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    roles.addHeldRole(RoleManager.ROLE_HOME)
    assertEquals(true, js.call("BuddiLauncher", "isDefaultLauncher"))
    // Once the role is held, the request still answers true but starts nothing.
    assertEquals(true, js.call("BuddiLauncher", "requestDefaultLauncher"))
    assertNull(started())
    assertEquals(true, js.call("BuddiLauncher", "openHomeSettings"))
    assertEquals(Settings.ACTION_HOME_SETTINGS, started()!!.action)
  }

  @Test
  fun launchStartsAnAppInANewTask() {
    js.install("com.example.art", "Art")
    assertEquals(true, js.call("BuddiLauncher", "launch", "com.example.art"))
    val intent = started()!!
    assertEquals("com.example.art", intent.component!!.packageName)
    assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    // A package with no launcher activity gives false.
    assertEquals(false, js.call("BuddiLauncher", "launch", "com.example.none"))
  }
}
