package org.jalrenor.client.http;

/**
 * Builder of a plain HTTP client.
 */
public class HttpBuilder extends HttpBuilderBase<HttpBuilder> {
}
