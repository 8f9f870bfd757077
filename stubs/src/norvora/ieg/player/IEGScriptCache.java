/* Plain stand-in for the player's script cache, which this program does not hold. */
package norvora.ieg.player;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IEGScriptCache {

  private static final Map<String, Object> SCRIPTS = new ConcurrentHashMap<String, Object>();

  public static void clearCacheNoJMS() {
    SCRIPTS.clear();
  }

}
