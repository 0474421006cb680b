/*
 * Builds and draws a menu screen from one Vector of MenuItem entries, in which two shared marker
 * objects split title lines, scrollable content and footer lines. Callers fill the list through
 * the add methods and then call layoutItems once a DrawContext and AssetCache exist: it replaces
 * String content with encoded byte arrays, stores each entry's height in its size field, sums
 * topHeight and contentHeight and picks the first selection. render reads those fields every
 * frame, moving a y cursor shifted by scrollOffset and the drag totals, and records item positions
 * that findActionAt later hit-tests. setSelection and scrollToSelection move the highlight and the
 * scroll offset, while updateDrag and endDrag feed touch drags into the same cursor arithmetic.
 * setFonts must have run first, because slot heights and role fonts come from its static arrays.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A UI screen holding a list of items (text lines, sprites, text fields,
 * choosers) split into a title section and a scrollable content section.
 * {@link #layoutItems} computes the bounds and item heights, {@link #render}
 * draws the items and {@link #findActionAt(int,int)} maps touch input to actions.
 */
public final class Menu implements Instruments
{
    // layout elements
    public static BitmapFont[] fonts     = null;
    /**
     * Filled by setFonts with each font's line height; stays null until then, so getSlotHeight,
     * and with it layoutItems, throws a NullPointerException if called earlier.
     */
    private static int[]       fontHeights = null; // baked lineHeight per font slot
    /**
     * setMargins writes these by role position, but getSlotHeight reads them by slot number, so
     * margin and font agree only while slotMap sends each role to its own index, as the default
     * does.
     */
    private int[]         offsets           = { 0,0,0  }; // extra line gap per font slot
    /**
     * Each value indexes the three-entry fonts array, so it must be 0, 1 or 2.
     */
    private int[]         slotMap           = { 0,1,2  }; // role → font slot index

    /**
     * Written by drawTextItem for the last content line drawn and read by drawChooser to place a
     * chooser beside that line; render zeroes all three at the start of each frame.
     */
    private  int lineOffset  =0;
    private  int itemX = 0;
    private  int itemY = 0;

    /** Screen type — determines interaction model and available actions. */
    public final int type;

    public Menu parent    = null;        // drawn beneath this menu when it has an icon position

    /**
     * Mode 1 makes render paint only the shared overlay scene; mode 2 only affects the
     * early-return guard in layoutItems.
     */
    public int  mode = 0;
    /**
     * Selects how layoutItems derives bounds and content area: 0 full screen, 1 bottom-right
     * image, 2 image below the title, 3 centred image, 4 around the first text field. A nonzero
     * value also makes render draw parent first.
     */
    public int  iconPosition  = 0;
    
    public boolean processDeferred = false;
    /**
     * -1 means no background image; otherwise it is an image index within iconBank, passed to
     * AssetCache.getImage by layoutItems and render.
     */
    public int  background  =-1;
    public int  iconBank   = 0;
    /**
     * Fills the bounds rectangle at the start of every default-mode frame, before the background
     * image is drawn.
     */
    public int  backgroundColor = 0;

    /**
     * Height kept free at the bottom of the screen below the band drawn by drawExtraLines.
     */
    public  int gap = 0;

    /**
     * Set only by addTitle; layoutItems and render start in the title section while it is true,
     * otherwise index 0 is already content.
     */
    public  boolean hasTitleSection  = false;
    /** Sentinel marking section 1/2 transition in {@link #items}. */
    private static final Object sectionMarker = new Object();
    /** Sentinel marking section 2/3 transition in {@link #items}. */
    private static final Object bottomMarker   = new Object();

    /** All menu content in section order: title items before sectionMarker,
     *  content items after it, footer items after bottomMarker. */
    private final Vector items      = new Vector();
    /**
     * Integer sprite ids, drawn after all items in render and shifted by moveOverlaySprites.
     */
    private final Vector overlayIds = new Vector();
    public Sprite sprite         = null;
    /**
     * Frame indices into sprite for the top and bottom soft keys; -1 makes render fall back to
     * topText or bottomText.
     */
    public int        topIconIndex  = -1, bottomIconIndex  = -1;
    public String topText       = null;
    private String bottomText    = null;
    public Action bottomAction  = null;
    public Action backAction     = null;
    public Action leftAction    = null;
    public Action rightAction   = null;    
    public Action pendingTransition  = null;
	
	/**
	 * Recomputed by drawSubtitle each frame and by layout case 2; drawTitle reads the value left
	 * from the previous computation, starting from 65.
	 */
	private int titleY      = 65;
	private int titleGap      = 25;
    /**
     * drawTitle and drawSubtitle draw only when their string is non-null, and then dereference the
     * matching icon, so each icon must be set together with its text.
     */
    private String title      = null;
	private String subtitle   = null;
    private Image subtitleIcon = null;
    private Image titleIcon = null;
    private Vector extraLines = null;

    /**
     * Bit 1 is set by layoutItems when an arrow sprite animates; bit 2 makes scrollToSelection
     * apply the whole needed distance at once instead of steps of a third.
     */
    private int     flags = 0;        // multi-flag

    // Three rendering roles: [0]=top title, [1]=main content, [2]=bottom/action
    public BitmapFont topFont    = null;
    /**
     * applyOffsets overwrites all three role fonts from fonts and slotMap at the start of every
     * layoutItems and render call, so a value assigned here lasts only until then.
     */
    public BitmapFont mainFont   = null;
    public BitmapFont bottomFont = null;
	/**
	 * These values are passed to BitmapFont.setPage, so they pick font pages rather than being
	 * drawn as RGB colours.
	 */
	public int normalColor    = 0;
    public int selectedColor  = 0;
    public int extraColor     = 0;

    /**
     * Line gaps given to the role fonts by applyOffsets via setLineGap; the main font starts at
     * -6.
     */
    public int topMargin    = 0;
    public int mainMargin   = -6;
    public int bottomMargin = 0;
    /**
     * Drawn by drawFooter with mainFont on page normalColor at (footerX, footerY), using
     * footerAnchor as the Graphics anchor.
     */
    private String footerText = null;
    private int footerX = 0;
    private int footerY = 0;
    private int footerAnchor = Graphics.TOP | Graphics.LEFT;

    public int stackMask    = 0;
    /**
     * topHeight sums title-section heights and contentHeight sums scrollable heights; both are
     * rebuilt from zero by layoutItems.
     */
    private int topHeight         = 0;
    private int contentHeight     = 0;
    private int visibleHeight     = 0;    
    /**
     * Index range of selectable entries: the entry after the section marker (or 0) up to the last
     * index; isSelectable rejects anything outside it.
     */
    private int firstSelectable   = 0;
    private int lastSelectable    = 0;
    /**
     * -1 means no selection; setSelection is the only place that moves it apart from layoutItems
     * and findActionAt.
     */
    private int selectedIndex = -1;
    /**
     * Zero or negative, shifting content upward; scrollToSelection clamps it between
     * -contentHeight and 0.
     */
    private int scrollOffset  = 0;

    public Action defaultAction   = null;
    public Action fallbackAction  = null; // used when the top text or icon has no action of its own

    /**
     * timerEnd is an absolute System.currentTimeMillis value set by setTimer; timerDuration keeps
     * the requested length for the progress bar.
     */
    public long timerEnd = -1;
    private long timerDuration = -1;
    public boolean timed     = false;
    public boolean timerDone = false;
    public boolean paused    = false;

    // layout stuff - fields computed by layoutItems() and read by render()
    public int  contentX=0;
    public int  contentY=0;
    public int  contentWidth=0;
    public int  contentAreaHeight=0;

    /**
     * Rectangle that render clips to, fills with backgroundColor and centres the background image
     * in.
     */
    public int  boundX=0;
    public int  boundY=0;
    public int  boundWidth=0;
    public int  boundHeight=0;

    public int paddingY =0; // vertical padding from top
    public int paddingX =0; // horizontal padding from left
    public int bottomLimit = 0; // where the viewable area should end

    /**
     * Sprite drawn left of the selected line; render parks it off-screen at the start of each
     * frame and drawTextItem moves it back only for a selected interactive line.
     */
    public int cursorSpriteId = -1;

    /**
     * render draws the scroll arrows with sprites 6 and 7; the ids here are only looked up by
     * layoutItems to detect an animated sprite, while nonzero Y values replace the computed arrow
     * positions and arrowX is their x.
     */
    public int topArrowId = -1;
    public int bottomArrowId = -1;
    public int topArrowY =0;
    public int bottomArrowY =0;
    public int arrowX =0;
    
    /**
     * Shared by all menus; painted in mode 1 and freed by releaseOverlay.
     */
    public static GameScene overlay = null;
    public static int frameCount   = 0;
    
    /**
     * The chooser entry drawn with flag 512 while its line is selected; setSelection(-1) rewrites
     * its flags and forgets it.
     */
    private MenuItem pointedItem   = null;

    /**
     * Content band recorded by render and read by findActionAt. With the initial 0 and 432, no
     * text line can pass the test mi.y >= 432 and mi.y + height <= 0, so text is not hit-testable
     * until content has been drawn once.
     */
    private int lastBottom = 0;
    private int lastTop    = 340+ 92;

    /**
     * When true, findActionAt returns defaultAction for touches that hit nothing, and type 86
     * loses its bottom soft key.
     */
    public boolean alwaysShowDefault = false;
    /**
     * showBottomArrow is rebuilt every frame by render; showTopArrow is raised by an upward drag
     * and cleared when render snaps a downward drag back.
     */
    public boolean showBottomArrow = false;
    public boolean showTopArrow = false;
    /**
     * Once true, the lookahead check in render no longer raises the bottom arrow for lines near
     * the limit.
     */
    public boolean bottomSeen = false;
    public boolean hasMenuCommand = false;

    /**
     * Screen y of the drag start and of the last accepted sample; -1 means no drag in progress.
     */
    private int dragStartY=-1;
    private int dragLastY=-1;

    /**
     * dragDelta is the offset of the drag in progress and dragAccum the total of finished drags;
     * render adds both to the content cursor.
     */
    private int dragDelta =  0;
    private int dragAccum =  0;

    /**
     * Slot arguments index fonts and must be 0 to 2; the fonts and pages take effect on the next
     * layoutItems or render.
     */
    public final void setLayout(int topSlot, int mainSlot, int bottomSlot, int extraColor, int normalColor, int selectedColor)
    {
        this.slotMap[0] = topSlot;
        this.slotMap[1] = mainSlot;
        this.slotMap[2] = bottomSlot;
        this.extraColor    = extraColor;
        this.normalColor      = normalColor;
        this.selectedColor     = selectedColor;
    }

    /**
     * Must run before layoutItems, getSlotHeight or render on any menu, since all menus share
     * these static arrays. Line heights are captured once here, and getSlotHeight adds offsets to
     * these stored values rather than asking the fonts again.
     */
    public static void setFonts(BitmapFont titleFont, BitmapFont menuFont, BitmapFont songFont)
    {
        Menu.fonts = new BitmapFont[3];
        Menu.fonts[0] = titleFont;
        Menu.fonts[1] = menuFont;
        Menu.fonts[2] = songFont;
        Menu.fontHeights = new int[3];
        Menu.fontHeights[0] = Menu.fonts[0].getLineHeight();
        Menu.fontHeights[1] = Menu.fonts[1].getLineHeight();
        Menu.fontHeights[2] = Menu.fonts[2].getLineHeight();
    }

    /**
     * type drives usesBottomKey and the type 2 text soft keys in findActionAt.
     */
    public Menu(int type)
    {
        this.type = type;
    }

    public final void setIconIds(int topId, int bottomId, int topY, int bottomY, int x)
    {
        this.topArrowId    = topId;
        this.bottomArrowId    = bottomId;
        this.topArrowY =topY;
        this.bottomArrowY =bottomY;
        this.arrowX =x;
    }


    /**
     * A zero width or height is filled in by layoutItems from the screen size.
     */
    public final void setPadding( int pX, int pY, int w, int h )
    {
        paddingX=pX;
        paddingY=pY;
        contentAreaHeight=h;
        contentWidth=w;
    }

    /**
     * Moves the content origin but keeps the width and height set earlier.
     */
    public final void setOrigin( int pX, int pY )
    {
        paddingX=pX;
        paddingY=pY;
    }


    /**
     * An empty heading takes no height in layoutItems but sets its blank flag, so later non-text
     * title entries, the section marker included, take 0 pixels instead of 3.
     */
    public final void addBlank()
    {
        addHeading("");
    }

    /** Adds a line to the title section, before the section marker. */
    public final void addHeading(String s)
    {
        addTitle(s,0);
    }

    /**
     * If a section marker already exists, the line goes just before it and spacerHeight is ignored.
     * Otherwise the line, an optional spacer of spacerHeight pixels and the marker are inserted at index
     * 0, which pushes anything added earlier into the content section.
     */
    public final void addTitle(String s, int spacerHeight)
    {
        // Two calls addTitle("A",0) then addTitle("B",0) on an empty menu give [A, marker] and
        // then [A, B, marker], since the second finds the marker at index 1 and inserts before it.
        hasTitleSection = true;
        // Walk through section-1 elements (before sectionMarker )
        for ( int i = 0; i < items.size(); i++ )
        {
            Object c = ((MenuItem)items.elementAt( i )).content;
            // The marker is compared by identity, so the search still works after layoutItems has
            // replaced Strings with byte arrays.
            if ( sectionMarker  == c )
            {
                // Insert after section-1 content, before sectionMarker
                items.insertElementAt(new MenuItem(s), i);
                return;
            }
        }

        if (0!=spacerHeight)
        {
            // Null content with no action makes layoutItems count this spacer through its height()
            // into topHeight.
            MenuItem mi = new MenuItem(null,null);
            mi.size=spacerHeight;
            items.insertElementAt(new MenuItem(s), 0);       
            items.insertElementAt(mi, 1);
            items.insertElementAt(new MenuItem(sectionMarker ), 2);
        }
        else
        {
            items.insertElementAt(new MenuItem(s), 0);
            items.insertElementAt(new MenuItem(sectionMarker ), 1);
        }
    }

    /** Appends text after the bottomMarker.
     If no bottomMarker exists, one is appended at the end first. */
    public final void setFooter(String s)
    {
        // A null footer is ignored and does not create the bottom marker.
        if ( null == s )
        {
            return;
        }
        // layoutItems and render give bottomMarker no special role: it is sized as an ordinary
        // 3-pixel entry, and the footer lines after it are laid out and drawn as content.
        for ( int i = items.size() - 1; i >= 0; i-- )
        {
            Object c = ((MenuItem)items.elementAt( i )).content;
             if ( bottomMarker  == c )
            {
                items.addElement(new MenuItem(s));
                return;
            }
        }
         items.addElement(new MenuItem(bottomMarker ));
        items.addElement( new MenuItem( s ) );
    }

    /**
     * Adds a pixel-height spacer between menu items. The size parameter
     * specifies the number of pixels of blank space to insert.
     */
    public final void addSpace(int pixelHeight)
    {
        MenuItem mi = new MenuItem(null,null);
        mi.size=pixelHeight;
        // Flag 1 marks a separator: isSelectable rejects it, it is trimmed from visibleHeight when
        // trailing, and render does not raise the bottom arrow for it.
        mi.flags  = 1;
        items.addElement(  mi)  ;

    }

    public final void addItem(String s, Action action)    // pass null to use defaultAction
    {
        if ( null == s )
        {
            return;
        }
        // A null action means getSelectedAction falls back to defaultAction for this line.
        items.addElement(new MenuItem(s, action));
    }

    public final void addItemWithStyle(String s, Action act, int flags)    // pass null to use defaultAction
    {
        if ( null == s )
        {
            return;
        }
        MenuItem mi = new MenuItem(s, act);
        // Flags used on text lines include 4 for left alignment, 1024 for one line cut with an
        // ellipsis, 8192 for room beside the following chooser, 4096 for initial selection and 1
        // for a separator.
        mi.flags=flags;
        items.addElement(  mi)  ;
    }

     public final void addPlainText(String s) 
    {
        if ( null == s )
        {
            return;
        }
        // Without an action the line is still selectable in the content section, but isInteractive
        // returns false, so it is drawn without the selected page or cursor sprite.
        items.addElement(new MenuItem(s));
    }

       public final void addParagraph(String s, int flags) 
    {
        if ( null == s )
        {
            return;
        }
        MenuItem mi = new MenuItem(s);
        mi.flags=flags;
        items.addElement(  mi)  ;
    }


  public final void addOverlaySprite(int id)
    {
        if (-1 == id) // -1 means no sprite
        {
            return;
        }
        // Overlay sprites are drawn after all items and moved by their offset on every tick by
        // moveOverlaySprites.
        overlayIds.addElement(new Integer(id));
    }

    public final void setIconAction(int id, Action action)
    {
        if (-1 == id) // -1 means no sprite
        {
            return;
        }
        // The Integer content is drawn by render as the sprite at its own position, which also
        // becomes the hit-test position; layoutItems sizes it as 3 pixels.
        items.addElement(new MenuItem(new Integer(id), action));
    }

    /**
     * Adds a Chooser (input widget) to this menu.
     *
     * @param choice The Chooser to add
     * @param flags item flags controlling where and how the chooser is drawn
     */
    public final void addImage(Chooser choice, int flags)
    {
        if ( null == choice )
        {
            return;
        }
        // layoutItems gives a chooser zero height; drawChooser draws it beside the preceding entry
        // and shows its cursor when that entry is selected.
        MenuItem mi = new MenuItem(choice);
        mi.flags = flags;
        items.addElement(mi);
    }

    /**
     * Pre-calculates layout geometry (item heights, bounds, content area)
     * used by {@link #render} and for touch input mapping. The optional
     * background image selected by iconBank/background affects both bounds
     * and content area.
     */
    public final void layoutItems(final DrawContext gc, int extraX, AssetCache cas)
    {
        // Nothing sets iconPosition, which stays 0, so this guard never returns.
        if ( background == -1 && iconPosition != 0 && iconPosition != 4 && mode!=2)
        {
            return;
        }

        // Cases 1 to 3 of the switch below dereference this image, so they need background set.
        Image im = null;

        if (background!=-1)
        {
            im= (Image)cas.getImage(iconBank, background);
        }

        for(int i=0;i<overlayIds.size();i++)
        {
            int spriteId = ((Integer)overlayIds.elementAt(i)).intValue();
            cas.getSprite(spriteId);
        }

        Sprite anim = null;

        if (topArrowId!=-1)
        {
            anim =  cas.getSprite(topArrowId);
        }
        // bottomArrowId wins over topArrowId when both are set. An animated sprite sets menu flag 1.
        if (bottomArrowId!=-1)
        {
            anim =  cas.getSprite(bottomArrowId);
        }

        // Only an arrow sprite with a positive frameDelay sets menu flag 1.
        if(anim!=null&& anim.frameDelay>0)
        {
            addFlag(1);
        }

        // Resolves role fonts and line gaps before wrapText and getSlotHeight below depend on
        // them.
        applyOffsets();

        contentX = paddingX;
        contentY = paddingY;

        // For example, a 320-pixel screen with paddingY 30 gives a content height of 288.
        if (0==contentAreaHeight)
        {
            contentAreaHeight = gc.height  // entire screen
                - paddingY // padding down
                - 2;
        }

        if (0==contentWidth )
        {
            contentWidth = gc.width; // entire screen
        }

        // presume native no image background.
        boundX = 0;
        boundY = 0;
        boundWidth = gc.width;
        boundHeight = gc.height;

        switch (iconPosition)
        {
        case 0:
            break;
        case 1:
            // Positions 1 to 3 read the background image, so they need background set.
            boundX = gc.width  - im.getWidth();
            boundY = gc.height - im.getHeight();

            // On other devices the box is lifted 20 pixels; on SSC_QVGA it stays at the corner and
            // the content height shrinks by 20 instead.
            if (Assets.deviceType!=Assets.SSC_QVGA)
            {
                boundY -=20;
            }
            boundWidth = im.getWidth();
            boundHeight = im.getHeight();
            contentX = boundX +2;
            contentY = boundY +2;
            contentAreaHeight = boundHeight;
            if (Assets.deviceType == Assets.SSC_QVGA)
            {
                contentAreaHeight -= 20;
            }

            break;

        case 2:

            // For example, a 200-pixel image on a 240-pixel screen gives boundX 20, contentX 28
            // and contentWidth 184.
            titleY = Assets.headerHeight() + getSlotHeight(0) -4;

            boundX = gc.width/2 -im.getWidth()/2;
            boundY = titleY + titleGap;

            boundWidth = im.getWidth();
            boundHeight = im.getHeight();

            contentX = boundX+ 8;
            contentY = boundY + 2 + 15;
            contentWidth = boundWidth - 8 - 8;
            contentAreaHeight = boundHeight - 2;

            break;

        case 3:

            boundX = gc.width/2 -im.getWidth()/2;
            boundY = gc.height/2 -im.getHeight()/2;
            boundWidth = im.getWidth();
            boundHeight = im.getHeight();
            contentX = boundX+ 2;
            contentY = boundY + 2  + 10;
            break;

            case 4:

            // bounds follow the first text field
            for (int i=0;i<items.size();i++)
            {
                MenuItem element = (MenuItem) items.elementAt(i);
                Object obj = element.content;
                if (obj instanceof MultiTapTextField)
                {
                    MultiTapTextField mtif= (MultiTapTextField) obj;
                    boundX =  gc.width/2 - mtif.width / 2-1 ;
                    boundY =  2 * gc.height / 3;
                    boundWidth = mtif.width;
                    boundHeight = mtif.getHeight();
                    break;
                }
            }
            contentX = boundX+ 2;
            contentY = boundY + 2;
            break;

        }

        // Keeps text wrapping inside the bounds when a layout case narrows them below a width set
        // earlier.
        if (contentWidth>boundWidth)
        {
            contentWidth=boundWidth;
        }

        // One main line plus 2 pixels is kept free at the bottom. For example, contentY 20,
        // contentAreaHeight 298 and a 16-pixel line give 300.
        bottomLimit = contentY + contentAreaHeight -2 - getSlotHeight(1) ;

        // items from the top up to sectionMarker go into topHeight,
        // items after it go into contentHeight
        topHeight = 0;
        contentHeight = 0;
        visibleHeight = 0;
        firstSelectable = 0;
        lastSelectable  = -1;
        // The title section exists only once addTitle has set hasTitleSection. Without any title
        // text, every item from index 0 counts as content, and firstSelectable stays 0.
        boolean inTop    = hasTitleSection;
        boolean inContent = !inTop; // true when past the boundary

        // Once an empty title line is seen this stays 1 for the rest of the pass.
        int blank = 0;
        for ( int i = 0; i < items.size(); i++ )
        {
            MenuItem mi      = (MenuItem) items.elementAt( i );
            Object   content = mi.content;

             int lh = 0;
            if (content instanceof String)
            {

                // For example, contentWidth 200 and extraX 10 give 188; with flag 8192 and a
                // 30-pixel chooser next, pad 32 leaves 156 for wrapping.
                int width  = contentWidth - extraX - 2;

                int pad= 0;

                if (mi.hasFlag(8192))
                {
                    pad = getNextItemPad(i) + 2;
                }


                String s = (String) content;
                byte[] chars = gc.encodeText( s );
 
                int lines;
                if (inTop)
                {

                    if (s.length()>0)
                    {
                         // Title lines wrap at the full screen width, not contentWidth; two lines
                         // of an 18-pixel slot add 36 to topHeight.
                         lines = getFont(0).wrapText(chars, gc.width);
                         lh = lines * getSlotHeight(0) ;
                    }
                    else
                    {
                        blank = 1;
                    }


                }
                else if (mi.hasFlag(1024))
                {
                    // single line, cut with an ellipsis when too wide
                    BitmapFont f = getFont(1);

                    // The test uses contentWidth but the cut uses width minus the "..." width;
                    // with width 188 and a 12-pixel ellipsis, characters are fitted into 176.
                    if (f.maxLineWidth(f.encodeText(s)) > contentWidth)
                    {
                        int charsFit = f.charsFitWidth(s, width - f.measureText("..."));
                        s = s.substring(0, charsFit) + "...";
                    }
                    chars = f.encodeText(s);
                    lh = getSlotHeight(1);
                }
                else
                {
                     lines = getFont(1).wrapText(chars, width - pad);
                     lh = lines * getSlotHeight(1);
                }

                 // From here on the entry holds bytes, not a String, so a later layoutItems pass
                 // sizes it through the generic branch below.
                 mi.content = chars;

                if ( inTop )
                {
                    topHeight += lh;
                }
                else if ( inContent )
                {
                    contentHeight += lh;
                }
            }
            else if (content instanceof MultiTapTextField )
            {
                MultiTapTextField wid = (MultiTapTextField)content;
                // A text field's height always goes into contentHeight, whichever section it is
                // in.
                lh = wid.getHeight();
                contentHeight += lh;
            }
            else if (content instanceof Chooser)
            {
                lh = 0;
            }
            else if (content == null && mi.action == null)
            {
                // Spacers use their own height() instead of a computed line height.
                lh = mi.height();
                if ( inTop   )
                {
                    topHeight += lh;
                }
                else if ( inContent )
                {
                    contentHeight += lh;
                }
            }
            else
            {
                // Markers, icons and action-only entries fall here and take 3 pixels, or 0 in the
                // title section after an empty title line.
                if ( inTop )
                {
                    if (blank==1)
                    {
                        lh = 0;
                    }
                    else
                    {
                        lh=3;
                    }
                    topHeight += lh;
                }
                else if ( inContent )
                {
                    lh=3;
                    contentHeight += lh;
                }
                else
                {
                    lh=3;
                }

            }
            // render and scrollToSelection read this back through height() to move their cursors.
            mi.size=lh;

            if (  sectionMarker == content )
            {
                inTop    = false;
                inContent = true;
                // For [A, marker, X, Y] this gives firstSelectable 2 and, after the loop,
                // lastSelectable 3.
                firstSelectable = i + 1;
            }
           
            lastSelectable = i;
        }
        // Starts on the first entry flagged 4096, or on entry 0, which setSelection moves to the
        // nearest selectable entry.
        int initialIndex = 0;
        for (int i = 0; i < items.size(); i++)
        {
            if (((MenuItem) items.elementAt(i)).hasFlag(4096))
            {
                initialIndex = i;
                break;
            }
        }
        // Zeroing first makes setSelection treat any later start index as a move downward.
        selectedIndex = 0;
        selectedIndex = setSelection(initialIndex);
        visibleHeight = contentHeight;

        // Trailing placeholder entries (null content, no action) & separators don't count toward scrollable height
        for (int i = items.size() - 1; i >= 0; i--)
        {
            MenuItem mi = (MenuItem) items.elementAt(i);
            if ((mi.content == null && mi.action == null) || mi.hasFlag(1))
            {
                // For example, content of 200 ending in a 10-pixel spacer gives a visibleHeight of
                // 190.
                visibleHeight -= mi.height();
            }
            else
            {
                break;
            }
        }
    }

    private void applyOffsets()
    {
        // fonts is static, so the line gaps set here change the shared BitmapFont objects and hold
        // for other menus using them until those menus apply their own.
        resolveFonts();
        if (topFont != null) topFont.setLineGap(topMargin);
        if (mainFont != null) mainFont.setLineGap(mainMargin);
        if (bottomFont != null) bottomFont.setLineGap(bottomMargin);
    }

    private void resolveFonts()
    {
        topFont = fonts[slotMap[0]];
        mainFont = fonts[slotMap[1]];
        bottomFont = fonts[slotMap[2]];
    }

    public final void render(final DrawContext gc, final  Clock clock, int extraX, AssetCache cas)
    {
        // The public entry always draws soft keys; parents drawn beneath a popup use the private
        // form with them off.
        render(gc, clock, extraX, cas, true);
    }

    private void render(final DrawContext gc, final  Clock clock, int extraX, AssetCache cas, boolean drawSoftKeys)
    {
        if( 0 != iconPosition && null != parent )
        {
            // Draws the parent chain first so a positioned popup appears over it.
            parent.render(gc, clock, extraX, cas, false);
        }

        applyOffsets();

        itemY   = 0;
        itemX   = 0;
        lineOffset = 0;

        switch (mode)
        {
        case 1:

            // The overlay scene is skipped while GameCanvas reports busy or building, leaving the
            // frame unpainted.
            if (null!=overlay
                    && !GameCanvas.busy
                    && !GameCanvas.building
               )
            {
                 overlay.paint( gc);
            }

            return;

        default:

            Graphics g =gc.graphics;

            // true when neither the top nor the main font is set
            boolean plain = true;

            gc.resetFont();

            if ( null != topFont || null != mainFont )
            {
                plain = false;
            }

            gc.setClip(boundX, boundY, boundWidth, boundHeight);

            g.setColor(backgroundColor);
            g.fillRect(boundX, boundY, boundWidth, boundHeight);


            boolean skipBackground;
            // Under altLayout, background indices 0, 1 and 2 are not drawn; for example background
            // 1 is skipped while background 3 is still drawn centred.
            if (Assets.altLayout 
                && (1==background || 0==background 
                || 2 ==background))
            {
                skipBackground = true;       
            }
            else
            {
                skipBackground = -1==background;
            }
                

            if (!skipBackground)
            {
                g.drawImage ((Image) cas.getImage(iconBank,background),
                             boundX + boundWidth/2,
                             boundY + boundHeight/2,
                             Graphics.HCENTER | Graphics.VCENTER);
            }

            // hide the cursor sprite until a selected line places it
            if (cursorSpriteId !=-1)
            {
                Sprite cursorSprite = cas.getSprite(cursorSpriteId);

                if (null != cursorSprite)
                {
                    cursorSprite.setPosition(-1234, -1234);
                }
            }

            // drawTitle reads titleY before drawSubtitle recomputes it later in this frame.
            drawTitle(gc, g);

            drawSubtitle(gc, g);
            drawExtraLines(gc, g);

            boolean inTop = hasTitleSection;
            boolean passed = !inTop;
            frameCount++;

            // A positive total means the content was pulled below its top. With dragAccum 20 and
            // dragDelta 15, dragDelta becomes -20 and endDrag brings dragAccum to 0, provided an
            // arrow from the previous frame is still shown.
            if (dragDelta + dragAccum  > 0)
            {
                dragDelta = -dragAccum;
                endDrag();
                showTopArrow = false;
            }
            showBottomArrow=false;
            boolean first    = true;
            // Title entries are drawn from contentY downward; the marker then moves the cursor to
            // the scrolled content start.
            int cursor = contentY;
            for ( int i = 0; i < items.size(); i++ )
            {
                MenuItem item = (MenuItem)items.elementAt( i );
                Object   content = item.content;

                if ( content == null && item.action == null )
                {
                    cursor += item.height();
                    // itemY follows spacers too, so a chooser after a spacer is placed relative to
                    // the spacer's end.
                    itemY = cursor;
                }
                else if ( sectionMarker  == content )
                {
                    inTop = false;
                    passed   = true;
                    // For example, contentY 40, topHeight 36, scrollOffset -60 and dragAccum -10
                    // put the first content entry at y 6.
                    cursor = contentY + topHeight + scrollOffset + dragAccum + dragDelta;
                }
                else
                {
                    if ( passed )
                    {
                        if (null!=mainFont)
                        {
                            gc.font = mainFont;
                        }
                        else
                        {
                            gc.resetFont();
                        }

                        // Saves the band for findActionAt so text scrolled out of view cannot be
                        // tapped.
                        lastBottom = bottomLimit;
                        lastTop  = contentY + topHeight;

                        g.setClip(contentX, contentY + topHeight, contentWidth, bottomLimit -(contentY + topHeight ));
                        // After one entry has stopped drawing near the bottom, every later entry
                        // is skipped without advancing the cursor and only raises the arrow.
                        if (!first)
                        {

                            if (! item.hasFlag(1))
                            {
                                showBottomArrow = true;
                            }

                            continue;
                        }

                        // With bottomLimit 300 and 16-pixel lines, an entry at cursor 262 reaches
                        // 278, at or past 275, so it stops drawing unless flag 16 or 32 is set.
                        if ( cursor + gc.getLineHeight() >=   (bottomLimit - 25  ) )
                        {
                            if (!item.hasFlag(48))
                            {
                                if (! item.hasFlag(1))
                                {
                                    showBottomArrow = true;
                                }

                                first = false;
                                continue;
                            }
                        }
                        // subsequent lines may or may not appear.
                        else
                        {
                            // item.y was recorded by drawTextItem, in this or an earlier frame, and
                            // is used only to decide whether the down arrow shows.
                            if (item.y + item.height() >= bottomLimit - 25)
                            {
                                if (!bottomSeen)
                                {
                                    showBottomArrow = true;
                                }
                            }
                        }
                    }

                    // Left edge of the text-field highlight, never left of the bounds.
                    int x1 = Math.max(contentX + extraX - 2, boundX);

                    int itemHeight     = item.height();

                    if (content instanceof MultiTapTextField )
                    {

                        // The field is drawn only when its first line fits above bottomLimit.
                        if (cursor + gc.getLineHeight() < bottomLimit)
                        {
                            drawWidget(gc, extraX, g, plain, cursor, i, content, x1, itemHeight, item);
                        }
                    }
                    else if ( content instanceof byte[] )
                    {
                        drawTextItem(gc, inTop, passed, cursor, i, content, item, cas);
                    }
                    else if ( content instanceof Chooser )
                    {
                        drawChooser(gc, cursor, i, item, content);
                    }
                    else if ( content instanceof Integer)
                    {

                        Sprite icon = cas.getSprite(((Integer)content).intValue());

                        if (null != icon)
                        {
                            // Stores the sprite's top-left corner so the icon can be hit-tested by
                            // findActionAt.
                            item.x = icon.posX - icon.getWidth()/2 ;
                            item.y = icon.posY - icon.getHeight()/2 ;
                            icon.draw(gc);
                        }
                    }

                    // Every drawn-or-not entry advances the cursor by its stored height, choosers
                    // by zero.
                    cursor += item.height();
                }
            }

            // Draw overlay icons
            for (int i=0; i<overlayIds.size(); i++)
            {
                int spriteId = ((Integer)overlayIds.elementAt(i)).intValue();
                Sprite overlaySprite = cas.getSprite(spriteId);
                if (null!=overlaySprite)
                {
                    overlaySprite.draw(gc);
                }
            }

            if (drawSoftKeys)
            {
                // top key: sprite in the lower right corner, or text in the lower left
                if ( alwaysEnabled() )
                {
                    if ( topIconIndex != -1 && null != sprite )
                    {
                        sprite.frameIndex = topIconIndex;
                        sprite.drawAt( gc, gc.width  - sprite.animation.getFrameWidth( 0, 0 )/2,
                                        gc.height - sprite.animation.getFrameHeight(0, 0)/2 );
                    }
                    else if ( null != topText )
                    {
                        // Text soft key: lower-left corner, one line height plus 6 pixels above
                        // the bottom edge.
                        gc.setColor(0xffffff);
                        gc.setClip(0, 0, gc.width, gc.height);
                        gc.drawString(topText, 2, gc.height - gc.getLineHeight() - 2 - 4, 0);
                    }
                }

                // bottom key: sprite in the lower left corner, or text in the lower right
                if ( usesBottomKey() )
                {
                    if ( bottomIconIndex != -1 && null != sprite )
                    {
                        sprite.frameIndex = bottomIconIndex;
                        sprite.drawAt( gc, sprite.animation.getFrameWidth( 0, 0 )/2,
                                gc.height - sprite.animation.getFrameHeight(0, 0)/2 );
                    }
                    else if ( null != bottomText )
                    {
                        gc.setColor( 0xffffff );

                        gc.setClip( 0, 0, gc.width, gc.height );
                        // Right-aligned so the text ends 2 pixels from the right edge.
                        gc.drawString(bottomText, gc.width - gc.measureText(bottomText) - 2, gc.height - gc.getLineHeight() - 2 - 4, Graphics.LEFT);

                    }
                }
            }

            // Resets the content clip so the footer, arrows and timer can draw anywhere.
            gc.setClip(0, 0, gc.width, gc.height);
            drawFooter(gc);

            // Sprites 6 and 7 are dereferenced here, so the cache must provide them. With contentY
            // 40, topHeight 36 and a 12-pixel arrow, the top arrow sits at y 88.
            int topY = contentY + topHeight + cas.getSprite(6).getHeight();
            int bottomY = bottomLimit - cas.getSprite(7).getHeight();

            if (0!=this.topArrowY )
            {
                topY = this.topArrowY;
            }
            if (0!=this.bottomArrowY )
            {
                bottomY = this.bottomArrowY;
            }

            if(showTopArrow)
            {
                cas.getSprite(6).drawAt(gc, this.arrowX, topY);
            }

            if(showBottomArrow)
            {
                cas.getSprite(7).drawAt(gc, this.arrowX, bottomY);
            }

             if ( ( timed && timerDuration > 0 ) || timerDone )
            {
                // timer progress bar in the top right corner
                gc.resetClip();

                long elapsed = timerDuration - ( timerEnd - System.currentTimeMillis() );

                // With gc.width 240 the white box is 60 wide at x 180, and a 50 percent result
                // gives a red bar 28 pixels wide inside it.
                int percent = Platform.percent( (int)elapsed, (int)timerDuration );

                int w = gc.width / 4;
                int x = gc.width * 3 / 4;
                int h = 10;
                int y = 5;

                if ( !timerDone )
                {
                    gc.fillRect( 0xffffff, x, y, w, h );

                    w = w * percent / 100;

                    gc.fillRect( 0xff0000,  x + 1 , y + 1, w - 2, h - 2 );
                }
            }

        } // switch
        return;
    }

    private  int drawChooser(final DrawContext gc, int cursor, int i, MenuItem item, Object content)
    {
        Chooser wid = (Chooser) content;
        boolean showcursor = false;
        int  lineSelected = 0;

        // Clip-stack handling is switched on only while the chooser draws and switched off again
        // before returning.
        gc.useClipStack = true;

        // the chooser belongs to the item just before it
        if ( selectedIndex  == i - 1 )
        {
            showcursor = true;
            lineSelected  = 1;
        }
        if (!item.hasFlag(128) || (item.hasFlag(128) && lineSelected != 0))
        {
            if(item.hasFlag(256))
            {
                wid.draw(gc, 0, 0, showcursor, true);
            }
            else if (item.hasFlag(16))
            {
                if (item.hasFlag(2048))
                {
                    // Right-aligned with room for five widths and four spacings; a 20-pixel width
                    // with spacing 4 on a 240-pixel screen gives x 122.
                    wid.draw(gc, Assets.screenWidth()- wid.width *5
                                -
                                ( wid.spacing  * 4) - 2, itemY +2, showcursor, false);

                }
                else
                {
                    // Placed after the last text line drawn, at that line's x plus the offset
                    // decoded in drawTextItem.
                    wid.draw(gc, itemX + lineOffset, itemY , showcursor, false);
                }
            }
            else if (item.hasFlag(32))
            {

                if (item.hasFlag(4))
                {
                    wid.draw(gc, contentX, itemY, showcursor, false);
                }
                else if (item.hasFlag(512) && lineSelected != 0)
                {
                    // Drawn twice, without and then with the cursor, and remembered so
                    // setSelection(-1) can reset its flags.
                    pointedItem = item;
                    wid.draw(gc, itemX - wid.indent, itemY , false, false);

                    wid.draw(gc, itemX - wid.indent, itemY , true, false);
                }
                else
                {
                    wid.draw(gc, itemX - wid.indent, itemY , showcursor, false);
                }
            }
            else if (item.hasFlag(64))
            {
                if (item.hasFlag(2))
                {
                    // Flag 64 places the chooser at the running cursor rather than beside the last
                    // text line, centred when flag 2 is set.
                    wid.draw( gc, gc.width /2 - wid.getTotalWidth()/2, cursor + wid.baseOffset, false, false);
                }
                else
                {
                    wid.draw( gc, itemX , cursor + wid.baseOffset, false, false);
                }
            }
        }
        gc.useClipStack = false;


        // The cursor comes back unchanged; render does not use the value.
        return cursor;
    }

    private void drawFooter(final DrawContext gc)
    {
        if (null!=footerText)
        {
            // mainFont must be non-null whenever footerText is set.
            gc.font = mainFont;
            gc.font.setPage(normalColor);
            gc.drawString(footerText, footerX, footerY, footerAnchor);
        }

    }

    private void drawExtraLines(final DrawContext gc, Graphics g)
    {
        if (extraLines !=null)
        {
            g.setClip( 0, 0, gc.width, gc.height);
            
            // Two bottom-font lines plus 8 pixels; for example, 12-pixel lines give a 32-pixel
            // band placed above gap.
            int h = bottomFont.getLineHeight() * 2 + 8;
            int y = (gc.height - gap) - h - 2;
            int w = gc.width;
            int x = 0;

            g.setColor( 0xffffff );
            g.fillRect( x, y, w, h );

            // Upper and lower halves of the band are filled in two shades inside a 2-pixel white
            // border.
            final int BAND_LO = 0xe06919;
            final int BAND_HI  = 0xe8882e;

            h -= 4;
            x += 2;
            y += 2;
            w -= 4;

            g.setColor( BAND_LO );
            g.fillRect( x, y , w, h/2 );
            g.setColor( BAND_HI );
            g.fillRect( x, y + h/2, w, h/2 );

            // Lines step by the main font's height plus 2 even though they are drawn in
            // bottomFont.
            int yStep = mainFont.getLineHeight() + 2;

            if ( null != bottomFont )
            {
                bottomFont.setPage( 1 );
                gc.font = bottomFont;
            }
            String s;
            for ( int i = 0; i < extraLines.size(); i++ )
            {
                s  = (String)extraLines.elementAt( i );
                // Each line starts 6 pixels in and wraps 12 pixels narrower than the screen,
                // starting at the top of the coloured band.
                gc.drawWrapped( s, 3 * 2, y , gc.width - 6 * 2, Graphics.TOP | Graphics.LEFT );
                y += yStep;
            }

        }
    }



    private void drawSubtitle(final DrawContext gc, Graphics g)
    {
        // Runs every frame, so titleY follows the header height and top font; wide QVGA screens
        // move it 8 pixels lower.
        titleY = Assets.headerHeight() + topFont.getLineHeight() -4;
        if (Assets.deviceType == Assets.SSC_QVGA_WIDE)
        {
            titleY += 8;
        }

        if (null!=subtitle)
        {
            int x1 =  gc.width / 2 - subtitleIcon.getWidth() / 2;
            int y1 = titleY + titleGap;
            int x2 =gc.width/2  - bottomFont.maxLineWidth(
                        bottomFont.encodeText(subtitle))/2;
            // Centres the text on the icon's middle; a 40-pixel icon and 12-pixel line put it 14
            // pixels below the icon top.
            int y2 = y1 + (subtitleIcon.getHeight() /2)
                - bottomFont.getLineHeight() /2
            ;
            gc.drawImage(subtitleIcon,x1,y1);

            bottomFont.setPage( 0 );
            bottomFont.wrapText(bottomFont.encodeText(subtitle), subtitleIcon.getWidth()-2 );
            bottomFont.drawWrapped( g, subtitle, x2, y2, subtitleIcon.getWidth()-2, Graphics.TOP | Graphics.LEFT );
        }
    }


    private void drawTitle(final DrawContext gc, Graphics g)
    {
        if (null==title)
        {
            return;
        }
		// Only wide QVGA screens recompute titleY here; other devices use the value from the last
		// drawSubtitle or layout case 2.
		if (Assets.deviceType == Assets.SSC_QVGA_WIDE)
		{
                    titleY = Assets.headerHeightAlt() + topFont.getLineHeight();
		}

       bottomFont.setPage( 0 );
       gc.font = bottomFont;

        int x1 =  gc.width / 2 - titleIcon.getWidth() / 2;
        int y1 = titleY;
        int x2 =gc.width/2  - bottomFont.maxLineWidth(
                    bottomFont.encodeText(title))/2;
        // The title text is centred on the icon, wrapped 2 pixels narrower than the icon.
        int y2 = y1 + (titleIcon.getHeight() /2) - bottomFont.getLineHeight() /2;

        gc.drawImage(titleIcon, x1,y1);

        bottomFont.setPage( 0 );
        bottomFont.wrapText(bottomFont.encodeText(title), titleIcon.getWidth()-2 );
        bottomFont.drawWrapped( g, title, x2, y2, titleIcon.getWidth()-2, Graphics.TOP | Graphics.LEFT );

    }

    private  void drawWidget(final DrawContext gc, int extraX, Graphics g, boolean plain, int cursor, int i, Object content, int x1, int itemHeight, MenuItem item)
    {
        MultiTapTextField iw = (MultiTapTextField)content;
        int w = iw.width + 4;

        // A highlight box is drawn only in plain mode; interactive fields get a filled box, others
        // an outline, both 4 pixels wider than the field.
        if ( i == selectedIndex  )
        {
            if ( plain )
            {
                if(isInteractive(i) )
                {
                    g.fillRect( x1, cursor , w, itemHeight);
                }
                else
                {
                    g.drawRect( x1, cursor , w, itemHeight);
                }
            }
            // Selected fields switch the current font to page 2 for their text.
            gc.font.setPage(2);
        }
        // Flag 4 places the field at the content left edge plus extraX; otherwise it is centred on
        // the screen.
        if (item.hasFlag(4))
        {
            iw.paint( g, contentX  + extraX, cursor);
        }
        else
        {
            iw.paint( g, gc.width/2 - iw.width / 2, cursor);
        }
    }

    private void drawTextItem(final DrawContext gc, boolean inTop, boolean passed, int cursor, int i, Object content, MenuItem item, AssetCache cas)
    {
        // Any exception while drawing this line is logged and render carries on with the next
        // entry.
        try
        {
        int nextPad;

        if (item.hasFlag( 8192) )
        {
            nextPad   = getNextItemPad(i) + 2;
        }
        else
        {
            nextPad   = 0;
        }

        byte[] chars = (byte[]) content;

        int xStart=0;
        // flag 4 left-aligns the text instead of centering it
        if (item.hasFlag(4))
        {
            // With flag 8192 and a 30-pixel chooser next, the text starts at contentX plus 32,
            // leaving room for the chooser.
            xStart = contentX  + nextPad;
        }
        else
        {
            // Centred: a 100-pixel line on a 240-pixel screen starts at x 70.
            xStart = gc.width / 2  - gc.measureWidth( chars )/2;
        }
        

        gc.font.setPage(  normalColor );

        if ( i  == selectedIndex )
        {
            if(  isInteractive (i) ) 
            {
                gc.font.setPage(  selectedColor );
                                        
                Sprite anim=null;

                if (cursorSpriteId !=-1)
                {
                    anim =  cas.getSprite(cursorSpriteId);
                }

                // The sprite's right edge sits at the text start, shifted by sideKeyPadding and
                // centred on the line height plus paddingTop.
                if (null!=anim)
                {
                    // place the cursor sprite left of the selected line
                    anim.setPosition( 
                        xStart - anim.image.getWidth() + Assets.sideKeyPadding,
                        cursor + gc.getLineHeight()/2 + Assets.paddingTop());
                }
            }
        }
        else
        {
            gc.font.setPage(normalColor);
        }

        // Title lines use topFont on page extraColor and are always centred on the screen,
        // ignoring xStart.
        if ( inTop    )
        {
            if ( null != topFont    )
            {
                gc.font = topFont;
                gc.font.setPage( extraColor );
            }
            if(hasAction(item) )
            {
                item.font = gc.font;
                // For title lines the stored x is the line centre, while content lines store their
                // left edge.
                item.x    = gc.width / 2;
                item.y    = cursor;
            }
            gc.drawEncodedText( chars, gc.width / 2, cursor, Graphics.HCENTER  );
        }
        else if ( passed )
        {
            if(hasAction(item) )
            {
                item.font = gc.font;
                item.x    = xStart ;
                item.y    = cursor;
            }

            // bits 10..17 of the returned value give the line offset used by choosers
            int encoded = gc.drawEncodedText( chars,  xStart, cursor, Graphics.LEFT );
            // For example, an encoded value of 0x2C00 gives a line offset of 11.
            lineOffset = ( encoded>>10 )&0xff;
            itemY = cursor;
            itemX = xStart;

        }
        }
        catch (Exception e)
        {
            Platform.log("error in DrawTBA: " + e);
        }

    }

    public final int getSelectedIndex()
    {
        return selectedIndex;
    }

    /** Selects item i (or deselects with -1), skipping unselectable items and scrolling to it. */
    public final int  setSelection( int i )
    {
       // -1 clears the selection and gives any pointed chooser flags 545, which is 512, 32 and 1
       // combined.
       if (i==-1)
       {
            selectedIndex = i;
            if ( null != pointedItem )
            {
                pointedItem.flags=545;
                pointedItem = null;
            }

           return selectedIndex;
       }
       
      int n = items.size();
      
      if (n<=0) 
      {
          return selectedIndex;
      }
      
        // With no selectable entries first and last stay -1, and the search further down visits
        // every index once and then restores the previous selection.
        int first = -1,last = -1;

        for ( int j = 0; j < items.size(); j++ )
        {
            if ( isSelectable(j) )
            {
                if ( first == -1 )
                {
                    first = j;
                }
                if ( j > last )
                {
                    last = j;
                }
            }
        }

        // index out of the selectable range: clamp to the nearest end
        boolean reassign = i > last || i < first;
        if ( reassign    )
        {
            int val;
            if ( i > last )
            {
                val = last;
                scrollToSelection( true );
            }
            else
            {
                val = first;
                scrollToSelection( false );
                scrollOffset = 0;
            }
            i = val;
        }

        boolean down = i > selectedIndex;

        // While the current selection still needs scrolling, the move is spent on one scroll step
        // and the index stays put.
        if ( isSelectable(selectedIndex) && scrollToSelection( down ) )
        {
            // still scrolling towards the current selection
            return selectedIndex;
        }

        try
        {
            while ( i < 0 )
            {
                // Negative indices wrap: -1 with six entries becomes 5.
                i += n;
            }
            i = i % n;

            if ( isSelectable( i ) )
            {
                selectedIndex = i;
                return selectedIndex;
            }

            int fallback = selectedIndex;
            int step     = down ? 1 : -1;

            // Steps in the direction of travel, wrapping round, for at most n tries; selectedIndex
            // follows each try and is restored if none is selectable.
            for ( int c = 0, j = i; c < n; j = ( j + step + n ) % n )
            {
                c += 1;
                selectedIndex = j;
                if ( isSelectable( j ) )
                {
                    return selectedIndex;
                }
            }
            selectedIndex = fallback;
        }
        finally
        {
            // Runs on every exit of the try block, including the early returns, so the view
            // follows the final selection.
            scrollToSelection( down );
        }
        return selectedIndex;
    }

    // an item is selectable when it lies in the content section and is not a separator
    private boolean isSelectable(int i)
    {
        // Out-of-list indices, entries outside the content range and flag 1 separators are
        // rejected.
        if ( i < 0 || i >= items.size() )
        {
            return false;
        }

        if ( i < firstSelectable  || i > lastSelectable )
        {
            return false;
        }

        {
            MenuItem mi = (MenuItem)items.elementAt( i );
            if (mi.hasFlag(1))
            {
                return false;
            }
            return true;
        }

    }

    private static boolean hasAction( MenuItem item )
    {
        if ( null == item )
        {
            return false;
        }
        if ( null == item.action )
        {
            return false;
        }

        return true;
    }

    private boolean isInteractive( int i )
    {
        if ( !isSelectable(i) )
        {
            return false;
        }
        MenuItem mi      = (MenuItem)items.elementAt( i );
        Object   content = mi.content;
        // Text fields and MenuEntry content count as interactive without an action; other entries
        // need one.
        if ( content instanceof MultiTapTextField )
        {
            return true;
        }
        // A MenuEntry counts as interactive even without an action.
        if (content instanceof MenuEntry )
        {
            return true;
        }
        if ( null == mi.action    )
        {
            return false;
        }
        return true;
    }

    private  boolean scrollToSelection( boolean down )
    {
        // The scroll step is a third of the visible content band; with bottomLimit 280 and a band
        // starting at 76 it is 68.
        int scrollableHeight = bottomLimit -(contentY + topHeight   );
        int scrollStep = scrollableHeight /3;

        // Desired scroll delta: change in scrollOffset
        int delta    = 0;
        int itemTop    = 0;
        // Heights are summed from the marker itself onward; without a section marker startCount
        // never turns on and itemTop stays 0.
        boolean startCount   = false;                  // count heights from the section marker on
        for ( int i = 0; i < selectedIndex; i++ )
        {
            MenuItem    item = (MenuItem)items.elementAt( i );
            Object      c  = item.content;
            if ( c == sectionMarker  )
            {
                startCount = true;
            }
            if ( startCount    )
            {
               itemTop += item.height();
            }
        }

        // Without a selection (the main menu opens with none) there is nothing to scroll to.
        if ( selectedIndex < 0 )
        {
            return false;
        }
        MenuItem mi = (MenuItem)items.elementAt( selectedIndex );
        if ( down  )
        {
            // With contentY 40, topHeight 36, itemTop 200, a 20-pixel item and scrollOffset 0 the
            // bottom is 298; against bottomLimit 280 that asks for a -18 scroll, within one step,
            // so scrollOffset becomes -18.
            int contentBottom = contentY + topHeight + itemTop + mi.height() + scrollOffset + 2;
            if ( contentBottom > bottomLimit   )
            {
                delta -=contentBottom-bottomLimit;
            }
        }
        else
        {
            int yTop  = contentY + topHeight;
            int selectedTop  = yTop + itemTop + scrollOffset;

            if ( selectedTop < yTop )
            {
                delta = ( yTop - selectedTop );
            }
        }

        // Returns false only when no scrolling was needed; true is returned even if clamping
        // leaves scrollOffset unchanged.
        if ( 0 == delta    )
        {
            return false;
        }

        if ( ( flags & 2    ) == 0 )
        {
            // scroll at most a third of the visible area per step
            if ( delta  < -scrollStep )
            {
                scrollOffset -= scrollStep;
            }
            else if ( delta  > scrollStep )
            {
                scrollOffset += scrollStep;
            }
            else
            {
                scrollOffset += delta ;
            }
        }
        else
        {
            scrollOffset += delta ;
        }

        if ( scrollOffset         > 0   )
        {
            scrollOffset = 0;
        }
        if ( scrollOffset  < -contentHeight )
        {
            scrollOffset = -contentHeight;
        }
        return true;
    }

    public final Action  getSelectedAction()
    {

        int i = selectedIndex ;

        // Returns the entry's own action, defaultAction when it has none, or null when nothing is
        // selected.
        if ( i >= 0 && i < items.size() )
        {
            MenuItem c = (MenuItem)items.elementAt( i );
            Action action = c.action;
            if ( null != action    )
            {
                return action;
            }
            return defaultAction;
        }
        return null;
    }

    // forward raw key input to the selected MultiTapTextField
    public final boolean  handleInput( int keyCode , Input input)
    {
        int c = selectedIndex ;
        if ( c < 0 ||  c >= items.size() )
        {
            return false;
        }
        MenuItem mi = (MenuItem)items.elementAt( c );
        if ( mi == null )
        {
            return false;
        }
        Object content = mi.content;
        // Only a selected text field receives keys; everything else reports the key as unhandled.
        if ( content instanceof MultiTapTextField )
        {
            MultiTapTextField field = (MultiTapTextField)content;
        
            return field.handleKey(keyCode  , input);
        }
        return false;
    }

    public final void addFlag( int flg )
    {
        flags = ( flags | flg );
    }
    public final boolean hasFlag(int val)
    {
        // True when any bit of val is set, so hasFlag(48) matches flag 16 or flag 32.
        if ( (flags&(val )) > 0 )
        {
            return true;
        }
        return false;
    }

    public final void addButton( final String text, Action action )
    {
        // Text soft key drawn at the lower left and answered with backAction on type 2 menus.
        topText    = text;
        backAction  = action;
    }
    public final boolean hasTopSprite()
    {
        if (topIconIndex>-1)
        {
            return true;
        }
        return false;
    }
    /** Counts every item added so far, section markers included; overlay sprites do not count. */
    public final int itemCount()
    {
        return items.size();
    }
    public final void setButton( final int spriteIndex, Action action )
    {
        // Bottom soft key drawn as a sprite frame in the lower-left corner.
        bottomIconIndex    = spriteIndex;
        bottomAction  = action;
    }
    public final void setSoftButton( final int spriteIndex, Action action )
    {
        // Top soft key drawn as a sprite frame in the lower-right corner.
        topIconIndex    = spriteIndex;
        backAction  = action;
    }

    public final void addFooterButton( final String text, Action action )
    {
        bottomText    = text;
        bottomAction  = action;
    }

    public final void setFooterText(String text, int x, int y)
    {
        footerText = text;
        footerX = x;
        footerY = y;
        // Every call resets the anchor to TOP | LEFT; addAnchoredText overrides it afterwards.
        footerAnchor = Graphics.TOP | Graphics.LEFT;
    }

    public final void addAnchoredText(String text, int x, int y, int anchor)
    {
        setFooterText(text, x, y);
        // Overrides the TOP | LEFT anchor that setFooterText has just set.
        footerAnchor = anchor;
    }

    public final void moveOverlaySprites(final AssetCache cas)
    {
        int n = overlayIds.size();
        for ( int i = 0; i < n; i++ )
        {
            int spriteId = ((Integer)overlayIds.elementAt( i )).intValue();
            Sprite overlaySprite = cas.getSprite(spriteId);
            if ( null != overlaySprite )
            {
                // Each call moves every overlay sprite the cache returns by its own offset, so it
                // is meant to run once per tick.
                overlaySprite.applyOffset();
            }
        }
    }

    public final void setMargins(int topGap, int mainGap, int bottomGap)
    {
        this.topMargin = topGap;
        this.mainMargin = mainGap;
        this.bottomMargin = bottomGap;
        offsets[0] = topGap;
        offsets[1] = mainGap;
        offsets[2] = bottomGap;
    }

    /** Returns the total lineHeight (font + gap offset) for a given role. */
    public final int getSlotHeight(int role)
    {
        // For example, a 16-pixel font with the default main margin of -6 gives a slot height of
        // 10.
        return fontHeights[slotMap[role]] + offsets[slotMap[role]];
    }

    /** Returns the real BitmapFont for a given role slot. */
    private BitmapFont getFont(int role)
    {
        return fonts[slotMap[role]];
    }

   
    public final void setTimer(long timer  )
    {
        // -1 clears the end time; the duration is stored either way and the bar needs timed and a
        // positive duration.
        if (timer==-1)
        {
            timerEnd = -1;
        }
        else
        {
            timerEnd = System.currentTimeMillis() + timer;
        }
        timerDuration = timer;
    }

    public static void releaseOverlay(Object mutex)
    {
        boolean release = false;
        // The overlay is dropped under the caller's lock, and garbage collection runs outside it
        // only when something was released.
        synchronized(mutex)
        {
            if (null!=Menu.overlay)
            {
                Menu.overlay.release();
                Menu.overlay = null;
                release = true;
            }
        }
        if (release)
        {
            Platform.collectGarbage();
        }
    }

    // tracks a vertical drag to scroll the content
     public final void updateDrag(final int y)
    {
        // Drags are ignored unless content extends past the view in some direction.
        if (!showBottomArrow && !showTopArrow)
        {
            return;
        }
        if (dragStartY<0)
        {
            dragStartY = y;
        }
        if (dragLastY<0)
        {
            dragLastY = y;
        }
        // ignore jumps of more than 50 pixels between samples
        if (y-dragLastY>50
            ||
            y-dragLastY   < -50
        )
        {
            return;
        }

        dragLastY = y;
        // Starting at 200 and moving to 170 gives -30, an upward drag that raises the top arrow.
        int delta = y-dragStartY;

        if (delta<0)
        {
            showTopArrow = true;
        }

        // An upward drag is not applied when no more content lies below.
        if (!showBottomArrow && delta<0)
        {
            return;
        }
        dragDelta = delta;
    }

    public final void endDrag()
    {
        if (!showBottomArrow && !showTopArrow)
        {
            return;
        }
        // Commits the drag offset into the running total and readies the next drag; skipped when
        // no arrow shows.
        dragAccum += dragDelta;
        dragDelta = 0;
        dragStartY=-1;
        dragLastY=-1;
    }

    private boolean usesBottomKey()
    {
        // Only the types listed here, plus type 86 without alwaysShowDefault, draw and accept the
        // bottom soft key.
        switch (type)
        {
        case 149:
        case 177:
        case 151:
        case 150:
        case 49:
        case 22:
        case 147:
        case 87:
        case 88:
        case 89:
        case 90:
        case 164:
        case 165:
        case 240:
        case 97:
        case 96:
        case 51:
        case 50:
        case 98:
        case 2:
        case 4:
            return true;
        }
        // type 86 uses it only while the default action is not always shown
        if ( !alwaysShowDefault && type == 86 )
        {
            return true;
        }

        return false;
    }
	
    private static boolean alwaysEnabled()
    {
        // Returns true unconditionally, so the top soft key is drawn and hit-tested on every menu
        // type.
        return true;
    }

    public final Action findActionAt(final int x,final int y)
    {
        // Records the touch start so a following updateDrag measures from this point.
        dragStartY=y;

        Object element;

        for ( int i = 0; i < items.size(); i++ )
        {
            MenuItem mi = (MenuItem) items.elementAt(i);

            element = mi.content;

            // text lines only count while inside the visible content area
            if ( !(element instanceof byte[])
                    || ( mi.y >= lastTop && mi.y + mi.height() <= lastBottom ) )
            {
                if(  mi.hitTest(x,y) && null != mi.action )
                {
                    // actions with code 0 are ignored
                    if (mi.action.kind!=0)
                    {
                        // A matching entry with a nonzero action kind also becomes the selection.
                        selectedIndex = i;
                        return mi.action;
                    }
                }
            }
        }

        DrawContext gc = GameCanvas.getInstance( ).offscreen;
        if ( type == 2 )
        {
            // On type 2 menus the text soft keys are tapped within one line height of the bottom
            // edge; if neither action is set the search continues below.
            if ( topText != null
                    && x >= 0 && x <= gc.measureText(topText)
                    && y >= gc.height - 2 - gc.getLineHeight() && y <= gc.height
               )
            {
                if ( null != backAction    )
                {
                    return backAction;
                }
                if ( null != fallbackAction )
                {
                    return fallbackAction;
                }
            }
            if ( bottomText != null
                    && x <= gc.width && x >= gc.width - gc.measureText(bottomText)
                    && y >= gc.height - 2 - gc.getLineHeight() && y <= gc.height
               )
            {
               if ( null != bottomAction  )
                {
                    return bottomAction;
                }
                if ( null != defaultAction  )
                {
                    return defaultAction;
                }
            }
        }

        // top key sprite in the lower right corner
        if ( alwaysEnabled()
                && topIconIndex != -1 && null != sprite
                && x >= gc.width  - sprite.animation.getFrameWidth(0,  topIconIndex )
                && x <= gc.width
                && y >= gc.height - sprite.animation.getFrameHeight(0, 0)
           )
        {
            hasMenuCommand = true;
            if ( null != backAction )
            {
                return backAction;
            }
            if (null!=fallbackAction)
            {
                return fallbackAction;
            }
            return new Action(6);
        }

        // bottom key sprite in the lower left corner
        if(usesBottomKey()&&
           bottomIconIndex !=-1 && null != sprite
           && x >= 0 && x <= sprite.animation.getFrameWidth(0, bottomIconIndex )
           && y >= gc.height - sprite.animation.getFrameHeight(0, 0)
          )
        {
            // A tapped bottom sprite with no actions returns null instead of trying the default
            // fallback below.
            if ( null != bottomAction   )
            {
                return bottomAction;
            }
            if ( null != defaultAction  )
            {
                return defaultAction;
            }
            return null;
        }
        if ( alwaysShowDefault )
        {
            return defaultAction;
        }

        return null;

    }


    // icon width of the chooser following item i, or 0
    private int getNextItemPad(int i)
    {

        // Returns the width of a chooser directly after entry i, which layoutItems and
        // drawTextItem add 2 to when the entry has flag 8192.
        if (null == items)
        {
            return 0;
        }

        if (i<0)
        {
            return 0;
        }

        if (i + 1 >= items.size())
        {
            return 0;
        }

        MenuItem element = (MenuItem) items.elementAt( i+1 );
        Object c = element.content;

        if (c instanceof Chooser)
        {
            Chooser chooser = (Chooser)c;
            return chooser.width;
        }
        else
        {
            return 0;
        }

    }

}
