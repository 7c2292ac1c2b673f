import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// resources sit at the root of the MIDlet jar
final class ResourceLoader
{
	static DataInputStream openStream(String name)
	{
		InputStream stream = ResourceLoader.class.getResourceAsStream("/" + name);
		if(stream == null)
			return null;
		return new DataInputStream(stream);
	}

	static byte[] loadBytes(String name)
	{
		try
		{
			DataInputStream stream = openStream(name);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while((count = stream.read(buffer)) > 0)
				bytes.write(buffer, 0, count);
			stream.close();
			return bytes.toByteArray();
		}
		catch(Exception ex)
		{
			return null;
		}
	}

	// gives null when the image is absent
	static Image loadImage(String name)
	{
		try
		{
			return Image.createImage("/" + name + ".png");
		}
		catch(Exception ex)
		{
			return null;
		}
	}

	static String getProperty(String key)
	{
		return MIDletBasic.instance.getAppProperty(key);
	}

	static void sleep(int millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch(InterruptedException ex) { }
	}

	// breaks text into lines no wider than width, at spaces, or inside a word that is wider than a line;
	// each line is packed as start << 16 | end, and [0] holds at most maxLines of them
	static int[][] wrapText(String text, int width, int maxLines, BitmapFont font)
	{
		int[] lines = new int[maxLines];
		int count = 0;
		int start = 0;
		int length = text.length();
		while(start < length && count < maxLines)
		{
			int end = start;
			int lineWidth = 0;
			int lastSpace = -1;
			while(end < length && text.charAt(end) != '\n')
			{
				int charWidth = font.stringWidth(text.substring(end, end + 1)) + (end > start ? font.letterSpacing : 0);
				if(lineWidth + charWidth > width && end > start)
					break;
				if(text.charAt(end) == ' ')
					lastSpace = end;
				lineWidth += charWidth;
				end++;
			}
			int next = end;
			if(end < length)
			{
				if(text.charAt(end) == '\n' || text.charAt(end) == ' ')
					next = end + 1;
				else
				if(lastSpace > start)
				{
					end = lastSpace;
					next = lastSpace + 1;
				}
			}
			lines[count++] = start << 16 | end;
			start = next;
		}
		int[] result = new int[count];
		System.arraycopy(lines, 0, result, 0, count);
		return new int[][] { result };
	}
}
