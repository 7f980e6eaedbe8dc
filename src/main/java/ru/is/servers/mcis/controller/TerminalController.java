/*
 * Renders the terminal page through the shared template view with module_page ui/terminal, and
 * passes the HTTP session id to the page.
 */
package ru.is.servers.mcis.controller;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping({"/terminal"})
public class TerminalController {
    private static final Logger log = LoggerFactory.getLogger(TerminalController.class);

    @GetMapping
    public String getTerminalPage(ModelMap modelMap, HttpSession session) {
        modelMap.put("module_page", "ui/terminal");
        // Spring resolves HttpSession through the request's session, creating one when none
        // exists, so a first visit also gets an id.
        modelMap.put("sessionId", session.getId());
        return "template";
    }
}
