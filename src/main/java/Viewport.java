/*
 * Keeps one shared horizontal camera. scrollToward moves position at most 8 units per call toward
 * a target, then calls clampOffset to turn it into an offset between 0 and worldWidth minus
 * viewWidth. reset must run first so that viewWidth holds the screen width. The static paint
 * methods fill the whole screen.
 */
import javax.microedition.lcdui.Graphics;

public final class Viewport {
    private static Viewport instance = null;
    public static short worldWidth = 360;
    public short viewWidth;
    public short offset;
    public int position = 0;

    public static Viewport getInstance() {
        if (instance == null) {
            instance = new Viewport();
        }
        return instance;
    }

    public final void reset() {
        this.viewWidth = GameCanvas.screenWidth;
        this.offset = 0;
    }

    /**
     * Returns true only when position already equals target, so the call that arrives still
     * returns false; for example, from 20 toward 3 it goes 12, 4, 3, and only the next call
     * returns true.
     */
    public final boolean scrollToward(int target, int speed) {
        short diff = (short) (this.position - target);
        if (diff == 0) {
            return true;
        }
        if (Math.abs(this.position - target) >= 8) {
            if (diff > 0) {
                this.position -= 8;
            }
            if (diff < 0) {
                this.position += 8;
            }
        } else {
            short dist = (short) Math.abs(this.position - target);
            if (diff > 0) {
                this.position -= dist;
            }
            if (diff < 0) {
                this.position += dist;
            }
        }
        clampOffset(this.position);
        return false;
    }

    /**
     * With viewWidth 240 the lower threshold is 120 - 40 = 80. Positions up to 80 give offset 0,
     * positions from 200 give 360 - 240 = 120, and 150 gives 150 - 80 = 70, so the offset changes
     * without jumps at both thresholds.
     */
    public final void clampOffset(int pos) {
        if (pos <= (this.viewWidth >> 1) - 40) {
            this.offset = 0;
        } else if (pos >= (worldWidth - (this.viewWidth >> 1)) - 40) {
            this.offset = (short) (worldWidth - this.viewWidth);
        } else {
            this.offset = (short) (pos - ((this.viewWidth >> 1) - 40));
        }
    }

    public static void paintBackground(Graphics graphics) {
        graphics.setColor(8171468);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public static void paintSkillFlash(Graphics graphics) {
        if (BattleView.enemies[BattleView.targetEnemy].state == 6) {
            if (BattleView.heroSkillActive && GameCanvas.heroes[0].getAction() == 21) {
                if (GameCanvas.tick % 2 != 0) {
                    graphics.setColor(16711680);
                } else {
                    graphics.setColor(-1);
                }
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
        }
    }
}
