/*
 * Runs the tunnel client end to end against a TunnelServer in the same JVM over HTTPS. Each test
 * binds the references and activates HttpTunnelClientService and ClientTunnelProtocolService by
 * hand, then drives sockets on the remote, device and server sides. Every HTTP request the client
 * sends passes through RecordingFactory, which logs its request type, URI, status and reason, so
 * most assertions match prefixes of that log. @Before starts a fresh server; @After deactivates
 * every client in clients, closes the listeners opened by serve and stops the server. Clients work
 * on their own threads, so most outcomes are polled with await for up to 15 seconds rather than
 * checked at once.
 */
package com.ge.dspmicro.httptunnel.client.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IHttpClientFactory;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.dspmicro.httptunnel.common.RequestType;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Constants;
import org.osgi.service.component.ComponentContext;

import stubs.services.HttpClientFactory;
import stubs.tunnelserver.TunnelServer;

/**
 * The jobs of the tunnel client, each through HttpTunnelClientService and ClientTunnelProtocolService
 * called in the order SCR calls them, against the stand-in tunnel server.
 */
public class TunnelJobsTest
{
    /**
     * The id the mocked identity reports; the server keys its request queues by it, so a test that
     * queues requests with createExchange must use this id.
     */
    private static final String DEVICE_ID = "device-1";
    /**
     * Created by trustTheServer if it is missing, then used both as the server's keystore and as
     * the JVM trust store.
     */
    private static final String KEYSTORE = "target/test-localhost.p12";
    /**
     * Each port comes from an ephemeral bind that freePort releases at once, so the server, the
     * client or serve can bind it later.
     */
    private static final int HTTPS_PORT = freePort();
    /**
     * Where remote users connect for protocol web; the server opens it when the device registers
     * web.
     */
    private static final int REMOTE_PORT = freePort();
    /**
     * The device-side service for web, which the client connects to when a remote user opens a
     * session.
     */
    private static final int DEVICE_PORT = freePort();
    /**
     * The client's own listening port for uplink, where programs on the device start
     * client-initiated sessions.
     */
    private static final int UPLINK_PORT = freePort();
    /**
     * Where the server connects client-initiated uplink sessions, set as protocol.uplink.
     */
    private static final int SERVER_SIDE_PORT = freePort();

    private final ISecurityUtils securityUtils = mock(ISecurityUtils.class);
    private final IClientIdentity identity = mock(IClientIdentity.class);
    /**
     * Shared by every client of a test, so sent and deleted add up across them.
     */
    private final RecordingFactory factory = new RecordingFactory();
    private final List<HttpTunnelClientService> clients = new ArrayList<>();
    /**
     * Closed in stopAll, which ends their accept threads and frees the ports for the next test.
     */
    private final List<ServerSocket> localServices = new ArrayList<>();
    private TunnelServer server;

    // The stand-in HTTP clients, recording "REQUEST uri status reason" for each request sent.
    static final class RecordingFactory implements IHttpClientFactory, IPredixCloudHttpClientFactory
    {
        /**
         * The stub factory that does the real sending; each RecordingClient wraps one of its
         * clients, and deleteHttpClient hands that inner client back to it.
         */
        final HttpClientFactory factory = new HttpClientFactory();
        final List<String> sent = new CopyOnWriteArrayList<>();
        /**
         * Volatile so that await, on the test thread, sees increments made on client threads.
         */
        volatile int deleted;

        final class RecordingClient implements IHttpClient
        {
            final IHttpClient client = factory.createHttpClient();

            @Override
            public HttpResponseWrapper sendRequest(HttpRequestBase request) throws InterruptedException
            {
                // The entry is added only after the response is back, so a listen poll appears in
                // the log only once the server's hold has ended.
                HttpResponseWrapper response = client.sendRequest(request);
                // Every request must carry a ConnectionRequest header, since its value starts the
                // entry; a null response is written as "-", and a Reason header, if present, is
                // appended after a space.
                sent.add(request.getFirstHeader("ConnectionRequest").getValue() + " " + request.getURI() + " "
                        + (response == null ? "-" : response.getStatusCode())
                        + (request.getFirstHeader("Reason") == null ? "" : " " + request.getFirstHeader("Reason").getValue()));
                return response;
            }

            @Override
            public RequestConfig getDefaultRequestConfig()
            {
                return client.getDefaultRequestConfig();
            }
        }

        /**
         * Both the plain and the Predix cloud factory hand out recording clients, so both modes
         * are logged alike and tests tell them apart by URI.
         */
        @Override
        public IHttpClient createHttpClient()
        {
            return new RecordingClient();
        }

        @Override
        public IHttpClient createPredixCloudHttpClient()
        {
            return new RecordingClient();
        }

        @Override
        public void deleteHttpClient(IHttpClient httpClient)
        {
            // Counts the return before unwrapping; the cast means only clients made by this
            // factory may be handed back.
            deleted++;
            factory.deleteHttpClient(((RecordingClient) httpClient).client);
        }

        /**
         * A prefix match, so callers can check the request type alone or type, URI, status and
         * reason together.
         */
        boolean wasSent(String start)
        {
            return sent.stream().anyMatch(request -> request.startsWith(start));
        }
    }

    /**
     * Like a socket consumer, but allowed to throw IOException, which serve treats as the peer
     * having left.
     */
    interface SocketHandler
    {
        void handle(Socket socket) throws IOException;
    }

    @BeforeClass
    public static void trustTheServer() throws Exception
    {
        if (!new File(KEYSTORE).exists())
        {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "san=dns:localhost",
                    "-storetype", "PKCS12", "-keystore", KEYSTORE, "-storepass", "changeit").inheritIO().start();
            // A nonzero keytool exit fails the class before any test runs.
            assertEquals(0, keytool.waitFor());
        }
        // The server's own keystore becomes the JVM-wide trust store, so the clients' HTTPS
        // connections accept the server's certificate; it is set in @BeforeClass so it is in place
        // before any TLS connection is made.
        System.setProperty("javax.net.ssl.trustStore", KEYSTORE);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    @Before
    public void startServer() throws Exception
    {
        when(identity.isEnrolled()).thenReturn(true);
        when(identity.getDeviceId()).thenReturn(DEVICE_ID);
        Properties settings = new Properties();
        settings.setProperty("port", Integer.toString(HTTPS_PORT));
        // A 1 s hold makes an unanswered listen poll return 204 quickly, which keeps the waits in
        // the tests short.
        settings.setProperty("hold.seconds", "1");
        settings.setProperty("keystore", KEYSTORE);
        settings.setProperty("keystore.password", "changeit");
        // protocol.web is where remote users connect; protocol.uplink is where the server connects
        // client-initiated sessions.
        settings.setProperty("protocol.web", Integer.toString(REMOTE_PORT));
        settings.setProperty("protocol.uplink", Integer.toString(SERVER_SIDE_PORT));
        server = new TunnelServer(settings);
        server.start();
    }

    @After
    public void stopAll() throws IOException
    {
        // Clients are stopped first, then the local services, then the server;
        // startsAndListensAtTheUrisOfEachMode also calls this mid-test to start again from
        // scratch.
        for (HttpTunnelClientService client : clients)
        {
            client.deactivate(context());
        }
        for (ServerSocket localService : localServices)
        {
            localService.close();
        }
        server.stop();
    }

    private static int freePort()
    {
        // Port 0 makes the OS pick a free port, which is read and released at once; an IOException
        // here fails the class initialisation.
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static ComponentContext context(String... keysAndValues)
    {
        // Deep stubs make every other call on the context answer with mocks; getProperties returns
        // the same table each time, so the SERVICE_PID put after stubbing lands in the table the
        // component reads.
        ComponentContext context = mock(ComponentContext.class, RETURNS_DEEP_STUBS);
        when(context.getProperties()).thenReturn(ConfigurationRulesTest.properties(keysAndValues));
        context.getProperties().put(Constants.SERVICE_PID, "pid");
        return context;
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException
    {
        // Polls every 50 ms; after 15 s it fails with the label, e.g. await("listening", ...)
        // fails with "not seen: listening".
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > deadline)
            {
                fail("not seen: " + what);
            }
            Thread.sleep(50);
        }
    }

    private String uri(String path)
    {
        return "https://localhost:" + HTTPS_PORT + path;
    }

    private ClientTunnelProtocolService protocol(String tunnelName, String protocol, int port, String initiator)
    {
        // A service whose settings are rejected, such as initiator "Nobody", ends up with a null
        // getProtocolConfig.
        ClientTunnelProtocolService service = new ClientTunnelProtocolService();
        service.setSecurityUtils(securityUtils);
        service.activate(context(ClientTunnelProtocolConfig.PROPKEY_TUNNEL_NAME, tunnelName,
                ClientTunnelProtocolConfig.PROPKEY_PROTOCOL, protocol,
                ClientTunnelProtocolConfig.PROPKEY_SOCKET_PORT, Integer.toString(port),
                ClientTunnelProtocolConfig.PROPKEY_TUNNELING_INITIATOR, initiator));
        return service;
    }

    // Binds the references, then activates, as SCR does.
    private HttpTunnelClientService startClient(String host, String usePredixCloud, String connectTimeout,
            String startStateActive, ClientTunnelProtocolService... protocols)
    {
        HttpTunnelClientService client = new HttpTunnelClientService();
        client.setSecurityUtils(securityUtils);
        client.setIdentityService(identity);
        client.setHttpClientFactory(factory);
        client.setPredixCloudHttpClientFactory(factory);
        // Protocols passed here are bound before activate; this is the start-up path, as opposed
        // to adding a protocol to a running client.
        for (ClientTunnelProtocolService protocol : protocols)
        {
            client.addTunnelProtocolConfig(protocol);
        }
        // Every setting is passed as a string; tunnel name "main" is the name the tests give
        // protocols that are meant to belong to this client.
        client.activate(context(HttpTunnelClientConfigs.PROPKEY_TUNNEL_NAME, "main",
                HttpTunnelClientConfigs.PROPKEY_DESTINATION_HOST, host,
                HttpTunnelClientConfigs.PROPKEY_USE_PREDIX_CLOUD, usePredixCloud,
                HttpTunnelClientConfigs.PROPKEY_CONNECT_TIMEOUT, connectTimeout,
                HttpTunnelClientConfigs.PROPKEY_START_STATE_ACTIVE, startStateActive));
        // Recorded so that stopAll deactivates it even when the test fails.
        clients.add(client);
        return client;
    }

    private HttpTunnelClientService startClient(String usePredixCloud, ClientTunnelProtocolService... protocols)
            throws InterruptedException
    {
        // Connect timeout "0" and an active start state; the method returns only after the first
        // listen poll was logged, so each test starts with a polling client.
        HttpTunnelClientService client = startClient("localhost:" + HTTPS_PORT, usePredixCloud, "0", "true", protocols);
        await("listening", () -> factory.wasSent("DEVICE_LISTEN"));
        return client;
    }

    private void serve(int port, SocketHandler handler) throws IOException
    {
        ServerSocket serverSocket = new ServerSocket(port);
        // Registered before the thread starts so that stopAll closes it; the close makes accept
        // throw, which ends the loop below.
        localServices.add(serverSocket);
        new Thread(() -> {
            try
            {
                while (true)
                {
                    Socket socket = serverSocket.accept();
                    // Each connection gets its own thread, so parallel sessions are served at
                    // once, and try-with-resources closes the socket when the handler returns.
                    new Thread(() -> {
                        try (Socket accepted = socket)
                        {
                            handler.handle(accepted);
                        }
                        catch (IOException e)
                        {
                            // The peer left.
                        }
                    }).start();
                }
            }
            catch (IOException e)
            {
                // Closed by the test.
            }
        }).start();
    }

    private static void echo(Socket socket) throws IOException
    {
        byte[] buffer = new byte[1024];
        int count;
        // Writes each chunk back as it arrives until the peer shuts its side, so a round trip
        // through the tunnel must return the same bytes.
        while ((count = socket.getInputStream().read(buffer)) != -1)
        {
            socket.getOutputStream().write(buffer, 0, count);
        }
    }

    private static Socket connect(int port) throws IOException
    {
        Socket socket = new Socket("localhost", port);
        // A 15 s read timeout makes a missing reply fail the test with an exception instead of
        // hanging it.
        socket.setSoTimeout(15000);
        return socket;
    }

    private static String roundTrip(Socket socket, String text) throws IOException
    {
        // Reads exactly as many bytes as were sent, however the tunnel splits them; since it
        // counts characters as bytes, only ASCII text is passed.
        socket.getOutputStream().write(text.getBytes());
        byte[] answer = new byte[text.length()];
        new DataInputStream(socket.getInputStream()).readFully(answer);
        return new String(answer);
    }

    private static boolean refuses(int port)
    {
        // True when nothing accepts on the port; tests use it both ways, to see a port opened and
        // to see it closed.
        try (Socket socket = new Socket("localhost", port))
        {
            return false;
        }
        catch (IOException e)
        {
            return true;
        }
    }

    @Test
    public void startsAndListensAtTheUrisOfEachMode() throws Exception
    {
        // In Predix cloud mode each request type has its own /v1 path; the listen poll answers 204
        // because nothing was queued within the 1 s hold.
        startClient("true");
        assertTrue(factory.wasSent("CREATE_DEVICE_SESSION " + uri("/v1/newDeviceSession") + " 200"));
        assertTrue(factory.wasSent("DEVICE_LISTEN " + uri("/v1/requestListen") + " 204"));

        // Restarts the server and clears the log, so the second client's entries are not mixed
        // with the first's.
        stopAll();
        factory.sent.clear();
        startServer();
        startClient("false");
        // Without the cloud mode both requests go to the bare server URI.
        await("bare URIs", () -> factory.wasSent("CREATE_DEVICE_SESSION " + uri("") + " 200")
                && factory.wasSent("DEVICE_LISTEN " + uri("") + " 204"));
    }

    @Test
    public void startChecks() throws Exception
    {
        // Neither a client whose start state is inactive nor one with an empty host may send
        // anything; the 500 ms pause gives them time to do so.
        startClient("localhost:" + HTTPS_PORT, "true", "0", "false");
        startClient("", "true", "0", "true");
        Thread.sleep(500);
        assertTrue(factory.sent.isEmpty());

        server.stop();
        // With the server down, the session request is logged with "-" for no response, and the
        // client must hand its HTTP client back once.
        HttpTunnelClientService unreachable = startClient("localhost:" + HTTPS_PORT, "true", "0", "true");
        await("the client returned after the connect error", () -> factory.deleted == 1);
        assertTrue(factory.wasSent("CREATE_DEVICE_SESSION " + uri("/v1/newDeviceSession") + " -"));
        // Binding a protocol to a client whose start failed must not throw.
        unreachable.addTunnelProtocolConfig(protocol("main", "web", DEVICE_PORT, "Server"));
        startServer();

        // No HTTP client factory: the start fails, a protocol is only kept, and destroy has nothing to stop.
        HttpTunnelClientImpl noHttpClient = new HttpTunnelClientImpl();
        noHttpClient.addTunnelProtocolConfig(protocol("main", "web", DEVICE_PORT, "Server").getProtocolConfig());
        assertFalse(noHttpClient.init(new HttpTunnelClientConfigs(ConfigurationRulesTest.properties(
                HttpTunnelClientConfigs.PROPKEY_DESTINATION_HOST, "localhost:" + HTTPS_PORT))));
        noHttpClient.destroy();
    }

    @Test
    public void startsWhenTheIdentityServiceIsReplaced() throws Exception
    {
        // SCR binds the new identity service before it unbinds the old one.
        IClientIdentity replaced = mock(IClientIdentity.class);
        HttpTunnelClientService client = new HttpTunnelClientService();
        client.setSecurityUtils(securityUtils);
        client.setHttpClientFactory(factory);
        // After the unbind of the old service, the client must still use identity; the listen poll
        // shows that it started with it.
        client.setIdentityService(replaced);
        client.setIdentityService(identity);
        client.unsetIdentityService(replaced);
        client.activate(context(HttpTunnelClientConfigs.PROPKEY_DESTINATION_HOST, "localhost:" + HTTPS_PORT,
                HttpTunnelClientConfigs.PROPKEY_START_STATE_ACTIVE, "true"));
        clients.add(client);
        await("listening", () -> factory.wasSent("DEVICE_LISTEN"));
    }

    @Test
    public void protocolsReachTheClientBeforeAndAfterItIsUp() throws Exception
    {
        HttpTunnelClientService client = startClient("true", protocol("main", "web", DEVICE_PORT, "Server"));
        // The protocol bound before activation is registered at /v1/registerProtocol, and the
        // server then opens REMOTE_PORT for remote users.
        await("web announced", () -> factory.wasSent("SERVER_CONFIG_INIT " + uri("/v1/registerProtocol") + " 200"));
        assertTrue(!refuses(REMOTE_PORT));

        // A Client-initiated protocol added to a running client must open its local port before
        // addTunnelProtocolConfig returns, because the check right after it does not wait.
        client.addTunnelProtocolConfig(protocol("main", "uplink", UPLINK_PORT, "Client"));
        assertTrue(!refuses(UPLINK_PORT));
    }

    @Test
    public void refusesDuplicatesAndOtherTunnelsAndUnconfiguredServices() throws Exception
    {
        HttpTunnelClientService client = startClient("true", protocol("main", "web", DEVICE_PORT, "Server"));
        await("web announced", () -> factory.wasSent("SERVER_CONFIG_INIT"));
        // "WEB" differs from "web" only in case and must be refused as a duplicate; if it were
        // taken, its Client initiator would open UPLINK_PORT.
        client.addTunnelProtocolConfig(protocol("main", "WEB", UPLINK_PORT, "Client"));
        // Tunnel "other" is not this client's "main", so the client must ignore it.
        client.addTunnelProtocolConfig(protocol("other", "uplink", UPLINK_PORT, "Client"));
        ClientTunnelProtocolService unknownInitiator = protocol("main", "uplink", UPLINK_PORT, "Nobody");
        assertNull(unknownInitiator.getProtocolConfig());
        client.addTunnelProtocolConfig(unknownInitiator);

        // Gives the client time to act on any protocol it wrongly took; afterwards UPLINK_PORT
        // must still be closed and web announced only once.
        Thread.sleep(500);
        assertTrue(refuses(UPLINK_PORT));
        assertEquals(1, factory.sent.stream().filter(request -> request.startsWith("SERVER_CONFIG_INIT")).count());
    }

    @Test
    public void serverInitiatedSessionsRelayBothWays() throws Exception
    {
        serve(DEVICE_PORT, TunnelJobsTest::echo);
        startClient("true", protocol("main", "web", DEVICE_PORT, "Server"));
        await("web announced", () -> factory.wasSent("SERVER_CONFIG_INIT"));

        // Two remote users at once, with their replies interleaved, show that each gets its own
        // session and that no bytes cross between them.
        try (Socket first = connect(REMOTE_PORT); Socket second = connect(REMOTE_PORT))
        {
            assertEquals("one", roundTrip(first, "one"));
            assertEquals("two", roundTrip(second, "two"));
            assertEquals("three", roundTrip(first, "three"));
        }
        // In cloud mode the device pulls a session's bytes from /v1/pull and pushes them to
        // /v1/send.
        assertTrue(factory.wasSent("DEVICE_RECEIVE_DATA " + uri("/v1/pull") + " 200"));
        assertTrue(factory.wasSent("DEVICE_SEND_DATA " + uri("/v1/send") + " 200"));
    }

    @Test
    public void unconfiguredProtocolAndRefusingPortEndInCloseSession() throws Exception
    {
        startClient("true", protocol("main", "web", DEVICE_PORT, "Server"));
        await("web announced", () -> factory.wasSent("SERVER_CONFIG_INIT"));

        // The server asks the device for a session of "ftp", for which the device has no protocol;
        // the device must close that session with the reason shown.
        server.createExchange(RequestType.INIT_SESSION, UUID.randomUUID(), "test", "ftp", DEVICE_ID);
        await("configuration problem", () -> factory.wasSent("CLOSE_SESSION " + uri("/v1/endSession")
                + " 200 The device has no configuration for the tunneling protocol ftp"));

        // Nothing listens on DEVICE_PORT in this test, so the device cannot connect; it closes the
        // session, and the server then closes the remote user's socket, which reads as end of
        // stream.
        try (Socket remoteUser = connect(REMOTE_PORT))
        {
            assertEquals(-1, remoteUser.getInputStream().read());
        }
        await("socket problem", () -> factory.wasSent("CLOSE_SESSION " + uri("/v1/endSession")
                + " 200 The device could not open its local port " + DEVICE_PORT));
    }

    @Test
    public void clientInitiatedSessionRelaysBothWays() throws Exception
    {
        // The server connects uplink sessions to SERVER_SIDE_PORT, so the echo here answers the
        // program on the device.
        serve(SERVER_SIDE_PORT, TunnelJobsTest::echo);
        startClient("false", protocol("main", "uplink", UPLINK_PORT, "Client"));

        // Connecting to the client's UPLINK_PORT is what makes the client send INIT_SESSION.
        try (Socket program = connect(UPLINK_PORT))
        {
            assertEquals("up", roundTrip(program, "up"));
            assertEquals("again", roundTrip(program, "again"));
        }
        assertTrue(factory.wasSent("INIT_SESSION " + uri("") + " 200"));
        assertTrue(factory.wasSent("DEVICE_RECEIVE_DATA " + uri("") + " 200"));
        assertTrue(factory.wasSent("DEVICE_SEND_DATA " + uri("") + " 200"));
    }

    @Test
    public void sessionsEndFromEitherSideAfterTheirLastBytes() throws Exception
    {
        // All zeros; only the count of bytes that arrive is checked.
        byte[] answer = new byte[12345];
        CountDownLatch localSocketClosed = new CountDownLatch(1);
        // On the first connection, "a" gets the answer and the handler returns, so the device side
        // closes right after writing; on the second, the handler reads on after "b" and counts
        // down only on end of stream.
        serve(DEVICE_PORT, socket -> {
            if (socket.getInputStream().read() == 'a')
            {
                socket.getOutputStream().write(answer);
            }
            else if (socket.getInputStream().read() == -1)
            {
                localSocketClosed.countDown();
            }
        });
        startClient("true", protocol("main", "web", DEVICE_PORT, "Server"));
        await("web announced", () -> factory.wasSent("SERVER_CONFIG_INIT"));

        try (Socket remoteUser = connect(REMOTE_PORT))
        {
            remoteUser.getOutputStream().write('a');
            InputStream in = remoteUser.getInputStream();
            int received = 0;
            // Counts bytes up to end of stream; although the device side closed right after
            // writing, all 12345 bytes must arrive before the session ends.
            while (in.read() != -1)
            {
                received++;
            }
            assertEquals(answer.length, received);
        }

        // The remote user sends "b", waits 500 ms and closes; that close must reach the device and
        // close its local socket within 15 s.
        Socket leaving = connect(REMOTE_PORT);
        leaving.getOutputStream().write('b');
        Thread.sleep(500);
        leaving.close();
        assertTrue(localSocketClosed.await(15, TimeUnit.SECONDS));
    }

    @Test
    public void removingProtocolsClosesTheirPorts() throws Exception
    {
        ClientTunnelProtocolService web = protocol("main", "web", DEVICE_PORT, "Server");
        ClientTunnelProtocolService uplink = protocol("main", "uplink", UPLINK_PORT, "Client");
        HttpTunnelClientService client = startClient("true", web, uplink);
        await("web announced", () -> factory.wasSent("SERVER_CONFIG_INIT"));

        // Each protocol is unbound from the client before it is deactivated, the order SCR uses.
        client.removeTunnelProtocolConfig(web);
        web.deactivate(context());
        client.removeTunnelProtocolConfig(uplink);
        uplink.deactivate(context());

        // Withdrawing the Server-initiated protocol sends SERVER_CONFIG_CLOSE, after which the
        // server closes REMOTE_PORT; removing the Client-initiated one closes the client's own
        // UPLINK_PORT.
        await("web withdrawn", () -> factory.wasSent("SERVER_CONFIG_CLOSE " + uri("/v1/unregisterProtocol") + " 200"));
        assertTrue(refuses(REMOTE_PORT));
        assertTrue(refuses(UPLINK_PORT));
    }

    @Test
    public void aProtocolRemovedBeforeTheClientIsUpIsNotAdded() throws Exception
    {
        // SCR unbinds a protocol that goes before the client is activated.
        ClientTunnelProtocolService web = protocol("main", "web", DEVICE_PORT, "Server");
        HttpTunnelClientService client = new HttpTunnelClientService();
        client.setSecurityUtils(securityUtils);
        client.setIdentityService(identity);
        client.setHttpClientFactory(factory);
        client.addTunnelProtocolConfig(web);
        client.addTunnelProtocolConfig(protocol("main", "uplink", UPLINK_PORT, "Client"));
        // web is bound, unbound and deactivated before activate, so only uplink remains for the
        // client to start with.
        client.removeTunnelProtocolConfig(web);
        web.deactivate(context());
        client.activate(context(HttpTunnelClientConfigs.PROPKEY_TUNNEL_NAME, "main",
                HttpTunnelClientConfigs.PROPKEY_DESTINATION_HOST, "localhost:" + HTTPS_PORT,
                HttpTunnelClientConfigs.PROPKEY_START_STATE_ACTIVE, "true"));
        clients.add(client);
        // Waits for the remaining protocol's port, then checks that web was never registered with
        // the server.
        await("uplink opened", () -> !refuses(UPLINK_PORT));
        assertFalse(factory.wasSent("SERVER_CONFIG_INIT"));
    }

    @Test
    public void stoppingTellsTheServerAndReturnsTheHttpClient() throws Exception
    {
        HttpTunnelClientService client = startClient("true", protocol("main", "web", DEVICE_PORT, "Server"));
        await("web announced", () -> factory.wasSent("SERVER_CONFIG_INIT"));

        // The checks follow with no wait, so the device session must be ended at
        // /v1/endDeviceSession, the HTTP client handed back and REMOTE_PORT closed by the server
        // before deactivate returns.
        client.deactivate(context());
        assertTrue(factory.wasSent("DESTROY_DEVICE_SESSION " + uri("/v1/endDeviceSession") + " 200"));
        assertEquals(1, factory.deleted);
        assertTrue(refuses(REMOTE_PORT));
    }

    @Test
    public void aServerThatStopsAnsweringTimesTheClientOut() throws Exception
    {
        // Connect timeout "2": while the server answers, the client must survive a 3 s wait; once
        // the server stops, it must give up and hand back its HTTP client within 8 s.
        startClient("localhost:" + HTTPS_PORT, "true", "2", "true");
        await("listening", () -> factory.wasSent("DEVICE_LISTEN"));
        Thread.sleep(3000);
        assertEquals(0, factory.deleted);

        server.stop();
        long stopped = System.currentTimeMillis();
        await("the client destroyed", () -> factory.deleted == 1);
        assertTrue(System.currentTimeMillis() - stopped < 8000);
    }
}
