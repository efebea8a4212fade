package com.ge.dspmicro.httptunnel.common;

/**
 * The side that opens the sessions of a tunnel protocol.
 */
public enum SocketType
{
    /** The server's users open sessions to a local port of the device. */
    Server,
    /** Local programs open sessions through a listening port of the device. */
    Client;

    /**
     * Returns the socket type named by {@code name}.
     *
     * @param name the name of a socket type, such as "Server".
     *
     * @return the socket type, or {@code null} if {@code name} names none.
     */
    public static SocketType getSocketType(String name)
    {
        for (SocketType socketType : values())
        {
            if (socketType.name().equals(name))
            {
                return socketType;
            }
        }
        return null;
    }
}
