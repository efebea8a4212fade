package com.ge.dspmicro.httptunnel.common;

import com.ge.dspmicro.httptunnel.client.impl.HttpTunnelResources;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One session over a local socket: what the socket sends is read in chunks for {@link #getData()},
 * and what the other end of the tunnel sends is written out with {@link #writeOut(byte[])}. When
 * the socket ends, and all it sent was taken, the tunnel is told.
 */
public class SocketSession implements Runnable
{
    private static Logger _logger = LoggerFactory.getLogger(SocketSession.class);
    private static HttpTunnelResources _resources = HttpTunnelResources.getInstance();

    // How long getData waits for bytes, in milliseconds.
    private static final long DATA_WAIT_MILLIS = 1000;

    private Socket socket;
    private String tunnelingProtocol;
    private UUID socketSessionUuid;
    private AbstractHttpTunnel tunnel;
    private String deviceId;
    private int bufferSize;

    private BlockingQueue<byte[]> receivedData = new LinkedBlockingQueue<byte[]>();
    // The socket sent its last byte.
    private volatile boolean inputEnded;
    // All the socket sent was taken, and getData was called once more after the last chunk.
    private boolean drained;
    private volatile boolean destroyed;

    /**
     * A new session, with a new id.
     *
     * @param socket the local socket.
     * @param tunnelingProtocol the protocol of the session.
     * @param tunnel hears when the socket ends.
     * @param deviceId the device the session belongs to.
     * @param bufferSize the most bytes one chunk holds.
     */
    public SocketSession(Socket socket, String tunnelingProtocol, AbstractHttpTunnel tunnel, String deviceId, int bufferSize)
    {
        this(socket, tunnelingProtocol, UUID.randomUUID(), tunnel, deviceId, bufferSize);
    }

    /**
     * A session that the other end of the tunnel opened with {@code socketSessionUuid}.
     */
    public SocketSession(Socket socket, String tunnelingProtocol, UUID socketSessionUuid, AbstractHttpTunnel tunnel,
            String deviceId, int bufferSize)
    {
        this.socket = socket;
        this.tunnelingProtocol = tunnelingProtocol;
        this.socketSessionUuid = socketSessionUuid;
        this.tunnel = tunnel;
        this.deviceId = deviceId;
        this.bufferSize = bufferSize;
    }

    @Override
    public void run()
    {
        byte[] buffer = new byte[this.bufferSize];
        try
        {
            InputStream in = this.socket.getInputStream();
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                this.receivedData.add(Arrays.copyOf(buffer, count));
            }
        }
        catch (IOException e)
        {
            if (!this.destroyed)
            {
                _logger.debug(_resources.getString("SocketSession.read.error", this.socketSessionUuid, e.getMessage()));
            }
        }
        this.inputEnded = true;

        // The bytes sent just before the end still go out before the session ends.
        synchronized (this)
        {
            while (!this.drained && !this.destroyed)
            {
                try
                {
                    wait();
                }
                catch (InterruptedException e)
                {
                    return;
                }
            }
        }
        if (!this.destroyed)
        {
            _logger.info(_resources.getString("SocketSession.closed", this.socketSessionUuid, this.tunnelingProtocol));
            this.tunnel.socketClosed(this.socketSessionUuid, this.deviceId);
        }
    }

    /**
     * Takes the next chunk the socket sent, waiting a short while for one.
     *
     * @return the chunk, or {@code null} if none came.
     */
    public byte[] getData()
    {
        byte[] data;
        try
        {
            data = this.receivedData.poll(DATA_WAIT_MILLIS, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e)
        {
            return null;
        }
        if (data == null && this.inputEnded && this.receivedData.isEmpty())
        {
            synchronized (this)
            {
                this.drained = true;
                notifyAll();
            }
        }
        return data;
    }

    /**
     * Writes bytes from the other end of the tunnel to the socket.
     *
     * @param data the bytes.
     * @throws IOException if the socket cannot be written.
     */
    public void writeOut(byte[] data) throws IOException
    {
        OutputStream out = this.socket.getOutputStream();
        out.write(data);
        out.flush();
    }

    /**
     * Closes the socket; the tunnel is not told.
     */
    public void destroy()
    {
        this.destroyed = true;
        synchronized (this)
        {
            notifyAll();
        }
        try
        {
            this.socket.close();
        }
        catch (IOException e)
        {
            _logger.debug(_resources.getString("SocketSession.close.error", this.socketSessionUuid, e.getMessage()));
        }
    }

    public UUID getSocketSessionUuid()
    {
        return this.socketSessionUuid;
    }
}
