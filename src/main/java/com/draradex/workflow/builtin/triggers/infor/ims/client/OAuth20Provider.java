/*
 * Supplies ScribeJava with only a token endpoint, given at construction, so the password grant in
 * OAuth20Client can request tokens; no authorization URL is defined.
 */
package com.draradex.workflow.builtin.triggers.infor.ims.client;

import com.github.scribejava.core.builder.api.DefaultApi20;

public class OAuth20Provider extends DefaultApi20 {

  private final String accessTokenEndpoint;

  public OAuth20Provider(String accessTokenEndpoint) {
    this.accessTokenEndpoint = accessTokenEndpoint;
  }

  @Override
  public String getAccessTokenEndpoint() {
    return this.accessTokenEndpoint;
  }

  @Override
  protected String getAuthorizationBaseUrl() {
    return null;
  }
}
