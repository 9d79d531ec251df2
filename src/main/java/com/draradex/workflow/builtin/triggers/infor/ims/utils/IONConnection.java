/*
 * Supplies an authenticated OAuth 2.0 client built from a credential file, and uses such a client
 * to download a data catalog object by name into a local file. getConnection sets JVM-wide
 * commons-logging properties before handing client creation to OAuth20ClientApplication.
 * fetchDataCatalogSchemaFile issues a GET, brings the body to UTF-8, and requires it to be JSON
 * with a non-null schema field. It then overwrites the target file with that JSON, and throws an
 * Exception on any other outcome.
 */
package com.draradex.workflow.builtin.triggers.infor.ims.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.Verb;
import com.draradex.workflow.builtin.triggers.infor.ims.client.OAuth20Client;
import com.draradex.workflow.builtin.triggers.infor.ims.client.OAuth20ClientApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

import play.libs.Json;

public class IONConnection {
  @NotNull
  public static OAuth20Client getConnection(
      @NotNull Logger logger,
      String certKeyFile
  ) {
    logger.debug("Authentication with file {}", certKeyFile);

    // These properties are process-wide, so every commons-logging user in the JVM switches to
    // SimpleLog and HTTP wire logging is held to ERROR and above.
    System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
    System.setProperty("org.apache.commons.logging.simplelog.showdatetime", "true");
    System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http.wire", "ERROR");

    return OAuth20ClientApplication.getOAuth20Client(certKeyFile);
  }

  public static void fetchDataCatalogSchemaFile(
      @NotNull Logger logger,
      @NotNull OAuth20Client auth20Client,
      File dataCatalogSchemaFile,
      String schemaName,
      String charset
  )
      throws Exception {

    String fullUrl = OAuth20ClientApplication.getServiceUrl("datacatalog/v1/object/" + schemaName);

    Response response = auth20Client.execute(fullUrl, Verb.GET);
    if (response.isSuccessful()) {
      String inputBody = response.getBody();
      logger.info("Got a response message: {}, Charset: {}", response.getMessage(), charset);

      // The comparison ignores case, so utf-8 skips conversion; a null charset throws here.
      if (!charset.equalsIgnoreCase("UTF-8")) {
        logger.warn("Converting charset from {} to UTF-8", charset);
        // Re-encodes the decoded text in the given charset and reads those bytes back as UTF-8;
        // with ISO-8859-1, text shown as Ã© becomes bytes C3 A9, which decode to é.
        inputBody = new String(inputBody.getBytes(Charset.forName(charset)), StandardCharsets.UTF_8);
        logger.warn("Converted charset from {} to UTF-8 finished.", charset);
      }

      JsonNode schemaResponse = Json.parse(inputBody);
      // hasNonNull is false both when the key is absent and when it holds JSON null, and either
      // case leads to the exception below.
      if (schemaResponse.hasNonNull("schema")) {
        if (dataCatalogSchemaFile.exists()) {
          dataCatalogSchemaFile.delete();
        }
        // The whole response object is written, not only its schema field.
        try (PrintStream out = new PrintStream(new FileOutputStream(dataCatalogSchemaFile), false, StandardCharsets.UTF_8)) {
          out.print(Json.stringify(schemaResponse));
        }
        logger.info("Finished creating schema file {}", dataCatalogSchemaFile);
      }
      else {
        throw new Exception("Fetching schema " + schemaName + " Not a valid schema response: " + inputBody);
      }
    }
    else {
      throw new Exception("Fetching schema " + schemaName + " Failed with error: " + response.getMessage());
    }
  }

}
