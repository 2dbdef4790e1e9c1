/*
 * Covers the Spring plugin configured through SpringLambdaHandlerPluginConfig. The context comes
 * from a config class or an XML file and autowires base-class and interface-style handlers.
 * Validation uses a custom validator factory, and an extension can refuse requests. A global
 * context or a context factory replaces the normal creation. SpringContextManager keeps contexts
 * in static state, so clear runs after every test. GreetingConfig.created counts Greeter creations
 * to show when a context is reused.
 */
package com.melravo.trace.lambda.integrations.spring;

import com.amazonaws.services.lambda.runtime.Context;
import com.melravo.trace.lambda.core.BaseLambdaTest;
import com.melravo.trace.lambda.core.TestContext;
import com.melravo.trace.lambda.core.handler.LambdaContext;
import com.melravo.trace.lambda.core.handler.LambdaHandler;
import com.melravo.trace.lambda.core.handler.request.BaseLambdaRequestHandler;
import com.melravo.trace.lambda.core.handler.request.LambdaRequestHandler;

import java.util.concurrent.atomic.AtomicInteger;

import javax.validation.ConstraintViolationException;
import javax.validation.constraints.NotEmpty;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

public class SpringLambdaHandlerPluginTest extends BaseLambdaTest {

    public static class Greeter {

        private final String greeting;

        public Greeter(String greeting) {
            this.greeting = greeting;
        }

        String greet(String name) {
            return greeting + ", " + name + "!";
        }
    }

    @Configuration
    public static class GreetingConfig {

        /**
         * Static and never reset, so tests compare against the value read at their start instead
         * of an absolute count.
         */
        static final AtomicInteger created = new AtomicInteger();

        @Bean
        public Greeter greeter() {
            created.incrementAndGet();
            return new Greeter("Hello");
        }
    }

    /**
     * Declares the autowired field without choosing a config. Each subclass picks one through its
     * annotation, and greeter stays null unless the plugin injects it.
     */
    public abstract static class GreetingHandler extends BaseLambdaRequestHandler<String, String> {

        @Autowired
        Greeter greeter;

        @Override
        public String doHandleRequest(String name, Context context) {
            return greeter.greet(name);
        }
    }

    @SpringLambdaHandlerPluginConfig(configClass = GreetingConfig.class, validate = false)
    public static class ConfigClassHandler extends GreetingHandler {
    }

    /**
     * The expected "Hi, Ada!" shows that this XML context defines a Greeter with a different
     * greeting from GreetingConfig's "Hello".
     */
    @SpringLambdaHandlerPluginConfig(configFile = "spring/greeting-context.xml", validate = false)
    public static class ConfigFileHandler extends GreetingHandler {
    }

    /**
     * Bean Validation forbids parameter constraints on an overriding method, as doHandleRequest always is, unless the
     * provider is told to allow them.
     */
    public static class OverridingValidatorFactory extends LocalValidatorFactoryBean {

        public OverridingValidatorFactory() {
            getValidationPropertyMap().put("hibernate.validator.allow_parameter_constraint_override", "true");
        }
    }

    @SpringLambdaHandlerPluginConfig(configClass = GreetingConfig.class, validatorFactory = OverridingValidatorFactory.class)
    public static class ValidatingHandler extends BaseLambdaRequestHandler<String, String> {

        @Override
        public String doHandleRequest(@NotEmpty String name, Context context) {
            return "Hello, " + name + "!";
        }
    }

    @SpringLambdaHandlerPluginConfig(configClass = GreetingConfig.class, validate = false)
    public static class InterfaceStyleHandler implements LambdaRequestHandler<String, String> {

        @Autowired
        Greeter greeter;

        @Override
        public String doHandleRequest(String name, Context context) {
            return greeter.greet(name);
        }
    }

    /**
     * onRequest returning false for "stranger" makes the handler skip that request and return
     * null. Every other name passes through.
     */
    public static class Refusing implements SpringLambdaHandlerPluginExtension<String, String> {

        @Override
        public void onInit(SpringContextSupplier contextSupplier, LambdaHandler<String, String> handler) {
        }

        @Override
        public boolean onRequest(String request, LambdaContext lambdaContext) {
            return !"stranger".equals(request);
        }
    }

    @SpringLambdaHandlerPluginConfig(configClass = GreetingConfig.class, validate = false, extensions = Refusing.class)
    public static class ExtendedHandler extends GreetingHandler {
    }

    @After
    public void clear() {
        // Drops cached contexts as well as any global context or factory, so one test's settings
        // never reach the next.
        SpringContextManager.clearAll();
    }

    private static String run(BaseLambdaRequestHandler<String, String> handler, String name) {
        return handler.handleRequest(name, new TestContext("greeting"));
    }

    @Test
    public void configClassContextIsCreatedOnceAndAutowiresTheHandler() {
        int created = GreetingConfig.created.get();
        assertEquals("Hello, Ada!", run(new ConfigClassHandler(), "Ada"));
        assertEquals("Hello, Bob!", run(new ConfigClassHandler(), "Bob"));
        // Two handler instances but only one more Greeter, so the context built for GreetingConfig
        // is cached and shared.
        assertEquals(created + 1, GreetingConfig.created.get());
    }

    @Test
    public void annotationOnAnInterfaceStyleHandlerAutowiresIt() {
        assertEquals("Hello, Ada!", new InterfaceStyleHandler().handleRequest("Ada", new TestContext("greeting")));
    }

    @Test
    public void configFileContextAutowiresTheHandler() {
        assertEquals("Hi, Ada!", run(new ConfigFileHandler(), "Ada"));
    }

    @Test
    public void validationRejectsARequestViolatingAParameterConstraint() {
        ValidatingHandler handler = new ValidatingHandler();
        assertEquals("Hello, Ada!", run(handler, "Ada"));
        try {
            run(handler, "");
            fail("The empty name passed");
        } catch (ConstraintViolationException e) {
            // An empty string breaks the single @NotEmpty constraint, so exactly one violation is
            // reported.
            assertEquals(1, e.getConstraintViolations().size());
        }
    }

    @Test
    public void extensionRefusingTheRequestSkipsIt() {
        ExtendedHandler handler = new ExtendedHandler();
        assertNull(run(handler, "stranger"));
        assertEquals("Hello, Ada!", run(handler, "Ada"));
    }

    @Test
    public void globalContextAndFactoryAreUsedWhenSet() {
        ApplicationContext global = new AnnotationConfigApplicationContext(GreetingConfig.class);
        SpringContextManager.setGlobalContext(global);
        // Creating the handler is enough for the plugin to look up its context. With a global
        // context set, that context is returned for the config class.
        new ConfigClassHandler();
        assertSame(global, SpringContextManager.getContext(GreetingConfig.class));
        // Cleared before the factory part so the file-based handler below goes through the factory
        // and not through the global context.
        SpringContextManager.clearGlobalContext();

        AnnotationConfigApplicationContext created = new AnnotationConfigApplicationContext();
        created.registerBean(Greeter.class, () -> new Greeter("Howdy"));
        created.refresh();
        SpringContextManager.setContextFactory(new SpringContextFactory() {
            @Override
            public ApplicationContext createContext(String configFile) {
                return created;
            }
        });
        // "Howdy" instead of the XML's "Hi" shows that the factory's context replaced the one the
        // config file would have built.
        assertEquals("Howdy, Ada!", run(new ConfigFileHandler(), "Ada"));
    }
}
