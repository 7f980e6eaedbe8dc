/*
 * One menu entry with key, caption, order, a node number, a permit string and a long access value.
 * Key and caption are normalised by their setters, and the copy constructor lets McisSessionDTO
 * give each session its own items.
 */
package ru.is.servers.mcis.api.v1.dto;

public class MenuItem {
    private String key;
    private String caption;
    private int ord;
    private int bNode;
    private String permit;
    private long access;

    /**
     * Stores a trimmed key and maps null to an empty string, e.g. " F1 " becomes "F1"; setCaption
     * follows the same rule.
     */
    public void setKey(String key) {
        if (key != null) {
            this.key = key.trim();
        } else {
            this.key = "";
        }

    }

    public void setCaption(String caption) {
        if (caption != null) {
            this.caption = caption.trim();
        } else {
            this.caption = "";
        }

    }

    /**
     * Copies every field straight across, bypassing the trimming setters, so the copy holds
     * exactly what the source holds.
     */
    public MenuItem(MenuItem copyOf) {
        this.key = copyOf.key;
        this.caption = copyOf.caption;
        this.ord = copyOf.ord;
        this.bNode = copyOf.bNode;
        this.permit = copyOf.permit;
        this.access = copyOf.access;
    }

    public String getKey() {
        return this.key;
    }

    public String getCaption() {
        return this.caption;
    }

    public int getOrd() {
        return this.ord;
    }

    public int getBNode() {
        return this.bNode;
    }

    public String getPermit() {
        return this.permit;
    }

    public long getAccess() {
        return this.access;
    }

    public void setOrd(final int ord) {
        this.ord = ord;
    }

    public void setBNode(final int bNode) {
        this.bNode = bNode;
    }

    public void setPermit(final String permit) {
        this.permit = permit;
    }

    public void setAccess(final long access) {
        this.access = access;
    }

    public MenuItem() {
    }

    /**
     * Built from the getters, so a null permit prints as "null".
     */
    public String toString() {
        return "MenuItem(key=" + this.getKey() + ", caption=" + this.getCaption() + ", ord=" + this.getOrd() + ", bNode=" + this.getBNode() + ", permit=" + this.getPermit() + ", access=" + this.getAccess() + ")";
    }
}
