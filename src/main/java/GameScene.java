/*
 * Runs one play session of a note-highway rhythm game. The constructor lays out perspective lanes
 * under the background art and loads sprites. It then parses a binary chart into hit sections and
 * beat-line groups, and creates a media Player for the music. Each frame the host calls update to
 * turn queued key events into hits, misses, sustains, star power and the end of the run; update
 * returns a chain of Action objects. paint draws the scene, and through drawAlerts it starts the
 * music once a short intro has passed. Play stays paused until the player reports STARTED, and
 * then all note timing follows clock.elapsed.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Acts as the media player's listener: playerUpdate unpauses play and starts the clock when the
 * music starts, and pauses play if the audio device goes away.
 */
public final class GameScene implements PlayerListener, SceneListener, Instruments {
    /**
     * update reads exitRequested from this shared canvas, so it has to be assigned before the
     * first update.
     */
    public static GameCanvas app;
    private InputState options = null;
    /**
     * Sustain tail width for sections whose matches() is false; matchedTailWidth applies when it
     * is true. Both come from device properties in the constructor.
     */
    private int plainTailWidth = 1;
    private int matchedTailWidth = 1;
    /**
     * Above 1 the lane guides are drawn as thick segments, otherwise as one-pixel lines.
     */
    private int laneLineWidth = 1;
    public final TrackList chartSource;
    public final int level;
    public final int variant;
    public final MenuEntry chart;
    /**
     * True after the first hit of a run of type-1 sections when more of that run follows;
     * registerMiss clears it.
     */
    private boolean inChain = false;
    private boolean starActive = false;
    /**
     * Counts up from the index of the run's first section with each further hit, so it equals the
     * last section's index only if no hit in between was lost.
     */
    private int chainStart = 0;
    /**
     * Clock time of the next one-point drop of the star meter while star power is on; paint moves
     * it 130 ticks ahead after each drop.
     */
    private long nextDecayTime = 0L;
    public final int modeIndex;
    /**
     * 0 for guitar and 1 for drums; the constructor rejects any other value with an Error.
     */
    public final int drumMode;
    public final NoteState notes;
    /**
     * State for a second track; the constructor sets it to null, and hasSecondTrack reports
     * whether it is set, which moves popups up and changes the end action.
     */
    private final NoteState secondNotes;
    /**
     * Once set, the next update finishes the scene; paint then shows only the final message box
     * over the scene.
     */
    private boolean failed = false;
    /**
     * End of the intro; 0 until drawAlerts first runs and sets it 4000 ms ahead.
     */
    private long messageDeadline = 0L;
    private boolean playbackStarted = false;
    /**
     * Flags bit 11: widens the star touch area and makes processHit fill notes.slotStates instead
     * of showing a message.
     */
    private final boolean hasPedal;
    /**
     * Number of complete art sets loaded, from 0 to 2; paint cycles currentSet through them.
     */
    private int setCount = 0;
    private Image[] topImages = null;
    private Image[] bottomRightImages = null;
    private Image[] bottomLeftImages = null;
    private long nextFlipTime = 0L;
    private int currentSet = 0;
    /**
     * Art layout taken from set 0, or from the screen when no set loaded; artY is negative when
     * the art is taller than the screen.
     */
    private final int artX;
    private final int artY;
    private final int artWidth;
    private final int artHeight;
    private final int artTotalHeight;
    private final int artOverflow;
    private Sprite playerSprite = null;
    /**
     * Highest animation row of the player sheet; drawPlayer clamps the frame index to it.
     */
    private byte playerMaxFrame = 0;
    private long nextPlayerFrameTime = 0L;
    private boolean playerMoving = false;
    private Image ampImage = null;
    public Image rockImage = null;
    private Image rockAltImage = null;
    private Image spMeterImage = null;
    private Image multiplierLight = null;
    private Image pedalHitImage = null;
    private Image pedalUpImage = null;
    private Image pedalDownImage = null;
    private Image pedalImage = null;
    /**
     * Top-left corner of the kick pedal image, set only for the drum kit.
     */
    private int pedalX = 0;
    private int pedalY = 0;
    private Image scoreDigits = null;
    private Image popupActionImage = null;
    private boolean hundredStreak = false;
    /**
     * Text from showMessage, encoded once; drawMessage shows it until messageUntil on
     * Clock.nowMillis.
     */
    private byte[] messageBytes = null;
    private long messageUntil = 0L;
    private long spareTimer = 0L;
    /**
     * Keeps the low or high meter warning to one showing per 50 000 ms window.
     */
    private boolean meterWarningShown = false;
    private long meterWarningUntil = 0L;
    private Image popupBatImage = null;
    /**
     * 0, 1 or 2: picks the art prefix v1, v2 or v3 and the section name shown in the intro.
     */
    private final int artStyle;
    /**
     * Set when the scene is mirrored; forces a random art style instead of the level's own.
     */
    private boolean randomStyle = false;
    private final int laneCount;
    private final boolean isDrumKit;
    public BitmapFont display = null;
    public final Clock clock;
    /**
     * Size of one digit cell in the vertical score strip; changed per device type.
     */
    private int digitWidth = 7;
    private int digitHeight = 9;
    /**
     * While clock.elapsed is before this time, update sets meterBlink and tickBeat cycles the note
     * colours.
     */
    private long nextSyncTime = 0L;
    /**
     * While clock.elapsed is before this time, notes are drawn only in the lower half of the
     * track.
     */
    private long drawUntil = 0L;
    /**
     * Per-lane presses still owed; while a lane's count is above zero its presses only count it
     * down and are not judged. Drum kits get one extra slot.
     */
    private final int[] sectionCounters;
    // key sequences (int[]) that have to be entered before play goes on
    private final Vector pendingSequences = new Vector();
    /**
     * Position within the first pending sequence; a wrong key sets it back to 0.
     */
    private int sequenceIndex = 0;
    public boolean finished = false;
    /**
     * Shared with paint, which passes it to drawNotes to cycle the note colours.
     */
    private static boolean meterBlink;
    /**
     * When true, drawNotes skips all notes; tickBeat sets it for one 333-tick step after every
     * third step.
     */
    private boolean blinkOn = false;
    public static int blinkPhase = 0;
    private long lastBlinkTime = 0L;
    /**
     * Started with phrase 179 in the constructor.
     */
    public StringBuffer debugLog = null;
    /**
     * RGB fill and border colours for normal messages and for error boxes, set in the static
     * block.
     */
    private static int messageFill;
    private static int errorFill;
    private static int errorBorder;
    private static int messageBorder;
    /**
     * Clock ticks a note takes from the top of the track to the hit line, from the Note-Time
     * property (1200 by default). It is static, so the latest scene's value is shared.
     */
    private static int noteTime;
    /**
     * Guards syncVolume so its volume or unmute step runs only once after the music starts.
     */
    private boolean musicStarted = false;
    private Player player = null;
    private MIDIControl midiControl = null;
    private VolumeControl volumeControl = null;
    /**
     * Clock ticks per screen pixel of note travel; timeToY and the background scroll divide by it.
     */
    private final int ticksPerPixel;
    /**
     * trackTop is where notes appear, hitLineY where they must be hit, and screenBottom is the
     * buffer height; notes keep moving below the hit line for about 200 more ticks.
     */
    private final int trackTop;
    private final int hitLineY;
    private final int screenBottom;
    private final int trackHeight;
    private final int mediumNoteY;
    private final int largeNoteY;
    /**
     * One {farX, top, nearX, hitLineY} line per lane, from the track top to the hit line; laneXAt
     * interpolates along it.
     */
    private final int[][] laneHitAreas;
    /**
     * Per lane {0, 0, x, hitLineY}, with x spaced evenly between and around the lanes; used for
     * drum buttons and drum flames.
     */
    private final int[][] laneFlameAreas;
    private Image backgroundTile = null;
    /**
     * Ticks for the fret tile to scroll by its own height; 0 means no tile, and the track is then
     * filled with a solid colour.
     */
    private int bgScrollRange = 0;
    private int bgTileHeight = 0;
    private Lanes lanes = new Lanes();
    private Section[] sections = null;
    private Section activeSection = null;
    private int sectionAnchor = 0;
    /**
     * Beat-line groups: each starts at beatTimes[i] and repeats every beatSpacings[i] ticks until
     * the next group or endTick.
     */
    private int[] beatTimes = null;
    private int[] beatSpacings = null;
    /**
     * First group still drawing lines; drawBackground moves it forward so older groups are
     * skipped.
     */
    private int beatStartIndex = 0;
    /**
     * Clock time at which update ends the run.
     */
    private int endTick = 0;
    /**
     * True until the player reports STARTED (or sound is off); no judging, scrolling or note
     * drawing happens while set.
     */
    private boolean paused = true;
    /**
     * Index of the first section whose hit window has not yet closed; judging and drawing start
     * here.
     */
    private int sectionIndex = 0;
    /**
     * Turns true once any remaining section is within noteTime, and stays true; drawPlayer only
     * animates the player after that.
     */
    private boolean sectionsAhead = false;
    /**
     * Static note images per colour, index 0 to 3 for g, r, y and b, in small, medium and large
     * sizes by depth.
     */
    private static Image[] noteSmall = null;
    private static Image[] noteMedium = null;
    private static Image[] noteLarge = null;
    /**
     * Six row colours for the lane-3 bar; mutedColors is used while star power is on.
     */
    public int[] normalColors;
    public int[] mutedColors;
    /**
     * Accumulated load and start errors; 15 000 ms after the first one, update ends the run.
     */
    private String errorText;
    private long errorTime;

    /**
     * Drops references to images, sprites, sections and beat data, including the static note
     * images and Section.starSprites shared by all scenes. The next constructor reloads those
     * through loadStarImages. The player is not touched here; setStopped stops and closes it.
     */
    public final void release() {
        midiControl = null;
        volumeControl = null;
        backgroundTile = null;
        lanes = null;
        if (null != sections) {
            for (int index = 0; index < sections.length; ++index) {
                sections[index] = null;
            }

            sections = null;
        }

        options = null;
        beatTimes = null;
        beatSpacings = null;
        noteSmall = null;
        noteMedium = null;
        noteLarge = null;
        Section.starSprites = null;
        playerSprite = null;
        if (notes != null) {
            notes.needleSprite = null;
            notes.multiplierSprite = null;
        }

        if (secondNotes != null) {
            secondNotes.needleSprite = null;
            secondNotes.multiplierSprite = null;
        }

        topImages = null;
        bottomRightImages = null;
        bottomLeftImages = null;
        ampImage = null;
        rockImage = null;
        scoreDigits = null;
        rockAltImage = null;
        spMeterImage = null;
        multiplierLight = null;
        pedalHitImage = null;
        pedalUpImage = null;
        pedalDownImage = null;
        pedalImage = null;
        pedalX = 0;
        pedalY = 0;
        setCount = 0;
    }

    /**
     * Centre of slice step when span is cut into steps equal slices; for example start 10, span
     * 90, steps 3, step 1 gives 10 + 30 + 15 = 55.
     */
    private static int lerp(int start, int span, int step, int steps) {
        return start + span * step / steps + span * 1 / steps / 2;
    }

    /**
     * Builds the whole scene, and throws NullPointerException when chartSource or its entry for
     * level and variant is null. A chart or music load failure is caught and recorded as an error,
     * which ends the run later instead of throwing here.
     */
    public GameScene(DrawContext buffer, BitmapFont font, TrackList chartSource, InputStream noteStream, InputStream musicStream, String contentType, boolean mirrored, int drumMode, int instrumentIndex, int styleIndex, int level, int variant, int modeIndex, InputState options, Clock clock) throws IOException, MediaException {
        this.normalColors = new int[]{13055454, 16777215, 13993438, 8323225, 13055454, 13055454};
        this.mutedColors = new int[]{1810397, 16777215, 7127529, 1071991, 1810397, 1810397};
        this.errorText = null;
        this.errorTime = -1L;
        buffer.font = font;
        this.display = font;
        this.clock = clock;
        // Read before the layout below, which turns it into pixel distances.
        noteTime = Platform.getInt("Note-Time", 1200);
        this.options = options;
        this.debugLog = new StringBuffer(GameCanvas.phrase(179));
        this.debugLog.length();
        this.chartSource = chartSource;
        this.drumMode = drumMode;
        this.hasPedal = Flags.isSet(11);
        this.level = level;
        this.variant = variant;
        this.modeIndex = modeIndex;
        this.chart = chartSource.getEntry(level, variant);
        // With a valid chart the scene is built; otherwise the NullPointerException at the end is
        // thrown.
        if (null != chartSource && null != this.chart) {
            if (mirrored) {
                this.randomStyle = true;
            }

            this.notes = new NoteState();
            this.secondNotes = null;
            this.messageBytes = null;
            this.messageUntil = 0L;
            this.meterWarningShown = false;
            this.meterWarningUntil = 0L;
            this.failed = false;
            this.chainStart = 0;
            this.inChain = false;
            this.starActive = false;
            this.nextDecayTime = 0L;
            this.playbackStarted = false;
            this.messageDeadline = 0L;
            this.hundredStreak = false;
            this.nextFlipTime = 0L;
            this.currentSet = 0;
            // Levels 0 to 2 pick their own art; a mirrored scene or any other level rolls at
            // random: above 66 gives v3, 34 to 66 gives v2, otherwise v1.
            int styleChoice = level;
            if (this.randomStyle) {
                styleChoice = -1;
            }

            String artPrefix;
            switch (styleChoice) {
                case 0:
                    artPrefix = "v1";
                    this.artStyle = 0;
                    break;
                case 1:
                    artPrefix = "v2";
                    this.artStyle = 1;
                    break;
                case 2:
                    artPrefix = "v3";
                    this.artStyle = 2;
                    break;
                default:
                    int roll;
                    if ((roll = Platform.random(100)) > 66) {
                        artPrefix = "v3";
                        this.artStyle = 2;
                    } else if (roll > 33) {
                        artPrefix = "v2";
                        this.artStyle = 1;
                    } else {
                        artPrefix = "v1";
                        this.artStyle = 0;
                    }
            }

            this.topImages = new Image[2];
            this.bottomLeftImages = new Image[2];
            this.bottomRightImages = new Image[2];

            // Loads up to two art sets named like v2-0 plus t, bl and br. A set with any null
            // image is cleared and loading stops, so setCount counts only complete sets from 0
            // upward.
            for (int set = 0; set < 2; ++set) {
                String setName = new StringBuffer().append(artPrefix).append("-").append(set).toString();
                if (this.setCount >= 2) {
                    break;
                }

                this.topImages[this.setCount] = Assets.loadImage(new StringBuffer().append(setName).append("t").toString());
                this.bottomLeftImages[this.setCount] = Assets.loadImage(new StringBuffer().append(setName).append("bl").toString());
                this.bottomRightImages[this.setCount] = Assets.loadImage(new StringBuffer().append(setName).append("br").toString());
                if (null == this.topImages[this.setCount] || null == this.bottomLeftImages[this.setCount] || null == this.bottomRightImages[this.setCount]) {
                    this.topImages[this.setCount] = null;
                    this.bottomLeftImages[this.setCount] = null;
                    this.bottomRightImages[this.setCount] = null;
                    break;
                }

                ++this.setCount;
            }

            // The art is centred horizontally and, when taller than the screen, raised so its
            // bottom meets the screen bottom: 140 + 100 = 240 px on a 220 px screen gives overflow
            // 20 and artY -20.
            if (this.setCount > 0) {
                this.artHeight = this.topImages[0].getHeight();
                this.artTotalHeight = this.artHeight + this.bottomRightImages[0].getHeight();
                if (this.artTotalHeight > buffer.height) {
                    this.artOverflow = this.artTotalHeight - buffer.height;
                } else {
                    this.artOverflow = 0;
                }

                this.artWidth = this.topImages[0].getWidth();
                this.artX = (buffer.width - this.artWidth) / 2;
                this.artY = -this.artOverflow;
            } else {
                // Without art the track starts halfway down the screen and the lanes span the full
                // width.
                this.artHeight = buffer.height / 2;
                this.artTotalHeight = buffer.height;
                this.artOverflow = 0;
                this.artX = 0;
                this.artY = 0;
                this.artWidth = buffer.width;
            }

            // Per-device inset of the lanes' near (bottom) ends from the art edges.
            int leftInset;
            int rightInset;
            if (Assets.SSC_QCIF_WIDE == Assets.deviceType) {
                leftInset = 42;
                rightInset = 42;
            } else if (Assets.SSC_INSTINCT == Assets.deviceType) {
                leftInset = 19;
                rightInset = 19;
            } else if (Assets.SSC_QVGA_WIDE == Assets.deviceType) {
                leftInset = 79;
                rightInset = 79;
            } else {
                leftInset = 29;
                rightInset = 29;
            }

            int[] edges;
            // edges holds the far right end (inner edge of the bottom-right image), the far left
            // end (right edge of the bottom-left image), and the inset near left and near right
            // ends. Lanes narrow toward the art and widen toward the bottom of the screen.
            int farStart = (edges = new int[]{this.artX + this.artWidth - (this.setCount > 0 ? this.bottomRightImages[this.currentSet].getWidth() : 0), this.artX + (this.setCount > 0 ? this.bottomLeftImages[this.currentSet].getWidth() : 0), this.artX + leftInset, this.artX + this.artWidth - rightInset})[1];
            int trackStartY = this.artY + this.artHeight;
            int farSpan = edges[0] - edges[1];
            int nearStart = edges[2];
            int nearSpan = edges[3] - edges[2];
            switch (drumMode) {
                case 0:
                    this.laneCount = 3;
                    this.isDrumKit = false;
                    break;
                case 1:
                    this.laneCount = 3;
                    this.isDrumKit = true;
                    break;
                default:
                    throw new Error();
            }

            // One presses-owed counter per lane, plus one for the drum kit.
            this.sectionCounters = new int[this.laneCount + (this.isDrumKit ? 1 : 0)];
            int[][] laneEnds = new int[this.laneCount][];

            // Each lane's far and near x are slice centres from lerp: farStart 60, farSpan 120 and
            // 3 lanes give 80, 120 and 160. Ends within a pixel of each other are made equal so
            // the lane is exactly vertical.
            for (int lane = 0; lane < this.laneCount; ++lane) {
                laneEnds[lane] = new int[]{lerp(farStart, farSpan, lane, this.laneCount), lerp(nearStart, nearSpan, lane, this.laneCount)};
                int diff = laneEnds[lane][0] - laneEnds[lane][1];
                if (-1 <= diff && diff <= 1) {
                    laneEnds[lane][0] = laneEnds[lane][1];
                }
            }

            int top = trackStartY;
            int bottom = buffer.height;
            int range = noteTime + 200;
            int visible = bottom - top;
            this.ticksPerPixel = (range + visible / 2) / visible;
            this.hitLineY = top + noteTime / this.ticksPerPixel;
            this.screenBottom = bottom;
            this.trackTop = top;
            this.trackHeight = this.hitLineY - top;
            // mediumNoteY lies a third of the way down the track and largeNoteY two thirds.
            // drawSection uses these to pick small, medium or large note images.
            this.mediumNoteY = top + this.trackHeight / 3;
            this.largeNoteY = this.mediumNoteY + this.trackHeight / 3;
            // All lanes run from the track top down to the hit line.
            this.laneHitAreas = new int[laneEnds.length][];

            for (int lane = 0; lane < laneEnds.length; ++lane) {
                int[] ends;
                int farX = (ends = laneEnds[lane])[0];
                int nearX = ends[1];
                this.laneHitAreas[lane] = new int[4];
                this.laneHitAreas[lane][0] = farX;
                this.laneHitAreas[lane][1] = top;
                this.laneHitAreas[lane][2] = nearX;
                this.laneHitAreas[lane][3] = this.hitLineY;
            }

            this.laneFlameAreas = new int[laneEnds.length][];
            // The lane spacing at the hit line is taken from lanes 0 and 1, and flame columns
            // start half a gap left of lane 0: near x 50, 100, 150 gives columns at 25, 75 and
            // 125.
            int laneGap = this.laneHitAreas[1][2] - this.laneHitAreas[0][2];
            int firstFlameX = this.laneHitAreas[0][2] - laneGap / 2;

            for (int lane = 0; lane < laneEnds.length; ++lane) {
                this.laneFlameAreas[lane] = new int[4];
                this.laneFlameAreas[lane][0] = 0;
                this.laneFlameAreas[lane][1] = 0;
                this.laneFlameAreas[lane][2] = firstFlameX + laneGap * lane;
                this.laneFlameAreas[lane][3] = this.hitLineY;
            }

            this.sectionsAhead = false;
            this.paused = true;
            this.sectionIndex = 0;
            this.popupActionImage = Assets.loadImage("popup_action");
            this.popupBatImage = Assets.loadImage("popup_bat");
            String sheetName;
            // Drums use the instrument's _drum sheet; guitar uses the style's sheet, or style 0
            // when styleIndex is out of range.
            if (drumMode == 1) {
                sheetName = new StringBuffer().append(Instruments.instrumentNames[instrumentIndex]).append("_drum").toString();
            } else if (styleIndex < Assets.maxStyleIndex) {
                sheetName = new StringBuffer().append(Instruments.instrumentNames[instrumentIndex]).append("_").append(styleIndex).toString();
            } else {
                sheetName = new StringBuffer().append(Instruments.instrumentNames[instrumentIndex]).append("_").append("0").toString();
            }

            SpriteSheet playerSheet = new SpriteSheet(sheetName);
            int cols = Assets.sheetCols;
            int rows = Assets.sheetRows;
            // The sheet is a grid of Assets.sheetCols by sheetRows equal frames; each row becomes
            // animation PC<row> with one frame per column.
            int frameWidth = playerSheet.getWidth() / cols;
            int frameHeight = playerSheet.getHeight() / rows;
            int rowY = 0;
            playerSheet.setAnimationCount(rows);

            for (int row = 0; row < rows; ++row) {
                playerSheet.addAnimation(new StringBuffer().append("PC").append(row).toString(), cols, 1, 0, rowY, frameWidth, frameHeight);
                rowY += frameHeight;
            }

            // Each sheet row becomes one animation, and drawPlayer caps the frame index at the last
            // row.
            this.playerMaxFrame = (byte) (rows - 1);
            // Centred horizontally and vertically on the track top.
            this.playerSprite = new Sprite(playerSheet, buffer.centerX, this.trackTop - frameHeight / 2, 8);
            this.nextPlayerFrameTime = 0L;
            this.playerMoving = false;
            // Drums try their own fret tile and fall back to the guitar tile; loadFretImage also
            // sets the scroll range.
            if (drumMode == 0) {
                this.loadFretImage("fret_judy");
            } else if (!this.loadFretImage("fret_drum")) {
                this.loadFretImage("fret_judy");
            }

            // Lane buttons sit on laneHitAreas; drums add pad buttons on the flame columns.
            this.addButtons(new String[]{"hit_g", "hit_r", "hit_y", "hit_db"}, 1, 2);
            if (drumMode == 1) {
                this.addDrumButtons(new String[]{"hit_d", "hit_d", "hit_d", "hit_d"}, 1, 2);
            }

            // Each effect can be switched off with its property; the sheets are attached to lanes.
            if (!Platform.getBoolean("Disable-Flame-Effect", false)) {
                this.addDrumFlame("drum_flame", 3, 1);
                this.addFlame("flames", 4, 1);
            }

            if (!Platform.getBoolean("Disable-Spark-Effect", false)) {
                this.addSpark("sparks", 7, 1);
            }

            if (!Platform.getBoolean("Disable-Lightning-Effect", false)) {
                this.addLightning("star_active", 4, 1);
            }

            loadStarImages();
            // Pedal goes in the bottom-right corner of the offscreen buffer, starting in the up
            // pose.
            if (this.isDrumKit) {
                this.pedalUpImage = Assets.loadImage("kick_drum_pedal_up");
                this.pedalDownImage = Assets.loadImage("kick_drum_pedal_down");
                this.pedalImage = this.pedalUpImage;
                this.pedalX = GameCanvas.getInstance().offscreen.width - this.pedalUpImage.getWidth() - 0;
                this.pedalY = GameCanvas.getInstance().offscreen.height - this.pedalUpImage.getHeight() - 0;
            }

            String boltSuffix = "_sp";
            SpriteSheet leftBolts;
            if ((leftBolts = SpriteSheet.load(new StringBuffer().append("fh_bolts_l").append(boltSuffix).toString(), 4, 1)) != null) {
                new Sprite(leftBolts, (this.setCount > 0 ? this.bottomLeftImages[this.currentSet].getWidth() : 0) - leftBolts.getFrameWidth(0, 0) / 2, this.trackTop + leftBolts.getHeight() / 2);
            }

            SpriteSheet rightBolts;
            if ((rightBolts = SpriteSheet.load(new StringBuffer().append("fh_bolts_r").append(boltSuffix).toString(), 4, 1)) != null) {
                new Sprite(rightBolts, buffer.width - (this.setCount > 0 ? this.bottomLeftImages[this.currentSet].getWidth() : 0) + rightBolts.getFrameWidth(0, 0) / 2, this.trackTop + rightBolts.getHeight() / 2);
            }

            // HUD layout depends on the amp image: it sits at x 2, with y taken from the top art
            // height, adjusted per device and then raised 55 px. The multiplier lights, multiplier
            // sprite and score are placed relative to it.
            this.ampImage = Assets.loadImage("amp");
            if (this.ampImage != null) {
                this.notes.ampX = 2;
                int baseY = this.setCount > 0 ? this.topImages[0].getHeight() : buffer.height / 2;
                if (Assets.deviceType == Assets.SSC_INSTINCT) {
                    this.notes.ampY = baseY - this.ampImage.getHeight();
                } else if (Assets.deviceType == Assets.SSC_QCIF) {
                    this.notes.ampY = baseY - 15;
                } else {
                    this.notes.ampY = baseY;
                }

                this.notes.ampY -= 55;
                if (Assets.SSC_QVGA == Assets.deviceType) {
                    this.notes.lightY = this.notes.ampY + 8;
                } else if (Assets.SSC_INSTINCT == Assets.deviceType) {
                    this.notes.lightY = this.notes.ampY + 12;
                } else {
                    this.notes.lightY = this.notes.ampY + 7;
                }

                if (Assets.SSC_INSTINCT == Assets.deviceType) {
                    this.notes.lightStep = 8;
                } else {
                    this.notes.lightStep = 5;
                }

                // Multiplier sprite centred on the amp, an eighth of its height below its middle.
                SpriteSheet multiplierSheet = SpriteSheet.load("multiplier", 8, 1);
                this.notes.multiplierSprite = new Sprite(multiplierSheet, this.notes.ampX + this.ampImage.getWidth() / 2 + 1, this.notes.ampY + this.ampImage.getHeight() / 2 + this.ampImage.getHeight() / 8);
                this.notes.multiplierSprite.frameIndex = 0;
                if (Assets.SSC_SUBQCIF == Assets.deviceType) {
                    this.digitWidth = 5;
                    this.digitHeight = 5;
                } else if (Assets.SSC_QCIF == Assets.deviceType) {
                    this.digitWidth = 6;
                    this.digitHeight = 6;
                } else if (Assets.SSC_QCIF_WIDE == Assets.deviceType) {
                    this.digitHeight = 6;
                }

                // scoreX is the right edge of the score: drawHud lays digits leftward from it, and
                // it is kept at least six digit widths from the left edge.
                this.scoreDigits = Assets.loadImage("score");
                if (this.scoreDigits != null) {
                    this.notes.scoreX = this.notes.ampX + this.ampImage.getWidth();
                    int minScoreX = this.digitWidth * 6;
                    if (this.notes.scoreX < minScoreX) {
                        this.notes.scoreX = minScoreX;
                    }

                    if (Assets.SSC_SUBQCIF == Assets.deviceType) {
                        this.notes.scoreY = this.notes.ampY - this.scoreDigits.getHeight() / 10;
                    } else {
                        this.notes.scoreY = this.notes.ampY + this.ampImage.getHeight();
                    }
                }
            }

            // The rock meter goes at the left above the amp when mirrored, otherwise 2 px from the
            // right edge at a per-device height raised 55 px. The needle, star meter and lights
            // are placed relative to it.
            this.rockImage = Assets.loadImage("rock");
            if (null != this.rockImage) {
                if (mirrored) {
                    this.notes.rockX = 0;
                    this.notes.rockY = this.notes.ampY - this.rockImage.getHeight();
                } else {
                    this.notes.rockX = buffer.width - this.rockImage.getWidth() - 2;
                    if (Assets.deviceType == Assets.SSC_INSTINCT) {
                        this.notes.rockY = this.artHeight - this.rockImage.getHeight();
                    } else if (Assets.deviceType == Assets.SSC_QCIF) {
                        this.notes.rockY = this.artHeight - 15;
                    } else {
                        this.notes.rockY = this.artHeight;
                    }

                    this.notes.rockY -= 55;
                }

                SpriteSheet needleSheet;
                // Needle frames 0 to 6 match needleLevelFor; it starts at frame 3, the middle.
                if ((needleSheet = SpriteSheet.load("needle", 7, 1)) != null) {
                    needleSheet.getWidth();
                    this.notes.needleSprite = new Sprite(needleSheet, this.notes.rockX + this.rockImage.getWidth() / 2, this.notes.rockY + this.rockImage.getHeight() / 3);
                    this.notes.needleSprite.frameIndex = 3;
                }

                // Star meter centred under the rock image, overlapping its bottom by 3 px plus
                // half the meter's height.
                this.spMeterImage = Assets.loadImage("sp_meter");
                if (this.spMeterImage != null) {
                    this.notes.meterX = this.notes.rockX + this.rockImage.getWidth() / 2 - this.spMeterImage.getWidth() / 2;
                    this.notes.meterY = this.notes.rockY + this.rockImage.getHeight() - this.spMeterImage.getHeight() / 2 - 3;
                }

                this.multiplierLight = Assets.loadImage("multiplier_light");
                if (this.multiplierLight != null) {
                    if (Assets.SSC_QVGA != Assets.deviceType && Assets.SSC_INSTINCT != Assets.deviceType) {
                        this.notes.lightStartX = this.notes.ampX + this.multiplierLight.getWidth();
                    } else {
                        this.notes.lightStartX = this.notes.ampX + 8;
                    }
                }
            }

            // Tail and lane-line widths come from device properties.
            this.plainTailWidth = Platform.getInt("SN_W", 8);
            this.matchedTailWidth = Platform.getInt("SH_W", 12);
            this.laneLineWidth = Platform.getInt("S_W", 6);

            try {
                // Parse errors and absent event data leave sections unset; the catch replaces them
                // with an empty section list and a fixed end so the run can still end.
                this.notes.noteCount = this.readChart(new DataInputStream(noteStream));
            } catch (Throwable e) {
                this.appendError("FAILED TO LOAD NOTES");
                // Fixed values as without music below, so the error shows and the run ends; beat
                // groups cut short would stop drawBackground's loop from advancing.
                this.sections = new Section[0];
                this.beatTimes = null;
                this.endTick = 10000;
                this.notes.noteCount = 100;
            }

            try {
                this.loadMusic(musicStream, contentType);
            } catch (Throwable e) {
                this.appendError("FAILED TO LOAD MUSIC");
                this.sections = new Section[0];
                this.endTick = 10000;
                this.notes.noteCount = 100;
            }
        } else {
            // Reached only when chartSource or its entry is null.
            throw new NullPointerException();
        }
    }

    /**
     * Puts the pedal back in its up pose after a touch pressed it.
     */
    public final void resetPedal() {
        if (this.isDrumKit) {
            this.pedalImage = this.pedalUpImage;
        }

    }

    /**
     * Maps a touch point to the key code it stands for. Buttons 0 to 2 give NUM1 to NUM3, the rock
     * image gives STAR, and the pedal gives NUM0 and switches to the pressed image. Anything else
     * gives 0. Any exception also yields 0, so a touch never breaks the frame.
     */
    public final int handleTouch(int x, int y) {
        try {
            int button;
            if ((button = buttonAt(x, y)) == 0) {
                return Canvas.KEY_NUM1;
            } else if (button == 1) {
                return Canvas.KEY_NUM2;
            } else if (button == 2) {
                return Canvas.KEY_NUM3;
            } else if (this.isOnStar(x, y)) {
                return Canvas.KEY_STAR;
            } else if (!this.isOnPedal(x, y)) {
                return 0;
            } else {
                this.pedalImage = this.pedalDownImage;
                return Canvas.KEY_NUM0;
            }
        } catch (Exception e) {
            (new StringBuffer()).append("Exception in scene.handleTouch(): ").append(e.getMessage()).toString();
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * A touch counts on the rock image with its edges included. With the pedal flag set, the area
     * reaches upward by the height of pedalHitImage, which nothing loads yet.
     */
    private boolean isOnStar(int x, int y) {
        if (!this.hasPedal) {
            if (x >= this.notes.rockX && x <= this.notes.rockX + this.rockImage.getWidth()) {
                if (y >= this.notes.rockY && y <= this.notes.rockY + this.rockImage.getHeight()) {
                    return true;
                }

                return false;
            }

            return false;
        } else {
            if (x >= this.notes.rockX && x <= this.notes.rockX + this.rockImage.getWidth()) {
                if (y >= this.notes.rockY - (null != this.pedalHitImage ? this.pedalHitImage.getHeight() : 0) && y <= this.notes.rockY + this.rockImage.getHeight()) {
                    return true;
                }

                return false;
            }

            return false;
        }
    }

    /**
     * The pedal area is the image width plus 5 px on each side, but only its upper half plus 5 px
     * vertically.
     */
    private boolean isOnPedal(int x, int y) {
        if (!this.isDrumKit) {
            return false;
        } else if (x >= this.pedalX - 5 && y >= this.pedalY - 5 && x <= this.pedalX + 5 + this.pedalUpImage.getWidth() && y <= this.pedalY + 5 + this.pedalUpImage.getHeight() / 2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the first of buttons 0 to 2 whose area, widened by 5 px sideways and 30 px
     * vertically, holds the point, or -1. For the drum kit, the third button loses 6 px on its
     * right, so a button at x 100 with width 40 accepts 95 to 134 instead of 95 to 145.
     */
    private int buttonAt(int x, int y) {
        try {
            for (int button = 0; button < 3; ++button) {
                if (x >= this.lanes.buttonX(button) - 5 - 0 && x <= this.lanes.buttonX(button) + 5 + this.lanes.buttonWidth(button) + 0 && y >= this.lanes.buttonY(button) - 5 - 25 && y <= this.lanes.buttonY(button) + 5 + this.lanes.buttonHeight(button) + 25) {
                    if (!this.isDrumKit || button != 2) {
                        return button;
                    }

                    if (x <= this.lanes.buttonX(button) + this.lanes.buttonWidth(button) - 6) {
                        return button;
                    }
                }
            }

            return -1;
        } catch (Exception e) {
            (new StringBuffer()).append("Exception in scene.checkButtonIntersection(): ").append(e.getMessage()).toString();
            e.printStackTrace();
            return -1;
        }
    }

    private boolean hasSecondTrack() {
        if (this.secondNotes != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stops judging and frees the player's resources, but does not pause the clock, unlike
     * setStopped.
     */
    public final void pause() {
        this.paused = true;
        if (this.player != null) {
            try {
                this.player.deallocate();
            } catch (Exception e) {
                (new StringBuffer()).append("Scene.STOPMUSIC() ex stopping clip! ").append(this.player).append(" ").append(e).toString();
                e.printStackTrace();
            }
        }

    }

    /**
     * Ends play. The clock is paused, and sectionIndex is pushed to the note count so no further
     * sections are judged or drawn. With releasePlayer the listener is removed first, so no more
     * events reach the scene, and the player is stepped down from started to closed with short
     * waits. Each step has its own try so a failure still lets the later ones run. Player
     * references are cleared either way.
     */
    public final void setStopped(boolean releasePlayer) {
        Platform.suspend();
        this.clock.pause();
        this.sectionIndex = this.notes.noteCount;
        this.clearLanes();
        this.paused = true;
        if (this.player != null && releasePlayer) {
            try {
                this.player.removePlayerListener(this);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (this.player.getState() == Player.STARTED) {
                    this.player.stop();
                }

                if (this.player.getState() == Player.PREFETCHED) {
                    this.player.deallocate();
                }

                Thread.sleep(100L);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // close is only attempted once stop and deallocate have brought the player back to
                // REALIZED or UNREALIZED.
                if (this.player.getState() == Player.REALIZED || this.player.getState() == Player.UNREALIZED) {
                    this.player.close();
                }

                Thread.sleep(100L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        this.volumeControl = null;
        this.midiControl = null;
        this.player = null;
        Platform.collectGarbage();
    }

    /**
     * Rewards a fully hit run of type-1 sections: flashes its lanes, counts the chain and adds 30
     * to the star meter, capped at 100. With the pedal flag, the picked note fills the first empty
     * slot (-1), with note 3 mapped to 2. When no slot is empty, the slots shift left and the
     * newest pick goes last. Otherwise a message is shown once the meter passes 50, the level
     * handleNote needs for star power: 25 becomes 55 and the message appears.
     */
    private void processHit(Section section) {
        for (int lane = 0; lane < 4; ++lane) {
            if (section.hasNote(lane)) {
                this.flashLane(lane);
            }
        }

        ++this.notes.completedChains;
        this.notes.meterValue = Platform.clamp(this.notes.meterValue + 30, 0, 100);
        if (this.hasPedal) {
            boolean full = true;
            int slot = 0;

            while (slot < this.notes.slotStates.length) {
                if (-1 != this.notes.slotStates[slot]) {
                    ++slot;
                    continue;
                }

                int note;
                if ((note = section.pickNote()) == 3) {
                    note = 2;
                }

                this.notes.slotStates[slot] = note;
                full = false;
                break;
            }

            if (full) {
                for (int i = 0; i < this.notes.slotStates.length - 1; ++i) {
                    this.notes.slotStates[i] = this.notes.slotStates[i + 1];
                }

                if (this.notes.slotStates.length > 0) {
                    int last = this.notes.slotStates.length - 1;
                    this.notes.slotStates[last] = section.pickNote();
                }
            }

            return;
        }

        if (this.notes.meterValue > 50) {
            this.showMessage(GameCanvas.phrase(98));
        }
    }

    /**
     * Maps a 0 to 100 rock level to needle frames 0 to 6: 60 gives 4 and 10 gives 1. Zero or below
     * gives 0, which update treats as failure.
     */
    private static int needleLevelFor(int value) {
        if (value > 85) {
            return 6;
        } else if (value > 70) {
            return 5;
        } else if (value > 55) {
            return 4;
        } else if (value > 30) {
            return 3;
        } else if (value > 15) {
            return 2;
        } else if (value > 0) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Runs one frame of play and returns the actions produced this frame, linked through next with
     * the newest first, or null. It returns null when the run is finished, an exit is pending or
     * there are no notes. Judging happens in handleNote, once per queued key event and once more
     * with key -1 at the current time, so windows and sustains move on without input.
     */
    public final Action update(Input input) {
        if (!this.finished && !app.exitRequested) {
            if (this.notes.noteCount == 0) {
                return null;
            }

            Platform.tick();
            // An error shown for more than 15 000 ms ends the run.
            if (null != this.errorText && System.currentTimeMillis() - this.errorTime > 15000L) {
                this.failed = true;
            }

            int now;
            // Before the clock starts, queued keys are dropped so early presses are not judged.
            if ((now = this.clock.elapsed) <= 0) {
                input.reset();
            }

            if (now >= this.endTick && this.endTick > 0) {
                this.failed = true;
            }

            // Ending the run: rank and level are finalised and the scene finishes with action 17,
            // or 72 with a second track.
            if (this.failed) {
                this.notes.updateRank(now);
                this.notes.updateLevel(now);
                if (app.exitRequested) {
                    return null;
                }

                if (this.hasSecondTrack()) {
                    this.finished = true;
                    return new Action(72);
                }

                this.finished = true;
                return new Action(17);
            }

            // meterBlink is static, so paint's next drawNotes call sees the value from this frame.
            meterBlink = now < this.nextSyncTime;
            if (meterBlink) {
                this.tickBeat(now);
            } else {
                this.blinkOn = false;
            }

            Action result = null;

            while (input.hasNext()) {
                int key = input.nextKey();
                boolean pressed = input.nextIsPressed();
                int time = input.nextTime();
                // In debug mode the star key ends the run at once with a score of 200 000.
                if (GameCanvas.debugMode && key == Canvas.KEY_STAR) {
                    this.failed = true;
                    this.notes.score = 200000;
                    return new Action(17);
                }

                Action action;
                if (null != (action = this.handleNote(key, pressed, time, input))) {
                    // Action 68 is the back request: the scene finishes, and the actions gathered
                    // so far are returned without it.
                    if (68 == action.kind) {
                        this.finished = true;
                        return result;
                    }

                    action.next = result;
                    result = action;
                }

                input.advance();
            }

            Action idleAction;
            if (null != (idleAction = this.handleNote(-1, false, now, input))) {
                if (68 == idleAction.kind) {
                    this.finished = true;
                    return result;
                }

                idleAction.next = result;
                result = idleAction;
            }

            // The needle follows the rock level; without a needle sprite NoteState draws it from
            // the level instead.
            int needleLevel = needleLevelFor(this.notes.level);
            if (null != this.notes.needleSprite) {
                this.notes.needleSprite.frameIndex = needleLevel;
            } else if (this.rockImage != null) {
                this.notes.setNeedleValue(needleLevel);
            }

            if (null != this.secondNotes && null != this.secondNotes.needleSprite) {
                this.secondNotes.needleSprite.frameIndex = needleLevelFor(this.secondNotes.level);
            }

            // An empty rock meter zeroes the score and fails the run.
            if (needleLevel == 0) {
                this.meterWarningShown = false;
                this.notes.score = 0;
                this.failed = true;
            } else if (!this.meterWarningShown) {
                if (needleLevel == 1) {
                    this.showMessage(GameCanvas.phrase(105));
                    this.meterWarningShown = true;
                } else if (needleLevel > 4) {
                    this.showMessage(GameCanvas.phrase(106));
                    this.meterWarningShown = true;
                }

                if (this.meterWarningShown) {
                    this.meterWarningUntil = Clock.nowMillis + 50000L;
                }
            } else if (Clock.nowMillis > this.meterWarningUntil) {
                this.meterWarningShown = false;
            }

            // leave the scene when the music has stopped although notes remain
            if (this.playbackStarted && Assets.exitOnStall && !this.isPlaybackOk()) {
                GameCanvas.getInstance().exitToMenu();
            }

            return result;
        }

        return null;
    }

    private Action handleNote(int key, boolean pressed, int time, Input input) {
        // mapKey gives the lane for this key, or -1 for no lane, including the idle call with key
        // -1.
        int lane = Input.mapKey(this.drumMode, key);
        // Back or left soft key leaves play: input is reset, lanes are unfrozen and action 68 is
        // returned.
        if (!this.hasSecondTrack() && pressed && (input.backKey == key || input.leftSoftKey == key)) {
            input.reset();
            this.clearLanes();
            return new Action(68);
        }

        // While sequences are pending, notes are not judged and each press is matched against the
        // first sequence; finishing one removes it and freezes the lanes. For example, with {NUM1,
        // NUM3}, pressing NUM1, NUM2, NUM1, NUM3 resets after NUM2 and completes on the final
        // NUM3.
        if (this.pendingSequences.size() > 0) {
            this.clearLanes();
            if (pressed) {
                int[] sequence = (int[]) this.pendingSequences.elementAt(0);
                if (this.sequenceIndex >= 0 && this.sequenceIndex < sequence.length) {
                    if (sequence[this.sequenceIndex] == key) {
                        ++this.sequenceIndex;
                        if (this.sequenceIndex >= sequence.length) {
                            this.pendingSequences.removeElementAt(0);
                            this.sequenceIndex = 0;
                            if (null != this.lanes) {
                                this.lanes.setFrozen(true);
                            }
                        }
                    } else {
                        this.sequenceIndex = 0;
                    }
                } else {
                    // An index outside the sequence, as with an empty sequence, drops that
                    // sequence on the next press.
                    this.pendingSequences.removeElementAt(0);
                    this.sequenceIndex = 0;
                }
            }
        } else {
            // A lane with presses still owed absorbs presses without scoring, and freezes the
            // lanes when its count reaches zero.
            if (-1 != lane && this.sectionCounters[lane] > 0) {
                if (pressed) {
                    --this.sectionCounters[lane];
                }

                if (this.sectionCounters[lane] == 0 && null != this.lanes) {
                    this.lanes.setFrozen(true);
                }

                return null;
            }

            if (!this.paused) {
                this.updateSections(lane, pressed, time);
            }
        }

        // Pressing fire or star while star power is off activates it when the meter is above 50,
        // lighting all three lanes. With a meter from 1 to 50 only a message is shown.
        if ((input.isFirePressed() || input.isStarPressed()) && !this.starActive) {
            if (this.notes.meterValue > 50) {
                for (int i = 0; i < 3; ++i) {
                    this.flashLane(i);
                }

                this.starActive = true;
                ++this.notes.starPowerCount;
                this.notes.setMultiplier(2, time);
                this.notes.updateMultiplier();
                this.showMessage(GameCanvas.phrase(100));
            } else if (this.notes.meterValue > 0) {
                this.showMessage(GameCanvas.phrase(99));
            }
        }

        return null;
    }

    /**
     * Every 333 ticks the phase steps 1, 2, 3; on 3 it wraps to 0 and blinkOn turns on. The next
     * step turns it off again, so notes vanish for one step in four.
     */
    private void tickBeat(int now) {
        if (now - this.lastBlinkTime >= 333L) {
            if (!this.blinkOn) {
                ++blinkPhase;
                if (blinkPhase == 3) {
                    this.blinkOn = true;
                }

                blinkPhase %= 3;
            } else {
                this.blinkOn = false;
            }

            this.lastBlinkTime = now;
        }

    }

    private static boolean isEnabled() {
        return true;
    }

    /**
     * Draws back to front: track background, art, player, notes, HUD, then prompts. A failed run
     * shows only its message box on top and skips showMessage texts, errors and the pedal.
     */
    public final void paint(DrawContext buffer) {
        int now = this.clock.elapsed;
        this.display.setPage(0);
        buffer.font = this.display;
        // Nothing is drawn without notes, matching update, which skips such frames.
        if (this.notes.noteCount == 0) {
            return;
        }

        if (isEnabled()) {
            buffer.resetClip();
            this.drawBackground(buffer);
        }

        if (isEnabled()) {
            buffer.resetClip();
            if (this.setCount > 0) {
                // With two art sets, the art switches to the other set every 4000 to 6000 ms.
                if (this.setCount > 1 && Clock.nowMillis > this.nextFlipTime) {
                    this.nextFlipTime = Clock.nowMillis + Platform.randomBetween(4000, 6000);
                    this.currentSet = (this.currentSet + 1) % this.setCount;
                }

                buffer.drawImage(this.topImages[this.currentSet], this.artX, this.artY);
                buffer.drawImage(this.bottomLeftImages[this.currentSet], this.artX, this.artY + this.artHeight);
                buffer.drawImage(this.bottomRightImages[this.currentSet], this.artX + this.artWidth - this.bottomRightImages[this.currentSet].getWidth(), this.artY + this.artHeight);
            }
        }

        if (isEnabled()) {
            buffer.resetClip();
            this.drawPlayer(buffer);
        }

        if (isEnabled()) {
            buffer.resetClip();
            this.drawNotes(buffer, now, this.starActive, now < this.drawUntil, meterBlink);
        }

        // Star power drains the meter by 1 every 130 ticks. When it would go below 0, star power
        // ends and the multiplier returns to 1.
        if (isEnabled() && this.starActive && now > this.nextDecayTime) {
            this.nextDecayTime = now + 130;
            --this.notes.meterValue;
            if (this.notes.meterValue < 0) {
                this.notes.meterValue = 0;
                this.starActive = false;
                this.notes.setMultiplier(1, now);
                this.notes.updateMultiplier();
            }
        }

        if (isEnabled()) {
            buffer.resetClip();
            this.drawHud(buffer, this.notes, false);
        }

        buffer.resetClip();
        this.drawAlerts(buffer);
        if (this.failed) {
            this.drawMessageBox(buffer, GameCanvas.phrase(90), messageFill, messageBorder, false);
            return;
        }

        this.drawMessage(buffer);
        if (null != this.errorText) {
            this.drawMessageBox(buffer, this.errorText, errorFill, errorBorder, true);
        }

        if (this.isDrumKit) {
            buffer.drawImage(this.pedalImage, this.pedalX, this.pedalY);
        }
    }

    /**
     * Drives the opening. The first call sets a deadline 4000 ms ahead. The first 2000 ms show the
     * prompt with the section name, and the last 2000 ms show the chart name. Once the deadline
     * passes, music is started a single time, guarded by playbackStarted. With a second track,
     * music is not started here.
     */
    private void drawAlerts(DrawContext buffer) {
        if (!this.playbackStarted) {
            if (Clock.nowMillis > this.messageDeadline) {
                if (this.messageDeadline == 0L) {
                    this.messageDeadline = Clock.nowMillis + 2000L + 2000L;
                    return;
                }

                if (!this.hasSecondTrack()) {
                    this.startMusicPlayback();
                    this.playbackStarted = true;
                }
            } else {
                if (Clock.nowMillis > this.messageDeadline - 2000L) {
                    this.drawMessageBox(buffer, this.chartSource.describe(this.level, this.variant), messageFill, messageBorder, false);
                    return;
                }

                if (!this.hasSecondTrack()) {
                    String text = new StringBuffer().append(GameCanvas.phrase(17)).append(":\n").append(this.chartSource.sectionName(this.artStyle)).toString();
                    byte[] encoded = buffer.encodeText(text);
                    int textWidth = buffer.font.maxLineWidth(encoded);
                    // The popup image is used only when the prompt fits within its width less 8
                    // px; otherwise a message box is drawn.
                    int maxWidth = null != this.popupActionImage ? this.popupActionImage.getWidth() - 8 : 0;
                    boolean tooWide = textWidth > maxWidth;
                    if (this.popupActionImage != null && !tooWide) {
                        buffer.drawImageY(this.popupActionImage, 40);
                        buffer.font.wrapText(encoded, maxWidth);
                        buffer.drawEncoded(encoded, 40 + buffer.getLineHeight());
                        return;
                    }

                    this.drawMessageBox(buffer, text, messageFill, messageBorder, false);
                }
            }
        }
    }

    /**
     * Draws text in a filled box with a 6 px border. The box is centred, 10 px wider than the text
     * on each side, and the text is capped at the screen width less 20: 200 px of text on a 176 px
     * screen is capped to 156, giving a 176 px box at x 0. With shake, the bat image above the box
     * jitters by up to 2 px each frame.
     */
    private void drawMessageBox(DrawContext buffer, String text, int fillColor, int borderColor, boolean shake) {
        int savedGap = this.display.lineGap;
        byte[] encoded = this.display.encodeText(text);
        int textWidth;
        if ((textWidth = this.display.maxLineWidth(encoded)) >= buffer.width - 20) {
            textWidth = buffer.width - 20;
        }

        int top;
        if (this.hasSecondTrack()) {
            top = 10;
        } else {
            top = 40;
        }

        int lines = this.display.wrapText(encoded, textWidth);
        int textHeight = lines * this.display.getLineHeight();
        int boxX = buffer.width / 2 - textWidth / 2 - 10;
        int boxY = top + this.display.getLineHeight() - 6;
        int boxWidth = textWidth + 20;
        int boxHeight = textHeight + 12;
        buffer.fillRect(fillColor, boxX, boxY, boxWidth, boxHeight);

        // Six nested one-pixel rectangles, each a pixel further out, form the border.
        for (int i = 0; i < 6; ++i) {
            buffer.drawRect(borderColor, boxX - i, boxY - i, boxWidth + i * 2, boxHeight + i * 2);
        }

        buffer.drawCenteredString(text, top + buffer.getLineHeight() + buffer.getLineHeight() / 2);
        if (this.popupBatImage != null) {
            int shakeX = 0;
            int shakeY = 0;
            if (shake) {
                shakeX = 0 + Platform.randomBetween(-2, 2);
                shakeY = 0 + Platform.randomBetween(-2, 2);
            }

            buffer.drawImage(this.popupBatImage, buffer.width / 2 - this.popupBatImage.getWidth() / 2 + shakeX, boxY - this.popupBatImage.getHeight() / 2 + shakeY);
        }

        // The font's line gap is restored after wrapping and drawing.
        buffer.font.setLineGap(savedGap);
    }

    /**
     * The popup image path draws the encoded text unwrapped at the popup's middle; without the
     * image the text is shown in a message box.
     */
    private void drawMessage(DrawContext buffer) {
        buffer.resetClip();
        if (this.messageUntil > Clock.nowMillis) {
            if (this.popupActionImage != null) {
                int top = 40;
                if (this.hasSecondTrack()) {
                    top = 10;
                }

                buffer.drawImageY(this.popupActionImage, top);
                int textY = top + this.popupActionImage.getHeight() / 2;
                buffer.drawEncoded(this.messageBytes, textY);
                return;
            }

            this.drawMessageBox(buffer, new String(this.messageBytes), messageFill, messageBorder, false);
        }
    }

    /**
     * While playing with sections ahead, the player advances one frame every 2.5 to 5 seconds,
     * capped at playerMaxFrame. Outside drum mode, a roll above 80 jumps it 32 pixels off centre,
     * and it then drifts back one pixel per frame. When paused it is drawn still.
     */
    private void drawPlayer(DrawContext buffer) {
        if (this.playerSprite != null) {
            if (!this.paused && this.sectionsAhead) {
                if (Clock.nowMillis > this.nextPlayerFrameTime) {
                    this.nextPlayerFrameTime = Clock.nowMillis + Platform.randomBetween(2500, 5000);
                    this.playerSprite.frameIndex = Platform.clamp(this.playerSprite.frameIndex + 1, 0, this.playerMaxFrame);
                    if (!this.playerMoving && this.drumMode != 1 && Platform.random(100) > 80) {
                        this.playerMoving = true;
                        if (Platform.random(100) > 50) {
                            this.playerSprite.posX = buffer.centerX - 32;
                        } else {
                            this.playerSprite.posX = buffer.centerX + 32;
                        }
                    }
                }

                // The offset sprite moves one pixel per frame back toward the centre and stops
                // there, so a 32 px jump takes 32 frames to return.
                if (this.playerMoving) {
                    if (this.playerSprite.posX < buffer.centerX) {
                        this.playerSprite.posX = Platform.clamp(this.playerSprite.posX + 1, buffer.centerX - 32, buffer.centerX);
                    } else {
                        this.playerSprite.posX = Platform.clamp(this.playerSprite.posX - 1, buffer.centerX, buffer.centerX + 32);
                    }

                    if (this.playerSprite.posX == buffer.centerX || this.playerSprite.posX == buffer.centerX + 32) {
                        this.playerMoving = false;
                    }
                }

                this.playerSprite.animate(buffer);
                return;
            }

            this.playerSprite.draw(buffer);
        }

    }

    private void showMessage(String text) {
        this.showMessage(text, 2000);
    }

    /**
     * Encodes once here so each frame in drawMessage reuses the bytes; a new message replaces any
     * showing one.
     */
    private void showMessage(String text, int duration) {
        this.messageBytes = this.display.encodeText(text);
        this.messageUntil = Clock.nowMillis + duration;
    }

    /**
     * Draws the amp with multiplier lights, the rock meter with the star meter, the multiplier and
     * needle, and the score from state. alternate picks the second rock image.
     */
    private void drawHud(DrawContext buffer, NoteState state, boolean alternate) {
        if (this.ampImage != null) {
            buffer.resetClip();
            buffer.drawImage(this.ampImage, state.ampX, state.ampY);
            // Lights follow the streak's last digit and are drawn in pairs: streak 17 gives 7 and
            // four lights. A full rank for the multiplier shows 9, which gives five lights.
            int lights = state.streak % 10;
            if (state.rank / state.multiplier == 4) {
                lights = 9;
            }

            int lightY = state.lightY;
            int lightX = state.lightStartX;
            if (this.multiplierLight != null) {
                for (int i = 0; i < lights; i += 2) {
                    buffer.drawImage(this.multiplierLight, lightX, lightY);
                    lightX += state.lightStep;
                }
            }
        }

        Image meterImage = alternate ? this.rockAltImage : this.rockImage;
        if (null != meterImage) {
            buffer.drawImage(meterImage, state.rockX, state.rockY);
            if (!this.hasSecondTrack()) {
                this.drawStarMeter(buffer, state);
            }
        }

        if (null != state.multiplierSprite) {
            state.multiplierSprite.draw(buffer);
        }

        if (null != state.needleSprite) {
            state.needleSprite.draw(buffer);
        } else {
            state.drawNeedle(buffer);
        }

        // The score text comes from state.toString(); it is right-aligned at scoreX and clipped to
        // one digit row, so "1250" with 7 px digits starts 28 px left of scoreX.
        if (this.scoreDigits != null) {
            String scoreText;
            int length = (scoreText = state.toString()).length();
            int x = state.scoreX - length * this.digitWidth;
            buffer.setClip(x, state.scoreY, state.scoreX - x, this.digitHeight);

            for (int i = 0; i < length; ++i) {
                // the digit strip is stacked vertically, so shift it up to the wanted digit
                int offset = (scoreText.charAt(i) - 48) * this.digitHeight;
                buffer.drawImage(this.scoreDigits, x, state.scoreY - offset);
                x += this.digitWidth;
            }
        }
    }

    /**
     * The image holds two stacked halves: the lower half, cut to the meter's share of the width,
     * is drawn first, and the upper half is drawn full width over it. Nothing is drawn when the
     * meter is at 0.
     */
    private void drawStarMeter(DrawContext buffer, NoteState state) {
        if (state.meterValue > 0 && null != this.spMeterImage) {
            int filled;
            if ((filled = Platform.scaleFixed(state.meterValue, 100, this.spMeterImage.getWidth())) > this.spMeterImage.getWidth()) {
                filled = this.spMeterImage.getWidth();
            }

            if (filled > 0) {
                buffer.drawRegion(this.spMeterImage, state.meterX, state.meterY, filled, this.spMeterImage.getHeight() / 2, 0, this.spMeterImage.getHeight() / 2);
            }

            buffer.drawRegion(this.spMeterImage, state.meterX, state.meterY, this.spMeterImage.getWidth(), this.spMeterImage.getHeight() / 2, 0, 0);
        }
    }

    /**
     * Returns false and leaves the scroll range at 0 when the image is absent; a 32 px tile at 10
     * ticks per pixel gives a range of 320.
     */
    private boolean loadFretImage(String name) {
        this.bgScrollRange = 0;
        this.backgroundTile = Assets.loadImage(name);
        if (this.backgroundTile != null) {
            this.bgTileHeight = this.backgroundTile.getHeight();
            this.bgScrollRange = this.ticksPerPixel * this.bgTileHeight;
            return true;
        }

        return false;
    }

    private void addButtons(String[] names, int cols, int rows) {
        if (names == null) {
            return;
        }

        this.lanes.loadButtons(names, this.laneHitAreas, this.hitLineY, cols, rows);
    }

    private void addDrumButtons(String[] names, int cols, int rows) {
        if (names == null) {
            return;
        }

        this.lanes.loadDrumButtons(names, this.laneFlameAreas, this.hitLineY, cols, rows);
    }

    private void addLightning(String name, int cols, int rows) {
        this.lanes.setLightning(loadEffectSheet("LIGHTNING", name, cols, rows, 2), this.laneHitAreas.length);
    }

    private void addFlame(String name, int cols, int rows) {
        this.lanes.setFlames(loadEffectSheet("FLAME", name, cols, rows, 1), this.laneHitAreas.length);
    }

    private void addDrumFlame(String name, int cols, int rows) {
        this.lanes.setDrumFlames(loadEffectSheet("DF", name, cols, rows, 1), this.laneFlameAreas.length);
    }

    private void addSpark(String name, int cols, int rows) {
        this.lanes.setSparks(loadEffectSheet("SPARK", name, cols, rows, 1), this.laneHitAreas.length);
    }

    /**
     * Splits the sheet into an even cols by rows grid of frames for lane effects.
     */
    private static SpriteSheet loadEffectSheet(String tag, String name, int cols, int rows, int passes) {
        SpriteSheet sheet;
        int width = (sheet = new SpriteSheet(name)).getWidth();
        int height = sheet.getHeight();
        sheet.defineGrid(cols, rows, 0, 0, width / cols, height / rows, passes);
        return sheet;
    }

    /**
     * Sets up the star sprites and the three note sizes for colours g, r, y and b, in the order
     * drawSection indexes them.
     */
    private static void loadStarImages() {
        Section.starSprites = new Sprite[]{new Sprite(SpriteSheet.load("star_g", 1, 3)), new Sprite(SpriteSheet.load("star_r", 1, 3)), new Sprite(SpriteSheet.load("star_y", 1, 3)), new Sprite(SpriteSheet.load("star_b", 1, 3))};
        String[] smallNames = {"n_g_s", "n_r_s", "n_y_s", "n_b_s"};
        String[] mediumNames = {"n_g_m", "n_r_m", "n_y_m", "n_b_m"};
        String[] largeNames = {"n_g_l", "n_r_l", "n_y_l", "n_b_l"};
        noteSmall = new Image[smallNames.length];
        noteMedium = new Image[mediumNames.length];
        noteLarge = new Image[largeNames.length];

        for (int i = 0; i < largeNames.length; ++i) {
            noteSmall[i] = Assets.loadImage(smallNames[i]);
            noteMedium[i] = Assets.loadImage(mediumNames[i]);
            noteLarge[i] = Assets.loadImage(largeNames[i]);
        }
    }

    // reads a variable-length number stored in 7-bit groups, high bit marks continuation
    private static int readVarInt(InputStream stream) throws IOException {
        // Example: bytes 0x81 0x00 give (1 << 7) + 0 = 128. End of stream at any byte throws
        // IOException.
        int value = stream.read();
        if (-1 == value) {
            throw new IOException();
        }

        if (0 != (value & 0x80)) {
            value &= 0x7f;
            int next;
            do {
                next = stream.read();
                if (-1 == next) {
                    throw new IOException();
                }

                value = (value << 7) + (next & 0x7f);
            } while (0 != (next & 0x80));
        }

        // Values above 268435455, the largest four 7-bit groups hold, or gone negative from longer
        // input, are rejected.
        if (value >= 0 && value <= 268435455) {
            return value;
        }

        throw new IOException();
    }

    /**
     * Parses the binary chart and returns its section count; a null stream gives 0. Each event is
     * type, delta and size varints, then a body. Times are the running sum of deltas. Type 1 must
     * come before any type 2, and type 3 before any type 4, because those events fill the arrays
     * allocated earlier.
     */
    private int readChart(DataInputStream stream) throws IOException {
        if (null == stream) {
            return 0;
        }

        this.sections = null;
        // A four-byte header and one varint are skipped before the event count.
        stream.readByte();
        stream.readByte();
        stream.readByte();
        stream.readByte();
        readVarInt(stream);
        int eventCount = readVarInt(stream);
        int tick = 0;
        int phraseId = -1;
        int phraseEnd = -1;
        int beatIndex = 0;
        int sectionCount = 0;

        for (int event = 0; event < eventCount; ++event) {
            int type = readVarInt(stream);
            int delta = readVarInt(stream);
            int time;
            tick = time = tick + delta;
            int size = readVarInt(stream);
            switch (type) {
                case 1:
                    this.sections = new Section[readVarInt(stream)];
                    break;
                case 2: {
                    int first = readVarInt(stream);
                    int second = readVarInt(stream);
                    int third = readVarInt(stream);
                    int fourth = readVarInt(stream);
                    // A section starting before the last phrase end becomes type 1 and takes that
                    // phrase's id.
                    boolean inPhrase = time < phraseEnd;
                    int kind;
                    if (inPhrase) {
                        kind = 1;
                    } else {
                        kind = 0;
                    }

                    this.sections[sectionCount] = new Section(sectionCount, time, (byte) kind, first, second, third, fourth);
                    if (inPhrase) {
                        this.sections[sectionCount].setAlpha(phraseId);
                    }

                    // Each section is judged within 250 ticks either side of its start.
                    this.sections[sectionCount].minTime = time - 250;
                    this.sections[sectionCount].maxTime = time + 250;
                    ++sectionCount;
                    break;
                }
                case 3: {
                    int count = readVarInt(stream);
                    this.beatTimes = new int[count];
                    this.beatSpacings = new int[count];
                    this.beatStartIndex = 0;
                    break;
                }
                case 4:
                    this.beatTimes[beatIndex] = time;
                    this.beatSpacings[beatIndex] = readVarInt(stream);
                    ++beatIndex;
                    break;
                case 10: {
                    int duration = readVarInt(stream);
                    phraseId = readVarInt(stream);
                    phraseEnd = time + duration;
                    break;
                }
                default:
                    // Unknown event types are skipped by their size; known types read only their
                    // own fields.
                    for (int i = 0; i < size; ++i) {
                        stream.read();
                    }
                    break;
            }

            // After the loop this holds the last event's time plus its delta again: a last event
            // at 9000 with delta 500 ends the run at 9500.
            this.endTick = time + delta;
        }

        // split overlapping hit windows of neighbouring sections in the middle
        for (int i = 0; i < this.sections.length - 1; ++i) {
            Section current = this.sections[i];
            Section next = this.sections[i + 1];
            if (current.maxTime > next.minTime) {
                int middle = (current.maxTime + next.minTime) / 2;
                current.maxTime = middle;
                next.minTime = middle;
            }
        }

        // A chart with no type 1 event leaves sections null, so this method throws and the
        // constructor's catch takes over.
        return this.sections.length;
    }

    /**
     * A type-1 section starts a chain when the section before it is type 0 or is index 0; the
     * section at index 0 itself never qualifies.
     */
    private boolean isChainStart(Section section) {
        int previous;
        if (section.getType() == 1 && (previous = section.getIndex() - 1) >= 0 && previous < this.sections.length) {
            if (this.sections[previous].getType() == 0) {
                return true;
            }

            if (previous == 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * A type-1 section ends a chain when the next section is type 0 or is the last one; the last
     * section itself never qualifies.
     */
    private boolean isChainEnd(Section section) {
        int next;
        if (section.getType() == 1 && (next = section.getIndex() + 1) >= 0 && next < this.sections.length) {
            if (this.sections[next].getType() == 0) {
                return true;
            }

            if (next == this.sections.length - 1) {
                return true;
            }
        }

        return false;
    }

    private void flashLane(int lane) {
        this.lanes.flash(lane);
    }

    /**
     * Interpolates the lane's x between its far and near ends by (y - trackTop) / trackHeight in
     * Platform fixed point: far 80, near 50 and y midway give about 65.
     */
    private int laneXAt(int lane, int y) {
        int farX = this.laneHitAreas[lane][0];
        return farX + Platform.fixedMul(this.laneHitAreas[lane][2] - farX, Platform.fixedDiv(y - this.trackTop, this.trackHeight));
    }

    private int timeToY(int tick, int now) {
        return (now - tick + this.hitLineY * this.ticksPerPixel) / this.ticksPerPixel;
    }

    private int clampedTimeToY(int tick, int now) {
        return Platform.clamp(this.timeToY(tick, now), this.trackTop, this.hitLineY);
    }

    /**
     * Unfreezes the lane effects; the other paths freeze them with setFrozen(true).
     */
    private void clearLanes() {
        if (null != this.lanes) {
            this.lanes.setFrozen(false);
        }
    }

    /**
     * Judges one input at time now. It first settles sections whose window has closed, then scores
     * and ends any held sustain, then judges a press against the section in window. Flags bit 6
     * inverts scoring: passed unhit sections count as hits and completed presses count as misses.
     */
    private void updateSections(int lane, boolean pressed, int now) {
        boolean inverted = Flags.isSet(6);
        this.lanes.press(lane, pressed);
        // sectionsAhead turns true once any remaining section starts within noteTime of now, and
        // it stays true. drawPlayer only animates the player sprite after that.
        if (!this.sectionsAhead) {
            for (int i = this.sectionIndex; i < this.sections.length; ++i) {
                if (this.sections[i].startTick < now + noteTime) {
                    this.sectionsAhead = true;
                    break;
                }
            }
        }

        Section passed;
        // Every section whose window closed before now and was never hit is scored here, one per
        // loop, before the current press is judged.
        while (this.sectionIndex < this.sections.length && (passed = this.sections[this.sectionIndex]).maxTime < now) {
            if (!passed.isHit()) {
                if (inverted) {
                    this.registerHit(passed, now);
                } else {
                    this.registerMiss(now);
                }
            }

            ++this.sectionIndex;
        }

        if (null != this.activeSection) {
            int sustainEnd = this.activeSection.startTick + this.activeSection.tailLength;
            boolean ended = now > sustainEnd;
            int held;
            if (ended) {
                held = sustainEnd - this.sectionAnchor;
            } else {
                // Held time is counted in whole 20-tick steps, and sectionAnchor moves by the same
                // amount so no time is scored twice: anchor 1000 at now 1047 gives 40, and the
                // anchor moves to 1040.
                held = 20 * ((now - this.sectionAnchor) / 20);
            }

            int bonus;
            // Bonus is held / 20 × rank × weight: 40 ticks at rank 2 and weight 1 add 4.
            if ((bonus = held * (this.notes.rank * this.activeSection.weight()) * 1 / 20) > 0) {
                this.notes.score += bonus;
            }

            // The sustain ends when its tail time has passed, on any new press, or on the release
            // of one of its own lanes.
            boolean release;
            if (ended) {
                release = true;
            } else if (-1 != lane) {
                if (pressed) {
                    release = true;
                } else if (this.activeSection.hasNote(lane)) {
                    release = true;
                } else {
                    release = false;
                }
            } else {
                release = false;
            }

            if (release) {
                this.endSustain(sustainEnd - this.sectionAnchor);
                this.activeSection = null;
                this.sectionAnchor = 0;
            } else {
                this.sustainSection(this.activeSection);
                this.sectionAnchor += held;
            }
        }

        // Only a press on a lane is judged further; releases and the idle call stop here.
        if (-1 == lane) {
            return;
        }

        if (!pressed) {
            return;
        }

        // A press with no section in window, on a lane the section does not use, or on a section
        // already hit counts as a miss.
        Section target = this.sectionAt(now);
        if (null == target) {
            this.registerMiss(now);
            return;
        }

        if (!target.hasNote(lane)) {
            this.registerMiss(now);
            return;
        }

        if (target.isHit()) {
            this.registerMiss(now);
            return;
        }

        // The section counts as hit only when isHit becomes true after this press, which can take
        // several lane presses for a chord.
        target.press(lane, pressed);
        if (target.isHit()) {
            if (inverted) {
                this.registerMiss(now);
                return;
            }

            this.registerHit(target, now);
            if (target.hasTail()) {
                this.activeSection = target;
                // Sustain scoring starts at the later of now and the note start, so an early hit
                // gains nothing before the note.
                if (now > target.startTick) {
                    this.sectionAnchor = now;
                    return;
                }

                this.sectionAnchor = target.startTick;
            }
        }
    }

    /**
     * Scores a hit: streak and rock level rise, a message appears at streak 20 and every multiple
     * of 50, and 100 × rank × weight is added (200 at rank 2, weight 1). Star-chain progress is
     * tracked; for a chain at sections 5, 6 and 7, hitting all three brings chainStart to 7 and
     * calls processHit.
     */
    private void registerHit(Section section, int now) {
        if (section == null) {
            return;
        }

        this.notes.addHit(now);
        this.notes.adjustRock(1, now);
        int streak;
        if ((streak = this.notes.streak) == 20) {
            this.showMessage(GameCanvas.phrase(101));
        } else if (streak % 50 == 0) {
            this.showMessage(new StringBuffer().append(streak).append(" ").append(GameCanvas.phrase(102)).toString());
        }

        if (!this.hundredStreak && streak > 100) {
            this.hundredStreak = true;
        }

        if (null != this.notes) {
            this.notes.updateMultiplier();
        }

        this.notes.score += 100 * this.notes.rank * section.weight();
        if (section.getType() == 1) {
            if (!this.inChain) {
                if (this.isChainStart(section)) {
                    if (this.isChainEnd(section)) {
                        this.processHit(section);
                    } else {
                        this.chainStart = section.getIndex();
                        this.inChain = true;
                    }
                }
            } else {
                ++this.chainStart;
                if (this.isChainEnd(section)) {
                    if (this.chainStart == section.getIndex()) {
                        this.processHit(section);
                    }

                    this.inChain = false;
                }
            }
        } else if (this.inChain) {
            // A hit on a type-0 section breaks any chain in progress.
            this.inChain = false;
        }

        this.syncVolume();
        this.lanes.onHit(section);
    }

    /**
     * Scores a miss. Star marks are cleared from the type-1 sections that run on from
     * sectionIndex, the streak breaks, and the rock level drops by 2 under star power or 5
     * otherwise. The third miss in a row shows a message, and any chain in progress is lost.
     */
    private void registerMiss(int now) {
        for (int i = this.sectionIndex; i < this.sections.length; ++i) {
            Section section = this.sections[i];
            if (0 == section.getType()) {
                break;
            }

            section.setLayer(0);
        }

        this.notes.breakStreak(now);
        if (this.starActive) {
            this.notes.adjustRock(-2, now);
        } else {
            this.notes.adjustRock(-5, now);
        }

        if (this.notes.missStreak == 3) {
            this.showMessage(GameCanvas.phrase(104));
        }

        this.inChain = false;
        this.notes.updateMultiplier();
    }

    private void sustainSection(Section section) {
        if (this.failed) {
            return;
        }

        if (section == null) {
            return;
        }

        this.lanes.onSustain(section);
        this.syncVolume();
    }

    /**
     * Shows a message when more than half of noteTime lay between the anchor and the tail end.
     */
    private void endSustain(int heldTicks) {
        this.lanes.endSustain();
        if (heldTicks > noteTime / 2) {
            this.showMessage(GameCanvas.phrase(103));
        }
    }

    /**
     * Returns the first section from sectionIndex whose window holds now; after the split in
     * readChart neighbours share only the boundary tick, where the earlier one wins.
     */
    private Section sectionAt(int now) {
        for (int i = this.sectionIndex; i < this.sections.length; ++i) {
            Section section = this.sections[i];
            if (now >= section.minTime && now <= section.maxTime) {
                return section;
            }
        }

        return null;
    }

    private void drawBackground(DrawContext buffer) {
        int now = this.clock.elapsed;
        int clipTop = this.trackTop - 1;
        buffer.setClip(0, clipTop, buffer.width, buffer.height - clipTop);
        // While paused the scroll stays at 0, so the fret tile and beat lines stand still.
        int scroll = this.paused ? 0 : now;
        if (this.bgScrollRange > 0 && this.backgroundTile != null) {
            int tileY;
            // The tile's offset runs from 1 up to the tile height as the scroll wraps: scroll 1234
            // with range 320 and 10 ticks per pixel gives (274 + 10) / 10 = 28. Extra copies above
            // and below fill the track.
            if ((tileY = (scroll % this.bgScrollRange + this.ticksPerPixel) / this.ticksPerPixel) > this.trackTop) {
                buffer.drawImageY(this.backgroundTile, tileY - this.bgTileHeight);
            }

            if (tileY + this.bgTileHeight < this.hitLineY) {
                buffer.drawImageY(this.backgroundTile, tileY + this.bgTileHeight);
            }

            buffer.drawImageY(this.backgroundTile, tileY);
        } else {
            buffer.fillRect(0, 0, this.trackTop, buffer.width, buffer.height - this.trackTop);
        }

        for (int lane = 0; lane < this.laneHitAreas.length; ++lane) {
            int[] area = this.laneHitAreas[lane];
            if (null != area) {
                if (this.laneLineWidth > 1) {
                    buffer.drawSegment(area[0], area[1], area[2], area[3], 4210752, this.laneLineWidth);
                } else {
                    buffer.setColor(4210752);
                    buffer.drawLine(area[0], area[1], area[2], area[3]);
                }
            }
        }

        if (this.setCount > 0) {
            this.bottomLeftImages[this.currentSet].getWidth();
        }

        boolean hasBeats = null != this.beatSpacings && null != this.beatTimes && this.beatSpacings.length == this.beatTimes.length;
        if (hasBeats) {
            buffer.resetClip();
            buffer.setColor(6316128);
            int count = this.beatTimes.length;
            boolean foundFirst = false;
            boolean drawnAny = false;

            // Beat lines start at beatStartIndex, the first group that drew a line on an earlier
            // frame, so older groups are skipped. Scanning stops at the first group that draws
            // nothing after one that did.
            for (int i = this.beatStartIndex; i < count; ++i) {
                int start = this.beatTimes[i];
                int end;
                if (i < count - 1) {
                    end = this.beatTimes[i + 1];
                } else {
                    end = this.endTick;
                }

                boolean drawnThis = false;
                int lineY;

                // Lines of a group are stepped at its spacing until its end or until a line
                // reaches the track top; only lines above the hit line are drawn.
                for (int tick = start; tick < end && (lineY = (scroll - tick + this.hitLineY * this.ticksPerPixel) / this.ticksPerPixel) > this.trackTop; tick += this.beatSpacings[i]) {
                    if (lineY < this.hitLineY) {
                        buffer.drawLine(0, lineY, buffer.width, lineY);
                        if (!foundFirst) {
                            this.beatStartIndex = i;
                            foundFirst = true;
                        }

                        drawnAny = true;
                        drawnThis = true;
                    }
                }

                if (drawnAny && !drawnThis) {
                    return;
                }
            }
        }
    }

    /**
     * Draws the sustain being held, then sections from sectionIndex until one lies above the
     * track, and the lane effects last on top. Notes are skipped while paused and during the blink
     * step.
     */
    private void drawNotes(DrawContext buffer, int now, boolean starPower, boolean halfTrack, boolean blink) {
        if (null == this.sections) {
            return;
        }

        if (!this.paused && !this.blinkOn) {
            Section current = this.sectionAt(now);
            if (null != this.activeSection) {
                Section active = this.activeSection;
                this.drawSection(buffer, active, now, current == active, starPower, halfTrack, blink);
            }

            for (int i = this.sectionIndex; i < this.sections.length; ++i) {
                Section section;
                // The active sustain was drawn above, so it is skipped here to avoid drawing it
                // twice.
                if ((section = this.sections[i]) != this.activeSection) {
                    if (this.drawSection(buffer, section, now, current == section, starPower, halfTrack, blink)) {
                        break;
                    }
                }
            }
        }

        this.lanes.draw(buffer, false);
    }

    // returns true once the section lies above the track, so later ones need not be drawn
    private boolean drawSection(DrawContext buffer, Section section, int now, boolean current, boolean starPower, boolean halfTrack, boolean blink) {
        boolean debug = Assets.highlightFlag;
        int headY;
        if ((headY = this.timeToY(section.startTick, now)) < this.trackTop) {
            return true;
        }

        // The tail end is clamped to the track, so long tails stop at the top.
        int tailY = this.clampedTimeToY(section.startTick + section.tailLength, now);
        int tailWidth = section.matches() ? this.matchedTailWidth : this.plainTailWidth;
        int clipTop = this.trackTop;
        int clipHeight = this.screenBottom - this.trackTop;
        // Half-track mode clips notes to the lower half of the track; a hit section is also
        // clipped at the hit line so its head does not run below it.
        if (halfTrack) {
            clipHeight /= 2;
            clipTop = (this.screenBottom + this.trackTop) / 2;
        }

        if (section.isHit()) {
            clipHeight -= this.screenBottom - this.hitLineY;
        }

        for (int lane = 4; lane >= 0; --lane) {
            if (section.hasNote(lane)) {
                buffer.setClip(0, clipTop + 1, buffer.width, clipHeight - 2);
                // Lane 3 is a horizontal bar across lanes 0 to 2, padded by an eighth of lane 1's
                // x, drawn as six one-pixel rows widening by a pixel per side.
                if (3 == lane) {
                    int left = this.laneXAt(0, headY);
                    int right = this.laneXAt(2, headY);
                    int pad = this.laneXAt(1, headY) / 8;
                    int barLeft = left - pad;
                    int barRight = right + pad;
                    int windowColor = debug && current ? 16776960 : (starPower ? 255 : 16711935);
                    if (debug) {
                        buffer.fillRect(windowColor, barLeft, this.timeToY(section.minTime, now), barRight - barLeft, 1);
                        buffer.fillRect(windowColor, barLeft, this.timeToY(section.maxTime, now), barRight - barLeft, 1);
                    }

                    int[] colors = starPower ? this.mutedColors : this.normalColors;
                    buffer.fillRect(colors[0], barLeft, headY, barRight - barLeft, 1);
                    buffer.fillRect(colors[1], barLeft - 1, headY + 1, barRight - barLeft + 2, 1);
                    buffer.fillRect(colors[2], barLeft - 2, headY + 2, barRight - barLeft + 4, 1);
                    buffer.fillRect(colors[3], barLeft - 3, headY + 3, barRight - barLeft + 6, 1);
                    buffer.fillRect(colors[4], barLeft - 4, headY + 4, barRight - barLeft + 8, 1);
                    buffer.fillRect(colors[5], barLeft - 4, headY + 5, barRight - barLeft + 8, 1);
                } else {
                    int headX = this.laneXAt(lane, headY);
                    int tailX = this.laneXAt(lane, tailY);
                    int colorIndex;
                    // Star power draws all notes in the last colour; the blink cycle shifts
                    // colours by blinkPhase; otherwise each lane keeps its own colour.
                    if (starPower) {
                        colorIndex = Section.starSprites.length - 1;
                    } else if (blink) {
                        colorIndex = (lane + blinkPhase) % 3;
                    } else {
                        colorIndex = lane;
                    }

                    if (section.hasTail()) {
                        buffer.drawGradientLines(headX, headY, tailX, tailY, Section.laneColors[colorIndex], tailWidth, 164);
                    }

                    Image image;
                    // Size grows with depth: large past two thirds of the track, medium past one
                    // third, small above.
                    if (headY > this.largeNoteY) {
                        image = noteLarge[colorIndex];
                    } else if (headY > this.mediumNoteY) {
                        image = noteMedium[colorIndex];
                    } else {
                        image = noteSmall[colorIndex];
                    }

                    int width = image.getWidth();
                    int height = image.getHeight();
                    int imageX = headX - width / 2;
                    int imageY = headY - height / 2;
                    // Type-1 sections show a star sprite in place of the note image, skipped in
                    // half-track mode when above the clipped area.
                    if (section.getType() == 1) {
                        if (Section.starSprites != null && colorIndex < Section.starSprites.length) {
                            if (halfTrack) {
                                if (headY < clipTop) {
                                    continue;
                                }

                                buffer.setClip(0, clipTop, buffer.width, clipHeight);
                            }

                            buffer.useClipStack = true;
                            Section.starSprites[colorIndex].drawAt(buffer, headX, headY);
                            buffer.useClipStack = false;
                            buffer.resetClip();
                        }
                    } else {
                        buffer.drawImage(image, imageX, imageY);
                        if (debug) {
                            buffer.fillRect(16776960, imageX - 2, imageY - 2, 4, 4);
                            buffer.fillRect(16777215, headX, headY, 4, 4);
                        }
                    }

                    if (debug) {
                        int markColor = current ? 16776960 : 16711935;
                        int minY = this.timeToY(section.minTime, now);
                        int minLeft;
                        int minRight = (minLeft = this.laneXAt(lane, minY) - width / 2) + width;
                        int maxY = this.timeToY(section.maxTime, now);
                        int maxLeft;
                        int maxRight = (maxLeft = this.laneXAt(lane, maxY) - width / 2) + width;
                        buffer.drawColorLine(minLeft, minY, minRight, minY, markColor);
                        buffer.drawColorLine(maxLeft, maxY, maxRight, maxY, markColor);
                        buffer.drawColorLine(minLeft, minY, maxRight, maxY, markColor);
                        buffer.drawColorLine(maxLeft, maxY, minRight, minY, markColor);
                    }
                }
            }
        }

        return false;
    }

    /**
     * True when sound is off, the player is started or every section has passed; any exception,
     * such as a null player, counts as stalled.
     */
    private boolean isPlaybackOk() {
        try {
            if (!Assets.soundEnabled || this.player.getState() == Player.STARTED || this.sectionIndex >= this.sections.length) {
                return true;
            }

            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * STARTED unpauses play and starts the clock, DEVICE_UNAVAILABLE pauses judging, and other
     * events change nothing.
     */
    public final void playerUpdate(Player mediaPlayer, String event, Object data) {
        if (event.equals(PlayerListener.STARTED)) {
            this.onMusicStarted();
            return;
        }

        if (event.equals(PlayerListener.VOLUME_CHANGED)) {
            return;
        }

        if (event.equals(PlayerListener.DEVICE_UNAVAILABLE)) {
            this.paused = true;
            return;
        }

        event.equals(PlayerListener.ERROR);
    }

    /**
     * Also called directly when sound is off, so the clock starts without any player event.
     */
    private void onMusicStarted() {
        this.paused = false;
        this.clock.start();
    }

    /**
     * With sound off no player is created, and startMusicPlayback starts the clock itself.
     */
    private void loadMusic(InputStream stream, String contentType) throws IOException, MediaException {
        this.musicStarted = false;
        this.player = null;
        this.midiControl = null;
        if (!Assets.soundEnabled) {
            return;
        }

        this.player = Manager.createPlayer(stream, contentType);
    }

    /**
     * Only the first error sets errorTime, so the 15 000 ms limit in update runs from the first;
     * later ones are appended after a blank line.
     */
    private void appendError(String message) {
        if (null == message) {
            return;
        }

        if (null == this.errorText) {
            this.errorText = message;
            this.errorTime = System.currentTimeMillis();
            return;
        }

        this.errorText = new StringBuffer().append(this.errorText).append("\n\n").append(message).toString();
    }

    /**
     * Brings the player through realize and prefetch, takes a MIDI control or, failing that, a
     * volume control where supported, and starts it. Play is unpaused later by the STARTED event.
     * Any failure is recorded as an error and returns false.
     */
    private boolean startMusicPlayer() {
        if (this.player == null) {
            this.appendError("NO MUSIC AVAILABLE");
            return false;
        }

        try {
            this.player.addPlayerListener(this);
            this.player.realize();
            this.player.prefetch();
            this.midiControl = (MIDIControl) this.player.getControl("MIDIControl");
            if (this.midiControl == null && Assets.supportsVolumeControl()) {
                this.volumeControl = (VolumeControl) this.player.getControl("VolumeControl");
            }

            if (this.volumeControl != null) {
                this.volumeControl.setMute(true);
                this.volumeControl.setMute(false);
            }

            this.player.start();
            return true;
        } catch (Throwable e) {
            this.appendError("FAILED TO START MUSIC");
            return false;
        }
    }

    /**
     * Runs once when the intro ends; the lanes are frozen afterwards, also when an exception is
     * passed on.
     */
    private void startMusicPlayback() {
        try {
            if (Assets.soundEnabled) {
                this.musicStarted = this.startMusicPlayer();
            } else {
                this.musicStarted = true;
                this.onMusicStarted();
            }
        } catch (Throwable e) {
            if (null != this.lanes) {
                this.lanes.setFrozen(true);
            }

            throw e;
        }

        if (null != this.lanes) {
            this.lanes.setFrozen(true);
        }
    }

    /**
     * Runs on hits and sustains: the first call after music starts sets MIDI channel 0 to 127 or
     * unmutes the volume control, and musicStarted stops it repeating.
     */
    private void syncVolume() {
        if (!this.paused && Assets.soundEnabled) {
            if (this.midiControl != null) {
                if (!this.musicStarted) {
                    this.midiControl.setChannelVolume(0, 127);
                    this.musicStarted = true;
                    return;
                }
            } else if (this.volumeControl != null && !this.musicStarted) {
                this.volumeControl.setMute(false);
                this.musicStarted = true;
            }

        }
    }

    static {
        // Default message and error colours and a 1200-tick note time until a constructor reads
        // the property.
        app = null;
        meterBlink = false;
        messageFill = 14706969;
        errorFill = 16711680;
        errorBorder = 1048575;
        messageBorder = 11513775;
        noteTime = 1200;
    }
}
