/*
 * Exercises the web UI through MockMvc under the stub profile. It covers the index shell, the
 * terminal settings with their QR codes and APK download, the session inspector with tracing, the
 * node graph and its constants, the terminal and PWA pages, and the error page. Most pages render
 * into the shared template view, with module_page naming the inner page, and the page helper
 * checks both. JSON endpoints are checked through JsonPath expressions on the reply.
 */
package ru.is.servers.mcis.controller;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.everyItem;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.ResultMatcher;

@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("stub")
class UIControllerTest {
    /**
     * The first four bytes of the PNG signature, enough to tell an image reply from text.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G'};

    @Autowired
    private MockMvc mvc;
    @Autowired
    private UIController uiController;

    /**
     * Each module page must answer 200, use the view named template and set module_page to the
     * given inner page.
     */
    private ResultActions page(String url, String modulePage) throws Exception {
        return mvc.perform(get(url)).andExpect(status().isOk()).andExpect(view().name("template"))
                .andExpect(model().attribute("module_page", modulePage));
    }

    /**
     * Compares only the start of the body, so any valid PNG passes whatever its size.
     */
    private static ResultMatcher png() {
        return result -> org.assertj.core.api.Assertions.assertThat(result.getResponse().getContentAsByteArray()).startsWith(PNG);
    }

    @Test
    void indexPageLinksTheModules() throws Exception {
        // The index page must link the graph module.
        page("/ui", "ui/index").andExpect(content().string(containsString("href=\"/graph\"")));
    }

    @Test
    void settingsAreSavedReadBackAndServedWithQrCodesAndApk() throws Exception {
        // Saving answers the stored settings, including a server_host that was not posted.
        mvc.perform(post("/ui/settings").contentType(MediaType.APPLICATION_JSON).content("{\"client_id\": \"T-1\", \"font_size\": 30, \"wide\": true}"))
                .andExpect(jsonPath("$.client_id").value("T-1"))
                .andExpect(jsonPath("$.server_host").value("http://192.168.1.20:8080/proc"));
        // Reading back returns the posted values, and scanner is true even though the post never
        // set it.
        mvc.perform(get("/ui/settingsJson"))
                .andExpect(jsonPath("$.client_id").value("T-1")).andExpect(jsonPath("$.font_size").value(30))
                .andExpect(jsonPath("$.wide").value(true)).andExpect(jsonPath("$.scanner").value(true));
        // The settings page shows the saved client_id in its form field.
        page("/ui/settings", "ui/settings").andExpect(content().string(containsString("value=\"T-1\"")));
        // Both QR endpoints must answer PNG images, and the APK download must match stubs/mcis.apk
        // byte for byte.
        mvc.perform(get("/ui/qrCode")).andExpect(content().contentType(MediaType.IMAGE_PNG)).andExpect(png());
        mvc.perform(get("/ui/apkQr")).andExpect(content().contentType(MediaType.IMAGE_PNG)).andExpect(png());
        mvc.perform(get("/ui/apk")).andExpect(content().bytes(Files.readAllBytes(Paths.get("stubs/mcis.apk"))));
        // fileNameSettings can be swapped by the test. Pointing it into a folder that does not
        // exist makes saving fail with 500. The finally puts the old path back because the
        // controller bean outlives this test in the cached context.
        String settingsFile = uiController.fileNameSettings;
        uiController.fileNameSettings = "file:target/no-such-folder/settings.json";
        try {
            mvc.perform(post("/ui/settings").contentType(MediaType.APPLICATION_JSON).content("{\"client_id\": \"T-2\"}"))
                    .andExpect(status().isInternalServerError());
        } finally {
            uiController.fileNameSettings = settingsFile;
        }
    }

    @Test
    void sessionsAreListedViewedTracedAndDeleted() throws Exception {
        // Creates session v1 through the terminal API with appVersion 1.4, so that the session
        // list and its log have content.
        mvc.perform(post("/proc").param("id", "v1").param("keyCode", "2").param("appVersion", "1.4"));
        page("/ui/sessions", "ui/sessions/index");
        mvc.perform(get("/ui/sessions/getSessions")).andExpect(jsonPath("$[*].appVersion", hasItem("1.4")));
        // The view page embeds the session's logged request text.
        page("/ui/sessions/view?id=v1", "ui/sessions/view").andExpect(content().string(containsString("keyCode='2'")));
        // Session data lists the log in order: index 0 is the request with keyCode 2, and index 1
        // is the response with the node 3 message.
        mvc.perform(get("/ui/sessions/getSessionData").param("id", "v1"))
                .andExpect(jsonPath("$[0].keyCode").value("2")).andExpect(jsonPath("$[1].msg").value("Инвентаризация"));
        // trace toggles. The first call turns tracing on, a request is made while traced, and the
        // second call turns it off. Both messages name the session.
        mvc.perform(get("/ui/sessions/trace").param("id", "v1")).andExpect(jsonPath("$.error", startsWith("Включена трассировка v1")));
        mvc.perform(post("/proc").param("id", "v1").param("keyCode", "1")).andExpect(jsonPath("$.node").value(6));
        mvc.perform(get("/ui/sessions/trace").param("id", "v1")).andExpect(jsonPath("$.error", startsWith("Отключена трассировка v1")));
        // Deleting answers the session's last state, node 6. After that, v1 is gone from the list
        // and trace reports it not found.
        mvc.perform(get("/ui/sessions/del").param("id", "v1")).andExpect(jsonPath("$.node").value(6));
        mvc.perform(get("/ui/sessions/getSessions")).andExpect(jsonPath("$[?(@.id == 'v1')]", empty()));
        mvc.perform(get("/ui/sessions/trace").param("id", "v1")).andExpect(jsonPath("$.error").value("Сессия не найдена v1"));
    }

    @Test
    void graphShowsNodesEdgesAndConstants() throws Exception {
        page("/graph", "ui/graph");
        // startWith 3 with deep 1 keeps only node 3's outgoing edges, two of them, and colours the
        // start node red.
        mvc.perform(get("/graph/getData").param("startWith", "3").param("deep", "1"))
                .andExpect(jsonPath("$.edges[*].from", everyItem(org.hamcrest.Matchers.is(3))))
                .andExpect(jsonPath("$.edges.length()").value(2))
                .andExpect(jsonPath("$.nodes[?(@.id == 3)].color.background", contains("red")));
        // Without parameters the whole graph comes back: 7 nodes, and node 7's edge to itself is
        // labelled " :1".
        mvc.perform(get("/graph/getData"))
                .andExpect(jsonPath("$.edges[?(@.from == 7 && @.to == 7)].label", contains(" :1")))
                .andExpect(jsonPath("$.nodes.length()").value(7));
        // For a procedure name, getConst lists the constants it uses and the access it needs as
        // prefixed lines. scan_item has a constant but no access line.
        mvc.perform(post("/graph/getConst").contentType(MediaType.APPLICATION_JSON).content("{\"procName\": \"mcis_inv.scan_cell\"}"))
                .andExpect(jsonPath("$", contains("Конст: mcis_inv.max_cells", "Доступ: MCIS_INV")));
        mvc.perform(post("/graph/getConst").contentType(MediaType.APPLICATION_JSON).content("{\"procName\": \"mcis_inv.scan_item\"}"))
                .andExpect(jsonPath("$", contains("Конст: mcis_inv.item_mode")));
    }

    @Test
    void terminalPageUsesTheHttpSessionId() throws Exception {
        // The terminal page takes the HTTP session id as its terminal id, so that id appears both
        // in the model and in the page script as {id: "..."}.
        MockHttpSession session = new MockHttpSession();
        mvc.perform(get("/terminal").session(session)).andExpect(model().attribute("module_page", "ui/terminal"))
                .andExpect(model().attribute("sessionId", session.getId()))
                .andExpect(content().string(containsString("{id: \"" + session.getId() + "\"}")));
    }

    @Test
    void pwaPageSendsItsDevice() throws Exception {
        // The PWA page uses its own pwa/pwa view, places deviceId into its script, and shows n/a
        // in the model when no appVersion is sent.
        mvc.perform(get("/pwa").param("id", "w1").param("deviceId", "dev-w"))
                .andExpect(view().name("pwa/pwa")).andExpect(model().attribute("appVersion", "n/a"))
                .andExpect(content().string(containsString("deviceId: \"dev-w\"")));
    }

    @Test
    void failingRequestRendersTheErrorPage() throws Exception {
        // A body without procName makes getConst fail with NullPointerException. The error view
        // renders that failure with the url and the exception name.
        mvc.perform(post("/graph/getConst").contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andExpect(view().name("error")).andExpect(model().attributeExists("url"))
                .andExpect(content().string(containsString("NullPointerException")));
    }
}
