import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Text in HanDynastyCanvas.textFont. drawText styles 0, 1 and 2 are plain, title and highlighted
 * colours. In wrapped text "$" starts a new line, "&" leaves an empty line, and "^", "#" and "*"
 * switch the line style to heading (1), label (2) and body (0); drawLine tints the colour set
 * before it by the style, so faded text stays faded.
 */
public final class TextDraw {

	private static final int[] styleColors = { 16777215, 16763904, 65535 };
	private static final int[] styleMasks = { 16777215, 16776960, 65535 };

	public static void drawText(Graphics g, int style, String text, int x, int y, int anchor) {
		g.setFont(HanDynastyCanvas.textFont);
		g.setColor(styleColors[style]);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Returns the style in effect at the end of the line, for the next line.
	 */
	public static int drawLine(Graphics g, int style, byte[] line, int x, int y, int anchor) {
		String text = new String(line);
		int color = g.getColor();
		g.setFont(HanDynastyCanvas.textFont);
		int width = textWidth(text);
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= width / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= width;
		}
		anchor = anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE) | Graphics.LEFT;
		int start = 0;
		for (int i = 0; i <= text.length(); i++) {
			int next = i < text.length() ? styleOf(text.charAt(i)) : -1;
			if (next >= 0 || i == text.length()) {
				String run = text.substring(start, i);
				g.setColor(color & styleMasks[style]);
				g.drawString(run, x, y, anchor);
				x += HanDynastyCanvas.textFont.stringWidth(run);
				start = i + 1;
				if (next >= 0) {
					style = next;
				}
			}
		}
		g.setColor(color);
		return style;
	}

	/**
	 * Wraps the text into lines no wider than width, breaking at spaces; the style codes stay in
	 * the lines for drawLine.
	 */
	public static byte[][] wrapPages(int style, String text, int width) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int start = 0;
		for (int i = 0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : '$';
			if (c == ' ' || c == '$' || c == '&') {
				String word = text.substring(start, i);
				if (line.length() > 0 && textWidth(line.toString() + word) > width) {
					lines.addElement(line.toString().getBytes());
					line.setLength(0);
				}
				line.append(word);
				if (c == ' ') {
					line.append(c);
				} else {
					if (line.length() > 0) {
						lines.addElement(line.toString().getBytes());
						line.setLength(0);
					}
					if (c == '&') {
						lines.addElement(new byte[0]);
					}
				}
				start = i + 1;
			}
		}
		byte[][] result = new byte[lines.size()][];
		lines.copyInto(result);
		return result;
	}

	private static int styleOf(char c) {
		return c == '^' ? 1 : c == '#' ? 2 : c == '*' ? 0 : -1;
	}

	private static int textWidth(String text) {
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			if (styleOf(text.charAt(i)) < 0) {
				width += HanDynastyCanvas.textFont.charWidth(text.charAt(i));
			}
		}
		return width;
	}
}
