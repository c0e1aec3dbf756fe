/*
 * Scanline fill of a closed polygon, clipped to rows 0 to 208 and columns 0 to 176. Each
 * non-horizontal side becomes an edge with a start row, an exclusive end row, a 16.16 x position
 * and a per-row step. Edges are ordered by start row; on each row the filler admits edges that
 * have begun, retires those that have ended, sorts the active ones by x and fills between
 * consecutive pairs.
 */
import javax.microedition.lcdui.Graphics;

public class PolygonFiller 
{
	/**
	 * One shared table is reused by every call and holds at most four edges, which fits the
	 * triangles and quads MusicCanvas passes.
	 */
	private static Edge[] edges = new Edge[4];
	
	private static class Edge 
	{
		public final int top;
		public final int bottom;
		public int x; 
		public final int step;
		
		Edge(int top, int bottom, int x, int step)
		{
			this.top = top;
			this.bottom = bottom;
			this.x = x;
			this.step = step;
		}
	}
	
	public static void fillPolygon(Graphics g, int[] xs, int xindex, int[] ys, int yindex, int npts) 
	{
		// Starting from the last vertex makes the first side the closing one, from the last point
		// back to the first.
		int x1 = xs[xindex + npts - 1];
		int y1 = ys[yindex + npts - 1];
		int minX = x1;
		int maxX = x1;
		int minY = y1;
		int maxY = y1;
		int edgeCount = 0;

		for (int i = 0; i < npts; i++) 
		{
			int x2 = xs[xindex + i];
			int y2 = ys[yindex + i];

			if (x2 < minX)
				minX = x2;
			else if (x2 > maxX)
				maxX = x2;

			int top;
			int bottom;
			int topX;
			int bottomX;

			// Orients each side top to bottom; flat sides are skipped because the spans of their
			// neighbours already cover them.
			if (y2 > y1) 
			{
				top = y1;
				bottom = y2;
				topX = x1;
				bottomX = x2;
				
				if (y2 > maxY)
					maxY = y2;
			} 
			else if (y2 < y1) 
			{
				top = y2;
				bottom = y1;
				topX = x2;
				bottomX = x1;

				if (y2 < minY)
					minY = y2;
			} 
			else 
			{
				x1 = x2;
				y1 = y2;
				continue;
			}

			if (bottom <= 0 || top >= 208) 
			{
				x1 = x2;
				y1 = y2;
				continue;
			}

			int topXFixed = topX << 16;
			// E.g. a side from (0,0) to (10,5) gets step (10<<16)/5 = 131072, two pixels per row.
			int step = ((bottomX - topX) << 16) / (bottom - top);

			if (top < 0)
			{
				topXFixed += step * (0 - top);
				top = 0;
			}

			final int edgeTop = top;
			final int edgeX = topXFixed;
			edges[edgeCount++] = new Edge(edgeTop, bottom, edgeX, step);
			x1 = x2;
			y1 = y2;
		}

		// Bubble sort edges by top row
		for (int i = 0; i < edgeCount; i++) 
		{
			for (int j = i + 1; j < edgeCount; j++) 
			{
				if (edges[i].top <= edges[j].top)
					continue;
				final Edge edge = edges[i];
				edges[i] = edges[j];
				edges[j] = edge;
			}
		}

		if (minY < 0)
			minY = 0;
		if (maxY > 208)
			maxY = 208;
		
		int firstEdge = 0;
		int lastEdge = 0;
		
		for (int y = minY; y < maxY; y++) 
		{
			while (lastEdge < edgeCount && edges[lastEdge].top <= y)
				lastEdge++;

			for (int i = firstEdge; i < lastEdge; i++) 
			{
				// An edge whose end row has been reached is swapped into the front retired slot,
				// which firstEdge then moves past.
				if (edges[i].bottom > y)
					continue;
				
				edges[i] = edges[firstEdge];
				edges[firstEdge] = null;
				firstEdge++;
			}

			for (int i = firstEdge; i + 1 < lastEdge; i += 2) 
			{
				for (int j = i + 1; j < lastEdge; j++) 
				{
					if (edges[i].x <= edges[j].x)
						continue;
					
					final Edge edge = edges[i];
					edges[i] = edges[j];
					edges[j] = edge;
				}

				for (int j = i + 2; j < lastEdge; j++) 
				{
					if (edges[i + 1].x <= edges[j].x)
						continue;
					
					final Edge edge = edges[i + 1];
					edges[i + 1] = edges[j];
					edges[j] = edge;
				}

				int xLeft = edges[i].x >> 16;
				int xRight = edges[i + 1].x >> 16;
				
				if (xLeft >= 176 || xRight <= 0) 
					continue;
				
				if (xLeft < 0)
					xLeft = 0;
				if (xRight > 176)
					xRight = 176;
				
				g.fillRect(xLeft, y, xRight - xLeft, 1);
			}

			for (int i = firstEdge; i < lastEdge; i++)
				edges[i].x += edges[i].step;
		}
	}
}
