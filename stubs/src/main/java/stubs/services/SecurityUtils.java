/*
 * Stand-in for the device platform's security utilities service: binds a configuration to a
 * bundle through Configuration Admin.
 */
package stubs.services;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.security.admin.api.ISecurityUtils;

import java.io.IOException;

import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

@Component(provide = ISecurityUtils.class)
public class SecurityUtils implements ISecurityUtils
{
    private ConfigurationAdmin configurationAdmin;

    @Reference
    public void setConfigurationAdmin(ConfigurationAdmin configurationAdmin)
    {
        this.configurationAdmin = configurationAdmin;
    }

    @Override
    public void bindConfigurationToBundle(String pid, String bundleLocation)
    {
        try
        {
            Configuration configuration = this.configurationAdmin.getConfiguration(pid, null);
            // A location that changes makes SCR reconsider the component, so it is only set when
            // it differs.
            if (!bundleLocation.equals(configuration.getBundleLocation()))
            {
                configuration.setBundleLocation(bundleLocation);
            }
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
