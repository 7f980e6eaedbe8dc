/*
 * Stand-in for the Oracle database (stubs/, test class path only, never in the product jar).
 * A JDBC driver for jdbc:oraclestub:<name>: it opens an in-memory H2 database in Oracle mode,
 * loads oraclestub/schema.sql into it once and hands out its connections wrapped, so that H2 runs
 * the program's SQL as written and this class does what H2 can't take: the KK_ST_BARCODE.Proc3
 * block, the trace blocks, :NAME bind markers and hierarchical queries.
 */
package oraclestub;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.SimpleResultSet;

public class StubDriver implements Driver {
    private static final String PREFIX = "jdbc:oraclestub:";
    private static final Set<String> loaded = new HashSet<>();
    private static final Pattern BIND = Pattern.compile("(?<![:\\w]):([A-Za-z]\\w*)");
    private static final Pattern PROC3 = Pattern.compile("(?is)^\\s*begin\\s*:\\w+\\s*:=\\s*KK_ST_BARCODE\\.Proc3\\s*\\(");
    private static final Pattern ROW_GENERATOR = Pattern.compile("(?is)FROM\\s+dual\\s+CONNECT\\s+BY\\s+LEVEL\\s*<=\\s*(\\d+)\\s*$");
    private static final Pattern HIERARCHY = Pattern.compile("(?is)\\s*(SELECT\\s+(.*?)\\s+FROM\\s.*?)\\s+CONNECT\\s+BY\\s+(?:NOCYCLE\\s+)?(.*?)"
            + "(?:\\s+START\\s+WITH\\s+(.*?))?(?:\\s+ORDER\\s+SIBLINGS\\s+BY\\s+(.*?))?\\s*");
    private static final Pattern PRIOR = Pattern.compile("(?i)\\bPRIOR\\s+([\\w.]+)");
    private static final String LEVEL = "(?i)\\bLEVEL\\b";

    static {
        try {
            DriverManager.registerDriver(new StubDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String h2Url = "jdbc:h2:mem:" + url.substring(PREFIX.length()) + ";MODE=Oracle;DB_CLOSE_DELAY=-1";
        // The user and password in info are dropped, and all callers of one URL share a single
        // in-memory database. Oracle authenticates each connection with those credentials.
        Connection connection = new org.h2.Driver().connect(h2Url, new Properties());
        synchronized (loaded) {
            if (loaded.add(h2Url)) {
                try (Statement statement = connection.createStatement()) {
                    statement.execute("RUNSCRIPT FROM 'classpath:/oraclestub/schema.sql' CHARSET 'UTF-8'");
                }
            }
        }
        return proxy(Connection.class, (p, method, args) -> {
            if (args != null && args.length > 0 && args[0] instanceof String) {
                String sql = (String) args[0];
                if (method.getName().equals("prepareCall") && PROC3.matcher(sql).find()) {
                    return proc3(connection, sql);
                }
                if (method.getName().equals("prepareStatement")) {
                    args[0] = rewrite(sql);
                    if (HIERARCHY.matcher((String) args[0]).matches()) {
                        return hierarchical(connection, (String) args[0]);
                    }
                }
            }
            Object result = call(method, connection, args);
            return result instanceof Statement && method.getName().equals("createStatement") ? statement((Statement) result) : result;
        });
    }

    /** SQL given to a Statement: the trace blocks are accepted, the rest goes to H2. */
    private static Statement statement(Statement statement) {
        return proxy(Statement.class, (p, method, args) -> {
            if (args != null && args.length > 0 && args[0] instanceof String) {
                // Any text that starts with begin is answered false and never run. Oracle would
                // execute the PL/SQL block, so whatever a trace block does there has no effect
                // here.
                if (((String) args[0]).trim().toLowerCase().startsWith("begin")) {
                    return false;
                }
                args[0] = rewrite((String) args[0]);
            }
            return call(method, statement, args);
        });
    }

    /** What H2 reads otherwise than Oracle, in the text of a query. */
    static String rewrite(String sql) {
        // These substitutions ignore quotes, so a :name or an n/m inside a string literal is
        // rewritten too. Oracle keeps a literal's text unchanged.
        sql = BIND.matcher(sql).replaceAll("?");
        // H2 takes no alias named VALUE
        sql = sql.replaceAll("(?i)DBMS_RANDOM\\.VALUE\\s*\\(", "DBMS_RANDOM.RANDOM_VALUE(");
        // Oracle divides numbers exactly: 1/86400 is a second, not 0
        sql = sql.replaceAll("(?<![\\w.])(\\d+)/(\\d+)(?![\\w.])", "$1.0/$2");
        Matcher rows = ROW_GENERATOR.matcher(sql);
        if (rows.find()) {
            sql = (sql.substring(0, rows.start()) + "FROM SYSTEM_RANGE(1, " + rows.group(1) + ")").replaceAll(LEVEL, "X");
        }
        return sql;
    }

    /** The Proc3 block: Packages.proc3 runs with the values set by the bind markers' names. */
    private static CallableStatement proc3(Connection connection, String sql) {
        List<String> names = new ArrayList<>();
        Matcher bind = BIND.matcher(sql);
        while (bind.find()) {
            names.add(bind.group(1));
        }
        Map<Integer, Object> in = new HashMap<>();
        Map<String, Object> values = new HashMap<>();
        return proxy(CallableStatement.class, (p, method, args) -> {
            switch (method.getName()) {
                case "execute":
                    in.forEach((index, value) -> values.put(names.get(index - 1), value));
                    values.putAll(Packages.proc3(connection, values));
                    return false;
                case "getObject":
                    return values.get(names.get((Integer) args[0] - 1));
                case "getUpdateCount":
                    return -1;
                default:
                    return parameter(in, method, args);
            }
        });
    }

    /** A hierarchical query, run when executed with the parameters set. */
    private static PreparedStatement hierarchical(Connection connection, String sql) {
        Map<Integer, Object> in = new TreeMap<>();
        return proxy(PreparedStatement.class, (p, method, args) -> method.getName().equals("executeQuery")
                ? new Hierarchy(connection, sql, new ArrayList<>(in.values())).walk()
                : parameter(in, method, args));
    }

    /** Keeps a parameter that is set; any other call is answered with nothing. */
    private static Object parameter(Map<Integer, Object> in, Method method, Object[] args) {
        // Apart from storing set values, every other call does nothing and answers false, 0 or
        // null. This includes registerOutParameter, close and wasNull, all of which an Oracle
        // statement acts on.
        if (method.getName().startsWith("set") && args.length >= 2 && args[0] instanceof Integer) {
            in.put((Integer) args[0], method.getName().equals("setNull") ? null : args[1]);
        }
        Class<?> type = method.getReturnType();
        return type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
    }

    /**
     * CONNECT BY [NOCYCLE] PRIOR a = b ... START WITH ... ORDER SIBLINGS BY ..., walked depth first
     * with H2 running each level: LEVEL is the level's number, PRIOR a the parent row's value, the
     * parameters go to the part they stand in, and no row comes twice on one branch.
     */
    private static class Hierarchy {
        private final Connection connection;
        private final String select;
        private final String connectBy;
        private final String startWith;
        private final String order;
        private final List<Object> selectParams;
        private final List<Object> connectParams;
        private final List<Object> startParams;
        private final int priorIndex;
        private final Set<Integer> levelColumns = new HashSet<>();
        private SimpleResultSet result;

        Hierarchy(Connection connection, String sql, List<Object> params) {
            Matcher parts = HIERARCHY.matcher(sql);
            parts.matches();
            Matcher prior = PRIOR.matcher(parts.group(3));
            // Only the first PRIOR in the CONNECT BY condition is replaced by the parent's value.
            // Oracle accepts PRIOR on several columns.
            prior.find();
            String head = parts.group(1);
            this.connection = connection;
            this.select = sql.substring(parts.start(1), parts.end(2)) + ", " + prior.group(1) + " AS STUB_PRIOR"
                    + sql.substring(parts.end(2), parts.end(1));
            this.connectBy = parts.group(3).substring(0, prior.start()) + "?" + parts.group(3).substring(prior.end());
            this.startWith = parts.group(4) != null ? parts.group(4) : "1 = 1";
            this.order = parts.group(5) != null ? " ORDER BY " + parts.group(5) : "";
            int selectCount = count(head);
            int connectCount = count(parts.group(3));
            this.selectParams = params.subList(0, selectCount);
            this.connectParams = params.subList(selectCount, selectCount + connectCount);
            this.startParams = params.subList(selectCount + connectCount, params.size());
            this.priorIndex = count(parts.group(3).substring(0, prior.start()));
            String[] columns = parts.group(2).split(",(?![^(]*\\))");
            for (int i = 0; i < columns.length; i++) {
                if (columns[i].matches("(?is).*" + LEVEL + ".*")) {
                    levelColumns.add(i);
                }
            }
        }

        ResultSet walk() throws SQLException {
            List<Object> params = new ArrayList<>(selectParams);
            params.addAll(startParams);
            walk(1, startWith, params, new ArrayDeque<>());
            return result;
        }

        private void walk(int level, String condition, List<Object> params, Deque<List<Object>> branch) throws SQLException {
            List<Object[]> rows = new ArrayList<>();
            String sql = (select + " WHERE " + condition + order).replaceAll(LEVEL, String.valueOf(level));
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (int i = 0; i < params.size(); i++) {
                    statement.setObject(i + 1, params.get(i));
                }
                try (ResultSet resultSet = statement.executeQuery()) {
                    ResultSetMetaData meta = resultSet.getMetaData();
                    if (result == null) {
                        result = new SimpleResultSet();
                        for (int i = 1; i < meta.getColumnCount(); i++) {
                            result.addColumn(meta.getColumnLabel(i), meta.getColumnType(i), meta.getPrecision(i), meta.getScale(i));
                        }
                    }
                    while (resultSet.next()) {
                        Object[] row = new Object[meta.getColumnCount()];
                        for (int i = 0; i < row.length; i++) {
                            row[i] = resultSet.getObject(i + 1);
                        }
                        rows.add(row);
                    }
                }
            }
            for (Object[] row : rows) {
                List<Object> key = new ArrayList<>(Arrays.asList(row));
                levelColumns.forEach(i -> key.set(i, null));
                // A row already on the current branch is skipped even without NOCYCLE. Oracle
                // raises a CONNECT BY loop error in that case unless NOCYCLE is given.
                if (branch.contains(key)) {
                    continue;
                }
                result.addRow(Arrays.copyOf(row, row.length - 1));
                List<Object> childParams = new ArrayList<>(connectParams);
                childParams.add(priorIndex, row[row.length - 1]);
                childParams.addAll(0, selectParams);
                branch.push(key);
                walk(level + 1, connectBy, childParams, branch);
                branch.pop();
            }
        }

        private static int count(String sql) {
            return sql.length() - sql.replace("?", "").length();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(StubDriver.class.getClassLoader(), new Class<?>[]{type}, handler);
    }

    private static Object call(Method method, Object target, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
