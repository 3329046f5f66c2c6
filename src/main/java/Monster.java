/*
 * Drives one combatant both on the tile map and in battle, keeping its animation, position, stats
 * and battle state in one object built on Walker. setup must run first: it picks the stage's
 * animation resource and box size, and the drawing and frame methods all read that resource. On
 * the map, tick turns held keys into turns and steps, moveBy clips each step against obstacles and
 * tiles, and stepAndCheck can start a path that moveAlongPath then follows to its last cell. In
 * battle, update runs once per frame: stage 0 reads keys and gains charge, other stages run a
 * table-driven state machine through setState, and checkHitByEnemy tests the body box that
 * drawSprite rebuilds against each enemy's strike box to apply damage. Stats come from the
 * GameData role row (stage 0) or team row (other stages), scaled by heroLevel, plus columns of the
 * equipped items.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Stage 0 is steered by keys and reads GameData.roleData; any other stage is driven by update's
 * state machine and reads its GameData.teamData row, found by indexOfType(stage).
 */
public final class Monster extends Walker {
  /**
   * Three equipment slots; a slot adds its GameData item row to the stat getters only when its id
   * is above 0, so 0 marks an empty slot.
   */
  public int[] equipmentIds = {
    0, 0, 0
  };
  /**
   * Set only by setup for stages 0 and 1; drawSprite, paint, getFrameValue, advanceFrame and the
   * quad queries all dereference it.
   */
  private CartoonResource cartoon = null;
  /**
   * Compared against getNextLevelExp by canLevelUp.
   */
  public int exp = 0;
  /**
   * Box from quad layer 0 of the current frame, rebuilt on each drawSprite call and left null when
   * that frame has no such quads.
   */
  public int[] strikeRect;
  /**
   * Box from quad layer 1; checkHitByEnemy tests it against every enemy's strikeRect, so it must
   * be rebuilt by drawSprite before the hit test means anything.
   */
  private int[] bodyRect;
  /**
   * Index into GameCanvas.heroes whose defense and criticalHit flag checkHitByEnemy uses when
   * computing damage.
   */
  public short targetIndex = -1;
  /**
   * While nonzero, checkHitByEnemy stores no number for a hit and drawSprite draws no floating
   * damage numbers.
   */
  public short criticalHit = 0;
  /**
   * When true, checkTargetInRange aims at the enemy with the smallest battleX, getSkillId never
   * picks the team row's second skill, and states 8 and 9 may face left.
   */
  public boolean aggressive = false;
  /**
   * Gate for the random roll in battle state 0; state 8 sets it back to true when its animation
   * ends, and action 7 recovery does too.
   */
  public boolean idle = true;
  public short pendingStep = 0;
  public boolean leveledUp = false;
  public boolean levelUpDone = false;
  public Sprite hitAnim = new Sprite();
  public Sprite defenseBox = new Sprite();
  public Sprite attackBox = new Sprite();
  public Sprite readyAnim = new Sprite();
  /**
   * Upper limit for level, the charge value; update clamps to it for every stage.
   */
  public short maxSp = 100;
  /**
   * Signed HP delta of the last hit, always negative and at most -1, added to hp with a clamp to
   * 0..getMaxHp.
   */
  public int hpChange = 0;
  /**
   * While set on stage 0, setAction turns a requested action 1 into action 16.
   */
  public boolean dashing = false;
  public Creature hitTarget = null;
  public byte paused = 0;
  public int actionTimer = 0;
  public int effectTimer = 0;
  /**
   * Battle state driven by setState and read by update's switches; -1 means no state branch
   * applies.
   */
  public byte state = -1;
  public byte previousState = -1;
  /**
   * Left limit that battle state 4 stops at when hero 0 stands at battleX 30 or less.
   */
  public short homeX = -1;
  /**
   * While true, tick follows pathCells instead of reading keys; stepAndCheck sets it, and it is
   * cleared at the path's end or when moveBy is clipped by an obstacle.
   */
  public boolean pathActive = false;
  /**
   * Tile column recorded when stepAndCheck hits a wall; moveAlongPath compares it with the path's
   * columns to pick which axis the first two cells move along.
   */
  private int lastColumn = 0;
  public boolean blocked2 = false;
  /**
   * Horizontal reach in pixels used by checkTargetInRange and battle state 5.
   */
  private short aggroRange = 20;
  /**
   * Frames spent in battle state 0 since the last roll, compared with team column 14.
   */
  private short idleTimer = 0;
  /**
   * Enemy index chosen by checkTargetInRange and checked by battle state 9.
   */
  short aggroTarget = 0;
  /**
   * Consecutive update calls that stage 0 has spent walking left at the left edge; more than 10
   * starts the escape countdown.
   */
  private byte escapeHoldTimer;
  /**
   * Escape countdown set to 40 on entering state 12 and lowered once per update; reaching 0 in
   * state 12 sets battle state 15.
   */
  private byte escapeTimer;

  /**
   * Only zeroes the escape counters; stage, stats and animation come from setup.
   */
  public Monster() {
    GameData.getInstance();
    this.escapeHoldTimer = 0;
    this.escapeTimer = 0;
  }

  /**
   * Stage picks the animation resource and the 6x6 half-size box; when resumed is false, id
   * becomes heroLevel, hp is filled and the charge level cleared, while a resumed unit keeps its
   * values. The unit then ends at its tile position, in action 0 and facing the given direction.
   */
  public final void setup(int newStage, int x, int y, int id, int facing, boolean resumed) {
    this.stage = (short)newStage;
    this.maxStep = 8;
        switch (this.stage) {
            case 0:
                this.halfWidth = 6;
                this.halfHeight = 6;
                this.frameCol = 43;
                this.cartoon = GameCanvas.aniShipotian;
                this.phase = 0;
                break;
            case 1:
                this.halfWidth = 6;
                this.halfHeight = 6;
                this.frameCol = 43;
                this.cartoon = GameCanvas.aniBaizizai;
                this.phase = 1;
                break;
            default:
                break;
        }
    // heroLevel must be set before getMaxHp, which scales by it; with a per-level 10 and base 50,
    // id 3 gives hp 80.
    if (!resumed) {
      this.heroLevel = (short)id;
      this.hp = this.getMaxHp();
      this.level = 0;
    }
    this.initFrames();
    this.setTilePosition(x, y);
    // Action 0 is the standing action whose tick branch reads keys.
    this.setAction((byte)0);
    this.setDirection((byte)facing);
    this.updateFrame();
  }

  /**
   * Battle drawing at battleX minus the viewport offset; it also advances the animation and
   * rebuilds both hit boxes, so it has to run each frame before update's hit test, and it ages the
   * floating numbers.
   */
  public final void drawSprite(final Graphics g1) {
    if (!this.visible) {
      return;
    } else {
      // Read the pause flag once so the frame advance and both box computations see the same
      // value.
      final boolean pauseMenuOpen = GameCanvas.pauseMenuOpen;
      final boolean wasActive = active;
      // Clearing both boxes first means a frame without quads leaves them null, which
      // checkHitByEnemy treats as no contact.
      strikeRect = null;
      bodyRect = null;
      mirrored = false;
      jumping = false;
      // Direction 3 is drawn mirrored; the flag also flips the hit boxes below.
      if (direction == 3) {
        mirrored = true;
      }
      if (hp > 0) {
        // The shadow is drawn only while alive; anchor 3 is HCENTER|VCENTER in MIDP Graphics.
        g1.drawImage(GameMenu.roleShadowImage, battleX - Viewport.getInstance().offset, battleY, 3);
      }
      CartoonResource.draw(g1, cartoon.images, this.cartoon, getFrameValue(), battleX - Viewport.getInstance().offset, battleY, mirrored, false);

      // Frames advance only while unpaused and active; animDone is true only on the call where the
      // sequence wraps to frame 0.
      if (!pauseMenuOpen && wasActive) {
        animDone = advanceFrame();
      }
      // The boxes are computed after the frame advance, so they match animIndex and animFrame as
      // they stand when update next runs.
      if (CartoonResource.getQuadCount(cartoon, animIndex, animFrame, 0) > 0) {
        strikeRect = new int[4];
        strikeRect = Walker.computeHitBox(this.cartoon, animIndex, animFrame, 0, 0, battleX - Viewport.getInstance().offset, battleY, this.mirrored, pauseMenuOpen);
      }
      if (CartoonResource.getQuadCount(cartoon, animIndex, animFrame, 1) > 0) {
        bodyRect = new int[4];
        bodyRect = Walker.computeHitBox(this.cartoon, animIndex, animFrame, 1, 0, battleX - Viewport.getInstance().offset, battleY, this.mirrored, pauseMenuOpen);
      }
      final Monster t = this;
      // State 6 shows the hit effect 20 pixels above the unit; state 12 shows the escape prompt at
      // fixed screen spots, with a bar fed by escapeTimer.
      switch (state) {
        case 6:
          hitAnim.drawIfVisible(g1, t.active, t.battleX - Viewport.getInstance().offset, t.battleY - 20);
          break;
        case 12:
          t.attackBox.drawIfVisible(g1, GameCanvas.heroes[0].active, 15, 150);
          GameMenu.drawHpBar(g1, 10, 158, 60, this.escapeTimer, false, 40);
          g1.drawString("逃跑", 30, 143, 20);
          break;
        default:
          break;
      }
      // Action 7 also shows the hit effect, so stage 0, which enters action 7 without state 6,
      // still gets it.
      switch (getAction()) {
        case 7:
          hitAnim.drawIfVisible(g1, t.active, t.battleX - Viewport.getInstance().offset, t.battleY - 20);
          break;
        default:
          break;
      }

      // floating damage numbers
      final Graphics g2 = g1;
      final Monster t2 = this;
      // spriteWidth is a frame counter held at 12; checkHitByEnemy resets it to 0 on each hit.
      if (t2.spriteWidth < 12) {
        t2.spriteWidth++;
      }
      // Each waypoints row is a floating number as {age, value}; rows younger than 12 age by one
      // per frame and are drawn with frameTable[age] giving the sideways drift and the rise.
      // Example: row 1 at age 3 draws at targetDx - frameTable[4][0] after aging, and 50 +
      // frameTable[4][1] pixels above targetDy.
      for (int i = 0; i < t2.waypoints.length; i++) {
        if (t2.waypoints[i][0] < 12) {
          t2.waypoints[i][0]++;
          int m = 0;
          // Even rows drift right, odd rows left, so numbers from consecutive hits spread apart.
          if (i == 0 || i == 2 || i == 4 || i == 6 || i == 8) {
            m = t2.frameTable[t2.waypoints[i][0]][0];
          } else {
            m = -t2.frameTable[t2.waypoints[i][0]][0];
          }
          if (t2.criticalHit == 0) {
            GameMenu.drawDigitsCentered(g2, GameMenu.hitNumImage, t2.waypoints[i][1], t2.targetDx + m, t2.targetDy - 50 - t2.frameTable[t2.waypoints[i][0]][1], 10, 10);
          }
        }
      }
      final Graphics g3 = g1;
      final Monster t3 = this;
      // A second number, the skill power, rises 4 pixels per frame for 10 frames: at spriteHeight
      // 5 it sits 70 pixels above targetDy.
      if (t3.spriteHeight < 10) {
        t3.spriteHeight++;
        GameMenu.drawDigitsCentered(g3, GameMenu.jiaxueNumImage, t3.getSkillPower(), t3.targetDx, t3.targetDy - 50 - (t3.spriteHeight << 2), 10, 10);
      }
    }
  }

  /**
   * Map drawing at pixel position minus the tile-map camera; unlike drawSprite it builds no hit
   * boxes and draws no overlays.
   */
  public final void paint(final Graphics g) {
    if (this.visible) {
      final Graphics g2 = g;
      final Monster t = this;
      final int drawX = t.pixelX - TileMap.cameraX;
      final int drawY = t.pixelY - TileMap.cameraY;
      final int b = drawX;
      final Graphics g3 = g2;
      final Monster t2 = t;
      t2.mirrored = false;
      t2.jumping = false;
      if (t2.direction == 3) {
        t2.mirrored = true;
      }
      // The shadow is drawn here whatever hp is, unlike drawSprite.
      g3.drawImage(GameMenu.roleShadowImage, b, drawY, 3);
      CartoonResource.draw(g2, t2.cartoon.images, t2.cartoon, t2.getFrameValue(), b, drawY, t2.mirrored, false);

      if (!GameCanvas.pauseMenuOpen) {
        t2.animDone = t2.advanceFrame();
      }
    }
  }

  /**
   * Returns the part id of the current frame inside the current animation sequence.
   */
  private int getFrameValue() {
    return this.cartoon.partIds[this.animIndex][this.animFrame];
  }

  /**
   * Each frame holds for partFlags plus one calls: with a hold of 2, ticks 1 and 2 keep the frame
   * and tick 3 moves on. Returns true only when the sequence wraps back to frame 0.
   */
  private boolean advanceFrame() {
    this.frameTick++;
    if (this.frameTick > this.cartoon.partFlags[this.animIndex][this.animFrame]) {
      this.animFrame++;
      this.frameTick = 0;
      if (this.animFrame >= this.cartoon.partIds[this.animIndex].length) {
        this.animFrame = 0;
        return true;
      }
    }
    return false;
  }

  /**
   * Map-mode movement from held keys, checked as pairs in a fixed order: 11/2 gives direction 0,
   * 13/8 direction 2, 10/4 direction 3, 12/6 direction 1. A key for another direction only turns
   * the unit on that call; holding it again moves one maxStep.
   */
  public final void tick() {
    if (this.visible) {
      switch (getAction()) {
        // Standing: the first step switches to action 16, and confirm with no direction held sets
        // the canvas interact flag.
        case 0:
          final Monster t = this;
          if (!GameCanvas.isKeyHeld(11) && !GameCanvas.isKeyHeld(2)) {
            if (!GameCanvas.isKeyHeld(13) && !GameCanvas.isKeyHeld(8)) {
              if (!GameCanvas.isKeyHeld(10) && !GameCanvas.isKeyHeld(4)) {
                if (!GameCanvas.isKeyHeld(12) && !GameCanvas.isKeyHeld(6)) {
                  if (GameCanvas.isConfirmPressed()) {
                    GameCanvas.instance.interactPressed = true;
                  }
                } else if (t.getDirection() != 1) {
                  t.setDirection((byte)1);
                  t.updateFrame();
                } else {
                  t.setAction((byte)16);
                  t.updateFrame();
                  t.moveStep();
                }
              } else if (t.getDirection() != 3) {
                t.setDirection((byte)3);
                t.updateFrame();
              } else {
                t.setAction((byte)16);
                t.updateFrame();
                t.moveStep();
              }
            } else if (t.getDirection() != 2) {
              t.setDirection((byte)2);
              t.updateFrame();
            } else {
              t.setAction((byte)16);
              t.updateFrame();
              t.moveStep();
            }
          } else if (t.getDirection() != 0) {
            t.setDirection((byte)0);
            t.updateFrame();
          } else {
            t.setAction((byte)16);
            t.updateFrame();
            t.moveStep();
          }
          break;
        // Walking: a running path takes priority over keys, and releasing all direction keys
        // returns to action 0.
        case 1:
          final Monster t2 = this;
          if (t2.pathActive) {
            t2.moveAlongPath();
          } else if (!GameCanvas.isKeyHeld(11) && !GameCanvas.isKeyHeld(2)) {
            if (!GameCanvas.isKeyHeld(13) && !GameCanvas.isKeyHeld(8)) {
              if (!GameCanvas.isKeyHeld(10) && !GameCanvas.isKeyHeld(4)) {
                if (!GameCanvas.isKeyHeld(12) && !GameCanvas.isKeyHeld(6)) {
                  t2.setAction((byte)0);
                  t2.updateFrame();
                } else if (t2.getDirection() != 1) {
                  t2.setDirection((byte)1);
                  t2.updateFrame();
                } else {
                  t2.moveStep();
                }
              } else if (t2.getDirection() != 3) {
                t2.setDirection((byte)3);
                t2.updateFrame();
              } else {
                t2.moveStep();
              }
            } else if (t2.getDirection() != 2) {
              t2.setDirection((byte)2);
              t2.updateFrame();
            } else {
              t2.moveStep();
            }
          } else if (t2.getDirection() != 0) {
            t2.setDirection((byte)0);
            t2.updateFrame();
          } else {
            t2.moveStep();
          }
          break;
        // Same handling as action 1; the early returns change nothing because nothing follows the
        // switch.
        case 16:
          final Monster t3 = this;
          if (t3.pathActive) {
            t3.moveAlongPath();
          } else if (!GameCanvas.isKeyHeld(11) && !GameCanvas.isKeyHeld(2)) {
            if (!GameCanvas.isKeyHeld(13) && !GameCanvas.isKeyHeld(8)) {
              if (!GameCanvas.isKeyHeld(10) && !GameCanvas.isKeyHeld(4)) {
                if (!GameCanvas.isKeyHeld(12) && !GameCanvas.isKeyHeld(6)) {
                  t3.setAction((byte)0);
                  t3.updateFrame();
                } else if (t3.getDirection() != 1) {
                  t3.setDirection((byte)1);
                  t3.updateFrame();
                  return;
                } else {
                  t3.moveStep();
                  return;
                }
              } else if (t3.getDirection() != 3) {
                t3.setDirection((byte)3);
                t3.updateFrame();
                return;
              } else {
                t3.moveStep();
                return;
              }
            } else if (t3.getDirection() != 2) {
              t3.setDirection((byte)2);
              t3.updateFrame();
              return;
            } else {
              t3.moveStep();
              return;
            }
          } else if (t3.getDirection() != 0) {
            t3.setDirection((byte)0);
            t3.updateFrame();
            return;
          } else {
            t3.moveStep();
            return;
          }

      }
    }
  }

  private boolean hasTarget() {
    if (hitTarget == null) {
      return false;
    } else if (!enabled) {
      return false;
    } else if (CartoonResource.getQuadCount(this.cartoon, animIndex, this.animFrame, 1) == 0) {
      return false;
    }
    return false;
  }

  /**
   * Tests this body box against every enemy's strike box and applies the first overlap found as
   * damage, records a floating number and returns true; returns false when nothing overlaps.
   */
  private boolean checkHitByEnemy() {
    // Action 21, set by state 16, makes the unit immune to hits, as does being inactive.
    if (!active || getAction() == 21) {

      return false;
    } else if (CartoonResource.getQuadCount(this.cartoon, animIndex, this.animFrame, 1) == 0) {
      return false;
    } else {
      for (int m = 0; m < BattleView.enemies.length; m++) {
        if (BattleView.enemies[m].strikeRect != null && bodyRect != null && TileMap.rectsOverlap(bodyRect[0], bodyRect[1], bodyRect[2], bodyRect[3], BattleView.enemies[m].strikeRect[0], BattleView.enemies[m].strikeRect[1], BattleView.enemies[m].strikeRect[2], BattleView.enemies[m].strikeRect[3])) {
          // The enemy's hitTimer counts overlapping frames and is raised before it selects the
          // bonus below, so a counter that was 0 picks the kind-1 bonus.
          BattleView.enemies[m].hitTimer++;
          // An enemy in state 11 hits with its skill: damage = attack * skill power / 100 -
          // defense + Blitter.nextRandom(4). With attack 40, power 150 and defense 20 that is 40
          // plus the random part.
          if (BattleView.enemies[m].state == 11) {
            this.moving = true;
            final Creature target = BattleView.enemies[m];
            final short targetIdx = this.targetIndex;
            final Creature targetRef = target;
            final Creature targetRef2 = target;
            short baseValue = 0;
            if (targetRef2.getSkillId() != -1) {
              final short[][] skills = GameData.skillData;
              final short kind = targetRef2.getSkillId();
              short found = -1;
              // Keeps the last skill row whose id matches, the same rule as indexOfId.
              for (short row = 0; row < GameData.skillData.length; row++) {
                if (GameData.skillData[row][0] == kind) {
                  found = row;
                }
              }
              baseValue = skills[found][1];
            }
            final short found2 = baseValue;
            final short speed = targetRef.getAttack();
            final short defense = GameCanvas.heroes[targetIdx].getDefense();
            int bonus = 0;
            GameCanvas.heroes[targetIdx].criticalHit = 0;
            final int roll = Blitter.nextRandom(4);
            short damage;
            // Damage never drops below 1, so every hit costs at least one HP.
            if ((damage = (short)(speed * found2 / 100 - defense + roll)) <= 0) {
              damage = 1;
            }
            this.hpChange = -damage;
          } else {
            final Creature target = BattleView.enemies[m];
            final short hitKind = BattleView.enemies[m].hitTimer;
            final short hitStage = BattleView.enemies[m].stage;
            final short targetIdx = this.targetIndex;
            final short s3 = hitStage;
            final short s4 = hitKind;
            final Creature targetRef = target;
            final short sStage = s3;
            final short sKind = s4;
            int bonus = 0;
            // Plain hits add a bonus chosen by the enemy's stage (10, 11 or 12) and its hitTimer;
            // any other pair adds 0.
            switch (sStage) {
              case 10:

                switch (sKind) {
                  case 0:
                    bonus = 10;
                    break;
                  case 1:
                    bonus = 8;
                    break;
                  case 2:
                    bonus = 27;
                    break;
                  default:

                }
                break;
              case 11:
                switch (sKind) {
                  case 0:
                    bonus = 3;
                    break;
                  case 1:
                    bonus = 4;
                    break;
                  case 2:
                    bonus = 5;
                    break;
                  default:

                }
                break;
              case 12:

                switch (sKind) {
                  case 0:
                    bonus = 9;
                    break;
                  case 1:
                    bonus = 5;
                    break;
                  case 2:
                    bonus = 6;
                    break;
                  default:

                }
                break;
              default:


            }
            final int extra = bonus;
            final short speed = targetRef.getAttack();
            final short defense = GameCanvas.heroes[targetIdx].getDefense();
            final short mult;
            final short multRef = mult = GameData.enemyData[Creature.indexOfEnemy(targetRef.stage)][7];
            final int unusedRoll = 0;
            int roll;
            final short chance;
            short damage;
            // Critical chance is enemy column 8 read as a percent against a 0..99 roll; column 7
            // is the multiplier in tenths. Example: attack 30, defense 12, stage 11 with kind 1
            // gives 22, and a critical with multiplier 15 gives 22 * 15 / 10 = 33.
            if ((roll = Blitter.nextRandom(100)) < (chance = GameData.enemyData[Creature.indexOfEnemy(targetRef.stage)][8])) {
              GameCanvas.heroes[targetIdx].criticalHit = 1;
              damage = (short)((speed - defense + extra) * multRef / 10);
            } else {
              GameCanvas.heroes[targetIdx].criticalHit = 0;
              damage = (short)(speed - defense + extra);
            }
            if (damage <= 0) {
              damage = 1;
            }
            this.hpChange = -damage;
          }

          // Restarts the float counter and stores the number in ring slot stepIndex; the slot
          // index wraps after 5, so six slots are reused.
          this.spriteWidth = 0;
          this.waypoints[this.stepIndex][0] = 0;
          if (this.criticalHit == 0) {
            this.waypoints[this.stepIndex][1] = (short)Math.abs(this.hpChange);
          }
          this.stepIndex++;
          if (this.stepIndex > 5) {
            this.stepIndex = 0;
          }
          final int b = this.hpChange;
          final Monster t = this;
          // hp is clamped to 0..getMaxHp after applying the negative delta.
          t.hp += b;
          if (t.hp < 0) {
            t.hp = 0;
          }
          if (t.hp >= t.getMaxHp()) {
            t.hp = t.getMaxHp();
          }
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Adds charge to level with a floor of 0, doing nothing when skill slot 0 holds a negative value
   * or rank is 1. Reaching maxSp[rank] while rank is below 1 raises rank; level itself is not
   * capped here, update caps it.
   */
  public final void addCharge(final int amount) {
    if (BattleView.skillSlots[0][1] < 0) {
      return;
    } else if (BattleView.rank == 1) {
      return;
    } else {
      level += amount;
      if (level <= 0) {
        level = 0;
      }
      if (level >= BattleView.maxSp[BattleView.rank]) {
        if (BattleView.rank < 1) {
          BattleView.rank++;
          if (BattleView.rank == 1) {
            return;
          }
        }
      }
    }
  }

  /**
   * Per-frame battle logic in a fixed order: escape check, then the AI state machine (stages other
   * than 0) or charge gain (stage 0), timers, stage 0's hit reaction, states 12 and 16, then the
   * action switch.
   */
  public final void update() {
    // Battle state 19 freezes the unit entirely, timers included.
    if (BattleView.getInstance().getState() == 19) {
      return;
    }
    final Monster t = this;
    // Escape: stage 0 facing left at the left clamp (battleX 10 or less) in action 15 enters state
    // 12 on the 12th consecutive call, because the post-increment compares the old value 11 with
    // 10.
    if (t.state != 12 && GameCanvas.selectedMonster != -1) {
      final byte direction = this.direction;
      final int battleX = this.battleX;
      final byte dirCopy = direction;
      final int stepCopy = battleX;
      final Monster t2 = this;
      if (this.stage == 0) {
        if (dirCopy == 3 && stepCopy <= 10 && t2.getAction() == 15) {
          if (t2.escapeHoldTimer++ > 10) {
            t2.escapeHoldTimer = 0;
            t2.escapeTimer = 40;
            t2.setState((byte)12);
          }
        } else {
          t2.escapeHoldTimer = 0;
        }
      }
    }
    if (this.stage != 0) {
      final Monster t3 = this;
      // Charge regenerates by team column 20 each frame while alive, outside battle state 12 and
      // own states 8 and 9, capped at maxSp.
      if (t3.hp > 0 && BattleView.getInstance().getState() != 12 && t3.state != 9 && t3.state != 8) {
        final short s1;
        t3.level += (s1 = GameData.teamData[(indexOfType(t3.stage))][20]);
        if (t3.level >= t3.maxSp) {
          t3.level = t3.maxSp;
        }
      }
      // Any hit interrupts the current state with state 6.
      if (t3.checkHitByEnemy() || t3.hasTarget()) {
        t3.setState((byte)6);
      }
      // A unit at 0 hp returns to action 4 unless it is already in the action 7 reaction, which
      // decides between recovery and knockout.
      if (t3.hp <= 0 && t3.getAction() != 7) {
        t3.setAction((byte)4);
      }
      final Monster t2 = t3;
      switch (t3.state) {
        case 0:
          // Every team-column-14 frames, a 0..99 roll between columns 15 and 16 starts an approach
          // (state 1), and a roll at or above column 16 re-enters state 0. Example: low 20, high
          // 70, roll 50 approaches; roll 10 does nothing.
          if (t2.idle && !t2.moving && BattleView.getInstance().getState() != 1 && BattleView.getInstance().getState() != 2) {
            final byte roll = (byte)Blitter.nextRandom(100);
            final short s2;
            final byte low = (byte)(s2 = GameData.teamData[(indexOfType(t2.stage))][15]);
            final short s3;
            final byte high = (byte)(s3 = GameData.teamData[(indexOfType(t2.stage))][16]);
            t2.idleTimer++;
            final short s4;
            if (t2.idleTimer >= (s4 = GameData.teamData[(indexOfType(t2.stage))][14])) {
              t2.idleTimer = 0;
              if (roll >= low) {
                if (roll < high) {
                  t2.setState((byte)1);
                } else {
                  t2.setState((byte)0);
                }
              }
            }
          }
          break;
        // Approaching until checkTargetInRange is true, then attack animation (action 5) and state
        // 3.
        case 1:
          if (t2.checkTargetInRange()) {
            t2.setAction((byte)5);
            t2.updateFrame();
            t2.setState((byte)3);
          }
          break;
        // Once the attack animation ends, the unit retreats in state 4.
        case 3:
          if (t2.isAnimDone()) {
            t2.setState((byte)4);
          }
          break;
        // Retreat leftward in action 15 until the stop line, then reset to state 0 with
        // BattleView.stepIndex 1. Stop line: homeX when hero 0 is at 30 or less; homeX + 30 (+30
        // more for stages 2 and 4) when hero 0 is below 64 and stepIndex is nonzero; otherwise
        // hero 0's battleX - 30 - offset, so with hero 0 at 100 and offset 0 the unit stops at 70.
        case 4:
          final Monster t4 = t2;
          int offset = 0;
          int extra = 0;
          // The extra 30-pixel offset applies only with more than two heroes, hero 0 beyond 30 and
          // a nonzero stepIndex.
          if (GameCanvas.heroes.length > 2) {
            if (BattleView.stepIndex != 0 && GameCanvas.heroes[0].battleX > 30) {
              offset = 30;
            } else {
              offset = 0;
            }
          }
          int found;
          if (GameCanvas.heroes[0].battleX <= 30) {
            if (t4.battleX <= t4.homeX) {
              t4.battleX = t4.homeX;
              found = 1;
            } else {
              found = 0;
            }
          } else if (GameCanvas.heroes[0].battleX < 64 && BattleView.stepIndex != 0) {
            int lane;
            if (t4.stage != 2 && t4.stage != 4) {
              lane = 0;
            } else {
              lane = 30;
            }
            if (t4.battleX <= t4.homeX + 30 + lane) {
              t4.battleX = t4.homeX + 30 + lane;
              found = 1;
            } else {
              found = 0;
            }

          } else {
            found = 0;
          }
          if (found == 0) {
            if (t4.battleX <= GameCanvas.heroes[0].battleX - 30 - offset) {
              t4.battleX = GameCanvas.heroes[0].battleX - 30 - offset;
              found = 1;
            } else {
              found = 0;
            }
          }
          if (found != 0) {
            BattleView.stepIndex = 1;
            t2.setState((byte)0);
          }
          break;
        case 5:
          final Monster t5 = t2;
          // Counterattack: attacks once BattleView.targetEnemy is at most aggroRange ahead; a
          // target behind the unit gives a negative distance and also passes.
          final boolean b = (BattleView.enemies[BattleView.targetEnemy].battleX - t5.battleX <= t5.aggroRange ? true : false);
          final boolean b3 = b;
          if (b3) {
            t2.setAction((byte)5);
            t2.updateFrame();
            t2.setState((byte)3);
          }
          break;
        case 6:
          // Leaves the hurt state only after lives, counted up in the action-7 branch below,
          // exceeds 10 and the animation ends; a dead unit goes to state 7.
          if (t2.lives > 10 && t2.isAnimDone()) {
            if (t2.hp > 0) {
              t2.lives = 0;
              // Hurt while retreating: team column 18 is the percent chance to counterattack
              // (state 5) instead of retreating again.
              if (t2.previousState == 4) {
                final short s5;
                if (Blitter.nextRandom(100) < (s5 = GameData.teamData[(indexOfType(t2.stage))][18])) {
                  t2.setState((byte)5);
                } else {
                  t2.setState((byte)4);
                }
              } else if (t2.ammo != -1) {
                if (t2.ammo == 0) {
                  t2.setState((byte)1);
                }
              } else if (t2.battleX < GameCanvas.heroes[0].battleX) {
                BattleView.stepIndex = 1;
                t2.setState((byte)0);
              } else {
                t2.setState((byte)4);
              }
            } else {
              t2.setState((byte)7);
            }
          }
          break;
        case 7:
          // Once the knockout action ends, the unit holds the frameKnockout animation.
          if (t2.isAnimDone()) {
            t2.setAnimation(t2.frameKnockout);
          }
          break;
        case 8:
          // After the skill animation: back to idle, drop aggressive, release every enemy's moving
          // flag, then retreat.
          if (t2.isAnimDone()) {
            t2.idle = true;
            if (t2.aggressive) {
              t2.aggressive = false;
            }
            for (int m = 0; m < BattleView.enemies.length; m++) {
              BattleView.enemies[m].moving = false;
            }
            t2.setState((byte)4);
          }
          break;
        case 9:
          // An aggressive unit facing left whose chosen enemy has died gives up aggressive mode
          // and takes BattleView.targetEnemy.
          if (t2.aggressive) {
            if (t2.getDirection() == 3) {
              if (BattleView.enemies[t2.aggroTarget].hp <= 0) {
                t2.aggressive = false;
                t2.aggroTarget = BattleView.targetEnemy;
              }
            }
          }
          // Only skill 11 moves to the target here, switching to action 6 and state 8 once in
          // range.
          switch (t2.getSkillId()) {
            case 11:
              if (t2.checkTargetInRange()) {
                t2.setAction((byte)6);
                t2.updateFrame();
                t2.setState((byte)8);
              }
              break;
            default:
              break;
          }
          break;
        default:
          break;
      }
    } else {
      // Stage 0 gains one charge per frame only while skill slot 0 holds a positive value.
      if (BattleView.skillSlots[0][1] > 0) {
        this.addCharge(1);
      }
      if (this.level >= this.maxSp) {
        this.level = this.maxSp;
      }
    }
    // flashCount blocks stage 0's attack key while above 0 and counts down each frame.
    if (this.flashCount > 0) {
      this.flashCount--;
    }
    if (this.escapeTimer > 0) {
      this.escapeTimer--;
    }
    // Disabled units keep their timers but skip stage 0's hit check, states 12 and 16, and all
    // action handling.
    if (!this.enabled) {
      return;
    }
    // Stage 0 reacts to hits by action 7 directly rather than state 6.
    if (this.stage == 0 && (checkHitByEnemy() || hasTarget())) {
      setAction((byte)7);
      updateFrame();
    }
    final Monster t6 = this;
    switch (t6.state) {
      case 12:
        final byte direction2 = this.direction;
        final int stepCount2 = this.battleX;
        // The escape stays armed only while stage 0 keeps walking left at the edge; letting go
        // cancels it with state -1.
        boolean exerting=direction2 == 3 && stepCount2 <= 10 && getAction() == 15;
        if (!exerting && this.stage == 0) {
            t6.setState((byte)-1);
        }
        // When the countdown reaches 0 in state 12, battle state 15 is set.
        if (this.escapeTimer == 0) {
            BattleView.setState((byte)15);
        }
        break;
      case 16:
        // Stage 0 skill playback, always facing right; each skill ends the same way: state -1,
        // action 4, enemies released, heroSkillActive cleared and battle state 0.
        if (this.stage == 0) {
          this.setDirection((byte)1);
          switch (BattleView.selectedSkillId) {
            case 0:
              if (isAnimDone()) {
                t6.setState((byte)-1);
                t6.setAction((byte)4);
                t6.updateFrame();
                for (int s = 0; s < BattleView.enemies.length; s++) {
                  BattleView.enemies[s].moving = false;
                }
                BattleView.heroSkillActive = false;
                BattleView.setState((byte)0);
              }
              break;
            case 13:
              // Skill 13 steps frameWalk one animation per frame, 41 through 46; when it passes 46
              // it is reset to 41 and the skill ends.
              setAnimation((short)++frameWalk);
              hitTimer++;
              if (this.frameWalk > 46) {
                hitTimer = 0;
                this.frameWalk = 41;
                t6.setState((byte)-1);
                t6.setAction((byte)4);
                t6.updateFrame();
                for (int s = 0; s < BattleView.enemies.length; s++) {
                  BattleView.enemies[s].moving = false;
                }
                BattleView.heroSkillActive = false;
                BattleView.setState((byte)0);
              }
              break;
            default:
          }
        }
        break;
      default:
    }
    switch (getAction()) {
      case 4:
        if (this.stage == 0) {
          final Monster t7 = this;
          // More than 10 idle frames re-run initFrames, restarting the standing animation.
          if (BattleView.getInstance().idleFrames++ > 10) {
            this.initFrames();

            BattleView.getInstance().idleFrames = 0;
          }
          // Keys are ignored during battle states 1 and 2 and while either special flag is set.
          if (BattleView.getInstance().getState() != 1 && BattleView.getInstance().getState() != 2 && !BattleView.partnerSpecialActive && !BattleView.heroSkillActive) {
            if (t7.getAction() != 21) {
              // Keys 10/4 go left and 12/6 right; as on the map, the first press only turns, and a
              // held key starts walking (action 15).
              if (GameCanvas.isKeyHeld(10) || GameCanvas.isKeyHeld(4)) {

                if (t7.getDirection() != 3) {
                  t7.setDirection((byte)3);
                  t7.updateFrame();
                } else {
                  t7.setAction((byte)15);
                  t7.updateFrame();
                  t7.moveHorizontal();
                }
              } else if (GameCanvas.isKeyHeld(12) || GameCanvas.isKeyHeld(6)) {
                if (t7.getDirection() != 1) {
                  t7.setDirection((byte)1);
                  t7.updateFrame();
                } else {
                  t7.setAction((byte)15);
                  t7.updateFrame();
                  t7.moveHorizontal();
                }
              } else if (GameCanvas.isKeyHeld(5) || GameCanvas.isConfirmPressed()) {
                // Attack only in battle state 0 with flashCount run out; idleFrames is reset so
                // the idle restart does not cut the attack.
                if (BattleView.getInstance().getState() == 0 && t7.flashCount <= 0) {
                  BattleView.getInstance().idleFrames = 0;
                  t7.setAction((byte)5);
                  t7.updateFrame();
                }
              }
            }
          }
        }
        break;
      case 5:
        // The attack animation returns to standing when it ends.
        if (this.isAnimDone()) {
          this.setAction((byte)4);
          this.updateFrame();
        }
        break;
      case 6:
        break;
      // Hurt reaction: the hit effect is hidden when finished and the float anchor follows the
      // unit's screen position.
      case 7:
        if (hitAnim.isFinished()) {
          hitAnim.visible = false;
        }
        this.targetDx = (short)(this.battleX - Viewport.getInstance().offset);
        this.targetDy = (short)this.battleY;
        // After more than 10 frames and a finished animation, a living unit regains 5 charge and
        // stands; a dead one goes to action 13.
        if (this.lives++ > 10) {
          this.hitTimer = 0;
          this.idle = true;
          this.initFrames();
          this.lives = 0;
          if (this.isAnimDone()) {
            if (this.hp > 0) {
              this.addCharge(5);
              this.setAction((byte)4);
              this.updateFrame();
            } else {
              this.setAction((byte)13);
              this.updateFrame();
            }
          }
        }
        break;
      case 13:
        if (this.isAnimDone() && this.stage == 0) {
          final Monster t3 = this;
          t3.setAnimation(t3.frameKnockout);
        }
        break;
      // Stage 0 keeps walking only while a direction key is held; other stages always move in
      // their facing direction, which setState sets.
      case 15:
        if (this.stage == 0) {
          final Monster t7 = this;
          if (BattleView.getInstance().getState() != 1 && BattleView.getInstance().getState() != 2 && !BattleView.partnerSpecialActive && !BattleView.heroSkillActive) {
            if (GameCanvas.isKeyHeld(10) || GameCanvas.isKeyHeld(4)) {
              if (t7.getDirection() != 3) {
                t7.setDirection((byte)3);
                t7.updateFrame();
              } else {
                t7.moveHorizontal();
              }
            } else if (GameCanvas.isKeyHeld(12) || GameCanvas.isKeyHeld(6)) {
              if (t7.getDirection() != 1) {
                t7.setDirection((byte)1);
                t7.updateFrame();
              } else {
                t7.moveHorizontal();
              }
            } else {
              t7.setAction((byte)4);
              t7.updateFrame();
            }
          }
        } else {
          this.moveHorizontal();
        }
        break;
      // Dash set by state 15: for skills 0 and 1, the unit moves horizontally until
      // checkTargetInRange is true, then plays the skill in state 16.
      case 19:
        final Monster t8 = this;
        switch (BattleView.selectedSkillId) {
          case 0:
            t8.moveHorizontal();
            if (t8.checkTargetInRange()) {
              t8.setState((byte)16);
            }
            break;
          case 1:
            t8.moveHorizontal();
            if (t8.checkTargetInRange()) {
              t8.setState((byte)16);
            }
            break;
          default:
        }
        break;
      default:
    }
  }

  /**
   * Steers toward the center of tile pathCells[pathIndex], at most maxStep pixels per call, and
   * snaps onto it when within 1 pixel; the path ends after its last cell.
   */
  private void moveAlongPath() {
    // An empty path ends path following at once.
    if (pathCells.length == 0) {
      this.pathIndex = 0;
      this.pathActive = false;
      return;
    }
    final Monster t = this;
    int targetX = t.pathCells[t.pathIndex][0] * TileMap.tileWidth + (TileMap.tileWidth >> 1);
    int targetY = t.pathCells[t.pathIndex][1] * TileMap.tileHeight + (TileMap.tileHeight >> 1);
    // The first two cells move along one axis each, chosen by whether the path's column differs
    // from lastColumn. When it does, cell 0 moves only vertically and cell 1 only horizontally;
    // when it does not, cell 0 aligns horizontally first and cell 1 moves vertically.
    if (t.pathIndex == 0) {
      if (t.lastColumn != t.pathCells[t.pathIndex + 1][0]) {
        targetX = t.pixelX;
      } else {
        targetY = t.pixelY;
      }
    } else if (t.pathIndex == 1) {
      if (t.lastColumn == t.pathCells[t.pathIndex][0]) {
        targetX = t.pixelX;
      } else {
        targetY = t.pixelY;
      }
    }
    int dist;
    // Distance is capped at maxStep: a target 20 pixels right gives a step of 8.
    if ((dist = (int)FixedMath.integerSqrt((targetX - t.pixelX) * (targetX - t.pixelX) + (targetY - t.pixelY) * (targetY - t.pixelY))) > maxStep) {
      dist = maxStep;
    }
    final int angle = FixedMath.atan2(targetY - t.pixelY, targetX - t.pixelX);
    // stepX and stepY split that distance along the angle toward the target.
    final int stepX = dist * FixedMath.cosine(angle * 25736 / 360) / 4096;
    final int negStepY;
    final int stepY = -(negStepY = dist * FixedMath.sine(angle * 25736 / 360) / 4096);
    final byte oldDirection = t.direction;
    t.faceToward(stepX, stepY);
    // The frame is only refreshed when the facing actually changes.
    if (oldDirection != t.direction) {
      t.updateFrame();
    }
    t.moveBy((short)stepX, (short)stepY);
    // Arriving within 1 pixel snaps exactly onto the cell center before moving to the next cell.
    if (Math.abs(t.pixelX - targetX) <= 1 && Math.abs(t.pixelY - targetY) <= 1) {
      t.pixelX = targetX;
      t.pixelY = targetY;
      t.pathIndex++;
      if (t.pathIndex >= t.pathCells.length) {
        t.pathIndex = 0;
        t.pathActive = false;
        t.syncTileFromPixel();
        return;
      }
    }
    // Tile coordinates are re-synced every call so stepAndCheck and the path logic see the current
    // cell.
    t.syncTileFromPixel();
  }

  /**
   * Battle movement of 8 pixels in the facing direction (direction 1 right, direction 3 left,
   * other directions 0), shortened by probeDistanceOther when enemies exist and clamped at battleX
   * 10.
   */
  private void moveHorizontal() {
    final int unusedIdx = 0;
    short dx = 0;
    final short stepSize = (short)(this.stepSize = 8);
    switch (direction) {
      case 1:
        dx = stepSize;
        break;
      case 3:
        dx = (short)(-stepSize);
        break;
      default:
    }
    int unusedCount = 0;
    final short remaining = dx;
    final Monster t = this;
    short[] steps = {
      0, 0
    };
    if (BattleView.enemies.length > 0) {
      unusedCount = 0;
      final short s6 = remaining;
      final Monster t2 = t;
      short[] probed = {
        0, 0
      };
      // steps[1] stays 0 in both branches, so battleY never changes here.
      if (unusedCount == 0) {
        if (s6 > 0) {
          probed[0] = t2.probeDistanceOther(s6, (byte)1);
        } else if (s6 < 0) {
          probed[0] = (short)(-t2.probeDistanceOther((short)(-s6), (byte)3));
        }
      }
      steps = probed;
    } else {
      steps[0] = remaining;
      steps[1] = 0;
    }
    t.battleX += steps[0];
    // battleX 10 is the left limit that the escape check in update looks for.
    if (t.battleX < 10) {
      t.battleX = 10;
    }
    t.battleY += steps[1];
    // Only stage 0 moves the viewport with it.
    if (this.stage == 0) {
      Viewport.getInstance().clampOffset(battleX);
    }
  }

  /**
   * Map movement of maxStep pixels: direction 0 up, 1 right, 2 down, 3 left.
   */
  private void moveStep() {
    short dx = 0;
    short dy = 0;
    switch (direction) {
      case 0:
        dx = 0;
        dy = (short)(-maxStep);
        break;
      case 1:
        dx = (short)(maxStep);
        dy = 0;
        break;
      case 2:
        dx = 0;
        dy = (short)(maxStep);
        break;
      case 3:
        dx = (short)(-maxStep);
        dy = 0;
        break;
    }
    this.moveBy(dx, dy);
    this.syncTileFromPixel();
  }

  /**
   * Applies a map step in two phases: first clipping against live obstacles; if clipped, the
   * shortened step is taken and any path cancelled. Otherwise, during a path the step is taken as
   * is, and outside a path each axis goes through stepAndCheck, the smaller axis first.
   */
  private void moveBy(final short dx, final short dy) {
    final short s2 = dy;
    final short s3 = dx;
    final Monster t = this;
    short[] steps = {
      0, 0
    };
    // Without obstacles the requested step passes to the tile phase unchanged.
    if (GameCanvas.instance.obstacleCount > 0) {
      final short stepY = s2;
      final short stepX = s3;
      final Monster t2 = t;
      short[] probed = {
        0, 0
      };
      if (stepX == 0) {
        if (stepY > 0) {
          probed[1] = t2.probeDistance(stepY, (byte)2);
        } else if (stepY < 0) {
          probed[1] = (short)(-t2.probeDistance((short)(-stepY), (byte)0));
        }
      } else if (stepY == 0) {
        if (stepX > 0) {
          probed[0] = t2.probeDistance(stepX, (byte)1);
        } else if (stepX < 0) {
          probed[0] = (short)(-t2.probeDistance((short)(-stepX), (byte)3));
        }
      } else if (Math.abs(stepX) <= Math.abs(stepY)) {
        if (stepX > 0) {
          probed[0] = t2.probeDistance(stepX, (byte)1);
        } else if (stepX < 0) {
          probed[0] = (short)(-t2.probeDistance((short)(-stepX), (byte)3));
        }
        if (stepY > 0) {
          probed[1] = t2.probeDistance(stepY, (byte)2);
        } else if (stepY < 0) {
          probed[1] = (short)(-t2.probeDistance((short)(-stepY), (byte)0));
        }
      } else {
        if (stepY > 0) {
          probed[1] = t2.probeDistance(stepY, (byte)2);
        } else if (stepY < 0) {
          probed[1] = (short)(-t2.probeDistance((short)(-stepY), (byte)0));
        }
        if (stepX > 0) {
          probed[0] = t2.probeDistance(stepX, (byte)1);
        } else if (stepX < 0) {
          probed[0] = (short)(-t2.probeDistance((short)(-stepX), (byte)3));
        }
      }
      steps = probed;
    } else {
      steps[0] = dx;
      steps[1] = dy;
    }
    // Any shortening means an obstacle is in the way, so the partial move ends path following as
    // well.
    if (steps[0] != dx || steps[1] != dy) {
      t.pixelX += steps[0];
      t.pixelY += steps[1];
      t.pathActive = false;
      t.blocked2 = false;
      return;
    }
    // Path moves skip the tile checks.
    if (t.pathActive) {
      t.pixelX += dx;
      t.pixelY += dy;
      return;
    }
    final Monster t2 = t;
    final short stepY = dy;
    final short stepX = dx;
    if (stepX == 0) {
      if (stepY > 0) {
        t2.stepAndCheck(stepY, (byte)2);
      } else if (stepY < 0) {
        t2.stepAndCheck((short)(-stepY), (byte)0);
      }
    } else if (stepY == 0) {
      if (stepX > 0) {
        t2.stepAndCheck(stepX, (byte)1);
      } else if (stepX < 0) {
        t2.stepAndCheck((short)(-stepX), (byte)3);
      }
    } else if (Math.abs(stepX) <= Math.abs(stepY)) {
      if (stepX > 0) {
        t2.stepAndCheck(stepX, (byte)1);
      } else if (stepX < 0) {
        t2.stepAndCheck((short)(-stepX), (byte)3);
      }
      if (stepY > 0) {
        t2.stepAndCheck(stepY, (byte)2);
      } else if (stepY < 0) {
        t2.stepAndCheck((short)(-stepY), (byte)0);
      }
    } else {
      if (stepY > 0) {
        t2.stepAndCheck(stepY, (byte)2);
      } else if (stepY < 0) {
        t2.stepAndCheck((short)(-stepY), (byte)0);
      }
      if (stepX > 0) {
        t2.stepAndCheck(stepX, (byte)1);
      } else if (stepX < 0) {
        t2.stepAndCheck((short)(-stepX), (byte)3);
      }
    }
  }

  // Shrinks the step until it no longer overlaps any live obstacle.
  private short probeDistance(final short distance, final byte dir) {
    // Tries the full distance first, then one pixel less each round, and returns the first
    // distance at which this box overlaps no visible obstacle, or 0. Example: distance 8 blocked
    // at 6 and beyond returns 5.
    int left = 0;
    int top = 0;
    short remaining = distance;
    while (remaining > 0) {
      boolean clear = true;
      for (int obstacle = GameCanvas.instance.obstacleCount - 1; obstacle >= 0; obstacle--) {
        // Hidden obstacles never block.
        if (!GameCanvas.instance.obstacles[obstacle].visible) {
          continue;
        }
        switch (dir) {
          case 0:
            left = pixelX - halfWidth;
            top = pixelY - remaining - halfHeight;
            break;
          case 1:
            left = pixelX + remaining - halfWidth;
            top = pixelY - halfHeight;
            break;
          case 2:
            left = pixelX - halfWidth;
            top = pixelY + remaining - halfHeight;
            break;
          case 3:
            left = pixelX - remaining - halfWidth;
            top = pixelY - halfHeight;
            break;
          default:
            break;
        }
        // Both boxes are full width and height, built from the half sizes around each pixel
        // center.
        final int w1 = halfWidth << 1;
        final int h1 = halfHeight << 1;
        final int x2 = GameCanvas.instance.obstacles[obstacle].pixelX - GameCanvas.instance.obstacles[obstacle].halfWidth;
        final int y2 = GameCanvas.instance.obstacles[obstacle].pixelY - GameCanvas.instance.obstacles[obstacle].halfHeight;
        final int w2 = GameCanvas.instance.obstacles[obstacle].halfWidth << 1;
        final int h2 = GameCanvas.instance.obstacles[obstacle].halfHeight << 1;
        TileMap.getInstance();
        if (TileMap.rectsOverlap(left, top, w1, h1, x2, y2, w2, h2)) {
          clear = false;
          break;
        }
      }
      if (clear) {
        return remaining;
      }
      remaining--;
    }
    return remaining;
  }

  /**
   * For stage 0 moving right, any enabled enemy within 20 pixels of the current battleX blocks
   * every distance, giving 0: at 100 with an enemy at 115 the step is 0. Every other case keeps
   * the full distance.
   */
  private short probeDistanceOther(final short distance, final byte dir) {
    final short s = distance;
    final int unused2 = 0;
    short remaining = s;
    for (; remaining > 0; remaining--) {
      boolean clear = true;
      for (int other = BattleView.enemies.length - 1; other >= 0; other--) {
        if (BattleView.enemies[other].enabled && this.stage == 0) {
          switch (dir) {
            case 1:
              if (Math.abs(battleX - BattleView.enemies[other].battleX) < 20) {
                clear = false;
              }
              break;
            default:
              break;
          }
        }
      }
      if (clear) {
        break;
      }
    }
    return remaining;
  }

  /**
   * Moves one axis on the tile map: all three points on the leading edge must be walkable at the
   * new position. Otherwise the unit is snapped 1 pixel inside its tile's edge, and a path is
   * started to the tile ahead or, near a corner, to the diagonal tile beyond it.
   */
  private void stepAndCheck(final short distance, final byte dir) {
    final int unused1 = 0;
    final int unused2 = 0;
    final int unused3 = 0;
    final int unused4 = 0;
    switch (dir) {
      case 0: {
        final boolean clearLeft = TileMap.getInstance().isWalkablePixel(pixelX - halfWidth, pixelY - distance - halfHeight);
        final boolean clearMid = TileMap.getInstance().isWalkablePixel(pixelX, pixelY - distance - halfHeight);
        final boolean clearRight = TileMap.getInstance().isWalkablePixel(pixelX + halfWidth, pixelY - distance - halfHeight);

        if (clearLeft && clearMid && clearRight) {
          pixelY -= distance;
          return;
        }
        lastColumn = tileCol;
        // With 24-pixel tiles, row 3 and halfHeight 6, the snap gives pixelY = 72 + 6 + 1 = 79, so
        // the top edge sits at 73 inside row 3.
        pixelY = tileRow * TileMap.tileHeight + halfHeight + 1;

        // A walkable tile straight ahead starts a path at cell 0, so moveAlongPath first aligns on
        // the axis chosen from lastColumn.
        if (TileMap.getInstance().isWalkableTile(tileRow - 1, tileCol)) {
          pathActive = true;
          pathCells = GameCanvas.instance.pathFinder.findPath(tileCol, tileRow, tileCol, tileRow - 1);
          pathIndex = 0;
          return;
        }
        // Corner slip: when the side and diagonal tiles are clear and the unit is on that side of
        // the tile's 12-pixel mark, the path goes diagonally, starting at cell 1.
        if (TileMap.getInstance().isWalkableTile(tileRow, tileCol - 1) && TileMap.getInstance().isWalkableTile(tileRow - 1, tileCol - 1) && pixelX <= tileCol * TileMap.tileWidth + 12) {
          pathActive = true;
          pathCells = GameCanvas.instance.pathFinder.findPath(tileCol, tileRow, tileCol - 1, tileRow - 1);
          pathIndex = 1;
          return;
        }
        if (TileMap.getInstance().isWalkableTile(tileRow, tileCol + 1) && TileMap.getInstance().isWalkableTile(tileRow - 1, tileCol + 1) && pixelX > tileCol * TileMap.tileWidth + 12) {
          pathActive = true;
          pathCells = GameCanvas.instance.pathFinder.findPath(tileCol, tileRow, tileCol + 1, tileRow - 1);
          pathIndex = 1;
          return;
        }
        break;
      }
      case 1: {
        // Moving right tests the right edge at its top, middle and bottom.
        final boolean clearTop = TileMap.getInstance().isWalkablePixel(pixelX + distance + halfWidth, pixelY - halfHeight);
        final boolean clearMid2 = TileMap.getInstance().isWalkablePixel(pixelX + distance + halfWidth, pixelY);
        final boolean clearBottom = TileMap.getInstance().isWalkablePixel(pixelX + distance + halfWidth, pixelY + halfHeight);

        if (clearTop && clearMid2 && clearBottom) {
          pixelX += distance;
          return;
        }
        lastColumn = tileCol;
        // The snap puts the right edge 1 pixel inside the current column.
        pixelX = (tileCol + 1) * TileMap.tileWidth - halfWidth - 1;

        if (TileMap.getInstance().isWalkableTile(tileRow, tileCol + 1)) {
          pathActive = true;
          pathCells = GameCanvas.instance.pathFinder.findPath(tileCol, tileRow, tileCol + 1, tileRow);
          pathIndex = 0;
          return;
        }
        // Slips up when in the upper part of the tile (12 pixels or less into the row), and down
        // in the lower part.
        if (TileMap.getInstance().isWalkableTile(tileRow - 1, tileCol + 1) && TileMap.getInstance().isWalkableTile(tileRow - 1, tileCol) && pixelY <= tileRow * TileMap.tileHeight + 12) {
          pathActive = true;
          pathCells = GameCanvas.instance.pathFinder.findPath(tileCol, tileRow, tileCol + 1, tileRow - 1);
          pathIndex = 1;
          return;
        }
        if (TileMap.getInstance().isWalkableTile(tileRow + 1, tileCol + 1) && TileMap.getInstance().isWalkableTile(tileRow + 1, tileCol) && pixelY > tileRow * TileMap.tileHeight + 12) {
          pathActive = true;
          pathCells = GameCanvas.instance.pathFinder.findPath(tileCol, tileRow, tileCol + 1, tileRow + 1);
          pathIndex = 1;
          return;
        }
        break;
      }
      case 2: {
        // Moving down tests the bottom edge at its left, middle and right.
        final boolean clearLeft3 = TileMap.getInstance().isWalkablePixel(pixelX - halfWidth, pixelY + distance + halfHeight);
        final boolean clearMid3 = TileMap.getInstance().isWalkablePixel(pixelX, pixelY + distance + halfHeight);
        final boolean clearRight3 = TileMap.getInstance().isWalkablePixel(pixelX + halfWidth, pixelY + distance + halfHeight);

        if (clearLeft3 && clearMid3 && clearRight3) {
          pixelY += distance;
          return;
        }
        lastColumn = tileCol;
        pixelY = (tileRow + 1) * TileMap.tileHeight - halfHeight - 1;

        if (TileMap.getInstance().isWalkableTile(tileRow + 1, tileCol)) {
          pathActive = true;
          pathCells = GameCanvas.instance.pathFinder.findPath(tileCol, tileRow, tileCol, tileRow + 1);
          pathIndex = 0;
          return;
        }
        if (TileMap.getInstance().isWalkableTile(tileRow, tileCol - 1) && TileMap.getInstance().isWalkableTile(tileRow + 1, tileCol - 1) && pixelX <= tileCol * TileMap.tileWidth + 12) {
          pathActive = true;
          pathCells = GameCanvas.instance.pathFinder.findPath(tileCol, tileRow, tileCol - 1, tileRow + 1);
          pathIndex = 1;
          return;
        }
        if (TileMap.getInstance().isWalkableTile(tileRow, tileCol + 1) && TileMap.getInstance().isWalkableTile(tileRow + 1, tileCol + 1) && pixelX > tileCol * TileMap.tileWidth + 12) {
          pathActive = true;
          pathCells = GameCanvas.instance.pathFinder.findPath(tileCol, tileRow, tileCol + 1, tileRow + 1);
          pathIndex = 1;
          return;
        }
        break;
      }
      case 3: {
        // Moving left tests the left edge at its top, middle and bottom.
        final boolean clearTop4 = TileMap.getInstance().isWalkablePixel(pixelX - distance - halfWidth, pixelY - halfHeight);
        final boolean clearMid4 = TileMap.getInstance().isWalkablePixel(pixelX - distance - halfWidth, pixelY);
        final boolean clearBottom4 = TileMap.getInstance().isWalkablePixel(pixelX - distance - halfWidth, pixelY + halfHeight);

        if (clearTop4 && clearMid4 && clearBottom4) {
          pixelX -= distance;
          return;
        }
        lastColumn = tileCol;
        // The snap puts the left edge 1 pixel inside the current column.
        pixelX = tileCol * TileMap.tileWidth + halfWidth + 1;
        if (TileMap.getInstance().isWalkableTile(tileRow, tileCol - 1)) {
          pathActive = true;
          pathCells = GameCanvas.instance.pathFinder.findPath(tileCol, tileRow, tileCol - 1, tileRow);
          pathIndex = 0;
          return;
        }
        if (TileMap.getInstance().isWalkableTile(tileRow - 1, tileCol - 1) && TileMap.getInstance().isWalkableTile(tileRow - 1, tileCol) && pixelY <= tileRow * TileMap.tileHeight + 12) {
          pathActive = true;
          pathCells = GameCanvas.instance.pathFinder.findPath(tileCol, tileRow, tileCol - 1, tileRow - 1);
          pathIndex = 1;
          return;
        }
        if (TileMap.getInstance().isWalkableTile(tileRow + 1, tileCol - 1) && TileMap.getInstance().isWalkableTile(tileRow + 1, tileCol) && pixelY > tileRow * TileMap.tileHeight + 12) {
          pathActive = true;
          pathCells = GameCanvas.instance.pathFinder.findPath(tileCol, tileRow, tileCol - 1, tileRow + 1);
          pathIndex = 1;
          return;
        }
        break;
      }
      default:
        break;
    }
  }

  public final void resetSkill() {
    this.effectTimer = 0;
  }

  /**
   * Records the old state in previousState, then sets the entry action and facing for the new one;
   * ammo 0 marks the approach states 1 and 5, and -1 the others that set it, which state 6 reads
   * when choosing where to resume.
   */
  public final void setState(final byte t) {
    final Monster t2 = this;
    previousState = t2.state;
    t2.state = t;
    switch (t) {
      case 0:
        t2.setAction((byte)4);
        t2.setDirection((byte)1);
        t2.updateFrame();
        break;
      case 1:
        t2.ammo = 0;
        t2.updateRunFlag();
        t2.setAction((byte)15);
        t2.setDirection((byte)1);
        t2.updateFrame();
        break;
      case 3:
        t2.ammo = -1;
        t2.initFrames();
        t2.setDirection((byte)1);
        break;
      case 4:
        t2.ammo = -1;
        t2.setAction((byte)15);
        t2.setDirection((byte)3);
        t2.updateFrame();
        break;
      case 5:
        t2.ammo = 0;
        t2.updateRunFlag();
        t2.setAction((byte)15);
        t2.setDirection((byte)1);
        t2.updateFrame();
        break;
      case 6:
        // Entering the hurt state clears specialRunning and the pixel deltas before starting
        // action 7.
        BattleView.specialRunning = false;
        t2.pixelDx = 0;
        t2.pixelDy = 0;
        t2.setAction((byte)7);
        t2.updateFrame();
        break;
      case 7:
        // Age 12 makes drawSprite skip every floating number, and the charge level is cleared on
        // death.
        for (int m = 0; m < t2.waypoints.length; m++) {
          t2.waypoints[m][0] = 12;
          t2.waypoints[m][1] = -1;
        }
        t2.level = 0;
        t2.setAction((byte)13);
        t2.updateFrame();
        break;
      case 8:
        t2.ammo = -1;
        // An aggressive unit faces left when the enemy with the smallest battleX is behind it.
        if (t2.aggressive) {
          if (t2.isBehind(findNearestAlive())) {
            t2.setDirection((byte)3);
          } else {
            t2.setDirection((byte)1);
          }
        } else {
          t2.setDirection((byte)1);
        }
        break;
      case 9:
        t2.ammo = -1;
        // Skills 13, 14 and 18 keep the current action; the others walk.
        if (t2.getSkillId() != 13 && t2.getSkillId() != 14 && t2.getSkillId() != 18) {
          t2.setAction((byte)15);
        }
        if (t2.aggressive) {
          if (t2.isBehind(findNearestAlive())) {
            t2.setDirection((byte)3);
          } else {
            t2.setDirection((byte)1);
          }
        } else {
          t2.setDirection((byte)1);
        }
        t2.updateFrame();
        break;
      case 15:
        t2.ammo = -1;
        t2.setAction((byte)19);
        t2.setDirection((byte)1);
        t2.updateFrame();
        break;
      case 16:
        t2.setAction((byte)21);
        t2.setDirection((byte)1);
        t2.updateFrame();
        break;
      default:
        break;
    }
  }

  /**
   * With three or more heroes, sets BattleView.stepIndex to 1 only when hero 0 stands at its
   * homeX, stepIndex is already nonzero, and hero 0 is more than 30 pixels right of this unit;
   * every other such case sets 0.
   */
  private void updateRunFlag() {
    if (GameCanvas.heroes.length < 3) {
      return;
    }
    if (GameCanvas.heroes[0].battleX == GameCanvas.heroes[0].homeX && BattleView.stepIndex != 0) {

      if (GameCanvas.heroes[0].battleX - this.battleX <= 30) {
        BattleView.stepIndex = 0;
      } else {
        BattleView.stepIndex = 1;
      }
    } else {
      BattleView.stepIndex = 0;
    }
  }

  /**
   * Index of the enabled enemy with the smallest battleX, the first one on ties, or -1 when none
   * is enabled.
   */
  private static short findNearestAlive() {
    short result = -1;
    int best = -1;
    for (short idx = 0; idx < BattleView.enemies.length; idx++) {
      final int pos = BattleView.enemies[idx].battleX;
      if (BattleView.enemies[idx].enabled) {
        if (best == -1) {
          best = pos;
          result = idx;
        } else if (best > pos) {
          best = pos;
          result = idx;
        }
      }
    }
    return result;
  }

  /**
   * True when the enemy at index stands left of this unit; a negative index gives false.
   */
  private boolean isBehind(final short index) {
    if (index < 0) {
      return false;
    } else {
      if (BattleView.enemies[index].battleX < this.battleX) {
        return true;
      }
    }
    return false;
  }

  /**
   * Horizontal reach test toward the chosen enemy on whichever side it stands. Example: at 100, an
   * enemy at 118 ahead gives 18, within 20; one at 85 behind gives 15, also within.
   */
  private boolean checkTargetInRange() {
    // A negative target puts the unit back in state 0 and still reports true.
    aggroTarget = selectTarget();
    if (aggroTarget < 0) {
      setState((byte)0);
      return true;
    }
    if (aggressive) {
      this.aggroTarget = findNearestAlive();
      if (aggroTarget < 0) {
        return false;
      } else if (this.isBehind(aggroTarget)) {
        if (this.battleX - BattleView.enemies[aggroTarget].battleX <= this.aggroRange) {
          return true;
        }
      } else if (BattleView.enemies[aggroTarget].battleX - this.battleX <= this.aggroRange) {
        return true;
      }
    } else {
      // Without aggression the target is re-chosen by selectTarget, and stage 0 always uses
      // BattleView.targetEnemy.
      this.aggroTarget = selectTarget();
      if (this.stage == 0) {
        aggroTarget = BattleView.targetEnemy;
      }
      if (this.isBehind(aggroTarget)) {
        if (this.battleX - BattleView.enemies[aggroTarget].battleX <= this.aggroRange) {
          return true;
        }
      } else if (BattleView.enemies[aggroTarget].battleX - this.battleX <= this.aggroRange) {
        return true;
      }

    }
    return false;
  }

  /**
   * Stage 0 uses BattleView.targetEnemy; other stages pick by team column 21, defaulting to index
   * 0.
   */
  private short selectTarget() {
    short result = 0;
    if (this.stage == 0) {
      short target;
      return target = BattleView.targetEnemy;
    }
    short mode;
    switch (mode = GameData.teamData[indexOfType(this.stage)][21]) {
      case 0: {
        // strongest living enemy, or the last enabled one when all are down
        int best = 1;
        for (short idx = 0; idx < BattleView.enemies.length; idx++) {
          int hp;
          if ((hp = BattleView.enemies[idx].hp) > 0 && best <= hp) {
            best = hp;
            result = idx;
          }
        }
        boolean allDown = true;
        for (int idx = 0; idx < BattleView.enemies.length; idx++) {
          if (BattleView.enemies[idx].hp > 0) {
            allDown = false;
            break;
          }
        }
        if (allDown) {
          for (short idx = 0; idx < BattleView.enemies.length; idx++) {
            if (BattleView.enemies[idx].enabled) {
              result = idx;
            }
          }
        }
        break;
      }
      case 1: {
        // Mode 1: a random start that steps down, wrapping to the end, until it finds a living
        // enemy: with 3 enemies and 0 dead, a start at 0 gives 2.
        int pick = Blitter.nextRandom(BattleView.enemies.length);
        while (BattleView.enemies[pick].hp <= 0) {
          if (--pick < 0) {
            pick = BattleView.enemies.length - 1;
          }
        }
        result = (short)pick;
        break;
      }
      case 2: {
        // Mode 2: the enabled enemy with the smallest battleX.
        int best = -1;
        for (short idx = 0; idx < BattleView.enemies.length; idx++) {
          final int pos = BattleView.enemies[idx].battleX;
          if (BattleView.enemies[idx].enabled) {
            if (best == -1) {
              best = pos;
              result = idx;
            } else if (best > pos) {
              best = pos;
              result = idx;
            }
          }
        }
        break;
      }
      case 3: {
        // Mode 3: the enabled enemy with the smallest battleX, whatever its hp.
        int best = -1;
        for (short idx = 0; idx < BattleView.enemies.length; idx++) {
          final int pos = BattleView.enemies[idx].battleX;
          if (BattleView.enemies[idx].enabled && BattleView.enemies[idx].hp >= BattleView.enemies[idx].getMaxHp() * 3 / 10) {
            if (best == -1) {
              best = pos;
              result = idx;
            } else if (best > pos) {
              best = pos;
              result = idx;
            }
          } else if (BattleView.enemies[idx].enabled) {
            if (best == -1) {
              best = pos;
              result = idx;
            } else if (best > pos) {
              best = pos;
              result = idx;
            }
          }
        }
        break;
      }
      case 4: {
        // Mode 4 returns a hero index, the living hero with the lowest hp.
        int best = -1;
        for (short idx = 0; idx < GameCanvas.heroes.length; idx++) {
          int hp;
          if ((hp = GameCanvas.heroes[idx].hp) > 0) {
            if (best == -1) {
              best = hp;
              result = idx;
            } else if (best > hp) {
              best = hp;
              result = idx;
            }
          }
        }
        break;
      }
      default:
        break;
    }
    return result;
  }

  /**
   * Per-level growth times heroLevel plus a base, from role columns 5 and 6 or team columns 4 and
   * 5, plus item column 3 of each filled slot: per-level 3, base 10, level 4 gives 22.
   */
  public final int getAttack() {
    int total = 0;
    int baseMp;
    if (this.stage == 0) {
      baseMp = GameData.roleData[5] * this.heroLevel + GameData.roleData[6];
    } else {
      baseMp = GameData.teamData[indexOfType(this.stage)][4] * this.heroLevel + GameData.teamData[indexOfType(this.stage)][5];
    }
    for (int slot = 0; slot < this.equipmentIds.length; slot++) {
      if (this.equipmentIds[slot] > 0) {
        baseMp += GameData.getItemRow((short)this.equipmentIds[slot])[3];
      }
    }
    return baseMp;
  }

  /**
   * Stores the action, with stage 0's dash turning 1 into 16; action 7 restarts the hit effect and
   * picks a per-stage animation, and action 22 is replaced by action 6.
   */
  public final void setAction(final byte action) {
    this.action = action;
    if (this.stage == 0 && this.dashing && this.action == 1) {
      this.action = 16;
    }
    switch (getAction()) {
      case 7:
        this.hitTimer = 0;
        hitAnim.finished = false;
        switch (hitAnim.visible ? 1 : 0) {
          case 0:
            hitAnim.visible = true;
            break;
          default:
        }
        switch (this.stage) {
          case 0:
            this.setAnimation((short)39);
            if (this.isAnimDone()) {
              this.setAnimation((short)40);
            }
            BattleView.heroSkillActive = false;
            BattleView.partnerSpecialActive = false;
            this.pixelDx = 0;
            BattleView.runtimes = 0;
            // Stage 0's hit clears both skill flags and BattleView.runtimes and drops its battle
            // state to -1, ending any skill or escape.
            this.setState((byte)-1);
            break;
          case 1:
            this.setAnimation((short)20);
            break;
          default:
        }
        break;
      case 22:
        this.setAction((byte)6);
        this.updateFrame();
        break;
      default:
    }
  }

  /**
   * Per-level growth from role columns 3 and 4 or team columns 2 and 3, plus item column 2 of each
   * filled slot.
   */
  public final int getMaxHp() {
    int total = 0;
    int baseHp;
    if (this.stage == 0) {
      baseHp = GameData.roleData[3] * this.heroLevel + GameData.roleData[4];
    } else {
      baseHp = GameData.teamData[indexOfType(this.stage)][2] * this.heroLevel + GameData.teamData[indexOfType(this.stage)][3];
    }
    for (int slot = 0; slot < this.equipmentIds.length; slot++) {
      if (this.equipmentIds[slot] > 0) {
        baseHp += GameData.getItemRow((short)this.equipmentIds[slot])[2];
      }
    }
    return baseHp;
  }

  /**
   * Role columns 7 and 8 or team columns 6 and 7 scaled by heroLevel, plus item column 4,
   * truncated to short.
   */
  public final short getInnerPower() {
    int total = 0;
    short attack;
    if (this.stage == 0) {
      attack = (short)(GameData.roleData[7] * this.heroLevel + GameData.roleData[8]);
    } else {
      attack = (short)(GameData.teamData[indexOfType(this.stage)][6] * this.heroLevel + GameData.teamData[indexOfType(this.stage)][7]);
    }
    for (int slot = 0; slot < this.equipmentIds.length; slot++) {
      if (this.equipmentIds[slot] > 0) {
        attack += GameData.getItemRow((short)this.equipmentIds[slot])[4];
      }
    }
    return attack;
  }

  /**
   * Row index of the last skill row whose id matches, or -1.
   */
  private static short indexOfId(final short id) {
    short result = -1;
    for (short row = 0; row < GameData.skillData.length; row++) {
      if (GameData.skillData[row][0] == id) {
        result = row;
      }
    }
    return result;
  }

  /**
   * Skill power is column 1 of the skill row, or 0 when no skill is selected.
   */
  public final short getSkillPower() {
    short result = 0;
    if (this.getSkillId() != -1) {
      result = GameData.skillData[indexOfId(this.getSkillId())][1];
    }
    return result;
  }

  /**
   * Flat value from role column 11 or team column 10, not scaled by level, plus item column 7.
   */
  public final short getMoveSpeed() {
    int total = 0;
    short speed;
    if (this.stage == 0) {
      speed = GameData.roleData[11];
    } else {
      speed = GameData.teamData[indexOfType(this.stage)][10];
    }
    for (int slot = 0; slot < this.equipmentIds.length; slot++) {
      if (this.equipmentIds[slot] > 0) {
        speed += GameData.getItemRow((short)this.equipmentIds[slot])[7];
      }
    }
    return speed;
  }

  /**
   * Flat value from role column 12 or team column 11, plus item column 6.
   */
  public final short getEvade() {
    int total = 0;
    short evade;
    if (this.stage == 0) {
      evade = GameData.roleData[12];
    } else {
      evade = GameData.teamData[indexOfType(this.stage)][11];
    }
    for (int slot = 0; slot < this.equipmentIds.length; slot++) {
      if (this.equipmentIds[slot] > 0) {
        evade += GameData.getItemRow((short)this.equipmentIds[slot])[6];
      }
    }
    return evade;
  }

  /**
   * Role columns 9 and 10 or team columns 8 and 9 scaled by heroLevel, plus item column 5.
   */
  public final short getDefense() {
    int total = 0;
    short defense;
    if (this.stage == 0) {
      defense = (short)(GameData.roleData[9] * this.heroLevel + GameData.roleData[10]);
    } else {
      defense = (short)(GameData.teamData[indexOfType(this.stage)][8] * this.heroLevel + GameData.teamData[indexOfType(this.stage)][9]);
    }
    for (int slot = 0; slot < this.equipmentIds.length; slot++) {
      if (this.equipmentIds[slot] > 0) {
        defense += GameData.getItemRow((short)this.equipmentIds[slot])[5];
      }
    }
    return defense;
  }

  /**
   * Stage 0 uses the skill chosen in BattleView. Others use team column 13 when it is positive,
   * the unit is not aggressive, and the weakest living hero is at a third of max hp or less (max
   * 90, hp 30 qualifies); otherwise team column 12.
   */
  public final short getSkillId() {
    int total = 0;
    if (this.stage == 0) {
      final short kind;
      return kind = BattleView.selectedSkillId;
    }
    if (!this.aggressive && GameData.teamData[indexOfType(this.stage)][13] > 0 && GameCanvas.heroes[findLowestHpOwner()].hp > 0
        && GameCanvas.heroes[findLowestHpOwner()].hp <= GameCanvas.heroes[findLowestHpOwner()].getMaxHp() / 3) {
      short kind;
      return kind = GameData.teamData[indexOfType(this.stage)][13];
    }
    final short kind2;
    return kind2 = GameData.teamData[indexOfType(this.stage)][12];
  }

  /**
   * Index of the living hero with the lowest hp, the first one on ties, or -1 when none is alive.
   */
  private static short findLowestHpOwner() {
    short result = -1;
    int best = -1;
    for (short idx = 0; idx < GameCanvas.heroes.length; idx++) {
      final int hp;
      if ((hp = GameCanvas.heroes[idx].hp) > 0) {
        if (best == -1) {
          best = hp;
          result = idx;
        } else if (best > hp) {
          best = hp;
          result = idx;
        }
      }
    }
    return result;
  }

  /**
   * Column 5 of the skill row, or 0 when the skill id is negative.
   */
  public final short getAttackRange() {
    short range = 0;
    if (getSkillId() >= 0) {
      range = GameData.skillData[indexOfId(getSkillId())][5];
    }
    return range;
  }

  /**
   * Row index of the last team row whose column 0 equals type, or -1.
   */
  private static short indexOfType(final short type) {
    short result = -1;
    for (short row = 0; row < GameData.teamData.length; row++) {
      if (GameData.teamData[row][0] == type) {
        result = row;
      }
    }
    return result;
  }

  /**
   * Column 2 of the current skill's row.
   */
  public final short getSkillCost() {
    short count;
    return count = GameData.skillData[indexOfId(getSkillId())][2];
  }

  /**
   * Stage 0 needs heroLevel * role column 1 + role column 2 (level 5, 20 and 50 give 150); other
   * stages need the flat team column 1.
   */
  public final int getNextLevelExp() {
    final Walker self = this;
    final int weight = 0;
    final int base;
    int result = base = self.heroLevel * GameData.roleData[1] + GameData.roleData[2];
    if (this.stage != 0) {
      result = GameData.teamData[indexOfType(this.stage)][1];
    }
    return result;
  }

  public final boolean canLevelUp() {
    if (this.exp >= this.getNextLevelExp()) {
      return true;
    }
    return false;
  }

  /**
   * Fills only slot 0 with a fixed item per stage; other slots and other stages are left as they
   * are.
   */
  public final void applyEquipment() {
    switch (this.stage) {
      case 0:
        this.equipmentIds[0] = 3020;
        break;
      case 1:
        this.equipmentIds[0] = 3050;
        break;
      default:
    }
  }
}
