package com.ge.dspmicro.httptunnel.client.impl;

import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httptunnel.common.TunnelExchange;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PushExchange posts one tunnel exchange (a request of the device, such as CREATE_DEVICE_SESSION or
 * CLOSE_SESSION) to the server. It runs on the tunnel client's exchange executor.
 */
public class PushExchange extends AbstractClientThread {
    private static Logger _logger = LoggerFactory.getLogger(PushExchange.class);
    private static HttpTunnelResources _resources = HttpTunnelResources.getInstance();

    private IHttpClient httpClient;
    private TunnelExchange tunnelExchange;
    private String uri;
    private String tunnelName;
    private String deviceId;
    private HttpTunnelClientImpl tunnelClient;
    // Set once the server answered the exchange with a 200.
    private volatile boolean requestOk;

    /**
     * @param httpClient -- the client that sends the exchange
     * @param tunnelExchange -- the exchange to send
     * @param uri -- where the exchange is sent
     * @param tunnelName -- the name of the tunnel
     * @param deviceId -- the deviceId is used to connect through the firewall
     * @param tunnelClient -- the tunnel client, told when the server answered
     */
    public PushExchange(IHttpClient httpClient, TunnelExchange tunnelExchange, String uri, String tunnelName,
            String deviceId, HttpTunnelClientImpl tunnelClient) {
        this.httpClient = httpClient;
        this.tunnelExchange = tunnelExchange;
        this.uri = uri;
        this.tunnelName = tunnelName;
        this.deviceId = deviceId;
        this.tunnelClient = tunnelClient;
    }

    @Override
    public void run() {
        HttpPost exchangeRequest = new HttpPost(uri);
        if (tunnelExchange.getSessionUuid() != null) {
            exchangeRequest.addHeader("SessionID", tunnelExchange.getSessionUuid().toString());
        }
        exchangeRequest.addHeader("ConnectionRequest", tunnelExchange.getRequestType().toString());
        exchangeRequest.addHeader("DeviceId", deviceId);
        exchangeRequest.addHeader("TunnelName", tunnelName);
        if (tunnelExchange.getTunnelingProtocol() != null) {
            exchangeRequest.addHeader("TunnelingProtocol", tunnelExchange.getTunnelingProtocol());
        }
        if (tunnelExchange.getReason() != null) {
            exchangeRequest.addHeader("Reason", tunnelExchange.getReason());
        }

        HttpResponseWrapper response = executeRequest(httpClient, exchangeRequest);
        if (response == null) {
            nullResponse(response);
        } else if (response.getStatusCode() != HttpStatus.SC_OK) {
            httpOtherResponse(response);
        } else {
            httpOkResponse(response);
        }
    }

    /**
     * @return true only after the server answered the exchange with a 200
     */
    public boolean isRequestOk() {
        return requestOk;
    }

    @Override
    protected void nullResponse(HttpResponseWrapper response) {
        _logger.warn(_resources.getString("PushExchange.server.unavailable", tunnelExchange.getRequestType(), deviceId, uri));
    }

    @Override
    protected void httpOkResponse(HttpResponseWrapper response) {
        requestOk = true;
        tunnelClient.updateServerConnectTime();
    }

    @Override
    protected void httpOtherResponse(HttpResponseWrapper response) {
        _logger.warn(_resources.getString("PushExchange.server.response", tunnelExchange.getRequestType(),
            response.getStatusCode(), response.getReasonPhrase()));
    }

    @Override
    public void logResponseCloseException() {
        _logger.warn(_resources.getString("PushExchange.warn.response.close"));
    }

    @Override
    public void logInterruptException(String eMessage) {
        _logger.debug(_resources.getString("PushExchange.Interrupt.exception", tunnelExchange.getRequestType(), eMessage));
    }

    @Override
    public void logWaitError() {
        _logger.error(_resources.getString("PushExchange.error.on.wait"));
    }
}
