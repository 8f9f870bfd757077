/*
 * Plain stand-in for the player's renderer and its cached dynamic domains, which this program
 * does not hold.
 */
package norvora.ieg.player;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IEGPlayerRenderer {

  private static final Map<String, Object> DYNAMIC_DOMAINS = new ConcurrentHashMap<String, Object>();

  public static void resetDynamicDomains() {
    DYNAMIC_DOMAINS.clear();
  }

}
