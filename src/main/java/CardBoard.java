import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An 8x8 board of 64 cells, where cell index = row * 8 + column, as (y << 3) + x. Each of the 32
 * values sits in exactly two cells. State 1 draws the card back, state 0 draws the face, and state
 * 2 (matched) draws nothing over the background.
 */
public final class CardBoard
{
	private static Image cardBack; // obrazok na zadnu stranu karty v hracej ploche
	public static Image[] smallCardImages = new Image[32]; // obrazky kariet
	public static int boardOffsetX = 0; // z dovodu umiestnenia hracej plochy presnejsie ku stredu obrazovky
	public static int cardWidth = 50; // sirka jednej karty
	public static int cardGap = 10; // medzera medzi jednotlivymi kartami
	private static int selectOffsetX = 0;
	private static int selectOffsetY = 13;
	public static int bigCardSize = 240;
	public static int checkOffsetX = 25;
	public static int crossOffsetX = 20;
	public static int boardTop = 15;
	public static int yShift = 0;
	public static int borderMargin = 25;
	/**
	 * Reads SoftKeyBar.screenWidth when this class is first loaded. The constructor recomputes it
	 * for the 240, 360, 320 and 480 widths.
	 */
	public static int usableWidth = (SoftKeyBar.screenWidth-(borderMargin<<1)-13);
	private static Random random = new Random();

	/**
	 * Total number of present elements (cards) in the board
	 */
	private int cellCount = 64;

	/**
	 * frame of the selection sprite
	 */
	public int selectFrame = 0;
	/**
	 * calls counted towards the next flip of <b>selectFrame</b>
	 */
	public int animTick = 0;
	public int selectedIndex = 0;
	/**
	 * skoncila hra?
	 */
	public boolean finished = false;
	/**
	 * were all the pairs to show revealed?
	 */
	public boolean pairFound = false;
	public boolean active = false;
    private int shuffleRounds = 100;
	/**
	 * direction and distance to the target position
	 */
	private int deltaX, deltaY;
	/**
	 * dlzka <b>deltaX</b> alebo <b>deltaY</b>
	 */
	private int maxDelta;
	/**
	 * cleared after shuffling
	 */
	public boolean needsShuffle;
	/**
	 * 'velocity' of the animated card
	 */
	public int stepX = 0, stepY = 0;
	boolean resultPending = false;
	/**
	 * cislo prvej otocenej karty z dvojice - ak je rovne -9999 znamena ze nebola este otocena
	 */
	public int firstPick = -9999;
	/**
	 * cislo druhej otocenej karty - ||
	 */
	public int secondPick = -9999;
	public int step = 0; // index of the pair currently being shown
	public int scanIndex = 0; // index used while searching the cards of a pair
	/**
	 * stlpec prvej otocenej karty, ak rovne -9999 nastavi sa nova pozicia otocenej karty
	 */
	public int firstCol = -9999;
	/**
	 * stlpec druhej otocenej karty, ak rovne -9999 nastavi sa nova pozicia otocenej karty
	 */
	public int secondCol = -9999;
	/**
	 * riadok prvej otocenej karty, ak rovne -9999 nastavi sa nova pozicia otocenej karty
	 */
	public int firstRow = -9999;
	/**
	 * riadok druhej otocenej karty, ak rovne -9999 nastavi sa nova pozicia otocenej karty
	 */
	public int secondRow = -9999;
	/**
	 * stlpec prvej zostavajucej otocenej karty pri poslednej dvojici
	 */
	public int lastCol1 = -9999;
	/**
	 * stlpec druhej zostavajucej otocenej karty pri poslednej dvojici
	 */
	public int lastCol2 = -9999;
	/**
	 * riadok prvej zostavajucej otocenej karty pri poslednej dvojici
	 */
	public int lastRow1 = -9999;
	/**
	 * riadok druhej zostavajucej otocenej karty pri poslednej dvojici
	 */
	public int lastRow2 = -9999;
	public int hintA = -9999; //used for getting the 'hint' pair
	public int hintB = -9999; // -||-
	/**
	 * what number of tick to wait before moving to next two cards and showing the 'hint'
	 */
	public int waitTicks;
	public int curX = 0, curY = SoftKeyBar.screenHeight;
	public int startY = SoftKeyBar.screenHeight;
	public int revealedCount;
	/** every 2 cards have the same value */
	public int[] cardValues;
	public int[] cardStates;
	/** order in which the pairs are shown */
	public int[] pairOrder;
	public int[] uniqueSlots;
	public int[] scratch;
	/**
	 * obrazok na oznacenie chybnej otocenej karty
	 */
	Image crossImage;
	private Image background;
	private Image selectImage;
	/**
	 * sprite pre <b>crossImage</b>
	 */
	Sprite lifeSprite;
	private Sprite selectSprite;

	CardBoard() //konstruktor
	{
               // The listed sizes move the board up by turnHeight. The width branches below
               // set yShift back to 0 for 240, 360, 320 and 480, so they take precedence.
               if (SoftKeyBar.screenHeight >= 149 && SoftKeyBar.screenWidth != 220 && SoftKeyBar.screenWidth != 320 && SoftKeyBar.screenHeight != 260 && SoftKeyBar.screenHeight != 206 && SoftKeyBar.screenHeight != 205 && SoftKeyBar.screenHeight != 204 && !(SoftKeyBar.screenWidth==480 && SoftKeyBar.screenHeight==360)) 	{
                   yShift=0;
               } else {
                   yShift=-CardMatchCanvas.turnHeight;
				}
		cardValues = new int[cellCount];
		cardStates = new int[cellCount];
		pairOrder=new int[cellCount / 2];
		uniqueSlots=new int[10];
		scratch=new int[10];
		int i;
		try
		{       //inicializacia :
			// zoznam kariet [0,0,1,1,2,2,...]
			for(i = 0 ; i <= 31 ; i++)
			{
				// Fills the cells in pairs, e.g. i = 5 fills cells 10 and 11 with value 5.
				cardValues[i << 1]=i;
				cardValues[(i << 1) + 1]=i;
			}
			// 0,1,2,3,4,5,6
			for(i = 0 ; i <= 31 ; i++)
			{
				pairOrder[i]=i;
			}
			//inicializovanie kariet
			for(i = 0 ; i <= 31 ; i++)
			{
				if(i % 8 < 3)
					cardStates[i]=0;
				if(i % 8 > 6)
					cardStates[i]=0;
			}
    		System.out.println("Game 1");
			crossImage = Image.createImage(MainMidlet.canvas.resourceDir+"/krizik_cerv.png");
			System.out.println("Game 2");
			cardBack = Image.createImage(MainMidlet.canvas.resourceDir+"/karticka.png"); //zadna strana karty
			System.out.println("Game 3");
			background = MainMidlet.canvas.menuBackground;
			System.out.println("Game 4");
			selectImage = Image.createImage(MainMidlet.canvas.resourceDir+"/select.png");
			System.out.println("Game 5");
			// Replaces menuBackground with the per-resolution image. The menu background stays
			// only if this load throws.
			background=Image.createImage("/backround"+SoftKeyBar.screenWidth+"x"+SoftKeyBar.screenHeight+".png");
			System.out.println("Game 6");
			selectImage = Image.createImage(MainMidlet.canvas.resourceDir+"/select.png");
			System.out.println("Game 7");
			// The image holds two frames side by side, so the frame width is half the image width.
			lifeSprite = new Sprite(crossImage, crossImage.getWidth() >> 1, crossImage.getHeight());
			selectSprite=new Sprite(selectImage, selectImage.getWidth()>>1,selectImage.getHeight());
			for(i = 0 ; i <= 31 ; i++)
			{
				// The faces load last: a failed load jumps to the catch and leaves only the later
				// faces null, which paint() reloads as cells are drawn.
				smallCardImages[i] = Image.createImage(MainMidlet.canvas.resourceDir+"/"+i+".png");
			}

		}
		catch(IOException e)
		{
			System.out.print("nastala chyba pri vytvarani obrazku Game.java: "+e);
		}
		// Widths not listed keep the static defaults, which equal the 480 branch.
		if(SoftKeyBar.screenWidth == 240)
		{
			boardOffsetX = 0;
			cardWidth = 26;
			cardGap = 4;
			selectOffsetX = 0;
			selectOffsetY = 11;
			bigCardSize = 120;
			checkOffsetX = 23;
			crossOffsetX = 16;
			boardTop = 13;
			yShift=0;
			borderMargin = 25;
			usableWidth = (240-(borderMargin<<1)-13);
		} else if(SoftKeyBar.screenWidth == 360)
		{
			boardOffsetX = 1;
			cardWidth = 40;
			cardGap = 5;
			selectOffsetX = -1;
			selectOffsetY = 12;
			bigCardSize = 180;
			checkOffsetX = 25;
			crossOffsetX = 20;
			boardTop = 15;
			yShift=0;
			borderMargin = 25;
			usableWidth = (360-(borderMargin<<1)-13);
		} else if(SoftKeyBar.screenWidth == 320)
		{
			boardOffsetX = -2;
			cardWidth = 38;
			cardGap = 2;
			selectOffsetX = -1;
			selectOffsetY = 12;
			bigCardSize = 160;
			checkOffsetX = 25;
			crossOffsetX = 20;
			boardTop = 15;
			yShift=0;
			borderMargin = 25;
			usableWidth = (320-(borderMargin<<1)-13);
		} else if(SoftKeyBar.screenWidth == 480)
		{
			boardOffsetX = 0;
			cardWidth = 50;
			cardGap = 10;
			selectOffsetX = 0;
			selectOffsetY = 13;
			bigCardSize = 240;
			checkOffsetX = 25;
			crossOffsetX = 20;
			boardTop = 15;
			yShift=0;
			borderMargin = 25;
			usableWidth = (SoftKeyBar.screenWidth-(borderMargin<<1)-13);
		}
	}

	/** utility swapping method */
	static final void swap(int[] array, int i, int j) {
		int tmp = array[i];
		array[i] = array[j];
		array[j] = tmp;
	}

	/**
	 * handles logical key actions: key 3 toggles an option, key 2 toggles the sound
	 * @param key LOGICAL key code
	 */
	public static void runMenuAction(int key)
	{
		if(MainMidlet.canvas.screen == 10)
		{MainMidlet.canvas.menuCursor =  CardMatchCanvas.pauseIndex - 1;}
		if(key != 0)
		{
			if(key == 3)
			{
				if(CardMatchCanvas.cardFlyMode == 1)
					CardMatchCanvas.cardFlyMode = 0;
				else
					CardMatchCanvas.cardFlyMode = 1;
				if(CardMatchCanvas.cardFlyMode == 0)
					CardMatchCanvas.menuValues[MainMidlet.canvas.menuCursor] = MainMidlet.canvas.offLabel;
				else
					CardMatchCanvas.menuValues[MainMidlet.canvas.menuCursor] = MainMidlet.canvas.onLabel;
			}
			else if(key == 2)
			{
				if(CardMatchCanvas.soundLevel > 0)
				{
					CardMatchCanvas.soundLevel = 0;
					CardMatchCanvas.menuValues[MainMidlet.canvas.menuCursor] = MainMidlet.canvas.offLabel;
					MusicPlayer.volume = 0;
					MusicPlayer.setFullVolume();
					MusicPlayer.stopPlayer();
					CardMatchCanvas.musicPending = false;
				}
				else
				{
					if(!CardMatchCanvas.musicPending)
						CardMatchCanvas.musicPending = true;
					CardMatchCanvas.soundLevel = 25;
					MusicPlayer.volume = 25;
					MusicPlayer.setFullVolume();
					CardMatchCanvas.menuValues[MainMidlet.canvas.menuCursor] = MainMidlet.canvas.onLabel;
				}
			}
		}
	}

/**
 * The remainder lies in (-bound, bound), so the result is 0..bound-1. bound must be positive.
 */
private static int randomBelow(int bound) {
    return Math.abs(random.nextInt()%bound);
}

	public final void clearScratch()
	{
		for(int i = 0 ; i < 10 ; i++)
		{
			scratch[i] = 0;
		}
	}

	public final void fillStates(int state)
	{
		for(int i = 0 ; i <= 31 ; i++)
		{
			cardStates[i] = state;
			// i + 32 covers the second half, so all 64 cells are set.
			cardStates[i + 32] = state;
		}
	}

	/**
	 * Fixed-point step. step = delta * 2^precision / maxDelta, so the longer axis moves
	 * 2^precision pixels per call. With precision 3, deltaX 40 and deltaY -20, the steps are 8 and
	 * -4. Steps are recomputed only while both axes still differ; otherwise the previous step is
	 * reused.
	 */
	public final void moveToward(int destX, int destY, int precision)
	{
		deltaX = destX - curX;
		deltaY = destY - curY;
		if(Math.abs(deltaX) > Math.abs(deltaY))
			maxDelta = Math.abs(deltaX);
		else
			maxDelta = Math.abs(deltaY);
		if(curX != destX && curY != destY)
		{
			stepX = (deltaX << precision << precision) / (maxDelta << precision);
			stepY = (deltaY << precision << precision) / (maxDelta << precision);
		}
		curX += stepX;
		curY += stepY;
		// Snaps to the destination once the distance measured before this move was under one step
		// on both axes.
		if(Math.abs(deltaX) < Math.abs(stepX) && Math.abs(deltaY) < Math.abs(stepY))
		{
			curX = destX;
			curY = destY;
		}
	}

	public final void draw(Graphics g, int cursorX, int cursorY)
	{
                g.drawImage(background, 0,  0, 0);
                int x,y;
			for(y = 0 ; y <= 7 ; y++) for(x = 0 ; x <= 7 ; x++)
			{
				if(cardStates[(y << 3) + x] == 1)
				{
					// Cell origin is column * (cardWidth + cardGap) + 2 + boardOffsetX. At width
					// 240, column 3 gives 92.
					g.drawImage(cardBack, x * (cardWidth + cardGap) + 2 + boardOffsetX, y * (cardWidth + cardGap) + boardTop, Graphics.TOP|Graphics.LEFT);
				}
				else if(cardStates[(y << 3) + x] == 0)
				{
					// Any load failure is swallowed, so that cell stays blank and the load is
					// retried on the next paint.
					if (smallCardImages[cardValues[(y << 3) + x]] == null) { // ak obrazok chyba, natiahne sa z Jaru
		                  	 	try {
						    smallCardImages[cardValues[(y << 3) + x]] = Image.createImage(MainMidlet.canvas.resourceDir+"/"+cardValues[(y << 3) + x]+".png");
						    CardMatchCanvas.cardImages[cardValues[(y << 3) + x]] =
						    Image.createImage(MainMidlet.canvas.resourceDir+"/b"+cardValues[(y << 3) + x]+".png");
		                   		}
		                   		catch (Exception ex) {
		                   		}
			           	}

					if (smallCardImages[cardValues[(y << 3) + x]] != null)
					g.drawImage(smallCardImages[cardValues[(y << 3) + x]], x * (cardWidth + cardGap) + 2 + boardOffsetX, y * (cardWidth + cardGap) + boardTop, Graphics.TOP|Graphics.LEFT);
				}
			}

		// The selection cursor is not drawn on screen 10 or in canvas states 1, 2, 3 and 6.
		if(MainMidlet.canvas.screen != 10 && MainMidlet.canvas.state != 1 && MainMidlet.canvas.state != 3 && MainMidlet.canvas.state != 2 && MainMidlet.canvas.state != 6)
		{
			selectSprite.setFrame(selectFrame);
			selectSprite.setPosition(cursorX * (cardWidth + cardGap) + selectOffsetX + boardOffsetX,cursorY * (cardWidth + cardGap) + selectOffsetY);
			selectSprite.paint(g);

		}
		if(MainMidlet.canvas.hardMode && MainMidlet.canvas.screen != 10)
		{
			for(x = 0 ; x < MainMidlet.canvas.lives ; x++) g.drawImage(MainMidlet.canvas.lifeImage, x * 5 + 1, 0, Graphics.TOP | Graphics.LEFT);
			// Three cross slots counted from the right edge. Slot x shows frame 1 once mismatches
			// reaches x.
			for(x = 1 ; x < 4 ; x++)
			{
				if(x <= MainMidlet.canvas.mismatches)
					lifeSprite.setFrame(1);
				else
					lifeSprite.setFrame(0);
				lifeSprite.setPosition(SoftKeyBar.screenWidth - (crossImage.getWidth() >> 1) * (x), 0);
				lifeSprite.paint(g);
			}
		}
		g.setColor(0xffffff);
	}

	/**
	 * Fills uniqueSlots[0..pairCount] with distinct values in 0..30. n is rejected if it appears
	 * in a slot already filled by this call. This needs pairCount <= 9 to stay inside the array.
	 */
	public final void pickUniqueSlots()
	{
		step = 0;
		while(step <= MainMidlet.canvas.pairCount)
		{
			int n = randomBelow(31);
			boolean unique = true;
			for(int i = 0 ; i < step ; i++)
			{
				if(uniqueSlots[i] == n)
					unique = false;
			}
			if(unique)
			{
				uniqueSlots[step]=n;
				step++;
			}
		}
	}

	final void shuffleCards()
	{
		for(int ii = 0 ; ii < shuffleRounds ; ii++)
	      	{
       	    		// 100 random swaps; i == j is allowed. Swaps keep each value in exactly two
       	    		// cells.
       	    		swap(cardValues, randomBelow(cellCount), randomBelow(cellCount));
                }
		needsShuffle = false;
	}

	/**
	 * Runs only after waitTicks reaches screenWidth / 4, e.g. 60 ticks at width 240. One pass
	 * finds both cells of pairOrder[step]. Later passes move the cursor to each card and turn it
	 * to state 1. finished is set when the pair completes with step equal to till.
	 */
	public final void updateTurn(int till)
	{
		System.out.println("show :" + step);
		if(waitTicks == SoftKeyBar.screenWidth/4)
		{
			if(firstPick != -9999 && secondPick != -9999)
			{
				if(firstCol == -9999)//nastavi sa nova pozicia otocenej karty
				{
					firstCol = firstPick % 8; firstRow = firstPick / 8;
					secondCol = secondPick % 8; secondRow = secondPick / 8;
					}
				else
				{
				// The target omits boardOffsetX, matching the moveToward target below, so arrival
				// relies on the snap in moveToward.
				if(curX == firstCol * (cardWidth + cardGap) + 2 && curY == firstRow * (cardWidth + cardGap) + 2) //nastali sme na 1. karte
				{
					cardStates[firstCol + (firstRow << 3)] = 1;
					// Both coordinates equal means the second card was reached too, so the pair is
					// complete and all pick fields return to -9999.
					if(firstCol == secondCol && firstRow == secondRow)
					{
						firstPick = -9999; secondPick = -9999; firstCol = -9999; firstRow = -9999; secondCol = -9999; secondRow = -9999; curX = 0; curY = SoftKeyBar.screenHeight;
						if(step == till)
						{
							finished=true; pairFound = true;
						}
					}
					firstCol = secondCol; firstRow = secondRow; 	// druha karta sa stava prvou
				}
				moveToward(firstCol * (cardWidth + cardGap) + 2, firstRow * (cardWidth + cardGap) + 2, CardMatchCanvas.moveSpeed + 2);
				}
			}
			else
			{
				curX = 0;
				curY = startY;
				// Relies on each value occupying exactly two cells. The first match goes to
				// firstPick, and any later one overwrites secondPick.
				for(scanIndex = 0 ; scanIndex < cellCount ; scanIndex++)
				{
					if(cardValues[scanIndex] == pairOrder[step])
					{
						if(firstPick == -9999)
							firstPick = scanIndex;
						else
							secondPick = scanIndex;
					}
				}
				step++;
			}
		}
		else waitTicks++;
	}

   final void shuffleOrder()
   {
       	for(int ii = 0 ; ii < shuffleRounds ; ii++)
	{
          	// Shuffles only the 32 pair indices. step is reset so showing starts from the first
          	// entry.
          	swap(pairOrder, randomBelow(cellCount/2), randomBelow(cellCount/2)); 
		}
		needsShuffle = false;
        step=0;
   }

	public final void pickHintPair()
	{
		step = 0;
		// Never ends unless at least two cells are in state 1 for the hints still at -9999. step
		// is only scratch here.
		while(hintA == -9999 || hintB == -9999)
		{
			step = randomBelow(cellCount);
			if(cardStates[step] == 1 && hintA == -9999) //for first
			{
				hintA = step;
			}
			else if(cardStates[step] == 1 && hintB == -9999 && hintA != step) //for second - not same as first
			{
				hintB = step;
			}
		}
		firstCol = hintA % 8; firstRow = hintA / 8;
		secondCol = hintB % 8; secondRow = hintB / 8;
	}

/**
 * Counts state-1 cells into revealedCount.
 */
public final void countRevealed()
    {
        int i;

        for (revealedCount = 0, i = 0; i < cellCount; ++ i)
        {
            if (cardStates[i] == 1)
                ++ revealedCount;
        };
    }; //countRevealed()

    private int matchCount;

    /**
     * If the two canvas-selected cells hold equal values, both become state 2 and the remaining
     * state-1 cells are counted. With exactly two left, the canvas selects them and enters state
     * 16.
     */
    public final void checkLastPair()
    {
        System.out.println("check last");
        int x,y;
        matchCount = 0;
        if(cardValues[MainMidlet.canvas.firstCardX + (MainMidlet.canvas.firstCardY << 3)] == cardValues[MainMidlet.canvas.secondCardX + (MainMidlet.canvas.secondCardY << 3)])
        {
              cardStates[MainMidlet.canvas.firstCardX + (MainMidlet.canvas.firstCardY << 3)] = 2;
              cardStates[MainMidlet.canvas.secondCardX + (MainMidlet.canvas.secondCardY << 3)] = 2;

              for(y = 0 ; y <= 7 ; y++) for(x = 0 ; x <= 7 ; x++)
              {
                      if(cardStates[(y << 3) + x] == 1)
                      {
                          matchCount++;
                          // lastCol1/lastRow1 are written only while lastCol1 is -9999.
                          // lastCol2/lastRow2 end on the last state-1 cell in row-major order.
                          if (lastCol1 == -9999)
                          {
                              lastCol1 = x;
                              lastRow1 = y;
                          }
                          else
                          {
                              lastCol2 = x;
                              lastRow2 = y;
                          }
                     }
             } //for
        } //if

        if (matchCount == 2)
        {
            MainMidlet.canvas.flipTicks=0;
            MainMidlet.canvas.cursorCol = lastCol1;
            MainMidlet.canvas.cursorRow = lastRow1;
            MainMidlet.canvas.firstCardX = lastCol1;
            MainMidlet.canvas.firstCardY = lastRow1;
            MainMidlet.canvas.secondCardX = lastCol2;
            MainMidlet.canvas.secondCardY = lastRow2;
            MainMidlet.canvas.state=16;
        }

    }; //checkLastPair()


}
//final class CardBoard
