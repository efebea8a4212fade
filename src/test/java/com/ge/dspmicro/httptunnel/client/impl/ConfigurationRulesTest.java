/*
 * Checks which property sets the tunnel client configuration and a tunnel protocol configuration
 * accept, and what defaults and conversions they apply. Each test builds a configuration from
 * string key/value pairs with the helpers below, then asserts areConfigsSatisfied and the getters.
 */
package com.ge.dspmicro.httptunnel.client.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ge.dspmicro.httptunnel.common.SocketType;

import java.util.Dictionary;
import java.util.Hashtable;

import org.junit.Test;

public class ConfigurationRulesTest
{
    /**
     * Reads the arguments as key, value, key, value; an odd count fails on keysAndValues[i + 1],
     * and Hashtable refuses nulls, so every argument must be a non-null string.
     */
    static Dictionary<String, Object> properties(String... keysAndValues)
    {
        Hashtable<String, Object> properties = new Hashtable<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
        {
            properties.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return properties;
    }

    private static HttpTunnelClientConfigs clientConfigs(String... keysAndValues)
    {
        return new HttpTunnelClientConfigs(properties(keysAndValues));
    }

    /**
     * Every value, the port too, is passed as a string, as the configuration would receive it.
     */
    private static ClientTunnelProtocolConfig protocolConfig(String name, String protocol, String port, String initiator)
    {
        return new ClientTunnelProtocolConfig(properties(ClientTunnelProtocolConfig.PROPKEY_TUNNEL_NAME, name,
                ClientTunnelProtocolConfig.PROPKEY_PROTOCOL, protocol, ClientTunnelProtocolConfig.PROPKEY_SOCKET_PORT, port,
                ClientTunnelProtocolConfig.PROPKEY_TUNNELING_INITIATOR, initiator));
    }

    @Test
    public void clientConfigurationTakesDefaultsAndConvertsStrings()
    {
        // Only host and connect timeout are set, so the other values asserted below are defaults;
        // the string "7" comes back as the int 7.
        HttpTunnelClientConfigs configs = clientConfigs(HttpTunnelClientConfigs.PROPKEY_DESTINATION_HOST, "host:8443",
                HttpTunnelClientConfigs.PROPKEY_CONNECT_TIMEOUT, "7");

        assertTrue(configs.areConfigsSatisfied());
        assertEquals("Default Http Tunnel Client", configs.getTunnelName());
        assertTrue(configs.usePredixCloud());
        assertFalse(configs.isStartStateActive());
        assertEquals(7, configs.getConnectTimeout());
        assertEquals(5000, configs.getBufferSize());
    }

    @Test
    public void clientConfigurationRefusesEmptyNameEmptyHostAndInvalidUri()
    {
        assertFalse(clientConfigs(HttpTunnelClientConfigs.PROPKEY_TUNNEL_NAME, "",
                HttpTunnelClientConfigs.PROPKEY_DESTINATION_HOST, "host").areConfigsSatisfied());
        assertFalse(clientConfigs(HttpTunnelClientConfigs.PROPKEY_DESTINATION_HOST, "").areConfigsSatisfied());
        // A host that is not empty can still be refused, here for the space it contains.
        assertFalse(clientConfigs(HttpTunnelClientConfigs.PROPKEY_DESTINATION_HOST, "bad host").areConfigsSatisfied());
    }

    @Test
    public void protocolConfigurationNormalisesProtocolAndTakesPrivilegedPorts()
    {
        // The padded upper-case protocol comes back trimmed and lower-cased, and port 22, below
        // 1024, is still accepted.
        ClientTunnelProtocolConfig config = protocolConfig("main", " SSH ", "22", "Client");

        assertTrue(config.areConfigsSatisfied());
        assertEquals("ssh", config.getProtocol());
        assertEquals(22, config.getSocketPort());
        assertEquals(SocketType.Client, config.getTunnelingInitiator());
    }

    @Test
    public void protocolConfigurationRefusesUnknownInitiatorAndEmptyValues()
    {
        // The initiator must match a SocketType name in case, so "server" is refused; the next two
        // use "Server" so only the empty value causes the refusal.
        assertFalse(protocolConfig("main", "ssh", "2222", "server").areConfigsSatisfied());
        assertFalse(protocolConfig("", "ssh", "2222", "Server").areConfigsSatisfied());
        assertFalse(protocolConfig("main", "", "2222", "Server").areConfigsSatisfied());
    }
}
