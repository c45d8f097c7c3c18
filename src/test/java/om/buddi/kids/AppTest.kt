package om.buddi.kids

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
  @Test
  fun appStartsAndItsModulesAnswerByName() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val js = Js()
    assertTrue(activity.application is MainApplication)
    assertEquals(false, js.call("BuddiLauncher", "launchedFromHome"))
    assertEquals(false, js.call("BuddiListener", "isRunning"))
    assertEquals(false, js.call("BuddiWake", "isListening"))
  }
}
