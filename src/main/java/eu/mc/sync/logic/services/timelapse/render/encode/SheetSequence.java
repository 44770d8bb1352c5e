/*
 * Lays every shot of a pacing plan onto one PNG contact sheet. The constructor derives a Layout
 * from the frame size and shot count and allocates a background-filled raster for every planned
 * row. Each add() scales the next frame into the cell at the running count and, when a PixelText
 * is given, writes the date and caption underneath. finish() crops the raster to the rows used,
 * writes the PNG to the output path and commits it, and close() closes the output file.
 */
package eu.mc.sync.logic.services.timelapse.render.encode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A contact sheet: every shot as a scaled tile in a grid, with its date below.
 * <p>
 * The picture is kept whole, never cropped: each tile is the frame scaled to
 * the tile width at the frame's own aspect ratio.
 */
final class SheetSequence implements Sequence {

  /** The largest edge of the sheet. */
  static final int MAX_EDGE = 4096;

  /** The space between tiles, and at the outer edge. */
  static final int GAP = 8;

  /** Tile widths that afford the larger date line. */
  static final int LARGE_CAPTION_WIDTH = 256;

  /** The gutter between the tiles and behind the dates: near black. */
  static final Color BACKGROUND = new Color(0x1E1F22);

  private static final int WHITE = 0xFFFFFFFF;

  private final OutputFile file;
  private final PacingPlan plan;
  private final PixelText text;
  private final Layout layout;
  private final BufferedImage sheet;

  private int count;

  /**
   * The geometry, derived once from the frame size and the shot count.
   * The height is asked per row count, since the finished sheet is only as
   * tall as the rows that were filled.
   */
  record Layout(int columns, int rows, int tileWidth, int tileHeight,
               int captionScale) {

    /** The date line below a row of tiles. */
    int captionHeight() {
      return 12 * captionScale;
    }

    int width() {
      return columns * tileWidth + (columns + 1) * GAP;
    }

    int height(int rows) {
      return rows * (tileHeight + captionHeight()) + (rows + 1) * GAP;
    }

    int x(int index) {
      return GAP + (index % columns) * (tileWidth + GAP);
    }

    int y(int index) {
      return GAP + (index / columns) * (tileHeight + captionHeight() + GAP);
    }

    /**
     * Columns are chosen so that columns × frame width roughly equals rows × frame height, which
     * gives a near-square sheet. Example: 12 shots of 1920×1080 give round(√(12·1080/1920)) =
     * round(2.60) = 3 columns and 4 rows. Tiles are min(1920, (4096 − 32)/3) = 1354 wide and 762
     * high, with 24-pixel captions, so the sheet is 4094 × 3184 and the loop below never runs.
     */
    static Layout of(int shots, int frameWidth, int frameHeight) {
      var columns = (int) Math.max(1, Math.min(shots,
          Math.round(Math.sqrt((double) shots * frameHeight / frameWidth))));
      var rows = (shots + columns - 1) / columns;
      var tileWidth = Math.min(frameWidth, (MAX_EDGE - (columns + 1) * GAP) / columns);
      var layout = sized(columns, rows, tileWidth, frameWidth, frameHeight);
      // Narrower tiles until the sheet is no taller than the largest edge.
      while (layout.height(rows) > MAX_EDGE && tileWidth > 1) {
        tileWidth--;
        // The tile height and caption scale follow from the width, so the whole layout is rebuilt
        // on each step; at width 1 the loop stops even if the sheet is still taller than MAX_EDGE.
        layout = sized(columns, rows, tileWidth, frameWidth, frameHeight);
      }
      return layout;
    }

    private static Layout sized(int columns, int rows, int tileWidth, int frameWidth, int frameHeight) {
      // Keeps the frame's aspect ratio, at least 1 pixel: 1354 × 1080 / 1920 = 761.6 rounds to
      // 762.
      var tileHeight = Math.max(1, Math.round((float) tileWidth * frameHeight / frameWidth));
      return new Layout(columns, rows, tileWidth, tileHeight,
          tileWidth >= LARGE_CAPTION_WIDTH ? 2 : 1);
    }
  }

  SheetSequence(OutputFile file, int frameWidth, int frameHeight, PacingPlan plan, PixelText text) {
    this.file = file;
    this.plan = plan;
    this.text = text;
    // Counting at least one shot means an empty plan still gets a one-cell layout with a full row
    // height.
    layout = Layout.of(Math.max(1, plan.shots().size()), frameWidth, frameHeight);

    // Sized for every planned row; finish() crops away the rows left unused.
    sheet = new BufferedImage(layout.width(), layout.height(layout.rows()),
        BufferedImage.TYPE_INT_RGB);
    var g = sheet.createGraphics();
    try {
      g.setColor(BACKGROUND);
      g.fillRect(0, 0, sheet.getWidth(), sheet.getHeight());
    } finally {
      g.dispose();
    }
  }

  @Override
  public void add(Frame frame) {
    // Cells are placed by arrival order through count; the shot only supplies the date and
    // caption.
    var shot = plan.require(frame.time());
    var x = layout.x(count);
    var y = layout.y(count);
    var g = sheet.createGraphics();
    try {
      // Tiles are never wider than the frame, so this only ever reduces.
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
          RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      g.drawImage(frame.image(), x, y, layout.tileWidth(), layout.tileHeight(), null);
    } finally {
      g.dispose();
    }

    // Without a PixelText, the caption band is still reserved by the layout and stays in the
    // background colour.
    if (text != null) {
      var caption = Canvas.date(shot.t()) + (shot.caption() == null ? "" : " · " + shot.caption());
      var scale = layout.captionScale();
      // The line is trimmed so the text stays inside the tile.
      text.draw(sheet, text.ellipsis(caption, layout.tileWidth(), scale),
          x, y + layout.tileHeight() + 2 * scale, scale, WHITE, true);
    }

    count++;
  }

  @Override
  public void finish() throws EncodeException {
    if (count == 0) {
      throw Canvas.noFrames();
    }
    // Cropping instead of drawing a smaller area: the gutter is already
    // background colour, and a shorter raster is all a ragged last row is.
    var rows = (count + layout.columns() - 1) / layout.columns();
    // With 7 frames on 3 columns, rows is 3, so the PNG is height(3) tall; getSubimage is a view
    // of the same raster, not a copy.
    var png = Canvas.png(sheet.getSubimage(0, 0, sheet.getWidth(), layout.height(rows)));
    try {
      Files.write(file.path(), png);
    } catch (IOException e) {
      throw new EncodeException("encode_failed", "Sheet not writable: " + e.getMessage(), e);
    }
    // Reached only after the PNG was written in full; a write error throws before the commit.
    file.commit();
  }

  @Override
  public void close() {
    file.close();
  }
}
