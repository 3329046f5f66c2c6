/*
 * Holds the position, facing, action and animation state of a moving character, and moves it along
 * tile paths with collision checks. initFrames fills the pose-to-animation fields from stage, and
 * updateFrame later turns action and direction into one of them through setAnimation, so
 * initFrames has to run first. buildPathCells asks the game's PathFinder for a tile path, and
 * followPath walks it one capped step per call, keeping its progress in pathIndex. stepInDirection
 * tests the leading edge of the footprint given by halfWidth and halfHeight against TileMap.
 * computeHitBox places a frame rectangle, optionally reflected on either axis.
 */
import javax.microedition.lcdui.Graphics;

public class Walker {
    public short spriteWidth = 12;
    public short spriteHeight = 12;
    public int animTick = 0;

    public short targetDx = -1;
    public short targetDy = -1;
    public short pixelDx = 0;
    public short pixelDy = 0;

    public boolean moving = false;
    public boolean blocked = false;
    public short[][] waypoints = new short[10][2];
    public byte stepIndex = 0;
    public boolean active = true;
    public Sprite[] effects = new Sprite[4];
    public int[][] frameTable = {{1, 2}, {3, 10}, {5, 20}, {7, 30}, {9, 30}, {11, 28}, {12, 25}, {14, 20}, {16, 12}, {16, 4}, {16, 2}, {16, 1}, {16, 0}};
    /**
     * Half extents of the collision footprint around pixelX and pixelY. followPath and
     * stepInDirection test points at these offsets, so with the default 0 only the centre point is
     * checked.
     */
    public byte halfWidth = 0;
    public byte halfHeight = 0;
    public byte frameCol = 0;
    /**
     * Tile coordinates that followPath keeps in step with the pixel position through
     * syncTileFromPixel; stepInDirection uses them to place the walker back inside its current
     * tile when a move is blocked.
     */
    public int tileCol = 0;
    public int tileRow = 0;
    public int pixelX = 0;
    public int pixelY = 0;
    public int battleX = 0;
    public int battleY = 220;
    public int hp = 0;
    public short level = 0;
    public short speed = 100;
    public boolean visible = false;
    public boolean enabled = true;
    /**
     * initFrames reads this value modulo 100, and updateFrame also compares it with 0 for actions
     * 1 and 24.
     */
    public short stage = 0;
    public short phase = 0;
    public short animIndex = 0;
    public short animFrame = 0;
    public short frameTick = 0;
    public boolean animDone = false;
    public boolean mirrored = false;
    public boolean jumping = false;
    public int[][] pathCells = null;
    public short ammo = 0;
    public short combo = 0;
    public short heroLevel = -1;
    /**
     * Upper bound, in pixels, on how far a single followPath call moves the walker.
     */
    public byte maxStep = 8;
    public byte stepSize = 8;
    public byte lastDir = 0;
    public byte nextDir = 0;
    public byte faceDir = 0;
    /**
     * Only read by updateFrame for action 1 outside stage 0, where value 1 selects the idle poses
     * instead of the moving ones.
     */
    public byte ctrlMode = 0;
    public short hitTimer = 0;
    public int lives = 0;
    public short coins = 0;
    public byte frameIndex = -1;
    public byte flashCount = 0;
    public Sprite sprite = new Sprite();
    public byte action = 0;
    /**
     * Facing as used by faceToward and stepInDirection: 0 is toward negative y, 1 toward positive
     * x, 2 toward positive y, 3 toward negative x.
     */
    public byte direction = 0;
    /**
     * Each pose field stays -1 until initFrames assigns it for the current stage, and updateFrame
     * passes whatever value it holds straight to setAnimation.
     */
    public byte frameIdle = -1;
    private byte frameHurt = -1;
    public byte frameWalk = -1;
    private byte frameJump = -1;
    private byte frameFall = -1;
    private byte frameAttack = -1;
    private byte frameDie = -1;
    public byte frameKnockout = -1;
    private byte frameClimb = -1;
    private byte frameStun = -1;
    private byte frameIdleLeft = -1;
    private byte frameBlock = -1;
    private byte frameIdleRight = -1;
    private byte frameUp = -1;
    private byte frameLeft = -1;
    private byte frameRightRun = -1;
    private byte frameDown = -1;
    private byte frameSide = -1;
    private byte frameTurn = -1;
    private byte frameGuard = -1;
    private byte frameRun = -1;
    private byte frameCast = -1;
    private byte frameRest = -1;
    private byte frameLand = -1;
    private byte frameSpawn = -1;
    public Sprite overlay;
    /**
     * Index into the path of the node followPath is currently heading for. It persists between
     * calls and goes back to 0 after the last node is reached.
     */
    public short pathIndex = 0;

    /**
     * Java's % keeps the sign, so stage -1 hits case -1, 101 hits case 1 and 153 hits case 53.
     * Stages with no case leave every pose field as it was. Only the fields named in the matched
     * case are assigned, so values from an earlier call survive in the rest.
     */
    public final void initFrames() {
        switch (this.stage % 100) {
            case -1:
                this.frameIdleLeft = 0;
                this.frameIdleRight = 1;
                this.frameUp = 1;
                this.frameLeft = 1;
                this.frameRightRun = 1;
                this.frameDown = 1;
                break;
            // Stage 0 differs from the shared group below in several poses, for example walk 4,
            // jump 9 and attack 10 instead of 11, 11 and 9.
            case 0:
                this.frameIdle = 8;
                this.frameHurt = 6;
                this.frameWalk = 4;
                this.frameJump = 9;
                this.frameFall = 4;
                this.frameAttack = 10;
                this.frameDie = 11;
                this.frameClimb = 11;
                this.frameKnockout = 11;
                this.frameIdleLeft = 0;
                this.frameIdleRight = 1;
                this.frameUp = 2;
                this.frameLeft = 3;
                this.frameRightRun = 4;
                this.frameDown = 5;
                this.frameSide = 3;
                this.frameTurn = 4;
                this.frameGuard = 5;
                this.frameRun = 7;
                this.frameCast = 1;
                this.frameLand = 1;
                this.frameRest = 1;
                this.frameSpawn = 1;
                return;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 59:
            case 67:
            case 76:
            case 77:
                this.frameIdleLeft = 0;
                this.frameIdleRight = 1;
                this.frameUp = 2;
                this.frameLeft = 3;
                this.frameRightRun = 4;
                this.frameDown = 5;
                this.frameSide = 3;
                this.frameTurn = 4;
                this.frameGuard = 5;
                this.frameHurt = 6;
                this.frameRun = 7;
                this.frameIdle = 8;
                this.frameAttack = 9;
                this.frameDie = 10;
                this.frameKnockout = 10;
                this.frameWalk = 11;
                this.frameJump = 11;
                this.frameFall = 11;
                return;
            // This stage sets only five poses, and hurt and die share index 0.
            case 53:
                this.frameHurt = 0;
                this.frameRun = 1;
                this.frameIdle = 2;
                this.frameAttack = 3;
                this.frameDie = 0;
                return;
            default:
                return;
        }
    }

    public void paint(Graphics graphics) {
    }

    public void tick() {
    }

    /**
     * Picks the direction of the larger component, so (3, -7) gives 0 and (-7, 3) gives 3. A zero
     * vector leaves direction unchanged.
     */
    public final void faceToward(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return;
        }
        if (Math.abs(dx) < Math.abs(dy)) {
            if (dy > 0) {
                this.direction = 2;
                return;
            } else {
                this.direction = 0;
                return;
            }
        }
        if (Math.abs(dx) > Math.abs(dy)) {
            if (dx > 0) {
                this.direction = 1;
                return;
            } else {
                this.direction = 3;
                return;
            }
        }
        // On an exact diagonal tie the current facing is kept, except that a sideways facing flips
        // when dx points the other way; for example, (3, -3) turns 3 into 1 but leaves 0 as 0.
        switch (this.direction) {
            case 1:
                if (dx < 0) {
                    this.direction = 3;
                    return;
                }
                return;
            case 3:
                if (dx > 0) {
                    this.direction = 1;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Only stores the value; the animation does not follow until updateFrame is called.
     */
    public final void setDirection(byte direction) {
        this.direction = direction;
    }

    public final byte getDirection() {
        return this.direction;
    }

    /**
     * Also only stores the value, without choosing a new animation.
     */
    public void setAction(byte action) {
        this.action = action;
    }

    public final byte getAction() {
        return this.action;
    }

    public final boolean isFacingSideways() {
        switch (this.direction) {
            case 0:
            case 2:
                return false;
            case 1:
            case 3:
                return true;
            default:
                return false;
        }
    }

    /**
     * Places the walker at the centre of the tile. With a tile width of 16, column 2 gives pixelX
     * 32 + 8 = 40. Note that row comes before col in the arguments.
     */
    public final void setTilePosition(int row, int col) {
        this.tileCol = col;
        this.tileRow = row;
        this.pixelX = TileMap.tileWidth * this.tileCol + (TileMap.tileWidth >> 1);
        this.pixelY = TileMap.tileHeight * this.tileRow + (TileMap.tileHeight >> 1);
    }

    public final void syncTileFromPixel() {
        this.tileCol = TileMap.getInstance().toTileX(this.pixelX);
        this.tileRow = TileMap.getInstance().toTileY(this.pixelY);
    }

    /**
     * Chooses an animation index from action, then direction, and restarts it through
     * setAnimation. Direction 1 and 3 always share a pose, so facing left or right must be shown
     * by the renderer. Many actions react only to sideways directions, and unlisted actions keep
     * the running animation.
     */
    public final void updateFrame() {
        switch (this.action) {
            case 0:
                switch (this.direction) {
                    case 0:
                        setAnimation(this.frameUp);
                        return;
                    case 1:
                    case 3:
                        setAnimation(this.frameIdleRight);
                        return;
                    case 2:
                        setAnimation(this.frameIdleLeft);
                        return;
                    default:
                        return;
                }
            // In stage 0, action 1 always uses the moving poses. Other stages use them unless
            // ctrlMode is 1, which falls back to the idle poses.
            case 1:
                if (this.stage == 0) {
                    switch (this.direction) {
                        case 0:
                            setAnimation(this.frameDown);
                            return;
                        case 1:
                        case 3:
                            setAnimation(this.frameRightRun);
                            return;
                        case 2:
                            setAnimation(this.frameLeft);
                            return;
                        default:
                            return;
                    }
                }
                switch (this.ctrlMode) {
                    case 1:
                        switch (this.direction) {
                            case 0:
                                setAnimation(this.frameUp);
                                return;
                            case 1:
                            case 3:
                                setAnimation(this.frameIdleRight);
                                return;
                            case 2:
                                setAnimation(this.frameIdleLeft);
                                return;
                            default:
                                return;
                        }
                    default:
                        switch (this.direction) {
                            case 0:
                                setAnimation(this.frameDown);
                                return;
                            case 1:
                            case 3:
                                setAnimation(this.frameRightRun);
                                return;
                            case 2:
                                setAnimation(this.frameLeft);
                                return;
                            default:
                                return;
                        }
                }
            case 2:
                switch (this.direction) {
                    case 0:
                        setAnimation(this.frameIdle);
                        return;
                    case 1:
                    case 3:
                        setAnimation(this.frameIdle);
                        return;
                    case 2:
                        setAnimation(this.frameIdle);
                        return;
                    default:
                        return;
                }
            case 3:
                switch (this.direction) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        setAnimation(this.frameClimb);
                        return;
                    default:
                        return;
                }
            case 4:
                switch (this.direction) {
                    case 1:
                    case 3:
                        setAnimation(this.frameHurt);
                        return;
                    default:
                        return;
                }
            case 5:
                switch (this.direction) {
                    case 1:
                    case 3:
                        setAnimation(this.frameIdle);
                        return;
                    default:
                        return;
                }
            case 6:
                switch (this.direction) {
                    case 1:
                    case 3:
                        setAnimation(this.frameWalk);
                        return;
                    default:
                        return;
                }
            case 7:
                switch (this.direction) {
                    case 1:
                    case 3:
                        setAnimation(this.frameAttack);
                        return;
                    default:
                        return;
                }
            case 13:
                switch (this.direction) {
                    case 1:
                    case 3:
                        setAnimation(this.frameDie);
                        return;
                    default:
                        return;
                }
            case 15:
            case 19:
                switch (this.direction) {
                    case 1:
                    case 3:
                        setAnimation(this.frameRun);
                        return;
                    default:
                        return;
                }
            case 16:
                switch (this.direction) {
                    case 0:
                        setAnimation(this.frameGuard);
                        return;
                    case 1:
                    case 3:
                        setAnimation(this.frameTurn);
                        return;
                    case 2:
                        setAnimation(this.frameSide);
                        return;
                    default:
                        return;
                }
            case 18:
                setAnimation(this.frameStun);
                return;
            case 20:
                switch (this.direction) {
                    case 1:
                    case 3:
                        setAnimation(this.frameFall);
                        return;
                    default:
                        return;
                }
            case 21:
                switch (this.direction) {
                    case 1:
                    case 3:
                        setAnimation(this.frameJump);
                        return;
                    default:
                        return;
                }
            case 23:
            default:
                return;
            // Only stage 0 facing sideways gets an animation here, the fixed index 29; every other
            // case keeps the current one.
            case 24:
                switch (this.direction) {
                    case 1:
                    case 3:
                        switch (this.stage) {
                            case 0:
                                setAnimation((short) 29);
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 25:
                switch (this.direction) {
                    case 1:
                    case 3:
                        setAnimation(this.frameHurt);
                        return;
                    default:
                        return;
                }
            case 27:
                setAnimation(this.frameCast);
                return;
            case 28:
                setAnimation(this.frameRest);
                return;
            case 29:
                setAnimation(this.frameLand);
                return;
            case 30:
                setAnimation(this.frameSpawn);
                return;
            case 31:
                setAnimation(this.frameBlock);
                return;
            case 50:
                switch (this.direction) {
                    case 1:
                    case 3:
                        setAnimation(this.frameKnockout);
                        return;
                    default:
                        return;
                }
        }
    }

    /**
     * Restarts from the first frame with counters cleared and the done flag reset. Calling it
     * every tick would hold the animation on frame 0, which is why followPath only calls
     * updateFrame when the direction changes.
     */
    public final void setAnimation(short animIndex) {
        this.animIndex = animIndex;
        this.animFrame = 0;
        this.frameTick = 0;
        this.animDone = false;
    }

    public final boolean isAnimDone() {
        return this.animDone;
    }

    /**
     * Starts from the current tile and converts the pixel target to tile coordinates before
     * calling findPath. followPath reads each returned entry as {column, row}.
     */
    public final int[][] buildPathCells(int targetX, int targetY) {
        PathFinder pathFinder = GameCanvas.instance.pathFinder;
        int startCol = this.tileCol;
        int row = this.tileRow;
        TileMap.getInstance();
        int endCol = TileMap.toTileX(targetX);
        TileMap.getInstance();
        return pathFinder.findPath(startCol, row, endCol, TileMap.toTileY(targetY));
    }

    /**
     * Advances at most maxStep pixels toward path[pathIndex] and returns true once the walker
     * stands on the target or has passed the last node. path must hold at least one entry, because
     * it is indexed before any length check. When the exact target fails the footprint test, the
     * walk ends at the last tile centre but still returns true.
     */
    public final boolean followPath(int[][] path, int targetX, int targetY) {
        if (this.pixelX == targetX && this.pixelY == targetY) {
            return true;
        }
        // Aims at the centre of the node's tile; with a tile width of 16, column 3 gives 56.
        int nodeX = (path[this.pathIndex][0] * TileMap.tileWidth) + (TileMap.tileWidth >> 1);
        int nodeY = (path[this.pathIndex][1] * TileMap.tileHeight) + (TileMap.tileHeight >> 1);
        if (this.pathIndex == path.length - 1) {
            // On the last node, aim at the exact target if the centre and all four footprint corners pass
            if (TileMap.getInstance().isWalkablePixel(targetX, targetY)
                    && TileMap.getInstance().isWalkablePixel(targetX - this.halfWidth, targetY - this.halfHeight)
                    && TileMap.getInstance().isWalkablePixel(this.halfWidth + targetX, targetY - this.halfHeight)
                    && TileMap.getInstance().isWalkablePixel(targetX - this.halfWidth, this.halfHeight + targetY)
                    && TileMap.getInstance().isWalkablePixel(this.halfWidth + targetX, this.halfHeight + targetY)) {
                nodeX = targetX;
                nodeY = targetY;
            }
        }
        int deltaX = nodeX - this.pixelX;
        int deltaY = nodeY - this.pixelY;
        // The straight-line distance, capped at maxStep. For a node 6 pixels right and 8 down, the
        // distance is 10, which is cut to 8 with the default maxStep.
        int stepDist = (int) FixedMath.integerSqrt((deltaX * deltaX) + (deltaY * deltaY));
        if (stepDist > this.maxStep) {
            stepDist = this.maxStep;
        }
        // The angle is scaled by 25736/360 before the FixedMath sine and cosine calls, and each
        // product is divided by 4096 to drop their fixed-point scale. The y component is the
        // negated sine term.
        int angle = FixedMath.atan2(nodeY - this.pixelY, nodeX - this.pixelX);
        int stepDx = (stepDist * FixedMath.cosine((angle * 25736) / 360)) / 4096;
        int stepDy = -((stepDist * FixedMath.sine((angle * 25736) / 360)) / 4096);
        // Remembers the old facing so the animation restarts only when faceToward actually changes
        // it.
        byte oldDirection = this.direction;
        faceToward(stepDx, stepDy);
        if (oldDirection != this.direction) {
            updateFrame();
        }
        // Each axis is moved and collision-checked on its own, so a walker blocked on one axis
        // still slides along the other. The smaller component moves first, and an axis with a zero
        // component is skipped.
        short deltaY2 = (short) stepDy;
        short deltaX2 = (short) stepDx;
        if (deltaX2 == 0) {
            if (deltaY2 > 0) {
                stepInDirection(deltaY2, (byte) 2);
            } else if (deltaY2 < 0) {
                stepInDirection((short) (-deltaY2), (byte) 0);
            }
        } else if (deltaY2 == 0) {
            if (deltaX2 > 0) {
                stepInDirection(deltaX2, (byte) 1);
            } else if (deltaX2 < 0) {
                stepInDirection((short) (-deltaX2), (byte) 3);
            }
        } else if (Math.abs(deltaX2) <= Math.abs(deltaY2)) {
            if (deltaX2 > 0) {
                stepInDirection(deltaX2, (byte) 1);
            } else if (deltaX2 < 0) {
                stepInDirection((short) (-deltaX2), (byte) 3);
            }
            if (deltaY2 > 0) {
                stepInDirection(deltaY2, (byte) 2);
            } else if (deltaY2 < 0) {
                stepInDirection((short) (-deltaY2), (byte) 0);
            }
        } else {
            if (deltaY2 > 0) {
                stepInDirection(deltaY2, (byte) 2);
            } else if (deltaY2 < 0) {
                stepInDirection((short) (-deltaY2), (byte) 0);
            }
            if (deltaX2 > 0) {
                stepInDirection(deltaX2, (byte) 1);
            } else if (deltaX2 < 0) {
                stepInDirection((short) (-deltaX2), (byte) 3);
            }
        }
        // Within one pixel counts as arrival, which absorbs rounding from the fixed-point step.
        // The position snaps onto the node exactly before the next node is chosen.
        if (Math.abs(this.pixelX - nodeX) <= 1 && Math.abs(this.pixelY - nodeY) <= 1) {
            this.pixelX = nodeX;
            this.pixelY = nodeY;
            this.pathIndex++;
            // After the last node the index returns to 0, so the same walker can follow a new path
            // from the start.
            if (this.pathIndex >= path.length) {
                this.pathIndex = 0;
                syncTileFromPixel();
                return true;
            }
        }
        // Refreshing the tile coordinates on every call keeps the blocked fallback in
        // stepInDirection measured from the tile the walker is really in.
        syncTileFromPixel();
        return false;
    }

    /**
     * Tests three points on the leading edge of the footprint at the proposed position: both
     * corners and the middle. The move is taken only if all three are walkable. Otherwise the
     * walker is placed one pixel inside the matching edge of its current tile instead of staying
     * put.
     */
    private void stepInDirection(short distance, byte dir) {
        switch (dir) {
            case 0:
                boolean freeTL = TileMap.getInstance().isWalkablePixel(this.pixelX - this.halfWidth, (this.pixelY - distance) - this.halfHeight);
                boolean freeTC = TileMap.getInstance().isWalkablePixel(this.pixelX, (this.pixelY - distance) - this.halfHeight);
                boolean freeTR = TileMap.getInstance().isWalkablePixel(this.halfWidth + this.pixelX, (this.pixelY - distance) - this.halfHeight);
                if (freeTL && freeTC && freeTR) {
                    this.pixelY -= distance;
                    return;
                } else {
                    // Blocked upward: with a tile height of 16, tileRow 3 and halfHeight 5, pixelY
                    // becomes 48 + 5 + 1 = 54, so the footprint's top sits just below the tile's
                    // top edge.
                    this.pixelY = ((this.tileRow * TileMap.tileHeight) + this.halfHeight) + 1;
                    return;
                }
            case 1:
                boolean freeRT = TileMap.getInstance().isWalkablePixel((this.pixelX + distance) + this.halfWidth, this.pixelY - this.halfHeight);
                boolean freeRC = TileMap.getInstance().isWalkablePixel((this.pixelX + distance) + this.halfWidth, this.pixelY);
                boolean freeRB = TileMap.getInstance().isWalkablePixel((this.pixelX + distance) + this.halfWidth, this.pixelY + this.halfHeight);
                if (freeRT && freeRC && freeRB) {
                    this.pixelX += distance;
                    return;
                } else {
                    // Blocked to the right: with a tile width of 16, tileCol 2 and halfWidth 5,
                    // pixelX becomes 48 - 5 - 1 = 42, leaving the right edge one pixel short of
                    // the next tile.
                    this.pixelX = (((this.tileCol + 1) * TileMap.tileWidth) - this.halfWidth) - 1;
                    return;
                }
            case 2:
                boolean freeBL = TileMap.getInstance().isWalkablePixel(this.pixelX - this.halfWidth, (this.pixelY + distance) + this.halfHeight);
                boolean freeBC = TileMap.getInstance().isWalkablePixel(this.pixelX, (this.pixelY + distance) + this.halfHeight);
                boolean freeBR = TileMap.getInstance().isWalkablePixel(this.pixelX + this.halfWidth, (this.pixelY + distance) + this.halfHeight);
                if (freeBL && freeBC && freeBR) {
                    this.pixelY += distance;
                    return;
                } else {
                    // Blocked downward, the same rule against the bottom edge of the current row.
                    this.pixelY = (((this.tileRow + 1) * TileMap.tileHeight) - this.halfHeight) - 1;
                    return;
                }
            case 3:
                boolean freeLT = TileMap.getInstance().isWalkablePixel((this.pixelX - distance) - this.halfWidth, this.pixelY - this.halfHeight);
                boolean freeLC = TileMap.getInstance().isWalkablePixel((this.pixelX - distance) - this.halfWidth, this.pixelY);
                boolean freeLB = TileMap.getInstance().isWalkablePixel((this.pixelX - distance) - this.halfWidth, this.pixelY + this.halfHeight);
                if (freeLT && freeLC && freeLB) {
                    this.pixelX -= distance;
                    return;
                } else {
                    // Blocked to the left, the same rule against the left edge of the current
                    // column.
                    this.pixelX = (this.tileCol * TileMap.tileWidth) + this.halfWidth + 1;
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Builds a new {x, y, width, height} array from a frame rectangle offset by newX and newY.
     * Width and height are always copied unchanged.
     */
    public static int[] computeHitBox(CartoonResource cartoonResource, int animIdx, int relX, int relY, int forceInt1, int newX, int newY, boolean isMirrored, boolean flip) {
        int[] hitBox = new int[4];
        // The rectangle is read from frameSprites using animIdx, relX and relY as its three
        // indices.
        short[] pattern = cartoonResource.frameSprites[animIdx][relX][relY];
        if (!isMirrored) {
            if (!flip) {
                hitBox[0] = pattern[0] + newX;
                hitBox[1] = pattern[1] + newY;
                hitBox[2] = pattern[2];
                hitBox[3] = pattern[3];
            } else {
                hitBox[0] = pattern[0] + newX;
                // Flipping reflects the box vertically around newY by moving its top to -y -
                // height.
                hitBox[1] = ((-pattern[1]) - pattern[3]) + newY;
                hitBox[2] = pattern[2];
                hitBox[3] = pattern[3];
            }
        } else if (!flip) {
            hitBox[0] = ((-pattern[0]) - pattern[2]) + newX;
            hitBox[1] = pattern[1] + newY;
            hitBox[2] = pattern[2];
            hitBox[3] = pattern[3];
        } else {
            hitBox[0] = ((-pattern[0]) - pattern[2]) + newX;
            hitBox[1] = ((-pattern[1]) - pattern[3]) + newY;
            hitBox[2] = pattern[2];
            hitBox[3] = pattern[3];
        }
        return hitBox;
    }
}
