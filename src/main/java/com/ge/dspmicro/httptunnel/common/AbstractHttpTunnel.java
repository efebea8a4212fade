package com.ge.dspmicro.httptunnel.common;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What each end of a tunnel does with its local sockets: it opens local ports for sessions, listens
 * on ports that open sessions, and hears from its sessions.
 */
public abstract class AbstractHttpTunnel
{
    // Local ports are opened on this machine.
    private static final String LOCAL_HOST = "localhost";

    /** The listening sessions, by tunneling protocol. */
    protected Map<String, ServerSocketSession> serverSocketSessions = new ConcurrentHashMap<String, ServerSocketSession>();

    /**
     * Removes the listening session of {@code tunnelingProtocol} from {@code sessions} and closes its
     * port.
     *
     * @param sessions the listening sessions, by tunneling protocol.
     * @param tunnelingProtocol the protocol whose listening session ends.
     */
    protected void removeServerSocketSession(Map<String, ServerSocketSession> sessions, String tunnelingProtocol)
    {
        ServerSocketSession serverSocketSession = sessions.remove(tunnelingProtocol);
        if (serverSocketSession != null)
        {
            serverSocketSession.stopListening();
        }
    }

    /**
     * Connects to a port of this machine.
     *
     * @param socketPort the port.
     *
     * @return the connected socket, or {@code null} if the port could not be opened.
     */
    protected Socket openPort(int socketPort)
    {
        try
        {
            return new Socket(LOCAL_HOST, socketPort);
        }
        catch (UnknownHostException e)
        {
            logSocketUnknownHostException(LOCAL_HOST);
        }
        catch (IOException e)
        {
            logSocketIOException(socketPort, LOCAL_HOST);
        }
        return null;
    }

    /**
     * Opens a listening port.
     *
     * @param socketPort the port.
     *
     * @return the listening socket.
     * @throws IOException if the port cannot be opened.
     */
    protected ServerSocket openServerSocket(int socketPort) throws IOException
    {
        return new ServerSocket(socketPort);
    }

    /**
     * Starts accepting connections on {@code serverSocket}; each one opens a session.
     *
     * @return the running listening session.
     */
    protected ServerSocketSession startServerSocketSession(ServerSocket serverSocket, String tunnelingProtocol, String deviceId)
    {
        ServerSocketSession serverSocketSession = new ServerSocketSession(serverSocket, tunnelingProtocol, this, deviceId);
        new Thread(serverSocketSession).start();
        return serverSocketSession;
    }

    /**
     * @return a session over {@code socket} that the other end opened with {@code sessionUuid}.
     */
    protected SocketSession getNewSocketSession(Socket socket, String tunnelingProtocol, UUID sessionUuid, String deviceId, int bufferSize)
    {
        return new SocketSession(socket, tunnelingProtocol, sessionUuid, this, deviceId, bufferSize);
    }

    /**
     * The local socket of a session ended, after all it sent was taken.
     */
    public abstract void socketClosed(UUID sessionUuid, String deviceId);

    /**
     * A listening port accepted {@code socket}: opens its session.
     *
     * @return the id of the new session.
     */
    public abstract UUID newServerSocketConnection(Socket socket, String tunnelingProtocol, String deviceId);

    /**
     * Sends a request to the other end of the tunnel.
     */
    public abstract void createExchange(RequestType requestType, UUID sessionUuid, String reason, String tunnelingProtocol, String deviceId);

    public abstract void logSocketUnknownHostException(String host);

    public abstract void logSocketIOException(int socketPort, String host);
}
