/*
 * Renders the pwa/pwa view for GET /pwa, copying the launch parameters into the model.
 */
package ru.is.servers.mcis.controller;

import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping({"/pwa"})
public class PwaController {
    // id and deviceId are required, so a request lacking either fails parameter binding.
    // appVersion defaults to "n/a" and internalBarcode to false, e.g. ?id=7&deviceId=d1 gives
    // internalBarcode false.
    @GetMapping
    public String index(@RequestParam("id") String id, @RequestParam("deviceId") String deviceId, @RequestParam(name = "appVersion", required = false, defaultValue = "n/a") String appVersion, @RequestParam(name = "internalBarcode", required = false, defaultValue = "false") boolean internalBarcode, ModelMap map) {
        map.put("id", id);
        map.put("deviceId", deviceId);
        map.put("appVersion", appVersion);
        map.put("internalBarcode", internalBarcode);
        return "pwa/pwa";
    }
}
