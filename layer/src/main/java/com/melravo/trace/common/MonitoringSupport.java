package com.melravo.trace.common;

import com.melravo.trace.common.app.ApplicationInfo;
import com.melravo.trace.common.app.ApplicationInfoProvider;
import com.melravo.trace.common.app.impl.PropertyAwareApplicationInfoProvider;
import com.melravo.trace.common.report.MonitoringDataReporter;
import com.melravo.trace.common.report.impl.DelegatedMonitoringDataReporter;
import com.melravo.trace.common.report.impl.NoOpMonitoringDataReporter;
import com.melravo.trace.common.util.PropertyUtils;

/**
 * Global access point of the monitoring environment: the application information and the reporter that the
 * monitoring data goes to by default.
 */
public final class MonitoringSupport {

    /**
     * The platform that the application runs on, for the invocations that do not name their own.
     */
    public static final String APPLICATION_PLATFORM =
            PropertyUtils.getStringProperty("melravo.application.platform", "JVM");

    /**
     * The region that the application runs in, for the invocations that do not name their own.
     */
    public static final String APPLICATION_REGION = PropertyUtils.getStringProperty("melravo.application.region", "");

    /**
     * volatile so a provider set on one thread is seen by getApplicationInfo on others; setting
     * null makes getApplicationInfo throw NullPointerException.
     */
    private static volatile ApplicationInfoProvider applicationInfoProvider = new PropertyAwareApplicationInfoProvider();

    /**
     * Handed out once to the supports that report, so a reporter set later still reaches them.
     */
    @SuppressWarnings("unchecked")
    private static final DelegatedMonitoringDataReporter MONITORING_DATA_REPORTER =
            new DelegatedMonitoringDataReporter(new NoOpMonitoringDataReporter());

    private MonitoringSupport() {
    }

    /**
     * The property is looked up on every call, unlike the constants above, which are read once
     * when the class loads.
     */
    public static boolean isDebugEnable() {
        return PropertyUtils.getBooleanProperty("melravo.debug.enable", false);
    }

    public static ApplicationInfo getApplicationInfo() {
        return applicationInfoProvider.getApplicationInfo();
    }

    public static ApplicationInfoProvider getApplicationInfoProvider() {
        return applicationInfoProvider;
    }

    public static void setApplicationInfoProvider(ApplicationInfoProvider applicationInfoProvider) {
        MonitoringSupport.applicationInfoProvider = applicationInfoProvider;
    }

    public static MonitoringDataReporter getMonitoringDataReporter() {
        // Always returns the same delegating instance; only its target changes.
        return MONITORING_DATA_REPORTER;
    }

    @SuppressWarnings("unchecked")
    public static void setMonitoringDataReporter(MonitoringDataReporter monitoringDataReporter) {
        // Replaces only the target, so callers holding the returned reporter follow the change
        // without fetching it again.
        MONITORING_DATA_REPORTER.setDelegatedMonitoringDataReporter(monitoringDataReporter);
    }
}
