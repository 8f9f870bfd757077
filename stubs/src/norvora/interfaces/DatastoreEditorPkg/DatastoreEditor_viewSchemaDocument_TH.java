/*
 * Stand-in for the application server's viewSchemaDocument transaction, which reads a schema
 * just as viewSchema does: see TransactionHandler.
 */
package norvora.interfaces.DatastoreEditorPkg;

public class DatastoreEditor_viewSchemaDocument_TH extends DatastoreEditor_viewSchema_TH {
}
