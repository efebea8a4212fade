package com.ge.dspmicro.httptunnel.client.impl;

import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IHttpClientFactory;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.dspmicro.httptunnel.client.api.HttpTunnelException;
import com.ge.dspmicro.httptunnel.common.AbstractHttpTunnel;
import com.ge.dspmicro.httptunnel.common.ISessionTimeoutManagerCallback;
import com.ge.dspmicro.httptunnel.common.RequestType;
import com.ge.dspmicro.httptunnel.common.ServerSocketSession;
import com.ge.dspmicro.httptunnel.common.SessionTimeoutManager;
import com.ge.dspmicro.httptunnel.common.SocketSession;
import com.ge.dspmicro.httptunnel.common.SocketType;
import com.ge.dspmicro.httptunnel.common.TunnelExchange;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.osgi.service.cm.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a tunnel client so that data sent from the socket at the
 * destPort to the server is relayed via HTTP to a server using a given URL.
 * 
 */
public class HttpTunnelClientImpl extends AbstractHttpTunnel  implements ISessionTimeoutManagerCallback {

    // Logging Support
    private static Logger _logger = LoggerFactory.getLogger(HttpTunnelClientImpl.class);
    private static HttpTunnelResources _resources = HttpTunnelResources.getInstance();
    
    private final Object lock = new Object();
    private final Object executorLock = new Object();

    // Client sessions by session UUID
    private Map<UUID,ClientSession> clientSessionMap;
    // Protocol configurations hosted by server
    private Map<String, ClientTunnelProtocolConfig> protocolConfigSockets;
    // Protocol configurations hosted by client
    private Map<String, ClientTunnelProtocolConfig> protocolConfigServerSockets;

    // Context properties
    private String destinationUri;
    private String deviceId;

    // Indicate that an error has occured or some condition where client must be reset.
    private boolean active;

    // The basic HttpClient
    private IHttpClient httpClient;
    
    // Create a client factory
    private IPredixCloudHttpClientFactory predixHttpClientFactory;
    private IHttpClientFactory httpClientFactory;
    
    // Listens for server requests
    private ServerListener serverListener;
    // Executes push requests for communication
    private  ExecutorService tunnelExchangeExecutor;
    //used to check if the server has connected
    private java.util.Date serverLastCheck;
    // Used to timeout the session
    private SessionTimeoutManager sessionTimeoutManager;

    // Configuration object.
    private HttpTunnelClientConfigs httpTunnelConfigs;

    // The timeout value for an initial connection and also session timeout.
    private long timeout;

    //
    // Create a new instance of HttpTunnelClientImpl
    //
    public HttpTunnelClientImpl() {
        this.clientSessionMap = new ConcurrentHashMap<UUID, ClientSession>();
        this.protocolConfigSockets = new ConcurrentHashMap<String, ClientTunnelProtocolConfig>();
        this.protocolConfigServerSockets = new ConcurrentHashMap<String, ClientTunnelProtocolConfig>();
    }

    //
    // initialize this client
    //
    public boolean init(HttpTunnelClientConfigs configs) {
        // active must be true before the checks below. The wait loop in serverConnect runs only
        // while it is true, and destroy() does nothing unless it is true.
        this.active = true;
        this.httpTunnelConfigs = configs;

        // Do we have the basic configuration
        if (!httpTunnelConfigs.areConfigsSatisfied()) {
        	String warnMsg = _resources.getString("HttpTunnelClientImpl.client.start.failed");
        	_logger.warn(warnMsg);           
            active = false;
            return false;
        }

        timeout = httpTunnelConfigs.getConnectTimeout();
        // The destination is always reached over https, built from the host name alone.
        destinationUri = "https://" + httpTunnelConfigs.getDestinationHost();

        // Create the ServerListener
        this.serverListener = getNewServerListener();

		// Create the HttpClient
		try {
			this.httpClient = createHttpClient();
		} catch (ConfigurationException e) {
			_logger.error(_resources.getString("HttpTunnelClientImpl.predixcloudcreate.error",e.getMessage()));
			active = false;
			return false;
		} catch (HttpTunnelException e) {
			active = false;
			return false;
		}
 
        // Block until the server is connected. This can take some time; a timeout of 0
        // means wait indefinitely.
        synchronized (this.lock) {
            if (!serverConnect()) {
            	String warnMsg = _resources.getString("HttpTunnelClientImpl.error.server.connect");
            	_logger.warn(warnMsg);  
                destroy();
                return false;
            }
            // Stamping the connect time here starts the clock that the session timeout manager
            // measures from.
            updateServerConnectTime();
            String infoMsg = _resources.getString("HttpTunnelClientImpl.server.connect",this.httpTunnelConfigs.getDestinationHost());
            _logger.info(infoMsg);          
        }

        // Start a polling thread so that the server can send messages back to the client
        new Thread(this.serverListener).start();

        // Start the SessionTimeoutManager.
        this.sessionTimeoutManager = new SessionTimeoutManager(this,this.timeout);
        // The device id is the only session the timeout manager tracks.
        // getSessionLastConnectionTime ignores the id it is given.
        this.sessionTimeoutManager.addSession(deviceId); // use the session of the server session
        new Thread(this.sessionTimeoutManager).start();        
        
        return true;
    }
    
    /**
     * @return IHttpClient based on the HttpTunnelClientConfig reference
     * @throws ConfigurationException 
     */
    public IHttpClient createHttpClient() throws ConfigurationException {
  		// Create a basic HttpClient
    	IHttpClient httpClient;
    	
		// The Predix Cloud client is used only when configured and when its factory has been set.
		// Otherwise the generic factory is tried.
		if (httpTunnelConfigs.usePredixCloud() && this.predixHttpClientFactory != null) {
			// Create a client for PredixCloud. This method requires predixcloud context
			httpClient = this.predixHttpClientFactory.createPredixCloudHttpClient();
		} else if (this.httpClientFactory != null){
			httpClient = this.httpClientFactory.createHttpClient();
		} else {
			String errMsg = _resources.getString("HttpTunnelClientImpl.no.client.created");
			_logger.error(errMsg);  
    		// HttpTunnelException must be unchecked, since this method declares only
    		// ConfigurationException.
    		throw new HttpTunnelException(errMsg);		    	 
		}

		return httpClient;
	 }
    
    /**
     * Set the PredixCloudHttpClientFactory member variable.
     * @param predixHttpClientFactory
     */
    public void setPredixHttpClientFactory(IPredixCloudHttpClientFactory predixHttpClientFactory) {
    	this.predixHttpClientFactory = predixHttpClientFactory;
    }
    
    /**
     * Set the IHttpClientFactory member variable.
     * @param httpClientFactory
     */
    public void setHttpClientFactory(IHttpClientFactory httpClientFactory) {
    	this.httpClientFactory = httpClientFactory;
    }
    
    //
    // connect to the server and instantiate any needed resources.
    // Return true if the server connects.
    //
    public boolean serverConnect() {

        // Create a tunnel exchange (request) for the purpose of determining if the
        // server is able to reach this client
        String reason = _resources.getString("HttpTunnelClientImpl.device.starting");
        TunnelExchange serverExchange = new TunnelExchange(RequestType.CREATE_DEVICE_SESSION, null, reason, null);
        PushExchange pushExchange = new PushExchange(this.httpClient, serverExchange, this.getListenURI(RequestType.CREATE_DEVICE_SESSION),
                this.httpTunnelConfigs.getTunnelName(), deviceId, this);

        // If the executor exists, shut it down.
        Future<?> connectToServerTask;
        // The old executor is stopped with shutdownNow, so exchanges still queued from before this
        // connect are dropped and never sent. The executor is replaced under executorLock so
        // sendExchange never submits to a half-replaced executor.
        synchronized (executorLock) {
            if (this.tunnelExchangeExecutor != null) {
                this.tunnelExchangeExecutor.shutdownNow();
            }

            // Start a new executor and submit the connect request to it.
            this.tunnelExchangeExecutor = Executors.newSingleThreadExecutor();
            connectToServerTask = this.tunnelExchangeExecutor.submit(pushExchange);            
        }

        // Wait for the task to finish, up to the connect timeout.
        int count=0;
        // Each wait below lasts up to 100 ms, so the connect timeout counts in seconds: a timeout
        // of 5 gives 51 checks, about 5.1 s. With a timeout of 0 the count never grows, so only
        // task completion, the client going inactive or an interrupt ends the loop.
        int checkTimes=(this.httpTunnelConfigs.getConnectTimeout()*10)+1;
        // The loop also ends as soon as active turns false, so a destroy() from another thread
        // stops the wait early.
        while(count < checkTimes && active && !connectToServerTask.isDone()){
            try {
                // wait(100) releases the lock monitor, including the hold taken in init(), so
                // another thread can enter lock while this waits, and a notify on lock ends the
                // wait early.
                synchronized (this.lock) {this.lock.wait(100);}
            } catch (InterruptedException iex) {
            	String errMsg = _resources.getString("HttpTunnelClientImpl.error.on.server.connect.retry");
            	_logger.debug(errMsg,iex);
            	Thread.currentThread().interrupt();
            	break;
            }
            // Increment the counter by one ONLY if the timeout value is not 0
            // which means wait indefinitely.
            if(timeout != 0){
                count++;
            }
        }

        // The result comes from the exchange itself, so it is read even when the wait loop gave up
        // before the task finished.
        if (pushExchange.isRequestOk()) {
            if (timeout != 0) {
            	// count * 100 is the approximate wait in milliseconds, e.g. 23 checks is logged as
            	// 2300.
            	_logger.info(_resources.getString("HttpTunnelClientImpl.connection.made",Integer.valueOf(count * 100)));
            }
  
            // Now try to send the protocol configurations to the server
            for (String protocolName : this.protocolConfigSockets.keySet()) {
                reason = _resources.getString("HttpTunnelClientImpl.device.configuration.added");
                createExchange(RequestType.SERVER_CONFIG_INIT, null, reason, protocolName, deviceId);

            }
            return true;
        } else {
            if (timeout != 0) {
            	_logger.info(_resources.getString("HttpTunnelClientImpl.connection.not-made",Integer.valueOf(count * 100)));
            }
            return false;
        }

    }

    //
    // Update the timer when the server last connected
    //
    public synchronized void updateServerConnectTime() {
        this.serverLastCheck = new java.util.Date();
    }

    //
    // Get the date that the server last connected.
    //
    public java.util.Date getServerLastCheck() {
        return serverLastCheck;
    }

    //
    // Determine if this client is active
    //
    public boolean isActive() {
        return this.active;
    }

    //
    // Destroy this client
    //
    public void destroy() {
        // This makes destroy() idempotent. It is also a no-op after init() failed its config
        // check or its HTTP client creation, because active was already cleared.
        if (!this.active) {
            return;
        }

        // Stop the session timeout manager if it is there.
        if (this.sessionTimeoutManager != null) {
            // The timeout manager is stopped first. Its sessionTimeout callback calls destroy(),
            // and active stays true until further below.
            this.sessionTimeoutManager.stopSessionTimeoutManager();
            this.sessionTimeoutManager = null;
        }

        // First inform the server that the device is about to shutdown.
        synchronized (lock) {
            // Inform the server that it needs to shutdown
            String reason = _resources.getString("HttpTunnelClientImpl.device.shutdown");
            // The shutdown notice only gets queued on the executor. The one-second wait gives it
            // time to go out before shutdownNow cancels whatever has not yet run, so this order
            // must be kept.
            createExchange(RequestType.DESTROY_DEVICE_SESSION, null, reason, null, deviceId);

            // Wait briefly for a reply from the server.
            try {
                lock.wait(1000);
            } catch (InterruptedException iex) {
            	_logger.error("Wait Interrupted.",iex);
            }
            // Stop the executor
            synchronized (executorLock) {
                tunnelExchangeExecutor.shutdownNow();
            }


        }

        // Mark the client inactive
        this.active = false;

        // Remove the server server listener connection.
        if (this.serverListener != null) {
            serverListener.stopListening();
            serverListener = null;
        }

        // Remove all server sockets.
        for (String protocolName : serverSocketSessions.keySet()) {
            removeServerSocketSession(serverSocketSessions, protocolName);
        }

        // Remove all client sessions
        clearClientSessions();

        // Remove the httpClient
		if (this.httpClient != null) {
			// The client must be returned to the same factory that createHttpClient chose, so this
			// condition mirrors the one there.
			if (httpTunnelConfigs.usePredixCloud() && this.predixHttpClientFactory != null) {
				this.predixHttpClientFactory.deleteHttpClient(this.httpClient);
			} else if (this.httpClientFactory != null) {
				this.httpClientFactory.deleteHttpClient(this.httpClient);
			}
			this.httpClient = null;
		}
    	
        // Clean up variables.
        this.httpTunnelConfigs = null;
        this.protocolConfigSockets.clear();
        this.protocolConfigServerSockets.clear();


    }

    //
    // Make sure all client sessions are closed.
    //
    public void clearClientSessions() {
        // clientSessionMap is a ConcurrentHashMap, so removing entries while iterating its key
        // view is allowed, and the iteration is weakly consistent.
        Set<UUID> currentKeys = clientSessionMap.keySet();
        for (UUID sessionUuid : currentKeys) {
            destroyClientSession(sessionUuid);
        }
    }

    //
    // Management routine has determined that the connection has timed out.  In this
    // case, just destroy the session. The caller should retry the connection manually.
    //
    public void sessionTimeout(String idOfDevice) {
    	String errMsg = _resources.getString("HttpTunnelClientImpl.error.on.server.connect.retry",this.serverLastCheck); 
        _logger.error(errMsg);
        destroy();
    }

    
    //
    // The session manager has requested to know the last time the server connected.
    // This is only called by the timeout manager so the id of the client will not
    // be checked.
    //
    public java.util.Date getSessionLastConnectionTime(String idOfDevice) {
        return this.serverLastCheck;
    }

    //
    // Remove the client session from the local list of client sessions.
    //
    public void destroyClientSession(UUID sessionUuid) {
        // Removing before destroying means a second call for the same UUID finds nothing, so each
        // session is destroyed once.
        ClientSession clientSession = clientSessionMap.remove(sessionUuid);

        if (clientSession != null) {
            clientSession.destroy();
        }
    }

    //
    // Create the socket session to the local resource
    //
    public SocketSession createSocketSession(UUID sessionUuid, String tunnelingProtocol) {

        // First see if we have a configuration for this protocol
        ClientTunnelProtocolConfig protocolConfig = protocolConfigSockets.get(tunnelingProtocol);
        // Without a configuration the server is told to close the session, and null is returned so
        // createClientSession also returns null.
        if (protocolConfig == null) {
            // Have not received a configuration.
            String reason = _resources.getString("HttpTunnelClientImpl.client.request.configproblem",tunnelingProtocol);
            createExchange(RequestType.CLOSE_SESSION, sessionUuid, reason, null, deviceId);
            return null;
        }

        // Now try to open the local resource
        int socketPort = protocolConfig.getSocketPort();
        Socket socket = openPort(socketPort);
        // openPort signals failure with null; the server is told which port could not be opened.
        if (socket == null) {   // Problem opening the local socket, notify the server
            String reason = _resources.getString("HttpTunnelClientImpl.client.request.socketproblem",Integer.valueOf(socketPort));
            createExchange(RequestType.CLOSE_SESSION, sessionUuid, reason, null, deviceId);
            return null;

        }

        // Create the socket session
        return getNewSocketSession(socket, tunnelingProtocol, sessionUuid, deviceId, this.httpTunnelConfigs.getBufferSize());
    }

    //
    // Create a session using the tunneling protocol, the local connection (to the local
    // resource) will be established here.
    //
    public UUID createClientSession(UUID sessionUuid, String tunnelingProtocol) {

        // First create the socket session.
        SocketSession socketSession = createSocketSession(sessionUuid, tunnelingProtocol);
        if (socketSession == null) {
            return null;
        }

        // Now create the corresponding ClientSession (direction of client to server).
        return createClientSession(socketSession);

    }

    //
    // Create a session using the local socket connecting to local server on
    // this client device. Server Sockets use this in the init to send the new
    // socket to the local listener
    //
    public UUID createClientSession(Socket socket, String tunnelingProtocol) {

        // Create the socket session
        SocketSession socketSession = new SocketSession(socket, tunnelingProtocol, this, deviceId, this.httpTunnelConfigs.getBufferSize());

        // Now create the corresponding ClientSession (direction of client to server).
        return createClientSession(socketSession);

    }

    //
    // Actually create the client session and add it to the local map of sessions.
    //
    public UUID createClientSession(SocketSession socketSession) {

        // Now create the corresponding ClientSession (direction of client to server).
        ClientSession clientSession = new ClientSession(this.httpClient, socketSession, destinationUri, deviceId, httpTunnelConfigs.usePredixCloud());
        // The key is the socket session's UUID, and that same UUID is returned to the caller.
        clientSessionMap.put(socketSession.getSocketSessionUuid(), clientSession);

        return socketSession.getSocketSessionUuid();
    }

    //
    // Add the protocol configuration to the known protocols that the client can
    // initiate. If this client is paired, send the new configuration to the
    // server so will be available to all devices in the tunnel.
    //
    public void addTunnelProtocolConfig(ClientTunnelProtocolConfig tunnelProtocolConfig) {
        String tunnelingProtocol = tunnelProtocolConfig.getProtocol();
        // Protocol names must be unique across both maps. A duplicate is logged and otherwise
        // ignored.
        if (this.protocolConfigServerSockets.containsKey(tunnelingProtocol) || this.protocolConfigSockets.containsKey(tunnelingProtocol)) {
            // Already have a configuration for this tunneling protocol
        	_logger.error(_resources.getString("HttpTunnelClientImpl.duplicate.configuration",tunnelProtocolConfig.getProtocol()));	
        	return;
        }

        // For a Server initiator the far side opens connections, so the config is only stored and
        // announced. For any other initiator, this device listens on a local ServerSocket.
        if (tunnelProtocolConfig.getTunnelingInitiator() == SocketType.Server) {
            this.protocolConfigSockets.put(tunnelingProtocol, tunnelProtocolConfig);
            // Send the configuration to the server once exchanges can be sent; serverConnect
            // announces the configurations stored before then.
            if (this.active && this.tunnelExchangeExecutor != null) {
                String reason = _resources.getString("HttpTunnelClientImpl.device.configuration.added");
                createExchange(RequestType.SERVER_CONFIG_INIT, null, reason, tunnelingProtocol, deviceId);
            }

        } else {


            try {
                this.protocolConfigServerSockets.put(tunnelingProtocol, tunnelProtocolConfig);
                ServerSocket serverSocket = openServerSocket(tunnelProtocolConfig.getSocketPort());
                ServerSocketSession ssSession = startServerSocketSession(serverSocket, tunnelingProtocol, deviceId);
                serverSocketSessions.put(tunnelingProtocol, ssSession);
            } catch (IOException e) {
                this.protocolConfigServerSockets.remove(tunnelingProtocol);
                String errMsg = _resources.getString("HttpTunnelClientImpl.error.port.open",Integer.toString(tunnelProtocolConfig.getSocketPort()));
                _logger.error(errMsg);
            }
        }

    }

    //
    // Remove the tunneling protocol configuration. If this is paired
    // send the request to the server.
    public void removeTunnelProtocolConfig(ClientTunnelProtocolConfig tunnelProtocolConfig) {

        String tunnelingProtocol = tunnelProtocolConfig.getProtocol();
        if (tunnelProtocolConfig.getTunnelingInitiator() == SocketType.Server) {
            this.protocolConfigSockets.remove(tunnelingProtocol);

            // Inform the server that the configuration is removed, as addTunnelProtocolConfig
            // announces it: only once exchanges can be sent.
            if (this.active && this.tunnelExchangeExecutor != null) {
                String reason = _resources.getString("HttpTunnelClientImpl.device.configuration.added");
                createExchange(RequestType.SERVER_CONFIG_CLOSE, null, reason, tunnelingProtocol, deviceId);
            }
        } else {
            this.protocolConfigServerSockets.remove(tunnelingProtocol);
            removeServerSocketSession(serverSocketSessions, tunnelingProtocol);

        }
    }

    //
    // Set the deviceIdentification
    //
    public void setDeviceIdentification(String deviceId) {
        this.deviceId = deviceId;
    }

    //
    // Just make sure the sessionUUID is closed and inform the server.
    //
    public void socketClosed(UUID sessionUuid, String theDeviceId) {
        // The local session is dropped before the server is told, and a CLOSE_SESSION goes out
        // even if no session existed.
        destroyClientSession(sessionUuid);

        // Inform the server
        String reason = _resources.getString("HttpTunnelClientImpl.socket.closed");
        createExchange(RequestType.CLOSE_SESSION, sessionUuid, reason, null, deviceId);

    }

    //
    // Log that the hostname could not be found when trying to set up a
    // client session.
    //
    public void logSocketUnknownHostException(String host) {
    	String errMsg = _resources.getString("HttpTunnelClientImpl.error.unknownhost",host);
    	_logger.error(errMsg);         
    }

    //
    // Log thate there was a problem opening the socket
    //
    public void logSocketIOException(int socketPort, String host) {
    	String errMsg = _resources.getString("HttpTunnelClientImpl.error.opening.socket",Integer.valueOf(socketPort),host);  
    	_logger.error(errMsg);             
    }

    /*************************************************************************************
     * ACCESSORS & MUTATORS
     *************************************************************************************/
    public String getDeviceId() {
        return deviceId;
    }

    public String getTunnelName() {
        return this.httpTunnelConfigs.getTunnelName();
    }

    public IHttpClient getHttpClient() {
        return httpClient;
    }

    public String getListenURI(RequestType requestType) {
    	// Without Predix Cloud every request type goes to the bare destination URI.
    	if (!this.httpTunnelConfigs.usePredixCloud())
    		return destinationUri;
    	
        String destUri = destinationUri;

        // if using the Predix Cloud, append the proper end point for special requests
        switch (requestType) {
            case CLOSE_SESSION:
                destUri += "/v1/endSession";
                break;
            case CREATE_DEVICE_SESSION:
                destUri += "/v1/newDeviceSession";
                break;
            case DESTROY_DEVICE_SESSION:
                destUri += "/v1/endDeviceSession";
                break;
            case DEVICE_LISTEN:
                destUri += "/v1/requestListen";
                break;
            case INIT_SESSION:
                destUri += "/v1/startSession";
                break;
			case SERVER_CONFIG_CLOSE:
				destUri += "/v1/unregisterProtocol";
				break;
			case SERVER_CONFIG_INIT:
				destUri += "/v1/registerProtocol";
				break;
			// Request types not listed here use the bare URI.
			default:
				break;
        }

        return destUri;
    }

    public Map<UUID, ClientSession> getClientSessionMap() {
        return clientSessionMap;
    }

    public Map<String, ClientTunnelProtocolConfig> getProtocolConfigs() {
        return protocolConfigSockets;
    }

    public ServerListener getServerListener() {
        return serverListener;
    }

    public HttpTunnelClientConfigs getHttpTunnelConfigs() {
        return this.httpTunnelConfigs;
    }

    public void sendExchange(TunnelExchange tunnelExchange, String theDeviceId) {
        PushExchange pushExchange = new PushExchange(this.httpClient, tunnelExchange,
                this.getListenURI(tunnelExchange.getRequestType()), this.httpTunnelConfigs.getTunnelName(), theDeviceId, this);

        synchronized (executorLock) {
            // The single-thread executor sends exchanges one at a time, in submission order.
            tunnelExchangeExecutor.execute(pushExchange);
        }
    }

    //
    // Create a new session based on a new connection. This is used by
    // tunnels whose initiator is "Server" so the server simply needs
    // to have the client make the callback over the socket.
    //
    public UUID newServerSocketConnection(Socket socket, String tunnelingProtocol,  String theDeviceId) {
        // theDeviceId is not used; the session always carries this client's own deviceId.
        return createClientSession(socket, tunnelingProtocol);
    }

    //
    // All exchanges from the client to serverlistener use this format
    public void createExchange(RequestType requestType, UUID sessionUuid, String reason, String tunnelingProtocol, String theDeviceId) {
        // The session UUID is null for device-level requests and the protocol is null when none
        // applies.
        TunnelExchange serverExchange = new TunnelExchange(requestType, sessionUuid, reason, tunnelingProtocol);
        sendExchange(serverExchange, theDeviceId);
    }
    
    // 
    // Create a new server listener.
    public ServerListener getNewServerListener(){
        // The listener keeps the deviceId it was given here. setDeviceIdentification must
        // therefore be called before init(), or the listener and the push exchanges get a null id.
        return new ServerListener(this, deviceId);
    }


}
