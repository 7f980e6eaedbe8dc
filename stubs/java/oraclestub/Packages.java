/*
 * Stand-in for the Oracle database: the ERP packages' functions that the program calls, as H2
 * aliases (see schema.sql) working on the stand-in's tables, and KK_ST_BARCODE.Proc3, which
 * StubDriver runs for the program's anonymous PL/SQL block.
 */
package oraclestub;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.h2.api.AggregateFunction;

public final class Packages {

    private Packages() {
    }

    /** kk_const.GetConstN: the constant's value on that date, else the default. */
    public static BigDecimal getConstN(Connection c, String name, Timestamp date, BigDecimal defaultValue) throws SQLException {
        Object value = first(c, "SELECT VAL FROM STUB_CONSTANTS WHERE NAME = ? AND ? BETWEEN FD AND TD", name, date);
        return value != null ? (BigDecimal) value : defaultValue;
    }

    /** KK_ST_BARCODE.SessionVarGet: a variable of the terminal session r_obj_n. */
    public static String sessionVarGet(Connection c, Long rObjN, String name) throws SQLException {
        return (String) first(c, "SELECT VAL FROM STUB_SESSION_VARS WHERE R_OBJ_N = ? AND NAME = ?", rObjN, name);
    }

    /** kk_permit.ExistsPermitAccess: 3 when the user holds the permit on that date, else 0. */
    public static int existsPermitAccess(Connection c, String empN, String permit, Timestamp date) throws SQLException {
        return first(c, "SELECT 1 FROM STUB_PERMIT_GRANTS WHERE CAST(EMP_N AS VARCHAR) = ? AND PERMIT = ? AND ? BETWEEN FD AND TD",
                empN, permit, date) != null ? 3 : 0;
    }

    public static BigDecimal toNumber(String value) {
        return value != null ? new BigDecimal(value.trim()) : null;
    }

    /** DBMS_RANDOM.VALUE(low, high): a random number from low up to high. */
    public static double randomValue(double low, double high) {
        return low + Math.random() * (high - low);
    }

    /** t_str_sep(str, ord): a string and its place, for stragg_sep. */
    public static String[] strSep(String value, Long ord) {
        return new String[]{value, String.valueOf(ord)};
    }

    /** stragg_sep: the strings of t_str_sep joined in the order of their places. */
    public static class StraggSep implements AggregateFunction {
        private final Map<Long, String> values = new TreeMap<>();

        @Override
        public int getType(int[] inputTypes) {
            return Types.VARCHAR;
        }

        @Override
        public void add(Object value) {
            Object[] pair = (Object[]) value;
            values.put(Long.valueOf(pair[1].toString()), (String) pair[0]);
        }

        @Override
        public Object getResult() {
            return String.join("", values.values());
        }
    }

    /**
     * KK_ST_BARCODE.Proc3: moves the terminal session PRObjN (a new one when 0) from PCurNode along
     * the path of the key PKeyCode, or for a scan PStr along the path without key code; a scan of a
     * user's number makes that user the session's emp_n. Answers the next node with its message.
     */
    static Map<String, Object> proc3(Connection c, Map<String, Object> in) throws SQLException {
        Number node = (Number) in.get("PCurNode");
        String key = (String) in.get("PKeyCode");
        String scan = (String) in.get("PStr");
        Number session = (Number) in.get("PRObjN");
        if (session == null || session.longValue() == 0) {
            session = (Number) first(c, "SELECT SQ_R_OBJ.NEXTVAL FROM DUAL");
        }
        if (scan != null && first(c, "SELECT N FROM PRM_USERS WHERE CAST(N AS VARCHAR) = ? AND SYSDATE BETWEEN FD AND TD", scan) != null) {
            update(c, "MERGE INTO STUB_SESSION_VARS KEY (R_OBJ_N, NAME) VALUES (?, 'emp_n', ?)", session, scan);
        }
        Number next = node;
        if (key != null || scan != null) {
            next = (Number) first(c, "SELECT BNODE FROM MCIS_NODES_PATH WHERE ANODE = ? AND SYSDATE BETWEEN FD AND TD"
                    + (key != null ? " AND KEY_CODE = ?" : " AND KEY_CODE IS NULL AND ? IS NOT NULL") + " ORDER BY ORD", node, key != null ? key : scan);
            if (next == null) {
                throw new SQLException((key != null ? "Нет перехода по клавише " + key : "Нет перехода по штрихкоду " + scan)
                        + " из узла " + node, "72000", 20001);
            }
        }
        Object submit = first(c, "SELECT SUBMIT_ON_BAR FROM MCIS_NODES_ACCESS WHERE MCIS_NODES_N = ? AND SYSDATE BETWEEN FD AND TD", next);
        Map<String, Object> out = new HashMap<>();
        out.put("PRET", 1);
        out.put("PNextNode", next);
        out.put("PMsg", first(c, "SELECT MSG FROM MCIS_NODES WHERE N = ?", next));
        out.put("PProcN", in.get("PProcN") != null ? in.get("PProcN") : 0);
        out.put("PBarProc", first(c, "SELECT ON_BARCODE_PROC FROM MCIS_NODES WHERE N = ?", next));
        out.put("PRObjN", session);
        out.put("PSubmitOnBar", submit != null ? submit : 1);
        return out;
    }

    private static Object first(Connection c, String sql, Object... params) throws SQLException {
        try (PreparedStatement statement = prepare(c, sql, params); ResultSet resultSet = statement.executeQuery()) {
            return resultSet.next() ? resultSet.getObject(1) : null;
        }
    }

    private static void update(Connection c, String sql, Object... params) throws SQLException {
        try (PreparedStatement statement = prepare(c, sql, params)) {
            statement.executeUpdate();
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, Object... params) throws SQLException {
        PreparedStatement statement = c.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }
}
