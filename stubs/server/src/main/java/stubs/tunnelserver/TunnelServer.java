/*
 * Stand-in for the remote tunnel server, which cannot be had here. It serves the tunnel client's
 * requests over HTTPS and is the other end of each tunnel session, reusing the client's common
 * classes: remote users connect to a protocol's port (ServerSocketSession), and client-initiated
 * sessions connect to a local port of this machine (SocketSession).
 *
 * Settings (a properties file, server.properties by default): port (HTTPS), hold.seconds (how long
 * a poll is held), keystore and keystore.password (the server's key), and protocol.NAME=PORT for
 * each protocol: the port where remote users connect for a Server-initiated protocol, the port that
 * a Client-initiated session is connected to.
 */
package stubs.tunnelserver;

import com.ge.dspmicro.httptunnel.common.AbstractHttpTunnel;
import com.ge.dspmicro.httptunnel.common.RequestType;
import com.ge.dspmicro.httptunnel.common.SocketSession;
import com.ge.dspmicro.httptunnel.common.TunnelExchange;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TunnelServer extends AbstractHttpTunnel implements HttpHandler
{
    private static final Logger LOG = LoggerFactory.getLogger(TunnelServer.class);
    private static final int BUFFER_SIZE = 5000;

    private final Properties settings;
    private final long holdMillis;
    // The requests waiting for each known device's listen poll.
    private final Map<String, BlockingQueue<TunnelExchange>> devices = new ConcurrentHashMap<>();
    private final Map<UUID, RemoteEnd> sessions = new ConcurrentHashMap<>();
    private HttpsServer httpsServer;

    // The remote end of a session, and the device it belongs to.
    private static final class RemoteEnd
    {
        final String deviceId;
        final SocketSession socketSession;

        RemoteEnd(String deviceId, SocketSession socketSession)
        {
            this.deviceId = deviceId;
            this.socketSession = socketSession;
        }
    }

    public static void main(String[] args) throws Exception
    {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "server.properties"))
        {
            settings.load(in);
        }
        new TunnelServer(settings).start();
    }

    public TunnelServer(Properties settings)
    {
        this.settings = settings;
        this.holdMillis = Long.parseLong(settings.getProperty("hold.seconds", "3")) * 1000;
    }

    public void start() throws Exception
    {
        char[] password = this.settings.getProperty("keystore.password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(this.settings.getProperty("keystore")))
        {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        int port = Integer.parseInt(this.settings.getProperty("port"));
        this.httpsServer = HttpsServer.create(new InetSocketAddress(port), 0);
        this.httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        this.httpsServer.createContext("/", this);
        this.httpsServer.setExecutor(Executors.newCachedThreadPool());
        this.httpsServer.start();
        LOG.info("Tunnel server listening on https port {}", port);
    }

    /**
     * Stops answering and closes every port and session.
     */
    public void stop()
    {
        this.httpsServer.stop(0);
        for (String key : this.serverSocketSessions.keySet())
        {
            removeServerSocketSession(this.serverSocketSessions, key);
        }
        for (UUID sessionUuid : this.sessions.keySet())
        {
            closeSession(sessionUuid);
        }
        this.devices.clear();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        Headers headers = exchange.getRequestHeaders();
        String deviceId = headers.getFirst("DeviceId");
        String protocol = headers.getFirst("TunnelingProtocol");
        String reason = headers.getFirst("Reason");
        String sessionId = headers.getFirst("SessionID");
        UUID sessionUuid = sessionId == null ? null : UUID.fromString(sessionId);
        byte[] body = readAll(exchange.getRequestBody());
        RequestType requestType = RequestType.valueOf(headers.getFirst("ConnectionRequest"));

        switch (requestType)
        {
            case CREATE_DEVICE_SESSION:
                this.devices.putIfAbsent(deviceId, new LinkedBlockingQueue<TunnelExchange>());
                LOG.info("{} from device {}: {}", requestType, deviceId, reason);
                break;
            case DESTROY_DEVICE_SESSION:
                LOG.info("{} from device {}: {}", requestType, deviceId, reason);
                destroyDevice(deviceId);
                break;
            case SERVER_CONFIG_INIT:
                LOG.info("{} from device {}: protocol {}", requestType, deviceId, protocol);
                if (!openProtocolPort(deviceId, protocol))
                {
                    respond(exchange, 404, new byte[0]);
                    return;
                }
                break;
            case SERVER_CONFIG_CLOSE:
                LOG.info("{} from device {}: protocol {}", requestType, deviceId, protocol);
                removeServerSocketSession(this.serverSocketSessions, deviceId + "/" + protocol);
                break;
            case INIT_SESSION:
                LOG.info("{} from device {}: session {}, protocol {}", requestType, deviceId, sessionUuid, protocol);
                connectSession(sessionUuid, protocol, deviceId);
                break;
            case CLOSE_SESSION:
                LOG.info("{} from device {}: session {}: {}", requestType, deviceId, sessionUuid, reason);
                closeSession(sessionUuid);
                break;
            case DEVICE_LISTEN:
                listen(exchange, deviceId);
                return;
            case DEVICE_RECEIVE_DATA:
                RemoteEnd remoteEnd = awaitSession(sessionUuid);
                if (remoteEnd == null)
                {
                    respond(exchange, 404, new byte[0]);
                    return;
                }
                byte[] data = receive(remoteEnd.socketSession);
                respond(exchange, data == null ? 204 : 200, data == null ? new byte[0] : data);
                return;
            case DEVICE_SEND_DATA:
                remoteEnd = awaitSession(sessionUuid);
                if (remoteEnd == null || !send(remoteEnd.socketSession, body))
                {
                    respond(exchange, 404, new byte[0]);
                    return;
                }
                break;
        }
        respond(exchange, 200, new byte[0]);
    }

    // Opens the port where remote users open sessions of protocol to the device.
    private boolean openProtocolPort(String deviceId, String protocol)
    {
        String key = deviceId + "/" + protocol;
        String port = this.settings.getProperty("protocol." + protocol);
        removeServerSocketSession(this.serverSocketSessions, key);
        if (port == null)
        {
            LOG.warn("No port is set for protocol {}", protocol);
            return false;
        }
        try
        {
            ServerSocket serverSocket = openServerSocket(Integer.parseInt(port));
            this.serverSocketSessions.put(key, startServerSocketSession(serverSocket, protocol, deviceId));
            return true;
        }
        catch (IOException e)
        {
            LOG.error("Could not open port {} for protocol {}: {}", port, protocol, e.getMessage());
            return false;
        }
    }

    // A client-initiated session: connects it to the protocol's port here.
    private void connectSession(UUID sessionUuid, String protocol, String deviceId)
    {
        String port = this.settings.getProperty("protocol." + protocol);
        Socket socket = port == null ? null : openPort(Integer.parseInt(port));
        if (socket == null)
        {
            createExchange(RequestType.CLOSE_SESSION, sessionUuid, "The server could not connect protocol " + protocol,
                    null, deviceId);
            return;
        }
        startSession(getNewSocketSession(socket, protocol, sessionUuid, deviceId, BUFFER_SIZE), deviceId);
    }

    private void listen(HttpExchange exchange, String deviceId) throws IOException
    {
        BlockingQueue<TunnelExchange> requests = this.devices.get(deviceId);
        if (requests == null)
        {
            respond(exchange, 404, new byte[0]);
            return;
        }
        TunnelExchange request;
        try
        {
            request = requests.poll(this.holdMillis, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e)
        {
            request = null;
        }
        if (request == null)
        {
            respond(exchange, 204, new byte[0]);
            return;
        }
        Headers answer = exchange.getResponseHeaders();
        answer.set("ConnectionRequest", request.getRequestType().toString());
        answer.set("SessionID", request.getSessionUuid().toString());
        if (request.getTunnelingProtocol() != null)
        {
            answer.set("TunnelingProtocol", request.getTunnelingProtocol());
        }
        answer.set("Reason", request.getReason());
        respond(exchange, 200, new byte[0]);
    }

    // The device starts to pull and push a session it opened as it sends INIT_SESSION, so a
    // session is waited for up to the hold before it counts as unknown.
    private RemoteEnd awaitSession(UUID sessionUuid)
    {
        long deadline = System.currentTimeMillis() + this.holdMillis;
        synchronized (this.sessions)
        {
            long remaining = this.holdMillis;
            while (!this.sessions.containsKey(sessionUuid) && remaining > 0)
            {
                try
                {
                    this.sessions.wait(remaining);
                }
                catch (InterruptedException e)
                {
                    break;
                }
                remaining = deadline - System.currentTimeMillis();
            }
            return this.sessions.get(sessionUuid);
        }
    }

    // Waits up to the hold for bytes from the remote end.
    private byte[] receive(SocketSession socketSession)
    {
        long deadline = System.currentTimeMillis() + this.holdMillis;
        byte[] data = socketSession.getData();
        while (data == null && System.currentTimeMillis() < deadline)
        {
            data = socketSession.getData();
        }
        return data;
    }

    // Writes bytes from the device to the remote end; false if it is gone.
    private boolean send(SocketSession socketSession, byte[] data)
    {
        try
        {
            socketSession.writeOut(data);
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    private void destroyDevice(String deviceId)
    {
        this.devices.remove(deviceId);
        for (String key : this.serverSocketSessions.keySet())
        {
            if (key.startsWith(deviceId + "/"))
            {
                removeServerSocketSession(this.serverSocketSessions, key);
            }
        }
        for (Map.Entry<UUID, RemoteEnd> session : this.sessions.entrySet())
        {
            if (session.getValue().deviceId.equals(deviceId))
            {
                closeSession(session.getKey());
            }
        }
    }

    private void startSession(SocketSession socketSession, String deviceId)
    {
        synchronized (this.sessions)
        {
            this.sessions.put(socketSession.getSocketSessionUuid(), new RemoteEnd(deviceId, socketSession));
            this.sessions.notifyAll();
        }
        new Thread(socketSession).start();
    }

    private void closeSession(UUID sessionUuid)
    {
        RemoteEnd remoteEnd = this.sessions.remove(sessionUuid);
        if (remoteEnd != null)
        {
            remoteEnd.socketSession.destroy();
        }
    }

    @Override
    public UUID newServerSocketConnection(Socket socket, String tunnelingProtocol, String deviceId)
    {
        SocketSession socketSession = new SocketSession(socket, tunnelingProtocol, this, deviceId, BUFFER_SIZE);
        startSession(socketSession, deviceId);
        LOG.info("Remote user connected for protocol {}: session {}", tunnelingProtocol, socketSession.getSocketSessionUuid());
        return socketSession.getSocketSessionUuid();
    }

    @Override
    public void socketClosed(UUID sessionUuid, String deviceId)
    {
        closeSession(sessionUuid);
        createExchange(RequestType.CLOSE_SESSION, sessionUuid, "The remote end closed", null, deviceId);
    }

    // Queues a request for the device's next listen poll.
    @Override
    public void createExchange(RequestType requestType, UUID sessionUuid, String reason, String tunnelingProtocol, String deviceId)
    {
        BlockingQueue<TunnelExchange> requests = this.devices.get(deviceId);
        if (requests != null)
        {
            requests.add(new TunnelExchange(requestType, sessionUuid, reason, tunnelingProtocol));
        }
    }

    @Override
    public void logSocketUnknownHostException(String host)
    {
        LOG.error("Unknown host {}", host);
    }

    @Override
    public void logSocketIOException(int socketPort, String host)
    {
        LOG.error("Could not connect to port {} on {}", socketPort, host);
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        while ((count = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException
    {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
