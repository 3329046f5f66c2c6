/*
 * Draws a tile-placed object as one of two shared images, and passes typed flag reads and writes
 * through to GameCanvas.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayerView extends Walker
{
	public static Image closedImage;
	public static Image openImage;
	public short data[];
	
	/**
	 * Draws only when visible and in stage 5, clipped to a 22×24 box at its map position minus the
	 * camera. Action 0 shows closedImage, action 1 shows openImage, and other actions draw
	 * nothing.
	 */
	public final void paint(Graphics graphics)
	{		
		if(!visible)		
			return;
		switch(stage)
		{		
		default:
			return;
		
		case 5:
			graphics.setClip(pixelX - TileMap.cameraX, pixelY - TileMap.cameraY, 22, 24);
			switch(action)
			{			
			case 0:
				graphics.drawImage(closedImage, pixelX - TileMap.cameraX, pixelY - TileMap.cameraY, 0);
				break;
			case 1:
				graphics.drawImage(openImage, pixelX - TileMap.cameraX, pixelY - TileMap.cameraY, 0);
				break;
			}
			graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			return;
		}
	}	

	/**
	 * Types 4 and 6 pass 2 as the last argument and the other listed types pass 1; any other type
	 * returns 0 without a call.
	 */
	public static long lookupValue(int type, int subType)
	{
		switch(type)
		{
		case 0:
		case 1:
		case 2:
		case 3:
		case 5:
		case 7:
		case 8:
		case 9:
			return GameCanvas.instance.getFlagBits(type, subType, 1);
		
		case 4:
		case 6:
			return GameCanvas.instance.getFlagBits(type, subType, 2);			
		
		default:
			return 0;
		}
	}

	/**
	 * Uses the same type split as lookupValue; other types are ignored.
	 */
	public static void setValue(int type, int subType, int value)
	{
		switch(type)
		{
		case 0:
		case 1:
		case 2:
		case 3:
		case 5:
		case 7:
		case 8:
		case 9:
			GameCanvas.instance.setFlagBits(type, subType, value, 1);			
			return;
		}
		switch(type)
		{		
		case 4:
		case 6:
			GameCanvas.instance.setFlagBits(type, subType, value, 2);		
			return;
		}
	}
	
	/**
	 * Takes the row first, then the column; for example, row 3 with a tile height of 16 gives
	 * pixelY 48.
	 */
	public final void setPosition(int i, int j)
	{
		tileCol = j;
		tileRow = i;
		pixelX = TileMap.tileWidth * tileCol;
		pixelY = TileMap.tileHeight * tileRow;
	}
}
