/*
 * Builds OAuth20Client instances from an ION API credentials file and turns service names into
 * full service URLs. getOAuth20Client reads the file at the given path, or a bundled classpath
 * resource when the path is null, parses it into IonApiConnectionProperties and keeps that in a
 * static field. getServiceUrl reads the base URL and tenant from that field, so it works only
 * after a successful getOAuth20Client call. Each call replaces the stored properties.
 */
package com.draradex.workflow.builtin.triggers.infor.ims.client;

import com.draradex.workflow.builtin.triggers.infor.ims.client.properties.IonApiConnectionProperties;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public final class OAuth20ClientApplication {

  /**
   * Format used by getServiceUrl: base URL "B", tenant "T" and service "S" give
   * "B/T/IONSERVICES/S".
   */
  private static final String url = "%s/%s/IONSERVICES/%s";

  private static IonApiConnectionProperties ionApiProperties;

  private OAuth20ClientApplication() {
  }

  public static String getServiceUrl(String apiService) throws IOException {
    if (ionApiProperties != null) {
      String baseUrl = ionApiProperties.getIonApiBaseUrl();
      String tenant = ionApiProperties.getTenantId();
      return String.format(url, baseUrl, tenant, apiService);
    } else {
      // Reached when getOAuth20Client has not yet stored any properties.
      throw new IOException("No API key found!");
    }
  }

  private static InputStream getCredintialFileStream(String credentialsFilePath) throws FileNotFoundException {
    if (credentialsFilePath != null) {
      return new FileInputStream(credentialsFilePath);
    } else {
      System.out.println("\nWARNING: Considering the default IONAPI credentials file 'BACKENDAPI.ionapi '. " +
              "If the data provided in this file is not correct, then please correct it. " +
              "Otherwise, use the command line option '-creds' to pass this file."
      );
      // Returns null if the resource is not on the classpath; the InputStreamReader in
      // getOAuth20Client then fails, and that error is wrapped there.
      return OAuth20ClientApplication.class.getClassLoader().getResourceAsStream("BACKENDAPI.ionapi");
    }
  }

  @NotNull
  @Contract("_ -> new")
  public static OAuth20Client getOAuth20Client(String credentialsFilePath) {
    try (InputStream inputStream = getCredintialFileStream(credentialsFilePath);
         BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));) {

      String content = reader.lines().collect(Collectors.joining(System.lineSeparator()));
      ionApiProperties = new IonApiConnectionProperties(content);

      String oauthKey = ionApiProperties.getClientApplicationId();
      String oauthSecret = ionApiProperties.getClientApplicationSecret();
      String accessTokenEndpoint = ionApiProperties.getAuthenticationServerUrl();
      // The service account access and secret keys serve as the password grant's username and
      // password.
      String userName = ionApiProperties.getServiceAccountAccessKey();
      String password = ionApiProperties.getServiceAccountSecretKey();

      return new OAuth20Client(oauthKey, oauthSecret, userName, password, accessTokenEndpoint);
    } catch (Exception e) {
      throw new RuntimeException("Problem in reading 'BACKENDAPI.ionapi' file", e);
    }
  }

}
