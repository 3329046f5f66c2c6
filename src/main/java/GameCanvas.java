/*
 * Runs the game on one canvas. A loop thread (run) polls input and advances the map about every 80
 * ms. paint draws whichever numbered screen state is current, and for most states it also reads
 * input and moves the screen on. Key events are folded into two bitmasks, which consumeKey and
 * isConfirmPressed read and clear. Entering a map is a staged load (state 9) that reads script,
 * enemy, obstacle and NPC resource files, builds a depth-sorted sprite list and switches to the
 * map state 7, where updateGame ticks entities and fires data-driven scripts and portals. Overlay
 * flags such as the pause menu take priority over the state in both run and paint.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Implements Runnable so this same object drives its own loop thread; run only loops after
 * startThread has created that thread.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static MIDlet midlet = null;
    /**
     * Set by the constructor; static helpers such as findSprite and the script condition checks
     * reach map data through it, so a canvas must be constructed before they are used.
     */
    public static GameCanvas instance = null;
    private long frameTime = 0L;
    private Thread thread = null;
    /**
     * Fixed at 240 by 320 in the constructor rather than read from the device; every layout
     * calculation in this class uses these two values.
     */
    public static short screenWidth = 0;
    public static short screenHeight = 0;
    public static Font font = null;
    /**
     * Set once in the constructor from the small system font: the pixel width of one fixed
     * character, used to size wrapped text, the map-name box and the ending mask.
     */
    public static byte charWidth = 0;
    /**
     * Font height plus 5 pixels of spacing, used as the row pitch for every text list drawn here.
     */
    public static byte lineHeight = 0;
    public static byte fontSize = 12;
    public static byte heroCount = 0;
    /**
     * Current screen number, changed through setState. Values handled here: 3 logo images, 5 and
     * 26 relay to 6 and 7, 6 title menu, 7 map, 9 map loading, 11 help, 12 about, 14 ending text,
     * 15 startup resource load, 23 load list, 24 staff roll, 50 to 53 SplashScreen screens.
     */
    private static byte state = 0;
    /**
     * Bitmask of keys now down; a bit index is the key argument of consumeKey and isKeyHeld. Bits
     * 0 to 9 are digits 0 to 9, 10 left, 11 up, 12 right, 13 down, 14 fire, 15 star, 16 pound, 17
     * key code -6 (left soft key), 18 key code -7 (right soft key), 20 key code -8.
     */
    private static int keysHeld = 0;
    /**
     * Copy of keysHeld taken at each keyPressed, so a press is still seen if the key is released
     * before the loop polls it; isKeyHeld and consumeKey clear bits here.
     */
    private static int keysPressed = 0;
    /**
     * Map number used to build the resource names read at load time (story, enemy, NPC, things and
     * exit files); setState(6) and a new game set it to 6, and a portal sets it to its target map.
     */
    public static short mapId = 0;
    /**
     * Rebuilt by buildSpriteList from npcs, monsters, obstacles and hero; sortSprites keeps it
     * ordered by descending pixelY.
     */
    public Walker[] sortedSprites = null;
    // 游戏实体
    public PlayerView[] npcs = null;
    /**
     * Map monsters read by loadEnemyData; ticked each map frame, and a tick that sets battleState
     * to 1 starts a battle.
     */
    public Creature[] monsters = null;
    /**
     * Movers read by loadNpcData; findSprite searches only this array for scripted sprites.
     */
    public Mover[] obstacles = null;
    /**
     * Party list. A new game makes it hold just hero; updateBattle places up to three members and
     * shows only index 0 on the map after a battle.
     */
    public static Monster[] heroes = null;
    public static Monster hero = null;
    /**
     * Cleared on a new game and when the ending starts; nothing in this class fills it.
     */
    public static Monster[] companions = new Monster[5];
    /**
     * npcCount, monsterCount and obstacleCount are set by the loaders together with their arrays,
     * and all loops and buildSpriteList go by these counts, not by array lengths.
     */
    private short npcCount = 0;
    private short monsterCount = 0;
    public short obstacleCount = 0;
    /**
     * Story scripts for the current map, read by loadScripts. Entries below scriptStart are
     * checked every map frame; entries from scriptStart up are checked only in a frame where
     * interactPressed is set.
     */
    private Script[] scripts = null;
    /**
     * Ten story variables created at startup stage 5. vars[0] acts as story progress here: 0 after
     * a load sends the game through state 26, 50 starts the ending, and values from 11 to 60 raise
     * enemy levels.
     */
    public short[] vars = null;
    /**
     * Index into scripts of the script being run while inScript is true; drawMapScene steps
     * scripts[scriptIndex].
     */
    public short scriptIndex = 0;
    /**
     * First interaction-only script index, read as the last short of the story file.
     */
    private short scriptStart = 0;
    /**
     * While true, updateGame skips entity ticks, script checks and portals, the right soft key
     * menu is blocked, and drawMapScene runs the script.
     */
    public boolean inScript = false;
    /**
     * Requests interaction scripts for one frame: updateGame clears it at the end of every map
     * frame, and portals are not checked in a frame where it is set.
     */
    public boolean interactPressed = false;
    /**
     * Half the height of the black bars drawn at the top and bottom of the map; -1 is turned into
     * 10 by resetScriptState on the next load.
     */
    public byte scrollOffset = 0;
    /**
     * When set, drawMapScene covers the whole map with black; cleared on return to the title.
     */
    public boolean fadeOut = false;
    /**
     * ScriptStep objects started by the running script; drawMapScene updates them each frame,
     * drops finished ones and empties the list when the script ends.
     */
    public Vector runningSteps = null;
    public DialogScreen textLayout = null;
    /**
     * Portal rows: [0..5] are three entry tiles as row, col pairs, [6] target map, [7] and [8]
     * arrival row and col, [9] facing, [10] a frame countdown during which the portal cannot fire.
     */
    public short[][] triggers = null;
    public Graphics graphics = null;
    public PathFinder pathFinder = new PathFinder();
    /**
     * Battle phase: 0 none, 1 requested by a monster tick, 2 setup, 3 and 4 intro scroll, 5
     * active, 6 and 7 lead to 99, 8 to 11 draw only, 99 cleanup; updateBattle advances most phases
     * from paint.
     */
    public static short battleState = 0;
    public static boolean pauseMenuOpen = false;

    private static boolean paused = false;

    // 剧情标志位
    public int[] bitFlags = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Frame counter incremented by run and wrapped to 0 at 10000; tick % 3 makes the title arrows
     * bob.
     */
    public static int tick = 0;
    private static int frameCounter = 0;

    private String mapName = null;
    /**
     * Ending text, wrapped at ten character widths per line by GameMenu.wrapText and revealed line
     * by line by drawEndingStory.
     */
    private String storyText = "\u77f3\u7834\u5929\u968f\u4f17\u4eba\u8fd4\u56de\u6545\u4e61\uff0c\n"
            + "\u5176\u6bcd\u6885\u82b3\u59d1\u89c1\u5230\u4f17\u4eba\uff0c\n"
            + "\u542b\u7f9e\u81ea\u5c3d\uff0c\n"
            + "\u8c1c\u56e2\u4f9d\u7136\u5b58\u5728\u3002\n"
            + "\u5176\u6bcd\u4e3a\u8c01\uff0c\n"
            + "\u5176\u7236\u53c8\u8c01\uff0c\n"
            + "\u7f18\u8d77\u7f18\u6563\uff0c\n"
            + "\u6216\u8bb8\u53ea\u5728\u4e00\u5ff5\u4e4b\u95f4\u3002\n"
            + "\u4ef0\u5929\u957f\u53f9\u3002\n"
            + "\u6211\u662f\u8c01\uff1f";
    private static boolean debugMode = false;
    /**
     * Index into monsters of the map monster whose tick started the battle, or -1; updateBattle
     * hides that monster in phase 6 and sets enemy levels only when it is not -1.
     */
    public static int selectedMonster = -1;

    /**
     * Title entries in the same order as the cases of handleMenuAction; menuCursor indexes this
     * array directly.
     */
    private String[] mainMenuItems = {
        "\u65b0\u7684\u5192\u9669",
        "\u8bfb\u53d6\u8bb0\u5f55",
        "\u66f4\u591a\u6e38\u620f",
        "\u6e38\u620f\u5e2e\u52a9",
        "\u5173\u4e8e",
        "\u9000\u51fa\u6e38\u620f"
    };
    /**
     * Save slot index for Blitter's slot calls; set to each slot in turn at startup, to 0 before
     * saving, and to the chosen row before a save is loaded.
     */
    public static int selectedSlot = 0;
    /**
     * Five slot labels filled by Blitter.loadSlotLabel. A label equal to the fallback string that
     * getTimestamp returns is skipped by the title menu and cannot be loaded from the load list.
     */
    public static String[] saveSlots = new String[5];
    /**
     * Shared cursor: 0 to 5 on the title menu, 0 to 4 in the pause menu.
     */
    static byte menuCursor = 0;
    /**
     * Stage of the current staged load, 0 to 100. Each paint runs one stage and draws a bar of
     * loadProgress*(screenWidth-40)/100 pixels, i.e. 2 pixels per step: 50 gives 100 pixels.
     */
    private static short loadProgress = 0;
    /**
     * 0 loads the map given by mapId (new game or portal), 1 restores a save first; set back to 0
     * when a save load finishes.
     */
    public byte loadMode = 0;
    /**
     * Hints shown during a map load; setState(9) picks one at random.
     */
    private static String[] tips = {
        "\u6218\u6597\u65f6\u4e3b\u89d2\u53ef\u4f7f\u7528\u5999\u624b\u7a7a\u7a7a\u6280\u80fd\uff0c\u53ef\u83b7\u5f97\u4e30\u539a\u7684\u9053\u5177\u6216\u88c5\u5907\u3002",
        "\u708e\u514b\u51b0\uff0c\u51b0\u514b\u96f7\uff0c\u96f7\u514b\u706b\u3002",
        "\u955c\u72b6\u6001\u53ef\u4ee5\u53cd\u5f39\u73a9\u5bb6\u6240\u6709\u7684\u653b\u51fb\u6548\u679c\uff0c\u9053\u5177\u7834\u5929\u9524\u53ef\u7834\u955c\u72b6\u6001\u3002",
        "\u9690\u72b6\u6001\u53ef\u4ee5\u65e0\u89c6\u73a9\u5bb6\u6240\u6709\u7684\u653b\u51fb\u6548\u679c\uff0c\u9053\u5177\u6563\u82b1\u5929\u5973\u53ef\u7834\u955c\u72b6\u6001\u3002",
        "\u4ed9\u672f\u53ef\u4ee5\u901a\u8fc7\u4f7f\u7528\u6b21\u6570\u6765\u63d0\u5347\u7b49\u7ea7\u3002",
        "\u5c01\u72b6\u6001\u53ef\u4ee5\u65e0\u89c6\u73a9\u5bb6\u6240\u6709\u7684\u653b\u51fb\u6548\u679c\uff0c\u9053\u5177\u89e3\u5492\u8349\u53ef\u7834\u574f\u955c\u72b6\u6001\u3002",
        "\u6253\u8d25\u9524\u5b50\u5927\u738b\u53ef\u4ee5\u83b7\u5f97\u7384\u94c1\uff0c\u4e94\u4e2a\u7384\u94c1\u53ef\u4ee5\u5408\u6210\u7ec8\u6781\u6b66\u5668\u3002",
        "\u5e73\u65f6\u8eab\u4e0a\u591a\u5e26\u4e9b\u89e3\u9664\u72b6\u6001\u7684\u9053\u5177\uff0c\u767e\u5229\u800c\u65e0\u4e00\u5bb3\u3002",
        "\u6218\u6597\u65f6\u5f53\u89d2\u8272\u5934\u4e0a\u51fa\u73b0\u56fe\u6807\u65f6\uff0c\u6441\u4e0b\u6570\u5b57\u952e\u4e94\u53ef\u4ee5\u6709\u989d\u5916\u7684\u653b\u51fb\u6216\u9632\u5fa1\u52a0\u6210\u3002",
        "\u591a\u591a\u4f7f\u7528\u72b6\u6001\u9053\u5177\uff0c\u53ef\u4ee5\u589e\u5927\u73a9\u5bb6\u6218\u6597\u65f6\u5c5e\u6027\u3002"
    };

    /**
     * Camera focus point. updateGame copies it from hero every map frame, while moveToward moves
     * it on its own to pan the camera.
     */
    public int heroX = 0;
    public int heroY = 0;

    private static Image menuImage = null;
    private static Image copyrightImage = null;
    public static CartoonResource aniShipotian;
    public static CartoonResource aniBaizizai;
    public static CartoonResource aniLongshouxia;
    public static CartoonResource aniLongdaozhu;
    public static CartoonResource aniXueshandizi;
    public static CartoonResource aniHuanxiong;
    public static CartoonResource aniNpc;
    public static CartoonResource aniXiaoshi;
    public static CartoonResource aniDaji = null;
    public static CartoonResource aniFire = null;

    /**
     * Hero facing saved at battle setup and restored at cleanup, since the battle turns every
     * party member to direction 1.
     */
    private byte savedDirection;
    int[] transitionPixels = null;
    private Image aboutArrow = null;
    private Image handImage = null;

    private String[] creditLines = {
        "\u4fa0\u5ba2\u884c-\u6597\u7834\u82cd\u7a79",
        "(\u91d1\u5eb8\u6b63\u7248)",
        "1.0.0",
        "示例游戏版权所有，",
        "\u4e2d\u56fd\u5730\u533a\u72ec\u5bb6\u53d1\u884c\u3002",
        "示例游戏是示例在线旗",
        "\u4e0b\u77e5\u540d\u624b\u673a\u6e38\u620f\u54c1\u724c\u3002",
        "",
        "示例在线",
        "(Nasdaq: EXMP)",
        "\u662f\u4e2d\u56fd\u624b\u673a\u5a31\u4e50\u5148\u950b",
        "\u95e8\u6237\u548c\u4e2d\u56fd\u9886\u5148\u76842.5",
        "G\u65e0\u7ebf\u589e\u503c\u670d\u52a1\u63d0\u4f9b\u5546",
        "www.game.example",
        "\u5ba2\u670d\u7535\u8bdd\uff1a",
        "010-00000000",
        "service@game.example",
        ""
    };

    private String[] textPageLines = null;

    private String[] staffLines = {
        "\u6e38\u620f\u8bbe\u8ba1",
        "策划甲",
        "策划乙",
        "",
        "\u7a0b\u5e8f\u8bbe\u8ba1",
        "程序甲",
        "程序乙",
        "程序丙",
        "",
        "\u7f8e\u672f\u8bbe\u8ba1",
        "美术甲",
        "美术乙",
        "美术丙",
        "美术丁",
        "美术戊",
        "美术己",
        "美术庚",
        "",
        "\u6e38\u620f\u6d4b\u8bd5",
        "测试甲",
        "测试乙",
        "",
        "\u5de5\u5177",
        "工具甲",
        "",
        "\u76d1\u5236",
        "监制甲",
        "",
        "\u5f00\u53d1\u5de5\u4f5c\u5ba4\u603b\u7ecf\u7406",
        "经理甲",
        "",
        "\u5236\u4f5c\u4eba",
        "策划乙"
    };

    // 逐行显示文字：当前行与行内进度
    private int revealLine = 0;
    /**
     * Counts frames from 0 to 10 while a line of the ending text is revealed; it also sets how far
     * the mask over that line has moved.
     */
    private int scrollTimer = 0;
    // 滚动字幕的纵坐标
    private int textY = 300;

    private Image splashImage = null;
    private int splashIndex = 0;
    /**
     * Start time of the logo being shown; 0 means the wait has already elapsed.
     */
    private long[] splashTime = new long[1];

    private String[] dialogTexts = {
        "\u5495\u5495\u2026\u2026",
        "\u597d\u997f\u554a",
        "\u79bb\u5f00\u5bb6\u5df2\u7ecf\u4e0d\u77e5\u9053\u662f\u51e0\u5929\u4e86",
        "\u5988\u5988\u548c\u963f\u9ec4\u5728\u54ea\u91cc\u554a",
        "\u53bb\u627e\u70b9\u5403\u7684\u5427",
        "\u4e5f\u8bb8\u4ed6\u4eec\u5c31\u5728\u9644\u8fd1..."
    };

    private int unusedCounter = 0;
    public static Image keyHintImage = null;

    /**
     * Cursor in the load list, from 0 to GameMenu's saveSlotCount inclusive.
     */
    private byte menuIndex = 0;
    /**
     * Top line index for the help and about lists, scrolled from 0 to lines.length -
     * visibleLineCount.
     */
    private int listIndex = 0;
    /**
     * Overlays run and paint in this order of priority: load list, help, return confirmation, save
     * confirmation, pause menu; the first one set takes the whole frame.
     */
    private boolean confirmSaveOpen = false;
    private boolean confirmReturnOpen = false;
    private boolean loadListOpen = false;
    public static boolean helpOpen = false;
    /**
     * Help page, cycling 0 to 2 over introLines, rulesLines and helpLines.
     */
    private int menuPage = 0;
    private String[] introLines = {
        "\u6c5f\u6e56\u4f17\u8c6a\u6770\u4e3a\u593a\u201c\u7384",
        "\u94c1\u4ee4\u201d\u6c47\u96c6\u4e2d\u539f\u53e4\u9547\uff0c",
        "\u4e0d\u6599\u7384\u94c1\u4ee4\u5374\u5230\u4e86\u5bfb",
        "\u627e\u6bcd\u4eb2\u7684\u5c0f\u4e5e\u624b\u4e2d\uff0c",
        "\u6545\u4e8b\u53d9\u8ff0\u4e00\u4e2a\u61f5\u61c2\u5c11",
        "\u5e74\u77f3\u7834\u5929\u7684\u6c5f\u6e56\u7ecf\u5386\u3002"
    };

    private String[] rulesLines = {
        "\u63a7\u5236\u4e3b\u89d2\u5e26\u9886\u961f\u53cb\u95ef",
        "\u8361\u6b66\u6797\uff0c\u63a2\u7d22\u8ff7\u5bab\uff0c",
        "\u8ffd\u5bfb\u4e3b\u89d2\u8eab\u4e16\u4e4b\u8c1c\u3002"
    };

    private String[] helpLines = {
        "\u7cfb\u7edf\u754c\u9762",
        "\u65b9\u5411\u952e\u4e0a/\u6570\u5b57\u952e2 \uff1a",
        "\u5411\u4e0a\u9009\u62e9",
        "\u65b9\u5411\u952e\u4e0b/\u6570\u5b57\u952e8 \uff1a",
        "\u5411\u4e0b\u9009\u62e9",
        "\u65b9\u5411\u952e\u5de6/\u6570\u5b57\u952e4 \uff1a",
        "\u5411\u5de6\u9009\u62e9",
        "\u65b9\u5411\u952e\u53f3/\u6570\u5b57\u952e6 \uff1a",
        "\u5411\u53f3\u9009\u62e9",
        "\u5de6\u8f6f\u952e/\u56db\u5411\u952e\u7684\u4e2d\u95f4",
        "\u786e\u8ba4\u952e/\u6570\u5b57\u952e5\uff1a\u786e",
        "\u5b9a",
        "\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de",
        "",
        "\u6e38\u620f\u754c\u9762",
        "\u65b9\u5411\u952e\u4e0a/\u6570\u5b57\u952e2 \uff1a",
        "\u5411\u4e0a\u79fb\u52a8",
        "\u65b9\u5411\u952e\u4e0b/\u6570\u5b57\u952e8 \uff1a",
        "\u5411\u4e0b\u79fb\u52a8",
        "\u65b9\u5411\u952e\u5de6/\u6570\u5b57\u952e4 \uff1a",
        "\u5411\u5de6\u79fb\u52a8",
        "\u65b9\u5411\u952e\u53f3/\u6570\u5b57\u952e6 \uff1a",
        "\u5411\u53f3\u79fb\u52a8",
        "\u56db\u5411\u952e\u7684\u4e2d\u95f4\u786e\u8ba4\u952e",
        "/\u6570\u5b57\u952e5 \uff1a",
        "\u89e6\u53d1\u673a\u5173\u6216\u5f00\u542f\u5bf9\u8bdd",
        "\u5de6\u8f6f\u952e\uff1a\u8c03\u51fa\u4e2d\u65ad\u83dc\u5355",
        "\u53f3\u8f6f\u952e\uff1a\u8c03\u51fa\u89d2\u8272\u83dc\u5355",
        ""
    };

    /**
     * Lines of the help page on show; updateHelpPages swaps it when the page changes and resets it
     * to introLines on exit.
     */
    private String[] activeLines = introLines;

    /**
     * Registers itself as instance, fixes the screen size, measures the font, loads menu images
     * and game data, and starts at state 51, which paint hands to SplashScreen.
     */
    public GameCanvas(MIDlet app) {
        setFullScreenMode(true);
        instance = this;
        midlet = app;

        screenWidth = 240;
        screenHeight = 320;

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        charWidth = (byte) font.charWidth('\u56fd');
        // Every text row below is spaced by this value, so changing the 5-pixel gap moves all list
        // and menu layouts.
        lineHeight = (byte) (font.getHeight() + 5);

        menuCursor = 0;

        GameMenu.loadImages();

        GameData.loadAll();

        // State 51 makes paint draw SplashScreen.paintLogo; the later moves to the title are made
        // by code that is not in this class.
        setState((byte) 51);
    }

    /**
     * Called by the system after repaint. Except in state 7, this is also where input is read and
     * the screen advances, since run calls updateGame only in state 7. After the state is drawn,
     * the first open overlay repaints the whole screen and returns early.
     */
    protected final void paint(Graphics screen) {
        graphics = screen;
        screen.setFont(font);
        // Resets the clip and paints the screen black, so each state draws from a clean frame.
        clearScreen(screen);

        switch (state) {
            case 3: {
                // 启动 logo
                screen.setColor(0xffffff);
                screen.fillRect(0, 0, screenWidth, screenHeight);
                if (splashImage != null) {
                    screen.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
                // splashIndex has already been incremented when a logo is shown, so logo_0 stays
                // for 1000 ms (index 1) and logo_1 for 3000 ms (index 2).
                int delay = splashIndex == 0 ? 1000 : splashIndex == 1 ? 1000 : 3000;
                boolean elapsed;
                // splashTime[0] starts at 0, so the first pass counts as elapsed and logo_0 is
                // loaded at once.
                if (splashTime[0] + delay > System.currentTimeMillis()) {
                    elapsed = false;
                } else {
                    splashTime[0] = 0L;
                    elapsed = true;
                }
                if (!elapsed) {
                    // 按任意键跳过 logo
                    boolean skipped;
                    // Any pressed or held key skips the rest of the current logo's wait; input is
                    // cleared so the same press does not skip the next one.
                    if (keysPressed == 0 && keysHeld == 0) {
                        skipped = false;
                    } else {
                        resetInput();
                        skipped = true;
                    }
                    if (!skipped) {
                        break;
                    }
                }
                // After two logos have been loaded and shown, the image is released and the
                // startup resource load (state 15) begins.
                if (splashIndex < 2) {
                    splashTime[0] = System.currentTimeMillis();
                    splashImage = Blitter.loadImage("/logo_" + splashIndex + ".png");
                    splashIndex++;
                    break;
                }
                splashImage = null;
                splashIndex = 0;
                setState((byte) 15);
                break;
            }

            case 5:
                setState((byte) 6);
                break;

            case 6: {
                // 主菜单
                screen.setColor(0);
                screen.fillRect(0, 0, screenWidth, screenHeight);
                screen.drawImage(menuImage, screenWidth >> 1, 10, Graphics.HCENTER | Graphics.TOP);
                screen.drawImage(copyrightImage, screenWidth >> 1, screenHeight, Graphics.HCENTER | Graphics.BOTTOM);

                // The upper arrow rises by tick % 3 pixels and the mirrored lower one falls by the
                // same amount, so both bob in step.
                screen.drawImage(GameMenu.arrowDownImage, screenWidth - GameMenu.arrowDownImage.getWidth() >> 1,
                        screenHeight - (lineHeight << 1) + 10 - GameMenu.arrowDownImage.getHeight() - tick % 3, 0);
                // Entry 2 is drawn in red and the others in white.
                if (menuCursor == 2) {
                    screen.setColor(0xff0000);
                } else {
                    screen.setColor(0xffffff);
                }
                screen.drawString(mainMenuItems[menuCursor], screenWidth >> 1,
                        screenHeight - (lineHeight << 1) + 10, Graphics.HCENTER | Graphics.TOP);

                Blitter.drawRegion(screen, GameMenu.arrowDownImage,
                        0, 0,
                        GameMenu.arrowDownImage.getWidth(),
                        GameMenu.arrowDownImage.getHeight(),
                        screenWidth - GameMenu.arrowDownImage.getWidth() >> 1,
                        screenHeight - lineHeight + 10 + tick % 3, Blitter.MIRROR_Y);

                // The checks run in order and each successful consumeKey clears all input, so at
                // most one action happens per frame. Left soft key, fire or 5 selects.
                if (consumeKey(17) || isConfirmPressed()) {
                    resetInput();
                    handleMenuAction();
                } else if (consumeKey(11) || consumeKey(2)) {
                    // 上
                    resetInput();
                    // Moving onto entry 1 steps past it when all five slots are unused: up from 2
                    // lands on 0, and down from 0 lands on 2.
                    if (--menuCursor == 1 && saveSlots[0].equals("\u7a7a") && saveSlots[1].equals("\u7a7a")
                            && saveSlots[2].equals("\u7a7a") && saveSlots[3].equals("\u7a7a")
                            && saveSlots[4].equals("\u7a7a")) {
                        menuCursor--;
                    }
                    // Wraps past the top to the last entry (5), and past the bottom back to 0.
                    if (menuCursor < 0) {
                        menuCursor = (byte) (mainMenuItems.length - 1);
                    }
                } else if (consumeKey(13) || consumeKey(8)) {
                    // 下
                    resetInput();
                    if (++menuCursor == 1 && saveSlots[0].equals("\u7a7a") && saveSlots[1].equals("\u7a7a")
                            && saveSlots[2].equals("\u7a7a") && saveSlots[3].equals("\u7a7a")
                            && saveSlots[4].equals("\u7a7a")) {
                        menuCursor++;
                    }
                    if (menuCursor > mainMenuItems.length - 1) {
                        menuCursor = 0;
                    }
                }
                break;
            }

            case 7:
                // Outside a battle the map is drawn and, through drawMapScene, scripts are
                // stepped; during a battle updateBattle both draws and advances the battle phase.
                if (battleState == 0) {
                    drawMapScene(screen);
                } else {
                    updateBattle(screen);
                }

                if (GameMenu.running && battleState == 0) {
                    GameMenu.getInstance().drawMenu(screen);
                }

                if (GameMenu.active) {
                    GameMenu.getInstance().drawStore(screen);
                }

                // Soft-key hints are shown only when no pause menu, role menu, store or battle is
                // up. The right hint is hidden during a script because updateGame ignores the
                // right soft key while inScript is set.
                if (!pauseMenuOpen && !GameMenu.running && !GameMenu.active && battleState < 1) {
                    screen.drawImage(GameMenu.zuoruanjianImage,
                            0,
                            screenHeight - GameMenu.zuoruanjianImage.getHeight(),
                            0);
                    if (!inScript) {
                        // 右软键
                        screen.drawImage(GameMenu.zyrjImage,
                                screenWidth - GameMenu.zyrjImage.getWidth(),
                                screenHeight - GameMenu.zyrjImage.getHeight(),
                                0);
                    }
                }
                break;

            case 9:
                // 进入游戏加载
                try {
                    clearScreen(screen);

                    screen.setColor(14594641);
                    screen.drawRect(18, screenHeight - 40, screenWidth - 38, 8);

                    screen.setColor(0xff0000);
                    // With screenWidth 240 the bar grows 2 pixels per step, so 100 reaches the
                    // 200-pixel cap, which fills the whole inner width.
                    if (loadProgress * (screenWidth - 40) / 100 < 200) {
                        screen.fillRect(20, screenHeight - 38, loadProgress * (screenWidth - 40) / 100, 5);
                    } else {
                        screen.fillRect(20, screenHeight - 38, screenWidth - 40, 5);
                    }
                    screen.setColor(14059336);
                    // loadProgress * 100 / 100 equals loadProgress, so the label shows the stage
                    // number as a percentage.
                    if (loadProgress * 100 / 100 < 100) {
                        screen.drawString("\u52a0\u8f7d\u4e2d " + (loadProgress * 100 / 100) + "%",
                                screenWidth >> 1,
                                screenHeight - 43 - lineHeight,
                                Graphics.TOP | Graphics.HCENTER);
                    } else {
                        screen.drawString("\u52a0\u8f7d\u4e2d 100%",
                                screenWidth >> 1,
                                screenHeight - 43 - lineHeight,
                                Graphics.TOP | Graphics.HCENTER);
                    }
                    // Title images are released while playing; setState(6) loads them again when
                    // the title returns.
                    if (menuImage != null) {
                        menuImage = null;
                        copyrightImage = null;
                        System.gc();
                    }

                    // loadMode 0 serves both a new game and a portal jump. The hero survives a map
                    // change because stage 70 builds one only when hero is null.
                    if (loadMode == 0) {
                        // 新游戏
                        switch (loadProgress) {
                            // Drops the map background and tile buffer so the next map is built
                            // from scratch.
                            case 0:
                                TileMap.getInstance();
                                TileMap.background = null;
                                TileBuffer.instance = null;
                                loadProgress = 1;
                                break;

                            case 1:
                                resetScriptState();
                                loadProgress = 10;
                                break;

                            case 10:
                                // 为本章加载脚本
                                scripts = null;
                                loadStory(mapId);
                                loadProgress = 20;
                                break;

                            // monsters and obstacles are cleared before the new map loads, so a
                            // map with no enemy file keeps monsters null with monsterCount 0.
                            case 20:
                                monsters = null;
                                obstacles = null;
                                // 加载新地图
                                loadMap(mapId);
                                // triggers is cleared before the exit file for the new map is
                                // read.
                                triggers = null;
                                // 加载碰撞层
                                TileMap.getInstance();
                                TileMap.loadExits("/exit_" + mapId + ".dat");
                                loadProgress = 30;
                                break;

                            case 30:
                                // 重置摄像机
                                Viewport.getInstance().reset();
                                loadProgress = 40;
                                break;

                            case 40:
                                loadProgress = 50;
                                break;

                            case 50:
                                // 加载敌人
                                monsterCount = 0;
                                loadEnemies(mapId);
                                loadProgress = 60;
                                break;

                            case 60:
                                obstacleCount = 0;
                                obstacles = null;
                                // loadNpcs fills obstacles and obstacleCount, and loadThings fills
                                // npcs and npcCount; the counts are zeroed first for the same
                                // reason as above.
                                loadNpcs(mapId);
                                npcs = null;
                                npcCount = 0;
                                loadThings(mapId);
                                loadProgress = 70;
                                break;

                            case 70:
                                // A fresh hero starts hidden, with its equipment applied, as the
                                // only party member; a hero carried over from the previous map is
                                // kept as is.
                                if (hero == null) {
                                    heroes = new Monster[1];
                                    heroCount = 1;
                                    hero = new Monster();
                                    hero.phase = 0;
                                    heroes[0] = hero;
                                    hero.setup(0, 0, 0, 15, 3, false);
                                    hero.visible = false;
                                    hero.applyEquipment();
                                }
                                loadProgress = 80;
                                break;

                            case 80:
                                // Must follow stages 50 and 60, because the sprite array is sized
                                // from the three counts and filled from the three arrays.
                                buildSpriteList();
                                // 清空对话组对象
                                runningSteps.removeAllElements();
                                loadProgress = 90;
                                break;

                            case 90:
                                // Centres the camera on the hero before the first frame;
                                // syncTileFromPixel derives the tile position from the pixel
                                // position.
                                heroX = hero.pixelX;
                                heroY = hero.pixelY;
                                hero.syncTileFromPixel();
                                updateCamera();
                                loadProgress = 100;
                                break;

                            case 100:
                                System.gc();
                                hero.pathActive = false;
                                hero.blocked2 = false;
                                resetInput();
                                setState((byte) 7);
                                // When vars[0] is still 0, state 26 is set instead of 7; paint's
                                // case 26 turns it into 7 on the next frame.
                                if (vars[0] == 0) {
                                    setState((byte) 26);
                                    String text = dialogTexts[0];
                                    text.length();
                                    text.length();
                                }
                                // Returned to 0 so the next staged load starts at its first stage.
                                loadProgress = 0;
                                resetInput();
                                break;

                            default:
                                break;
                        }
                    } else {
                        // 读取存档
                        switch (loadProgress) {
                            case 0:
                                // 重置战斗
                                battleState = 0;
                                TileMap.getInstance();
                                TileMap.background = null;
                                TileBuffer.instance = null;
                                loadProgress = 1;
                                break;

                            case 1:
                                Blitter.release();
                                Blitter.clearParty();
                                Blitter.loadGame();
                                Blitter.loadSlotLabel();
                                resetScriptState();
                                loadProgress = 10;
                                break;

                            case 10:
                                scripts = null;
                                loadStory(mapId);
                                loadProgress = 20;
                                break;

                            case 20:
                                monsters = null;
                                obstacles = null;
                                // 加载新地图
                                loadMap(mapId);
                                triggers = null;
                                // 加载碰撞层
                                TileMap.getInstance();
                                TileMap.loadExits("/exit_" + mapId + ".dat");
                                loadProgress = 30;
                                break;

                            case 30:
                                // 重置摄像机
                                Viewport.getInstance().reset();
                                loadProgress = 40;
                                break;

                            case 40:
                                loadProgress = 50;
                                break;

                            case 50:
                                loadProgress = 60;
                                break;

                            case 60:
                                obstacleCount = 0;
                                obstacles = null;
                                // Enemies load here together with obstacles and NPCs; stage 50
                                // does nothing in this branch.
                                monsterCount = 0;
                                loadEnemies(mapId);
                                loadNpcs(mapId);
                                npcs = null;
                                npcCount = 0;
                                loadThings(mapId);
                                loadProgress = 70;
                                break;

                            case 70:
                                loadProgress = 80;
                                break;

                            case 80:
                                buildSpriteList();
                                runningSteps.removeAllElements();
                                loadProgress = 90;
                                break;

                            case 90:
                                heroX = hero.pixelX;
                                heroY = hero.pixelY;
                                hero.syncTileFromPixel();
                                updateCamera();
                                loadProgress = 100;
                                break;

                            case 100:
                                System.gc();
                                hero.pathActive = false;
                                hero.blocked2 = false;
                                resetInput();
                                setState((byte) 7);
                                loadProgress = 0;
                                // loadMode goes back to 0 so later portals use the map-only
                                // branch.
                                loadMode = 0;
                                resetInput();
                                break;

                            default:
                                break;
                        }
                    }
                } catch (Exception error) {
                    // In most stages the progress assignment comes after the work, so a stage that
                    // throws keeps its value and runs again on the next paint.
                    error.printStackTrace();
                }
                break;

            case 11:
                drawHelpPages(screen);
                updateHelpPages();
                break;

            case 12:
                // The second argument is the largest top line index; listIndex scrolls between 0
                // and that value.
                GameMenu.getInstance().drawAbout(screen, creditLines.length - GameMenu.visibleLineCount, listIndex, creditLines, false, 0);

                // Scrolling happens only when the credits are longer than the visible lines, and
                // it wraps at both ends.
                if ((consumeKey(11) || consumeKey(2)) && creditLines.length > GameMenu.visibleLineCount) {
                    listIndex--;
                    if (listIndex < 0) {
                        listIndex = creditLines.length - GameMenu.visibleLineCount;
                    }
                }
                if ((consumeKey(13) || consumeKey(8)) && creditLines.length > GameMenu.visibleLineCount) {
                    listIndex++;
                    if (listIndex > creditLines.length - GameMenu.visibleLineCount) {
                        listIndex = 0;
                    }
                }
                // Right soft key returns to the title with the list reset to the top.
                if (consumeKey(18)) {
                    listIndex = 0;
                    setState((byte) 6);
                }
                break;

            case 14:
                // 通关后的故事情节
                textPageLines = GameMenu.wrapText(storyText, charWidth * 10);
                drawEndingStory(screen, textPageLines, 40, 10, (byte) 24);
                break;

            case 15:
                // 加载资源
                try {
                    clearScreen(screen);

                    screen.setColor(14594641);
                    screen.drawRect(18, screenHeight - 40, screenWidth - 38, 8);

                    screen.setColor(0xff0000);
                    if (loadProgress * (screenWidth - 40) / 100 < 200) {
                        screen.fillRect(20, screenHeight - 38, loadProgress * (screenWidth - 40) / 100, 5);
                    } else {
                        screen.fillRect(20, screenHeight - 38, screenWidth - 40, 5);
                    }
                    screen.setColor(14059336);
                    if (loadProgress * 100 / 100 < 100) {
                        screen.drawString("\u52a0\u8f7d\u4e2d " + (loadProgress * 100 / 100) + "%",
                                screenWidth >> 1,
                                screenHeight - 43 - lineHeight,
                                Graphics.TOP | Graphics.HCENTER);
                    } else {
                        screen.drawString("\u52a0\u8f7d\u4e2d 100%",
                                screenWidth >> 1,
                                screenHeight - 43 - lineHeight,
                                Graphics.TOP | Graphics.HCENTER);
                    }
                    // One stage runs per frame. Many stages only advance the counter, which paces
                    // the bar. The counter skips values (3 to 5, 16 to 20, 22 to 28 and so on), so
                    // every value the stages can reach needs its own case, or the load stops at
                    // default.
                    switch (loadProgress) {
                        case 0:
                            loadProgress = 1;
                            // Images are loaded only when absent, so passing through this state
                            // again reuses them.
                            if (menuImage == null) {
                                menuImage = Blitter.loadImage("/menu.gxz");
                            }
                            if (copyrightImage == null) {
                                copyrightImage = Blitter.loadImage("/copyright.gxz");
                            }
                            if (keyHintImage == null) {
                                keyHintImage = Blitter.loadImage("/ui/5key.gxz");
                            }
                            if (aboutArrow == null) {
                                aboutArrow = Blitter.loadImage("/jiantouAbout.gxz");
                            }
                            if (handImage == null) {
                                handImage = Blitter.loadImage("/hand.gxz");
                            }
                            break;
                        case 1:
                            // 读取五个存档栏
                            selectedSlot = 0;
                            Blitter.loadSlotLabel();
                            selectedSlot = 1;
                            Blitter.loadSlotLabel();
                            selectedSlot = 2;
                            Blitter.loadSlotLabel();
                            selectedSlot = 3;
                            Blitter.loadSlotLabel();
                            selectedSlot = 4;
                            Blitter.loadSlotLabel();
                            selectedSlot = 0;
                            loadProgress = 2;
                            break;
                        case 2:
                            loadProgress = 3;
                            break;
                        case 3:
                            loadProgress = 5;
                            break;
                        case 4:
                            loadProgress = 5;
                            break;
                        case 5:
                            // vars, runningSteps and textLayout are created only here, and map
                            // loading and scripts use them, so this stage must run before any
                            // state 9 load.
                            BattleView.getInstance();
                            BattleView.initMenu();
                            vars = new short[10];
                            runningSteps = new Vector();
                            textLayout = new DialogScreen();
                            loadProgress = 6;
                            break;
                        case 6:
                            aniNpc = CartoonResource.load("/ani/npc.ani");
                            loadProgress = 10;
                            break;
                        case 10:
                            loadProgress = 11;
                            break;
                        case 11:
                            loadProgress = 12;
                            break;
                        case 12:
                            aniHuanxiong = CartoonResource.load("/ani/huanxiong.ani");
                            loadProgress = 13;
                            break;
                        case 13:
                            loadProgress = 14;
                            break;
                        case 14:
                            loadProgress = 15;
                            break;
                        case 15:
                            loadProgress = 16;
                            break;
                        case 16:
                            loadProgress = 20;
                            break;
                        case 20:
                            aniBaizizai = CartoonResource.load("/ani/baizizai.ani");
                            loadProgress = 21;
                            break;
                        case 21:
                            aniXueshandizi = CartoonResource.load("/ani/xueshandizi.ani");
                            aniLongshouxia = CartoonResource.load("/ani/longshouxia.ani");
                            aniLongdaozhu = CartoonResource.load("/ani/longdaozhu.ani");
                            loadProgress = 22;
                            break;
                        case 22:
                            loadProgress = 28;
                            break;
                        case 28:
                            loadProgress = 30;
                            break;
                        case 30:
                            loadProgress = 32;
                            break;
                        case 32:
                            loadProgress = 36;
                            break;
                        case 36:
                            loadProgress = 38;
                            break;
                        case 38:
                            loadProgress = 40;
                            break;
                        case 40:
                            loadProgress = 42;
                            break;
                        case 42:
                            aniXiaoshi = CartoonResource.load("/ani/xiaoshi.ani");
                            loadProgress = 44;
                            break;
                        case 44:
                            loadProgress = 48;
                            break;
                        case 48:
                            loadProgress = 56;
                            break;
                        case 56:
                            loadProgress = 62;
                            break;
                        case 62:
                            aniShipotian = CartoonResource.load("/ani/shipotian.ani");
                            loadProgress = 63;
                            break;
                        case 63:
                            loadProgress = 70;
                            break;
                        case 70:
                            loadProgress = 71;
                            break;
                        case 71:
                            loadProgress = 72;
                            break;
                        case 72:
                            aniFire = CartoonResource.load("/ani/fireui.ani");
                            loadProgress = 73;
                            break;
                        case 73:
                            loadProgress = 74;
                            break;
                        case 74:
                            loadProgress = 75;
                            break;
                        case 75:
                            loadProgress = 76;
                            break;
                        case 76:
                            aniDaji = CartoonResource.load("/ani/daji1.ani");
                            loadProgress = 77;
                            break;
                        case 77:
                            loadProgress = 78;
                            break;
                        case 78:
                            loadProgress = 79;
                            break;
                        case 79:
                            loadProgress = 80;
                            break;
                        case 80:
                            loadProgress = 81;
                            break;
                        case 81:
                            loadProgress = 82;
                            break;
                        case 82:
                            loadProgress = 83;
                            break;
                        case 83:
                            loadProgress = 84;
                            break;
                        case 84:
                            loadProgress = 85;
                            break;
                        case 85:
                            loadProgress = 89;
                            break;
                        case 89:
                            loadProgress = 90;
                            break;
                        case 90:
                            loadProgress = 91;
                            break;
                        case 91:
                            loadProgress = 92;
                            break;
                        case 92:
                            loadProgress = 99;
                            break;
                        case 99:
                            loadProgress = 100;
                            break;
                        default:
                            break;
                    }
                    // At 100 the game goes to state 5, which paint forwards to the title menu on
                    // the next frame.
                    if (loadProgress == 100) {
                        System.gc();
                        loadProgress = 0;
                        menuCursor = 0;
                        setState((byte) 5);
                    }
                    // Input is cleared on every loading frame, so keys pressed during the load are
                    // dropped.
                    resetInput();
                } catch (Exception error) {
                    new StringBuffer().append("*").append(loadProgress).append("*").append(error.toString()).toString();
                    error.printStackTrace();
                }
                break;

            case 23:
                drawLoadList(screen);
                updateLoadList();
                break;

            case 24:
                // Clipped to the band from y 20 with height screenHeight - 40, so lines scrolling
                // outside it are cut off.
                drawStaffRoll(screen, staffLines, 0, 20, screenWidth, screenHeight - 40, (byte) 6);
                break;

            case 26:
                // Relays to the map state on the next frame; the load with vars[0] at 0 passes
                // through here.
                setState((byte) 7);
                break;

            case 50:
                SplashScreen.getInstance().paintSplash(screen);
                break;

            case 51:
                SplashScreen.getInstance().paintLogo(screen);
                break;

            case 52:
                SplashScreen.getInstance().paintExit(screen);
                break;

            case 53:
                SplashScreen.getInstance().paintExitPrompt(screen);
                break;

            default:
                break;
        }
        // Overlays are drawn after the state and replace it fully; only one is shown, in the same
        // priority order as run.
        if (loadListOpen) {
            screen.setColor(0);
            screen.fillRect(0, 0, screenWidth, screenHeight);
            drawPauseMenu(screen);
            GameMenu.getInstance();
            GameMenu.drawArchiveList(screen, menuIndex);
            return;
        }
        if (helpOpen) {
            screen.setColor(0);
            screen.fillRect(0, 0, screenWidth, screenHeight);
            drawHelpPages(screen);
            return;
        }
        if (confirmReturnOpen) {
            screen.setColor(0);
            screen.fillRect(0, 0, screenWidth, screenHeight);
            GameMenu.getInstance();
            GameMenu.confirmReturnDialog(screen);
            return;
        }
        if (confirmSaveOpen) {
            screen.setColor(0);
            screen.fillRect(0, 0, screenWidth, screenHeight);
            GameMenu.getInstance();
            GameMenu.confirmSaveDialog(screen);
            return;
        }
        if (pauseMenuOpen) {
            screen.setColor(0);
            screen.fillRect(0, 0, screenWidth, screenHeight);
            drawPauseMenu(screen);
            return;
        }
        // Leaves a full-screen clip for the next paint after states that narrowed it, such as the
        // staff roll.
        screen.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * The loop exits once stopLoop clears thread or another thread replaces it. Each pass updates
     * the first open overlay, or the map in state 7, then repaints, waits for the paint with
     * serviceRepaints, and sleeps for the rest of an 80 ms frame. Example: a 30 ms pass sleeps 50
     * ms; a pass over 80 ms does not sleep.
     */
    public final void run() {
        while (thread == Thread.currentThread()) {
            long last = System.currentTimeMillis();

            if (++tick >= 10000) {
                tick = 0;
            }
            if (loadListOpen) {
                updateLoadList();
            } else if (helpOpen) {
                updateHelpPages();
            } else if (confirmReturnOpen) {
                // Confirming the return to the title clears both battle sets, closes the pause
                // menu, zeroes vars and drops the party. The cursor is placed on entry 1 when
                // Blitter reports a save.
                if (consumeKey(17) || isConfirmPressed()) {
                    // 重置战斗
                    BattleView.getInstance();
                    BattleView.resetBattle();
                    BattleView.getInstance().clearBattle();

                    confirmReturnOpen = false;

                    pauseMenuOpen = false;
                    menuCursor = 0;
                    if (Blitter.hasSave()) {
                        menuCursor = 1;
                    }

                    for (short i = 0; i < vars.length; i++) {
                        vars[i] = 0;
                    }

                    fadeOut = false;
                    setState((byte) 6); // 返回标题
                    hero = null;
                    heroes = null;
                }
                // Right soft key cancels and goes back to the pause menu below.
                if (consumeKey(18)) {
                    confirmReturnOpen = false;
                }
            } else if (confirmSaveOpen) {
                // Saving always writes slot 0: the old record is deleted and the store opened,
                // written and committed, in that order.
                if (consumeKey(17) || isConfirmPressed()) {
                    selectedSlot = 0;

                    Blitter.deleteSave();
                    Blitter.openStore();
                    Blitter.saveGame();
                    Blitter.commit();
                    confirmSaveOpen = false;
                    pauseMenuOpen = false;
                }
                if (consumeKey(18)) {
                    confirmSaveOpen = false;
                }
            } else if (pauseMenuOpen) {
                if (consumeKey(17) || isConfirmPressed()) {
                    handlePauseAction();
                } else if (consumeKey(18)) {
                    // Right soft key acts as choosing entry 0, which closes the pause menu.
                    menuCursor = 0;
                    handlePauseAction();
                } else if (consumeKey(11) || consumeKey(2)) {
                    // 上
                    menuCursor--;
                    // During a script or battle, entries 1 and 2 (the save confirmation and the
                    // load list) are skipped: up from 3 reaches 2 and drops to 0, and down from 0
                    // reaches 1 and climbs to 3.
                    if ((instance.inScript || battleState != 0) && (menuCursor == 1 || menuCursor == 2)) {
                        while (menuCursor >= 1) {
                            menuCursor--;
                        }
                    }
                    // The cursor wraps between 0 and 4, the five pause entries handled by
                    // handlePauseAction.
                    if (menuCursor < 0) {
                        menuCursor = 4;
                    }
                } else if (consumeKey(13) || consumeKey(8)) {
                    // 下
                    menuCursor++;
                    if ((instance.inScript || battleState != 0) && (menuCursor == 1 || menuCursor == 2)) {
                        while (menuCursor <= 2) {
                            menuCursor++;
                        }
                    }
                    if (menuCursor > 4) {
                        menuCursor = 0;
                    }
                }
            } else {
                switch (state) {
                    case 7:
                        updateGame();
                        break;
                    default:
                        break;
                }
            }

            repaint();
            serviceRepaints();

            frameTime = System.currentTimeMillis() - last;

            try {
                if (frameTime < 80L) {
                    Thread.sleep(80L - frameTime);
                }

                frameCounter = frameCounter++ > 6 ? 0 : frameCounter;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * 地图状态下每帧的逻辑：菜单、角色、脚本触发与传送点
     */
    private void updateGame() {
        // In a battle only phase 5 runs BattleView logic here; every other phase is advanced by
        // updateBattle during paint.
        if (battleState > 0) {
            switch (battleState) {
                case 5:
                    // 更新战斗
                    BattleView.getInstance().update();
                    break;
                default:
                    break;
            }
            return;
        }
        // An open role menu or store takes the whole frame, so the map does not move behind it.
        if (GameMenu.running) {
            GameMenu.getInstance().updateMenu();
            return;
        }
        if (GameMenu.active) {
            GameMenu.getInstance().updateStore();
            return;
        }
        // 进入角色系统
        if (consumeKey(18) && !GameMenu.running && !GameMenu.active && !inScript && battleState == 0) {
            // Reached by the right soft key when no menu, script or battle is active. consumeKey
            // is evaluated first in the condition, so the key is cleared even when the rest of the
            // condition fails.
            GameMenu.running = true;
            GameMenu.roleCount = heroes.length;
            GameMenu.setState((byte) 99);
            GameMenu.menuTab = 0;
            resetInput();
            return;
        }
        // 进入暂停菜单
        if (consumeKey(17)) {
            // Left soft key opens the pause menu with the cursor on its first entry; the map stops
            // until it closes.
            menuCursor = 0;
            pauseMenuOpen = true;
            resetInput();
            return;
        }
        // While a script runs, entities do not tick here; the script moves them through the steps
        // run in drawMapScene, and only the draw order is refreshed.
        if (inScript) {
            sortSprites();
            return;
        }
        if (monsterCount > 0) {
            // Monsters tick from the last index down. The first one whose tick sets battleState to
            // 1 is recorded in selectedMonster, and the lower indices are not ticked in that
            // frame.
            for (int i = monsterCount - 1; i >= 0; i--) {
                monsters[i].tick();
                if (battleState == 1) {
                    selectedMonster = i;
                    break;
                }
            }
        }
        if (obstacleCount > 0) {
            for (int i = obstacleCount - 1; i >= 0; i--) {
                obstacles[i].tick();
            }
        }
        // Party entries may be null and are skipped; hero is ticked as one of them.
        for (int i = heroes.length - 1; i >= 0; i--) {
            if (heroes[i] != null) {
                heroes[i].tick();
            }
        }
        // The camera follows the hero every map frame, which cancels any pan left over from
        // moveToward.
        heroX = hero.pixelX;
        heroY = hero.pixelY;
        if (npcCount > 0) {
            for (int i = npcCount - 1; i >= 0; i--) {
                npcs[i].tick();
            }
        }

        // 检查脚本触发
        if (scripts != null && !inScript) {
            // Example: with 8 scripts and scriptStart 5, a normal frame checks indices 4 down to
            // 0, and an interaction frame checks 7 down to 5. Checking runs from high to low, and
            // the first script that fires wins.
            int start = scriptStart - 1;
            short end = 0;
            if (interactPressed) {
                start = scripts.length - 1;
                end = scriptStart;
            }
            for (int i = start; i >= end; i--) {
                // Row 0 gates the script: a negative [0] means no gate, otherwise vars[[0]] must
                // equal [1].
                if (scripts[i].script[0][0] < 0
                        || vars[scripts[i].script[0][0]] == scripts[i].script[0][1]) {
                    scripts[i].reset();
                    Script script = scripts[i];
                    boolean triggered;
                    // If the row at frameIndex after reset has [2] equal to 2, the area and
                    // condition rows are skipped and the script fires two rows further on.
                    switch (script.script[script.frameIndex][2]) {
                        case 2:
                            script.frameIndex += 2;
                            triggered = true;
                            break;
                        default: {
                            // Otherwise the next row is an area test whose type is in [0]; type 0
                            // always passes.
                            script.frameIndex++;
                            boolean inArea;
                            // Leaving the labelled block with break areaCheck keeps inArea true;
                            // falling out of the switch reaches the line that sets it false.
                            areaCheck: {
                                switch (script.script[script.frameIndex][0]) {
                                    case 0:
                                        inArea = true;
                                        break areaCheck;
                                    case 1:
                                        // 方格区域
                                        for (int p = script.script[script.frameIndex].length - 1; p >= 2; p -= 4) {
                                            if (hero.tileRow >= script.script[script.frameIndex][p - 3]
                                                    && hero.tileRow <= script.script[script.frameIndex][p - 3]
                                                    + script.script[script.frameIndex][p - 1]
                                                    && hero.tileCol >= script.script[script.frameIndex][p - 2]
                                                    && hero.tileCol <= script.script[script.frameIndex][p - 2]
                                                    + script.script[script.frameIndex][p]) {
                                                inArea = true;
                                                break areaCheck;
                                            }
                                        }
                                        break;
                                    case 2: {
                                        // 距离
                                        int distance;
                                        // Circle test in pixels: [1] and [2] are the centre and
                                        // [3] the radius. Example: hero at (30, 40), centre (0,
                                        // 0), squared distance 2500, so integerSqrt gives 50 and a
                                        // radius of 50 passes.
                                        if ((distance = (int) FixedMath.integerSqrt(
                                                (hero.pixelX - script.script[script.frameIndex][1])
                                                * (hero.pixelX - script.script[script.frameIndex][1])
                                                + (hero.pixelY - script.script[script.frameIndex][2])
                                                * (hero.pixelY - script.script[script.frameIndex][2])))
                                                <= script.script[script.frameIndex][3]) {
                                            inArea = true;
                                            break areaCheck;
                                        }
                                        break;
                                    }
                                    case 3:
                                        // 方格定位
                                        for (int p = script.script[script.frameIndex].length - 1; p >= 2; p -= 2) {
                                            if (hero.tileRow == script.script[script.frameIndex][p - 1]
                                                    && hero.tileCol == script.script[script.frameIndex][p]) {
                                                inArea = true;
                                                break areaCheck;
                                            }
                                        }
                                        break;
                                    case 4:
                                        // 像素区域
                                        for (int p = script.script[script.frameIndex].length - 1; p >= 2; p -= 4) {
                                            if (hero.pixelX >= script.script[script.frameIndex][p - 3]
                                                    && hero.pixelX <= script.script[script.frameIndex][p - 3]
                                                    + script.script[script.frameIndex][p - 1]
                                                    && hero.pixelY >= script.script[script.frameIndex][p - 2]
                                                    && hero.pixelY <= script.script[script.frameIndex][p - 2]
                                                    + script.script[script.frameIndex][p]) {
                                                inArea = true;
                                                break areaCheck;
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                inArea = false;
                            }
                            if (inArea) {
                                // After the area row, a row starting with -100 means the script
                                // has no conditions and fires at once.
                                script.frameIndex++;
                                if (script.script[script.frameIndex][0] == -100) {
                                    script.frameIndex++;
                                    triggered = true;
                                    break;
                                }
                                // Otherwise [0] is the number of condition rows that follow, one
                                // condition per row, all of which must pass.
                                short conditionCount = script.script[script.frameIndex][0];
                                script.frameIndex++;
                                int checked = 0;
                                boolean passed;
                                conditions: while (true) {
                                    // A count of 0 passes without reading any rows.
                                    if (checked >= conditionCount) {
                                        passed = true;
                                        break;
                                    }
                                    switch (script.script[script.frameIndex][0]) {
                                        case 0:
                                            break;
                                        case 1: {
                                            // 变量在某个范围内
                                            short value = instance.vars[script.script[script.frameIndex][1]];
                                            boolean found = false;
                                            for (int q = 2; q < script.script[script.frameIndex].length; q += 2) {
                                                if (value >= script.script[script.frameIndex][q]
                                                        && value <= script.script[script.frameIndex][q + 1]) {
                                                    found = true;
                                                    break;
                                                }
                                            }
                                            if (!found) {
                                                passed = false;
                                                break conditions;
                                            }
                                            break;
                                        }
                                        case 2: {
                                            boolean checkIdle = false;
                                            // [1] and [2] give a stage and phase for
                                            // PlayerView.lookupValue, [3] the expected value and
                                            // [4] a flag. The stage decides whether the value is
                                            // compared, the NPC must be idle, or both.
                                            switch (script.script[script.frameIndex][1]) {
                                                case 0:
                                                case 4:
                                                case 6:
                                                    checkIdle = true;
                                                    break;
                                                case 1:
                                                case 9:
                                                    if (PlayerView.lookupValue(script.script[script.frameIndex][1],
                                                            script.script[script.frameIndex][2])
                                                            != script.script[script.frameIndex][3]) {
                                                        passed = false;
                                                        break conditions;
                                                    }
                                                    if (script.script[script.frameIndex][4] == 1) {
                                                        checkIdle = true;
                                                    }
                                                    break;
                                                case 7:
                                                    if (script.script[script.frameIndex][4] == 0) {
                                                        if (PlayerView.lookupValue(script.script[script.frameIndex][1],
                                                                script.script[script.frameIndex][2])
                                                                != script.script[script.frameIndex][3]) {
                                                            passed = false;
                                                            break conditions;
                                                        }
                                                        break;
                                                    }
                                                    checkIdle = true;
                                                    break;
                                                default:
                                                    if (PlayerView.lookupValue(script.script[script.frameIndex][1],
                                                            script.script[script.frameIndex][2])
                                                            != script.script[script.frameIndex][3]) {
                                                        passed = false;
                                                        break conditions;
                                                    }
                                                    break;
                                            }
                                            // Only the first NPC with that stage and phase is
                                            // tested. It counts as idle only when its stage is 1
                                            // and nextDir is 0; if no NPC matches, the check
                                            // passes.
                                            if (checkIdle) {
                                                for (int k = instance.npcs.length - 1; k >= 0; k--) {
                                                    if (instance.npcs[k].stage == script.script[script.frameIndex][1]
                                                            && instance.npcs[k].phase == script.script[script.frameIndex][2]) {
                                                        Walker npc = instance.npcs[k];
                                                        boolean idle;
                                                        switch (npc.stage) {
                                                            case 1:
                                                                if (npc.nextDir == 0) {
                                                                    idle = true;
                                                                    break;
                                                                }
                                                            default:
                                                                idle = false;
                                                                break;
                                                        }
                                                        if (!idle) {
                                                            passed = false;
                                                            break conditions;
                                                        }
                                                        break;
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                        case 3:
                                            // The portal named by [1] must have finished its
                                            // countdown ([10] not above 0).
                                            if (instance.triggers[script.script[script.frameIndex][1]][10] > 0) {
                                                passed = false;
                                                break conditions;
                                            }
                                            break;
                                        case 4:
                                            // Item test: [2] equal to 0 requires holding none of
                                            // item [1]; otherwise at least [2] are needed. Example
                                            // [4, 9, 3] fails when 2 are held.
                                            if (script.script[script.frameIndex][2] == 0
                                                    && GameData.getItemCount(script.script[script.frameIndex][1]) != 0) {
                                                passed = false;
                                                break conditions;
                                            }
                                            if (script.script[script.frameIndex][2]
                                                    > GameData.getItemCount(script.script[script.frameIndex][1])) {
                                                passed = false;
                                                break conditions;
                                            }
                                            break;
                                        case 5: {
                                            Walker sprite = findSprite(script.script[script.frameIndex][1],
                                                    script.script[script.frameIndex][2]);
                                            // Sprite test through findSprite: [3] of -99 requires
                                            // the sprite hidden, 99 requires it visible, and any
                                            // other value passes.
                                            switch (script.script[script.frameIndex][3]) {
                                                case -99:
                                                    if (sprite.visible) {
                                                        passed = false;
                                                        break conditions;
                                                    }
                                                    break;
                                                case 99:
                                                    if (!sprite.visible) {
                                                        passed = false;
                                                        break conditions;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                        case 6:
                                            // The hero's stage must equal [1].
                                            if (script.script[script.frameIndex][1] != hero.stage) {
                                                passed = false;
                                                break conditions;
                                            }
                                            break;
                                        case 7: {
                                            // 变量不在任何范围内
                                            short value = instance.vars[script.script[script.frameIndex][1]];
                                            boolean outside = true;
                                            for (int q = 2; q < script.script[script.frameIndex].length; q += 2) {
                                                if (value >= script.script[script.frameIndex][q]
                                                        && value <= script.script[script.frameIndex][q + 1]) {
                                                    outside = false;
                                                    break;
                                                }
                                            }
                                            if (!outside) {
                                                passed = false;
                                                break conditions;
                                            }
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    // Each condition, passed or unknown, uses up exactly one row.
                                    script.frameIndex++;
                                    checked++;
                                }
                                if (passed) {
                                    // One more row is skipped after the conditions, so
                                    // drawMapScene starts running steps from the row after it.
                                    script.frameIndex++;
                                    triggered = true;
                                    break;
                                }
                            }
                            // On a failed area or condition test frameIndex is left in the middle
                            // of the script; it is reset on the next check.
                            triggered = false;
                            break;
                        }
                    }
                    if (triggered) {
                        // The hero's path movement is stopped so the script starts from a still
                        // hero.
                        inScript = true;
                        scriptIndex = (short) i;
                        hero.pathActive = false;
                        hero.blocked2 = false;
                        break;
                    }
                }
            }
        }

        // 检查传送点
        if (!inScript && !interactPressed && triggers != null) {
            // Portals are skipped while a script runs or in an interaction frame. A portal with a
            // countdown only counts it down; otherwise any of its three entry tiles fires it.
            for (int i = triggers.length - 1; i >= 0; i--) {
                if (triggers[i][10] > 0) {
                    triggers[i][10]--;
                } else {
                    if (hero.tileRow == triggers[i][0] && hero.tileCol == triggers[i][1]) {
                        // Firing starts the staged load on the next paint and places the hero on
                        // the arrival tile facing [9] before mapId changes; only one portal can
                        // fire per frame.
                        setState((byte) 9);
                        hero.tileRow = triggers[i][7];
                        hero.tileCol = triggers[i][8];
                        hero.setAction((byte) 0);
                        hero.setDirection((byte) triggers[i][9]);
                        hero.updateFrame();
                        hero.setTilePosition(hero.tileRow, hero.tileCol);
                        mapId = triggers[i][6];
                        break;
                    }
                    if (hero.tileRow == triggers[i][2] && hero.tileCol == triggers[i][3]) {
                        setState((byte) 9);
                        hero.tileRow = triggers[i][7];
                        hero.tileCol = triggers[i][8];
                        hero.setAction((byte) 0);
                        hero.setDirection((byte) triggers[i][9]);
                        hero.updateFrame();
                        hero.setTilePosition(hero.tileRow, hero.tileCol);
                        mapId = triggers[i][6];
                        break;
                    }
                    if (hero.tileRow == triggers[i][4] && hero.tileCol == triggers[i][5]) {
                        setState((byte) 9);
                        hero.tileRow = triggers[i][7];
                        hero.tileCol = triggers[i][8];
                        hero.setAction((byte) 0);
                        hero.setDirection((byte) triggers[i][9]);
                        hero.updateFrame();
                        hero.setTilePosition(hero.tileRow, hero.tileCol);
                        mapId = triggers[i][6];
                        break;
                    }
                }
            }
        }

        // Cleared at the end of every map frame, so an interaction request lasts for one frame.
        interactPressed = false;
        // 更新摄像机
        updateCamera();
        // 分类渲染精灵
        sortSprites();
    }

    /**
     * Code -10 is ignored. Soft keys and digits set their own bits, and other keys go through
     * getGameAction to direction and fire bits. Digits 2, 4, 5, 6 and 8 are kept out of that
     * mapping, so they set only their digit bit; menus check both, for example consumeKey(11) or
     * consumeKey(2) for up.
     */
    protected final void keyPressed(int keyCode) {
        if (keyCode == -10) {
            return;
        }

        switch (keyCode) {
            case -8:
                keysHeld |= 0x100000;
                break;
            // 右软键
            case -7:
                keysHeld |= 0x40000;
                break;
            // 左软键
            case -6:
                keysHeld |= 0x20000;
                break;
            // 井号
            case Canvas.KEY_POUND:
                keysHeld |= 0x10000;
                break;
            // 星号
            case Canvas.KEY_STAR:
                keysHeld |= 0x8000;
                break;
            // 数字键 0-9
            case Canvas.KEY_NUM0:
                keysHeld |= 1;
                break;
            case Canvas.KEY_NUM1:
                keysHeld |= 2;
                break;
            case Canvas.KEY_NUM2:
                keysHeld |= 4;
                break;
            case Canvas.KEY_NUM3:
                keysHeld |= 8;
                break;
            case Canvas.KEY_NUM4:
                keysHeld |= 0x10;
                break;
            case Canvas.KEY_NUM5:
                keysHeld |= 0x20;
                break;
            case Canvas.KEY_NUM6:
                keysHeld |= 0x40;
                break;
            case Canvas.KEY_NUM7:
                keysHeld |= 0x80;
                break;
            case Canvas.KEY_NUM8:
                keysHeld |= 0x100;
                break;
            case Canvas.KEY_NUM9:
                keysHeld |= 0x200;
                break;
            default:
                break;
        }

        // 软键与数字键 2/4/5/6/8 不再映射为方向
        if (keyCode != -6 && keyCode != -7 && keyCode != Canvas.KEY_NUM2 && keyCode != Canvas.KEY_NUM4
                && keyCode != Canvas.KEY_NUM6 && keyCode != Canvas.KEY_NUM8 && keyCode != Canvas.KEY_NUM5) {
            switch (getGameAction(keyCode)) {
                case Canvas.UP:
                    keysHeld |= 0x800;
                    break;
                case Canvas.LEFT:
                    keysHeld |= 0x400;
                    break;
                case Canvas.RIGHT:
                    keysHeld |= 0x1000;
                    break;
                case Canvas.DOWN:
                    keysHeld |= 0x2000;
                    break;
                case Canvas.FIRE:
                    keysHeld |= 0x4000;
                    break;
                default:
                    break;
            }
        }

        // The whole held mask is copied into keysPressed, so every key that is down counts as
        // newly pressed.
        keysPressed = keysHeld;
    }

    /**
     * Clears the key's own bit, then clears the game-action bit for any key that maps to one,
     * digits included.
     */
    protected final void keyReleased(int keyCode) {
        if (keyCode == -10) {
            return;
        }
        switch (keyCode) {
            case -8:
                keysHeld &= ~0x100000;
                break;
            case -7:
                keysHeld &= ~0x40000;
                break;
            case -6:
                keysHeld &= ~0x20000;
                break;
            case Canvas.KEY_POUND:
                keysHeld &= ~0x10000;
                break;
            case Canvas.KEY_STAR:
                keysHeld &= ~0x8000;
                break;
            case Canvas.KEY_NUM0:
                keysHeld &= ~1;
                break;
            case Canvas.KEY_NUM1:
                keysHeld &= ~2;
                break;
            case Canvas.KEY_NUM2:
                keysHeld &= ~4;
                break;
            case Canvas.KEY_NUM3:
                keysHeld &= ~8;
                break;
            case Canvas.KEY_NUM4:
                keysHeld &= ~0x10;
                break;
            case Canvas.KEY_NUM5:
                keysHeld &= ~0x20;
                break;
            case Canvas.KEY_NUM6:
                keysHeld &= ~0x40;
                break;
            case Canvas.KEY_NUM7:
                keysHeld &= ~0x80;
                break;
            case Canvas.KEY_NUM8:
                keysHeld &= ~0x100;
                break;
            case Canvas.KEY_NUM9:
                keysHeld &= ~0x200;
                break;
            default:
                break;
        }

        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                keysHeld &= ~0x800;
                break;
            case Canvas.LEFT:
                keysHeld &= ~0x400;
                break;
            case Canvas.RIGHT:
                keysHeld &= ~0x1000;
                break;
            case Canvas.DOWN:
                keysHeld &= ~0x2000;
                break;
            case Canvas.FIRE:
                keysHeld &= ~0x4000;
                break;
            default:
                break;
        }
    }

    /**
     * Creates the loop thread only while none is stored, so repeated calls start one loop.
     */
    public final void startThread() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * The loop sees the cleared field at its next check and exits after the current frame.
     */
    public final synchronized void stopLoop() {
        thread = null;
    }

    private static void clearScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * 设置窗口状态为指定的值
     */
    public static void setState(byte newState) {
        // The new state is stored first, then state 6 reloads title images and resets mapId, and
        // state 9 chooses a loading tip.
        state = newState;
        switch (newState) {
            case 6:
                // Title images freed during loading or a new game are loaded again here; mapId
                // goes back to 6 so the next new game starts on that map.
                if (menuImage == null) {
                    menuImage = Blitter.loadImage("/menu.gxz");
                    copyrightImage = Blitter.loadImage("/copyright.gxz");
                }
                mapId = 6;
                return;
            case 7:
                return;
            case 9: {
                // 加载时显示随机提示
                int index = Blitter.randomBetween(0, tips.length - 1);
                Blitter.setLoadingTip(tips[index], screenWidth - (charWidth << 1), 0);
                break;
            }
            case 26:
                return;
            default:
                break;
        }
    }

    /**
     * 获取当前游戏状态
     */
    public static byte getState() {
        return state;
    }

    /**
     * 退出游戏
     */
    public final void exitGame() {
        // Stops the loop before the MIDlet is destroyed.
        stopLoop();
        midlet.notifyDestroyed();
    }

    /**
     * Clears both masks, dropping every pending and held key until the next key event.
     */
    public static void resetInput() {
        keysPressed = 0;
        keysHeld = 0;
    }

    /**
     * True while the key is down, without touching other keys. A pending press bit is cleared but
     * the held bit stays, so holding the key keeps returning true; drawStaffRoll relies on this to
     * speed up while a key is held.
     */
    public static boolean isKeyHeld(int key) {
        if ((keysPressed >>> key & 1) == 1) {
            keysPressed &= ~(1 << key);
            return true;
        }
        if ((keysHeld >>> key & 1) == 1) {
            return true;
        }
        return false;
    }

    /**
     * A true result clears all input, so any later check in the same frame sees nothing. Example:
     * with up and fire held, consumeKey(11) returns true, and isConfirmPressed then returns false.
     */
    public static boolean consumeKey(int key) {
        if ((keysPressed >>> key & 1) == 1) {
            keysPressed &= ~(1 << key);
            resetInput();
            return true;
        }
        if ((keysHeld >>> key & 1) == 1) {
            resetInput();
            return true;
        }
        return false;
    }

    /**
     * 确认键：方向键中间或数字键 5
     */
    public static boolean isConfirmPressed() {
        // Confirm is the fire bit (14) or digit 5 (bit 5); either one clears all input.
        if (!consumeKey(14) && !consumeKey(5)) {
            return false;
        }
        return true;
    }

    /**
     * Draws the map, the name box, the bars and the fade. While a script runs outside a battle, it
     * also steps the script: it updates running steps, starts the next rows and ends the script at
     * a -100 row. Outside scripts it starts the ending when vars[0] reaches 50.
     */
    private void drawMapScene(Graphics graphics) {
        if (!GameMenu.running) {
            TileMap.getInstance().render(graphics);
        }
        String name;
        // Map numbers without a case here get a default name.
        switch (mapId) {
            case 6:
                name = "\u5927\u96ea\u5c71";
                break;
            case 12:
                name = "\u96ea\u5c71\u540e\u5c71";
                break;
            case 13:
                name = "\u8352\u90ca\u91ce\u5730";
                break;
            case 14:
                name = "\u91ce\u5916\u897f";
                break;
            case 15:
                name = "\u91ce\u5916\u4e1c";
                break;
            case 17:
                name = "\u5357\u6d77\u4e4b\u6ee8";
                break;
            default:
                name = "\u672a\u547d\u540d";
                break;
        }
        mapName = name;
        // 地图名称
        graphics.setColor(3550763);
        // The box is sized at charWidth + 1 pixels per character, with the name centred inside it.
        graphics.fillRect(2, -1, mapName.length() * (charWidth + 1), 20);
        graphics.setColor(13543794);
        graphics.drawRect(2, -1, mapName.length() * (charWidth + 1), 20);
        graphics.drawString(mapName, 2 + (mapName.length() * (charWidth + 1) >> 1), 2 + (20 - lineHeight >> 1) + 2, Graphics.TOP | Graphics.HCENTER);

        // 上下黑边
        if (scrollOffset > 0) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            // Each bar is twice scrollOffset high: a scrollOffset of 10 gives 20-pixel bars at top
            // and bottom.
            graphics.fillRect(0, 0, screenWidth, scrollOffset << 1);
            graphics.fillRect(0, screenHeight - (scrollOffset << 1), screenWidth, scrollOffset << 1);
        }

        if (fadeOut) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        // 更新脚本序列
        if (inScript && battleState == 0) {
            // Steps are visited from the end so removing a finished one does not shift those still
            // to be visited.
            for (int index = runningSteps.size() - 1; index >= 0; index--) {
                ScriptStep step = (ScriptStep) runningSteps.elementAt(index);
                step.update(pauseMenuOpen);
                if (step.finished) {
                    runningSteps.removeElementAt(index);
                }
            }

            if (!pauseMenuOpen) {
                Script script = scripts[scriptIndex];
                // A -100 row ends the script. The row after it holds result values, and
                // script.choice picks the one written into vars[script[0][0]] when that index is
                // not negative. Example: choice 2 with a row [0, 4, 7] sets the variable to 7.
                if (script.script[script.frameIndex][0] == -100) {
                    // 结束脚本
                    script.frameIndex++;
                    if (script.script[0][0] >= 0) {
                        try {
                            instance.vars[script.script[0][0]] = script.script[script.frameIndex][script.choice];
                        } catch (RuntimeException error) {
                            error.printStackTrace();
                        }
                    }
                    instance.inScript = false;
                    instance.scriptIndex = 0;
                } else if (!script.rowStarted) {
                    // Rows whose [0] is 0 are started and passed with next() in the same frame, so
                    // a run of them starts together. The first row with any other [0] is also
                    // started, and rowStarted then ends the loop.
                    while (!script.rowStarted) {
                        if (script.script[script.frameIndex][0] < 0) {
                            if (!script.rowStarted) {
                                script.rowStarted = true;
                                ScriptStep step = new ScriptStep();
                                step.setCommand(script.script[script.frameIndex]);
                                instance.runningSteps.addElement(step);
                            }
                            // rowStarted is now true, so the while test ends the loop.
                            continue;
                        }
                        if (script.script[script.frameIndex][0] == 0) {
                            ScriptStep step = new ScriptStep();
                            step.setCommand(script.script[script.frameIndex]);
                            instance.runningSteps.addElement(step);
                            script.next();
                            continue;
                        }
                        if (!script.rowStarted) {
                            script.rowStarted = true;
                            ScriptStep step = new ScriptStep();
                            step.setCommand(script.script[script.frameIndex]);
                            instance.runningSteps.addElement(step);
                        }
                    }
                }

                // When the script has just ended, any steps still listed are dropped.
                if (!inScript) {
                    runningSteps.removeAllElements();
                }
                // Input is cleared every script frame, so keys pressed during a script do not
                // reach the map when it ends.
                resetInput();
            }
            return;
        }
        // 通关
        if (vars[0] == 50) {
            // The ending starts unless the pause menu is open; the party and companions are
            // dropped so nothing from the map remains.
            if (!pauseMenuOpen) {
                textPageLines = GameMenu.wrapText(storyText, charWidth * 10);
                setState((byte) 14);
                for (int i = 0; i < companions.length; i++) {
                    companions[i] = null;
                }
                heroes = null;
                hero = null;
            }
        }
    }

    /**
     * 按坐标对精灵排序
     */
    private void sortSprites() {
        // Selection sort: each pass moves the smallest pixelY among indices 0..i to index i, with
        // ties putting the larger pixelX first. Example: y values 5, 9, 7 end as 9, 7, 5. Only the
        // last slot may be null, because a null there is skipped but a null met as
        // sortedSprites[j] is not checked.
        Walker temp;
        for (int i = sortedSprites.length - 1; i > 0; i--) {
            if ((temp = sortedSprites[i]) != null) {
                for (int j = i - 1; j >= 0; j--) {
                    if (temp.pixelY > sortedSprites[j].pixelY
                            || temp.pixelY == sortedSprites[j].pixelY && temp.pixelX > sortedSprites[j].pixelX) {
                        temp = sortedSprites[j];
                        sortedSprites[j] = sortedSprites[i];
                        sortedSprites[i] = temp;
                    }
                }
            }
        }
    }

    /**
     * Valid while a script runs; scriptIndex is 0 otherwise.
     */
    public final Script currentScript() {
        return scripts[scriptIndex];
    }

    /**
     * 主菜单的选择
     */
    private void handleMenuAction() {
        // Acts on menuCursor, in the order of mainMenuItems.
        switch (menuCursor) {
            case 0:
                // 开始新游戏
                fadeOut = true;
                // Resets battle state, companions, flags, inventory and money, then loads map 6.
                // loadMode is 0 here because a finished save load sets it back.
                menuImage = null;
                BattleView.setState((byte) 0);
                unusedCounter = 0;
                heroes = null;
                hero = null;
                battleState = 0;
                BattleView.rank = 0;
                hero = null;
                for (int i = 0; i < companions.length; i++) {
                    companions[i] = null;
                }
                for (int i = 0; i < bitFlags.length; i++) {
                    bitFlags[i] = 0;
                }
                BattleView.getInstance();
                BattleView.initMenu();
                GameData.clearInventory();
                GameData.money = 0;
                System.gc();
                mapId = 6;
                setState((byte) 9);
                return;
            case 1:
                // 读取游戏
                menuIndex = 0;
                GameMenu.scrollPos = 0;
                GameMenu.scrollOffset = 0;
                menuIndex = 0;
                setState((byte) 23);
                return;
            case 2:
                // 更多游戏
                exitGame();
                SplashScreen.getInstance();
                SplashScreen.openWebsite();
                return;
            case 3:
                // 游戏帮助
                listIndex = 0;
                setState((byte) 11);
                return;
            case 4:
                // 关于
                listIndex = 0;
                setState((byte) 12);
                return;
            case 5:
                // State 52 is drawn by SplashScreen.paintExit; nothing here ends the MIDlet for
                // that entry.
                setState((byte) 52);
                break;
            default:
                break;
        }
    }

    /**
     * 从活动对象列表中重构精灵渲染队列
     */
    public final void buildSpriteList() {
        // One slot is kept for the hero. If hero is null that last slot stays null, which
        // sortSprites allows only in that position.
        short index = 0;
        sortedSprites = new Walker[npcCount + monsterCount + obstacleCount + 1];

        if (npcCount > 0) {
            for (int i = 0; i < npcCount; i++) {
                sortedSprites[index] = npcs[i];
                index++;
            }
        }
        if (monsterCount > 0) {
            for (int i = 0; i < monsterCount; i++) {
                sortedSprites[index] = monsters[i];
                index++;
            }
        }
        if (obstacleCount > 0) {
            for (int i = 0; i < obstacleCount; i++) {
                sortedSprites[index] = obstacles[i];
                index++;
            }
        }
        if (hero != null) {
            sortedSprites[index] = hero;
        }

        sortSprites();
    }

    /**
     * Reads a short count, then for each record a short length and that many shorts, and makes one
     * Mover per record. It fills obstacles and obstacleCount.
     */
    private void loadNpcData(String path) {
        try {
            // Resources are read by absolute path from the application archive.
            InputStream stream = new Object().getClass().getResourceAsStream(path);
            DataInputStream reader = new DataInputStream(stream);

            obstacleCount = reader.readShort();

            short[][] data = new short[obstacleCount][];
            for (int i = 0; i < obstacleCount; i++) {
                short length = reader.readShort();
                data[i] = new short[length];

                for (int p = 0; p < length; p++) {
                    data[i][p] = reader.readShort();
                }
            }
            reader.close();

            obstacles = new Mover[obstacleCount];
            for (int i = 0; i < obstacleCount; i++) {
                obstacles[i] = new Mover();
                obstacles[i].loadLevel(data[i]);
            }
        } catch (IOException error) {
            error.printStackTrace();
        }
    }

    /**
     * 加载关卡怪物
     */
    private void loadEnemyData(String path) {
        // Reads a count and one shared record length, then count records of that length, making
        // one Creature per record. The single data array is refilled for each record before
        // loadConfig receives it.
        try {
            InputStream stream = new Object().getClass().getResourceAsStream(path);
            DataInputStream reader = new DataInputStream(stream);
            short count = reader.readShort();
            monsterCount = count;

            short length;
            short[] data = new short[length = reader.readShort()];

            monsters = new Creature[monsterCount];
            for (int i = 0; i < count; i++) {
                for (int q = 0; q < length; q++) {
                    data[q] = reader.readShort();
                }

                monsters[i] = new Creature();
                monsters[i].loadConfig(data);
            }
            reader.close();
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Same file layout as loadNpcData, but each record becomes a PlayerView in npcs and npcCount.
     * [0] is the stage, which decides how the remaining values are read.
     */
    private void loadThingData(String path) {
        try {
            InputStream stream = new Object().getClass().getResourceAsStream(path);
            DataInputStream reader = new DataInputStream(stream);

            npcCount = reader.readShort();

            short[][] data = new short[npcCount][];
            for (int i = 0; i < npcCount; i++) {
                short length = reader.readShort();
                data[i] = new short[length];

                for (int q = 0; q < length; q++) {
                    data[i][q] = reader.readShort();
                }
            }

            npcs = new PlayerView[npcCount];
            for (int i = npcCount - 1; i >= 0; i--) {
                npcs[i] = new PlayerView();
                PlayerView npc = npcs[i];
                short[] values = data[i];
                // Each NPC is set up inside its own try, so a bad record leaves only that NPC
                // partly set up and the rest still load.
                try {
                    npc.data = new short[values.length];
                    System.arraycopy(values, 0, npc.data, 0, npc.data.length);
                    npc.stage = npc.data[0];
                    npc.visible = true;
                    npc.action = 0;
                    switch (npc.stage) {
                        // Stage 1: [1] phase, [2] and [3] tile, [4] and [5] pixel offsets. When
                        // lookupValue is 0 it uses animation 0 and blocks its tile and the tile to
                        // its right; otherwise it uses action 2 and blocks nothing.
                        case 1:
                            npc.nextDir = 0;
                            npc.phase = npc.data[1];
                            npc.setPosition(npc.data[2], npc.data[3]);
                            npc.pixelX += npc.data[4];
                            npc.pixelY += npc.data[5];
                            if (PlayerView.lookupValue(npc.stage, npc.phase) == 0L) {
                                npc.setAnimation((short) 0);
                                npc.action = 0;
                                TileMap.getInstance().blockTile(npc.tileRow, npc.tileCol, (short) 0);
                                TileMap.getInstance().blockTile(npc.tileRow, npc.tileCol + 1, (short) 0);
                                break;
                            }
                            npc.action = 2;
                            npc.setAnimation((short) 2);
                            break;
                        case 5:
                            // 宝箱
                            if (PlayerView.closedImage == null) {
                                PlayerView.closedImage = Image.createImage("/box_1.gxz");
                                PlayerView.openImage = Image.createImage("/box1_1.gxz");
                            }
                            npc.phase = npc.data[1];
                            npc.setPosition(npc.data[2], npc.data[3]);
                            // The chest's action comes from its lookupValue, and its tile is
                            // blocked in either case.
                            npc.action = (byte) (int) PlayerView.lookupValue(npc.stage, npc.phase);
                            TileMap.getInstance().blockTile(npc.tileRow, npc.tileCol, (short) 0);
                            break;
                        case 6:
                            npc.phase = npc.data[1];
                            npc.setPosition(npc.data[2], npc.data[3]);
                            npc.action = (byte) (int) PlayerView.lookupValue(npc.stage, npc.phase);
                            break;
                        default:
                            break;
                    }
                } catch (Exception ignored) {
                }
            }

            reader.close();
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Reads a script count, then for each script a row count and rows given as a short length plus
     * shorts, then a UTF string. Unless that string is "null", a text count and that many UTF
     * strings follow. A final short sets scriptStart.
     */
    private void loadScripts(String path) {
        try {
            InputStream stream = new Object().getClass().getResourceAsStream(path);
            DataInputStream reader = new DataInputStream(stream);
            // 脚本数量
            short count = reader.readShort();

            scripts = new Script[count];

            for (int i = 0; i < count; i++) {
                scripts[i] = new Script();

                // 每一行，第一个数据是数据的个数
                short lines = reader.readShort();
                scripts[i].script = new short[lines][];
                for (int k = 0; k < lines; k++) {
                    short length = reader.readShort();
                    scripts[i].script[k] = new short[length];
                    for (int p = 0; p < length; p++) {
                        scripts[i].script[k][p] = reader.readShort();
                    }
                }
                // 读取脚本对应的文字
                String dl = reader.readUTF();
                // For the literal "null", no texts are read and the script's texts field is not
                // set.
                if (!dl.equals("null")) {
                    short textCount = reader.readShort();
                    scripts[i].texts = new String[textCount];
                    for (int k = 0; k < textCount; k++) {
                        scripts[i].texts[k] = reader.readUTF();
                    }
                }
            }

            // 读取触发器的开始索引
            scriptStart = reader.readShort();

            reader.close();
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Stage and phase both 0 name the hero; any other pair is searched only among obstacles, and
     * null is returned when none matches.
     */
    public static Walker findSprite(int stage, int phase) {
        Walker sprite = null;
        if (stage != 0 || phase != 0) {
            for (int i = instance.obstacleCount - 1; i >= 0; i--) {
                if (instance.obstacles[i].stage == stage && instance.obstacles[i].phase == phase) {
                    return instance.obstacles[i];
                }
            }
            return sprite;
        }
        // 寻找主角
        sprite = hero;
        return sprite;
    }

    /**
     * Called at the start of each staged load so no script, interaction or step index carries into
     * the new map.
     */
    private void resetScriptState() {
        scriptIndex = 0;
        inScript = false;
        interactPressed = false;
        // A scrollOffset of -1 before a load becomes 10, so the new map opens with 20-pixel bars;
        // any other value clears them.
        if (scrollOffset == -1) {
            scrollOffset = 10;
        } else {
            scrollOffset = 0;
        }
        scriptStart = 0;
    }

    public final void updateCamera() {
        // The camera is moved through TileMap from the focus point, not directly from the hero.
        TileMap.setCamera(heroX, heroY);
    }

    /** 朝一个方向走 **/
    public final boolean moveToward(int x, int y, short speed) {
        // Moves the focus point (heroX, heroY) toward (x, y) by at most speed pixels and returns
        // true once it has arrived.
        if (heroX == x && heroY == y) {
            updateCamera();
            return true;
        }
        // The camera is first set for the target to record where it would end up; if one step
        // later the camera is already there (for example held at a map edge), the focus jumps to
        // the target.
        TileMap.setCamera(x, y);
        int oldCameraX = TileMap.cameraX;
        int oldCameraY = TileMap.cameraY;
        int distance;
        // The step is the straight-line distance, capped at speed.
        if ((distance = (int) FixedMath.integerSqrt((x - heroX) * (x - heroX) + (y - heroY) * (y - heroY))) > speed) {
            distance = speed;
        }
        int angle = FixedMath.atan2(y - heroY, x - heroX);
        // The step is split along the angle from atan2 using cosine and sine divided by 4096; dy
        // takes the opposite sign of the sine product.
        int dx = distance * FixedMath.cosine(angle * 25736 / 360) / 4096;
        int dy = -(distance * FixedMath.sine(angle * 25736 / 360) / 4096);
        heroX += dx;
        heroY += dy;
        updateCamera();
        if (oldCameraX == TileMap.cameraX && oldCameraY == TileMap.cameraY) {
            heroX = x;
            heroY = y;
            updateCamera();
            return true;
        }
        // Within one pixel on both axes the focus snaps to the target, so rounding cannot leave it
        // short forever.
        if (Math.abs(x - heroX) <= 1 && Math.abs(y - heroY) <= 1) {
            heroX = x;
            heroY = y;
            updateCamera();
            return true;
        }
        return false;
    }

    // nPos 为标志的下标，nPlots 为位置，nMark 为写入值，count 为位宽（1 或 2）
    public final void setFlagBits(int nPos, int nPlots, int nMark, int count) {
        // Count 1 writes one bit at position nPlots; count 2 writes a two-bit field starting at
        // bit nPlots*2. Example: setFlagBits(0, 3, 2, 2) clears bits 6 and 7 of bitFlags[0] and
        // adds 2 << 6.
        switch (count) {
            case 1:
                // The new value is added after the field is cleared, so nMark must fit the field
                // (0 to 1, or 0 to 3).
                bitFlags[nPos] = (bitFlags[nPos] & ~(1 << nPlots)) + (nMark << nPlots);
                return;
            case 2:
                nPlots <<= 1;
                bitFlags[nPos] = (bitFlags[nPos] & ~(3 << nPlots)) + (nMark << nPlots);
                break;
            default:
                break;
        }
    }

    /**
     * Reads the same layout as setFlagBits: after the example above, getFlagBits(0, 3, 2) gives 2.
     * Any other count gives 0.
     */
    public final long getFlagBits(int nPos, int nPlots, int count) {
        switch (count) {
            case 1:
                return bitFlags[nPos] >> nPlots & 1;
            case 2:
                nPlots <<= 1;
                return bitFlags[nPos] >> nPlots & 3;
            default:
                return 0L;
        }
    }

    /**
     * Touch input is not mapped to actions; a press outside battles and the role menu only clears
     * key state.
     */
    public final void pointerPressed(int x, int y) {
        if (battleState > 0) {
            return;
        }

        if (GameMenu.running) {
            return;
        }

        resetInput();
    }

    public final void pointerReleased(int x, int y) {
        resetInput();
    }

    private void updateBattle(Graphics graphics) {
        // Called from paint in state 7 when battleState is above 0. Phase 1 waits one frame, 2
        // sets up both sides, 3 and 4 scroll the view in, 5 and 8 to 11 only draw, 6 and 7 lead to
        // 99, and 99 returns to the map.
        switch (battleState) {
            case 1:
                battleState = 2;
                return;
            case 2: {
                // 初始化战斗
                BattleView.setState((byte) 0);
                // The hero's map facing is saved because setup turns every party member to
                // direction 1.
                savedDirection = hero.direction;
                for (short s = 0; s < heroes.length; s++) {
                    Monster member = heroes[s];
                    member.hitAnim.setAnimationSet(1);
                    member.defenseBox.setAnimationSet(2);
                    member.readyAnim.setAnimationSet(2);
                    member.attackBox.setAnimationSet(2);
                    for (int i = 0; i < member.effects.length; i++) {
                        member.effects[i] = new Sprite();
                    }
                    for (int i = 0; i < member.waypoints.length; i++) {
                        member.waypoints[i][0] = 12;
                        member.waypoints[i][1] = -1;
                    }
                    member.readyAnim.speed = 5;
                    member.attackBox.speed = 2;
                    member.actionTimer = 0;
                    member.visible = true;
                    member.initFrames();
                    member.setAction((byte) 4);
                    member.setDirection((byte) 1);
                    member.updateFrame();
                    if (member.stage != 0) {
                        member.setState((byte) 0);
                    }
                    // Each member's targetIndex is its own party index.
                    heroes[s].targetIndex = s;
                }
                for (short s = 0; s < BattleView.enemies.length; s++) {
                    // Enemy level follows story progress, and the last threshold passed wins.
                    // Example: vars[0] of 25 gives 12 (at least 20, under 26); below 11 it is -1.
                    if (selectedMonster != -1) {
                        // 按剧情进度决定敌人等级
                        Walker enemy = BattleView.enemies[s];
                        int level = -1;
                        if (vars[0] >= 11) {
                            level = 2;
                        }
                        if (vars[0] >= 13) {
                            level = 5;
                        }
                        if (vars[0] >= 16) {
                            level = 9;
                        }
                        if (vars[0] >= 20) {
                            level = 12;
                        }
                        if (vars[0] >= 26) {
                            level = 13;
                        }
                        if (vars[0] >= 30) {
                            level = 15;
                        }
                        if (vars[0] >= 56) {
                            level = 18;
                        }
                        if (vars[0] >= 60) {
                            level = 20;
                        }
                        enemy.level = (short) level;
                    }
                    Creature creature = BattleView.enemies[s];
                    creature.hitAnim.setAnimationSet(1);
                    creature.attackAnim.setAnimationSet(13);
                    creature.hurtAnim.setAnimationSet(3);
                    for (int i = 0; i < creature.effects.length; i++) {
                        creature.effects[i] = new Sprite();
                    }
                    for (int i = 0; i < creature.waypoints.length; i++) {
                        creature.waypoints[i][0] = 12;
                        creature.waypoints[i][1] = -1;
                    }
                    creature.aiTimer = 0;
                    // Enemies with these stages get a loaded animation set; others keep the
                    // cartoon they already have.
                    switch (creature.stage) {
                        case 53:
                            creature.cartoon = aniHuanxiong;
                            break;
                        case 59:
                            creature.cartoon = aniXueshandizi;
                            break;
                        case 67:
                            creature.cartoon = aniLongshouxia;
                            break;
                        case 76:
                            creature.cartoon = aniLongdaozhu;
                            break;
                        case 77:
                            creature.cartoon = aniBaizizai;
                            break;
                        default:
                            break;
                    }
                    creature.resetBattleState();
                    creature.setState((byte) 0);
                    creature.inBattle = true;
                    // Every enemy starts the battle at full health.
                    creature.hp = creature.getMaxHp();
                }
                // 我方站位
                switch (heroes.length) {
                    // Party members stand 30 pixels apart from x 80 leftward; enemies stand 40
                    // pixels apart from x 220 rightward. Sizes other than those listed keep their
                    // earlier positions.
                    case 1:
                        heroes[0].battleX = 80;
                        heroes[0].homeX = 80;
                        break;
                    case 2:
                        heroes[0].battleX = 80;
                        heroes[1].battleX = 50;
                        heroes[0].homeX = 80;
                        heroes[1].homeX = 50;
                        break;
                    case 3:
                        heroes[0].battleX = 80;
                        heroes[1].battleX = 50;
                        heroes[2].battleX = 20;
                        heroes[0].homeX = 80;
                        heroes[1].homeX = 50;
                        heroes[2].homeX = 20;
                        break;
                    default:
                        break;
                }
                // 敌方站位
                switch (BattleView.enemies.length) {
                    case 1:
                        BattleView.enemies[0].battleX = 250;
                        BattleView.enemies[0].originX = 250;
                        break;
                    case 2:
                        BattleView.enemies[0].battleX = 220;
                        BattleView.enemies[1].battleX = 260;
                        BattleView.enemies[0].originX = 220;
                        BattleView.enemies[1].originX = 260;
                        break;
                    case 3:
                        BattleView.enemies[0].battleX = 220;
                        BattleView.enemies[1].battleX = 260;
                        BattleView.enemies[2].battleX = 300;
                        BattleView.enemies[0].originX = 220;
                        BattleView.enemies[1].originX = 260;
                        BattleView.enemies[2].originX = 300;
                        break;
                    case 4:
                        BattleView.enemies[0].battleX = 220;
                        BattleView.enemies[1].battleX = 260;
                        BattleView.enemies[2].battleX = 300;
                        BattleView.enemies[3].battleX = 340;
                        BattleView.enemies[0].originX = 220;
                        BattleView.enemies[1].originX = 260;
                        BattleView.enemies[2].originX = 300;
                        BattleView.enemies[3].originX = 340;
                        break;
                    default:
                        break;
                }
                // The view starts near the right end of the world and is scrolled toward the party
                // in phase 4.
                Viewport.getInstance().clampOffset(Viewport.worldWidth - (Viewport.getInstance().viewWidth >> 1));
                Viewport.getInstance().position = Viewport.worldWidth - (Viewport.getInstance().viewWidth >> 1);
                BattleView.getInstance().prepareRewards();
                battleState = 3;
                return;
            }
            case 3:
                BattleView.getInstance().paint(graphics);
                battleState = 4;
                return;
            case 4:
                BattleView.getInstance().paint(graphics);
                // The view moves in steps of 8 toward half the screen width minus 40; the fight
                // begins only when it arrives, with input cleared.
                if (Viewport.getInstance().scrollToward((screenWidth >> 1) - 40, 8)) {
                    battleState = 5;
                    resetInput();
                    return;
                }
                break;
            case 5:
                BattleView.getInstance().paint(graphics);
                return;
            case 6:
                BattleView.getInstance().paint(graphics);
                // The map monster that started the battle is hidden once the battle reaches phase
                // 6.
                if (monsters != null && selectedMonster >= 0) {
                    monsters[selectedMonster].visible = false;
                }
                battleState = 99;
                resetInput();
                return;
            case 7:
                battleState = 99;
                return;
            case 8:
                BattleView.getInstance().paint(graphics);
                return;
            case 9:
                BattleView.getInstance().paint(graphics);
                resetInput();
                return;
            case 10:
                BattleView.getInstance().paint(graphics);
                return;
            case 11:
                BattleView.getInstance().paint(graphics);
                return;
            case 99:
                // 战斗结束
                battleState = 0;
                BattleView.getInstance().clearBattle();
                for (short s = 0; s < heroes.length; s++) {
                    heroes[s].setAction((byte) 0);
                    heroes[s].updateFrame();
                }
                for (int i = 0; i < heroes.length; i++) {
                    if (i != 0) {
                        heroes[i].visible = false;
                    }
                }
                // The hero's facing from before the battle is restored.
                hero.direction = savedDirection;
                // If the hero has no health left, progress, vars and flags are wiped and the title
                // is shown.
                if (hero.hp <= 0) {
                    menuCursor = 0;
                    mapId = 0;
                    hero = null;
                    pauseMenuOpen = false;
                    unusedCounter = 0;
                    for (short s = 0; s < vars.length; s++) {
                        vars[s] = 0;
                    }
                    for (short s = 0; s < bitFlags.length; s++) {
                        bitFlags[s] = 0;
                    }
                    setState((byte) 6);
                }
                break;
            default:
                break;
        }
    }

    /**
     * When several members share the stage, the last one found is removed; heroCount drops by one.
     */
    public static void removePartyMember(short stage) {
        short index = 0;
        for (short i = 0; i < heroes.length; i++) {
            if (heroes[i].stage == stage) {
                index = i;
            }
        }
        heroes = Blitter.removeAt(heroes, index);
        heroCount--;
    }

    /**
     * 获取当前日期时间，格式为 年/月/日 时:分
     */
    public static String getTimestamp() {
        // Builds year/month/day hour:minute with month, day, hour and minute padded to two digits.
        try {
            Date date = new Date();
            date.getTime();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            String year = "" + calendar.get(Calendar.YEAR);
            String month = "" + (calendar.get(Calendar.MONTH) + 1);
            // Calendar.MONTH counts from 0, so a raw value below 9 is a shown month of 1 to 9 and
            // gets a leading zero; a raw 2 becomes "03".
            if (calendar.get(Calendar.MONTH) < 9) {
                month = "0" + month;
            }
            String text = year + "/" + month;
            String day = "" + calendar.get(Calendar.DATE);
            if (calendar.get(Calendar.DATE) < 10) {
                day = "0" + calendar.get(Calendar.DATE);
            }
            text = text + "/" + day;
            int hour;
            String hourText;
            if ((hour = calendar.get(Calendar.HOUR_OF_DAY)) < 10) {
                hourText = "0" + hour;
            } else {
                hourText = "" + hour;
            }
            text = text + " " + hourText;
            int minute;
            String minuteText;
            if ((minute = calendar.get(Calendar.MINUTE)) < 10) {
                minuteText = "0" + minute;
            } else {
                minuteText = "" + minute;
            }
            return text + ":" + minuteText;
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the same string that marks an unused save slot is returned.
            return "\u7a7a";
        }
    }

    private void loadStory(int chapter) {
        // Only these six maps have story scripts; for any other map, scripts stays null and
        // updateGame checks no scripts.
        if (chapter == 6 || chapter == 12 || chapter == 13 || chapter == 14 || chapter == 15 || chapter == 17) {
            loadScripts("/juqing_" + chapter + ".dat");
        }
    }

    private void loadEnemies(int chapter) {
        // Enemies exist only on maps 6, 13, 14 and 15; other maps keep monsterCount at 0.
        switch (chapter) {
            case 6:
            case 13:
            case 14:
            case 15:
                loadEnemyData("/enemy_" + chapter + ".dat");
                break;
            default:
                break;
        }
    }

    private void loadNpcs(int chapter) {
        if (chapter == 6 || chapter == 12 || chapter == 13 || chapter == 14 || chapter == 15 || chapter == 17) {
            loadNpcData("/NPC_" + chapter + ".dat");
        }
    }

    private void loadThings(int chapter) {
        switch (chapter) {
            case 6:
            case 12:
            case 13:
            case 14:
            case 15:
            case 17:
                loadThingData("/things_" + chapter + ".dat");
                break;
            default:
                break;
        }
    }

    private static void loadMap(int mapId) {
        // Map loading is handed to TileMap's single instance.
        TileMap.getInstance().loadMap((short) mapId);
    }

    protected final void hideNotify() {
        // When the app is hidden on the map, the pause menu opens unless a menu or store is open
        // or the battle or BattleView is in one of the listed phases; input is always cleared.
        switch (state) {
            case 7:
                // 战斗中的部分阶段不允许暂停
                if (!pauseMenuOpen
                        && !GameMenu.running
                        && battleState != 6
                        && battleState != 8
                        && battleState != 9
                        && battleState != 10
                        && battleState != 2
                        && battleState != 11
                        && battleState != 21
                        && battleState != 31
                        && battleState != 42
                        && !GameMenu.active
                        && BattleView.state != 19
                        && BattleView.state != 20
                        && BattleView.state != 1) {
                    pauseMenuOpen = true;
                    menuCursor = 0;
                }
                break;
            default:
                break;
        }

        resetInput();
    }

    protected final void showNotify() {
        // Input is cleared on return so keys from before the interruption are dropped.
        resetInput();
    }

    /**
     * 逐行显示文字，结束后进入制作人员字幕
     */
    private void drawEndingStory(Graphics screen, String[] text, int x, int y, byte align) {
        // Draws every line, then covers the unrevealed part with black. About every 11 frames one
        // more line is uncovered, and the mask over the current line slides right by one character
        // width per frame.
        screen.setColor(16767884);
        for (int i = 0; i < text.length; i++) {
            screen.drawString(text[i], screenWidth >> 1, 40 + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
        screen.setColor(0);
        if (!pauseMenuOpen) {
            scrollTimer++;
            if (scrollTimer > 10) {
                scrollTimer = 0;
                revealLine++;
                // Waits until revealLine passes text.length + 3, leaving a pause after the last
                // line. Example: with 10 lines, credits start when revealLine reaches 14, about 44
                // frames after the text is complete.
                if (revealLine - 3 > text.length) {
                    scrollTimer = 0;
                    revealLine = 0;
                    setState((byte) 24);
                    return;
                }
            }
        }
        // 用黑块遮住尚未显示的文字
        for (int line = revealLine; line < text.length; line++) {
            if (line == revealLine) {
                // At scrollTimer 4 the mask starts 4 character widths to the right, so the first 4
                // characters of the line show.
                screen.fillRect((screenWidth - charWidth * 10) / 2 + scrollTimer * charWidth,
                        40 + lineHeight * line, charWidth * 10, lineHeight);
            } else {
                screen.fillRect((screenWidth - charWidth * 10) / 2, 40 + lineHeight * line, charWidth * 10, lineHeight);
            }
        }
        // The first confirm reveals all lines at once; a later confirm goes straight to the staff
        // roll.
        if (isConfirmPressed()) {
            if (scrollTimer < 10 && revealLine < text.length) {
                scrollTimer = 10;
                revealLine = text.length;
                return;
            }
            scrollTimer = 0;
            revealLine = 0;
            setState((byte) 24);
        }
    }

    /**
     * 向上滚动的字幕，滚完后返回标题
     */
    private void drawStaffRoll(Graphics graphics, String[] text, int tX, int tY, int w, int h, byte align) {
        // Text starts at y 300 and rises 2 pixels per frame, 5 while left soft key or 5 is held.
        // Colours change by band, dimmer near the bottom and top edges of the clip.
        graphics.setClip(0, 20, w, h);
        int count = text.length;
        textY -= 2;
        if (isKeyHeld(17) || isKeyHeld(5)) {
            textY -= 3;
        }

        for (int i = 0; i < count; i++) {
            // The bands are measured from the bottom of the clip (h + 20): within two lineHeights
            // of it, then the next lineHeight, then the middle down to y 21, then above y 21.
            if (textY + lineHeight * i > h + 20 - (lineHeight << 1)) {
                graphics.setColor(3616542);
            } else if (textY + lineHeight * i < h + 20 - (lineHeight << 1) + 1
                    && textY + lineHeight * i > h + 20 - 3 * lineHeight) {
                graphics.setColor(7167292);
            } else if (textY + lineHeight * i < h + 20 - 3 * lineHeight + 1 && textY + lineHeight * i > 21) {
                graphics.setColor(11901795);
            } else if (textY + lineHeight * i < 21) {
                graphics.setColor(7167292);
            }
            graphics.drawString(text[i], screenWidth >> 1, textY + lineHeight * i, Graphics.TOP | Graphics.HCENTER);
        }

        // Once the last line has risen above y 20, textY is reset, progress is cleared and the
        // title returns.
        if (textY + lineHeight * count < 20) {
            textY = 300;
            mapId = 0;
            hero = null;
            pauseMenuOpen = false;
            for (short i = 0; i < vars.length; i++) {
                vars[i] = 0;
            }
            menuCursor = 0;
            fadeOut = false;
            setState((byte) 6); // 返回标题
            resetInput();
        }
    }

    private static void drawPauseMenu(Graphics graphics) {
        // Draws the pause menu with menuCursor marking the current entry.
        GameMenu.getInstance().drawPauseMenu(graphics, menuCursor);
    }

    /**
     * 暂停菜单的选择
     */
    private void handlePauseAction() {
        // Entry 0 closes the menu; 1 opens the save confirmation, 2 the load list, 3 help and 4
        // the return-to-title confirmation. Each overlay is then handled by run and paint.
        switch (menuCursor) {
            case 0:
                pauseMenuOpen = false;
                return;
            case 1:
                GameMenu.resetMessageBox();
                confirmSaveOpen = true;
                return;
            case 2:
                menuIndex = 0;
                GameMenu.scrollPos = 0;
                GameMenu.scrollOffset = 0;
                loadListOpen = true;
                return;
            case 3:
                listIndex = 0;
                helpOpen = true;
                return;
            case 4:
                GameMenu.resetMessageBox();
                confirmReturnOpen = true;
                break;
            default:
                break;
        }
    }

    private void drawHelpPages(Graphics graphics) {
        // The help page in activeLines is drawn with the page number so the page can be shown.
        GameMenu.getInstance().drawAbout(graphics, activeLines.length - GameMenu.visibleLineCount, listIndex, activeLines, true, menuPage);
    }

    /**
     * 帮助页面：左右切换页，上下滚动
     */
    private void updateHelpPages() {
        // Left or 4 and right or 6 cycle through the three pages with wraparound, starting each
        // page at its top line.
        if (consumeKey(10) || consumeKey(4)) {
            menuPage--;
            if (menuPage < 0) {
                menuPage = 2;
            }
            listIndex = 0;
            switch (menuPage) {
                case 0:
                    activeLines = introLines;
                    break;
                case 1:
                    activeLines = rulesLines;
                    break;
                case 2:
                    activeLines = helpLines;
                    break;
                default:
                    break;
            }
        }
        if (consumeKey(12) || consumeKey(6)) {
            menuPage++;
            if (menuPage > 2) {
                menuPage = 0;
            }
            listIndex = 0;
            switch (menuPage) {
                case 0:
                    activeLines = introLines;
                    break;
                case 1:
                    activeLines = rulesLines;
                    break;
                case 2:
                    activeLines = helpLines;
                    break;
                default:
                    break;
            }
        }
        // Up and down scroll only pages longer than the visible lines, wrapping at both ends.
        if ((consumeKey(11) || consumeKey(2)) && activeLines.length > GameMenu.visibleLineCount) {
            listIndex--;
            if (listIndex < 0) {
                listIndex = activeLines.length - GameMenu.visibleLineCount;
            }
        }
        if ((consumeKey(13) || consumeKey(8)) && activeLines.length > GameMenu.visibleLineCount) {
            listIndex++;
            if (listIndex > activeLines.length - GameMenu.visibleLineCount) {
                listIndex = 0;
            }
        }
        // Back resets help to its first page; from the title help (state 11) it returns to the
        // title, and otherwise it closes the overlay.
        if (consumeKey(18)) {
            listIndex = 0;
            activeLines = introLines;
            menuPage = 0;
            if (state == 11) {
                setState((byte) 6);
                return;
            }
            helpOpen = false;
        }
    }

    /**
     * 读取进度界面的按键处理
     */
    private void updateLoadList() {
        // menuIndex runs from 0 to saveSlotCount inclusive over a three-row window: scrollPos is
        // the cursor row (0 to 2) and scrollOffset the top row. Wrapping up to the end puts the
        // cursor on the bottom row with scrollOffset at saveSlotCount - 2.
        if (consumeKey(11) || consumeKey(2)) {
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = (byte) GameMenu.getInstance().saveSlotCount;
                GameMenu.scrollPos = 2;
                GameMenu.scrollOffset = (short) (GameMenu.getInstance().saveSlotCount - 3 + 1);
                return;
            }
            // Moving past the top or bottom row of the window scrolls it by one row instead.
            if (--GameMenu.scrollPos < 0) {
                GameMenu.scrollPos = 0;
                GameMenu.scrollOffset--;
            }
        }
        if (consumeKey(13) || consumeKey(8)) {
            menuIndex++;
            if (menuIndex > GameMenu.getInstance().saveSlotCount) {
                menuIndex = 0;
                GameMenu.scrollPos = 0;
                GameMenu.scrollOffset = 0;
                return;
            }
            if (++GameMenu.scrollPos >= 3) {
                GameMenu.scrollPos = 2;
                GameMenu.scrollOffset++;
            }
        }
        // Only a slot whose label is not the unused marker can be loaded; it sets loadMode 1 and
        // starts the staged load.
        if ((consumeKey(17) || isConfirmPressed()) && !saveSlots[menuIndex].equals("\u7a7a")) {
            selectedSlot = menuIndex;
            loadListOpen = false;
            pauseMenuOpen = false;
            loadMode = 1;
            setState((byte) 9);
        }
        // Back resets the list; from the title load list (state 23) it returns to the title, and
        // otherwise it closes the overlay.
        if (consumeKey(18)) {
            menuIndex = 0;
            GameMenu.scrollPos = 0;
            GameMenu.scrollOffset = 0;
            if (state == 23) {
                setState((byte) 6);
                return;
            }
            loadListOpen = false;
        }
    }

    /**
     * 绘制存档列表
     */
    private void drawLoadList(Graphics graphics) {
        // Draws the background, doubled arrows above and mirrored arrows below, then three
        // 50-pixel rows starting at scrollOffset.
        GameMenu.drawBackground(graphics);
        graphics.drawImage(GameMenu.arrowDownImage, screenWidth / 2, 5, Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(GameMenu.arrowDownImage, screenWidth / 2, 8, Graphics.TOP | Graphics.HCENTER);
        Blitter.drawTransformed(graphics, GameMenu.arrowDownImage, screenWidth / 2, screenHeight - 135, Graphics.TOP | Graphics.HCENTER, Blitter.MIRROR_Y);
        Blitter.drawTransformed(graphics, GameMenu.arrowDownImage, screenWidth / 2, screenHeight - 138, Graphics.TOP | Graphics.HCENTER, Blitter.MIRROR_Y);
        // Row k of the window is drawn at y 20 + 50*k, and menuIndex is passed so the selected
        // slot can be marked.
        for (int row = GameMenu.scrollOffset; row < 3 + GameMenu.scrollOffset; row++) {
            GameMenu.drawArchiveSlot(graphics, 20, 20 + 50 * (row - GameMenu.scrollOffset), screenWidth - 40, 50, row, menuIndex);
        }
    }
}
