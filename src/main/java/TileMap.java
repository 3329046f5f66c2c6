/*
 * Loads a map resource into typed layers and draws it. Type 0 holds tile indices with mirror
 * kinds, type 1 positioned object images, type 2 the walkability grid and type 3 variable-length
 * records. loadMap makes the first type-0 layer current, and its size bounds drawing, the camera
 * and path searches. render paints the background through a shared TileBuffer, then the trigger
 * arrows, then type-1 objects interleaved with the game's sorted sprites. Camera, tile size and
 * current layer are static and read by other classes.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
  private static TileMap instance = null;

  private short mapWidth;

  private short[] tileIds;

  private short layerCount;

  private short[] tileFlags;

  private short layerTotal;

  private MapLayer[] layers;

  public static short tileWidth = 16;

  public static short tileHeight = 16;

  private Image[] tileImages;
  private Hashtable imageCache = new Hashtable();

  private String mapPrefix;

  /**
   * Keeps its previous value, starting at -1, for map ids loadMap does not list.
   */
  public static int mapIndex = -1;

  private static Sprite sprite0 = null;
  private static Sprite sprite1 = null;
  private static Sprite sprite2 = null;
  private static Sprite sprite3 = null;

  private CartoonResource arrowAnimation;
  public static TileBuffer background;
  private static short viewWidth = GameCanvas.screenWidth;

  private static short viewHeight = GameCanvas.screenHeight;
  public static int cameraX;
  public static int cameraY;
  private static MapLayer currentLayer;
  private int[] blitterModes = { Blitter.TRANS_NONE, Blitter.MIRROR_X, Blitter.MIRROR_Y, Blitter.MIRROR_XY };
  private int tileIndex;
  private int column;
  private int row;
  private int startCol;
  private int endCol;
  private int startRow;
  private int endRow;

  public static TileMap getInstance()
  {
    if (instance == null) {
      instance = new TileMap();
    }
    return instance;
  }
  /**
   * For example, loadMap(13) reads /map_13.map, object images from /map_1 and tiles from set 1,
   * while map 0 alone takes set 10. mapPrefix must be set before parsing, since object cells load
   * images then. The file must also be read before the tiles are cut, because it sets the tile
   * size.
   */
  public final void loadMap(short mapId) {
    switch (mapId) {
    case 6:
    case 12:
      mapIndex = 0;
      break;
    case 13:
    case 14:
    case 15:
    case 17:
      mapIndex = 1;
    }

    this.mapPrefix = ("/map_" + mapIndex);
    readMapFile("/map_" + mapId + ".map");
    if (mapId == 0)
      loadTileImages("/distimage/map_" + 10 + ".gxz");
    else
      loadTileImages("/distimage/map_" + mapIndex + ".gxz");
    selectCurrentLayer();
  }
  private void loadTileImages(String string) {
    Image image = Blitter.loadImage(string);
    this.tileImages = null;

    // Uses only the top row: a 160-pixel strip with 16-pixel tiles gives 10 tiles, and any partial
    // tile on the right is dropped.
    int i = image.getWidth() / tileWidth;
    this.tileImages = new Image[i];
    for (int j = 0; j < i; j++)
      this.tileImages[j] = Image.createImage(image, j * tileWidth, 0, tileWidth, tileHeight, 0);
  }

  private void readMapFile(String string)
  {
    this.tileIds = null;
    this.tileFlags = null;
    this.layers = null;
    // The cache is keyed by file name only, so clearing it per map stops names from one prefix
    // being served for another.
    this.imageCache.clear();
    InputStream input = new Object().getClass().getResourceAsStream(string);
    DataInputStream stream = new DataInputStream(input);
    try
    {
      // Of the header, only the tile width and height are kept.
      stream.readUTF();
      stream.readShort();
      stream.readShort();
      tileWidth = stream.readShort();
      tileHeight = stream.readShort();
      stream.readShort();

      this.mapWidth = stream.readShort();
      this.tileIds = new short[this.mapWidth];
      for (int i = 0; i < this.mapWidth; i++) {
        this.tileIds[i] = stream.readShort();
      }
      this.layerCount = stream.readShort();
      this.tileFlags = new short[this.layerCount];
      for (int i = 0; i < this.layerCount; i++) {
        this.tileFlags[i] = stream.readShort();
      }
      this.layerTotal = stream.readShort();
      this.layers = new MapLayer[this.layerTotal];

      for (int i = 0; i < this.layerTotal; i++) {
        this.layers[i] = new MapLayer();
        this.layers[i].layerType = stream.readByte();
        switch (this.layers[i].layerType) {
        case 0:
          readLayerType0(stream, this.layers[i]);
          break;
        case 3:
          readLayerType3(stream, this.layers[i]);
          break;
        case 1:
          readLayerType1(stream, this.layers[i]);
          break;
        case 2:
          readLayerType2(stream, this.layers[i]);
        }
      }
      stream.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public final void render(Graphics g)
  {
    int i;
    // Both are created on first render and reused afterwards, also across map loads.
    if (this.arrowAnimation == null)
      this.arrowAnimation = CartoonResource.load("/ani/jiantou0.ani");
    if (background == null)
      background = TileBuffer.createInstance(this, viewWidth, viewHeight);
    background.moveTo(cameraX, cameraY);
    background.paint(g);
    g.setClip(0, 0, viewWidth, viewHeight);
    // Entries 3 and 4 of a trigger row are tile coordinates at a fixed 16 pixels, and entry 11
    // selects one of four lazily made arrow sprites. Every row of that kind shares the sprite.
    // Other kinds draw nothing.
    for (i = GameCanvas.instance.triggers.length - 1; i >= 0; i--) {
      switch (GameCanvas.instance.triggers[i][11]) {
      case 0:
        if (sprite0 == null) {
          sprite0 = new Sprite();
          sprite0.animation = this.arrowAnimation;
          sprite0.setAnimation((short)0);
        }
        sprite0.drawFrame(g, GameCanvas.instance.triggers[i][3] * 16 - cameraX + 12, GameCanvas.instance.triggers[i][4] * 16 - cameraY + 12, false, true, false); break;
      case 1:
        if (sprite1 == null) {
          sprite1 = new Sprite();
          sprite1.animation = this.arrowAnimation;
          sprite1.setAnimation((short)1);
        }
        sprite1.drawFrame(g, GameCanvas.instance.triggers[i][3] * 16 - cameraX - 12, GameCanvas.instance.triggers[i][4] * 16 - cameraY - 12, true, false, false); break;
      case 2:
        if (sprite2 == null) {
          sprite2 = new Sprite();
          sprite2.animation = this.arrowAnimation;
          sprite2.setAnimation((short)0);
        }
        sprite2.drawFrame(g, GameCanvas.instance.triggers[i][3] * 16 - cameraX + 12, GameCanvas.instance.triggers[i][4] * 16 - cameraY, false, false, false); break;
      case 3:
        if (sprite3 == null) {
          sprite3 = new Sprite();
          sprite3.animation = this.arrowAnimation;
          sprite3.setAnimation((short)1);
        }
        sprite3.drawFrame(g, GameCanvas.instance.triggers[i][3] * 16 - cameraX + 16, GameCanvas.instance.triggers[i][4] * 16 - cameraY - 12, false, false, false);
      }
    }

    // Interleave object cells and sprites so they are drawn in depth order.
    MapLayer objectLayer = getLayer(1);
    // Gives depth order when cells ascend by cellFlag and sortedSprites, read from the end, ascend
    // by pixelY. Example: cells at 40 and 80 with a sprite at 60 draw cell 40, then the sprite,
    // then cell 80.
    short spriteIndex = (short)(GameCanvas.instance.sortedSprites.length - 1);
    for (short cellIndex = 0; cellIndex < objectLayer.cellCount; )
      if (spriteIndex < 0) {
        drawTileCell(g, objectLayer.cells[cellIndex]);
        cellIndex++;
      }
      else if (objectLayer.cells[cellIndex].cellFlag < GameCanvas.instance.sortedSprites[spriteIndex].pixelY) {
        drawTileCell(g, objectLayer.cells[cellIndex]);
        cellIndex++;
      }
      else if ((objectLayer.cells[cellIndex].cellFlag == GameCanvas.instance.sortedSprites[spriteIndex].pixelY) && (objectLayer.cells[cellIndex].cellY <= GameCanvas.instance.sortedSprites[spriteIndex].pixelX)) {
        drawTileCell(g, objectLayer.cells[cellIndex]);
        cellIndex++;
      }
      else {
        GameCanvas.instance.sortedSprites[spriteIndex].paint(g);
        spriteIndex = (short)(spriteIndex - 1);
      }
    if (spriteIndex >= 0)
      for (i = spriteIndex; i >= 0; i--)
        GameCanvas.instance.sortedSprites[i].paint(g);

  }

  /**
   * Subtracting 1 turns a stored 0 into -1, which drawLayer skips as empty.
   */
  private static void readLayerType0(DataInputStream stream, MapLayer layer)
  {
    try
    {
      layer.rows = stream.readShort();
      layer.cols = stream.readShort();
      stream.readShort();
      stream.readShort();
      layer.tileGrid = new int[layer.rows][layer.cols];
      layer.tileKind = new int[layer.rows][layer.cols];
      for (int i = 0; i < layer.rows; i++) {
        for (int j = 0; j < layer.cols; j++) {
          layer.tileGrid[i][j] = (stream.readShort() - 1);
          layer.tileKind[i][j] = stream.readByte();
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void readLayerType1(DataInputStream stream, MapLayer layer)
  {
    try
    {
      layer.cellCount = stream.readShort();
      layer.cells = new TileCell[layer.cellCount];
      for (int i = 0; i < layer.cellCount; i++) {
        layer.cells[i] = new TileCell();
        layer.cells[i].tileCount = stream.readShort();
        // Only cells with tileCount 0 carry an image, named by cellX: with prefix /map_1, a cellX
        // of 7 loads /map_1/7.gxz. drawTileCell skips other cells.
        if (layer.cells[i].tileCount == 0) {
          layer.cells[i].cellX = stream.readShort();
          layer.cells[i].image = getImageFromCache(this.mapPrefix, layer.cells[i].cellX + ".gxz");
        }
        layer.cells[i].tileType = stream.readShort();
        layer.cells[i].cellY = stream.readShort();
        layer.cells[i].cellFlag = stream.readShort();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private Image getImageFromCache(String prefix, String name)
  {
    Image image;
    if (this.imageCache.containsKey(name)) {
      image = (Image)this.imageCache.get(name);
    } else {
      image = Blitter.loadImage(prefix + "/" + name);
      this.imageCache.put(name, image);
    }
    return image;
  }

  /**
   * cellY is the screen x and cellFlag minus 1 the screen y, both offset by the camera. tileType 0
   * to 3 picks no transform or a mirror in x, y or both, and other values draw nothing.
   */
  private static void drawTileCell(Graphics g, TileCell cell)
  {
    if (cell.tileCount == 0) {
      switch (cell.tileType) {
      case 0:
        Blitter.drawTransformed(g, cell.image, cell.cellY - cameraX, cell.cellFlag - 1 - cameraY, 36, Blitter.TRANS_NONE);
        break;
      case 1:
        Blitter.drawTransformed(g, cell.image, cell.cellY - cameraX, cell.cellFlag - 1 - cameraY, 36, Blitter.MIRROR_X);
        break;
      case 2:
        Blitter.drawTransformed(g, cell.image, cell.cellY - cameraX, cell.cellFlag - 1 - cameraY, 36, Blitter.MIRROR_Y);
        break;
      case 3:
        Blitter.drawTransformed(g, cell.image, cell.cellY - cameraX, cell.cellFlag - 1 - cameraY, 36, Blitter.MIRROR_XY);
      }
    }
  }

  /**
   * A file value of 1 is stored as 0, which isWalkableTile reads as blocked, and any other value
   * is walkable.
   */
  private static void readLayerType2(DataInputStream stream, MapLayer layer)
  {
    try
    {
      layer.rows = stream.readShort();
      layer.cols = stream.readShort();
      stream.readShort();
      stream.readShort();
      stream.readShort();
      stream.readShort();
      layer.solidGrid = new int[layer.rows][layer.cols];
      for (int i = 0; i < layer.rows; i++)
        for (int j = 0; j < layer.cols; j++)
          layer.solidGrid[i][j] = (stream.readShort() - 1);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * A flagged record holds an id, a count j and j groups of four shorts, stored as [id, j,
   * values], so j = 2 gives 10 entries. For an unflagged record one short is read and dropped, and
   * the record is [id, 0].
   */
  private static void readLayerType3(DataInputStream stream, MapLayer layer)
  {
    try
    {
      layer.cellCount = stream.readShort();
      layer.objectGrid = new int[layer.cellCount][];
      int i = 0; int j = 0; int k = 0;
      for (int m = 0; m < layer.cellCount; m++) {
        i = stream.readShort();
        if (stream.readBoolean()) {
          j = stream.readShort();
          layer.objectGrid[m] = new int[2 + (j << 2)];
          layer.objectGrid[m][0] = i;
          layer.objectGrid[m][1] = j;
          for (k = 2; k < 2 + (j << 2); k += 4) {
            layer.objectGrid[m][k] = stream.readShort();
            layer.objectGrid[m][(k + 1)] = stream.readShort();
            layer.objectGrid[m][(k + 2)] = stream.readShort();
            layer.objectGrid[m][(k + 3)] = stream.readShort();
          }
        }
        else {
          k = stream.readShort();
          layer.objectGrid[m] = new int[2];
          layer.objectGrid[m][0] = i;
          layer.objectGrid[m][1] = 0;
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static MapLayer getCurrentLayer()
  {
    return currentLayer;
  }

  /**
   * If the map has no type-0 layer, the previous current layer stays.
   */
  private void selectCurrentLayer()
  {
    for (int i = 0; i < this.layerTotal; i++)
      if (this.layers[i].layerType == 0) {
        currentLayer = this.layers[i];
        return;
      }
  }

  /**
   * Returns the last layer of that type, or null if none exists.
   */
  public final MapLayer getLayer(int type)
  {
    MapLayer result = null;
    for (int i = 0; i < this.layers.length; i++) {
      if (this.layers[i].layerType == type) {
        result = this.layers[i];
      }
    }
    return result;
  }

  public final void drawLayer(Graphics g, int viewX, int viewY, int width, int height, int screenX, int screenY)
  {
    // The range includes partly visible edge tiles and is clamped to the current layer. For
    // example, viewX 40 and width 176 cover columns 2 to 13, drawn 8 pixels left of screenX
    // because 40 % 16 is 8.
    this.startCol = (viewX / tileWidth);
    this.endCol = ((viewX + width) / tileWidth);
    this.startRow = (viewY / tileHeight);
    this.endRow = ((viewY + height) / tileHeight);
    if (this.startCol < 0)
      this.startCol = 0;
    if (this.endCol >= currentLayer.cols)
      this.endCol = (currentLayer.cols - 1);
    if (this.startRow < 0)
      this.startRow = 0;
    if (this.endRow >= currentLayer.rows) {
      this.endRow = (currentLayer.rows - 1);
    }
    this.row = (this.column = 0);
    g.setClip(screenX, screenY, width, height);
    g.setColor(114, 205, 241);
    g.fillRect(screenX, screenY, width, height);
    for (int i = this.startRow; i <= this.endRow; i++) {
      this.column = 0;
      for (int j = this.startCol; j <= this.endCol; j++) {
        this.tileIndex = (short)currentLayer.tileGrid[i][j];
        if (this.tileIndex >= 0) {
          switch (currentLayer.tileKind[i][j]) {
          case 0:
            g.drawImage(this.tileImages[this.tileIndex], screenX + this.column * tileWidth - viewX % tileWidth, screenY + this.row * tileHeight - viewY % tileHeight, 0);
            break;
          case 1:
            Blitter.drawTransformed(g, this.tileImages[this.tileIndex], screenX + this.column * tileWidth - viewX % tileWidth, screenY + this.row * tileHeight - viewY % tileHeight, 20, Blitter.MIRROR_X);
            break;
          case 2:
            Blitter.drawTransformed(g, this.tileImages[this.tileIndex], screenX + this.column * tileWidth - viewX % tileWidth, screenY + this.row * tileHeight - viewY % tileHeight, 20, Blitter.MIRROR_Y);
            break;
          case 3:
            Blitter.drawTransformed(g, this.tileImages[this.tileIndex], screenX + this.column * tileWidth - viewX % tileWidth, screenY + this.row * tileHeight - viewY % tileHeight, 20, Blitter.MIRROR_XY);
          }
        }

        this.column += 1;
      }
      this.row += 1;
    }

    g.setClip(0, 0, viewWidth, viewHeight);
  }

  /**
   * Keeps the view inside the map. With a 176-pixel view and a 640-pixel map, centerX 50 gives 0,
   * 300 gives 212, and 600 gives 464.
   */
  public static void setCamera(int centerX, int centerY)
  {
    if (centerX <= viewWidth >> 1)
      cameraX = 0;
    else if (centerX >= currentLayer.cols * tileWidth - (viewWidth >> 1))
      cameraX = currentLayer.cols * tileWidth - viewWidth;
    else {
      cameraX = centerX - (viewWidth >> 1);
    }
    if (centerY <= viewHeight >> 1)
      cameraY = 0;
    else if (centerY >= currentLayer.rows * tileHeight - (viewHeight >> 1))
      cameraY = currentLayer.rows * tileHeight - viewHeight;
    else {
      cameraY = centerY - (viewHeight >> 1);
    }

  }

  /**
   * Division truncates toward zero, so pixels -15 to -1 map to tile 0; isWalkablePixel rejects
   * negatives first.
   */
  public static int toTileX(int pixelX)
  {
    return pixelX / tileWidth;
  }

  public static int toTileY(int pixelY)
  {
    return pixelY / tileHeight;
  }

  public final boolean isWalkablePixel(int pixelX, int pixelY) {
    if ((pixelX < 0) || (pixelY < 0)) {
      return false;
    }

    return isWalkableTile(toTileY(pixelY), toTileX(pixelX));
  }

  /**
   * Takes row then column. Bounds come from the type-0 layer and the value from the type-2 grid,
   * where any nonzero value counts as walkable.
   */
  public final boolean isWalkableTile(int tileRow, int tileCol)
  {
    if ((tileCol >= getLayer(0).cols) || (tileRow >= getLayer(0).rows) || (tileCol < 0) || (tileRow < 0))
    {
      return false;
    }
    int value = getLayer(2).solidGrid[tileRow][tileCol];
    if (value != 0) {
      return true;
    }
    return false;
  }

  /**
   * Storing 0 makes isWalkableTile report the tile blocked, and out-of-range tiles are ignored.
   */
  public final void blockTile(int tileRow, int tileCol, short value) {
    if ((tileCol >= getLayer(2).cols) || (tileRow >= getLayer(2).rows) || (tileCol < 0) || (tileRow < 0)) {
      return;
    }

    getLayer(2).solidGrid[tileRow][tileCol] = 0;
  }

  /**
   * Touching edges do not overlap: (0,0,16,16) and (16,0,16,16) fail 16 < 16. A non-positive size
   * gives false.
   */
  public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
  {
    if ((w1 <= 0) || (h1 <= 0) || (w2 <= 0) || (h2 <= 0)) {
      return false;
    }
    if ((x1 < x2 + w2) && (x2 < x1 + w1) && (y1 < y2 + h2) && (y2 < y1 + h1))
    {
      return true;
    }
    return false;
  }

  /**
   * Reads row and column counts, then the shorts row by row, replacing the trigger table that
   * render reads. On error the table may be partly filled.
   */
  public static void loadExits(String path)
  {
    try {
      InputStream input = new Object().getClass().getResourceAsStream(path);
      DataInputStream stream = new DataInputStream(input);

      short rowCount = stream.readShort();
      short columnCount = stream.readShort();
      GameCanvas.instance.triggers = new short[rowCount][columnCount];
      for (int i = 0; i < rowCount; i++) {
        for (int j = 0; j < columnCount; j++) {
          GameCanvas.instance.triggers[i][j] = stream.readShort();
        }
      }
      stream.close();
      System.gc();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * rows and cols are set for types 0 and 2, and cellCount for types 1 and 3.
   */
  final class MapLayer
  {
    byte layerType = 0;
    int rows = 0;
    int cols = 0;

    int[][] tileGrid = null;
    int[][] tileKind = null;

    int cellCount;
    TileMap.TileCell[] cells;
    int[][] solidGrid = null;

    int[][] objectGrid = null;
  }

  final class TileCell
  {
    int tileCount = 0;
    int tileType = 0;
    int cellX = 0;
    int cellY = 0;
    int cellFlag = 0;

    Image image;
  }
}
