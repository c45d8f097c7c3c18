package expo.modules;

import expo.modules.kotlin.modules.Module;
import java.util.Arrays;
import java.util.List;

/** The app's native modules, the list that Expo's autolinking generates. */
public class ExpoModulesPackageList {
  public static List<Class<? extends Module>> getModulesList() {
    return Arrays.asList(
        expo.modules.buddilauncher.BuddiLauncherModule.class,
        expo.modules.buddilistener.BuddiListenerModule.class,
        expo.modules.buddiwake.BuddiWakeModule.class);
  }
}
