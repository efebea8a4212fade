package com.ge.dspmicro.httptunnel.client.impl;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Internationalizes Resource bundle text, by wrapping Resource Bundle.
 *
 */
public class HttpTunnelResources {
    private static final String BUNDLE = "HttpTunnelResources";
    private static Logger _logger = LoggerFactory.getLogger(HttpTunnelResources.class);

    /**
     * A single shared instance, created lazily on the first getInstance call.
     */
    private static HttpTunnelResources _resource;
    private ResourceBundle resources;

    protected HttpTunnelResources() {
        try {
            // If the bundle is missing, resources stays null and every lookup falls back to
            // returning the key.
            resources = ResourceBundle.getBundle(BUNDLE);
        } catch ( MissingResourceException ee ) {
            // Use Logger, not _resources!!
            _logger.error("Missing Resource Bundle " + BUNDLE, ee);
        }
    }
    /**
     * @return HttpTunnelResources
     */
    public static HttpTunnelResources getInstance() {
        if (_resource == null) {
            _resource = new HttpTunnelResources();
        }
        return _resource;
    }

    /**
     * @return ResourceBundle
     */
    public ResourceBundle getResourceBundle() {
        return resources;
    }


    //NPE-safe wrapper here
    /**
     * @param key for resource text
     * @return String text from bundle for the given key
     */
    public String getString(String key) {
        // A missing bundle or key returns the key itself, so callers always get text to log.
        if ( resources == null ) {
            _logger.error("Missing Resource Bundle " + BUNDLE);
            return key;
        } else {
            try {
                return resources.getString(key);
            } catch (MissingResourceException ee) {
                _logger.warn("Missing resource key=" + key);
                return key;
            }
        }
    }

    /**
     * @param key for resource string
     * @param args to replace placeholders
     * @return String formated from bundle for the given key
     */
    public String getString(String key, Object ... args) {
      // The fallback key text also goes through MessageFormat. For example, the pattern "Stopped
      // {0}" with the arg "abc" gives "Stopped abc". Single quotes in a pattern act as
      // MessageFormat quoting.
      MessageFormat formatter = new MessageFormat(getString(key));
      return formatter.format(args);
    }
}
