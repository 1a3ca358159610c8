/*
 * Resizes an image in two passes through fresh mutable images. Each step copies one column or row
 * by clipping to it and drawing the whole source offset so the wanted pixel lands there.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageScaler {
	/**
	 * Nearest-neighbour scaling, columns then rows, with 16.16 fixed-point steps. Example: 100 px
	 * to 50 px steps 2<<16.
	 */
	public static Image scale(Image img, int W, int H) {
		int x = img.getWidth();
		int y = img.getHeight();
		Image tmp = Image.createImage(W, y);
		Graphics g = tmp.getGraphics();
		int xDelta = (x << 16) / W;
		// Starting at half a step samples pixel centres: for 100 to 50 px, column 0 shows source x
		// 1.
		int xDelta2 = xDelta / 2;
		for (int i = 0; i < W; i++) {
			g.setClip(i, 0, 1, y);
			g.drawImage(img, i - (xDelta2 >> 16), 0, Graphics.TOP | Graphics.LEFT);
			xDelta2 += xDelta;
		}
		Image tmp2 = Image.createImage(W, H);
		g = tmp2.getGraphics();
		int yDelta = (y << 16) / H;
		int yDelta2 = yDelta / 2;
		for (int i = 0; i < H; i++) {
			g.setClip(0, i, W, 1);
			g.drawImage(tmp, 0, i - (yDelta2 >> 16), Graphics.TOP | Graphics.LEFT);
			yDelta2 += yDelta;
		}
		return tmp2;
	}
}
