package com.ge.dspmicro.httptunnel.client.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.httptunnel.client.api.IClientTunnelProtocol;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;

import java.util.Dictionary;

import org.osgi.framework.Constants;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements the HTTP Tunnel client protocol service.
 */
@Component(
        name = ClientTunnelProtocolService.SERVICE_PID,
        designateFactory = ClientTunnelProtocolService.Configuration.class,
        configurationPolicy = ConfigurationPolicy.require
		)
public class ClientTunnelProtocolService implements IClientTunnelProtocol {

    /** The configuration PID for the client side tunnel protocol service */
    public static final String SERVICE_PID = "com.ge.dspmicro.httptunnel.client.protocol";

    private static Logger _logger = LoggerFactory.getLogger(ClientTunnelProtocolService.class);
    private ClientTunnelProtocolConfig tunnelProtocolConfig;
    private ISecurityUtils securityUtils;
    
    /**
     * This is called upon activation 
     * 
     * @param ctx the component context.
     */
    @Activate
    public void activate(ComponentContext ctx) 
    {
    	// The PID comes from this component's own properties and is bound to this bundle's
    	// location before the configuration is parsed.
    	String servicePid = (String) ctx.getProperties().get(Constants.SERVICE_PID);
    	// securityUtils is set by the mandatory static reference before activate runs, so it is
    	// not null here.
    	securityUtils.bindConfigurationToBundle(servicePid, ctx.getBundleContext().getBundle().getLocation());

        this.setProperties(ctx);

        if (_logger.isDebugEnabled())
        {
            _logger.debug(ctx.getBundleContext().getBundle().getSymbolicName() + " Service Started");
        }
    }

    /**
     * Deactivation code
     * 
     * @param ctx the component context.
     */
	@Deactivate
    public void deactivate(ComponentContext ctx)
    {
       // After deactivation getProtocolConfig returns null, the same as for an unsatisfied
       // configuration.
       this.tunnelProtocolConfig = null;
	   if (_logger.isDebugEnabled())
	   {
            _logger.debug(ctx.getBundleContext().getBundle().getSymbolicName() + " Service Stopped");
	   }
    }
	
    /**
     * Sets the client tunnel protocol properties for this component.
     *
     * @param ctx the component context.
     */
    private void setProperties(ComponentContext ctx)
    {
        Dictionary<String,Object> origDictionary = ctx.getProperties();

        // An incomplete configuration is dropped rather than exposed, so getProtocolConfig returns
        // either a fully satisfied config or null.
        this.tunnelProtocolConfig = new ClientTunnelProtocolConfig(origDictionary);
        if (!this.tunnelProtocolConfig.areConfigsSatisfied())
        {
            this.tunnelProtocolConfig = null;
        }
    }
	
    /**
     * Returns the ClientTunnelProtocolConfig instance for this component.
     *
     * @return the ClientTunnelProtocolConfig instance; <code>null</code> if the component has not been configured.
     *
     * @see com.ge.dspmicro.httptunnel.client.api.IClientTunnelProtocol#getProtocolConfig()
     */
    @Override
    public ClientTunnelProtocolConfig getProtocolConfig()
    {
        return this.tunnelProtocolConfig;
    }

 
   
    /**
     * Bind ISecurityUtils
     * 
     * @param securityUtils This service provides a variety of security related utilities such as
	 * determining whether a bundle is configurable.
     * 
     */
    @Reference
    public void setSecurityUtils(ISecurityUtils securityUtils)
    {
    	this.securityUtils = securityUtils;
    }
   
    /**
     * Unbind ISecurityUtils
     * 
     * @param securityUtilsService This service provides a variety of security related utilities such as
	 * determining whether a bundle is configurable.
     * 
     */
    public void unsetSecurityUtils(ISecurityUtils securityUtilsService)
    {
    	// Named to pair with setSecurityUtils as its unbind method.
    	this.securityUtils = null;
    }
    

    /** 
     * Represents the configuration properties that will be supplied to this service via the ConfigurationAdministration
     * service.
     */
    @Meta.OCD(name = "%httpTunnelProtocol.name",
    localization = "OSGI-INF/l10n/bundle")
    interface Configuration
    {
     
  
        /**
         * Not required by the metatype, yet an empty name leaves ClientTunnelProtocolConfig
         * unsatisfied, so the service then reports no configuration.
         */
        @Meta.AD(required = false, id = ClientTunnelProtocolConfig.PROPKEY_TUNNEL_NAME, description = "%tunnelName.description", name = "%tunnelName.name")
        public String tunnelName();

        /**
         * Defaults to ssh; the value is trimmed and lower-cased when stored.
         */
        @Meta.AD(required = false, deflt = "ssh", id = ClientTunnelProtocolConfig.PROPKEY_PROTOCOL, description = "%protocol.description", name = "%protocol.name")
        public String protocol();

        /**
         * Ports 0..1023 pass this range but log a privileged-port warning.
         */
        @Meta.AD(required = true, id = ClientTunnelProtocolConfig.PROPKEY_SOCKET_PORT, min = "0", max = "65535", description = "%socketPort.description", name = "%socketPort.name")
        public int socketPort();

        /**
         * Must name a SocketType value; anything else leaves the service without a configuration.
         */
        @Meta.AD(required = false, deflt = "Server", id = ClientTunnelProtocolConfig.PROPKEY_TUNNELING_INITIATOR, description = "%tunnelingInitiator.description", name = "%tunnelingInitiator.name")
        public String tunnelingInitiator();

    }
}
