/*
 * Holds the game's process-wide settings in static fields. init must run first: it starts Platform
 * with the MIDlet, sorts the screen in the given DrawContext into one of six size classes plus a
 * variant of 0 or 1, and picks the image file-name prefixes for that class. It then copies
 * application properties into public flags before loadSettings reads the rest. The layout getters
 * return fixed pixel values chosen by deviceType and deviceVariant; headerHeightAlt,
 * getCenterOffset and screenWidth also read the stored DrawContext, and loadImage searches the
 * prefixes in order.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Assets
{
    /**
     * skipAudio starts true, so this reports muted until init replaces it with the Master-Mute
     * property, read with a default of false.
     */
    public static boolean isMasterMuted() { return skipAudio; }

    /**
     * deviceType indexes the six-row offset tables below. Calling this before init uses the
     * default type 0.
     */
    public static int marginAt(int index) { return softKeyOffsets[deviceType][index]; }

    /**
     * Every row of hintOffsetsSmall is the same, so the result depends only on index; for example
     * index 1 gives -4 on any screen class. An index outside 0 to 2 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int marginOf(int index) { return hintOffsetsSmall[deviceType][index]; }

    /**
     * Like marginOf, but the rows of hintOffsetsLarge are also identical: index 1 gives -10 and
     * index 2 gives -3 on every class.
     */
    public static int marginBetween(int index) { return hintOffsetsLarge[deviceType][index]; }

    public static int titleSpacerHeight() { return SSC_QCIF_WIDE == deviceType ? 0 : 5; }

    public static int paddingTop() { return SSC_QCIF != deviceType ? 2 : 0; }

    /**
     * Key 0 and key 1 pick phrases 48 and 49; any other key falls through to phrase 16.
     */
    public static String levelName(int key) {
        switch(key)
        {
            case 0:
                return GameCanvas.phrase(48);

            case 1:
            {
                String s = GameCanvas.phrase(49);

                // Sub-QCIF screens shorten the label for language 2
                if(SSC_SUBQCIF == deviceType && GameCanvas.getLanguage() == 2)
                {
                    // Keeps the first six characters and adds a dot, so the phrase must be at
                    // least six characters long or substring throws
                    // StringIndexOutOfBoundsException.
                    return new StringBuffer()
                        .append(s.substring(0, 6))
                        .append(".").toString();
                }

                return s;
            }
        }

        return GameCanvas.phrase(16);
    }


    private Assets() { }

    public static boolean isPaused() { return paused; }

    public static boolean isInitialized() { return initialized; }

    public static void init(MIDlet midlet, DrawContext gh) {
        Platform.log("OptionsViscount.reinit()");
        Platform.log(new StringBuffer().append("  gh.WIDTH:  ").append(gh.width).toString());
        Platform.log(new StringBuffer().append("  gh.HEIGHT: ").append(gh.height).toString());

        // Platform must be set up with the MIDlet before any property is read below.
        Platform.init(midlet);
        reinitialized = false;

        skipAudio = Platform.getBoolean("Master-Mute", false);
        Platform.getBoolean("No-Mute-Foreground", false);
        Platform.getBoolean("Use-Sprint-Exit", false);

        // The exact sizes are tested first, then ranges, and the first match wins. Examples:
        // 320x240 is wide QVGA, 240x320 is QVGA, 128x128 is sub-QCIF variant 1, 220x176 is wide
        // QCIF variant 0, and 176x220 is QCIF variant 0.
        if(gh.width == 208 && gh.height == 208)
        {
            deviceType = SSC_QCIF;
            deviceVariant = 1;
            // The empty prefix comes first, so loadImage tries the plain file name before the
            // size-specific one.
            prefixes = (new String[] {
                "", "qcif_"
            });
        }
        else if(gh.width == 132 && gh.height == 176)
        {
            // This exact size sets no deviceVariant, so the variant keeps its earlier value, which
            // is 0 unless a previous init changed it.
            deviceType = SSC_SUBQCIF;
            prefixes = (new String[] {
                "", "subqcif_"
            });
        }
        else if(gh.width > 300 && gh.height < 300)
        {
            deviceType = SSC_QVGA_WIDE;
            prefixes = (new String[] {
                "", "qvga_wide_"
            });
            Platform.log("  SSC_QVGA_WIDE");
        }
        else if(gh.width >= 230 && gh.height < 400)
        {
            deviceType = SSC_QVGA;
            prefixes = (new String[] {
                "", "qvga_"
            });
            Platform.log("  SSC_QVGA");
        }
        else if(gh.width >= 230 && gh.height >= 400)
        {
            deviceType = SSC_INSTINCT;
            prefixes = (new String[] {
                "", "instinct_"
            });
            Platform.log("  SSC_INSTINCT");
        }
        else if(gh.height < 165 && gh.width < 150)
        {
            deviceType = SSC_SUBQCIF;
            prefixes = (new String[] {
                "", "subqcif_"
            });
            Platform.log("  SSC_SUBQCIF");
            // Below 132 pixels high the screen uses variant 1 and its smaller sizes, for example a
            // 12-pixel item height instead of 20.
            if(gh.height < 132)
                deviceVariant = 1;
            else
                deviceVariant = 0;
        }
        else if(gh.width > 200)
        {
            deviceType = SSC_QCIF_WIDE;
            // A third prefix lets wide QCIF screens fall back to qcif_ images when no qcifwide_
            // image loads.
            prefixes = (new String[] {
                "", "qcifwide_", "qcif_"
            });
            Platform.log("  SSC_QCIF_WIDE");
            if(gh.height < 160)
                deviceVariant = 1;
            else
                deviceVariant = 0;
        }
        else
        {
            deviceType = SSC_QCIF;
            prefixes = (new String[] {
                "", "qcif_"
            });
            Platform.log("  SSC_QCIF");
            // A 176x208 screen is variant 1 and a 176x220 screen is variant 0.
            if(gh.height < 210)
                deviceVariant = 1;
            else
                deviceVariant = 0;
        }

        topMargin = 4;

        // The margin is 7 on every class; only the padding differs, 1 for QCIF, wide QCIF and
        // class 4, and 3 for the rest.
        if(SSC_QCIF != deviceType && SSC_INSTINCT != deviceType && SSC_QCIF_WIDE != deviceType)
        {
            sideKeyMargin = 7;
            sideKeyPadding = 3;
        }
        else
        {
            sideKeyMargin = 7;
            sideKeyPadding = 1;
        }

        cleanupThreshold = Platform.getInt("Cleanup-Threshold", 0);
        purgeSplash = Platform.getBoolean("Purge-Splash-Screens", false);
        Platform.getBoolean("Cache-Song-List", true);
        ignoreBackKey = Platform.getBoolean("Ignore-Back-Key", false);
        showBowties = Platform.getBoolean("Show-Bowties", false);
        // qwerty and menuFont pass their current values as the default, unlike the other flags
        // here, which default to a constant.
        qwerty = Platform.getBoolean("QWERTY", qwerty);
        fullScreen = Platform.getBoolean("Full-Screen-Form", false);
        devMode = Platform.getBoolean("Enable-Debug", false);
        menuFont = Platform.getBoolean("Menu-Font", menuFont);

        screenInfo = gh;

        // Runs last, once Platform has been initialised, and reads the remaining properties.
        loadSettings();
    }

    /**
     * Returns null before init, since prefixes is still null then. A name without .png gets it
     * appended, and each prefix is tried in order until Platform returns an image: on a QVGA
     * screen, logo tries logo.png, then qvga_logo.png, and null comes back if neither loads.
     */
    public static Image loadImage(String name) {
        if(null == prefixes) return null;
        if(null == name) return null;
        if(!name.endsWith(".png")) name = new StringBuffer()
                .append(name).append(".png").toString();

        for(int i = 0; i < prefixes.length; i++) {
            Image img = Platform.getImage(new StringBuffer()
                    .append(prefixes[i]).append(name).toString());
            if(null != img) return img;
        }

        return null;
    }

    /**
     * Extra space below content: 18 on wide QCIF, 8 or 15 on sub-QCIF variants 0 and 1, and 0
     * elsewhere.
     */
    public static int getBottomSpace() {
        if(deviceType == SSC_QCIF_WIDE)
            return 18;
        else if(deviceType == SSC_SUBQCIF) {
            if(deviceVariant == 0)
                return 8;
            if(deviceVariant == 1)
                return 15;
        }
        return 0;
    }

    /**
     * Row height per class, split by variant for wide QCIF (14 or 43) and sub-QCIF (12 or 20); a
     * type value outside the six classes gets 35.
     */
    public static int getItemHeight() {
        if(deviceType == SSC_QVGA)
            return 35;
        if(deviceType == SSC_QCIF) {
            return 20;
        }
        if(deviceType == SSC_QCIF_WIDE)
        {
            if(deviceVariant == 1)
                return 14;
            if(deviceVariant == 0)
                return 43;
            else
                return 20;
        }
        if(deviceType == SSC_SUBQCIF)
        {
            if(deviceVariant == 1)
                return 12;
            else
                return 20;
        }
        if(SSC_INSTINCT == deviceType)
            return 59;
        if(SSC_QVGA_WIDE == deviceType)
            return 15;
        else
            return 35;
    }

    /**
     * Returns half the screen height less a per-class constant, so a short screen gives a negative
     * value; a 240x320 QVGA screen gives 160 - 125 = 35.
     */
    public static int headerHeightAlt() {
        int y;
        if(deviceType == SSC_QVGA)
            y = 125;
        else if(deviceType == SSC_QCIF)
            y = 90;
        else if(deviceType == SSC_QCIF_WIDE) {
            if(deviceVariant == 1)
                y = 66;
            else if(deviceVariant == 0)
                y = 90;
            else
            {
                y = 68;
            }
        } else if(deviceType == SSC_SUBQCIF)
        {
            if(deviceVariant == 1)
                y = 52;
            else
                y = 60;
        }
        else if(SSC_INSTINCT == deviceType)
            y = 166;
        else
            y = 95;

        // Needs init to have set screenInfo first; otherwise this throws
        // NullPointerException.
        return screenInfo.height / 2 - y;
    }

    public static int headerHeight() {
        if(deviceType == SSC_QVGA)
            return 20;
        if(deviceType == SSC_QCIF) {
            return 14;
        }
        if(deviceType == SSC_QCIF_WIDE) {
            return 20;
        }
        if(deviceType == SSC_SUBQCIF) {
            return 10;
        }
        if(SSC_INSTINCT == deviceType)
        {
            return 90;
        }
        if(SSC_QVGA_WIDE == deviceType) {
            return 40;
        }
        else
        {
            return 20;
        }
    }

    public static int getOffsetRight() {
        // The table has three values (width, x, y) per row, with two variant rows per device type.
        // Type 1 variant 1 reads row 3, starting at index 9.
        return layoutTable[1 + layoutStride * (deviceType * 2 + deviceVariant)];
    }

    public static int getOffsetBottom() {
        // Third value of the same row as getOffsetRight: sub-QCIF variant 1 reads row 7, index 23,
        // which holds 18.
        return layoutTable[2 + layoutStride * (deviceType * 2 + deviceVariant)];
    }

    public static int getOffsetX() {
        // First value of the row: wide QCIF variant 0 reads row 4, index 12, which holds 99. The
        // table's 36 entries cover exactly six classes times two variants, so a deviceType above 5
        // runs past its end.
        return layoutTable[0 + layoutStride * (deviceType * 2 + deviceVariant)];
    }

    public static int getListHeight() {
        if(deviceType == SSC_QVGA)
            return 220;
        if(deviceType == SSC_QCIF)
            return 160;
        if(deviceType == SSC_QCIF_WIDE)
            return 200;
        if(deviceType == SSC_SUBQCIF)
            return 124;
        if(deviceType == SSC_INSTINCT)
            return 280;
        if(deviceType == SSC_QVGA_WIDE)
            return 280;
        else
            return 220;
    }

    /**
     * Half the screen height less a per-class constant; a 176x220 QCIF screen gives 110 - 30 = 80.
     * Like headerHeightAlt it needs init to have stored screenInfo.
     */
    public static int getCenterOffset() {
        int y;
        if(deviceType == SSC_QVGA)
            y = 45;
        else if(deviceType == SSC_QCIF)
            y = 30;
        else if(deviceType == SSC_QCIF_WIDE)
            y = 30;
        else if(deviceType == SSC_SUBQCIF)
            y = 25;
        else if(deviceType == SSC_INSTINCT)
            y = 10;
        else
            y = 45;
        return screenInfo.height / 2 - y;
    }

    private static void loadSettings()
    {
        // Multi-key mode stays on unless the property is exactly single; any other value,
        // including null, leaves it on because equals returns false for null.
        multiKeyPress = !"single".equals(Platform.getProperty("keypress_support"));        
        audioSyncOffset = Platform.getInt("audio_sync_offset", 0);
        slowHandset = "slow".equals(Platform.getProperty("handset_capability"));

        Platform.getBoolean("enable_solo_song_list_cache", false);

        exitOnStall = Platform.getBoolean("check_sms_pause_state", false);
    }

    // Screen size classes
    public static final int SSC_QVGA = 0;
    public static final int SSC_QCIF = 1;
    public static final int SSC_QCIF_WIDE = 2;
    public static final int SSC_SUBQCIF = 3;
    public static final int SSC_INSTINCT = 4;
    public static final int SSC_QVGA_WIDE = 5;

    public static boolean skipAudio = true;
    public static String title = "";
    public static boolean soundEnabled = true;
    public static int cleanupThreshold = 0;
    public static boolean purgeSplash = false;
    public static boolean fullScreen = false;
    private static boolean paused = false;
    private static boolean initialized = false;
    private static boolean debugLog = false;
    public static boolean ignoreBackKey = false;
    public static boolean devMode = false;
    public static boolean showBowties = false;
    public static boolean menuFont = true;
    public static boolean reinitialized = false;
    /**
     * Row index into the offset tables and, doubled plus deviceVariant, into layoutTable; it is
     * public, so any value written here must stay within 0 to 5.
     */
    public static int deviceType = 0;
    private static int deviceVariant = 0;
    private static String[] prefixes = null;
    public static boolean qwerty = false;
    public static int sideKeyMargin;
    public static int sideKeyPadding;
    public static int topMargin;
    public static String themeName = null;
    public static String themePath = null;
    public static boolean scrollEnabled = false;
    /**
     * One row per screen class, indexed by deviceType, and three values per row, indexed by the
     * argument to marginAt.
     */
    private static final int softKeyOffsets[][] = {
        {
            0, -2, 0
        }, {
            0, -3, -3
        }, {
            0, -5, 0
        }, {
            0, -3, -1
        }, {
            0, -2, 0
        }, {
            0, -2, 0
        }
    };
    private static final int hintOffsetsSmall[][] = {
        {
            0, -4, -4
        }, {
            0, -4, -4
        }, {
            0, -4, -4
        }, {
            0, -4, -4
        }, {
            0, -4, -4
        }, {
            0, -4, -4
        }
    };
    private static final int hintOffsetsLarge[][] = {
        {
            0, -10, -3
        }, {
            0, -10, -3
        }, {
            0, -10, -3
        }, {
            0, -10, -3
        }, {
            0, -10, -3
        }, {
            0, -10, -3
        }
    };
    private static DrawContext screenInfo;
    /**
     * The getters multiply by this stride, so it has to match the three values per row in
     * layoutTable.
     */
    public static int layoutStride = 3;
    public static int layoutTable[] = {
        104, -44, 39, 104, -53, 30, 72, -30, 30, 72, 
        -30, 30, 99, -18, 28, 99, -15, 28, 56, -25, 
        18, 56, -19, 18, 104, -71, 42, 104, -71, 42, 
        140, -35, 40, 140, -35, 40
    };
    /**
     * Read by Section: when true a chord needs all its lanes, when false any one lane is enough.
     */
    public static boolean multiKeyPress = true;
    public static int audioSyncOffset = 0;
    public static boolean slowHandset = false;
    public static boolean exitOnStall = false;

    /** Store and MIXT URLs from the application properties, and the URL opened on exit. */
    public static String buyUrl = null;
    public static String mixtUrl = null;
    public static String exitUrl = null;
    /** The demo switch: nothing in the game sets it. */
    public static boolean richText;
    /** Offers two difficulties instead of three. */
    public static boolean twoDifficulties;
    public static boolean skipAd;
    public static boolean altLayout;
    public static boolean useSongFont = true;
    /** Developer toggles (Enable-Debug). */
    public static boolean debugGrid;
    public static boolean highlightFlag;
    public static boolean debugOverlay;
    public static int debugOffset;
    /** Key code of the letter A on a QWERTY keyboard. */
    public static int firstLetterKeyCode = 'a';
    /** Player style sheets: how many styles, and the frame grid of each sheet. */
    public static int maxStyleIndex = 4;
    public static int sheetCols = 4;
    public static int sheetRows = 1;

    /**
     * Any non-null buyUrl counts, even an empty one, while hasOffer also requires mixtUrl to be
     * non-empty.
     */
    public static boolean hasPromo() { return null != buyUrl; }

    public static boolean hasOffer() { return null != mixtUrl && mixtUrl.length() > 0; }

    /**
     * Throws NullPointerException until init has stored screenInfo.
     */
    public static int screenWidth() { return screenInfo.width; }

    public static boolean supportsVolumeControl() { return !skipAudio; }
}
