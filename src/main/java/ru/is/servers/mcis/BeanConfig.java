/*
 * Supplies the application's Jackson ObjectMapper bean, set up for lenient reading and indented,
 * text-dated output.
 */
package ru.is.servers.mcis;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class BeanConfig {
    @Bean
    public ObjectMapper objectMapper() {
        // Registers every Jackson module found on the classpath; the three explicit registrations
        // below add the parameter-names, Optional and java.time modules by name.
        ObjectMapper om = new ObjectMapper().findAndRegisterModules();
        om.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        // A single JSON value where a list is expected is read as a one-element list; the enable
        // call after this sets the same flag.
        om.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
        om.enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
        // Dates and times are written as ISO text instead of numeric timestamps.
        om.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        om.enable(SerializationFeature.INDENT_OUTPUT);
        om.registerModule(new ParameterNamesModule());
        om.registerModule(new Jdk8Module());
        om.registerModule(new JavaTimeModule());
        return om;
    }
}
