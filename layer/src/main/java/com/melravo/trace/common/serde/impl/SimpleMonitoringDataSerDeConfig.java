package com.melravo.trace.common.serde.impl;

import com.melravo.trace.common.serde.MonitoringDataSerDeConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents a simple monitoring data SerDe config which
 * holds all the configs as a map.
 */
public class SimpleMonitoringDataSerDeConfig  implements MonitoringDataSerDeConfig
{
    private final Map<String, Object> configs;

    /**
     * Constructs a simple SerDe config based on config map.
     * @param configs the config map.
     */
    public SimpleMonitoringDataSerDeConfig(Map<String, Object> configs)
    {
        // The caller's map is kept, not copied, so later changes to it are visible through
        // getConfig.
        this.configs = configs;
    }

    @Override
    public <C> C getConfig(String configName)
    {
        // Unchecked cast: a value of another type fails with ClassCastException where the caller
        // assigns it.
        return (C) this.configs.get(configName);
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private Map<String, Object> configs;

        private Builder()
        {
            this.configs = new HashMap<>();
        }

        public Builder withConfig(String configName, Object configValue)
        {
            // A repeated name replaces the earlier value.
            this.configs.put(configName, configValue);
            return this;
        }

        public SimpleMonitoringDataSerDeConfig build()
        {
            // The builder's own map is handed over, so withConfig calls after build also change
            // configs already built from this builder.
            return new SimpleMonitoringDataSerDeConfig(configs);
        }
    }
}
