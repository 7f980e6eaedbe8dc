/*
 * Serves the terminal protocol at /proc and hands every call to McisApiServiceV1. A GET passes
 * only the session id. A POST passes a key press or a scan, sent either as form parameters or as a
 * JSON object. Both POST forms end in the same service call. The controller then blocks on the
 * returned future, so the HTTP reply carries the finished session DTO.
 */
package ru.is.servers.mcis.api.v1;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.is.servers.mcis.api.v1.dto.McisSessionDTO;

/**
 * Terminal API. UserLoggingAspect logs handlePost and handlePost2 by their parameter names.
 */
@RestController
@RequestMapping("/proc")
public class ApiController {
    private final McisApiServiceV1 apiServiceV1;

    /**
     * A GET sends no key, scan or version, and its result comes back directly rather than as a
     * future.
     */
    @GetMapping
    public McisSessionDTO handleGet(@RequestParam("id") String id) {
        return apiServiceV1.processApiGetRequest(id);
    }

    @PostMapping
    public McisSessionDTO handlePost(@RequestParam("id") String id,
                                     @RequestParam(name = "keyCode", required = false) String keyCode,
                                     @RequestParam(name = "scanCode", required = false) String scanCode,
                                     @RequestParam(name = "deviceId", required = false) String deviceId,
                                     @RequestParam(name = "appVersion", required = false) String appVersion,
                                     @RequestParam(name = "ignorePermit", defaultValue = "0") long ignorePermit,
                                     HttpServletRequest request) throws InterruptedException, ExecutionException {
        // get() holds the request thread until processing ends. A failure inside it comes out
        // wrapped as ExecutionException and is thrown from the handler.
        return apiServiceV1.processApiPostRequest(id, keyCode, scanCode, appVersion, ignorePermit).get();
    }

    /**
     * Spring picks this handler over handlePost when Content-Type is JSON, because the consumes
     * condition makes it the closer match. A form POST still reaches handlePost.
     */
    @PostMapping(consumes = MediaType.APPLICATION_JSON_VALUE)
    public McisSessionDTO handlePost2(@RequestBody HashMap<String, Object> body) throws InterruptedException, ExecutionException {
        // ignorePermit may be a JSON number or a string, and toString followed by parseLong
        // accepts both: 1 or "1" gives 1L, and a missing key gives 0 like the form default. A
        // value such as 1.0 or "yes" throws NumberFormatException.
        Object ignorePermit = body.get("ignorePermit");
        return apiServiceV1.processApiPostRequest(value(body, "id"), value(body, "keyCode"), value(body, "scanCode"),
                value(body, "appVersion"), ignorePermit != null ? Long.parseLong(ignorePermit.toString()) : 0).get();
    }

    /**
     * Turns any JSON value into its string form, so a numeric keyCode 27 arrives as "27". A
     * missing key or a JSON null gives null.
     */
    private static String value(HashMap<String, Object> body, String key) {
        return body.get(key) != null ? body.get(key).toString() : null;
    }

    public ApiController(final McisApiServiceV1 apiServiceV1) {
        this.apiServiceV1 = apiServiceV1;
    }
}
