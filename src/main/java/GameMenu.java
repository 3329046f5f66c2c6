/*
 * Runs the in-game character menu (item use, equipment, skills, status) and the shop screens
 * (save, full heal, buy, sell) as two state machines keyed on one static byte, and provides the
 * shared frame, number and text helpers those screens use. A caller runs loadImages once, picks a
 * starting screen with setState, and then on each frame calls updateMenu with drawMenu, or
 * updateStore with drawStore. The update methods consume GameCanvas key codes and change state and
 * the cursors; the draw methods only render what they find. Both machines share the cursors
 * selIndex, selCol, selItem, scrollPos and scrollOffset, whose meaning changes per state, and the
 * list cache stockTable, entryNames and entryCount, which the load*List methods rebuild each time
 * a tab changes. Hero stats, stocks and money are read and changed through GameCanvas and
 * GameData, and the save itself goes through Blitter.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏菜单：物品、装备、技能、状态界面，以及存档、恢复、买卖界面。
 *
 * 状态码:
 *      0,  1,  4,  5,  7,  8,  99     人物菜单
 *      20-28                          商店/存档
 */
public final class GameMenu {

    // ==================== 单例 ====================
    private static GameMenu instance = null;

    /**
     * Cleared by updateMenu when key code 18 is consumed on the top tab list (state 99); the
     * menu's state byte is left at 99 then, so reopening without setState resumes on the tab list.
     */
    public static boolean running = false;
    /**
     * Cleared by updateStore when key code 18 is consumed on the main shop screen (state 20), the
     * only exit from the store machine.
     */
    public static boolean active = false;

    /**
     * Screen size is copied from GameCanvas once, when the class initializes. The frame helpers
     * reset the clip to this full-screen rectangle after tiling their edges.
     */
    private static int screenWidth = GameCanvas.screenWidth;
    private static int screenHeight = GameCanvas.screenHeight;

    /**
     * Layout unit for the menus: description wrapping uses fontSize * 13 = 156 px, and several
     * columns are placed at multiples of it. wrapText itself divides by GameCanvas.fontSize, not
     * by this field.
     */
    private static int fontSize = 12;
    /**
     * Height used to size highlight bars (lineHeight + 4 = 16 px) and to centre text vertically
     * inside rows.
     */
    private static int lineHeight = 12;

    // ==================== UI图片资源 ====================
    private static Image roleBiaoImage = null;
    /**
     * Public images are also drawn by other classes. Every image field stays null until loadImages
     * runs, and the drawing helpers dereference them without checks.
     */
    public static Image skillSzImage = null;
    public static Image skillManImage = null;
    public static Image skillBgImage = null;
    public static Image roleShadowImage = null;
    public static Image hitNumImage = null;
    public static Image softKeyboardImage = null;
    private static Image softKeyboardLeftImage = null;
    private static Image softKeyboardRightImage = null;
    public static Image digitFont = null;
    /** 金钱数字图 (sz_jq) */
    private static Image moneyDigitsImage = null;
    public static Image damageDigitsImage = null;
    private static Image jingyanBarImage = null;
    public static Image djBarImage = null;
    private static Image smBarImage = null;
    /** 金钱图标 (wz_jq) */
    private static Image jqIconImage = null;
    private static Image dwzsxImage = null;
    private static Image panelTopImage = null;
    private static Image panelTopBkImage = null;
    /** 框角 (xxb_bj.gxz) */
    public static Image frameCornerImage = null;
    /** 框边缘 (xxb_bk) */
    private static Image frameEdgeImage = null;
    private static Image zdzImage = null;
    public static Image zyrjImage = null;
    public static Image zuoruanjianImage = null;
    private static Image dhkEdgeImage = null;
    private static Image dhkCornerImage = null;
    /** 底部软键栏 (rjb) */
    private static Image bottomBarImage = null;
    public static Image xtxGzzImage = null;
    public static Image xtxXykImage = null;
    public static Image cdCImage = null;
    public static Image cdTImage = null;
    public static Image arrowImage = null;
    public static Image arrowDownImage = null;
    /** 属性上升箭头 (xjt_z) */
    private static Image xjtZImage = null;
    /** 属性下降箭头 (xjt_j) */
    private static Image xjtJImage = null;

    // ==================== 菜单状态 ====================
    private static byte state = 0;
    /**
     * Inventory rows taken from a GameData stock table: column 0 is the item id and column 1 the
     * count held, as the item list and the sell dialog read them.
     */
    private short[][] stockTable = null;
    /**
     * One pair of strings per stock row from GameData.getItemStrings: index 0 is drawn as the name
     * and index 1 is wrapped as the description.
     */
    private String[][] entryNames = null;
    /**
     * Rows that can be selected. It comes from GameData.countItems, plus one on the armor and
     * accessory slots for the extra unequip row; in the buy list it is the full length of the
     * itemTable row.
     */
    private int entryCount = 0;
    /**
     * Number of party members shown and cycled through; role cursors wrap over 0 .. roleCount - 1
     * and index GameCanvas.heroes.
     */
    public static int roleCount = 1;
    /**
     * Width-unfold value that drawPanel grows by w / 4 per call, capped at w / 2.
     */
    private static int barSlide = 10;
    /**
     * The two fields drive the message-box unfold: tipPanelWidth is recomputed each frame as the
     * available width divided by tipCountdown, and tipCountdown counts 3, 2, 1 and then stays at 1
     * until resetMessageBox.
     */
    private static int tipPanelWidth = 0;
    private static int tipCountdown = 3;
    /**
     * Highlighted entry of the top tab list in state 99 and of the save/heal/trade list in state
     * 20. drawBackground also reads it to decide whether the confirm key is drawn.
     */
    public static byte menuTab = 0;

    /**
     * Cursor whose meaning depends on state: item category in state 0, party slot in states 1, 4,
     * 5 and 8, save slot in 21, buy-or-sell in 23. It is static so drawBackground and drawRoleTabs
     * can read it.
     */
    private static byte selIndex = 0;
    /**
     * Row in the item list (states 0 and 7), equipment slot 0 to 2 (states 1 and 8), or shop
     * category (states 24 to 27).
     */
    private byte selCol = 0;
    /**
     * Target party slot in state 7, or list row in state 8 and in the shop lists and quantity
     * dialogs.
     */
    private byte selItem = 0;
    /**
     * Index of the first visible list row. It is public and static because drawArchiveList reads
     * the same value when drawing the load/save slot window.
     */
    public static int scrollOffset = 0;
    /**
     * Rows beyond one screen, set by the load*List methods as entryCount minus the visible rows;
     * drawScrollBar draws no bar when it is zero or negative.
     */
    private int maxScroll = 0;
    /**
     * Cursor row inside the visible window. Together with scrollOffset it satisfies selected row =
     * scrollOffset + scrollPos in the scrolling lists.
     */
    public static int scrollPos = 0;
    /**
     * Rows shown at once in the item list (state 0); its rows sit 146 / 5 = 29 px apart.
     */
    public int visibleRows = 5;
    /**
     * Rows shown at once in the equipment list; despite the name it is the window used by states 1
     * and 8 and by loadEquipList.
     */
    private int skillVisibleRows = 4;
    /**
     * Rows shown at once in the buy and sell tables; rows are 150 / 6 = 25 px apart.
     */
    private int visibleRowsData = 6;
    /**
     * Hundreds digit of the chosen consumable's id, set when confirming in state 0: 0 means one
     * target is picked in state 7, 1 means the whole party is healed; -1 until the first use.
     */
    private int pendingEffect = -1;
    /**
     * Hero object for the selected party slot, read by the equipment stat preview and the status
     * screen; it is refreshed whenever selIndex changes in states 1 and 5 or one of those screens
     * is entered.
     */
    private static Monster roleSelected;

    private String[] tabNames = {"物品", "装备", "技能", "状态"};
    /**
     * Item categories in state 0; its length bounds selIndex there, so loadItemList is reached
     * with 0 to 3.
     */
    private String[] subTabNames;
    /**
     * Number of save slots in the store, matching the four slot labels drawStore names; the slot
     * window shows three of them at a time.
     */
    public int saveSlotCount;

    /**
     * Help line for each entry of the state 20 list, indexed by menuTab.
     */
    private String[] helpTexts;

    // ==================== 商店物品表（每类一行物品编号） ====================
    private static short[][] itemTable = {
        {4000, 4001, 4002, 4003, 4200, 4201},
        {3020, 3030, 3040, 3050, 3060, 3070},
        {2020, 2021, 2022, 2023, 2024, 2025, 2026},
        {2121, 2122, 2123, 2124, 2125, 2126, 2127}
    };

    /**
     * Frames left on the "not enough money" toast in the buy list. While it is above zero, confirm
     * and back are ignored in state 24, and drawShopList counts it down once per frame.
     */
    private int shopMsgTimer;
    /**
     * Frames left on the money-shortage toast inside the buy-quantity dialog; while it or
     * countShortTimer is running, state 26 ignores every key.
     */
    private int goldShortTimer;
    /**
     * Frames left on the "bag full" toast shown when the quantity would reach 99 held items.
     */
    private int countShortTimer;
    private String[] shopTabNames;
    /**
     * Quantity chosen in both the buy dialog (state 26) and the sell dialog (state 27); it is
     * reset to 1 after each purchase, sale or cancel, so each dialog opens at 1.
     */
    private int buyCount;

    // ==================== 菜单闪烁计时 ====================
    private static int blinkTick = 0;
    /**
     * Frames per blink phase for blinkOn, so a highlight shows for 3 frames and hides for 3.
     */
    public static int blinkPeriod = 3;

    private String[] pauseMenuHelp;

    /**
     * Lines drawAbout shows per page when the text scrolls; callers must keep scrollOffset + 12
     * within the line array.
     */
    public static int visibleLineCount = 12;
    public static Image drxcImage = null;
    public static Image drxtImage = null;
    public static Image xlKImage = null;
    public static Image jnTsaImage = null;
    private static Image kjszImage = null;
    private static Image xdtBtImage = null;
    public static Image jiaxueNumImage = null;

    /**
     * Lazily creates the shared menu on first call and returns the same object afterwards; the
     * menu state itself lives mostly in static fields, so all callers see one state machine.
     */
    public static GameMenu getInstance() {
        if (instance == null) {
            instance = new GameMenu();
        }
        return instance;
    }

    /**
     * Sets up the label arrays read by the draw methods: shop category names, the four save slots,
     * the store help lines, and the pause-menu help indexed by pauseMenuHelp[selIndex].
     */
    public GameMenu() {
        String[] classicHelp = {"查看并使用所得物品。", "查看并装备所得的物品。", "查询当前人物的技能。", "查询当前人物属性。", "查询当前任务信息。"};

        String[] shopLabels = {"道具", "武器", "防御", "饰品"};
        subTabNames = shopLabels;
        saveSlotCount = 4;

        String[] shopHelp = {"保存当前游戏进度。", "满血。", "物品买卖。"};
        helpTexts = shopHelp;
        shopMsgTimer = 0;
        goldShortTimer = 0;
        countShortTimer = 0;

        String[] shopCategories = {"道具", "武器", "防御", "饰品"};
        shopTabNames = shopCategories;
        buyCount = 1;

        String[] mainLabels = {"继续游戏。", "即时保存。", "读取记录。", "游戏帮助。", "回主菜单。"};
        pauseMenuHelp = mainLabels;
    }

    // ==================== 图片加载 ====================

    public static void loadImages() {
        // Each image is loaded only while its field is still null, so a later call keeps what is
        // already loaded and only fills gaps. It must run before any drawing here, since drawBox,
        // drawFrame, drawDigits and the rest read these images without null checks.
        if (skillManImage == null) {
            skillManImage = Blitter.loadImage("/ui/skill_kuang_man.gxz");
        }
        if (skillSzImage == null) {
            skillSzImage = Blitter.loadImage("/ui/skill_kuang_sz.gxz");
        }
        if (roleShadowImage == null) {
            roleShadowImage = Blitter.loadImage("/ui/RoleYinYing.gxz");
        }
        if (softKeyboardImage == null) {
            softKeyboardImage = Blitter.loadImage("/ui/UI-duihua-ruanjianban.gxz");
        }
        if (softKeyboardLeftImage == null) {
            softKeyboardLeftImage = Blitter.loadImage("/ui/UI-duihua-zouruanjian .gxz");
        }
        if (softKeyboardRightImage == null) {
            softKeyboardRightImage = Blitter.loadImage("/ui/UI-duihua-youruanjian .gxz");
        }
        if (skillBgImage == null) {
            skillBgImage = Blitter.loadImage("/ui/skill_kuang.gxz");
        }
        if (roleBiaoImage == null) {
            roleBiaoImage = Blitter.loadImage("/ui/roleBiao.gxz");
        }
        if (softKeyboardImage == null) {
            softKeyboardImage = Blitter.loadImage("/ui/UI-duihua-ruanjianban.gxz");
        }
        if (hitNumImage == null) {
            hitNumImage = Blitter.loadImage("/ui/hit_num.gxz");
        }
        if (digitFont == null) {
            digitFont = Blitter.loadImage("/ui/xsz.gxz");
        }
        if (moneyDigitsImage == null) {
            moneyDigitsImage = Blitter.loadImage("/ui/sz_jq.gxz");
        }
        if (damageDigitsImage == null) {
            damageDigitsImage = Blitter.loadImage("/ui/sz_dj.gxz");
        }
        if (jingyanBarImage == null) {
            jingyanBarImage = Blitter.loadImage("/ui/wz_jy.gxz");
        }
        if (djBarImage == null) {
            djBarImage = Blitter.loadImage("/ui/wz_dj.gxz");
        }
        if (smBarImage == null) {
            smBarImage = Blitter.loadImage("/ui/wz_sm.gxz");
        }
        if (jqIconImage == null) {
            jqIconImage = Blitter.loadImage("/ui/wz_jq.gxz");
        }
        if (dwzsxImage == null) {
            dwzsxImage = Blitter.loadImage("/ui/xdt_dwzsx.gxz");
        }
        if (panelTopImage == null) {
            panelTopImage = Blitter.loadImage("/ui/xxb2_bj.gxz");
        }
        if (panelTopBkImage == null) {
            panelTopBkImage = Blitter.loadImage("/ui/xxb2_bk.gxz");
        }
        if (frameCornerImage == null) {
            frameCornerImage = Blitter.loadImage("/ui/xxb_bj.gxz");
        }
        if (frameEdgeImage == null) {
            frameEdgeImage = Blitter.loadImage("/ui/xxb_bk.gxz");
        }
        if (zdzImage == null) {
            zdzImage = Blitter.loadImage("/ui/zdz_zdjszst.gxz");
        }
        if (zyrjImage == null) {
            zyrjImage = Blitter.loadImage("/ui/zdz_zyrj.gxz");
        }
        if (zuoruanjianImage == null) {
            zuoruanjianImage = Blitter.loadImage("/ui/zuoruanjian.gxz");
        }
        if (dhkEdgeImage == null) {
            dhkEdgeImage = Blitter.loadImage("/ui/dhk_bk.gxz");
        }
        if (dhkCornerImage == null) {
            dhkCornerImage = Blitter.loadImage("/ui/dhk_bj.gxz");
        }
        if (bottomBarImage == null) {
            bottomBarImage = Blitter.loadImage("/ui/rjb.gxz");
        }
        if (xtxGzzImage == null) {
            xtxGzzImage = Blitter.loadImage("/ui/xtx_gzz2.gxz");
        }
        if (xtxXykImage == null) {
            xtxXykImage = Blitter.loadImage("/ui/xtx_xyk2.gxz");
        }
        if (cdCImage == null) {
            cdCImage = Blitter.loadImage("/ui/cd_c.gxz");
        }
        if (cdTImage == null) {
            cdTImage = Blitter.loadImage("/ui/cd_t.gxz");
        }
        if (arrowImage == null) {
            arrowImage = Blitter.loadImage("/ui/jtx.gxz");
        }
        if (arrowDownImage == null) {
            arrowDownImage = Blitter.loadImage("/ui/jtd.gxz");
        }
        if (xjtZImage == null) {
            xjtZImage = Blitter.loadImage("/ui/xjt_z.gxz");
        }
        if (xjtJImage == null) {
            xjtJImage = Blitter.loadImage("/ui/xjt_j.gxz");
        }
        if (jiaxueNumImage == null) {
            jiaxueNumImage = Blitter.loadImage("/ui/jiaxue_num.gxz");
        }
        if (xdtBtImage == null) {
            xdtBtImage = Blitter.loadImage("/ui/xdt_bt.gxz");
        }
        if (kjszImage == null) {
            kjszImage = Blitter.loadImage("/ui/kjsz.gxz");
        }
        if (jnTsaImage == null) {
            jnTsaImage = Blitter.loadImage("/ui/jn_tsa.gxz");
        }
        if (xlKImage == null) {
            xlKImage = Blitter.loadImage("/ui/xl_k_new.gxz");
        }
        if (drxtImage == null) {
            drxtImage = Blitter.loadImage("/ui/drxt.gxz");
        }
        if (drxcImage == null) {
            drxcImage = Blitter.loadImage("/ui/drxc.gxz");
        }
    }

    // ==================== 公共绘制工具方法 ====================

    public static void setState(byte newState) {
        // Only the state byte changes. Cursors and the cached list stay as they were, so entering
        // state 0 or 1 this way shows whatever list was loaded last; state 99 and 20 need no list.
        state = newState;
    }

    /**
     * 绘制消息面板：四角装饰、两侧平铺边、上下三色线和浅色填充。
     * 每次调用时宽度展开动画值 barSlide 增长，最多到 w / 2。
     */
    public static void drawPanel(Graphics gfx, int x, int y, int w, int h) {
        // Interior height between the top and bottom corner pieces; for h = 52 and a corner 9 px
        // tall it is 52 - 18 = 34.
        int innerH = h - (panelTopImage.getHeight() << 1);

        // The clip ends one corner height above the bottom, because the edge loop draws one tile
        // more than fits and the surplus must not cover the lower corners.
        gfx.setClip(x, y, w, h - panelTopImage.getHeight());
        int row;
        // Tiling runs innerH / tileH + 1 times so a partial last tile still covers the remainder,
        // e.g. 34 px with 10 px tiles gives 4 tiles; the clip trims what overshoots.
        for (row = 0; row <= innerH / panelTopBkImage.getHeight(); row++) {
            gfx.drawImage(panelTopBkImage, x, y + panelTopImage.getHeight() + row * panelTopBkImage.getHeight(), 0);
            Blitter.drawTransformed(
                    gfx, panelTopBkImage, x + w - panelTopImage.getWidth(), y + panelTopImage.getHeight() + row * panelTopBkImage.getHeight(), 0, Blitter.MIRROR_X);
        }
        // The full-screen clip must be restored before the corners are drawn, or the bottom
        // corners would be cut by the edge clip.
        gfx.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // One corner image serves all four corners: as is at top-left, mirrored on Y at
        // bottom-left, on X at top-right and on both at bottom-right.
        gfx.drawImage(panelTopImage, x, y, 0);
        Blitter.drawTransformed(gfx, panelTopImage, x, y + panelTopImage.getHeight() + innerH, 0, Blitter.MIRROR_Y);
        Blitter.drawTransformed(gfx, panelTopImage, x + w - panelTopImage.getWidth(), y, 0, Blitter.MIRROR_X);
        Blitter.drawTransformed(gfx, panelTopImage,
                x + w - panelTopImage.getWidth(), y + panelTopImage.getHeight() + innerH, 0, Blitter.MIRROR_XY);
        // Three one-pixel lines at y+6..8 and again at y+h-9..7, each pair in the same colour,
        // give the top and bottom rims.
        gfx.setColor(0);
        gfx.drawLine(x + panelTopImage.getWidth(), y + 6, x + w - panelTopImage.getWidth(), y + 6);
        gfx.drawLine(x + panelTopImage.getWidth(), y + h - 7, x + w - panelTopImage.getWidth(), y + h - 7);
        gfx.setColor(178, 136, 80);
        gfx.drawLine(x + panelTopImage.getWidth(), y + 7, x + w - panelTopImage.getWidth(), y + 7);
        gfx.drawLine(x + panelTopImage.getWidth(), y + h - 8, x + w - panelTopImage.getWidth(), y + h - 8);
        gfx.setColor(206, 169, 80);
        gfx.drawLine(x + panelTopImage.getWidth(), y + 8, x + w - panelTopImage.getWidth(), y + 8);
        gfx.drawLine(x + panelTopImage.getWidth(), y + h - 9, x + w - panelTopImage.getWidth(), y + h - 9);
        gfx.setColor(250, 204, 137);
        // The fill starts at y+9 and is h-18 tall, so it stops at y+h-10, just inside the lowest
        // rim line at y+h-9.
        gfx.fillRect(x + panelTopImage.getWidth(), y + 9, w - (panelTopImage.getWidth() << 1), h - 18);
        // Unfold step: below w / 2 the value grows by w / 4 and is then capped. For w = 200
        // starting at 10: 10 → 60 → 110, capped to 100, after which it no longer changes.
        if (barSlide < w / 2 && (barSlide += w / 4) > w / 2) {
            barSlide = w / 2;
        }
    }

    /**
     * 绘制带边角装饰的框。
     * 四个角为 xxb_bj，四边平铺 xxb_bk。
     *
     * @param gfx     画笔
     * @param x       左上角 x
     * @param y       左上角 y
     * @param w       宽度
     * @param h       高度
     * @param selected 选中状态（选中时为浅色背景）
     */
    public static void drawBox(Graphics gfx, int x, int y, int w, int h, boolean selected) {
        // The dark fill is replaced by the lighter one for a selected box; callers draw a normal
        // box and then a selected one on top to blink a highlight.
        gfx.setColor(54, 46, 43);
        if (selected) {
            gfx.setColor(166, 146, 124);
        }
        gfx.fillRect(x, y, w, h);
        // Same tiling scheme as drawPanel: interior size between corners, an edge clip that stops
        // short of the far corners, and one extra tile per loop.
        int innerH = h - (frameCornerImage.getHeight() << 1);
        gfx.setClip(x, y, w, h - frameCornerImage.getHeight());
        int row;
        for (row = 0; row <= innerH / frameEdgeImage.getHeight(); row++) {
            // The side edges use the horizontal edge tile rotated by 90 and 270 degrees, so they
            // step down by the tile's width and start one corner width below y, since rotation
            // swaps width and height.
            Blitter.drawTransformed(gfx, frameEdgeImage, x, y + frameCornerImage.getWidth() + row * frameEdgeImage.getWidth(), 0, Blitter.ROTATE_90);
            Blitter.drawTransformed(
                    gfx, frameEdgeImage, x + w - frameCornerImage.getHeight(), y + frameCornerImage.getWidth() + row * frameEdgeImage.getWidth(), 0, Blitter.ROTATE_270);
        }
        // Top and bottom edges tile across the interior width; the bottom copy is mirrored on Y
        // and sits one tile height above y + h.
        int innerW = w - (frameCornerImage.getWidth() << 1);
        gfx.setClip(x, y, w - frameCornerImage.getWidth(), h);
        int col;
        for (col = 0; col <= innerW / frameEdgeImage.getWidth(); col++) {
            gfx.drawImage(frameEdgeImage, x + frameCornerImage.getWidth() + col * frameEdgeImage.getWidth(), y, 0);
            Blitter.drawTransformed(gfx, frameEdgeImage, x + frameCornerImage.getWidth() + col * frameEdgeImage.getWidth(), y + h - frameEdgeImage.getHeight(), 0, Blitter.MIRROR_Y);
        }
        // The full-screen clip comes from the cached screenWidth/screenHeight, then the four
        // corners are laid over the edge ends.
        gfx.setClip(0, 0, screenWidth, screenHeight);
        gfx.drawImage(frameCornerImage, x, y, 0);
        Blitter.drawTransformed(gfx, frameCornerImage, x, y + frameCornerImage.getHeight() + innerH, 0, Blitter.MIRROR_Y);
        Blitter.drawTransformed(
                gfx, frameCornerImage, x + w - frameCornerImage.getWidth(), y, 0, Blitter.MIRROR_X);
        Blitter.drawTransformed(
                gfx, frameCornerImage, x + w - frameCornerImage.getWidth(), y + frameCornerImage.getHeight() + innerH, 0, Blitter.MIRROR_XY);
    }

    /**
     * 绘制带滚动条的列表框。
     *
     * @param gfx    画笔
     * @param x      列表框左上角 x
     * @param y      列表框左上角 y
     * @param w      列表框宽度
     * @param h      列表框高度
     * @param count  可滚动的行数（不大于0时不绘制滚动条）
     * @param offset 当前滚动位置（已滚过的项数）
     */
    public static void drawScrollBar(Graphics gfx, int x, int y, int w, int h, int count, int offset) {
        // The list frame is drawn first, so the scrollbar and arrows land on top of it.
        drawBox(gfx, x, y, w, h, false);
        // Track sits one pixel left of the right corner and is 5 px wide, starting 10 px below the
        // top corner to leave room for the up arrow.
        int barX = x + w - frameCornerImage.getWidth() - 1;
        int barY = y + frameCornerImage.getHeight() + 10;
        // Track height is the box height minus both corners and the two 10 px arrow gaps.
        int barH = h - (frameCornerImage.getHeight() << 1) - 20;
        int hasScroll = offset;
        int totalCount = count;
        int trackH = barH;
        int trackY = barY;
        int trackX = barX;
        Graphics gfx2 = gfx;
        // With no rows beyond one screen, nothing but the box is drawn.
        if (totalCount > 0) {
            gfx2.drawImage(arrowImage, trackX, trackY - 2 - arrowImage.getHeight(), 0);
            Blitter.drawTransformed(
                    gfx2, arrowImage, trackX, trackY + trackH + 2, 0, Blitter.MIRROR_Y);
            gfx2.setColor(0);
            gfx2.fillRect(trackX, trackY, 5, trackH);
            gfx2.setColor(50, 78, 79);
            gfx2.fillRect(trackX + 1, trackY + 1, 3, trackH - 2);
            // At the last position the thumb is pinned to the track bottom. With trackH 120 and
            // count 3, the thumb is 30 tall; the general formula would put its top at trackY + 91
            // and end it past the track, while this branch puts it at trackY + 89.
            if (hasScroll == totalCount) {
                gfx2.setColor(206, 169, 114);
                gfx2.fillRect(
                        trackX + 1, trackY + trackH - trackH / (totalCount + 1) - 1, 3, trackH / (totalCount + 1));
                gfx2.setColor(152, 107, 51);
                gfx2.fillRect(
                        trackX + 2, trackY + trackH - trackH / (totalCount + 1), 1, trackH / (totalCount + 1) - 2);
            } else {
                // Thumb height is trackH / (count + 1) and its top moves down by the same amount
                // per step: trackH 120, count 3, offset 1 puts a 30 px thumb at trackY + 31, with
                // a one-pixel inner line inset by one more pixel.
                gfx2.setColor(206, 169, 114);
                gfx2.fillRect(
                        trackX + 1, trackY + 1 + hasScroll * trackH / (totalCount + 1), 3, trackH / (totalCount + 1));
                gfx2.setColor(152, 107, 51);
                gfx2.fillRect(
                        trackX + 2, trackY + 2 + hasScroll * trackH / (totalCount + 1), 1, trackH / (totalCount + 1) - 2);
            }
        }
    }

    /**
     * 在 xl_k_new 底图上绘制两条百分比进度条。
     *
     * @param gfx       画笔
     * @param x         起始 x
     * @param y         起始 y
     * @param w         未使用
     * @param h         未使用
     * @param hpPercent 上方红色条百分比 (0-100)
     * @param mpPercent 下方蓝色条百分比 (0-100)
     */
    public static void drawBars(Graphics gfx, int x, int y, int w, int h, int hpPercent, int mpPercent) {
        // The base image is drawn first; the two bars are three-pixel stacks of lines drawn over
        // it at fixed offsets inside it.
        gfx.drawImage(xlKImage, x, y, 0);
        // The upper bar spans 39 px at 100 percent from x + 19: 50 percent gives 50 * 39 / 100 =
        // 19 px. Zero or negative draws nothing.
        if (hpPercent > 0) {
            gfx.setColor(13493395);
            gfx.drawLine(
                    x + 19, y + 3, x + 19 + hpPercent * 39 / 100, y + 3);
            gfx.setColor(10862187);
            gfx.drawLine(
                    x + 19, y + 4, x + 19 + hpPercent * 39 / 100, y + 4);
            gfx.setColor(7310637);
            gfx.drawLine(
                    x + 19, y + 5, x + 19 + hpPercent * 39 / 100, y + 5);
        }
        // The lower bar spans 56 px from x + 2, so 50 percent gives 28 px; the line order keeps
        // the darker middle line between two lighter ones.
        if (mpPercent > 0) {
            gfx.setColor(126, 206, 244);
            gfx.drawLine(
                    x + 2, y + 11, x + 2 + mpPercent * 56 / 100, y + 11);
            gfx.setColor(0, 104, 183);
            gfx.drawLine(
                    x + 2, y + 12, x + 2 + mpPercent * 56 / 100, y + 12);
            gfx.setColor(126, 206, 244);
            gfx.drawLine(
                    x + 2, y + 13, x + 2 + mpPercent * 56 / 100, y + 13);
        }
    }

    /**
     * 绘制子菜单/标题栏使用的深色边框 (dhk_bj / dhk_bk)。
     *
     * @param gfx    画笔
     * @param x      左上角 x
     * @param y      左上角 y
     * @param w      宽度
     * @param h      高度
     */
    public static void drawFrame(Graphics gfx, int x, int y, int w, int h) {
        // Same tiling as drawBox but with the dhk corner and edge images; the dark fill goes down
        // first so the frame pieces cover its rim.
        gfx.setColor(54, 46, 43);
        gfx.fillRect(x, y, w, h);
        int innerH = h - (dhkCornerImage.getHeight() << 1);
        gfx.setClip(x, y, w, h - dhkCornerImage.getHeight());
        int row;
        for (row = 0; row <= innerH / dhkEdgeImage.getHeight(); row++) {
            Blitter.drawTransformed(gfx, dhkEdgeImage, x, y + dhkCornerImage.getWidth() + row * dhkEdgeImage.getWidth(), 0, Blitter.ROTATE_90);
            Blitter.drawTransformed(
                    gfx, dhkEdgeImage, x + w - dhkCornerImage.getHeight(), y + dhkCornerImage.getWidth() + row * dhkEdgeImage.getWidth(), 0, Blitter.ROTATE_270);
        }
        int innerW = w - (dhkCornerImage.getWidth() << 1);
        gfx.setClip(x, y, w - dhkCornerImage.getWidth(), h);
        int col;
        for (col = 0; col <= innerW / dhkEdgeImage.getWidth(); col++) {
            gfx.drawImage(dhkEdgeImage, x + dhkCornerImage.getWidth() + col * dhkEdgeImage.getWidth(), y, 0);
            Blitter.drawTransformed(gfx, dhkEdgeImage, x + dhkCornerImage.getWidth() + col * dhkEdgeImage.getWidth(), y + h - dhkEdgeImage.getHeight(), 0, Blitter.MIRROR_Y);
        }
        gfx.setClip(0, 0, screenWidth, screenHeight);
        gfx.drawImage(dhkCornerImage, x, y, 0);
        Blitter.drawTransformed(gfx, dhkCornerImage, x, y + dhkCornerImage.getHeight() + innerH, 0, Blitter.MIRROR_Y);
        Blitter.drawTransformed(gfx, dhkCornerImage, x + w - dhkCornerImage.getWidth(), y, 0, Blitter.MIRROR_X);
        Blitter.drawTransformed(gfx, dhkCornerImage,
                x + w - dhkCornerImage.getWidth(), y + dhkCornerImage.getHeight() + innerH, 0, Blitter.MIRROR_XY);
    }

    /**
     * 绘制底部软键按钮。
     *
     * @param gfx        画笔
     * @param leftSide   true=绘制左下角区域（确定键），false=绘制右下角区域（返回键）
     */
    public static void drawButtons(Graphics gfx, boolean leftSide) {
        // Each button is the bar image plus its X-mirrored copy placed directly to the right, so
        // the label is centred at the join with anchor 17 (HCENTER | TOP).
        if (leftSide) {
            // The bar sits one pixel above the bottom edge of the screen.
            gfx.drawImage(bottomBarImage, 0, screenHeight - 1 - bottomBarImage.getHeight(), 0);
            Blitter.drawTransformed(gfx, bottomBarImage, bottomBarImage.getWidth(), screenHeight - 1 - bottomBarImage.getHeight(), 0, Blitter.MIRROR_X);
            // The confirm label is centred at x = bar width, the seam between the two halves.
            drawText(gfx, "确定", bottomBarImage.getWidth(), screenHeight - 1 - bottomBarImage.getHeight(), 17, 0);
        } else {
            gfx.drawImage(bottomBarImage, screenWidth - (bottomBarImage.getWidth() << 1), screenHeight - 1 - bottomBarImage.getHeight(), 0);
            Blitter.drawTransformed(gfx, bottomBarImage,
                    screenWidth - bottomBarImage.getWidth(), screenHeight - 1 - bottomBarImage.getHeight(), 0, Blitter.MIRROR_X);
            drawText(gfx, "返回", screenWidth - bottomBarImage.getWidth(), screenHeight - 1 - bottomBarImage.getHeight(), 17, 0);
        }
    }

    /**
     * 绘制选中项的三层渐变背景。
     *
     * @param gfx    画笔
     * @param x      起始 x
     * @param y      起始 y
     * @param w      宽度
     * @param h      高度
     */
    public static void drawTabBg(Graphics gfx, int x, int y, int w, int h) {
        // Three nested fills, each 2 px narrower, leave one-pixel bands of the first two colours
        // on both sides of the lightest centre.
        gfx.setColor(89, 73, 63);
        gfx.fillRect(x, y, w, h);
        gfx.setColor(126, 107, 90);
        gfx.fillRect(x + 1, y, w - 2, h);
        gfx.setColor(166, 146, 124);
        gfx.fillRect(x + 2, y, w - 4, h);
    }

    /**
     * 绘制列表高亮。
     * @param gfx  画笔
     * @param x    起始 x
     * @param y    起始 y
     * @param w    宽度
     * @param h    高度
     */
    public static void drawHighlight(Graphics gfx, int x, int y, int w, int h) {
        // Only the lightest fill, inset 2 px on each side, so it lines up with the centre of
        // drawTabBg.
        gfx.setColor(166, 146, 124);
        gfx.fillRect(x + 2, y, w - 4, h);
    }

    /**
     * 填充全屏背景色并绘制底部软键按钮。
     */
    public static void drawBackground(Graphics gfx) {
        // The background must be drawn first each frame, since it covers the whole screen.
        gfx.setColor(14265730);
        gfx.fillRect(0, 0, screenWidth, screenHeight);
        // The confirm key is hidden on the skill (4) and status (5) screens, and when menuTab is 0
        // with a category other than 0, where confirm does nothing in state 0; the back key is
        // always drawn.
        if ((menuTab != 0 || selIndex == 0) && (menuTab < 4 || state == 99) && state != 4 && state != 5) {
            drawButtons(gfx, true);
        }
        drawButtons(gfx, false);
    }

    public static void drawSoftKeys(Graphics gfx) {
        // Confirm is hidden while GameCanvas.helpOpen is set or the canvas is in state 11 or 12;
        // back is always shown.
        if (!GameCanvas.helpOpen && GameCanvas.getState() != 11 && GameCanvas.getState() != 12) {
            drawButtons(gfx, true);
        }
        drawButtons(gfx, false);
    }

    /**
     * 绘制提示消息框。
     * 面板宽度分几帧展开：tipCountdown 每帧递减，降到1后才绘制文字。
     *
     * @param content  消息内容
     * @param textColor 文字颜色
     */
    private static void drawMessageBox(Graphics gfx, int x, int y, int w, int h, String content, int textColor) {
        // The panel is placed from GameCanvas.screenWidth at fixed y 57 and height 52, whatever
        // position the caller passes.
        int panelW = GameCanvas.screenWidth - 20;
        // Unfold width per frame: on the first call (countdown 3) it is a fixed 15 px, then panelW
        // / 2, then panelW. With a 240 px screen, panelW is 220, giving 15, 110 and 220.
        tipPanelWidth = panelW / tipCountdown;
        if (tipCountdown >= 3) {
            tipPanelWidth = 15;
        }
        drawPanel(gfx, 10 + panelW / 2 - tipPanelWidth / 2, 57, tipPanelWidth, 52);
        // Text is drawn only once the countdown reaches 1, so a new message needs two frames of
        // unfolding before its text appears.
        if (tipCountdown > 1) {
            tipCountdown--;
            return;
        }
        // Wrap width is the panel width minus four font widths, 220 - 48 = 172 px on a 240 px
        // screen.
        String[] lines = wrapText(content, panelW - (fontSize << 2));
        for (int i = 0; i < lines.length; i++) {
            // Lines are 16 px apart and centred in a 46 px band: two lines start at 60 + (46 - 32)
            // / 2 = 67 and 83, centred horizontally with anchor 17.
            drawText(gfx, lines[i],
                    10 + panelW / 2, 60 + (46 - 16 * lines.length) / 2 + (i << 4), 17, textColor);
        }
    }

    /**
     * 重置消息框的展开动画。
     */
    public static void resetMessageBox() {
        // Must be called before showing a new message, or the box appears already open;
        // updateStore does this before states 22 and 28 and before each toast.
        tipPanelWidth = 0;
        tipCountdown = 3;
    }

    // ==================== 人物菜单（state 0,1,4,5,7,8,99） ====================

    public final void updateMenu() {
        // State 99 is the top tab list; 0 lists items and 7 picks who uses one; 1 shows equipment
        // slots and 8 picks an item for a slot; 4 shows skills and 5 status. isConfirmPressed or
        // key 17 confirms and key 18 steps back one level.
        switch (state) {
        case 1:
            // Key codes 10 or 4 step the party slot back and 12 or 6 forward, wrapping: with
            // roleCount 2, slot 0 goes to 1.
            if (GameCanvas.consumeKey(10) || GameCanvas.consumeKey(4)) {
                if (--selIndex < 0) {
                    selIndex = (byte) (roleCount - 1);
                }
                // The hero object follows the cursor so drawEquip's stat preview compares against
                // the right hero.
                roleSelected = GameCanvas.heroes[selIndex];
            }

            if (GameCanvas.consumeKey(12) || GameCanvas.consumeKey(6)) {
                if (++selIndex >= roleCount) {
                    selIndex = 0;
                }
                roleSelected = GameCanvas.heroes[selIndex];
            }

            // Key codes 11 or 2 and 13 or 8 cycle the slot through 0 to 2; the list is reloaded
            // because each slot draws from its own stock table.
            if (GameCanvas.consumeKey(11) || GameCanvas.consumeKey(2)) {
                selCol--;
                if (selCol < 0) {
                    selCol = 2;
                }
                loadEquipList();
            }
            if (GameCanvas.consumeKey(13) || GameCanvas.consumeKey(8)) {
                selCol++;
                if (selCol >= 3) {
                    selCol = 0;
                }
                loadEquipList();
            }

            if (GameCanvas.isConfirmPressed() || GameCanvas.consumeKey(17)) {
                // For every party member except the one in slot 0, confirm on the weapon slot is
                // ignored, so only that hero's weapon can be changed here.
                if (selIndex != 0 && selCol == 0) {
                    return;
                }
                // The item picker opens only with something to pick; armor and accessory lists
                // always count the unequip row, so they open even with empty stock.
                if (entryCount > 0) {
                    selItem = 0;
                    scrollOffset = 0;
                    scrollPos = 0;
                    state = 8;
                }
            }

            // Back from the equipment screen goes straight to the tab list.
            if (GameCanvas.consumeKey(18)) {
                state = 99;
                return;
            }
            break;

        // The skill screen only moves selIndex; drawSkill reads skills through
        // getRoleId(selIndex), so roleSelected need not be updated here.
        case 4:
            if (GameCanvas.consumeKey(10) || GameCanvas.consumeKey(4)) {
                if (--selIndex < 0) {
                    selIndex = (byte) (roleCount - 1);
                }
            }
            if (GameCanvas.consumeKey(12) || GameCanvas.consumeKey(6)) {
                if (++selIndex >= roleCount) {
                    selIndex = 0;
                }
            }

            if (GameCanvas.consumeKey(18)) {
                state = 99;
                return;
            }
            break;
        // Status view: same wrapping as state 1, and roleSelected is refreshed because drawStatus
        // reads its stats from that object.
        case 5:
            if (GameCanvas.consumeKey(10) || GameCanvas.consumeKey(4)) {
                if (--selIndex < 0) {
                    selIndex = (byte) (roleCount - 1);
                }
                roleSelected = GameCanvas.heroes[selIndex];
            }
            if (GameCanvas.consumeKey(12) || GameCanvas.consumeKey(6)) {
                if (++selIndex >= roleCount) {
                    selIndex = 0;
                }
                roleSelected = GameCanvas.heroes[selIndex];
            }

            if (GameCanvas.consumeKey(18)) {
                state = 99;
                return;
            }
            break;
        // selItem picks which party member receives the item, wrapping over roleCount; for a
        // party-wide item it moves but is not used.
        case 7:
            if (GameCanvas.consumeKey(11) || GameCanvas.consumeKey(2)) {
                selItem--;
                if (selItem < 0) {
                    selItem = (byte) (roleCount - 1);
                }
            }

            if (GameCanvas.consumeKey(13) || GameCanvas.consumeKey(8)) {
                selItem++;
                if (selItem >= roleCount) {
                    selItem = 0;
                }
            }

            // The heal amount is column 2 of the item's row: one target for effect 0, every party
            // member for effect 1. The item id is read before removeItem, because removing the
            // last one can drop the row, which loadItemList then rebuilds.
            if (GameCanvas.isConfirmPressed() || GameCanvas.consumeKey(17)) {
                if (pendingEffect == 0) {
                    // getRoleId turns the party slot into the role id that getRole and addRoleHp
                    // expect.
                    addRoleHp(getRoleId(selItem), GameData.getItemRow(stockTable[selCol][0])[2]);
                } else if (pendingEffect == 1) {
                    for (int i = 0; i < roleCount; i++) {
                        addRoleHp(getRoleId(i), GameData.getItemRow(stockTable[selCol][0])[2]);
                    }
                }

                // One item is consumed per use; the cursors reset and the list reloads so the
                // counts match the stock again.
                GameData.getInstance().removeItem(stockTable[selCol][0], (short) 1);
                selCol = 0;
                selItem = 0;
                scrollOffset = 0;
                scrollPos = 0;
                loadItemList();
                state = 0;
            }
            if (GameCanvas.consumeKey(18)) {
                state = 0;
                return;
            }
            break;
        // The list scrolls with a window of skillVisibleRows rows. With 6 entries and 4 rows,
        // going down from scrollPos 3 clamps scrollPos to 3 and moves scrollOffset to 1, and never
        // past 6 - 4 = 2.
        case 8:
            if (GameCanvas.consumeKey(11) || GameCanvas.consumeKey(2)) {
                selItem--;
                if (selItem < 0) {
                    // Wrapping up from the first row jumps to the last one. With 6 entries that is
                    // selItem 5, scrollPos 3, scrollOffset 2; a list that fits shows from the top
                    // with the cursor on its last row.
                    selItem = (byte) (entryCount - 1);
                    if (entryCount <= skillVisibleRows) {
                        scrollPos = entryCount - 1;
                        scrollOffset = 0;
                        return;
                    }
                    scrollPos = skillVisibleRows - 1;
                    scrollOffset = entryCount - skillVisibleRows;
                    return;
                }
                // Moving up above the window's first row keeps the cursor there and scrolls the
                // window up one row, not below 0.
                if (--scrollPos < 0) {
                    scrollPos = 0;
                    if (--scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                }
            }
            if (GameCanvas.consumeKey(13) || GameCanvas.consumeKey(8)) {
                selItem++;
                if (selItem >= entryCount) {
                    selItem = 0;
                    scrollPos = 0;
                    scrollOffset = 0;
                    return;
                }
                // With a list that fits, the cursor can go no further than the last row; in a
                // longer list, going past the bottom row scrolls instead.
                scrollPos++;
                if (entryCount <= skillVisibleRows) {
                    if (scrollPos >= entryCount) {
                        scrollPos = entryCount - 1;
                    }
                } else if (scrollPos >= skillVisibleRows) {
                    scrollPos = (short) (skillVisibleRows - 1);
                    if (++scrollOffset >= entryCount - skillVisibleRows) {
                        scrollOffset = (short) (entryCount - skillVisibleRows);
                    }
                }
            }

            if (GameCanvas.isConfirmPressed() || GameCanvas.consumeKey(17)) {
                // On armor and accessory slots row 0 is the unequip entry, and confirming it with
                // nothing equipped does nothing.
                if (selCol != 0 && selItem == 0 && getEquippedId(getRoleId(selIndex), selCol) <= 0) {
                    return;
                }
                // Weapon slot: rows map straight to stock rows. Any equipped weapon (id above 0)
                // goes back to the stock before the new one is set and one is taken from the
                // stock.
                if (selCol == 0) {
                    if (getEquippedId(getRoleId(selIndex), selCol) > 0) {
                        GameData.getInstance().addItem((short) getEquippedId(getRoleId(selIndex), selCol), (short) 1);
                    }
                    setEquippedId(getRoleId(selIndex), selCol, stockTable[selItem][0]);
                    GameData.getInstance().removeItem(stockTable[selItem][0], (short) 1);
                } else if (selItem == 0) {
                    if (getEquippedId(getRoleId(selIndex), selCol) > 0) {
                        GameData.getInstance().addItem((short) getEquippedId(getRoleId(selIndex), selCol), (short) 1);
                    }
                    setEquippedId(getRoleId(selIndex), selCol, 0);
                } else {
                    // Other slots: list row n is stock row n - 1, because row 0 is the unequip
                    // entry. The old item returns to the stock first, as for weapons.
                    if (getEquippedId(getRoleId(selIndex), selCol) > 0) {
                        GameData.getInstance().addItem((short) getEquippedId(getRoleId(selIndex), selCol), (short) 1);
                    }
                    setEquippedId(getRoleId(selIndex), selCol, stockTable[selItem - 1][0]);
                    GameData.getInstance().removeItem(stockTable[selItem - 1][0], (short) 1);
                }
                // Back to the slot screen with the list reloaded, since the stock counts just
                // changed.
                selItem = 0;
                scrollOffset = 0;
                scrollPos = 0;
                loadEquipList();
                state = 1;
            }
            if (GameCanvas.consumeKey(18)) {
                selItem = 0;
                scrollOffset = 0;
                scrollPos = 0;
                state = 1;
                return;
            }
            break;
        // In the item view, keys 10/4 and 12/6 change category and reset the row, while 11/2 and
        // 13/8 move the row with the same windowing as state 8, using visibleRows (5).
        case 0:
            if (GameCanvas.consumeKey(10) || GameCanvas.consumeKey(4)) {
                if (--selIndex < 0) {
                    selIndex = (byte) (subTabNames.length - 1);
                }
                selCol = 0;
                scrollOffset = 0;
                scrollPos = 0;
                loadItemList();
            }
            if (GameCanvas.consumeKey(12) || GameCanvas.consumeKey(6)) {
                if (++selIndex >= subTabNames.length) {
                    selIndex = 0;
                }
                selCol = 0;
                scrollOffset = 0;
                scrollPos = 0;
                loadItemList();
            }
            // Wrapping up from the first row: with 8 entries and 5 visible rows, selCol becomes 7,
            // scrollPos 4 and scrollOffset 3.
            if (GameCanvas.consumeKey(11) || GameCanvas.consumeKey(2)) {
                selCol--;
                if (selCol < 0) {
                    selCol = (byte) (entryCount - 1);
                    if (entryCount <= visibleRows) {
                        scrollPos = entryCount - 1;
                        scrollOffset = 0;
                        return;
                    }
                    scrollPos = visibleRows - 1;
                    scrollOffset = entryCount - visibleRows;
                    return;
                }
                if (--scrollPos < 0) {
                    scrollPos = 0;
                    if (--scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                }
            }
            if (GameCanvas.consumeKey(13) || GameCanvas.consumeKey(8)) {
                selCol++;
                if (selCol >= entryCount) {
                    selCol = 0;
                    scrollPos = 0;
                    scrollOffset = 0;
                    return;
                }
                scrollPos++;
                if (entryCount <= visibleRows) {
                    if (scrollPos >= entryCount) {
                        scrollPos = entryCount - 1;
                    }
                } else if (scrollPos >= visibleRows) {
                    scrollPos = (short) (visibleRows - 1);
                    if (++scrollOffset >= entryCount - visibleRows) {
                        scrollOffset = (short) (entryCount - visibleRows);
                    }
                }
            }
            // Only category 0 can be used; selItem is reset first so the target picker starts on
            // the first party slot.
            if (GameCanvas.isConfirmPressed() || GameCanvas.consumeKey(17)) {
                selItem = 0;
                if (selIndex != 0) {
                    return;
                }
                // Item 4000 gives 4000 / 100 % 10 = 0, one target; 4200 gives 2, which opens no
                // target screen and leaves state 0 unchanged.
                if (entryCount > 0) {
                    // 物品编号的百位：0=单人使用，1=全体使用
                    pendingEffect = stockTable[selCol][0] / 100 % 10;
                    if (pendingEffect == 0 || pendingEffect == 1) {
                        state = 7;
                    }
                }
            }
            if (GameCanvas.consumeKey(18)) {
                state = 99;
                return;
            }
            break;
        // On the tab list, keys 11/2 and 13/8 cycle menuTab over the four tabs with wrap; confirm
        // resets every cursor and opens the chosen screen, loading the list it needs first.
        case 99:
            if (GameCanvas.consumeKey(11) || GameCanvas.consumeKey(2)) {
                if (--menuTab < 0) {
                    menuTab = (byte) (tabNames.length - 1);
                }
            }
            if (GameCanvas.consumeKey(13) || GameCanvas.consumeKey(8)) {
                if (++menuTab >= tabNames.length) {
                    menuTab = 0;
                }
            }
            // Cursors are reset before loading, because loadItemList and loadEquipList pick their
            // tables from selIndex and selCol.
            if (GameCanvas.isConfirmPressed() || GameCanvas.consumeKey(17)) {
                selIndex = 0;
                selCol = 0;
                selItem = 0;
                scrollOffset = 0;
                scrollPos = 0;
                switch (menuTab) {
                    case 0:
                        loadItemList();
                        state = 0;
                        break;
                    case 1:
                        loadEquipList();
                        roleSelected = GameCanvas.heroes[selIndex];
                        state = 1;
                        break;
                    case 2:
                        state = 4;
                        break;
                    case 3:
                        roleSelected = GameCanvas.heroes[selIndex];
                        state = 5;
                        break;
                    default:
                        break;
                }
            }
            // Back from the tab list only clears running; the state stays 99 for the next time the
            // menu runs.
            if (GameCanvas.consumeKey(18)) {
                running = false;
                return;
            }
            break;
        default:
            break;
        }
    }

    public final void drawMenu(Graphics gfx) {
        // States 1 and 8 share the equipment screen, and 0 and 7 share the item screen, with state
        // 7 adding a blinking target highlight.
        switch (state) {
        case 1:
            drawEquip(gfx);
            break;
        case 4:
            drawSkill(gfx);
            break;
        case 5:
            drawStatus(gfx);
            break;
        case 0:
        case 7:
            drawBackground(gfx);

            // 顶部面板
            int titleW = screenWidth - 4;
            // A 37 px bar with rotated arrows at both ends holds the category labels.
            drawFrame(gfx, 2, 2, titleW, 37);
            Blitter.drawTransformed(gfx,
                    arrowImage, 12, 2 + (37 - arrowImage.getHeight()) / 2, 0, Blitter.ROTATE_90);
            Blitter.drawTransformed(gfx, arrowImage,
                    titleW + 2 - 10 - arrowImage.getWidth(), 2 + (37 - arrowImage.getHeight()) / 2, 0, Blitter.ROTATE_270);
            // Label x = 12 + (titleW - 20) * (i + 1) / (n + 1) spreads n labels evenly: on a 240
            // px screen titleW is 236 and four labels sit at 55, 98, 141 and 184.
            for (int i = 0; i < subTabNames.length; i++) {
                if (i == selIndex) {
                    drawHighlight(gfx,
                            12 + (titleW - 20) * (i + 1) / (subTabNames.length + 1) - fontSize * 3 / 2, 11, fontSize * 3, 19);
                    drawText(gfx, subTabNames[i],
                            12 + (titleW - 20) * (i + 1) / (subTabNames.length + 1), 13, 17, 16777215);
                    drawText(gfx, subTabNames[i],
                            12 + (titleW - 20) * (i + 1) / (subTabNames.length + 1), 13, 17, 16777215);
                } else {
                    drawText(gfx, subTabNames[i],
                            12 + (titleW - 20) * (i + 1) / (subTabNames.length + 1), 13, 17, 10916476);
                    drawText(gfx, subTabNames[i],
                            12 + (titleW - 20) * (i + 1) / (subTabNames.length + 1), 13, 17, 10916476);
                }
            }

            // 物品列表面板
            int listH = 176;
            int listW = 97;
            int listY = 62;
            int listX = 12;
            // maxScroll comes from loadItemList (entryCount - visibleRows); at zero or below no
            // scrollbar is drawn.
            drawScrollBar(gfx, listX, listY, listW, listH, maxScroll, scrollOffset);
            // A list that fits is drawn from row 0; rows sit at i * 146 / 5, that is 0, 29, 58, 87
            // and 116 px below listY + 15.
            if (entryCount <= visibleRows) {
                for (int i = 0; i < entryCount; i++) {
                    if (i == selCol) {
                        drawHighlight(gfx,
                                listX + 6, listY + 15 + i * 146 / visibleRows + 1, 83, lineHeight + 4);
                        drawText(gfx, entryNames[i][0],
                                listX + frameCornerImage.getWidth() - 5, listY + 15 + i * 146 / visibleRows, 0, 16777215);
                        // The count is right-aligned with anchor 24 (RIGHT | TOP) against the
                        // list's inner right edge.
                        drawText(gfx, "" + stockTable[i][1],
                                listX + listW - frameCornerImage.getWidth() + 4 - 2, listY + 15 + i * 146 / visibleRows, 24, 16777215);
                    } else {
                        drawText(gfx, entryNames[i][0],
                                listX + frameCornerImage.getWidth() - 5, listY + 15 + i * 146 / visibleRows, 0, 10916476);
                        drawText(gfx, "" + stockTable[i][1],
                                listX + listW - frameCornerImage.getWidth() + 4 - 2, listY + 15 + i * 146 / visibleRows, 24, 10916476);
                    }
                }
            } else {
                // A longer list draws exactly visibleRows rows from scrollOffset, which relies on
                // the update code keeping scrollOffset at or below entryCount - visibleRows.
                for (int i = scrollOffset; i < visibleRows + scrollOffset; i++) {
                    if (i == selCol) {
                        drawHighlight(gfx,
                                listX + 6, listY + 15 + 146 * (i - scrollOffset) / visibleRows - 1, 77, lineHeight + 4 - 3 + 5);
                        drawText(gfx, entryNames[i][0],
                                listX + frameCornerImage.getWidth() - 5, listY + 15 + 146 * (i - scrollOffset) / visibleRows, 0, 16777215);
                        drawText(gfx, "" + stockTable[i][1],
                                listX + listW - frameCornerImage.getWidth() + 4 - 7, listY + 15 + 146 * (i - scrollOffset) / visibleRows, 24, 16777215);
                    } else {
                        drawText(gfx, entryNames[i][0],
                                listX + frameCornerImage.getWidth() - 5, listY + 15 + 146 * (i - scrollOffset) / visibleRows, 0, 10916476);
                        drawText(gfx, "" + stockTable[i][1],
                                listX + listW - frameCornerImage.getWidth() + 4 - 7, listY + 15 + 146 * (i - scrollOffset) / visibleRows, 24, 10916476);
                    }
                }
            }

            // Party cards appear only for category 0, the usable items, stacked 86 px apart from
            // listY.
            if (selIndex == 0) {
                for (int i = 0; i < roleCount; i++) {
                    int roleId = getRoleId(i);
                    int cardH = 88;
                    int cardW = 105;
                    int cardY = listY + i * 86;
                    int cardX = 110;
                    drawBox(gfx, cardX, cardY, cardW, cardH, false);

                    // While choosing a target, a single-target item blinks only card selItem, and
                    // a party-wide item blinks every card.
                    if (state == 7) {
                        if (pendingEffect == 0) {
                            if (i == selItem && blinkOn(blinkPeriod, 2)) {
                                drawBox(gfx, cardX, cardY, cardW, cardH, true);
                            }
                        } else if (pendingEffect == 1 && blinkOn(blinkPeriod, 2)) {
                            drawBox(gfx, cardX, cardY, cardW, cardH, true);
                        }
                    }

                    // The number drawn with the damage digits next to djBarImage is the hero's
                    // heroLevel.
                    short attack = getRole(roleId).heroLevel;
                    int currentHp = getRole(roleId).hp;
                    int maxHp = getRole(roleId).getMaxHp();
                    Image roleFace;
                    switch (roleId) {
                    case 0:
                        roleFace = xtxGzzImage;
                        break;
                    case 1:
                        roleFace = xtxXykImage;
                        break;
                    default:
                        roleFace = xtxGzzImage;
                        break;
                    }

                    Blitter.drawTransformed(gfx,
                            roleFace, cardX + frameCornerImage.getWidth() - 6, cardY + cardH - 9 - cdCImage.getHeight() - 10, 36, Blitter.MIRROR_X);
                    gfx.drawImage(djBarImage,
                            192, cardY + frameCornerImage.getHeight() + 2, 24);
                    drawDigits(gfx,
                            damageDigitsImage, attack, 207, cardY + frameCornerImage.getHeight() + 2, 10);
                    gfx.setClip(0, 0, screenWidth, screenHeight);
                    // HP is drawn right-aligned as current, separator, maximum: the maximum ends
                    // at the card's inner edge, a 5x7 cell of digitFont at x 50 sits left of it,
                    // and the current value ends at that cell.
                    drawDigits(gfx,
                            digitFont, maxHp, cardX + cardW - frameCornerImage.getWidth() - 2, cardY + cardH - 9 - cdCImage.getHeight() - digitFont.getHeight(), 12);
                    // The separator's x is the right edge minus (digits in max + 1) * 5: a max of
                    // 120 has 3 digits, so it sits 20 px left of the edge.
                    Blitter.drawRegion(50, 0, 5, 7, cardX + cardW - frameCornerImage.getWidth() - 2 - (digitCount(maxHp) + 1) * 5, cardY + cardH - 9 - cdCImage.getHeight() - digitFont.getHeight(), gfx, digitFont, Blitter.TRANS_NONE, 0);
                    drawDigits(gfx,
                            digitFont, currentHp, cardX + cardW - frameCornerImage.getWidth() - 2 - (digitCount(maxHp) + 1) * 5, cardY + cardH - 9 - cdCImage.getHeight() - digitFont.getHeight(), 12);
                    drawDescription(gfx, -14, 247);
                }
            }
            // For the equipment categories the right box lists six stats of the highlighted item,
            // read from item-row columns 2, 5, 3, 4, 7 and 6 in label order; with an empty list
            // every value shows 0.
            if (selIndex > 0 && selIndex < 4) {
                drawBox(gfx, 110, 62, 105, 185, false);
                int i = 0;

                while (i < 6) {
                    // Stat rows are GameCanvas.lineHeight + 6 apart, starting 68 px down.
                    int rowY = 63 + (GameCanvas.lineHeight + 6) * i + 5;
                    byte rowH = GameCanvas.lineHeight;
                    String str = null;
                    short delta = 0;

                    switch (i) {
                    case 0:
                        str = "体力";
                        if (entryCount > 0) {
                            delta = GameData.getItemRow(stockTable[selCol][0])[2];
                        }
                        break;
                    case 1:
                        str = "防御";
                        if (entryCount > 0) {
                            delta = GameData.getItemRow(stockTable[selCol][0])[5];
                        }
                        break;
                    case 2:
                        str = "攻击";
                        if (entryCount > 0) {
                            delta = GameData.getItemRow(stockTable[selCol][0])[3];
                        }
                        break;
                    case 3:
                        str = "内功";
                        if (entryCount > 0) {
                            delta = GameData.getItemRow(stockTable[selCol][0])[4];
                        }
                        break;
                    case 4:
                        str = "暴击";
                        if (entryCount > 0) {
                            delta = GameData.getItemRow(stockTable[selCol][0])[7];
                        }
                        break;
                    case 5:
                        str = "幸运";
                        if (entryCount > 0) {
                            delta = GameData.getItemRow(stockTable[selCol][0])[6];
                        }
                        break;
                    default:
                        break;
                    }

                    drawText(gfx, str + "  " + delta,
                            120, rowY + (rowH - lineHeight) / 2, 0, 10916476);
                    i++;
                }
            }
            break;
        case 99:
            // Tab list screen: the tab column on the left, one card per party member on the right,
            // and money below the tabs.
            drawBackground(gfx);
            // 左侧菜单框
            drawFrame(gfx, 11, 10, 80, 255);
            for (int i = 0; i < tabNames.length; i++) {
                if (i == menuTab) {
                    // Tabs are lineHeight + 26 = 38 px apart; the highlight starts 2 px below the
                    // label's top.
                    drawTabBg(gfx, 22, 25 + i * (lineHeight + 25 + 1) + 2, 60, lineHeight - 2 + 5);
                    drawText(gfx, tabNames[i], 51, 25 + i * (lineHeight + 25 + 1), 17, 16777215);
                } else {
                    drawText(gfx, tabNames[i], 51, 25 + i * (lineHeight + 25 + 1), 17, 10916476);
                }
            }
            // 角色状态栏
            for (int i = 0; i < roleCount; i++) {
                int roleId = getRoleId(i);
                // Cards are 120 px apart, so a party of two fits between y 25 and 233.
                int cardY = 25 + i * 120;
                Image roleFace = null;

                drawBox(gfx, 103, cardY, 102, 88, false);
                short attack = getRole(roleId).heroLevel;
                int currentHp = getRole(roleId).hp;
                int maxHp = getRole(roleId).getMaxHp();
                int counter = getRole(roleId).exp;
                int weight = getRole(roleId).getNextLevelExp();
                switch (roleId) {
                case 0:
                    roleFace = xtxGzzImage;
                    break;
                case 1:
                    roleFace = xtxXykImage;
                    break;
                default:
                    break;
                }

                Blitter.drawTransformed(gfx,
                        roleFace, 108 + frameCornerImage.getWidth() - 3, cardY + 6, 20, Blitter.MIRROR_X);
                gfx.drawImage(djBarImage,
                        166, cardY + 8, 24);
                drawDigits(gfx,
                        damageDigitsImage, attack, 186, cardY + 9, 10);

                // 经验条
                gfx.drawImage(cdCImage,
                        113, cardY + 88 - 2 - 12, 36);
                // The EXP bar is shown by clipping: the clip width is exp * (bar width - 2) /
                // next-level exp, then fill tiles are laid across the whole bar and only the
                // clipped part shows. With an 80 px bar and 30 of 100 exp, 23 px show.
                gfx.setClip(114, cardY + 88 - 2 - 12 - 5, counter * (cdCImage.getWidth() - 2) / weight, 5);
                for (int j = 0; j <= cdCImage.getWidth() / cdTImage.getWidth(); j++) {
                    gfx.drawImage(cdTImage,
                            113 + j * cdTImage.getWidth(), cardY + 88 - 2 - 12 - 10, 0);
                }
                gfx.setClip(0, 0, screenWidth, screenHeight);

                gfx.drawImage(jingyanBarImage,
                        113, cardY + 88 - 2 - 12 - cdCImage.getHeight(), 36);
                drawDigits(gfx, digitFont, weight, 201 - frameCornerImage.getWidth() + 3, cardY + 88 - 2 - 12 - cdCImage.getHeight() - digitFont.getHeight(), 12);
                Blitter.drawRegion(50, 0, 5, 7, 201 - frameCornerImage.getWidth() + 3 - (digitCount(weight) + 1) * 5, cardY + 88 - 2 - 12 - cdCImage.getHeight() - digitFont.getHeight(), gfx, digitFont, Blitter.TRANS_NONE, 0);
                drawDigits(gfx, digitFont, counter, 201 - frameCornerImage.getWidth() + 3 - (digitCount(weight) + 1) * 5, cardY + 88 - 2 - 12 - cdCImage.getHeight() - digitFont.getHeight(), 12);

                // 血条
                gfx.drawImage(cdCImage,
                        113, cardY + 88 - 2 - 24 - cdCImage.getHeight(), 36);
                // Same clipped fill for HP, scaled by currentHp / maxHp, placed one row above the
                // EXP bar.
                gfx.setClip(114, cardY + 88 - 2 - 24 - cdCImage.getHeight() - 5, currentHp * (cdCImage.getWidth() - 2) / maxHp, 5);
                for (int j = 0; j <= cdCImage.getWidth() / cdTImage.getWidth(); j++) {
                    gfx.drawImage(cdTImage,
                            113 + j * cdTImage.getWidth(), cardY + 88 - 2 - 24 - cdCImage.getHeight() - 5, 0);
                }
                gfx.setClip(0, 0, screenWidth, screenHeight);

                gfx.drawImage(smBarImage,
                        113, cardY + 88 - 2 - 24 - (cdCImage.getHeight() << 1), 36);
                drawDigits(gfx, digitFont, maxHp, 201 - frameCornerImage.getWidth() + 3, cardY + 88 - 2 - 24 - (cdCImage.getHeight() << 1) - digitFont.getHeight(), 12);
                Blitter.drawRegion(50, 0, 5, 7, 201 - frameCornerImage.getWidth() + 3 - (digitCount(maxHp) + 1) * 5, cardY + 88 - 2 - 24 - (cdCImage.getHeight() << 1) - digitFont.getHeight(), gfx, digitFont, Blitter.TRANS_NONE, 0);
                drawDigits(gfx, digitFont, currentHp, 201 - frameCornerImage.getWidth() + 3 - (digitCount(maxHp) + 1) * 5, cardY + 88 - 2 - 24 - (cdCImage.getHeight() << 1) - digitFont.getHeight(), 12);
            }

            // 金钱显示
            gfx.drawImage(jqIconImage, 38, 110 + (35 - jqIconImage.getHeight()) / 2 + 80, 17);
            drawDigits(gfx, moneyDigitsImage, GameData.money, 60, 110 + (35 - moneyDigitsImage.getHeight()) / 2 + 15 + 80, 10);
            drawButtons(gfx, true);
            break;
        case 8:
            drawEquip(gfx);
            break;
        default:
            break;
        }
    }

    // ==================== 数据加载方法 ====================

    private void loadItemList() {
        // selIndex picks one of the GameData stock tables. Names are fetched for every row of the
        // table, but only the first entryCount rows are listed.
        switch (selIndex) {
        case 0:
            stockTable = GameData.itemStock;
            entryCount = GameData.countItems(stockTable);
            // A new names array is made on every reload, so rows added or removed by use or equip
            // are picked up.
            entryNames = new String[stockTable.length][2];
            for (int i = 0; i < stockTable.length; i++) {
                entryNames[i] = GameData.getItemStrings(stockTable[i][0]);
            }
            break;
        case 1:
            stockTable = GameData.weaponStock;
            entryCount = GameData.countItems(stockTable);
            entryNames = new String[stockTable.length][2];
            for (int i = 0; i < stockTable.length; i++) {
                entryNames[i] = GameData.getItemStrings(stockTable[i][0]);
            }
            break;
        case 2:
            stockTable = GameData.armorStock;
            entryCount = GameData.countItems(stockTable);
            entryNames = new String[stockTable.length][2];
            for (int i = 0; i < stockTable.length; i++) {
                entryNames[i] = GameData.getItemStrings(stockTable[i][0]);
            }
            break;
        case 3:
            stockTable = GameData.accessoryStock;
            entryCount = GameData.countItems(stockTable);
            entryNames = new String[stockTable.length][2];
            for (int i = 0; i < stockTable.length; i++) {
                entryNames[i] = GameData.getItemStrings(stockTable[i][0]);
            }
            break;
        case 4:
            stockTable = GameData.specialItemStock;
            entryCount = GameData.countItems(stockTable);
            entryNames = new String[stockTable.length][2];
            for (int i = 0; i < stockTable.length; i++) {
                entryNames[i] = GameData.getItemStrings(stockTable[i][0]);
            }
            break;
        default:
            break;
        }
        // Negative when the list fits, which drawScrollBar treats as no scrollbar.
        maxScroll = entryCount - visibleRows;
    }

    private void drawDescription(Graphics gfx, int x, int y) {
        // The description goes at fixed positions (label at x 1, y 257), whatever x and y are
        // passed.
        drawText(gfx, "说明：", 1, 257, 0, 16777215);
        if (entryCount > 0) {
            // The highlighted row's description, index 1 of its name pair, is wrapped at 156 px
            // and drawn in 16 px lines after the three-character label.
            String[] lines = wrapText(entryNames[selCol][1], fontSize * 13);

            for (int i = 0; i < lines.length; i++) {
                drawText(gfx,
                        lines[i], 1 + fontSize * 3, 257 + (i << 4), 0, 16777215);
            }
        } else {
            drawText(gfx, "无！",
                    1 + fontSize * 3, 257, 0, 16777215);
        }
    }

    private void loadEquipList() {
        // selCol chooses weapon, armor or accessory stock. Armor and accessories count one extra
        // row for unequip, while weapons have no such row.
        switch (selCol) {
        case 0:
            stockTable = GameData.weaponStock;
            entryCount = GameData.countItems(stockTable);
            entryNames = new String[stockTable.length][2];
            for (int i = 0; i < stockTable.length; i++) {
                entryNames[i] = GameData.getItemStrings(stockTable[i][0]);
            }
            break;
        case 1:
            stockTable = GameData.armorStock;
            entryCount = GameData.countItems(stockTable) + 1;
            entryNames = new String[stockTable.length][2];
            for (int i = 0; i < stockTable.length; i++) {
                entryNames[i] = GameData.getItemStrings(stockTable[i][0]);
            }
            break;
        case 2:
            stockTable = GameData.accessoryStock;
            entryCount = GameData.countItems(stockTable) + 1;
            entryNames = new String[stockTable.length][2];
            for (int i = 0; i < stockTable.length; i++) {
                entryNames[i] = GameData.getItemStrings(stockTable[i][0]);
            }
            break;
        default:
            break;
        }
        // The scroll range uses the four-row window of the equipment list.
        maxScroll = entryCount - skillVisibleRows;
    }

    // ==================== 装备 ====================

    private void drawEquip(Graphics gfx) {
        // Layout: party tabs on top, the three slots with what is equipped, the candidate list
        // below them, and a stat panel on the right.
        drawBackground(gfx);
        // 顶部角色选择栏
        drawRoleTabs(gfx, 2, 2, screenWidth - 4, 37, roleCount);
        // 装备槽位显示
        String[] slots = {"武器", "防御", "饰品"};
        gfx.setColor(247, 181, 81);

        // Slots are GameCanvas.lineHeight + 15 apart; the current slot gets a highlight behind its
        // line.
        for (int i = 0; i < slots.length; i++) {
            if (i == selCol) {
                drawHighlight(gfx,
                        -3, 50 + (GameCanvas.lineHeight + 15) * i + 1, 108, lineHeight + 4);
            }
            drawText(gfx, slots[i],
                    -12 + frameCornerImage.getWidth(), 50 + (GameCanvas.lineHeight + 15) * i, 0, 16776960);
            if (i == selCol) {
                // An id of 0 or below marks an empty slot. The equipped item's name is
                // right-aligned with anchor 24, white for the current slot.
                if (getEquippedId(getRoleId(selIndex), i) <= 0) {
                    drawText(gfx, "未装备",
                            108 - frameCornerImage.getWidth() + 8, 50 + (GameCanvas.lineHeight + 15) * i, 24, -1);
                } else {
                    drawText(gfx, GameData.getItemStrings(
                                    (short) getEquippedId(getRoleId(selIndex), i))[0],
                            116 - frameCornerImage.getWidth(), 50 + (GameCanvas.lineHeight + 15) * i, 24, -1);
                }
            } else if (getEquippedId(getRoleId(selIndex), i) <= 0) {
                drawText(gfx, "未装备",
                        108 - frameCornerImage.getWidth() + 8, 50 + (GameCanvas.lineHeight + 15) * i, 24, 10916476);
            } else {
                drawText(gfx, GameData.getItemStrings(
                        (short) getEquippedId(getRoleId(selIndex), i))[0],
                        116 - frameCornerImage.getWidth(), 50 + (GameCanvas.lineHeight + 15) * i, 24, 10916476);
            }
        }

        // 物品列表面板
        int listH = 127;
        int listW = 120;
        int listY = 144;
        int listX = 1;
        Graphics gfx3 = gfx;
        // The list box takes the scroll range loadEquipList computed for the four-row window.
        drawScrollBar(gfx, listX, listY, listW, listH, maxScroll, scrollOffset);

        // The weapon list has no unequip row, so row i shows stock row i directly.
        if (selCol == 0) {
            int i;
            // In state 1 the list is only a preview: the first rows are drawn without a highlight,
            // and the window is not scrolled.
            if (state == 1) {
                if (entryCount <= skillVisibleRows) {
                    for (i = 0; i < entryCount; i++) {
                        drawText(gfx3, entryNames[i][0],
                                61, 151 + i * 107 / skillVisibleRows, 17, 10916476);
                    }
                } else {
                    for (i = 0; i < skillVisibleRows; i++) {
                        drawText(gfx3, entryNames[i][0],
                                61, 151 + i * 107 / skillVisibleRows, 17, 10916476);
                    }
                }
            } else if (state == 8) {
                // In state 8 the selected row gets the tab background, and a long list is drawn
                // from scrollOffset, as in the item screen.
                if (entryCount <= skillVisibleRows) {
                    for (i = 0; i < entryCount; i++) {
                        if (i == selItem) {
                            drawTabBg(gfx3,
                                    listX + 10, 151 + i * 107 / skillVisibleRows - 1 + 1, 100, lineHeight + 4);
                            drawText(gfx3, entryNames[i][0],
                                    61, 151 + i * 107 / skillVisibleRows, 17, 16777215);
                        } else {
                            drawText(gfx3, entryNames[i][0],
                                    61, 151 + i * 107 / skillVisibleRows, 17, 10916476);
                        }
                    }
                } else {
                    // Rows are drawn from scrollOffset for four rows, so scrollOffset must stay at
                    // or below entryCount - 4.
                    for (i = scrollOffset; i < skillVisibleRows + scrollOffset; i++) {
                        if (i == selItem) {
                            drawTabBg(gfx3, listX + 10, 151 + 107 * (i - scrollOffset) / skillVisibleRows - 1 + 1, 95, lineHeight + 4);
                            drawText(gfx3, entryNames[i][0],
                                    61, 151 + 107 * (i - scrollOffset) / skillVisibleRows, 17, 16777215);
                        } else {
                            drawText(gfx3, entryNames[i][0],
                                    61, 151 + 107 * (i - scrollOffset) / skillVisibleRows, 17, 10916476);
                        }
                    }
                }
            }
        } else if (state == 1) {
            int i;
            if (entryCount <= skillVisibleRows) {
                for (i = 0; i < entryCount; i++) {
                    // Row 0 of the armor and accessory lists is the unequip entry, drawn in a
                    // different colour when nothing is equipped; the other rows show stock row i -
                    // 1.
                    if (i == 0) {
                        if (getEquippedId(getRoleId(selIndex), selCol) > 0) {
                            drawText(gfx3, "卸下装备",
                                    61, 151 + i * 107 / skillVisibleRows, 17, 10916476);
                        } else {
                            drawText(gfx3, "卸下装备",
                                    61, 151 + i * 107 / skillVisibleRows, 17, 9737364);
                        }
                    } else {
                        // The shift by one keeps list row i on stock row i - 1, which is what
                        // updateMenu equips.
                        drawText(gfx3, entryNames[i - 1][0],
                                61, 151 + i * 107 / skillVisibleRows, 17, 10916476);
                    }
                }
            } else {
                for (i = 0; i < skillVisibleRows; i++) {
                    if (i == 0) {
                        if (getEquippedId(getRoleId(selIndex), selCol) > 0) {
                            drawText(gfx3, "卸下装备",
                                    61, 151 + i * 107 / skillVisibleRows, 17, 10916476);
                        } else {
                            drawText(gfx3, "卸下装备",
                                    61, 151 + i * 107 / skillVisibleRows, 17, 9737364);
                        }
                    } else {
                        drawText(gfx3, entryNames[i - 1][0],
                                61, 151 + i * 107 / skillVisibleRows, 17, 10916476);
                    }
                }
            }
        } else if (state == 8) {
            int i;
            if (entryCount <= skillVisibleRows) {
                for (i = 0; i < entryCount; i++) {
                    if (i == selItem) {
                        drawTabBg(gfx3,
                                listX + 10, 151 + i * 107 / skillVisibleRows - 1 + 1, 100, lineHeight + 4);
                    }
                    if (i == selItem) {
                        if (i == 0) {
                            if (getEquippedId(getRoleId(selIndex), selCol) > 0) {
                                drawText(gfx3, "卸下装备",
                                        61, 151 + i * 107 / skillVisibleRows, 17, -1);
                            } else {
                                drawText(gfx3, "卸下装备",
                                        61, 151 + i * 107 / skillVisibleRows, 17, 9737364);
                            }
                        } else {
                            drawText(gfx3, entryNames[i - 1][0],
                                    61, 151 + i * 107 / skillVisibleRows, 17, -1);
                        }
                    } else if (i == 0) {
                        if (getEquippedId(getRoleId(selIndex), selCol) > 0) {
                            drawText(gfx3, "卸下装备",
                                    61, 151 + i * 107 / skillVisibleRows, 17, 10916476);
                        } else {
                            drawText(gfx3, "卸下装备",
                                    61, 151 + i * 107 / skillVisibleRows, 17, 9737364);
                        }
                    } else {
                        drawText(gfx3, entryNames[i - 1][0],
                                61, 151 + i * 107 / skillVisibleRows, 17, 10916476);
                    }
                }
            } else {
                for (i = scrollOffset; i < skillVisibleRows + scrollOffset; i++) {
                    if (i == selItem) {
                        drawTabBg(gfx3, listX + 10, 151 + 107 * (i - scrollOffset) / skillVisibleRows - 1 + 1, 95, lineHeight + 4);
                    }
                    if (i == selItem) {
                        if (i == 0) {
                            if (getEquippedId(getRoleId(selIndex), selCol) > 0) {
                                drawText(gfx3, "卸下装备",
                                        61, 151 + 107 * (i - scrollOffset) / skillVisibleRows, 17, -1);
                            } else {
                                drawText(gfx3, "卸下装备",
                                        61, 151 + 107 * (i - scrollOffset) / skillVisibleRows, 17, 9737364);
                            }
                        } else {
                            drawText(gfx3, entryNames[i - 1][0],
                                    61, 151 + 107 * (i - scrollOffset) / skillVisibleRows, 17, -1);
                        }
                    } else if (i == 0) {
                        if (getEquippedId(getRoleId(selIndex), selCol) > 0) {
                            drawText(gfx3, "卸下装备",
                                    61, 151 + 107 * (i - scrollOffset) / skillVisibleRows, 17, 10916476);
                        } else {
                            drawText(gfx3, "卸下装备",
                                    61, 151 + 107 * (i - scrollOffset) / skillVisibleRows, 17, 9737364);
                        }
                    } else {
                        drawText(gfx3, entryNames[i - 1][0],
                                61, 151 + 107 * (i - scrollOffset) / skillVisibleRows, 17, 10916476);
                    }
                }
            }
        }

        // 属性面板（显示换装前后的属性差值）
        int delta;
        // Each stat row shows candidate minus currently equipped for one item-row column. Choosing
        // unequip shows the negative of the equipped item's value; with an empty list it stays 0.
        drawBox(gfx, 125, 50, 110, 191, false);
        for (int i = 0; i < 6; i++) {
            int rowY = 55 + GameCanvas.lineHeight * i + 4;
            byte rowH = GameCanvas.lineHeight;
            int barY = rowY;
            Graphics gfx4 = gfx;

            String propName = null;
            delta = 0;

            switch (i) {
                case 0:
                    propName = "体力";
                    if (entryCount <= 0) {
                        break;
                    }
                    if (selCol == 0) {
                        // Weapon slot: candidate row selItem. With nothing equipped the delta is
                        // the candidate's own value; otherwise, e.g. candidate attack 30 against
                        // equipped 22 gives +8.
                        if (roleSelected.equipmentIds[selCol] <= 0) {
                            delta = GameData.getItemRow(stockTable[selItem][0])[2];
                        } else {
                            delta = GameData.getItemRow(stockTable[selItem][0])[2] - GameData.getItemRow(
                                    (short) getEquippedId(getRoleId(selIndex), selCol))[2];
                        }
                    } else if (selItem == 0) {
                        if (getEquippedId(getRoleId(selIndex), selCol) > 0) {
                            delta = -GameData.getItemRow(
                                    (short) getEquippedId(getRoleId(selIndex), selCol))[2];
                        }
                    } else if (getEquippedId(getRoleId(selIndex), selCol) <= 0) {
                        delta = GameData.getItemRow(stockTable[selItem - 1][0])[2];
                    } else {
                        delta = GameData.getItemRow(stockTable[selItem - 1][0])[2] - GameData.getItemRow(
                                (short) getEquippedId(getRoleId(selIndex), selCol))[2];
                    }
                    break;
                case 1:
                    propName = "防御";
                    if (entryCount <= 0) {
                        break;
                    }
                    if (selCol == 0) {
                        if (roleSelected.equipmentIds[selCol] <= 0) {
                            delta = GameData.getItemRow(stockTable[selItem][0])[5];
                        } else {
                            delta = GameData.getItemRow(stockTable[selItem][0])[5] - GameData.getItemRow(
                                    (short) getEquippedId(getRoleId(selIndex), selCol))[5];
                        }
                    } else if (selItem == 0) {
                        if (getEquippedId(getRoleId(selIndex), selCol) > 0) {
                            delta = -GameData.getItemRow(
                                    (short) getEquippedId(getRoleId(selIndex), selCol))[5];
                        }
                    } else if (getEquippedId(getRoleId(selIndex), selCol) <= 0) {
                        delta = GameData.getItemRow(stockTable[selItem - 1][0])[5];
                    } else {
                        delta = GameData.getItemRow(stockTable[selItem - 1][0])[5] - GameData.getItemRow(
                                (short) getEquippedId(getRoleId(selIndex), selCol))[5];
                    }
                    break;
                case 2:
                    propName = "攻击";
                    if (entryCount <= 0) {
                        break;
                    }
                    if (selCol == 0) {
                        if (roleSelected.equipmentIds[selCol] <= 0) {
                            delta = GameData.getItemRow(stockTable[selItem][0])[3];
                        } else {
                            delta = GameData.getItemRow(stockTable[selItem][0])[3] - GameData.getItemRow(
                                    (short) getEquippedId(getRoleId(selIndex), selCol))[3];
                        }
                    } else if (selItem == 0) {
                        if (roleSelected.equipmentIds[selCol] > 0) {
                            delta = -GameData.getItemRow(
                                    (short) getEquippedId(getRoleId(selIndex), selCol))[3];
                        }
                    } else if (roleSelected.equipmentIds[selCol] <= 0) {
                        delta = GameData.getItemRow(stockTable[selItem - 1][0])[3];
                    } else {
                        delta = GameData.getItemRow(stockTable[selItem - 1][0])[3] - GameData.getItemRow(
                                (short) getEquippedId(getRoleId(selIndex), selCol))[3];
                    }
                    break;
                case 3:
                    propName = "内功";
                    if (entryCount <= 0) {
                        break;
                    }
                    if (selCol == 0) {
                        if (roleSelected.equipmentIds[selCol] <= 0) {
                            delta = GameData.getItemRow(stockTable[selItem][0])[4];
                        } else {
                            delta = GameData.getItemRow(stockTable[selItem][0])[4] - GameData.getItemRow(
                                    (short) getEquippedId(getRoleId(selIndex), selCol))[4];
                        }
                    } else if (selItem == 0) {
                        if (roleSelected.equipmentIds[selCol] > 0) {
                            delta = -GameData.getItemRow(
                                    (short) getEquippedId(getRoleId(selIndex), selCol))[4];
                        }
                    } else if (roleSelected.equipmentIds[selCol] <= 0) {
                        delta = GameData.getItemRow(stockTable[selItem - 1][0])[4];
                    } else {
                        delta = GameData.getItemRow(stockTable[selItem - 1][0])[4] - GameData.getItemRow(
                                (short) getEquippedId(getRoleId(selIndex), selCol))[4];
                    }
                    break;
                case 4:
                    propName = "暴击";
                    if (entryCount <= 0) {
                        break;
                    }
                    if (selCol == 0) {
                        if (roleSelected.equipmentIds[selCol] <= 0) {
                            delta = GameData.getItemRow(stockTable[selItem][0])[7];
                        } else {
                            delta = GameData.getItemRow(stockTable[selItem][0])[7] - GameData.getItemRow(
                                    (short) getEquippedId(getRoleId(selIndex), selCol))[7];
                        }
                    } else if (selItem == 0) {
                        if (roleSelected.equipmentIds[selCol] > 0) {
                            delta = -GameData.getItemRow(
                                    (short) getEquippedId(getRoleId(selIndex), selCol))[7];
                        }
                    } else if (roleSelected.equipmentIds[selCol] <= 0) {
                        delta = GameData.getItemRow(stockTable[selItem - 1][0])[7];
                    } else {
                        delta = GameData.getItemRow(stockTable[selItem - 1][0])[7] - GameData.getItemRow(
                                (short) getEquippedId(getRoleId(selIndex), selCol))[7];
                    }
                    break;
                case 5:
                    propName = "幸运";
                    if (entryCount <= 0) {
                        break;
                    }
                    if (selCol == 0) {
                        if (roleSelected.equipmentIds[selCol] <= 0) {
                            delta = GameData.getItemRow(stockTable[selItem][0])[6];
                        } else {
                            delta = GameData.getItemRow(stockTable[selItem][0])[6] - GameData.getItemRow(
                                    (short) getEquippedId(getRoleId(selIndex), selCol))[6];
                        }
                    } else if (selItem == 0) {
                        if (roleSelected.equipmentIds[selCol] > 0) {
                            delta = -GameData.getItemRow(
                                    (short) getEquippedId(getRoleId(selIndex), selCol))[6];
                        }
                    } else if (roleSelected.equipmentIds[selCol] <= 0) {
                        delta = GameData.getItemRow(stockTable[selItem - 1][0])[6];
                    } else {
                        delta = GameData.getItemRow(stockTable[selItem - 1][0])[6] - GameData.getItemRow(
                                (short) getEquippedId(getRoleId(selIndex), selCol))[6];
                    }
                    break;
                default:
                    break;
            }

            // Deltas are shown only while picking (state 8): a gain gets xjtZImage and its value,
            // a loss gets xjtJImage and its absolute value, and zero shows just the name.
            if (state == 8) {
                if (delta > 0) {
                    drawText(gfx4, propName,
                            130 + 12, barY + (rowH - lineHeight) / 2, 0, 13427096);
                    // Arrow and number sit at fixed offsets 48 and 74 px right of the panel's left
                    // text edge.
                    gfx4.drawImage(xjtZImage,
                            130 + 48, barY + (rowH - lineHeight) / 2 + 3, 0);
                    drawText(gfx4, "" + delta,
                            132 + 74, barY + (rowH - lineHeight) / 2, 24, 13427096);
                } else if (delta < 0) {
                    drawText(gfx4, propName,
                            130 + 12, barY + (rowH - lineHeight) / 2, 0, 15427703);
                    gfx4.drawImage(xjtJImage,
                            130 + 48, barY + (rowH - lineHeight) / 2 + 3, 0);
                    drawText(gfx4, "" + Math.abs(delta),
                            132 + 74, barY + (rowH - lineHeight) / 2, 24, 15427703);
                } else {
                    drawText(gfx4, propName,
                            130 + 12, barY + (rowH - lineHeight) / 2, 0, 13543794);
                }
            } else {
                drawText(gfx4, propName,
                        130 + 12, barY + (rowH - lineHeight) / 2, 0, 13543794);
            }
        }
    }

    // ==================== 顶部角色选择栏 ====================

    private static void drawRoleTabs(Graphics gfx, int x, int y, int w, int h, int roleCount) {
        // The bar is always drawn at (2, 2) with height 37; only w and roleCount are used for
        // spacing.
        drawFrame(gfx, 2, 2, w, 37);
        Blitter.drawTransformed(gfx,
                arrowImage, 12, 2 + (37 - arrowImage.getHeight()) / 2, 0, Blitter.ROTATE_90);
        Blitter.drawTransformed(gfx, arrowImage,
                w + 2 - 10 - arrowImage.getWidth(), 2 + (37 - arrowImage.getHeight()) / 2, 0, Blitter.ROTATE_270);
        for (int i = 0; i < roleCount; i++) {
            Image icon;
            switch (getRoleId(i)) {
            case 0:
                icon = xtxGzzImage;
                break;
            case 1:
                icon = xtxXykImage;
                break;
            default:
                icon = xtxGzzImage;
                break;
            }
            // The highlight is 48 px wide (fontSize << 2), centred on the icon by subtracting 24.
            if (i == selIndex) {
                drawTabBg(gfx,
                        12 + (w - 20) * (i + 1) / (roleCount + 1) - (fontSize << 1), 10, fontSize << 2, 21);
            }
            // Icons are placed with anchor 33 (HCENTER | BOTTOM), so their bottom edge is y 31.
            gfx.drawImage(icon,
                    12 + (w - 20) * (i + 1) / (roleCount + 1), 31, 33);
        }
    }

    // ==================== 技能 ====================

    private void drawSkill(Graphics gfx) {
        drawBackground(gfx);

        // 顶部角色选择栏
        drawRoleTabs(gfx, 2, 2, screenWidth - 4, 37, roleCount);

        // 左侧技能列表
        int skillListH = 102;
        int skillListW = 100;
        int skillListY = 81;
        int skillListX = 10;
        Graphics gfx2 = gfx;
        // The left box lists skill categories; with one category the name of the skill in slot
        // selCol is right-aligned under it, or "无" when the slot holds -1.
        drawBox(gfx2, skillListX, skillListY, skillListW, skillListH, false);
        String[] skillCats = {"技能"};
        for (int i = 0; i < skillCats.length; i++) {
            drawText(gfx2,
                    skillCats[i],
                    10 + frameCornerImage.getWidth(), 81 + frameCornerImage.getHeight() + 3 +
                    (102 - (frameCornerImage.getHeight() << 1)) * i / skillCats.length, 0, 16233809);
            if (i == selCol) {
                // The current category's skill name is drawn 32 px lower and white; other
                // categories use their row position in grey.
                if (getSkillIds(getRoleId(selIndex))[i] >= 0) {
                    drawText(gfx2,
                            GameData.getSkillStrings((short) getSkillIds(getRoleId(selIndex))[i])[0],
                            110 - frameCornerImage.getWidth() + 4, 81 + frameCornerImage.getHeight() + 32 + 3 +
                            (102 - (frameCornerImage.getHeight() << 1)) * i / skillCats.length, 24, -1);
                } else {
                    drawText(gfx2, "无", 110 - frameCornerImage.getWidth(),
                            113 + frameCornerImage.getHeight() + 3 + (102 - (frameCornerImage.getHeight() << 1)) * i / skillCats.length, 24, -1);
                }
            } else if (getSkillIds(getRoleId(selIndex))[i] >= 0) {
                drawText(gfx2,
                        GameData.getSkillStrings((short) getSkillIds(getRoleId(selIndex))[i])[0],
                        110 - frameCornerImage.getWidth() + 4, 81 + frameCornerImage.getHeight() + 3 + (102 - (frameCornerImage.getHeight() << 1)) * i / skillCats.length, 24, 10916476);
            } else {
                drawText(gfx2, "无", 110 - frameCornerImage.getWidth(),
                        81 + frameCornerImage.getHeight() + 3 + (102 - (frameCornerImage.getHeight() << 1)) * i / skillCats.length, 24, 10916476);
            }
        }

        // 右侧属性面板
        drawBox(gfx, 110, 81, 105, 152, false);
        // Four properties of the shown skill, spaced lineHeight + 20 apart: columns 7, 4, 2 and 6
        // of its GameData skill row.
        for (int i = 0; i < 4; i++) {
            int rowY = 85 + (GameCanvas.lineHeight + 20) * i;
            byte rowH = GameCanvas.lineHeight;
            int barY = rowY;
            Graphics gfx3 = gfx;
            String propName = "";
            String propValue = "";

            switch (i) {
            case 0:
                propName = "伤害";
                // Only skill ids 0 to 19 are looked up; any other id leaves the value blank.
                if (getSkillIds(getRoleId(selIndex))[selCol] >= 0 && getSkillIds(getRoleId(selIndex))[selCol] < 20) {
                    propValue = "" + GameData.getSkillRow(
                            (short) getSkillIds(getRoleId(selIndex))[selCol])[7];
                }
                break;
            case 1:
                propName = "属性";
                if (getSkillIds(getRoleId(selIndex))[selCol] >= 0) {
                    short attr = -1;
                    if (getSkillIds(getRoleId(selIndex))[selCol] < 20) {
                        attr = GameData.getSkillRow(
                                (short) getSkillIds(getRoleId(selIndex))[selCol])[4];
                    }
                    // The attribute code picks one of five names; -1 (no lookup made) and unknown
                    // codes show the first one.
                    switch (attr) {
                    case 0:
                        propValue = "普通";
                        break;
                    case 1:
                        propValue = "挑飞";
                        break;
                    case 2:
                        propValue = "空斩";
                        break;
                    case 3:
                        propValue = "破防";
                        break;
                    case 4:
                        propValue = "恢复";
                        break;
                    default:
                        propValue = "普通";
                        break;
                    }
                }
                break;
            case 2:
                propName = "消耗";
                if (getSkillIds(getRoleId(selIndex))[selCol] >= 0 && getSkillIds(getRoleId(selIndex))[selCol] < 20) {
                    propValue = "" + GameData.getSkillRow((short) getSkillIds(getRoleId(selIndex))[selCol])[2];
                }
                break;
            case 3:
                propName = "增长";
                if (getSkillIds(getRoleId(selIndex))[selCol] >= 0 && getSkillIds(getRoleId(selIndex))[selCol] < 20) {
                    propValue = "" + GameData.getSkillRow((short) getSkillIds(getRoleId(selIndex))[selCol])[6];
                }
                break;
            default:
                break;
            }

            gfx3.setColor(206, 169, 114);
            drawText(gfx3, propName,
                    133 - 10, barY + (rowH - lineHeight) / 2 - 1 + 1, 0, 13543794);
            drawText(gfx3, "" + propValue,
                    105 + 85, barY + (rowH - lineHeight) / 2 - 1 + 1, 24, 13543794);
        }
    }

    // ==================== 状态 ====================

    private void drawStatus(Graphics gfx) {
        drawBackground(gfx);

        // 顶部角色选择栏
        drawRoleTabs(gfx, 2, 2, screenWidth - 4, 37, roleCount);

        // 右侧属性面板
        drawBox(gfx, 108, 62, 125, 209, false);
        // Six stat lines, lineHeight + 10 apart, each read live from the selected hero's getters.
        for (int i = 0; i < 6; i++) {
            int rowY = 62 + (GameCanvas.lineHeight + 10) * i + 4;
            byte rowH = GameCanvas.lineHeight;
            int barY = rowY;
            Graphics gfx4 = gfx;
            gfx.setColor(206, 169, 114);
            String label = null;
            int value = 0;

            switch (i) {
            case 0:
                label = "体力";
                value = roleSelected.getMaxHp();
                break;
            case 1:
                label = "防御";
                value = roleSelected.getDefense();
                break;
            case 2:
                label = "攻击";
                value = roleSelected.getAttack();
                break;
            case 3:
                label = "内功";
                value = roleSelected.getInnerPower();
                break;
            case 4:
                label = "暴击";
                // The fifth label shows getMoveSpeed and the sixth getEvade.
                value = roleSelected.getMoveSpeed();
                break;
            case 5:
                label = "幸运";
                value = roleSelected.getEvade();
                break;
            default:
                break;
            }
            drawText(gfx4, label + " " + value,
                    128, barY + (rowH - lineHeight) / 2 + 2, 0, 13543794);
        }

        // 左侧角色详情
        drawRoleDetail(gfx, 10, 62, 100, 209, getRoleId(selIndex));
    }

    // ==================== 角色详情面板 ====================

    private static void drawRoleDetail(Graphics gfx, int x, int y, int w, int h, int role) {
        // The box is always at (10, 62), 100 by 209, whatever position the caller passes.
        drawBox(gfx, 10, 62, 100, 209, false);
        short attack = getRole(role).heroLevel;
        int currentHp = getRole(role).hp;
        int maxHp = getRole(role).getMaxHp();
        int counter = getRole(role).exp;
        int weight = getRole(role).getNextLevelExp();
        String roleName = "";

        // Only role ids 0 and 1 have a name; any other id draws an empty string.
        switch (role) {
        case 0:
            roleName = "石破天";
            break;
        case 1:
            roleName = "白自在";
            break;
        default:
            break;
        }

        drawText(gfx, roleName, 30, 82, 0, 16777215);
        gfx.drawImage(djBarImage,
                10 + frameCornerImage.getWidth() - 3, 196, 0);
        // drawDigits draws leftward from x, so adding the digits' width moves the number right of
        // the label. With a 100 px digit strip each digit is 10 px, so level 12 adds 20 plus 3 px
        // of spacing.
        drawDigits(gfx, damageDigitsImage, attack, 10 + frameCornerImage.getWidth() - 3 +
                djBarImage.getWidth() + damageDigitsImage.getWidth() / 10 * digitCount(attack) + 3, 196, 10);

        // 血条
        gfx.drawImage(smBarImage,
                110 - cdCImage.getWidth() - 8, 166, 36);
        // The HP numbers are right-aligned as current, separator, maximum, using the same
        // arithmetic as the item screen's cards.
        drawDigits(gfx,
                digitFont, maxHp, 110 - frameCornerImage.getWidth() + 3, 166 - digitFont.getHeight() - 1, 12);
        Blitter.drawRegion(50, 0, 5, 7, 110 - frameCornerImage.getWidth() + 3 - (digitCount(maxHp) + 1) * 5, 166 - digitFont.getHeight() - 1, gfx, digitFont, Blitter.TRANS_NONE, 0);
        drawDigits(gfx,
                digitFont, currentHp, 110 - frameCornerImage.getWidth() + 3 - (digitCount(maxHp) + 1) * 5, 166 - digitFont.getHeight() - 1, 12);

        gfx.drawImage(cdCImage,
                110 - cdCImage.getWidth() - 8, 166, 0);
        // The HP fill is clipped to currentHp * (bar width - 2) / maxHp, starting one pixel inside
        // the bar frame.
        gfx.setClip(110 - cdCImage.getWidth() - 8 + 1, 166, currentHp * (cdCImage.getWidth() - 2) / maxHp, 5);

        for (int i = 0; i <= cdCImage.getWidth() / cdTImage.getWidth(); i++) {
            gfx.drawImage(cdTImage,
                    110 - cdCImage.getWidth() - 8 + i * cdTImage.getWidth(), 166, 0);
        }
        gfx.setClip(0, 0, screenWidth, screenHeight);

        // 经验条
        gfx.drawImage(jingyanBarImage,
                110 - cdCImage.getWidth() - 8, 166 + cdCImage.getHeight() + 3, 0);
        drawDigits(gfx,
                digitFont, weight, 110 - frameCornerImage.getWidth() + 3, 166 + cdCImage.getHeight() + 3 + 3, 12);
        Blitter.drawRegion(50, 0, 5, 7, 110 - frameCornerImage.getWidth() + 3 - (digitCount(weight) + 1) * 5, 166 + cdCImage.getHeight() + 3 + 3, gfx, digitFont, Blitter.TRANS_NONE, 0);
        drawDigits(gfx,
                digitFont, counter, 110 - frameCornerImage.getWidth() + 3 - (digitCount(weight) + 1) * 5, 166 + cdCImage.getHeight() + 3 + 3, 12);

        gfx.drawImage(cdCImage,
                110 - cdCImage.getWidth() - 8, 166 + cdCImage.getHeight() + 3 + jingyanBarImage.getHeight(), 0);
        // The EXP fill uses the same clip scheme with exp over next-level exp, one bar height
        // lower.
        gfx.setClip(110 - cdCImage.getWidth() - 8 + 1, 166 + cdCImage.getHeight() + 3 + jingyanBarImage.getHeight(), counter * (cdCImage.getWidth() - 2) / weight, 5);

        for (int i = 0; i <= cdCImage.getWidth() / cdTImage.getWidth(); i++) {
            gfx.drawImage(cdTImage,
                    110 - cdCImage.getWidth() - 8 + i * cdTImage.getWidth(), 166 + cdCImage.getHeight() + 3 + jingyanBarImage.getHeight() - 5, 0);
        }
        gfx.setClip(0, 0, screenWidth, screenHeight);
    }

    // ==================== 商店/保存系统（state 20-28） ====================

    public final void updateStore() {
        // State 20 lists save, heal and trade. Save goes through 21 (pick slot) to 28 (confirm),
        // heal through 22, and trade through 23 to buy (24, quantity 26) or sell (25, quantity
        // 27). Key 18 steps back one level.
        switch (state) {
        case 20:
            if (GameCanvas.consumeKey(11) || GameCanvas.consumeKey(2)) {
                if (--menuTab < 0) {
                    menuTab = 2;
                }
            }
            if (GameCanvas.consumeKey(13) || GameCanvas.consumeKey(8)) {
                if (++menuTab >= 3) {
                    menuTab = 0;
                }
            }

            // Every cursor resets before entering a sub-screen; heal also resets the message box
            // so its prompt unfolds again.
            if (GameCanvas.isConfirmPressed() || GameCanvas.consumeKey(17)) {
                selIndex = 0;
                selCol = 0;
                selItem = 0;
                scrollOffset = 0;
                scrollPos = 0;
                switch (menuTab) {
                case 0:
                    state = 21;
                    break;
                case 1:
                    resetMessageBox();
                    state = 22;
                    break;
                case 2:
                    state = 23;
                    break;
                default:
                    break;
                }
            }

            // Back from the shop's first screen clears active, which ends the store.
            if (GameCanvas.consumeKey(18)) {
                active = false;
                return;
            }
            break;
        case 21:
            // Slots scroll in a window of three. Wrapping up from slot 0 selects the last slot
            // with scrollPos 2 and scrollOffset saveSlotCount - 3 = 1.
            if (GameCanvas.consumeKey(11) || GameCanvas.consumeKey(2)) {
                if (--selIndex < 0) {
                    selIndex = (byte) (saveSlotCount - 1);
                    scrollPos = 2;
                    scrollOffset = (short) (saveSlotCount - 3);
                    return;
                }
                // Moving above the window's first row scrolls it up one; moving below its third
                // row scrolls it down one.
                if (--scrollPos < 0) {
                    scrollPos = 0;
                    scrollOffset--;
                }
            }
            if (GameCanvas.consumeKey(13) || GameCanvas.consumeKey(8)) {
                if (++selIndex >= saveSlotCount) {
                    selIndex = 0;
                    scrollPos = 0;
                    scrollOffset = 0;
                    return;
                }
                if (++scrollPos >= 3) {
                    scrollPos = 2;
                    scrollOffset++;
                }
            }

            // Confirm opens the save prompt with a fresh message box; the slot stays in selIndex.
            if (GameCanvas.isConfirmPressed() || GameCanvas.consumeKey(17)) {
                resetMessageBox();
                state = 28;
            }
            if (GameCanvas.consumeKey(18)) {
                state = 20;
                return;
            }
            break;
        case 22:
            if (GameCanvas.isConfirmPressed() || GameCanvas.consumeKey(17)) {
                // Heal sets every hero in GameCanvas.heroes to full HP at no cost and returns to
                // the shop screen.
                for (int i = 0; i < GameCanvas.heroes.length; i++) {
                    GameCanvas.heroes[i].hp = GameCanvas.heroes[i].getMaxHp();
                }
                state = 20;
            }
            if (GameCanvas.consumeKey(18)) {
                state = 20;
                return;
            }
            break;
        case 23:
            // Two choices, buy (0) and sell (1), wrapping both ways.
            if (GameCanvas.consumeKey(11) || GameCanvas.consumeKey(2)) {
                if (--selIndex < 0) {
                    selIndex = 1;
                }
            }
            if (GameCanvas.consumeKey(13) || GameCanvas.consumeKey(8)) {
                if (++selIndex > 1) {
                    selIndex = 0;
                }
            }
            if (GameCanvas.isConfirmPressed() || GameCanvas.consumeKey(17)) {
                switch (selIndex) {
                case 0:
                    selCol = 0;
                    selItem = 0;
                    scrollPos = 0;
                    scrollOffset = 0;
                    // Buy reads its rows from the fixed itemTable, sell from the player's stock
                    // tables; each list is loaded with cursors reset.
                    loadBuyList();
                    state = 24;
                    break;
                case 1:
                    selCol = 0;
                    selItem = 0;
                    scrollPos = 0;
                    scrollOffset = 0;
                    loadSellList();
                    state = 25;
                    break;
                default:
                    break;
                }
            }
            if (GameCanvas.consumeKey(18)) {
                state = 20;
                return;
            }
            break;
        case 24:
            // Keys 10/4 and 12/6 change category and reset the row. Row movement in the buy list
            // is bounded by itemTable[selCol].length instead of entryCount.
            if (GameCanvas.consumeKey(10) || GameCanvas.consumeKey(4)) {
                selCol--;
                selItem = 0;
                scrollPos = 0;
                scrollOffset = 0;
                if (selCol < 0) {
                    selCol = (byte) (shopTabNames.length - 1);
                }
                loadBuyList();
            }
            if (GameCanvas.consumeKey(12) || GameCanvas.consumeKey(6)) {
                selCol++;
                selItem = 0;
                scrollPos = 0;
                scrollOffset = 0;
                if (selCol >= shopTabNames.length) {
                    selCol = 0;
                }
                loadBuyList();
            }
            // Moving up with wrap: category 2 has 7 items over 6 visible rows, so wrapping gives
            // selItem 6, scrollPos 5 and scrollOffset 1.
            if (GameCanvas.consumeKey(11) || GameCanvas.consumeKey(2)) {
                selItem--;
                if (selItem < 0) {
                    selItem = (byte) (itemTable[selCol].length - 1);
                    if (itemTable[selCol].length <= visibleRowsData) {
                        scrollPos = itemTable[selCol].length - 1;
                        scrollOffset = 0;
                        return;
                    }
                    scrollPos = visibleRowsData - 1;
                    scrollOffset = itemTable[selCol].length - visibleRowsData;
                    return;
                }
                if (--scrollPos < 0) {
                    scrollPos = 0;
                    scrollOffset--;
                }
            }
            // Moving down past the window's last row scrolls it, capped at length - 6.
            if (GameCanvas.consumeKey(13) || GameCanvas.consumeKey(8)) {
                selItem++;
                if (selItem >= itemTable[selCol].length) {
                    selItem = 0;
                    scrollPos = 0;
                    scrollOffset = 0;
                    return;
                }
                scrollPos++;
                if (itemTable[selCol].length <= visibleRowsData) {
                    if (scrollPos >= itemTable[selCol].length) {
                        scrollPos = itemTable[selCol].length - 1;
                    }
                } else if (scrollPos >= visibleRowsData) {
                    scrollPos = (short) (visibleRowsData - 1);
                    if (++scrollOffset >= itemTable[selCol].length - visibleRowsData) {
                        scrollOffset = (short) (itemTable[selCol].length - visibleRowsData);
                    }
                }
            }
            // While the shortage toast is showing, confirm is ignored. Consumables (category 0)
            // are priced from item-row column 1 and the other categories from column 8.
            if (GameCanvas.isConfirmPressed() || GameCanvas.consumeKey(17)) {
                short price;
                if (shopMsgTimer > 0) {
                    return;
                }
                if (selCol == 0) {
                    price = GameData.getItemRow(itemTable[selCol][selItem])[1];
                } else {
                    price = GameData.getItemRow(itemTable[selCol][selItem])[8];
                }
                // If money covers one item, the quantity dialog opens; otherwise a 12-frame toast
                // starts and the box unfold restarts.
                if (price <= GameData.money) {
                    state = 26;
                } else {
                    shopMsgTimer = 12;
                    resetMessageBox();
                }
            }
            // Back is also held off during the toast; leaving resets the category so the buy list
            // opens on the first tab next time.
            if (GameCanvas.consumeKey(18)) {
                if (shopMsgTimer > 0) {
                    return;
                }
                selCol = 0;
                state = 23;
                return;
            }
            break;
        // The sell list holds only owned items, so row bounds come from entryCount as loaded by
        // loadSellList, with the same six-row window.
        case 25:
            if (GameCanvas.consumeKey(10) || GameCanvas.consumeKey(4)) {
                selCol--;
                if (selCol < 0) {
                    selCol = (byte) (shopTabNames.length - 1);
                }
                selItem = 0;
                scrollPos = 0;
                scrollOffset = 0;
                loadSellList();
            }
            if (GameCanvas.consumeKey(12) || GameCanvas.consumeKey(6)) {
                selCol++;
                if (selCol >= shopTabNames.length) {
                    selCol = 0;
                }
                selItem = 0;
                scrollPos = 0;
                scrollOffset = 0;
                loadSellList();
            }
            if (GameCanvas.consumeKey(11) || GameCanvas.consumeKey(2)) {
                selItem--;
                if (selItem < 0) {
                    selItem = (byte) (entryCount - 1);
                    if (entryCount <= visibleRowsData) {
                        scrollPos = entryCount - 1;
                        scrollOffset = 0;
                        return;
                    }
                    scrollPos = visibleRowsData - 1;
                    scrollOffset = entryCount - visibleRowsData;
                    return;
                }
                if (--scrollPos < 0) {
                    scrollPos = 0;
                    if (--scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                }
            }
            if (GameCanvas.consumeKey(13) || GameCanvas.consumeKey(8)) {
                selItem++;
                if (selItem >= entryCount) {
                    selItem = 0;
                    scrollPos = 0;
                    scrollOffset = 0;
                    return;
                }
                scrollPos++;
                if (entryCount <= visibleRowsData) {
                    if (scrollPos >= entryCount) {
                        scrollPos = entryCount - 1;
                    }
                } else if (scrollPos >= visibleRowsData) {
                    scrollPos = (short) (visibleRowsData - 1);
                    if (++scrollOffset >= entryCount - visibleRowsData) {
                        scrollOffset = (short) (entryCount - visibleRowsData);
                    }
                }
            }
            // Sell needs at least one owned item in the category.
            if ((GameCanvas.isConfirmPressed() || GameCanvas.consumeKey(17)) && entryCount > 0) {
                state = 27;
            }
            if (GameCanvas.consumeKey(18)) {
                selCol = 0;
                state = 23;
                return;
            }
            break;
        // Keys 11/2 raise the quantity and 13/8 lower it. While either toast is showing, every key
        // in this dialog is ignored.
        case 26:
            if (GameCanvas.consumeKey(11) || GameCanvas.consumeKey(2)) {
                if (goldShortTimer > 0 || countShortTimer > 0) {
                    return;
                }
                // Raising is allowed while quantity plus held stays under 99: holding 97, quantity
                // goes 1 → 2, and the next press shows the bag-full toast, so a purchase never
                // lifts the count above 99.
                if (buyCount + GameData.getItemCount(itemTable[selCol][selItem]) < 99) {
                    short price;
                    if (selCol == 0) {
                        price = GameData.getItemRow(itemTable[selCol][selItem])[1];
                    } else {
                        price = GameData.getItemRow(itemTable[selCol][selItem])[8];
                    }
                    // The money check is for the raised quantity: at price 50 with 120 money,
                    // going from 2 to 3 needs 150, so the shortage toast shows instead.
                    if (GameData.money >= price * (buyCount + 1)) {
                        buyCount++;
                    } else {
                        goldShortTimer = 12;
                        resetMessageBox();
                    }
                } else {
                    countShortTimer = 12;
                    resetMessageBox();
                }
            }
            if (GameCanvas.consumeKey(13) || GameCanvas.consumeKey(8)) {
                if (goldShortTimer > 0 || countShortTimer > 0) {
                    return;
                }
                // Lowering stops at 1; no toast is started here.
                buyCount--;
                if (buyCount < 1) {
                    buyCount = 1;
                }
            }
            // Money was checked each time the quantity went up, and for quantity 1 in state 24, so
            // the charge here is buyCount * price.
            if (GameCanvas.isConfirmPressed() || GameCanvas.consumeKey(17)) {
                if (goldShortTimer > 0 || countShortTimer > 0) {
                    return;
                }
                if (selCol == 0) {
                    GameData.money -= buyCount * GameData.getItemRow(itemTable[selCol][selItem])[1];
                } else {
                    GameData.money -= buyCount * GameData.getItemRow(itemTable[selCol][selItem])[8];
                }
                // Items are added after the money is taken; the quantity resets to 1 and the buy
                // list is shown again.
                GameData.getInstance().addItem(itemTable[selCol][selItem], (short) buyCount);
                buyCount = 1;
                state = 24;
            }
            if (GameCanvas.consumeKey(18)) {
                if (goldShortTimer > 0 || countShortTimer > 0) {
                    return;
                }
                buyCount = 1;
                state = 24;
                return;
            }
            break;
        // Sell quantity cycles from 1 to the held count in stockTable[selItem][1], wrapping at
        // both ends.
        case 27:
            if (GameCanvas.consumeKey(11) || GameCanvas.consumeKey(2)) {
                buyCount++;
                // Going above the held count wraps to 1; going below 1 wraps to the held count.
                if (buyCount > stockTable[selItem][1]) {
                    buyCount = 1;
                }
            }
            if (GameCanvas.consumeKey(13) || GameCanvas.consumeKey(8)) {
                buyCount--;
                if (buyCount < 1) {
                    buyCount = stockTable[selItem][1];
                }
            }
            if (GameCanvas.isConfirmPressed() || GameCanvas.consumeKey(17)) {
                // 卖出价为买入价的一半
                if (selCol == 0) {
                    // Proceeds are buyCount * price / 2 in integer arithmetic: 3 items at price 25
                    // give 75 / 2 = 37, one more than three times the rounded unit price of 12
                    // shown in the list.
                    GameData.money += buyCount * GameData.getItemRow(stockTable[selItem][0])[1] / 2;
                } else {
                    GameData.money += buyCount * GameData.getItemRow(stockTable[selItem][0])[8] / 2;
                }
                // Items are removed after the money is added; the list reloads because a row may
                // have run out.
                GameData.getInstance().removeItem(stockTable[selItem][0], (short) buyCount);
                buyCount = 1;
                selItem = 0;
                scrollPos = 0;
                scrollOffset = 0;
                loadSellList();
                state = 25;
            }
            if (GameCanvas.consumeKey(18)) {
                buyCount = 1;
                state = 25;
            }
            break;
        // Save prompt: confirm writes the game to the chosen slot and returns to the slot list;
        // back returns without saving.
        case 28:
            if (GameCanvas.isConfirmPressed() || GameCanvas.consumeKey(17)) {
                // Slots are stored one higher than the cursor because index 0 of
                // GameCanvas.saveSlots is the quick-save entry that drawArchiveSlot lists first.
                GameCanvas.selectedSlot = selIndex + 1;
                Blitter.release();
                Blitter.saveGame();
                Blitter.commit();
                Blitter.release();
                // The slot label is set to GameCanvas.getTimestamp only after saveGame and commit,
                // so the slot list shows the new save time.
                GameCanvas.saveSlots[GameCanvas.selectedSlot] = GameCanvas.getTimestamp();
                state = 21;
            }
            if (GameCanvas.consumeKey(18)) {
                state = 21;
                return;
            }
            break;
        default:
            break;
        }
    }

    public final void drawStore(Graphics gfx) {
        // The draw side mirrors updateStore state for state; prompts and toasts rely on the update
        // side having reset the message box.
        switch (state) {
        case 20:
            drawSoftKeys(gfx);
            drawFrame(gfx, 5, 10, 77, 95);

            String[] storeTabs = {"保存", "恢复", "买卖"};
            // Three entries, at 25 + i * 65 / 3: y 25, 46 and 68.
            for (int i = 0; i < storeTabs.length; i++) {
                if (i == menuTab) {
                    drawTabBg(gfx,
                            15, 25 + i * 65 / storeTabs.length - 1, 57, lineHeight + 4 + 3);
                    gfx.setColor(16777215);
                    drawText(gfx,
                            storeTabs[i],
                            15 + 28, 25 + i * 65 / storeTabs.length, 17, -1);
                } else {
                    gfx.setColor(166, 146, 124);
                    drawText(gfx,
                            storeTabs[i],
                            15 + 28, 25 + i * 65 / storeTabs.length, 17, 10916476);
                }
            }

            // 说明框
            Graphics gfx3 = gfx;
            drawBox(gfx3, 5, 245, 230, 50, false);

            // The help line for the highlighted entry is wrapped at 156 px under the "说明：" label.
            String[] descLines = wrapText(helpTexts[menuTab], fontSize * 13);

            gfx3.setColor(16777215);
            drawText(gfx3, "说明：", 15 + 5, 255, 0, -1);
            for (int i = 0; i < descLines.length; i++) {
                drawText(gfx3,
                        descLines[i], 15 + 5 + fontSize * 3, 255 + (i << 4), 0, -1);
            }
            break;
        case 21:
            // 存档槽位选择
            drawSoftKeys(gfx);
            // The scroll arrows are drawn as doubled images, 3 px apart, above and below the slot
            // window.
            gfx.drawImage(arrowDownImage, screenWidth >> 1, 5, 17);
            gfx.drawImage(arrowDownImage, screenWidth >> 1, 8, 17);
            Blitter.drawTransformed(gfx,
                    arrowDownImage, screenWidth >> 1, screenHeight - 135, 17, Blitter.MIRROR_Y);
            Blitter.drawTransformed(gfx,
                    arrowDownImage, screenWidth >> 1, screenHeight - 138, 17, Blitter.MIRROR_Y);
            // Three slots from scrollOffset, 50 px apart; slot i is labelled by index and shows
            // saveSlots[i + 1].
            for (int i = scrollOffset; i < 3 + scrollOffset; i++) {
                int rowY = 20 + 50 * (i - scrollOffset);
                int rowW = screenWidth - 40;
                int slotIdx = i;
                int listY = rowY;
                int listX = 20;
                drawBox(gfx, listX, listY, rowW, 50, false);
                // The selected slot is drawn a second time as selected during blinkOn's visible
                // phase.
                if (selIndex == slotIdx && blinkOn(blinkPeriod, 2)) {
                    drawBox(gfx, listX, listY, rowW, 50, true);
                }
                switch (slotIdx) {
                case 0:
                    drawText(gfx, "存档一 ", 20 + frameCornerImage.getWidth(), listY + 10, 0, -1);
                    break;
                case 1:
                    drawText(gfx, "存档二 ", 20 + frameCornerImage.getWidth(), listY + 10, 0, -1);
                    break;
                case 2:
                    drawText(gfx, "存档三 ", 20 + frameCornerImage.getWidth(), listY + 10, 0, -1);
                    break;
                case 3:
                    drawText(gfx, "存档四 ", 20 + frameCornerImage.getWidth(), listY + 10, 0, -1);
                    break;
                default:
                    drawText(gfx, "存档 ", 20 + frameCornerImage.getWidth(), listY + 10, 0, -1);
                    break;
                }
                // A stored label equal to "空" marks an unused slot; any other label is
                // right-aligned as the save's time text.
                if (GameCanvas.saveSlots[slotIdx + 1].equals("空")) {
                    drawText(gfx, "未使用 ", 20 + rowW / 2 + 32, listY + (50 - lineHeight) / 2, 17, -1);
                } else {
                    drawText(gfx, GameCanvas.saveSlots[slotIdx + 1],
                            rowW + 20 - frameCornerImage.getWidth(), listY + 10 + 16, 24, -1);
                }
            }
            break;
        case 22:
            // 全血恢复确认
            drawSoftKeys(gfx);
            // Heal prompt; it takes three frames to unfold after resetMessageBox.
            drawMessageBox(gfx, 40, 110, 160, 70, "满血，无需金钱，\n确定恢复吗？", 0);
            break;
        case 23:
            drawSoftKeys(gfx);
            drawFrame(gfx, 5, 10, 77, 75);

            String[] shopOptions = {"买入", "卖出"};
            for (int i = 0; i < shopOptions.length; i++) {
                if (i == selIndex) {
                    drawTabBg(gfx,
                            5 + 10, 25 + i * 45 / shopOptions.length - 1, 57, lineHeight + 4 + 3);
                    gfx.setColor(16777215);
                    drawText(gfx,
                            shopOptions[i], 5 + 10 + 28, 25 + i * 45 / shopOptions.length, 17, -1);
                } else {
                    gfx.setColor(166, 146, 124);
                    drawText(gfx,
                            shopOptions[i], 5 + 10 + 28, 25 + i * 45 / shopOptions.length, 17, 10916476);
                }
            }

            // 说明
            Graphics gfx6 = gfx;
            drawBox(gfx, 5, 245, 230, 50, false);
            gfx6.setColor(16777215);
            drawText(gfx6, "说明：", 15 + 5, 255, 0, -1);
            if (selIndex == 0) {
                drawText(gfx6, "买入物品！", 15 + 5 + fontSize * 3, 255, 0, -1);
            } else if (selIndex == 1) {
                drawText(gfx6, "卖出物品！", 15 + 5 + fontSize * 3, 255, 0, -1);
            }
            break;
        case 24:
        case 25:
            drawShopList(gfx);
            break;
        case 26:
        case 27:
            drawShopList(gfx);
            drawSoftKeys(gfx);

            // The quantity dialog covers the list: buying names the item from itemTable and shows
            // the held count from GameData, selling names the stock row and shows its count.
            if (state == 26) {
                int winY = screenHeight / 2 - 50;
                int winWidth = screenWidth - 4;
                drawBox(gfx, 2, winY, winWidth, 70, false);
                gfx.setColor(206, 169, 114);
                drawText(gfx, "名称", 2 + fontSize, winY + frameCornerImage.getHeight(), 0, 13543794);
                drawText(gfx, "数量", 2 + (fontSize << 3), winY + frameCornerImage.getHeight(), 0, 13543794);
                drawText(gfx, "持有", winWidth + 2 - fontSize * 3 - 2, winY + frameCornerImage.getHeight(),
                        0, 13543794);
                gfx.drawImage(arrowImage, 2 + fontSize * 9, winY + frameCornerImage.getHeight() + lineHeight + 3, 17);
                Blitter.drawTransformed(gfx, arrowImage, 2 + fontSize * 9, winY + 70 - frameCornerImage.getHeight() - 3, 17,
                        Blitter.MIRROR_Y);
                drawTabBg(gfx, 2 + (fontSize << 3) - fontSize / 2 + 3, winY + frameCornerImage.getHeight() + lineHeight + 9, fontSize * 3, 20);
                gfx.setColor(-1);
                drawText(gfx, GameData.getItemStrings(itemTable[selCol][selItem])[0], 2 + fontSize,
                        winY + frameCornerImage.getHeight() + lineHeight + 12, 0, -1);
                drawText(gfx, "" + buyCount, 2 + fontSize * 9, winY + frameCornerImage.getHeight() + lineHeight + 12, 17, -1);
                // The held count is read from the stock each frame, so it updates right after a
                // purchase.
                drawText(gfx, "" + GameData.getItemCount(itemTable[selCol][selItem]), winWidth + 2 - fontSize * 3,
                        winY + frameCornerImage.getHeight() + lineHeight + 12, 0, -1);
            } else {
                int winY = screenHeight / 2 - 50;
                int winWidth = screenWidth - 4;
                drawBox(gfx, 2, winY, winWidth, 70, false);
                gfx.setColor(206, 169, 114);
                drawText(gfx, "名称", 2 + fontSize, winY + frameCornerImage.getHeight(), 0, 13543794);
                drawText(gfx, "数量", 2 + (fontSize << 3), winY + frameCornerImage.getHeight(), 0, 13543794);
                drawText(gfx, "持有", winWidth + 2 - fontSize * 3 - 2, winY + frameCornerImage.getHeight(),
                        0, 13543794);
                gfx.drawImage(arrowImage, 2 + fontSize * 9, winY + frameCornerImage.getHeight() + lineHeight + 3, 17);
                Blitter.drawTransformed(gfx, arrowImage, 2 + fontSize * 9, winY + 70 - frameCornerImage.getHeight() - 3, 17,
                        Blitter.MIRROR_Y);
                drawTabBg(gfx, 2 + (fontSize << 3) - fontSize / 2 + 3, winY + frameCornerImage.getHeight() + lineHeight + 9, fontSize * 3, 20);
                gfx.setColor(-1);
                drawText(gfx, GameData.getItemStrings(stockTable[selItem][0])[0], 2 + fontSize,
                        winY + frameCornerImage.getHeight() + lineHeight + 12, 0, -1);
                drawText(gfx, "" + buyCount, 2 + fontSize * 9, winY + frameCornerImage.getHeight() + lineHeight + 12, 17, -1);
                drawText(gfx, "" + stockTable[selItem][1], winWidth + 2 - fontSize * 3,
                        winY + frameCornerImage.getHeight() + lineHeight + 12, 0, -1);
            }

            // Each toast timer counts down once per drawn frame, while the message box it shows
            // needs two frames to unfold.
            if (goldShortTimer > 0) {
                goldShortTimer--;
                drawToast(gfx, 50, screenHeight / 2 - 40, screenWidth - 100, 50, "金钱不足！", 0);
            }

            if (countShortTimer > 0) {
                countShortTimer--;
                drawToast(gfx, 50, screenHeight / 2 - 40, screenWidth - 100, 50, "数量超包！", 0);
            }
            break;
        case 28:
            int msgY = 80;
            int msgH = 60;
            int msgW = 180;
            String confirmMsg = "确定保存吗？";

            drawSoftKeys(gfx);
            // Save prompt; it unfolds again each time updateStore enters state 28.
            drawMessageBox(gfx, (GameCanvas.screenWidth - 180) / 2, msgY, msgW, msgH, confirmMsg, 0);
            break;
        default:
            break;
        }
    }

    /**
     * 绘制购买提示，如"金钱不足！"/"数量超包！"。
     *
     *  @param messageText 消息文字
     */
    private static void drawToast(Graphics gfx, int x, int y, int w, int h, String messageText, int textColor) {
        // drawMessageBox places and sizes its own panel, so the position and size passed here do
        // not move it.
        drawMessageBox(gfx, 50, y, w, 50, messageText, 0);
    }

    // ==================== 商店列表界面（state 24-27 共用） ====================

    private void drawShopList(Graphics gfx) {
        // Shared by the buy and sell lists and their quantity dialogs: category bar, table,
        // description of the selected row and the money total.
        drawBackground(gfx);

        // 顶部标签面板
        int tabW = screenWidth - 4;
        drawFrame(gfx, 2, 2, tabW, 37);
        Blitter.drawTransformed(gfx,
                arrowImage, 12, 2 + (37 - arrowImage.getHeight()) / 2, 0, Blitter.ROTATE_90);
        Blitter.drawTransformed(gfx, arrowImage,
                tabW + 2 - 10 - arrowImage.getWidth(), 2 + (37 - arrowImage.getHeight()) / 2, 0, Blitter.ROTATE_270);
        // Category labels use the same even spacing as the item screen's bar, with a highlight
        // slightly narrower and shifted 3 px right.
        for (int i = 0; i < shopTabNames.length; i++) {
            if (i == selCol) {
                drawHighlight(gfx,
                        12 + (tabW - 20) * (i + 1) / (shopTabNames.length + 1) + 3 - fontSize * 3 / 2, 11, fontSize * 3 - 5, 19);
                gfx.setColor(16777215);
                drawText(gfx, shopTabNames[i],
                        12 + (tabW - 20) * (i + 1) / (shopTabNames.length + 1), 13, 17, -1);
            } else {
                gfx.setColor(166, 146, 124);
                drawText(gfx, shopTabNames[i],
                        12 + (tabW - 20) * (i + 1) / (shopTabNames.length + 1), 13, 17, 10916476);
            }
        }

        // Sell states (25, 27) draw the owned stock with half prices; buy states (24, 26) draw
        // itemTable directly.
        if (state != 24 && state != 26) {
            drawSellTable(gfx, 2, 40, screenWidth - 4, 200);
        } else {
            int tableW = screenWidth - 4;
            // The scroll range is length minus six rows: a 6-item category gives 0 and no bar, a
            // 7-item one gives 1.
            drawScrollBar(gfx, 2, 40, tableW, 200, itemTable[selCol].length - visibleRowsData, scrollOffset);
            gfx.setColor(206, 169, 114);
            drawText(gfx, "名称", 2 + (fontSize << 1) - 8, 40 + frameCornerImage.getHeight(), 0, 13543794);
            drawText(gfx, "价格", tableW + 2 - fontSize * 10 + 38, 40 + frameCornerImage.getHeight(), 0, 13543794);
            drawText(gfx, "持有", tableW + 2 - fontSize * 5 + 12, 40 + frameCornerImage.getHeight(), 0, 13543794);
            // Rows are 150 / 6 = 25 px apart starting at y 74. Each row reads price and held count
            // from GameData as it is drawn.
            if (itemTable[selCol].length <= visibleRowsData) {
                for (int i = 0; i < itemTable[selCol].length; i++) {
                    if (i == selItem) {
                        drawTabBg(gfx,
                                12, 75 + i * 150 / visibleRowsData - 1 + 2, tableW - 25, lineHeight + 4 - 2);
                        gfx.setColor(16777215);
                        drawText(gfx, GameData.getItemStrings(itemTable[selCol][i])[0], 2 + (fontSize << 1) - 8, 75 + i * 150 / visibleRowsData - 1, 0, -1);
                        if (selCol == 0) {
                            drawText(gfx, "" + GameData.getItemRow(itemTable[selCol][i])[1], tableW + 2 - fontSize * 10 + 38, 75 + i * 150 / visibleRowsData - 1, 0, -1);
                        } else {
                            drawText(gfx, "" + GameData.getItemRow(itemTable[selCol][i])[8], tableW + 2 - fontSize * 10 + 38, 75 + i * 150 / visibleRowsData - 1, 0, -1);
                        }
                        drawText(gfx, "" + GameData.getItemCount(itemTable[selCol][i]), tableW + 20 - fontSize * 5 + 12, 75 + i * 150 / visibleRowsData - 1, 0, -1);
                    } else {
                        gfx.setColor(166, 146, 124);
                        drawText(gfx, GameData.getItemStrings(itemTable[selCol][i])[0], 2 + (fontSize << 1) - 8, 75 + i * 150 / visibleRowsData - 1, 0, 10916476);
                        if (selCol == 0) {
                            drawText(gfx, "" + GameData.getItemRow(itemTable[selCol][i])[1], tableW + 2 - fontSize * 10 + 38, 75 + i * 150 / visibleRowsData - 1, 0, 10916476);
                        } else {
                            drawText(gfx, "" + GameData.getItemRow(itemTable[selCol][i])[8], tableW + 2 - fontSize * 10 + 38, 75 + i * 150 / visibleRowsData - 1, 0, 10916476);
                        }
                        drawText(gfx, "" + GameData.getItemCount(itemTable[selCol][i]), tableW + 20 - fontSize * 5 + 12, 75 + i * 150 / visibleRowsData - 1, 0, 10916476);
                    }
                }
            } else {
                // Long categories draw six rows from scrollOffset, which updateStore keeps at or
                // below length - 6.
                for (int i = scrollOffset; i < visibleRowsData + scrollOffset; i++) {
                    if (i == selItem) {
                        drawTabBg(gfx,
                                12, 75 + 150 * (i - scrollOffset) / visibleRowsData - 1 + 2, tableW - 25, lineHeight + 4 - 2);
                        gfx.setColor(16777215);
                        drawText(gfx, GameData.getItemStrings(itemTable[selCol][i])[0], 2 + (fontSize << 1) - 8, 75 + 150 * (i - scrollOffset) / visibleRowsData - 1, 0, -1);
                        if (selCol == 0) {
                            drawText(gfx, "" + GameData.getItemRow(itemTable[selCol][i])[1], tableW + 2 - fontSize * 10 + 38, 75 + 150 * (i - scrollOffset) / visibleRowsData - 1, 0, -1);
                        } else {
                            drawText(gfx, "" + GameData.getItemRow(itemTable[selCol][i])[8], tableW + 2 - fontSize * 10 + 38, 75 + 150 * (i - scrollOffset) / visibleRowsData - 1, 0, -1);
                        }
                        drawText(gfx, "" + GameData.getItemCount(itemTable[selCol][i]), tableW + 20 - fontSize * 5 + 12, 75 + 150 * (i - scrollOffset) / visibleRowsData - 1, 0, -1);
                    } else {
                        gfx.setColor(166, 146, 124);
                        drawText(gfx, GameData.getItemStrings(itemTable[selCol][i])[0], 2 + (fontSize << 1) - 8, 75 + 150 * (i - scrollOffset) / visibleRowsData - 1, 0, 10916476);
                        if (selCol == 0) {
                            drawText(gfx, "" + GameData.getItemRow(itemTable[selCol][i])[1], tableW + 2 - fontSize * 10 + 38, 75 + 150 * (i - scrollOffset) / visibleRowsData - 1, 0, 10916476);
                        } else {
                            drawText(gfx, "" + GameData.getItemRow(itemTable[selCol][i])[8], tableW + 2 - fontSize * 10 + 38, 75 + 150 * (i - scrollOffset) / visibleRowsData - 1, 0, 10916476);
                        }
                        drawText(gfx, "" + GameData.getItemCount(itemTable[selCol][i]), tableW + 20 - fontSize * 5 + 12, 75 + 150 * (i - scrollOffset) / visibleRowsData - 1, 0, 10916476);
                    }
                }
            }
        }
        // The description comes from entryNames[selItem]; in the buy list loadBuyList fills it in
        // itemTable order, so the rows line up.
        drawItemDescription(gfx, -14, 250);

        // 金钱显示
        int boxX = (screenWidth - 90) / 2;
        // A 90 px money area is centred near the bottom; the figure is right-aligned inside it
        // with moneyDigitsImage and 1 px digit gaps.
        int boxY = screenHeight - 43;
        gfx.drawImage(jqIconImage,
                boxX + frameCornerImage.getWidth(), boxY + (32 - jqIconImage.getHeight()) / 2, 0);
        drawDigits(gfx,
                moneyDigitsImage, GameData.money, boxX + 90 - frameCornerImage.getWidth() - 5, boxY + (32 - moneyDigitsImage.getHeight()) / 2, 10);
        // The buy-list toast counts down here, once per frame, while updateStore only starts it.
        if (shopMsgTimer > 0) {
            shopMsgTimer--;
            drawToast(gfx, 50, screenHeight / 2 - 40, screenWidth - 100, 50, "金钱不足！", 0);
        }
    }

    // ==================== 商店数据加载 ====================

    private void loadSellList() {
        // Same loading as loadItemList, but keyed by selCol and limited to the four shop
        // categories.
        switch (selCol) {
        case 0:
            stockTable = GameData.itemStock;
            entryCount = GameData.countItems(stockTable);
            entryNames = new String[stockTable.length][2];
            for (int i = 0; i < stockTable.length; i++) {
                entryNames[i] = GameData.getItemStrings(stockTable[i][0]);
            }
            break;
        case 1:
            stockTable = GameData.weaponStock;
            entryCount = GameData.countItems(stockTable);
            entryNames = new String[stockTable.length][2];
            for (int i = 0; i < stockTable.length; i++) {
                entryNames[i] = GameData.getItemStrings(stockTable[i][0]);
            }
            break;
        case 2:
            stockTable = GameData.armorStock;
            entryCount = GameData.countItems(stockTable);
            entryNames = new String[stockTable.length][2];
            for (int i = 0; i < stockTable.length; i++) {
                entryNames[i] = GameData.getItemStrings(stockTable[i][0]);
            }
            break;
        case 3:
            stockTable = GameData.accessoryStock;
            entryCount = GameData.countItems(stockTable);
            entryNames = new String[stockTable.length][2];
            for (int i = 0; i < stockTable.length; i++) {
                entryNames[i] = GameData.getItemStrings(stockTable[i][0]);
            }
            break;
        default:
            break;
        }
        // The scroll range uses the six-row window of the shop tables.
        maxScroll = entryCount - visibleRowsData;
    }

    private void loadBuyList() {
        switch (selCol) {
        case 0:
            // Buy lists are fixed: entryCount is the full row length of itemTable and stockTable
            // is left untouched.
            entryCount = itemTable[0].length;
            entryNames = new String[itemTable[0].length][2];
            for (int i = 0; i < itemTable[0].length; i++) {
                entryNames[i] = GameData.getItemStrings(itemTable[0][i]);
            }
            break;
        case 1:
            entryCount = itemTable[1].length;
            entryNames = new String[itemTable[1].length][2];
            for (int i = 0; i < itemTable[1].length; i++) {
                entryNames[i] = GameData.getItemStrings(itemTable[1][i]);
            }
            break;
        case 2:
            entryCount = itemTable[2].length;
            entryNames = new String[itemTable[2].length][2];
            for (int i = 0; i < itemTable[2].length; i++) {
                entryNames[i] = GameData.getItemStrings(itemTable[2][i]);
            }
            break;
        case 3:
            entryCount = itemTable[3].length;
            entryNames = new String[itemTable[3].length][2];
            for (int i = 0; i < itemTable[3].length; i++) {
                entryNames[i] = GameData.getItemStrings(itemTable[3][i]);
            }
            break;
        default:
            break;
        }
        // For the 7-item categories this is 1, and for the 6-item ones 0, so no scrollbar is
        // drawn.
        maxScroll = entryCount - visibleRowsData;
    }

    /**
     * 绘制卖出列表（价格为买入价的一半）。
     */
    private void drawSellTable(Graphics gfx, int x, int y, int w, int h) {
        // The table box is always at (2, 40) and 200 tall; only w comes from the caller.
        drawScrollBar(gfx, 2, 40, w, 200, maxScroll, scrollOffset);
        gfx.setColor(206, 169, 114);
        drawText(gfx, "名称", 2 + (fontSize << 1) - 8, 40 + frameCornerImage.getHeight(), 0, 13543794);
        drawText(gfx, "价格", w + 2 - fontSize * 10 + 38, 40 + frameCornerImage.getHeight(), 0, 13543794);
        drawText(gfx, "持有", w + 2 - fontSize * 5 + 12, 40 + frameCornerImage.getHeight(), 0, 13543794);
        // A list that fits is drawn from row 0 and the method returns; otherwise six rows are
        // drawn from scrollOffset.
        if (entryCount <= visibleRowsData) {
            for (int i = 0; i < entryCount; i++) {
                if (i == selItem) {
                    drawTabBg(gfx, 12, 75 + i * 150 / visibleRowsData - 1 + 2, w - 25, lineHeight + 4 - 2);
                    gfx.setColor(16777215);
                    drawText(gfx, entryNames[i][0], 2 + (fontSize << 1) - 8, 75 + i * 150 / visibleRowsData - 1, 0, -1);
                    if (selCol == 0) {
                        // The shown price is the buy price halved with integer division, e.g. 25
                        // shows as 12, the same rounding updateStore uses for a single item.
                        drawText(gfx, "" + GameData.getItemRow(stockTable[i][0])[1] / 2,
                                w + 2 - fontSize * 10 + 38, 75 + i * 150 / visibleRowsData - 1, 0, -1);
                    } else {
                        drawText(gfx, "" + GameData.getItemRow(stockTable[i][0])[8] / 2,
                                w + 2 - fontSize * 10 + 38, 75 + i * 150 / visibleRowsData - 1, 0, -1);
                    }
                    drawText(gfx, "" + GameData.getItemCount(stockTable[i][0]),
                            w + 20 - fontSize * 5 + 12, 75 + i * 150 / visibleRowsData - 1, 0, -1);
                } else {
                    gfx.setColor(166, 146, 124);
                    drawText(gfx, entryNames[i][0], 2 + (fontSize << 1) - 8, 75 + i * 150 / visibleRowsData - 1, 0, 10916476);
                    if (selCol == 0) {
                        drawText(gfx, "" + GameData.getItemRow(stockTable[i][0])[1] / 2,
                                w + 2 - fontSize * 10 + 38, 75 + i * 150 / visibleRowsData - 1, 0, 10916476);
                    } else {
                        drawText(gfx, "" + GameData.getItemRow(stockTable[i][0])[8] / 2,
                                w + 2 - fontSize * 10 + 38, 75 + i * 150 / visibleRowsData - 1, 0, 10916476);
                    }
                    drawText(gfx, "" + GameData.getItemCount(stockTable[i][0]),
                            w + 20 - fontSize * 5 + 12, 75 + i * 150 / visibleRowsData - 1, 0, 10916476);
                }
            }
            return;
        }
        // Scrolled case: rows from scrollOffset with the same half-price columns.
        for (int i = scrollOffset; i < visibleRowsData + scrollOffset; i++) {
            if (i == selItem) {
                drawTabBg(gfx, 12, 75 + 150 * (i - scrollOffset) / visibleRowsData - 1 + 2, w - 25, lineHeight + 4 - 2);
                gfx.setColor(16777215);
                drawText(gfx, entryNames[i][0], 2 + (fontSize << 1) - 8, 75 + 150 * (i - scrollOffset) / visibleRowsData - 1, 0, -1);
                if (selCol == 0) {
                    drawText(gfx, "" + GameData.getItemRow(stockTable[i][0])[1] / 2,
                            w + 2 - fontSize * 10 + 38, 75 + 150 * (i - scrollOffset) / visibleRowsData - 1, 0, -1);
                } else {
                    drawText(gfx, "" + GameData.getItemRow(stockTable[i][0])[8] / 2,
                            w + 2 - fontSize * 10 + 38, 75 + 150 * (i - scrollOffset) / visibleRowsData - 1, 0, -1);
                }
                drawText(gfx, "" + GameData.getItemCount(stockTable[i][0]), w + 20 - fontSize * 5 + 12,
                        75 + 150 * (i - scrollOffset) / visibleRowsData - 1, 0, -1);
            } else {
                gfx.setColor(166, 146, 124);
                drawText(gfx, entryNames[i][0], 2 + (fontSize << 1) - 8, 75 + 150 * (i - scrollOffset) / visibleRowsData - 1, 0, 10916476);
                if (selCol == 0) {
                    drawText(gfx, "" + GameData.getItemRow(stockTable[i][0])[1] / 2,
                            w + 2 - fontSize * 10 + 38, 75 + 150 * (i - scrollOffset) / visibleRowsData - 1, 0, 10916476);
                } else {
                    drawText(gfx, "" + GameData.getItemRow(stockTable[i][0])[8] / 2,
                            w + 2 - fontSize * 10 + 38, 75 + 150 * (i - scrollOffset) / visibleRowsData - 1, 0, 10916476);
                }
                drawText(gfx, "" + GameData.getItemCount(stockTable[i][0]), w + 20 - fontSize * 5 + 12,
                        75 + 150 * (i - scrollOffset) / visibleRowsData - 1, 0, 10916476);
            }
        }
    }

    /**
     * 绘制当前选中物品的说明。
     *
     * @param gfx Graphics 画笔
     * @param x 未使用
     * @param y 未使用
     */
    private void drawItemDescription(Graphics gfx, int x, int y) {
        // Drawn at fixed positions, 3 px lower than drawDescription's text.
        gfx.setColor(16777215);
        drawText(gfx, "说明：", 1, 260, 0, -1);
        if (entryCount > 0) {
            // Uses selItem, the row cursor of the shop lists, not selCol as on the item screen.
            String[] lines = wrapText(entryNames[selItem][1], fontSize * 13);
            for (int i = 0; i < lines.length; i++) {
                drawText(gfx, lines[i], 1 + fontSize * 3, 260 + (i << 4), 0, 16777215);
            }
        } else {
            drawText(gfx, "无！", 1 + fontSize * 3, 260, 0, 16777215);
        }
    }

    // ==================== 角色管理 ====================

    /** 获取队伍中第 index 个角色的角色编号 */
    public static int getRoleId(int index) {
        // A party slot's role id is the hero's stage field; getRole then maps that id back to a
        // hero object.
        return GameCanvas.heroes[index].stage;
    }

    /** 按角色编号取角色对象 */
    private static Monster getRole(int role) {
        // Role 0 is GameCanvas.hero and role 1 the first companion. Any other id returns null, and
        // the callers dereference the result straight away.
        Monster h = null;
        switch (role) {
        case 0:
            h = GameCanvas.hero;
            break;
        case 1:
            h = GameCanvas.companions[0];
            break;
        default:
            break;
        }
        return h;
    }

    public static int getRoleLevel(int index) {
        return getRole(index).heroLevel;
    }

    public static int getRoleCurHp(int index) {
        return getRole(index).hp;
    }

    /** 增减角色当前血量，并限制在 0 到最大血量之间 */
    public static void addRoleHp(int role, int amount) {
        // HP is clamped after adding: 90 + 30 with a maximum of 100 gives 100, and 90 - 120 gives
        // 0. A negative amount therefore works as damage.
        getRole(role).hp += amount;
        // At zero the method returns early, so the maximum check runs only for positive HP.
        if (getRole(role).hp <= 0) {
            getRole(role).hp = 0;
            return;
        }
        if (getRole(role).hp >= getRole(role).getMaxHp()) {
            getRole(role).hp = getRole(role).getMaxHp();
        }
    }

    public static int getRoleMaxHp(int index) {
        return getRole(index).getMaxHp();
    }

    /** 获取装备槽位中的物品编号 */
    private static int getEquippedId(int role, int col) {
        // Slot 0 is the weapon, 1 the armor and 2 the accessory, matching selCol on the equipment
        // screen.
        return getRole(role).equipmentIds[col];
    }

    /** 设置装备槽位中的物品编号 */
    public static void setEquippedId(int role, int col, int value) {
        // The id is narrowed to short; 0 is written when unequipping.
        getRole(role).equipmentIds[col] = (short) value;
    }

    /** 获取角色的技能编号表（-1 表示空） */
    private static int[] getSkillIds(int index) {
        // Five slots, -1 meaning empty. The skill screen reads only the entry at selCol, which is
        // 0 there.
        int[] stats = {-1, -1, -1, -1, -1};
        switch (index) {
        case 0:
            // Role 0 takes an id from each BattleView.skillSlots row whose column 1 is above 0;
            // other rows stay -1.
            for (int i = 0; i < BattleView.skillSlots.length; i++) {
                if (BattleView.skillSlots[i][1] > 0) {
                    stats[i] = BattleView.skillSlots[i][0];
                }
            }
            break;
        case 1:
            // Roles 1 to 3 read teamData rows 0 to 2, columns 12, 13 and 22, into slots 0, 1 and
            // 3.
            stats[0] = GameData.teamData[0][12];
            stats[1] = GameData.teamData[0][13];
            stats[3] = GameData.teamData[0][22];
            break;
        case 2:
            stats[0] = GameData.teamData[1][12];
            stats[1] = GameData.teamData[1][13];
            stats[3] = GameData.teamData[1][22];
            break;
        case 3:
            stats[0] = GameData.teamData[2][12];
            stats[1] = GameData.teamData[2][13];
            stats[3] = GameData.teamData[2][22];
            break;
        default:
            break;
        }
        return stats;
    }

    // ==================== 工具方法 ====================

    /**
     * 用数字图从 x 向左逐位绘制非负整数。
     *
     * @param gfx        画笔
     * @param numImage   数字图片资源（按 0-9 从左到右排列）
     * @param value      待绘数字（负数不绘制）
     * @param x          右边缘 x 坐标
     * @param y          起始 y 坐标
     * @param frameCount 数字图中的帧数，用于计算单个数字宽度
     */
    public static void drawDigits(Graphics gfx, Image numImage, int value, int x, int y, int frameCount) {
        try {
            // Cell width is the strip width divided by frameCount, so a 100 px strip with 10 cells
            // gives 10 px digits.
            int digitW = numImage.getWidth() / frameCount;
            // Negative values draw nothing; zero draws the first cell once.
            if (value < 0) {
                return;
            }
            // x is the right edge: 305 with 10 px cells draws 5, 0 and 3 ending at x, x - 10 and x
            // - 20, and the last digit starts at x - 30.
            if (value == 0) {
                Blitter.drawRegion(
                        0, 0, digitW, numImage.getHeight(), x - digitW, y, gfx, numImage, Blitter.TRANS_NONE, 0);
                return;
            }
            while (value > 0) {
                Blitter.drawRegion(
                        digitW * (value % 10), 0, digitW, numImage.getHeight(), x - digitW, y, gfx, numImage, Blitter.TRANS_NONE, 0);
                // Money digits get one extra pixel between them; other strips are packed tight.
                if (numImage == moneyDigitsImage) {
                    x -= digitW + 1;
                } else {
                    x -= digitW;
                }
                value /= 10;
            }
        } catch (Exception e) {
            // Any exception while drawing is printed and swallowed, so one bad number does not
            // stop the frame.
            e.printStackTrace();
        }
    }

    /** 计算数字位数（负数返回0） */
    private static int digitCount(int value) {
        // Used to right-align current/maximum pairs: 120 gives 3, so the separator is placed (3 +
        // 1) * 5 = 20 px left of the edge.
        if (value < 0) {
            return 0;
        }
        if (value < 10) {
            return 1;
        }
        if (value < 100) {
            return 2;
        }
        if (value < 1000) {
            return 3;
        }
        if (value < 10000) {
            return 4;
        }
        if (value < 100000) {
            return 5;
        }
        if (value < 1000000) {
            return 6;
        }
        return 1;
    }

    /**
     * 文字换行。
     * <p>
     * 处理换行符；行尾后面紧跟标点时把标点并入本行。
     *
     * @param text 原始文字
     * @param maxWidth 最大显示宽度（像素）
     * @return 拆分后的文字行数组
     */
    public static String[] wrapText(String text, int maxWidth) {
        // Empty text returns an empty array, since the loop never runs; text of one or two
        // characters comes back as one line.
        char[] chars = text.toCharArray();
        Vector lines = new Vector();

        // 正常行字数 = 宽度 / 字号
        int charsPerLine = maxWidth / GameCanvas.fontSize;
        // start marks where the current line begins in text; lines are cut with substring from it.
        int start = 0;
        int i = 0;
        while (i < chars.length) {
            // Once i reaches the second-to-last character, everything from start becomes the last
            // line, so the final one or two characters never start a line by themselves.
            if (i + 1 >= chars.length - 1) {
                lines.addElement(text.substring(start));
                break;
            }
            // A newline (char 10) ends the line before it and is skipped, so it never appears in
            // the output.
            if (chars[i] == 10) {
                lines.addElement(
                        text.substring(start, i));
                start = i + 1;
                i++;
            }
            // 达到行最大字数时换行
            int lineLen = i + 1 - start;
            // When the line reaches a multiple of charsPerLine it is cut. With a 12 px font and
            // 156 px width that is every 13 characters.
            if (lineLen % charsPerLine == 0) {
                // Only the character right after the cut is checked, since a cut is only made
                // before the second-to-last character.
                char nextChar = chars[i + 1];
                // 检查下一个字符是否为不能放到行首的标点
                boolean isPunct = false;
                // Listed full-width and ASCII punctuation, brackets and spaces count as not
                // allowed at the start of a line.
                if (nextChar != '，' && nextChar != '！' &&
                        nextChar != '。' && nextChar != '…' &&
                        nextChar != '～' && nextChar != '／' &&
                        nextChar != '《' && nextChar != '》' &&
                        nextChar != '？' && nextChar != '、' &&
                        nextChar != '；' && nextChar != '：' &&
                        nextChar != '（' && nextChar != '）' &&
                        nextChar != '［' && nextChar != '］' &&
                        nextChar != '\u3000' && nextChar != '\u201c' &&
                        nextChar != '\u201d' && nextChar != ',') {
                    if (nextChar != '!' && nextChar != ':' &&
                            nextChar != '.' && nextChar != '/' &&
                            nextChar != '?' && nextChar != ';' &&
                            nextChar != '~' && nextChar != '(' &&
                            nextChar != ')' && nextChar != '[' &&
                            nextChar != ']' && nextChar != '<' &&
                            nextChar != '>' && nextChar != ' ' &&
                            nextChar != '-' && nextChar != '@' &&
                            nextChar != '"' && nextChar != '_') {
                        isPunct = false;
                    } else {
                        isPunct = true;
                    }
                } else {
                    isPunct = true;
                }
                // Such a character is pulled onto the current line, making it one longer (14
                // instead of 13), and the scan skips past it.
                if (isPunct) {
                    // 标点不放到行首，多截一个字
                    lines.addElement(
                            text.substring(start, i + 2));
                    start = i + 2;
                    i++;
                } else {
                    // Otherwise the line ends after character i and the next starts right after
                    // it.
                    lines.addElement(
                            text.substring(start, i + 1));
                    start = i + 1;
                }
            }
            i++;
        }

        // The Vector is copied into a plain array.
        String[] result = new String[lines.size()];
        for (int j = 0; j < lines.size(); j++) {
            result[j] = lines.elementAt(j).toString();
        }
        return result;
    }

    /**
     * 设置颜色并绘制字符串。
     *
     * @param gfx Graphics 画笔
     * @param text 文字内容
     * @param x 绘制坐标 x
     * @param y 绘制坐标 y
     * @param anchor 锚点
     * @param color 文字颜色
     */
    public static void drawText(Graphics gfx, String text, int x, int y, int anchor, int color) {
        // The colour stays set after the call, so drawing that follows without its own setColor
        // uses this colour.
        gfx.setColor(color);
        gfx.drawString(text, x, y, anchor);
    }

    /**
     * 计算菜单闪烁相位：(帧计数 / period) 为偶数时返回 true。
     *
     * @param period      闪烁周期（帧）
     * @param unusedParam 未使用
     * @return true=显示高亮
     */
    public static boolean blinkOn(int period, int unusedParam) {
        // The phase follows GameCanvas.tick, so every blinking element on screen switches
        // together.
        blinkTick = GameCanvas.tick;
        if (blinkTick >= Integer.MAX_VALUE) {
            blinkTick = 0;
        }
        // With period 3, ticks 0 to 2 return true, 3 to 5 false, 6 to 8 true.
        if ((blinkTick / period) % 2 == 0) {
            return true;
        }
        return false;
    }

    // ==================== 暂停菜单/帮助/存档 ====================

    /**
     * 绘制游戏中的暂停菜单及所选项的说明。
     * 在脚本或战斗中"即时保存"和"读取记录"显示为灰色。
     */
    public final void drawPauseMenu(Graphics gfx, int selIndex) {
        // The selIndex parameter hides the static field, so the caller's pause cursor drives the
        // highlight and help text.
        drawSoftKeys(gfx);
        drawFrame(gfx, 82, 50, 77, 150);

        String[] menuOptions = {"继续游戏", "即时保存", "读取记录", "游戏帮助", "回主菜单"};
        for (int i = 0; i < menuOptions.length; i++) {
            // Five entries at 65 + i * 24; the selected one gets the tab background and white
            // text.
            if (i == selIndex) {
                drawTabBg(gfx,
                        82 + 8, 65 + i * 120 / menuOptions.length - 1, 61, lineHeight + 4 + 3);
                gfx.setColor(16777215);
                drawText(gfx,
                        menuOptions[i], 82 + 8 + 30, 65 + i * 120 / menuOptions.length, 17, -1);
            } else if (i != 1 && i != 2 || !GameCanvas.instance.inScript && GameCanvas.battleState == 0) {
                // Save and load (entries 1 and 2) are drawn grey while a script runs or
                // GameCanvas.battleState is not 0, unless highlighted.
                drawText(gfx,
                        menuOptions[i], 82 + 8 + 30, 65 + i * 120 / menuOptions.length, 17, 10916476);
            } else {
                drawText(gfx,
                        menuOptions[i], 82 + 8 + 30, 65 + i * 120 / menuOptions.length, 17, 9737364);
            }
        }

        // 说明框
        Graphics gfx3 = gfx;
        drawBox(gfx3, 5, 245, 230, 50, false);
        // The help text for the highlighted entry is wrapped at 156 px in the bottom box.
        String[] lines = wrapText(pauseMenuHelp[selIndex], fontSize * 13);
        gfx3.setColor(16777215);
        drawText(gfx3, "说明：", 15 + 5, 255, 0, -1);
        for (int i = 0; i < lines.length; i++) {
            drawText(gfx3,
                    lines[i], 15 + 5 + fontSize * 3 + 4, 255 + (i << 4), 0, -1);
        }
    }

    /**
     * 绘制帮助/关于界面，带滚动条。
     * <ul>
     *   <li>showTabBox=true: 顶部为"简介/规则/说明"标签栏</li>
     *   <li>showTabBox=false: 顶部居中显示"关于"</li>
     * </ul>
     *
     * @param gfx          画笔
     * @param scrollPos    可滚动的行数（不大于0时全部显示）
     * @param scrollOffset 首个显示行索引
     * @param lines        显示内容行数组
     * @param showTabBox   true=绘制顶部标签栏，false=绘制居中标题
     * @param tabIndex     当前选中的标签
     */
    public final void drawAbout(Graphics gfx, int scrollPos, int scrollOffset, String[] lines, boolean showTabBox, int tabIndex) {
        // scrollPos here is the number of lines beyond one page, which drawScrollBar takes as its
        // count; scrollOffset is the first line shown.
        drawSoftKeys(gfx);
        int titleW = screenWidth - 4;
        drawFrame(gfx, 2, 2, titleW, 37);

        // With tabs, three labels are spread across the bar like the category bars; without them
        // one centred title is shown on a 70 px background.
        if (showTabBox) {
            Blitter.drawTransformed(gfx,
                    arrowImage, 12, 2 + (37 - arrowImage.getHeight()) / 2, 0, Blitter.ROTATE_90);
            Blitter.drawTransformed(gfx, arrowImage,
                    titleW + 2 - 10 - arrowImage.getWidth(), 2 + (37 - arrowImage.getHeight()) / 2, 0, Blitter.ROTATE_270);
            String[] tabLabels = {"简介", "规则", "说明"};
            for (int i = 0; i < tabLabels.length; i++) {
                if (i == tabIndex) {
                    drawTabBg(gfx,
                            12 + (titleW - 20) * (i + 1) / (tabLabels.length + 1) - fontSize - 10, 11, (fontSize << 1) + 20, 19);
                    drawText(gfx, tabLabels[i],
                            12 + (titleW - 20) * (i + 1) / (tabLabels.length + 1), 13, 17, 16777215);
                } else {
                    drawText(gfx, tabLabels[i],
                            12 + (titleW - 20) * (i + 1) / (tabLabels.length + 1), 13, 17, 10916476);
                }
            }
        } else {
            drawTabBg(gfx,
                    (screenWidth >> 1) - 35, 11, 70, 19);
            drawText(gfx, "\u5173   \u4e8e", (screenWidth >> 1), 13, 17, 16777215);
        }

        // The text box starts right under the 37 px bar and is screenHeight - 62 tall.
        int listW = screenWidth - 4;
        int listH = screenHeight - 70 + 8;
        drawScrollBar(gfx, 2, 39, listW, listH, scrollPos, scrollOffset);

        // When everything fits, all lines are drawn centred, 17 px apart from y 59, and the method
        // returns.
        if (scrollPos <= 0) {
            for (int i = 0; i < lines.length; i++) {
                drawText(gfx, lines[i], 2 + listW / 2, 59 + i * 17, 17, -1);
            }
            return;
        }
        // Otherwise 12 lines from scrollOffset are centred in the box: on a 320 px screen the box
        // is 258 tall, 12 * 17 = 204, so the first line sits 27 px below its top.
        for (int i = scrollOffset; i < scrollOffset + visibleLineCount; i++) {
            drawText(gfx, lines[i], 2 + listW / 2, 39 + (listH - 17 * visibleLineCount) / 2 + (i - scrollOffset) * 17, 17, -1);
        }
    }

    /**
     * "确定回到主菜单？"确认框。
     */
    public static void confirmReturnDialog(Graphics gfx) {
        // Like the other prompts, it unfolds over three calls after resetMessageBox.
        String content = "确定回到主菜单？";
        drawSoftKeys(gfx);
        drawMessageBox(gfx, 30, 110, 180, 50, content, 0);
    }

    /**
     * "是否保存"确认框。
     */
    public static void confirmSaveDialog(Graphics gfx) {
        // The passed height differs from the return prompt, but drawMessageBox sizes the panel
        // itself, so both look the same apart from the text.
        String content = "是否保存";
        drawSoftKeys(gfx);
        drawMessageBox(gfx, 30, 110, 180, 60, content, 0);
    }

    /**
     * 绘制读档槽位列表（一次显示3个）。
     *
     * @param gfx     画笔
     * @param menuIdx 当前选中索引（带闪烁效果）
     */
    public static void drawArchiveList(Graphics gfx, int menuIdx) {
        // Unlike the store's slot list, this one includes index 0, the quick-save entry, and
        // passes the list index straight to drawArchiveSlot.
        gfx.drawImage(arrowDownImage, screenWidth >> 1, 5, 17);
        gfx.drawImage(arrowDownImage, screenWidth >> 1, 8, 17);
        Blitter.drawTransformed(gfx,
                arrowDownImage, screenWidth >> 1, screenHeight - 135, 17, Blitter.MIRROR_Y);
        Blitter.drawTransformed(gfx,
                arrowDownImage, screenWidth >> 1, screenHeight - 138, 17, Blitter.MIRROR_Y);
        // Three slots from the shared static scrollOffset, 50 px apart; the caller's menu index
        // picks which one blinks.
        for (int i = scrollOffset; i < 3 + scrollOffset; i++) {
            drawArchiveSlot(gfx, 20, 20 + 50 * (i - scrollOffset), screenWidth - 40, 50, i, menuIdx);
        }
    }

    /**
     * 绘制存档槽位
     * listIndex = 0  → 即时记录
     * listIndex = 1-4 → 存档一至四
     */
    public static void drawArchiveSlot(Graphics gfx, int x, int y, int w, int h, int listIndex, int selListItem) {
        // The slot is always drawn at x 20 and 50 tall; only y and w come from the caller.
        drawBox(gfx, 20, y, w, 50, false);
        if (selListItem == listIndex && blinkOn(blinkPeriod, 2)) {
            drawBox(gfx, 20, y, w, 50, true);
        }
        // Index 0 is the quick save and 1 to 4 the numbered slots; other indexes get a plain
        // label.
        switch (listIndex) {
        case 0:
            drawText(gfx, "即时记录 ", 20 + frameCornerImage.getWidth(), y + 10 - 2, 0, -1);
            break;
        case 1:
            drawText(gfx, "存档一 ", 20 + frameCornerImage.getWidth(), y + 10 - 2, 0, -1);
            break;
        case 2:
            drawText(gfx, "存档二 ", 20 + frameCornerImage.getWidth(), y + 10 - 2, 0, -1);
            break;
        case 3:
            drawText(gfx, "存档三 ", 20 + frameCornerImage.getWidth(), y + 10 - 2, 0, -1);
            break;
        case 4:
            drawText(gfx, "存档四 ", 20 + frameCornerImage.getWidth(), y + 10 - 2, 0, -1);
            break;
        default:
            drawText(gfx, "存档 ", 20 + frameCornerImage.getWidth(), y + 10 - 2, 0, -1);
            break;
        }
        // Here saveSlots is indexed directly by listIndex, while the store's list adds one because
        // it has no quick-save row.
        if (GameCanvas.saveSlots[listIndex].equals("空")) {
            drawText(gfx, "未使用 ", 20 + w / 2 + 32, y + (50 - lineHeight) / 2, 17, -1);
            return;
        }
        drawText(gfx, GameCanvas.saveSlots[listIndex], w + 20 - frameCornerImage.getWidth(), y + 10 + 16, 24, -1);
    }

    /**
     * 在屏幕左侧绘制对话软键板及左软键图标。
     *
     * @param gfx Graphics 画笔
     * @param y   Y坐标
     */
    public static void drawTitleBar(Graphics gfx, int x, int y) {
        // The plate is drawn at the left edge; the x argument does not move it.
        gfx.drawImage(softKeyboardImage, 0, y, 0);
        // The left icon is centred horizontally on the plate and its top sits at the plate's
        // vertical middle.
        gfx.drawImage(softKeyboardLeftImage, 0 + (softKeyboardImage.getWidth() - softKeyboardLeftImage.getWidth() >> 1), y + (softKeyboardImage.getHeight() >> 1), 0);
    }

    /**
     * 在指定位置绘制对话软键板及居中的右软键图标。
     *
     * @param gfx Graphics 画笔
     * @param x X坐标
     * @param y Y坐标
     */
    public static void drawTitleBarAt(Graphics gfx, int x, int y) {
        // Unlike drawTitleBar, the plate goes at the given x.
        gfx.drawImage(softKeyboardImage, x, y, 0);
        // The icon is centred on both axes: a 40 px plate and a 20 px icon give a 10 px offset
        // each way.
        gfx.drawImage(softKeyboardRightImage, x + (softKeyboardImage.getWidth() - softKeyboardRightImage.getWidth() >> 1), y + (softKeyboardImage.getHeight() - softKeyboardRightImage.getHeight() >> 1), 0);
    }

    /**
     * 绘制 dhk 边框，最后用深色填充内部区域。
     *
     * @param gfx Graphics 画笔
     * @param x   X坐标
     * @param y   Y坐标
     * @param w   宽度
     * @param h   高度
     */
    public static void drawPanelFrame(Graphics gfx, int x, int y, int w, int h) {
        // Same dhk edge and corner tiling as drawFrame, but without a fill first.
        int innerH = h - (dhkCornerImage.getHeight() << 1);
        gfx.setClip(x, y, w, h - dhkCornerImage.getHeight());
        int row;
        for (row = 0; row <= innerH / dhkEdgeImage.getHeight(); row++) {
            Blitter.drawTransformed(gfx, dhkEdgeImage, x, y + dhkCornerImage.getWidth() + row * dhkEdgeImage.getWidth(), 0, Blitter.ROTATE_90);
            Blitter.drawTransformed(
                    gfx, dhkEdgeImage, x + w - dhkCornerImage.getHeight(), y + dhkCornerImage.getWidth() + row * dhkEdgeImage.getWidth(), 0, Blitter.ROTATE_270);
        }
        int innerW = w - (dhkCornerImage.getWidth() << 1);
        gfx.setClip(x, y, w - dhkCornerImage.getWidth(), h);
        int col;
        for (col = 0; col <= innerW / dhkEdgeImage.getWidth(); col++) {
            gfx.drawImage(dhkEdgeImage, x + dhkCornerImage.getWidth() + col * dhkEdgeImage.getWidth(), y, 0);
            Blitter.drawTransformed(gfx, dhkEdgeImage, x + dhkCornerImage.getWidth() + col * dhkEdgeImage.getWidth(), y + h - dhkEdgeImage.getHeight(), 0, Blitter.MIRROR_Y);
        }
        gfx.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        gfx.drawImage(dhkCornerImage, x, y, 0);
        Blitter.drawTransformed(gfx, dhkCornerImage, x, y + dhkCornerImage.getHeight() + innerH, 0, Blitter.MIRROR_Y);
        Blitter.drawTransformed(gfx, dhkCornerImage, x + w - dhkCornerImage.getWidth(), y, 0, Blitter.MIRROR_X);
        Blitter.drawTransformed(gfx, dhkCornerImage,
                x + w - dhkCornerImage.getWidth(), y + dhkCornerImage.getHeight() + innerH, 0, Blitter.MIRROR_XY);
        // The dark fill is applied last and only to the interior, so the edges and corners stay
        // visible around it.
        gfx.setColor(54, 46, 43);
        gfx.fillRect(x + dhkCornerImage.getWidth(), y + dhkEdgeImage.getHeight(), innerW, innerH);
    }

    /**
     * 与 drawBox 相同的边框，但用浅蓝色填充背景。
     *
     * @param gfx Graphics 画笔
     * @param x   X坐标
     * @param y   Y坐标
     * @param w   宽度
     * @param h   高度
     */
    public static void drawGreenFrame(Graphics gfx, int x, int y, int w, int h) {
        // Same tiling as drawBox, on a light fill instead of a dark one.
        int innerH = h - (frameCornerImage.getHeight() << 1);
        gfx.setColor(204, 236, 255);
        gfx.fillRect(x, y, w, h);
        gfx.setClip(x, y, w, h - frameCornerImage.getHeight());
        int row;
        for (row = 0; row <= innerH / frameEdgeImage.getHeight(); row++) {
            Blitter.drawTransformed(gfx, frameEdgeImage, x, y + frameCornerImage.getWidth() + row * frameEdgeImage.getWidth(), 0, Blitter.ROTATE_90);
            Blitter.drawTransformed(
                    gfx, frameEdgeImage, x + w - frameCornerImage.getHeight(), y + frameCornerImage.getWidth() + row * frameEdgeImage.getWidth(), 0, Blitter.ROTATE_270);
        }
        int innerW = w - (frameCornerImage.getWidth() << 1);
        gfx.setClip(x, y, w - frameCornerImage.getWidth(), h);
        int col;
        for (col = 0; col <= innerW / frameEdgeImage.getWidth(); col++) {
            gfx.drawImage(frameEdgeImage, x + frameCornerImage.getWidth() + col * frameEdgeImage.getWidth(), y, 0);
            Blitter.drawTransformed(gfx, frameEdgeImage, x + frameCornerImage.getWidth() + col * frameEdgeImage.getWidth(), y + h - frameEdgeImage.getHeight(), 0, Blitter.MIRROR_Y);
        }
        gfx.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        gfx.drawImage(frameCornerImage, x, y, 0);
        Blitter.drawTransformed(gfx, frameCornerImage, x, y + frameCornerImage.getHeight() + innerH, 0, Blitter.MIRROR_Y);
        Blitter.drawTransformed(
                gfx, frameCornerImage, x + w - frameCornerImage.getWidth(), y, 0, Blitter.MIRROR_X);
        Blitter.drawTransformed(
                gfx, frameCornerImage, x + w - frameCornerImage.getWidth(), y + frameCornerImage.getHeight() + innerH, 0, Blitter.MIRROR_XY);
    }

    /**
     * 在固定位置 (2, 40) 绘制高 140 的边框，只使用宽度参数。
     *
     * @param gfx Graphics 画笔
     * @param x   未使用
     * @param y   未使用
     * @param w   宽度
     * @param h   未使用
     */
    public static void drawFrameAt(Graphics gfx, int x, int y, int w, int h) {
        // Everything is fixed at (2, 40) with height 140, and only w varies, so the right edge
        // lands at 2 + w and the bottom at 180.
        gfx.setColor(54, 46, 43);
        gfx.fillRect(2, 40, w, 140);
        int innerH = 140 - (frameCornerImage.getHeight() << 1);
        gfx.setClip(2, 40, w, 140 - frameCornerImage.getHeight());
        int row;
        for (row = 0; row <= innerH / frameEdgeImage.getHeight(); row++) {
            Blitter.drawTransformed(gfx, frameEdgeImage, 2, 40 + frameCornerImage.getWidth() + row * frameEdgeImage.getWidth(), 0, Blitter.ROTATE_90);
            Blitter.drawTransformed(
                    gfx, frameEdgeImage, w + 2 - frameCornerImage.getHeight(), 40 + frameCornerImage.getWidth() + row * frameEdgeImage.getWidth(), 0, Blitter.ROTATE_270);
        }
        int innerW = w - (frameCornerImage.getWidth() << 1);
        gfx.setClip(2, 40, w - frameCornerImage.getWidth(), 140);
        int col;
        for (col = 0; col <= innerW / frameEdgeImage.getWidth(); col++) {
            gfx.drawImage(frameEdgeImage, 2 + frameCornerImage.getWidth() + col * frameEdgeImage.getWidth(), 40, 0);
            Blitter.drawTransformed(gfx, frameEdgeImage, 2 + frameCornerImage.getWidth() + col * frameEdgeImage.getWidth(), 180 - frameEdgeImage.getHeight(), 0, Blitter.MIRROR_Y);
        }
        gfx.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        gfx.drawImage(frameCornerImage, 2, 40, 0);
        Blitter.drawTransformed(gfx, frameCornerImage, 2, 40 + frameCornerImage.getHeight() + innerH, 0, Blitter.MIRROR_Y);
        Blitter.drawTransformed(
                gfx, frameCornerImage, w + 2 - frameCornerImage.getWidth(), 40, 0, Blitter.MIRROR_X);
        Blitter.drawTransformed(
                gfx, frameCornerImage, w + 2 - frameCornerImage.getWidth(), 40 + frameCornerImage.getHeight() + innerH, 0, Blitter.MIRROR_XY);
    }

    /**
     * 按位数把数字向右偏移半个宽度后绘制（负数多留一位给负号）。
     *
     * @param gfx      画笔
     * @param numImage 数字图片资源（10帧）
     * @param value    待显示数字
     * @param x        X坐标
     * @param y        底边 Y 坐标
     * @param anchor   未使用
     * @param spacing  未使用
     */
    public static void drawDigitsCentered(Graphics gfx, Image numImage, int value, int x, int y, int anchor, int spacing) {
        // Shifts x right by half the number's width so the number can be drawn around x.
        int digitW = 0;
        // The width is cells of width / 10 times the digit count, halved: a 100 px strip and 123
        // give 10 * 3 / 2 = 15.
        digitW = numImage.getWidth() / 10 * digitCount(value) / 2;
        // A negative value counts one more cell for the sign, so -45 shifts by 10 * 3 / 2 = 15.
        if (value < 0) {
            digitW = numImage.getWidth() / 10 * (digitCount(-value) + 1) / 2;
        }
        // y is taken as the bottom edge, so the image height is subtracted before drawing.
        Blitter.drawNumber(gfx,
                numImage, value, x + digitW, y - numImage.getHeight(), 10, 10);
    }

    // ==================== 战斗HUD ====================

    /**
     * 绘制绿色血条，从 (10, 163) 起绘制4行，长度为 hp * 55 / 40。
     * hp < 20 时按帧计数在两种绿色之间闪烁。
     *
     * @param gfx 画笔
     * @param hp  当前值
     */
    public static void drawHpBar(Graphics gfx, int x, int y, int width, int hp, boolean selected, int color) {
        // The bar is always drawn from (10, 163), four lines tall, with a length of hp * 55 / 40:
        // 40 gives 55 px and 20 gives 27.
        if (hp < 20) {
            // 低血量闪烁
            if (GameCanvas.tick % 2 != 0) {
                // Below 20 the whole bar swaps between two colours on odd and even ticks;
                // otherwise the four lines keep fixed colours from light to dark.
                gfx.setColor(437929);
            } else {
                gfx.setColor(65280);
            }
            // All four lines share one length, so the bar is a solid block the length of the
            // current value.
            gfx.drawLine(10, 163, 10 + hp * 55 / 40, 163);
            gfx.drawLine(10, 164, 10 + hp * 55 / 40, 164);
            gfx.drawLine(10, 165, 10 + hp * 55 / 40, 165);
            gfx.drawLine(10, 166, 10 + hp * 55 / 40, 166);
        } else {
            // 正常血条（四线渐变）
            gfx.setColor(7325636);
            gfx.drawLine(10, 163, 10 + hp * 55 / 40, 163);
            gfx.setColor(7325636);
            gfx.drawLine(10, 164, 10 + hp * 55 / 40, 164);
            gfx.setColor(437929);
            gfx.drawLine(10, 165, 10 + hp * 55 / 40, 165);
            gfx.setColor(28779);
            gfx.drawLine(10, 166, 10 + hp * 55 / 40, 166);
        }
    }

}
