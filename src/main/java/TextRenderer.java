/*
 * Draws and measures strings with inline markup: '~' toggles between a normal and a marked style
 * index, '?' takes the next char's code as extra horizontal pixels, and '|' draws nothing.
 * drawAligned and getTextWidth read the markup the same way, so anchoring matches what is drawn,
 * and wrapText cuts text into lines around the same markup. The toggle is static state that
 * carries over between calls until setColors resets it; initFonts must run and graphics must be
 * set before drawing.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {

	public static Graphics graphics;

	/**
	 * Indexed by style index; initFonts fills all four with the same font, so styles differ only
	 * by colour and outline.
	 */
	private static Font[] fonts = new Font[4];
	private static final int[] colors = {0xF0FF, 0xFFFFFF, 0xF0FF, 0xFFFFFF};
	private static int normalColor = 0, markColor = 0, currentColor;
	private static boolean toggled;

	public static void initFonts() {

				for(int i=0;i<4;i++)
					fonts[i] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	   } 

	public static void drawText(String text, int x, int y, int anchor) {

		drawAligned(currentColor, text, x, y,anchor);
	}

	

	public static void drawAligned(int color, String text, int x, int y,int anchor) {

		// The color argument is a style index into fonts and colors, so it must be 0 to 3.
		Font f = fonts[color];
		int left = x;
 
		if ((anchor & Graphics.HCENTER) != 0)
				left -= (getTextWidth(color, text) >> 1);
		else if ((anchor & Graphics.RIGHT) != 0)
				left -= getTextWidth(color, text);
		
		if ((anchor & Graphics.VCENTER) != 0)
				y -= (getFontHeight(color) >> 1);
		else if ((anchor & Graphics.BOTTOM) != 0)
				y -= getFontHeight(color);

		x = left;

				int colorr = colors[color]; 
		int len = text.length(); 

		for (int i = 0; i < len; i++) {

			char ch;

			if ((ch = text.charAt(i)) == '~') { 
				// '~' switches between the normal and the marked style
				toggled = !toggled;
				color = currentColor = (toggled ? markColor : normalColor);
				f = fonts[color];
				colorr = colors[color];
			}
			else if (ch == '?') { 
				// '?' is followed by a char holding an extra x offset
				x += text.charAt(++i);
			}
				else if (ch != '|') {

				graphics.setFont(f);
		  
				// Styles at or below GameEngine.maxOutlinedFont get a one-pixel outline, drawn as
				// the glyph shifted in four directions beneath the fill.
				if (color <= GameEngine.maxOutlinedFont) {

					graphics.setColor(0x335B5E);
					graphics.drawChar(ch, x - 1, y, Graphics.LEFT | Graphics.TOP);
					graphics.drawChar(ch, x + 1, y, Graphics.LEFT | Graphics.TOP);
					graphics.drawChar(ch, x, y - 1, Graphics.LEFT | Graphics.TOP);
					graphics.drawChar(ch, x, y + 1, Graphics.LEFT | Graphics.TOP);
				}

				graphics.setColor(colorr);
				graphics.drawChar(ch, x, y, Graphics.LEFT | Graphics.TOP);

				x += f.charWidth(ch);
			 }
		} 
	}

	public static int getFontHeight(int color) {

		return fonts[color].getHeight();
	}

	public static int getTextWidth(int color, String text) {
		int len = text.length();
		int width = 0;
		Font f = fonts[color];

		for (int i = 0; i < len; i++) {

			char ch;

			// '~' and '|' add no width, and '?' adds its following char's value, matching how
			// drawAligned places text.
			if ((ch = text.charAt(i)) != '~' && ch != '|') {

				if (ch == '?') {

					// A '?' must be followed by another char, or charAt throws.
					width += text.charAt(++i);
				} else
						width += f.charWidth(ch);
			}
		}

		return width;
	}

	 
	public static void setColors(int normalColor, int markColor) {

		TextRenderer.markColor = markColor;
		TextRenderer.normalColor = normalColor;
		toggled = false;
		currentColor = normalColor;
	}

	 

	// splits text into lines no wider than width, keeping '~' marks balanced on each line
	public static String[] wrapText(String text, int width, int color) {
 
		if (getTextWidth(color, text) > width) {

			Vector lines = new Vector();

			// lftBak is where the current line starts, lastNode the latest allowed cut point and
			// toggStart the mark state there; rgtLen records whether a '~' mark is open, and
			// lftLen whether the line began inside one.
			int i = 0, lastNode = 1, lftBak = 0, toggStart = 0,
					rgtLen = 0, lftLen = 0;

			while (lftBak <= i) {

				char ch = '|';

				if (i < text.length())
					ch = text.charAt(i);

				if (i < text.length() && ch != '|') {

					// Width is measured up to but not including char i; once it is exceeded the
					// line is cut at lastNode and scanning restarts there. For example, six 5px
					// chars with width 12 give "ab", "cd", "ef", since "abc" already measures 15.
					if (getTextWidth(color, text.substring(lftBak, i)) > width) {

						rgtLen = toggStart;
						String temp = text.substring(lftBak, lastNode);

						if (rgtLen != 0 && lftLen != 0) {

							temp = new StringBuffer().append('~')
									.append(text.substring(lftBak, lastNode))
									.toString();
							rgtLen = lftLen = 0;

						} else if (rgtLen != 0) {
								// A line cut while a mark is open gets a closing '~', and lftLen
								// makes the next line open with one.
								temp = new StringBuffer().append(
										text.substring(lftBak, lastNode))
										.append('~').toString();
								rgtLen = 0;
								lftLen = 1;
						}
						else if (lftLen != 0) {

								temp = new StringBuffer().append('~')
										.append(text.substring(lftBak, lastNode))
										.append('~').toString();
								rgtLen = 1;
								lftLen = 1;
						}

						lines.addElement(temp);
						lftBak = lastNode;
						i = lastNode;
						continue;
					} else {

						// A '~', an ideographic full stop, a fullwidth comma, '!' or '?' never
						// becomes lastNode, so no wrapped line starts with one.
						if (ch == '~') {

							rgtLen = (rgtLen == 0 ? 1 : 0);
							i++;
							continue;
						}

						if (ch == 0x3002 || ch == 0xFF0C || ch == '!'
								|| ch == '?') 

						{

							i++;
							continue;
						}

						lastNode = i++;
						toggStart = rgtLen;
						continue;
					}
				}

				// Reached at the end of the text or at '|', which forces a break; the '|' itself
				// is dropped by moving lftBak past it.
				String temp = text.substring(lftBak, i);

				if (rgtLen != 0 && lftLen != 0) {

					temp = new StringBuffer().append('~').append(temp)
							.toString();
					lftLen = rgtLen = 0;
				} else if (rgtLen != 0) {

						temp = new StringBuffer().append(temp).append('~')
								.toString();
						rgtLen = 0;
						lftLen = 1;
				}
				else if (lftLen != 0) {

						temp = new StringBuffer().append('~').append(temp)
								.append('~').toString();
						rgtLen = 1;
						lftLen = 1;
				}

				lines.addElement(temp);

				if (i >= text.length())
						break;

				lftBak = ++i;
				lastNode = i;
			}

			String[] split = new String[lines.size()];
			lines.copyInto(split);
			return split;
		}

		return new String[] { text };
	}
}
