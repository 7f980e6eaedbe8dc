/*
 * Response value bound to a session id: error text, message, menu, and node and object numbers.
 * The session id and creation timestamp are inherited from McisProcessObject. All values are set
 * at construction and can be changed later through setters.
 */
package ru.is.servers.mcis.api.v1.dto;

import java.util.List;

public class ServerResponse extends McisProcessObject {
    private String error;
    private String msg;
    private List<MenuItem> menu;
    private long node;
    private long r_obj_n;

    public ServerResponse(String sessionId, String error, String msg, List<MenuItem> menu, long node, long r_obj_n) {
        super(sessionId);
        this.error = error;
        this.msg = msg;
        this.menu = menu;
        this.node = node;
        this.r_obj_n = r_obj_n;
    }

    /**
     * Prints only error, msg and menu after a "<==" prefix. Session id, node and r_obj_n are left
     * out, and a null error shows as error='null'.
     */
    public String toString() {
        return "<==" + "{" + "error='" + this.error + '\'' + ", msg='" + this.msg + '\'' + ", menu=" + this.menu + '}';
    }

    public String getError() {
        return this.error;
    }

    public String getMsg() {
        return this.msg;
    }

    public List<MenuItem> getMenu() {
        return this.menu;
    }

    public long getNode() {
        return this.node;
    }

    public long getR_obj_n() {
        return this.r_obj_n;
    }

    public void setError(final String error) {
        this.error = error;
    }

    public void setMsg(final String msg) {
        this.msg = msg;
    }

    public void setMenu(final List<MenuItem> menu) {
        this.menu = menu;
    }

    public void setNode(final long node) {
        this.node = node;
    }

    public void setR_obj_n(final long r_obj_n) {
        this.r_obj_n = r_obj_n;
    }
}
