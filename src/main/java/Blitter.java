/*
 * Static helpers used across the game: wrappers over MIDP drawRegion, one shared Random, array
 * insert and remove that build new arrays, and save slots kept in RMS as one RecordStore per slot
 * holding a single record. saveGame writes fields in a fixed order that loadGame must read back in
 * exactly the same order, and loadSlotLabel reads only the leading timestamp to label the slot.
 * The store field keeps the handle from openStore until release or commit closes it, while
 * openRecord uses its own short-lived handle.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * 绘图、随机数、数组与存档工具
 */
public final class Blitter {
    // 翻转/旋转方式（MIDP Sprite.TRANS_* 取值）
    public static final int TRANS_NONE = Sprite.TRANS_NONE;
    public static final int MIRROR_X = Sprite.TRANS_MIRROR;
    /**
     * Mirroring and then rotating 180 degrees flips top to bottom, and a plain 180-degree rotation
     * flips both axes, which is why these names map to these MIDP constants.
     */
    public static final int MIRROR_Y = Sprite.TRANS_MIRROR_ROT180;
    public static final int MIRROR_XY = Sprite.TRANS_ROT180;
    public static final int ROTATE_90 = Sprite.TRANS_ROT90;
    public static final int ROTATE_270 = Sprite.TRANS_ROT270;
    public static final int MIRROR_DIAGONAL = Sprite.TRANS_MIRROR_ROT270;
    public static final int MIRROR_ANTI_DIAGONAL = Sprite.TRANS_MIRROR_ROT90;

    private static final Random rand = new Random();
    /** 加载时提示文字（按行） */
    public static String[] loadingTip = null;
    /**
     * Write handle opened by openStore. Null means closed, and release always resets it, so the
     * next openStore opens the slot selected at that time.
     */
    private static RecordStore store = null;

    /** 读取图片，失败返回 null */
    public static Image loadImage(String path) {
        // Any failure, including a missing resource, is printed and gives null, so callers must
        // check the result before drawing it.
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println("image not found: " + path);
            return null;
        }
    }

    /** 以锚点和翻转方式绘制整张图片 */
    public static void drawTransformed(Graphics g, Image img, int x, int y, int anchor, int transform) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /** 绘制图片的一块区域，左上角对齐 */
    public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y, int transform) {
        drawRegion(sx, sy, w, h, x, y, g, img, transform, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawRegion(int sx, int sy, int w, int h, int x, int y, Graphics g, Image img, int transform, int anchor) {
        g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
    }

    /** 用数字图（cells 格）绘制数字，右端对齐 x */
    public static void drawNumber(Graphics g, Image img, int value, int x, int y, int unused, int cells) {
        GameMenu.drawDigits(g, img, value, x, y, cells);
    }

    /** 记下加载时显示的提示 */
    public static void setLoadingTip(String text, int width, int unused) {
        loadingTip = GameMenu.wrapText(text, width);
    }

    public static boolean inRect(int px, int py, int x, int y, int w, int h) {
        // Half-open on both axes: with x=10 and w=5, px 10 to 14 is inside and 15 is not.
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    public static boolean isVisible(int x, int y, int w, int h, int vx, int vy, int vw, int vh) {
        // Strict overlap, so rectangles that only share an edge count as hidden: x=0, w=10 against
        // vx=10 fails because 0+10 is not greater than 10.
        return x < vx + vw && x + w > vx && y < vy + vh && y + h > vy;
    }

    public static int nextRandom() {
        return rand.nextInt();
    }

    /** 0..n-1 */
    public static int nextRandom(int n) {
        // Random.nextInt(n) throws for n <= 0, so a zero or negative bound returns 0 instead.
        return n <= 0 ? 0 : rand.nextInt(n);
    }

    /** 非负随机数 */
    public static int nextInt() {
        // The unsigned shift clears the sign bit, giving 0 to 2^31-1; a raw -1 becomes 2147483647.
        return rand.nextInt() >>> 1;
    }

    /** a..b（含两端） */
    public static int randomBetween(int a, int b) {
        // Both ends are included: a=3, b=5 asks nextRandom(3) and returns 3, 4 or 5. If b < a, the
        // bound is zero or negative and the result is just a.
        return a + nextRandom(b - a + 1);
    }

    /**
     * Builds a new array one shorter; index must lie in 0..length-1 or arraycopy throws. With
     * length 4 and index 1, element 0 stays and elements 2 and 3 move down to slots 1 and 2.
     */
    public static Monster[] removeAt(Monster[] array, int index) {
        Monster[] result = new Monster[array.length - 1];
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, index + 1, result, index, array.length - index - 1);
        return result;
    }

    /**
     * Inserts item at pos in a new array one longer and shifts later elements right; pos may run
     * from 0 to length, and pos equal to length appends.
     */
    public static Monster[] appendToArray(Monster[] array, short pos, Monster item) {
        Monster[] result = new Monster[array.length + 1];
        System.arraycopy(array, 0, result, 0, pos);
        result[pos] = item;
        System.arraycopy(array, pos, result, pos + 1, array.length - pos);
        return result;
    }

    public static short[][] insertRow(short[][] array, short pos, short[] row) {
        short[][] result = new short[array.length + 1][];
        System.arraycopy(array, 0, result, 0, pos);
        result[pos] = row;
        System.arraycopy(array, pos, result, pos + 1, array.length - pos);
        return result;
    }

    // ==================== 存档（每栏一个 RecordStore，一条记录） ====================

    private static String storeName() {
        return "xkx" + GameCanvas.selectedSlot;
    }

    /** 关闭已打开的存档 */
    public static void release() {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        store = null;
    }

    /** 删除当前栏的旧存档 */
    public static void deleteSave() {
        // The shared handle is closed first because MIDP will not delete a record store that is
        // still open; a failure, such as a slot with no store, is ignored.
        release();
        try {
            RecordStore.deleteRecordStore(storeName());
        } catch (Exception e) {
        }
    }

    /** 打开（或新建）当前栏的存档 */
    public static void openStore() {
        try {
            if (store == null) {
                // Passing true creates the store when the slot has none. An existing handle is
                // reused, so switching slots needs release first.
                store = RecordStore.openRecordStore(storeName(), true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 把当前游戏写入当前栏 */
    public static void saveGame() {
        try {
            openStore();
            GameCanvas gc = GameCanvas.instance;
            // Record layout, in order: timestamp, map id, each script var as a short, each flag
            // word as an int, money, each row of the five stock tables as two shorts, each skill
            // slot as two bytes, rank, hero pixel x and y, direction, party size, then per member
            // stage, level, exp, hp and three equipment ids.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(GameCanvas.getTimestamp());
            out.writeShort(GameCanvas.mapId);
            for (int i = 0; i < gc.vars.length; i++) {
                out.writeShort(gc.vars[i]);
            }
            for (int i = 0; i < gc.bitFlags.length; i++) {
                out.writeInt(gc.bitFlags[i]);
            }
            out.writeInt(GameData.money);
            short[][][] tables = {GameData.itemStock, GameData.weaponStock, GameData.armorStock, GameData.accessoryStock, GameData.specialItemStock};
            for (int t = 0; t < tables.length; t++) {
                for (int i = 0; i < tables[t].length; i++) {
                    out.writeShort(tables[t][i][0]);
                    out.writeShort(tables[t][i][1]);
                }
            }
            for (int i = 0; i < BattleView.skillSlots.length; i++) {
                out.writeByte(BattleView.skillSlots[i][0]);
                out.writeByte(BattleView.skillSlots[i][1]);
            }
            // writeByte keeps only the low 8 bits, so rank, direction, skill slot values and party
            // size must fit in a byte.
            out.writeByte(BattleView.rank);
            out.writeInt(GameCanvas.hero.pixelX);
            out.writeInt(GameCanvas.hero.pixelY);
            out.writeByte(GameCanvas.hero.direction);
            out.writeByte(GameCanvas.heroes.length);
            for (int i = 0; i < GameCanvas.heroes.length; i++) {
                Monster m = GameCanvas.heroes[i];
                out.writeShort(m.stage);
                out.writeShort(m.heroLevel);
                out.writeInt(m.exp);
                out.writeInt(m.hp);
                for (int j = 0; j < 3; j++) {
                    out.writeInt(m.equipmentIds[j]);
                }
            }
            byte[] data = bytes.toByteArray();
            // RMS record ids start at 1, so the first save adds record 1 and later saves overwrite
            // it; the slot keeps one record.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 关闭存档并更新栏位标签 */
    public static void commit() {
        // The handle is closed before the label is read, and the refreshed label is the timestamp
        // just written.
        release();
        loadSlotLabel();
    }

    private static DataInputStream openRecord() {
        try {
            // Opened without create, so a slot with no store throws and yields null. The record is
            // copied into memory and the handle is closed at once, leaving the shared store field
            // untouched.
            RecordStore rs = RecordStore.openRecordStore(storeName(), false);
            byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            rs.closeRecordStore();
            return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception e) {
            return null;
        }
    }

    /** 读出当前栏的标签，无存档为"空" */
    public static void loadSlotLabel() {
        String label = "\u7a7a";
        try {
            DataInputStream in = openRecord();
            if (in != null) {
                label = in.readUTF();
            }
        } catch (Exception e) {
        }
        GameCanvas.saveSlots[GameCanvas.selectedSlot] = label;
    }

    /** 清掉当前游戏的队伍与物品 */
    public static void clearParty() {
        GameCanvas.hero = null;
        GameCanvas.heroes = null;
        for (int i = 0; i < GameCanvas.companions.length; i++) {
            GameCanvas.companions[i] = null;
        }
        GameData.clearInventory();
        BattleView.initMenu();
    }

    /** 从当前栏恢复整个游戏 */
    public static void loadGame() {
        try {
            DataInputStream in = openRecord();
            GameCanvas gc = GameCanvas.instance;
            in.readUTF();
            GameCanvas.mapId = in.readShort();
            for (int i = 0; i < gc.vars.length; i++) {
                gc.vars[i] = in.readShort();
            }
            for (int i = 0; i < gc.bitFlags.length; i++) {
                gc.bitFlags[i] = in.readInt();
            }
            GameData.money = in.readInt();
            // Rows are filled in place, so the stock tables must have the same shapes as when the
            // save was written.
            short[][][] tables = {GameData.itemStock, GameData.weaponStock, GameData.armorStock, GameData.accessoryStock, GameData.specialItemStock};
            for (int t = 0; t < tables.length; t++) {
                for (int i = 0; i < tables[t].length; i++) {
                    tables[t][i][0] = in.readShort();
                    tables[t][i][1] = in.readShort();
                }
            }
            for (int i = 0; i < BattleView.skillSlots.length; i++) {
                BattleView.skillSlots[i][0] = in.readByte();
                BattleView.skillSlots[i][1] = in.readByte();
            }
            BattleView.rank = in.readByte();
            int x = in.readInt();
            int y = in.readInt();
            byte dir = in.readByte();
            GameCanvas.heroes = new Monster[in.readByte()];
            GameCanvas.heroCount = (byte) GameCanvas.heroes.length;
            for (int i = 0; i < GameCanvas.heroes.length; i++) {
                Monster m = new Monster();
                // Stage is kept in a local and passed to setup with the saved level and the single
                // saved direction, which every member gets.
                short stage = in.readShort();
                m.heroLevel = in.readShort();
                m.exp = in.readInt();
                m.hp = in.readInt();
                for (int j = 0; j < 3; j++) {
                    m.equipmentIds[j] = in.readInt();
                }
                m.setup(stage, 0, 0, m.heroLevel, dir, true);
                GameCanvas.heroes[i] = m;
                if (i == 1) {
                    GameCanvas.companions[0] = m;
                }
            }
            // The first member becomes the controlled hero. Its saved pixel position is applied
            // after setup, and the tile position is then derived from it.
            GameCanvas.hero = GameCanvas.heroes[0];
            GameCanvas.hero.pixelX = x;
            GameCanvas.hero.pixelY = y;
            GameCanvas.hero.syncTileFromPixel();
            GameCanvas.hero.visible = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 是否有任一栏存档 */
    public static boolean hasSave() {
        // Any slot whose label differs from the placeholder counts as a save, so the labels must
        // have been filled by loadSlotLabel first.
        for (int i = 0; i < GameCanvas.saveSlots.length; i++) {
            if (!"\u7a7a".equals(GameCanvas.saveSlots[i])) {
                return true;
            }
        }
        return false;
    }
}
