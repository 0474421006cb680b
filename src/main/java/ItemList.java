/*
 * Builds, measures, draws and navigates a vertical menu or text screen. Its title lines, body
 * entries, spacers, attached draw components and footer lines all sit in one entries Vector, split
 * by two identity markers. Callers register the three shared fonts with setFonts, add entries,
 * then call layoutItems, which encodes each string to bytes and stores every entry's height along
 * with the header, scroll range and tail totals. paint walks the same Vector using those heights
 * and shifts the body by scrollOffset, while selectIndex and scrollToSelection move the selection
 * among selectable entries and adjust scrollOffset. Fonts and the active overlay are static and
 * shared by every list.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemList
{
    /**
     * Shared by every list; setFonts fills all three slots, and resolveFonts, getFont and
     * layoutItems index it through slotIndexes, so setFonts must run before any of them.
     */
    public static BitmapFont[] fonts;
    /**
     * Heights of the three shared fonts, cached by setFonts in the same order as fonts.
     */
    private static int[] fontHeights;
    /**
     * Extra pixels added by getFontHeight, indexed by position in the fonts array; setFontIndexes
     * copies the three font indexes here.
     */
    private int[] paddings;
    /**
     * Maps the header, body and footer slots (0, 1, 2) to positions in the shared fonts array;
     * setStyle changes them.
     */
    private int[] slotIndexes;
    /**
     * Bits 10 to 17 of the last body drawBytes result, added to textX when placing components with
     * entry flag 16.
     */
    private int innerX;
    /**
     * Anchor of the last body text line, set by paintTextItem (textY also by spacers), against
     * which paint places the draw components that follow a line.
     */
    private int textX;
    private int textY;
    final int type;
    ItemList parent;
    /**
     * Render state: 1 makes paint draw only the active overlay, and 2 lets layoutItems run without
     * a background image.
     */
    int state;
    private int lineHeight;
    boolean visible;
    /**
     * Resource id of the background image loaded through the resource cache; -1 means none.
     */
    int background;
    int anchor;
    /**
     * Fill color painted over the whole region before the background image.
     */
    int color;
    int spacing;
    /**
     * Set once a title line is inserted; layout and paint then treat entries up to the header
     * marker as fixed title lines instead of the scrolling body.
     */
    private boolean hasTitle;
    // Marks the end of the title lines in the entry list
    private static final Object headerMarker;
    // Marks the start of the footer lines in the entry list
    private static final Object footerMarker;
    /**
     * Every title line, body item, spacer, component and footer line in display order; layoutItems
     * replaces String contents with encoded byte arrays in place.
     */
    private final Vector entries;
    /**
     * Boxed sprite ids drawn after the entries and advanced by updateImages.
     */
    private final Vector spriteIds;
    private Sprite softKeySprite;
    /**
     * Frame of softKeySprite drawn near the bottom-right corner; when -1 the title text is drawn
     * at the bottom left instead.
     */
    private int cursorIndex;
    /**
     * Frame of softKeySprite drawn near the bottom-left corner; when -1 the subtitle is drawn
     * right-aligned at the bottom instead.
     */
    private int titleIndex;
    private String title;
    private String subtitle;
    public Message leftKey;
    public Message rightKey;
    public Message leftArrowKey;
    public Message rightArrowKey;
    public Message helpKey;
    private int maxWidth;
    private int scrollBarWidth;
    /**
     * List-level bits: bit 1 is set by layoutItems when an arrow sprite has frames and read by
     * isLocked; bit 2 lets scrollToSelection apply the whole distance, and layoutItems clears it.
     */
    private int flags;
    private BitmapFont headerFont;
    private BitmapFont bodyFont;
    private BitmapFont footerFont;
    private int textColor;
    private int focusColor;
    int foregroundColor;
    /**
     * Font indexes passed to each BitmapFont by resolveFonts before every layout and paint,
     * because the font objects are shared between lists.
     */
    private int headerFontIndex;
    private int bodyFontIndex;
    private int footerFontIndex;
    private String label;
    private int labelX;
    private int labelY;
    private int labelAnchor;
    public int mode;
    /**
     * Total height of the title lines and the header marker, measured by layoutItems; the body
     * starts this far below topY.
     */
    private int headerHeight;
    /**
     * Summed height of the body entries; scrollOffset is kept between minus this value and zero.
     */
    private int scrollRange;
    /**
     * Body height minus trailing spacers and flag-1 entries; paint shows the down arrow while this
     * exceeds what is visible.
     */
    private int tailHeight;
    /**
     * Bounds used by isSelectable: the entry after the header marker and the last entry measured.
     */
    private int firstVisibleIndex;
    private int lastVisibleIndex;
    /**
     * Index into entries of the highlighted item, kept on a selectable entry by selectIndex.
     */
    private int selectedIndex;
    /**
     * Vertical shift of the body, zero or negative; a negative value scrolls the list up and shows
     * the up arrow.
     */
    private int scrollOffset;
    Message defaultCommand;
    Message secondaryCommand;
    /**
     * System time in milliseconds when the list expires, or -1 for none, set by setTimeout.
     */
    private long expireTime;
    private long timeoutMs;
    boolean scrollable;
    private boolean touched;
    boolean locked;
    private int startX;
    private int topY;
    private int width;
    private int height;
    private int regionX;
    private int regionY;
    private int regionWidth;
    private int regionHeight;
    private int originY;
    private int originX;
    /**
     * Lowest y at which body lines may start, computed by layoutItems so that one body line's
     * height plus 4 pixels stay free at the bottom of the list area.
     */
    private int bottomY;
    private int selectSpriteId;
    private int upSpriteId;
    private int downSpriteId;
    /**
     * Fixed y positions for the up and down arrows; zero keeps the positions paint computes from
     * the header and bottomY.
     */
    private int upArrowYOverride;
    private int downArrowYOverride;
    private int arrowX;
    /**
     * Scene drawn alone when state is 1, shared by all lists and released by clearOverlay.
     */
    static GameScene activeOverlay;
    
    /**
     * Chooses which shared font each of the header, body and footer slots uses, plus the header
     * text color and the normal and focused body text colors.
     */
    final void setStyle(final int slot0, final int slot1, final int slot2, final int foreground, final int textColor, final int focusColor) {
        this.slotIndexes[0] = slot0;
        this.slotIndexes[1] = slot1;
        this.slotIndexes[2] = slot2;
        this.foregroundColor = foreground;
        this.textColor = textColor;
        this.focusColor = focusColor;
    }
    
    /**
     * All three fonts are read for their heights at once, so each must be non-null.
     */
    public static void setFonts(final BitmapFont font0, final BitmapFont font1, final BitmapFont font2) {
        ItemList.fonts = new BitmapFont[3];
        ItemList.fonts[0] = font0;
        ItemList.fonts[1] = font1;
        ItemList.fonts[2] = font2;
        ItemList.fontHeights = new int[3];
        ItemList.fontHeights[0] = ItemList.fonts[0].getHeight();
        ItemList.fontHeights[1] = ItemList.fonts[1].getHeight();
        ItemList.fontHeights[2] = ItemList.fonts[2].getHeight();
    }
    
    /**
     * Starts with no entries, background -1 and timeout -1; the body and footer font indexes start
     * at -2 and -1, the values resolveFonts passes to setFontIndex until setFontIndexes runs.
     */
    public ItemList(final int type) {
        this.paddings = new int[] { 0, 0, 0 };
        this.slotIndexes = new int[] { 0, 1, 2 };
        this.innerX = 0;
        this.textX = 0;
        this.textY = 0;
        this.parent = null;
        this.state = 0;
        this.lineHeight = 0;
        this.visible = false;
        this.background = -1;
        this.anchor = 0;
        this.color = 0;
        this.spacing = 0;
        this.hasTitle = false;
        this.entries = new Vector();
        this.spriteIds = new Vector();
        this.softKeySprite = null;
        this.cursorIndex = -1;
        this.titleIndex = -1;
        this.title = null;
        this.subtitle = null;
        this.leftKey = null;
        this.rightKey = null;
        this.leftArrowKey = null;
        this.rightArrowKey = null;
        this.helpKey = null;
        this.maxWidth = 65;
        this.scrollBarWidth = 25;
        this.flags = 0;
        this.headerFont = null;
        this.bodyFont = null;
        this.footerFont = null;
        this.textColor = 0;
        this.focusColor = 0;
        this.foregroundColor = 0;
        this.headerFontIndex = 0;
        this.bodyFontIndex = -2;
        this.footerFontIndex = -1;
        this.label = null;
        this.labelX = 0;
        this.labelY = 0;
        this.labelAnchor = Graphics.TOP | Graphics.LEFT;
        this.mode = 0;
        this.headerHeight = 0;
        this.scrollRange = 0;
        this.tailHeight = 0;
        this.firstVisibleIndex = 0;
        this.lastVisibleIndex = 0;
        this.selectedIndex = 0;
        this.scrollOffset = 0;
        this.defaultCommand = null;
        this.secondaryCommand = null;
        this.expireTime = -1L;
        this.timeoutMs = -1L;
        this.scrollable = false;
        this.touched = false;
        this.locked = false;
        this.startX = 0;
        this.topY = 0;
        this.width = 0;
        this.height = 0;
        this.regionX = 0;
        this.regionY = 0;
        this.regionWidth = 0;
        this.regionHeight = 0;
        this.originY = 0;
        this.originX = 0;
        this.bottomY = 0;
        this.selectSpriteId = -1;
        this.upSpriteId = -1;
        this.downSpriteId = -1;
        this.upArrowYOverride = 0;
        this.downArrowYOverride = 0;
        this.arrowX = 0;
        this.type = type;
    }
    
    /**
     * Arrow positions set here replace the ones computed in paint only when non-zero; the two
     * sprite ids only feed the frame check in layoutItems.
     */
    public final void setSpriteLayout(final int upSpriteId, final int downSpriteId, final int upArrowY, final int downArrowY, final int arrowX) {
        this.upSpriteId = upSpriteId;
        this.downSpriteId = downSpriteId;
        this.upArrowYOverride = upArrowY;
        this.downArrowYOverride = downArrowY;
        this.arrowX = arrowX;
    }
    
    /**
     * A zero width or height is filled in by layoutItems from the screen size.
     */
    public final void setOrigin(final int originX, final int originY, final int width, final int height) {
        this.originX = originX;
        this.originY = originY;
        this.height = height;
        this.width = width;
    }
    
    /**
     * Keeps any width and height set earlier.
     */
    public final void setOrigin(final int originX, final int originY) {
        this.originX = originX;
        this.originY = originY;
    }
    
    /**
     * Adds an empty title line; layoutItems gives it zero height and also zeroes the height of the
     * header marker, removing the 5-pixel gap under the title.
     */
    final void addEmptyLine() {
        this.insertLine("", 0);
    }
    
    final void addLine(final String s) {
        this.insertLine(s, 0);
    }
    
    /**
     * Keeps title lines in call order by inserting before the existing header marker, e.g. lines A
     * then B give [A, B, marker, ...]. Only the first call creates the marker, with a spacer of
     * gap pixels between the line and the marker when gap is not zero.
     */
    final void insertLine(final String s, final int gap) {
        this.hasTitle = true;
        for (int i = 0; i < this.entries.size(); ++i) {
            if (ItemList.headerMarker == ((ListEntry)this.entries.elementAt(i)).content) {
                this.entries.insertElementAt(new ListEntry(s), i);
                return;
            }
        }
        if (gap != 0) {
            final ListEntry listEntry = new ListEntry(null, null);
            listEntry.setHeight(gap);
            this.entries.insertElementAt(new ListEntry(s), 0);
            this.entries.insertElementAt(listEntry, 1);
            this.entries.insertElementAt(new ListEntry(ItemList.headerMarker), 2);
            return;
        }
        this.entries.insertElementAt(new ListEntry(s), 0);
        this.entries.insertElementAt(new ListEntry(ItemList.headerMarker), 1);
    }
    
    /**
     * Adds the footer marker before the first footer line; every line is appended at the end, so
     * entries added afterwards land after the footer.
     */
    final void appendFooter(final String s) {
        if (s == null) {
            return;
        }
        for (int i = this.entries.size() - 1; i >= 0; --i) {
            if (ItemList.footerMarker == ((ListEntry)this.entries.elementAt(i)).content) {
                this.entries.addElement(new ListEntry(s));
                return;
            }
        }
        this.entries.addElement(new ListEntry(ItemList.footerMarker));
        this.entries.addElement(new ListEntry(s));
    }
    
    /**
     * Spacer with flag 1, which isSelectable rejects and which is dropped from tailHeight when it
     * is trailing.
     */
    final void addSeparator(final int separatorHeight) {
        final ListEntry listEntry = new ListEntry(null, null);
        listEntry.setHeight(separatorHeight);
        listEntry.addFlags(1);
        this.entries.addElement(listEntry);
    }
    
    /**
     * Selectable entry: its message is returned by getSelectedCommand, and paintTextItem gives the
     * focus color only to entries that have one.
     */
    final void addItem(final String s, final Message message) {
        if (s == null) {
            return;
        }
        this.entries.addElement(new ListEntry(s, message));
    }
    
    final void addItemWithFlags(final String s, final Message message, final int entryFlags) {
        if (s == null) {
            return;
        }
        final ListEntry listEntry = new ListEntry(s, message);
        listEntry.addFlags(entryFlags);
        this.entries.addElement(listEntry);
    }
    
    /**
     * Text-only entry with no action, so it gets no focus color even when selected.
     */
    final void addTextItem(final String s) {
        if (s == null) {
            return;
        }
        this.entries.addElement(new ListEntry(s));
    }
    
    final void addTextItemWithFlags(final String s, final int entryFlags) {
        if (s == null) {
            return;
        }
        final ListEntry listEntry = new ListEntry(s);
        listEntry.addFlags(entryFlags);
        this.entries.addElement(listEntry);
    }
    
    /**
     * -1 means no sprite and is not stored.
     */
    final void addSprite(final int spriteId) {
        if (-1 == spriteId) {
            return;
        }
        this.spriteIds.addElement(new Integer(spriteId));
    }
    
    /**
     * The component takes no height of its own; paint places it against the text line before it,
     * and it counts as focused when that line is selected.
     */
    final void addComponent(final DrawCommand drawCommand, final int entryFlags) {
        if (drawCommand == null) {
            return;
        }
        final ListEntry listEntry = new ListEntry(drawCommand);
        listEntry.addFlags(entryFlags);
        this.entries.addElement(listEntry);
    }
    
    /**
     * Returns without work when no background image is set and the state is not 2.
     */
    final void layoutItems(final ScreenBuffer screenBuffer, final int margin, final ResourceCache resourceCache) {
        if (this.background == -1 && this.state != 2) {
            return;
        }
        // Loads the background and sprites into the cache, resolves fonts, fixes the list area,
        // then measures each entry once, storing its height and replacing string content with
        // encoded bytes for paint.
        if (this.background != -1) {
            resourceCache.loadResource(0, this.background);
        }
        for (int i = 0; i < this.spriteIds.size(); ++i) {
            resourceCache.getSprite((int)this.spriteIds.elementAt(i));
        }
        Sprite sprite = null;
        if (this.upSpriteId != -1) {
            sprite = resourceCache.getSprite(this.upSpriteId);
        }
        if (this.downSpriteId != -1) {
            sprite = resourceCache.getSprite(this.downSpriteId);
        }
        // Only the sprite fetched last is checked: the down sprite when both ids are set.
        if (sprite != null && sprite.count > 0) {
            this.addFlags(1);
        }
        this.resolveFonts();
        this.startX = this.originX;
        this.topY = this.originY;
        if (this.height == 0) {
            // Default height fills the screen below originY, minus a 4-pixel margin.
            this.height = screenBuffer.height - this.originY - 4;
        }
        if (this.width == 0) {
            this.width = screenBuffer.width;
        }
        this.regionX = 0;
        this.regionY = 0;
        this.regionWidth = screenBuffer.width;
        this.regionHeight = screenBuffer.height;
        if (this.width > this.regionWidth) {
            this.width = this.regionWidth;
        }
        // Example: topY 20, height 136 and body font height 12 give bottomY 20 + 136 - 4 - 12 =
        // 140.
        this.bottomY = this.topY + this.height - 4 - this.getFontHeight(1);
        this.headerHeight = 0;
        this.scrollRange = 0;
        this.tailHeight = 0;
        this.firstVisibleIndex = 0;
        this.lastVisibleIndex = -1;
        // Without a title there is no header, so measuring starts in the body.
        boolean inHeader = this.hasTitle;
        boolean inBody = !inHeader;
        boolean emptyHeaderLine = false;
        for (int j = 0; j < this.entries.size(); ++j) {
            final ListEntry listEntry = (ListEntry)this.entries.elementAt(j);
            final Object content = listEntry.content;
            int itemHeight;
            if (content instanceof String) {
                String s = (String)content;
                byte[] encoded = screenBuffer.toBytes(s);
                // Room for body text, e.g. width 128 and margin 8 leave 116 pixels.
                final int available = this.width - margin - 4;
                int iconWidth = 0;
                // An entry with flag 8192 wraps narrower by the next component's width plus 4,
                // e.g. a 20-pixel component narrows 116 to 92.
                if (listEntry.hasFlag(8192)) {
                    iconWidth = this.getComponentWidth(j) + 4;
                }
                if (inHeader) {
                    if (s.length() > 0) {
                        // Title lines wrap at the full screen width in the header font; an empty
                        // one sets emptyHeaderLine for the header entries after it.
                        itemHeight = this.getFontHeight(0) * this.getFont(0).countLines(encoded, screenBuffer.width);
                    }
                    else {
                        emptyHeaderLine = true;
                        itemHeight = 0;
                    }
                }
                else if (listEntry.hasFlag(1024)) {
                    // single-line entry, cut with an ellipsis when it is too wide
                    final BitmapFont font = this.getFont(1);
                    if (font.measure(font.encode(s)) > this.width) {
                        // Keeps the prefix that fits in the room left after the ellipsis, e.g. 116
                        // pixels minus the width of "...".
                        s = new StringBuffer().append(s.substring(0, font.fitLength(s, available - font.measureText("...")))).append("...").toString();
                    }
                    encoded = font.encode(s);
                    itemHeight = this.getFontHeight(1);
                }
                else {
                    itemHeight = this.getFontHeight(1) * this.getFont(1).countLines(encoded, available - iconWidth);
                }
                // From here on this entry's content is a byte array, which paint expects.
                listEntry.content = encoded;
                if (inHeader) {
                    this.headerHeight += itemHeight;
                }
                else if (inBody) {
                    this.scrollRange += itemHeight;
                }
            }
            else if (content instanceof DrawCommand) {
                // Components add nothing; paint positions them against the preceding text line.
                itemHeight = 0;
            }
            else if (content == null && listEntry.action == null) {
                // Spacer: keeps the height it was created with.
                itemHeight = listEntry.getHeight();
                if (inHeader) {
                    this.headerHeight += itemHeight;
                }
                else if (inBody) {
                    this.scrollRange += itemHeight;
                }
            }
            else {
                // Markers and any other entries that are not text, components or spacers take 5
                // pixels, except in a header that had an empty line.
                itemHeight = 5;
                if (inHeader) {
                    if (emptyHeaderLine) {
                        itemHeight = 0;
                    }
                    this.headerHeight += itemHeight;
                }
                else if (inBody) {
                    this.scrollRange += itemHeight;
                }
            }
            listEntry.setHeight(itemHeight);
            if (ItemList.headerMarker == content) {
                inHeader = false;
                inBody = true;
                // Entries before this one are title lines and can never be selected.
                this.firstVisibleIndex = j + 1;
            }
            this.lastVisibleIndex = j;
        }
        // Starts on the first entry with flag 4096, or index 0, which selectIndex then moves onto
        // a selectable entry.
        int initialIndex = 0;
        for (int k = 0; k < this.entries.size(); ++k) {
            if (((ListEntry)this.entries.elementAt(k)).hasFlag(4096)) {
                initialIndex = k;
                break;
            }
        }
        this.selectedIndex = this.selectIndex(initialIndex);
        // Clears bit 2, so scrolling after layout is limited to a third of the view until the bit
        // is set again.
        this.flags &= 0xFFFFFFFD;
        this.tailHeight = this.scrollRange;
        // trailing spacers and disabled entries do not count towards the scrollable height
        for (int l = this.entries.size() - 1; l >= 0; --l) {
            final ListEntry entry = (ListEntry)this.entries.elementAt(l);
            // Stops at the last entry that has content or an action and lacks flag 1; every entry
            // after it is removed from tailHeight.
            if (entry.content != null || entry.action != null) {
                if (!entry.hasFlag(1)) {
                    break;
                }
            }
            this.tailHeight -= entry.getHeight();
        }
    }
    
    /**
     * Looks up the three slot fonts and sets each one's font index; the BitmapFont objects are
     * shared between lists, so this runs before every layout and paint.
     */
    private void resolveFonts() {
        this.headerFont = ItemList.fonts[this.slotIndexes[0]];
        this.bodyFont = ItemList.fonts[this.slotIndexes[1]];
        this.footerFont = ItemList.fonts[this.slotIndexes[2]];
        if (this.headerFont != null) {
            this.headerFont.setFontIndex(this.headerFontIndex);
        }
        if (this.bodyFont != null) {
            this.bodyFont.setFontIndex(this.bodyFontIndex);
        }
        if (this.footerFont != null) {
            this.footerFont.setFontIndex(this.footerFontIndex);
        }
    }
    
    /**
     * State 1 draws only the active overlay; any other state fills the region, then draws the
     * background, entries, sprites, soft keys, label and scroll arrows in that order, so later
     * steps paint over earlier ones.
     */
    final void paint(final ScreenBuffer screenBuffer, final Scene scene, final int margin, final ResourceCache resourceCache) {
        final boolean drawSoftKeys = true;
        this.resolveFonts();
        this.textX = 0;
        this.textY = 0;
        this.innerX = 0;
        switch (this.state) {
            case 1: {
                // During a song or a transition nothing is drawn.
                if (ItemList.activeOverlay != null && !MainCanvas.inSong && !MainCanvas.transitioning) {
                    ItemList.activeOverlay.render(screenBuffer);
                    return;
                }
                return;
            }
            default: {
                final Graphics graphics = screenBuffer.getGraphics();
                screenBuffer.resetClip();
                screenBuffer.setClip(this.regionX, this.regionY, this.regionWidth, this.regionHeight);
                graphics.setColor(this.color);
                graphics.fillRect(this.regionX, this.regionY, this.regionWidth, this.regionHeight);
                if (-1 != this.background) {
                    final Image background;
                    // A missing image turns the region black instead.
                    background = (Image) resourceCache.loadResource(0, this.background);
                    if (background != null) {
                        graphics.drawImage(background, this.regionX + this.regionWidth / 2, this.regionY + this.regionHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    else {
                        graphics.setColor(0);
                        graphics.fillRect(this.regionX, this.regionY, this.regionWidth, this.regionHeight);
                    }
                }
                boolean inHeader = this.hasTitle;
                boolean inBody = !inHeader;
                // Any upward scroll means entries sit above the view.
                final boolean showUpArrow = this.scrollOffset < 0;
                boolean showDownArrow = false;
                boolean fits = true;
                int y = this.topY;
                // Body height in pixels, kept for the down-arrow test after the loop.
                int visibleHeight = this.bottomY - (this.topY + this.headerHeight);
                for (int i = 0; i < this.entries.size(); ++i) {
                    final ListEntry listEntry = (ListEntry)this.entries.elementAt(i);
                    final Object content = listEntry.content;
                    if (content == null && listEntry.action == null) {
                        // Spacers move the pen down and also move the anchor line for the
                        // components that follow.
                        y += listEntry.getHeight();
                        this.textY = y;
                    }
                    else if (ItemList.headerMarker == content) {
                        inHeader = false;
                        inBody = true;
                        // Body entries start below the header, shifted by scrollOffset.
                        y = this.topY + this.headerHeight + this.scrollOffset;
                    }
                    else {
                        if (inBody) {
                            if (this.bodyFont != null) {
                                screenBuffer.setFont(this.bodyFont);
                            }
                            else {
                                screenBuffer.resetClip();
                            }
                            visibleHeight = this.bottomY - (this.topY + this.headerHeight);
                            // After the first body entry that did not fit, the rest are skipped,
                            // but any one without flag 1 still asks for the down arrow.
                            if (!fits) {
                                if (!listEntry.hasFlag(1)) {
                                    showDownArrow = true;
                                }
                                continue;
                            }
                            else if (y + screenBuffer.getLineHeight() >= this.bottomY && this.selectedIndex != i - 1 && this.type != 3 && !listEntry.hasFlag(48)) {
                                if (!listEntry.hasFlag(1)) {
                                    showDownArrow = true;
                                }
                                fits = false;
                                continue;
                            }
                        }
                        if (content instanceof byte[]) {
                            if (!inHeader) {
                                // Body text is clipped to the band between the header and bottomY,
                                // 128 pixels wide, so scrolled lines cannot draw over the header
                                // or the soft-key area.
                                graphics.setClip(0, this.topY + this.headerHeight, 128, this.bottomY - (this.topY + this.headerHeight));
                            }
                            this.paintTextItem(screenBuffer, inHeader, inBody, y, i, content, listEntry, resourceCache);
                        }
                        else if (content instanceof DrawCommand) {
                            final DrawCommand drawCommand = (DrawCommand)content;
                            boolean focused = false;
                            screenBuffer.setClipEnabled(true);
                            // A component is focused when the text line just before it is
                            // selected.
                            if (this.selectedIndex == i - 1) {
                                focused = true;
                            }
                            // Components with flag 128 appear only while focused.
                            if (!listEntry.hasFlag(128) || (listEntry.hasFlag(128) && focused)) {
                                if (listEntry.hasFlag(256)) {
                                    drawCommand.draw(screenBuffer, 0, 0, focused, true);
                                }
                                else if (listEntry.hasFlag(16)) {
                                    if (listEntry.hasFlag(2048)) {
                                        // Flag 2048 puts the component at an x computed from the
                                        // screen width and the component's size, 4 pixels below
                                        // the anchor line.
                                        drawCommand.draw(screenBuffer, GameConfig.getWidth() - drawCommand.getWidth() * 5 - (drawCommand.getHeight() << 2) - 2, this.textY + 4, focused, false);
                                    }
                                    else {
                                        // Draws just after the anchor text, using the offset
                                        // captured from drawBytes.
                                        drawCommand.draw(screenBuffer, this.textX + this.innerX, this.textY, focused, false);
                                    }
                                }
                                else if (listEntry.hasFlag(32)) {
                                    if (listEntry.hasFlag(4)) {
                                        drawCommand.draw(screenBuffer, this.startX, this.textY, focused, false);
                                    }
                                    else if (listEntry.hasFlag(512) && focused) {
                                        // When focused, the unfocused look is drawn first and the
                                        // focused look over it.
                                        drawCommand.draw(screenBuffer, this.textX - drawCommand.getLeftInset(), this.textY, false, false);
                                        drawCommand.draw(screenBuffer, this.textX - drawCommand.getLeftInset(), this.textY, true, false);
                                    }
                                    else {
                                        drawCommand.draw(screenBuffer, this.textX - drawCommand.getLeftInset(), this.textY, focused, false);
                                    }
                                }
                                else if (listEntry.hasFlag(64)) {
                                    if (listEntry.hasFlag(2)) {
                                        // Flag 2 centers the component's span on the screen at the
                                        // pen position.
                                        drawCommand.draw(screenBuffer, screenBuffer.width / 2 - drawCommand.getSpan() / 2, y + drawCommand.getTopInset(), false, false);
                                    }
                                    else {
                                        drawCommand.draw(screenBuffer, this.textX, y + drawCommand.getTopInset(), false, false);
                                    }
                                }
                            }
                            screenBuffer.setClipEnabled(false);
                        }
                        // Components have height 0, so only text, markers and action entries move
                        // the pen here.
                        y += listEntry.getHeight();
                    }
                }
                // Sprites listed with addSprite draw over the entries.
                for (int j = 0; j < this.spriteIds.size(); ++j) {
                    final Sprite sprite = resourceCache.getSprite((int)this.spriteIds.elementAt(j));
                    if (sprite != null) {
                        sprite.draw(screenBuffer);
                    }
                }
                if (drawSoftKeys) {
                    // The cursorIndex frame, near the bottom-right corner, takes priority over the
                    // title text at the bottom left.
                    if (this.cursorIndex != -1 && this.softKeySprite != null) {
                        this.softKeySprite.frame = this.cursorIndex;
                        this.softKeySprite.drawAt(screenBuffer, screenBuffer.width - this.softKeySprite.bounds.getWidth(0, 0) / 2, screenBuffer.height - this.softKeySprite.bounds.getHeight() / 2);
                    }
                    else if (this.title != null) {
                        screenBuffer.setColor(16777215);
                        screenBuffer.setClip(0, 0, screenBuffer.width, screenBuffer.height);
                        if (this.subtitle == null) {
                            this.subtitle = "";
                        }
                        screenBuffer.drawText(this.title, 4, screenBuffer.height - screenBuffer.getLineHeight() - 4, 0);
                    }
                    // The titleIndex frame, near the bottom-left corner, takes priority over the
                    // subtitle, right-aligned 4 pixels from the edge.
                    if (this.titleIndex != -1 && this.softKeySprite != null) {
                        this.softKeySprite.frame = this.titleIndex;
                        this.softKeySprite.drawAt(screenBuffer, this.softKeySprite.bounds.getWidth(0, 0) / 2, screenBuffer.height - this.softKeySprite.bounds.getHeight() / 2);
                    }
                    else if (this.subtitle != null) {
                        screenBuffer.setColor(16777215);
                        screenBuffer.setClip(0, 0, screenBuffer.width, screenBuffer.height);
                        if (this.title == null) {
                            this.title = "";
                        }
                        screenBuffer.drawText(this.subtitle, screenBuffer.width - screenBuffer.measureText(this.subtitle) - 4, screenBuffer.height - screenBuffer.getLineHeight() - 4, Graphics.LEFT);
                    }
                }
                screenBuffer.setClip(0, 0, screenBuffer.width, screenBuffer.height);
                if (this.label != null) {
                    // The label is drawn with the body font and the normal text color, using the
                    // anchor set by setLabel or addLabel.
                    screenBuffer.setFont(this.bodyFont);
                    screenBuffer.getStyle().setLabel(this.label);
                    screenBuffer.getStyle().setColor(this.textColor);
                    screenBuffer.drawText(this.label, this.labelX, this.labelY, this.labelAnchor);
                }
                try {
                    // Example: visibleHeight 100, scrollOffset -30 and tailHeight 140 give 130 <
                    // 140, so more content lies below.
                    if (visibleHeight - this.scrollOffset < this.tailHeight) {
                        showDownArrow = true;
                    }
                    int upArrowY = 0;
                    // Sprites 6 and 7 serve as the up and down arrows; their default positions are
                    // just under the header and just above bottomY.
                    final Sprite upSprite = resourceCache.getSprite(6);
                    if (upSprite != null) {
                        upArrowY = this.topY + this.headerHeight + resourceCache.getSprite(6).getHeight();
                    }
                    else {
                        System.out.println("spr= nullll");
                    }
                    int downArrowY = 0;
                    final Sprite downSprite = resourceCache.getSprite(7);
                    if (downSprite != null) {
                        downArrowY = this.bottomY - downSprite.getHeight();
                    }
                    // Non-zero values from setSpriteLayout replace the computed positions.
                    if (this.upArrowYOverride != 0) {
                        upArrowY = this.upArrowYOverride;
                    }
                    if (this.downArrowYOverride != 0) {
                        downArrowY = this.downArrowYOverride;
                    }
                    if (showUpArrow) {
                        final Sprite upArrow = resourceCache.getSprite(6);
                        if (upArrow != null) {
                            resourceCache.getSprite(6).drawAt(screenBuffer, this.arrowX, upArrowY);
                        }
                    }
                    if (showDownArrow) {
                        final Sprite downArrow = resourceCache.getSprite(7);
                        if (downArrow != null) {
                            downArrow.drawAt(screenBuffer, this.arrowX, downArrowY);
                        }
                    }
                }
                catch (Exception ex) {
                    System.out.println("aaaaaaaaaaaa");
                    ex.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Draws one encoded text entry: title lines centered in the header font, body lines
     * left-aligned or centered. For a body line it records where the line went, so that components
     * after it can be placed.
     */
    private void paintTextItem(final ScreenBuffer screenBuffer, final boolean inHeader, final boolean inBody, final int y, final int index, final Object content, final ListEntry listEntry, final ResourceCache resourceCache) {
        try {
            int componentWidth = 0;
            if (listEntry.hasFlag(8192)) {
                componentWidth = this.getComponentWidth(index) + 4;
            }
            final byte[] array = (byte[])content;
            int x;
            // Flag 4 left-aligns the line after any attached component's width; otherwise it is
            // centered on the screen.
            if (listEntry.hasFlag(4)) {
                x = this.startX + componentWidth;
            }
            else {
                x = screenBuffer.width / 2 - screenBuffer.measureBytes(array) / 2;
            }
            screenBuffer.getStyle().setColor(this.textColor);
            if (index == this.selectedIndex) {
                // Only a selectable entry with an action gets the focus color and the selection
                // sprite beside it.
                if (this.isSelectable(index) && ((ListEntry)this.entries.elementAt(index)).action != null) {
                    screenBuffer.getStyle().setColor(this.focusColor);
                    if (this.selectSpriteId != -1) {
                        final Sprite sprite;
                        if ((sprite = resourceCache.getSprite(this.selectSpriteId)) != null) {
                            // Places the selection sprite left of the text, centered on the line,
                            // plus the configured icon offsets.
                            sprite.x = x - sprite.image.getWidth() + GameConfig.getIconOffsetX();
                            sprite.y = y + screenBuffer.getLineHeight() / 2 + GameConfig.getIconOffsetY();
                        }
                    }
                }
            }
            else {
                screenBuffer.getStyle().setColor(this.textColor);
            }
            if (inHeader) {
                if (this.headerFont != null) {
                    screenBuffer.setFont(this.headerFont);
                    screenBuffer.getStyle().setColor(this.foregroundColor);
                }
                screenBuffer.drawBytes(array, screenBuffer.width / 2, y, Graphics.HCENTER);
                // Header lines return before textX and textY are set, so a component after a title
                // line uses the last body anchor.
                return;
            }
            if (inBody) {
                // innerX keeps bits 10 to 17 of the drawBytes result, which components with flag
                // 16 read.
                this.innerX = (screenBuffer.drawBytes(array, x, y, Graphics.LEFT) >> 10 & 0xFF);
                this.textX = this.startX + x;
                this.textY = y;
            }
        }
        catch (Exception ex) {
            Platform.logError(new StringBuffer().append("error in DrawTBA:) ").append(ex).toString());
        }
    }
    
    public final int getSelectedIndex() {
        return this.selectedIndex;
    }
    
    /**
     * Moves the selection toward index and returns the resulting index. Targets outside the
     * selectable range are clamped to its first or last entry. If the current entry is selectable
     * and still needs scrolling in the direction of the move, only the scroll happens and the
     * selection stays.
     */
    public final int selectIndex(int index) {
        final int size = this.entries.size();
        // An empty list keeps the old index.
        if (size <= 0) {
            return this.selectedIndex;
        }
        int firstSelectable = -1;
        int lastSelectable = -1;
        for (int i = 0; i < size; ++i) {
            if (this.isSelectable(i)) {
                if (firstSelectable == -1) {
                    firstSelectable = i;
                }
                if (i > lastSelectable) {
                    lastSelectable = i;
                }
            }
        }
        if (index > lastSelectable || index < firstSelectable) {
            if (index > lastSelectable) {
                index = lastSelectable;
                this.scrollToSelection(true);
            }
            else {
                index = firstSelectable;
                this.scrollToSelection(false);
                // Going before the first selectable entry also snaps the view back to the top.
                this.scrollOffset = 0;
            }
        }
        final boolean forward = index > this.selectedIndex;
        // Example: while the selected item's lower edge is below bottomY, a forward move only
        // scrolls up; the selection moves once the item fits.
        if (this.isSelectable(this.selectedIndex) && this.scrollToSelection(forward)) {
            return this.selectedIndex;
        }
        try {
            // Wraps negative targets, e.g. -1 in a 6-entry list becomes 5; the finally block then
            // scrolls toward the new selection on every return below.
            while (index < 0) {
                index += size;
            }
            index %= size;
            if (this.isSelectable(index)) {
                this.selectedIndex = index;
                return this.selectedIndex;
            }
            final int previousIndex = this.selectedIndex;
            final int step = forward ? 1 : -1;
            this.selectedIndex = index;
            for (int j = 0; j < size; ++j) {
                if (this.isSelectable(this.selectedIndex)) {
                    return this.selectedIndex;
                }
                // Steps forward or backward with wrap-around, trying each entry at most once
                // before the previous selection is restored.
                this.selectedIndex = (this.selectedIndex + step + size) % size;
            }
            this.selectedIndex = previousIndex;
            return this.selectedIndex;
        }
        finally {
            this.scrollToSelection(forward);
        }
    }
    
    /**
     * True only for entries between firstVisibleIndex and lastVisibleIndex without flag 1, so
     * title lines, spacers and separators are skipped.
     */
    private boolean isSelectable(final int index) {
        if (index >= 0 && index < this.entries.size() && index >= this.firstVisibleIndex && index <= this.lastVisibleIndex) {
            if (((ListEntry)this.entries.elementAt(index)).hasFlag(1)) {
                return false;
            }
            return true;
        }
        return false;
    }
    
    /**
     * Shifts scrollOffset so the selected entry comes into view and returns whether it moved.
     * Moving forward checks the entry's lower edge against bottomY; moving backward checks its top
     * against the body top. Types 161 and 67 add 30 pixels of look-ahead forward and 38 backward.
     */
    private boolean scrollToSelection(boolean forward) {
        // Largest scroll per call, a third of the body height: with topY 20, headerHeight 20 and
        // bottomY 140, 100 / 3 gives 33.
        final int step = (this.bottomY - (this.topY + this.headerHeight)) / 3;
        int offset = 0;
        boolean inBody = !this.hasTitle;
        // Sums heights from the header marker (or from the start, without a title) up to the
        // selection, giving its offset within the body.
        for (int i = 0; i < this.selectedIndex; ++i) {
            final ListEntry listEntry = (ListEntry)this.entries.elementAt(i);
            if (listEntry.content == ItemList.headerMarker) {
                inBody = true;
            }
            if (inBody) {
                offset += listEntry.getHeight();
            }
        }
        final int itemOffset = offset;
        final ListEntry selected = (ListEntry)this.entries.elementAt(this.selectedIndex);
        int delta;
        if (forward) {
            // Example: offset 110, height 12 and scrollOffset 0 with the numbers above give 20 +
            // 20 + 110 + 12 + 0 + 4 = 166, past 140, so delta becomes -26.
            delta = this.topY + this.headerHeight + itemOffset + selected.getHeight() + this.scrollOffset + 4;
            if (this.type == 161 || this.type == 67) {
                delta += 30;
            }
            System.out.println(new StringBuffer().append("id - ").append(this.type).toString());
            if (delta > this.bottomY) {
                delta = -(delta - this.bottomY);
            }
            else {
                delta = 0;
            }
        }
        else {
            final int top = this.topY + this.headerHeight;
            int itemTop = top + itemOffset + this.scrollOffset;
            if (this.type == 161 || this.type == 67) {
                itemTop -= 38;
            }
            System.out.println(new StringBuffer().append("id - ").append(this.type).toString());
            if (itemTop < top) {
                delta = top - itemTop;
            }
            else {
                delta = 0;
            }
        }
        if (delta == 0) {
            return false;
        }
        // without flag 2 the list scrolls at most a third of the visible height per call
        if ((this.flags & 0x2) == 0x0) {
            // A delta of -26 fits within the 33-pixel step and is applied whole; -50 would move
            // only 33.
            if (delta < -step) {
                this.scrollOffset -= step;
            }
            else if (delta > step) {
                this.scrollOffset += step;
            }
            else {
                this.scrollOffset += delta;
            }
        }
        else {
            this.scrollOffset += delta;
        }
        // Keeps the offset between minus scrollRange and zero.
        if (this.scrollOffset > 0) {
            this.scrollOffset = 0;
        }
        if (this.scrollOffset < -this.scrollRange) {
            this.scrollOffset = -this.scrollRange;
        }
        return true;
    }
    
    /**
     * Returns the selected entry's own message, falling back to defaultCommand for entries without
     * one; null when the index is out of range.
     */
    public final Message getSelectedCommand() {
        final int selectedIndex;
        if ((selectedIndex = this.selectedIndex) < 0 || selectedIndex >= this.entries.size()) {
            return null;
        }
        final Message action;
        if ((action = ((ListEntry)this.entries.elementAt(selectedIndex)).action) != null) {
            return action;
        }
        return this.defaultCommand;
    }
    
    /**
     * True when the index lies inside the entries and that slot holds an entry.
     */
    public final boolean hasSelection() {
        final int selectedIndex;
        if ((selectedIndex = this.selectedIndex) < 0 || selectedIndex >= this.entries.size()) {
            return false;
        }
        if (this.entries.elementAt(selectedIndex) == null) {
            return false;
        }
        return true;
    }
    
    public final void addFlags(final int mask) {
        this.flags |= mask;
    }
    
    /**
     * Reports bit 1 of the list flags, which layoutItems sets when the last arrow sprite fetched
     * has frames.
     */
    public final boolean isLocked(final int mask) {
        return (this.flags & 0x1) > 0;
    }
    
    /**
     * The title text is drawn in the bottom-left corner unless a cursorIndex frame is set.
     */
    public final void setTitle(final String title, final Message rightKey) {
        this.title = title;
        this.rightKey = rightKey;
    }
    
    public final boolean hasCursor() {
        return this.cursorIndex > -1;
    }
    
    public final String getTitle() {
        return this.title;
    }
    
    /**
     * titleIndex selects a softKeySprite frame drawn near the bottom-left corner.
     */
    public final void setLeftCommand(final int titleIndex, final Message leftKey) {
        this.titleIndex = titleIndex;
        this.leftKey = leftKey;
    }
    
    /**
     * The subtitle is drawn right-aligned at the bottom unless a titleIndex frame is set.
     */
    public final void setSubtitle(final String subtitle, final Message leftKey) {
        this.subtitle = subtitle;
        this.leftKey = leftKey;
    }
    
    public final void setSoftKeySprite(final Sprite softKeySprite) {
        this.softKeySprite = softKeySprite;
    }
    
    public final void setCursorIndex(final int cursorIndex) {
        this.cursorIndex = cursorIndex;
    }
    
    public final void setTitleIndex(final int titleIndex) {
        this.titleIndex = titleIndex;
    }
    
    public final void setSpacing(final int spacing) {
        this.spacing = spacing;
    }
    
    public final int getScrollHeight() {
        return 0;
    }
    
    /**
     * Label drawn by paint with its top-left corner at the given point.
     */
    public final void setLabel(final String label, final int labelX, final int labelY) {
        this.label = label;
        this.labelX = labelX;
        this.labelY = labelY;
        this.labelAnchor = Graphics.TOP | Graphics.LEFT;
    }
    
    /**
     * Same label, but anchored at its bottom center.
     */
    public final void addLabel(final String s, final int x, final int y, final int style) {
        this.setLabel(s, x, y);
        this.labelAnchor = Graphics.HCENTER | Graphics.BOTTOM;
    }
    
    /**
     * Advances every listed sprite the cache can supply.
     */
    public final void updateImages(final ResourceCache resourceCache) {
        for (int size = this.spriteIds.size(), i = 0; i < size; ++i) {
            final Sprite sprite;
            if ((sprite = resourceCache.getSprite((int)this.spriteIds.elementAt(i))) != null) {
                sprite.update();
            }
        }
    }
    
    /**
     * The indexes go to the fonts through resolveFonts and also into paddings, which getFontHeight
     * adds to the font height.
     */
    public final void setFontIndexes(final int headerFontIndex, final int bodyFontIndex, final int footerFontIndex) {
        this.headerFontIndex = headerFontIndex;
        this.bodyFontIndex = bodyFontIndex;
        this.footerFontIndex = footerFontIndex;
        this.paddings[0] = headerFontIndex;
        this.paddings[1] = bodyFontIndex;
        this.paddings[2] = footerFontIndex;
    }
    
    /**
     * Height of the font in the given slot plus the padding stored at that font's position, e.g. a
     * 10-pixel font with padding 2 gives 12.
     */
    public final int getFontHeight(final int slot) {
        return ItemList.fontHeights[this.slotIndexes[slot]] + this.paddings[this.slotIndexes[slot]];
    }
    
    private BitmapFont getFont(final int slot) {
        return ItemList.fonts[this.slotIndexes[slot]];
    }
    
    /**
     * -1 disables expiry; any other duration counts from now, e.g. 3000 expires three seconds
     * after the call.
     */
    public final void setTimeout(final long duration) {
        if (duration == -1L) {
            this.expireTime = -1L;
        }
        else {
            this.expireTime = System.currentTimeMillis() + duration;
        }
        this.timeoutMs = duration;
    }
    
    public final long getExpireTime() {
        return this.expireTime;
    }
    
    /**
     * Releases and clears the shared overlay while holding the caller's lock, then refreshes the
     * screen outside the lock only if an overlay was released.
     */
    public static void clearOverlay(final Object lock) {
        boolean released = false;
        synchronized (lock) {
            if (ItemList.activeOverlay != null) {
                ItemList.activeOverlay.releaseResources();
                ItemList.activeOverlay = null;
                released = true;
            }
        }
        if (released) {
            Platform.refresh();
        }
    }
    
    // width of the component stored right after the given entry
    private int getComponentWidth(final int index) {
        // Zero when index has no following entry or that entry is not a component; layoutItems and
        // paintTextItem add 4 to the width for entries with flag 8192.
        if (this.entries == null) {
            return 0;
        }
        if (index < 0) {
            return 0;
        }
        if (index + 1 >= this.entries.size()) {
            return 0;
        }
        final Object content;
        if ((content = ((ListEntry)this.entries.elementAt(index + 1)).content) instanceof DrawCommand) {
            return ((DrawCommand)content).getWidth();
        }
        return 0;
    }
    
    static {
        ItemList.fonts = null;
        ItemList.fontHeights = null;
        // The markers are compared by identity, so no entry content can be mistaken for them.
        headerMarker = new Object();
        footerMarker = new Object();
        ItemList.activeOverlay = null;
    }
}
