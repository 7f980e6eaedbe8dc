/*
 * Keeps one McisSessionDTO per device id in a concurrent map and moves it forward one database
 * step per request. A POST looks up or creates the session, then calls proc through the self proxy
 * so trace setup, the KK_ST_BARCODE.Proc3 call, the menu query, the user-name query and trace
 * shutdown run inside the transaction @Transactional opens. The DTO that proc returns replaces the
 * stored entry. New sessions start at node 1 with the copy number read once at startup, and are
 * refused once the map holds maxSessions entries. A scheduled sweep drops sessions idle for
 * sessionTimeout ms, and admin methods list, remove and toggle tracing on stored sessions.
 */
package ru.is.servers.mcis.api.v1;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.SqlOutParameter;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.is.servers.mcis.api.v1.dto.McisSessionDTO;
import ru.is.servers.mcis.api.v1.dto.MenuItem;
import ru.is.servers.mcis.api.v1.dto.SessionInfoDTO;

/**
 * Service to store current state for every API session.
 * Each device has its own session, identified by device id.
 * Created on the first request from a device.
 * Holds current state of database session and current states of
 * McisRequest.
 */
@Service
public class McisApiServiceV1 {

    /**
     * Logger
     */
    private static final Logger log = LoggerFactory.getLogger(McisApiServiceV1.class);

    /**
     * CIS_COPY from database
     */
    private int cisCopyN;

    /**
     * Session timeout in milli‐seconds.
     * If time between now and session timestamp is >= sessionTimeout,
     * session would be removed from service
     */

    @Value("${app.session.timeout}")
    private int sessionTimeout;

    /**
     * Max sessions amount
     * if sessions.size() >= maxSessions, new sessions are refused with an error
     */
    @Value("${app.session.max-sessions}")
    private int maxSessions;

    /**
     * Key to manually exit from a session
     */
    @Value("${app.session.exit}")
    private String sessionExitKey;

    /**
     * Datasource bean
     */
    @Autowired
    private DataSource dataSource;

    /**
     * This bean through its proxy: proc is called on it, so that it runs in its transaction, on
     * one connection from the trace statements to the end
     */
    @Lazy
    @Autowired
    private McisApiServiceV1 self;

    /**
     * Stores current database session state with its device id as key
     */
    public final Map<String, McisSessionDTO> sessions = new ConcurrentHashMap<>();

    /**
     * Calls after startup - obtains cisCopyN from database on startup
     */
    @PostConstruct
    public void init() {
        // GetConstN is called with the constant name, sysdate and 0; the number it returns seeds
        // every new session and limits menu nodes to copy 0 or this copy.
        String sql = "select kk_const.GetConstN('mcis_nodes.cis_copy_n',sysdate,0) as N from dual";
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
        // queryForObject needs exactly one row; an exception here fails bean initialization, so
        // the service never starts without a copy number.
        cisCopyN = jdbcTemplate.queryForObject(sql, int.class);
        log.debug("CIS_COPY: {}", cisCopyN);
    }

    /**
     * Returns current session state.
     * Inits a new session if none exists.
     */
    public McisSessionDTO processApiGetRequest(String deviceId) {
        // Unlike a POST, this lookup runs outside the synchronized block and a new session gets an
        // empty app version.
        if (sessions.containsKey(deviceId)) {
            return sessions.get(deviceId);
        }
        return initNewMcisSession(deviceId, "");
    }

    /**
     * Gets current session state if exists or null
     */
    public McisSessionDTO getSession(String deviceId) {
        if (sessions.containsKey(deviceId)) {
            return sessions.get(deviceId);
        }
        // Unlike processApiGetRequest, an unknown device never gets a session created here.
        return null;
    }

    /**
     * Processes a key press or scan for the device session
     * and returns the next session state.
     */
    public Future<McisSessionDTO> processApiPostRequest(String deviceId, String keyCode,
                                                        String scanCode, String appVersion, long ignorePermit) {
        McisSessionDTO sessionDTO;
        // Lookup-or-create holds the same monitor as removeUnusedSessions, so the timeout sweep
        // cannot run while a session is fetched or created here.
        synchronized (this) {
            if (sessions.containsKey(deviceId)) {
                sessionDTO = sessions.get(deviceId);
                // The flag and version are set on the stored object itself; proc later builds a
                // new DTO from it.
                sessionDTO.setNowProcessing(true);
                sessionDTO.setAppVersion(appVersion);
            } else {
                sessionDTO = initNewMcisSession(deviceId, appVersion);
                // A creation error (session limit or failed first proc) is returned at once and
                // this request's key or scan is not applied; after a successful creation the same
                // request's key is processed below.
                if (sessionDTO.getError() != null) {
                    return new AsyncResult<>(sessionDTO);
                }
            }
        }
        // exit key pressed
        if (keyCode != null && keyCode.equalsIgnoreCase(sessionExitKey)) {
            McisSessionDTO newSession = new McisSessionDTO();
            newSession.setError("Сессия остановлена");
            newSession.setMsg("Можно выйти из приложения");
            sessions.remove(deviceId);
            return new AsyncResult<>(newSession);
        }

        McisSessionDTO newSession;

        try {
            // Calling through the self proxy rather than this is what makes Spring apply
            // @Transactional to proc.
            newSession = self.proc(keyCode, scanCode, ignorePermit, sessionDTO);
        } catch (DataAccessException e) {
            // On a database error a DTO built from the previous session gets the cause's message
            // as error, so the device stays on the node it was on.
            log.error("ERR:{}", e.getCause().getMessage());
            newSession = new McisSessionDTO(sessionDTO);
            newSession.setError(e.getCause().getMessage());
        }

        // Success or failure, the result replaces the stored session and becomes the input for the
        // device's next request.
        sessions.put(deviceId, newSession);

        return new AsyncResult<>(newSession);
    }

    private McisSessionDTO initNewMcisSession(String deviceId, String appVersion) {
        // Example: with maxSessions 100 and 100 stored sessions, the next new device gets this
        // error DTO; it is not stored, so the check repeats on that device's next request.
        if (sessions.size() >= maxSessions) {
            McisSessionDTO session = new McisSessionDTO();
            session.setError("Превышен лимит сессий на сервисе");
            return session;
        }
        log.debug("start new session for device.id={}", deviceId);
        McisSessionDTO sessionDTO = new McisSessionDTO();
        sessionDTO.setCis_copy_n(cisCopyN);
        // Node 1 is passed to Proc3 as the current node of a fresh session.
        sessionDTO.setNode(1);
        sessionDTO.setAppVersion(appVersion);
        try {
            // Null key and barcode with ignorePermit 0 ask Proc3 for the start state and build a
            // menu with permits enforced.
            sessionDTO = self.proc(null, null, 0, sessionDTO);
        } catch (Exception e) {
            log.error("proc 3 error", e);
            // Any exception is caught; the assignment above did not happen, so the node-1 DTO is
            // stored with the error and the next POST retries proc from node 1.
            sessionDTO.setError(NestedExceptionUtils.getMostSpecificCause(e).getMessage());
        }
        sessions.put(deviceId, sessionDTO);
        return sessionDTO;
    }

    /**
     * Runs one step of the device flow: calls Proc3 with the session's node, key and barcode,
     * builds a new DTO from its outputs, then loads the menu for the new node and the user name.
     * Every setter below acts on the new DTO, not on the session passed in, and callers store the
     * returned object. It must be invoked through the proxy for the transaction to apply.
     */
    @Transactional
    public McisSessionDTO proc(String keyCode, String barCode,
                               long ignorePermit,
                               McisSessionDTO session) throws DataAccessException {

        log.debug("begin proc {} / {}", keyCode, barCode);
        log.debug("call proc3");
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);

        // A non-empty trace ID turns on sql_trace for this database session with the ID as trace
        // file identifier; the end of proc turns it off again.
        if (session.getTraceID() != null && !session.getTraceID().isEmpty()) {
            String setTraceIdSql = "begin\n" +
                    "EXECUTE IMMEDIATE 'alter session set tracefile_identifier=''" + session.getTraceID() + "''';\n" +
                    "EXECUTE IMMEDIATE 'ALTER SESSION  set sql_trace=TRUE';\n" +
                    "END;";
            jdbcTemplate.execute(setTraceIdSql);
        }
        // The SqlParameter list names the out values so they can be read from the result map under
        // PRET, PNextNode, PMsg and the other names.
        String sql = "begin :PRET := KK_ST_BARCODE.Proc3( :PCurNode,:PNextNode,:PKeyCode ,:PStr ,:PMsg, :PProcN ,:PBarProc,:PRObjN,:PSubmitOnBar); end;";
        List<SqlParameter> sqlParams = new LinkedList<>();
        sqlParams.add(new SqlOutParameter("PRET", Types.NUMERIC));
        sqlParams.add(new SqlParameter("PCurNode", Types.NUMERIC));
        sqlParams.add(new SqlOutParameter("PNextNode", Types.INTEGER));
        sqlParams.add(new SqlParameter("PKeyCode", Types.VARCHAR));
        sqlParams.add(new SqlParameter("PStr", Types.VARCHAR));
        sqlParams.add(new SqlOutParameter("PMsg", Types.VARCHAR));
        sqlParams.add(new SqlOutParameter("PProcN", Types.INTEGER));
        sqlParams.add(new SqlOutParameter("PBarProc", Types.VARCHAR));
        sqlParams.add(new SqlOutParameter("PRObjN", Types.INTEGER));
        sqlParams.add(new SqlOutParameter("PSubmitOnBar", Types.INTEGER));
        // Binding is by position: 1 return value, 2 current node, 3 next node (also seeded with
        // the current node), 4 key, 5 barcode, 6 PMsg, 7 PProcN in/out, 8 PBarProc, 9 PRObjN
        // in/out, 10 PSubmitOnBar.
        Map<String, Object> ret = jdbcTemplate.call((Connection conn) -> {
            CallableStatement statement = conn.prepareCall(sql);
            statement.registerOutParameter(1, Types.NUMERIC);
            statement.setInt(2, session.getNode());
            statement.registerOutParameter(3, Types.INTEGER);
            statement.setInt(3, session.getNode());
            statement.setString(4, keyCode);
            statement.setString(5, barCode);
            statement.registerOutParameter(6, Types.VARCHAR);
            statement.registerOutParameter(7, Types.INTEGER);
            statement.setInt(7, session.getP_proc_n());
            statement.registerOutParameter(8, Types.VARCHAR);
            statement.registerOutParameter(9, Types.INTEGER);
            statement.setInt(9, session.getR_obj_n());
            statement.registerOutParameter(10, Types.INTEGER);

            return statement;
        }, sqlParams);
        // The four values below go through toString and parseInt, so Proc3 has to return each as a
        // non-null integer; PBarProc and PRET are read into the map but not stored.
        McisSessionDTO newSession = new McisSessionDTO(session);
        log.debug("RET: {}", ret);
        newSession.setNode(Integer.parseInt(ret.get("PNextNode").toString()));
        newSession.setP_proc_n(Integer.parseInt(ret.get("PProcN").toString()));
        newSession.setR_obj_n(Integer.parseInt(ret.get("PRObjN").toString()));
        newSession.setPSubmitOnbarcode(Integer.parseInt(ret.get("PSubmitOnBar").toString()));
        // clear error after successful action
        newSession.setError(null);
        // This timestamp is what removeUnusedSessions measures idle time from.
        newSession.setTimestamp(System.currentTimeMillis());

        // get Menu and Msg
        newSession.setMsg(ret.get("PMsg") != null ? ret.get("PMsg").toString() : null);
        String sql2 = "SELECT\n" +
                "  x.ANODE,\n" +
                "  x.BNODE ,\n" +
                "  lpad(nvl(x.KEY_CODE, '...'), 3, ' ') AS KEY_CODE ,\n" +
                "  p.msg ,\n" +
                "  x.N,\n" +
                "  x.ANODE,\n" +
                "  x.BNODE,\n" +
                "  x.KEY_CODE,\n" +
                "  x.ORD,\n" +
                "  x.FD,\n" +
                "  x.TD,\n" +
                "  x.MSG,\n" +
                "  x.IF_PROC_RET,\n" +
                "  x.IN_KEY,\n" +
                "  x.RESET_PROC_N,\n" +
                "  x.CIS_COPY_N ,\n" +
                "  p.MSG,\n" +
                "  p.PROC_NAME,\n" +
                "  p.ON_BARCODE_PROC ,\n" +
                "  nvl(a.SUBMIT_ON_BAR, 1) AS SUBMIT_ON_BAR ,\n" +
                "  a.PERMIT ,\n" +
                "  decode(x.KEY_CODE, '027', '(Назад)', NULL) AS dsc2,\n" +
                "  nvl(a.permit, p.permit) AS permit,\n" +
                "  CASE WHEN \n" +
                "  \t(nvl(a.permit, p.permit) IS NULL\n" +
                "  \tOR (nvl(a.permit, p.permit) IS NOT NULL\n" +
                "  \t\tAND kk_permit.ExistsPermitAccess(KK_ST_BARCODE.SessionVarGet(:PRObjN, 'emp_n'), nvl(a.permit, p.permit), sysdate) = 3) )\n" +
                "  \n" +
                "      THEN 3  ELSE 0 END AS ACC\n" +
                "FROM\n" +
                "  MCIS_NODES p\n" +
                "JOIN MCIS_NODES_PATH x ON\n" +
                "  (x.ANODE = :PANODE\n" +
                "  \tAND x.BNODE = p.n\n" +
                "  \tAND sysdate BETWEEN x.fd AND x.td\n" +
                "  \tAND x.cis_copy_n IN (0,:PCopyN) )\n" +
                "LEFT OUTER JOIN mcis_nodes_access a ON\n" +
                "  (a.MCIS_NODES_N = p.n\n" +
                "  \tAND sysdate BETWEEN a.fd AND a.td)\n" +
                "WHERE\n" +
                "  1 = 1\n" +
                "  AND sysdate BETWEEN p.fd AND p.td\n" +
                "  AND p.cis_copy_n IN (0,:PCopyN)\n" +
                "  AND bitand(in_key, 2) = 2\n" +
                "  AND (\n" +
                "  \n" +
                "      :PIgnorePermit = 1\n" +
                "      OR nvl(a.permit, p.permit) IS NULL\n" +
                "  \tOR (nvl(a.permit, p.permit) IS NOT NULL\n" +
                "  \t\tAND kk_permit.ExistsPermitAccess(KK_ST_BARCODE.SessionVarGet(:PRObjN, 'emp_n'), nvl(a.permit, p.permit), sysdate) = 3) )\n" +
                "ORDER BY\n" +
                "  x.ord";
        // Values are bound in the order the placeholders appear in the text: PRObjN in the ACC
        // column, PANODE, PCopyN twice, PIgnorePermit, then PRObjN again in the WHERE clause.
        List<MenuItem> menu = jdbcTemplate.query(sql2, new Object[]{newSession.getR_obj_n(),
                newSession.getNode(),
                newSession.getCis_copy_n(),
                newSession.getCis_copy_n(), ignorePermit, newSession.getR_obj_n()}, (resultSet, i) -> {

            // KEY_CODE and MSG each occur twice in the select list; lookup by label takes the
            // first, so the padded key and the node's p.msg are used.
            MenuItem mi = new MenuItem();
            // A key code of '5' arrives as '  5'; a null key code arrives as '...'.
            mi.setKey(resultSet.getString("KEY_CODE"));
            mi.setCaption(resultSet.getString("MSG"));
            // Ord is the 0-based row position after ORDER BY x.ord, not the stored ORD value.
            mi.setOrd(i);
            mi.setBNode(resultSet.getInt("BNODE"));
            // the second PERMIT column: the access table's permit, else the node's
            mi.setPermit(resultSet.getString(23));
            // ACC is 3 when the node needs no permit or the session's employee holds it, else 0;
            // rows with 0 appear only when ignorePermit is 1.
            mi.setAccess(resultSet.getInt("ACC"));
            return mi;
        });

        // items without a key code are appended to the message instead of the menu
        menu.stream().filter(menuItem -> menuItem.getKey().equals("...")).forEach(menuItem -> {
            // Example: message 'Scan pallet' and a keyless row 'Hint' give 'Scan pallet\r\nHint'.
            newSession.setMsg(newSession.getMsg() + "\r\n" + menuItem.getCaption());
        });
        // The menu keeps only rows with a real key, in query order.
        newSession.setMenu(menu.stream().filter(menuItem -> !menuItem.getKey().equals("...")).collect(Collectors.toList()));

        // get user defined name
        log.debug("R_OBJ_N " + newSession.getR_obj_n());
        // Matches the employee number SessionVarGet returns for this PRObjN against prm_users rows
        // valid at sysdate.
        String sql3 = "select  NAME  from prm_users e where e.n = KK_ST_BARCODE.SessionVarGet(?,'emp_n') and sysdate between fd and td";
        try {
            String userName = jdbcTemplate.queryForObject(sql3, new Object[]{newSession.getR_obj_n()}, String.class);
            newSession.setUserName(userName);

        } catch (DataAccessException e) {
            // No row or several rows raise DataAccessException; userName is then left as the new
            // DTO already holds it.
            log.trace("user not defined");
        }

        String disableTraceSql = "begin\n" +
                "EXECUTE IMMEDIATE 'ALTER SESSION  set sql_trace=FALSE';\n" +
                "END;";
        // Runs on every pass that reaches this point, whether or not tracing was enabled, so a
        // trace cleared by toggleSessionTrace stops after the next request.
        jdbcTemplate.execute(disableTraceSql);
        return newSession;
    }

    /**
     * Each minute removes sessions if current timestamp - session timestamp >= session timeout
     */
    @Scheduled(fixedRateString = "PT1M", initialDelayString = "PT5M")
    public void removeUnusedSessions() {
        // Example: with sessionTimeout 300000, a session last updated 300000 ms ago is removed and
        // one updated 299999 ms ago stays.
        synchronized (this) {
            long currentTimestamp = System.currentTimeMillis();
            // This pass only logs expired entries; the removeIf below removes them with the same
            // test and the same currentTimestamp.
            sessions.entrySet().stream()
                    .forEach(e -> {
                        if (e.getValue() != null) {
                            if (currentTimestamp - e.getValue().getTimestamp() >= sessionTimeout) {
                                log.debug("session {} removed by timeout. " +
                                                "inactive by {} ms, timeout is {}, session timestamp is {}, current {}",
                                        e.getKey(), currentTimestamp - e.getValue().getTimestamp(),
                                        sessionTimeout, e.getValue().getTimestamp(), currentTimestamp);
                            }
                        }
                    });
            sessions.entrySet()
                    .removeIf(e -> e.getValue() != null && currentTimestamp - e.getValue().getTimestamp() >= sessionTimeout);
        }
    }

    /**
     * Gets all sessions info.
     */
    public List<SessionInfoDTO> getSessionsInfo() {
        List<SessionInfoDTO> result = new ArrayList<>();
        sessions.forEach((id, mcisSessionDTO) -> {
            SessionInfoDTO dto = new SessionInfoDTO();
            dto.setId(id);
            // Epoch milliseconds are shown as local date-time in the server's default time zone.
            dto.setLastActivity(LocalDateTime.ofInstant(Instant.ofEpochMilli(mcisSessionDTO.getTimestamp()), ZoneId.systemDefault()));
            dto.setCurrentUser(mcisSessionDTO.getUserName());
            dto.setAppVersion(mcisSessionDTO.getAppVersion());
            result.add(dto);
        });
        return result;
    }

    /**
     * Remove session by id .
     *
     * @param id session id
     */
    public void removeSession(String id) {
        // An unknown id leaves the map unchanged.
        sessions.entrySet().removeIf(e -> e.getValue() != null && e.getKey().equals(id));

    }

    /**
     * Toggles sql_trace for this session by setting or clearing its trace ID.
     *
     * @param id session id
     * @return status message
     */
    public String toggleSessionTrace(String id) {
        // Only the stored DTO's trace ID changes here; proc applies it on the device's next
        // request.
        McisSessionDTO sessionDTO = sessions.getOrDefault(id, null);
        if (sessionDTO != null) {
            String traceId = sessionDTO.getTraceID();
            if (traceId != null && !traceId.isEmpty()) {
                sessionDTO.setTraceID(null);
                log.warn("Отключена трассировка ID {} для сессии {}", traceId, id);
                return "Отключена трассировка " + id + " префикс файла: " + traceId;
            }
            // generate new random trace ID
            String pattern = "0123456789ABCDEF";
            // Yields 'MCIS_' plus eight random hex digits, for example 'MCIS_3FA09C1B'.
            StringBuilder sb = new StringBuilder(8);
            sb.append("MCIS_");
            for (int i = 0; i < 8; i++) {
                // Math.random() is in [0,1), so the index runs from 0 to 15.
                int index = (int) (pattern.length() * Math.random());
                sb.append(pattern.charAt(index));
            }
            traceId = sb.toString();
            sessionDTO.setTraceID(traceId);

            log.warn("Включена трассировка ID {} для сессии {}", traceId, id);
            return "Включена трассировка " + id + " префикс файла: " + traceId;
        }
        return "Сессия не найдена " + id;
    }

    public String getTraceId(String sessionID) {
        McisSessionDTO dto = sessions.getOrDefault(sessionID, null);
        // An unknown session gives an empty string, while a known session without tracing gives
        // null.
        if (dto == null) {
            return "";
        }
        return dto.getTraceID();
    }

    public String getRandomStrFromDB(long length) {
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
        // Produces one character per CONNECT BY row, up to length rows, and aggregates them with
        // stragg_sep into the single value returned. Each WHEN draws a new random number: the
        // first picks an uppercase letter with probability 0.25, the second a lowercase letter
        // with 0.75 × 0.5 = 0.375, and a digit takes the remaining 0.375.
        String sql = " SELECT stragg_sep(t_str_sep(\n" +
                "         CHR(\n" +
                "           CASE \n" +
                "             WHEN ROUND(DBMS_RANDOM.VALUE(1, 3)) = 1 THEN TRUNC(DBMS_RANDOM.VALUE(65, 91))  \n" +
                "             WHEN ROUND(DBMS_RANDOM.VALUE(1, 3)) = 2 THEN TRUNC(DBMS_RANDOM.VALUE(97, 123)) \n" +
                "             ELSE TRUNC(DBMS_RANDOM.VALUE(48, 58))                                         \n" +
                "           END\n" +
                "         )\n" +
                "       , level ) ) \n" +
                "FROM   dual\n" +
                "CONNECT BY LEVEL <= " + length;

        return jdbcTemplate.queryForObject(sql, String.class);
    }
}
