/*
 * Global fallback for exceptions thrown by controller handlers. It logs the request URL with the
 * exception, puts both into the model and renders the view named error.
 */
package ru.is.servers.mcis.controller;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ui.ExtendedModelMap;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

@ControllerAdvice
public class ExceptionAdvice {
    private static final Logger log = LoggerFactory.getLogger(ExceptionAdvice.class);

    @ExceptionHandler({Exception.class})
    public String handleError(HttpServletRequest req, Exception ex, ExtendedModelMap model) {
        // String concatenation logs only the exception's toString, not its stack trace.
        log.error("Request: " + req.getRequestURL() + " raised " + ex);
        model.put("exception", ex);
        model.put("url", req.getRequestURL());
        return "error";
    }
}
