/*
 * Turns a frame into the recording box. The frame is first limited to the allowed edges and, when
 * a height span is given, to that span. Each axis is then padded by a percentage, horizontal edges
 * are held within plus or minus 30,000,000, and the height span is applied again.
 */
package eu.mc.sync.logic.services.timelapse;

/**
 * Turns a frame into the recording box.
 */
final class CaptureBox {

    private CaptureBox() {}

    /**
     * The recording box: the frame limited to the allowed edges and the height span, then padded by a
     * percentage per side and limited to the height span again.
     */
    static Box around(Box frame, int padPercent, int[] heights) {
        Box limited = AreaSettings.limitEdges(frame);
        Box box = heights == null ? limited : limited.withinHeights(heights[0], heights[1]);
        // When the height limit yields null, the edge-limited frame is returned as it is, without
        // the height span and without padding.
        if (box == null) {
            return limited;
        }
        if (padPercent <= 0) {
            return box;
        }
        // Per axis, each side margin is capped so that the padded edge stays within 1024 blocks.
        int marginX = sideMargin(box.sizeX(), padPercent);
        int marginY = sideMargin(box.sizeY(), padPercent);
        int marginZ = sideMargin(box.sizeZ(), padPercent);
        // Only X and Z are held within plus or minus 30,000,000; Y is left to the second height
        // limit, and is not limited when there is no height span.
        Box outer = Box.of(Math.max(box.minX() - marginX, -TimelapseConfig.WORLD_LIMIT), box.minY() - marginY, Math.max(box.minZ() - marginZ, -TimelapseConfig.WORLD_LIMIT), Math.min(box.maxX() + marginX, TimelapseConfig.WORLD_LIMIT), box.maxY() + marginY, Math.min(box.maxZ() + marginZ, TimelapseConfig.WORLD_LIMIT));
        return heights == null ? outer : outer.withinHeights(heights[0], heights[1]);
    }

    private static int sideMargin(int size, int padPercent) {
        // Example: size 200 at 10 percent gives margin 20, under the cap (1024 - 200) / 2 = 412,
        // so the box grows to 240; size 1000 gives 100, capped to 12, reaching 1024.
        return Math.min(margin(size, padPercent), (TimelapseConfig.MAX_EDGE - size) / 2);
    }

    /** padPercent percent of the size, rounded to a whole block. */
    private static int margin(int size, int padPercent) {
        // Math.round rounds halves up: size 25 at 10 percent is 2.5, giving 3.
        return (int) Math.round(size * padPercent / 100.0);
    }
}
