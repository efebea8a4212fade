/*
 * Stand-in: the device platform's HTTP answer holder, which no registry serves. Only the members
 * the tunnel client calls.
 */
package com.ge.dspmicro.httpclient.api;

import java.util.Map;

/**
 * A server's answer, read whole.
 */
public class HttpResponseWrapper
{
    private final int statusCode;
    private final String reasonPhrase;
    private final byte[] content;
    private final Map<String, String> headers;

    /**
     * @param statusCode the HTTP status code.
     * @param reasonPhrase the HTTP reason phrase.
     * @param content the body, empty when there is none.
     * @param headers the first value of each header, by header name in lower case.
     */
    public HttpResponseWrapper(int statusCode, String reasonPhrase, byte[] content, Map<String, String> headers)
    {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
        this.content = content;
        this.headers = headers;
    }

    public int getStatusCode()
    {
        return this.statusCode;
    }

    public String getReasonPhrase()
    {
        return this.reasonPhrase;
    }

    public byte[] getContentAsBytes()
    {
        return this.content;
    }

    /**
     * @param name a header name, in any case.
     * @return the first value of that header, or {@code null} when the answer has none.
     */
    public String getHeader(String name)
    {
        return this.headers.get(name.toLowerCase());
    }
}
