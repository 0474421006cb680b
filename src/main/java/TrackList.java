/*
 * Parses a text track list into named groups of menu entries and answers bounds-checked lookups on
 * them. load reads the whole stream, drops NUL characters and splits it into lines. A line with a
 * '|' and exactly two fields opens a new group named by its second field, and a comma line with
 * four or five fields becomes a MenuEntry in the current group. Groups live in three parallel
 * arrays, names, flags and entries, which setRow grows to fit each new index; the getters return
 * null, 0, false or a default phrase for any index out of range.
 */
import java.io.InputStream;
import java.util.Vector;

public final class TrackList
{
    public final void load(InputStream is, SaveData save) {
        // Starting from the last existing group means a second load appends its groups after those
        // already present rather than replacing them.
        int currentGroup = groupCount() - 1;
        // Any exception, such as a fourth field that is not a number, ends parsing silently and
        // keeps whatever was added before it.
        try {
            StringBuffer buf = new StringBuffer();
            int c;
            while((c = is.read()) != -1) {
                char ch = (char)c;
                if(ch != '\0') {
                    buf.append(ch);
                }
            }
            
            String line;
            if(buf.length() == 0) return;
            
            Vector lines = Platform.split(buf.toString(), '\n');
            int lineCount = lines.size();
            
            for(int i = 0; i < lineCount; i++) {
                line = (String)lines.elementAt(i);
                
                if(line.indexOf('|') != -1) {
                    Vector fields = Platform.split(line, '|');
                    // For a line such as 1|Classics the first field is ignored; a line with a '|'
                    // and any other field count is skipped without opening a group.
                    if(fields.size() == 2) {
                        currentGroup++;
                        // Only groups 0, 1 and 2 get the flag that isFlagged reports.
                        setRow(currentGroup, (String)fields.elementAt(1), currentGroup < 3);
                    }
                } else {
                    Vector fields = Platform.split(line, ',');
                    // Entry lines before the first group header are dropped.
                    if(-1 == currentGroup)
                    {
                    }
                    else if(4 == fields.size() || 5 == fields.size())
                    {
                        boolean encore = false;
                        if(fields.size() >= 5) {
                            // Only a fifth field exactly equal to encore marks the entry.
                            encore = "encore".equals(fields.elementAt(4));
                        }
                        addEntry(currentGroup, new MenuEntry(
                                (String)fields.elementAt(0),
                                (String)fields.elementAt(1),
                                (String)fields.elementAt(2),
                                Integer.parseInt((String)fields.elementAt(3)), null, null, false, encore, save));
                    }
                }
            }
        } catch(Throwable e) {
        }
    }

    /**
     * Grows the three arrays to index + 1, copying the old slots; the new group's entry array
     * stays null until addEntry fills it.
     */
    private void setRow(int index, String text, boolean hasSubRow) {
        if(null == this.names) {
            this.names = new String[index + 1];
            this.flags = new boolean[index + 1];
            this.entries = new MenuEntry[index + 1][];
        } else if(index >= this.names.length) {
            String[] oldNames = this.names;
            boolean[] oldFlags = this.flags;
            MenuEntry[][] oldEntries = this.entries;

            this.names = new String[index + 1];
            this.flags = new boolean[index + 1];
            this.entries = new MenuEntry[index + 1][];

            for(int i = 0; i < oldNames.length; i++) {
                this.names[i] = oldNames[i];
                this.flags[i] = oldFlags[i];
                this.entries[i] = oldEntries[i];
            }
        }

        this.names[index] = text;
        this.flags[index] = hasSubRow;
    }

    public final boolean isFlagged(int i) {
        return null != this.flags && i >= 0 && i < this.flags.length ? this.flags[i] : false;
    }

    private void addEntry(int group, MenuEntry e) {
        // Entries for a group that setRow never created are dropped. Each add copies the group
        // into an array one longer, so entries keep file order.
        if(null == this.entries || 0 > group || group >= this.entries.length) return;

        if(null == this.entries[group]) {
            this.entries[group] = new MenuEntry[1];
        } else {
            MenuEntry[] oldEntries = this.entries[group];
            this.entries[group] = new MenuEntry[this.entries[group].length + 1];
            for(int j = 0; j < oldEntries.length; j++) {
                this.entries[group][j] = oldEntries[j];
            }
        }

        this.entries[group][this.entries[group].length - 1] = e;
    }

    public final int countEntries(int group) {
        if(null == this.entries || 0 > group || group >= this.entries.length) return 0;
        return null == this.entries[group] ? 0 : this.entries[group].length;
    }

    public final int groupCount() {
        return null == this.names ? 0 : this.names.length;
    }

    public final String sectionName(int group) {
        return null != this.names && 0 <= group && group < this.names.length ? this.names[group] : GameCanvas.phrase(39);
    }

    public final MenuEntry getEntry(int group, int entry) {
        if(null == this.entries || 0 > group || group >= this.entries.length) return null;

        MenuEntry[] e = this.entries[group];
        if(null == e || 0 > entry || entry >= e.length) return null;

        return e[entry];
    }

    public final String songTitle(int group, int entry) {
        MenuEntry e = getEntry(group, entry);
        return null == e ? null : e.title;
    }

    private String getArtist(int group, int entry) {
        MenuEntry e = getEntry(group, entry);
        return null == e ? null : e.artist;
    }

    private int getDuration(int group, int entry) {
        MenuEntry e = getEntry(group, entry);
        return null == e ? 0 : e.duration;
    }

    public final String songFileName(int group, int entry) {
        MenuEntry e = getEntry(group, entry);
        return null == e ? null : e.fileName;
    }

    /**
     * Missing entries still produce text: StringBuffer appends a null string as null and the
     * duration as 0.
     */
    public final String describe(int group, int entry) {
        return new StringBuffer()
                .append(songTitle(group, entry))
                .append("\n")
                .append(GameCanvas.phrase(40))
                .append("\n")
                .append(getArtist(group, entry))
                .append(", ")
                .append(getDuration(group, entry)).toString();
    }

    private String[] names = null;
    private boolean[] flags = null;
    private MenuEntry[][] entries = null;
}
