/*
 * Starts the game once through GameDriver and checks two things: that boot ends in the title state
 * with every save-slot label equal to the empty-slot string, and that CartoonResource.parse places
 * a part's origin by its layout type. The second builds a minimal animation stream in memory,
 * parses it with the game's own class and reads the resulting partData array by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/** Boot: logo (51), splash (50), loading (15) and the title menu (6). */
public class BootTest {
    @BeforeClass
    public static void boot() {
        // start boots only the first time in a JVM, so test classes sharing the JVM reuse one
        // running game.
        GameDriver.start();
    }

    @Test
    public void bootReachesTitleMenuWithEmptySlots() {
        // State 6 is the title menu; the 30 second limit covers the logo, splash and loading
        // states.
        assertTrue(GameDriver.waitState(6, 30000));
        String[] labels = (String[]) GameDriver.get("GameCanvas", "saveSlots");
        for (String label : labels) {
            assertEquals("\u7a7a", label);
        }
    }

    /** A one-part animation (8x6) of the layout type, with no groups and no frames. */
    private static short[] partData(int layoutType) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The header and every field after it are written in the order the parser reads them, so
        // one missing or extra write shifts every later value.
        out.writeUTF("CartoonEditV1.0.0");
        out.writeByte(0);
        out.writeShort(1);
        out.writeByte(layoutType);
        out.writeBoolean(false);
        out.writeByte(0);
        out.writeByte(0);
        out.writeShort(0);
        out.writeShort(0);
        // Part width 8 and height 6, so the last column inside it is 7 and the last row 5.
        out.writeShort(8);
        out.writeShort(6);
        out.writeShort(0);
        out.writeShort(0);
        Object res = GameDriver.call("CartoonResource", "parse",
                new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return (short[]) GameDriver.get(res, "partData");
    }

    @Test
    public void animationLayoutsSetThePartOriginInsideThePart() throws IOException {
        short[] bottomRight = partData(3);
        // Layout 3 puts the origin at (width - 1, height - 1) = (7, 5), the bottom-right pixel
        // inside the 8x6 part, not (8, 6) on its edge.
        assertEquals(7, bottomRight[5]);
        assertEquals(5, bottomRight[6]);
        short[] bottomLeft = partData(4);
        // Layout 4 keeps x at 0 and y at height - 1 = 5.
        assertEquals(0, bottomLeft[5]);
        assertEquals(5, bottomLeft[6]);
    }
}
