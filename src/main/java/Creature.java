/*
 * An enemy that works in two modes. On the map, tick walks it back and forth across its patrol
 * span, and when the hero comes within one tile it makes itself the only enemy and raises
 * battleState. In battle, think runs a small state machine while render draws the enemy and
 * rebuilds its hit boxes. Stats come from the enemyData row for its type, scaled by level. render
 * advances the animation and sets animDone, strikeRect and bodyRect, which think and the heroes
 * read on the next frame.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 敌人：地图上巡逻，碰到主角进入战斗；战斗中接近并攻击我方
 * <p>
 * enemy_N.dat 每行：[0]种类 [1]行 [2]列 [3]巡逻范围(格)。
 * enemyPro 每行：[0]种类 [1][2]体力(每级/基础) [3][4]攻击 [5][6]防御 [7]暴击倍数/10 [8]暴击率
 * [9]掉落 [10]移动速度 [11]攻击间隔(帧) [12]攻击距离 [13]技能(-1无) [14]经验。
 * </p>
 */
public final class Creature extends Walker {
    public short[] config;
    public short slotIndex = 0;
    public short originX = 0;
    /**
     * Shared counter. On the map it is the cooldown before this enemy can start another battle; in
     * battle it counts frames toward the next attack.
     */
    public int aiTimer = 0;
    public boolean inBattle = false;
    public byte state = -1;
    public short pendingAction = -1;
    /** 攻击判定框（命中帧才有） */
    public int[] strikeRect = null;
    private int[] bodyRect = null;
    public CartoonResource cartoon = null;
    public Sprite hitAnim = new Sprite();
    public Sprite attackAnim = new Sprite();
    public Sprite hurtAnim = new Sprite();

    /** 按种类在 enemyData 中找行 */
    public static short indexOfEnemy(short type) {
        // Linear search on the type column that returns -1 when no row matches; stat indexes with
        // the result, so it needs a matching row.
        for (short i = 0; i < GameData.enemyData.length; i++) {
            if (GameData.enemyData[i][0] == type) {
                return i;
            }
        }
        return -1;
    }

    private short stat(int col) {
        return GameData.enemyData[indexOfEnemy(stage)][col];
    }

    public final void loadConfig(short[] data) {
        // A private copy of the placement row, so later edits to the source row do not move this
        // enemy.
        config = new short[data.length];
        System.arraycopy(data, 0, config, 0, data.length);
        stage = config[0];
        // Only these five types get an animation set here; any other type keeps the cartoon it
        // already had.
        switch (stage) {
            case 53:
                cartoon = GameCanvas.aniHuanxiong;
                break;
            case 59:
                cartoon = GameCanvas.aniXueshandizi;
                break;
            case 67:
                cartoon = GameCanvas.aniLongshouxia;
                break;
            case 76:
                cartoon = GameCanvas.aniLongdaozhu;
                break;
            case 77:
                cartoon = GameCanvas.aniBaizizai;
                break;
            default:
                break;
        }
        halfWidth = 6;
        halfHeight = 6;
        initFrames();
        setTilePosition(config[1], config[2]);
        setAction((byte) 1);
        setDirection((byte) 3);
        updateFrame();
        visible = true;
    }

    public final int getMaxHp() {
        // Per-level value times level plus base: 10 per level at level 3 with base 50 gives 80.
        return stat(1) * level + stat(2);
    }

    /** 攻击力 */
    public final short getAttack() {
        return (short) (stat(3) * level + stat(4));
    }

    private short getDefense() {
        return (short) (stat(5) * level + stat(6));
    }

    /** 技能编号，-1 为无 */
    public final short getSkillId() {
        return stat(13);
    }

    // ==================== 地图 ====================

    /** 左右巡逻，碰到主角则进入战斗 */
    public final void tick() {
        if (!visible) {
            return;
        }
        if (inBattle) {
            // 刚从战斗中逃出：稍等再触发
            inBattle = false;
            aiTimer = 40;
        }
        // The span is config[3] tiles on each side of the home column, measured to tile centres:
        // tile width 16, column 10 and range 2 give left 136 and right 200.
        int left = TileMap.tileWidth * (config[2] - config[3]) + (TileMap.tileWidth >> 1);
        int right = TileMap.tileWidth * (config[2] + config[3]) + (TileMap.tileWidth >> 1);
        if (direction == 1 && pixelX >= right || direction == 3 && pixelX <= left) {
            setDirection((byte) (4 - direction));
            updateFrame();
        }
        pixelX += direction == 1 ? 1 : -1;
        syncTileFromPixel();
        // Patrol movement goes on during the cooldown; only the battle check waits for it to run
        // out.
        if (aiTimer > 0) {
            aiTimer--;
            return;
        }
        Monster h = GameCanvas.hero;
        if (Math.abs(h.pixelX - pixelX) < TileMap.tileWidth && Math.abs(h.pixelY - pixelY) < TileMap.tileHeight) {
            BattleView.enemies = new Creature[] {this};
            GameCanvas.battleState = 1;
        }
    }

    public final void paint(Graphics g) {
        if (!visible) {
            return;
        }
        int x = pixelX - TileMap.cameraX;
        int y = pixelY - TileMap.cameraY;
        g.drawImage(GameMenu.roleShadowImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
        drawFrame(g, x, y);
    }

    private void drawFrame(Graphics g, int x, int y) {
        mirrored = direction == 3;
        CartoonResource.draw(g, cartoon.images, cartoon, cartoon.partIds[animIndex][animFrame], x, y, mirrored, false);
        // Frames advance only while unpaused and active. Each frame stays for its partFlags delay
        // plus one call, so with a delay of 2 the third call moves on. animDone is true only after
        // the call that wraps back to frame 0 and is cleared on the next advancing call.
        if (!GameCanvas.pauseMenuOpen && active) {
            animDone = false;
            if (++frameTick > cartoon.partFlags[animIndex][animFrame]) {
                frameTick = 0;
                if (++animFrame >= cartoon.partIds[animIndex].length) {
                    animFrame = 0;
                    animDone = true;
                }
            }
        }
    }

    // ==================== 战斗 ====================

    /** 开战前复位：重新参战，清掉上一场的判定框 */
    public final void resetBattleState() {
        // Clearing both boxes keeps boxes from the previous fight from registering hits before the
        // first render.
        enabled = true;
        active = true;
        moving = false;
        strikeRect = null;
        bodyRect = null;
        initFrames();
    }

    public final void setState(byte s) {
        state = s;
        switch (s) {
            case 0:
                setAction((byte) 4);
                break;
            case 3:
            case 11:
                setAction((byte) 5);
                break;
            case 6:
                setAction((byte) 7);
                hitAnim.setAnimation((short) 0);
                break;
            case 7:
                setAction((byte) 50);
                break;
            default:
                break;
        }
        setDirection((byte) 3);
        updateFrame();
    }

    /** 战斗中每帧：受击判定、接近与攻击 */
    public final void think() {
        if (!enabled) {
            return;
        }
        // No hit checks run in the hit or death state, so a single strike cannot land again during
        // its own reaction. Only the first overlapping living hero counts each frame, and bodyRect
        // comes from the last render.
        if (state != 6 && state != 7 && bodyRect != null) {
            for (int i = 0; i < GameCanvas.heroes.length; i++) {
                Monster h = GameCanvas.heroes[i];
                if (h.hp > 0 && h.strikeRect != null && TileMap.rectsOverlap(h.strikeRect[0], h.strikeRect[1], h.strikeRect[2], h.strikeRect[3], bodyRect[0], bodyRect[1], bodyRect[2], bodyRect[3])) {
                    takeHit(h);
                    break;
                }
            }
        }
        switch (state) {
            case 0: {
                if (!active || moving || BattleView.getInstance().getState() != 0) {
                    break;
                }
                Monster target = null;
                for (int i = 0; i < GameCanvas.heroes.length; i++) {
                    Monster h = GameCanvas.heroes[i];
                    if (h.hp > 0 && (target == null || Math.abs(h.battleX - battleX) < Math.abs(target.battleX - battleX))) {
                        target = h;
                    }
                }
                if (target == null) {
                    break;
                }
                // The gap is signed, so a hero behind the enemy always counts as in range. Out of
                // range, it walks left by the speed column; in range, it idles and counts frames
                // up to the attack interval.
                if (battleX - target.battleX > stat(12)) {
                    if (getAction() != 15) {
                        setAction((byte) 15);
                        updateFrame();
                    }
                    battleX -= stat(10);
                } else {
                    if (getAction() != 4) {
                        setAction((byte) 4);
                        updateFrame();
                    }
                    if (++aiTimer >= stat(11)) {
                        aiTimer = 0;
                        // nextRandom(100) < 30 holds for 30 of the 100 possible values, so an
                        // enemy with a skill uses it about 30% of the time.
                        setState(getSkillId() != -1 && Blitter.nextRandom(100) < 30 ? (byte) 11 : (byte) 3);
                    }
                }
                break;
            }
            case 3:
            case 11:
            case 6:
                if (animDone) {
                    // After an attack or hit animation ends, a living enemy goes back to
                    // approaching; otherwise it enters the death state, whose finished animation
                    // disables it so think and render stop.
                    setState(hp > 0 ? (byte) 0 : (byte) 7);
                }
                break;
            case 7:
                if (animDone) {
                    enabled = false;
                }
                break;
            default:
                setState((byte) 0);
                break;
        }
    }

    /** 被我方击中：普通攻击或技能，扣血并显示伤害 */
    private void takeHit(Monster h) {
        // Normal damage is attack minus defense. For a hero in state 16 or 8, column 1 of the
        // skill row acts as a percentage: attack 50 at 150 percent against defense 20 with a
        // random 2 gives 75 - 20 + 2 = 57. Damage is at least 1 and hp stops at 0.
        int damage = h.getAttack() - getDefense();
        if (h.state == 16 || h.state == 8) {
            damage = h.getAttack() * GameData.getSkillRow(h.getSkillId())[1] / 100 - getDefense() + Blitter.nextRandom(4);
        }
        if (damage <= 0) {
            damage = 1;
        }
        hp -= damage;
        if (hp < 0) {
            hp = 0;
        }
        // The damage enters a ring of floating numbers: column 0 is its age, reset to 0, and
        // column 1 its value. stepIndex wraps from 5 to 0, so six entries are used in turn.
        waypoints[stepIndex][0] = 0;
        waypoints[stepIndex][1] = (short) damage;
        if (++stepIndex > 5) {
            stepIndex = 0;
        }
        setState((byte) 6);
    }

    public final void render(Graphics g) {
        if (!enabled) {
            return;
        }
        int x = battleX - Viewport.getInstance().offset;
        if (hp > 0) {
            g.drawImage(GameMenu.roleShadowImage, x, battleY, 3);
        }
        drawFrame(g, x, battleY);
        // Both boxes are rebuilt from the frame just drawn, so they exist only for frames whose
        // data has quads of that type. Strike boxes appear only in the two attack states.
        strikeRect = null;
        bodyRect = null;
        if (CartoonResource.getQuadCount(cartoon, animIndex, animFrame, 0) > 0 && (state == 3 || state == 11)) {
            strikeRect = Walker.computeHitBox(cartoon, animIndex, animFrame, 0, 0, x, battleY, mirrored, false);
        }
        if (CartoonResource.getQuadCount(cartoon, animIndex, animFrame, 1) > 0) {
            bodyRect = Walker.computeHitBox(cartoon, animIndex, animFrame, 1, 0, x, battleY, mirrored, false);
        }
        if (state == 6) {
            hitAnim.drawIfVisible(g, active, x, battleY - 20);
        }
        // 伤害数字上飘
        for (int i = 0; i < waypoints.length; i++) {
            // Each entry ages by one per render until it reaches 12 and rises by the frameTable
            // offset for its age; entries at 12 are no longer drawn.
            if (waypoints[i][0] < 12) {
                waypoints[i][0]++;
                GameMenu.drawDigitsCentered(g, GameMenu.hitNumImage, waypoints[i][1], x, battleY - 50 - frameTable[waypoints[i][0]][1], 10, 10);
            }
        }
    }
}
