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
	public static int keyLabelSize; //width of a soft-key strip
        public static int screenWidth;
        public static int screenHeight;

	static
	{
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		keyLabelSize=35;
		screenWidth=0;
		screenHeight=0;
	}

/**
 * Draws a Soft-Key and stores its end coordinate in <b>leftBarEnd</b> or its start coordinate in <b>rightBarStart</b>
 * @param g Graphics within which the Soft-Key is called to be drawn
 * @param label Text as a <b>String</b> that will be drawn inside the Soft-Key space
 * @param drawFireKey true for the left Soft-Key, false for the right one
 */
public static void drawSoftKey(Graphics g, String label, boolean drawFireKey)      //vykresli lavu alebo pravu klavesu
{
   int centerStart;
   int centerEnd;
   int width;

   // Segment width m = knobHalfWidth / 3, which must be at least 1 to avoid division by zero. A
   // key is a left cap, width / m middle segments and a right cap.
   int midKeyLabelSize=CardMatchCanvas.knobWidth/3;
   //counting the size of the Soft-Key text
   width=CardMatchCanvas.bitmapFont.stringWidth(label);
   System.out.print("KRESLIM KLAVESU");
   if(drawFireKey)
   {
   	System.out.println(" LAVU");
   		//left Soft-key
   		MainMidlet.canvas.knobSprite.setPosition(0,screenHeight-CardMatchCanvas.knobHeight);
		MainMidlet.canvas.knobSprite.setFrame(0);
		MainMidlet.canvas.knobSprite.paint(g);

		MainMidlet.canvas.knobSprite.setFrame(1);

	   	for(int i=1;i<=width/midKeyLabelSize;i++)
	    {
		MainMidlet.canvas.knobSprite.setPosition(i*midKeyLabelSize,screenHeight-CardMatchCanvas.knobHeight);
		MainMidlet.canvas.knobSprite.paint(g);
	    }
		MainMidlet.canvas.knobSprite.setPosition(width/midKeyLabelSize*midKeyLabelSize +midKeyLabelSize,screenHeight-CardMatchCanvas.knobHeight);
		MainMidlet.canvas.knobSprite.setFrame(2);
		MainMidlet.canvas.knobSprite.paint(g);

	   // For m = 10 and a label 37 wide: middle segments at 10, 20 and 30, end cap at 40,
	   // leftBarEnd = 50, text starts at (30 + 20 - 37) >> 1 = 6.
	   leftBarEnd=width/midKeyLabelSize*midKeyLabelSize+midKeyLabelSize+midKeyLabelSize;
           System.out.println("lave :"+leftBarEnd);
	   centerStart= (width/midKeyLabelSize*midKeyLabelSize+(midKeyLabelSize<<1)-width) >> 1;
           // The shift binds after +, so the text top is screenHeight - (knobHeight + lineHeight)
           // / 2, centring it vertically in the knob.
           CardMatchCanvas.bitmapFont.drawString(g, centerStart,  screenHeight-(CardMatchCanvas.knobHeight+CardMatchCanvas.bitmapFont.getLineHeight() >> 1),  label);
       }
       else
     {
   		System.out.println(" PRAVU");
   		MainMidlet.canvas.knobSprite.setPosition(screenWidth-midKeyLabelSize,screenHeight-CardMatchCanvas.knobHeight);
		MainMidlet.canvas.knobSprite.setFrame(2);
		MainMidlet.canvas.knobSprite.paint(g);

		MainMidlet.canvas.knobSprite.setFrame(1);

		for(int i=1;i<=width/midKeyLabelSize;i++)
	  	{
		MainMidlet.canvas.knobSprite.setPosition(screenWidth-midKeyLabelSize-i*midKeyLabelSize,screenHeight-CardMatchCanvas.knobHeight);
		MainMidlet.canvas.knobSprite.paint(g);
	  	}
	 	MainMidlet.canvas.knobSprite.setPosition(screenWidth-(midKeyLabelSize<<1)-(width/midKeyLabelSize*midKeyLabelSize),screenHeight-CardMatchCanvas.knobHeight);
		MainMidlet.canvas.knobSprite.setFrame(0);
		MainMidlet.canvas.knobSprite.paint(g);

	  	// Mirror of the left key. Width 240 with m = 10 and label 37 gives 240 - 20 - 30 = 190,
	  	// and the text at 196.
	  	rightBarStart=screenWidth-(midKeyLabelSize<<1)-(width/midKeyLabelSize*midKeyLabelSize);
          System.out.println("prave :"+rightBarStart);
	  	centerEnd= (midKeyLabelSize<<1) + (width/midKeyLabelSize*midKeyLabelSize)-width >> 1;
	  	CardMatchCanvas.bitmapFont.drawString(g, screenWidth-(midKeyLabelSize<<1)+  (centerEnd-midKeyLabelSize*(width/midKeyLabelSize))   ,  screenHeight-(CardMatchCanvas.knobHeight+CardMatchCanvas.bitmapFont.getLineHeight() >> 1),  label);
        }
}


} //class Softkeys
