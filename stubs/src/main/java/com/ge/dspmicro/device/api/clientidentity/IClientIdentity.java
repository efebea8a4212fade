/*
 * Stand-in: the device platform's enrollment API, which no registry serves. Only the members the
 * tunnel client calls.
 */
package com.ge.dspmicro.device.api.clientidentity;

/**
 * The identity this device was enrolled with.
 */
public interface IClientIdentity
{
    boolean isEnrolled();

    String getDeviceId();
}
