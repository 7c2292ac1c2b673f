/*
 * loads one image and draws one equal-sized frame of it at a time; call load before setFrame,
 * since frame positions come from the width and height it sets.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// an image split into cols x rows frames of the same size
final class Sprite
{
	int width, height;
	private Image image;
	private int frameX, frameY;

	void load(String name, int cols, int rows)
	{
		image = ResourceLoader.loadImage(name);
		// integer division drops leftovers: a 100 pixel wide image in 3 cols gives frames 33 wide,
		// so the last pixel column is never drawn.
		width = image.getWidth() / cols;
		height = image.getHeight() / rows;
	}

	void setFrame(int col, int row)
	{
		frameX = col * width;
		frameY = row * height;
	}

	void draw(Graphics g, int x, int y)
	{
		g.drawRegion(image, frameX, frameY, width, height, javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
