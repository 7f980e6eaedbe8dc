/*
 * Checks that the licence service keeps its defaults, 2 active users and an empty schema name,
 * when it has no valid licence.
 */
package ru.is.servers.mcis.lic;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.web.client.ResourceAccessException;

@SpringBootTest
@ActiveProfiles("stub")
class LicServiceTest {
    @Autowired
    private LicService licService;

    @Test
    void withoutValidLicenceTheDefaultsStay() throws Exception {
        // The default limit before any licence is read.
        assertThat(licService.getLicMaxActiveUsers()).isEqualTo(2);
        File licInfo = new File("lic.info");
        try {
            // Writes lic.info into the working directory with a data field and a short signature.
            // Parsing it must throw, and fetching licence data must fail with
            // ResourceAccessException, which RestTemplate raises on an I/O error. The finally
            // deletes the file so that no other test reads it.
            FileUtils.writeStringToFile(licInfo, "{\"data\": \"eyJtYXhBY3RpdmVVc2VycyI6IDUwfQ==\", \"signature\": \"AAAA\"}", StandardCharsets.UTF_8);
            assertThatThrownBy(licService::scheduledParseLic).isInstanceOf(Exception.class);
            assertThatThrownBy(licService::getLicenseData).isInstanceOf(ResourceAccessException.class);
        } finally {
            licInfo.delete();
        }
        // The failed parse leaves both values as they were.
        assertThat(licService.getLicMaxActiveUsers()).isEqualTo(2);
        assertThat(licService.getLicDbSchemaName()).isEmpty();
    }
}
