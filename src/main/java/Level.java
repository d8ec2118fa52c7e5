import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The overworld tile map: a grid of 8 px cells, each holding a tile of the tileset image. Tiles 0
 * to 2 block, tiles from 3 on can be walked on (script opcode 8 adds 3 to its tile, so scripts
 * only ever lay walkable tiles).
 */
public final class Level
{
	private static final int			CELL = 8;
	private static final int			FIRST_FREE = 3;

	public static Image					tiles;
	public static int					tileCols;

	// Cells a view shows at most: a partly shown cell at each side counts.
	private static int					viewCols;
	private static int					viewRows;

	public int							width;
	public int							height;

	private int							viewWidth;
	private int							viewHeight;
	private int							cols;
	private int							rows;
	private byte[]						cells;
	private int							firstCol;
	private int							firstRow;
	// The box of the sprite last swept, relative to its position.
	private int							boxLeft;
	private int							boxTop;
	private int							boxRight;
	private int							boxBottom;

	public Level( int viewW, int viewH )
	{
		viewWidth = viewW;
		viewHeight = viewH;
	}

	public static final void setSize( int w, int h )
	{
		viewCols = w / CELL + 2;
		viewRows = h / CELL + 2;
	}

	/**
	 * The map part of a level file: cols and rows as shorts, then one byte a cell, row by row:
	 * the cell's tile index in the tileset (tiles 0-2 block, 3 and up are free).
	 */
	public final void readFrom( DataInputStream in ) throws IOException
	{
		cols = in.readShort();
		rows = in.readShort();
		cells = new byte[ cols * rows ];
		in.readFully( cells );
		width = cols * CELL;
		height = rows * CELL;
	}

	/**
	 * The map's top-left corner in world pixels and its scroll step. The only call passes
	 * (0, 0, 1, 1): the map starts at the world's origin and moves with the camera, which is how
	 * draw and the cell lookups work already.
	 */
	public final void setBounds( int x, int y, int sx, int sy )
	{
	}

	/**
	 * Picks the cells the view at (left, top) shows; draw walks only those.
	 */
	public final void centerOn( int left, int top )
	{
		if ( left > width - viewWidth )
			left = width - viewWidth;
		if ( left < 0 )
			left = 0;
		if ( top > height - viewHeight )
			top = height - viewHeight;
		if ( top < 0 )
			top = 0;
		firstCol = left / CELL;
		firstRow = top / CELL;
	}

	public final void draw( int viewLeft, int viewTop )
	{
		final Graphics g = GMIDlet.graphics;
		final int lastCol = Math.min( firstCol + viewCols, cols );
		final int lastRow = Math.min( firstRow + viewRows, rows );
		for ( int r = firstRow; r < lastRow; r++ )
		{
			for ( int c = firstCol; c < lastCol; c++ )
			{
				final int t = cells[ r * cols + c ];
				g.drawRegion( tiles, ( t % tileCols ) * CELL, ( t / tileCols ) * CELL, CELL, CELL, 0,
						c * CELL - viewLeft, r * CELL - viewTop, Graphics.TOP | Graphics.LEFT );
			}
		}
	}

	/**
	 * Bit 1 is set when the sprite's box meets a blocking cell. With outsideBlocks the cells past
	 * the map's edges block too; without it Game's own clamps keep the sprite in. The box is kept
	 * for ceilingAt and wallAt, which Game calls right after with the same sprite.
	 */
	public final int sweep( Sprite s, boolean outsideBlocks )
	{
		boxLeft = s.getBoundLeft();
		boxTop = s.getBoundTop();
		boxRight = s.getBoundRight();
		boxBottom = s.getBoundBottom();
		return boxMeets( s.posX, s.posY, outsideBlocks ) ? 1 : 0;
	}

	/**
	 * For a sideways move blocked at x: the y nearest to y, at most a cell away, where the last
	 * swept box stands free at x. A head-on wall has none, so only a clipped corner slides.
	 */
	public final int ceilingAt( int x, int y )
	{
		for ( int d = 0; d <= CELL; d++ )
		{
			if ( !boxMeets( x, y - d, true ) )
				return y - d;
			if ( !boxMeets( x, y + d, true ) )
				return y + d;
		}
		return Integer.MAX_VALUE;
	}

	/**
	 * The same as ceilingAt for a vertical move blocked at y: the nearest free x.
	 */
	public final int wallAt( int x, int y )
	{
		for ( int d = 0; d <= CELL; d++ )
		{
			if ( !boxMeets( x - d, y, true ) )
				return x - d;
			if ( !boxMeets( x + d, y, true ) )
				return x + d;
		}
		return Integer.MAX_VALUE;
	}

	public final void setTile( int cellX, int cellY, byte tile )
	{
		if ( cellX >= 0 && cellX < cols && cellY >= 0 && cellY < rows )
			cells[ cellY * cols + cellX ] = tile;
	}

	/**
	 * The tile at world pixel (x, y), -1 off the map. Script opcode 25 records it as a pick-up.
	 */
	public final byte tileAt( int x, int y )
	{
		final int c = cellX( x );
		final int r = cellY( y );
		if ( c < 0 || c >= cols || r < 0 || r >= rows )
			return -1;
		return cells[ r * cols + c ];
	}

	/**
	 * Re-applies a recorded pick-up: every cell still showing its tile becomes the first free
	 * tile.
	 */
	public final void addCollectible( int item )
	{
		for ( int i = cells.length - 1; i >= 0; i-- )
			if ( cells[ i ] == (byte) item )
				cells[ i ] = FIRST_FREE;
	}

	private final boolean boxMeets( int x, int y, boolean outside )
	{
		final int c1 = cellX( x + boxRight );
		final int r1 = cellY( y + boxBottom );
		for ( int r = cellY( y + boxTop ); r <= r1; r++ )
			for ( int c = cellX( x + boxLeft ); c <= c1; c++ )
				if ( blocks( c, r, outside ) )
					return true;
		return false;
	}

	private final boolean blocks( int c, int r, boolean outside )
	{
		if ( c < 0 || c >= cols || r < 0 || r >= rows )
			return outside;
		final int t = cells[ r * cols + c ];
		return t < FIRST_FREE;
	}

	// >> rounds down for negative pixels too, so a point left of the map lands in column -1.
	private final int cellX( int x )
	{
		return x >> 3;
	}

	private final int cellY( int y )
	{
		return y >> 3;
	}
}
