package com.melravo.trace.instrument.integrations.spring.web.sampleapp;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The main entry point for the Spring Boot Todo Application.
 * This class is annotated with {@link SpringBootApplication}, which enables auto-configuration,
 * component scanning, and Spring Boot's opinionated configuration.
 */
@SpringBootApplication
public class TodoApplication {

    /**
     * The main method which serves as the entry point for the application.
     * It bootstraps the Spring application context and starts the embedded server.
     *
     * @param args Command-line arguments passed to the application.
     */
    public static void main(String[] args) {
        SpringApplication.run(TodoApplication.class, args);
    }
}
