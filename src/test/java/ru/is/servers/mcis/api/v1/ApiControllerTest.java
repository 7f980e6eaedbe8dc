/*
 * Drives the terminal API end to end through MockMvc under the stub profile and checks what lies
 * behind each reply: the service's sessions, the logging service's entries and the terminal rows
 * in the database. The session limit is lowered to 3, so four terminals are enough to reach the
 * refusal. Every reply is expected to be 200, and failures are read from the error field of the
 * body.
 */
package ru.is.servers.mcis.api.v1;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import ru.is.servers.mcis.api.v1.dto.SessionInfoDTO;

@SpringBootTest(properties = {"app.session.max-sessions=3", "app.logging.max-history=4"})
@AutoConfigureMockMvc
@ActiveProfiles("stub")
class ApiControllerTest {
    @Autowired
    private MockMvc mvc;
    @Autowired
    private McisApiServiceV1 apiService;
    @Autowired
    private UserLoggingService loggingService;
    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private ScheduledTaskHolder scheduledTasks;

    // Sessions outlive a test in the cached Spring context, so each test first removes every
    // session the service lists. The limit test depends on starting from zero.
    @BeforeEach
    void noSessions() {
        apiService.getSessionsInfo().forEach(session -> apiService.removeSession(session.getId()));
    }

    // Posts form parameters for terminal id. params are read two at a time as name and value, so
    // an odd count indexes past the end of the array.
    private ResultActions send(String id, String... params) throws Exception {
        MockHttpServletRequestBuilder request = post("/proc").param("id", id);
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return mvc.perform(request).andExpect(status().isOk());
    }

    @Test
    void terminalWalksTheMenuUntilExit() throws Exception {
        // t1 opens at main menu node 1 with keys 1 and 2.
        mvc.perform(get("/proc").param("id", "t1"))
                .andExpect(jsonPath("$.node").value(1))
                .andExpect(jsonPath("$.msg").value("Главное меню\r\nВход по бейджу"))
                .andExpect(jsonPath("$.menu[*].key", contains("1", "2")));
        // Key 2 leads to node 3, key 1 then leads to node 6, and scanning A-17 leads to node 7,
        // whose only key is 027.
        send("t1", "keyCode", "2").andExpect(jsonPath("$.node").value(3)).andExpect(jsonPath("$.msg").value("Инвентаризация"));
        send("t1", "keyCode", "1").andExpect(jsonPath("$.node").value(6));
        send("t1", "scanCode", "A-17").andExpect(jsonPath("$.node").value(7)).andExpect(jsonPath("$.menu[*].key", contains("027")));
        // 027 returns to node 6. It is sent as JSON so that handlePost2 and its value conversion
        // are covered too.
        mvc.perform(post("/proc").contentType(MediaType.APPLICATION_JSON).content("{\"id\": \"t1\", \"keyCode\": \"027\"}"))
                .andExpect(jsonPath("$.node").value(6));
        // EXIT ends the session: the reply carries the stop message in error, and the service no
        // longer holds t1.
        send("t1", "keyCode", "EXIT").andExpect(jsonPath("$.error").value("Сессия остановлена"));
        assertThat(apiService.getSession("t1")).isNull();
    }

    @Test
    void keyWithoutPathGetsTheDatabaseErrorAndStays() throws Exception {
        // A key with no path from node 1 leaves the session at node 1 with an error that names the
        // key. The next valid key moves on to node 3 with no error, so an error does not stick to
        // the session.
        send("e1", "keyCode", "9").andExpect(jsonPath("$.node").value(1)).andExpect(jsonPath("$.error", containsString("9")));
        send("e1", "keyCode", "2").andExpect(jsonPath("$.node").value(3)).andExpect(jsonPath("$.error").doesNotExist());
    }

    @Test
    void newSessionPastTheLimitIsRefused() throws Exception {
        // m1 to m3 fill the limit of 3. m4 is refused with the limit message and never created,
        // while m1 keeps working.
        for (String id : new String[]{"m1", "m2", "m3"}) {
            send(id);
        }
        send("m4").andExpect(jsonPath("$.error").value("Превышен лимит сессий на сервисе"));
        assertThat(apiService.getSessionsInfo()).extracting(SessionInfoDTO::getId).containsOnly("m1", "m2", "m3");
        send("m1", "keyCode", "2").andExpect(jsonPath("$.node").value(3));
    }

    @Test
    void itemBehindPermitShowsOnlyToItsUserOrWhenIgnored() throws Exception {
        // Key 3 of the main menu appears with ignorePermit=1. Scanning user 1002 leads p2 to node
        // 5 with only 027. Scanning 1001 shows p3 key 3, and after 027 p3 sees 1, 2 and 3 and the
        // session holds that user's name.
        send("p1", "ignorePermit", "1").andExpect(jsonPath("$.menu[*].key", contains("1", "2", "3")));
        send("p2", "scanCode", "1002").andExpect(jsonPath("$.node").value(5)).andExpect(jsonPath("$.menu[*].key", contains("027")));
        send("p3", "scanCode", "1001").andExpect(jsonPath("$.menu[*].key", contains("3", "027")));
        send("p3", "keyCode", "027").andExpect(jsonPath("$.menu[*].key", contains("1", "2", "3")));
        assertThat(apiService.getSession("p3").getUserName()).isEqualTo("Иванов И.И.");
    }

    @Test
    void requestsAndResponsesAreLoggedTrimmedAndTheTerminalRecorded() throws Exception {
        // Two requests make four log entries, a request and a response each. The only open
        // terminal row for dev-l names client l1.
        send("l1", "deviceId", "dev-l");
        send("l1", "deviceId", "dev-l", "keyCode", "2");
        assertThat(loggingService.get("l1")).hasSize(4).extracting(Object::toString)
                .anySatisfy(entry -> assertThat(entry).startsWith("==>{keyCode='2'"))
                .anySatisfy(entry -> assertThat(entry).startsWith("<=={error='null', msg='Инвентаризация'"));
        String openRows = "SELECT CLIENT_ID FROM CIS_TERMINAL WHERE DEVICE_ID = ? AND sysdate BETWEEN FD AND TD";
        assertThat(jdbcTemplate.queryForList(openRows, String.class, "dev-l")).containsExactly("l1");

        // A new session from the same device leaves exactly one open row, now for l2, so the row
        // for l1 had to be closed.
        send("l2", "deviceId", "dev-l");
        assertThat(jdbcTemplate.queryForList(openRows, String.class, "dev-l")).containsExactly("l2");

        // After clearing, each session keeps two entries, and for l1 these are its last request
        // followed by its response.
        loggingService.clearLastActivitiesLog();
        assertThat(loggingService.get("l2")).hasSize(2);
        assertThat(loggingService.get("l1")).hasSize(2).first().hasToString("==>{keyCode='2', scanCode='null'}");

        // With CIS_TERMINAL renamed away, a request from a new session must still be answered
        // normally. The finally restores the name so that later tests find the table.
        jdbcTemplate.execute("ALTER TABLE CIS_TERMINAL RENAME TO CIS_TERMINAL_OFF");
        try {
            send("l3", "keyCode", "2").andExpect(jsonPath("$.node").value(3));
        } finally {
            jdbcTemplate.execute("ALTER TABLE CIS_TERMINAL_OFF RENAME TO CIS_TERMINAL");
        }
    }

    @Test
    void idleSessionsAreRemovedOnSchedule() throws Exception {
        send("i1");
        send("i2");
        // Backdating i1 by 1800000 ms, which is 30 minutes, makes removeUnusedSessions drop it,
        // while i2, just used, stays.
        apiService.getSession("i1").setTimestamp(System.currentTimeMillis() - 1800000);
        apiService.removeUnusedSessions();
        assertThat(apiService.getSessionsInfo()).extracting(SessionInfoDTO::getId).containsOnly("i2");
        // All three jobs must be registered as scheduled tasks. A runnable's toString ends with
        // the class and method name, and that ending is what is matched.
        assertThat(scheduledTasks.getScheduledTasks()).extracting(task -> task.getTask().getRunnable().toString())
                .anyMatch(task -> task.endsWith("McisApiServiceV1.removeUnusedSessions"))
                .anyMatch(task -> task.endsWith("UserLoggingService.clearLastActivitiesLog"))
                .anyMatch(task -> task.endsWith("LicService.scheduledParseLic"));
    }

    @Test
    void randomStringComesFromTheDatabase() {
        // The result must be exactly 8 ASCII letters or digits.
        assertThat(apiService.getRandomStrFromDB(8)).matches("[A-Za-z0-9]{8}");
    }
}
