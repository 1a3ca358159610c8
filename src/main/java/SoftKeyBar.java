import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Soft-key layout. screenWidth and screenHeight stay 0 until assigned, and CardBoard reads them
 * when it loads.
 */
public final class SoftKeyBar
{
	public static int leftBarEnd=0;
	public static int rightBarStart=0;
	public static int frameDelay; // least milliseconds between two game frames
        public static int screenWidth;
        public static int screenHeight;

	static
	{
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		frameDelay=35;
		screenWidth=0;
		screenHeight=0;
	}

/**
 * Draws a Soft-Key and stores its end coordinate in <b>leftBarEnd</b> or its start coordinate in <b>rightBarStart</b>
 * @param g Graphics within which the Soft-Key is called to be drawn
 * @param label Text as a <b>String</b> that will be drawn inside the Soft-Key space
 * @param left true for the left Soft-Key, false for the right one
 */
public static void drawSoftKey(Graphics g, String label, boolean left)      //vykresli lavu alebo pravu klavesu
{
   int centerStart;
   int centerEnd;
   int width;

   // Segment width m = knobWidth / 3, which must be at least 1 to avoid division by zero. A
   // key is a left cap, width / m middle segments and a right cap.
   int segmentWidth=CardMatchCanvas.knobWidth/3;
   //counting the size of the Soft-Key text
   width=CardMatchCanvas.bitmapFont.stringWidth(label);
   System.out.print("KRESLIM KLAVESU");
   if(left)
   {
   	System.out.println(" LAVU");
   		//left Soft-key
   		MainMidlet.canvas.knobSprite.setPosition(0,screenHeight-CardMatchCanvas.knobHeight);
		MainMidlet.canvas.knobSprite.setFrame(0);
		MainMidlet.canvas.knobSprite.paint(g);

		MainMidlet.canvas.knobSprite.setFrame(1);

	   	for(int i=1;i<=width/segmentWidth;i++)
	    {
		MainMidlet.canvas.knobSprite.setPosition(i*segmentWidth,screenHeight-CardMatchCanvas.knobHeight);
		MainMidlet.canvas.knobSprite.paint(g);
	    }
		MainMidlet.canvas.knobSprite.setPosition(width/segmentWidth*segmentWidth +segmentWidth,screenHeight-CardMatchCanvas.knobHeight);
		MainMidlet.canvas.knobSprite.setFrame(2);
		MainMidlet.canvas.knobSprite.paint(g);

	   // For m = 10 and a label 37 wide: middle segments at 10, 20 and 30, end cap at 40,
	   // leftBarEnd = 50, text starts at (30 + 20 - 37) >> 1 = 6.
	   leftBarEnd=width/segmentWidth*segmentWidth+segmentWidth+segmentWidth;
           System.out.println("lave :"+leftBarEnd);
	   centerStart= (width/segmentWidth*segmentWidth+(segmentWidth<<1)-width) >> 1;
           // The shift binds after +, so the text top is screenHeight - (knobHeight + lineHeight)
           // / 2, centring it vertically in the knob.
           CardMatchCanvas.bitmapFont.drawString(g, centerStart,  screenHeight-(CardMatchCanvas.knobHeight+CardMatchCanvas.bitmapFont.getLineHeight() >> 1),  label);
       }
       else
     {
   		System.out.println(" PRAVU");
   		MainMidlet.canvas.knobSprite.setPosition(screenWidth-segmentWidth,screenHeight-CardMatchCanvas.knobHeight);
		MainMidlet.canvas.knobSprite.setFrame(2);
		MainMidlet.canvas.knobSprite.paint(g);

		MainMidlet.canvas.knobSprite.setFrame(1);

		for(int i=1;i<=width/segmentWidth;i++)
	  	{
		MainMidlet.canvas.knobSprite.setPosition(screenWidth-segmentWidth-i*segmentWidth,screenHeight-CardMatchCanvas.knobHeight);
		MainMidlet.canvas.knobSprite.paint(g);
	  	}
	 	MainMidlet.canvas.knobSprite.setPosition(screenWidth-(segmentWidth<<1)-(width/segmentWidth*segmentWidth),screenHeight-CardMatchCanvas.knobHeight);
		MainMidlet.canvas.knobSprite.setFrame(0);
		MainMidlet.canvas.knobSprite.paint(g);

	  	// Mirror of the left key. Width 240 with m = 10 and label 37 gives 240 - 20 - 30 = 190,
	  	// and the text at 196.
	  	rightBarStart=screenWidth-(segmentWidth<<1)-(width/segmentWidth*segmentWidth);
          System.out.println("prave :"+rightBarStart);
	  	centerEnd= (segmentWidth<<1) + (width/segmentWidth*segmentWidth)-width >> 1;
	  	CardMatchCanvas.bitmapFont.drawString(g, screenWidth-(segmentWidth<<1)+  (centerEnd-segmentWidth*(width/segmentWidth))   ,  screenHeight-(CardMatchCanvas.knobHeight+CardMatchCanvas.bitmapFont.getLineHeight() >> 1),  label);
        }
}


} //class Softkeys
