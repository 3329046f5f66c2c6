/*
 * Handlers for script steps that show text, popups and flashes. Start methods fill the
 * ScriptStep's text, lines and progress, per-frame update methods advance progress and set
 * finished, and draw methods render from those fields. The popup expansion uses the shared
 * ScriptStep.popupScale, which drawItemList shrinks toward 1 and updateCountdown resets to 4.
 * flashTicks links startFlash, drawFlash and updateFlash.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 剧情对话框与脚本弹窗
 */
public final class DialogScreen {
    /** 闪屏剩余帧数 */
    private static int flashTicks = 0;

    /** 准备对话：清空文字与逐字进度 */
    public static void beginText(ScriptStep s) {
        s.text = "";
        s.progress = 0;
        s.active = false;
        s.target = -1;
    }

    /** 在屏幕下方绘制对话框，文字逐字显示 */
    public final void drawDialogBox(ScriptStep s, Graphics g) {
        int w = GameCanvas.screenWidth - 10;
        String[] rows = GameMenu.wrapText(s.text, w - (GameCanvas.charWidth << 1));
        int h = GameCanvas.lineHeight * 3 + 10;
        int y = GameCanvas.screenHeight - h - 5;
        GameMenu.drawPanelFrame(g, 5, y, w, h);
        g.setColor(0xffdb8c);
        int shown = s.progress;
        // progress counts characters across all wrapped rows: with rows of 10 and 8 characters and
        // progress 13, the first row shows in full and the second shows its first 3.
        for (int i = 0; i < rows.length && shown > 0; i++) {
            String row = rows[i].length() > shown ? rows[i].substring(0, shown) : rows[i];
            g.drawString(row, 5 + GameCanvas.charWidth, y + 5 + GameCanvas.lineHeight * i, Graphics.TOP | Graphics.LEFT);
            shown -= rows[i].length();
        }
        if (s.progress >= s.text.length()) {
            // Once all the text is out, the key hint bobs by tick % 3, that is 0 to 2 pixels.
            g.drawImage(GameCanvas.keyHintImage, GameCanvas.screenWidth >> 1, y + h - GameCanvas.keyHintImage.getHeight() - 5 + GameCanvas.tick % 3, Graphics.TOP | Graphics.HCENTER);
        }
        // Leaves the clip covering the whole screen for later drawing.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /** 推进逐字显示；确认键显示全部，再按确认结束 */
    public final void advanceCursor(ScriptStep s) {
        // One character per call. Confirm while text is still appearing jumps to the end, and only
        // a later confirm, once all is shown, finishes the step.
        if (s.progress < s.text.length()) {
            s.progress++;
            if (GameCanvas.isConfirmPressed()) {
                s.progress = (short) s.text.length();
            }
        } else if (GameCanvas.isConfirmPressed()) {
            s.progress = 0;
            s.finished = true;
        }
    }

    /** 第二种对话（指令37）：只在非暂停时推进 */
    public final void handleAdvance(ScriptStep s, boolean drawOnly) {
        if (!drawOnly) {
            advanceCursor(s);
        }
    }

    /** 指令37：无说话者的对话，文字为 args[2] */
    public static void openDialog(ScriptStep s) {
        beginText(s);
        s.text = GameCanvas.instance.currentScript().getText(s.args[2]);
    }

    /** 获得/失去物品弹窗：标题与各行物品，展开动画同指令19 */
    public static void drawItemList(ScriptStep s, Graphics g) {
        int w = GameCanvas.charWidth * 10;
        int h = GameCanvas.lineHeight * (s.lines.length + 2) + 10;
        int x = GameCanvas.screenWidth / 2 - w / 2;
        int y = GameCanvas.screenHeight / 2 - h / 2;
        // While popupScale is above 1, the box shrinks toward the centre and only its frame is
        // drawn: screen width 240 and w 120 give x 60, and at scale 3 x becomes 120 - 60/3 = 100
        // and w becomes 40.
        if (ScriptStep.popupScale > 1) {
            ScriptStep.popupScale--;
            x = (GameCanvas.screenWidth >> 1) - ((GameCanvas.screenWidth >> 1) - x) / ScriptStep.popupScale;
            y = (GameCanvas.screenHeight >> 1) - ((GameCanvas.screenHeight >> 1) - y) / ScriptStep.popupScale;
            w /= ScriptStep.popupScale;
            h /= ScriptStep.popupScale;
        }
        GameMenu.drawPanelFrame(g, x, y, w, h);
        if (ScriptStep.popupScale > 1) {
            return;
        }
        g.setColor(0xffdb8c);
        g.drawString(s.text, GameCanvas.screenWidth >> 1, y + 10, Graphics.HCENTER | Graphics.TOP);
        for (int i = 0; i < s.lines.length; i++) {
            if (s.lines[i] == null || s.lines[i].equals("")) {
                continue;
            }
            int rowY = y + 10 + GameCanvas.lineHeight * (i + 1);
            g.drawString(s.lines[i], x + GameCanvas.charWidth, rowY, Graphics.LEFT | Graphics.TOP);
            if (s.points != null) {
                // When points are present, the row matching that one label shows its amount from
                // points[0], and every other row shows x1.
                String count = s.lines[i].equals("\u91d1\u94b1") ? "" + s.points[0][i] : "x1";
                g.drawString(count, x + w - GameCanvas.charWidth, rowY, Graphics.RIGHT | Graphics.TOP);
            }
        }
    }

    /** 指令19：把脚本文字 textId 拆成行 */
    public static void splitLines(ScriptStep s, int textId) {
        // Wrapped to nine characters, one less than the popup's ten-character width, which leaves
        // room for the left margin.
        s.lines = GameMenu.wrapText(GameCanvas.instance.currentScript().getText((short) textId), GameCanvas.charWidth * 9);
        s.progress = 0;
    }

    /** 指令24：学会技能 args[2]（技能栏位），弹窗显示技能名 */
    public static void learnSkill(ScriptStep s) {
        // Sets the slot's second column to 1 and shows the first string of that skill as the only
        // line.
        BattleView.skillSlots[s.args[2]][1] = 1;
        s.text = "\u5b66\u4f1a\u6b66\u529f";
        s.lines = new String[] {GameData.getSkillStrings(BattleView.skillSlots[s.args[2]][0])[0]};
        s.progress = 0;
    }

    /** 弹窗展开后计满24帧，确认键关闭 */
    public static void updateCountdown(ScriptStep s, boolean drawOnly) {
        // Counting starts only once the popup is fully open. Confirm is accepted after 24 frames,
        // and closing resets popupScale to 4 so the next popup expands again.
        if (ScriptStep.popupScale <= 1 && !drawOnly) {
            if (s.progress < 24) {
                s.progress++;
            }
            if (s.progress == 24 && GameCanvas.isConfirmPressed()) {
                s.finished = true;
                s.progress = 0;
                ScriptStep.popupScale = 4;
            }
        }
    }

    /** 指令27：结果面板，文字为 args[2] */
    public static void openResultPanel(ScriptStep s) {
        splitLines(s, s.args[2]);
        s.text = "";
    }

    /** 指令30：剧情变量 args[2] 设为 args[3] */
    public static void updateEventProgress(ScriptStep s) {
        GameCanvas.instance.vars[s.args[2]] = s.args[3];
        s.finished = true;
    }

    public static void finishState(ScriptStep s) {
        s.finished = true;
    }

    /** 指令36：精灵(args[2],args[3])做动作 args[4]，动画播完结束 */
    public static void startAction(ScriptStep s) {
        Walker actor = GameCanvas.findSprite(s.args[2], s.args[3]);
        if (actor != null) {
            actor.setAction((byte) s.args[4]);
            actor.updateFrame();
        }
    }

    public static void waitActionEnd(ScriptStep s, boolean drawOnly) {
        Walker actor = GameCanvas.findSprite(s.args[2], s.args[3]);
        // A missing actor ends the step at once instead of waiting.
        if (!drawOnly && (actor == null || actor.isAnimDone())) {
            s.finished = true;
        }
    }

    /** 指令38：闪屏 args[2] 帧 */
    public static void startFlash(ScriptStep s) {
        // Without a third argument, the flash lasts 8 frames.
        flashTicks = s.args.length > 2 ? s.args[2] : 8;
    }

    public static void drawFlash(Graphics g) {
        // The screen is filled only on even counts, so it blinks; the colour keeps just the low 24
        // RGB bits.
        if (flashTicks > 0 && flashTicks % 2 == 0) {
            g.setColor(ScriptStep.flashColor & 0xffffff);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
    }

    public static void updateFlash(ScriptStep s) {
        // Decrements once per call and finishes when the count reaches 0.
        if (--flashTicks <= 0) {
            s.finished = true;
        }
    }
}
