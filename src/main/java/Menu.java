import javax.microedition.lcdui.Graphics;

/**
 * A vertical list of choices in the middle of the screen: the selected one
 * on the striped bar, the others plain, with the soft-key captions below.
 */
public final class Menu {
	public String leftLabel, rightLabel;
	public int selectedIndex = 0;
	private String[] items;

	public Menu(String[] items, byte[] data, String leftLabel, String rightLabel) {
		setItems(items, data, leftLabel, rightLabel);
	}

	// data: per-item data, which the game never gives
	public final void setItems(String[] items, byte[] data, String leftLabel, String rightLabel) {
		this.items = items;
		this.leftLabel = leftLabel;
		this.rightLabel = rightLabel;
		selectedIndex = 0;
	}

	public final void paint(Graphics g) {
		TextRenderer.selectFont((byte) 0);
		int rowHeight = TextRenderer.glyphHeight + TextRenderer.lineSpacing * 3;
		int y = (GameCanvas.screenHeight - items.length * rowHeight) / 2;

		for (int i = 0; i < items.length; i++) {
			int x = (GameCanvas.screenWidth - TextRenderer.measureWidth(items[i])) / 2;
			if (i == selectedIndex) {
				TextRenderer.drawTextWithBar(items[i], x, y, g);
			} else {
				TextRenderer.drawText(items[i], x, y, 1, g);
			}
			y += rowHeight;
		}

		if (leftLabel != null && leftLabel.length() > 0) {
			TextRenderer.drawLabel(leftLabel, g);
		}
		if (rightLabel != null && rightLabel.length() > 0) {
			TextRenderer.drawLabelRight(rightLabel, g);
		}
	}

	public final void selectPrevious() {
		selectedIndex = (selectedIndex + items.length - 1) % items.length;
	}

	public final void selectNext() {
		selectedIndex = (selectedIndex + 1) % items.length;
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}
}
