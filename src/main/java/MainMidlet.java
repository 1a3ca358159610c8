/*
 * Runs the card-matching MIDlet. It builds the single CardMatchCanvas on the first startApp and
 * switches the display between that canvas and a HighScoreCanvas menu, which showMenu creates once
 * and reset discards. As the menu's Paintable, it draws the menu's background, boxes, soft-key
 * labels and selection arrows from static sizes and sprites held by CardMatchCanvas and
 * SoftKeyBar. Its static fields (instance, canvas, menu) are how the rest of the program reaches
 * the running MIDlet and its screens.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet
    implements Paintable
{
	/**
	 * Set in the constructor; exit, reset, showMenu and startApp look up the Display and call
	 * lifecycle methods through it.
	 */
	static MainMidlet	instance;
    static CardMatchCanvas canvas = null;
    public static HighScoreCanvas menu = null;
    /**
     * showMenu passes the absolute values of these codes, 6 and 7, to HighScoreCanvas.
     */
    static int leftSoftKey	 = -6;
    static int rightSoftKey	 = -7;
    private static int barWidth	 = -1;
    private static int barHeight	 = -1;
    public static boolean leavingMenu = false;

	/**
	 * Each colour is a hex string from the application properties, so "FF0000" parses to 0xFF0000;
	 * a missing or non-hex property makes construction throw NumberFormatException.
	 */
	public int fontColor = Integer.parseInt(getAppProperty("FONT-COLOR"), 16);
	public int bgColor = Integer.parseInt(getAppProperty("BG-COLOR"), 16);
	public int lineColor = Integer.parseInt(getAppProperty("LINE-COLOR"), 16);

	private static Font menuFont = null;

    public MainMidlet() {
        instance = this;
       // The font is stored statically because showMenu sizes the second label from its height.
       menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }


    /**
     * destroyApp runs first so its pending platform request is issued before the MIDlet tells the
     * platform it is finished.
     */
    static void exit() {
         instance.destroyApp(true);
         instance.notifyDestroyed();
    }

   

    @Override
    public final void reset()
    {
        System.out.println("STOP SKORE SKURVENY CANVAS :" + CardMatchCanvas.soundLevel);
        canvas.screen = 1;
        CardMatchCanvas.lastFrameTime = System.currentTimeMillis();
        Display.getDisplay(instance).setCurrent(canvas);
        // Dropping the menu makes the next showMenu build a fresh one; paint reads menu.state, so
        // it must only run while a menu exists.
        menu = null;
        System.gc();
    }

    @Override
    public final void paint(Graphics g) {
		g.setClip(0, 0, SoftKeyBar.screenWidth, SoftKeyBar.screenHeight);
        g.drawImage(canvas.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);


        int x = 8;
        int y = 0;

        // The top box is inset 8 pixels on each side, so its width is barWidth minus 16.
        int w = barWidth - 2 * 8;
        int h = barHeight;

        g.setColor(bgColor);
        g.fillRect(x, y, w, h);
        g.setColor(lineColor);
        g.drawRect(x, y, w, h);

        // Menu states 4 and 7 both draw the right soft key with its bar starting at yesNoWidth.
        if(menu.state == 4)
        {
            SoftKeyBar.rightBarStart = CardMatchCanvas.yesNoWidth;
            canvas.drawRightSoftkey(g);
        }
        if(menu.state == 7)
        {
             SoftKeyBar.rightBarStart = CardMatchCanvas.yesNoWidth;
            canvas.drawRightSoftkey(g);
        }

        // State 2 is the mode selector: a centred button with the selected mode label in upper
        // case. For example, a 240-pixel screen and a 100-pixel button put the button at x = (240
        // - 100) >> 1 = 70.
        if(menu.state == 2)
        {
			canvas.buttonSprite.setFrame(0);
            canvas.buttonSprite.setPosition((SoftKeyBar.screenWidth-CardMatchCanvas.buttonWidth) >> 1, 0);
            canvas.buttonSprite.paint(g);
            CardMatchCanvas.bitmapFont.drawString(g, (SoftKeyBar.screenWidth-CardMatchCanvas.bitmapFont.stringWidth(canvas.modeLabels[menu.selectedSlot].toUpperCase()))>>1, (CardMatchCanvas.buttonHeight-CardMatchCanvas.fontHeight)>>1, canvas.modeLabels[menu.selectedSlot].toUpperCase());
            // The left arrow appears only when a slot precedes the selected one, and the right
            // arrow only when the selected slot is below optionCount - 1.
            if(menu.selectedSlot > 0 && menu.state == 2)
            {
                canvas.arrowsSprite.setTransform(0);
                canvas.arrowsSprite.setFrame(0);
                canvas.arrowsSprite.setPosition(2, (CardMatchCanvas.buttonHeight-CardMatchCanvas.arrowHeight)>>1);
                canvas.arrowsSprite.paint(g);
            }

            if(menu.selectedSlot < CardMatchCanvas.optionCount-1)
            {
                canvas.arrowsSprite.setTransform(0);
                canvas.arrowsSprite.setFrame(1);
                canvas.arrowsSprite.setPosition(SoftKeyBar.screenWidth-CardMatchCanvas.arrowWidth-2, (CardMatchCanvas.buttonHeight-CardMatchCanvas.arrowHeight)>>1);
                canvas.arrowsSprite.paint(g);
            }

			// The up arrow appears when the selected row is above 0 and the down arrow when it is
			// below 8, so rows 0 to 8 are reachable.
			if(menu.selectedRow > 0)
            {
                canvas.arrowsVerticalSprite.setFrame(1);
                canvas.arrowsVerticalSprite.setPosition((SoftKeyBar.screenWidth-CardMatchCanvas.vArrowWidth)>>1, CardMatchCanvas.knobHeight-3);
                canvas.arrowsVerticalSprite.paint(g);
            }
            if(menu.selectedRow < 8)
            {
                canvas.arrowsVerticalSprite.setFrame(0);
                canvas.arrowsVerticalSprite.setPosition((SoftKeyBar.screenWidth-CardMatchCanvas.vArrowWidth)>>1, (SoftKeyBar.screenHeight-CardMatchCanvas.knobHeight-CardMatchCanvas.arrowHeight));
                canvas.arrowsVerticalSprite.paint(g);
            }
        }
    }

	@Override
	public final void paintRegion(Graphics g, int x, int y, int w, int h)
    {
        g.setColor(this.bgColor);
        g.fillRect(x + 1, y + 2, w - 8*2, h - 3);
        g.setColor(this.lineColor);
        g.drawRect(x, y + 1, w - 15, h - 2);
        g.setColor(this.fontColor);
    }

	@Override
	public final void paintSelected(Graphics g, int y, int w, int h, boolean selected)
    {
        if(selected)
        {
            g.setColor(this.bgColor);
            g.fillRect(1, y + 2, w - 1, h - 4);
            g.setColor(this.lineColor);
            g.drawLine(1, y + 1, w - 2+1, y + 1);
            g.drawLine(1, (y + h) - 2, w -2+1, (y + h) - 2);
        }
    }

	@Override
	public final void paintLabel(Graphics g, String label) {
		SoftKeyBar.drawSoftKey(g, label, true);
	}

	/**
	 * Builds the menu only on the first call and reuses it afterwards; with show false it just
	 * repaints the game canvas without switching screens.
	 */
	public final void showMenu(boolean show) {
		if(menu == null)
        {
            int y = CardMatchCanvas.knobHeight+CardMatchCanvas.arrowHeight;
            int w = SoftKeyBar.screenWidth;
            // The list height is the screen minus the button, a 10-pixel gap and two arrow
            // heights. For example, 320 - 40 - 10 - 2*12 = 246, and the menu receives 30 less,
            // 216.
            int h = SoftKeyBar.screenHeight - CardMatchCanvas.buttonHeight-10-(CardMatchCanvas.arrowHeight<<1);

        	menu = new HighScoreCanvas("pairs", this, menuFont, Math.abs(leftSoftKey), Math.abs(rightSoftKey), CardMatchCanvas.optionCount, y, w, h-30, SoftKeyBar.screenWidth, SoftKeyBar.screenHeight);

        	menu.setFirstBoxX(9);
			menu.setFirstLabelY(menu.firstLabelY);
			menu.setSecondBoxX(9);
			// The second label sits 6 pixels below the first box, then one font height, then 2
			// more pixels.
			menu.setSecondLabelY(menu.firstBoxY + 6 + menuFont.getHeight() + 2);

        	menu.firstTextColor = this.fontColor;
        	menu.secondTextColor = this.fontColor;
        }
        canvas.repaint();
        if(show)
        {
            Display.getDisplay(instance).setCurrent(menu);
            menu.render();
        }
    }

	@Override
	public final void paintTitle(Graphics g, String label) {
		SoftKeyBar.drawSoftKey(g, label, false);
	}

	@Override
	public void destroyApp(boolean unconditional) {

        // Opens the stored link only when a send was requested; any exception from platformRequest
        // is ignored so shutdown continues.
        if(CardMatchCanvas.sendRequested)
        {
            try
            {
                platformRequest("http://" + CardMatchCanvas.wapLink);
            }
            catch(Exception e) { }
        }
	}

	@Override
	public void pauseApp() {
        canvas.hideNotify();
    }

	@Override
	public void startApp() {
        // The canvas is created and shown only once; later calls after pauseApp just repaint it
        // and resume it with showNotify.
        if(canvas == null)
        {
            canvas = new CardMatchCanvas();
            Display.getDisplay(instance).setCurrent(canvas);
        }
        canvas.repaint();
        canvas.showNotify();
    }

}
