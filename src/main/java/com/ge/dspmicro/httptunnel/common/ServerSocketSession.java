package com.ge.dspmicro.httptunnel.common;

import com.ge.dspmicro.httptunnel.client.impl.HttpTunnelResources;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accepts connections on a listening port; each connection opens a session of the port's protocol,
 * and the other end of the tunnel is told of it.
 */
public class ServerSocketSession implements Runnable
{
    private static Logger _logger = LoggerFactory.getLogger(ServerSocketSession.class);
    private static HttpTunnelResources _resources = HttpTunnelResources.getInstance();

    private ServerSocket serverSocket;
    private String tunnelingProtocol;
    private AbstractHttpTunnel tunnel;
    private String deviceId;

    /**
     * @param serverSocket the listening port.
     * @param tunnelingProtocol the protocol of the sessions it opens.
     * @param tunnel hears of each connection.
     * @param deviceId the device the sessions belong to.
     */
    public ServerSocketSession(ServerSocket serverSocket, String tunnelingProtocol, AbstractHttpTunnel tunnel, String deviceId)
    {
        this.serverSocket = serverSocket;
        this.tunnelingProtocol = tunnelingProtocol;
        this.tunnel = tunnel;
        this.deviceId = deviceId;
    }

    @Override
    public void run()
    {
        _logger.info(_resources.getString("ServerSocketSession.listening", this.tunnelingProtocol,
                Integer.toString(this.serverSocket.getLocalPort())));
        try
        {
            while (true)
            {
                Socket socket = this.serverSocket.accept();
                UUID sessionUuid = this.tunnel.newServerSocketConnection(socket, this.tunnelingProtocol, this.deviceId);
                String reason = _resources.getString("ServerSocketSession.new.connection");
                this.tunnel.createExchange(RequestType.INIT_SESSION, sessionUuid, reason, this.tunnelingProtocol, this.deviceId);
            }
        }
        catch (IOException e)
        {
            if (!this.serverSocket.isClosed())
            {
                _logger.error(_resources.getString("ServerSocketSession.accept.error", this.tunnelingProtocol, e.getMessage()));
            }
        }
        _logger.info(_resources.getString("ServerSocketSession.stopped", this.tunnelingProtocol));
    }

    /**
     * Closes the listening port; sessions it opened go on.
     */
    public void stopListening()
    {
        try
        {
            this.serverSocket.close();
        }
        catch (IOException e)
        {
            _logger.warn(_resources.getString("ServerSocketSession.close.error", this.tunnelingProtocol, e.getMessage()));
        }
    }
}
