/*
 * Serves the XML requests of a datastore schema editor: GET and POST both pick one of four
 * commands by the "command" parameter. Each command fills a request object, runs callServer, and
 * writes the result to the response as UTF-8 XML. Helpers catch failures from the server calls and
 * return an exception element in their place, so clients get XML even on error, while a missing or
 * unknown command raises a ServletException. viewSchema can add locale-specific editor properties,
 * read from a Java properties resource, next to the schema inside a Data wrapper.
 * createSchemaDocument resets player and client caches after a save succeeds.
 */
package norvora.datastore.editor.servlet;

import norvora.editors.util.exception.EditorException;
import norvora.ieg.player.IEGPlayerRenderer;
import norvora.ieg.player.IEGScriptCache;
import norvora.interfaces.DatastoreEditorPkg.DatastoreEditor_createSchemaDocument_TH;
import norvora.interfaces.DatastoreEditorPkg.DatastoreEditor_listSchemas_TH;
import norvora.interfaces.DatastoreEditorPkg.DatastoreEditor_viewSchemaDocument_TH;
import norvora.interfaces.DatastoreEditorPkg.DatastoreEditor_viewSchema_TH;
import norvora.interfaces.ResourceAdminPkg.ResourceAdmin_readResourceByLocale_TH;
import norvora.util.client.application.CacheInvalidationHelper;
import norvora.util.common.JDEException;
import norvora.util.type.Blob;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Keeps no instance state: every request works only with local variables, so one servlet instance
 * can serve requests at the same time.
 */
public class DatastoreEditorCommands extends HttpServlet {

  private static final long serialVersionUID = 1L;

  protected void doGet(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException {

    // GET is handed to POST, so both methods accept the same command set, including
    // createSchemaDocument.
    doPost(req, res);
  }

  protected void doPost(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException {

    String command = req.getParameter("command");
    // A null command and an empty command both count as missing; the later matches are exact and
    // case-sensitive.
    if (command == null || command.length() == 0) {
      // missing command
      throw new ServletException(new EditorException(-200508));
    } else if (command.equals("viewSchema")) {
      doViewSchema(req, res);
    } else if (command.equals("viewSchemaDocument")) {
      doViewSchemaDocument(req, res);
    } else if (command.equals("createSchemaDocument")) {
      doCreateSchemaDocument(req, res);
    } else if (command.equals("listSchemas")) {
      // listSchemas reads no request parameters, so only the response is passed.
      doListSchemas(res);
    } else {
      // unknown command
      throw new ServletException(new EditorException(-200509, command));
    }
  }

  private void doListSchemas(HttpServletResponse res)
    throws ServletException, IOException {

    // Server failures do not surface here: the returned string may be an exception element, and it
    // is still sent as application/xml.
    String docText = listSchemas();

    res.setContentType("application/xml;charset=UTF-8");
    PrintWriter out = res.getWriter();
    out.print(docText);
    out.close();
  }

  private String listSchemas() {

    try {
      DatastoreEditor_listSchemas_TH th = new DatastoreEditor_listSchemas_TH();
      th.callServer();

      // Each name in list field 0 becomes one schema element, in the returned order; an empty
      // array yields an empty schemas element.
      String[] names = th.getListField(0);

      DocumentBuilder builder = DocumentBuilderFactory.newInstance()
        .newDocumentBuilder();
      Document doc = builder.newDocument();
      Element schemas = doc.createElement("schemas");
      doc.appendChild(schemas);
      for (int i = 0; i < names.length; i++) {
        Element schema = doc.createElement("schema");
        schemas.appendChild(schema);
        // The transformer escapes attribute values when it serializes, so a name such as "A&B" is
        // written as name="A&amp;B".
        schema.setAttribute("name", names[i]);
      }

      // Unlike convertXMLDocumentToString, this keeps the default XML declaration, because the
      // string is the whole response body.
      return documentAsXmlString(doc);
    } catch (Exception e) {
      // Any failure, whether from the server call or the XML setup, gives exception XML instead of
      // a partial list.
      return exceptionAsXmlString(e);
    }
  }

  private void doViewSchema(HttpServletRequest request,
    HttpServletResponse response) throws ServletException, IOException {
    String schemaName = request.getParameter("schemaName");

    String isIndependent = request.getParameter("isIndependent");
    String locale = request.getParameter("locale");

    /* get schema data */
    String schemaXML = viewSchema(schemaName);

    response.setContentType("application/xml;charset=UTF-8");
    // Stays null when properties are not asked for, when the resource is empty, or when the lookup
    // throws, so Data then holds only the schema.
    String propertiesStr = null;

    // Only the exact value "true" turns on the properties lookup; a missing value or any other
    // value skips it.
    if ("true".equals(isIndependent)) {
      try {
          /* get schema properties */
        DocumentBuilder builder = DocumentBuilderFactory.newInstance()
          .newDocumentBuilder();
        Document propsDoc = builder.newDocument();
        // propsDoc is empty at this point, so addProperties makes the properties element the
        // document root.
        addProperties(propsDoc, locale, "IEG_Editor_Properties");

        // A missing or empty resource leaves propsDoc without a properties element; the length
        // check turns that case into null instead of an empty string.
        propertiesStr = propsDoc.getElementsByTagName("properties")
          .getLength() != 0 ? convertXMLDocumentToString(propsDoc) : null;
      }
      catch (ParserConfigurationException e) {
        e.printStackTrace();
      }
      catch (TransformerConfigurationException e) {
        e.printStackTrace();
      }
      catch (TransformerException e) {
        e.printStackTrace();
      }
      catch (JDEException e) {
        e.printStackTrace();
      }
    }

    // schemaXML is either the schema text or exception XML from viewSchema, and both are wrapped
    // the same way.
    String resultData = getSchemaDataXMLString(schemaXML, propertiesStr);

    PrintWriter out = response.getWriter();
    out.print(resultData);
    out.close();
  }

  /**
   * Combines the schema data and schema properties into a single XML string
   * wrapped in a Data element.
   *
   * @param schemaXML The schema data.
   * @param propsXML The schema properties, may be null.
   * @return The combined XML string.
   */
  private String getSchemaDataXMLString(String schemaXML, String propsXML) {
    // Parts are joined as text, not parsed: the schema "<s/>" with properties "<properties/>"
    // gives "<Data><s/><properties/></Data>".
    StringBuffer data = new StringBuffer("<Data>");
    data.append(schemaXML);
    if (propsXML != null) {
      data.append(propsXML);
    }
    data.append("</Data>");
    return data.toString();
  }

  private String convertXMLDocumentToString(Document xmlDoc)
    throws TransformerConfigurationException, TransformerException {

    TransformerFactory transformerFactory = TransformerFactory.newInstance();

    Transformer transformer = transformerFactory.newTransformer();

    Source src = new DOMSource(xmlDoc);
    StringWriter writer = new StringWriter();
    Result result = new StreamResult(writer);

    // The result goes inside the Data element, so it is written without an XML declaration.
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    transformer.transform(src, result);

    return writer.toString();
  }

  private void addProperties(Document doc, String locale,
    String propertiesName) throws IOException, JDEException {

    ResourceAdmin_readResourceByLocale_TH th = new ResourceAdmin_readResourceByLocale_TH();
    // Field 4 carries the resource name and field 2 the locale; both are set before the call.
    th.setFieldValue(4, propertiesName);
    th.setFieldValue(2, locale);
    th.callServer();

    // Raw property 10 holds the resource content; when it is null or zero length, the method
    // returns and leaves doc unchanged.
    Blob propsBlob = (Blob) th.getRawProperty(10);
    if (propsBlob == null || propsBlob.length() == 0) {
      return;
    }

    Properties properties = new Properties();
    // Properties.load on a byte stream decodes ISO 8859-1, so other characters must appear as
    // unicode escapes in the resource.
    properties.load(new ByteArrayInputStream(propsBlob.copyBytes()));

    // Properties keeps keys in a hash table, so the order of the property elements is not fixed.
    Enumeration<Object> keys = properties.keys();

    Element editorProperties = doc.createElement("properties");
    Element docElement = doc.getDocumentElement();
    // Handles both cases: an empty document takes the new element as its root, and a document that
    // has a root gets it as a child.
    if (docElement == null) {
      doc.appendChild(editorProperties);
    } else {
      docElement.appendChild(editorProperties);
    }

    while (keys.hasMoreElements()) {
      Element property = doc.createElement("property");

      // The cast holds because load stores only String keys.
      String key = (String) keys.nextElement();

      property.setAttribute("key", key);
      property.setAttribute("value", properties.getProperty(key));

      editorProperties.appendChild(property);
    }
  }

  private String viewSchema(String schemaName) {

    try {
      DatastoreEditor_viewSchema_TH th = new DatastoreEditor_viewSchema_TH();
      // The schema name goes into field 1 as given, even when null, and the result is read back
      // from field 4.
      th.setFieldValue(1, schemaName);
      th.callServer();

      return th.getFieldValue(4);
    } catch (Exception e) {
      return exceptionAsXmlString(e);
    }
  }

  private void doViewSchemaDocument(HttpServletRequest request,
    HttpServletResponse response) throws ServletException, IOException {
    String schemaName = request.getParameter("schemaName");
    String schemaXML = viewSchemaDocument(schemaName);

    response.setContentType("application/xml;charset=UTF-8");
    PrintWriter out = response.getWriter();
    out.print(schemaXML);
    out.close();
  }

  private String viewSchemaDocument(String schemaName) {

    try {
      DatastoreEditor_viewSchemaDocument_TH th = new DatastoreEditor_viewSchemaDocument_TH();
      // Uses the same field layout as viewSchema: name in field 1, document text read from field
      // 4.
      th.setFieldValue(1, schemaName);
      th.callServer();

      return th.getFieldValue(4);
    } catch (Exception e) {
      return exceptionAsXmlString(e);
    }
  }

  /**
   * Creates a schema document for the provided schema, passing on the
   * overwrite flag from the request.
   *
   * @param request
   * @param response
   * @throws ServletException
   * @throws IOException
   */
  private void doCreateSchemaDocument(HttpServletRequest request,
    HttpServletResponse response) throws ServletException, IOException {

    String schemaName = request.getParameter("schemaName");
    String schemaXML = request.getParameter("schemaXML");
    // overwrite is passed on as the raw parameter string, or null when absent, and is not parsed
    // here.
    String overwrite = request.getParameter("overwrite");

    String result = createSchemaDocument(schemaName, schemaXML, overwrite);

    response.setContentType("application/xml;charset=UTF-8");
    PrintWriter out = response.getWriter();
    out.print(result);
    out.close();
  }

  private String createSchemaDocument(String schemaName, String schemaXML,
    String overwrite) {

    try {
      DatastoreEditor_createSchemaDocument_TH th = new DatastoreEditor_createSchemaDocument_TH();
      th.setFieldValue(1, schemaName);
      th.setFieldValue(4, schemaXML);
      // The overwrite flag goes into field 0, beside the name in field 1 and the XML in field 4.
      th.setFieldValue(0, overwrite);
      th.callServer();

      // force update of player cache
      IEGScriptCache.clearCacheNoJMS();

      // force update of client caches
      CacheInvalidationHelper.invalidateAllNoJMS();

      // reset cached dynamic domains
      IEGPlayerRenderer.resetDynamicDomains();
      // A successful save reports only an empty success element, with no further detail.
      return successAsXmlString();
    } catch (Exception e) {
      return exceptionAsXmlString(e);
    }
  }

  private String documentAsXmlString(Document xmlDoc)
    throws TransformerConfigurationException, TransformerException {

    // A new factory and transformer are made on each call, so none are shared between requests.
    TransformerFactory transformerFactory = TransformerFactory.newInstance();
    Transformer transformer = transformerFactory.newTransformer();

    Source src = new DOMSource(xmlDoc);
    StringWriter writer = new StringWriter();
    Result result = new StreamResult(writer);

    transformer.transform(src, result);

    return writer.toString();
  }

  private String exceptionAsXmlString(Exception e) {
    // escape markup so the exception text cannot break or inject into the XML
    String text = String.valueOf(e).replace("&", "&amp;")
      .replace("<", "&lt;").replace(">", "&gt;");
    // The ampersand is replaced first so that the entities made for < and > are not escaped a
    // second time. For example, "a<b&c" becomes "a&lt;b&amp;c".
    return String.format("<exception>%s</exception>", text);
  }

  private String successAsXmlString() {
    return "<success/>";
  }

}
