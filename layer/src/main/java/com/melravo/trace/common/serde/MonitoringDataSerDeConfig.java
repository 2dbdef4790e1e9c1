package com.melravo.trace.common.serde;

/**
 * Represents the config which can be used to serialize/deserialize
 * monitoring data.
 */
public interface MonitoringDataSerDeConfig
{
    /**
     * Represents the NO config which can be used as a default
     * serDeConfig that does not have any config.
     */
    public static final MonitoringDataSerDeConfig NO_CONFIG = new MonitoringDataSerDeConfig()
    {
        @Override
        public <C> C getConfig(String configName)
        {
            // Because every name returns null, getConfig(name, defaultValue) on NO_CONFIG always
            // yields defaultValue.
            return null;
        }
    };

    /**
     * Get a config with the specified config name.
     *
     * @param configName the name of the config.
     * @param <C> the expected type of the config.
     * @return the config with above name.
     */
    <C> C getConfig(String configName);

    /**
     * Get a config with the specified config name or the default value if
     * the config does not exist.
     *
     * @param configName the name of the config.
     * @param defaultValue the default config value returned if the config does not exist.
     * @param <C> the expected type of the config.
     * @return the config with the above name or the default value if the
     * config does not exist.
     */
    default <C> C getConfig(String configName, C defaultValue)
    {
        // C is an unchecked cast. A stored value of another type surfaces as ClassCastException
        // where the caller assigns it.
        C configValue = getConfig(configName);
        // A config present with a null value is treated as missing.
        if(configValue != null)
        {
            return configValue;
        }
        else
        {
            return defaultValue;
        }
    }

    /**
     * Get a config with the specified config name.
     *
     * @param configName the name of the config.
     * @param baseSerDeConfig the base config being used as a default
     *                        config if it cannot be found from the
     *                        latest config.
     * @param <C> the expected type of the config.
     * @return the config with the above name.
     */
    default <C> C getConfig(String configName, MonitoringDataSerDeConfig baseSerDeConfig)
    {
        // A MonitoringDataSerDeConfig argument selects this overload over getConfig(String, C),
        // even when that argument is null.
        C configValue = getConfig(configName);
        if(configValue != null)
        {
            return configValue;
        }
        else if(baseSerDeConfig != null)
        {
            // The base is asked with the one-argument form, so this returns null when the base
            // lacks the name too.
            return baseSerDeConfig.getConfig(configName);
        }
        else
        {
            return null;
        }
    }

    /**
     * Get a config with the specified config name or the default value if the
     * config does not exist.
     *
     * @param configName the name of the config.
     * @param baseSerDeConfig the base config being used as a default
     *                        config if it cannot be found from the
     *                        latest config.
     * @param defaultValue the default config value returned if the config does not exist.
     * @param <C> the expected type of the config.
     * @return the config with the above name or the default value if the
     * config does not exist.
     */
    default <C> C getConfig(String configName,
                                 MonitoringDataSerDeConfig baseSerDeConfig,
                                 C defaultValue)
    {
        C configValue = getConfig(configName);
        if(configValue != null)
        {
            return configValue;
        }
        else if(baseSerDeConfig != null)
        {
            // The default applies only when both configs lack the name. Example: this config has
            // no "compressed" and the base has true, giving true; if neither has it, the result is
            // defaultValue.
            return baseSerDeConfig.getConfig(configName, defaultValue);
        }
        else
        {
            return defaultValue;
        }
    }
}
