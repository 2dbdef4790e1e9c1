/*
 * Keeps a process-wide route table that maps each route origin and route key to a handler class,
 * and creates handler instances lazily. ensureInitialized runs discovery once: every discovered
 * handler type is registered through addToRouteConfigs, either from its
 * RoutingAwareLambdaHandlerConfig annotation or from default DIRECT values. Lookups go through two
 * caches, and both use double-checked locking. The first is a per-RouteInfo cache keyed by route
 * key. The second is a global cache keyed by class, so a class mapped by several keys or origins
 * still has one instance. Until ensureInitialized has run, every RouteInfo has no route items, so
 * every lookup returns null.
 */
package com.melravo.trace.lambda.core.routing;

import com.melravo.trace.common.instance.InstanceDiscovery;
import com.melravo.trace.common.util.ExceptionUtils;
import com.melravo.trace.common.util.StringUtils;
import com.melravo.trace.lambda.core.util.LambdaUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class LambdaRoutingHandlerManager {
    
    /**
     * One instance per handler class, shared by every origin and key. A ConcurrentHashMap lets the
     * fast path read without taking the lock.
     */
    private static final Map<Class<? extends RoutingAwareLambdaHandler>, RoutingAwareLambdaHandler> routingAwareHandlerInstances = new ConcurrentHashMap<>();
    /**
     * Written only by the static block and during discovery. Lookups read it without locking.
     */
    private static final Map<RouteOrigin, RouteInfo> routeConfigMap = new HashMap<>();
    /**
     * Read and written only inside the synchronized ensureInitialized, which locks on the class.
     */
    private static boolean initialized = false;
    
    private LambdaRoutingHandlerManager(){
    }
    
    static {
        // initialize an empty route info entry for each route origin
        for (RouteOrigin routeOrigin : RouteOrigin.values()) {
            // Every origin gets an entry even when no handler registers for it. So getRouteInfos
            // lists all origins, and getRouteInfo returns an empty RouteInfo instead of null.
            routeConfigMap.put(routeOrigin, new RouteInfo(routeOrigin));
        }
    }
    
    /**
     * The flag is set only after discovery returns without throwing. A failing discovery, such as
     * a duplicate route key, leaves it false.
     */
    public static synchronized void ensureInitialized() {
        if (!initialized) {
            discoverAndRegisterRoutingAwareHandlers();

            initialized = true;
        }
    }

    private static void discoverAndRegisterRoutingAwareHandlers() {
        try {
            List<Class<? extends RoutingAwareLambdaHandler>> routingAwareLambdaHandlerTypes = InstanceDiscovery.typesOf(RoutingAwareLambdaHandler.class);

            for (Class<? extends RoutingAwareLambdaHandler> routingAwareLambdaHandlerType : routingAwareLambdaHandlerTypes) {
                // Only types assignable to RoutingAwareLambdaHandler are registered; any other
                // type in the list is skipped.
                if (RoutingAwareLambdaHandler.class.isAssignableFrom(routingAwareLambdaHandlerType)) {
                    RoutingAwareLambdaHandlerConfig routingAwareLambdaHandlerConfig = routingAwareLambdaHandlerType.getAnnotation(RoutingAwareLambdaHandlerConfig.class);
                    // A missing annotation is handled like an empty routeConfigs array, so both
                    // fall to the default branch.
                    RoutingAwareLambdaHandlerConfig.RouteConfig[] routeConfigs = routingAwareLambdaHandlerConfig != null ? routingAwareLambdaHandlerConfig.routeConfigs() : null;

                    if (routeConfigs != null && routeConfigs.length != 0) {
                        for (RoutingAwareLambdaHandlerConfig.RouteConfig routeConfig : routeConfigs) {
                            String routeKey = routeConfig.routeKey();
                            RoutingAwareLambdaHandlerConfig.RouteParam[] routeParamsDef = routeConfig.routeParams();
                            Map<String, String> routeParams = null;

                            if (routeParamsDef != null && routeParamsDef.length != 0) {
                                // The map stays null when no params are declared, so
                                // RouteItem.getParams returns null, not an empty map. If a
                                // paramName is repeated, the later value wins.
                                routeParams = new HashMap<>(routeParamsDef.length);

                                for (RoutingAwareLambdaHandlerConfig.RouteParam routeParam : routeParamsDef) {
                                    routeParams.put(routeParam.paramName(), routeParam.paramValue());
                                }
                            }

                            RouteOrigin routeOrigin = routeConfig.routeOrigin();

                            // for origin 'DIRECT' use good defaults. Means that when no route key is specified,
                            // use the name of the possibly present request class
                            if (routeOrigin == RouteOrigin.DIRECT && StringUtils.isNullOrEmpty(routeKey)) {
                                // For example, a DIRECT route declared with routeKey "" on a
                                // handler whose request class is com.x.Order gets the key
                                // "com.x.Order". Other origins keep an empty key as written.
                                routeKey = LambdaUtils.getRequestClass(routingAwareLambdaHandlerType).getName();
                            }

                            // Here typeAware comes from the annotation, which defaults to false.
                            addToRouteConfigs(routeConfigMap, routeOrigin, routeKey, routingAwareLambdaHandlerType, routeConfig.typeAware(), routeParams);
                        }
                    } else {
                        // no route config present - use good defaults. Use name of the possibly present request class as route key and treat as direct origin
                        String routeKey = LambdaUtils.getRequestClass(routingAwareLambdaHandlerType).getName();

                        // A handler without route configs is registered with typeAware true,
                        // unlike the annotation default of false.
                        addToRouteConfigs(routeConfigMap, RouteOrigin.DIRECT, routeKey, routingAwareLambdaHandlerType, true, null);
                    }
                }
            }
        } catch (Throwable t) {
            ExceptionUtils.sneakyThrow(t);
        }
    }

    private static void addToRouteConfigs(Map<RouteOrigin, RouteInfo> routeConfigMap, RouteOrigin routeOrigin, String routeKey, Class<? extends RoutingAwareLambdaHandler> routingAwareLambdaHandlerClass, boolean typeAware, Map<String, String> routeParams) {
        RouteInfo routeInfo = routeConfigMap.get(routeOrigin);

        // Never taken for enum constants, because the static block pre-fills every origin.
        if (routeInfo == null) {
            routeInfo = new RouteInfo(routeOrigin);
            routeConfigMap.put(routeOrigin, routeInfo);
        }

        RouteItem routeItem = new RouteItem(routingAwareLambdaHandlerClass, typeAware, routeParams);

        // Registering the same key twice under one origin throws, whether from one class or two.
        // For example, two unannotated handlers with the same request class both default to DIRECT
        // with the same key. The same key under different origins is allowed.
        if (routeInfo.routeItems.putIfAbsent(routeKey, routeItem) != null) {
            throw new IllegalStateException("Multiple routing aware handle found associated with route key " + routeKey  + " for route origin " + routeOrigin);
        }
    }

    public static Collection<RouteInfo> getRouteInfos() {
        // Returns a read-only live view of the map's values, not a copy.
        return Collections.unmodifiableCollection(routeConfigMap.values());
    }

    public static Collection<RoutingAwareLambdaHandler> getRoutingAwareLambdaHandlers() {
        return Collections.unmodifiableCollection(routingAwareHandlerInstances.values());
    }

    public static RouteInfo getRouteInfo(RouteOrigin routeOrigin) {
        return routeConfigMap.get(routeOrigin);
    }

    public static RoutingAwareLambdaHandler getRoutingAwareLambdaHandler(RouteInfo routeInfo, String routeKey) {
        // The cast selects the factory overload, because a bare null would also match the
        // RouteKeyMatcher overload.
        return getRoutingAwareLambdaHandler(routeInfo, routeKey, (RoutingAwareLambdaHandlerFactory)null);
    }

    /**
     * Exact-key lookup. An unknown key returns null and caches nothing. The factory is used only
     * if the global per-class cache has no instance yet; otherwise the cached instance is returned
     * and the factory is ignored.
     */
    public static RoutingAwareLambdaHandler getRoutingAwareLambdaHandler(RouteInfo routeInfo, String routeKey, RoutingAwareLambdaHandlerFactory routingAwareLambdaHandlerFactory) {
        if (routeInfo == null) {
            return null;
        }

        RoutingAwareLambdaHandler routingAwareLambdaHandler = routeInfo.routingAwareHandlers.get(routeKey);

        if (routingAwareLambdaHandler == null) {
            synchronized (routeInfo.routingAwareHandlers) {
                // The second read under the lock stops two threads from both creating and caching
                // a handler for the same key.
                routingAwareLambdaHandler = routeInfo.routingAwareHandlers.get(routeKey);

                if (routingAwareLambdaHandler == null) {
                    RouteItem routeItem = routeInfo.routeItems.get(routeKey);

                    if (routeItem == null) {
                        return null;
                    }

                    try {
                        routingAwareLambdaHandler = getRoutingAwareLambdaHandler(routingAwareLambdaHandlerFactory, routeItem.routingAwareHandlerClass);
                        routeInfo.routingAwareHandlers.put(routeKey, routingAwareLambdaHandler);
                    } catch (Throwable t) {
                        ExceptionUtils.sneakyThrow(t);
                    }
                }
            }
        }

        return routingAwareLambdaHandler;
    }

    public static RoutingAwareLambdaHandler getRoutingAwareLambdaHandler(RouteInfo routeInfo, String routeKey, RouteKeyMatcher routeKeyMatcher) {
        return getRoutingAwareLambdaHandler(routeInfo, routeKey, routeKeyMatcher, null);
    }

    /**
     * Calls the matcher for each configured key in HashMap iteration order and returns on the
     * first match. When several keys match, that order decides which handler wins. The handler is
     * cached under the configured key, not the requested one. Returns null if nothing matches.
     */
    public static RoutingAwareLambdaHandler getRoutingAwareLambdaHandler(RouteInfo routeInfo, String routeKey, RouteKeyMatcher routeKeyMatcher, RoutingAwareLambdaHandlerFactory routingAwareLambdaHandlerFactory) {
        if (routeInfo == null) {
            return null;
        }

        for (Map.Entry<String, RouteItem> entry : routeInfo.routeItems.entrySet()) {
            String configuredRouteKey = entry.getKey();
            RouteItem routeItem = entry.getValue();

            if (routeKeyMatcher.matches(configuredRouteKey, routeKey, routeItem)) {
                RoutingAwareLambdaHandler routingAwareLambdaHandler = routeInfo.routingAwareHandlers.get(configuredRouteKey);

                if (routingAwareLambdaHandler == null) {
                    synchronized (routeInfo.routingAwareHandlers) {
                        routingAwareLambdaHandler = routeInfo.routingAwareHandlers.get(configuredRouteKey);

                        if (routingAwareLambdaHandler == null) {
                            try {
                                routingAwareLambdaHandler = getRoutingAwareLambdaHandler(routingAwareLambdaHandlerFactory, routeItem.routingAwareHandlerClass);
                                routeInfo.routingAwareHandlers.put(configuredRouteKey, routingAwareLambdaHandler);

                                // A newly created handler is returned at once. A handler already
                                // cached by another thread falls through to the return below.
                                return routingAwareLambdaHandler;
                            } catch (Throwable t) {
                                ExceptionUtils.sneakyThrow(t);
                            }
                        }
                    }
                }

                return routingAwareLambdaHandler;
            }
        }

        return null;
    }

    public static RoutingAwareLambdaHandler getRoutingAwareLambdaHandler(Class<? extends RoutingAwareLambdaHandler> routingAwareLambdaHandlerClass) throws Exception {
        return getRoutingAwareLambdaHandler(null, routingAwareLambdaHandlerClass);
    }

    /**
     * The lock order here is routingAwareHandlers first, then routingAwareHandlerInstances, and
     * every caller in this class takes them in that order. A factory that returns null causes a
     * NullPointerException from ConcurrentHashMap.put.
     */
    public static RoutingAwareLambdaHandler getRoutingAwareLambdaHandler(RoutingAwareLambdaHandlerFactory routingAwareLambdaHandlerFactory, Class<? extends RoutingAwareLambdaHandler> routingAwareLambdaHandlerClass) throws Exception {
        RoutingAwareLambdaHandler routingAwareLambdaHandler = routingAwareHandlerInstances.get(routingAwareLambdaHandlerClass);

        if (routingAwareLambdaHandler == null) {
            synchronized (routingAwareHandlerInstances) {
                routingAwareLambdaHandler = routingAwareHandlerInstances.get(routingAwareLambdaHandlerClass);

                if (routingAwareLambdaHandler == null) {
                    if (routingAwareLambdaHandlerFactory != null) {
                        routingAwareLambdaHandler = routingAwareLambdaHandlerFactory.create(routingAwareLambdaHandlerClass);
                    } else {
                        routingAwareLambdaHandler = createRoutingAwareLambdaHandler(routingAwareLambdaHandlerClass);
                    }

                    routingAwareHandlerInstances.put(routingAwareLambdaHandlerClass, routingAwareLambdaHandler);
                }
            }
        }

        return routingAwareLambdaHandler;
    }

    private static RoutingAwareLambdaHandler createRoutingAwareLambdaHandler(Class<? extends RoutingAwareLambdaHandler> routingAwareLambdaHandlerClass) throws Exception {
        // Class.newInstance needs an accessible no-arg constructor and passes on any exception the
        // constructor throws.
        return routingAwareLambdaHandlerClass.newInstance();
    }
    
    /**
     * The matcher gets the RouteItem too, so it can compare against params or typeAware as well as
     * the key text.
     */
    public interface RouteKeyMatcher {
        boolean matches(String configuredRouteKey, String routeKey, RouteItem routeItem);
    }

    /**
     * routeItems is filled only during discovery; routingAwareHandlers fills lazily on lookup.
     */
    public static class RouteInfo {

        private final RouteOrigin routeOrigin;
        private final Map<String /* routeKey */, RouteItem> routeItems = new HashMap<>();
        /**
         * Values come from the global per-class cache, so two keys mapped to one class hold the
         * same instance.
         */
        private final Map<String /* routeKey */, RoutingAwareLambdaHandler> routingAwareHandlers = new ConcurrentHashMap<>();

        private RouteInfo(RouteOrigin routeOrigin) {
            this.routeOrigin = routeOrigin;
        }

        public RouteOrigin getRouteOrigin() {
            return routeOrigin;
        }

        public Set<String> getRouteKeys() {
            // A read-only live view of the registered keys.
            return Collections.unmodifiableSet(routeItems.keySet());
        }

        public RouteItem getRouteItem(String routeKey) {
            return routeItems.get(routeKey);
        }
    }

    /**
     * Params may be null when no route params were declared.
     */
    public static class RouteItem {

        private final Class<? extends RoutingAwareLambdaHandler> routingAwareHandlerClass;
        private final boolean typeAware;
        private final Map<String, String> params;

        private RouteItem(Class<? extends RoutingAwareLambdaHandler> routingAwareHandlerClass, boolean typeAware, Map<String, String> params) {
            this.routingAwareHandlerClass = routingAwareHandlerClass;
            this.typeAware = typeAware;
            this.params = params;
        }

        public Class<? extends RoutingAwareLambdaHandler> getRoutingAwareHandlerClass() {
            return routingAwareHandlerClass;
        }

        public boolean isTypeAware() {
            return typeAware;
        }

        public Map<String, String> getParams() {
            return params;
        }
    }

}
