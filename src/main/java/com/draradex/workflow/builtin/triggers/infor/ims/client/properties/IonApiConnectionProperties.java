/*
 * Holds the ION API connection settings parsed from a credentials JSON document, under readable
 * names. The constructor maps the short JSON keys through JSONApiProperties into final fields. The
 * object cannot change after construction and exposes its values only through getters.
 * OAuth20ClientApplication reads them to build the client and the service URLs.
 */
package com.draradex.workflow.builtin.triggers.infor.ims.client.properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.libs.Json;

public class IonApiConnectionProperties {
  private static final Logger log = LoggerFactory.getLogger(IonApiConnectionProperties.class);

  public static final String PID = "ion.api";
  public static final String ION_API_CONNECTION_CONFIGURATION = "connection.data";

  /**
   * pu + ot
   */
  private final String authenticationServerUrl;

  /**
   * ci
   */
  private final String clientApplicationId;

  /**
   * cs
   */
  private final String clientApplicationSecret;

  /**
   * cn
   */
  private final String clientApplicationName;

  /**
   * iu
   */
  private final String ionApiBaseUrl;

  /**
   * ti
   */
  private final String tenantId;

  /**
   * saak
   */
  private final String serviceAccountAccessKey;

  /**
   * sask
   */
  private final String serviceAccountSecretKey;

  /**
   * JSONApiProperties ignores unknown JSON keys, and an absent key leaves the matching field null;
   * the oa, or and ev values are parsed but not kept. Malformed JSON makes the parse throw.
   */
  public IonApiConnectionProperties(String jsonConfiguration) {
    JSONApiProperties jsonApiProperties = Json.fromJson(Json.parse(jsonConfiguration), JSONApiProperties.class);

    // Joins the two parts with no separator: pu "P/" and ot "token" give "P/token", and a missing
    // part becomes the text "null" in the result.
    this.authenticationServerUrl = jsonApiProperties.getPu()  + jsonApiProperties.getOt();
    this.clientApplicationId = jsonApiProperties.getCi();
    this.clientApplicationSecret = jsonApiProperties.getCs();
    this.ionApiBaseUrl = jsonApiProperties.getIu();
    this.tenantId = jsonApiProperties.getTi();
    this.serviceAccountAccessKey = jsonApiProperties.getSaak();
    this.serviceAccountSecretKey = jsonApiProperties.getSask();
    this.clientApplicationName = jsonApiProperties.getCn();
  }

  @Override
  public String toString() {
    // Lists all eight fields in declaration order, reading each through its getter.
    return "IonApiConnectionProperties(" +
            "authenticationServerUrl=" + this.getAuthenticationServerUrl() +
            ", clientApplicationId=" + this.getClientApplicationId() +
            ", clientApplicationSecret=" + this.getClientApplicationSecret() +
            ", clientApplicationName=" + this.getClientApplicationName() +
            ", ionApiBaseUrl=" + this.getIonApiBaseUrl() +
            ", tenantId=" + this.getTenantId() +
            ", serviceAccountAccessKey=" + this.getServiceAccountAccessKey() +
            ", serviceAccountSecretKey=" + this.getServiceAccountSecretKey() +
            ")";
  }

  public String getAuthenticationServerUrl() {
    return authenticationServerUrl;
  }

  public String getClientApplicationId() {
    return clientApplicationId;
  }

  public String getClientApplicationSecret() {
    return clientApplicationSecret;
  }

  public String getClientApplicationName() {
    return clientApplicationName;
  }

  public String getIonApiBaseUrl() {
    return ionApiBaseUrl;
  }

  public String getTenantId() {
    return tenantId;
  }

  public String getServiceAccountAccessKey() {
    return serviceAccountAccessKey;
  }

  public String getServiceAccountSecretKey() {
    return serviceAccountSecretKey;
  }
}
