/*
 * Lays out text in a fixed width. wrap breaks a string into lines by the set font's widths and
 * records each line's gap count, justify pads those gaps toward a target width, and drawPage draws
 * a page of lines, optionally in per-line colours. Each vector passed between them ends with two
 * number strings that parseFieldAt reads by line index. Results accumulate in instance fields, so
 * clear() comes before a new wrap, and setFont before drawPage.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLayout {
	private StringBuffer buf;
	/**
	 * Each holds one value per line, each preceded by a space, in the form parseFieldAt reads.
	 */
	private StringBuffer spaceCounts;
	private StringBuffer extraWidths;
	private StringBuffer buf3;
	private String text;
	private int linesPerPage;
	private Vector align;
	private Vector aligned;
	private Vector vcol;
	private int maxspaces;
	private Vector Lits;
	private Vector iSps;
	/**
	 * Static, so all instances share this scratch buffer; each constructor replaces it.
	 */
	private static StringBuffer sb0 = new StringBuffer();
	private int defaultcol;
	public boolean rightAligned;
	private Font f = null;
	private boolean allowtags = true;

	public TextLayout() {
		this.buf = new StringBuffer();
		this.spaceCounts = new StringBuffer();
		this.extraWidths = new StringBuffer();
		this.buf3 = new StringBuffer();
		this.allowtags = true;
		this.align = new Vector();
		this.aligned = new Vector();
		this.vcol = new Vector();
		this.maxspaces = 4;
		this.Lits = new Vector();
		this.iSps = new Vector();
		this.sb0 = new StringBuffer();
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}

	/**
	 * Returns -1 until setFont is called, so without a font every piece fits.
	 */
	private final int textWidth(String str) {
		if (f != null)
			return f.stringWidth(str);
		return -1;
	}

	/**
	 * Replaces the first n matches, resuming after each inserted newstr so it is never rescanned:
	 * n 2 on "a b c d" with " " to two spaces gives "a  b  c d".
	 */
	private static final String replaceFirstN(int n, String orig, String oldstr,
			String newstr) {
		int x = 0;
		int oldsize = oldstr.length();
		int newsize = newstr.length();
		int i = orig.indexOf(oldstr);
		// The == compares references, so only the interned " " literal skips a space at index 0.
		if (i == 0 && oldstr == " ") {
			i++;
			i = orig.indexOf(oldstr, i);
		}
		sb0.setLength(0);
		if (i != -1) {
			int newsize_m1 = newsize ;
			while (x < n) {
				String pre = orig.substring(0, i);
				String post = orig.substring(i + oldsize, orig.length());
				orig = sb0.append(pre).append(newstr).append(post).toString();
				i = orig.indexOf(oldstr, i + newsize_m1);
				sb0.setLength(0);
				x++;
			}
		}
		return orig;
	}

	/**
	 * Turns each occurrence of str into a newline: "a|b|c" with "|" gives "a\nb\nc".
	 */
	public static final String replaceWithNewline(String orig, String str, char ch) {
		int s = str.length();
		int n = orig.indexOf(str);
		String sChar = "\n";
		if (n == 0 && str == " ") {
			n++;
			n = orig.indexOf(str, n);
		}
		while (true){
			sb0.setLength(0);
			if (n == -1)
				break;
			String pre = orig.substring(0, n );
			String post = orig.substring(n + s, orig.length());
			orig = sb0.append(pre).append('\n').append(post).toString();
			n++;
			n = orig.indexOf(str, n);
		}
		return orig;
	}

	private static final void drawText(String text, int x, int y, Graphics g) {
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// reads the space separated number with the given index
	private static final int parseFieldAt(String s, int fieldnum) {
		// Expects a space before each value, as wrap writes: in " 3 0 2" field 0 is 3, and field
		// 2, with no space after it, runs to the end.
		int i = 0;
		int j = 0;
		int k = 0;
		int l = 0;
		while (i <= fieldnum) {
			l = s.indexOf(" ", j);
			j = s.indexOf(" ", l + 1);
			i++;
		}
		if (j != -1)
			k = Integer.parseInt(s.substring(l + 1, j));
		else
			k = Integer.parseInt(s.substring(l + 1, s.length()));
		return k;
	}

	/**
	 * wrap and justify append to align, aligned and the number buffers without emptying them, and
	 * vcol keeps colours by line index, so this starts a fresh layout.
	 */
	public final void clear() {
		this.sb0.setLength(0);
		this.vcol.setSize(0);
		this.align.setSize(0);
		this.aligned.setSize(0);
		this.buf.setLength(0);
		this.extraWidths.setLength(0);
		this.spaceCounts.setLength(0);
		this.buf3.setLength(0);

	}

	public final void setFont(Font font) {
		f = font;
	}

	// Splits the text into lines; the last two elements hold the space counts
	// and the extra widths of all lines.
	public final Vector wrap(String text, int width) {

		// Example: if "ab cd " fits the width but "ab cd ef" does not, the result is "ab cd ",
		// "ef", " 1 0" and " 0 0".
		boolean newline = false;
		int l = 0;
		int n = 0;
		int space = text.length();
		int k = 0;

		this.buf.setLength(0);
		// An empty text adds nothing, not even the two number strings.
		if (space != 0) {
			int j = 0;
			int i1 = 0;
			int j1 = 0;
			int k1 = 0;
			int l1 = 0;
			int i2 = 0;
			int lineSpaces = 0;
			int xlit = 0;
			while (j < space) {
				// The nearer of the next newline and next space ends the chunk; l counts spaces
				// taken into buf.
				i2 = text.indexOf(10, j);

				k1 = text.indexOf(32, j);
				if (i2 == -1 && k1 == -1) {
					n = space;
				} else if (i2 != -1 && k1 != -1) {
					if (i2 < k1) {
						n = i2;
						newline = true;
					}
					if (i2 > k1) {
						n = k1;
						l++;
					}
				}
				if (i2 != -1 && k1 == -1) {
					n = i2;
					newline = true;
				}
				if (i2 == -1 && k1 != -1) {
					n = k1;
					l++;
				}

				if ((i2 == -1) && (k1 == -1))
					this.buf.append(text.substring(i1, n));
				else
					this.buf.append(text.substring(i1, n + 1));

				xlit = 0;
				while (this.buf.toString().indexOf("~", xlit) != -1) {
					xlit = this.buf.toString().indexOf("~", xlit) + 1;
					this.buf.toString().charAt(xlit);
				}

				j1 = textWidth(this.buf.toString());
				// When buf overflows while holding a single word, with or without a trailing
				// space, it is emitted alone, as there is no earlier break to fall back to.
				if ((j1 > width) && ((l == 0) || (l == 1))) {

					if (this.buf.toString().charAt(this.buf.toString().length() - 1) == ' ')
						l--;

					if (l == 0) {

						this.align.addElement(this.buf.toString());
						this.spaceCounts.append(" ").append(Integer.toString(lineSpaces));
						this.extraWidths.append(" ").append(Integer.toString(0));
						this.iSps.addElement(Integer.toString(0));
						this.Lits.addElement(Integer.toString(0));

						this.buf.setLength(0);
						l = 0;
					}
				}

				j1 = textWidth(this.buf.toString());
				if (j1 <= width)
				{

					// text keeps the last content of buf that fitted; a leading space is dropped
					// and a trailing one is not counted as a gap.
					this.text = this.buf.toString();
					if ((this.text.length() > 1)
							&& (this.text.charAt(0) == ' ')) {
						this.text = this.text.substring(1, this.text.length());
						lineSpaces = l - 1;
					} else
						lineSpaces = l;
					if ((this.text.length() != 0) && (this.text.charAt(this.text.length() - 1) == ' '))
						lineSpaces--;

					// A paragraph end is stored with gap count 0, so justify leaves it
					// unstretched; a lone newline becomes an empty line.
					if (newline) {
					
						if (this.text.length() - 1 == 0)
						this.text = " ";
						this.text = this.text.substring(0, this.text.length() - 1);
						this.align.addElement(this.text);
						this.iSps.addElement(Integer.toString(0));
						this.Lits.addElement(Integer.toString(0));
						this.spaceCounts.append(" ").append(Integer.toString(0));
						this.extraWidths.append(" ").append(Integer.toString(0));
						newline = false;
						this.buf.setLength(0);
						l = 0;
					}
					j = n + 1;
					i1 = n + 1;
					// l1 is the last separator that fitted, the rewind point when the next word
					// overflows.
					l1 = n;
				}
				// The last fitting text becomes a line and scanning restarts after l1, so the word
				// that overflowed opens the next line.
				if (j1 > width) {
					
					this.align.addElement(this.text);
					this.spaceCounts.append(" ").append(Integer.toString(lineSpaces));
					this.extraWidths.append(" ").append(Integer.toString(0));
					this.iSps.addElement(Integer.toString(0));
					this.Lits.addElement(Integer.toString(0));
					this.buf.setLength(0);
					l = 0;
					i1 = l1 + 1;
					j = l1 + 1;
				}
			}

			if (this.text.length() > 0) {
				this.align.addElement(this.text);
				this.iSps.addElement(Integer.toString(0));
				this.Lits.addElement(Integer.toString(0));
				k = l;
				if ((this.text.length() != 0)
						&& (this.text.charAt(this.text.length() - 1) == ' '))
					k = l - 1;

				this.spaceCounts.append(" ").append(Integer.toString(k));
				this.extraWidths.append(" ").append(Integer.toString(0));
				this.buf.setLength(0);
			}

			// The number strings go last; wrap records 0 for every extra width.
			this.align.addElement(this.spaceCounts.toString());
			this.align.addElement(this.extraWidths.toString());
		}
		return this.align;
	}

	// Widens the spaces of each line so that it fills maxwidth.
	public final Vector justify(Vector aligned, int maxwidth) {
		int l = aligned.size() - 2;
		int ww = textWidth(" ");
		int k = l;
		String effects = aligned.elementAt(k).toString();
		k = l + 1;
		String widths = aligned.elementAt(k).toString();

		for (int i = 0; i < l; i++) {
			k = i;
			this.text = aligned.elementAt(k).toString();
			// slack counts the space characters that still fit: maxwidth 100, line width 80 and a
			// 4 px space give 5.
			int left = maxwidth - (textWidth(this.text) - parseFieldAt(widths, i));
			int slack = left / ww;
			int spaces = parseFieldAt(effects, i);

			// Single words and paragraph ends have no gaps and are copied unchanged.
			if (spaces == 0) {
				this.aligned.addElement(this.text);
			} else {
				// Each gap grows by slack / spaces, capped at maxspaces, and the capped remainder
				// is added by a second replaceFirstN pass; "a b c" with 2 gaps and slack 5 gets
				// gaps of four and three spaces.
				int size = 0;
				if (spaces >= 0)
					size = slack / spaces;
				if (size > this.maxspaces)
					size = this.maxspaces;
				int extra = 0;
				if (spaces >= 0)
					extra = slack % spaces;
				if (extra > this.maxspaces)
					extra = this.maxspaces;
				sb0.append(" ");
				if (size != 0)
				{
					for (int j = 0; j < size; j++) {
						sb0.append(" ");
					}
					// The padding is read out before the call, because replaceFirstN clears the
					// shared sb0.
					this.text = replaceFirstN(spaces, this.text, " ", sb0
							.toString());
					this.text = replaceFirstN(extra, this.text, " ", "  ");
					this.aligned.addElement(this.text);
				}
				
				if ((extra != 0) && (size == 0)) {
					this.text = replaceFirstN(extra, this.text, " ", "  ");
					this.aligned.addElement(this.text);
				}
				if ((size == 0) && (extra == 0)) {
				this.aligned.addElement(this.text);
			}
				sb0.setLength(0);
			}
			}
		// parseFieldAt reads 0 from a plain "0" at every index, so drawPage adds no extra width to
		// justified lines.
		this.aligned.addElement("0");
		this.aligned.addElement("0");

		return this.aligned;
	}

	// Draws a line in the colour stored for it; text from the first "~" on is not drawn.
	private void drawTagged(String line, int x, int y, int i, int row, int topLine,
			Graphics g) {
		int curr_line = row;
		int firstcol = 0;
		int lastcol = 0;
		int tplength = 0;
		String htmltxt = "";
		int col = g.getColor();
		Font cf = g.getFont();
		this.text = line;
		char acctag = 0;
		int column = 0;
		String colcode = null;

		if (this.text.length() != 0) {
			firstcol = this.text.indexOf("~");
			lastcol = this.text.indexOf("~", firstcol + 1);

		

			// The colour set on the first call becomes the default that later rows get when vcol
			// first reaches their index.
			if (this.vcol.size() == 0) {
				colcode = Integer.toString(col);
				this.vcol.addElement(colcode);
				this.defaultcol = col;

			}
			curr_line  = curr_line + topLine;


			if (this.vcol.size() == curr_line) {
				colcode = Integer.toString(defaultcol);
				this.vcol.addElement(colcode);

			}

			// A row past the end of vcol keeps the current Graphics colour.
			if (this.vcol.size() >= curr_line) {
				colcode = this.vcol.elementAt(curr_line).toString();
				g.setColor(Integer.parseInt(colcode));
			}

			if (firstcol == -1) {
				drawText(this.text, x, y, g);
				firstcol = 0;

			} else {
				if (lastcol == -1) {
					tplength = this.text.length();

				}

				htmltxt = this.text.substring(0, firstcol);
				acctag = this.text.charAt(firstcol + 1);

				column = textWidth(htmltxt);
				drawText(htmltxt, x , y, g);
			}
			while (firstcol != -1)

			{
				firstcol = this.text.indexOf("~", firstcol + 1);
				acctag = this.text.charAt(firstcol + 1);

				lastcol = this.text.indexOf("~", firstcol + 1);
				if (lastcol == -1) {
					tplength = this.text.length();

				}
			}
			g.setColor(col);
			g.setFont(cf);
		}

			curr_line = row + topLine;

			// Also runs for an empty line, so it still gains a default colour entry.
			if (this.vcol.size() == curr_line) {
				colcode = Integer.toString(defaultcol);
				this.vcol.addElement(colcode);

			}
	}

	public final void drawPage(Vector lines, int topline, int x, int y,
			int width, int height, Graphics g) {
		int lineY = y;
		int spare = 0;

		// f must be set first: with a 12 px font and height 100, a page holds 8 lines.
		int lineHeight = f.getHeight();
		g.setFont(this.f);

		this.linesPerPage = height / lineHeight;
		int last = lines.size() - 2;
		String widths = lines.elementAt(lines.size() - 1)
				.toString();



		if (last >= linesPerPage)
			for (int i = 0; i < this.linesPerPage; i++) {

				// With 10 lines, 8 per page and topline 6, rows 6 to 9 are drawn and the number
				// strings never are.
				if ((i + topline) >= last)
					break;
				if (this.rightAligned) {
					spare = width - textWidth(lines.elementAt(i
							+ topline).toString())
							+ parseFieldAt(widths, i + topline);
				} else
					spare = 0;
				// The spare width is halved, so the line sits midway across width.
				int indent = spare / 2;

				
				if (this.allowtags)

					drawTagged(lines.elementAt(
									i + topline).toString(), x + indent, lineY,
							i - topline, i, topline, g);
				else if (!this.allowtags)
					drawText(lines.elementAt(
									i + topline).toString(), indent + x, lineY, g);

				lineY += lineHeight;
			}
		else
			for (int i = 0; i < last; i++) {

				if (this.rightAligned) {
					spare = width - textWidth(lines.elementAt(i).toString())
							+ parseFieldAt(widths, i);
				} else
					spare = 0;
				int indent = spare / 2;

				if (this.allowtags)

					drawTagged(lines.elementAt(
									i).toString(), x + indent, lineY,
									i - topline, i, topline, g);
			
				else if (!this.allowtags)
					drawText(lines.elementAt(i).toString(), indent + x, lineY, g);

				lineY += lineHeight;
			}
	}
}
