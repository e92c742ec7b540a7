package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Locale;

public class RegionTest extends ConnectTestBase {

    @Test
    public void regionByIp() throws Exception {
        final Locale original = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMANY);
            server.countries.put("127.0.0.1", "CN");
            assertEquals("CN", manager.detectRegion());
            server.countries.put("127.0.0.1", "DE");
            assertEquals("EU", manager.detectRegion());
            Locale.setDefault(new Locale("pt", "BR"));
            // The country is still DE, but pt-BR maps to no language region, so the result is US.
            assertEquals("US", manager.detectRegion());
            Locale.setDefault(Locale.JAPAN);
            // Closing the server makes the geo lookup fail, leaving the Japanese locale to give
            // AP.
            server.close();
            assertEquals("AP", manager.detectRegion());
        } finally {
            Locale.setDefault(original);
        }
    }

    @Test
    public void regionByLanguage() {
        final Locale original = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMANY);
            assertEquals("EU", manager.detectRegionByLanguage());
            Locale.setDefault(Locale.JAPAN);
            assertEquals("AP", manager.detectRegionByLanguage());
            Locale.setDefault(Locale.UK);
            assertEquals("EU", manager.detectRegionByLanguage());
            Locale.setDefault(new Locale("pt", "BR"));
            assertNull(manager.detectRegionByLanguage());
        } finally {
            Locale.setDefault(original);
        }
    }
}
