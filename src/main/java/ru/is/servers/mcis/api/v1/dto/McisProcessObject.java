/*
 * Base carrier of a session id plus a creation time in epoch milliseconds; ServerResponse extends
 * it to attach server output to a session.
 */
package ru.is.servers.mcis.api.v1.dto;

public class McisProcessObject {
    private String sessionId;
    /**
     * Stamped when the object is built; setTimestamp can overwrite it.
     */
    private long timestamp = System.currentTimeMillis();

    public McisProcessObject(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setSessionId(final String sessionId) {
        this.sessionId = sessionId;
    }

    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }
}
