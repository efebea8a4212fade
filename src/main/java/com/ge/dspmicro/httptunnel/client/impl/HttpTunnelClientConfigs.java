package com.ge.dspmicro.httptunnel.client.impl;

import com.ge.dspmicro.security.metatype.MetaConfigurable;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Dictionary;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class is responsible for managing HttpTunnel Configuration parameters
 */
public class HttpTunnelClientConfigs
{
    // tunnel name property key
    public static final String PROPKEY_TUNNEL_NAME = "com.ge.dspmicro.httptunnel.client.tunnel.name";

    // destination host property key
    public static final String PROPKEY_DESTINATION_HOST = "com.ge.dspmicro.httptunnel.client.destination.host";

    // predix cloud property key
    public static final String PROPKEY_USE_PREDIX_CLOUD = "com.ge.dspmicro.httptunnel.client.use.predixcloud";

    // start state active property key
    public static final String PROPKEY_START_STATE_ACTIVE = "com.ge.dspmicro.httptunnel.client.start.state.active";

    // connect timeout property key
    public static final String PROPKEY_CONNECT_TIMEOUT = "com.ge.dspmicro.httptunnel.client.connect.timeout";

    // buffer size property key
    public static final String PROPKEY_BUFFER_SIZE = "com.ge.dspmicro.httptunnel.client.buffer.size";

    private static Logger _logger = LoggerFactory.getLogger(HttpTunnelClientConfigs.class);
    private static HttpTunnelResources _resources = HttpTunnelResources.getInstance();
    private String tunnelName;
    private String destinationHost;
    private boolean usePredixCloud;
    private boolean isStartStateActive;
    /**
     * Defaults to false and becomes true only when both the tunnel name and the destination host
     * are valid; the other settings are never checked.
     */
    private boolean areConfigsSatisfied;
    private int connectTimeout;
    private int bufferSize;

    /**
     * Constructs an instance of the class from the specified configurations.  The methods {@code areConfigsSatisfied(),}
     * {@code getTunnelName(), getDestinationHost(), isStartStateActive(), usePredixCloud(), or getConnectTimeout()}
     * can
     * be
     * called to obtain the HTTP Tunnel parameters.
     *
     * @param configs the configuration properties for the tunnel including: tunnel name, destination host, predix cloud
     *                flag, start state flag, connection timeout (see property constants defined earlier). The method may
     *                not be passed a {@code null} argument.
     */
    public HttpTunnelClientConfigs(Dictionary<String, Object> configs)
    {
        // Reads the dictionary through the typed Configuration interface of
        // HttpTunnelClientService and delegates to the other constructor.
        this(
                MetaConfigurable.createConfigurable(HttpTunnelClientService.Configuration.class, configs, true)
        );
    }

    /**
     * Constructs an instance of the class from the specified configurations.  The methods {@code areConfigsSatisfied(),}
     * {@code getTunnelName(), getDestinationHost(), isStartStateActive(), usePredixCloud(), or getConnectTimeout()} can
     * be called to obtain the HTTP Tunnel parameters.
     *
     * @param config the configuration properties for the tunnel including: tunnel name, destination host, predix cloud
     *               flag, start state flag, connection timeout (see property constants defined earlier).  The method may
     *               not be passed a {@code null} argument.
     */
    public HttpTunnelClientConfigs(HttpTunnelClientService.Configuration config)
    {
        // Buffer size, timeout and the two flags are copied unchecked; zero or negative numbers
        // are kept as given.
        this.bufferSize = config.bufferSize();
        this.connectTimeout = config.connectTimeout();
        this.isStartStateActive = config.startStateActive();
        this.usePredixCloud = config.usePredixCloud();

        // Both setters always run, so each missing value gets its own warning; a failed setter
        // leaves its field null.
        boolean isTunnelNameSet = setTunnelName(config.tunnelName());
        boolean isDestinationHostSet = setDestinationHost(config.destinationHost());
        if (isDestinationHostSet && isTunnelNameSet)
        {
            areConfigsSatisfied = true;
        }
        if (_logger.isDebugEnabled())
        {
            _logger.debug(this.toString());
        }
    }

    /**
     * Sets the tunnel name.
     *
     * @param tunnelName the tunnel name from the HTTP Tunnel configuration.
     *
     * @return {@code true} if the configuration is set properly; {@code false} otherwise.
     */
    private boolean setTunnelName(String tunnelName)
    {
        // Stored untrimmed; null and empty are rejected, but a name made only of spaces is
        // accepted.
        if (tunnelName == null || tunnelName.length() == 0)
        {
            String warnMsg = _resources.getString("HttpTunnelClientConfig.no.config", PROPKEY_TUNNEL_NAME);
            _logger.warn(warnMsg);
            return false;
        }

        this.tunnelName = tunnelName;
        return true;
    }

    /**
     * Sets the destination host.
     *
     * @param destinationHost the destination host from the HTTP Tunnel configuration.
     *
     * @return {@code true} if the configuration is set properly; {@code false} otherwise.
     */
    private boolean setDestinationHost(String destinationHost)
    {
        if (destinationHost == null || destinationHost.length() == 0)
        {
            String warnMsg = _resources.getString("HttpTunnelClientConfig.no.config", PROPKEY_DESTINATION_HOST);
            _logger.warn(warnMsg);
            return false;
        }

        try
        {
            // Checks only the syntax of the host with an https scheme prefixed; no connection is
            // made. Example: "host:8443" passes, while "bad host" with a space fails. The stored
            // value keeps no scheme.
            new URI("https://" + destinationHost);
        }
        catch (URISyntaxException e)
        {
            String errMsg = _resources.getString("HttpTunnelClientConfig.invalid.uri", destinationHost);
            _logger.error(errMsg);
            return false;
        }

        this.destinationHost = destinationHost;
        return true;
    }


    /**
     * Return max buffer size in configuration file
     *
     * @return max buffer size
     */
    public int getBufferSize()
    {
        return bufferSize;
    }

    /**
     * Returns the tunnel name which can be used to select a specific tunnel if multiple tunnels have been configured.
     *
     * @return tunnel name.
     */
    public String getTunnelName()
    {
        return this.tunnelName;
    }

    /**
     * Returns the destination host.
     *
     * @return destination host.
     */
    public String getDestinationHost()
    {
        return this.destinationHost;
    }
    
    /**
     * Returns the flag set in the configuration for connecting to PredixCloud
     *
     * @return predixCloud flag.
     */
    public boolean usePredixCloud()
    {
        return this.usePredixCloud;
    }

    /**
     * Returns this tunnel's state upon creation.
     *
     * @return {@code true} if the tunnel states is active; {@code false} if stopped.
     */
    public boolean isStartStateActive()
    {
        return this.isStartStateActive;
    }

    /**
     * Returns connect timeout in configuration file
     *
     * @return connect timeout
     */
    public int getConnectTimeout()
    {
        return connectTimeout;
    }

    /**
     * Returns if tunnel configuration properties are satisfied
     *
     * @return {@code true} if tunnel properties are satisfied, {@code false} if not
     */
    public  boolean areConfigsSatisfied()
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
        // An unset name or host prints as null.
        StringBuilder sb = new StringBuilder("HttpTunnel Configuratios: ");
        sb.append("\n\t Tunnel Name: ").append(this.tunnelName);
        sb.append("\n\t Destination Host: ").append(this.destinationHost);
        sb.append("\n\t Use Predix Cloud: ").append(this.usePredixCloud);
        sb.append("\n\t Start State Active: ").append(this.isStartStateActive);
        sb.append("\n\t Connect Time: ").append(this.connectTimeout);
        sb.append("\n\t Buffer Size: ").append(this.bufferSize);

        return sb.toString();
    }
}
