/*
 * Stand-in: the device platform's metatype helper, which no registry serves. It hands on to bnd's
 * Configurable.
 */
package com.ge.dspmicro.security.metatype;

import aQute.bnd.annotation.metatype.Configurable;

import java.util.Dictionary;

/**
 * Reads configuration properties through a metatype-annotated interface.
 */
public final class MetaConfigurable
{
    private MetaConfigurable()
    {
    }

    /**
     * @param type the interface whose methods carry {@code @Meta.AD} ids and defaults.
     * @param properties the configuration properties.
     * @param ignored the callers pass true; this stand-in does not use it.
     * @return a view of {@code properties} as {@code type}.
     */
    public static <T> T createConfigurable(Class<T> type, Dictionary<String, Object> properties, boolean ignored)
    {
        return Configurable.createConfigurable(type, properties);
    }
}
