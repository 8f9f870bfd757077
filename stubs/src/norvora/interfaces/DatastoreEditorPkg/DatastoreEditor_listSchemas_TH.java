/* Stand-in for the application server's listSchemas transaction: see TransactionHandler. */
package norvora.interfaces.DatastoreEditorPkg;

import norvora.interfaces.TransactionHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.util.stream.Stream;

public class DatastoreEditor_listSchemas_TH extends TransactionHandler {

  /** Sets list field 0 to the names of the stored schemas, sorted. */
  public void callServer() throws IOException {
    try (Stream<String> names = Files.list(datastoreFile(""))
      .map(file -> file.getFileName().toString())) {
      fields.put(0, names.filter(name -> name.endsWith(".xsd"))
        .map(name -> name.substring(0, name.length() - 4)).sorted()
        .toArray(String[]::new));
    }
  }

}
