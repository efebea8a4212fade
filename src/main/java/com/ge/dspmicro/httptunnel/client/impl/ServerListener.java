package com.ge.dspmicro.httptunnel.client.impl;

import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httptunnel.common.RequestType;

import java.util.UUID;

import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * ServerListener polls the server for its requests to this device (DEVICE_LISTEN). The server holds
 * each poll until it has a request or its hold ends, so a SoTimeout longer than that hold is set on
 * the connection request. Each answer tells the tunnel client that the server is connected.
 *
 */
public class ServerListener extends AbstractClientThread {
    private static Logger _logger = LoggerFactory.getLogger(ServerListener.class);
    private static HttpTunnelResources _resources = HttpTunnelResources.getInstance();

    private HttpTunnelClientImpl tunnelClient;
    private String deviceId;
    private volatile boolean active;

    /**
     * @param tunnelClient -- the tunnel client that carries out the server's requests
     * @param deviceId -- the deviceId is used to connect through the firewall
     */
    public ServerListener(HttpTunnelClientImpl tunnelClient, String deviceId) {
        this.tunnelClient = tunnelClient;
        this.deviceId = deviceId;
        active = true;
    }

    /**
     * Ends the polling after the current request.
     */
    public void stopListening() {
        this.active = false;
        lock.sessionNotify();
    }

    @Override
    public void run() {
        HttpGet listenRequest = new HttpGet(tunnelClient.getListenURI(RequestType.DEVICE_LISTEN));
        listenRequest.addHeader("ConnectionRequest", RequestType.DEVICE_LISTEN.toString());
        listenRequest.addHeader("DeviceId", deviceId);

        // the socket timeout ensures that we don't get stuck waiting
        // for a response through the firewall for ever.
        RequestConfig.Builder requestConfigBuilder =
                RequestConfig.copy(tunnelClient.getHttpClient().getDefaultRequestConfig());
        requestConfigBuilder.setSocketTimeout(120000);
        listenRequest.setConfig(requestConfigBuilder.build());

        while (active) {
            HttpResponseWrapper response = executeRequest(tunnelClient.getHttpClient(), listenRequest);

            if (response == null) {
                nullResponse(response);
            } else if (response.getStatusCode() == HttpStatus.SC_NO_CONTENT) {
                // The hold ended with no request.
                tunnelClient.updateServerConnectTime();
            } else if (response.getStatusCode() != HttpStatus.SC_OK) {
                httpOtherResponse(response);
            } else {
                httpOkResponse(response);
            }
        }

        _logger.info(_resources.getString("ServerListener.stop.listening", deviceId));
    }

    @Override
    protected void nullResponse(HttpResponseWrapper response) {
        if (_logger.isDebugEnabled()) {
            _logger.debug(_resources.getString("ServerListener.server.unavailable"));
        }
        lock.sessionWait(sessionWaitMillis);
    }

    @Override
    protected void httpOtherResponse(HttpResponseWrapper response) {
        _logger.warn(_resources.getString("ServerListener.server.response", response.getStatusCode(),
            response.getReasonPhrase()));
        lock.sessionWait(sessionWaitMillis);
    }

    @Override
    protected void httpOkResponse(HttpResponseWrapper response) {
        tunnelClient.updateServerConnectTime();

        // The server's request travels in the same headers as the device's.
        String request = response.getHeader("ConnectionRequest");
        String sessionId = response.getHeader("SessionID");
        if (RequestType.INIT_SESSION.toString().equals(request)) {
            tunnelClient.createClientSession(UUID.fromString(sessionId), response.getHeader("TunnelingProtocol"));
        } else if (RequestType.CLOSE_SESSION.toString().equals(request)) {
            tunnelClient.destroyClientSession(UUID.fromString(sessionId));
        } else {
            _logger.warn(_resources.getString("ServerListener.unknown.request", request));
        }
    }

    @Override
    public void logResponseCloseException() {
        _logger.warn(_resources.getString("ServerListener.warn.response.close"));
    }

    @Override
    public void logInterruptException(String eMessage) {
        if (active) {
            _logger.error(_resources.getString("ServerListener.Interrupt.exception", eMessage));
            lock.sessionWait(sessionWaitMillis);
        }
    }

    @Override
    public void logWaitError() {
        if (active) {
            _logger.error(_resources.getString("ServerListener.error.on.wait"));
        }
    }
}
