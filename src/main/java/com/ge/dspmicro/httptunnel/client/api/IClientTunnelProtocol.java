package com.ge.dspmicro.httptunnel.client.api;

import com.ge.dspmicro.httptunnel.client.impl.ClientTunnelProtocolConfig;

/**
 * The interface to the tunnel protocol.
 */
public interface IClientTunnelProtocol
{
    /**
     * Returns a <tt>ClientTunnelProtocolConfig</tt> with the configuration parameters for the tunnel protocol.
     *
     * @return A non-null <tt>ClientTunnelProtocolConfig</tt> instance if the protocol configuration service has been
     *         configured, otherwise <code>null</code>.
     *
     * @see com.ge.dspmicro.httptunnel.client.impl.ClientTunnelProtocolConfig
     */
    public ClientTunnelProtocolConfig getProtocolConfig();
}
