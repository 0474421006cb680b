/*
 * Loads and caches the game's images, sprites and sound players on demand, keyed by small integer
 * ids. getBackground and getSpriteImage fetch images by table index. getSprite builds positioned
 * sprites through buildSprite, which itself pulls in images and other sprites. getPlayer creates
 * WAV players. Each category keeps a bit mask of failed loads, so the getters do not retry a
 * missing asset. lock raises a static purging flag and drops cached assets; while the flag is up
 * the image and sprite getters return null, until clearCache lowers it.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class AssetCache {

    /**
     * Supplies the screen width and height that buildSprite uses to place sprites.
     */
    private DrawContext drawContext = null;

    
    /**
     * Index into this table is the id passed to getBackground, and also the bit position in
     * failedLoadBits[BG_IMAGES], so entries must stay below 64 and keep their order.
     */
    private static final String[] bgImageNames = 
    { 
        "setlist",          // 0
        "bg_intro",         // 1
        "bg_main",          // 2
        "logo_ho",          // 3
        "logo_av",          // 4
        "logo_att"          // 5
    };

    
    /**
     * Sprite image ids, used by getSpriteImage and buildSprite; the index is also the bit position
     * in failedLoadBits[SPRITE_IMAGES], so the table must stay below 64 entries and keep its
     * order.
     */
    private static final String[] spriteImageNames = 
    { 
        "arrow_newsong",        // 0
        "char01_icon",          // 1
        "char02_icon",          // 2
        "drum_icon",            // 3
        "guitar_icon",          // 4
        "popup_action",         // 5
        "popup_wait",           // 6
        "popup_system",         // 7
        "text_messages",        // 8
        "text_option",          // 9
        "vs_battle_popup",      // 10
        "venue_icon_0",         // 11
        "venue_icon_1",         // 12
        "venue_icon_2",         // 13
        "gh4_logo",             // 14
        "arrow",                // 15
        "bg_intro_left",        // 16
        "bg_intro_right",       // 17
        "char1_bg",             // 18
        "char2_bg",             // 19
        "scrollup",             // 20
        "scrolldn",             // 21
        "choose",               // 22
        "choose_left",          // 23
        "choose_right",         // 24
        "guitar1_bg",           // 25
        "guitar2_bg",           // 26
        "guitar3_bg",           // 27
        "guitar4_bg",           // 28
        "fire",                 // 29
        "UI_speaker_l",         // 30
        "UI_speaker_r",         // 31
        "picks",                // 32
        "venue_icon_3"          // 33
    };

    
    /**
     * Sound effect ids as GameCanvas plays them: 0 sound switched on, 1 a song ended with three
     * or more stars, 2 with fewer, 3 a select click, 4 a back click. Each is a WAV resource.
     */
    private static final String[] sfxNames = 
    { 
        "sfx_0.wav",            // 0
        "sfx_1.wav",            // 1
        "sfx_2.wav",            // 2
        "sfx_3.wav",            // 3
        "sfx_4.wav"             // 4
    };

    
    /**
     * Category indices into failedLoadBits, purgeLevels and purgeStates, which have seven slots
     * each; indices 3 and 6 have no constant.
     */
    private static final int BG_IMAGES   = 0;
    private static final int SPRITE_IMAGES   = 1;
    private static final int FILM_IMAGES = 2;
    
    /**
     * SPRITES bits are indexed by sprite type 0 to 18, SFX bits by sound id.
     */
    private static final int SPRITES     = 4;
    private static final int SFX         = 5;  

    private int[] purgeLevels = null;
    private int[] purgeStates = null;

    public SpriteSheet[] textures = null;

    public Image[] bgImages = null;
    public Image[] spriteImages = null;
    /**
     * Indexed by sprite type; nineteen slots to match buildSprite's cases 0 to 18.
     */
    public Sprite[] sprites  = null;
    public Player[] players  = null;
    
    /**
     * One 64-bit mask per category; a set bit means that id failed to load and is not tried again.
     * Nothing here clears a bit, so a purge does not make a failed asset loadable again.
     */
    public long[] failedLoadBits;

    /**
     * Static, so a purge on one cache blocks loading in every instance until clearCache is called.
     */
    private static boolean purging = false;
    
    public AssetCache(DrawContext drawContext) {
        this.drawContext = drawContext;
        initArrays();
    }

    /**
     * Sizes the image and player caches from their name tables, then sets each category's purge
     * level from platform properties, passing true as the default to Platform.getBoolean.
     */
    private void initArrays() {
        this.bgImages    = new Image[bgImageNames.length];
        this.spriteImages    = new Image[spriteImageNames.length];
        this.textures   = new SpriteSheet[1];
        this.sprites    = new Sprite[19];
        this.players    = new Player[sfxNames.length];
        this.failedLoadBits = new long[7];
        this.purgeLevels = new int[7];
        this.purgeStates = new int[7];

        int defaultLevel = (Platform.getBoolean("MAM-Purge-GFX-On-Request", true)) ? PURGE_ON_REQ : PURGE_NEVER;
        for (int i = 0; i < purgeLevels.length; i++) {
            purgeStates[i] = PURGE_WAIT;
            purgeLevels[i] = defaultLevel;
        }

        defaultLevel = (Platform.getBoolean("MAM-Purge-SFX-On-Request", true)) ? PURGE_ON_REQ : PURGE_NEVER;
        purgeLevels[SFX] = defaultLevel;
    }

    private static void logDebug(String debugMessage, boolean enable) {
        if(enable) Platform.log(debugMessage);
    }
    

    /**
     * Example: id 5 tests 1L << 5 = 32; the long shift keeps ids 32 to 63 usable, where an int
     * shift would wrap.
     */
    private boolean isLoadable(int type, int id) {return ((failedLoadBits[type] & (1L << id)) == 0);}
    
    private void markLoadFailed(int type, int id) {this.failedLoadBits[type] |= 1L << id;}
    
    private boolean isImageLoaded(int id) {return (spriteImages[id] != null);}
    private boolean isSpriteLoaded(int type) {return (sprites[type] != null);}

    /**
     * Shared loader for both image tables. It checks the cache without a lock, then locks on the
     * id's name string and checks again, so a thread that waited behind another loading the same
     * id returns that image instead of loading it twice. purging is tested before the lock, inside
     * it and after the load, so a purge that starts mid-load leaves the slot empty and sets no
     * failure bit.
     */
    private Image loadImage(int type, int id, String[] names, Image[] imageCache) {
        if(purging) return null;
        
        Image image = imageCache[id];               
        if (null != image) {
            return image;
        }
        
        synchronized (names[id]) {

            image = imageCache[id];            
            if (null != image) {
                return image; // return quick if second thread
            }
            
            if(purging) return null;

            if (!isLoadable(type, id)) {
                return null;
            }

            image = Assets.loadImage(names[id]);
            
            if(purging){
                return null;                
            }

            // A null from Assets.loadImage is stored and recorded, so later calls stop at
            // isLoadable.
            imageCache[id] = image;
            if (imageCache[id] == null) {
                markLoadFailed(type, id);
            }
        }
        return image;
    }
    
    public final Image getBackground(int id) {
        return loadImage(BG_IMAGES, id, bgImageNames, bgImages);
    }


    public final Image getSpriteImage(int id) {
        return loadImage(SPRITE_IMAGES, id, spriteImageNames, spriteImages);
    }

    /**
     * Dispatches by category; any type other than BG_IMAGES or SPRITE_IMAGES gives null.
     */
    public final Object getImage(int type, int id) {
        Object result = null;

        if(purging) return null;

        switch (type) {
            case BG_IMAGES:
                result = getBackground(id);
                break;
            case SPRITE_IMAGES:
                result = getSpriteImage(id);
                break;
        }
        return result;
    }

    /**
     * Builds sprites[type] once from sprite image id at x, y. It fills spriteImages[id] straight
     * from Assets when that slot is empty, without the purging check or failure bits used by
     * loadImage; if the image is still null, the sprite slot stays null.
     */
    private Sprite createSprite(int type, int id, int x, int y) {
        if (!isSpriteLoaded(type)) {
            if (!isImageLoaded(id)) {
                spriteImages[id] = Assets.loadImage(spriteImageNames[id]);
            }
            
            if(spriteImages[id] != null){
                sprites[type] = new Sprite(spriteImages[id], x, y);
            }
            logDebug(">>>MAM: returning sprite " + sprites[type], false);

        }
        return sprites[type];
    }

    private Sprite createSpriteIfActive(int type, int id, int x, int y) {
        if (purging) {
            return null;
        }
        return createSprite(type, id, x, y);
    }

    /**
     * Loads name as a sheet of w columns and h rows and wraps it in a sprite at 0, 0; cases that
     * need a position set it afterwards. A null sheet leaves the slot null.
     */
    private Sprite createSpriteFromSheet(int type, String name, int w, int h) {
        if (sprites[type] == null) {
            SpriteSheet ss = SpriteSheet.load(name, w, h);
            if (ss != null) {
                sprites[type] = new Sprite(ss, 0, 0, 0);
            }
        }
        return sprites[type];
    }

    /**
     * Creates the sprite for one type from its image and the screen size. It returns null when a
     * needed image, sheet or other sprite is missing, or while purging. Positions are midpoints: x
     * = width / 2 centres horizontally, and y = height - imageHeight / 2 sits half the image
     * height above the bottom edge.
     */
    private Sprite buildSprite(int type) {
        Sprite sprite = null;
        int halfImageHeight;
        int centerY;
        switch (type) {
            case 0 : // gh4_logo
                Image logo = getSpriteImage(14);
                if (null != logo) {
                    sprite = createSpriteIfActive(0, 14, drawContext.width / 2, logo.getHeight() / 2);
                }
                if (null != sprite) {
                    sprite.setOffset(0, 0);
                }
                break;
            case 1 : // arrow
                sprite = createSpriteIfActive(1, 15, 0, 0);
                break;
            case 2 : // bg_intro_left
                Image image = getSpriteImage(16);
                if (null != image) {
                    // Example: a 40 x 60 image on a 240 x 320 screen gives 20, 290, half the image
                    // in from the left and bottom edges; case 3 mirrors this at 240 - 20 = 220.
                    sprite = createSpriteIfActive(2, 16, image.getWidth() / 2, drawContext.height - image.getHeight() / 2);
                }

                break;
            case 3 : // bg_intro_right
                image = getSpriteImage(17);
                if (null != image) {
                    sprite = createSpriteIfActive(3, 17, drawContext.width - image.getWidth() / 2, drawContext.height - image.getHeight() / 2);
                }

                break;
            case 4 : // char1_bg
                image = getSpriteImage(18);
                if (null != image) {
                    halfImageHeight = image.getHeight() / 2;
                    centerY = drawContext.height - halfImageHeight;
                    sprite = createSpriteIfActive(4, 18, drawContext.width / 2, centerY);
                }
                break;
            case 5 : // char2_bg
                image = getSpriteImage(19);
                if (null != image) {
                    halfImageHeight = image.getHeight() / 2;
                    centerY = drawContext.height - halfImageHeight;
                    sprite = createSpriteIfActive(5, 19, drawContext.width / 2 - 10, centerY);                    
                }
                break;
            case 6 :  // animated icons
                // Loads the image directly only to read its width. Wider than 7 pixels means a
                // three-column, one-row sheet with frame delay 100; otherwise it is a single-frame
                // sprite at 0, 0. This probe image is not stored in spriteImages.
                image = Assets.loadImage(spriteImageNames[20]);
                if (image != null) {
                    if (image.getWidth() > 7) {
                        sprite = createSpriteFromSheet(type, spriteImageNames[20], 3, 1);
                        if (sprite != null) {
                            sprite.frameDelay = 100;
                        }

                    } else {
                        Platform.log(">>>>MAM:appSpecificSpriteHandler: Creating Single Frame Sprite");
                        sprite = createSpriteIfActive(6, 20, 0, 0);
                    }
                }   break;
            case 7 :  // animated icons
                // Same width test as case 6, for image id 21.
                image = Assets.loadImage(spriteImageNames[21]);
                if (image != null) {
                    if (image.getWidth() > 7) {
                        sprite = createSpriteFromSheet(type, spriteImageNames[21], 3, 1);
                        if (sprite != null) {
                            sprite.frameDelay = 100;
                        }

                    } else {
                        sprite = createSpriteIfActive(7, 21, 0, 0);
                    }                
                }   break;
            case 8 : // choose
                Image chooseImage = getSpriteImage(22);
                if (chooseImage != null)
                {
                    int halfHeight;
                    int py;

                    halfHeight = chooseImage.getHeight();
                    halfHeight = halfHeight / 2;
                    py = drawContext.height - halfHeight;
                    sprite = createSpriteIfActive(8, 22, drawContext.width / 2, py);
                }                
                break;
            case 9 : // choose_left, beside sprite 8
                // getSprite(8) builds the choose sprite first if needed, so cases 9 and 10 fail
                // whenever it does. Example: choose at 120, 300 and a 30-wide left image give 120
                // - 30 + 4 = 94, 302.
                Sprite pickAnim = getSprite(8);
                Image leftImage;
                if ((pickAnim != null) && ((leftImage = getSpriteImage(23)) != null))
                {
                    int y = pickAnim.posY + 2;
                    int x = pickAnim.posX;
                    int w = leftImage.getWidth();
                    sprite = createSpriteIfActive(9, 23, x - w + 4, y);
                }                  
                break;
            case 10 : // choose_right, beside sprite 8
                Sprite pickAnim2 = getSprite(8);
                Image rightImage;
                if ((pickAnim2 != null) && ((rightImage = getSpriteImage(24)) != null))
                {
                    int x;
                    x = pickAnim2.posX;
                    int y = pickAnim2.posY + 2;
                    int w = rightImage.getWidth();
                    // Mirror of case 9: with the same numbers x = 120 + 30 - 4 = 146.
                    sprite = createSpriteIfActive(10, 24, x + w - 4, y);
                }                  
                break;
            case 11 : // guitar1_bg
            case 12 : // guitar2_bg
            case 13 : // guitar3_bg
            case 14 : { // guitar4_bg
                int[] imgIds = {25, 26, 27, 28};
                int index = type - 11;

                
                // Building a guitar background first builds the fire sprite, because its frame
                // height sets the y position.
                Sprite fire = getSprite(15);
                Image guitarImage = getSpriteImage(imgIds[index]);
                if (null == guitarImage || null == fire) {
                    break;
                }
                int halfHeight = guitarImage.getHeight();
                halfHeight = halfHeight / 2;
                // Example: screen 320, guitar image 100 high, fire frame 40 high: y = 320 - 50 -
                // 40 + 20 = 250.
                int y = drawContext.height - halfHeight - fire.animation.getFrameHeight(0, 0) + fire.animation.getFrameHeight(0, 0) / 2;
                int px = drawContext.width / 2;
                sprite = createSpriteIfActive(type,imgIds[index],px,y);
            }    break;
            case 15 :  // animated fire
                // One column, four rows, at the bottom centre; e.g. a 40-high frame on a 320
                // screen gives posY 300.
                sprite = createSpriteFromSheet(type, spriteImageNames[29], 1, 4);
                if (sprite != null) {
                    int frame_height = sprite.animation.getFrameHeight(0, 0);
                    int my_off = frame_height / 2;
                    my_off = drawContext.height - my_off;
                    sprite.posX = drawContext.width / 2;
                    sprite.posY = my_off;
                    sprite.frameDelay = 100;
                }                     
                break;
            case 16 :  // animated left speaker
                sprite = createSpriteFromSheet(type, spriteImageNames[30], 1, 4);
                if (sprite != null) {
                    // Both speakers share the y from Assets.getCenterOffset, with x half of
                    // animation.getWidth() in from their own edge.
                    int display_off = Assets.getCenterOffset();
                    int border = 0;
                    sprite.posX = sprite.animation.getWidth() / 2;
                    sprite.posY = border + display_off;
                    sprite.frameDelay = 100;
                }                     
                break;
            case 17 :  // animated right speaker
                sprite = createSpriteFromSheet(type, spriteImageNames[31], 1, 4);
                if (sprite != null) {
                    int display_off = Assets.getCenterOffset();
                    int border = 0;
                    sprite.posX = drawContext.width - sprite.animation.getWidth() / 2;
                    sprite.posY = border + display_off;
                    sprite.frameDelay = 100;

                }                     
                break;
            case 18 :  // picks
                sprite = createSpriteFromSheet(type, spriteImageNames[32], 1, 14);
                if (sprite != null) {
                    sprite.frameDelay = -1;
                }                     
                break;
        }
        return sprite;
    }

    /**
     * Returns the cached sprite or builds it once; a null build sets the type's SPRITES failure
     * bit, so this cache does not rebuild it. While purging this returns null even for sprites
     * already built.
     */
    public final Sprite getSprite(int type) {
        if(purging) return null;

        if (sprites[type] == null) {
            if (isLoadable(SPRITES, type)) {
                sprites[type] = buildSprite(type);
                if (sprites[type] == null) {
                    markLoadFailed(SPRITES, type);
                }
            }
        }
        return sprites[type];
    }

    /**
     * Creates the player on first use; a failed creation sets the failure bit so it is not
     * retried.
     */
    public final Player getPlayer(int id) {
        if (players[id] == null) {
            if (isLoadable(SFX, id)) {
                reloadPlayer(id);
                if (players[id] == null) {
                    markLoadFailed(SFX, id);
                }
            }
        }
        return players[id];
    }

    /**
     * Creates the player anew, for one that was closed; a missing resource or a type the device
     * cannot play leaves null.
     */
    public final void reloadPlayer(int id) {
        try {
            players[id] = Manager.createPlayer(Platform.openResource(sfxNames[id]), "audio/x-wav");
        } catch (Throwable e) {
            players[id] = null;
        }
    }

    // Resource cache management

    private static final int PURGE_NEVER = 1;
    /**
     * Categories at this level are cleared by purgeRequested; PURGE_NEVER ones are kept.
     */
    private static final int PURGE_ON_REQ = 2;
    private static final int PURGE_WAIT = 2;

    /**
     * Drops every reference in one category's array. For SFX each player is closed first, with
     * errors ignored so one bad player does not stop the rest. Arrays keep their length and
     * failure bits stay as they are, so assets that loaded before load again on the next request
     * once purging is cleared.
     */
    private void purgeCategory(int category) {
        Object[] imageStore = null;

        logDebug("MAM:PurgeInternalAssets", false);

        switch (category) {
            case BG_IMAGES :
                imageStore = bgImages;
                break;
            case SPRITE_IMAGES :
                imageStore = spriteImages;
                break;
            case FILM_IMAGES :
                imageStore = textures;
                break;
            case SPRITES :
                imageStore = sprites;
                break;
            case SFX :
                imageStore = players;
                break;
            default :
                break;
        }

        for (int i = 0; i < imageStore.length; i++) {
            if (SFX==category) {
                Player player = (Player) imageStore[i];
                if (null != player) {
                    try {
                        player.close();
                    } catch (Throwable e) {
                        // do nothing
                    }
                }
            }
            imageStore[i] = null;
        } // for each image

    }

    /**
     * Raises the static purging flag and clears the purgeable categories while holding cacheLock,
     * so callers sharing that lock cannot interleave with the purge. Garbage collection is
     * requested after the lock is released, and loading stays blocked until clearCache.
     */
    public final void lock(Object cacheLock) {
        synchronized (cacheLock) {
            purging = true;
            
            purgeRequested();
        }
        Platform.collectGarbage();
    }

    public static boolean isBusy() {
        return purging;
    }

    public static void clearCache() {
        purging = false;
    }

    /**
     * Clears the background, sprite image, sheet and sprite categories whose level is
     * PURGE_ON_REQ; sound players are not touched here.
     */
    private void purgeRequested() {

        int level = purgeLevels[BG_IMAGES];        
        if (level == PURGE_ON_REQ) {
            purgeCategory(BG_IMAGES);
        }

            level = purgeLevels[SPRITE_IMAGES];
            if (level == PURGE_ON_REQ) {
                purgeCategory(SPRITE_IMAGES);
            }

            level = purgeLevels[FILM_IMAGES];
            if (level == PURGE_ON_REQ) {
                purgeCategory(FILM_IMAGES);
            }

            level = purgeLevels[SPRITES];
            if (level == PURGE_ON_REQ) {
                purgeCategory(SPRITES);
            }

    }


}
