/*
 * Draws the startup logo, the timed splash sequence and the two exit screens; each paint method
 * moves GameCanvas to a new state once its condition is met. Images load lazily through loadImage.
 * paintSplash and paintLogo share the single timer slot in stageTimes through startTimer and
 * hasElapsed, and paintExitPrompt draws exitHighlight, which only paintExit loads.
 */
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen {

	private short screenWidth = GameCanvas.screenWidth;
	private short screenHeight = GameCanvas.screenHeight;

	/**
	 * Frame 0 is the backdrop, frames 1 to 3 flash over it, and frame 4 is the final overlay.
	 */
	private Image[] splashImages = new Image[5];

	private byte mode = 0;
	private Image exitImage;
	private Image exitHighlight;
	private Image logoImage;

	private int stage = 0;
	private long[] stageTimes = new long[1];

	private static byte tickCount = 0;
	private static SplashScreen instance = null;

	public final void paintSplash(Graphics g) {
		for (int i = 0; i < splashImages.length; i++) {
			if (splashImages[i] == null) {
				splashImages[i] = loadImage("/splashImage" + i + ".png");
			}
		}

		g.setColor(0x000000);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		switch (stage) {
		case 0:
			// stageTimes[0] starts at 0, so this first wait ends at once unless startTimer ran
			// earlier, as paintLogo does just before switching to state 50.
			if (hasElapsed(3000, (byte) 0)) {
				startTimer((byte) 0);
				++stage;
			}
			break;

		case 1:
			g.drawImage(splashImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);

			if (hasElapsed(1000, (byte) 0)) {
				startTimer((byte) 0);
				++stage;
			}

			break;

		// Stages 2 to 7 flash overlays 1, 2, 3, 1, 2, 3 for 80 ms each, anchored one pixel left of
		// and six pixels above the screen center.
		case 2:
			g.drawImage(splashImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
			g.drawImage(splashImages[1], (GameCanvas.screenWidth >> 1) - 1,
					(GameCanvas.screenHeight >> 1) - 6, Graphics.HCENTER
							| Graphics.VCENTER);
			if (hasElapsed(80, (byte) 0)) {
				startTimer((byte) 0);
				++stage;
			}

			break;

		case 3:
			g.drawImage(splashImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
			g.drawImage(splashImages[2], (GameCanvas.screenWidth >> 1) - 1,
					(GameCanvas.screenHeight >> 1) - 6, Graphics.HCENTER
							| Graphics.VCENTER);
			if (hasElapsed(80, (byte) 0)) {
				startTimer((byte) 0);
				++stage;
			}

			break;

		case 4:
			g.drawImage(splashImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
			g.drawImage(splashImages[3], (GameCanvas.screenWidth >> 1) - 1,
					(GameCanvas.screenHeight >> 1) - 6, Graphics.HCENTER
							| Graphics.VCENTER);
			if (hasElapsed(80, (byte) 0)) {
				startTimer((byte) 0);
				++stage;
			}

			break;

		case 5:
			g.drawImage(splashImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
			g.drawImage(splashImages[1], (GameCanvas.screenWidth >> 1) - 1,
					(GameCanvas.screenHeight >> 1) - 6, Graphics.HCENTER
							| Graphics.VCENTER);
			if (hasElapsed(80, (byte) 0)) {
				startTimer((byte) 0);
				++stage;
			}

			break;

		case 6:
			g.drawImage(splashImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
			g.drawImage(splashImages[2], (GameCanvas.screenWidth >> 1) - 1,
					(GameCanvas.screenHeight >> 1) - 6, Graphics.HCENTER
							| Graphics.VCENTER);
			if (hasElapsed(80, (byte) 0)) {
				startTimer((byte) 0);
				++stage;
			}

			break;

		case 7:
			g.drawImage(splashImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
			g.drawImage(splashImages[3], (GameCanvas.screenWidth >> 1) - 1,
					(GameCanvas.screenHeight >> 1) - 6, Graphics.HCENTER
							| Graphics.VCENTER);
			if (hasElapsed(80, (byte) 0)) {
				startTimer((byte) 0);
				++stage;
			}

			break;

		case 8:

			g.drawImage(splashImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
			g.drawImage(splashImages[4], (GameCanvas.screenWidth >> 1) - 1,
					(GameCanvas.screenHeight >> 1) - 6, Graphics.HCENTER
							| Graphics.VCENTER);
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			if (hasElapsed(2000, (byte) 0)) {
				startTimer((byte) 0);
				++stage;
			}
			break;

		case 9:
			g.drawImage(splashImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
			g.drawImage(splashImages[4], (GameCanvas.screenWidth >> 1) - 1,
					(GameCanvas.screenHeight >> 1) - 6, Graphics.HCENTER
							| Graphics.VCENTER);
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			// Final stage: hands control to state 15 and drops the splash and logo images.
			GameCanvas.setState((byte) 15);

			splashImages = null;
			logoImage = null;
			GameCanvas.resetInput();

			break;
		}
	}

	/**
	 * Returns true once period ms have passed since the stored time and clears the slot, so
	 * callers must call startTimer again. Started at 1000 with period 80, it is false at 1079 and
	 * true at 1080.
	 */
	private boolean hasElapsed(int period, byte id) {
		if (stageTimes[id] + period > System.currentTimeMillis()) {
			return false;
		}
		stageTimes[id] = 0;
		return true;
	}

	private final void startTimer(byte id) {
		stageTimes[id] = System.currentTimeMillis();
	}

	public final void paintLogo(Graphics g) {
		if (logoImage == null) {
			logoImage = loadImage("/mainlogo.png");
		}

		// tickCount is static and counts calls: the first two draw nothing, and on the
		// twenty-first the timer starts and state 50 follows.
		if(++tickCount<3) return;
		g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setColor(0x000000);
		g.fillRect(0, screenHeight - 70, screenWidth, screenHeight);
		if(tickCount>20){
			startTimer((byte) 0);
			GameCanvas.setState((byte) 50);
		}
	}

	public static SplashScreen getInstance() {
		if (instance == null) {
			instance = new SplashScreen();
		}
		return instance;
	}

	public final void paintExit(Graphics g) {

		if (exitImage == null) {
			exitImage = loadImage("/exit1.png");
			exitHighlight = loadImage("/exit2.png");
		}

		g.drawImage(exitImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		// Key 17 leads to state 6 and key 18 to state 53.
		if (GameCanvas.consumeKey(17)) {
			GameCanvas.setState((byte) 6);
			GameCanvas.resetInput();
		} else if (GameCanvas.consumeKey(18)) {
			GameCanvas.setState((byte) 53);
			GameCanvas.resetInput();
		}
	}

	public final void paintExitPrompt(Graphics g) {
		g.drawImage(exitHighlight, 0, 0, Graphics.TOP | Graphics.LEFT);

		// Both keys exit; key 17 also makes a platform request for the portal page, and
		// openWebsite swallows a ConnectionNotFoundException.
		if (GameCanvas.consumeKey(17)) {
			GameCanvas.instance.exitGame();
			openWebsite();
			GameCanvas.resetInput();
		} else if (GameCanvas.consumeKey(18)) {
			GameCanvas.resetInput();
			GameCanvas.instance.exitGame();
		}
	}

	static void openWebsite() {
		try {
			GameCanvas.midlet.platformRequest("http://portal.example");
		} catch (ConnectionNotFoundException ex) {
		}
	}

	/**
	 * On a read failure this prints the stack trace and returns null, which leaves the slot empty,
	 * so the lazy null check loads it again on the next paint.
	 */
	private static Image loadImage(String path) {
		Image image = null;
		try {
			image = Image.createImage(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return image;
	}
}
