#!/usr/bin/env python3
"""Writes the game's plain resources into src/main/resources.

The art is blank: flat-coloured blocks where the game draws actors, transparent or flat
placeholders elsewhere, and the sound clips are silent MIDI files. Run it from the project
root: python3 tools/make_resources.py
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def png(w, h, *colours):
    """A w x h PNG of equal-width vertical bands, one per RGBA colour (one colour fills it)."""
    band = w // len(colours)
    raw = b"".join(b"\0" + b"".join(bytes(c) * band for c in colours) for _ in range(h))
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
    ["Move, climb and fight.", LEVEL_NAMES[0],
     "Welcome. Walk with left and right to the right.",
     "Now jump with up, crouch with down and fire with the centre key. Beat the guard.",
     "The door opens from the switch. Go on to the end.",
     "Beat the guard, then reach the end of the street."],
    ["Keep the civilian safe.", LEVEL_NAMES[1], "Watch out for the civilian.", "Beat both guards."],
    ["Take the officer alive.", LEVEL_NAMES[2], "Grab the officer, do not shoot him."],
    ["Find the two plans.", LEVEL_NAMES[3], "Pick up both plans."],
    ["Beat the clock.", LEVEL_NAMES[4], "Ride the lift up to the exit before time runs out."],
    ["Choose your way.", LEVEL_NAMES[5], "Take the left path.", "You chose the left path.",
     "You chose the right path.", "The exit is reached.", "Reach the exit."],
    ["The last stand.", LEVEL_NAMES[6], "The summit is in sight.", "Finish the war."],
    ["The war is over.", "The war is over, and every civilian is safe."],
    ["Epilogue one."], ["Epilogue two."], ["Epilogue three."],
]


def strings_file():
    data = utf("Plain resources") + utf("A side-scrolling action game.")
    data += string_array(ITEM_NAMES) + string_array(LABELS)
    for section in SECTIONS:
        data += string_array(section)
    return data


HELP = ("Arrows walk and climb; fire shoots; u switches character; the left soft key pauses."
        "|Keep the civilians alive and reach the goal of each level."
        "^A side-scrolling action game for phones.|Plain placeholder art and text.")

# ---------------------------------------------------------------- sound (/s)
SILENT_MIDI = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4) + b"\x00\xff\x2f\x00"


def sound_pack():
    return struct.pack(">B", 14) + b"".join(struct.pack(">bH", 0, len(SILENT_MIDI)) + SILENT_MIDI for _ in range(14))


# ---------------------------------------------------------------- levels (/m0../m7, /ts_0.png)
# Collision codes: 1 solid, 2 ladder, 4 air. Tile 1 of /ts_0.png is drawn on solid cells, tile 2
# on ladders and tile 3 behind everything else, since the scrolling view only redraws tiles.
# Positions are feet points: a body standing on row r has y = r * 16.
TILESET = (48, 16)


class Level:
    def __init__(self, mode, tier, cols=40, rows=15, floor=13):
        self.mode, self.tier, self.cols, self.rows = mode, tier, cols, rows
        self.col = [[4] * cols for _ in range(rows)]
        for r in range(rows):
            for c in range(cols):
                if r >= floor or c == 0 or c == cols - 1:
                    self.col[r][c] = 1
        self.objects = []

    def solid(self, row, first, last):
        for c in range(first, last + 1):
            self.col[row][c] = 1

    def ladder(self, col, top, bottom):
        """A ladder two tiles wide, as climbing needs, in columns col and col + 1."""
        for r in range(top, bottom + 1):
            self.col[r][col] = self.col[r][col + 1] = 2

    def add(self, kind, x, y, extra=b""):
        """Adds an object and returns its index, which later objects use to refer to it."""
        self.objects.append(struct.pack(">bhh", kind, x, y) + extra)
        return len(self.objects) - 1

    def player(self, x, y, pkind, selected=False, hp=100, ends=0):
        return self.add(0, x, y, struct.pack(">BBbhhbbbbB", pkind, 2 if selected else 0, hp, 400, 0, 10, 30, 40, 0, ends))

    def monster(self, x, y, monster_type=0, patrol=False, flags=1, hp=20):
        return self.add(8, x, y, struct.pack(">BBBbhhbbbbb", monster_type, 0 if patrol else 1, flags, hp, 500, 2000, 10, 10, 20, 0, 0))

    def trigger(self, x, y, trigger_type, body=b"", parent=-1, linked=0):
        return self.add(21, x, y, struct.pack(">B", trigger_type) + body + struct.pack(">hB", parent, linked))

    def message(self, x, y, msg, face=2, flags=0, mode=0, effect=0, targets=(), link=-1, trigger_type=3, parent=-1, linked=0):
        """A type 3, 4 or 14 trigger: shows messages[msg] said by labels[face - 1]."""
        body = struct.pack(">BBBBBb", msg, face, flags, mode, effect, len(targets))
        body += b"".join(struct.pack(">H", t) for t in targets) + struct.pack(">b", link)
        return self.trigger(x, y, trigger_type, body, parent, linked)

    def data(self):
        tiles = bytes(1 if v == 1 else 2 if v == 2 else 3 for row in self.col for v in row)
        out = struct.pack(">hbbBBbbb", 0, 1, 0, self.cols, self.rows, self.mode, self.tier, 0)
        out += tiles + bytes(self.cols * self.rows) + bytes(v for row in self.col for v in row)
        return out + struct.pack(">h", len(self.objects)) + b"".join(self.objects)


def levels():
    F = 208  # feet on the floor (row 13)
    # Level 0, mode 0: the tutorial. A message unlocks every action but the character switch;
    # shoot the one guard to win.
    l0 = Level(0, 0, cols=30)
    l0.player(48, F, 0, selected=True)
    l0.message(120, F, 3, effect=0x80)
    l0.monster(400, F)

    # Level 1, mode 3: two characters, a checkpoint, a switch that opens a door, a timer, a ladder
    # up to a ledge and the finish trigger, which comes before the timer in the list.
    l1 = Level(3, 0)
    l1.solid(8, 28, 33)
    l1.ladder(26, 8, 12)
    l1.player(48, F, 1, selected=True)
    l1.player(24, F, 2)
    l1.trigger(160, F, 6)
    door = l1.add(2, 330, F, struct.pack(">Bb", 0, 0))
    l1.add(14, 280, F, struct.pack(">BBB", door >> 8, door & 255, 0))
    l1.trigger(600, F, 12, struct.pack(">B", 0))
    l1.trigger(400, F, 13, struct.pack(">Bbh", 0, 1, door))
    l1.message(470, F, 4, face=3)

    # Level 2, mode 1: a hero walks between its two turn points and attacks at its trigger; a
    # guard patrols between two others and a second one stands; keep the hero alive and beat both
    # guards. The door right ahead of the start lets the player see what comes.
    l2 = Level(1, 1)
    l2.player(48, F, 3, selected=True)
    l2.add(2, 80, F, struct.pack(">Bb", 0, 0))
    hero = l2.add(28, 300, F, struct.pack(">BBBB", 0, 1, 0, 1))
    guard = l2.monster(420, F, monster_type=1, patrol=True)
    l2.monster(560, F, monster_type=2)
    l2.trigger(120, F, 7, struct.pack(">bHB", 1, hero, 2))
    l2.trigger(480, F, 7, struct.pack(">bHB", 1, hero, 2))
    l2.trigger(300, F, 7, struct.pack(">bHB", 1, guard, 2))
    l2.trigger(500, F, 7, struct.pack(">bHB", 1, guard, 2))
    l2.trigger(170, F, 10, struct.pack(">BBB", 0, 1, 3))
    l2.message(96, F, 2, trigger_type=4, face=2)

    # Level 3, mode 2: grab the invulnerable officer without killing him. A plain guard can be
    # shot before the checkpoint; a shielded door (state 2) and an explosive one (state 3) stand
    # at the end.
    l3 = Level(2, 2)
    l3.player(48, F, 4, selected=True)
    l3.monster(200, F, monster_type=3)
    l3.trigger(280, F, 6)
    l3.monster(400, F, monster_type=4, flags=1 | 4)
    l3.add(2, 560, F, struct.pack(">Bb", 2, 2))
    l3.add(2, 600, F, struct.pack(">Bb", 3, 4))

    # Level 4, mode 4: collect both boss items (kind 10) among the pick-ups: health, bonus, extra
    # bonus, creatures with an animation byte, a timed item behind the start (only kind 2 lights
    # it, and it would block the way), and a crate that the player pushes on to the second item.
    l4 = Level(4, 3)
    l4.player(48, F, 5, selected=True)
    l4.player(24, F, 0)
    l4.add(44, 20, F)
    l4.add(15, 110, F)
    l4.add(17, 150, F)
    l4.add(45, 190, F)
    l4.add(3, 230, F, struct.pack(">B", 1))
    l4.add(7, 260, F, struct.pack(">B", 0))
    l4.add(10, 290, F)
    l4.add(1, 400, F)
    l4.add(10, 560, F)

    # Level 5, mode 5: against the clock (30 s). Two of kind 5 wait in the queue (tier 4) until
    # the swap trigger; a lift pair takes the team up to the finish on the upper floor.
    l5 = Level(5, 4)
    l5.solid(8, 20, 38)
    l5.player(48, F, 2, selected=True)
    l5.player(24, F, 5)
    l5.player(36, F, 5)
    l5.add(44, 20, F)
    l5.trigger(120, F, 11, struct.pack(">HB", 0xFFFF, 0))
    l5.add(20, 340, F, struct.pack(">B", 0))
    l5.add(20, 340, 128, struct.pack(">B", 0))
    pad = l5.trigger(200, F, 5)
    l5.trigger(240, F, 5, parent=pad)
    l5.trigger(560, 128, 12, struct.pack(">B", 30))

    # Level 6, mode 3: a two-way choice, messages that run in turn and the exit door, whose scene
    # and message show after the finish. A plain cut-scene would clear the exit door.
    l6 = Level(3, 5)
    l6.player(48, F, 0, selected=True)
    l6.trigger(10, F, 9, struct.pack(">BBB", 5, 1, 0))
    choice = l6.message(150, F, 2, trigger_type=14, face=2)
    l6.message(150, F, 3, face=2, flags=2, parent=choice, linked=1)
    l6.message(150, F, 4, face=2, flags=0, parent=choice, linked=1)
    l6.trigger(300, F, 2, struct.pack(">BB", 255, 0))
    l6.trigger(330, F, 0)
    l6.trigger(360, F, 1)
    l6.trigger(600, F, 12, struct.pack(">B", 0))

    # Level 7, mode 3: the last level. A plain cut-scene (a type-9 trigger with a holder as its
    # parent, so it is no exit door) shows on the way; the finish completes the game and the
    # ending trigger just before it shows the ending and the epilogue first.
    l7 = Level(3, 6)
    l7.player(48, F, 0, selected=True)
    holder = l7.trigger(10, F, 8)
    l7.trigger(200, F, 9, struct.pack(">BBB", 2, 1, 0), parent=holder)
    l7.monster(300, F, monster_type=5)
    l7.trigger(520, F, 15, struct.pack(">Bb", 0, 0))
    l7.trigger(600, F, 12, struct.pack(">B", 0))
    return [l0, l1, l2, l3, l4, l5, l6, l7]


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    for name, (w, h, c) in IMAGES.items():
        write(name + ".png", png(w, h, c))
    write("sd", sprite_data())
    write("si", image_pack())
    write("l0", strings_file())
    write("help.txt", HELP.encode("utf-8"))
    write("s", sound_pack())
    write("ts_0.png", png(*TILESET, (90, 90, 100, 255), (140, 100, 60, 255), (12, 16, 28, 255)))
    for n, level in enumerate(levels()):
        write("m%d" % n, level.data())
