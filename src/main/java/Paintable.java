/*
 * Declares a painting contract: implementers draw onto a supplied Graphics, whole or in part, with
 * text variants, and can be reset.
 */
import javax.microedition.lcdui.Graphics;

public abstract interface Paintable {
	public abstract void reset();

	public abstract void paint(Graphics g);

	public abstract void paintRegion(Graphics g, int x, int y, int w,
			int h);

	public abstract void paintSelected(Graphics g, int y, int w,
			int h, boolean selected);

	public abstract void paintLabel(Graphics g, String label);

	public abstract void paintTitle(Graphics g, String label);
}
