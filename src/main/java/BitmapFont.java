import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// glyphs cut from one image; ranges lists the chars covered as pairs (from, to), glyphs numbered in that order.
// The data (name + ".fnt" when null): byte lineHeight; short part count, an int a part (x << 24 | y << 16 | w << 8 | h
// in the image); then a glyph: byte advance, byte part count (0-2), and a part: short part index, byte x offset.
final class BitmapFont
{
	int lineHeight, spaceWidth, letterSpacing;
	byte[] glyphIndex;
	byte[] glyphWidths;
	byte[] glyphPartCount;
	short[] glyphParts;
	int[] partData;
	byte[] partOffsetX;
	private Image image;

	BitmapFont(String name, String ranges, Image image, byte[] data)
	{
		this.image = image != null ? image : ResourceLoader.loadImage(name);
		if(data == null)
			data = ResourceLoader.loadBytes(name + ".fnt");
		int glyphCount = 0;
		int lastChar = 0;
		for(int i = 0; i < ranges.length(); i += 2)
		{
			glyphCount += ranges.charAt(i + 1) - ranges.charAt(i) + 1;
			lastChar = Math.max(lastChar, ranges.charAt(i + 1));
		}
		glyphIndex = new byte[lastChar + 1];
		int glyph = 0;
		for(int i = 0; i < ranges.length(); i += 2)
			for(int c = ranges.charAt(i); c <= ranges.charAt(i + 1); c++)
				glyphIndex[c] = (byte)glyph++;

		glyphWidths = new byte[glyphCount];
		glyphPartCount = new byte[glyphCount];
		glyphParts = new short[glyphCount << 1];
		partOffsetX = new byte[glyphCount << 1];
		try
		{
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
			lineHeight = stream.readByte();
			partData = new int[stream.readShort()];
			for(int i = 0; i < partData.length; i++)
				partData[i] = stream.readInt();

			for(glyph = 0; glyph < glyphCount; glyph++)
			{
				glyphWidths[glyph] = stream.readByte();
				glyphPartCount[glyph] = stream.readByte();
				for(int k = 0; k < glyphPartCount[glyph]; k++)
				{
					glyphParts[(glyph << 1) + k] = stream.readShort();
					partOffsetX[(glyph << 1) + k] = stream.readByte();
				}
			}

			stream.close();
		}
		catch(Exception ex) { }
		spaceWidth = glyphWidths[glyphIndex[' '] & 0xff];
	}

	int lineWidth(String text, int line)
	{
		int width = 0;
		for(int i = line >> 16; i < (line & 0xffff); i++)
			width += glyphWidths[glyphIndex[text.charAt(i)] & 0xff] + letterSpacing;

		return width == 0 ? 0 : width - letterSpacing;
	}

	int stringWidth(String text)
	{
		return lineWidth(text, text.length());
	}

	void drawString(Graphics g, String text, int x, int y)
	{
		drawClippedLine(g, text.length(), text, x, y, false);
	}

	// anchor 2: the right edge of the string at x
	void drawStringAnchored(Graphics g, String text, int x, int y, int anchor)
	{
		if(anchor == 2)
			x -= stringWidth(text);
		drawString(g, text, x, y);
	}

	void drawLine(Graphics g, int line, String text, int x, int y)
	{
		drawClippedLine(g, line, text, x, y, false);
	}

	// clipped: a line wholly above or below the clip is left out
	void drawClippedLine(Graphics g, int line, String text, int x, int y, boolean clipped)
	{
		if(clipped && (y + lineHeight <= g.getClipY() || y >= g.getClipY() + g.getClipHeight()))
			return;
		for(int i = line >> 16; i < (line & 0xffff); i++)
		{
			int glyph = glyphIndex[text.charAt(i)] & 0xff;
			for(int k = 0; k < glyphPartCount[glyph]; k++)
			{
				int part = partData[glyphParts[(glyph << 1) + k]];
				g.drawRegion(image, part >>> 24, part >> 16 & 0xff, part >> 8 & 0xff, part & 0xff, 0, x + partOffsetX[(glyph << 1) + k], y, Graphics.TOP | Graphics.LEFT);
			}

			x += glyphWidths[glyph] + letterSpacing;
		}
	}
}
