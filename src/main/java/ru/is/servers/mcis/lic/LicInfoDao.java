/*
 * Holds a license payload and its signature as two strings, with Lombok-generated accessors.
 */
package ru.is.servers.mcis.lic;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@SuppressWarnings("unused")
@Getter
@Setter
@ToString
public class LicInfoDao {
    private String data;
    private String signature;
}
