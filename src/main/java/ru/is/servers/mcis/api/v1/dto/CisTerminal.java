/*
 * Plain mutable holder for one terminal record. It carries a numeric n, three LocalDate values and
 * three strings for device, client and client host, each read and written through its own getter
 * and setter with no checks or derived values.
 */
package ru.is.servers.mcis.api.v1.dto;

import java.time.LocalDate;

public class CisTerminal {
    private long n;
    private LocalDate fd;
    private LocalDate td;
    private String deviceId;
    private String clientId;
    private String clientHost;
    private LocalDate sessionDate;

    /**
     * The no-argument constructor leaves every date and string null and n at 0, so callers fill
     * the record through the setters. Nothing here requires fd to come before td.
     */
    public CisTerminal() {
    }

    public long getN() {
        return this.n;
    }

    public LocalDate getFd() {
        return this.fd;
    }

    public LocalDate getTd() {
        return this.td;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public String getClientId() {
        return this.clientId;
    }

    public String getClientHost() {
        return this.clientHost;
    }

    public LocalDate getSessionDate() {
        return this.sessionDate;
    }

    public void setN(final long n) {
        this.n = n;
    }

    public void setFd(final LocalDate fd) {
        this.fd = fd;
    }

    public void setTd(final LocalDate td) {
        this.td = td;
    }

    public void setDeviceId(final String deviceId) {
        this.deviceId = deviceId;
    }

    public void setClientId(final String clientId) {
        this.clientId = clientId;
    }

    public void setClientHost(final String clientHost) {
        this.clientHost = clientHost;
    }

    public void setSessionDate(final LocalDate sessionDate) {
        this.sessionDate = sessionDate;
    }
}
