/*
 * Loads a packed animation resource and draws its groups of sprite parts. load wraps a resource
 * stream, and parse reads the header, a table of seven shorts per part, the drawable groups and
 * the per-frame part and box lists. readImage then decodes the palette images that follow, and
 * computeBounds rewrites each part's size and anchor from its decoded image. draw walks one
 * group's quads, maps each quad's stored part id through the inverted id table to a part slot, and
 * renders that slot with a mirror or rotation chosen from the quad's flags and the caller's flips.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the parsed part table, groups, frame lists and decoded images of one resource.
 */
public final class CartoonResource {

    /**
     * While parsing, holds the id read for each part slot. parse then replaces it with the inverse
     * table, indexed by id and giving the slot, which draw relies on. Ids absent from the table
     * map to slot 0.
     */
    private short[] partIndex;
    /**
     * Seven shorts per part slot: source image index, source x, source y, width, height, anchor x,
     * anchor y. draw reads the record at slot * 7.
     */
    private short[] partData;
    /**
     * Each group is a run of four-short quads: flags, part id, x offset and y offset. draw picks
     * the group by index.
     */
    private short[][] groups;
    /**
     * Per frame, per part and per box, a flat run of four-short entries; getQuadCount divides its
     * length by four.
     */
    public short[][][][] frameSprites;
    /**
     * Set only by load. When true, draw blits a whole decoded image per part instead of a region
     * of a shared image.
     */
    private boolean imageMode;
    public short[][] partIds;
    public short[][] partFlags;
    public Image[] images;
    private int partCount;
    /**
     * Selects how each part's anchor is obtained: read from the stream for 0 and 5, left at zero
     * for 1, and derived from the part's width and height for 2, 3 and 4.
     */
    private byte layoutType;
    private int groupCount;

    private static final CartoonResource parse(DataInputStream stream) throws IOException {
        CartoonResource res = new CartoonResource();
        // A header other than the expected version string rejects the stream with null before
        // anything else is read.
        if (!stream.readUTF().equals("CartoonEditV1.0.0")) {
            return null;
        }

        stream.readByte();
        // Masked so that counts from 32768 to 65535 stay positive.
        res.partCount = stream.readShort() & 0xFFFF;
        res.layoutType = stream.readByte();
        int unusedIndex = 0;
        int dataPos = 0;
        int unusedCount = 0;
        res.partIndex = new short[res.partCount];
        res.partData = new short[res.partCount * 7];
        // The flag picks the width of each stored part id: a signed short when true, otherwise an
        // unsigned byte.
        boolean readBoolean = stream.readBoolean();

        for (int partIdx = 0; partIdx < res.partCount; partIdx++) {
            if (readBoolean) {
                res.partIndex[partIdx] = stream.readShort();
            } else {
                res.partIndex[partIdx] = (short) (stream.readByte() & 0xFF);
            }
            // The first five slots of every record are read here; the two anchor slots depend on
            // layoutType.
            res.partData[dataPos++] = (short) (stream.readByte() & 0xFF);
            res.partData[dataPos++] = stream.readShort();
            res.partData[dataPos++] = stream.readShort();
            res.partData[dataPos++] = stream.readShort();
            res.partData[dataPos++] = stream.readShort();
            switch (res.layoutType) {
                case 0:
                case 5:
                    res.partData[dataPos++] = stream.readShort();
                    res.partData[dataPos++] = stream.readShort();
                    break;
                case 2:
                    // Layout 2 sets anchor x to width minus one and leaves anchor y at zero, so a
                    // width of 16 gives anchor (15, 0).
                    res.partData[dataPos] = (short) (res.partData[dataPos - 2] - 1);
                    dataPos++;
                    dataPos++;
                    break;
                case 3:
                    // Each anchor is its dimension two slots back minus one, so width 16 and
                    // height 8 give anchor (15, 7).
                    res.partData[dataPos] = (short) (res.partData[dataPos - 2] - 1);
                    dataPos++;
                    res.partData[dataPos] = (short) (res.partData[dataPos - 2] - 1);
                    dataPos++;
                    break;
                case 4:
                    // Layout 4 leaves anchor x at zero and sets anchor y to height minus one.
                    dataPos++;
                    res.partData[dataPos] = (short) (res.partData[dataPos - 2] - 1);
                    dataPos++;
                    break;
                case 1:
                    dataPos++;
                    dataPos++;
                    break;
                default:
                    break;
            }
        }

        res.groupCount = stream.readShort();
        int unusedA = 0;
        int unusedB = 0;
        int unusedC = 0;
        int unusedD = 0;
        res.groups = new short[res.groupCount][];

        for (int groupIndex = 0; groupIndex < res.groupCount; groupIndex++) {
            short pointCount;
            // Each point takes four shorts, so the array length is the count shifted left by two;
            // a count of 3 gives 12 slots.
            int slot = (pointCount = stream.readShort()) << 2;
            int written = 0;
            res.groups[groupIndex] = new short[slot];

            while (written < slot) {
                // The flags are an unsigned byte widened into the first short of the quad.
                res.groups[groupIndex][written++] = (short) (stream.readByte() & 0xFF);
                res.groups[groupIndex][written++] = stream.readShort();
                res.groups[groupIndex][written++] = stream.readShort();
                res.groups[groupIndex][written++] = stream.readShort();
            }
        }

        short frameCount = stream.readShort();
        int unusedE = 0;
        int unusedF = 0;
        int unusedG = 0;
        int unusedH = 0;
        int unusedI = 0;
        res.partIds = new short[frameCount][];
        res.partFlags = new short[frameCount][];
        res.frameSprites = new short[frameCount][][][];

        for (int frame = 0; frame < frameCount; frame++) {
            short partCountInFrame = stream.readShort();
            res.partIds[frame] = new short[partCountInFrame];
            res.partFlags[frame] = new short[partCountInFrame];
            res.frameSprites[frame] = new short[partCountInFrame][][];

            for (int part = 0; part < partCountInFrame; part++) {
                res.partIds[frame][part] = stream.readShort();
                res.partFlags[frame][part] = (short) (stream.readByte() & 0xFF);
                short boxCount = stream.readShort();
                res.frameSprites[frame][part] = new short[boxCount][];

                for (int box = 0; box < boxCount; box++) {
                    short entryCount;
                    // The entry count times four shorts, which the loop below reads four at a
                    // time.
                    int arrayLen = (entryCount = stream.readShort()) << 2;
                    int k = 0;
                    res.frameSprites[frame][part][box] = new short[arrayLen];

                    for (; k < arrayLen; k += 4) {
                        res.frameSprites[frame][part][box][k] = stream.readShort();
                        res.frameSprites[frame][part][box][k + 1] = stream.readShort();
                        res.frameSprites[frame][part][box][k + 2] = stream.readShort();
                        res.frameSprites[frame][part][box][k + 3] = stream.readShort();
                    }
                }
            }
        }

        // Invert the id table so that a part id maps back to its slot
        short[] ids = res.partIndex;
        short maxId = 0;

        // Finds the largest id so the inverse table can be sized to hold it.
        for (int k = ids.length - 1; k >= 0; k--) {
            if (ids[k] > maxId) {
                maxId = ids[k];
            }
        }

        short[] remap = new short[maxId + 1];

        // Later slots overwrite earlier ones, so a duplicated id maps to its last slot. Ids 2 and
        // 5 in slots 0 and 1 give remap[2] = 0 and remap[5] = 1.
        for (short j = 0; j < ids.length; j++) {
            remap[ids[j]] = j;
        }

        res.partIndex = remap;
        return res;
    }

    /**
     * Draws the group at index around (x, y), mirroring the whole group about that point when
     * flipX or flipY is set; an index of -1 draws nothing.
     */
    public static void draw(Graphics graphics, Image[] images, CartoonResource res, int index, int x, int y, boolean flipX, boolean flipY) {
        if (index == -1) {
            return;
        }

        short[] quads = res.groups[index];
        int unusedA = 0;
        int unusedB = 0;
        int transform = 0;

        for (int q = 0; q < quads.length; q += 4) {
            short flags = quads[q];
            short partSlot = quads[q + 1];
            short imageIndex;
            // The quad stores a part id. The inverted table turns it into the part slot, which is
            // both the record number and, in image mode, the image index.
            int base = (imageIndex = res.partIndex[partSlot]) * 7;
            short w = res.partData[base + 3];
            short h = res.partData[base + 4];
            int ox = res.partData[base + 5];
            int oy = res.partData[base + 6];
            // Bit 0 of the flags means mirror in x and bit 1 means mirror in y, so a caller flip
            // toggles that bit; values 4 to 7 select the rotations.
            int f = flipX ? flags ^ 1 : flags;
            int t;
            switch (t = flipY ? f ^ 2 : f) {
                case 0:
                    transform = Blitter.TRANS_NONE;
                    break;
                case 1:
                    // Once mirrored, the anchor is measured from the opposite edge: width 10 and
                    // anchor x 2 give 7.
                    ox = w - ox - 1;
                    transform = Blitter.MIRROR_X;
                    break;
                case 2:
                    oy = h - oy - 1;
                    transform = Blitter.MIRROR_Y;
                    break;
                case 3:
                    ox = w - ox - 1;
                    oy = h - oy - 1;
                    transform = Blitter.MIRROR_XY;
                    break;
                case 4:
                    {
                        int tmp = ox;
                        // After a quarter turn the source height becomes the drawn width, so width
                        // 10, height 6 and anchor (2, 1) become anchor (4, 2).
                        ox = h - oy - 1;
                        oy = tmp;
                        transform = Blitter.ROTATE_90;
                        break;
                    }
                case 5:
                    {
                        int tmp = ox;
                        // A diagonal mirror just swaps the two anchor coordinates.
                        ox = oy;
                        oy = tmp;
                        transform = Blitter.MIRROR_DIAGONAL;
                        break;
                    }
                case 6:
                    {
                        int tmp = ox;
                        ox = h - oy - 1;
                        oy = w - tmp - 1;
                        transform = Blitter.MIRROR_ANTI_DIAGONAL;
                        break;
                    }
                case 7:
                    {
                        int tmp = ox;
                        ox = oy;
                        oy = w - tmp - 1;
                        transform = Blitter.ROTATE_270;
                        break;
                    }
            }
            // A flip negates the quad's offset from the group origin, and the anchor is subtracted
            // so it lands on the offset point. With x 100, offset 20 and anchor 7 this gives 113,
            // or 73 when flipped.
            int dx = flipX ? x - quads[q + 2] - ox : x + quads[q + 2] - ox;
            int dy = flipY ? y - quads[q + 3] - oy : y + quads[q + 3] - oy;

            if (res.imageMode) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so dx and dy are the top-left corner.
                Blitter.drawTransformed(graphics, images[imageIndex], dx, dy, 20, transform);
            } else {
                // Region mode cuts the part out of the shared image named by slot 0, starting at
                // the source position held in slots 1 and 2.
                Blitter.drawRegion(graphics, images[res.partData[base]], res.partData[base + 1], res.partData[base + 2], w, h, dx, dy, transform);
            }
        }
    }

    /**
     * Returns how many four-short entries one box of one part in one frame holds.
     */
    public static int getQuadCount(CartoonResource res, int frame, int part, int box) {
        return res.frameSprites[frame][part][box].length >> 2;
    }

    public static final CartoonResource load(String path) {
        DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));

        try {
            CartoonResource res = parse(stream);
            if (res == null) {
                return null;
            }
            // The image block follows the parsed data in the same stream: an int count, then each
            // encoded image in part-slot order, since computeBounds and draw index images by slot.
            res.images = new Image[stream.readInt()];

            for (int i = 0; i < res.images.length; i++) {
                res.images[i] = readImage(stream);
            }

            // Must run after the images are decoded, because it replaces the parsed width, height
            // and derived anchors with the real image sizes.
            computeBounds(res, res.images);
            res.imageMode = true;
            stream.close();
            return res;
        } catch (IOException e) {
            IOException caught = e;
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes one palette image: width, height, a format byte and a palette of ARGB ints, then
     * packed indices whose bit width the format selects; an unknown format yields null.
     */
    private static final Image readImage(DataInputStream stream) throws IOException {
        int width = stream.readInt();
        int height = stream.readInt();
        byte format = stream.readByte();
        int pixelCount = width * height;
        int paletteSize;
        int[] palette = new int[paletteSize = stream.readInt()];

        for (int p = 0; p < paletteSize; p++) {
            palette[p] = stream.readInt();
        }

        int[] pixels = new int[pixelCount];
        int pos = 0;
        int group = 0;

        switch (format) {
            case 0:
                // Format 0 packs two 4-bit indices per byte, high nibble first, so byte 0x3A gives
                // palette[3] then palette[10]. An odd pixel count ignores the last low nibble.
                while (pos < pixelCount) {
                    int index = stream.readByte() & 0xFF;
                    pixels[pos++] = palette[index >> 4 & 0xF];

                    if (pos >= pixelCount) {
                        break;
                    }

                    pixels[pos++] = palette[index & 0xF];
                }

                break;
            case 1:
                {
                    // Format 1 packs four 6-bit indices into every three bytes. The phase tracks
                    // which of the four comes next, so a new group is read only at phase 0.
                    int phase = 0;

                    while (pos < pixelCount) {
                        switch (phase) {
                            case 0:
                                group = (stream.readByte() & 0xFF) << 16 | (stream.readByte() & 0xFF) << 8 | stream.readByte() & 0xFF;
                                pixels[pos++] = palette[group >> 18 & 63];
                                phase = 1;
                                break;
                            case 1:
                                pixels[pos++] = palette[group >> 12 & 63];
                                phase = 2;
                                break;
                            case 2:
                                pixels[pos++] = palette[group >> 6 & 63];
                                phase = 3;
                                break;
                            case 3:
                                pixels[pos++] = palette[group & 63];
                                phase = 0;
                        }
                    }

                    break;
                }
            case 2:
                while (pos < pixelCount) {
                    // Format 2 uses one unsigned byte per pixel.
                    int index = stream.readByte() & 0xFF;
                    pixels[pos++] = palette[index];
                }

                break;
            case 3:
                while (pos < pixelCount) {
                    // Format 3 packs two 12-bit indices into three bytes, upper index first.
                    int index = (stream.readByte() & 0xFF) << 16 | (stream.readByte() & 0xFF) << 8 | stream.readByte() & 0xFF;
                    pixels[pos++] = palette[index >> 12 & 0xFFF];

                    if (pos >= pixelCount) {
                        break;
                    }

                    pixels[pos++] = palette[index & 0xFFF];
                }

                break;
            case 4:
                while (pos < pixelCount) {
                    // Format 4 uses one unsigned short per pixel.
                    int index = stream.readShort() & 0xFFFF;
                    pixels[pos++] = palette[index];
                }

                break;
            default:
                return null;
        }

        // The true flag keeps the palette's alpha channel.
        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * Rewrites each part's width and height, and for layouts 2 to 4 its anchor, from the image at
     * the same slot, walking partData with the same seven-slot stride as parse.
     */
    private static void computeBounds(CartoonResource res, Image[] images) {
        int pos = 0;

        for (int part = 0; part < res.partCount; part++) {
            // Skips the image index and source position, which the image sizes leave unchanged.
            pos += 3;
            res.partData[pos++] = (short) images[part].getWidth();
            res.partData[pos++] = (short) images[part].getHeight();
            switch (res.layoutType) {
                case 2:
                    res.partData[pos++] = (short) (images[part].getWidth() - 1);
                    res.partData[pos++] = 0;
                    break;
                case 3:
                    res.partData[pos++] = (short) (images[part].getWidth() - 1);
                    res.partData[pos++] = (short) (images[part].getHeight() - 1);
                    break;
                case 4:
                    res.partData[pos++] = 0;
                    res.partData[pos++] = (short) (images[part].getHeight() - 1);
                    break;
                default:
                    // Other layouts keep the anchors that parse read or left at zero.
                    pos += 2;
            }
        }
    }
}
