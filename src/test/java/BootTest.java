import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Boot: logo (51), splash (50), loading (15) and the title menu (6). */
public class BootTest {
    @BeforeClass
    public static void boot() {
        GameDriver.start();
    }

    @Test
    public void bootReachesTitleMenuWithEmptySlots() {
        assertTrue(GameDriver.waitState(6, 30000));
        String[] labels = (String[]) GameDriver.get("GameCanvas", "saveSlots");
        for (String label : labels) {
            assertEquals("\u7a7a", label);
        }
    }
}
