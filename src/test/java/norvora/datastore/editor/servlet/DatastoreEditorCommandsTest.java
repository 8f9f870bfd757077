/*
 * Runs every test against one embedded Jetty that serves src/main/webapp and lives for the whole
 * class. Before each test, the datastore property is pointed at a new temporary folder.
 * TransactionHandler.datastoreFile reads that property on every call, so each transaction of a
 * test works on that test's folder. The open and get helpers append a query to the shared url. The
 * tests then check either the answer text or the HTTP status.
 */
package norvora.datastore.editor.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Sends each command over HTTP to the webapp as web.xml joins it, in an embedded Jetty on a
 * loopback port, with a fresh datastore folder for each test.
 */
public class DatastoreEditorCommandsTest {

  private static Server server;
  private static String url;

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  private Path datastore;

  @BeforeClass
  public static void startServer() throws Exception {
    // Port 0 lets the system pick a free port, and server.getURI() gives the real address once the
    // server has started.
    server = new Server(new InetSocketAddress("127.0.0.1", 0));
    WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
    // The webapp loads classes from the test class path first, so it uses the same handler classes
    // that read the system property.
    webapp.setParentLoaderPriority(true);
    server.setHandler(webapp);
    server.start();
    // Each query string is appended straight after the "?".
    url = server.getURI() + "DatastoreEditorCommands?";
  }

  @AfterClass
  public static void stopServer() throws Exception {
    server.stop();
  }

  @Before
  public void useFreshDatastore() {
    datastore = folder.getRoot().toPath();
    // Every test sees an empty datastore, so files left by an earlier test never leak into a later
    // one.
    System.setProperty("norvora.datastore.dir", datastore.toString());
  }

  private static HttpURLConnection open(String query) throws IOException {
    return (HttpURLConnection) new URL(url + query).openConnection();
  }

  /**
   * getInputStream throws IOException on an error status, so the tests that expect 500 use open
   * and getErrorStream instead.
   */
  private static String get(String query) throws IOException {
    try (InputStream in = open(query).getInputStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Test
  public void createSchemaDocumentReplacesOnlyWithOverwrite() throws IOException {
    String create = "command=createSchemaDocument&schemaName=People&schemaXML=";
    String view = "command=viewSchemaDocument&schemaName=People";
    // %3C and %3E decode to < and >, so schemaXML is "<old/>".
    assertEquals("<success/>", get(create + "%3Cold/%3E"));
    assertTrue(get(create + "%3Cnew/%3E").startsWith("<exception>"));
    // The refused create left the stored text unchanged.
    assertEquals("<old/>", get(view));
    assertEquals("<success/>", get(create + "%3Cnew/%3E&overwrite=true"));
    assertEquals("<new/>", get(view));
  }

  @Test
  public void listSchemasListsStoredNames() throws IOException {
    Files.writeString(datastore.resolve("Places.xsd"), "<schema/>");
    Files.writeString(datastore.resolve("People.xsd"), "<schema/>");
    Files.writeString(datastore.resolve("notes.txt"), "not a schema");
    // Only .xsd files are listed. They come back sorted, so People precedes Places even though it
    // was written second. The test uses endsWith because the answer may carry text before the
    // list.
    assertTrue(get("command=listSchemas")
      .endsWith("<schemas><schema name=\"People\"/><schema name=\"Places\"/></schemas>"));
  }

  @Test
  public void viewSchemaDocumentReturnsStoredTextOrEscapedException() throws IOException {
    Files.writeString(datastore.resolve("People.xsd"), "<schema name=\"People\"/>");
    assertEquals("<schema name=\"People\"/>",
      get("command=viewSchemaDocument&schemaName=People"));
    // The name decodes to a<b&c. The error answer must escape < and & so that it stays well-formed
    // XML.
    String unknown = get("command=viewSchemaDocument&schemaName=a%3Cb%26c");
    assertTrue(unknown, unknown.startsWith("<exception>"));
    assertTrue(unknown, unknown.contains("a&lt;b&amp;c"));
  }

  @Test
  public void viewSchemaAddsPropertiesOnlyWhenIndependentWithResource() throws Exception {
    Files.writeString(datastore.resolve("People.xsd"), "<schema/>");
    Files.writeString(datastore.resolve("IEG_Editor_Properties_en_US.properties"), "title=Editor");
    String view = "command=viewSchema&schemaName=People&locale=";
    assertEquals("<Data><schema/></Data>", get(view + "en_US"));
    // fr_FR has no properties file, so isIndependent alone adds nothing.
    assertEquals("<Data><schema/></Data>", get(view + "fr_FR&isIndependent=true"));

    byte[] answer = get(view + "en_US&isIndependent=true").getBytes(StandardCharsets.UTF_8);
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(new ByteArrayInputStream(answer));
    NodeList properties = doc.getElementsByTagName("property");
    assertEquals(1, properties.getLength());
    Element property = (Element) properties.item(0);
    // Each property sits inside one wrapper element directly under Data.
    assertEquals(doc.getDocumentElement(), property.getParentNode().getParentNode());
    assertEquals("Data", doc.getDocumentElement().getTagName());
    assertEquals("title", property.getAttribute("key"));
    assertEquals("Editor", property.getAttribute("value"));
  }

  @Test
  public void missingEmptyOrUnknownCommandFails() throws IOException {
    assertEquals(500, open("").getResponseCode());
    assertEquals(500, open("command=").getResponseCode());
    HttpURLConnection unknown = open("command=dropSchema");
    assertEquals(500, unknown.getResponseCode());
    try (InputStream in = unknown.getErrorStream()) {
      String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      // The error page shows the command name after the code, in the "code: argument" form that
      // EditorException builds.
      assertTrue(page, page.contains("-200509: dropSchema"));
    }
  }

}
