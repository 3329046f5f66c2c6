/*
 * Keeps the map view in an off-screen image used as a wrap-around buffer, so scrolling redraws
 * only the strips that come into view. moveTo shifts the wrap origin (clipX, clipY) and has the
 * host TileMap draw the exposed strips at that origin. paint then draws the buffer's four
 * quadrants so the origin lands at the screen's top-left. The first move, any move of a full
 * buffer size or more, and any move across the seam redraw everything and reset the origin.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileBuffer
{
	public static TileBuffer instance;
	private TileMap host;
	private static Image buffer;
	private Graphics graphics;
	private int offsetX;
	private int offsetY;
	private short clipX;
	private short clipY;
	private short width;
	private short height;
	private boolean firstDraw;
	private boolean overflow;
	private int dx;
	private int dy;

	static
	{
		buffer = null;
	}	

	private TileBuffer()
	{
		clipX = 0;
		clipY = 0;
		firstDraw = true;
		overflow = false;
		dx = 0;
		dy = 0;
	}

	/**
	 * Only the first call creates the buffer; later calls return the existing one and ignore their
	 * arguments.
	 */
	static TileBuffer createInstance(TileMap tilemap, short width, short height)
	{
		if(instance == null)
		{
			instance = new TileBuffer();
			buffer = Image.createImage(width, height);
			instance.host = tilemap;
			instance.width = width;
			instance.height = height;
			instance.graphics = buffer.getGraphics();
			instance.firstDraw = true;
		}
		return instance;
	}

	public final void moveTo(int i, int j)
	{
		if(firstDraw)
		{
			redrawAt(i, j);
			firstDraw = false;
			return;
		}
		if(i == offsetX && j == offsetY)
			return;
		dx = offsetX - i;
		dy = offsetY - j;
		if(abs(dx) >= width || abs(dy) >= height)
		{
			redrawAt(i, j);
			return;
		}
		clipX = updateDirty(clipX, dx, width);
		clipY = updateDirty(clipY, dy, height);
		if(overflow)
		{
			redrawAt(i, j);
			overflow = false;
			return;
		}
		// Moving right (dx < 0) exposes a strip -dx wide on the right; moving left exposes one dx
		// wide on the left. A strip that crosses the wrap seam at row clipY is drawn in two parts.
		if(dx < 0)
		{
			host.drawLayer(graphics, (i + width) + dx, j, -dx, height - clipY, clipX + dx, clipY);
			if(clipY != 0)
				host.drawLayer(graphics, (i + width) + dx, (j + height) - clipY, -dx, clipY, clipX + dx, 0);
		} else
		if(dx > 0)
		{
			host.drawLayer(graphics, i, j, dx, height - clipY, clipX, clipY);
			if(clipY != 0)
				host.drawLayer(graphics, i, (j + height) - clipY, dx, clipY, clipX, 0);
		}
		if(dy < 0)
		{
			host.drawLayer(graphics, i, (j + height) + dy, width - clipX, -dy, clipX, clipY + dy);
			if(clipX != 0)
				host.drawLayer(graphics, (i + width) - clipX, (j + height) + dy, clipX, -dy, 0, clipY + dy);
		} else
		if(dy > 0)
		{
			host.drawLayer(graphics, i, j, width - clipX, dy, clipX, clipY);
			if(clipX != 0)
				host.drawLayer(graphics, (i + width) - clipX, j, clipX, dy, 0, clipY);
		}
		offsetX = i;
		offsetY = j;
	}

	private void redrawAt(int i, int j)
	{
		clipY = 0;
		clipX = 0;
		host.drawLayer(graphics, i, j, width, height, 0, 0);
		offsetX = i;
		offsetY = j;
	}

	/**
	 * pos - delta adds the move to the origin. Wrapping is handled only when the origin sat
	 * exactly on an edge; any other crossing sets overflow. For example, with width 176, origin 0
	 * moved left 8 gives -8, which wraps to 168, while origin 170 moved right 10 gives 180, which
	 * overflows.
	 */
	private short updateDirty(short pos, int delta, short maxValue)
	{
		short newPos;
		if((newPos = (short)(pos - delta)) > maxValue)
		{
			if(newPos + delta == maxValue)
				newPos -= maxValue;
			 else
				overflow = true;
		} else
		if(newPos < 0)
			if(newPos + delta == 0)
				newPos += maxValue;
			 else
				overflow = true;
		return newPos;
	}

	private static int abs(int i)
	{
		if(i < 0)
			return -i;
		else
			return i;
	}

	public final void paint(Graphics graphics1)
	{
		drawPart(graphics1, 0, 0, clipX, clipY, width - clipX, height - clipY);
		drawPart(graphics1, clipX, 0, width - clipX, clipY, 0, height - clipY);
		drawPart(graphics1, 0, clipY, clipX, height - clipY, width - clipX, 0);
		drawPart(graphics1, clipX, clipY, width - clipX, height - clipY, 0, 0);
	}

	private void drawPart(Graphics graphics1, int i, int j, int k, int l, int i1, int j1)
	{
		graphics1.setClip(i1, j1, k, l);
		// Anchor 20 is TOP | LEFT; the offset places the buffer's source point at the clipped
		// destination.
		graphics1.drawImage(buffer, i1 - i, j1 - j, 20);
		graphics1.setClip(0, 0, width, height);
	}
}
