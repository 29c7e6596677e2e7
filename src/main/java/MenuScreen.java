import javax.microedition.lcdui.Graphics;

/**
 * A page of text in the small font (help, rules, credits) under a title:
 * the text is wrapped to the page's width and either scrolled by the player
 * (draw, scrollUp, scrollDown) or rolls up by itself (drawFrame).
 */
public final class MenuScreen {
	private int x, y, width, height;
	private String leftLabel, rightLabel;
	private byte align;
	private String title = null;
	/**
	 * Empty until setText, so draw shows no lines.
	 */
	private String[] lines = new String[0];
	private boolean[] highlighted = new boolean[0];
	private int scrollOffset = 0;
	private int rolled = 0;
	private long lastRoll = 0;

	// items: the game gives none, the text comes with setText; align 0 centres the lines, 1 aligns them left
	public MenuScreen(String[] items, int x, int y, int width, int height, String leftLabel, String rightLabel, byte align) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.leftLabel = leftLabel;
		this.rightLabel = rightLabel;
		this.align = align;
	}

	// style: always 0 in the game
	public final void setText(String text, byte style) {
		// Wrapped with the small font's widths, which are the widths drawLine draws with.
		lines = TextRenderer.wrapTextSecondary(text, width);
		highlighted = new boolean[lines.length];
		scrollOffset = 0;
		rolled = 0;
		lastRoll = 0;
	}

	public final void setTitle(String title, byte style) {
		this.title = title;
	}

	// line counts wrapped lines, from 0
	public final void setLineHighlighted(int line, boolean on) {
		// Only the upper bound is checked; lines past the end are ignored.
		if (line < highlighted.length) {
			highlighted[line] = on;
		}
	}

	public final void draw(Graphics g) {
		drawTitle(g);
		// Called after drawTitle because it reselects the small font, which measureWidth in
		// drawLine relies on.
		int rowHeight = rowHeight();
		// Only whole rows count.
		int rows = height / rowHeight;

		for (int i = 0; i < rows && scrollOffset + i < lines.length; i++) {
			drawLine(scrollOffset + i, y + i * rowHeight, g);
		}
		drawLabels(g);
	}

	public final void scrollUp() {
		if (scrollOffset > 0) {
			scrollOffset--;
		}
	}

	public final void scrollDown() {
		// When all lines fit, the limit is zero or less and the text never scrolls.
		if (scrollOffset < lines.length - height / rowHeight()) {
			scrollOffset++;
		}
	}

	// rolls the text up from the bottom of the page, a pixel every 40 ms while advance is true;
	// false once the last line has left the top
	public final boolean drawFrame(Graphics g, boolean advance) {
		drawTitle(g);
		int rowHeight = rowHeight();
		int rows = height / rowHeight;

		long now = System.currentTimeMillis();
		// lastRoll starts at 0, so the first call rolls at once.
		if (advance && now - lastRoll >= 40) {
			rolled++;
			lastRoll = now;
		}

		for (int i = 0; i < lines.length; i++) {
			int lineY = y + (rows + i) * rowHeight - rolled;
			// Only lines whose whole row lies inside the page are drawn, so lines appear and
			// vanish in steps.
			if (lineY >= y && lineY <= y + (rows - 1) * rowHeight) {
				drawLine(i, lineY, g);
			}
		}
		drawLabels(g);

		// At (rows + lines) * rowHeight, the last line has passed above the page.
		return rolled < (rows + lines.length) * rowHeight;
	}

	private int rowHeight() {
		TextRenderer.selectFont((byte) 1);
		return TextRenderer.glyphHeight + TextRenderer.lineSpacing;
	}

	private void drawTitle(Graphics g) {
		if (title != null) {
			TextRenderer.selectFont((byte) 0);
			TextRenderer.drawText(title, (GameCanvas.screenWidth - TextRenderer.measureWidth(title)) / 2, GameCanvas.titleY, 2, g);
		}
	}

	// the small font must be selected
	private void drawLine(int line, int lineY, Graphics g) {
		int lineX = x;
		if (align == 0) {
			lineX = x + (width - TextRenderer.measureWidth(lines[line])) / 2;
		}
		TextRenderer.drawTextSecondary(lines[line], lineX, lineY, highlighted[line] ? 2 : 1, g);
	}

	private void drawLabels(Graphics g) {
		// Leaves the large font selected.
		TextRenderer.selectFont((byte) 0);
		if (leftLabel != null && leftLabel.length() > 0) {
			TextRenderer.drawLabel(leftLabel, g);
		}
		if (rightLabel != null && rightLabel.length() > 0) {
			TextRenderer.drawLabelRight(rightLabel, g);
		}
	}
}
