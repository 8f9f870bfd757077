/* Stand-in for the application server's viewSchema transaction: see TransactionHandler. */
package norvora.interfaces.DatastoreEditorPkg;

import norvora.interfaces.TransactionHandler;
import norvora.util.common.JDEException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class DatastoreEditor_viewSchema_TH extends TransactionHandler {

  /** Sets field 4 to the text of the schema named in field 1. */
  public void callServer() throws IOException, JDEException {
    Path file = schemaFile();
    if (!Files.exists(file)) {
      throw new JDEException("no schema named " + fields.get(1));
    }
    fields.put(4, Files.readString(file));
  }

}
