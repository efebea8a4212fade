package com.ge.dspmicro.httptunnel.client.impl;

import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httptunnel.common.RequestType;
import com.ge.dspmicro.httptunnel.common.SocketSession;

import java.io.IOException;
import java.util.UUID;

import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * PullData establishes a GET request to the server to pull any data destined for the end device. Since a request
 * made through the firewall will time out eventually a SoTimeout is added to the connection request. When
 * a response is received, the data contained in it is passed to the end device.
 *
 */
public class PullData extends AbstractClientThread {
    private static Logger _logger = LoggerFactory.getLogger(PullData.class);
    private static HttpTunnelResources _resources = HttpTunnelResources.getInstance();

    /**
     * A single GET is built once and reused for every poll of this session.
     */
    private HttpGet recRequest;
    private ClientSession callback;
    private String deviceId;
    private boolean active;
    private UUID sessionUuid;


    /**
     * @param clientSession -- the clientSession is passed as a callback to the PullData thread, it provides
     * the connection session information and access to the SocketSession
     * @param deviceId -- the deviceId is used to connect through the firewall
     */
    public PullData(ClientSession clientSession, String deviceId) {
        this.callback = clientSession;
        this.deviceId = deviceId;
        this.sessionUuid = callback.getSessionUuid();
        active = true;
    }

    /**
     * After active is cleared, the notify wakes a thread parked in lock.sessionWait so the loop
     * can end without waiting out sessionWaitMillis.
     */
    public void stopPulling() {
        this.active = false;
        lock.sessionNotify();
    }

    @Override
    public void run() {

            // Initiate the HttpRequest
            recRequest = new HttpGet(callback.getUri(RequestType.DEVICE_RECEIVE_DATA));
            recRequest.addHeader("SessionID",  sessionUuid.toString());
            recRequest.addHeader("ConnectionRequest",
                    RequestType.DEVICE_RECEIVE_DATA.toString());
            recRequest.addHeader("DeviceId", deviceId);

            // Build the request configuration for a pull data
            RequestConfig.Builder requestConfigBuilder =
                    RequestConfig.copy(callback.getHttpClient().getDefaultRequestConfig());

            // the socket timeout ensures that we don't get stuck waiting
            // for a response through the firewall for ever.
            requestConfigBuilder.setSocketTimeout(
                    120000);

            RequestConfig requestConfig = requestConfigBuilder.build();
            recRequest.setConfig(requestConfig);

            // log the request configuration assigned to this session
            _logger.info(_resources.getString("Assign.request.configurations", requestConfig.toString()));

            // Each pass is one poll. active is only checked between requests, so stopping takes
            // effect after the current request returns.
            while (active) {

                HttpResponseWrapper recResponse = executeRequest(callback.getHttpClient(), recRequest);

                // A 404 is handled like no response: wait sessionWaitMillis, then poll again.
                if ( (recResponse == null) || (recResponse.getStatusCode() == HttpStatus.SC_NOT_FOUND) ) {
                    nullResponse(recResponse);
                } else if (recResponse.getStatusCode() == HttpStatus.SC_NO_CONTENT) {
                    // A 204 means there is nothing to pull. There is no wait, and the next poll is
                    // sent at once.
                    this.httpNoContentResponse(recResponse);
                } else if (recResponse.getStatusCode() != HttpStatus.SC_OK) {
                    this.httpOtherResponse(recResponse);
                } else {
                    this.httpOkResponse(recResponse);
                }
            }

            String infoMsg = _resources.getString("PullData.stop.pullingdata", sessionUuid);
            _logger.info(infoMsg);

    }


    @Override
    protected void nullResponse(HttpResponseWrapper response) {
        if ( _logger.isDebugEnabled() ) {
            String dbgMsg = _resources.getString("PullData.server.unavailable");
            if ( response != null ) {
                dbgMsg = _resources.getString("PullData.server.response", sessionUuid.toString(),
                    response.getStatusCode(), response.getReasonPhrase());
            }
            _logger.debug(dbgMsg);
        }

        // An aborted request does not wait before the next pass.
        if ( !recRequest.isAborted() ) {
            lock.sessionWait(sessionWaitMillis);
        }

    }

    protected  void httpNoContentResponse(HttpResponseWrapper response) {
        // this is called when there is nothing to pull.

        if (_logger.isDebugEnabled()) {
            _logger.debug(_resources.getString("PullData.server.response", sessionUuid.toString(),
                response.getStatusCode(), response.getReasonPhrase()));
        }
    }

    @Override
    protected void httpOtherResponse( HttpResponseWrapper response) {

        // this should not happen, but we just need to note it.
        if ( _logger.isDebugEnabled() ) {
            _logger.debug(_resources.getString("PullData.server.response", sessionUuid.toString(),
                response.getStatusCode(), response.getReasonPhrase()));
        }

        lock.sessionWait(sessionWaitMillis);
    }

    @Override
    protected void httpOkResponse(HttpResponseWrapper response) {

        if ( _logger.isDebugEnabled() ) {
            // The content is read here for its length and read again below for the write.
            _logger.debug(_resources.getString("PullData.server.data.response", sessionUuid.toString(),
                response.getContentAsBytes().length));
        }

        try {
            writeData(callback.getSocketSession(), response.getContentAsBytes());

        } catch (IOException e) {
            String errMsg = _resources.getString("PullData.error.response.data");
            _logger.error(errMsg, e);
        }
    }

    /* Writes the pulled data out to the socket session */
    protected void writeData(SocketSession socketSession, byte[] content) throws IOException {
        socketSession.writeOut(content);
    }

    @Override
    public void logResponseCloseException() {
        String warnMsg = _resources.getString("PullData.warn.response.close");
        _logger.warn(warnMsg);
    }

    @Override
    public void logInterruptException(String eMessage) {
        // While stopping, the interrupt is neither logged nor followed by a wait.
        if (active) {
          String errMsg = _resources.getString("PullData.Interrupt.exception", eMessage);
        _logger.error(errMsg);
          lock.sessionWait(sessionWaitMillis);
        }
    }

    @Override
    public void logWaitError() {
        if ( active ) {
            String errMsg = _resources.getString("PullData.error.on.wait");
            _logger.error(errMsg);
        }
    }


}
