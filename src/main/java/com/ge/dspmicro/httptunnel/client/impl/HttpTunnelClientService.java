package com.ge.dspmicro.httptunnel.client.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.httpclient.api.IHttpClientFactory;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.dspmicro.httptunnel.client.api.IClientTunnelProtocol;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.metatype.MetaConfigurable;

import java.util.Dictionary;
import java.util.concurrent.LinkedBlockingQueue;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OSGi component for setting up the HTTP tunnel client on this gateway. Tunnel protocol configs are added and
 * removed via registered services of type IClientTunnelProtocol.
 *
 */
@Component(name = HttpTunnelClientService.SERVICE_PID,
        designateFactory = HttpTunnelClientService.Configuration.class,
        configurationPolicy = ConfigurationPolicy.require,
        provide = IHttpTunnelClient.class,
        immediate = true
)
public class HttpTunnelClientService implements IHttpTunnelClient, Runnable {

    public static final String SERVICE_PID = "com.ge.dspmicro.httptunnel.client";

    private static Logger _logger = LoggerFactory.getLogger(HttpTunnelClientService.class);
    private static HttpTunnelResources _resources = HttpTunnelResources.getInstance();

    private HttpTunnelClientConfigs config;

    private HttpTunnelClientImpl tunnelClient = new HttpTunnelClientImpl();

    /**
     * This lock backs the enrollment wait in run(). setIdentityService and deactivate notify it so
     * the waiting thread rechecks at once instead of waiting out the 30 second timeout.
     */
    private Object lock = new Object();

    private IClientIdentity cloudIdentityService;

    private boolean active;

    // we need a temporary reference to services added before the client is initialized
    private LinkedBlockingQueue<IClientTunnelProtocol> tunnelProtocolQueue = new LinkedBlockingQueue<>();
    private ISecurityUtils securityUtils;

    @Activate
    public void activate(ComponentContext ctx) {

        String servicePid =
                (String) ctx.getProperties().get(org.osgi.framework.Constants.SERVICE_PID);

        // securityUtils is a mandatory reference, so it is bound before activate runs. The
        // configuration for this PID is tied to this bundle's location before its properties are
        // read.
        securityUtils.bindConfigurationToBundle(servicePid, ctx.getBundleContext().getBundle()
                .getLocation());

        active = true;

        Dictionary<String, Object> origDictionary = ctx.getProperties();

        Configuration cfg =
                MetaConfigurable.createConfigurable(Configuration.class, origDictionary, true);

        config = new HttpTunnelClientConfigs(cfg);

        // This overwrites the true set above. startStateActive defaults to false, so a
        // configuration without it leaves the client idle and starts no thread.
        active = cfg.startStateActive();

        if (!active) {
            _logger.info(_resources.getString("HttpTunnelClientService.active.state.false", active));
            return;
        }

        // The enrollment wait runs on its own thread so that activate returns without blocking on
        // the identity service.
        new Thread(this).start();

        if ( _logger.isDebugEnabled() ) {
            _logger.debug(ctx.getBundleContext().getBundle().getSymbolicName() +
                  " Service Started");
        }

    }

    @Override
    public void run() {
        // Each check reads the identity service once, so an unbind right after it cannot null it.
        IClientIdentity identity = cloudIdentityService;

        // This warns once; the wait loop below does not log on each pass.
        if (identity == null || !identity.isEnrolled()) {
            String warnMsg = _resources.getString("HttpTunnelClientService.no.device.id");
            _logger.warn(warnMsg);
        }

        // The loop wakes every 30000 ms, or sooner when notified. It ends when a bound identity
        // service reports enrolled, or when deactivate clears active.
        while (((identity = cloudIdentityService) == null || !identity.isEnrolled()) && active) {
            synchronized (lock) {
                try {
                    lock.wait(30000);

                } catch (InterruptedException e) {
                    String errMsg = _resources.getString("HttpTunnelClientService.wait.error");
                    _logger.error(errMsg);
                }
            }

        }

        if (active) {
            // The loop only ends with active still true after an enrolled identity service was
            // seen.
            tunnelClient.setDeviceIdentification(identity.getDeviceId());

            // the client should not be activated until the device id is acquired. The initialization is consider
            // successful if the tunnelClient was successfully initiated.
            if (!tunnelClient.init(config)) {
                // If init fails, the queued configs are not registered and stay in the queue.
                return;
            }

            // Register the queued tunnel protocol configs with the tunnel client. This holds the
            // lock of addTunnelProtocolConfig, so none is queued between the drain and the clear.
            synchronized (this) {
                for (IClientTunnelProtocol tunnelProtocolConfig : tunnelProtocolQueue) {
                    // Only configs whose tunnel name matches this client's are added; the rest are
                    // dropped when the queue is cleared below.
                    if (tunnelClient.getTunnelName()
                            .equals(tunnelProtocolConfig.getProtocolConfig().getTunnelName())) {
                        tunnelClient.addTunnelProtocolConfig(tunnelProtocolConfig.getProtocolConfig());
                    }
                }

                tunnelProtocolQueue.clear();
            }
        }

    }

    @Deactivate
    public void deactivate(ComponentContext ctx) {
        // active is cleared before notifying so the waiting thread leaves its loop rather than
        // waiting again.
        active = false;
        synchronized (lock) {
            lock.notifyAll();
        }
        tunnelProtocolQueue.clear();
        tunnelClient.destroy();

        if (_logger.isDebugEnabled() ) {
          _logger.debug(ctx.getBundleContext().getBundle().getSymbolicName() +
                " Service Stopped");
        }

    }

    @Reference(type = '*')
    public synchronized void addTunnelProtocolConfig(IClientTunnelProtocol tunnelProtocol) {
        // Services that carry no protocol config are ignored, on add as on remove.
        if ( tunnelProtocol.getProtocolConfig() == null ) {
            return;
        }

        // Configs go straight to the client while it is active (from the start of init); the
        // others are queued for run() to register once init succeeded.
        if (tunnelClient.isActive()) {
            if (tunnelClient.getTunnelName()
                    .equals(tunnelProtocol.getProtocolConfig().getTunnelName())) {
                tunnelClient.addTunnelProtocolConfig(tunnelProtocol.getProtocolConfig());
            }
        } else {
            // we didn't yet even activate, so we need to put these into a queue
            tunnelProtocolQueue.add(tunnelProtocol);
        }

    }

    public synchronized void removeTunnelProtocolConfig(IClientTunnelProtocol tunnelProtocol) {
        if ( tunnelProtocol.getProtocolConfig() == null ) {
            return;
        }

        // A config that was only queued leaves the queue, so run() does not register it.
        if (tunnelClient.isActive()) {
            tunnelClient.removeTunnelProtocolConfig(tunnelProtocol.getProtocolConfig());
        } else {
            tunnelProtocolQueue.remove(tunnelProtocol);
        }

    }

    /*
     * The HttpTunnelClient needs a IClientIdentity client in order to obtain the device id before
     * it is initialized. Tunnel protocol configs added before then are kept in a queue.
     */
    @Reference(type = '?')
    public void setIdentityService(IClientIdentity service) {
        // The notify lets run() recheck enrollment at once.
        cloudIdentityService = service;
        synchronized ( lock ) {
            lock.notifyAll();
        }
    }

    public void unsetIdentityService(IClientIdentity service) {
        // SCR binds a replacement before it unbinds the old service; that one stays.
        if (cloudIdentityService == service) {
            cloudIdentityService = null;
        }
    }

    @Reference(type = '?')
    public void setPredixCloudHttpClientFactory(IPredixCloudHttpClientFactory predixHttpClientFactory) {
        tunnelClient.setPredixHttpClientFactory(predixHttpClientFactory);
    }

    public void unsetPredixCloudHttpClientFactory(IPredixCloudHttpClientFactory predixHttpClientFactory) { }

    @Reference(type = '?')
    public void setHttpClientFactory(IHttpClientFactory httpClientFactory) {
        tunnelClient.setHttpClientFactory(httpClientFactory);
    }

    public void unsetHttpClientFactory(IHttpClientFactory httpClientFactory) {

    }

    @Reference
    public void setSecurityUtils(ISecurityUtils securityUtils) {
        this.securityUtils = securityUtils;
    }

    public void unsetSecurityUtils(ISecurityUtils securityUtilsService) {
        this.securityUtils = null;
    }

    @Meta.OCD(name = "%httpTunnelClient.name", localization = "OSGI-INF/l10n/bundle")
    interface Configuration {

        @Meta.AD(name = "%tunnelName.name", description = "%tunnelName.description",
                id = HttpTunnelClientConfigs.PROPKEY_TUNNEL_NAME, required = false,
                deflt = "Default Http Tunnel Client")
        String tunnelName();

        @Meta.AD(name = "%destinationHost.name", description = "%destinationHost.description",
                id = HttpTunnelClientConfigs.PROPKEY_DESTINATION_HOST, required = true)
        String destinationHost();

        @Meta.AD(name = "%usePredixCloud.name", description = "%usePredixCloud.description",
                id = HttpTunnelClientConfigs.PROPKEY_USE_PREDIX_CLOUD, required = false,
                deflt = "true")
        boolean usePredixCloud();

        /**
         * The minimum is 0, and 0 is also the default.
         */
        @Meta.AD(name = "%connectTimeout.name", description = "%connectTimeout.description",
                id = HttpTunnelClientConfigs.PROPKEY_CONNECT_TIMEOUT, required = false,
                deflt = "0", min = "0")
        int connectTimeout();

        @Meta.AD(name = "%bufferSize.name", description = "%bufferSize.description",
                id = HttpTunnelClientConfigs.PROPKEY_BUFFER_SIZE, required = false,
                deflt = "5000")
        int bufferSize();

        @Meta.AD(name = "%startStateActive.name", description = "%startStateActive.description",
                id = HttpTunnelClientConfigs.PROPKEY_START_STATE_ACTIVE, required = false,
                deflt = "false")
        boolean startStateActive();

    }

}
