/* Plain stand-in for the invalidation of the client's caches, which this program does not hold. */
package norvora.util.client.application;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheInvalidationHelper {

  private static final Map<String, Object> CLIENT_CACHE = new ConcurrentHashMap<String, Object>();

  public static void invalidateAllNoJMS() {
    CLIENT_CACHE.clear();
  }

}
