/*
 * Builds the ApplicationInfo for a Lambda function by starting from the values of a shared
 * PropertyAwareApplicationInfoProvider and then filling or overriding fields from the Lambda
 * context and LambdaUtils. The instance method reads the current LambdaContext from
 * LambdaContextProvider and passes it to the static method, which accepts a LambdaContext, a plain
 * Context or null. Configured values win for domain, class, name and version when they have a
 * value. The application id is rebuilt whenever a context is given, and the instance id prefers
 * the Lambda-derived value.
 */
package com.melravo.trace.lambda.core.app;

import com.amazonaws.services.lambda.runtime.Context;
import com.melravo.trace.common.app.ApplicationInfo;
import com.melravo.trace.common.app.ApplicationInfoProvider;
import com.melravo.trace.common.app.impl.PropertyAwareApplicationInfoProvider;
import com.melravo.trace.common.util.StringUtils;
import com.melravo.trace.lambda.core.handler.LambdaContext;
import com.melravo.trace.lambda.core.handler.LambdaContextProvider;
import com.melravo.trace.lambda.core.util.LambdaUtils;

import java.util.Map;

public class LambdaApplicationInfoProvider implements ApplicationInfoProvider {

    public static final String DEFAULT_APPLICATION_DOMAIN_NAME = "API";
    public static final String DEFAULT_APPLICATION_CLASS_NAME = "AWS-Lambda";
    /**
     * One property-based provider shared by every call; it is queried on each getApplicationInfo
     * call rather than cached here.
     */
    private static final PropertyAwareApplicationInfoProvider applicationInfoProvider =
            new PropertyAwareApplicationInfoProvider();

    @Override
    public ApplicationInfo getApplicationInfo() {
        // If no current context is set and null comes back, the static method falls back to the
        // LambdaUtils lookups that take no context.
        LambdaContext lambdaContext = LambdaContextProvider.getCurrentContext();
        return getApplicationInfo(lambdaContext);
    }

    public static ApplicationInfo getApplicationInfo(Context context) {
        // Alias and a stored instance id exist only on LambdaContext, so a plain Context or null
        // leaves both of them null.
        LambdaContext lambdaContext = context instanceof LambdaContext ? (LambdaContext) context : null;
        String functionAlias = lambdaContext != null ? lambdaContext.getAlias() : null;
        String functionVersion = context != null ? LambdaUtils.getFunctionVersion(context) : LambdaUtils.getFunctionVersion();
        String instanceId = lambdaContext != null ? lambdaContext.getInstanceId() : null;
        // The instance id is resolved in order: the LambdaContext value, then LambdaUtils, and
        // last the property-based instance id.
        if (instanceId == null) {
            instanceId = context != null ? LambdaUtils.getInstanceId(context) : LambdaUtils.getInstanceId();
        }

        ApplicationInfo applicationInfo = applicationInfoProvider.getApplicationInfo();
        String applicationId = applicationInfo.getApplicationId();
        String applicationInstanceId = instanceId != null ? instanceId : applicationInfo.getApplicationInstanceId();
        String applicationDomainName = applicationInfo.getApplicationDomainName();
        String applicationClassName = applicationInfo.getApplicationClassName();
        String applicationName = applicationInfo.getApplicationName();
        String applicationVersion = applicationInfo.getApplicationVersion();
        String applicationRuntime = applicationInfo.getApplicationRuntime();
        String applicationRuntimeVersion = applicationInfo.getApplicationRuntimeVersion();
        String applicationStage = applicationInfo.getApplicationStage();
        Map<String, Object> applicationTags = applicationInfo.getApplicationTags();

        // With a context the configured application id is discarded and replaced by the
        // Lambda-style id below.
        if (context != null) {
            String accountId = LambdaUtils.getAccountId(context);
            // A missing account id becomes empty, so the id keeps its field count, e.g.
            // "aws:lambda:us-east-1::orders".
            if (accountId == null) {
                accountId = "";
            }
            // Example: region "us-east-1", account "123456789012" and function "orders" give
            // "aws:lambda:us-east-1:123456789012:orders"; under SAM local the account part is
            // "sam_local".
            applicationId = "aws:lambda:" + LambdaUtils.getRegion() + ":" +
                    (LambdaUtils.isAWSSAMLocal() ? "sam_local" : accountId) + ":" +
                    context.getFunctionName();
        }

        // Each default below applies only when the configured value fails StringUtils.hasValue, so
        // configured values take precedence.
        if (!StringUtils.hasValue(applicationDomainName)) {
            applicationDomainName = DEFAULT_APPLICATION_DOMAIN_NAME;
        }
        if (!StringUtils.hasValue(applicationClassName)) {
            applicationClassName = DEFAULT_APPLICATION_CLASS_NAME;
        }
        if (!StringUtils.hasValue(applicationName)) {
            applicationName = context != null ? context.getFunctionName() : LambdaUtils.getFunctionName();
        }
        if (!StringUtils.hasValue(applicationVersion)) {
            // The alias is preferred over the version: alias "live" with version "7" gives "live",
            // while a plain Context has no alias and gives "7".
            applicationVersion = functionAlias != null ? functionAlias : functionVersion;
        }

        return new ApplicationInfo(applicationId, applicationInstanceId, applicationDomainName, applicationClassName, applicationName,
                applicationVersion, applicationStage, applicationRuntime, applicationRuntimeVersion, applicationTags);
    }
}
