package com.ge.dspmicro.httptunnel.client.api;

/**
 * A convenience class for exceptions thrown in the protocol handling.
 */
public class HttpTunnelException extends RuntimeException
{
    /**
     * Unchecked, so protocol code can throw it without declaring it. The fixed serial version
     * keeps serialized instances readable while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Minimal constructor
     */
    public HttpTunnelException()
    {
        super();
    }

    /**
     * Constructs a exception with the specified detail message.
     * 
     * @param message
     *            the detail message.
     */
    public HttpTunnelException(String message)
    {
        super(message);
    }

    /**
     * Constructs an exception with the specified detail message and cause.
     * 
     * @param message
     *            the detail message.
     * @param cause
     *            the defined cause
     */
    public HttpTunnelException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * Constructs an exception with the specified cause and a detail message of (cause==null ? null : cause.toString())
     * 
     * @param cause
     *            the cause.
     */
    public HttpTunnelException(Throwable cause)
    {
        super(cause);
    }
}
