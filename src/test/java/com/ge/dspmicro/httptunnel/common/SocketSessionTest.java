/*
 * Runs one SocketSession over a real local socket pair with a 4-byte buffer, next to a tunnel that
 * only records socketClosed calls. The tests write on local and take bytes with getData, or write
 * with writeOut and read on local, checking when the tunnel is told that the session closed.
 */
package com.ge.dspmicro.httptunnel.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SocketSessionTest
{
    private final List<UUID> closed = new CopyOnWriteArrayList<>();
    private final AbstractHttpTunnel tunnel = new AbstractHttpTunnel()
    {
        @Override
        public void socketClosed(UUID sessionUuid, String deviceId)
        {
            closed.add(sessionUuid);
        }

        @Override
        public UUID newServerSocketConnection(Socket socket, String tunnelingProtocol, String deviceId)
        {
            return null;
        }

        @Override
        public void createExchange(RequestType requestType, UUID sessionUuid, String reason, String tunnelingProtocol,
                String deviceId)
        {
        }

        @Override
        public void logSocketUnknownHostException(String host)
        {
        }

        @Override
        public void logSocketIOException(int socketPort, String host)
        {
        }
    };
    private Socket local;
    private SocketSession session;

    @Before
    public void connect() throws IOException
    {
        try (ServerSocket serverSocket = new ServerSocket(0))
        {
            local = new Socket("localhost", serverSocket.getLocalPort());
            // Buffer size 4 makes "abcdef" come out as "abcd" and then "ef".
            session = new SocketSession(serverSocket.accept(), "test", tunnel, "device", 4);
        }
        new Thread(session).start();
    }

    @After
    public void close() throws IOException
    {
        local.close();
        session.destroy();
    }

    @Test
    public void relaysInChunksAndEndsAfterTheLastChunkWasTaken() throws Exception
    {
        local.getOutputStream().write("abcdef".getBytes());
        local.getOutputStream().flush();
        Thread.sleep(200);
        local.close();

        // Chunks hold at most 4 bytes; the tunnel is not told of the close while bytes remain, but
        // only after getData has returned null for the drained, closed socket.
        assertArrayEquals("abcd".getBytes(), session.getData());
        Thread.sleep(200);
        assertTrue(closed.isEmpty());
        assertArrayEquals("ef".getBytes(), session.getData());
        Thread.sleep(200);
        assertTrue(closed.isEmpty());
        assertNull(session.getData());
        Thread.sleep(200);
        assertEquals(1, closed.size());
        assertEquals(session.getSocketSessionUuid(), closed.get(0));
    }

    @Test
    public void writesOutAndDestroyClosesWithoutTellingTheTunnel() throws Exception
    {
        // With nothing to read, getData must return null rather than block; the test bounds its
        // wait at 3 s.
        long start = System.currentTimeMillis();
        assertNull(session.getData());
        assertTrue(System.currentTimeMillis() - start < 3000);

        session.writeOut("hi".getBytes());
        byte[] received = new byte[2];
        InputStream in = local.getInputStream();
        assertEquals(2, in.read(received));
        assertArrayEquals("hi".getBytes(), received);

        // destroy closes the socket, so local reads end of stream, but unlike a close by the peer
        // it must not call socketClosed.
        session.destroy();
        assertEquals(-1, in.read());
        Thread.sleep(200);
        assertTrue(closed.isEmpty());
    }
}
