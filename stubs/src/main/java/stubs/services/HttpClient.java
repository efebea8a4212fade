/*
 * Stand-in for the device platform's HTTP client: hands each request on to Apache HttpClient.
 */
package stubs.services;

import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class HttpClient implements IHttpClient
{
    // Every session holds a long poll and a push at once, beside the listener's poll.
    private static final int MAX_CONNECTIONS = 200;

    private final CloseableHttpClient client = HttpClientBuilder.create().useSystemProperties()
            .setMaxConnTotal(MAX_CONNECTIONS).setMaxConnPerRoute(MAX_CONNECTIONS).build();

    @Override
    public HttpResponseWrapper sendRequest(HttpRequestBase request) throws InterruptedException
    {
        try (CloseableHttpResponse response = this.client.execute(request))
        {
            byte[] content = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
            Map<String, String> headers = new HashMap<>();
            for (Header header : response.getAllHeaders())
            {
                headers.putIfAbsent(header.getName().toLowerCase(), header.getValue());
            }
            return new HttpResponseWrapper(response.getStatusLine().getStatusCode(),
                    response.getStatusLine().getReasonPhrase(), content, headers);
        }
        catch (IOException e)
        {
            if (Thread.interrupted())
            {
                throw new InterruptedException(e.getMessage());
            }
            return null;
        }
        catch (IllegalStateException e)
        {
            // The client was deleted while the request was under way.
            return null;
        }
        finally
        {
            // Lets the same request object be sent again.
            request.releaseConnection();
        }
    }

    @Override
    public RequestConfig getDefaultRequestConfig()
    {
        return RequestConfig.DEFAULT;
    }

    void close()
    {
        try
        {
            this.client.close();
        }
        catch (IOException e)
        {
            // Nothing is left to release.
        }
    }
}
