/*
 * Stand-in for the device platform's HTTP client factories, plain and cloud: both hand out clients
 * over Apache HttpClient that trust what the JVM's javax.net.ssl settings trust.
 */
package stubs.services;

import aQute.bnd.annotation.component.Component;

import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IHttpClientFactory;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;

@Component(provide = { IHttpClientFactory.class, IPredixCloudHttpClientFactory.class })
public class HttpClientFactory implements IHttpClientFactory, IPredixCloudHttpClientFactory
{
    @Override
    public IHttpClient createHttpClient()
    {
        return new HttpClient();
    }

    @Override
    public IHttpClient createPredixCloudHttpClient()
    {
        return new HttpClient();
    }

    @Override
    public void deleteHttpClient(IHttpClient httpClient)
    {
        ((HttpClient) httpClient).close();
    }
}
