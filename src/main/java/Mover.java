/*
 * An on-map character that either stands on a tile or patrols between its spawn point and a second
 * tile. loadLevel reads a short record to choose the sprite sheet, position, action and direction.
 * paint draws the character and advances its animation. tick moves patrollers: a three-tick pause
 * (ctrlMode 1) alternates with walking toward targets[targetIndex] (ctrlMode 2). Each step is
 * shortened to keep clear of the hero's box and checked against walkable tiles.
 */
import javax.microedition.lcdui.Graphics;

public final class Mover extends Walker {

	private CartoonResource sheet = null;

	/**
	 * Patrol points in pixels: row 0 is the spawn point, row 1 the center of the tile named in the
	 * level record.
	 */
	private int[][] targets = new int[2][2];

	private byte targetIndex = 0;

	public final void loadLevel(short[] data) {
		this.phase = data[0];
		this.stage = data[1];

		this.halfWidth = 6;
		this.halfHeight = 6;
		this.frameCol = 43;

		switch (stage % 100) {
		case 0:
			this.sheet = GameCanvas.aniShipotian;
			initFrames();
			break;
		case 1:
			this.sheet = GameCanvas.aniBaizizai;
			initFrames();
			break;
		case 2:
			this.sheet = GameCanvas.aniXueshandizi;
			initFrames();
			break;
		case 3:
			this.sheet = GameCanvas.aniLongdaozhu;
			initFrames();
			break;
		case 4:
			this.sheet = GameCanvas.aniLongshouxia;
			initFrames();
			break;
        case 5:
            this.sheet = GameCanvas.aniNpc;
            initFrames();
            break;
        default:
			break;
		}

		// When data[2] or data[3] is set, the rest is read as six-short records from index 2. The
		// first record whose inclusive range [data[i], data[i+1]] contains vars[0] places the
		// character; if none matches, it stays invisible.
		if (data[2] != -1 || data[3] != -1) {
			visible = false;
			for (int i = 2; i < data.length; i += 6) {
				if (GameCanvas.instance.vars[0] > data[i + 1]
						|| GameCanvas.instance.vars[0] < data[i]) {
					continue;
				}
				setTilePosition(data[i + 2], data[i + 3]);
				// A stage below 100 stands still with the record's action and direction; 100 or
				// more patrols, and stage % 100 has already picked the sheet.
				if (stage < 100) {
					setAction((byte) data[i + 4]);
					setDirection((byte) data[i + 5]);
				} else {
					// patrol between the start point and the given tile
					targets[0][0] = pixelX;
					targets[0][1] = pixelY;

					// Centers the target in its tile: with a tile width of 16, column 3 gives 3 *
					// 16 + 8 = 56.
					targets[1][0] = TileMap.tileWidth * data[i + 5]
							+ (TileMap.tileWidth >> 1);
					targets[1][1] = TileMap.tileHeight * data[i + 4]
							+ (TileMap.tileHeight >> 1);

					ctrlMode = 2;
					setAction((byte) 1);
					setDirection((byte) 2);
				}
				visible = true;
				break;
			}
		} else {
			visible = true;
			setTilePosition(data[4], data[5]);
			setAction((byte) data[6]);
			setDirection((byte) data[7]);
		}

		updateFrame();
	}

	public final void paint(Graphics g) {
		if (!visible) {
			return;
		}
		// The culling box spans halfWidth on each side of x and runs from frameCol pixels above
		// the anchor to 2 * halfHeight below it.
		if (!Blitter.isVisible(pixelX - TileMap.cameraX - halfWidth, pixelY
				- TileMap.cameraY - frameCol, 2 * halfWidth, frameCol
				+ (halfHeight << 1), 0, 0, GameCanvas.screenWidth,
				GameCanvas.screenHeight)) {
			return;
		}
		int x = pixelX - TileMap.cameraX;
		int y = pixelY - TileMap.cameraY;
		mirrored = false;
		jumping = false;
		if (direction == 3) {
			mirrored = true;
		}
		g.drawImage(GameMenu.roleShadowImage, x, y, Graphics.HCENTER
				| Graphics.VCENTER);
		CartoonResource.draw(g, sheet.images, sheet,
				sheet.partIds[animIndex][animFrame], x, y, mirrored, false);
		if (!GameCanvas.pauseMenuOpen) {
			// advance the animation frame
			frameTick++;
			boolean finished;
			// A frame is held for partFlags + 1 paints, and animDone is true only on the paint
			// that wraps back to frame 0.
			if (frameTick > sheet.partFlags[animIndex][animFrame]) {
				animFrame++;
				frameTick = 0;
				if (animFrame >= sheet.partIds[animIndex].length) {
					animFrame = 0;
					finished = true;
				} else {
					finished = false;
				}
			} else {
				finished = false;
			}
			animDone = finished;
		}
	}

	public final void tick() {
		if (!visible) {
			return;
		}
		switch (getAction()) {
		case 0:
			return;
		case 1:
			break;
		default:
			return;
		}

		switch (ctrlMode) {
		// nextDir acts as a pause counter here: after three ticks the character walks again toward
		// a randomly drawn patrol point, and the frames are refreshed only if that point changed.
		case 1:
			nextDir++;
			if (nextDir >= 3) {
				nextDir = 0;
				ctrlMode = 2;
				byte lastIndex = targetIndex;
				targetIndex = (byte) (Blitter.nextInt() % 2);
				if (lastIndex != targetIndex) {
					updateFrame();
				}
			}
			break;

		case 2:
			if (pixelX == targets[targetIndex][0]
					&& pixelY == targets[targetIndex][1]) {
				ctrlMode = 1;
				nextDir = 0;
				updateFrame();
				return;
			}

			// Straight-line distance from integerSqrt of the squared offset, capped at maxStep per
			// tick.
			int distance = (int) FixedMath.integerSqrt(((targets[targetIndex][0] - pixelX))
					*(targets[targetIndex][0] - pixelX)
					+ ((targets[targetIndex][1] - pixelY))
					*(targets[targetIndex][1] - pixelY));
			if (distance>maxStep) {
				distance = maxStep;
			}
			int tempa = FixedMath.atan2(targets[targetIndex][1] - pixelY, targets[targetIndex][0]
      - pixelX);
			// 25736 / 360 turns atan2's degrees into the units cosine and sine take, and / 4096
			// drops the fraction. For a target straight to the right, atan2 gives 0, cosine(0)
			// evaluates to 4096 and sine(0) to 0, so deltaX equals the capped distance and deltaY
			// is 0.
			int deltaX =  distance*FixedMath.cosine(tempa*25736/360)/4096;
			int deltaY = -(distance*FixedMath.sine(tempa*25736/360)/4096);
			
			byte lastDir = direction;
			faceToward(deltaX, deltaY);
			if (lastDir != direction) {
				updateFrame();
			}
			deltaX = (short) deltaX;
			deltaY = (short) deltaY;

			
			{ // begin move
				
				// First measures how far each axis can go before touching the hero, taking the
				// axis with the smaller magnitude first.
				int[] tmp = { 0, 0 };

				if (deltaX == 0) {
					if (deltaY > 0) {
						tmp[1] = scanFree((short) deltaY, (byte) 2);
					} else if (deltaY < 0) {
						tmp[1] = -scanFree((short) (-deltaY), (byte) 0);
					}
				} else if (deltaY == 0) {
					if (deltaX > 0) {
						tmp[0] = scanFree((short) deltaX, (byte) 1);
					} else if (deltaX < 0) {
						tmp[0] = -scanFree((short) (-deltaX), (byte) 3);
					}
				} else {

					if (Math.abs(deltaX) <= Math.abs(deltaY)) {

						if (deltaX > 0) {
							tmp[0] = scanFree((short) deltaX, (byte) 1);
						} else if (deltaX < 0) {
							tmp[0] = -scanFree((short) (-deltaX), (byte) 3);
						}

						if (deltaY > 0) {
							tmp[1] = scanFree((short) deltaY, (byte) 2);
						} else if (deltaY < 0) {
							tmp[1] = -scanFree((short) (-deltaY), (byte) 0);
						}
					} else {

						if (deltaY > 0) {
							tmp[1] = scanFree((short) deltaY, (byte) 2);
						} else if (deltaY < 0) {
							tmp[1] = -scanFree((short) (-deltaY), (byte) 0);
						}

						if (deltaX > 0) {
							tmp[0] = scanFree((short) deltaX, (byte) 1);
						} else if (deltaX < 0) {
							tmp[0] = -scanFree((short) (-deltaX), (byte) 3);
						}
					}
				}

				// Only a full, unobstructed step goes through moveStep and its tile checks; if the
				// hero cut either axis short, the shortened amounts are added directly.
				if (tmp[0] == deltaX && tmp[1] == deltaY) {
					if (deltaX == 0) {
						if (deltaY > 0) {
							moveStep((short) deltaY, (byte) 2);
						} else if (deltaY < 0) {
							moveStep((short) (-deltaY), (byte) 0);
						}
					} else if (deltaY == 0) {
						if (deltaX > 0) {
							moveStep((short) deltaX, (byte) 1);
						} else if (deltaX < 0) {
							moveStep((short) (-deltaX), (byte) 3);
						}
					} else {
						if (Math.abs(deltaX) <= Math.abs(deltaY)) {
							if (deltaX > 0) {
								moveStep((short) deltaX, (byte) 1);
							} else if (deltaX < 0) {
								moveStep((short) (-deltaX), (byte) 3);
							}
							if (deltaY > 0) {
								moveStep((short) deltaY, (byte) 2);
							} else if (deltaY < 0) {
								moveStep((short) (-deltaY), (byte) 0);
							}
						} else {

							if (deltaY > 0) {
								moveStep((short) deltaY, (byte) 2);
							} else if (deltaY < 0) {
								moveStep((short) (-deltaY), (byte) 0);
							}
							if (deltaX > 0) {
								moveStep((short) deltaX, (byte) 1);
							} else if (deltaX < 0) {
								moveStep((short) (-deltaX), (byte) 3);
							}
						}
					}
				} else {
					pixelX += tmp[0];
					pixelY += tmp[1];
				}
				

			}

			// Snaps to the target once within one pixel on both axes, so the exact-equality test
			// at the start of ctrlMode 2 can succeed.
			if (Math.abs(this.pixelX - targets[targetIndex][0]) <= 1
					&& Math.abs(this.pixelY - targets[targetIndex][1]) <= 1) {
				this.pixelX = targets[targetIndex][0];
				this.pixelY = targets[targetIndex][1];
			}
			syncTileFromPixel();
			break;
		}
	}

	// largest step up to maxMove that does not overlap the hero
	private short scanFree(short maxMove, byte scanDir) {
		// Counts down from maxMove and returns 0 when every amount overlaps; with maxMove 3,
		// overlaps at 3 and 2 and a clear 1, it returns 1.
		short result = maxMove;
		boolean found = false;
		int w, h, px = 0, py = 0, hx = 0, hy = 0, hw = 1, hh = 1;

		for (; result > 0; result--) {
			found = true;

			switch (scanDir) {
			case 0:
				px = pixelX - halfWidth;
				py = pixelY - result - halfHeight;
				break;
			case 2:
				px = pixelX - halfWidth;
				py = pixelY + result - halfHeight;
				break;
			case 1:
				px = pixelX + result - halfWidth;
				py = pixelY - halfHeight;
				break;
			case 3:
				px = pixelX - result - halfWidth;
				py = pixelY - halfHeight;
				break;
			}

			w = 2 * halfWidth;
			h = (halfHeight << 1);

			hx = GameCanvas.hero.pixelX - GameCanvas.hero.halfWidth;
			hy = GameCanvas.hero.pixelY - GameCanvas.hero.halfHeight;
			hw = GameCanvas.hero.halfWidth << 1;
			hh = GameCanvas.hero.halfHeight << 1;

			if (TileMap.getInstance().rectsOverlap(px, py, w, h, hx, hy, hw, hh)) {
				found = false;
			}
			if (found) {
				break;
			}
		}

		return result;
	}

	/**
	 * Direction codes are 0 up, 1 right, 2 down and 3 left. The leading edge is sampled at both
	 * corners and at its middle; if any sample is unwalkable, the box is placed flush against the
	 * current tile's edge instead.
	 */
	private void moveStep(short step, byte dir) {
		switch (dir) {
		case 2:
			if (TileMap.getInstance().isWalkablePixel(pixelX - halfWidth,
					pixelY + step + halfHeight)
					&& TileMap.getInstance().isWalkablePixel(pixelX,
							pixelY + step + halfHeight)
					&& TileMap.getInstance().isWalkablePixel(pixelX + halfWidth,
							pixelY + step + halfHeight)) {
				pixelY += step;
			} else {
				// With halfHeight 6, tileRow 2 and a tile height of 16, this gives 48 - 6 - 1 =
				// 41, so the bottom edge sits at 47, inside row 2.
				pixelY = (tileRow + 1) * TileMap.tileHeight - halfHeight - 1;
			}
			break;

		case 0:
			if (TileMap.getInstance().isWalkablePixel(pixelX - halfWidth,
					pixelY - step - halfHeight)
					&& TileMap.getInstance().isWalkablePixel(pixelX,
							pixelY - step - halfHeight)
					&& TileMap.getInstance().isWalkablePixel(pixelX + halfWidth,
							pixelY - step - halfHeight)) {
				pixelY -= step;
			} else {
				pixelY = tileRow * TileMap.tileHeight + halfHeight + 1;
			}
			break;

		case 1:
			if (TileMap.getInstance().isWalkablePixel(pixelX + step + halfWidth,
					pixelY - halfHeight)
					&& TileMap.getInstance().isWalkablePixel(pixelX + step
							+ halfWidth, pixelY)
					&& TileMap.getInstance().isWalkablePixel(pixelX + step
							+ halfWidth, pixelY + halfHeight)) {
				pixelX = pixelX + step;
			} else {
				pixelX = (tileCol + 1) * TileMap.tileWidth - halfWidth - 1;
			}
			break;

		case 3:
			if (TileMap.getInstance().isWalkablePixel(pixelX - step - halfWidth,
					pixelY - halfHeight)
					&& TileMap.getInstance().isWalkablePixel(
							pixelX - step - halfWidth, pixelY)
					&& TileMap.getInstance().isWalkablePixel(
							pixelX - step - halfWidth, pixelY + halfHeight)) {
				pixelX -= step;
			} else {
				pixelX = tileCol * TileMap.tileWidth + halfWidth + 1;
			}
			break;
		}
	}
}
