package ru.is.servers.mcis.api.v1.dto;

/**
 * A terminal's request: the key pressed or the code scanned in a session.
 */
public class UserRequest extends McisProcessObject {
    private String keyCode;
    private String scanCode;

    public UserRequest(String sessionId, String keyCode, String scanCode) {
        super(sessionId);
        this.keyCode = keyCode;
        this.scanCode = scanCode;
    }

    /**
     * Prints keyCode and scanCode behind a "==>" marker, the counterpart of ServerResponse's "<==".
     */
    public String toString() {
        return "==>" + "{" + "keyCode='" + this.keyCode + '\'' + ", scanCode='" + this.scanCode + '\'' + '}';
    }

    public String getKeyCode() {
        return this.keyCode;
    }

    public String getScanCode() {
        return this.scanCode;
    }

    public void setKeyCode(final String keyCode) {
        this.keyCode = keyCode;
    }

    public void setScanCode(final String scanCode) {
        this.scanCode = scanCode;
    }
}
