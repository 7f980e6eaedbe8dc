/*
 * Read model of one session: id, time of last activity, current user, app version and trace id.
 * All are set through setters after the implicit no-argument constructor, with no validation or
 * defaults.
 */
package ru.is.servers.mcis.api.v1.dto;

import java.time.LocalDateTime;

public class SessionInfoDTO {
    private String id;
    /**
     * LocalDateTime holds no zone or offset, so the code that fills it decides which local clock
     * the value reflects.
     */
    private LocalDateTime lastActivity;
    private String currentUser;
    private String appVersion;
    private String traceId;

    public String getId() {
        return this.id;
    }

    public LocalDateTime getLastActivity() {
        return this.lastActivity;
    }

    public String getCurrentUser() {
        return this.currentUser;
    }

    public String getAppVersion() {
        return this.appVersion;
    }

    public String getTraceId() {
        return this.traceId;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setLastActivity(final LocalDateTime lastActivity) {
        this.lastActivity = lastActivity;
    }

    public void setCurrentUser(final String currentUser) {
        this.currentUser = currentUser;
    }

    public void setAppVersion(final String appVersion) {
        this.appVersion = appVersion;
    }

    public void setTraceId(final String traceId) {
        this.traceId = traceId;
    }
}
