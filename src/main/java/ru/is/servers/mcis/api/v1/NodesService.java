/*
 * Builds a node-and-edge graph of a menu network stored in Oracle, and extracts values from PL/SQL
 * function source. getNodesData walks MCIS_NODES_PATH with a hierarchical CONNECT BY query from a
 * start node down to a depth. Its node maps are keyed by node ROWID, so a node reached twice
 * appears once, and its edge maps are keyed by path ROWID. getFirstNode supplies the start node,
 * which is added first and coloured red. getProcLine finds a package-body function header in
 * USER_SOURCE and reads the following lines one at a time through findNextLine, feeding each line
 * to an AccessCallScanner.
 */
package ru.is.servers.mcis.api.v1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class NodesService {

    private static final Logger log = LoggerFactory.getLogger(NodesService.class);

    private final JdbcTemplate jdbcTemplate;

    /**
     * The label joins the node number, the message and the procedure name with CRLF, and adds a
     * break after every ';' and '.'. For example, BNODE 5, N_MSG "a;b.c" and PROC_NAME "P" give
     * "5. a;\r\nb.\r\nc\r\nP". N_MSG must be non-null because toString is called on it. With color
     * set, the node gets a red background, a black border and border width 3.
     */
    private Map<String, Object> createNode(Map<String, Object> obj, boolean color) {
        HashMap<String, Object> ret = new HashMap<>();
        ret.put("id", obj.get("BNODE"));
        ret.put("label", obj.get("BNODE") + ". " + obj.get("N_MSG").toString().replace(";", ";\r\n").replace(".", ".\r\n") + (obj.get("PROC_NAME") != null ? "\r\n" + obj.get("PROC_NAME").toString() : "") );
        ret.put("title", obj.get("PROC_NAME"));
        ret.put("data", obj);
        if(color) {
            HashMap<String, Object> colorMap = new HashMap<>();
            colorMap.put("background", "red" );
            colorMap.put("border","black");
            ret.put("color" , colorMap );
            ret.put("borderWidth", 3 );
        }

        return ret;
    }

    /**
     * The label is KEY_CODE, followed by " :" and IF_PROC_RET when that is present. "13" and "1"
     * give "13 :1", and both null give "".
     */
    private Map<String, Object> createEdge(Map<String, Object> obj) {
        HashMap<String, Object> ret = new HashMap<>();
        ret.put("from", obj.get("ANODE"));
        ret.put("to", obj.get("BNODE"));
        ret.put("label", ( obj.get("KEY_CODE") != null ? obj.get("KEY_CODE").toString() : "" ) + ( obj.get("IF_PROC_RET") != null ? " :" +  obj.get("IF_PROC_RET").toString() : "") );
        return ret;
    }

    /**
     * Returns the start node row with the same columns createNode reads. If no row is valid at the
     * current time, get(0) throws.
     */
    public Map<String, Object> getFirstNode(long startWith) {

        StringBuilder sql = new StringBuilder();
        sql.append("select n.ROWID as N_RD , n.n as BNODE,  n.msg as n_msg , n.proc_name ");
        sql.append(" from MCIS_NODES n where n.N = ?").append(" AND sysdate BETWEEN n.fd AND n.td");
        // copy 2 first: the copy whose ROWID the graph's nodes carry
        sql.append(" ORDER BY decode(n.CIS_COPY_N, 2, 0, 1)");
        List<Map<String, Object>> list = jdbcTemplate.queryForList(sql.toString(),new Object[] { startWith });

        return list.get(0);
    }

    public Map<String, Object> getNodesData(long startWith, long deep) {
        StringBuilder sql = new StringBuilder();

        // LEVEL <= ? caps the depth: deep 1 returns only the paths leaving startWith, and deep 2
        // adds the paths leaving their targets. NOCYCLE keeps loops in the network from recursing
        // without end. The validity and copy filters appear in both CONNECT BY and START WITH, so
        // every level is filtered, not only the root.
        sql.append("SELECT LEVEL AS lvl , p.ROWID as P_RD, n.ROWID as N_RD , p.ANODE, p.BNODE , p.KEY_CODE , p.IF_PROC_RET ,  p.msg , p.ord , n.msg as n_msg , n.proc_name \n");
        sql.append(" FROM MCIS_NODES_PATH p\n");
        sql.append("   JOIN MCIS_NODES n ON ( n.N  =  p.BNODE  AND sysdate BETWEEN n.fd AND n.td AND n.CIS_COPY_N =2  )\n");
        sql.append("   CONNECT BY NOCYCLE PRIOR   p.BNODE = p.ANODE\n");
        sql.append("      AND sysdate BETWEEN p.fd AND p.td\n");
        sql.append("      AND p.CIS_COPY_N =2\n");
        sql.append("      AND LEVEL <= ?\n");
        sql.append("  START with p.ANODE = ?\n");
        sql.append("   AND sysdate BETWEEN p.fd AND p.td\n");
        sql.append("   AND p.CIS_COPY_N =2\n");
        sql.append("   ORDER  siblings by p.ANODE , p.ord");



        // The arguments follow placeholder order: deep for LEVEL first, then startWith.
        List<Map<String, Object>> list = jdbcTemplate.queryForList(sql.toString(),new Object[] { deep,startWith });

        Map<String,Object> nodes = new HashMap<>();
        Map<String,Object> edges = new HashMap<>();

        Map<String, Object> first = getFirstNode(startWith);

        // The start node is inserted before the loop, so the containsKey check keeps its red
        // version even when a path leads back to it.
        nodes.put(first.get("N_RD").toString(), createNode(first , true));

        for(Map<String, Object> map : list){
            if(!nodes.containsKey(map.get("N_RD").toString())) nodes.put( map.get("N_RD").toString() , createNode(map , false));
            edges.put(map.get("P_RD").toString() , createEdge(map));
        }


        Map<String,Object> ret = new HashMap<>();
        // Values come out in HashMap order, not in query order.
        ret.put("nodes", new ArrayList<>(nodes.values()));
        ret.put("edges", new ArrayList<>(edges.values()));
        return ret;
    }



    /**
     * Returns the USER_SOURCE row directly after the given line of the same object, or null when
     * there is none. The line number arrives as a string and is converted by to_number in SQL.
     */
    public Map<String, Object> findNextLine(String packageName, String type, String line) {

        String sql = "   SELECT * FROM USER_source WHERE TYPE = ? \n" +
                "     AND name = ? \n" +
                "     AND LINE = to_number(?) + 1 ";

        List<Map<String, Object>> lines = jdbcTemplate.queryForList(sql, type, packageName, line);

        return lines.size() > 0 ? lines.get(0) : null;
    }


    /**
     * procName has the form "package.function": the part before the first dot names the package,
     * and the part after it names the function.
     */
    public List<String> getProcLine(String procName) {

        String[] arr = procName.split("\\.");

        AccessCallScanner scanner = new AccessCallScanner();

        // Matches a header line "function <name>(... PKeyCode in varchar2, PStr in varchar2"
        // without regard to case. ESCAPE makes '_' literal, so lines containing "_def" are
        // excluded. Only the first match is used.
        String sql =
                "   SELECT * FROM USER_source WHERE TYPE LIKE 'PACKAGE BODY' \n" +
                "     AND lower(name) =  lower(?)\n" +
                "     AND lower(text) LIKE lower('%function%' ||  ? ||  '%(%PKeyCode%in%varchar2,%PStr%in%Varchar2%')\n" +
                "     AND lower(text) NOT LIKE '%\\_def%' ESCAPE '\\'";


        List<Map<String, Object>> list = jdbcTemplate.queryForList(sql, arr[0], arr[1]);

        if(list.isEmpty()) return new ArrayList<>();

        Map<String,Object> map = list.get(0);

        long lineNo = map.get("LINE") != null ? Long.parseLong(map.get("LINE").toString()) : 0;

        // The header line itself is not scanned. Each pass fetches the next line, scans it, then
        // stops at the end of this function or of any function. A line number of zero ends the
        // loop.
        do {

            if(lineNo > 0) {
                map = findNextLine(map.get("NAME").toString(), map.get("TYPE").toString(), map.get("LINE").toString());
                lineNo = map.get("LINE") != null ? Long.parseLong(map.get("LINE").toString()) : 0;
                scanner.acceptLine(map.get("TEXT").toString());

                if(EndOfFuncParser.isEndOfThisFunc(map.get("TEXT").toString(), arr[1])){
                    break;
                }
                if(EndOfFuncParser.isEndOfFunc(map.get("TEXT").toString())){
                    break;
                }

            } else {
                break;
            }

        } while( lineNo > 0 );

        return scanner.getExtractedValues();
    }

    public NodesService(final JdbcTemplate jdbcTemplate) {this.jdbcTemplate = jdbcTemplate;}
}
