package com.ge.dspmicro.httptunnel.client.impl;

import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httptunnel.common.RequestType;

import java.util.UUID;

import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * PushData establishes a HTTP request over the gw tunnel to the server with the intent of pushing data destined for
 * the server. Once the SocketSession returns a byte array, the new tunnel HttpRequestEntity is established and sent
 * to the server with the appropriate response code returned. Note, the same sessionID is sent as part of the HTTP
 * Header in order to ensure the the client receives responses from the same session.
 *
 */
public class PushData extends AbstractClientThread {
    private static Logger _logger = LoggerFactory.getLogger(PushData.class);
    private static HttpTunnelResources _resources = HttpTunnelResources.getInstance();

    private HttpPost sendRequest;
    /**
     * This is true when no payload is pending. It stays false while the current entity is
     * undelivered, so the same entity is posted again until a 200 arrives.
     */
    private boolean previousMsgSent;
    private ClientSession callback;
    private String deviceId;
    private boolean active;
    private UUID sessionUuid;

    /**
     * @param clientSession -- the clientSession is passed as a callback to the PushData thread, it provides
     * the connection session information and access to the SocketSession
     * @param deviceId -- the deviceId is used to connect through the firewall
     */
    public PushData(ClientSession clientSession, String deviceId) {
        this.callback = clientSession;
        this.deviceId = deviceId;
        this.sessionUuid = callback.getSessionUuid();
        active = true;
    }

    public void stopPushing() {
        this.active = false;
        lock.sessionNotify();
    }

    @Override
    public void run() {

        // Starting true makes the first pass read data from the socket session.
        previousMsgSent = true;

        // Initiate the HttpRequest
        sendRequest = new HttpPost(callback.getUri(RequestType.DEVICE_SEND_DATA));
        sendRequest.addHeader("SessionID", sessionUuid.toString());
        sendRequest.addHeader("ConnectionRequest", RequestType.DEVICE_SEND_DATA.toString());
        sendRequest.addHeader("DeviceId", deviceId);
        sendRequest.addHeader("Content-Type", "application/octet-stream");

        // use the client's default request configuration, no extra timeout is set
        RequestConfig requestConfig = callback.getHttpClient().getDefaultRequestConfig();
        sendRequest.setConfig(requestConfig);

        // log the request configuration assigned to this session
        _logger.info(_resources.getString("Assign.request.configurations", requestConfig.toString()));

        while (active) {

            // only send a new request, if the previous request was sent
            if ( previousMsgSent ) {
                byte[] sendData = callback.getSocketSession().getData();

                // A null result is rechecked on the next pass without waiting here.
                if (sendData == null) {
                    if (_logger.isDebugEnabled()) {
                        _logger.debug(_resources.getString("PushData.no-bytes-to-send", sessionUuid.toString()));
                    }
                    continue;
                } else {
                    if (_logger.isDebugEnabled()) {
                        _logger.debug(_resources.getString("PushData.bytes-to-send", sessionUuid.toString(),
                            sendData.length));
                    }
                }

                ByteArrayEntity sendEntity = new ByteArrayEntity(sendData);
                sendEntity.setContentType("application/octet-stream");
                sendRequest.setEntity(sendEntity);
                // From here on, the same entity is reposted on each pass until a 200 response.
                previousMsgSent = false;
            }

            // If the sendResponse is null this indicates the target is not available
            // In this case, the thread waits on the session lock for sessionWaitMillis

            HttpResponseWrapper sendResponse = executeRequest(callback.getHttpClient(), sendRequest);

            // A 404 is treated like no response: wait, then repost the same entity.
            if ( (sendResponse == null) || (sendResponse.getStatusCode() == HttpStatus.SC_NOT_FOUND) ) {
                nullResponse(sendResponse);
            } else if (sendResponse.getStatusCode() != HttpStatus.SC_OK) {
                // Any other non-200 status waits and retries with the same entity, because
                // previousMsgSent stays false.
                httpOtherResponse(sendResponse);
            } else {
                httpOkResponse(sendResponse);
            }
        }
        String infoMsg = _resources.getString("PushData.stop.pushingdata", sessionUuid);
        _logger.info(infoMsg);
    }

    @Override
    protected void nullResponse(HttpResponseWrapper response) {
        if (_logger.isDebugEnabled()) {
            String dbgMsg = _resources.getString("PushData.server.unavailable");
            if (response != null) {
                dbgMsg =
                        _resources.getString("PushData.server.response", sessionUuid.toString(),
                                response.getStatusCode(), response.getReasonPhrase());
            }
            _logger.debug(dbgMsg);
        }

        // if the request has been aborted, don't block the thread.
        if ( !sendRequest.isAborted() ) {
            lock.sessionWait(sessionWaitMillis);
        }
    }

    @Override
    protected void httpOtherResponse(HttpResponseWrapper response) {
        if (_logger.isDebugEnabled()) {
            _logger.debug(_resources.getString("PushData.server.response", sessionUuid.toString(),
                response.getStatusCode(), response.getReasonPhrase()));
        }
        lock.sessionWait(sessionWaitMillis);
    }

    @Override
    protected void httpOkResponse(HttpResponseWrapper response) {
        // Only a 200 releases the payload, so the next pass reads new data.
        previousMsgSent = true;
    }


    @Override
    public void logResponseCloseException() {
        String warnMsg = _resources.getString("PushData.warn.response.close");
        _logger.warn(warnMsg);
    }

    @Override
    public void logInterruptException(String eMessage) {
        // While stopping, the interrupt is neither logged nor followed by a wait.
        if (active) {
          String errMsg = _resources.getString("PushData.Interrupt.exception", eMessage);
        _logger.error(errMsg);
          lock.sessionWait(sessionWaitMillis);
        }
    }

    @Override
    public void logWaitError() {
        if ( active ) {
            String errMsg = _resources.getString("PushData.error.on.wait");
            _logger.error(errMsg);
        }
    }


}
