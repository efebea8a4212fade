package com.ge.dspmicro.httptunnel.common;

/**
 * The requests exchanged between the tunnel client and the tunnel server. The name of a request
 * travels in the {@code ConnectionRequest} header.
 */
public enum RequestType
{
    /** The device announces itself to the server. */
    CREATE_DEVICE_SESSION,
    /** The device leaves the server. */
    DESTROY_DEVICE_SESSION,
    /** A tunnel session ends. */
    CLOSE_SESSION,
    /** The device polls for the server's requests. */
    DEVICE_LISTEN,
    /** A tunnel session starts. */
    INIT_SESSION,
    /** The device offers a protocol that the server's users may open. */
    SERVER_CONFIG_INIT,
    /** The device withdraws a protocol. */
    SERVER_CONFIG_CLOSE,
    /** The device pulls the bytes of a session. */
    DEVICE_RECEIVE_DATA,
    /** The device pushes the bytes of a session. */
    DEVICE_SEND_DATA
}
