/*
 * Exposes static tag and property calls that all forward to one replaceable service instance.
 * Until a service is set, a no-op service ignores every write and answers null to every read, so
 * hasProperty is false and the if-absent calls return null.
 */
package com.melravo.trace.api.invocation.annotations;

public final class InvocationAPI {

    private InvocationAPI() { }



  private static class NoOpInvocationAPIService implements InvocationAPIService {

        @Override
        public void setTag(String name, Boolean value) {
        }

        @Override
        public void setTag(String name, Number value) {
        }

        @Override
        public void setTag(String name, String value) {
        }

        @Override
        public <T> T getTag(String name) {
            return null;
        }

        @Override
        public void setTag(String name, Object value) {
        }

        @Override
        public <T> T setTagIfAbsent(String name, T value) {
            return null;
        }

        @Override
        public <T> T getProperty(String name) {
            return null;
        }

        @Override
        public void putProperty(String name, Object value) {
        }

        @Override
        public <T> T putPropertyIfAbsent(String name, T value) {
            return null;
        }

        @Override
        public <T> T removeProperty(String name) {
            return null;
        }
    }


    /**
     * Starts as the no-op service. setInvocationAPIService replaces it for every later static
     * call, and setting null makes those calls throw NullPointerException.
     */
    private static InvocationAPIService invocationAPIService = new NoOpInvocationAPIService();

    public static InvocationAPIService getInvocationAPIService() {
        return invocationAPIService;
    }

    public static void setInvocationAPIService(InvocationAPIService invocationAPIService) {
        InvocationAPI.invocationAPIService = invocationAPIService;
    }



    public static void setTag(String name, Boolean value){
        invocationAPIService.setTag(name, value);
    }


    public static void setTag(String name, Number value){
        invocationAPIService.setTag(name, value);
    }


    public static void setTag(String name, String value){
        invocationAPIService.setTag(name, value);
    }


    public static <T> T getTag(String name){
        return invocationAPIService.getTag(name);
    }


    /**
     * Handles values that don't match the Boolean, Number or String overloads. Java picks the
     * overload from the static type at compile time, so a String held in an Object variable comes
     * here.
     */
    public static void setTag(String name, Object value){
        invocationAPIService.setTag(name, value);
    }


    /**
     * Returns whatever the service returns; the no-op service returns null for any given value.
     */
    public static <T> T setTagIfAbsent(String name, T value){
        return invocationAPIService.setTagIfAbsent(name, value);
    }


    public static boolean hasProperty(String name){
        // Goes through this class's getProperty, not the service's own hasProperty, so a service
        // that overrides hasProperty is not consulted here; a property stored as null counts as
        // absent.
        return getProperty(name) != null;
    }


    public static <T> T getProperty(String name){
        return invocationAPIService.getProperty(name);
    }


    public static void putProperty(String name, Object value){
        invocationAPIService.putProperty(name, value);
    }


    public static <T> T putPropertyIfAbsent(String name, T value){
        return invocationAPIService.putPropertyIfAbsent(name, value);
    }


    public static <T> T removeProperty(String name){
        return invocationAPIService.removeProperty(name);
    }
}
