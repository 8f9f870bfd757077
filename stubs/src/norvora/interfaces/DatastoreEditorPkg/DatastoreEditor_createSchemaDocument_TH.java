/* Stand-in for the application server's createSchemaDocument transaction: see TransactionHandler. */
package norvora.interfaces.DatastoreEditorPkg;

import norvora.interfaces.TransactionHandler;
import norvora.util.common.JDEException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class DatastoreEditor_createSchemaDocument_TH extends TransactionHandler {

  /**
   * Stores field 4 as the schema named in field 1. A stored schema of that name is replaced only
   * when field 0 is "true".
   */
  public void callServer() throws IOException, JDEException {
    Path file = schemaFile();
    if (Files.exists(file) && !"true".equals(fields.get(0))) {
      throw new JDEException("schema " + fields.get(1) + " exists already");
    }
    Files.writeString(file, getFieldValue(4));
  }

}
