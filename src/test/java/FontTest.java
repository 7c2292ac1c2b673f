/*
 * Checks the main and title fonts of a started MIDlet: wrapping by ResourceLoader.wrapText, widths
 * with letter spacing, and right-anchored drawing read back from an image.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class FontTest
{
	static Phone phone;
	static BitmapFont font;

	@BeforeClass
	public static void start()
	{
		phone = new Phone();
		Phone.waitFor(() -> phone.screen() == (1 << 16 | 7), 10000);
		font = phone.game.mainFont;
	}

	@AfterClass
	public static void stop()
	{
		phone.stop();
	}

	/**
	 * Unpacks each start << 16 | end line into a bracketed substring, so an empty line shows as
	 * [].
	 */
	static String lines(String text, int width, int maxLines)
	{
		StringBuffer result = new StringBuffer();
		for(int line : ResourceLoader.wrapText(text, width, maxLines, font)[0])
			result.append('[').append(text.substring(line >> 16, line & 0xffff)).append(']');
		return result.toString();
	}

	@Test
	public void wrapTextBreaksAtSpacesInsideLongWordsAndStopsAtTheLineLimit()
	{
		assertEquals(52, font.stringWidth("aaaa bbbb"));
		assertEquals("[aaaa bbbb][cccc]", lines("aaaa bbbb cccc", 52, 100));
		// One pixel less than the first two words needs a break at each space.
		assertEquals("[aaaa][bbbb][cccc]", lines("aaaa bbbb cccc", 51, 100));
		// Six b's fit in 40 pixels and seven do not, so an unbroken word is cut every six.
		assertEquals("[bbbbbb][bbbbbb][bbbb]", lines("bbbbbbbbbbbbbbbb", 40, 100));
		assertEquals("[bbbbbb][bbbbbb]", lines("bbbbbbbbbbbbbbbb", 40, 2));
		assertEquals("[ab][][cd]", lines("ab\n\ncd", 162, 100));
	}

	@Test
	public void widthsCountLetterSpacingAndDigitsShareOneWidth()
	{
		assertEquals(12, font.stringWidth("ab"));
		// Glyphs totalling 24 pixels with a letter spacing of -3, counted once between the two.
		assertEquals(2 * 12 - 3, phone.game.titleFont.stringWidth("ab"));
		assertEquals(0, phone.game.titleFont.stringWidth(""));
		assertEquals(font.stringWidth("0"), font.stringWidth("1"));
	}

	@Test
	public void rightAnchoredStringEndsAtX()
	{
		Image image = Image.createImage(100, 20);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 100, 20);
		font.drawStringAnchored(g, "ab", 80, 0, 2);
		int[] row = new int[100];
		image.getRGB(row, 0, 100, 0, 5, 100, 1);
		int left = 100, right = -1;
		for(int x = 0; x < 100; x++)
			if((row[x] & 0xffffff) != 0)
			{
				left = Math.min(left, x);
				right = x;
			}

		// 12 pixels wide and anchored at 80, the string starts at 68; pixel 79 stays dark.
		assertEquals(80 - 12, left);
		assertEquals(80 - 2, right);
	}
}
