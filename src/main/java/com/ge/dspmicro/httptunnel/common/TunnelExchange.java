package com.ge.dspmicro.httptunnel.common;

import java.util.UUID;

/**
 * One request sent between the tunnel client and the tunnel server.
 */
public class TunnelExchange
{
    private RequestType requestType;
    private UUID sessionUuid;
    private String reason;
    private String tunnelingProtocol;

    /**
     * @param requestType the request.
     * @param sessionUuid the session it concerns, or {@code null} for a request of the device.
     * @param reason why it is sent.
     * @param tunnelingProtocol the protocol it concerns, or {@code null}.
     */
    public TunnelExchange(RequestType requestType, UUID sessionUuid, String reason, String tunnelingProtocol)
    {
        this.requestType = requestType;
        this.sessionUuid = sessionUuid;
        this.reason = reason;
        this.tunnelingProtocol = tunnelingProtocol;
    }

    public RequestType getRequestType()
    {
        return this.requestType;
    }

    public UUID getSessionUuid()
    {
        return this.sessionUuid;
    }

    public String getReason()
    {
        return this.reason;
    }

    public String getTunnelingProtocol()
    {
        return this.tunnelingProtocol;
    }
}
