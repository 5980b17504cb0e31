/*
 * Lays out text in a rectangle and scrolls it, either as one sliding line or as wrapped lines
 * moved a few pixels at a time. setContent computes each line's x position and the visible line
 * count, then clears the inactive flag. update advances the scroll state once per frame, either
 * from key flags or automatically depending on mode. paint draws the lines starting at firstLine,
 * shifted by lineOffset pixels. setContent always selects wrapped, centred lines in manual mode.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollingText {
   
    
	private GameEngine g;
    
    
	private int left;                                       
    
    
	private int top;
	private int width;
	private int height;
	private int[] lineWidths;
	private int[] lineX;
	private String[] lines;
	private boolean multiLine, wrapping;
    
	private int scrollX;
	private int scrollStep;
	private int linePeriod;
	private int visibleLines;
	private int firstLine;
	private int baseY;
	private int lineHeight;
	private int lineStep;
	private int lineOffset;
	private int gap;
	private int padding;
    
	private int frameCounter;
    
	private int fontFlags;
    
	private int fontSize;
    
	private int align;
    
	private int mode;
    
    
    
	/**
	 * In mode 2, the number of lines counted at the end of the text. paint starts that many lines
	 * further down.
	 */
	private int bounceCount;
    
	private boolean forward;
    
	private int pageTarget;
    
	private boolean inactive;
    

    public ScrollingText(GameEngine g) {
        this.g = g;
        multiLine = false;
    }
    

    public final void setContent(String text, int left, int top, int width, int height, int fontSize, int fontFlags, int mode, int align) {
	this.left = left;
	this.top = top;
	this.width = width;
	this.height = height;

        // font flags, mode and alignment are fixed; the last three arguments are ignored
        this.fontSize = fontSize;
        this.fontFlags = 0;
        this.mode = 0;
	this.align = 1;
	this.wrapping = false;
	padding = 6;

	// Stays inactive while the arrays are rebuilt, so update and paint return early until the
	// layout is complete.
	inactive = true;
	lines = null;
	lineX = null;
	lineWidths = null;

	multiLine = true;
	forward = true;
	bounceCount = 0;

	if(multiLine == false) {
	    lines = new String[1];
	    lines[0] = text;

	    gap = g.textWidth("W", this.fontFlags, fontSize <= 4);

	    scrollStep = 2;
	    scrollX = (wrapping ? width : 0);

	    frameCounter = 0;
	}
	else {
	    forward = true;
	    bounceCount = 0;
	    lineOffset = 0;
	    lines = g.wrapText(text, width, fontSize, this.fontFlags, 0);
	    pageTarget = 0;
	}

	lineX = new int[lines.length];
	lineWidths = new int[lines.length];
	String s;

	int h, i;
	for(h = 0; h < lines.length; h++) {
	    s = lines[h];
	    i = g.textWidth("...", this.fontFlags, fontSize <= 4);
	    lineWidths[h] = g.textWidth(s, this.fontFlags, fontSize < 8);
	    // Single-line text wider than the box is cut to leave room for the appended ellipsis.
	    if((multiLine == false) && (lineWidths[h] > this.width)) {
		s = g.truncateText(s, 0, this.fontFlags, fontSize, this.width - i);
		s = s + "...";
	    }

	    // Align 1 and 3 centre a line, 2 right-aligns it, and any other value left-aligns it.
	    if(this.align == 1 || this.align == 3) {
		lineX[h] = left + ((this.width - g.textWidth(s, this.fontFlags, fontSize < 8)) >> 1);
	    }
	    else if(this.align == 2) {
		lineX[h] = (left + this.width) - g.textWidth(s, this.fontFlags, fontSize < 8);
	    }
	    else {
		lineX[h] = left;
	    }

	    if((multiLine == false) && (wrapping)) {
		lineX[h] = left;
	    }
	}

	if(multiLine) {
	    lineHeight = fontSize < 8 ? g.smallLineHeight : g.largeLineHeight;
	    linePeriod = lineHeight + padding;

	    // Two line heights are held back from the box. With height 100, line height 10 and padding
	    // 6, the period is 16 and (100 - 20) / 16 gives 5 lines.
	    visibleLines = height - (lineHeight << 1);
	    visibleLines /= linePeriod;
	    visibleLines = visibleLines >= lines.length ? lines.length : visibleLines;
	    lineStep = 4;

	    // When only one line would be hidden, every line is shown instead.
	    if(visibleLines + 1 == lines.length) { 
		visibleLines = lines.length;
	    }

	    h = this.top;
	    if(this.align != 3) {
		// Centres the block vertically; the example gives top + (100 - 80 + 6) / 2 = top + 13.
		// Align 3 keeps the block at the top.
		h += (this.height - (visibleLines * linePeriod) + padding) >> 1;
	    }

	    baseY = h;

	    firstLine = 0;
	}

	inactive = false;
    }

    public final void update() {
        if(inactive) {
            return;
        }

	if(multiLine == false) {
	    if(wrapping) {
		scrollX -= scrollStep;
		if(scrollX < -lineWidths[0]) {
		    scrollX = width;
		}
		return;
	    }

	    // A line wider than the box waits 13 frames, then slides 2 pixels per frame. At either end
	    // it reverses and waits again.
	    if(lineWidths[0] > width) {
	         if(frameCounter++ > 12) {
		    scrollX -= scrollStep;

		    if(wrapping) {
			if(scrollX < -lineWidths[0]) {
			    scrollX = width;
			}
			return;
		    }

		    // Reverses once the text's right end plus one W-width gap has passed the box edge, or
		    // once the start is back past 0.
		    if(scrollStep > 0 && scrollX < -(lineWidths[0] - width - gap) || scrollStep < 0 && scrollX > 0) {
			scrollStep = -scrollStep;
			frameCounter = 0;
		    }
		}
	    }
        return;
	}

	switch(mode) {
	    case 0:
            break;

	    case 1:
	       // Moves every other frame. Reaching either end sets frameCounter to -12, which pauses
	       // for 13 frames before moving the other way.
	       if(frameCounter++ > 0) {
		    frameCounter = 0;
		    if(forward) {
		    lineOffset += lineStep;
		    if(lineOffset > linePeriod || (firstLine + visibleLines) == lines.length) {
		    lineOffset = 0;
		    firstLine++;
		}

		    if((firstLine + visibleLines) > lines.length) {
		    firstLine = lines.length - visibleLines;
		    forward = false;
		    frameCounter = -12;
		}

		firstLine = firstLine < 0 ? 0 : firstLine;
		return;
		    }

		    lineOffset -= lineStep;
		    if(lineOffset < -linePeriod || firstLine == 0) {
		    lineOffset = 0;
		    firstLine--;
		    }

		    if(firstLine < 0) {
		    firstLine = 0;
		    forward = true;
		    frameCounter = -12;
		}
	    }
	    return;

	    case 2:
	    // Scrolls forward to the last window, then counts bounceCount up while there. When it
	    // reaches visibleLines, the direction flips and bounceCount counts back down to 0 as lines
	    // pass.
	    if(forward) {
		lineOffset += lineStep;
		if(lineOffset > linePeriod) {
		    lineOffset = 0;
		    firstLine++;
		    frameCounter++;
		}

		if(firstLine + visibleLines >= lines.length) {
		    firstLine = lines.length - visibleLines;
		    if(lineOffset == 0 && frameCounter > lines.length - visibleLines) {
			bounceCount++;
		    }

		    if(bounceCount >= visibleLines) {
			firstLine = -bounceCount;
			forward = false;
			frameCounter = visibleLines + 1;
		    }
		}

		firstLine = firstLine < 0 ? 0 : firstLine;
		return;
	    }

	    lineOffset += lineStep;
	    if(lineOffset > linePeriod) {
		lineOffset = 0;
		bounceCount--;
		firstLine++;
	    }

	    if(bounceCount < 0) {
		bounceCount = 0;
		forward = true;
	    }
	    return;

	    case 4:
	    // Mode 4 adjusts firstLine against pageTarget, then goes on to the same key handling as
	    // mode 0.
	    if(pageTarget > visibleLines) {
		pageTarget = visibleLines;
		firstLine++;
	    }
	    else if(pageTarget < firstLine) {
		firstLine -= 2;
	    }
	    break;

            default:
            return;
	}

	// lineOffset moves 4 pixels per frame. Once it passes a full line period, or the text is
	// already at an end, it resets and firstLine steps by one.
	if(g.upArrow || g.upDigit) {
	    lineOffset -= lineStep;
	    if(lineOffset < -linePeriod || firstLine == 0) {
		lineOffset = 0;
		firstLine--;
	    }
	}
	else if(g.downArrow || g.downDigit) {
	    lineOffset += lineStep;
	    if(lineOffset > linePeriod || (firstLine + visibleLines) == lines.length) {
		lineOffset = 0;
		firstLine++;
	    }
	}

	// Keeps firstLine between 0 and the line count minus visibleLines.
	if((firstLine + visibleLines) >= lines.length) {
	    firstLine = lines.length - visibleLines;
	}

	if(firstLine < 0) {
	    firstLine = 0;
	}
    }

    /**
     * Returns the block's top y, raised by half a line when not every line fits.
     */
    public final int getTextY(boolean v) {
	if(visibleLines < lines.length) {
	    return baseY - (lineHeight >> 1);
	}
	else {
	    return baseY;
	}
    }

    public final void paint(Graphics g0) {
        if(inactive) {
            return;
        }

	int v;
	int w;

	if(multiLine == false) {
	    v = 0;
	    w = 0;

	    if(wrapping) {
		g.drawText(g0, lines[0], lineX[0] + scrollX, top, fontFlags, fontSize, 0, 0);

	    }
	    else if(lineWidths[0] > width) {
		w = scrollX > 0 ? (this.width - scrollX) - gap : this.width - gap;
		v = g.measureText(lines[0], scrollX, fontFlags, fontSize);
		String s = g.truncateText(lines[0], scrollX, fontFlags, fontSize, w);
		g.drawText(g0, s, lineX[0] + v, top, fontFlags, fontSize, 0, 0);
	    }
	    return;
	}

	w = 0;

	switch(mode) {
            case 0:
	    case 4:
		// Markers blink in half of each 8-tick cycle: the top one while lines are scrolled past,
		// the bottom one while lines remain below.
		if((firstLine > 0 || lineOffset > 0) && (g.blinkTimer & 7) > 3) {
		    String s1 = "{";                  int i1 = left + ((width - g.textWidth(s1, fontFlags, fontSize <= 4)) >> 1);
		    int i2 = (baseY - lineHeight) + 1;
		    g.drawText(g0, s1, i1, i2, 0, fontSize, 0, 0);
		}

		if((firstLine + visibleLines < lines.length || lineOffset < 0) && (g.blinkTimer & 7) > 3) {
		    String s2 = "}"; int j1 = left + ((width - g.textWidth("{", fontFlags, fontSize <= 4)) >> 1);
		    int j2 = ((baseY + (visibleLines * linePeriod)) - padding) - 1;
		    g.drawText(g0, s2, j1, j2, 0, fontSize, 0, 0);
		}
		// A positive lineOffset skips the partly scrolled-out first row, and a negative one drops
		// the last row. Mode 4 draws pageTarget rows instead of visibleLines.
		v = lineOffset <= 0 ? 0 : 1;
		w = mode != 4 ? visibleLines : pageTarget;
		w = lineOffset < 0 ? w - 1 : w;
		break;

	    case 1:
		v = lineOffset <= 0 ? 0 : 1;
		w = mode != 4 ? visibleLines : pageTarget;
		w = lineOffset < 0 ? w - 1 : w;
		break;

	    case 2:
		for(int h = 0; h < visibleLines - bounceCount; h++) {
		    int i = firstLine + bounceCount + h; // adjust start point according to bounce factor
		    // While moving backward, rows are pushed down by bounceCount line periods.
		    g.drawText(g0, lines[i], lineX[i], (baseY + h * linePeriod - lineOffset + (!forward ? bounceCount * linePeriod : 0)) + lineHeight, fontFlags, fontSize, 0, 0);
		}

		return;

	    case 3:
	    default:
		return;
	}

	for(; v < w; v++) {
	    int l = firstLine + v; 
	    // Each row sits one line period below the one before, raised by lineOffset pixels.
	    int j = baseY + v * linePeriod - lineOffset;
	    g.drawText(g0, lines[l], lineX[l], j, fontFlags, fontSize, 0, 0);
	}

    }
}
