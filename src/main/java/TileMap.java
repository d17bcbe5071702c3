/*
 * Holds a map of 16-pixel tiles with background and foreground layers for drawing and a collision
 * layer that answers movement queries: codes 0 and 1 stop wall and floor scans and can block, 2
 * marks ladders, and 3 blocks only on request. load fills all three layers from a stream and
 * reports row progress to the engine, so it must run before any query. Drawing uses a static
 * off-screen buffer sized by allocBuffer; refreshView fills it around the camera and paint scrolls
 * it a tile at a time as a wrap-around ring.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    private byte[] tilesetIds = null;
    public short rows = -1;
    private short cols = -1;
    /**
     * Map size in pixels, cols * 16 by rows * 16; -1 until load sets them.
     */
    public short pixelWidth;
    public short pixelHeight;
    private byte[][] bgLayer = null;
    private byte[][] fgLayer = null;
    private byte[][] collisionLayer = null;
    /**
     * Camera position in map pixels; paint clamps it to the map and refreshView clamps the tile it
     * starts on.
     */
    public short cameraX;
    public short cameraY;
    public short viewWidth;
    public short viewHeight;
    private Image tileImage;
    private short tilesPerRow;
    private static Graphics bufferGraphics;
    private static Image bufferImage;
    private static int bufferWidth;
    private static int bufferHeight;
    private static byte visibleCols;
    private static byte visibleRows;
    /**
     * Map tile held at buffer position offsetX, offsetY; the rest of the window follows it,
     * wrapping at the buffer edges.
     */
    private static short firstCol;
    private static short firstRow;
    /**
     * Always a multiple of 16 from 0 to buffer size minus 16, set by refreshView and moved by
     * paint.
     */
    private static int offsetX;
    private static int offsetY;
    private static int screenWidth;
    private static int screenHeight;

    public TileMap(short width, short height) {
        this.rows = 0;
        this.cols = 0;
        this.viewWidth = width;
        this.viewHeight = height;
        this.pixelWidth = -1;
        this.pixelHeight = -1;
    }

    /**
     * Drops the tile image and the shared buffer; allocBuffer must run again before the next
     * paint.
     */
    public final void release() {
        if (this.tileImage != null) {
            this.tileImage = null;
        }

        bufferImage = null;
        bufferGraphics = null;
    }

    /**
     * Scans up to range columns from tileX, left or right, checking rows tileY-1, tileY-3 and
     * tileY-4 of each column in that order and stopping at the first match. Row tileY-1 matches
     * only code 1 and only when matchSolid; the other two match code 1 when matchSolid and code 0
     * otherwise.
     */
    public final int findSurface(int tileX, int tileY, byte range, boolean leftward, boolean matchSolid) {
        byte offset = 0;
        int heightCode = 0;
        int foundX = 0;
        int foundY = 0;

        for(int step = 0; step < range; ++step) {
            if (!leftward || tileX - step >= 0) {
                if (leftward) {
                    if (tileY - 1 >= 0 && matchSolid && this.collisionLayer[tileY - 1][tileX - step] == 1) {
                        offset = (byte)(-step);
                        heightCode = -2;
                        foundX = tileX - step;
                        foundY = tileY - 1;
                        break;
                    }

                    if (tileY - 1 >= 3 && (matchSolid && this.collisionLayer[tileY - 3][tileX - step] == 1 || !matchSolid && this.collisionLayer[tileY - 3][tileX - step] == 0)) {
                        offset = (byte)(-step);
                        heightCode = -4;
                        foundX = tileX - step;
                        foundY = tileY - 3;
                        break;
                    }

                    if (tileY - 1 >= 4 && (matchSolid && this.collisionLayer[tileY - 4][tileX - step] == 1 || !matchSolid && this.collisionLayer[tileY - 4][tileX - step] == 0)) {
                        offset = (byte)(-step);
                        heightCode = -5;
                        foundX = tileX - step;
                        foundY = tileY - 4;
                        break;
                    }
                } else {
                    if (tileY - 1 >= 0 && matchSolid && this.collisionLayer[tileY - 1][tileX + step] == 1) {
                        offset = (byte)step;
                        heightCode = -2;
                        foundX = tileX + step;
                        foundY = tileY - 1;
                        break;
                    }

                    if (tileY - 1 >= 3 && (matchSolid && this.collisionLayer[tileY - 3][tileX + step] == 1 || !matchSolid && this.collisionLayer[tileY - 3][tileX + step] == 0)) {
                        offset = (byte)step;
                        heightCode = -4;
                        foundX = tileX + step;
                        foundY = tileY - 3;
                        break;
                    }

                    if (tileY - 1 >= 4 && (matchSolid && this.collisionLayer[tileY - 4][tileX + step] == 1 || !matchSolid && this.collisionLayer[tileY - 4][tileX + step] == 0)) {
                        offset = (byte)step;
                        heightCode = -5;
                        foundX = tileX + step;
                        foundY = tileY - 4;
                        break;
                    }
                }
            }
        }

        // Packed as tile x, tile y, height code and offset, one byte each
        return (foundX & 255) << 24 | (foundY & 255) << 16 | (heightCode & 255) << 8 | offset & 255;
    }

    /**
     * Covers every tile the rectangle touches, e.g. x 20 with width 8 spans only column 1, since
     * (20 + 7) / 16 = 1. Inside the map, code 1 always blocks, code 0 blocks unless skipEmpty, and
     * code 3 only with includeType3.
     */
    public final boolean isBlocked(int x, int y, int width, int height, boolean skipEmpty, boolean includeType3) {
        int startCol = x / 16;
        int endCol = (x + width - 1) / 16;
        int startRow = y / 16;
        int endRow = (y + height - 1) / 16;
        if (x >= 0 && y >= 0 && x + width <= this.pixelWidth && y + height <= this.pixelHeight) {
            for(int row = startRow; row <= endRow; ++row) {
                if (row >= 0 && row < this.rows) {
                    for(int col = startCol; col <= endCol; ++col) {
                        if (col >= 0 && col < this.cols && (!skipEmpty && this.collisionLayer[row][col] == 0 || includeType3 && this.collisionLayer[row][col] == 3 || this.collisionLayer[row][col] == 1)) {
                            return true;
                        }
                    }
                }
            }

            return false;
        } else {
            // A rectangle reaching outside the map counts as blocked unless skipEmpty is set.
            return !skipEmpty;
        }
    }

    public final boolean hasLadder(int x, int y, int width, int height) {
        int startCol = x / 16;
        int endCol = (x + width - 1) / 16;
        int startRow = y / 16;
        int endRow = (y + height - 1) / 16;
        // Only the top-left corner must lie in the map, edges included; tiles beyond it are
        // skipped by the row and column checks.
        if (x >= 0 && y >= 0 && x <= this.pixelWidth && y <= this.pixelHeight) {
            for(int row = startRow; row <= endRow; ++row) {
                if (row >= 0 && row < this.rows) {
                    for(int col = startCol; col <= endCol; ++col) {
                        if (col >= 0 && col < this.cols && this.collisionLayer[row][col] == 2) {
                            return true;
                        }
                    }
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * For a ladder tile, returns the pixel x of the edge it shares with a ladder neighbour: the
     * right one first, giving (col + 1) * 16, else the left one, giving col * 16; otherwise -1.
     * Example: x 40 is column 2, and with column 3 also a ladder the result is 48.
     */
    public final int findLadderEdge(int x, int y) {
        int col = x / 16;
        int row = y / 16;
        if (this.collisionLayer[row][col] == 2) {
            if (this.collisionLayer[row][col + 1] == 2) {
                return col + 1 << 4;
            }

            if (this.collisionLayer[row][col - 1] == 2) {
                return col << 4;
            }
        }

        return -1;
    }

    /**
     * Returns the top pixel y of the highest tile with code 0, 1 or 2 at or below row y / 16 in
     * the columns under x to x + 6, or -1 if none. Example: first hits at row 5 in one column and
     * row 4 in the other give 4 * 16 = 64.
     */
    public final int findFloor(int x, int y, int height) {
        int startCol = x / 16;
        int startRow = y / 16;
        int endCol = (x + 6) / 16;
        int floorRow = 1000;

        for(int col = startCol; col <= endCol; ++col) {
            if (col >= 0 && col < this.cols) {
                for(int row = startRow; row < this.rows; ++row) {
                    if (row >= 0 && row < this.rows && (this.collisionLayer[row][col] == 0 || this.collisionLayer[row][col] == 1 || this.collisionLayer[row][col] == 2) && row < floorRow) {
                        floorRow = row;
                        break;
                    }
                }
            }
        }

        if (floorRow == 1000) {
            return -1;
        } else {
            return floorRow << 4;
        }
    }

    /**
     * Walks one column at a time from the tile at x,y until a code 0 or 1 tile; rightward it
     * returns that tile's left edge, leftward its right edge. Leaving the map or starting outside
     * it returns 0 on the left or pixelWidth on the right. Example: x 50 leftward with a wall at
     * column 1 gives (1 + 1) * 16 = 32.
     */
    public final int findWall(int x, int y, boolean leftward) {
        int col = x / 16;
        int row = y / 16;
        int step = leftward ? -1 : 1;
        if (col < 0) {
            return 0;
        } else if (col >= this.cols) {
            return this.pixelWidth;
        } else {
            while(this.collisionLayer[row][col] != 0 && this.collisionLayer[row][col] != 1) {
                col += step;
                if (col < 0 || col >= this.cols) {
                    if (col < 0) {
                        return 0;
                    }

                    if (col >= this.cols) {
                        return this.pixelWidth;
                    }

                    return -1;
                }
            }

            if (leftward) {
                ++col;
            }

            return col << 4;
        }
    }

    /**
     * True when the sprite's hit box and the view rectangle at cameraX, cameraY of viewWidth by
     * viewHeight overlap on both axes.
     */
    public final boolean collidesWith(Sprite sprite) {
        int box = sprite.getBoxData();
        int left = sprite.posX + (byte)(box >> 24);
        int top = sprite.posY + (byte)(box >> 16 & 255);
        int dx;
        int dy;
        if (((dx = this.cameraX - left) <= 0 && dx + this.viewWidth > 0 || dx > 0 && dx - (box >> 8 & 255) < 0)
                && ((dy = this.cameraY - top) <= 0 && dy + this.viewHeight > 0 || dy > 0 && dy - (box & 255) < 0)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stricter than collidesWith: the box, narrowed by 2 pixels on each side horizontally, must
     * lie strictly inside the view. Example: x offset -6, width 12 at posX 100 tests pixels 96 to
     * 104.
     */
    public final boolean containsSprite(Sprite sprite) {
        int box = sprite.getBoxData();
        int left = sprite.posX + (byte)((box >> 24) + 2);
        int top = sprite.posY + (byte)(box >> 16 & 255);
        if (this.cameraX < left && this.cameraY < top && this.cameraX + this.viewWidth > left + ((box >> 8 & 255) - 4) && this.cameraY + this.viewHeight > top + (box & 255)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stream layout: tileset count and ids, cols, rows, mode, save tier, a flag byte, then
     * rows*cols bytes for each of background, foreground and collision. rowsLoaded counts rows read,
     * out of rowsToLoad = 3*rows, and the repaints show loading progress.
     */
    public final void load(DataInputStream stream) {
        int row;
        try {
            byte count;
            this.tilesetIds = new byte[count = stream.readByte()];

            // Tileset ids
            for(int index = 0; index < count; ++index) {
                this.tilesetIds[index] = stream.readByte();
            }

            try {
                // Only the first tileset id picks the image; if it cannot be loaded the error is
                // printed and the map still loads.
                this.tileImage = Image.createImage("/ts_" + this.tilesetIds[0] + ".png");
                this.tilesPerRow = (short)(this.tileImage.getWidth() / 16);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Map dimensions
            this.cols = (short)(stream.readByte() & 255);
            // Width and height are read as unsigned bytes, so each is at most 255 tiles.
            this.rows = (short)(stream.readByte() & 255);
            GameEngine.instance.rowsToLoad = 3 * this.rows;
            ((Canvas) GameCanvas.instance).repaint();
            ((Canvas) GameCanvas.instance).serviceRepaints();
            // Game mode and tier
            GameEngine.instance.mode = stream.readByte();
            GameEngine.instance.saveTier = stream.readByte();
            GameEngine.instance.shotsLocked = stream.readByte() == 1;
            this.bgLayer = new byte[this.rows][this.cols];
            this.fgLayer = new byte[this.rows][this.cols];
            // The ten spare rows and columns stay 0, so lookups up to ten tiles past the right or
            // bottom edge read code 0.
            this.collisionLayer = new byte[this.rows + 10][this.cols + 10];
            this.pixelWidth = (short)(this.cols << 4);
            this.pixelHeight = (short)(this.rows << 4);

            // Background layer data
            for(row = 0; row < this.rows; ++row) {
                for(int col = 0; col < this.cols; ++col) {
                    this.bgLayer[row][col] = stream.readByte();
                }
                GameEngine.instance.rowsLoaded++;
            }

            ((Canvas) GameCanvas.instance).repaint();
            ((Canvas) GameCanvas.instance).serviceRepaints();

            // Foreground layer data
            for(row = 0; row < this.rows; ++row) {
                for(int col = 0; col < this.cols; ++col) {
                    this.fgLayer[row][col] = stream.readByte();
                }
                GameEngine.instance.rowsLoaded++;
            }

            ((Canvas) GameCanvas.instance).repaint();
            ((Canvas) GameCanvas.instance).serviceRepaints();

            // Collision layer data
            for(row = 0; row < this.rows; ++row) {
                for(int col = 0; col < this.cols; ++col) {
                    this.collisionLayer[row][col] = stream.readByte();
                }

                GameEngine.instance.rowsLoaded++;
            }

            ((Canvas) GameCanvas.instance).repaint();
            ((Canvas) GameCanvas.instance).serviceRepaints();
        } catch (Exception e) {
            // A read error is printed and leaves whatever layers and sizes were set by then.
            e.printStackTrace();
        }
    }

    public static void allocBuffer(int width, int height) {
        // The buffer is cleared here, so the size check below always rebuilds it.
        if (bufferImage != null) {
            bufferImage = null;
            bufferGraphics = null;
        }

        screenWidth = width;
        screenHeight = height;
        // The shift applies after the sums: each side is rounded up to whole tiles plus one more,
        // e.g. 176 gives 11 + 1 = 12 tiles (192) and 180 gives 11 + 1 + 1 = 13 (208).
        width = width / 16 + 1 + (width % 16 != 0 ? 1 : 0) << 4;
        height = height / 16 + 1 + (height % 16 != 0 ? 1 : 0) << 4;
        if (bufferImage == null || width != bufferWidth || height != bufferHeight) {
            bufferWidth = width;
            bufferHeight = height;
            visibleCols = (byte)(bufferWidth / 16);
            visibleRows = (byte)(bufferHeight / 16);
            bufferImage = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = bufferImage.getGraphics();
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, width, height);
        }
    }

    // Draws tiles into the buffer, whose origin wraps around like a ring
    private void drawTiles(int startCol, int startRow, int colCount, int rowCount) {
        // Tile bytes 0 and 255 are empty; other values are 1-based indexes into the tileset,
        // row-major, e.g. 13 with 10 tiles per row is source x 32, y 16. Foreground is drawn over
        // background.
        int destX = offsetX;
        int destY = offsetY;
        int lineStartX = destX;

        for(int row = startRow; row < startRow + rowCount; ++row) {
            for(int col = startCol; col < startCol + colCount; ++col) {
                if (col >= 0 && row >= 0) {
                    int tile;
                    if (this.bgLayer[row][col] != 0 && (this.bgLayer[row][col] & 255) != 255) {
                        tile = (this.bgLayer[row][col] & 255) - 1;
                        bufferGraphics.drawRegion(this.tileImage, tile % this.tilesPerRow << 4, tile / this.tilesPerRow << 4, 16, 16, 0, destX, destY, 0);
                    }

                    if ((this.fgLayer[row][col] & 255) > 0 && (this.fgLayer[row][col] & 255) != 255) {
                        tile = (this.fgLayer[row][col] & 255) - 1;
                        bufferGraphics.drawRegion(this.tileImage, tile % this.tilesPerRow << 4, tile / this.tilesPerRow << 4, 16, 16, 0, destX, destY, 0);
                    }

                    // The destination steps 16 pixels per tile and wraps to 0 at the buffer edge,
                    // so a block can straddle the ring's seam.
                    if ((destX += 16) >= bufferWidth) {
                        destX = 0;
                    }
                }
            }

            if ((destY += 16) >= bufferHeight) {
                destY = 0;
            }

            destX = lineStartX;
        }

    }

    /**
     * Clamps the first tile so the visibleCols by visibleRows window stays inside the map, then
     * redraws the whole window with that tile at the buffer's middle tile, e.g. x 96 in a
     * 192-pixel buffer.
     */
    public final void refreshView() {
        firstCol = (short)(this.cameraX / 16);
        firstRow = (short)(this.cameraY / 16);
        if (firstCol < 0) {
            firstCol = 0;
        }

        if (firstRow < 0) {
            firstRow = 0;
        }

        if (firstCol + visibleCols > this.cols) {
            firstCol = (short)(this.cols - visibleCols);
        }

        if (firstRow + visibleRows > this.rows) {
            firstRow = (short)(this.rows - visibleRows);
        }

        offsetX = (bufferWidth >> 1) / 16 << 4;
        offsetY = (bufferHeight >> 1) / 16 << 4;
        this.drawTiles(firstCol, firstRow, visibleCols, visibleRows);
    }

    /**
     * Clamps the camera to the map by screen size, then compares its tile with firstCol and
     * firstRow. A move of at most one tile per axis draws just the new column or row and moves the
     * offset; a larger jump rebuilds the buffer through refreshView.
     */
    public final void paint(Graphics graphics) {
        int left = this.cameraX;
        int top = this.cameraY;
        if (left < 0) {
            left = 0;
        }

        if (top < 0) {
            top = 0;
        }

        if (left + screenWidth > this.pixelWidth) {
            left = this.pixelWidth - screenWidth;
        }

        if (top + screenHeight > this.pixelHeight) {
            top = this.pixelHeight - screenHeight;
        }

        int colDelta = firstCol - left / 16;
        int rowDelta = firstRow - top / 16;
        if (Math.abs(colDelta) <= 1 && Math.abs(rowDelta) <= 1) {
            if (colDelta != 0 || rowDelta != 0) {
                // Scrolling right: the new last column is drawn at offsetX, the slot of the column
                // that just left, then offsetX moves one tile on; the cols test stops at the right
                // map edge.
                if (colDelta == -1 && firstCol + visibleCols < this.cols) {
                    ++firstCol;
                    this.drawTiles(firstCol + visibleCols - 1, firstRow, 1, visibleRows);
                    if ((offsetX += 16) > bufferWidth - 16) {
                        offsetX = 0;
                    }
                } else if (colDelta == 1) {
                    // Scrolling left: offsetX steps back first so the new first column lands in
                    // the slot of the column that just left on the right.
                    --firstCol;
                    if ((offsetX -= 16) < 0) {
                        offsetX += bufferWidth;
                    }

                    this.drawTiles(firstCol, firstRow, 1, visibleRows);
                }

                // Rows follow the same ring logic with offsetY and visibleRows.
                if (rowDelta == -1 && firstRow + visibleRows < this.rows) {
                    ++firstRow;
                    this.drawTiles(firstCol, firstRow + visibleRows - 1, visibleCols, 1);
                    if ((offsetY += 16) > bufferHeight - 16) {
                        offsetY = 0;
                    }
                } else if (rowDelta == 1) {
                    --firstRow;
                    if ((offsetY -= 16) < 0) {
                        offsetY += bufferHeight;
                    }

                    this.drawTiles(firstCol, firstRow, visibleCols, 1);
                }
            }
        } else {
            this.refreshView();
        }

        // Buffer x offsetX holds map x firstCol * 16, so the image goes at originX - offsetX, and
        // copies shifted by the buffer size place the wrapped part after it. Example: firstCol 5
        // with offsetX 32 gives 48 and 48 + bufferWidth.
        int originX = firstCol << 4;
        int originY = firstRow << 4;
        graphics.drawImage(bufferImage, originX - offsetX, originY - offsetY, 0);
        graphics.drawImage(bufferImage, originX + (bufferWidth - offsetX), originY - offsetY, 0);
        graphics.drawImage(bufferImage, originX - offsetX, originY + (bufferHeight - offsetY), 0);
        graphics.drawImage(bufferImage, originX + (bufferWidth - offsetX), originY + (bufferHeight - offsetY), 0);
    }
}
