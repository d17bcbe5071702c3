#!/usr/bin/env python3
"""Writes the game's plain resources into src/main/resources.

The art is blank: flat-coloured blocks where the game draws actors, transparent or flat
placeholders elsewhere, and the sound clips are silent MIDI files. Run it from the project
root: python3 tools/make_resources.py
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def png(w, h, rgba):
    """A w x h PNG filled with one RGBA colour."""
    raw = b"".join(b"\0" + bytes(rgba) * w for _ in range(h))
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


def string_array(strings):
    """s16 count, the strings, then the s16 sum of each non-empty string's first char."""
    total = sum(ord(s[0]) for s in strings if s) & 0xFFFF
    return struct.pack(">h", len(strings)) + b"".join(utf(s) for s in strings) + struct.pack(">H", total)


# ---------------------------------------------------------------- images named by the code
CLEAR = (0, 0, 0, 0)
PANEL = (16, 40, 56, 255)
IMAGES = {
    "menu_bg2": (240, 320, (8, 24, 40, 255)),
    "c1": (16, 16, (24, 56, 72, 255)), "c2": (16, 16, (24, 56, 72, 255)),
    "c3": (16, 16, (24, 56, 72, 255)), "c4": (16, 16, (24, 56, 72, 255)),
    "menu_item_pulse": (8, 12, (40, 96, 120, 255)),
    "menu_item_01": (8, 16, PANEL), "menu_item_02": (8, 16, PANEL), "menu_item_03": (8, 16, PANEL),
    "menu_item_04": (8, 2, PANEL),
    "mt": (120, 24, (32, 80, 104, 255)),
    "d": (120, 40, CLEAR), "p": (120, 40, CLEAR), "sp": (120, 40, CLEAR), "s": (120, 40, CLEAR),
    "l": (96, 72, CLEAR), "cs_f": (160, 80, (40, 40, 64, 255)), "cs_fl": (40, 40, CLEAR),
    "WapLink1": (120, 60, (32, 80, 104, 255)), "NoWapLink1": (120, 48, (64, 32, 32, 255)),
    "xing": (1, 1, CLEAR), "on": (1, 1, CLEAR), "yes": (1, 1, CLEAR), "er": (1, 1, CLEAR),
    "ba": (1, 1, CLEAR), "four": (1, 1, CLEAR), "six": (1, 1, CLEAR),
}
for i in range(1, 9):
    IMAGES["menu_transp_bg_0%d" % i] = (8, 8, PANEL)
    IMAGES["cs_%d" % i] = (160, 80, (40, 40, 64, 255))

# ---------------------------------------------------------------- sprite sets (/sd, /si)
# Image groups, one image each: (w, h, colour). A set that shows one draws it centred on its
# feet point.
GROUPS = [
    (16, 45, (40, 200, 80, 255)),    # 0 players
    (16, 48, (220, 60, 50, 255)),    # 1 monsters
    (16, 48, (70, 110, 240, 255)),   # 2 heroes
    (16, 48, (150, 100, 50, 255)),   # 3 doors
    (12, 12, (240, 210, 40, 255)),   # 4 items and other creatures
    (6, 6, (255, 255, 255, 255)),    # 5 projectiles
    (32, 8, (160, 160, 160, 255)),   # 6 lifts
    (8, 16, (60, 220, 220, 255)),    # 7 switches
]
SET_GROUP = {}
for s in (0, 1, 2, 3): SET_GROUP[s] = 0
for s in range(4, 12): SET_GROUP[s] = 1
for s in (12, 13, 14): SET_GROUP[s] = 2
for s in (15, 17, 18): SET_GROUP[s] = 3
SET_GROUP[16] = 6
SET_GROUP[20] = 7
SET_GROUP[41] = 5
for s in [21, 26, 27, 28, 40, 42, 43] + list(range(31, 39)) + list(range(47, 67)) + [69, 70, 71]:
    SET_GROUP[s] = 4


def box(x, y, w, h):
    return ((x & 255) << 24) | ((y & 255) << 16) | (w << 8) | h


GENERIC_BOX = box(-8, -48, 16, 48)
SET_BOX = {41: box(-3, -3, 6, 6), 46: box(0, 0, 8, 8)}
for s, g in SET_GROUP.items():
    if g == 4:
        SET_BOX[s] = box(-6, -12, 12, 12)
    if g == 6:
        SET_BOX[s] = box(-16, -8, 32, 8)
# Idle and removed poses of the doors loop; every other animation plays once and reports its end.
LOOPING = {15: (0, 2, 9), 17: (0, 2, 9), 18: (0, 2, 9)}
SETS, ANIMS, STEPS = 72, 49, 10


def sprite_data():
    head = struct.pack(">B", SETS) + bytes([1] * SETS) + struct.pack(">B", len(GROUPS)) + bytes([1] * len(GROUPS))
    head += struct.pack(">H", len(GROUPS))
    for w, h, _ in GROUPS:
        head += struct.pack(">BI", 1, box(0, 0, w, h))
    blocks = b""
    for s in range(SETS):
        g = SET_GROUP.get(s)
        body = struct.pack(">bB", 0, 0 if g is None else 1) + (b"" if g is None else bytes([g]))
        body += struct.pack(">B", 1)  # one frame
        if g is None:
            body += struct.pack(">B", 0)
        else:
            w, h, _ = GROUPS[g]
            body += struct.pack(">Bhbb", 1, g, -(w // 2), -h)
        body += struct.pack(">Ib", SET_BOX.get(s, GENERIC_BOX), 0)
        body += struct.pack(">B", ANIMS)
        for a in range(ANIMS):
            loop = 0 if a in LOOPING.get(s, ()) else 1
            body += struct.pack(">Bbb", STEPS, loop, 1) + b"\0\0" * STEPS
        blocks += struct.pack(">H", len(body)) + body
    return struct.pack(">H", len(head)) + head + blocks


def image_pack():
    return b"".join(b"\0" + struct.pack(">H", len(p)) + p for p in (png(w, h, c) for w, h, c in GROUPS))


# ---------------------------------------------------------------- strings (/l0, /help.txt)
ITEM_NAMES = [
    "Continue", "New game", "Levels", "High scores", "Options", "Help", "About", "Exit",
    "Resume", "Restart", "Quit", "Volume", "Sound type", "Vibration", "Language",
    "Back", "Yes", "No", "Retry", "Skip", "100", "50", "25", "Off",
    "-", "-", "Music", "Quit to the main menu", "Language", "Enable sound",
    "A civilian was lost.", "New high score", "Start a new game and lose the saved progress",
    "Level complete", "Enemies", "Time", "-", "Health", "Total", "No rank",
    "-", "-", "-", "Final score", "Congratulations", "Menu", "Goal:", "Level failed",
    "Accept", "Refuse", "The story goes on.", "The end.", "The true end.",
    "Rank", "Best rank", "Mission over", "-", "Web link", "Exit the game", "Select",
]
LABELS = ["Narrator", "Guide", "Soldier", "Scout", "Engineer", "Radio"]
LEVEL_NAMES = ["Training", "Outpost", "Bridge", "Tunnels", "Harbour", "Fortress", "Summit"]
SECTIONS = [
    ["Learn to move, climb and fight.", LEVEL_NAMES[0],
     "Welcome. Walk with left and right, jump with up, fire with the centre key."],
] + [["Reach the goal of this level.", name] for name in LEVEL_NAMES[1:]] + [
    ["The war is over.", "The war is over, and every civilian is safe."],
    ["Epilogue one."], ["Epilogue two."], ["Epilogue three."],
]


def strings_file():
    data = utf("Plain resources") + utf("A side-scrolling action game.")
    data += string_array(ITEM_NAMES) + string_array(LABELS)
    for section in SECTIONS:
        data += string_array(section)
    return data


HELP = ("Arrows or 2, 4, 6, 8 move and climb; 5 or fire shoots; the left soft key pauses."
        "|Keep the civilians alive and reach the goal of each level."
        "^A side-scrolling action game for phones.|Plain placeholder art and text.")

# ---------------------------------------------------------------- sound (/s)
SILENT_MIDI = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4) + b"\x00\xff\x2f\x00"


def sound_pack():
    return struct.pack(">B", 14) + b"".join(struct.pack(">bH", 0, len(SILENT_MIDI)) + SILENT_MIDI for _ in range(14))


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    for name, (w, h, c) in IMAGES.items():
        write(name + ".png", png(w, h, c))
    write("sd", sprite_data())
    write("si", image_pack())
    write("l0", strings_file())
    write("help.txt", HELP.encode("utf-8"))
    write("s", sound_pack())
