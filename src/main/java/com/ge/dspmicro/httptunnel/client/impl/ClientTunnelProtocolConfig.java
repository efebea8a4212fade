package com.ge.dspmicro.httptunnel.client.impl;

import com.ge.dspmicro.httptunnel.common.SocketType;
import com.ge.dspmicro.security.metatype.MetaConfigurable;

import java.util.Dictionary;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class is responsible for managing client tunnel protocol-specific configuration parameters
 */
public class ClientTunnelProtocolConfig
{
    // tunnel name property key
    public static final String PROPKEY_TUNNEL_NAME = "com.ge.dspmicro.httptunnel.client.protocol.tunnel.name";

    // socket protocol property key
    public static final String PROPKEY_PROTOCOL = "com.ge.dspmicro.httptunnel.client.protocol.name";

    // socket port property key
    public static final String PROPKEY_SOCKET_PORT = "com.ge.dspmicro.httptunnel.client.protocol.port";

    //socket tunneling initiator property key
    public static final String PROPKEY_TUNNELING_INITIATOR = "com.ge.dspmicro.httptunnel.client.protocol.tunneling.initiator";

    private static Logger _logger = LoggerFactory.getLogger(ClientTunnelProtocolConfig.class);
    private static HttpTunnelResources _resources = HttpTunnelResources.getInstance();
    private String tunnelName;
    private String protocol;
    private int socketPort;
    private SocketType tunnelingInitiator;
    /**
     * False unless all four settings are valid; the getters still return whatever was set, e.g.
     * null for a missing name.
     */
    private boolean areConfigsSatisfied;

    /**
     * Constructs an instance of the class from the specified configurations.  The methods {@code areConfigsSatisfied(),}
     * {@code getTunnelName(), getSocketPort(), getProtocol(), or getTunnelingInitiator()} can be called to obtain the
     * protocol parameters.
     *
     * @param configs the configuration properties for the protocol including: tunnel name, socket protocol, socket
     *                port and tunneling initiator (see property constants defined earlier). The method may not be
     *                passed a {@code null} argument.
     */
    public ClientTunnelProtocolConfig(Dictionary<String, Object> configs)
    {
        // Reads the dictionary through the typed Configuration interface declared in
        // ClientTunnelProtocolService.
        ClientTunnelProtocolService.Configuration cfg = MetaConfigurable.createConfigurable(
                ClientTunnelProtocolService.Configuration.class, configs, true);

        areConfigsSatisfied = false;
        // Every setter runs with no short-circuit, so each missing or invalid value logs its own
        // warning before the results are combined.
        boolean isTunnelNameSet = this.setTunnelName(cfg.tunnelName());
        boolean isProtocolSet = this.setProtocol(cfg.protocol());
        boolean isPortSet = this.setSocketPort(cfg.socketPort());
        boolean isTypeSet = setSocketType(cfg.tunnelingInitiator());

        if (isTunnelNameSet && isProtocolSet && isPortSet && isTypeSet)
        {
            areConfigsSatisfied = true;
        }
        if (_logger.isDebugEnabled())
        {
            _logger.debug(this.toString());
        }
    }

    /**
     * Sets the tunnel name
     *
     * @param tunnelName the tunnel name from the tunnel protocol configuration
     *
     * @return {@code true} if the configuration is set properly; {@code false} otherwise.
     */
    private boolean setTunnelName(String tunnelName)
    {
    	// The name is stored as given, without trimming; a null or empty name leaves the field
    	// null.
    	boolean wasSet = true;
        if (tunnelName == null || tunnelName.length() == 0)
        {
            _logger.warn(_resources.getString("ClientTunnelProtocolConfig.no.config", PROPKEY_TUNNEL_NAME));
            wasSet = false;
        }
        else
        {
           this.tunnelName = tunnelName;
        }
        return wasSet;
    }

    /**
     * Set the SocketType for input configuration to an enum value
     * 
     * @param tunnelingInitiator the tunneling initiator from the tunnel protocol configuration
     * 
     * @return {@code true} if the input tunneling initiator is valid; {@code false} otherwise.
     */
    private boolean setSocketType(String tunnelingInitiator)
    {
        // A null result means the value matched no SocketType; the field then stays null and the
        // config is unsatisfied.
        SocketType tInitiator = SocketType.getSocketType(tunnelingInitiator);
        if (tInitiator == null)
        {
            _logger.warn(_resources.getString("ClientTunnelProtocolConfig.no.config", PROPKEY_TUNNELING_INITIATOR));
            return false;
        }
        this.tunnelingInitiator = tInitiator;

        return true;
    }
    
    /**
     * Sets the socket port.
     *
     * @param socketPort the socket port.
     *
     * @return {@code true} since can't fail setting socket port.
     */
    private boolean setSocketPort(int socketPort)
    {
        // The port is never rejected here; the metatype limits it to 0..65535. Ports below 1024
        // only log a warning, e.g. 22 is accepted with a warning, 2222 silently.
        this.socketPort = socketPort;

        if (this.socketPort < 1024)
        {
            String warnMsg = _resources.getString("ClientTunnelProtocolConfig.privileged.port", this.socketPort);
            _logger.warn(warnMsg);
        }

        return true;
    }

    /**
     * Sets the tunnel protocol.
     *
     * @param protocol the tunnel protocol from the tunnel configuration.
     *
     * @return {@code true} if the configuration is set properly; {@code false} otherwise.
     */
    private boolean setProtocol(String protocol)
    {
        boolean wasSet = true;
        if (protocol == null || protocol.trim().length() == 0)
        {
            _logger.warn(_resources.getString("ClientTunnelProtocolConfig.no.config", PROPKEY_PROTOCOL));
            wasSet = false;
        }
        else
        {
            // Normalised: " SSH " becomes "ssh"; a value of only spaces is refused above.
            this.protocol = protocol.trim().toLowerCase();
        }
        return wasSet;
    }

    /**
     * Returns the tunnel name of the tunnel protocol configuation
     * 
     * @return tunnel name of the tunnel protocol
     */
    public String getTunnelName()
    {
        return this.tunnelName;
    }
    
    /**
     * Returns protocol type in configuration file
     *
     * @return protocol type of configuration
     */
    public String getProtocol()
    {
        return this.protocol;
    }   

    /**
     * Returns socket port in configuration file
     *
     * @return socket port of configuration
     */
    public int getSocketPort()
    {
        return this.socketPort;
    }

    /**
     * Returns the tunneling initiator for the tunnel
     * 
     * @return tunneling initiate of either client or server
     */
    public SocketType getTunnelingInitiator()
    {
        return this.tunnelingInitiator;
    }

    /**
     * Returns if tunnel protocol configuration properties are satisfied
     *
     * @return {@code true} if tunnel protocol properties are satisfied, {@code false} if not
     */
    public boolean areConfigsSatisfied()
    {
        return this.areConfigsSatisfied;
    }

    /**
     * Returns a String containing information for all configuration parameters for the HttpTunnel.  Each entry is
     * placed on its own line, prefixed by <code>\n\t</code>.
     *
     * @return the current configuration parameters
     */
    @Override
    public String toString()
    {
        // Fields left unset by failed setters print as null.
        StringBuilder sb = new StringBuilder("HttpTunnel Configuratios: ");
        sb.append("\n\t Tunnel Name: ").append(this.tunnelName);
        sb.append("\n\t Protocol: ").append(this.protocol);
        sb.append("\n\t Socket Port: ").append(this.socketPort);
        sb.append("\n\t Tunneling Initiator: ").append(this.tunnelingInitiator);

        return sb.toString();
    }
}
