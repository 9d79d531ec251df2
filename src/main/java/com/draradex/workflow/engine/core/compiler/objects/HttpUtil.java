package com.draradex.workflow.engine.core.compiler.objects;

import kong.unirest.GetRequest;
import kong.unirest.HttpMethod;
import kong.unirest.HttpRequestWithBody;
import kong.unirest.Unirest;
import kong.unirest.UnirestException;

/**
 * Thin wrappers over the static Unirest client. Each returns a request builder, and nothing is
 * sent until the script executes it, for example with asString().
 */
public class HttpUtil {

    /**
     *
     * @param url HTTP Url
     * @return GetRequest
     * @throws UnirestException
     */
    public static GetRequest get(String url) throws UnirestException {
        return Unirest.get(url);
    }

    /**
     *
     * @param url HTTP Url
     * @return HttpRequestWithBody
     */
    public static HttpRequestWithBody options(String url) {
        return Unirest.request(HttpMethod.OPTIONS.name(), url);
    }
    /**
     *
     * @param url HTTP Url
     * @return HttpRequestWithBody
     * @throws UnirestException
     */
    public static HttpRequestWithBody post(String url) throws UnirestException {
        // Every verb except GET goes through Unirest.request with the method name, which returns a
        // builder that accepts a body.
        return Unirest.request(HttpMethod.POST.name(), url);
    }

    /**
     *
     * @param url HTTP Url
     * @return HttpRequestWithBody
     */
    public static HttpRequestWithBody delete(String url) {
        return Unirest.request(HttpMethod.DELETE.name(), url);
    }

    /**
     *
     * @param url HTTP Url
     * @return HttpRequestWithBody
     */
    public static HttpRequestWithBody patch(String url) {
        return Unirest.request(HttpMethod.PATCH.name(), url);
    }

    /**
     *
     * @param url HTTP Url
     * @return HttpRequestWithBody
     */
    public static HttpRequestWithBody put(String url) {
        return Unirest.request(HttpMethod.PUT.name(), url);
    }

}
