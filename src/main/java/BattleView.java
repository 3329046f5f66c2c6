/*
 * Runs the battle screen of the game, one frame at a time. update() moves a two-level state
 * machine forward: the outer code is in state (normal fight, skills, victory, defeat, item menu,
 * result screen) and the step within it is in actionState. paint() then draws the frame for the
 * same states and also advances some of the timers that update() waits on (actionTimer, waitFrame,
 * bActionFinished). Most state is static and shared with GameCanvas, Viewport, GameMenu and
 * GameData. prepareRewards() must run before the first paint of a battle, because it allocates the
 * HUD percent arrays and the rewards table; clearBattle() and resetBattle() clear that state
 * between battles.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * There is one instance, created lazily by getInstance(). It holds the panel and menu fields,
 * while the battle flow itself lives in static fields.
 */
public final class BattleView {
	/**
	 * Enemies of the current battle. update() and paint() iterate this array, so it must be
	 * assigned before either runs; clearBattle() sets it to null.
	 */
	public static Creature[] enemies;

	private static BattleView instance = null;
	/**
	 * Outer battle state. The cases handled are 0 (fighting), 1 (victory settlement), 2 (defeat),
	 * 4, 11 (lead-hero skill), 12 (partner special), 15 (hero 0 moving left before battleState 7),
	 * 19 (item/enemy menu) and 20 (result panels). It becomes -1 once the result screen is
	 * confirmed.
	 */
	public static byte state = 0;
	public static short targetEnemy = 0;
	public static byte selectedRole = -1;
	public static short stepIndex = 0;
	/**
	 * Index into GameCanvas.heroes of the role the camera and states 11/12 act on. startSkill()
	 * copies it from the caster's targetIndex, and it is -1 when no special is running.
	 */
	public static short currentRoleIndex = -1;
	/**
	 * Five rows of {skill id, enabled}. paint() draws an icon for rows 0-2 when column 1 is above
	 * zero. Key 1 fires row 0 and key 7 fires row 1.
	 */
	public static byte[][] skillSlots = new byte[5][2];
	/**
	 * Per-hero HP percentage, refilled each paint. prepareRewards() allocates it with one entry
	 * per hero, and clearBattle() sets it to null.
	 */
	private short[] heroHpPercent;
	private short[] heroSpPercent;
	/**
	 * Skill charge of the lead hero. It is compared with getSkillCost() and reduced by
	 * startSkill(). It also indexes maxSp, so it must stay within 0..5.
	 */
	public static byte rank = 0;
	/**
	 * Step inside states 1, 2, 11 and 12. setState() leaves it alone, so every sequence resets it
	 * to 0 itself when it ends, and resetBattle() also zeroes it.
	 */
	private static byte actionState = 0;
	/**
	 * Viewport offset recorded in startSkill(). moveCameraBack() scrolls back to this value once
	 * the special ends.
	 */
	private int savedCameraOffset = 0;
	public byte idleFrames = 0;
	public static boolean specialRunning = false;
	/**
	 * State before the most recent setState() call. Leaving the item menu with key 18 restores it.
	 */
	private static byte lastState = -1;
	public static boolean heroSkillActive = false;
	public static boolean partnerSpecialActive = false;
	/**
	 * Frame counter for step 1 of state 11.
	 */
	public static short runtimes = 0;
	public static byte selectedSkillId = 0;
	/**
	 * Row 0 holds the money total in column 1. Each further row is {item id, count}.
	 * prepareRewards() builds the table, paint() lists it and state 20 of update() pays it out.
	 */
	private short[][] rewards = null;
	/**
	 * SP capacity for each rank value. A lead hero's SP percentage is 100 * level / maxSp[rank].
	 */
	public static short[] maxSp = { 100, 100, 100, 100, 100, 100 };
	/**
	 * Slide offsets for the victory and defeat animations. Step 2 of state 1 resets both to a full
	 * screen width.
	 */
	private int curY = GameCanvas.screenWidth;
	private int backGroundX = -GameCanvas.screenWidth;
	/**
	 * Shared frame counter behind counterReached(). Each caller sets it back to 0 after its wait
	 * ends.
	 */
	private static int counter = 0;
	/**
	 * Active tab of the state-19 menu: 0 is the item list and 1 is enemy status.
	 */
	private byte menuType;
	/**
	 * Index of the highlighted row in GameData.itemStock.
	 */
	private byte subSelect;
	/**
	 * -1 while an item is being chosen. Any other value is the index of the hero the chosen item
	 * will be used on.
	 */
	private byte menuRank;
	/**
	 * Cursor row inside the visible window. When the list is longer than the window, subSelect
	 * equals scrollPosition + menuListOffset.
	 */
	private int menuListOffset;
	private int scrollPosition;
	/**
	 * Scroll range passed to the scroll bar: item count minus the visible rows. It is negative
	 * when every item fits.
	 */
	private int viewRows;
	/**
	 * Hundreds digit of the chosen item id. It selects how the item is applied.
	 */
	private int subMenuType;
	/**
	 * Number of list rows the keyboard scrolling in update() treats as visible.
	 */
	private int itemListCount;
	private String[] menuTitles;
	/**
	 * Horizontal slide of the result panels. It grows by 20 each frame and is clamped at 103.
	 */
	private int currentLevel;
	/**
	 * Slide-in offset for the level-up stats text. It starts at minus the screen width.
	 */
	private int backGroundX2;
	/**
	 * Opening divisor of the level-up panel. prepareRewards() sets it to 10, and paint() counts it
	 * down to 1.
	 */
	private byte selectIndex;
	/**
	 * Set by paint() once the victory panels are complete. State 20 accepts confirm only after
	 * this is set.
	 */
	private boolean bActionFinished;
	private int waitFrame;
	/**
	 * Countdown set to 4 by setDelay(). State 0 ticks it down while the pause menu is closed, and
	 * it returns to -1 when it reaches zero.
	 */
	private static byte currentTaskIndex = -1;

	//===========================================================================================================
	// 构造方法
	//===========================================================================================================
	public BattleView() {
		GameData.getInstance();
		menuType = 0;
		subSelect = 0;
		menuRank = -1;
		menuListOffset = 0;
		scrollPosition = 0;
		viewRows = 0;
		subMenuType = -1;
		itemListCount = 5;
		// Tab captions for the state-19 header, indexed by menuType.
		menuTitles = new String[] { "使用道具", "敌人状态" };
		currentLevel = 0;
		backGroundX2 = -GameCanvas.screenWidth;
		selectIndex = 0;
		bActionFinished = false;
		waitFrame = 0;
		(new String[1])[0] = "战斗失败！大侠请重新来过！";
	}

	/**
	 * Assigns slot ids 0, 1, -1, 20 and -1, then enables only slot 0. After this call, only the
	 * first skill icon is drawn and only key 1 can start a skill, until something else sets column
	 * 1 of another slot.
	 */
	public static void initMenu() {
		skillSlots[0][0] = 0;
		skillSlots[1][0] = 1;
		skillSlots[2][0] = -1;
		skillSlots[3][0] = 20;
		skillSlots[4][0] = -1;
		for (int i = 0; i < skillSlots.length; i++)
			skillSlots[i][1] = -1;
		skillSlots[0][1] = 1;
	}

	/**
	 * 获取实例
	 * 
	 * @return BattleView
	 */
	public static BattleView getInstance() {
		// The instance is created on the first call, and every later call returns the same object.
		if (BattleView.instance == null) {
			BattleView.instance = new BattleView();
		}
		return BattleView.instance;
	}

	/**
	 * Draws "cur/max" using digit glyphs. The divider glyph is the 5x7 region at x 50 of the digit
	 * font. max is shifted right by (digits + 1) * 5 pixels; for example, max 250 has 3 digits and
	 * starts 20 pixels right of pointX.
	 */
	public static void drawValueDivider(Graphics g, final int pointX,
			final int pointY, final int cur, final int max) {
		final int useWidth = 10;
		final int useHeight = 12;
		final int numMax = digitCount(max);
		Blitter.drawNumber(g, GameMenu.digitFont, cur, pointX, pointY, useWidth,
				useHeight);
		// The divider's x is one twelfth of the digit-font image width minus 5, measured from
		// pointX.
		Blitter.drawRegion(g, GameMenu.digitFont, 50, 0, 5, 7, pointX
				+ GameMenu.digitFont.getWidth() / 12 - 5, pointY, Blitter.TRANS_NONE);
		Blitter.drawNumber(g, GameMenu.digitFont, max, pointX
				+ (numMax + 1) * 5, pointY, useWidth, useHeight);

	}

	/**
	 * Maps stage 0 and stage 1 to the two portrait images. Any other value returns null.
	 */
	private static Image getIconByType(short type) {
		Image icon = null;
		switch (type) {
		case 0:
			icon = GameMenu.xtxGzzImage;
			break;
		case 1:
			icon = GameMenu.xtxXykImage;
			break;
		default:
			break;
		}
		return icon;
	}

	/**
	 * Draws one battle frame: background, then the HUD (except on the victory, defeat and result
	 * screens), skill flash, sprites for the current state, then overlays such as the result
	 * panels or the item menu. Some of its steps change battle state: actionTimer, waitFrame,
	 * paused, actionState.
	 */
	public final void paint(Graphics g) {
		try {
			Viewport.getInstance();
			Viewport.paintBackground(g);
			if (BattleView.state != 1
					&& BattleView.state != 2
					&& BattleView.state != 20) {
				final int left = 1;
				final int top = GameCanvas.screenHeight - 10;
				final int right = GameCanvas.screenWidth - 8;
				final int left_right = 20;
				g.drawImage(GameMenu.zuoruanjianImage, left, top, left_right);
				g.drawImage(GameMenu.zyrjImage, right, top, left_right);
				final int hpL = 16;
				final int hpT = 40;
				final int hp_height = 41;
				final int sp_y = 56;
				int hpT2 = 0;
				int leveloffsetX = 0;
				// Chooses the portrait y for each hero's stage. Stages 0 and 1 leave leveloffsetX
				// as the previous hero set it.
				for (int i = 0; i < GameCanvas.heroes.length; i++) {
					switch (GameCanvas.heroes[i].stage) {
					case 0:
						hpT2 = 18;
						break;
					case 1:
						hpT2 = 20;
						break;
					case 2:
					case 4:
						hpT2 = 8;
						leveloffsetX = 4;
						break;
					case 3:
					case 5:
						hpT2 = 0;
						leveloffsetX = 0;
						break;
					default:
						break;
					}

					// Integer percentage, cast to byte. For example, hp 75 of 300 gives 25. If
					// getMaxHp() returns 0 this divides by zero, and the catch at the end skips
					// the rest of the frame.
					this.heroHpPercent[i] = (byte) ((100 * GameCanvas.heroes[i].hp) / GameCanvas.heroes[i].getMaxHp());
					this.heroSpPercent[i] = (byte) ((100 * GameCanvas.heroes[i].level) / GameCanvas.heroes[i].maxSp);
					Image heroIcon = getIconByType(GameCanvas.heroes[i].stage);
					g.drawImage(heroIcon, left + i * 80 - leveloffsetX, hpT2, 0);

				}

				// Overrides the loop's SP value for the lead hero, measuring level against
				// maxSp[rank]. For example, level 50 with rank 1 gives 50.
				this.heroSpPercent[0] = (byte) ((100 * GameCanvas.heroes[0].level) / BattleView.maxSp[BattleView.rank]);
				// While there is charge, the defense animation plays until it finishes. The hero
				// is then marked paused and the ready frame is held; update() clears paused again
				// when rank drops to 0.
				if (BattleView.rank != 0) {
					if (GameCanvas.heroes[0].paused == 0)
						GameCanvas.heroes[0].defenseBox.drawIfVisible(g, true, 8, 49);
					if (GameCanvas.heroes[0].defenseBox.isFinished()) {
						GameCanvas.heroes[0].paused = 1;
						GameCanvas.heroes[0].readyAnim.drawFrame(g, 8, 49, false, true, false);
					}
				} else
					g.drawImage(GameMenu.jnTsaImage, left, 42, 0);
				GameMenu.drawBars(g, hpL, hpT, hp_height, sp_y, this.heroHpPercent[0],
						this.heroSpPercent[0]);

				// Lead-skill buttons sit at x 48, 48 + w and 48 + 2w, where w is the skillBg
				// width. Each takes a quarter-width glyph from skillSzImage at source x 0, 15 or
				// 0. The overlay is drawn once rank reaches 1 for slot 0, or 2 for slots 1 and 2.
				if (BattleView.skillSlots[0][1] > 0) {
					final int menuY = 16;
					final int jm_menuWidth = 48;
					g.drawImage(GameMenu.skillBgImage, jm_menuWidth, menuY, 0);
					if (BattleView.rank >= 1)
						g.drawImage(GameMenu.skillManImage, jm_menuWidth,
								menuY, 0);
					final int jm_menuWidth2 = 53;
					Blitter.drawRegion(0, 0,
							GameMenu.skillSzImage.getWidth() / 4,
							GameMenu.skillSzImage.getHeight(),
							jm_menuWidth2, 20, g, GameMenu.skillSzImage,
							Blitter.TRANS_NONE, 0);
				}
				if (BattleView.skillSlots[1][1] > 0) {
					final int menuY = 16;
					final int jm_menuWidth = 48;
					g.drawImage(GameMenu.skillBgImage, jm_menuWidth
							+ GameMenu.skillBgImage.getWidth(), menuY, 0);
					if (BattleView.rank >= 2)
						g.drawImage(GameMenu.skillManImage, 48
								+ GameMenu.skillBgImage.getWidth(), 16, 0);
					final int jm_menuWidth2 = 53;
					Blitter.drawRegion(15, 0, GameMenu.skillSzImage.getWidth() / 4, GameMenu.skillSzImage
									.getHeight(), jm_menuWidth2
									+ GameMenu.skillBgImage.getWidth(), 20, g,
									GameMenu.skillSzImage, Blitter.TRANS_NONE, 0);
				}
				if (BattleView.skillSlots[2][1] > 0) {
					final int menuY = 16;
					final int jm_menuWidth = 48;
					g.drawImage(GameMenu.skillBgImage, jm_menuWidth
							+ (GameMenu.skillBgImage.getWidth() << 1), menuY, 0);
					if (BattleView.rank >= 2)
						g.drawImage(GameMenu.skillManImage, 48
								+ (GameMenu.skillBgImage.getWidth() << 1), 16, 0);
					final int jm_menuWidth2 = 53;
					Blitter.drawRegion(0, 0, GameMenu.skillSzImage.getWidth() / 4, GameMenu.skillSzImage.getHeight(), jm_menuWidth2
									+ (GameMenu.skillBgImage.getWidth() << 1), 20, g, GameMenu.skillSzImage, Blitter.TRANS_NONE, 0);
				}
				// Partners start at index 1. Their bars are placed at 16 + (16 + xlK width) * i.
				for (int i = 1; i < GameCanvas.heroes.length; i++) {
					GameMenu.drawBars(g, hpL + (hpL + GameMenu.xlKImage
									.getWidth())
									* i, 40, hp_height, sp_y,
									this.heroHpPercent[i],
									this.heroSpPercent[i]);
					// A partner shows its ready animation only when alive and with level exactly
					// at maxSp. Otherwise the plain frame image is drawn.
					if (GameCanvas.heroes[i].level == GameCanvas.heroes[i].maxSp
							&& GameCanvas.heroes[i].hp > 0) {
						if (GameCanvas.heroes[i].paused == 0)
							GameCanvas.heroes[i].defenseBox.drawIfVisible(g, true, 8
									+ ((GameMenu.jnTsaImage.getWidth() + GameMenu.xlKImage
											.getWidth() + 1) * i), 49);
						if (GameCanvas.heroes[i].defenseBox.isFinished()) {
							GameCanvas.heroes[i].paused = 1;
							GameCanvas.heroes[i].readyAnim
									.drawFrame(g, 8
											+ ((GameMenu.jnTsaImage
													.getWidth() + GameMenu.xlKImage
													.getWidth() + 1) * i),
											49, false, true, false);
						}
					} else
						g.drawImage(GameMenu.jnTsaImage,
								left
										+ ((GameMenu.jnTsaImage.getWidth() + GameMenu.xlKImage
												.getWidth() + 1) * i), 42, 0);
					// Partner skill buttons sit 65 pixels apart from x 138. The glyph source x is
					// 5 for the first partner and 10 for the others.
					g.drawImage(GameMenu.skillBgImage, 138 + (i - 1) * 65,
							16, 0);
					int offset = 0;
					if (i == 1)
						offset = 5;
					else
						offset = 10;
					if (GameCanvas.heroes[i].level >= GameCanvas.heroes[i].maxSp)
						g.drawImage(GameMenu.skillManImage, 138 + (i - 1) * 65,
								16, 0);
					Blitter.drawRegion(offset, 0, GameMenu.skillSzImage.getWidth() / 4,
							GameMenu.skillSzImage.getHeight(), 143 + (i - 1) * 65,
							20, g, GameMenu.skillSzImage, Blitter.TRANS_NONE, 0);
				}
				// HP numbers are spaced 80 pixels apart from x 51.
				final int numY = 33;
				for (int i = 0; i < GameCanvas.heroes.length; i++) {
					drawValueDivider(g, 51 + i * 80, numY,
							GameCanvas.heroes[i].hp,
							GameCanvas.heroes[i].getMaxHp());
				}

			}
			// The flash appears only in battleState 5, with the lead hero in state 16, outside the
			// defeat and result screens, and with the pause menu closed.
			if (GameCanvas.battleState == 5) {
				if (GameCanvas.heroes[0].state == 16
						&& BattleView.state != 2
						&& BattleView.state != 20
						&& !GameCanvas.pauseMenuOpen) {
					Viewport.paintSkillFlash(g);
				}
			}
			// Every case draws dead heroes first, then enemies, then living heroes. Iterating from
			// the end means hero 0 is drawn last, on top, within each group.
			switch (BattleView.state) {
			case 0:
				for (int i = GameCanvas.heroes.length - 1; i >= 0; i--) {
					if (GameCanvas.heroes[i].hp <= 0) {
						GameCanvas.heroes[i].drawSprite(g);
					}
				}
				for (int i = 0; i < BattleView.enemies.length; i++) {
					BattleView.enemies[i].render(g);
				}
				for (int i = GameCanvas.heroes.length - 1; i >= 0; i--) {
					if (GameCanvas.heroes[i].hp > 0) {
						GameCanvas.heroes[i].drawSprite(g);
					}

				}
				break;

			case 1:
			case 20:
				for (int i = GameCanvas.heroes.length - 1; i >= 0; i--) {
					if (GameCanvas.heroes[i].hp <= 0) {
						GameCanvas.heroes[i].drawSprite(g);
					}
				}
				for (int i = 0; i < BattleView.enemies.length; i++) {
					BattleView.enemies[i].render(g);
				}
				for (int i = GameCanvas.heroes.length - 1; i >= 0; i--) {
					if (GameCanvas.heroes[i].hp > 0) {
						GameCanvas.heroes[i].drawSprite(g);
					}

				}
				// Victory slide, one step per frame. curY drops 60 to 0, then backGroundX rises 60
				// to 0, then currentLevel rises 20 and is clamped at 103. With a 240-wide screen,
				// curY hits 0 on frame 4, backGroundX hits 0 on frame 7, and currentLevel reaches
				// 103 on frame 12.
				if (BattleView.actionState == 4) {
					waitFrame++;
					curY -= 60;
					if (curY <= 0) {
						curY = 0;
						backGroundX += 60;
					}
					if (backGroundX >= 0) {
						backGroundX = 0;
						currentLevel += 20;
					}
					if (currentLevel > 103) {
						currentLevel = 103;
						if (GameCanvas.hero.leveledUp) {
							final int wh = 64;
							int width = 236;
							final int wy = 240;
							int wx = 2;
							// 升级面板逐帧展开
							if (selectIndex > 1) {
								selectIndex--;
								wx = (GameCanvas.screenWidth >> 1)
										- ((GameCanvas.screenWidth >> 1) - (GameCanvas.screenWidth - width >> 1))
										/ selectIndex;
								width = width / selectIndex;
							}
							GameMenu.drawPanel(g, wx, wy, width, wh);
							// The stats text appears only after this offset has slid to 0 and the
							// panel is fully open.
							backGroundX2 += 60;
							if (backGroundX2 >= 0) {
								backGroundX2 = 0;
								if ((GameCanvas.hero.leveledUp) && selectIndex < 2) {
									final int wxp = 3;
									final int to_lef = 3;

									g.drawImage(getIconByType(GameCanvas.hero.stage), wx + wxp + to_lef, 268, 0);
									wx -= 43;
									GameMenu.drawText(g, "等级", wx + 55 - 2 - 2, 249, 0, 0);
									GameMenu.drawText(g, "" + GameCanvas.hero.heroLevel,
											wx + 55 + 35 - 2, 249, 0, 0x009944);

									GameMenu.drawText(g, "武功", wx + 115 - 2 - 5, 249, 0, 0);

									GameMenu.drawText(g, "" + GameCanvas.hero.getAttack(),
											wx + 120 + 35 - 5, 249, 0, 0x009944);

									GameMenu.drawText(g, "内力", wx + 185 - 2 + 1, 249, 0, 0);

									GameMenu.drawText(g, "" + GameCanvas.hero.getInnerPower(),
											wx + 190 + 35 - 1, 249, 0, 0x009944);

									GameMenu.drawText(g, "防御", wx + 115 - 2 - 5, 265, 0, 0);

									GameMenu.drawText(g, "" + GameCanvas.hero.getDefense(),
											wx + 120 + 35 - 5, 265, 0, 0x009944);

									GameMenu.drawText(g, "暴击", wx + 185 - 2 + 1, 265, 0, 0);

									GameMenu.drawText(g, "" + GameCanvas.hero.getEvade(),
											wx + 190 + 35 - 1, 265, 0, 0x009944);

									g.drawImage(GameCanvas.keyHintImage, GameCanvas.screenWidth >> 1,
											GameCanvas.screenHeight - 25 + (GameCanvas.tick % 2),
											Graphics.TOP | Graphics.HCENTER);
								}

							}
							// The sequence counts as finished only when the panel is fully open.
							// Until then, input is cleared every frame so early presses cannot
							// skip the screen.
							if (selectIndex == 1) {
								bActionFinished = true;
							} else {
								GameCanvas.resetInput();
							}
						}
						else 
						{
							// With no level-up, there is nothing to animate, so the screen is
							// finished at once.
							bActionFinished = true;
							g.drawImage(GameCanvas.keyHintImage, GameCanvas.screenWidth >> 1,
									GameCanvas.screenHeight - 25 + (GameCanvas.tick % 2), Graphics.TOP
											| Graphics.HCENTER);
						}
					}
					final int width = 110;
					final int wh = 140;
					final int wy = 32;
					final int wyQ = 1;
					int lineY = wy + 10;
					// The experience/items/money panel enters from the left as currentLevel grows.
					// The victory banner panel enters from the right by the same amount.
					GameMenu.drawPanel(g, -width + currentLevel - 8, wy, width + 20, wh);
					int fx = -width + 8 + currentLevel;
					g.setColor(0xff0000);
					g.drawString("获得经验", fx, lineY, 0);
					g.setColor(0x000000);
					// calculateExp() is recomputed here every frame for display. The actual award
					// happens once, in step 0 of state 1.
					GameMenu.drawText(g, "" + calculateExp(), -75 + currentLevel + 25 + 20, lineY, 0, 0);
					lineY += GameCanvas.lineHeight;

					g.setColor(0xff0000);
					g.drawString("获得道具", fx, lineY, 0);
					lineY += GameCanvas.lineHeight;
					g.setColor(0x000000);
					// A table of length 1 holds only the money row, so there are no items to list.
					if (rewards.length == 1) {
						GameMenu.drawText(g, "没有获得物品", -75 + currentLevel - 25, lineY, 0, 0);
						lineY += GameCanvas.lineHeight;
					}
					for (int i = 1; i < rewards.length; i++) {
						String[] str = GameData.getItemStrings(rewards[i][0]);
						GameMenu.drawText(g, str[0] + " X " + rewards[i][1], -75 + currentLevel - 25, lineY, 0, 0);
						lineY += GameCanvas.lineHeight;
					}

					g.setColor(0xff0000);
					g.drawString("获得金钱", fx, lineY, 0);
					g.setColor(0x000000);
					GameMenu.drawText(g, "" + rewards[0][1], -75 + currentLevel + 25 + 20, lineY, 0, 0);
					final int wy2 = 45;
					final int width2 = 110;
					GameMenu.drawPanel(g, GameCanvas.screenWidth - currentLevel, wyQ, width2, wy2);
					g.setColor(0xff0000);
					g.drawString("战斗胜利", GameCanvas.screenWidth + 8 - currentLevel, 15, 0);
				}
				break;

			case 2:
				for (int i = GameCanvas.heroes.length - 1; i >= 0; i--) {
					if (GameCanvas.heroes[i].hp <= 0) {
						GameCanvas.heroes[i].drawSprite(g);
					}
				}
				for (int i = 0; i < BattleView.enemies.length; i++) {
					BattleView.enemies[i].render(g);
				}
				for (int i = GameCanvas.heroes.length - 1; i >= 0; i--) {
					if (GameCanvas.heroes[i].hp > 0) {
						GameCanvas.heroes[i].drawSprite(g);
					}
				}
				// Defeat steps. Step 4 slides the game-over text in. Step 5 is advanced to 6 here
				// in paint(). Step 6 blanks the screen with the failure message and keeps clearing
				// input until update() ends the battle.
				switch (BattleView.actionState) {
				case 4:
					backGroundX += 60;
					if (backGroundX >= 0) {
						backGroundX = 0;
					}
					g.setColor(0xff0000);
					g.drawString("游戏结束", (GameCanvas.screenWidth >> 1)
							+ backGroundX, (GameCanvas.screenHeight >> 1) - 30,
							Graphics.BASELINE | Graphics.HCENTER);
					break;
				case 5:
					BattleView.actionState = 6;
					break;
				case 6:
					g.setColor(0);
					g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					g.setColor(0xffdb8c);
					g.drawString("战斗失败！", GameCanvas.screenWidth >> 1, 60, Graphics.TOP | Graphics.HCENTER);
					g.drawString("大侠请重新来过！", GameCanvas.screenWidth >> 1, 90,
							Graphics.TOP | Graphics.HCENTER);
					GameCanvas.resetInput();
					break;
				default:
					break;
				}
				break;

			case 4:
				for (int i = GameCanvas.heroes.length - 1; i >= 0; i--) {
					if (GameCanvas.heroes[i].hp <= 0) {
						GameCanvas.heroes[i].drawSprite(g);
					}
				}
				for (int i = 0; i < BattleView.enemies.length; i++) {
					BattleView.enemies[i].render(g);
				}
				for (int i = GameCanvas.heroes.length - 1; i >= 0; i--) {
					if (GameCanvas.heroes[i].hp > 0) {
						GameCanvas.heroes[i].drawSprite(g);
					}

				}
				break;

			case 11:
				for (int i = GameCanvas.heroes.length - 1; i >= 0; i--) {
					if (GameCanvas.heroes[i].hp <= 0) {
						GameCanvas.heroes[i].drawSprite(g);
					}
				}
				for (int i = 0; i < BattleView.enemies.length; i++) {
					BattleView.enemies[i].render(g);
				}
				for (int i = GameCanvas.heroes.length - 1; i >= 0; i--) {
					if (GameCanvas.heroes[i].hp > 0) {
						GameCanvas.heroes[i].drawSprite(g);
					}

				}
				break;

			case 12:


				// Counting happens here, once per painted frame. Step 1 of state 12 in update()
				// waits for this counter to pass 10.
				GameCanvas.heroes[BattleView.currentRoleIndex].actionTimer++;

				for (int i = GameCanvas.heroes.length - 1; i >= 0; i--) {
					if (GameCanvas.heroes[i].hp <= 0) {
						GameCanvas.heroes[i].drawSprite(g);
					}
				}
				for (int i = 0; i < BattleView.enemies.length; i++) {
					BattleView.enemies[i].render(g);
				}
				for (int i = GameCanvas.heroes.length - 1; i >= 0; i--) {
					if (GameCanvas.heroes[i].hp > 0) {
						GameCanvas.heroes[i].drawSprite(g);
					}

				}
				if ((GameCanvas.heroes[BattleView.currentRoleIndex].actionTimer < 10)
						&& (BattleView.actionState < 2)
						&& GameCanvas.heroes[BattleView.currentRoleIndex].getSkillId() != 13
						&& GameCanvas.heroes[BattleView.currentRoleIndex].getSkillId() != 18) {

				}

				break;

			case 15:
				for (int i = GameCanvas.heroes.length - 1; i >= 0; i--) {
					if (GameCanvas.heroes[i].hp <= 0) {
						GameCanvas.heroes[i].drawSprite(g);
					}
				}
				for (int i = 0; i < BattleView.enemies.length; i++) {
					BattleView.enemies[i].render(g);
				}
				for (int i = GameCanvas.heroes.length - 1; i >= 0; i--) {
					if (GameCanvas.heroes[i].hp > 0) {
						GameCanvas.heroes[i].drawSprite(g);
					}

				}

				break;

			case 19:
				for (int i = GameCanvas.heroes.length - 1; i >= 0; i--) {
					if (GameCanvas.heroes[i].hp <= 0) {
						GameCanvas.heroes[i].drawSprite(g);
					}
				}
				for (int i = 0; i < BattleView.enemies.length; i++) {
					BattleView.enemies[i].render(g);
				}
				for (int i = GameCanvas.heroes.length - 1; i >= 0; i--) {
					if (GameCanvas.heroes[i].hp > 0) {
						GameCanvas.heroes[i].drawSprite(g);
					}
				}

				break;

			default:
				break;
			}

			// Draws a gauge beside the lead hero while state 11 is in step 3 and the attack range
			// is positive. The fill width is the drxt image width times elapsed, divided by that
			// range.
			if (BattleView.state == 11
					&& actionState == 3
					&& GameCanvas.heroes[0].getAttackRange() >= 0
					&& GameCanvas.heroes[0].getAttackRange() > 0) {
				int x = GameCanvas.heroes[0].battleX
						- Viewport.getInstance().offset - 16;
				int y = GameCanvas.heroes[0].battleY + 3;
				short time_k = GameCanvas.heroes[0].getAttackRange();
				int elapsed = 0;
				if (time_k > 0) {
					g.drawImage(GameMenu.cdTImage, x, y, 0);
					int BLOOD_TIME = (GameMenu.drxtImage.getWidth() * elapsed)
							/ time_k;
					Blitter.drawRegion(g, GameMenu.drxtImage, 0, 0, BLOOD_TIME,
							GameMenu.drxtImage.getHeight(), x, y, Blitter.TRANS_NONE);
				}
			}
			// The item/enemy menu covers the whole screen and is drawn after everything else.
			if (BattleView.state == 19) {
				g.setColor(0x786456);
				g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				final int width = GameCanvas.screenWidth - 4;
				final int wheight = 38;
				final int offsetX = 1;
				final int offsetY = 1;
				final int showWidth = 125;
				final int col3 = 144;
				final int col1 = 19;

				GameMenu.drawFrame(g, offsetX, offsetY, width, wheight);

				Blitter.drawTransformed(g, GameMenu.arrowImage, offsetX + 10, offsetY
								+ (wheight - GameMenu.arrowImage.getHeight()) / 2,
						0, Blitter.TRANS_NONE);
				Blitter.drawTransformed(g, GameMenu.arrowImage, width + offsetX - 10
								- GameMenu.arrowImage.getWidth(), offsetY
								+ (wheight - GameMenu.arrowImage.getHeight()) / 2,
						0, Blitter.MIRROR_X);
				// The highlight sits under the active tab: x 16 for menuType 0 and x 141 for
				// menuType 1.
				GameMenu.drawHighlight(g, 16 + showWidth * this.menuType,
						11, GameCanvas.charWidth * 5, 18);
				if (this.menuType == 0) {
					GameMenu.drawText(g, menuTitles[0], col1, 8, 0, 0xffffff);
					GameMenu.drawText(g, menuTitles[1], col3, 8, 0,
							0xa6927c);
				} else {
					GameMenu.drawText(g, menuTitles[0], col1, 8, 0, 0xa6927c);
					GameMenu.drawText(g, menuTitles[1], col3, 8, 0,
							0xffffff);
				}
				if (this.menuType == 0) {
					this.paintItemMenu(g);
					GameMenu.drawButtons(g, true);
				} else
					drawEnemyStatus(g);
				GameMenu.drawButtons(g, false);
			}
		} catch (final Exception e) {
			e.printStackTrace();
			new StringBuffer().append("fire draw====>").append(e.toString()).toString();
		}
	}

	/**
	 * Counts decimal digits for values 0..999999 and is used only for layout; for example, 250
	 * gives 3. Negative values give 0, and values from one million up give 1.
	 */
	private static int digitCount(int value) {
		if (value < 0) {
			return 0;
		} else if (value < 10) {
			return 1;
		} else if (value < 100) {
			return 2;
		} else if (value < 1000) {
			return 3;
		} else if (value < 10000) {
			return 4;
		} else if (value < 100000) {
			return 5;
		} else if (value < 1000000) {
			return 6;
		}
		return 1;
	}

	/**
	 * 設置狀態
	 * 
	 * @param newState
	 *            byte
	 */
	public static void setState(byte newState) {
		// Records the old state in lastState before switching. Entering states 4, 11 or 12 also
		// clears pending input. actionState is not touched.
		BattleView.lastState = BattleView.state;
		BattleView.state = newState;
		switch (newState) {
		case 4:
			GameCanvas.resetInput();
			break;
		case 11:
			GameCanvas.resetInput();
			return;
		case 12:
			GameCanvas.resetInput();
			return;
		default:
			break;
		}
	}

	public static byte getState() {
		return state;
	}

	/**
	 * Scrolls the viewport 20 pixels per call to bring the role near screen x 110-120, returning
	 * true when done. A role right of hero 0 scrolls right, stopping when offset + screen width
	 * reaches 340. Otherwise it scrolls left, stopping at 0. For example, with width 240 and
	 * battleX 200, it finishes on the fifth call at offset 100.
	 */
	private static boolean moveCameraToHero(byte currentRoleIndex) {
		boolean bFinished = false;
		byte moveToOffset = 110;
		int orgX = GameCanvas.heroes[0].battleX;
		if ((GameCanvas.heroes[currentRoleIndex].battleX - Viewport.getInstance().offset) == 120) {
			bFinished = true;
		} else if (GameCanvas.heroes[currentRoleIndex].battleX > orgX) {
			if (Viewport.getInstance().offset
					+ GameCanvas.screenWidth >= 320 + 20) {
				bFinished = true;
			} else {
				Viewport.getInstance().offset += 20;
				if (GameCanvas.heroes[currentRoleIndex].battleX
						- Viewport.getInstance().offset <= moveToOffset) {
					bFinished = true;
				}
			}
		} else {
			Viewport.getInstance().offset -= 20;
			if (Viewport.getInstance().offset <= 0) {
				Viewport.getInstance().offset = 0;
				bFinished = true;
			} else if (GameCanvas.heroes[currentRoleIndex].battleX
					- Viewport.getInstance().offset >= moveToOffset) {
				bFinished = true;
			}
		}
		return bFinished;
	}

	/**
	 * Moves the offset 20 pixels per call toward savedCameraOffset and snaps exactly onto it. For
	 * example, from 100 to 30 the calls give 80, 60, 40, then snap to 30. Equal values take the
	 * second branch and finish in one call.
	 */
	private boolean moveCameraBack() {
		boolean bFinished = false;
		if (savedCameraOffset < Viewport.getInstance().offset) {
			Viewport.getInstance().offset -= 20;
			if (Viewport.getInstance().offset <= savedCameraOffset) {
				Viewport.getInstance().offset = (short) savedCameraOffset;
				bFinished = true;
			}
		} else {
			Viewport.getInstance().offset += 20;
			if (Viewport.getInstance().offset >= savedCameraOffset) {
				Viewport.getInstance().offset = (short) savedCameraOffset;
				bFinished = true;
			}
		}
		return bFinished;
	}

	/**
	 * Starts a special. The parameter is the caster, and the static currentRoleIndex takes the
	 * caster's targetIndex for camera and state use. Everything except that role is frozen. A
	 * negative slot drains the caster's charge. A slot of 0 or more rescales the lead's level down
	 * to a multiple of ten percent (73 of 100 becomes 70) and subtracts the skill cost from rank.
	 */
	private void startSkill(short currentRoleIndex, byte bType,
			int skillSlot) {
		specialRunning = true;
		BattleView.currentTaskIndex = -1;
		BattleView.currentRoleIndex = GameCanvas.heroes[currentRoleIndex].targetIndex;
		GameCanvas.heroes[currentRoleIndex].setAction((byte) 4);
		GameCanvas.heroes[currentRoleIndex].updateFrame();
		GameCanvas.heroes[currentRoleIndex].idle = false;
		GameCanvas.heroes[currentRoleIndex].animFrame = 0;
		// bufferIndex -1 means every enemy is frozen as well.
		deactivateOthers(BattleView.currentRoleIndex, -1);
		savedCameraOffset = Viewport.getInstance().offset;
		if (skillSlot < 0) {
			GameCanvas.heroes[currentRoleIndex].level = 0;
			GameCanvas.heroes[currentRoleIndex].flashCount = 0;
			GameCanvas.heroes[currentRoleIndex].resetSkill();

			GameCanvas.heroes[currentRoleIndex].setState((byte) 0);
		} else {
			final short falseIndex = GameCanvas.heroes[currentRoleIndex].getSkillCost();
			GameCanvas.heroes[0].level = (short) (((GameCanvas.heroes[0].level * 10) / BattleView.maxSp[BattleView.rank]) * 100 / 10);
			BattleView.rank = (byte) (BattleView.rank - GameCanvas.heroes[0].getSkillCost());
			if (GameCanvas.heroes[0].level == BattleView.maxSp[falseIndex - 1])
				GameCanvas.heroes[0].level = 0;
		}
		// The state is switched last, after the flags and camera are set. States 11 and 12 read
		// them from the next update onward.
		setState(bType);
	}

	/**
	 * Runs one battle tick in three parts: win/defeat checks, the state machine, and key handling.
	 * The defeat check runs after the win check, so a lost lead hero overrides victory.
	 */
	public final void update() {
		try {
			boolean bFinished = true;
			for (int i = 0; i < BattleView.enemies.length; i++) {
				if (BattleView.enemies[i].enabled) {
					bFinished = false;
					break;
				}
			}
			// This runs every frame. After the victory sequence, state goes back to 1 each tick,
			// and step 4 immediately returns it to 20.
			if (bFinished) {
				setState((byte) 1);
			}
			if (GameCanvas.hero.hp <= 0) {
				setState((byte) 2);
			}
			// With no charge left, the lead's paused flag is cleared so the ready animation can
			// play again later.
			if (BattleView.rank == 0) {
				GameCanvas.heroes[0].paused = 0;
			}
			switch (BattleView.state) {
			case 0:
				if (!GameCanvas.pauseMenuOpen) {
					if (currentTaskIndex > 0) {
						currentTaskIndex--;
					}
					if (currentTaskIndex == 0) {
						currentTaskIndex = -1;
					}
				}

				for (int i = 0; i < BattleView.enemies.length; i++) {
					BattleView.enemies[i].think();
				}
				for (int i = 0; i < GameCanvas.heroes.length; i++) {
					if (GameCanvas.heroes[i].active) {
						GameCanvas.heroes[i].update();
					}
				}
				break;
			case 1:

				switch (actionState) {
				// The battle keeps animating for 6 frames. Then every living hero receives the
				// experience once, and the sequence moves to the victory pose.
				case 0: {
					for (int i = 0; i < BattleView.enemies.length; i++) {
						BattleView.enemies[i].think();
					}
					for (int i = 0; i < GameCanvas.heroes.length; i++) {
						GameCanvas.heroes[i].update();
					}
					if (counterReached(5)) {
						int exp = calculateExp();
						for (int i = 0; i < GameCanvas.heroes.length; i++) {
							if (GameCanvas.heroes[i].hp > 0) {
								GameCanvas.heroes[i].exp += exp;
							}
						}
						counter = 0;
						actionState = 1;
					}
				}
					break;
				case 1: {
					activateAll();
					for (int i = 0; i < GameCanvas.heroes.length; i++) {
						GameCanvas.heroes[i].update();
						if (GameCanvas.heroes[i].hp > 0) {
							GameCanvas.heroes[i].setAction((byte) 4);
							GameCanvas.heroes[i].updateFrame();
						}
					}
					actionState = 2;
				}
					break;
				case 2: {
					curY = GameCanvas.screenWidth;
					backGroundX = -GameCanvas.screenWidth;
					actionState = 3;
				}
					break;
				// Each frame gains at most one level per hero, refilling HP. A hero that could
				// level again is not marked done, so it is processed again next frame. Heroes that
				// cannot level are marked done immediately. For example, experience for two levels
				// takes two frames.
				case 3: {
					// 逐帧结算升级，直到所有角色都结算完毕
					for (int i = 0; i < GameCanvas.heroes.length; i++) {
						if (GameCanvas.heroes[i].canLevelUp()) {
							GameCanvas.heroes[i].exp -= GameCanvas.heroes[i].getNextLevelExp();
							GameCanvas.heroes[i].heroLevel++;
							GameCanvas.heroes[i].hp = GameCanvas.heroes[i].getMaxHp();
							if (GameCanvas.heroes[i].canLevelUp()) {
								continue;
							}
							GameCanvas.heroes[i].leveledUp = true;
						}
						GameCanvas.heroes[i].levelUpDone = true;
					}
					boolean allDone = true;
					for (int i = 0; i < GameCanvas.heroes.length; i++) {
						if (!GameCanvas.heroes[i].levelUpDone) {
							allDone = false;
							break;
						}
					}
					if (allDone) {
						actionState = 4;
					}
				}
					break;
				// actionState is left at 4 because paint() uses it to draw the result panels in
				// state 20.
				case 4:
					activateAll();
					Viewport.getInstance();
					setState((byte) 20);
					break;
				default:
					break;
				}
				break;
			// Defeat sequence. It animates 21 frames, freezes everyone, then plays the death
			// action (50) for the fallen and action 4 for survivors. It passes through steps 2 and
			// 3 one frame each, waits 16 frames, and after 41 more frames hands over with
			// battleState 7.
			case 2:
				switch (actionState) {
				case 0:
					for (int i = 0; i < BattleView.enemies.length; i++) {
						BattleView.enemies[i].think();
					}
					for (int i = 0; i < GameCanvas.heroes.length; i++) {
						GameCanvas.heroes[i].update();
					}
					if (counterReached(20)) {
						counter = 0;
						deactivateOthers(-1, -1);
						actionState = 1;
					}
					break;
				case 1:
					activateAll();
					for (int i = 0; i < GameCanvas.heroes.length; i++) {
						GameCanvas.heroes[i].update();
						if (GameCanvas.heroes[i].hp <= 0) {
							GameCanvas.heroes[i].setAction((byte) 50);
							GameCanvas.heroes[i].updateFrame();
						} else {
							GameCanvas.heroes[i].setAction((byte) 4);
							GameCanvas.heroes[i].updateFrame();
						}
					}
					actionState = 2;
					break;
				case 2:
					actionState = 3;
					break;
				case 3:
					actionState = 4;
					break;
				case 4:
					if (counterReached(15)) {
						counter = 0;
						actionState = 6;
					}
					break;
				case 5:
					if (counterReached(15)) {
						actionState = 6;
					}
					break;
				case 6:
					if (counterReached(40)) {
						Viewport.getInstance();
						GameCanvas.battleState = 7;
						actionState = 0;
					}
					break;
				default:
					break;
				}
				break;
			case 3:
				break;
			case 4:
				for (int i = 0; i < BattleView.enemies.length; i++) {
					BattleView.enemies[i].think();
				}
				for (int i = 0; i < GameCanvas.heroes.length; i++) {
					if (GameCanvas.heroes[i].active) {
						GameCanvas.heroes[i].update();
					}
				}
				break;
			// Lead-skill sequence. The camera moves to the role, then 12 frames pass before the
			// world resumes with only active heroes updating. The camera then returns, everyone is
			// released and the battle goes back to state 0.
			case 11:
				switch (actionState) {
				case 0:
					if (moveCameraToHero((byte) BattleView.currentRoleIndex)) {
						GameCanvas.heroes[BattleView.currentRoleIndex].aggressive = true;
						actionState = 1;
					}
					break;
				case 1:
					if (runtimes++ > 10) {
						runtimes = 0;
						actionState = 2;
					}
					break;
				case 2:
					for (int i = 0; i < BattleView.enemies.length; i++) {
						BattleView.enemies[i].think();
					}
					for (int i = 0; i < GameCanvas.heroes.length; i++) {
						if (GameCanvas.heroes[i].active) {
							GameCanvas.heroes[i].update();
						}
					}
					if (moveCameraBack()) {
						activateAll();
						specialRunning = false;
						GameCanvas.heroes[BattleView.currentRoleIndex].setState((byte) 15);
						setState((byte) 0);
						actionState = 0;
					}
					break;
				default:
					break;
				}
				break;
			// Partner-special sequence, driven by the actionTimer that paint() increments. It
			// resets every hero's timer and ends by setting the role to state 9 and clearing
			// partnerSpecialActive.
			case 12:
				switch (actionState) {
				case 0:
					if (moveCameraToHero((byte) BattleView.currentRoleIndex)) {
						GameCanvas.heroes[BattleView.currentRoleIndex].aggressive = true;
						actionState = 1;
					}
					break;
				case 1:
					if (GameCanvas.heroes[BattleView.currentRoleIndex].actionTimer > 10) {
						GameCanvas.heroes[BattleView.currentRoleIndex].actionTimer = 0;
						actionState = 2;
					}
					break;
				case 2:
					if (moveCameraBack()) {
						activateAll();
						actionState = 3;
					}
					break;
				case 3: {
					for (int i = 0; i < BattleView.enemies.length; i++) {
						BattleView.enemies[i].think();
					}
					for (int i = 0; i < GameCanvas.heroes.length; i++) {
						GameCanvas.heroes[i].actionTimer = 0;

						if (GameCanvas.heroes[i].active) {
							GameCanvas.heroes[i].update();
						}
					}

					specialRunning = false;
					GameCanvas.heroes[BattleView.currentRoleIndex].setState((byte) 9);
					partnerSpecialActive = false;
					setState((byte) 0);
					actionState = 0;
				}
					break;
				default:
					break;
				}
				break;
			// Hero 0 moves left 8 pixels per frame. After 11 frames (88 pixels), battleState
			// becomes 7.
			case 15:
				GameCanvas.heroes[0].battleX -= 8;
				if (counterReached(10)) {
					counter = 0;
					GameCanvas.battleState = 7;
				}
				break;
			// States without their own case, including the menu (19) and results (20), make every
			// enemy think and every hero update regardless of the active flag.
			default:
				for (int i = 0; i < BattleView.enemies.length; i++) {
					BattleView.enemies[i].think();
				}
				for (int i = 0; i < GameCanvas.heroes.length; i++) {
					GameCanvas.heroes[i].update();
				}
				break;
			}

			// state != 19 is tested first, so key 17 is not consumed here while the menu is open,
			// where it confirms.
			if (BattleView.state != 19
					&& GameCanvas.consumeKey(17)
					&& BattleView.state != 20
					&& BattleView.state != 1) {
				GameCanvas.menuCursor = 0;
				GameCanvas.pauseMenuOpen = true;
				GameCanvas.resetInput();
				return;
			}
			// Opening the menu freezes all heroes and enemies. Leaving it with key 18 restores the
			// previous state and reactivates everyone.
			if (BattleView.state == 0 && GameCanvas.consumeKey(18)) {
				deactivateOthers(-1, -1);
				setState((byte) 19);
			}
			switch (BattleView.state) {
			case 0:
				// A skill needs battleState 5, no special in progress and a stationary lead hero.
				// selectedSkillId is set before the cost test, even when the test fails.
				if (GameCanvas.battleState == 5) {
					if (!heroSkillActive && !partnerSpecialActive && BattleView.state != 12
							&& !GameCanvas.heroes[0].moving) {
						if (GameCanvas.consumeKey(1) && skillSlots[0][1] > 0) {
							BattleView.selectedSkillId = skillSlots[0][0];
							if (rank >= GameCanvas.heroes[0].getSkillCost()) {
								BattleView.heroSkillActive = true;
								startSkill((short) 0, (byte) 11, 0);
								GameCanvas.resetInput();
							}
						}
						if (GameCanvas.consumeKey(7) && skillSlots[1][1] > 0) {
							BattleView.selectedSkillId = skillSlots[1][0];
							if (rank >= GameCanvas.heroes[0].getSkillCost()) {
								BattleView.heroSkillActive = true;
								startSkill((short) 0, (byte) 11, 1);
								GameCanvas.resetInput();
							}
						}
					}
					// The partner special needs exactly two heroes and a living partner at full
					// charge.
					if (GameCanvas.heroes.length == 2
							&& GameCanvas.consumeKey(2)
							&& GameCanvas.heroes[1].hp > 0
							&& GameCanvas.heroes[1].level >= GameCanvas.heroes[1].maxSp
							&& BattleView.state != 12
							&& !BattleView.specialRunning
							&& !GameCanvas.heroes[1].moving) {
						GameCanvas.heroes[1].paused = 0;
						BattleView.partnerSpecialActive = true;
						startSkill((short) 1, (byte) 12, -1);
					}
					return;
				}
				return;
			case 19: {
				int num = GameData.countItems(GameData.itemStock);
				if (menuRank < 0) {
					if (GameCanvas.consumeKey(10) || GameCanvas.consumeKey(4)) {
						menuType--;
						if (menuType < 0) {
							menuType = 1;
						}
						subSelect = 0;
						scrollPosition = 0;
						menuListOffset = 0;
					}
					if (GameCanvas.consumeKey(12) || GameCanvas.consumeKey(6)) {
						menuType++;
						if (menuType > 1) {
							menuType = 0;
						}
						subSelect = 0;
						scrollPosition = 0;
						menuListOffset = 0;
					}
					// Moving up from the first row wraps to the last item. If everything fits,
					// only the cursor moves. Otherwise the window scrolls to the end: with 8 items
					// and 5 rows, this gives cursor row 4 and scroll 3.
					if (GameCanvas.consumeKey(11) || GameCanvas.consumeKey(2)) {
						subSelect--;
						if (subSelect < 0) {
							subSelect = (byte) (num - 1);
							if (num <= itemListCount) {
								menuListOffset = num - 1;
								scrollPosition = 0;
								return;
							}
							menuListOffset = itemListCount - 1;
							scrollPosition = num - itemListCount;
							return;
						}
						menuListOffset--;
						if (menuListOffset < 0) {
							menuListOffset = 0;
							scrollPosition--;
							if (scrollPosition < 0)
								scrollPosition = 0;
						}
					}
					// Moving down from the last row wraps to the top. Past the window, the list
					// scrolls instead, capped at count minus 5. For example, with 8 items, going
					// from item 4 to 5 gives scroll 1 with the cursor kept at row 4.
					if (GameCanvas.consumeKey(13) || GameCanvas.consumeKey(8)) {
						subSelect++;
						if (subSelect >= num) {
							subSelect = 0;
							menuListOffset = 0;
							scrollPosition = 0;
							return;
						}
						menuListOffset++;
						if (num <= itemListCount) {
							if (menuListOffset >= num)
								menuListOffset = num - 1;
						} else if (menuListOffset >= itemListCount) {
							menuListOffset = (short) (itemListCount - 1);
							scrollPosition++;
							if (scrollPosition >= num - itemListCount)
								scrollPosition = (short) (num - itemListCount);
						}
					}
					// Confirm on the item tab with at least one item switches to choosing a hero.
					if (num > 0
							&& (GameCanvas.isConfirmPressed() || GameCanvas.consumeKey(17))
							&& menuType == 0) {
						menuRank = 0;
						if (num > 0) {
							// 道具编号的百位表示使用方式
							subMenuType = GameData.itemStock[subSelect][0] / 100 % 10;
						}
					}
					if (GameCanvas.consumeKey(18)) {
						menuType = 0;
						subSelect = 0;
						menuRank = -1;
						scrollPosition = 0;
						menuListOffset = 0;
						activateAll();
						setState(lastState);
						return;
					}
					return;
				}
				// Hero selection wraps in both directions.
				if (GameCanvas.consumeKey(11) || GameCanvas.consumeKey(2)) {
					menuRank--;
					if (menuRank < 0)
						menuRank = (byte) (GameCanvas.heroes.length - 1);
				}
				if (GameCanvas.consumeKey(13) || GameCanvas.consumeKey(8)) {
					menuRank++;
					if (menuRank >= GameCanvas.heroes.length)
						menuRank = 0;
				}
				// A dead hero can be chosen only for type 2, which heals the hero and sets its
				// state to 4. Type 0 heals the chosen hero, type 1 heals every hero, and type 4
				// raises charge. Column 2 of the item row is the amount.
				if ((GameCanvas.isConfirmPressed() || GameCanvas.consumeKey(17))
						&& (GameCanvas.heroes[menuRank].hp > 0 || subMenuType == 2)) {
					if (subMenuType == 0) {
						GameMenu.addRoleHp(GameMenu.getRoleId(menuRank),
								GameData.getItemRow(GameData.itemStock[subSelect][0])[2]);
					} else if (subMenuType == 1) {
						for (int i2 = 0; i2 < GameCanvas.heroes.length; i2++) {
							GameMenu.addRoleHp(GameMenu.getRoleId(i2),
									GameData.getItemRow(GameData.itemStock[subSelect][0])[2]);
						}
					} else if (subMenuType == 2) {
						GameMenu.addRoleHp(GameMenu.getRoleId(menuRank),
								GameData.getItemRow(GameData.itemStock[subSelect][0])[2]);
						GameCanvas.heroes[menuRank].setState((byte) 4);
					} else if (subMenuType == 4) {
						// Partners gain charge on level, capped at maxSp. The lead hero goes
						// through addCharge instead.
						if (menuRank != 0) {
							Monster target = GameCanvas.heroes[menuRank];
							final short buff_add = GameData
									.getItemRow(GameData.itemStock[subSelect][0])[2];
							target.level += buff_add;
							if (target.level >= target.maxSp) {
								target.level = target.maxSp;
							}
						} else {
							GameCanvas.heroes[menuRank]
									.addCharge(GameData.getItemRow(GameData.itemStock[subSelect][0])[2]);
						}
					}
					// One unit is removed after every confirmed use. The menu then returns to the
					// top of the item list.
					GameData.getInstance().removeItem(GameData.itemStock[subSelect][0], (short) 1);
					subSelect = 0;
					menuRank = -1;
					scrollPosition = 0;
					menuListOffset = 0;
				}
				if (GameCanvas.consumeKey(18)) {
					menuRank = -1;
				}
				return;
			}
			// Confirm is accepted only once paint() has finished the panels and counted more than
			// 12 frames. Money is then added and clamped to 0..maxMoney, items with a positive
			// count are added, and the battle ends with battleState 6 and state -1.
			case 20:
				if (bActionFinished) {
					if (waitFrame > 12) {
						if (GameCanvas.isConfirmPressed() || GameCanvas.consumeKey(17)) {
							actionState = 0;
							if (rewards != null) {
								int money = GameData.money + rewards[0][1];
								GameData.money = money;
								if (money > GameData.maxMoney) {
									GameData.money = GameData.maxMoney;
								}
								if (GameData.money < 0) {
									GameData.money = 0;
								}
								for (int i = 1; i < rewards.length; i++) {
									if (rewards[i][1] > 0) {
										GameData.getInstance().addItem(rewards[i][0], rewards[i][1]);
									}
								}
							}
							counter = 0;
							currentLevel = 0;
							bActionFinished = false;
							waitFrame = 0;
							GameCanvas.battleState = 6;
							BattleView.state = -1;
						}
						GameCanvas.resetInput();
						return;
					}
					GameCanvas.resetInput();
				}
				return;
			default:
				return;
			}
		} catch (final Exception e) {
			e.printStackTrace();
			new StringBuffer().append("fire Tick====>").append(e.toString()).toString();
		}
	}

	/**
	 * Rolls the spoils for the whole battle. If any enemy's type has a negative drop id in column
	 * 9, nothing drops and the money stays 0. Otherwise each enemy adds random money between
	 * columns 1 and 2 of its drop row. Its {item, percent} pairs from column 3 onward drop when
	 * nextRandom(100) is below the percent, and repeated drops of the same item add to its count.
	 */
	public final void prepareRewards() {
		boolean hasLoot = true;
		rewards = new short[1][2];
		for (short i = 0; i < BattleView.enemies.length; i++) {
			final short enemyId = Creature.indexOfEnemy(BattleView.enemies[i].stage);
			// 有敌人不掉落时不计算奖励
			if (GameData.enemyData[enemyId][9] < 0) {
				hasLoot = false;
				break;
			}
		}
		if (hasLoot) {
			for (short i = 0; i < BattleView.enemies.length; i++) {
				final short typeIndex = Creature.indexOfEnemy(BattleView.enemies[i].stage);
				final short dropId = GameData.enemyData[typeIndex][9];
				rewards[0][1] += (short) Blitter.randomBetween(
						GameData.dropData[findIndexById(dropId)][1],
						GameData.dropData[findIndexById(dropId)][2]);
				for (short j = 3; j < GameData.dropData[findIndexById(dropId)].length; j += 2) {
					if (GameData.dropData[findIndexById(dropId)][j] != -1
							&& GameData.dropData[findIndexById(dropId)][j + 1] != -1
							&& Blitter.nextRandom(100) < GameData.dropData[findIndexById(dropId)][j + 1]) {
						short id = GameData.dropData[findIndexById(dropId)][j];
						boolean bExit = false;
						for (short k = 0; k < rewards.length; k++) {
							if (rewards[k][0] == id) {
								rewards[k][1]++;
								bExit = true;
								break;
							}
						}
						if (!bExit) {
							short[] toAdd = new short[] { id, 1 };
							rewards = Blitter.insertRow(rewards,
									(short) rewards.length, toAdd);
						}
					}
				}
			}
		}
		// Also resets the level-up panel and allocates the HUD arrays. paint() needs both, so this
		// must run before a battle is first drawn.
		selectIndex = 10;
		backGroundX2 = -GameCanvas.screenWidth;
		bActionFinished = false;
		heroHpPercent = new short[GameCanvas.heroes.length];
		heroSpPercent = new short[GameCanvas.heroes.length];
	}

	/**
	 * Post-increments the counter and does not reset it. After counter is set to 0, the call with
	 * limit 5 returns true on the sixth call.
	 */
	private static boolean counterReached(int limit) {
		if (counter++ >= limit) {
			return true;
		}
		return false;
	}

	/**
	 * Marks every hero except index bufferType and every enemy except index bufferIndex as
	 * inactive. Passing -1 freezes everything.
	 */
	private static void deactivateOthers(int bufferType, int bufferIndex) {
		for (byte i = 0; i < GameCanvas.heroes.length; i++) {
			if (i != bufferType)
				GameCanvas.heroes[i].active = false;
		}
		for (byte i = 0; i < BattleView.enemies.length; i++) {
			if (i != bufferIndex) {
				BattleView.enemies[i].active = false;
			}
		}
	}

	private static void activateAll() {
		for (byte i = 0; i < GameCanvas.heroes.length; i++) {
			GameCanvas.heroes[i].active = true;
		}
		for (byte i = 0; i < BattleView.enemies.length; i++) {
			BattleView.enemies[i].active = true;
		}
	}

	/**
	 * Clears per-hero battle flags, effects and timers, drops the enemy and HUD arrays, and
	 * revives fallen partners (not hero 0) with 1 HP. A new battle needs enemies and
	 * prepareRewards() again before it is drawn.
	 */
	public final void clearBattle() {
		if (GameCanvas.heroes != null) {
			for (short i = 0; i < GameCanvas.heroes.length; i++) {
				for (int j = 0; j < GameCanvas.heroes[i].effects.length; j++) {
					GameCanvas.heroes[i].effects[j] = null;
				}
				GameCanvas.heroes[i].active = true;
				GameCanvas.heroes[i].levelUpDone = false;
				GameCanvas.heroes[i].leveledUp = false;
				GameCanvas.heroes[i].aggroTarget = 0;
				GameCanvas.heroes[i].flashCount = 0;
				GameCanvas.heroes[i].state = -1;
				GameCanvas.heroes[i].previousState = -1;
				GameCanvas.heroes[i].animFrame = 0;
				GameCanvas.heroes[i].actionTimer = 0;
				GameCanvas.heroes[i].effectTimer = 0;
				GameCanvas.heroes[i].aggressive = false;
				GameCanvas.heroes[i].idle = true;
				GameCanvas.heroes[i].paused = 0;
			}
		}
		GameCanvas.hero.updateFrame();
		BattleView.enemies = null;
		this.heroHpPercent = null;
		this.heroSpPercent = null;
		BattleView.targetEnemy = 0;
		BattleView.counter = 0;
		BattleView.currentRoleIndex = -1;
		BattleView.runtimes = 0;
		BattleView.selectedSkillId = 0;
		BattleView.heroSkillActive = false;
		BattleView.specialRunning = false;
		BattleView.partnerSpecialActive = false;
		for (short i = 0; i < GameCanvas.heroes.length; i++) {
			if ((GameCanvas.heroes[i].hp <= 0) && (i != 0)) {
				GameCanvas.heroes[i].hp = 1;
			}
		}

	}

	/**
	 * Draws the item list with counts and the hero boxes used to choose a target. When every item
	 * fits, all are drawn. Otherwise the window starting at scrollPosition is drawn. Rows are
	 * spaced 140 / visibleRows apart from y 65; for example, 5 rows land at 65, 93, 121, 149 and
	 * 177.
	 */
	private void paintItemMenu(final Graphics g) {
		final int startX = 25;
		final int startY = 50;
		final int formWidth = 85;
		final int formHeight = 170;
		viewRows = GameData.countItems(GameData.itemStock) - GameMenu.getInstance().visibleRows;
		GameMenu.drawScrollBar(g, startX, startY, formWidth, formHeight,
				viewRows, scrollPosition);
		final int num = GameData.countItems(GameData.itemStock);
		int lineY = 0;
		if (num <= GameMenu.getInstance().visibleRows) {
			for (int i = 0; i < num; i++) {
				lineY = 65 + i * 140 / GameMenu.getInstance().visibleRows;
				if (i == subSelect) {
					GameMenu.drawHighlight(g, 32,
							70 + i * 140 / GameMenu.getInstance().visibleRows - 1,
							68, GameCanvas.lineHeight - 10);

					GameMenu.drawText(g,
							GameData
									.getItemStrings(GameData.itemStock[i][0])[0],
							22 + GameMenu.frameCornerImage.getWidth(), lineY, 0,
							0xffffff);

					GameMenu.drawText(g,
							new StringBuffer().append("").append(GameData.itemStock[i][1])
									.toString(), 112 - GameMenu.frameCornerImage.getWidth(),
							lineY, 24, 0xffffff);

				} else {
					GameMenu.drawText(g,
							GameData
									.getItemStrings(GameData.itemStock[i][0])[0],
							22 + GameMenu.frameCornerImage.getWidth(), lineY, 0, 0xa6927c);

					GameMenu.drawText(g,
							new StringBuffer().append("").append(GameData.itemStock[i][1])
									.toString(), 112 - GameMenu.frameCornerImage.getWidth(),
							lineY, 24, 0xa6927c);

				}
			}
		} else {
			for (int i = scrollPosition; i < GameMenu.getInstance().visibleRows + scrollPosition; i++) {
				lineY = 65 + 140 * (i - scrollPosition) / GameMenu.getInstance().visibleRows;
				if (i == subSelect) {
					GameMenu.drawTabBg(g, 32, lineY - 1, 63, GameCanvas.lineHeight);
					GameMenu.drawText(g,
							GameData
									.getItemStrings(GameData.itemStock[i][0])[0],
							22 + GameMenu.frameCornerImage.getWidth(), lineY, 0, 0xffffff);
					GameMenu.drawText(g,
							new StringBuffer().append("").append(GameData.itemStock[i][1])
									.toString(), 112 - GameMenu.frameCornerImage.getWidth() - 5,
							lineY, 24, 0xffffff);

				} else {
					GameMenu.drawText(g,
							GameData
									.getItemStrings(GameData.itemStock[i][0])[0],
							22 + GameMenu.frameCornerImage.getWidth(), lineY, 0, 0xa6927c);
					GameMenu.drawText(g,
							new StringBuffer().append("").append(GameData.itemStock[i][1])
									.toString(), 112 - GameMenu.frameCornerImage.getWidth() - 5,
							lineY, 24, 0xa6927c);
				}
			}
		}
		final int roleX = 115;
		final int boxSize = 100;
		final int boxHeight = 70;
		final int squareSpace = 75;
		final int topOffset = 60;

		int level, hp, maxHp, attack;
		// Hero boxes are spaced 75 pixels apart from y 60. Type 1 blinks every box. Types 0, 2 and
		// 4 blink only the hero at menuRank, so nothing blinks while menuRank is -1.
		for (int i = 0; i < GameCanvas.heroes.length; i++) {
			level = GameMenu.getRoleId(i);

			lineY = topOffset + i * squareSpace;
			GameMenu.drawBox(g, roleX, lineY, boxSize,
					boxHeight, false);
			if (subMenuType == 0) {
				if (i == menuRank && GameMenu.blinkOn(GameMenu.blinkPeriod, 2))
					GameMenu.drawBox(g, roleX, lineY, boxSize, boxHeight, true);
			} else if (subMenuType == 1) {
				if (GameMenu.blinkOn(GameMenu.blinkPeriod, 2))
					GameMenu.drawBox(g, roleX, lineY, boxSize, boxHeight, true);
			} else if (subMenuType == 2) {
				if (i == menuRank && GameMenu.blinkOn(GameMenu.blinkPeriod, 2))
					GameMenu.drawBox(g, roleX, lineY, boxSize, boxHeight, true);
			} else if (subMenuType == 4 && i == menuRank
					&& GameMenu.blinkOn(GameMenu.blinkPeriod, 2)) {
				GameMenu.drawBox(g, roleX, lineY, boxSize, boxHeight, true);
			}
			Image roleIcon = null;
			attack = GameMenu.getRoleLevel(level);
			hp = GameMenu.getRoleCurHp(level);
			maxHp = GameMenu.getRoleMaxHp(level);
			switch (level) {
			case 0:
				roleIcon = GameMenu.xtxGzzImage;
				break;
			case 1:
				roleIcon = GameMenu.xtxXykImage;
				break;
			default:
				break;
			}

			g.drawImage(roleIcon, roleX + GameMenu.frameCornerImage.getWidth() - 6,
					lineY + boxHeight - 9 - GameMenu.cdCImage.getHeight(), Graphics.BOTTOM
					| Graphics.LEFT);
			g.drawImage(GameMenu.djBarImage, 180, lineY + GameMenu.frameCornerImage.getHeight(), Graphics.TOP
					| Graphics.RIGHT);

			GameMenu.drawDigits(g, GameMenu.damageDigitsImage, attack,
					197, lineY + GameMenu.frameCornerImage.getHeight(), 10);
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

			GameMenu.drawDigits(g, GameMenu.digitFont, maxHp,
					215 - GameMenu.frameCornerImage.getWidth() - 5, lineY + boxHeight
					- 9 - GameMenu.cdCImage.getHeight() - GameMenu.digitFont.getHeight(), 12);

			// HP is written as "hp/maxHp", right-aligned. maxHp is drawn first, then the divider
			// and hp are shifted left by (digits + 1) * 5; for example, 1200 shifts them 25
			// pixels.
			Blitter.drawRegion(
					50, 0, 5, 7,
					215 - GameMenu.frameCornerImage.getWidth() - 5
							- (digitCount(maxHp) + 1) * 5,
					lineY + boxHeight - 9 - GameMenu.cdCImage.getHeight()
							- GameMenu.digitFont.getHeight(), g, GameMenu.digitFont, Blitter.TRANS_NONE, 0);
			GameMenu.drawDigits(g, GameMenu.digitFont, hp,
					215 - GameMenu.frameCornerImage.getWidth() - 5
							- (digitCount(maxHp) + 1) * 5,
					lineY + boxHeight - 9 - GameMenu.cdCImage.getHeight()
							- GameMenu.digitFont.getHeight(), 12);

		}
		final int dirCannel1 = -12;
		drawDescription(g, dirCannel1, 237);

	}

	//===========================================================================================================
	// 显示敌人状态
	//===========================================================================================================
	private static void drawEnemyStatus(Graphics g) {
		final int frameStartX = 2;
		final int frameStartY = 40;
		final int frameHeight = 140;
		//绘制边框
		GameMenu.drawFrameAt(g, frameStartX, frameStartY, GameCanvas.screenWidth - 
				frameStartX * 2, frameHeight);
		short name_i;
		for (int i = 0; i < BattleView.enemies.length; i++) {
			name_i = BattleView.enemies[i].stage;
			String name = name_i == 77 ? "白自在"
					: name_i != 53 && name_i == 76 ? "龙岛主" : "浣熊";
			name = name + " Lv " + BattleView.enemies[i].level;
			GameMenu.drawText(g, name, 10 + i % 2 * 93,
					60 + i / 2 * 60, 0, -1);

			// 绘制血条
			drawEnemyHP(g, BattleView.enemies[i],
					10 + i % 2 * 93, 95 + i / 2 * 60);
			//显示数字
			drawValueDivider(g, 10 + i % 2 * 93 - 2 + 26, 95 + i / 2 * 60 - 10,
					BattleView.enemies[i].hp,
					BattleView.enemies[i].getMaxHp());
		}
	}

	/**
	 * Draws a 52-pixel bar whose fill is 49 * hp / maxHp pixels; for example, 30 of 60 gives 24.
	 * The fill is five lines in a green gradient and is drawn only for enabled enemies. A maxHp of
	 * 0 throws.
	 */
	private static void drawEnemyHP(Graphics g, Creature enemy, int pointX,
			int pointY) {
		int curHp = enemy.hp;
		int maxHp = enemy.getMaxHp();
		int colorBack = 0x394d4c;
		int curWidth = 52;
		int maxWidth = 52;
		int height = 6;
		//画的血框
		g.setColor(colorBack);
		g.fillRect(pointX, pointY, maxWidth, height);
		g.setColor(0);
		g.drawRect(pointX, pointY, maxWidth - 1, height);

		curWidth = curHp * (maxWidth - 3) / maxHp;

		//血条
		if (enemy.enabled) {
			int[] color162 = new int[]{0x0d5301, 0x1cb904, 0x19ff0c, 0x1cb904, 0x0d5301};
			for (int i = 0; i < color162.length; i++) {
				g.setColor(color162[i]);
				g.drawLine(pointX + 1, pointY + 1 + i, pointX + 1 + curWidth,
						pointY + 1 + i);
			}
		}
	}

	private void drawDescription(Graphics g, int pointX, int pointY) {
		GameMenu.drawText(g, "说明：", 0x003, 247, 0, 0xffffff);
		if (GameData.countItems(GameData.itemStock) > 0) {
			String[] description = GameMenu.wrapText(GameData.getItemStrings(
					GameData.itemStock[subSelect][0])[1], GameCanvas.charWidth * 13);
			for (int i = 0; i < description.length; i++) {
				GameMenu.drawText(g, description[i], 0x003
						+ (GameCanvas.charWidth << 1) + 8, 247 + (i << 4), 0, 0xffffff);
			}
			return;
		}
		GameMenu.drawText(g, "无！", 0x003 + GameCanvas.charWidth * 3, 247,
				0, 0xffffff);
	}

	/**
	 * @param id
	 *            int
	 * @return int
	 */
	private static int findIndexById(int id) {
		int row = -1;
		for (int i = 0; i < GameData.dropData.length; i++) {
			if (GameData.dropData[i][0] == id) {
				row = i;
			}
		}
		return row;
	}

	/**
	 * Sums column 14 over each enemy's type row, then scales by the gap between the hero's level
	 * and the first enemy's level. A gap of 3 keeps 70% (95 becomes 66), 4 keeps 30%, 5 or more
	 * gives 1 per enemy, and any other gap gives the full sum.
	 */
	private int calculateExp() {
		int itemIndex = 0;
		for (int i = 0; i < BattleView.enemies.length; i++) {
			short type = BattleView.enemies[i].stage;
			short idx = -1;
			for (short j = 0; j < GameData.enemyData.length; j++) {
				if (GameData.enemyData[j][0] == type) {
					idx = j;
				}
			}
			itemIndex += GameData.enemyData[idx][14];
		}

		int realExp = 0;

		if (GameCanvas.hero.heroLevel - BattleView.enemies[0].level == 3)
			realExp = itemIndex * 7 / 10;
		else if (GameCanvas.hero.heroLevel - BattleView.enemies[0].level == 4)
			realExp = itemIndex * 3 / 10;
		else if (GameCanvas.hero.heroLevel - BattleView.enemies[0].level >= 5)
			realExp = BattleView.enemies.length;
		else
			realExp = itemIndex;
		return realExp;
	}

	/**
	 * Resets hero and enemy states, the pending enemy action, battleState and the skill flags and
	 * counters. Unlike clearBattle(), it does not change state or release arrays.
	 */
	public static void resetBattle() {
		if (GameCanvas.heroes != null) {
			for (int i = 0; i < GameCanvas.heroes.length; i++) {
				GameCanvas.heroes[i].state = -1;
			}
		}
		if (BattleView.enemies != null) {
			for (int i = 0; i < BattleView.enemies.length; i++) {
				BattleView.enemies[i].pendingAction = -1;
				BattleView.enemies[i].state = -1;
			}
		}
		GameCanvas.battleState = 0;
		BattleView.targetEnemy = 0;
		BattleView.counter = 0;
		BattleView.actionState = 0;
		BattleView.currentRoleIndex = -1;
		BattleView.runtimes = 0;
		BattleView.selectedSkillId = 0;
		BattleView.heroSkillActive = false;
		BattleView.specialRunning = false;
		BattleView.partnerSpecialActive = false;
	}

	/**
	 * Arms the four-frame countdown that state 0 of update() runs down.
	 */
	public static void setDelay(byte d) {
		BattleView.currentTaskIndex = 4;
	}
}
