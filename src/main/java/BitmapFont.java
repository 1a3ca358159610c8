/*
 * Draws text from one strip image in which every glyph sits side by side at its own horizontal
 * offset. The constructor sorts the code table in place and reorders the offset and width tables
 * to match, so that stringWidth and drawString can look up each character by binary search. It
 * also records the widest digit glyph and the widest other glyph. Both text methods skip a
 * backslash together with the character after it, and they pass over any character that has no
 * glyph.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
	private Image fontImage;
	private int lineHeight;
	private int charSpacing;
	private short[] charCodes;
	private short[] charOffsets;
	private byte[] charWidths;
	private int maxSymbolWidth;
	private int maxDigitWidth;

 	public BitmapFont(Image fontImage, short[] charCodes, short[] charOffsets, byte[] charWidths, int charSpacing, boolean fillRightSide) {
                              /*
                              charCodes - kody pismen
                              charWidths - sirky jednotlivych pismen
                              charOffsets - offsety pismen v bitmape
                              */
		char curChar;

		this.fontImage = fontImage;

		// Every glyph shares one row, so the full image height is the line height.
		this.lineHeight = fontImage.getHeight(); //vyska bitmapy pre jedno pismeno
		this.charSpacing = charSpacing;
		this.charCodes = charCodes;
		this.charOffsets = charOffsets;
		this.charWidths = charWidths;

		   maxSymbolWidth = maxDigitWidth = 0;

                // Sorts the caller's charCodes array itself and returns, for each sorted slot, the
                // slot it came from. For example, codes {66,65} become {65,66} with indices {1,0}.
                short[] sortedIdxs = sortWithIndex(charCodes, true);

                // reorder offsets & widths to follow the sorted charCodes
                int count = sortedIdxs.length;
                // charOffsets and charWidths must hold at least as many entries as charCodes. They
                // are copied because the loop below overwrites the same arrays it reads from.
                short[] tmpOffsets = new short[count]; //clone
                byte[] tmpWidths = new byte[count];
                System.arraycopy(charOffsets, 0, tmpOffsets, 0, count);
                System.arraycopy(charWidths, 0, tmpWidths, 0, count);

                while (count-- > 0)
                {
                    charOffsets[count] = tmpOffsets[sortedIdxs[count]];
                    charWidths[count] = tmpWidths[sortedIdxs[count]];
                }

		for (int i=this.charCodes.length; i-- > 0;)
		{
 
                    byte w = this.charWidths[i];
                    curChar = (char)this.charCodes[i];

                    // Digits are tracked apart from other glyphs, so maxDigitWidth covers only '0'
                    // to '9'.
                    if (curChar >= '0' && curChar <= '9')
                    {
                        if (w > maxDigitWidth) maxDigitWidth = w;
                    } 
                    else
                    {
                        if (w > maxSymbolWidth) maxSymbolWidth = w;
                    };
                 //end if
                }; //for
	}; //konstruktor

    /**
     * Needs a sorted in ascending order. A miss returns a negative insertion code, and callers
     * only test for a result of 0 or more.
     */
    private static final int binarySearch(short[] a, short key)
    {
        int mid, low = 0, high = a.length - 1;

        while (low <= high)
        {
            mid = (low + high) >>> 1;
            short midVal = a[mid];

            if (midVal < key)
                 low = mid + 1;
            else if (midVal > key)
                high = mid - 1;
            else
                return mid; // key found
        };

        return -(low + 1);  // key not found.
    };

    private static short[] sortWithIndex(short[] x, boolean ascending)
    {   //selection sort, returns the original index of each sorted element
        //  A[i] = {4,5,3,1}
        //  B[i] = {0,1,2,3}

        int src = x.length;
        short[] indices = new short[src];

        while(src-- > 0)
            indices[src] = (short)src;

        //sort indices in 'x'
        for(int i = 0; i < x.length - 1; i++)
        {
            int min = i;
  
            for(int j = i + 1; j < x.length; j++)
            {
                if(x[j] < x[min])
                    min = j;
            }

            short tmp = x[min];
            x[min] = x[i];
            x[i] = tmp;

            // Swapping the indices in step with the values keeps indices[k] as the original
            // position of x[k].
            tmp = indices[min];
            indices[min] = indices[i];
            indices[i] = tmp;
        }

        return indices;
    }

	public final int getLineHeight() {
		return lineHeight;
	}

	public final int stringWidth(String str)
	{
		int strlen = str.length();
		int res = 0;
		int currPos = 0;

		while (strlen-- > 0)
		{
			char curChar = str.charAt(currPos++);

            if (curChar == '\\') //obratene lomitko: nasledujuci znak sa preskoci
            {
                // Steps past the escaped character and uses up its count. A trailing backslash
                // drives strlen to -1, which ends the loop.
                currPos++;
                strlen--;
                continue;
            };

    		int idx = binarySearch(charCodes, (short)curChar);

			if(idx >= 0)
				res += (charWidths[idx] + charSpacing);
		};

		// Removes the spacing added after the last glyph. Widths 5 and 6 with spacing 1 give
		// (5+1)+(6+1)-1=12. An empty string gives -charSpacing.
		return res - charSpacing;
	}

	/**
	 * Unlike stringWidth, the returned x includes spacing after the last glyph.
	 */
	public final int drawString(Graphics g, int x, int y, String str) //vracia nove x za poslednym nakreslenym pismenom
	{
		int strlen = str.length();
		int currPos = 0;
		char curChar;
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();

		while (strlen-- > 0)
		{
			curChar = str.charAt(currPos++);

			if(curChar=='\\')
			{
				currPos++;
				strlen--;
				continue;
			}

    		int idx = binarySearch(charCodes, (short)curChar);
	    		if(idx >= 0)
			{
				int w = charWidths[idx];

		    		// A space draws nothing but still moves x forward by its width.
		    		if(curChar != ' ')
				{
				 	// clipRect only narrows the current clip to this glyph's cell. The image is
				 	// shifted left by the glyph's offset so that only that glyph shows at x.
				 	g.clipRect(x,y,w,lineHeight);
					g.drawImage(fontImage, x - charOffsets[idx], y, Graphics.TOP | Graphics.LEFT);
				};
                                
			    		x += w + charSpacing;
			}
                        
		     	// The clip is restored on every character, because each clipRect call would
		     	// otherwise keep narrowing the previous cell.
		     	g.setClip(cx, cy, cw, ch);
		}
                
		g.setClip(cx, cy, cw, ch);
		return x;
	}
}
