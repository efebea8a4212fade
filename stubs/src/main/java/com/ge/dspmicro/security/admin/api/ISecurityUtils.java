/*
 * Stand-in: the device platform's security utilities API, which no registry serves. Only the
 * members the tunnel client calls.
 */
package com.ge.dspmicro.security.admin.api;

/**
 * Security related utilities.
 */
public interface ISecurityUtils
{
    /**
     * Binds the configuration of {@code pid} to the bundle at {@code bundleLocation}.
     */
    void bindConfigurationToBundle(String pid, String bundleLocation);
}
