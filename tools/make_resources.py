"""Make every resource file the game loads, into src/main/resources.

Output (jar root entries):
  logo.png, new.png   blank 1x1 PNGs
  1                   font (block 0) and the two title images (blocks 1, 2)
  2                   sprite sets 0-51 (blank placeholders, sizes as the code reads them)
  3 .. 19             map sections: stages 0-10 and 16, map worlds 11-15
  20                  string tables 0-12, from tools/strings.txt
  21                  tile sheets 0-20
  22                  sin table, 256 x s32 (1.0 = 256)
  23                  empty pattern list
  24                  sounds: 10 MIDI files, then 7 WAV files

Every file except the PNGs is an archive (u16 block count, u16 part count 1, u16 first
block 0, u32 LE block offsets, blocks that each begin with one dropped byte), wrapped in
LZMA: BE u32 length, 13-byte LZMA header with the real size, payload.
The format is documented in /work/shared/design/resources.md; GameCanvas.java is the reader.

Run from the repository root:
  python3 tools/make_resources.py           write all files, then check them
  python3 tools/make_resources.py --check   only check the files already written
Output is the same bytes on every run.
"""
import lzma
import math
import os
import struct
import sys
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.normpath(os.path.join(HERE, '..', 'src', 'main', 'resources'))


# ---------------------------------------------------------------- containers

def u16(v): return struct.pack('<H', v)
def s16(v): return struct.pack('<h', v)
def u32(v): return struct.pack('<I', v)


def lzma_wrap(raw):
    """BE length, then LZMA 'alone' data (lc3 lp0 pb2) whose header holds the real size."""
    filt = {'id': lzma.FILTER_LZMA1, 'preset': 9, 'dict_size': 1 << 20, 'lc': 3, 'lp': 0, 'pb': 2}
    data = bytearray(lzma.compress(raw, format=lzma.FORMAT_ALONE, filters=[filt]))
    assert data[0] == 0x5D
    data[5:13] = struct.pack('<Q', len(raw))   # the game reads bytes 5..8 as the size
    return struct.pack('>I', len(data)) + bytes(data)


def lzma_unwrap(blob):
    (n,) = struct.unpack('>I', blob[:4])
    data = blob[4:]
    assert n == len(data), 'length prefix'
    assert data[0] == 0x5D, 'props byte'
    (size,) = struct.unpack('<I', data[5:9])
    # Decode with an 'unknown size' header; the stream ends with an end marker.
    raw = lzma.LZMADecompressor(lzma.FORMAT_ALONE).decompress(data[:5] + b'\xff' * 8 + data[13:])
    assert len(raw) == size, 'decoded size %d != header size %d' % (len(raw), size)
    return raw


def archive(blocks):
    """Single-part archive: header, offsets (absolute in the file), blocks with a dropped byte."""
    n = len(blocks)
    pos = 6 + 4 * (n + 1)
    offsets = []
    for b in blocks:
        offsets.append(pos)
        pos += 1 + len(b)
    offsets.append(pos)
    return (u16(n) + u16(1) + u16(0) + b''.join(u32(o) for o in offsets)
            + b''.join(b'\x00' + b for b in blocks))


def unarchive(raw):
    n, parts, first = struct.unpack('<HHH', raw[:6])
    assert parts == 1 and first == 0, 'single part'
    offs = struct.unpack('<%dI' % (n + 1), raw[6:6 + 4 * (n + 1)])
    assert offs[0] == 6 + 4 * (n + 1) and offs[-1] == len(raw), 'offset table'
    assert all(b - a >= 1 for a, b in zip(offs, offs[1:])), 'every block has its dropped byte'
    return [raw[a + 1:b] for a, b in zip(offs, offs[1:])]


def png_blank():
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    ihdr = struct.pack('>IIBBBBB', 1, 1, 8, 6, 0, 0, 0)          # 1x1 RGBA
    idat = zlib.compress(b'\x00' + b'\x00\x00\x00\x00', 9)      # filter 0, transparent pixel
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', ihdr) + chunk(b'IDAT', idat) + chunk(b'IEND', b'')


# ---------------------------------------------------------------- sprites (resources.md 3.3)

SPRITE_VERSION = u16(991)
BARE = SPRITE_VERSION + u32(0)                       # never drawn


def sprite_lists(n, records=None, anims=None, tintable=False):
    """n empty part lists; optionally `records` records (all -> list 0) and `anims` anims
    (each `records` frames long, from record 0). tintable adds 0 frames and 1 palette of size 1,
    which Sprite.applyTint/applyAlpha need."""
    flags = 0x100 | (0x10000 if records else 0) | (0x1000001 if tintable else 0)
    out = SPRITE_VERSION + u32(flags)
    if tintable:
        out += u16(0)                                 # frames: none (group count 1)
    out += u16(0) + u16(0) + u16(n) + b'\x00' * 5 * n  # parts, sub-parts, lists
    if records:
        out += u16(records) + b'\x00' * 5 * records
        out += u16(anims) + (bytes([records, 0]) + u16(0)) * anims
    if tintable:
        out += u16(0) + b'\x01\x01' + u16(0)         # encoding (not 5505), 1 palette of 1, format
    return out


def sprite_atlas(palettes):
    """One 0x0 frame with `palettes` palettes: renderFrames(p) works for p < palettes."""
    return (SPRITE_VERSION + u32(0x1000001) + u16(1) + b'\x00\x00'
            + u16(0) + bytes([palettes, 1]) + u16(0) + u16(0))


# A real 1x1 transparent image: 1 frame, palette 5505 with one colour 0, 1 byte per pixel.
IMAGE_1X1 = (SPRITE_VERSION + u32(0x1000001) + u16(1) + b'\x01\x01'
             + u16(0x5505) + b'\x01\x01' + u16(0) + u16(0x5602) + u16(1) + b'\x00')

# Font: 4 frames 0x0, 128 glyph parts on frame 0, list 0 = all 128 parts.
FONT = (SPRITE_VERSION + u32(0x101) + u16(4) + b'\x00\x00' * 4
        + u16(128) + b'\x00\x00\x00\x00' * 128 + u16(0)
        + u16(1) + bytes([128, 0]) + u16(0) + b'\x00')


# ---------------------------------------------------------------- strings (/20)

def read_strings(path):
    tables, cur = {}, None
    with open(path, encoding='ascii') as f:
        for lineno, line in enumerate(f, 1):
            line = line.rstrip('\n')
            if not line.strip() or line.startswith('#'):
                continue
            if line.startswith('[table '):
                cur = tables.setdefault(int(line[7:line.index(']')]), [])
                continue
            idx, text = line.split(':', 1)
            assert int(idx) == len(cur), 'strings.txt:%d: index %s out of order' % (lineno, idx)
            cur.append(text.strip())
    return [tables[i] for i in range(len(tables))]


def string_table(entries):
    """6 unread bytes, BE s16 count, then DataOutputStream.writeUTF per entry (ASCII)."""
    out = b'\x00' * 6 + struct.pack('>h', len(entries))
    for text in entries:
        b = text.encode('ascii')
        assert text and b'\x00' not in b
        out += struct.pack('>H', len(b)) + b
    return out


# ---------------------------------------------------------------- sounds (/24)

def midi(note):
    """Format 0, 1 track, 96 ppq: one note held 1920 ticks (10 s at 120 bpm), then end of track."""
    track = bytes([0x00, 0x90, note, 0x50, 0x8F, 0x00, 0x80, note, 0x00, 0x00, 0xFF, 0x2F, 0x00])
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


def wav(samples=8000):
    """PCM, 8 kHz, 8-bit mono, silence (0x80)."""
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    data = b'\x80' * samples
    body = b'WAVE' + b'fmt ' + u32(len(fmt)) + fmt + b'data' + u32(len(data)) + data
    return b'RIFF' + u32(len(body)) + body


# ---------------------------------------------------------------- game tables (copied from GameCanvas)

RESOURCE_NAMES = ['/%d' % (3 + n) for n in range(17)]                     # resourceNames[n]
RESOURCE_ALIASES = ['/3', '/3', '/5', '/5', '/5', '/3', '/3', '/10', '/10', '/10', '/3',
                    '/14', '/15', '/14', '/17', '/18', '/19']            # resourceAliases[n]
STAGE_TYPES = [0, 0, 0, 0, 3, 0, 2, 0, 0, 3, 0, 3, 2, 2, 2, 0, 0]        # stageTypes[n]
SPECIAL = (10, 15)                                                       # isSpecial(n): no alias
STAGES = list(range(11)) + [16]                                          # loaded with b=true
WORLDS = list(range(11, 16))                                             # loaded with b=false
SHEET_BLOCKS = [1, 2, 3, 4, 1, 2, 3, 4, 5, 6, 7, 8, 5, 6, 7, 8, 5, 6, 7, 8, 1, 2, 15, 16, 1, 2, 15, 16,
                9, 10, 11, 12, 9, 10, 11, 12, 9, 10, 11, 12, -1, -1, 19, 20, 1, 2, 3, 4, 5, 6, 7, 8,
                1, 2, 15, 16, 9, 10, 11, 12, -1, -1, 19, 20, 5, 6, 7, 8]  # layerSheetModels[type*4+k]
SHEET_PALETTE = [0] * 68                                                 # layerSheetPalettes[type*4+k]
SHEET_PALETTE[16:20] = SHEET_PALETTE[64:68] = [1, 1, 1, 1]               # types 4 and 16
CUE_SIZES = [6, 2, 3, 0, 2, 1, 1, 4, 4, 0, 0, 8, 1, 0, 4, 0, 4, 2, 0, 0, 1, 0]  # cueOperandSizes


# ---------------------------------------------------------------- maps (/3 .. /19)

STAGE_W, STAGE_H = 40, 18          # 800 x 360 px


def dims(w, h): return u16(w) + u16(h)


def empty_layer(w, h):
    """Tiles (all 0xFF = empty), dims, flip bits (unread for empty cells)."""
    return [b'\xff' * (w * h), dims(w, h), b'']


def collision():
    """0 = empty, 1 = solid: the two bottom rows and the outer columns."""
    cells = bytearray(STAGE_W * STAGE_H)
    for y in range(STAGE_H):
        for x in range(STAGE_W):
            if y >= STAGE_H - 2 or x in (0, STAGE_W - 1):
                cells[x + y * STAGE_W] = 1
    return bytes(cells)


def alias_rows(name):
    """Rows of the alt and C layers in an alias file used by stages. Type-3 stages draw them
    from row 1 (yy = 20), so they need 17 rows. Type-0/2 stages draw the alt layer at
    y = (cameraY + focusLayer) * (rows - 16) / (H - 16): 16 rows keep that at 0. 17 rows also
    work there, since the camera is clamped to y >= 0 and focusLayer is 0 or -1 (-1 skips the
    layer), so 17 is used whenever one user is type 3."""
    users = [n for n in STAGES if n not in SPECIAL and RESOURCE_ALIASES[n] == name]
    return 17 if any(STAGE_TYPES[n] == 3 for n in users) else 16


# ---------------------------------------------------------------- stage data

def record(*shorts):
    """Actor record: s8 count, then the shorts: kind, uid, x, y, param, param2."""
    return bytes([len(shorts)]) + b''.join(s16(v) for v in shorts)


PLAYER = (0, 1, 60, 320)
COMPANION = (28, 2, 40, 270)
ZONE = (22, 3, 0, 0, 800, 360, 0)   # camera zone: the whole map, focus layer 0
HOSTILES = [(11, 10, 300, 320), (11, 11, 520, 320)]
GOAL = (23, 30, 760, 320, 1)        # param = script id 1
EXTRA = {
    # Pickups hang 70 px above the ground: the player jumps for them.
    0: [(35, 20, 180, 250),                         # health piece
        (48, 21, 230, 250),                         # magic piece
        (82, 22, 380, 250, 0), (82, 23, 430, 250, 1), (82, 24, 470, 250, 2)],  # relics
    10: [(11, 12, 600, 320, 30)],                   # boss (health 30)
}
# Stages 6 to 9 draw weather particles from sprite set 44, which loads with the kind-83 actor.
for n in (6, 7, 8, 9):
    EXTRA[n] = [(83, 40, 400, 320)]


def stage_actors(n):
    # Stage 10 loads no back or middle layer of its own: its zone's focus layer -3 draws black.
    zone = ZONE[:6] + (-3,) if n == 10 else ZONE
    if n == 16:
        recs = [PLAYER, COMPANION, zone, (23, 30, 60, 320, 1)]
    else:
        recs = [PLAYER, COMPANION, zone] + HOSTILES + [GOAL] + EXTRA.get(n, [])
    return b''.join(record(*r) for r in recs)


# Script commands (operands little-endian). Cue sizes must match cueOperandSizes.
def dialog(table, index, kind, style, x, y):
    return bytes([0x6F, table, index, kind, style]) + s16(x) + s16(y)
def shake(frames): return bytes([0x68]) + s16(frames)
def music(track, loop): return bytes([0x66]) + u16(track) + bytes([loop])
def camera_move(x, y): return bytes([11]) + s16(x) + s16(y)
def set_mode(a, b): return bytes([38]) + s16(a) + s16(b)       # setupMode(a, 2): (3) = screen 15
def cue(op): return bytes([op])                                  # cues without operands


def group(state, *commands):
    return u16(state) + bytes([len(commands)]) + b''.join(commands)


def scripts(script_id, *groups):
    """One script with one camera block (context 1) holding the groups."""
    block = bytes([1, 0]) + u16(len(groups)) + b''.join(groups)
    return bytes([1]) + u16(script_id) + bytes([1]) + b'\x00\x00' + block


def stage_script(n):
    if n == 16:
        return scripts(1, group(0, cue(0x79)))                   # phase 18: the ending
    last = cue(0x77) if n == 10 else set_mode(3, 0)             # 0x77: phase 17 / stage-clear screen
    return scripts(1,
                   group(0, dialog(n + 1, 0, 3, 0, 120, 100), shake(10), music(6, 1)),
                   group(5, camera_move(560, 40)),
                   group(10, last))


def section_file(name):
    """Blocks of one of /3../19: its own section (stage or world) and, if it is an alias,
    the alt and C layers after them."""
    own = RESOURCE_NAMES.index(name)
    if own in STAGES:
        blocks = [stage_actors(own), stage_script(own), collision(), dims(STAGE_W, STAGE_H), b'']
        blocks += empty_layer(STAGE_W, STAGE_H) + empty_layer(STAGE_W, STAGE_H)   # D, E
        rows = alias_rows(name)
    else:
        blocks = empty_layer(1, 16) + empty_layer(1, 16)                           # D, E
        rows = 16
    if name in [RESOURCE_ALIASES[n] for n in range(17) if n not in SPECIAL]:
        blocks += empty_layer(1, rows) + empty_layer(1, rows)                     # alt, C
    return blocks


# ---------------------------------------------------------------- all files

SPRITE_SETS = {
    33: sprite_lists(72, 8, 9),     # HUD/menu: lists up to 71, anims 0-8 up to frame 7
    31: sprite_lists(1, 16, 10),    # anims 1, 3, 9 and the '~d' key glyphs (frames < 16)
    17: sprite_lists(1, 7, 68),     # effects: anims 9, 16, 17, 35, 67; anim 26 frames 0-6
    16: sprite_lists(1, 2, 14),     # anim 13, frames 0-1
    37: sprite_lists(7, 1, 3),      # lists 5, 6; anim 2
    42: sprite_lists(3),            # dialog portraits 0-2
    44: sprite_lists(1, 1, 17),     # particles: anims 7-16
    24: sprite_lists(1, 5, 15),     # anim 14, frames 0-4
    29: sprite_lists(1),            # list 0
}
for _n in (20, 22, 36, 38, 50):     # tinted or faded at load: need palettes[0][0]
    SPRITE_SETS[_n] = sprite_lists(1, 1, 1, tintable=True)
GENERIC_SET = sprite_lists(2, 1, 64)   # actors and the rest: 2 lists, 1 record, 64 anims


def sheet(block):
    """/21 block: a back layer (block layerSheetModels[type*4] of some type) gets a 0x0 atlas with
    one more palette than the highest it is rendered with; every other block is BARE."""
    pals = [SHEET_PALETTE[t * 4] for t in range(17) if SHEET_BLOCKS[t * 4] == block]
    if block == SHEET_BLOCKS[12 * 4]:
        pals.append(1)                  # type 12 on screen 20 renders palette 1
    return sprite_atlas(max(pals) + 1) if pals else BARE


def make_files():
    strings = read_strings(os.path.join(HERE, 'strings.txt'))
    files = {
        'logo.png': png_blank(),
        'new.png': png_blank(),
        '1': [FONT, IMAGE_1X1, IMAGE_1X1],
        '2': [SPRITE_SETS.get(n, GENERIC_SET) for n in range(52)],
        '20': [string_table(t) for t in strings],
        '21': [sheet(b) for b in range(21)],
        '22': [b''.join(struct.pack('<i', round(256 * math.sin(2 * math.pi * i / 256))) for i in range(256))],
        '23': [b'\x00\x00\x00\x00'],
        '24': [midi(60 + i) for i in range(10)] + [wav() for _ in range(7)],
    }
    for name in RESOURCE_NAMES:
        files[name[1:]] = section_file(name)
    return {k: v if isinstance(v, bytes) else lzma_wrap(archive(v)) for k, v in files.items()}


# ---------------------------------------------------------------- check

def parse_sprite(d):
    """Walks Sprite.loadFromBytes; returns counts and asserts every byte is consumed."""
    p = 0
    def take(n):
        nonlocal p
        assert p + n <= len(d), 'sprite truncated'
        p += n
        return d[p - n:p]
    def rd16(): return struct.unpack('<H', take(2))[0]
    info = {'frames': [], 'lists': [], 'records': 0, 'anims': [], 'palettes': []}
    assert rd16() == 991
    flags = struct.unpack('<I', take(4))[0]
    info['flags'] = flags
    groups = 0
    if flags & 1:
        for _ in range(rd16()):
            g = take(1)[0] if flags & 4 else 0
            if flags & 2: take(2)
            info['frames'].append(tuple(take(2)))
            groups = max(groups, g)
        groups += 1
    if flags & 0x100:
        nparts = rd16()
        take(nparts * (6 if flags & 0x400 else 4))
        take(4 * rd16())
        for _ in range(rd16()):
            count, _, first, _ = struct.unpack('<BBHb', take(5))
            assert first + count <= nparts or count == 0
            info['lists'].append(count)
    if flags & 0x10000:
        info['records'] = rd16()
        take(5 * info['records'])
        for _ in range(rd16()):
            value, _, first = struct.unpack('<BBH', take(4))
            info['anims'].append((value, first))
    if flags & 0x1000000:
        enc = rd16()
        for _ in range(groups):
            npal, size = take(2)
            info['palettes'].append(npal)
            if enc == 0x5505: take(2 * npal * (size or 256))
        rd16()
        for _ in info['frames']: take(rd16())
    assert not flags & 0x20000004, 'raw/PNG image sections not used here'
    assert p == len(d), 'sprite has %d unread bytes' % (len(d) - p)
    return info


def check_anims(info, anims, frames):
    """drawFrameTransformed(anim a, frame k < frames) needs the anim and its record."""
    assert len(info['anims']) >= anims
    for value, first in info['anims'][:anims]:
        assert first + frames <= info['records'] and value >= 1


def parse_scripts(d, tables, own):
    """Walks GameCanvas.loadScripts; returns the script ids and asserts every byte is used.
    Dialogs may use table 0 or `own`, the stage's table (the only ones loaded in a stage)."""
    p, ids = 1, []
    for _ in range(d[0]):
        ids.append(struct.unpack('<H', d[p:p + 2])[0])
        nblocks = d[p + 2]
        p += 5
        for _ in range(nblocks):
            ctx = d[p]
            assert ctx in (1, 2, 3)
            p += 2 + (2 if ctx in (2, 3) else 0)
            ngroups = struct.unpack('<H', d[p:p + 2])[0]
            p += 2
            for _ in range(ngroups):
                ncmd = d[p + 2]
                p += 3
                for _ in range(ncmd):
                    op = struct.unpack('b', d[p:p + 1])[0]
                    p += 1
                    if op >= 100:
                        assert op - 100 < len(CUE_SIZES), 'cue %#x' % op
                        if op == 0x6F:      # dialog: string (table, index) and title 96 + type
                            assert d[p] in (0, own) and d[p + 1] < len(tables[d[p]])
                            assert 96 + d[p + 2] < len(tables[0])
                        p += CUE_SIZES[op - 100]
                    elif op in (11, 12, 21, 31, 41, 23, 24, 43, 44):
                        p += 4
                    elif op in (22, 32, 42):
                        p += 1
                    elif op in (34, 35, 36):
                        p += 2 + 2 * ((op - 34) % 3 + 1)
                    elif op in (37, 38, 39):
                        p += 2 * ((op - 34) % 3 + 1)
    assert p == len(d), 'script block has %d unread bytes' % (len(d) - p)
    return ids


def parse_records(d):
    recs, p = [], 0
    while p < len(d):
        n = d[p]
        assert 1 <= n <= 20
        recs.append(struct.unpack('<%dh' % n, d[p + 1:p + 1 + 2 * n]))
        p += 1 + 2 * n
    assert p == len(d)
    return recs


def check_layer(blocks, i, min_w, min_h, w=None, h=None):
    """Tiles at i, dims at i+1, flips at i+2: all cells empty, so flips may be empty."""
    lw, lh = struct.unpack('<HH', blocks[i + 1][:4])
    assert lw >= min_w and lh >= min_h, 'layer %d is %dx%d' % (i, lw, lh)
    assert (w, h) in ((None, None), (lw, lh))
    assert blocks[i] == b'\xff' * (lw * lh) and blocks[i + 2] == b''
    return lw, lh


def check(out=OUT):
    blocks = {}
    for name in ['1', '2'] + [str(n) for n in range(3, 25)]:
        with open(os.path.join(out, name), 'rb') as f:
            blocks[name] = unarchive(lzma_unwrap(f.read()))
    for name in ('logo.png', 'new.png'):
        with open(os.path.join(out, name), 'rb') as f:
            assert f.read(8) == b'\x89PNG\r\n\x1a\n'
    counts = {'1': 3, '2': 52, '20': 13, '21': 21, '22': 1, '23': 1, '24': 17}
    for n in range(17):                      # 17 blocks for stage aliases, 12 for world aliases
        main = 11 if n in STAGES else 6
        counts.setdefault(RESOURCE_NAMES[n][1:], main)
    for n in range(17):
        if n not in SPECIAL:
            a = RESOURCE_ALIASES[n][1:]
            counts[a] = max(counts[a], 17 if n in STAGES else 12)
    for name, c in counts.items():
        assert len(blocks[name]) >= c, '/%s has %d blocks, needs %d' % (name, len(blocks[name]), c)

    # /20 strings (DataInputStream, big-endian)
    tables = []
    for d in blocks['20']:
        (count,) = struct.unpack('>h', d[6:8])
        p, t = 8, []
        for _ in range(count):
            (n,) = struct.unpack('>H', d[p:p + 2])
            t.append(d[p + 2:p + 2 + n].decode('ascii'))
            p += 2 + n
        assert p == len(d) and all(s.strip() for s in t)
        tables.append(t)
    assert len(tables[0]) >= 106 and all(len(t) >= 1 for t in tables[1:12]) and len(tables[12]) >= 16
    assert all('#SK' in tables[0][i] for i in (31, 57, 69, 70, 71, 73)) and tables[0][29]
    assert all('#' in tables[0][i] for i in (60, 61, 87, 88, 89, 90)) and 'X.X.X' in tables[0][28]

    # /1: font and the two title images
    font = parse_sprite(blocks['1'][0])
    assert len(font['frames']) >= 4 and font['lists'][0] == 128
    for d in blocks['1'][1:3]:
        img = parse_sprite(d)
        assert img['frames'] == [(1, 1)] and img['palettes'] == [1]

    # /2 sprite sets
    sets = [parse_sprite(d) for d in blocks['2']]
    assert len(sets[33]['lists']) >= 72 and len(sets[42]['lists']) >= 3 and len(sets[37]['lists']) >= 7
    for n, anims, frames in ((33, 9, 8), (31, 10, 16), (17, 68, 7), (16, 14, 2), (37, 3, 1),
                             (44, 17, 1), (24, 15, 5)):
        check_anims(sets[n], anims, frames)
    assert len(sets[29]['lists']) >= 1 and len(sets[36]['lists']) >= 1 and len(sets[23]['lists']) >= 2
    for n in (20, 22, 36, 38, 50):
        assert sets[n]['flags'] & 0x1000001 == 0x1000001 and sets[n]['palettes'][0] >= 1
    for n in (0, 1, 2, 4, 7, 8, 23):
        check_anims(sets[n], 64, 1)

    # /21 tile sheets: each type's back layer renders palette layerSheetPalettes[type*4]
    sheets = [parse_sprite(d) for d in blocks['21']]
    for t in range(17):
        if t in SPECIAL:
            continue
        back = sheets[SHEET_BLOCKS[t * 4]]
        need = max(SHEET_PALETTE[t * 4], 1 if t == 12 else 0) + 1
        assert back['frames'] and back['flags'] & 0x1000000 and back['palettes'][0] >= need

    # /22, /23, /24
    sin = struct.unpack('<256i', blocks['22'][0])
    assert sin[64] == 256 and sin[192] == -256 and sin[0] == 0
    assert blocks['23'][0] == b'\x00\x00\x00\x00'
    assert all(b[:4] == b'MThd' and b[14:18] == b'MTrk' and b.endswith(b'\xff\x2f\x00')
               for b in blocks['24'][:10])
    assert all(b[:4] == b'RIFF' and b[8:12] == b'WAVE' for b in blocks['24'][10:17])

    # map sections, as loadSection / loadLevelFile read them
    for n in range(17):
        stage = n in STAGES
        main = blocks[RESOURCE_NAMES[n][1:]]
        if stage:
            w, h = struct.unpack('<HH', main[3][:4])
            assert len(main[2]) == w * h
            check_layer(main, 5, 12, 16, w, h)
            check_layer(main, 8, 12, 16, w, h)     # block 9 sets mapWidth/mapHeight
            if STAGE_TYPES[n] in (0, 2):
                assert h not in (16, 17) and w != 13  # paintScene divides by these
            recs = parse_records(main[0])
            assert recs[0][0] == 0 and recs[0][1] != 0, 'player first, uid != 0'
            ids = parse_scripts(main[1], tables, 12 if n == 16 else n + 1)
            assert all(r[4] in ids for r in recs if r[0] == 23), 'goal names a script'
        else:
            check_layer(main, 0, 1, 16)
            check_layer(main, 3, 1, 16)
        if n not in SPECIAL:
            alias = blocks[RESOURCE_ALIASES[n][1:]]
            base = 11 if stage else 6
            rows = 17 if stage and STAGE_TYPES[n] == 3 else 16
            _, alt_rows = check_layer(alias, base, 1, rows)
            _, c_rows = check_layer(alias, base + 3, 1, rows)
            if stage and STAGE_TYPES[n] != 3:
                assert alt_rows in (16, 17) and c_rows in (16, 17)   # see alias_rows()
    print('check ok: %d archives, %d strings in table 0' % (len(blocks), len(tables[0])))


def main():
    if sys.argv[1:] != ['--check']:
        os.makedirs(OUT, exist_ok=True)
        for name, data in sorted(make_files().items()):
            with open(os.path.join(OUT, name), 'wb') as f:
                f.write(data)
        print('wrote %s' % OUT)
    check()


if __name__ == '__main__':
    main()
