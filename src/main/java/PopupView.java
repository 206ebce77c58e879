/*
 * Draws one popup at a time on a MIDP Graphics canvas: a selectable list with optional item icons,
 * a text message under a title bar, or a bordered panel of paged text. A show method resets all
 * static state through clearState, stores the bounds and mode, and raises RecordStorage.dirty. The
 * caller then fills content through setItem or setText and calls paint each frame; paint
 * dispatches on mode and lowers the flag afterwards. Text is wrapped and paged by wrapText, which
 * also rebuilds the inline image table that paintText resolves "img=" lines against. init must run
 * first because it sets the fonts, palette and arrow image that the other methods read.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PopupView
{
    /**
     * Holds 0 after clearState and -1 before any show call; paint draws nothing for either value.
     */
    private static int				mode = -1; // 1 = list, 2 = message, 3 = panel
    public static Image				icon; // title icon
    
    private static String[]			lines; // title lines
    private static int[]			colors;
    private static int				footerHeight;
    
    /**
     * dirty and the last* fields keep the most recent showPanel arguments and setText text while
     * RecordStorage.getScreen() is 1. lastWidth and lastHeight hold the requested size before
     * clamping, and lastColors keeps the caller's array reference rather than the copied values.
     */
    public static boolean			dirty;
    public static int				lastX;
    public static int				lastY;
    public static int				lastWidth;
    public static int				lastHeight;
    public static int				lastAlpha;
    public static int				lastFlag;
    public static int[]				lastColors;
    public static String			lastText;
    
    /**
     * Text, title and the list column are centered when this is 1; the list text anchor alone
     * tests for 0 to choose left alignment.
     */
    private static int				align = 0;
    private static boolean			scrollable;
    /**
     * Index into pages of the page being shown; scroll keeps it within 0..pages.length-1.
     */
    private static int				scrollIndex;
    private static Image			arrowImage;
    /**
     * Set when the last page is visible, or at once when setText yields a single page; isAtEnd
     * exposes it.
     */
    private static boolean			atEnd;
    /**
     * Number of list rows filled by setItem; only rows below it are painted, even though showList
     * sizes the arrays.
     */
    private static int				itemCount   = 0;
	private static int				selectedIndex = 0;
	/**
	 * 0 means the marquee has not started; paintTitle stamps the time of the first paint here.
	 */
	private static long				startTime; // marquee
    private static Image[]			itemImages;
    private static String[][]		itemLines;
    private static int[]			itemTypes;
    /**
     * Largest icon height and width over the items set so far; they size the row height and the
     * text indent.
     */
    private static int				maxImageHeight, maxImageWidth;
    /**
     * Pages of wrapped body lines built by setText; a line of the form img=k refers to
     * inlineImages[k].
     */
    private static String[][]		pages;
    private static int				textWidth			= -1;
    /**
     * -1 marks bounds that are not yet set; setContent treats a width or height of -1 as full
     * screen.
     */
    private static int				x							= -1;
    private static int				y							= -1;
    private static int				width						= -1;
    private static int				height					= -1;
    private static int				titleHeight			= -1;
    private static int				titleY						= -1;
    private static int				alpha					= -1;
    /**
     * Slot 0 is the text color, 1 the panel fill and 2 the panel border; -1 in a slot falls back
     * to the palette from init.
     */
    private static int[]			overrideColors	= new int[3]; // set by showPanel
    private static Font				titleFont, bodyFont;
    /**
     * Replaced by every wrapText call.
     */
    private static Image[]			inlineImages;
    /**
     * True when the title has no text, so paintTitle draws the icon centered on its own.
     */
    private static boolean			imageOnly;
    
    /**
     * Must run before any show or paint call: it fixes the title and body fonts, keeps the palette
     * array by reference, loads the arrow sheet and requests a full repaint.
     */
    public final static void init(int[] colors)
    {
		titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		bodyFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        
		// Height of the bottom strip that setContent keeps free and that the centered layout in
		// paintTitle leaves out.
		footerHeight = 14;
		
		PopupView.colors = colors;
        arrowImage = Resources.loadImage(-2147483640);
        RecordStorage.dirty = true;
    }
    
    /**
     * Dispatches on mode. Lowering RecordStorage.dirty afterwards makes later frames redraw only
     * the animated title marquee until a setter raises the flag again.
     */
    public final static void paint(Graphics g)
    {
        switch (mode)
        {
            case 1: paintList(g); break;
                
            case 2:  paintMessage(g); break;
                
            case 3:    paintPanel(g); break;
        }
        
        RecordStorage.dirty = false;
    }
    
    /**
     * Bounds are stored before setContent, which replaces a width or height of -1 with the screen
     * size, pushes y below the title bar and clamps the box to the screen. Resetting startTime
     * restarts the title marquee.
     */
    public final static void showList(int itemCount, Image icon, String title, int align, int x, int y, int width, int height, String endGoto)
    {
        PopupView.itemCount = 0;
        clearState();
        itemImages = new Image[itemCount];
        itemLines = new String[itemCount][];
        itemTypes = new int[itemCount];
        PopupView.x = x;
        PopupView.y = y;
        PopupView.width = width;
        PopupView.height = height;
        mode = 1;
        PopupView.align = align;
        setContent(icon, title, endGoto);
        startTime = 0;
		RecordStorage.dirty = true;
    }
    
    /**
     * textWidth is computed only after setContent, because width may still be -1 until setContent
     * resolves it. The 20 px allow for the 10 px left indent that paintText uses in message mode,
     * plus the same amount on the right.
     */
    public final static void showMessage(Image icon, String text, int align, int x, int y, int width, int height, String endGoto)
    {
        clearState();
        mode = 2;
        PopupView.x = x;
        PopupView.y = y;
        PopupView.width = width;
        PopupView.height = height;
        alpha = 255;
        PopupView.align = align;
        setContent(icon, text, endGoto);
        textWidth = PopupView.width - 20;
        RecordStorage.dirty = true;
    }
    
    /**
     * Skips setContent, so there is no title and y is not moved below a title bar; width and
     * height are clamped here so the panel ends at the screen edge. Example on a 240 px wide
     * screen: x 200 and width 100 give width 40 and textWidth 30. A non-null colors array must
     * hold at least three entries, which are copied into overrideColors.
     */
    public final static void showPanel(int x, int y, int width, int height, int alpha, int align, int[] colors)
    {
        clearState();
        mode = 3;
        PopupView.alpha = alpha;
        PopupView.align = align;
        PopupView.x = x;
        PopupView.y = y;
        PopupView.width = width;
        PopupView.width = Math.min(PopupView.width, GameMIDlet.screenWidth - PopupView.x);
        PopupView.height = height;
        PopupView.height = Math.min(PopupView.height, GameMIDlet.screenHeight - PopupView.y);
        textWidth = PopupView.width - 10;
        
        if (colors != null)
        {
            for (int i = 0; i < 3; i++)
                overrideColors[i] = colors[i];
        }

        RecordStorage.dirty = true;
        
        // The arguments are recorded as they were passed, not the clamped fields.
        if (RecordStorage.getScreen() == 1)
        {
            lastX = x;
            lastY = y;
            lastWidth = width;
            lastHeight = height;
            lastAlpha = alpha;
            lastFlag = align;
            lastColors = colors;
            dirty = true;
        }
    }
    
    /**
     * Hides the popup: mode becomes 0, so paint draws nothing, and RecordStorage.dirty is raised
     * for a full repaint.
     */
    public final static void reset()
    {
        clearState();
        RecordStorage.dirty = true;
    }
    
    // only used in list mode
    public final static void setItem(int i, Image img, String text, int type)
    {
        if (mode == 1)
        {
            if (img != null)
            {
                // The wrap width below subtracts the widest image seen so far, so rows set before
                // a wider image arrived keep their wider wrap.
                maxImageHeight = Math.max(maxImageHeight, img.getHeight());
                maxImageWidth = Math.max(maxImageWidth, img.getWidth());
            }
            
            if (i + 1 > itemCount)
                itemCount++;
            
            itemImages[i] = img;
            itemLines[i] = wrapLines(text, width - 15 - maxImageWidth, bodyFont); // hardcoded padding to left/right of item
            itemTypes[i] = type;
        }
    }
    
    /**
     * Depends on height and textWidth from a preceding show call. Example: height 286 leaves 260
     * px per page; with a 13 px body font, 20 lines fit and the 21st starts page two, which makes
     * the text scrollable.
     */
    public final static void setText(String text)
    {
        int theight = height - 16 - 10; // hardcoded padding because of possible up/down arrows
        pages = wrapText(text, theight, textWidth, bodyFont);
        
        if (pages.length > 1)
        {
            scrollable = true;
            scrollIndex = 0;
        }
        else
            atEnd = true;
            
        RecordStorage.dirty = true;
        
        // Recorded under the same screen condition as the showPanel arguments.
        if (RecordStorage.getScreen() == 1)
            lastText = text;
    }
    
    /**
     * Example with three pages: scrollIndex 2 and delta 1 give 3, which is clamped to 2, and atEnd
     * turns true. The list selection is copied from RecordStorage.selectedRow on every call,
     * scrollable or not, so list mode needs scroll to be called after the selection changes.
     */
    public final static void scroll(int delta)
    {
        if (scrollable)
        {
            scrollIndex += delta;
            scrollIndex = Math.max(0, scrollIndex);
            scrollIndex = Math.min(pages.length - 1, scrollIndex);
            atEnd = (scrollIndex == pages.length - 1);
        }
        
        RecordStorage.dirty = true;
        selectedIndex  = RecordStorage.selectedRow;
    }
    
    public final static boolean isAtEnd()
    {
        return atEnd;
    }
    
    /**
     * A null text leaves the title as the icon alone. Otherwise the title wraps to the screen
     * width less 1, then less 19 with an icon (the icon sits at x 1 and the text starts at x 20)
     * or less 5 without one. The title bar is 20 px tall, or the icon height plus 2 if that is
     * larger.
     */
    private static void setContent(Image icon, String text, String endGoto)
    {
        imageOnly = false;
        PopupView.icon = icon;
        
        if (text == null)
        {
            lines = new String[] { "" };
            imageOnly = true;
        }
        else
        {
            int wtmp = GameMIDlet.screenWidth - 1;
            if (PopupView.icon != null)
                wtmp -= 19;
            else
                wtmp -= 5;
            
            lines = wrapLines(text, wtmp, titleFont); // hardcoded padding to left/right of text
        }
        
        titleY = 0;
        titleHeight = 20;
        if (PopupView.icon != null)
            titleHeight = Math.max(titleHeight, PopupView.icon.getHeight() + 2);
        
        // Keeps the body below the title bar; for example, a y of -1 becomes 20 when there is no
        // icon.
        y = Math.max(y, titleY + titleHeight);
        
        if (width == -1)
            width = GameMIDlet.screenWidth;
        width = Math.min(width, GameMIDlet.screenWidth - x);
        if (height == -1)
            height = GameMIDlet.screenHeight;
        // Example on a 320 px screen with y 20 and height -1: height becomes min(320 - 20 - 14,
        // 320) = 286, which keeps the footer strip free.
        height = Math.min(GameMIDlet.screenHeight - y - footerHeight, height);
        
        RecordStorage.dirty = true;
    }
    
    /**
     * Returns every field a show method relies on to its unset value, and mode 0 stops painting
     * until a show method sets a new mode. overrideColors is filled with -1 in place, so the array
     * object is kept.
     */
    private static void clearState()
    {
        mode = 0;
        lines = null;
        atEnd = false;
        scrollIndex = 0;
        itemCount = 0;
        selectedIndex = 0;
        icon = null;
        itemImages = null;
        maxImageHeight = maxImageWidth = 0;
        inlineImages = null;
        itemLines = null;
        itemTypes = null;
        pages = null;
        textWidth = x = y = width = height = titleHeight = titleY = alpha = -1;
        for (int i = 0; i < overrideColors.length; i++)
            overrideColors[i] = -1;
        scrollable = false;
        
        if (RecordStorage.getScreen() == 1)
            dirty = false;
    }
    
    /**
     * Repaints the title first and draws rows only on a full repaint. Each row is at least one
     * body-font line tall, or the tallest image plus 2, and each extra wrapped line adds one font
     * height. The list is offset so that the selected row stays near the middle of the view.
     */
    private static void paintList(Graphics g)
    {
        paintTitle(g);
        if (RecordStorage.dirty)
        {
            final int
            	LEFTRIGHT_PADDING	= 5;
			final int
            	MARKER_PADDING = 5;
            
            int fh = bodyFont.getHeight();
            int imageContainerHeight = Math.max(fh, maxImageHeight + 2);
            int imgXPadding = 0;
            boolean above = false;
            boolean below = false;
            
            g.setFont(bodyFont);
            // The text column starts 10 px past x plus the widest image, or at the box center when
            // align is 1.
            int tx = x + 10 + maxImageWidth;
            int ix = x + LEFTRIGHT_PADDING;
            if (align == 1)
                tx = x + (width >> 1);
            final int textPadding = 8 + MARKER_PADDING;
            int cy = y + textPadding;
            // The visible band runs from y + 13 to y + height - 13, which leaves 13 px above and
            // below it for the arrows.
            int ch = height - 26;
            int onscreenNum = ch / imageContainerHeight;
            
            // Shift binds more loosely than minus, so this is (onscreenNum - 1) / 2.
            int selectorAheadLines = onscreenNum - 1 >> 1; // keep selection in the middle
            int txtXPadding = imageContainerHeight - maxImageHeight >> 1;
            int padding = imageContainerHeight - fh >> 1;
            
            // Starts at one row height, and keeps that value if selectedIndex matches no filled
            // row.
            int lastSelectedID = imageContainerHeight;
            int maxScroll = 0;
            for (int i = 0; i < itemCount; i++)
            {
                String[] item = itemLines[i];
                if (i == selectedIndex)
                    lastSelectedID = maxScroll;
                    
                maxScroll += imageContainerHeight + fh * (item.length - 1);
            }
            // Example: ch 130 and 13 px rows give 10 visible rows and 4 rows ahead. With twelve
            // one-line rows and row index 6 selected (offset 78), lastSelectedID becomes 26 and
            // maxScroll is 156, so the clamp below allows an offset of 0..26 and the list shifts
            // up by 26.
            lastSelectedID -= selectorAheadLines * imageContainerHeight;
            
            int scrollAmount = 0;
            // Lists that fit in the band get no offset, and long lists stop shifting once their
            // last row reaches the bottom of the band.
            int baseLine = cy - Math.max(0, Math.min(lastSelectedID, maxScroll - onscreenNum * imageContainerHeight));
            
            for (int i = 0; i < itemCount; i++)
            {
                String[] item = itemLines[i];
                
                if (i == selectedIndex) // paint correct selection marker
                {
                    // The highlight spans the full height of the row, all wrapped lines included;
                    // state 1 replaces the palette color with a fixed one.
                    g.setColor(colors[6]);
                    if (GameMIDlet.getInstance().state == 1)
                        g.setColor(9486550);
                    
                    g.fillRect(x + LEFTRIGHT_PADDING + imgXPadding, baseLine - scrollAmount, width - (LEFTRIGHT_PADDING << 1) - imgXPadding, imageContainerHeight + fh * (item.length - 1));
                }
                
                // Rows of type 2 take colors[5] and are not recolored when selected. Other rows
                // use colors[2], or colors[7] when selected, and in state 1 these become fixed
                // black and white.
                if (itemTypes[i] == 2)
                {
                    g.setColor(colors[5]);
                }
                else
                {
                    g.setColor(colors[2]);
                    
                    if (GameMIDlet.getInstance().state == 1)
                        g.setColor(0); // black color
                    
                    if (i == selectedIndex)
                    {
                        g.setColor(colors[7]);
                        if (GameMIDlet.getInstance().state == 1)
                            g.setColor(16777215); // white color
                    }
                }
                
                int anchor = Graphics.TOP | Graphics.HCENTER;
                if (align == 0)
                    anchor = Graphics.TOP | Graphics.LEFT;
                
                for (int j = 0; j < item.length; j++)
                {
                	// A line is drawn only if a whole row height fits inside the band. A partly
                	// visible line is dropped and sets the up or down arrow flag, depending on
                	// whether its row comes before the selection.
                	if ((baseLine >= cy) && ((baseLine + imageContainerHeight) <= (cy + ch)))
                	{
						// draw image next to text
                        if (itemImages[i] != null && j == 0) // draw image on first line
                        {
                            int xadd = 0;
                            if (align == 1)
                            {
                                int tmax = 0;
                                for (int xx = 0; xx < item.length; xx++)
                                    tmax = Math.max(tmax, bodyFont.stringWidth(item[xx]));
                                
                                // For centered rows, the image moves by the center column less the
                                // widest image, the marker padding and half the widest wrapped
                                // line of this item.
                                xadd = tx - (maxImageWidth + MARKER_PADDING + (tmax >> 1));
                            }
                            
                        	g.drawImage(itemImages[i], ix + xadd, baseLine + txtXPadding - scrollAmount, Graphics.TOP | Graphics.LEFT);
                        }
                        
                        g.drawString(item[j], tx, baseLine + padding - scrollAmount, anchor);
                    }
                	else if (i < selectedIndex) // choose correct scroll arrow...
                        above = true;
                    else
                        below = true;
                    
                    // Extra wrapped lines advance by one font height; the row's own height is
                    // added after its last line.
                    if (j < item.length - 1)
                        baseLine += fh;
                }
                baseLine += imageContainerHeight;
            }
            
            int arrowX = x + width / 2 - 4;
            
            final int arrowY = 5;
            // drawUpArrow resets the clip here because true is passed, and drawDownArrow resets it
            // in either case.
            if (above) drawUpArrow(g, arrowX, y + arrowY, true);
            if (below) drawDownArrow(g, arrowX, y + height - 8 - arrowY, false);
        }
    }
    
    private static void paintMessage(Graphics g)
    {
        paintTitle(g);
        if (RecordStorage.dirty)
            paintText(g, false);
    }
    
    /**
     * alpha is only tested for 0, which drops the fill and border and leaves just the text; any
     * other value draws the fill and border the same way.
     */
    private static void paintPanel(Graphics g)
    {
        if (RecordStorage.dirty)
        {
            int rightX = x + width;
            int bottomY = y + height;
            
            g.setClip(x, y, rightX, bottomY);
            
            if (alpha != 0)
            {
                if (overrideColors[1] == -1)
                    g.setColor(colors[4]);
                else
                    g.setColor(overrideColors[1]);
                g.fillRect(x, y, width, height);
                if (overrideColors[2] == -1)
                    g.setColor(colors[8]);
                else
                    g.setColor(overrideColors[2]);
                g.drawLine(x, y, rightX, y);
                g.drawLine(rightX, y, rightX, bottomY);
                g.drawLine(x, bottomY, rightX, bottomY);
                g.drawLine(x, y, x, bottomY);
            }
            
            // Panels pass true so that the last page shows the end-of-text arrow frame.
            paintText(g, true);
        }
    }
    
    /**
     * The title bar fills the top titleHeight pixels unless the game state is 1 or 2; in those
     * states the whole screen is cleared to white instead. A title with several lines runs as a
     * vertical marquee that is redrawn every frame, background included, while a single line is
     * drawn only on a full repaint.
     */
    private static void paintTitle(Graphics g)
    {
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        
        if (GameMIDlet.getInstance().state != 2 && GameMIDlet.getInstance().state != 1)
        {
            int stringAnchorX = 6;
            
            g.setColor(colors[1]);
            if (imageOnly)
            {
                if (RecordStorage.dirty)
                {
                    g.drawImage(icon, GameMIDlet.screenWidth >> 1, 1 + titleY, Graphics.TOP | Graphics.HCENTER);
                }
            }
            else
            {
                if (RecordStorage.dirty || lines.length > 1) // if we scroll, paint background too
                {
                    g.fillRect(0, titleY, GameMIDlet.screenWidth, titleHeight);
                    
                    if (icon != null)
                    {
                        g.drawImage(icon, 1, 1 + titleY, Graphics.TOP | Graphics.LEFT);
                        stringAnchorX = 20;
                    }
                }
            }
            
            if (lines != null)
            {
                // Centers the font vertically in the bar as (titleHeight - fontHeight) / 2, since
                // shift binds more loosely than minus.
                int stringY = titleY + (titleHeight - titleFont.getHeight() >> 1);
                g.setColor(colors[0]);
                g.setFont(titleFont);
                
                int stringAnchor = Graphics.TOP | Graphics.LEFT;
                // Only a title without an icon can be centered; with an icon the text starts at x
                // 20 beside it.
                if (icon == null && align == 1)
                {
                    stringAnchorX = GameMIDlet.screenWidth >> 1;
                    stringAnchor = Graphics.TOP | Graphics.HCENTER;
                }
                
                if (lines.length > 1)
                {
                    final int DELAY = 1000;
                    final int SCROLL = 500;
                    final int DELAY_PLUS_SCROLL = DELAY + SCROLL;
                    
                    long time = System.currentTimeMillis();
                    if (startTime == 0) startTime = time;
                    int diff = (int)(time - startTime);
                    int mod = ((diff) % (DELAY_PLUS_SCROLL * lines.length + SCROLL));
                    
                    int current = mod / DELAY_PLUS_SCROLL;
                    int rest = mod % DELAY_PLUS_SCROLL;
                    
                    if (current < lines.length)
                    {
                        rest -= DELAY; // insert delay
                    }
                    else
                    {
                        current = -1; // end of line array
                    }
                    
                    // The caller's clip is saved here and restored afterwards, so the marquee can
                    // be confined to the bar.
                    int px = g.getClipX();
                    int py = g.getClipY();
                    int pw = g.getClipWidth();
                    int ph = g.getClipHeight();
                    g.setClip(0, titleY, GameMIDlet.screenWidth, titleHeight);
                    
                    String currentString = null;
                    if (current >= 0)
                    {
                        currentString = lines[current];
                    }
                    
                    if (rest < 0)
                    {
                        if (currentString != null)
                            g.drawString(currentString, stringAnchorX, stringY, stringAnchor); // keep static string painted during delay period
                    }
                    else // scrolling...
                    {
                        String afterString = null;
                        if (current + 1 < lines.length)
                        {
                            afterString = lines[current + 1];
                        }
                        
                        int lastDrawnStringYOffset = titleHeight * rest / SCROLL;
                        if (currentString != null)
                            g.drawString(currentString, stringAnchorX, stringY - lastDrawnStringYOffset, stringAnchor);
                        if (afterString != null)
                            g.drawString(afterString, stringAnchorX, stringY + titleHeight - lastDrawnStringYOffset, stringAnchor);
                    }
                    
                    g.setClip(px, py, pw, ph);
                }
                else
                {
                	if (RecordStorage.dirty) // paint only once...
                		g.drawString(lines[0], stringAnchorX, stringY, stringAnchor);
                }
            }
        }
        else // plain white background
        {
            if (RecordStorage.dirty)
            {
                g.setColor(16777215);
                g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                
                if (GameMIDlet.getInstance().state == 2)
                {
                    int startY = (GameMIDlet.screenHeight - footerHeight >> 1) - (bodyFont.getHeight() * pages.length >> 1);
                    g.drawImage(icon, GameMIDlet.screenWidth >> 1, startY, Graphics.VCENTER | Graphics.HCENTER);
                    // The icon is centered on the area above the footer, raised by half the font
                    // height times the number of pages, and text then starts 8 px above the icon's
                    // lower edge. This branch reads pages.length and icon, so setText and a
                    // non-null icon are needed before painting in state 2.
                    y = startY + (icon.getHeight() >> 1) - 8; // text is painted below the icon
                }
            }
        }
    }
    
    /**
     * Paints the current page of pages. Any page after the first gets the up arrow, and scrollable
     * text that is not yet at its end gets the plain down arrow. With arrows true, the last page
     * gets the distinct end-of-text arrow.
     */
    private static void paintText(Graphics g, boolean arrows)
    {
        int paintX = x;
        int paintWidth = x + width;
        int scrollX = x + width / 2;
        int paintY = y;
        int paintHeight = y + height;
        int yPadding = 5;
        // Text starts 13 px below y: 5 px of padding here plus the 8 px added below for the up
        // arrow.
        int initialY = paintY + yPadding;
        int fh = bodyFont.getHeight();
        
        // calc textX value...
        int textX = paintX + yPadding;
        // Message mode indents 10 px and other modes 5 px, matching the textWidth set by
        // showMessage and showPanel.
        if (mode == 2)
            textX += yPadding;
        
        if (overrideColors[0] == -1)
            g.setColor(colors[2]);
        else
            g.setColor(overrideColors[0]);
        
        // State 2 forces black on the white background that paintTitle draws in that state.
        if (GameMIDlet.getInstance().state == 2)
            g.setColor(0);
        
        g.setFont(bodyFont);
        
        // draw up arrow
        if (scrollable && scrollIndex > 0)
            drawUpArrow(g, scrollX - 4, paintY + 2, false);
        
        initialY += 8;
        
        // draw text finally...
        g.setClip(paintX, paintY, paintWidth, paintHeight); // cut text using clip
        for (int i = 0; i < pages[scrollIndex].length; i++)
        {
            // Lines that wrapText built as img=k draw inlineImages[k] and advance by that image's
            // height instead of a font line.
            if (pages[scrollIndex][i].indexOf("img=") == -1) // text line
            {
                if (align != 1)
                    g.drawString(pages[scrollIndex][i], textX, initialY, Graphics.TOP | Graphics.LEFT);
                else
                    g.drawString(pages[scrollIndex][i], scrollX, initialY, Graphics.TOP | Graphics.HCENTER);
                
                initialY += fh;
            }
            else // image line
            {
                // substring(4) assumes the line begins with img=, which is the form wrapText gives
                // image lines.
                int idx = Integer.parseInt(pages[scrollIndex][i].substring(4));
                if (align != 1)
                    g.drawImage(inlineImages[idx], textX, initialY, Graphics.TOP | Graphics.LEFT);
                else
                    g.drawImage(inlineImages[idx], scrollX, initialY, Graphics.TOP | Graphics.HCENTER);
                
                initialY += inlineImages[idx].getHeight();
            }
        }
        
        // draw down arrow
        final int arrowYPadding = 1;
        if (atEnd)
        {
            if (arrows)
                drawDownArrow(g, scrollX - 4, paintHeight - 8 - arrowYPadding, true);
        }
        else
        {
            if (scrollable)
                drawDownArrow(g, scrollX - 4, paintHeight - 8 - arrowYPadding, false);
        }
        
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
    }
    
    // the arrow image holds 8x8 frames stacked vertically
    public final static void drawUpArrow(Graphics g, int x, int y, boolean updateClip)
    {
        g.setClip(x, y, 8, 8);
        g.drawImage(arrowImage, x, y, Graphics.TOP | Graphics.LEFT);
        if (updateClip)
            g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
    }
    
    /**
     * Here updateClip chooses the frame, not the clip: true shifts the sheet up 16 px to show the
     * third frame, and false shifts it 8 px to show the second. The clip is reset to the full
     * screen afterwards in both cases.
     */
    public final static void drawDownArrow(Graphics g, int x, int y, boolean updateClip)
    {
        if (updateClip)
        {
            int ay = y - 16;
            g.setClip(x, y, 8, 8);
            g.drawImage(arrowImage, x, ay, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            g.setClip(x, y, 8, 8);
            g.drawImage(arrowImage, x, y - 8, Graphics.TOP | Graphics.LEFT);
        }
        
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
    }
    
    /**
     * Wraps with no height limit and returns only the first page, so any text after a backslash-p
     * marker is dropped. Like any wrapText call, it also replaces inlineImages.
     */
    public final static String[] wrapLines(String text, int maxWidth, Font font)
    {
        return wrapText(text, -1, maxWidth, font)[0];
    }
    
    /**
     * Greedy word wrap by pixel width, where a line is accepted only if it is strictly narrower
     * than maxWidth. Lines break at spaces, at the two-character marker backslash-n, or by
     * splitting a single word that is too wide character by character; the marker backslash-p also
     * ends the page. When maxHeight is not -1, a line that would push the page's summed line
     * heights past maxHeight opens a new page. Example: one two\nthree, with room for both words,
     * gives the single page {one two, three}. Empty text gives one page holding one empty line,
     * and null text throws.
     */
    public final static String[][] wrapText(String text, int maxHeight, int maxWidth, Font font)
    {
        int len = text.length();
        Vector lines = new Vector();
        Vector page = null;
        Vector inlineImages = new Vector();
        
        int i = 0; // index for text
        
        // Width carried into the current line; it is reset to 0 after each emitted line.
        int oldSum = 0;
        int n;
        int tmpLines = 0;
        
        String ss;
        
        // Marker positions are cached and searched again only once the cursor has passed them; a
        // value of len means none was found.
        int lineMark = 0; // next new line marker
        int pageMark = 0; // next new page marker
        
        do
        {
            boolean pageEndFound = false;
            boolean lineEndFound = false;
            boolean wordSplit = false;
            
            if (page == null)
            {
                page = new Vector();
                tmpLines = 0;
            }
            
            // find earliest marker: new line or new page... (missing ones are set to the text length)
            if (lineMark <= i)
            {
                if ((lineMark = text.indexOf("\\n", i)) == -1)
                    lineMark = len;
            }
            if (pageMark <= i)
            {
                if ((pageMark = text.indexOf("\\p", i)) == -1)
                    pageMark = len;
            }
            
            int n1;
            // The two markers cannot start at the same index, so equal values mean neither remains
            // and the rest of the text is the last segment.
            if (pageMark < lineMark)
            {
                n1 = pageMark; // mark earliest
                n = pageMark + "\\p".length();
                pageEndFound = true;
                lineEndFound = true;
            }
            else if (lineMark < pageMark)
            {
                n1 = lineMark; // mark earliest
                n = lineMark + "\\n".length();
                lineEndFound = true;
            }
            else
            {
                n1 = len; // end-of-text
                n = len;
            }
            
            int pos = text.indexOf(' ', i);
            if (pos == -1)
                pos = len;
            pos = Math.min(pos, n1);
            
            int found = -1;
            
            // simple search for breakpoints, only divided by space...
            int sum = oldSum + font.substringWidth(text, i, pos - i);
            // Extends the line one word at a time while the text from i up to pos stays narrower
            // than maxWidth; found keeps the last end that fit.
            while (sum < maxWidth && pos != -1)
            {
                found = pos;
                if (pos == n1)
                    break;
                
                // move cursor
                pos = text.indexOf(' ', pos + 1);
                
                // check next move
                if (pos > n1 || pos == -1)
                    pos = n1; // ensure ending loop when next move is after the marker
                
                sum = oldSum + font.substringWidth(text, i, pos - i);
            }
            
            if (found == -1) // one word is longer than given width - cut it here
            {
                wordSplit = true;
            }
            else if (found < n1) // break after word followed by space...
            {
                n1 = found;
                n = found + 1; // skip space before next one
                lineEndFound = true;
                pageEndFound = false;
            }
            
            sum = oldSum + font.substringWidth(text, i, n1 - i);
            ss = text.substring(i, n1);
            
            // Grows the prefix one character at a time and stops at the first character that
            // overflows, leaving n at the end of the part that fit; the rest of the word starts
            // the next line.
            if (wordSplit) // we need to scan next characters to add
            {
                n = i;
                do
                {
                    n++;
                    String ss2 = text.substring(i, n);
                    if (font.stringWidth(ss2) < maxWidth)
                    {
                        ss = ss2;
                        if (n < len)
                            continue;
                    }
                    else
                    {
                        n--;
                    }
                    break; // word split ends
                } while (true);
                
                lineEndFound = true;
            }
            
            oldSum = sum;
            
            // Only an unbroken tail that fits and reaches the end of the text skips this block;
            // that tail is added after the loop.
            if (lineEndFound)
            {
                int tmpHeight;
                // A line containing img= is read as img= followed by a resource number. The image
                // is loaded, the line is rewritten to its index in this call's image list, and its
                // height counts instead of a font line.
                if (ss.indexOf("img=") != -1) // save image in imageline-mode
                {
                    Image ImageLine = Resources.loadImage(Integer.parseInt(ss.substring(4)));
                    inlineImages.addElement(ImageLine);
                    ss = "img=" + (inlineImages.size() - 1);
                    tmpHeight = ImageLine.getHeight();
                }
                else
                {
                    tmpHeight = font.getHeight();
                }
                
                if (maxHeight != -1)
                {
                    // Example: with maxHeight 260 and a 13 px font, 20 lines fit exactly; the 21st
                    // gives 273 and starts a new page.
                    if (tmpLines + tmpHeight > (maxHeight))
                    {
                        lines.addElement(page);
                        page = new Vector();
                        tmpLines = 0;
                    }
                }
                
                page.addElement(ss);
                tmpLines += tmpHeight;
                ss = null;
                oldSum = 0;
            }
            
            if (pageEndFound)
            {
                lines.addElement(page);
                // Setting page to null makes the next pass start a fresh page and reset the height
                // count.
                page = null;
            }
            
            i = n;
            
        } while (n < len);
            
        if (page != null)
        {
            // Adds the tail left by the loop, using the same image handling and page-height check
            // as inside the loop.
            if (ss != null) // fill current line even if full history is not available
            {
                int tmpHeight;
                if (ss.indexOf("img=") != -1) // save image in imageline-mode
                {
                    Image ImageLine = Resources.loadImage(Integer.parseInt(ss.substring(4)));
                    inlineImages.addElement(ImageLine);
                    ss = "img=" + (inlineImages.size() - 1);
                    tmpHeight = ImageLine.getHeight();
                }
                else
                {
                    tmpHeight = font.getHeight();
                }
                
                if (maxHeight != -1)
                {
                    if (tmpLines + tmpHeight > (maxHeight))
                    {
                        lines.addElement(page);
                        page = new Vector();
                    }
                }
                
                page.addElement(ss);
            }
            
            lines.addElement(page);
        }
        
        // Copies the Vectors into plain arrays, one row per page.
        String[][] a = new String[lines.size()][];
        
        for (int j = 0; j < lines.size(); j++)
        {
            Vector nlines = (Vector)lines.elementAt(j);
            int sz = nlines.size();
            a[j] = new String[sz];
            for (int k = 0; k < sz; k++)
                a[j][k] = (String)nlines.elementAt(k);
        }
        
        // Replaces the shared table, so image indices in results from earlier calls no longer
        // match it.
        PopupView.inlineImages = new Image[inlineImages.size()];
        for (int k = 0; k < inlineImages.size(); k++)
            PopupView.inlineImages[k] = (Image)inlineImages.elementAt(k);
            
        return a;
    }
}
