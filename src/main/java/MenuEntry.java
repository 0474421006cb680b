/**
 * One song of the song list. TrackList builds it from a line "title,artist,fileName,duration"
 * of /local.txt, with an optional fifth field "encore".
 */
public final class MenuEntry
{
    public final String title;
    public final String artist;
    /**
     * Base name of the song's chart and audio resources; it also keys the song's record in
     * SaveData.
     */
    public final String fileName;
    public final int duration;
    /**
     * Marks the song with the arrow image in the song list.
     */
    public final boolean indented;
    /**
     * An encore: the song list shows it only once its section is complete, and completing the
     * section does not need it.
     */
    public final boolean locked;

    /**
     * TrackList passes null for data1 and data2, which are not kept. The song's record is created
     * in save.
     */
    public MenuEntry(String title, String artist, String fileName, int duration, Object data1, Object data2, boolean indented, boolean encore, SaveData save) {
        this.title = title;
        this.artist = artist;
        this.fileName = fileName;
        this.duration = duration;
        this.indented = indented;
        this.locked = encore;
        save.ensureRecord(this);
    }
}
