/*
 * Lays out up to 24 text items in a clipped box and scrolls them vertically. init must run first
 * to create the slots and set the box. addItem fills a slot, wraps its text through the engine and
 * grows the content height. updateScroll and scrollToItem keep scrollOffset within the range that
 * height allows, and paint uses the offset to shift items and to blink the up and down markers.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemList {

    
    GameEngine g;
    
    
    private ListItem[] items;
    
    
    private int nextIndex;
    
    
    int left;
    
    
    int top;
    
    
    private int width;
    
    
    int height;
    
    /**
     * Pixels the content is scrolled up, kept between 0 and contentHeight minus height whenever
     * that difference is positive.
     */
    int scrollOffset;
    
    
    /**
     * Largest item bottom plus a 5 pixel margin over all addItem calls; an item at y 100 with
     * height 40 raises it to 145.
     */
    private int contentHeight;
    

    public ItemList(GameEngine g) {
        this.g = g;
    }
    
    public final void init(int items, int x, int y, int width, int height) {
        // The array always has 24 slots, each created up front so that addItem can write fields
        // into any of them without a null check.
        this.items = new ListItem[24];
        for(int i = 0; i < this.items.length; i++) {
            this.items[i] = new ListItem(this);
        }

	nextIndex = 0;
        left = x;
        top = y;
        this.width = width;
        this.height = height;
        scrollOffset = 0;
        contentHeight = 0;
    }
    
    /**
     * Moves 4 pixels per call while a key is held. With content height 145 in an 80 pixel box the
     * offset is capped at 65, so a step down from 64 lands on 65.
     */
    public final void updateScroll() {
	if(g.downArrow || g.downDigit) {
	    scrollOffset += 4;
	    if(scrollOffset > contentHeight - height) {
		scrollOffset = contentHeight - height;
	    }
	    // Content shorter than the box has nothing to scroll.
	    if(scrollOffset < 0) {
		scrollOffset = 0;
	    }
	}
	if(g.upArrow || g.upDigit) {
            scrollOffset -= 4;
	    if(scrollOffset < 0) {
		scrollOffset = 0;
            }
	}
    }
    
    public final void paint(Graphics g0) {
        int x, y, w, h, offY, offX, tx, ty;
        ListItem item;
	for(int i = 0; i < items.length; i++) {
            g0.setClip(left, top, width, height);
            item = items[i];
            offX = 0; x = item.owner.left + item.x;
            offY = 0; y = item.owner.top + item.y;
            h = item.owner.top;
            // Pinned items move with the scroll offset; unpinned ones stay fixed in the box.
            if(item.pinned) {
                y -= item.owner.scrollOffset;
            }
            
            w = y + item.height;
            if(y < item.owner.top + item.owner.height) {
                if(w > item.owner.top) {
                    
                    if(item.icon != null) {
                        // Icon bits: 0x40 centres horizontally, 0x100 right-aligns, 0x200 centres
                        // vertically, 0x800 bottom-aligns. A later check overrides an earlier one
                        // on the same axis.
                        if((item.flags & 0x40) > 0) {
                            offX = (item.width - item.icon.getWidth()) >> 1;
                        }
                        if((item.flags & 0x100) > 0) {
                            offX = item.width - item.icon.getWidth();
                        }
                        if((item.flags & 0x200) > 0) {
                            offY = (item.height - item.icon.getHeight()) >> 1;
                        }
                        if((item.flags & 0x800) > 0) {
                            offY = item.height - item.icon.getHeight();
                        }

                        g0.drawImage(item.icon, x+offX, y+offY, Graphics.TOP | Graphics.LEFT);
                    }


                    if(item.lines != null) {
                            tx = 0; offY = 0; offX = 0;
                            // Lines are spaced 1.5 line heights apart. Bit 8 centres the block and
                            // bit 0x20 bottom-aligns it, winning if both are set. With height 60,
                            // line height 10 and 3 lines, the gap is 60 - 30 - 10 = 20, which is
                            // halved to 10 for centring.
                            if((item.flags & 8) > 0) {
                                offY = item.height - (item.owner.g.largeLineHeight * item.lines.length) - (((item.lines.length-1) * item.owner.g.largeLineHeight) >> 1);
                                offY >>= 1;
                            }
                            if((item.flags & 0x20) > 0) {
                                offY = item.height - (item.owner.g.largeLineHeight * item.lines.length) - (((item.lines.length-1) * item.owner.g.largeLineHeight) >> 1);
                            }

                            // Blinking text shows only while the low three bits of the blink timer
                            // are 4 to 7, which is half of each 8-tick cycle.
                            if(!item.blink || ((item.owner.g.blinkTimer & 7) > 3 && item.blink)) {
                                for(int t = 0; t < item.lines.length; t++) {
                                        ty = y + offY + t * ((item.owner.g.largeLineHeight * 3) >> 1);
                                        boolean f = false;
                                        // Only lines that lie fully inside the box are drawn, so a
                                        // partly visible line is hidden rather than cut off.
                                        if(ty > h && ty + item.owner.g.largeLineHeight < h + item.owner.height) {
                                        f = true;
                                }

                                if((item.flags & 1) > 0) {
                                        tx = (item.width - item.owner.g.textWidth(item.lines[t], 0, false)) >> 1;
                                }
                                if((item.flags & 4) > 0) {
                                        tx = item.width - item.owner.g.textWidth(item.lines[t], 0, false);
                                }
                                if(f) {
                                        item.owner.g.drawText(g0, item.lines[t], x+tx, ty, 0, 16, 0, 0);
                                }
                                }
                            }
                        }
                }
            }

        }

        // The up marker blinks once the list is scrolled at least 4 pixels. The down marker blinks
        // while at least 4 more pixels remain below.
        if(scrollOffset >= 4 && (g.blinkTimer & 7) > 3) { g.drawText(g0, "{", left + ((width - g.textWidth("{", 0, true)) >> 1), top - 2, 0, 0, 0, 0); }
        if(scrollOffset <= contentHeight - height - 4 && (g.blinkTimer & 7) > 3) { g.drawText(g0, "}", left + ((width - g.textWidth("{", 0, true)) >> 1), top + 2 + height - g.smallLineHeight, 0, 0, 0, 0); }

    }
    
    /**
     * init must be called again before paint, addItem or scrollToItem, because each of them
     * indexes the array.
     */
    public final void clear() {
        for(int i = 0; i < items.length; i++) { items[i] = null; }
        items = null;
    }
    
    
    /**
     * An index of -1 takes the next sequential slot. Added items are pinned, have no icon and use
     * flags 0x61, so text is centred and bottom-aligned. An index outside 0 to 23 stores nothing
     * but still extends contentHeight.
     */
    public final void addItem(int idx, int x, int y, int w, int h, Image icon, String text, boolean focus, int gap, boolean blink) {
        if(idx == -1) { idx = nextIndex++; }
        if(idx >= 0 && idx < items.length) {
            items[idx].icon = null;
	    items[idx].text = text;
            items[idx].x = x;
            items[idx].y = y;
            items[idx].width = w;
            items[idx].height = h;
            items[idx].pinned = true;
            items[idx].flags = 0x21|0x40;
            items[idx].blink = blink;
            items[idx].lines = items[idx].owner.g.wrapText(items[idx].text, items[idx].width, 16, 0, 3);
        }
        if(y + h + 5 > contentHeight) {
            contentHeight = y + h + 5;
        }
    }
    
    public final void scrollToItem(int idx) {
        if(idx >= 0 && idx < items.length) {
            // Centres the item, then clamps the offset; an item at y 120 with height 20 in an 80
            // pixel box gives 120 - 30 = 90.
            scrollOffset = items[idx].y - ((height - items[idx].height) >> 1);
            if(scrollOffset > contentHeight - height) { scrollOffset = contentHeight - height; }
            if(scrollOffset < 0) { scrollOffset = 0; }
        }
    }
}
