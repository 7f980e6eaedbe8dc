/*
 * Session state exchanged as JSON: node and object numbers, a message, a menu of MenuItem entries
 * and an optional error, plus the timestamp, user, app version, processing flag and trace id. The
 * @JsonProperty names map fields to wire names such as pProcN and cisCopyN, and the menu is
 * written through MenuSerializer. The copy constructor builds a snapshot whose menu items are new
 * MenuItem objects, so editing one session's items leaves the other's alone.
 */
package ru.is.servers.mcis.api.v1.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;
import java.util.stream.Collectors;

import ru.is.servers.mcis.api.v1.MenuSerializer;

public class McisSessionDTO {
    @JsonProperty("node")
    private int node;
    @JsonProperty("r_obj_n")
    private int r_obj_n;
    @JsonProperty("pProcN")
    private int p_proc_n;
    @JsonProperty("cisCopyN")
    private int cis_copy_n;
    @JsonProperty("pSubmitOnBarcode")
    private int pSubmitOnbarcode;
    @JsonProperty("msg")
    private String msg;
    @JsonProperty("menu")
    @JsonSerialize(using = MenuSerializer.class)
    private List<MenuItem> menu;
    /**
     * Left out of the JSON output while null, so a response carries error only once one has been
     * set.
     */
    @JsonProperty("error")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String error;
    /**
     * Epoch milliseconds set by both constructors; being public, it can be written directly as
     * well as through setTimestamp.
     */
    public long timestamp;
    /**
     * Ignored for JSON here and on the setter, so the user name is kept out of both reading and
     * writing.
     */
    @JsonIgnore
    private String userName;
    private String appVersion;
    private boolean nowProcessing;
    private String traceID;

    /**
     * Takes routing numbers, message, user, app version and trace id from copyOf, but not error or
     * nowProcessing. The copy starts with error null, nowProcessing false and a fresh timestamp. A
     * null menu stays null; otherwise each item goes through MenuItem's copy constructor into a
     * new list.
     */
    public McisSessionDTO(McisSessionDTO copyOf) {
        this.timestamp = System.currentTimeMillis();
        this.cis_copy_n = 0;
        this.pSubmitOnbarcode = 0;
        this.nowProcessing = false;
        this.node = copyOf.node;
        this.r_obj_n = copyOf.r_obj_n;
        this.p_proc_n = copyOf.p_proc_n;
        this.cis_copy_n = copyOf.cis_copy_n;
        this.pSubmitOnbarcode = copyOf.pSubmitOnbarcode;
        this.msg = copyOf.msg;
        this.userName = copyOf.userName;
        this.appVersion = copyOf.appVersion;
        this.traceID = copyOf.traceID;
        if (copyOf.menu != null) {
            this.menu = copyOf.menu.stream().map(MenuItem::new).collect(Collectors.toList());
        }

    }

    /**
     * Trims the message and turns null into an empty string, e.g. "  Scan box " is stored as "Scan
     * box".
     */
    public void setMsg(String msg) {
        this.msg = msg != null ? msg.trim() : "";
    }

    public int getNode() {
        return this.node;
    }

    public int getR_obj_n() {
        return this.r_obj_n;
    }

    public int getP_proc_n() {
        return this.p_proc_n;
    }

    public int getCis_copy_n() {
        return this.cis_copy_n;
    }

    public int getPSubmitOnbarcode() {
        return this.pSubmitOnbarcode;
    }

    public String getMsg() {
        return this.msg;
    }

    public List<MenuItem> getMenu() {
        return this.menu;
    }

    public String getError() {
        return this.error;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getAppVersion() {
        return this.appVersion;
    }

    public boolean isNowProcessing() {
        return this.nowProcessing;
    }

    public String getTraceID() {
        return this.traceID;
    }

    @JsonProperty("node")
    public void setNode(final int node) {
        this.node = node;
    }

    @JsonProperty("r_obj_n")
    public void setR_obj_n(final int r_obj_n) {
        this.r_obj_n = r_obj_n;
    }

    @JsonProperty("pProcN")
    public void setP_proc_n(final int p_proc_n) {
        this.p_proc_n = p_proc_n;
    }

    @JsonProperty("cisCopyN")
    public void setCis_copy_n(final int cis_copy_n) {
        this.cis_copy_n = cis_copy_n;
    }

    @JsonProperty("pSubmitOnBarcode")
    public void setPSubmitOnbarcode(final int pSubmitOnbarcode) {
        this.pSubmitOnbarcode = pSubmitOnbarcode;
    }

    @JsonProperty("menu")
    public void setMenu(final List<MenuItem> menu) {
        this.menu = menu;
    }

    @JsonProperty("error")
    public void setError(final String error) {
        this.error = error;
    }

    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }

    @JsonIgnore
    public void setUserName(final String userName) {
        this.userName = userName;
    }

    public void setAppVersion(final String appVersion) {
        this.appVersion = appVersion;
    }

    public void setNowProcessing(final boolean nowProcessing) {
        this.nowProcessing = nowProcessing;
    }

    public void setTraceID(final String traceID) {
        this.traceID = traceID;
    }

    /**
     * Stamps the current time; the counters and nowProcessing restate their default values.
     */
    public McisSessionDTO() {
        this.timestamp = System.currentTimeMillis();
        this.cis_copy_n = 0;
        this.pSubmitOnbarcode = 0;
        this.nowProcessing = false;
    }
}
