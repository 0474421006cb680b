#!/usr/bin/env python3
"""Writes every resource file the game loads into src/main/resources (standard library only).

Art is a blank one-colour placeholder sized for the 128x160 screen that Realio asks for (sub-QCIF:
Assets tries the plain name first). Fonts are one-colour glyph sheets, so text shows as blocks of
the right widths. Phrase texts come from phrases.tsv beside this script; language codes and the
language names are read from Instruments.java. Run: python3 tools/make_resources.py
"""
import codecs, math, os, re, struct, unicodedata, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')


def put(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def png(w, h, palette, index):
    """1-bit indexed PNG (PLTE chunk, as the tinted fonts need) whose pixels all use entry index."""
    row = b'\0' + bytes([0xFF * index]) * ((w + 7) // 8)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 1, 3, 0, 0, 0))
            + chunk(b'PLTE', b''.join(struct.pack('>I', c)[1:] for c in palette))
            + chunk(b'IDAT', zlib.compress(row * h, 9)) + chunk(b'IEND', b''))


# name(s), width, height, colour. Sheets are cut by their callers into columns x rows frames.
ART = [
    # AssetCache backgrounds 0-5: menu screens (0-2), splash steps and exit screen (3-5)
    ('setlist bg_intro bg_main', 128, 160, 0x202038), ('logo_ho', 128, 160, 0x404060),
    ('logo_av logo_att', 128, 160, 0x000040),
    # AssetCache sprite images 0-33 (popup_action is also GameScene's message popup)
    ('arrow_newsong arrow', 8, 8, 0xFFFF00), ('char01_icon char02_icon drum_icon guitar_icon', 16, 16, 0x808080),
    ('popup_action popup_wait popup_system vs_battle_popup', 120, 32, 0x604020),
    ('text_messages text_option', 96, 16, 0x404040), ('venue_icon_0 venue_icon_1 venue_icon_2 venue_icon_3', 24, 16, 0x806040),
    ('gh4_logo', 128, 32, 0xC00000), ('bg_intro_left bg_intro_right', 32, 48, 0x303060),
    ('char1_bg char2_bg', 64, 80, 0x505050), ('guitar1_bg guitar2_bg guitar3_bg guitar4_bg', 32, 80, 0x705030),
    ('scrollup scrolldn', 24, 6, 0xFFFFFF),          # 3 x 1 frames of 8x6
    ('choose', 64, 16, 0x404080), ('choose_left choose_right', 12, 16, 0x8080FF),
    ('fire', 128, 64, 0xFF6000),                     # 1 x 4 frames of 128x16
    ('UI_speaker_l UI_speaker_r', 20, 96, 0x303030),  # 1 x 4 frames of 20x24
    ('picks', 224, 16, 0xE0E0E0),                    # GameCanvas: 14 x 1 frames of 16x16
    # GameCanvas sheets: staron/staroff 1 x 1, wait2 3 x 1, softkeys 6 x 1 (softkeys_<lang> falls back)
    ('staron', 10, 10, 0xFFE000), ('staroff', 10, 10, 0x606060), ('wait2', 36, 12, 0xFFFFFF),
    ('softkeys', 144, 12, 0x000000),
    # GameScene: art set 0 of each venue (v1-v3), track tile, HUD
    ('v1-0t v2-0t v3-0t', 128, 64, 0x402020), ('v1-0bl v1-0br v2-0bl v2-0br v3-0bl v3-0br', 40, 32, 0x302010),
    ('fret_judy fret_drum', 128, 32, 0x101010), ('popup_bat', 24, 12, 0x202020),
    ('axel_0 axel_drum judy_0 judy_drum', 96, 32, 0x8040C0),  # Assets.sheetCols x sheetRows = 4 x 1
    ('axel_1 judy_1', 96, 32, 0xC04040), ('axel_2 judy_2', 96, 32, 0x40C040), ('axel_3 judy_3', 96, 32, 0x4080C0),  # guitars 1-3
    ('amp', 32, 40, 0x404040), ('multiplier', 128, 8, 0xFFFFFF), ('multiplier_light', 4, 4, 0xFFFF00),
    ('score', 5, 50, 0xFFFFFF),                      # ten 5x5 digits stacked
    ('rock', 32, 24, 0x404040), ('needle', 56, 8, 0xFF0000), ('sp_meter', 28, 6, 0x00C0FF),
    ('fh_bolts_l_sp fh_bolts_r_sp', 32, 16, 0x80C0FF),  # 4 x 1
    ('kick_drum_pedal_up kick_drum_pedal_down', 24, 16, 0x808080),
    # Lanes: buttons 1 x 2 frames, kick ends 2 x 1; effect strips n x 1
    ('hit_g', 20, 16, 0x00C000), ('hit_r', 20, 16, 0xC00000), ('hit_y', 20, 16, 0xC0C000),
    ('hit_db hit_d', 20, 16, 0x0000C0), ('kick_drum_ends', 16, 8, 0x808080),
    ('drum_flame', 48, 16, 0xFF8000), ('flames', 64, 16, 0xFF8000), ('sparks', 112, 16, 0xFFFF80),
    ('star_active', 64, 16, 0x80FFFF),
    # Section star sprites 1 x 3, note images small/medium/large per lane colour
    ('star_g', 12, 36, 0x80FF80), ('star_r', 12, 36, 0xFF8080), ('star_y', 12, 36, 0xFFFF80), ('star_b', 12, 36, 0x8080FF),
] + [('n_%s_%s' % (c, s), w, w // 2, col) for c, col in zip('gryb', (0x00FF00, 0xFF0000, 0xFFFF00, 0x0000FF))
     for s, w in (('s', 8), ('m', 12), ('l', 16))]

# local.txt: venues (sections) with songs title,artist,file,seconds[,encore]; one chart per
# instrument (g/d) and difficulty (e/m/h), and one music file each.
VENUES = [('The Garage', [('Warm Up', 'The Placeholders', 'warmup'), ('First Riff', 'Blank Tone', 'firstriff')]),
          ('The Club', [('Night Drive', 'The Placeholders', 'nightdrive'), ('Last Call', 'Blank Tone', 'lastcall')]),
          ('The Arena', [('Big Stage', 'The Placeholders', 'bigstage'), ('Encore Time', 'Blank Tone', 'encoretime')])]


def varint(v):
    out = [v & 0x7F]
    while v > 0x7F:
        v >>= 7
        out.append(0x80 | v & 0x7F)
    return bytes(reversed(out))


def chart(lanes, step, shift):
    """Notes every step ms on each lane in turn, two star phrases, a long last note."""
    times = list(range(2000, 16001, step))
    events = [(0, 1, [len(times)]), (0, 3, [1]), (0, 4, [500])]  # sections; one beat group, 500 ms
    for i, t in enumerate(times):
        if i in (2, 7):
            events.append((t, 10, [2 * step + 1, 1 + i // 7]))   # star phrase over 3 notes, its id
        value = [0, 0, 0, 0]
        value[(i + shift) % lanes] = 1500 if t == times[-1] else 1
        events.append((t, 2, value))
    events.append((times[-1] + 3000, 0, []))  # end marker: the song ends at its time + its delta
    data, last = bytearray(b'\0\0\0\0' + varint(0) + varint(len(events))), 0
    for t, kind, payload in events:
        body = b''.join(varint(v) for v in payload)
        data += varint(kind) + varint(t - last) + varint(len(body)) + body
        last = t
    return bytes(data), times[-1] + 6000


def midi(pitches, ticks):
    """Format 0 MIDI at 120 bpm (480 ticks = 500 ms), one note of the given length per pitch."""
    track = b'\0\xff\x51\x03\x07\xa1\x20'
    for p in pitches:
        track += b'\0' + bytes([0x90, p, 100]) + varint(ticks) + bytes([0x80, p, 0])
    track += b'\0\xff\x2f\0'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 480) + b'MTrk' + struct.pack('>I', len(track)) + track


def wav(pitches, ms):
    """8-bit mono 8 kHz PCM, one sine tone of ms milliseconds per MIDI pitch."""
    pcm = bytes(128 + int(60 * math.sin(2 * math.pi * 440 * 2 ** ((p - 69) / 12.0) * k / 8000))
                for p in pitches for k in range(8 * ms))
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    return (b'RIFF' + struct.pack('<I', 36 + len(pcm)) + b'WAVEfmt ' + struct.pack('<I', 16) + fmt
            + b'data' + struct.pack('<I', len(pcm)) + pcm)


def glyph(c, cap):
    """Width, height and y offset of the block drawn for character c in a font of cap height."""
    base = xh = cap - 2
    desc = 2 if cap > 6 else 1
    w = (1 if c in "!'.,:;|`il" else base - 2 if c in ' ()[]{}"jt' else base - 1 if c in 'fr*^<>=-/\\'
         else base + 2 if c in 'MWmw@%&#~' else base)
    if c in 'acemnorsuvwxz:;+<>=*~':
        return w, xh, 1 + cap - xh
    if c in 'gpqy':
        return w, xh + desc, 1 + cap - xh
    return {'j': (w, cap + desc, 1), '.': (w, 1, cap), ',': (w, 2, cap), '_': (w, 1, cap + desc),
            '-': (w, 1, 1 + cap // 2), "'": (w, 2, 1), '"': (w, 2, 1), '`': (w, 2, 1), '^': (w, 2, 1)
            }.get(c, (w, cap, 1))


def font(name, cap, extra):
    """.hf header and five glyph tables (BitmapFont.loadFontFile) and a one-colour glyph sheet."""
    line, chars = cap + (2 if cap > 6 else 1) + 2, [chr(c) for c in range(0x20, 0x7F)]
    tables, x, y = [[], [], [], [], []], 0, 0   # source x, source y, height, width, y offset
    for c in chars:
        w, h, dy = glyph(c, cap)
        if x + w > 128:
            x, y = 0, y + line
        for table, v in zip(tables, (x, y + dy, h, w, dy)):
            table.append(v)
        x += w + 1
    # Accented letters are pairs drawn with their base letter's glyph (second glyph code 0: none).
    assert all(ord(c) < 0x800 and ' ' <= unicodedata.normalize('NFD', c)[0] <= '~' for c in extra), extra
    pairs = b''.join(c.encode('utf-8') + bytes([ord(unicodedata.normalize('NFD', c)[0]), 0]) for c in extra)
    put(name + '.hf', bytes([0, 0, 0, 1, line, len(chars), 0, len(extra)]) + pairs + b''.join(map(bytes, tables)))
    put(name + '.png', png(128, y + line, [0x000000, 0xFFFFFF], 1))


def babble(texts):
    """Int length, then per phrase id an int offset from the end of its own table entry, then
    per phrase two skipped bytes and a writeUTF string (GameCanvas.loadBabble/lookupPhrase)."""
    table, body, at = b'', b'', {}
    for k, text in enumerate(texts, 1):
        if text not in at:
            utf = text.encode('utf-8')
            assert b'\0' not in utf and max(map(ord, text), default=0) < 0x10000
            at[text] = 4 * len(texts) + len(body)
            body += b'\0\0' + struct.pack('>H', len(utf)) + utf
        table += struct.pack('>i', at[text] - 4 * k)
    return struct.pack('>i', len(table + body)) + table + body


def main():
    java = open(os.path.join(HERE, '..', 'src', 'main', 'java', 'Instruments.java'), encoding='utf-8').read()
    codes = re.findall(r'"([^"]*)"', re.search(r'languages\s*=\s*\{([^}]*)\}', java).group(1))
    shown = [codecs.decode(s, 'unicode_escape') for s in re.findall(r'"((?:[^"\\]|\\.)*)"', java)]
    rows = [l.rstrip('\n').split('\t') for l in open(os.path.join(HERE, 'phrases.tsv'), encoding='utf-8')
            if l.strip() and not l.startswith('#')]
    assert rows[0][2:] == codes, 'phrases.tsv columns must match Instruments.languages'
    phrases = {int(r[0]): [t.replace('\\n', '\n') for t in r[2:]] for r in rows[1:]}
    for i, code in enumerate(codes):
        put('language.' + code, babble([phrases.get(k, [''] * len(codes))[i] for k in range(1, max(phrases) + 1)]))
        shown += [p[i] for p in phrases.values()]

    for names, w, h, colour in ART:
        for name in names.split():
            put(name + '.png', png(w, h, [colour], 0))

    lines, n = [], 0
    for venue, songs in VENUES:
        lines.append('a|' + venue)
        for j, (title, artist, file) in enumerate(songs):
            end = 0
            for inst, lanes in (('g', 3), ('d', 4)):
                for diff, step in zip('emh', (1000, 750, 500)):
                    data, length = chart(lanes, step, n)
                    end = max(end, length)
                    put('%s_%s%s.dat' % (file, inst, diff), data)
            put(file + '.mid', midi([48 + n + (0, 2, 4, 7, 9)[k % 5] for k in range(end // 500 + 1)], 480))
            lines.append('%s,%s,%s,%d%s' % (title, artist, file, (end + 999) // 1000, ',encore' if j else ''))
            shown += [venue, title, artist]
            n += 1
    put('local.txt', ('\n'.join(lines) + '\n').encode('utf-8'))

    # Sound effects 0-4 (AssetCache.sfxNames): sound switched on, 3+ stars, under 3 stars, select, back.
    for i, (pitches, ms) in enumerate((([60, 64, 67], 120), ([60, 64, 67, 72], 120), ([67, 63, 60], 160),
                                       ([84], 50), ([72], 50))):
        put('sfx_%d.wav' % i, wav(pitches, ms))

    extra = sorted({c for text in shown for c in text if ord(c) > 0x7E})
    for name, cap in (('ftitle', 8), ('fmenu', 7), ('fsong', 6)):
        font(name, cap, extra)


if __name__ == '__main__':
    main()
