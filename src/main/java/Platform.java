/*
 * Gathers static services the game shares: a letter-tagged console log, property lookup that asks
 * the MIDlet first and appProps second, resource and image loading across path prefixes, random
 * numbers, 16.16 fixed-point arithmetic, string splitting and unescaping, a watchdog, and media
 * Player wrappers that swallow exceptions. init stores the MIDlet that getProperty consults, and
 * finishInit reads the watchdog limit through getProperty, so it sees MIDlet properties only after
 * init. tick compares each call's time with the previous call's, and suspend clears that
 * reference.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Centralizes static utilities: logging, resource access, math, and string helpers.
 */
public final class Platform {

    public static GameCanvas engine = null;
    private static char logTag = 0;

    private static final Class resourceClass = new Object().getClass();
    /**
     * Each name is tried without and with a leading slash; prefixIndex remembers which prefix last
     * found something so later lookups try it first.
     */
    private static final String[] resourcePrefixes = { "", "/" };

    private static int prefixIndex = 0;
    private static MIDlet midlet = null;
    private static Hashtable appProps = null;
    private static final Random random = new Random();
    public static boolean watchdogEnabled = false;
    /**
     * Milliseconds, compared with the gap between System.currentTimeMillis readings in tick; a
     * watchdogLastTick of -1 means no reference time has been taken yet.
     */
    public static int watchdogTimeout = 15000;
    public static long watchdogLastTick = -1;

    public static void log(Object message)
    {
        if ('\0' == logTag)
        {
            // randomBetween is inclusive at both ends, so this picks one of the 26 letters A to Z.
            logTag = (char) ('A' + randomBetween(0, 25));
        }

        System.out.print("" + logTag);
        System.out.print(": ");
        System.out.print(message);
        System.out.println();
    }

    public static String getProperty(String key)
    {
        // A MIDlet value wins; otherwise appProps decides, and an entry that is absent or not a
        // String gives null, as does having neither source.
        String value = null;

        if (null != midlet)
        {
            value = midlet.getAppProperty(key);
            if (null != value)
            {
                return value;
            }
        }

        if (null != appProps)
        {
            Object entryValue = appProps.get(key);

            if (null == entryValue)
            {
                return null;
            }

            if (entryValue instanceof String)
            {
                return (String) entryValue;
            }
            else
            {
                return null;
            }
        }

        return null;
    }

    public static boolean getBoolean(String key, boolean defaultValue)
    {
        String rawValue = getProperty(key);

        // Once a value exists, only the exact text "false" gives false, so "False", "0" or an
        // empty value all read as true.
        if (null == rawValue)
        {
            return defaultValue;
        }
        else if (!"false".equals(rawValue))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static int getInt(String key, int defaultValue)
    {
        String rawValue = getProperty(key);

        if (null == rawValue)
        {
            return defaultValue;
        }
        else
        {
            // A value that is present but not a decimal integer makes Integer.parseInt throw
            // NumberFormatException rather than yielding the default.
            return Integer.parseInt(rawValue);
        }
    }

    public static InputStream openResource(String name)
    {
        final int prefixCount = resourcePrefixes.length;
        int currentIndex = prefixIndex;

        for (int i = 0; i < prefixCount; i++)
        {
            // Starting at prefixIndex and wrapping with the modulo tries every prefix once: with
            // prefixIndex 1 the order is "/" then "".
            int candidateIndex = (currentIndex + i) % prefixCount;
            String resourcePath = resourcePrefixes[candidateIndex] + name;
            InputStream stream = resourceClass.getResourceAsStream(resourcePath);

            if (null != stream)
            {
                prefixIndex = candidateIndex;
                return stream;
            }
        }

        return null;
    }

    public static Image getImage(String name)
    {
        // The overlay is shown while loading and hidden again both when a prefix succeeds and
        // after all fail; only an IOException moves on to the next prefix.
        GameCanvas.setShowOverlay(true);

        Image image = null;
        final int prefixCount = resourcePrefixes.length;
        int currentIndex = prefixIndex;

        for (int i = 0; i < prefixCount; i++)
        {
            int candidateIndex = (currentIndex + i) % prefixCount;
            String resourcePath = resourcePrefixes[candidateIndex] + name;

            try
            {
                image = Image.createImage(resourcePath);
                prefixIndex = candidateIndex;
                GameCanvas.setShowOverlay(false);
                return image;
            }
            catch (IOException ignore)
            {
                // Prefix did not contain the asset - keep trying
            }
        }

        GameCanvas.setShowOverlay(false);
        return null;
    }

    public static Vector split(String text, char separator)
    {
        Vector fragments = new Vector();

        if (null == text)
        {
            return fragments;
        }

        int textLength = text.length();
        int startIndex = 0;

        for (int index = 0; index < textLength; index++)
        {
            char currentChar = text.charAt(index);

            if (currentChar == separator)
            {
                String segment = text.substring(startIndex, index);
                String cleanSegment = segment.trim();

                // Pieces are trimmed and empty ones dropped, so "a, ,b," split on ',' gives a and
                // b; null text gives an empty Vector.
                if (cleanSegment.length() > 0)
                {
                    fragments.addElement(cleanSegment);
                }

                startIndex = index + 1;
            }
        }

        // The text after the last separator has nothing to close it and is added here; when the
        // text ends in a separator, startIndex equals the length and this is skipped.
        if (startIndex < textLength)
        {
            String segment = text.substring(startIndex, textLength);
            String cleanSegment = segment.trim();

            if (cleanSegment.length() > 0)
            {
                fragments.addElement(cleanSegment);
            }
        }

        return fragments;
    }

    public static void init(MIDlet midlet)
    {
        Platform.midlet = midlet;
    }

    public static int clamp(int value, int lower, int upper)
    {
        if (value < lower)
        {
            return lower;
        }
        else if (value > upper)
        {
            return upper;
        }
        else
        {
            return value;
        }
    }

    /**
     * Out-of-range values jump to the opposite bound instead of wrapping by distance: wrap(-3, 0,
     * 9) gives 9 and wrap(12, 0, 9) gives 0.
     */
    public static int wrap(int value, int lower, int upper) {

        if (value < lower)
        {
            return upper;
        }
        else if (value > upper)
        {
            return lower;
        }
        else {
            return value;
        }
    }

    public static int random(int max)
    {
        int rawValue = random.nextInt();
        // Masking the sign bit keeps the remainder non-negative, and the modulus max + 1 makes max
        // itself reachable, so random(5) returns 0 to 5.
        int positiveValue = rawValue & 0x7FFFFFFF;
        int modulus = max + 1;

        return positiveValue % modulus;
    }

    public static int randomBetween(int lower, int upper)
    {
        // For example randomBetween(3, 7) adds random(4), which is 0 to 4, to 3, giving 3 to 7.
        return lower + random(upper - lower);
    }

    public static void collectGarbage()
    {
        System.gc();
    }

    /**
     * Computes value * multiplier / divisor through 16.16 fixed point. For example,
     * percent(3, 4): fixedDiv gives 49152 (0.75), and fixedMul(49152, 100) >> 16 gives 75.
     */
    public static int scaleFixed(int value, int divisor, int multiplier)
    {
        return fixedMul(fixedDiv(value, divisor), multiplier);
    }

    public static int percent(int value, int divisor)
    {
        return scaleFixed(value, divisor, 100);
    }

    public static int fixedMul(int value, int multiplier)
    {
        long longValue = value;
        long longMultiplier = multiplier;

        // Widening to long keeps the product from overflowing before the 16-bit shift:
        // fixedMul(196608, 131072), that is 3.0 times 2.0, gives 393216, which is 6.0.
        return (int) ((longValue * longMultiplier) >> 16);
    }

    public static int fixedDiv(int numerator, int denominator)
    {
        if (0 == denominator)
        {
            return 0;
        }

        long longNumerator = numerator;
        long longDenominator = denominator;

        // A zero denominator has already returned 0; the 32-bit shift up and 16-bit shift down
        // turn plain integers into a 16.16 ratio, so fixedDiv(1, 2) is (4294967296 / 2) >> 16 =
        // 32768, or 0.5.
        longNumerator <<= 32;

        return (int) ((longNumerator / longDenominator) >> 16);
    }

    public static String unescapeUnicode(String text)
    {
        int escapeIndex = text.indexOf("\\u");

        if (escapeIndex >= 0)
        {
            StringBuffer builder = new StringBuffer(text);
            int currentIndex = 0;
            char[] codeBuffer = new char[4];

            do {

                // A backslash followed by u and four hex digits becomes the single character they
                // encode: the backslash slot takes the character and the next five characters are
                // deleted, so A, backslash, u0042 becomes AB, and currentIndex is left just after
                // the new character.
                if (builder.charAt(currentIndex++) == '\\' && builder.charAt(currentIndex) == 'u')
                {
                    builder.getChars(currentIndex + 1, currentIndex + 5, codeBuffer, 0);
                    int codePoint = Integer.parseInt(new String(codeBuffer), 16);
                    builder.setCharAt(currentIndex - 1, (char) codePoint);
                    builder.delete(currentIndex, currentIndex + 5);
                }

            } while (currentIndex < builder.length());

            return builder.toString();
        }
        else
        {
            return text;
        }
    }

    public static void finishInit()
    {
        // Only a HO-WATCHDOG value above zero enables the watchdog, with that limit in
        // milliseconds; zero, a negative value or an absent key leaves it off.
        int timeout = getInt("HO-WATCHDOG", 0);

        if (timeout > 0)
        {
            watchdogEnabled = true;
            watchdogTimeout = timeout;
        }
    }

    public static void tick()
    {
        if (!watchdogEnabled)
        {
            return;
        }

        long now = System.currentTimeMillis();

        // The first tick after start or suspend only records the time, so a pause before it is
        // never measured.
        if (watchdogLastTick < 0)
        {
            watchdogLastTick = now;

            return;
        }

        // A gap of at least watchdogTimeout pauses the game and requests a repaint; the reference
        // moves to now in both cases, so each long gap triggers once.
        if (now - watchdogLastTick >= watchdogTimeout)
        {
            GameCanvas.getInstance().pauseGame();
            GameCanvas.getInstance().requestRepaint();
        }

        watchdogLastTick = now;
    }

    public static void suspend()
    {
        watchdogLastTick = -1;
    }

    /**
     * The player helpers leave a missing (null) or failing player as it is.
     */
    public static void preparePlayer(Player player)
    {
        try
        {
            player.prefetch();
        }
        catch (Exception ignore)
        {
        }
    }

    /**
     * Plays a sound player from its start.
     */
    public static void startPlayer(Player player)
    {
        try
        {
            player.setMediaTime(0);
            player.start();
        }
        catch (Exception ignore)
        {
        }
    }

    public static void stopPlayer(Player player)
    {
        try
        {
            player.stop();
        }
        catch (Exception ignore)
        {
        }
    }

    /**
     * Gives back what a prefetched player holds; it can be prefetched again.
     */
    public static void releasePlayer(Player player)
    {
        try
        {
            player.deallocate();
        }
        catch (Exception ignore)
        {
        }
    }
}
