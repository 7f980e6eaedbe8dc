/*
 * Keeps an in-memory list of request and response records that can be looked up by session, and
 * trims it every minute to the newest maxHistory entries. It also maintains CIS_TERMINAL so that
 * each device has an active row only for its current client id and host. A row counts as active
 * while the current time lies between FD and TD.
 */
package ru.is.servers.mcis.api.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import ru.is.servers.mcis.api.v1.dto.CisTerminal;
import ru.is.servers.mcis.api.v1.dto.McisProcessObject;

@Service
public class UserLoggingService {

    private static final Logger log = LoggerFactory.getLogger(UserLoggingService.class);

    private static final String sqlSelect = "SELECT * FROM CIS_TERMINAL where DEVICE_ID=? and sysdate between FD and TD";
    /**
     * Setting TD to one second ago (1/86400 of a day) takes the row out of the active filter
     * without deleting it.
     */
    private static final String sqlUpdateTD = "UPDATE CIS_TERMINAL set TD=sysdate-1/86400 where N=? and sysdate between FD and TD";
    private static final String sqlInsert = "INSERT INTO CIS_TERMINAL (N,FD,TD, DEVICE_ID, CLIENT_ID, CLIENT_HOST, SESSION_DATE) values (sq_cis_terminal.nextval, sysdate, kk_common.gettd, ?,?,?, sysdate)";
    private DataSource dataSource;

    @Autowired
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    private final RowMapper<CisTerminal> cisTerminalRowMapper = BeanPropertyRowMapper.newInstance(CisTerminal.class);

    @Value("${app.logging.max-history}")
    private int maxHistory;

    /**
     * Request threads add to this list while the scheduler trims it concurrently. Each read
     * iterates over a snapshot.
     */
    private final List<McisProcessObject> userLogs = new CopyOnWriteArrayList<>();

    public void log(McisProcessObject obj) {
        userLogs.add(obj);
    }

    public List<McisProcessObject> get(String sessionId) {
        return userLogs
                .stream()
                .filter(obj -> obj.getSessionId().equals(sessionId))
                .collect(Collectors.toList());
    }

    /**
     * Runs every minute, the first time after one minute. With 120 entries and maxHistory 100,
     * indexes 0..19 are cleared, which leaves the 100 entries added most recently.
     */
    @Scheduled(fixedRateString = "PT1M", initialDelayString = "PT1M")
    public void clearLastActivitiesLog() {
        if (userLogs.size() > maxHistory) {
            userLogs.subList(0, userLogs.size() - maxHistory).clear();
        }
    }

    /**
     * Example: device D has active rows (C1,H1) and (C2,H1). A call with C1,H1 closes the second
     * row and inserts nothing; a call with C3,H1 closes both rows and inserts one. Matching
     * ignores case. Any failure is logged and swallowed, so the caller's request goes on.
     */
    public void logSession(String clientId, String deviceId, String clientHost) {
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
        try {
            List<CisTerminal> terminals = jdbcTemplate.query(sqlSelect, cisTerminalRowMapper, deviceId);
            terminals.stream()
                    .filter(t -> !t.getClientId().equalsIgnoreCase(clientId) || !t.getClientHost().equalsIgnoreCase(clientHost))
                    .forEach(t -> jdbcTemplate.update(sqlUpdateTD, t.getN()));

            long cnt = terminals.stream().filter(t -> t.getClientId().equalsIgnoreCase(clientId) && t.getClientHost().equalsIgnoreCase(clientHost)).count();
            if (cnt == 0) {
                jdbcTemplate.update(sqlInsert, deviceId, clientId, clientHost);
            }
        } catch (Exception e) {
            log.error("logSession clientId: {}; deviceId: {}; clientHost: {}; err: {}", clientId, deviceId, clientHost, e.getLocalizedMessage());
        }
    }

}
