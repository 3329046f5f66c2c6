/*
 * Runs one cutscene script instruction per instance, a frame at a time. setCommand loads a short
 * array whose element 0 is a wait count and element 1 the instruction type. update is then called
 * each frame: it does one-time setup while firstRun holds, draws, and, unless drawOnly is set,
 * reads input and advances until finished is set. Instructions work on shared state reached
 * through GameCanvas, TileMap, GameData and PlayerView, and several hand drawing or stepping to
 * DialogScreen or the canvas text layout. On finishing, a negative wait value picks how the
 * current script continues, and clear then drops the step's references.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 剧情脚本步骤类
 * <p>
 * 每个实例执行一条脚本指令，包含指令参数、状态和执行逻辑。
 * </p>
 * <p>
 * 脚本指令以{@code short[]}数组编码，{@code args[0]}为等待帧数，{@code args[1]}为指令类型，其余为参数。
 * 指令类型在{@link #update(boolean)}中通过switch-case分发。
 * </p>
 * <p>
 * 执行流程：{@link #setCommand(short[])}加载参数 -> 每帧{@link #update(boolean)}推进 -> 按{@code finished}标记结束 -> {@code clear()}释放。
 * </p>
 */
public final class ScriptStep {
    /** 指令参数数组，{@code args[0]}=等待帧数，{@code args[1]}=指令类型，其余为各指令自定义参数 */
    public short[] args = null;
    /** 本步骤执行结束标记 */
    public boolean finished = false;
    /** 首次执行标记，{@code true}时{@link #update(boolean)}执行初始化逻辑 */
    private boolean firstRun = true;
    /** 等待帧数；步骤结束时若为负值，决定对当前脚本的后续处理 */
    public short waitTicks = 0;
    /** 通用计数器（如动画帧计数、持续帧数） */
    public short counter = 0;
    /** 文本行数组（选项、物品名称等） */
    public String[] lines = null;
    /** 当前标题或对话文本 */
    public String text = "";
    /** 对话目标精灵的朝向标志 */
    public boolean active = false;
    /** 对话目标参数，-1表示无 */
    public short target = -1;
    /** 选项数量 */
    public byte lineCount = 0;
    /** 当前选中的选项索引，或选中的NPC索引 */
    public byte selected = 0;
    /** 选中选项文字的滚动X坐标(选项文字过长时使用) */
    public short scrollX = 0;
    /** 滚动文字基准X坐标(初始位置) */
    public short scrollBase = 0;
    /** 滚动方向 {@code true}=向左滚动 {@code false}=向右滚动 */
    public boolean scrollingLeft = true;
    /** 坐标或数值缓冲 */
    public int[][] points = null;
    public byte[] slots = new byte[2];
    public byte[] tags = new byte[2];
    public byte[][] chunks = new byte[2][];
    public byte kind;
    /** 弹窗展开动画计数，递减到1时弹窗完全展开 */
    public static byte popupScale = 4;
    /** 指令操作的目标精灵 */
    Walker actor = null;
    /** 指令子类型(如转场效果形式) */
    public byte subType = 0;
    /** 逐字显示进度/弹窗计时 */
    public short progress = 0;
    public Sprite dialog = null;
    public static int flashColor = -782063;

    /** 加载脚本参数: 存储进参数数组,等待帧数赋值到waitTicks */
    public final void setCommand(short[] params) {
        // The caller's array is kept, not copied, so writes into args also change the caller's
        // array; case 3, for example, rewrites args[5].
        args = params;
        // Only these fields are reset. counter, progress, selected, text and subType keep the
        // values left by the previous command unless the new command's first-run branch sets them.
        finished = false;
        firstRun = true;
        lines = null;
        actor = null;
        points = null;
        // A null or empty params array fails here with a runtime exception, before any other state
        // is used.
        waitTicks = args[0];
    }

    /**
     * 帧更新:等待帧数倒计时,然后执行指令逻辑
     * drawOnly=true时仅绘制和初始化,不处理输入和推进
     */
    public final void update(boolean drawOnly) {
        // Any RuntimeException thrown by an instruction is caught and printed below. The exception
        // does not set finished, so the step runs again on the next call with whatever setup had
        // already happened, and firstRun may already be false by then.
        try {
            // After finishing, clear has set args to null, so this early return stops later calls
            // from reading it until setCommand loads a new command.
            if (finished)
                return;
            // 等待帧数倒计时
            if (waitTicks > 0) {
                // The countdown runs alongside the instruction rather than before it: the switch
                // below still executes on every call. A positive wait only moves the script on.
                // For example, args[0] = 3 counts 2, 1, 0 and calls next() on the third call,
                // whether or not this step has finished. Zero and negative waits are never counted
                // down; they are read instead at the end of update.
                waitTicks--;
                if (waitTicks == 0)
                    GameCanvas.instance.currentScript().next();
            }

            // Dispatch on the instruction type. A type with no case here does nothing and never
            // sets finished.
            switch (args[1]) {//脚本指令函数
                case 0://对话
                    if (firstRun) {
                        firstRun = false;
                        // Setup runs once. args[2] and args[3] locate the speaking sprite, args[4]
                        // is kept as the target, and args[5] indexes the text in the current
                        // script.
                        DialogScreen.beginText(this);// 准备对话内容
                        actor = GameCanvas.findSprite(args[2], args[3]);// 获取目标精灵对象
                        text = GameCanvas.instance.currentScript().getText(args[5]);// 对话文本
                        // When no sprite matches, active and target keep whatever values they had
                        // before, since setCommand does not reset them.
                        if (actor != null) {
                            active = actor.isFacingSideways();
                            target = args[4];
                        }
                    }
                    // The box is drawn on every call, drawOnly ones included, and only
                    // advanceCursor moves the text on. This case never sets finished itself, so
                    // ending the step is left to the text layout.
                    GameCanvas.instance.textLayout.drawDialogBox(this,GameCanvas.instance.graphics);// 绘制对话框
                    if (!drawOnly)
                        GameCanvas.instance.textLayout.advanceCursor(this);// 推进光标位置
                    break;

                case 1: {// 分支选项
                    if (firstRun) {
                        firstRun = false;
                        // Options follow a fixed layout. args[2] is the jump flag read at the end
                        // of update and args[3] the prompt text index; from args[4] come pairs of
                        // option text index and jump target. For example, a length of 10 gives (10
                        // - 4) / 2 = 3 options, with texts at args[4], args[6], args[8] and
                        // targets at args[5], args[7], args[9].
                        lineCount = (byte) ((args.length - 4) / 2);
                        lines = new String[lineCount];
                        // The scroll start is the left edge of the 11-character panel plus one
                        // character. With screenWidth 240 and charWidth 12 the panel is 132 wide,
                        // its left edge is (240 - 132) >> 1 = 54, and scrollBase is 66.
                        scrollBase = (short) (((GameCanvas.screenWidth - (GameCanvas.charWidth * 11)) >> 1) + GameCanvas.charWidth);
                        scrollX = scrollBase;
                        selected = 0;
                        scrollingLeft = true;
                        short idx = 0;
                        for (int i = 4; i < args.length; i += 2) {
                            lines[idx] = GameCanvas.instance.currentScript().getText(args[i]);
                            idx++;
                        }
                        text = GameCanvas.instance.currentScript().getText(args[3]);// 分支选择提示
                    }

                    Graphics g = GameCanvas.instance.graphics;
                    int w = GameCanvas.charWidth * 11;
                    // The panel is tall enough for the prompt, the options and four extra line
                    // heights of padding; it is centred on screen, then shifted down 5 pixels.
                    int h = GameCanvas.lineHeight * (lineCount + 4);
                    int x = ((GameCanvas.screenWidth - w)) >> 1;
                    int y = (GameCanvas.screenHeight - h) >> 1;
                    y = y + 5;
                    GameMenu.drawPanelFrame(g, x, y, w, h);// 绘制弹窗对话框背景
                    y = y + GameCanvas.lineHeight;
                    g.setColor(0xffdb8c);
                    // The clip is progress characters wide, starting at the left edge of the
                    // centred prompt and taking charWidth as each glyph's width. As progress
                    // grows, the prompt appears one character per frame.
                    g.setClip((((GameCanvas.screenWidth) >> 1) - (text.length() * GameCanvas.charWidth / 2)), y + 5, GameCanvas.charWidth * progress, GameCanvas.lineHeight);
                    g.drawString(text, ((GameCanvas.screenWidth) >> 1), y + 5, Graphics.TOP | Graphics.HCENTER);
                    int sy = y + (GameCanvas.lineHeight << 1);
                    int sx = x + GameCanvas.charWidth;
                    // Options are clipped to a window 10 characters wide less 5 pixels, which is
                    // why longer options must scroll to be read in full.
                    g.setClip(sx, sy, GameCanvas.charWidth * 10 - 5, GameCanvas.lineHeight * lineCount);
                    // Options appear only after the whole prompt has been revealed.
                    if (progress == text.length()) {
                        for (int i = 0; i < lineCount; i++) {
                            g.setColor(0xffdb8c);
                            if (selected == i) {
                                // The selected option is drawn at scrollX plus 5 in the brighter
                                // colour, while the others stay fixed at sx in the dimmer one.
                                g.drawString(lines[i], 5 + scrollX, sy + GameCanvas.lineHeight * i, 0);
                            } else {
                                g.setColor(0xb99867);
                                g.drawString(lines[i], sx, sy + GameCanvas.lineHeight * i, 0);
                            }


                        }
                    }
                    // The full-screen clip is restored so that drawing after this step is not cut
                    // to the option window.
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    if (!drawOnly) {
                        if (progress < text.length())// 逐字显示提示文本
                        {
                            progress = (short) (progress + 1);
                            // Confirm during the reveal jumps straight to the full prompt; the
                            // options only read input from the next frame on.
                            if (GameCanvas.isConfirmPressed())
                                progress = (short) text.length();
                        } else {
                            // Only options longer than 10 characters scroll, one pixel on every
                            // even tick, so a short option never moves.
                            if (lines[selected].length() > 10 && GameCanvas.tick % 2 == 0) {
                                if (scrollingLeft) {
                                    scrollX--;//选择项向左滚动
                                    // Leftward scrolling stops once the string's right end comes
                                    // inside the 10-character window. It then runs right until it
                                    // is back at scrollBase, bouncing between the two.
                                    if (scrollX + GameCanvas.font.stringWidth(lines[selected]) < scrollBase + GameCanvas.charWidth * 10) {
                                        scrollingLeft = false;
                                    }
                                } else {
                                    scrollX++;		//选择项向右滚动
                                    if (scrollX >= scrollBase) {
                                        scrollingLeft = true;
                                    }
                                }
                            }
                            // Keys 11 or 2 move the selection up and keys 13 or 8 move it down,
                            // each wrapping round: moving up from 0 with 3 options gives 2. Any
                            // move restarts the new option's scroll from its base.
                            if (GameCanvas.consumeKey(11) || GameCanvas.consumeKey(2)) {//上键
                                selected--;
                                if (selected < 0) {
                                    selected = (byte) (lineCount - 1);
                                }
                                scrollX = scrollBase;
                                scrollingLeft = true;
                            } else if (GameCanvas.consumeKey(13) || GameCanvas.consumeKey(8)) {//下键
                                selected++;
                                if (selected >= lineCount) {
                                    selected = 0;
                                }
                                scrollX = scrollBase;
                                scrollingLeft = true;
                            } else if (GameCanvas.consumeKey(10) || GameCanvas.consumeKey(4) || GameCanvas.consumeKey(12) || GameCanvas.consumeKey(6)) {
                            } else if (GameCanvas.isConfirmPressed()) {// 确认键
                                // Keys 10, 4, 12 and 6 are checked just before this with no
                                // action, so a frame in which one of them is seen does not reach
                                // the confirm test. On confirm, progress is cleared because
                                // setCommand does not reset it. Finishing lets the end of update
                                // jump by the chosen option when the wait value is -2.
                                progress = 0;
                                finished = true;
                            }
                        }
                    }


                    break;
                }
                case 2:
                    // This case has its own handler, so a failure here is printed and the finish
                    // handling at the end of update still runs.
                    try {
                        if (firstRun) {
                            firstRun = false;
                            actor = GameCanvas.findSprite(args[2], args[3]);
                            if (actor != null) {
                                // args[4] is a starting action: -1 leaves the action alone, and
                                // -99 hides the sprite instead.
                                if ((args[4]) != -1 && (args[4]) != -99) {
                                    actor.setAction((byte) (args[4]));
                                    actor.updateFrame();
                                }
                                if ((args[4]) == -99) {
                                    actor.visible = false;
                                }
                            }
                            counter = args[5];
                        }
                        // On the first call without drawOnly the action becomes args[6] and the
                        // step finishes in that same call. The action from args[4] is therefore
                        // replaced at once unless earlier calls were drawOnly.
                        if (!drawOnly) {
                            if (actor != null) {
                                actor.setAction((byte) args[6]);
                                actor.updateFrame();
                            }
                            finished = true;
                        }
                    } catch (RuntimeException ex) {
                        
                        ex.printStackTrace();
                    }
                    break;
                case 3://动画覆盖动画
                {
                    if (firstRun) {
                        firstRun = false;
                        actor = GameCanvas.findSprite(args[2], args[3]);
                        if (actor != null) {
                            // args[4] chooses the effect. -99 plays animation 1 of aniXiaoshi on a
                            // new overlay and hides the sprite; 99 plays its animation 0 over the
                            // still visible sprite; any other value is applied as the sprite's
                            // action. The overlay is built only when args[5] is not -1.
                            if (args[4] == -99 && args[5] != -1) {
                                actor.overlay = new Sprite();
                                actor.overlay.animation = GameCanvas.aniXiaoshi;
                                actor.overlay.setAnimation((short) 1);
                                actor.visible = false;
                            } else if (args[4] == 99) {
                                if (args[5] != -1) {
                                    actor.overlay = new Sprite();
                                    actor.overlay.animation = GameCanvas.aniXiaoshi;
                                    actor.overlay.setAnimation((short) 0);
                                }
                            } else {
                                actor.setAction((byte) args[4]);
                                actor.updateFrame();
                            }
                        }
                    }
                    Graphics g = GameCanvas.instance.graphics;
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // args[5] is folded in place: odd values 1, 3 and 5 become 1, even values 0, 2
                    // and 4 become 0, so args[5] = 4 becomes 0. -1 and any other value are left as
                    // they are.
                    if (args[5] == 1 || args[5] == 3 || args[5] == 5) {
                        args[5] = 1;
                    }
                    if (args[5] == 0 || args[5] == 2 || args[5] == 4) {
                        args[5] = 0;
                    }
                    switch (args[5]) {
                        case 0:
                        case 1:
                            // The overlay is drawn at the sprite's map position minus the camera,
                            // which gives screen coordinates.
                            if (actor.overlay != null) {
                                actor.overlay.drawFrame(g, (actor.pixelX - TileMap.cameraX), (actor.pixelY - TileMap.cameraY), false, false, false);
                            }
                            break;
                    }
                    switch (args[5]) {
                        case 0:
                        case 1:
                            // With an overlay playing, the step ends when the overlay reports
                            // finished: -99 leaves the sprite hidden and 99 makes it visible
                            // again. For other args[4] values the step does not finish here.
                            if (actor.overlay.finished) {
                                if ((args[4]) == -99) {
                                    finished = true;
                                }
                                if ((args[4]) == 99) {
                                    actor.visible = true;
                                    finished = true;
                                }
                            }
                            break;
                        // With args[5] = -1 no overlay plays: visibility is set at once and the
                        // step finishes in its first call. Values of args[5] outside -1 to 5 match
                        // neither branch, so the step never finishes.
                        case -1:
                            if ((args[4]) == -99) {
                                actor.visible = false;
                                finished = true;
                            }
                            if ((args[4]) == 99) {
                                actor.visible = true;
                                finished = true;
                            }
                            finished = true;
                            break;
                    }
                    break;
                }
                case 4://动画移动
                    if (firstRun) {
                        firstRun = false;
                        int tx = 0;
                        int ty = 0;
                        // When args[4] is 0 the destination is the centre of a tile, with args[5]
                        // as the row and args[6] as the column; column 3 with 16-pixel tiles gives
                        // x = 3 * 16 + 8 = 56. args[6] = -1 uses the hero's current tile instead.
                        // args[4] = 1 takes args[5] and args[6] as pixel coordinates, and any
                        // other value leaves the target at 0, 0.
                        switch (args[4]) {
                            case 0://目标为地图格子
                                if (args[6] != -1) {
                                    tx = ((args[6]) * TileMap.tileWidth + TileMap.tileWidth / 2);//目标x格子
                                    ty = ((args[5]) * TileMap.tileHeight + TileMap.tileHeight / 2);//目标y格子
                                } else {
                                    tx = (GameCanvas.hero.tileCol * TileMap.tileWidth + TileMap.tileWidth / 2);
                                    ty = (GameCanvas.hero.tileRow * TileMap.tileHeight + TileMap.tileHeight / 2);
                                }
                                break;
                            case 1://目标为坐标位置
                                tx = ((args[5]));//目标x坐标
                                ty = ((args[6]));//目标y坐标
                                break;
                        }
                        actor = GameCanvas.findSprite(args[2], args[3]);//移动的精灵
                        if (actor != null) {
                            // The path is built once, at setup, toward the target; walking then
                            // starts at path index 1 with action 1.
                            points = actor.buildPathCells(tx, ty);
                            actor.pathIndex = 1;
                            actor.setAction((byte) 1);//将精灵状态设为移动状态
                            actor.updateFrame();
                        }
                    }
                    if (!drawOnly) {
                        // The target is worked out again on every frame. With args[6] = -1 it
                        // therefore follows the hero's current tile, while the path built at setup
                        // stays the same.
                        int tx = 0;
                        int ty = 0;
                        switch (args[4]) {
                            case 0://目标为地图格子
                                if (args[6] != -1) {
                                    tx = ((args[6]) * TileMap.tileWidth + TileMap.tileWidth / 2);//目标x格子
                                    ty = ((args[5]) * TileMap.tileHeight + TileMap.tileHeight / 2);//目标y格子
                                } else {
                                    tx = (GameCanvas.hero.tileCol * TileMap.tileWidth + TileMap.tileWidth / 2);
                                    ty = (GameCanvas.hero.tileRow * TileMap.tileHeight + TileMap.tileHeight / 2);
                                }
                                break;
                            case 1://目标为坐标位置
                                tx = ((args[5]));//目标x坐标
                                ty = ((args[6]));//目标y坐标
                                break;
                        }
                        // followPath moves the sprite along points toward the target and returns
                        // true on arrival.
                        boolean isOver = actor.followPath(points, tx, ty);
                        // With args[7] = 1 the camera follows the sprite: its position is copied
                        // into heroX and heroY and the camera is recomputed.
                        if (args[7] == 1)//是否跟随镜头
                        {
                            GameCanvas.instance.heroX = actor.pixelX;
                            GameCanvas.instance.heroY = actor.pixelY;
                            GameCanvas.instance.updateCamera();
                        }
                        if (isOver) {
                            // On arrival the sprite is returned to action 0.
                            actor.setAction((byte) 0);
                            actor.updateFrame();
                            finished = true;
                        }
                    }
                    break;
                case 5://转身
                    if (firstRun) {
                        firstRun = false;
                        actor = GameCanvas.findSprite(args[2], args[3]);
                        // With args[4] = -1 the sprite takes direction args[5] directly. Otherwise
                        // args[4] and args[5] name a second sprite, and the first sprite turns to
                        // the opposite of that sprite's direction, swapping 0 with 2 and 1 with 3.
                        // A second sprite facing 1 leaves the first facing 3.
                        if (args[4] == -1) {
                            actor.setDirection((byte) (args[5]));
                        } else {
                            Walker t = GameCanvas.findSprite(args[4], args[5]);
                            switch (t.getDirection()) {
                                case 0:
                                    actor.setDirection((byte) 2);
                                    break;
                                case 1:
                                    actor.setDirection((byte) 3);
                                    break;
                                case 2:
                                    actor.setDirection((byte) 0);
                                    break;
                                case 3:
                                    actor.setDirection((byte) 1);
                                    break;
                            }
                        }
                        actor.updateFrame();
                    }

                    // The step holds until the wait has run out. With args[0] = 4 it finishes on
                    // the fourth call, the same call in which the countdown moved the script on. A
                    // zero or negative wait finishes it in the first call.
                    if (waitTicks <= 0) {
                        finished = true;
                    }
                    break;
                case 6: {// 镜头移动到目标位置
                    if (firstRun) {
                        firstRun = false;
                        // points[0] holds the camera's destination in pixels.
                        points = new int[1][2];
                        switch (args[4]) {
                            case 0://目标为地图格子
                                // For a tile target, args[2] is the row and args[3] the column.
                                // args[2] = -1 falls through to the hero's position.
                                if (args[2] != -1) {
                                    points[0][0] = TileMap.tileWidth * args[3] + (TileMap.tileWidth >> 1);
                                    points[0][1] = TileMap.tileHeight * args[2] + (TileMap.tileHeight >> 1);
                                    break;
                                }
                                // 无格子参数时以主角为目标
                            case 3://目标为主角
                                points[0][0] = GameCanvas.hero.pixelX;
                                points[0][1] = GameCanvas.hero.pixelY;
                                break;
                            case 1://目标为坐标位置
                                points[0][0] = args[2];
                                points[0][1] = args[3];
                                break;
                            case 2://目标为指定精灵
                                // If the sprite is not found, the destination stays at 0, 0.
                                actor = GameCanvas.findSprite(args[2], args[3]);
                                if (actor != null) {
                                    points[0][0] = actor.pixelX;
                                    points[0][1] = actor.pixelY;
                                }
                                break;
                        }
                        // 镜头中心位于地图四角区域时，先对齐到该角的边界位置
                        int halfW = GameCanvas.screenWidth >> 1;
                        int halfH = GameCanvas.screenHeight >> 1;
                        // Before moving, heroX and heroY are checked against a half-screen-sized
                        // area at each map corner, through Blitter.inRect, and snapped to that
                        // corner's inner point. With a 240 by 320 screen, halfW is 120 and halfH
                        // 160, so a point at 30, 40 in the top-left area becomes 120, 160. The
                        // checks run top-left, top-right, bottom-right, then bottom-left, and the
                        // first match wins.
                        if (Blitter.inRect(GameCanvas.instance.heroX, GameCanvas.instance.heroY, 0, 0, halfW, halfH)) {
                            GameCanvas.instance.heroX = halfW;
                            GameCanvas.instance.heroY = halfH;
                        } else {
                            // right is the map width in pixels, taken from layer 0, less half a
                            // screen.
                            int right = TileMap.getInstance().getLayer(0).cols * TileMap.tileWidth - halfW;
                            if (Blitter.inRect(GameCanvas.instance.heroX, GameCanvas.instance.heroY, right, 0, halfW, halfH)) {
                                GameCanvas.instance.heroX = right;
                                GameCanvas.instance.heroY = halfH;
                            } else {
                                int cornerX = TileMap.getInstance().getLayer(0).cols * TileMap.tileWidth - halfW;
                                int cornerY = TileMap.getInstance().getLayer(0).rows * TileMap.tileHeight - halfH;
                                if (Blitter.inRect(GameCanvas.instance.heroX, GameCanvas.instance.heroY, cornerX, cornerY, halfW, halfH)) {
                                    GameCanvas.instance.heroX = cornerX;
                                    GameCanvas.instance.heroY = cornerY;
                                } else {
                                    int bottom = TileMap.getInstance().getLayer(0).rows * TileMap.tileHeight - halfH;
                                    if (Blitter.inRect(GameCanvas.instance.heroX, GameCanvas.instance.heroY, 0, bottom, halfW, halfH)) {
                                        GameCanvas.instance.heroX = halfW;
                                        GameCanvas.instance.heroY = bottom;
                                    }
                                }
                            }
                        }
                    }
                    // moveToward is passed the destination and args[5] and returns true on
                    // arrival. Nothing is moved on drawOnly calls.
                    if (!drawOnly && GameCanvas.instance.moveToward(points[0][0], points[0][1], args[5])) {
                        finished = true;
                    }
                    break;
                }
                case 7:// 镜头随机抖动
                    if (firstRun) {
                        firstRun = false;
                        // The camera position at the start is saved so it can be restored exactly
                        // when the shake ends.
                        points = new int[1][2];
                        points[0][0] = TileMap.cameraX;
                        points[0][1] = TileMap.cameraY;
                        // args[4] is the shake length, counted in calls without drawOnly.
                        counter = args[4];
                    }
                    if (!drawOnly) {
                        if (counter > 0) {
                            counter--;
                            // Each frame offsets the saved position by a random remainder of
                            // args[2] horizontally and of args[3] vertically. A zero for either
                            // throws ArithmeticException, which the outer handler catches.
                            TileMap.cameraX = (points[0][0] + Blitter.nextRandom() % args[2]);
                            TileMap.cameraY = (points[0][1] + Blitter.nextRandom() % args[3]);
                        }
                        // When the count reaches 0 the camera goes back to the saved spot, so
                        // args[4] = 0 ends the step on its first normal frame with no shake.
                        if (counter == 0) {
                            TileMap.cameraX = (points[0][0]);
                            TileMap.cameraY = (points[0][1]);
                            finished = true;
                        }
                    }
                    break;
                case 8: {// 画面偏移量渐变
                    if (firstRun) {
                        firstRun = false;
                        // The start value depends on the direction and on args[3]. With args[3]
                        // not 0 the offset starts at the far end: 10 when falling (args[2] = 0)
                        // and 0 when rising. args[3] = 0 sets the final value at once: 0 when
                        // falling, 10 when rising.
                        if (args[2] == 0) {
                            if (args[3] != 0) {
                                GameCanvas.instance.scrollOffset = 10;
                            } else {
                                GameCanvas.instance.scrollOffset = 0;
                            }
                        } else {
                            if (args[3] == 0) {
                                GameCanvas.instance.scrollOffset = 10;
                            } else {
                                GameCanvas.instance.scrollOffset = 0;
                            }
                        }
                    }
                    if (!drawOnly) {
                        // args[3] = 0 means no animation, so the step ends on the first normal
                        // frame.
                        if (args[3] == 0)//直接结束
                        {
                            finished = true;
                        }
                        else if (args[2] == 0) {
                            // Steps of 4 with clamping take three frames each way: 10, 6, 2, then
                            // -2 clamped to 0; or 0, 4, 8, then 12 clamped to 10.
                            GameCanvas.instance.scrollOffset = (byte) (GameCanvas.instance.scrollOffset - 4);// 偏移减小
                            if (GameCanvas.instance.scrollOffset <= 0) {
                                GameCanvas.instance.scrollOffset = 0;
                                finished = true;
                            }
                        } else {
                            GameCanvas.instance.scrollOffset = (byte) (GameCanvas.instance.scrollOffset + 4);// 偏移增大
                            if (GameCanvas.instance.scrollOffset >= 10) {
                                GameCanvas.instance.scrollOffset = 10;
                                finished = true;
                            }
                        }
                    }
                    break;
                }
                case 9: {// 转场效果
                    if (firstRun) {
                        firstRun = false;
                        // args[3] = -1 picks a random pattern from Blitter.randomBetween(0, 5);
                        // otherwise args[3] is the pattern.
                        if (args[3] == -1) {
                            subType = (byte) Blitter.randomBetween(0, 5);
                        } else {
                            subType = (byte) args[3];
                        }
                        GameCanvas.instance.fadeOut = false;
                        // args[2] = 0 runs counter upward from 0, shrinking the black shapes drawn
                        // below, since each is 16 - counter in size. Any other value starts
                        // counter at its top and runs it down, growing them. Pattern 6 is only
                        // kept in the second mode; in the first it becomes pattern 2.
                        if (args[2] == 0) {
                            counter = 0;
                            if (subType == 6) {
                                subType = 2;
                            }
                        } else {
                            switch (subType) {
                                case 0:
                                    counter = 16;

                                    break;
                                case 1:
                                    counter = 16;
                                    break;
                                case 2:
                                    // Patterns 2 and 4 need extra range because each stripe's size
                                    // also adds the stripe count less its index, which staggers
                                    // the stripes across the screen.
                                    counter = (short) (16 + GameCanvas.screenWidth / 16);
                                    break;
                                case 3:
                                    counter = 16;

                                    break;
                                case 4:
                                    counter = (short) (16 + GameCanvas.screenHeight / 16);
                                    break;
                                case 5:
                                    counter = 16;

                                    break;
                                case 6:
                                    counter = 0;

                                    // Pattern 6 allocates a 40 by 40 pixel buffer on the canvas
                                    // and starts counter at 0, so the countdown below ends it in
                                    // the first normal frame.
                                    GameCanvas.instance.transitionPixels = new int[40 * 40];
                                    break;
                            }
                        }
                    }
                    Graphics g = GameCanvas.instance.graphics;
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.setColor(0x000000);

                    switch (subType) {
                        case 0: {
                            for (int y = 0; y < GameCanvas.screenHeight / 16 + 1; y++) {//竖向
                                for (int x = 0; x < GameCanvas.screenWidth / 16 + 1; x++) {//横向
                                    // Pattern 0 fills each 16-pixel cell with a square 16 -
                                    // counter wide, centred by counter / 2. Counter 6 gives a
                                    // 10-pixel square offset by 3 pixels; counter 0 fills the cell
                                    // and counter 16 leaves it empty.
                                    g.fillRect((x << 4) + counter / 2, (y << 4) + counter / 2, 16 - counter, 16 - counter);
                                }
                            }


                            break;
                        }
                        case 1: {
                            for (int y = 0; y < GameCanvas.screenHeight / 16 + 1; y++) {//竖向
                                for (int x = 0; x < GameCanvas.screenWidth / 16 + 1; x++) {//横向
                                    // Pattern 1 uses the same square size but keeps each square at
                                    // its cell's top-left corner.
                                    g.fillRect((x << 4), (y << 4), 16 - counter, 16 - counter);
                                }
                            }
                            break;
                        }


                        case 2: {//横着变小
                            for (int x = 0; x < GameCanvas.screenWidth / 16; x++) {//横向


                                // Pattern 2 draws full-height stripes whose width is 16 - counter
                                // + stripes - x. With screenWidth 240 there are 15 stripes and
                                // counter tops out at 31. At counter 20, stripe 0 is 11 pixels
                                // wide and stripe 10 is 1 pixel; later stripes get zero or
                                // negative widths and draw nothing.
                                g.fillRect((x << 4), 0, 16 - counter + GameCanvas.screenWidth / 16 - x,
                                        GameCanvas.screenHeight);
                            }

                            break;

                        }
                        case 3: {//横着变大
                            for (int x = 0; x < GameCanvas.screenWidth / 16; x++) {//横向
                                // Pattern 3 draws full-height stripes 16 - counter wide, each
                                // centred in its 16-pixel column.
                                g.fillRect((x << 4) + counter / 2, 0, 16 - counter,
                                        GameCanvas.screenHeight);
                            }

                            break;

                        }


                        case 4: {//竖着变小
                            for (int y = 0; y < GameCanvas.screenHeight / 16; y++) {//竖向
                                // Pattern 4 is pattern 2 turned sideways: full-width rows
                                // staggered by row index, with counter reaching 16 + screenHeight
                                // / 16.
                                g.fillRect(0, (y << 4), GameCanvas.screenWidth, 16 - counter + GameCanvas.screenHeight / 16 - y);
                            }
                            break;

                        }
                        case 5: {//竖着变大
                            for (int y = 0; y < GameCanvas.screenHeight / 16; y++) {//竖向
                                // Pattern 5 is pattern 3 turned sideways, with each row centred in
                                // its 16-pixel band.
                                g.fillRect(0, (y << 4) + counter / 2, GameCanvas.screenWidth, 16 - counter);
                            }
                            break;
                        }
                        case 6: {
                            for (int y = 0; y < 8; y++) {
                                for (int x = 0; x < 6; x++) {
                                    // The 40 by 40 buffer is drawn with alpha into a 6 by 8 grid
                                    // of 40-pixel tiles, covering 240 by 320 pixels from the
                                    // top-left corner.
                                    g.drawRGB(GameCanvas.instance.transitionPixels, 0, 40, x * 40, y * 40, 40, 40, true);
                                }
                            }
                            break;
                        }
                    }
                    if (!drawOnly) {

                        // args[2] = 0 counts up to the pattern's top value, then ends with fadeOut
                        // false. Any other value counts down and ends with fadeOut true once
                        // counter drops below 0. Pattern 0 takes 17 normal frames either way.
                        switch (args[2]) {
                            case 0: {
                                // Pattern 6 is not needed here, because it was turned into 2 when
                                // args[2] is 0.
                                switch (subType) {
                                    case 0:
                                    case 1:
                                    case 3:
                                    case 5:
                                        counter++;
                                        if (counter > 16) {
                                            counter = 16;
                                            finished = true;
                                            GameCanvas.instance.fadeOut = false;

                                        }
                                        break;
                                    case 2:
                                        counter++;
                                        if (counter > 16 + GameCanvas.screenWidth / 16) {
                                            counter = (short) (16 + GameCanvas.screenWidth / 16);
                                            finished = true;
                                            GameCanvas.instance.fadeOut = false;
                                        }
                                        break;
                                    case 4:
                                        counter++;
                                        if (counter > 16 + GameCanvas.screenHeight / 16) {
                                            counter = (short) (16 + GameCanvas.screenHeight / 16);
                                            finished = true;
                                            GameCanvas.instance.fadeOut = false;
                                        }
                                        break;
                                }

                                break;
                            }
                            default: {
                                counter--;
                                if (counter < 0) {
                                    counter = 0;
                                    finished = true;
                                    GameCanvas.instance.fadeOut = true;
                                }
                                break;
                            }
                        }
                    }
                    break;
                }
                case 10://移动到指定坐标地点
                    if (firstRun) {
                        firstRun = false;
                        // The sprite is placed at tile args[4], args[5] facing args[6], and
                        // args[7] = 1 also moves the camera to it. The step finishes in its first
                        // call even if no sprite matches.
                        actor = GameCanvas.findSprite(args[2], args[3]);//移动的精灵
                        if (actor != null) {
                            actor.setTilePosition((args[4]), (args[5]));
                            actor.setDirection((byte) (args[6]));
                            actor.updateFrame();
                            if (args[7] == 1) {
                                GameCanvas.instance.heroX = actor.pixelX;
                                GameCanvas.instance.heroY = actor.pixelY;
                                GameCanvas.instance.updateCamera();
                            }
                        }
                        finished = true;
                    }
                    break;
                case 11:
                    if (firstRun) {
                        firstRun = false;
                        // Element 10 of trigger row args[2] is set to 30, and the step finishes at
                        // once.
                        GameCanvas.instance.triggers[args[2]][10] = 30;
                        finished = true;
                    }
                    break;
                case 12: {
                    if (firstRun) {
                        firstRun = false;
                        boolean isTurn = false;
                        // The NPC list is searched from the last entry back for stage args[2] and
                        // phase args[3]. The first hit from the end is used, and its index is kept
                        // in selected for the frames that follow.
                        int i = GameCanvas.instance.npcs.length - 1;
                        while (i >= 0) {
                            if (GameCanvas.instance.npcs[i].stage == args[2] && GameCanvas.instance.npcs[i].phase == args[3]) {
                                selected = (byte) i;
                                Walker npc = GameCanvas.instance.npcs[i];
                                short mode = args[4];
                                npc.lastDir = 0;
                                boolean isfinish = true;
                                // The stage decides the effect. Stage 1 starts animation 1 and
                                // action 1 when the PlayerView value for the NPC is still 0; stage
                                // 5 sets action 1 and records 1 there; stage 9 sets action 3 when
                                // the value is 0. For stages 1 and 9, args[4] = 1 ends the step
                                // now and any other value waits; stage 5 and any other stage
                                // finish at once.
                                switch (npc.stage) {
                                    case 1: {
                                        if (PlayerView.lookupValue(npc.stage, npc.phase) == 0L) {
                                            npc.setAnimation((short) 1);
                                            npc.action = 1;
                                        }
                                        if (mode == 1) {
                                            isfinish = true;
                                        } else {
                                            isfinish = false;
                                        }
                                        break;
                                    }

                                    case 5: {
                                        npc.action = 1;
                                        PlayerView.setValue(npc.stage, npc.phase, 1);
                                        isfinish = true;
                                        break;
                                    }
                                    case 9: {
                                        if (PlayerView.lookupValue(npc.stage, npc.phase) == 0L) {
                                            npc.action = 3;
                                        }
                                        if (mode == 1) {
                                            isfinish = true;
                                        } else {
                                            isfinish = false;
                                        }
                                        break;
                                    }


                                }
                                finished = isfinish;

                                isTurn = true;
                                break;
                            }
                            i--;
                        }
                        // When no NPC matches, args[5] is written to PlayerView for args[2],
                        // args[3] directly, and the step ends.
                        if (!isTurn) {
                            PlayerView.setValue(args[2], args[3], args[5]);
                            finished = true;
                        }

                    }
                    if (!drawOnly) {
                        if (!finished) {

                            // While waiting, the chosen NPC is ticked once per normal frame, and
                            // the step ends on the frame its action changes, for example when a
                            // stage 1 NPC moves on from action 1.
                            byte ac = GameCanvas.instance.npcs[selected].action;
                            GameCanvas.instance.npcs[selected].tick();
                            if (ac != GameCanvas.instance.npcs[selected].action) {
                                finished = true;
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if (firstRun) {
                        firstRun = false;
                        int i = GameCanvas.instance.npcs.length - 1;
                        while (i >= 0) {
                            // Only the last matching NPC gets nextDir 30; the step finishes
                            // whether or not one was found.
                            if (GameCanvas.instance.npcs[i].stage == args[2] && GameCanvas.instance.npcs[i].phase == args[3]) {
                                GameCanvas.instance.npcs[i].nextDir = 30;
                                break;
                            }
                            i--;
                        }
                        finished = true;
                    }
                    break;
                }
                case 14: {//切换地图场景
                    // Setup waits for a call without drawOnly, so a drawOnly frame cannot change
                    // the map. The hero is placed for map args[2] at the centre of tile column
                    // args[4], row args[3], facing args[5]. The canvas then switches to state 9
                    // with loadMode 0.
                    if (firstRun && !drawOnly) {
                        firstRun = false;
                        GameCanvas.mapId = args[2];
                        GameCanvas.hero.pixelX = (args[4] * TileMap.tileWidth + TileMap.tileWidth / 2);
                        GameCanvas.hero.pixelY = (args[3] * TileMap.tileHeight + TileMap.tileHeight / 2);
                        GameCanvas.hero.syncTileFromPixel();
                        GameCanvas.hero.setAction((byte) 0);
                        GameCanvas.hero.setDirection((byte) args[5]);
                        GameCanvas.hero.updateFrame();
                        GameCanvas.instance.loadMode = 0;
                        GameCanvas.setState((byte) 9);
                        finished = true;
                    }
                    break;

                }
                case 15: {// 获得物品
                    if (firstRun) {
                        firstRun = false;
                        text = ("获得物品");
                        // Four rows are prepared: lines holds the names and points[0] the matching
                        // item id or money amount. Rows 1 to 3 start empty, and row 0 is filled
                        // below.
                        lines = new String[4];
                        points = new int[1][4];
                        for (int i = 1; i < 4; i++) {
                            lines[i] = ("");
                            points[0][i] = (0);
                        }
                        // With args[2] not 0, the reward comes from the NPC with stage args[3] and
                        // phase args[4]; its action and its PlayerView value both become 1.
                        // data[4] = 0 gives item data[5], and any other data[4] gives data[5] as
                        // money. Stage 5 NPCs also give items data[6] and data[7] when those are
                        // positive.
                        if (args[2] != 0) {
                            int i = GameCanvas.instance.npcs.length - 1;
                            while (i >= 0) {
                                if (GameCanvas.instance.npcs[i].stage == args[3] && GameCanvas.instance.npcs[i].phase == args[4]) {
                                    GameCanvas.instance.npcs[i].action = 1;
                                    PlayerView.setValue(args[3], args[4], 1);
                                    if (GameCanvas.instance.npcs[i].data[4] == 0) {
                                        points[0][0] = (GameCanvas.instance.npcs[i].data[5]);
                                        lines[0] = (GameData.getItemStrings(GameCanvas.instance.npcs[i].data[5])[0]);
                                        GameData.getInstance().addItem((short) points[0][0], (short) 1);
                                    } else {
                                        points[0][0] = (GameCanvas.instance.npcs[i].data[5]);
                                        lines[0] = ("金钱");
                                        GameData.money += points[0][0];
                                    }
                                    if (GameCanvas.instance.npcs[i].stage == 5) {
                                        for (int j = 1; j < 3; j++) {
                                            if (GameCanvas.instance.npcs[i].data[j + 5] > 0) {
                                                points[0][j] = (GameCanvas.instance.npcs[i].data[j + 5]);
                                                lines[j] = (GameData.getItemStrings(GameCanvas.instance.npcs[i].data[j + 5])[0]);
                                                GameData.getInstance().addItem((short) points[0][j], (short) 1);
                                            }
                                        }
                                    }
                                    break;
                                }
                                i--;
                            }
                        } else {
                            // With args[2] = 0, the script itself gives the reward. args[3] = 0
                            // means item args[4]; otherwise args[4] is a money amount. Positive
                            // args[5] to args[7] add up to three more items, one of each.
                            if (args[3] == 0) {
                                points[0][0] = (args[4]);
                                lines[0] = (GameData.getItemStrings(args[4])[0]);
                                GameData.getInstance().addItem((short) points[0][0], (short) 1);
                                // Item 3020 is put into equipment slot 0 through setEquippedId and
                                // taken back out of the bag, so it ends equipped rather than
                                // carried.
                                if (points[0][0] == 3020) {
                                    GameMenu.setEquippedId(0, 0, 3020);
                                    GameData.getInstance().removeItem((short) 3020, (short) 1);
                                }
                            } else {
                                points[0][0] = (args[4]);
                                lines[0] = ("金钱");
                                GameData.money += points[0][0];
                            }
                            for (int i = 1; i < 4; i++) {
                                if (args[i + 4] > 0) {
                                    points[0][i] = (args[i + 4]);
                                    lines[i] = (GameData.getItemStrings(args[i + 4])[0]);
                                    GameData.getInstance().addItem((short) points[0][i], (short) 1);
                                }
                            }
                        }
                    }
                    // The list is drawn on every call, drawOnly ones included.
                    DialogScreen.drawItemList(this,GameCanvas.instance.graphics);
                    // Input is taken only once the popup is fully open, and progress counts up to
                    // 24 as a minimum time on screen. A confirm at progress 10 is ignored, and the
                    // return below skips the end-of-step handling while nothing is finished.
                    if (popupScale <= 1 && !drawOnly) {
                        if (progress < 24) {
                            progress++;
                        }
                        if (!GameCanvas.isConfirmPressed())return;
                        if (progress == 24) {
                            finished = true;
                            progress = 0;
                            // popupScale is static, so it is put back to 4 for the next popup.
                            popupScale = 4;
                        }
                    }
                    break;
                }
                case 16://休息
                    if (firstRun) {
                        firstRun = false;
                        // args[3] is the price. If money covers it, it is paid and a resting
                        // screen shows for 24 frames; otherwise the script jumps to index args[2]
                        // and the step ends at once.
                        if (GameData.money - args[3] >= 0) {//金钱足够支付
                            GameData.money -= args[3];
                            progress = 24;
                        } else {
                            progress = 0;
                            GameCanvas.instance.currentScript().setIndex(args[2]);
                            finished = true;
                        }
                    }
                    // The black resting screen is drawn on drawOnly calls too, but only normal
                    // calls count it down.
                    if (progress > 0) {
                        Graphics g = GameCanvas.instance.graphics;
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        g.setColor(0x000000);
                        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        g.setColor(0xffdb8c);
                        g.drawString("休息中.....", (GameCanvas.screenWidth) >> 1, ((GameCanvas.screenHeight) >> 1), Graphics.TOP | Graphics.HCENTER);		//休息提示
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    }
                    if (!drawOnly) {
                        if (progress > 0) {
                            progress--;
                            if (progress == 0) {
                                // After the 24th frame the script moves to its next marker and the
                                // step ends.
                                GameCanvas.instance.currentScript().advanceToMarker();// 清除脚本
                                finished = true;
                            }
                        }
                    }
                    break;
                case 17://直接设置镜头跟随坐标
                    if (firstRun) {
                        firstRun = false;
                        // args[2] = 0 sets heroX to args[3] and heroY to args[4] as pixels.
                        // args[2] = 1 uses the centre of the tile at column args[4], row args[3].
                        // Any other value changes nothing and just finishes.
                        switch (args[2]) {
                            case 0: {
                                GameCanvas.instance.heroX = args[3];
                                GameCanvas.instance.heroY = args[4];
                                GameCanvas.instance.updateCamera();
                                break;
                            }
                            case 1: {
                                GameCanvas.instance.heroX = args[4] * TileMap.tileWidth + TileMap.tileWidth / 2;
                                GameCanvas.instance.heroY = args[3] * TileMap.tileHeight + TileMap.tileHeight / 2;
                                GameCanvas.instance.updateCamera();
                                break;
                            }
                        }
                        finished = true;
                    }
                    break;
                case 18://进入战斗
                    if (firstRun) {
                        firstRun = false;
                        // args[2] is the enemy count, args[3] the level given to every enemy, and
                        // args[4] onward the stage of each enemy in turn. Entries of the canvas
                        // monster array are reused when that array is present; otherwise new
                        // Creature objects are made.
                        GameCanvas.selectedMonster = -1;
                        GameCanvas.heroCount = (byte) args[2];
                        BattleView.enemies = new Creature[args[2]];
                        if (GameCanvas.instance.monsters != null) {
                            for (short j = 0; j < BattleView.enemies.length; j++) {
                                BattleView.enemies[j] = (GameCanvas.instance.monsters[j]);
                                BattleView.enemies[j].slotIndex = (j);
                                BattleView.enemies[j].stage = (args[j + 4]);
                                BattleView.enemies[j].level = (args[3]);
                            }
                        } else {
                            for (short j = 0; j < BattleView.enemies.length; j++) {
                                BattleView.enemies[j] = (new Creature());
                                BattleView.enemies[j].slotIndex = j;
                                BattleView.enemies[j].stage = (args[j + 4]);
                                BattleView.enemies[j].level = (args[3]);
                            }
                        }
                        GameCanvas.selectedMonster = -1;
                        // battleState 1 is set here, so the check below normally ends the step on
                        // the same call.
                        GameCanvas.battleState = (1);
                    }

                    if (GameCanvas.battleState == 1) {
                        finished = true;
                    }
                    break;
                case 19: //文本弹窗
                {
                    if (firstRun) {
                        firstRun = false;
                        // splitLines fills lines for text index args[2], and pending input is
                        // reset when the popup opens.
                        DialogScreen.splitLines(this,args[2]);
                        GameCanvas.resetInput();
                    }
                    Graphics g = GameCanvas.instance.graphics;
                    // The height covers each line plus one pixel, 10 pixels of margin and the
                    // key-hint image.
                    int height = (GameCanvas.lineHeight + 1) * lines.length + 10 + GameCanvas.keyHintImage.getHeight();//加上按键提示图片高度
                    int w = GameCanvas.charWidth * 10;
                    int h = height;
                    int y = GameCanvas.screenHeight / 2 - height / 2;
                    int x = GameCanvas.screenWidth / 2 - w / 2;
                    // While popupScale is above 1, the box grows from the screen centre. It is
                    // decremented before dividing, so the box uses 3, 2 and 1 over three frames.
                    // With screenWidth 240 and charWidth 12, w is 120 and x is 60, so at scale 3 x
                    // = 120 - 60 / 3 = 100 and w = 40.
                    if (popupScale > 1) {
                        popupScale--;
                        x = ((GameCanvas.screenWidth) >> 1) - (((GameCanvas.screenWidth) >> 1) - x) / popupScale;
                        y = ((GameCanvas.screenHeight) >> 1) - (((GameCanvas.screenHeight) >> 1) - y) / popupScale;
                        w /= popupScale;
                        h /= popupScale;
                    }
                    // The panel widens to (lines.length + 2) * charWidth when that is at least w.
                    // The key hint is drawn only in the other branch, once progress reaches 5,
                    // bobbing with tick % 3.
                    if ((lines.length + 2) * GameCanvas.charWidth >= w) {
                        GameMenu.drawPanelFrame(g, x, y, (lines.length + 2) * GameCanvas.charWidth, h);
                    } else {
                        GameMenu.drawPanelFrame(g, x, y, w, h);
                        if (progress == 5) {
                            g.drawImage(GameCanvas.keyHintImage, x + (w >> 1) - (GameCanvas.keyHintImage.getWidth() >> 1), y + h - GameCanvas.keyHintImage.getHeight() - 5 + GameCanvas.tick % 3, 0);//绘制按键提示动画
                        }
                    }
                    if (popupScale <= 1) {
                        g.setColor(0xffdb8c);
                        // Text waits until the box is fully open.
                        for (short i = 0; i < lines.length; i++) {
                            g.drawString(lines[i], ((GameCanvas.screenWidth) >> 1), y + 10 + GameCanvas.lineHeight * i, Graphics.HCENTER | Graphics.TOP);
                        }
                    }
                    if (popupScale <= 1 && !drawOnly) {
                        // progress counts 5 normal frames before a confirm can close the popup,
                        // and popupScale is then reset to 4 for the next one.
                        if (progress < 5) {
                            progress++;
                        }
                        if (!GameCanvas.isConfirmPressed()) return;
                        if (progress == 5) {
                            finished = true;
                            progress = 0;
                            popupScale = 4;
                        }
                    }
                    break;
                }
                case 20: {//队员变更
                    if (firstRun) {
                        firstRun = false;
                        // args[4] = 0 adds member args[2]. For id 1, the companion in slot 0 is
                        // built once at level args[5] on the hero's tile, then appended to heroes.
                        // heroCount grows by one for any id, though only id 1 is appended.
                        if (args[4] == 0) {
                            switch (args[2]) {//队员id
                                case 1: {
                                    if (GameCanvas.companions[0] == null) {
                                        GameCanvas.companions[0] = new Monster();
                                        GameCanvas.companions[0].heroLevel = args[5];
                                        GameCanvas.companions[0].setup(args[2], GameCanvas.hero.tileCol, GameCanvas.hero.tileRow, args[5], 0, false);
                                        GameCanvas.companions[0].applyEquipment();
                                    }
                                    GameCanvas.heroes = Blitter.appendToArray(GameCanvas.heroes, (short) GameCanvas.heroes.length, GameCanvas.companions[0]);
                                    break;
                                }
                                default:
                            }
                            GameCanvas.heroCount++;
                        }
                        // args[4] = 1 removes member args[2] through removePartyMember.
                        if (args[4] == 1) {
                            GameCanvas.removePartyMember(args[2]);
                        }
                        // The sprite list is rebuilt so the party change shows on the map.
                        GameCanvas.instance.buildSpriteList();
                        finished = true;
                    }
                    break;
                }
                case 21:
                    if (firstRun) {
                        firstRun = false;

                        // Types 21, 22, 25 and 28 only finish, on their first call.
                        finished = true;
                    }
                    break;
                case 22: {
                    if (firstRun) {
                        firstRun = false;
                    }
                    finished = true;
                    break;
                }
                case 23: {// 失去物品
                    if (firstRun) {
                        firstRun = false;
                        text = ("失去物品");
                        // Rows are set up as in case 15, but nothing is taken away until the loop
                        // below.
                        lines = new String[4];
                        points = new int[1][4];
                        for (int i = 1; i < 4; i++) {
                            lines[i] = ("");
                            points[0][i] = (0);
                        }
                        // Only args[2] = 0 fills the rows. args[3] = 0 names item args[4];
                        // otherwise args[4] is money. Positive args[5] to args[7] add items. Item
                        // 3020 in any row sets the hero's equipment slot 0 to 3020.
                        if (args[2] == 0) {
                            if (args[3] == 0) {
                                points[0][0] = (args[4]);
                                lines[0] = (GameData.getItemStrings(args[4])[0]);
                                if (3020 == args[4]) {
                                    GameCanvas.hero.equipmentIds[0] = 3020;
                                }
                            } else {
                                points[0][0] = (args[4]);
                                lines[0] = ("金钱");
                            }
                            for (int i = 1; i < 4; i++) {
                                if (args[i + 4] > 0) {
                                    if (3020 == args[i + 4]) {
                                        GameCanvas.hero.equipmentIds[0] = 3020;
                                    }
                                    points[0][i] = (args[i + 4]);
                                    lines[i] = (GameData.getItemStrings(args[i + 4])[0]);
                                }
                            }

                        }
                        // Each filled row is taken away: the money row subtracts its amount, and
                        // each item row removes one of that item. When row 0 holds id 6430, every
                        // item row removes 4 more, 5 in all.
                        for (int i = 0; i < 4; i++) {//扣除金钱或物品
                            if (!lines[i].equals("")) {
                                if (lines[i].equals("金钱")) {
                                    GameData.money -= points[0][i];
                                } else {
                                    GameData.getInstance().removeItem((short) points[0][i], (short) 1);

                                    if (points[0][0] == 6430) {
                                        GameData.getInstance().removeItem((short) points[0][i], (short) 4);
                                    }
                                }
                            }
                        }
                    }
                    DialogScreen.drawItemList(this,GameCanvas.instance.graphics);
                    // Closing follows case 15: 24 normal frames, then confirm, then popupScale
                    // back to 4.
                    if (popupScale <= 1 && !drawOnly) {
                        if (progress < 24) {
                            progress++;
                        }
                        if (!GameCanvas.isConfirmPressed())return;
                        if (progress == 24) {
                            progress = 0;
                            finished = true;
                            popupScale = 4;
                        }
                    }
                    break;
                }
                case 24:
                    if (firstRun) {
                        firstRun = false;
                        // learnSkill prepares this step's rows once. Drawing is left to
                        // drawItemList, and ending the step to updateCountdown, which is passed
                        // drawOnly.
                        DialogScreen.learnSkill(this);
                    }
                    DialogScreen.drawItemList(this,GameCanvas.instance.graphics);
                    DialogScreen.updateCountdown(this,drawOnly);
                    break;
                case 25:
                    if (firstRun) {
                        firstRun = false;
                        finished = true;
                    }
                    break;
                case 26:
                    if (firstRun) {
                        // Types 26, 31, 34 and 35 do nothing and never set finished. Only a
                        // positive wait moves the script past them, through the countdown at the
                        // top of update.
                        firstRun = false;


                    }
                    break;
                case 27: {
                    if (firstRun) {
                        firstRun = false;
                        // Works like case 24, except that updateCountdown is always passed false
                        // rather than drawOnly.
                        DialogScreen.openResultPanel(this);
                    }
                    DialogScreen.drawItemList(this,GameCanvas.instance.graphics);
                    DialogScreen.updateCountdown(this, false);
                    break;
                }
                case 28: {
                    if (firstRun) {
                        firstRun = false;
                        finished = true;
                    }
                    break;
                }
                case 29: {//打开菜单
                    if (firstRun) {
                        firstRun = false;
                        // Opens the game menu at state 20, tab 0, and finishes in the same call.
                        GameMenu.active = true;
                        GameMenu.setState((byte) 20);
                        GameMenu.menuTab = 0;
                        finished = true;
                    }
                    break;
                }
                case 30: {
                    if (firstRun) {
                        firstRun = false;
                        // Only the first call does anything, so ending the step is left to
                        // updateEventProgress.
                        DialogScreen.updateEventProgress(this);
                    }
                    break;
                }
                case 31:
                    if (firstRun) {
                        firstRun = false;

                    }
                    break;
                case 32: {
                    if (firstRun) {
                        firstRun = false;
                        // Types 32 and 33 both hand the step to finishState on their first call.
                        DialogScreen.finishState(this);
                    }
                    break;
                }
                case 33: {
                    if (firstRun) {
                        firstRun = false;
                        DialogScreen.finishState(this);
                    }
                    break;

                }
                case 34: {
                    if (firstRun) {
                        firstRun = false;
                    }
                    break;
                }
                case 35: {
                    if (firstRun) {
                        firstRun = false;

                    }
                    break;
                }
                case 36:
                    if (firstRun) {
                        firstRun = false;
                        // startAction runs once. waitActionEnd is called every frame with drawOnly
                        // and decides when the step ends.
                        DialogScreen.startAction(this);
                    }
                    DialogScreen.waitActionEnd(this,drawOnly);
                    break;
                case 37:
                    if (firstRun) {
                        firstRun = false;
                        // openDialog prepares the text once. The canvas text layout then draws it
                        // each frame, and handleAdvance, given drawOnly, moves it on.
                        DialogScreen.openDialog(this);
                    }
                    GameCanvas.instance.textLayout.drawDialogBox(this,GameCanvas.instance.graphics);
                    GameCanvas.instance.textLayout.handleAdvance(this,drawOnly);
                    break;
                case 38: {
                    if (firstRun) {
                        firstRun = false;
                        // startFlash sets up once; the flash is then drawn and stepped on every
                        // call, drawOnly or not.
                        DialogScreen.startFlash(this);
                    }
                    DialogScreen.drawFlash(GameCanvas.instance.graphics);
                    DialogScreen.updateFlash(this);
                    break;
                }
            }
            // A step that finished in this call now steers the script by its wait value. A
            // negative value is still args[0], because only positive waits count down. Zero,
            // including a wait that has counted down, and any value not listed do nothing here.
            if (finished) {
                // waitTicks为负值时，决定结束后对当前脚本的处理
                switch (waitTicks) {
                    case -1: {
                        GameCanvas.instance.currentScript().next();
                        break;
                    }
                    case -2://按选择结果跳转
                        // For -2, args[2] = 1 sends the script to its next marker. Otherwise the
                        // script jumps to the chosen option's target args[5 + 2 * selected], so
                        // selected 1 reads args[7]. The choice is recorded either way.
                        if (args[2] == 1) {
                            GameCanvas.instance.currentScript().advanceToMarker();//清除脚本
                        } else {
                            GameCanvas.instance.currentScript().setIndex(args[5 + (selected << 1)]);
                        }
                        GameCanvas.instance.currentScript().setChoice(selected);//记录选择结果

                        break;
                    case -3:
                        GameCanvas.instance.currentScript().advanceToMarker();//当前脚本结束
                        break;
                    case -5:
                        // For -5 the script jumps to index args[7].
                        GameCanvas.instance.currentScript().setIndex(args[7]);
                        break;
                    case -6:
                        GameCanvas.instance.currentScript().advanceToMarker();
                        break;
                }
                // clear comes after the script navigation, because that navigation still reads
                // args.
                clear();
            }
        } catch (RuntimeException ex) {
            
            ex.printStackTrace();
        }
    }

    // 释放本步骤引用的数据
    private void clear() {
        // Only references are dropped. finished stays true, so update returns at once until
        // setCommand loads another command.
        args = null;
        lines = null;
        actor = null;
        points = null;
    }
}
