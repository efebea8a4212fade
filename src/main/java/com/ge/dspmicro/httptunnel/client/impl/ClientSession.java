package com.ge.dspmicro.httptunnel.client.impl;

import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httptunnel.common.RequestType;
import com.ge.dspmicro.httptunnel.common.SocketSession;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class used to hold session information and handles communications with the server
 *
 */
public class ClientSession
{
	private static Logger _logger = LoggerFactory.getLogger(ClientSession.class);
    private static HttpTunnelResources _resources = HttpTunnelResources.getInstance();
    private UUID socketSessionUuid;
    private String uri;
    private IHttpClient httpClient;
    private SocketSession socketSession;
    private String deviceId;
    private boolean usePredixCloud;
    private PullData pullData;
    private PushData pushData;

    /**
     * Constructor that starts an HTTP session and a push/pull data session with an https server.
     *
     * @param httpClient The IHttpClient instance configured with invariant state for the session.  Cannot be {@code
     *                   null}.
     * @param socketSession The SocketSession instance to be managed by this session.  Cannot be {@code null}.
     * @param uri The uri of the server.
     * @param deviceId The deviceId used in the session.
     * @param usePredixCloud The flag indicating that the predix cloud is the server uri.
     */
    public ClientSession(IHttpClient httpClient, SocketSession socketSession, String uri, String deviceId, 
    		boolean usePredixCloud)
    {
        this.uri = uri;
        this.httpClient = httpClient;
        this.socketSession = socketSession;
        this.deviceId = deviceId;
        // Reads the UUID from the session, so a null socketSession fails here with a
        // NullPointerException.
        this.socketSessionUuid = this.socketSession.getSocketSessionUuid();
        this.usePredixCloud = usePredixCloud;

        // Both workers receive this session before the constructor returns; every field is
        // assigned above, so the threads started below see them set.
        this.pullData = new PullData(this, this.deviceId);
        this.pushData = new PushData(this, this.deviceId);
        
        // The socket session runs on its own thread and no reference to that thread is kept;
        // destroy reaches it only through socketSession.destroy().
        new Thread(this.socketSession).start();
        this.pullData.start();
        this.pushData.start();
        
		if (_logger.isDebugEnabled()) 
		{
			String dbgMsg = _resources.getString("ClientSession.new.clientsession", socketSessionUuid);
			_logger.debug(dbgMsg);
		}

    }

    /**
     * Destroys the session created by linking the HTTP connection.
     */
    public void destroy()
    {
    	socketSession.destroy();
		// The null checks make a second destroy skip the workers, but socketSession.destroy() runs
		// on every call.
		if (pullData != null)
		{
			pullData.stopPulling();
		    pullData = null;		    
		}
		
		if (pushData != null)
		{
			pushData.stopPushing();
			// Only the push worker is also interrupted; the pull worker is just asked to stop.
			pushData.interrupt();
            pushData = null;
		}
		
        if (_logger.isDebugEnabled())
        {
      	   String dbgMsg = _resources.getString("ClientSession.destroyed", socketSessionUuid);
           _logger.info(dbgMsg);
        }
    }

    /**
     * Returns the uri of the given request type needed for sending HTTP requests
     *
     * @param requestType requestType enum, is either DEVICE_RECEIVE_DATA or DEVICE_SEND_DATA
     *
     * @return uri The uri for reaching the given requestType
     *
     * @see com.ge.dspmicro.httptunnel.common.RequestType
     */
    public String getUri(RequestType requestType)
    {
        // Outside the Predix cloud both request types go to the same configured uri.
        if (!this.usePredixCloud)
        {
            return this.uri;
        }
        
        String destUri = this.uri;
        switch (requestType)
        {
            case DEVICE_RECEIVE_DATA:
                destUri += "/v1/pull";
                break;
            case DEVICE_SEND_DATA:
                destUri += "/v1/send";
                break;
        }
        return destUri;
    }

    /**
     * Returns the UUID of the socket session
     *
     * @return socketSessionUuid UUID of the socket session.
     */
    public UUID getSessionUuid()
    {
        return socketSessionUuid;
    }

    /**
     * Returns the IHttpClient
     *
     * @return httpClient The IHttpClient instance
     */
    public IHttpClient getHttpClient()
    {
        return httpClient;
    }

    /**
     * Returns the SocketSession
     *
     * @return socketSession the SocketSession object associated with this client
     */
    public SocketSession getSocketSession()
    {
        return socketSession;
    }
}
