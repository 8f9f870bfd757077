/*
 * Stand-in for the client side of the application server, which this program does not hold.
 * Each subclass does its transaction on a datastore folder: the system property
 * norvora.datastore.dir, stubs/datastore when unset.
 */
package norvora.interfaces;

import norvora.util.common.JDEException;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public abstract class TransactionHandler {

  /** The transaction's fields, in and out, by number. */
  protected final Map<Integer, Object> fields = new HashMap<Integer, Object>();

  public void setFieldValue(int field, String value) {
    fields.put(field, value);
  }

  public String getFieldValue(int field) {
    return (String) fields.get(field);
  }

  public String[] getListField(int field) {
    return (String[]) fields.get(field);
  }

  public Object getRawProperty(int field) {
    return fields.get(field);
  }

  public abstract void callServer() throws IOException, JDEException;

  /** The datastore folder's file of the given name. */
  protected static Path datastoreFile(String fileName) {
    return Paths.get(System.getProperty("norvora.datastore.dir", "stubs/datastore"), fileName);
  }

  /** The file of the schema named in field 1. */
  protected Path schemaFile() {
    return datastoreFile(fields.get(1) + ".xsd");
  }

}
