/*
 * Lays out a string and an optional icon into wrapped lines of a given width, and paints the
 * result. relayout walks the text once and cuts it into Segment runs with absolute coordinates,
 * stored in a Vector. While doing so it calls findWrapPoint to split an overflowing word between
 * vowel groups. paint then draws the stored segments offset by a caller-given origin, so changes
 * to layout settings show only after relayout runs, either directly or through setAvailableWidth.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLayout {

	/**
	 * Padding in pixels; text lines are measured between marginLeft and width minus marginRight.
	 */
	public int marginLeft;
	public int marginRight;
	public int marginTop;
	public int marginBottom;
	
	// Horizontal position of the icon relative to the text
	public int align;
	
	/**
	 * iconGap separates a side icon from the text, blockGap is the clearance below the icon before
	 * lines widen again, and lineGap is added only at explicit newline characters, not at wrapped
	 * line ends.
	 */
	public int iconGap;
	public int blockGap;
	public int lineGap;
	
	public int width;
	public Font font;
	
	/**
	 * Bottom of the last line plus marginBottom, set by relayout; getContentHeight raises it to
	 * the icon height when that is larger.
	 */
	private int contentHeight;
	
	/**
	 * maxLineWidth is measured before alignment padding, from the line's first segment x to its
	 * last segment's right edge.
	 */
	public int lineCount;
	public int maxLineWidth;
		
	public LoadingIcon icon;
	
	public String text;
	
	/**
	 * cursor is a character index into text, cursorGap is the extra pixels reserved before that
	 * character, and cursorX is the resulting pixel x found by relayout.
	 */
	public int cursor;
	public int cursorGap;
	public int cursorX;
	
	public int highlightColor;
	
	public int textColor;
	
	public int defaultAlign;
	public int defaultWrapMode;

	private int segmentColor;
	private int lineAlign;
	private int defaultLineAlign;
	
	private int iconX;
	private int iconY;	
	
	private int lineHeight;
	/**
	 * Runs in text order; cursorSegment indexes the run holding the cursor, or equals
	 * segments.size() when the cursor lies after the last run.
	 */
	private Vector segments;
	private int cursorSegment;
		
	public boolean wordWrap;
	private Object lastFont;
	
	private int wrapMode;
	
	public TextLayout(Font font, String text, LoadingIcon icon) {
		marginLeft = 6;
		marginRight = 6;
		marginTop = 4;
		marginBottom = 4;
		
		defaultAlign = Graphics.LEFT;
		align = Graphics.LEFT;
		iconGap = 10;
		blockGap = 5;
		lineGap = 5;
		
		defaultWrapMode = Segment.WRAP_HYPHEN;
		segments = new Vector();
		
		this.font = font;
		this.text = text;
		this.icon = icon;
	}
	
	private static final class Segment {
		
		public static final int WRAP_SYMBOL = 0;
		public static final int WRAP_WORD = 1; 
		public static final int WRAP_HYPHEN = 2; 
		
		public int color;
		public int x;
		public int y;
		public int width;
		public int height;
		
		public int start;
		public int end;
		
		public boolean hyphenated = false;
	}
	
	/**
	 * Returns early when the width is unchanged, so repeated calls with the same width do not
	 * rebuild the layout.
	 */
	public final void setAvailableWidth(int width) {
		if (width == this.width)
			return;
		this.width = width;
		relayout();
	}

	public final int getContentHeight() {
		// Uses <= so that a side icon taller than the text sets the height; e.g. contentHeight 30
		// with an icon 40 high returns 40.
		if (icon != null && contentHeight <= icon.height)
			return icon.height;
		return contentHeight;
	}

	private Segment getSegment(int index) {
		return (Segment) segments.elementAt(index);
	}
	
	// Looks for a hyphenation point between syllables of the word starting at wordPos.
	// Returns the break position or -1 if the word cannot be hyphenated.
	private int findWrapPoint(Segment seg, int wordPos, int wordX, int availableWidth) {
		boolean vowelFound = false;
		boolean wordEnd = false;
		boolean shouldBreakWord = false;
		boolean isVowel = false;

		final int hyphenWidth = font.charWidth('-');
		// Reserves room for the hyphen that paint appends; e.g. availableWidth 100 and a hyphen 4
		// wide accept break x values up to 96.
		final int maxWidth = availableWidth - hyphenWidth;

		int wp = -1;
		int wpX = 0;

		int hyphenPos = -1;
		int hyphenX = 0;
		int consonantsCount = 0;

		int currentPos = wordPos;
		int currentX = wordX;
		char currentChar = text.charAt(currentPos);
		
		while (true) {
			// A space or the end of the text ends the word; the vowel test only runs on other
			// characters.
			if (currentPos < text.length()) {
				currentChar = text.charAt(currentPos);
				if (currentChar == ' ')
					wordEnd = true;
				else
					isVowel = "aeiouy\u0430\u0435\u0451\u0438\u043e\u0443\u044b\u044d\u044e\u044f".indexOf(toLowerCyrillic(currentChar)) != -1;
			} else {
				currentChar = '\0';
				wordEnd = true;
			}

			// A candidate break appears only from the second vowel on. It is the last consonant
			// position after the previous vowel, breaking before that consonant, or the vowel
			// itself when no consonant came between. A later candidate that still fits replaces an
			// earlier one in wp.
			if (isVowel) {
				if (vowelFound) {
					int pos;
					int posX;
					if (consonantsCount > 1) {
						pos = hyphenPos;
						posX = hyphenX;
					} else if (consonantsCount == 1) {
						pos = hyphenPos;
						posX = hyphenX;
					} else {
						pos = currentPos;
						posX = currentX;
					}
					
					if (posX <= maxWidth) {
						wp = pos;
						wpX = posX;
					} else
						shouldBreakWord = true;
				}
				vowelFound = true;
				hyphenPos = -1;
				consonantsCount = 0;
			} else if (vowelFound) {
				char lowerChar = toLowerCyrillic(currentChar);

				// No break right before hard and soft signs or an apostrophe
				if ("\u044a\u044c'".indexOf(lowerChar) < 0) {
					hyphenPos = currentPos;
					hyphenX = currentX;
				}
				consonantsCount++;
			}
			
			if (wordEnd) {
				// A break right after the first character would leave a one-letter fragment, so
				// the word is reported as unbreakable.
				if (wp == wordPos + 1)
					return -1;
				
				if (wp != -1) {
					seg.hyphenated = true;
					// Width runs to the break x plus the hyphen, matching what paint draws.
					seg.width = wpX - seg.x + hyphenWidth;
					seg.end = wp;
				}
				
				return wp;
			}
			
			// Once x passes maxWidth it stops growing, so every later candidate is rejected while
			// the scan still runs on to the word's end.
			if (!shouldBreakWord)
				currentX += font.charWidth(currentChar);
			shouldBreakWord = currentX > maxWidth;
			currentPos++;
		}
	}

	/**
	 * Rebuilds all segments in one pass. Each character's width is added to x. When a character
	 * would cross rightMargin, wrapMode picks breakPos, the segment is closed there, and i is
	 * rewound so scanning resumes at the break. Each line end applies alignment padding and
	 * advances y.
	 */
	public final void relayout() {
		cursorSegment = -1;
		contentHeight = 0;
		segments.removeAllElements();
		boolean cursorFound = false;

		// With nothing to lay out, cursorX is reset and contentHeight stays 0.
		if ((text == null || text.length() == 0) && icon == null) {
			cursorX = 0;
			return;
		}

		int y = marginTop;
		
		int rightMargin = width - marginRight;
		int leftMargin = marginLeft;
		
		wrapMode = defaultWrapMode;

		segmentColor = textColor;
		lineAlign = defaultAlign;
		defaultLineAlign = lineAlign;
		lastFont = font;
		lineHeight = font.getHeight();		
		lineCount = 0;
		maxLineWidth = 0;
		
		int iw = 0;
		int ih = 0;
		if (icon != null) {
			ih = icon.height;
			iw = icon.width;
			
			iconX = marginLeft;
			iconY = marginTop;
			// A left or right icon narrows the text column beside it; a centered icon sits above
			// the text. E.g. with width 240 and a left icon 32 wide, text spans x 48 to 234.
			switch (align) {
				case Graphics.LEFT:
					leftMargin += iw + iconGap;
					rightMargin = width - marginRight;
				break;
				
				case Graphics.RIGHT:
					rightMargin -= iw + iconGap;
					iconX = width - marginRight - iw;
				break;
				
				case Graphics.HCENTER:
					iconX += (rightMargin - leftMargin - iw) / 2;
					y += ih;
				break;
			}
		}
		
		// For an icon alone, contentHeight is the margins plus, when the icon is centered, the
		// icon height; getContentHeight covers side icons.
		if (text == null || text.length() == 0) {
			contentHeight = y + marginBottom;
			return;
		}
		
		Segment seg = null;
		int x = leftMargin;
		
		boolean segmentFinished = false;
		boolean lineFinished = false;
		
		boolean inWord = false;
		boolean inSpace = false;
		int currentLineHeight = 0;
		int spacePos = -1, wordPos = -1, wordX = 0, spaceX = 0;
		
		int rightSpace = 0;

		int lineHeadSegment = -1;
		int lineTailSegment = -1;
		
		int cursorCharX = -1;
		
		int len = text.length();

		for (int i = 0; i < len; i++) {

			// True only at the cursor index and only until the cursor's segment is recorded; that
			// character is widened by cursorGap.
			boolean cursorRequiredSpace = !cursorFound && i == cursor;
			
			char cur = text.charAt(i);
			
			// Check for line breaks
			if (cur != '\n' && cur != '\r') {
				boolean space = (cur == ' ');
				
				// Without wordWrap, a space at the start of a line opens no segment, so leading
				// spaces are dropped.
				if (seg == null && (wordWrap || !space || lineHeadSegment != -1)) {
					// Create a new segment
					seg = new Segment();
					seg.start = i;
					seg.x = x;
					seg.y = y;
					seg.height = lineHeight;
					seg.color = segmentColor;
					
					currentLineHeight = Math.max(currentLineHeight, seg.height);

					spacePos = -1;
					wordPos = -1;
					inSpace = false;
					inWord = false;
				}
				if (seg != null) {
					// Records where the latest run of spaces and the latest word began, with their
					// x, as break candidates for the wrap modes.
					if (space) {
						if (!inSpace) {
							inSpace = true;
							inWord = false;
							spacePos = i;
							spaceX = x;
						}
					} else if (!inWord) {
						inSpace = false;
						inWord = true;
						wordPos = i;
						wordX = x;
					}
					
					int charWidth = font.charWidth(cur);
					
					if (cursorRequiredSpace) {
						cursorCharX = x;
						charWidth += cursorGap;
					}
					
					if (x + charWidth > rightMargin) {
						lineFinished = true;
						
						int breakPos = -1;
						
						switch (wrapMode) {

							// Breaks right before the character that overflows.
							case Segment.WRAP_SYMBOL:
								breakPos = i;
								seg.width = x - seg.x;
							break;
							
							case Segment.WRAP_WORD:
								if (wordWrap) {
									// Breaks before the current word if a space precedes it in
									// this segment, otherwise mid-word; e.g. in "ab cd",
									// overflowing at 'd' gives breakPos 3 and a width that
									// includes the space.
									if (spacePos != -1 && wordPos != -1 && wordPos > spacePos)
										breakPos = wordPos;
									else
										breakPos = i;
									seg.width = (breakPos == i ? x : wordX) - seg.x;
								} else if (spacePos != -1) {
									breakPos = spacePos;
									seg.width = spaceX - seg.x;
								} else if (lineHeadSegment != -1) {
									// Retry the segment on the next line
									i = seg.start - 1;
									seg = null;
									lineFinished = true;
								} else {
									breakPos = i;
									seg.width = x - seg.x;
								}
							break;
							
							case Segment.WRAP_HYPHEN:
								// Inside spaces the break goes before them; inside a word, a
								// successful findWrapPoint has already set seg.end and seg.width.
								if (wordPos != -1) {
									if (inSpace) {
										breakPos = spacePos;
										seg.width = spaceX - seg.x;
									} else {
										breakPos = findWrapPoint(seg, wordPos, wordX, rightMargin);
									}
								}

								if (breakPos == -1) {
									if (spacePos != -1) {
										breakPos = spacePos;
										seg.width = spaceX - seg.x;
									} else if (lineHeadSegment != -1) {
										// Retry the segment on the next line
										i = seg.start - 1;
										seg = null;
										lineFinished = true;
									} else {
										breakPos = i;
										seg.width = x - seg.x;
									}
								}
							break;
						}
						
						// Rewinding to breakPos - 1 lets the loop increment resume at breakPos, so
						// the carried-over characters are measured again on the new line.
						if (breakPos != -1) {
							seg.end = breakPos;
							segmentFinished = true;
							i = breakPos - 1;
						}
					} else if (i == len - 1) {
						lineFinished = true;
						seg.end = len;
						seg.width = x - seg.x + charWidth;
						segmentFinished = true;
					}
					
					// seg is null here only after a retry, so x is not advanced for a character
					// that will be scanned again.
					if (seg != null)
						x += charWidth;
				}
			} else {
				// A newline closes the open segment before it; with no open segment,
				// currentLineHeight stays 0 and the line advances by lineGap alone, so a \r\n pair
				// yields two line ends.
				if (seg != null) {
					seg.end = i;
					seg.width = x - seg.x;
					segmentFinished = true;
				}
				lineFinished = true;
				y += lineGap;
			}
			
			if (segmentFinished) {
				if (seg != null) {
					// cursor <= seg.end attaches a cursor sitting exactly at a break to the
					// segment ending there. A measured cursor character gives its own x; otherwise
					// the cursor sits at the segment's right end.
					if (!cursorFound && cursor >= seg.start && cursor <= seg.end) {
						cursorX = seg.x;
						// cursorCharX is already an absolute x
						if (cursorCharX < 0) 
							cursorX += seg.width; 
						else 
							cursorX = cursorCharX;
						cursorSegment = segments.size();
						cursorFound = true;
					}
					
					segments.addElement(seg);
					
					if (lineHeadSegment == -1)
						lineHeadSegment = segments.size() - 1;
					
					if (lineTailSegment == -1)
						lineTailSegment = segments.size() - 1;
					
					seg = null;
				}
				segmentFinished = false;
			}
			
			if (lineFinished) {
				rightSpace = 0;
				
				if (lineHeadSegment >= 0 && lineTailSegment >= 0) {
					Segment headSegment = getSegment(lineHeadSegment);
					Segment tailSegment = getSegment(lineTailSegment);
					
					int lineWidth = tailSegment.x + tailSegment.width - headSegment.x;
					maxLineWidth = Math.max(maxLineWidth, lineWidth);
					// rightSpace is the unused column width; RIGHT shifts the line by all of it
					// and HCENTER by half. E.g. a 228-wide column and a 200-wide line shift by 28
					// or 14.
					rightSpace = rightMargin - leftMargin - lineWidth;
				}
				
				// Align the line as requested
				if (lineHeadSegment != -1 &&
					lineAlign != Graphics.LEFT &&
					rightSpace > 0 &&
					(lineAlign == Graphics.RIGHT || lineAlign == Graphics.HCENTER)
				) {
					int padding = (lineAlign == Graphics.RIGHT) ? rightSpace : (rightSpace / 2);
					for (int j = lineHeadSegment; j <= lineTailSegment; j++) {
						getSegment(j).x += padding;
					}
				}
				
				lineTailSegment = -1;
				lineHeadSegment = -1;
				y += currentLineHeight;
				lineCount++;
				// Below the icon the lines take the full width again
				if (y >= iconY + ih + blockGap) {
					leftMargin = marginLeft;
					rightMargin = width - marginRight;
				}
				x = leftMargin;
				lineFinished = false;
				currentLineHeight = 0;
				lineAlign = defaultLineAlign;
			}
		}
		
		// A cursor past every segment sits at the current pen x, and cursorSegment equal to the
		// count means no segment is split around it.
		if (!cursorFound) {
			cursorX = x;
			cursorSegment = segments.size();
		}
		
		contentHeight = y + marginBottom;
	}
	
	public final void paint(Graphics g, int x, int y) {
		paintSegments(g, x, y, 0, segments.size());
	}
	
	/**
	 * Draws the icon and the segments from startSegment up to endSegment (clamped to the count) at
	 * offset x,y, skipping any outside the clip. The icon is drawn even when the range is empty.
	 * An exception ends the pass silently.
	 */
	private void paintSegments(Graphics g, int x, int y, int startSegment, int endSegment) {
		try {
			int cx = g.getClipX();
			int cy = g.getClipY();
			int cr = cx + g.getClipWidth();
			int cb = cy + g.getClipHeight();
			
			if (icon != null) {
				int ix = x + iconX;
				int iy = y + iconY;
				
				if (ix + icon.width >= cx && ix < cr && iy + icon.height >= cy && iy < cb) {
					icon.setPosition(ix, iy);
					icon.paint(g);
				}
			}
			
			int count = segments.size();
			
			if (startSegment < 0 || startSegment >= count)
				return;

			if (endSegment <= startSegment)
				return;
			
			if (endSegment > count)
				endSegment = count;
			
			for (int i = startSegment;  i < endSegment; i++) {
				
				final Segment segment = getSegment(i);
				final int sx = x + segment.x;
				final int sy = y + segment.y;
				
				if (sx + segment.width < cx || sx >= cr || sy + segment.height < cy || sy >= cb)
					continue;
				
				// Segments whose color equals textColor are drawn in highlightColor; any other
				// segment keeps its own color.
				int color = segment.color != textColor ? segment.color : highlightColor;
				g.setColor(color);
				
				int drawX = sx;
				int drawY = sy;
				
				// Splits the cursor's segment at the cursor and leaves cursorGap pixels between
				// the two parts, matching the extra width relayout gave the cursor character.
				if (wordWrap && cursorGap > 0 && i == cursorSegment) {
					
					g.setFont(font);
					g.drawSubstring(text, segment.start, cursor - segment.start, drawX, drawY, Graphics.TOP | Graphics.LEFT);
					
					drawX += font.substringWidth(text, segment.start, cursor - segment.start) + cursorGap;
					
					g.drawSubstring(text, cursor, segment.end - cursor, drawX, drawY, Graphics.TOP | Graphics.LEFT);
					drawX += font.substringWidth(text, cursor, segment.end - cursor);
					
				} else {
					g.setFont(font);
					g.drawSubstring(text, segment.start, segment.end - segment.start, drawX, drawY, Graphics.TOP | Graphics.LEFT);
					drawX += font.substringWidth(text, segment.start, segment.end - segment.start);
				}
				
				// The hyphen goes right after the segment's text, inside the width findWrapPoint
				// reserved.
				if (segment.hyphenated) {
					g.setFont(font);
					g.drawChar('-', drawX, drawY, Graphics.TOP | Graphics.LEFT);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * U+0430 to U+044F and U+0451 are returned unchanged, U+0410 to U+042F shift up by 32 (e.g.
	 * U+0410 to U+0430), and U+0401 maps to U+0451; everything else goes through
	 * Character.toLowerCase.
	 */
	private static char toLowerCyrillic(char c) {
		if (c >= '\u0430' && c <= '\u044f' || c == '\u0451')
			return c;
		if (c >= '\u0410' && c <= '\u042f')
			return (char) (c + 32);
		if (c == '\u0401')
			return '\u0451';
		return Character.toLowerCase(c);
	}

}
