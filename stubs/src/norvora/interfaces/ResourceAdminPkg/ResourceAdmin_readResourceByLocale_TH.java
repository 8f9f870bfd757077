/* Stand-in for the application server's readResourceByLocale transaction: see TransactionHandler. */
package norvora.interfaces.ResourceAdminPkg;

import norvora.interfaces.TransactionHandler;
import norvora.util.type.Blob;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class ResourceAdmin_readResourceByLocale_TH extends TransactionHandler {

  /**
   * Sets raw property 10 to the bytes of the resource named in field 4 for the locale in field 2,
   * and leaves it unset when there is no such resource.
   */
  public void callServer() throws IOException {
    Path file = datastoreFile(fields.get(4) + "_" + fields.get(2) + ".properties");
    if (Files.exists(file)) {
      fields.put(10, new Blob(Files.readAllBytes(file)));
    }
  }

}
