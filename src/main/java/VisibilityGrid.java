/*
 * Groups each Level section's items into grid cells by their sprite bounds, so painting flags only
 * the items whose bounds meet a clip rectangle. build must run first: it fills itemBounds, which
 * markVisible reuses for its exact test.
 */
import java.util.Vector;

/**
 * Buckets each section's level items by their sprite bounds into cells of a fixed pixel size, so
 * that painting tests only the items of the cells that meet the clip.
 */
public final class VisibilityGrid
{

    private int cellWidth;
    private int cellHeight;
    /**
     * Per section: the grid's left and top cell, its width and height in cells, and one Vector of
     * item indices per cell.
     */
    private int[][] extents;
    private Vector[][] cells;
    private int[][] itemBounds;

    public final void build(Level level, int sections, int cellW, int cellH)
    {
        cellWidth = cellW;
        cellHeight = cellH;
        extents = new int[sections][4];
        cells = new Vector[sections][];
        itemBounds = new int[level.itemCount][5];
        for(int s = 0; s < sections; s++)
        {
            // Starting inverted lets the first item set all four edges. A section with no items
            // leaves left above right, and is skipped with a null cells entry.
            int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
            for(int i = level.sectionStarts[s]; i < level.sectionStarts[s + 1]; i++)
            {
                int[] b = itemBounds[i];
                // renderSprite fills the bounds, read here as left, top, right and bottom; the
                // right and bottom cells are included.
                level.renderSprite(i, b);
                left = Math.min(left, BaseCanvas.floorDiv(b[0], cellW));
                top = Math.min(top, BaseCanvas.floorDiv(b[1], cellH));
                right = Math.max(right, BaseCanvas.floorDiv(b[2], cellW));
                bottom = Math.max(bottom, BaseCanvas.floorDiv(b[3], cellH));
            }
            if(left > right)
                continue;
            int[] extent = extents[s];
            extent[0] = left;
            extent[1] = top;
            // Example: items spanning cells x 2..5 and y 1..3 give the extent {2, 1, 4, 3}, which
            // is 12 cells.
            extent[2] = right - left + 1;
            extent[3] = bottom - top + 1;
            cells[s] = new Vector[extent[2] * extent[3]];
            for(int i = level.sectionStarts[s]; i < level.sectionStarts[s + 1]; i++)
            {
                int[] b = itemBounds[i];
                for(int x = BaseCanvas.floorDiv(b[0], cellW); x <= BaseCanvas.floorDiv(b[2], cellW); x++)
                    for(int y = BaseCanvas.floorDiv(b[1], cellH); y <= BaseCanvas.floorDiv(b[3], cellH); y++)
                    {
                        // Row-major index inside the section's box; with that extent, cell (3, 2)
                        // is (3-2) + (2-1)*4 = 5. An item that spans several cells goes into each
                        // of them.
                        int c = (x - left) + (y - top) * extent[2];
                        if(cells[s][c] == null)
                            cells[s][c] = new Vector();
                        cells[s][c].addElement(new Integer(i));
                    }
            }
        }
    }

    public final void markVisible(int section, int left, int top, int right, int bottom, boolean[] flags)
    {
        if(cells[section] == null)
            return;
        int[] extent = extents[section];
        int[] clip = {left, top, right, bottom, 0};
        // The clip's cells, made relative to the grid origin and clamped to it; a clip wholly
        // outside the grid gives an empty range.
        int x0 = Math.max(BaseCanvas.floorDiv(left, cellWidth) - extent[0], 0);
        int x1 = Math.min(BaseCanvas.floorDiv(right, cellWidth) - extent[0], extent[2] - 1);
        int y0 = Math.max(BaseCanvas.floorDiv(top, cellHeight) - extent[1], 0);
        int y1 = Math.min(BaseCanvas.floorDiv(bottom, cellHeight) - extent[1], extent[3] - 1);
        for(int x = x0; x <= x1; x++)
            for(int y = y0; y <= y1; y++)
            {
                Vector items = cells[section][x + y * extent[2]];
                for(int k = 0; items != null && k < items.size(); k++)
                {
                    int i = ((Integer)items.elementAt(k)).intValue();
                    // Flags are only ever set here, so the caller must clear them; an item reached
                    // from several cells is just set again.
                    if(BaseCanvas.intersectRect(itemBounds[i], clip, null))
                        flags[i] = true;
                }
            }
    }
}
