/*
 * Stand-in for the device platform's enrollment service (a sign-in service, not rebuilt): the
 * device id is the framework property device.id, and the device counts as enrolled once it is set.
 */
package stubs.services;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;

import org.osgi.framework.BundleContext;

@Component(provide = IClientIdentity.class)
public class ClientIdentity implements IClientIdentity
{
    private String deviceId;

    @Activate
    public void activate(BundleContext context)
    {
        this.deviceId = context.getProperty("device.id");
    }

    @Override
    public boolean isEnrolled()
    {
        return this.deviceId != null && !this.deviceId.isEmpty();
    }

    @Override
    public String getDeviceId()
    {
        return this.deviceId;
    }
}
