/*
 * Keeps the current license limits in memory, taken from a local "lic.info" JSON file whose base64
 * "data" is accepted only when its RSA-decrypted "signature" equals the SHA-256 digest of that
 * data. parseLicense runs once after Spring creates the bean, then hourly, and again after
 * getLicenseData downloads a fresh file from the license server and overwrites the local copy.
 * Until a verified file is parsed, the field defaults apply. parseLicense is synchronized, so a
 * parse triggered by a download and a scheduled parse do not interleave their field updates.
 */
package ru.is.servers.mcis.lic;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import javax.annotation.PostConstruct;
import javax.crypto.Cipher;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Slf4j
@Service
@SuppressWarnings({"WeakerAccess"})
public class LicService {

    @Value("${keystore.location}")
    private String keyStoreLocation;
    @Value("${keystore.password}")
    private String keyStorePassword;
    @Value("${app.group}")
    private String groupName;
    @Value("${app.license.serverUrl}")
    private String licServerUrl;
    @Value("${app.license.instance}")
    private String licInstance;

    // Defaults stay in force until a verified license is parsed; the expiry starts 60 * 60 * 1000
    // = 3,600,000 ms after the instance is created.
    private String licGroupName = "master";
    private int licMaxActiveUsers = 2;
    private long licExpireDateTimestamp = System.currentTimeMillis() + 60 * 60 * 1000;
    private String licDbSchemaName = "";

    public int getLicMaxActiveUsers() {
        return licMaxActiveUsers;
    }

    // A null value is reported as an empty string, so callers never receive null.
    public String getLicDbSchemaName() {
        return licDbSchemaName != null ? licDbSchemaName : "";
    }

    @PostConstruct
    public void initService() {
        // Failures such as a missing lic.info or an unreadable keystore are printed and swallowed,
        // so the bean still starts with the default limits.
        try {
            parseLicense();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getLicenseData() throws Exception {

        log.debug("get lic info from server");
        RestTemplate restTemplate = new RestTemplate();
        // Produces licServerUrl followed by
        // ?instance=<licInstance>&service=mcis&group=<groupName>.
        UriComponentsBuilder builder =
                UriComponentsBuilder.fromHttpUrl(licServerUrl)
                        .queryParam("instance", licInstance)
                        .queryParam("service", "mcis")
                        .queryParam("group", groupName);
        log.trace("lic request: {}", builder.toUriString());


        String licInfo = restTemplate.getForObject(builder.toUriString(), String.class);

        log.trace("lic info: {}", licInfo);

        // The relative path resolves against the process working directory, the same file
        // parseLicense reads; it is written before parsing, so the download is kept even if
        // verification then fails.
        FileUtils.writeStringToFile(new File("lic.info"), licInfo);

        parseLicense();
    }

    // First runs one hour after startup, then every hour; any exception goes to the scheduler and
    // leaves the current values unchanged.
    @Scheduled(fixedRateString = "PT1H", initialDelayString = "PT1H")
    public void scheduledParseLic() throws Exception {
        parseLicense();
    }

    private synchronized void parseLicense() throws Exception {

        String licInfo = FileUtils.readFileToString(new File("lic.info"), "UTF-8");

        JSONObject info = new JSONObject(licInfo);

        // Decode the base64 license data and its signature
        byte[] licInformationDecodedBytes = Base64.getDecoder().decode(info.getString("data"));
        byte[] licInformationSignature = Base64.getDecoder().decode(info.getString("signature").toString());

        // On a failed check, every field keeps its previous value and only an error is logged.
        if (verifySignature(loadPublicKey(), licInformationDecodedBytes, licInformationSignature)) {

            JSONObject jsonLicData = new JSONObject(new String(licInformationDecodedBytes));
            // A missing key makes getString or getInt throw, and any fields already assigned above
            // that key keep their new values.
            licGroupName = jsonLicData.getString("group");
            licMaxActiveUsers = jsonLicData.getInt("maxActiveUsers");
            String expireDateString = jsonLicData.getString("expireDate");
            // The expected form is "yyyy-MM-dd HH:mm:ss", read in the JVM default time zone and
            // stored as epoch milliseconds.
            Date expireDate = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss").parse(expireDateString);
            licExpireDateTimestamp = expireDate.getTime();
            // The schema name is optional; if it is absent, the previous value is kept.
            if (jsonLicData.has("dbSchemaName"))
                licDbSchemaName = jsonLicData.getString("dbSchemaName");

        } else {
            log.error("WRONG LICENSE FILE");
        }
    }


    private PublicKey loadPublicKey() throws Exception {

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream keyStoreStream = new FileInputStream(keyStoreLocation)) {
            keyStore.load(keyStoreStream, keyStorePassword.toCharArray());
        }

        // If the alias is absent, getCertificate returns null and the next line throws.
        Certificate certificate = keyStore.getCertificate("receiverKeyPair");
        PublicKey publicKey = certificate.getPublicKey();
        return publicKey;
    }

    private boolean verifySignature(PublicKey publicKey, byte[] messageBytes, byte[] encryptedMessageHash) throws Exception {
// Decrypt message hash
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
        // doFinal throws on bytes that do not fit the key or its padding, so those cases propagate
        // instead of returning false.
        byte[] decryptedMessageHash = cipher.doFinal(encryptedMessageHash);

// Compute message hash
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // Arrays.equals passes only when the decrypted bytes are exactly this 32-byte digest.
        byte[] newMessageHash = md.digest(messageBytes);

// Return true if message hashes are equal
        return Arrays.equals(decryptedMessageHash, newMessageHash);
    }

}
