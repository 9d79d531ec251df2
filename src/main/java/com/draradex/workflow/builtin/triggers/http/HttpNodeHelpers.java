/*
 * Static helpers that copy parts of a Play HTTP request onto a workflow data instance and decode
 * request payloads. The HTTP trigger calls logRequestProperties and addQueriesProperties on each
 * new instance, and addFormProperties applies the same rules to form fields. parseSOAPBodyToJson
 * turns an XML body into a Jackson tree through the shared XmlMapper. The Base64 helpers decode a
 * payload either into a file under a working directory or into parsed JSON.
 */
package com.draradex.workflow.builtin.triggers.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.draradex.workflow.engine.core.exceptions.PropertyNotFoundException;
import com.draradex.workflow.engine.core.processor.AbstractNodeProcessor;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataWrap;
import com.draradex.workflow.engine.helpers.JsonHelper;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.w3c.dom.Document;

import play.mvc.Http;

@SuppressWarnings("unused")
public class HttpNodeHelpers {

  private static final ObjectMapper xmlMapper = new XmlMapper();

  public static void logRequestProperties(
    @NotNull AbstractNodeProcessor<?, ?, ?, ?> processor, @NotNull Http.Request req, @NotNull NodeDataWrap<?> newInstance, boolean system
  ) throws PropertyNotFoundException {
    // Each request field goes under a fixed REQUEST_* key with the caller's system flag; a missing
    // Content-Type is stored as null rather than skipped.
    newInstance.addProperty(processor, "REQUEST_CONTENT_TYPE", req.contentType().isPresent() ? req.contentType().get() : null, system);
    newInstance.addProperty(processor, "REQUEST_HEADERS", req.getHeaders().asMap(), system);
    newInstance.addProperty(processor, "REQUEST_QUERY_STRING", req.queryString(), system);
    newInstance.addProperty(processor, "REQUEST_SECURED", req.secure(), system);
    newInstance.addProperty(processor, "REQUEST_VERSION", req.version(), system);
    newInstance.addProperty(processor, "REQUEST_REMOTE_ADDRESS", req.remoteAddress(), system);
    newInstance.addProperty(processor, "REQUEST_METHOD", req.method(), system);
    newInstance.addProperty(processor, "REQUEST_PATH", req.path(), system);
    newInstance.addProperty(processor, "REQUEST_HOST", req.host(), system);
    newInstance.addProperty(processor, "REQUEST_BODY", req.body().asRaw(), system);
  }


  public static void addQueriesProperties(@NotNull AbstractNodeProcessor<?, ?, ?, ?> processor, @NotNull Http.Request req,
                                          NodeDataWrap<?> newInstance
  ) throws PropertyNotFoundException {
    // Parameters with an empty name are skipped; each other one becomes a non-system property
    // named after it, e.g. ?a=1&a=2&b=3 gives a as the array [1, 2] and b as the string 3.
    for (Map.Entry<String, String[]> entry : req.queryString().entrySet()) {
      String key = entry.getKey();
      if (!key.isEmpty()) {
        newInstance.addProperty(processor, key, getRequestValue(entry.getValue()), false);
      }
    }
  }


  public static void addFormProperties(@NotNull AbstractNodeProcessor<?, ?, ?, ?> processor,
                                       Map<String, String[]> asFormUrlEncoded,
                                       NodeDataWrap<?> newInstance
  ) throws PropertyNotFoundException {

    // A null map adds nothing; otherwise fields follow the query-parameter rules, skipping empty
    // names.
    if (asFormUrlEncoded != null) {
      for (Map.Entry<String, String[]> entry : asFormUrlEncoded.entrySet()) {
        String key = entry.getKey();
        if (!key.isEmpty()) {
          newInstance.addProperty(processor, key, getRequestValue(entry.getValue()), false);
        }
      }
    }
  }

  @Contract(pure = true)
  private static Object getRequestValue(@NotNull String[] value) {
    // A single value is unwrapped to a String so one-value parameters stay scalar; zero or several
    // values keep the array.
    if (value.length == 1) {
      return value[0];
    }
    return value;
  }

  public static JsonNode parseSOAPBodyToJson(Logger logger, @NotNull Http.Request req) throws IOException, TransformerException {
    Http.RequestBody body = req.body();
    Document xmlDoc = body.asXml();
    DOMSource domSource = new DOMSource(xmlDoc);
    StringWriter writer = new StringWriter();
    StreamResult result = new StreamResult(writer);
    // An identity Transformer serializes the parsed DOM back to text, which the XmlMapper then
    // reads.
    TransformerFactory tf = TransformerFactory.newInstance();
    Transformer transformer = tf.newTransformer();
    transformer.transform(domSource, result);
    String xmlString = writer.toString();

    if (xmlString.isEmpty()) throw new IOException("Empty XML request payload");

    // XmlMapper drops the root element, so for a SOAP envelope the top-level fields are its
    // children such as Header and Body; when Header exists and Body is non-null, the first element
    // inside Body is returned, otherwise the whole tree.
    JsonNode node = xmlMapper.readTree(xmlString);
    if (node.has("Header") && node.hasNonNull("Body")) {
      Iterator<JsonNode> elements = node.get("Body").elements();
      return elements.hasNext() ? elements.next() : node;
    } else return node;
  }

  @NotNull
  public static File getFileBase64(
    Logger logger, String workingDir, @NotNull String fileStr, String fileName
  ) throws Exception {
    byte[] decodedFile = Base64.getDecoder().decode(fileStr.getBytes(StandardCharsets.UTF_8));
    Path destinationFile;
    destinationFile = Paths.get(workingDir, fileName);
    // Both paths are made absolute and normalized before the comparison, so a name like ../x that
    // resolves outside the working directory, or one that resolves to the directory itself such as
    // an empty name or a dot, is rejected before anything is written.
    Path basePath = Paths.get(workingDir).toAbsolutePath().normalize();
    Path targetPath = destinationFile.toAbsolutePath().normalize();
    if (!targetPath.startsWith(basePath) || targetPath.equals(basePath)) {
      throw new Exception("Invalid file name: " + fileName);
    }
    // Files.write creates or overwrites the target file.
    Files.write(destinationFile, decodedFile);

    File tmpFile = destinationFile.toFile();
    if (tmpFile.exists()) {
      logger.debug("File: " + fileName + " - Converted to object, now adding to stored File ...");
      return tmpFile;
    }

    throw new Exception("Base64 can't be converted!");
  }

  @NotNull
  public static JsonNode getBase64Json(@NotNull String encodedContent) {

    // The decoded bytes become a String in the platform default charset before JsonHelper parses
    // them.
    byte[] decodedBytes = Base64.getDecoder().decode(encodedContent.getBytes(StandardCharsets.UTF_8));
    String decodedString = new String(decodedBytes);
    return JsonHelper.parse(decodedString);
  }

}
