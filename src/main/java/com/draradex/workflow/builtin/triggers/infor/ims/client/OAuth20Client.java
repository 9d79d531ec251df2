/*
 * Obtains an OAuth 2.0 access token with the password grant from a configured token endpoint, then
 * uses it to sign and send REST requests through ScribeJava. The token and its computed expiry
 * live in instance state that both public methods share. execute calls generateAccessToken only
 * when the cached token is missing or past its expiry, then signs and runs the request. Each call
 * builds a fresh service and JDK HTTP client with the same read timeout.
 */
package com.draradex.workflow.builtin.triggers.infor.ims.client;

import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.httpclient.HttpClient;
import com.github.scribejava.core.httpclient.jdk.JDKHttpClient;
import com.github.scribejava.core.httpclient.jdk.JDKHttpClientConfig;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.Verb;
import com.github.scribejava.core.oauth.OAuth20Service;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuth20Client {

  private static final Logger log = LoggerFactory.getLogger(OAuth20Client.class);

  /**
   * Read timeout in milliseconds, used for both the token request and the signed calls.
   */
  private static final int GET_ACCESS_KEY_TIMEOUT = 30_000;

  private String oauthKey;

  private String oauthSecret;

  private String userName;

  private String password;

  private String accessTokenEndpoint;

  private OAuth2AccessToken token;

  /**
   * Epoch millis after which the cached token counts as expired.
   */
  private long tokenValidityTime;

  public OAuth20Client() {
  }

  public OAuth20Client(String oauthKey, String oauthSecret, String userName, String password, String accessTokenEndpoint) {
    this.oauthKey = oauthKey;
    this.oauthSecret = oauthSecret;
    this.userName = userName;
    this.password = password;
    this.accessTokenEndpoint = accessTokenEndpoint;
  }

  public void generateAccessToken() throws IOException, InterruptedException, ExecutionException {
    log.info("Get getAccessToken for user " + this.userName + ", using token endpoint " + this.accessTokenEndpoint);

    // Taken before the request, so time spent waiting on the server shortens the token's usable
    // window instead of extending it.
    long tokenGenerationStartTime = System.currentTimeMillis();
    try (OAuth20Service service = new ServiceBuilder(this.oauthKey)
            .apiSecret(this.oauthSecret)
            .httpClient(buildJdkHttpClient(GET_ACCESS_KEY_TIMEOUT))
            .build(new OAuth20Provider(this.accessTokenEndpoint))) {
      this.token = service.getAccessTokenPasswordGrant(this.userName, this.password);
      // Treat the token as valid for 90% of its lifetime (seconds * 900 ms)
      long validMillis = this.token.getExpiresIn() * 900;
      // For expires_in of 3600 s, validMillis is 3,240,000, so the token is reused for 54 minutes
      // from the start time.
      this.tokenValidityTime = tokenGenerationStartTime + validMillis;
    }
    log.info("Created OAuth 2.0 AccessToken with type '" + token.getTokenType() + "' and a lifetime of " + token.getExpiresIn() + " seconds.");
  }

  public Response execute(String restUrl, Verb verb) throws Exception {
    OAuthRequest request = new OAuthRequest(verb, restUrl);
    // The service gets a null token endpoint because it only signs and sends; tokens come from the
    // separate service that generateAccessToken builds.
    try (HttpClient httpClient = buildJdkHttpClient(GET_ACCESS_KEY_TIMEOUT);
         OAuth20Service service = new ServiceBuilder(this.oauthKey)
                 .apiSecret(this.oauthSecret)
                 .httpClient(httpClient)
                 .build(new OAuth20Provider(null));) {
      // Request token
      if (!this.isValidTokenInCache()) {
        generateAccessToken();
      }

      // Sign requests
      service.signRequest(this.token.getAccessToken(), request);

      return service.execute(request);
    } catch (Exception e) {
      // Any failure, including one from token generation, is rethrown unchecked with the target
      // URL.
      throw new RuntimeException("Failed while connecting to the URL " + restUrl, e);
    }
  }

  private boolean isValidTokenInCache() {
    return this.token != null && System.currentTimeMillis() <= this.tokenValidityTime;
  }

  @NotNull
  private HttpClient buildJdkHttpClient(int readTimeout) {
    JDKHttpClientConfig clientConfig = new JDKHttpClientConfig();
    // A zero or negative value leaves the library's default read timeout in place.
    if(readTimeout > 0){
      clientConfig.setReadTimeout(readTimeout);
    }
    return new JDKHttpClient(clientConfig);
  }

}
