/*
 * Starts the Spring Boot application with scheduling enabled, which the periodic session, log and
 * licence jobs need in order to run.
 */
package ru.is.servers.mcis;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class McisApplication {
    public static void main(String[] args) {
        SpringApplication.run(McisApplication.class, args);
    }
}
