/*
 * Draws a vertical list of text lines in a rectangle, with an optional centred header that may be
 * flanked by two icons, up and down hints, and left and right labels. The constructor fixes row
 * height and how many rows fit. Callers scroll by changing scrollOffset and repainting. Painting
 * the header moves y to the header line.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrollable list of text lines with an optional header.
 */

public final class MenuList
{
	String				items[]			= null;
	int					x, y, width, height, itemCount;
	public int			scrollOffset	= 0;
	int					rowPadding		= 0, visibleRows = 0;
	String				leftLabel		= "";
	String				rightLabel		= "";
	Image				background		= null;
	String				header			= null;
	int					alignment		= 1;
	boolean 			headerArrows 	= false;

	public MenuList(String[] items, int x, int y, int width, int height, String leftLabel, String rightLabel, int align, int tickcount, String header )
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.leftLabel = leftLabel;
		this.rightLabel = rightLabel;

		// 0 centers the lines, 1 aligns them left
		if (align == 0)
		{
			alignment = 0;
		}
		else if (align == 1)
		{
			alignment = 1;
		}

		int count = 0;
		this.items = items;

		// itemCount becomes the index of the last non-blank line plus one. Index 0 is never
		// tested, so a single-item list, or one with only index 0 filled, leaves itemCount at 0.
		// For {"A","B"," "} the loop stops at index 1, giving 2.
		for (int li = this.items.length - 1; li > 0; li--)
		{
			if (!this.items[li].trim().equals(""))
			{
				itemCount = li + 1;
				break;
			}
		}
		TextRenderer.selectFont((byte) 0);
		rowPadding = TextRenderer.glyphHeight / 2;

		// A row is one glyph plus half a glyph of padding, and one row is held back. For example,
		// height 100 with glyphHeight 10 gives 100/15 - 1 = 5 rows.
		visibleRows = this.height / (TextRenderer.glyphHeight + rowPadding) - 1;

		this.header = header;
	}

	public final void setHeader( String h )
	{
		header = h;
	}
	
	public final void setHeaderArrows( boolean h )
	{
		headerArrows = h;
	}	

	public final void paint( Graphics g )
	{
		g.getClipWidth();

		if (background != null)
		{
			g.drawImage(background, 0, 0, 0);
		}

		// The header is drawn only while the list is not scrolled.
		if (header != null && scrollOffset <= 0)
		{
			TextRenderer.selectFont((byte) 0);
			int xpos = x + (width - TextRenderer.measureWidth(header)) / 2;
			int headerY = (GameCanvas.titleY + TextRenderer.glyphWidth) * 2;
			if( ! headerArrows )
				TextRenderer.drawText(header, xpos, headerY, 2, g);
			else
			{
				TextRenderer.drawIcon((byte) 0, TextRenderer.lookupIconCode(TextRenderer.getString(81)), xpos - TextRenderer.glyphWidth, headerY, 2, g);
				TextRenderer.drawText(header, xpos, headerY, 2, g);
				xpos +=  TextRenderer.measureWidth(header) + TextRenderer.glyphWidth/4 ;
				TextRenderer.drawIcon((byte) 0, TextRenderer.lookupIconCode(TextRenderer.getString(82)), xpos, headerY, 2, g);			
			}
				
			// The new y is kept after this call, so rows and hints in this paint and in later
			// paints are placed from the header line.
			y = headerY;
		}

		for (int i = 0; i < visibleRows; i++)
		{
			// Stops when the window runs past the end of the array.
			if (!(i + scrollOffset <= items.length - 1))
			{
				break;
			}
			switch (alignment)
			{
				case 0 :
					TextRenderer.drawText(items[i + scrollOffset], x + (width - TextRenderer.measureWidth(items[i + scrollOffset])) / 2, y + ((TextRenderer.glyphHeight + rowPadding) * (i + 1)), 2, g);
					break;

				case 1 :
					TextRenderer.drawText(items[i + scrollOffset], x, y + ((TextRenderer.glyphHeight + rowPadding) * (i + 1)), 2, g);
					break;
			}

		}

		// Draw hints indicating more items below or above the visible rows.
		if (y != 0)
		{
			// This test uses itemCount, so trailing blank lines give no downward hint.
			if( scrollOffset < itemCount - visibleRows ) 
				TextRenderer.drawText("|", x + (width - TextRenderer.measureWidth("^")) / 2, y + ((visibleRows + 1) * (TextRenderer.glyphHeight + rowPadding)), 1, g);

			if( scrollOffset > 0 ) 
				TextRenderer.drawText("{", x + (width - TextRenderer.measureWidth("^")) / 2, y - 5, 1, g);
															  
		}
		else if (y == 0)
		{
			if( scrollOffset < itemCount - visibleRows ) 
				TextRenderer.drawText("|", x + (width - TextRenderer.measureWidth("^")) / 2, y + ((visibleRows + 1) * (TextRenderer.glyphHeight + rowPadding)), 1, g);

			if( scrollOffset > 0 ) 
				TextRenderer.drawText("{", x + (width - TextRenderer.measureWidth("^")) / 2, y + 5    , 1, g);
		}

		if (leftLabel != null && leftLabel.length() > 0)
		{
			TextRenderer.drawLabel(leftLabel, g);
		}

		if (rightLabel != null && rightLabel.length() > 0)
			TextRenderer.drawLabelRight(rightLabel, g);
	}

}
