/**
 * Tables shared by the canvas, its menus and the song scene.
 */
public interface Instruments {

    /** Language codes; a phrase file /language.<code> exists for each. */
    String[] languages = { "en", "fr" };

    /** Fixed phrases, one row per phrase, one column per language; row 0 names each language. */
    String[][] phrases = {
        { "English", "Fran\u00e7ais" },
    };

    /** Name prefixes of the players' sprite sheets, by character. */
    String[] instrumentNames = { "axel", "judy" };
}
