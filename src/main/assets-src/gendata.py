#!/usr/bin/env python3
"""Writes the game data into src/main/assets (run: python3 src/main/assets-src/gendata.py).

res.png (not an image: tables read by the GameScreen constructor), resFrame.bin, resUI.bin,
resDataSets.bin, resmap<n>.bin, the placeholder images <n>.png, cover.png and logolast.png.
Every binary is written the way GameScreen's loaders read it (big-endian, DataInputStream); each
section below says what the code reads from it. Placeholder art: one solid shape per image (rect,
oval or outline, some with a label in a 3x5 pixel font); colours tell things and states apart.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'assets')
W, H = 800, 480          # logical screen
T = 48                   # map tile size in pixels


# ---------------------------------------------------------------- binary writing
class Out:
    def __init__(self):
        self.b = bytearray()

    def byte(self, v): self.b += struct.pack('>b', v)
    def short(self, v): self.b += struct.pack('>h', v)
    def int(self, v): self.b += struct.pack('>i', (v + 2**31) % 2**32 - 2**31)

    def utf(self, s):            # DataOutputStream.writeUTF (modified UTF-8; BMP text only)
        d = bytearray()
        for u in map(ord, s):
            if 0 < u < 0x80: d.append(u)
            elif u < 0x800: d += bytes([0xC0 | u >> 6, 0x80 | u & 63])
            else: d += bytes([0xE0 | u >> 12, 0x80 | u >> 6 & 63, 0x80 | u & 63])
        self.short(len(d))
        self.b += d

    def arr(self, kind, items):  # GameScreen.readArray: short count, then items (0 = null)
        self.short(len(items))
        for v in items:
            getattr(self, kind)(v)


# 3x5 pixel font (each octal digit is one row, high bit = left column) for placeholder labels
FONT = dict(zip('ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 -+%/?!.:@',
                ('25755 65656 34443 65556 74647 74644 34553 55755 72227 11152 55655 44447 57755 65555 '
                 '25552 65644 25563 65655 34216 72222 55557 55552 55775 55255 55222 71247 75557 26227 '
                 '71747 71717 55711 74717 74757 71111 75757 75717 00000 00700 02720 51245 11244 71202 '
                 '22202 00002 02020 27222').split()))


def ink(text, x, y, k):
    """Whether pixel (x, y) of text drawn at scale k (4 columns per letter) is set."""
    col, row = x // k, y // k
    if x < 0 or y < 0 or row > 4 or col >= 4 * len(text) or col % 4 == 3:
        return False
    return int(FONT.get(text[col // 4], '00000')[row]) >> (2 - col % 4) & 1


def cell_ink(s, x, y, cw, h):
    """Whether pixel (x, y) of a cw x h strip cell is set: one glyph fills the cell (its 4th, blank
    column is the gap to the next cell); a word sits at a whole scale on the cell's bottom; a gain or
    loss mark (\u25b2 / \u25bc) is a solid triangle as wide as a glyph's ink, half the cell high."""
    if s in '\u25b2\u25bc':
        n, c = h * 4 // 7, cw * 3 // 4 / 2
        r = y - (h - n) // 2 if s == '\u25b2' else (h - n) // 2 + n - 1 - y
        return 0 <= r < n and abs(x + .5 - c) <= (r + 1) * c / n
    if len(s) == 1:
        return ink(s, x * 4 // cw, y * 5 // h, 1)
    k = max(1, min(cw // (4 * len(s) - 1), h // 5))
    return ink(s, x - (cw - (4 * len(s) - 1) * k) // 2, y - (h - 5 * k), k)


def png(w, h, rgba, shape='rect'):
    """One solid shape: 'rect' (darker rim), 'flat', 'oval' or 'box' (rim only); ('label', text,
    shape[, scale]) adds centred text (scaled to fit, or at `scale`); ('strip', chars) is a row of glyph
    cells on a clear ground."""
    r, g, b, a = rgba
    rim = (r * 3 // 5, g * 3 // 5, b * 3 // 5, 255)
    clear = (0, 0, 0, 0)
    text, kind = '', shape
    if isinstance(shape, tuple):
        kind, text = shape[0], shape[1]
        if kind == 'label':
            kind = shape[2]
            k = shape[3] if len(shape) > 3 else max(1, min((w - 4) // (4 * len(text) - 1), (h - 4) // 5))
            text = text[:(w - 2 + k) // (4 * k)]        # n letters are 4n - 1 columns wide: all that fit
            ox, oy = (w - (4 * len(text) - 1) * k) // 2, (h - 5 * k) // 2
            fg = (20, 20, 20, 255) if r * 3 + g * 6 + b > 1500 else (255, 255, 255, 255)
    rows = bytearray()
    for y in range(h):
        rows.append(0)
        for x in range(w):
            edge = min(x, y, w - 1 - x, h - 1 - y)
            if kind == 'strip':               # cell i of width w/len holds glyph text[i]
                cw = w // len(text)
                px = rgba if cell_ink(text[x // cw], x % cw, y, cw, h) else clear
            elif kind == 'oval':
                dx, dy = (x + .5 - w / 2) / (w / 2), (y + .5 - h / 2) / (h / 2)
                d = dx * dx + dy * dy
                px = clear if d > 1 else rim if d > .75 else rgba
            elif kind == 'box':
                px = rgba if edge < 2 else clear
            else:
                px = rim if kind == 'rect' and edge == 0 and w > 4 and h > 4 else rgba     # 'flat': no rim
            if text and kind != 'strip' and ink(text, x - ox, y - oy, k):
                px = fg
            rows += bytes(px)

    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(bytes(rows), 9)) + chunk(b'IEND', b''))


# ---------------------------------------------------------------- art: images, modules, frames
IMAGES, MODULES, FRAMES = [], [], []
HIDE = 0xFF0             # module ids from 0xFF0 up make a part hidden (bits 24-31 all ones)
NONE_ATK, NONE_BOX = 2047, 255


def image(w, h, rgb, shape='rect', alpha=255):
    if len(IMAGES) == 315:   # image 315 is never drawn, and a frame part on it is an attack box
        IMAGES.append((1, 1, (0, 0, 0, 0), 'flat'))     # (drawSpriteAt, hasTile315): kept unused
    IMAGES.append((w, h, tuple(rgb) + (alpha,), shape))
    return len(IMAGES) - 1


SHAPES = {}


def shape(w, h, rgb, kind='rect', alpha=255):
    """An image with one module covering all of it (one per distinct shape); returns the module id."""
    key = (w, h, tuple(rgb), kind, alpha)
    if key not in SHAPES:
        MODULES.append((image(w, h, rgb, kind, alpha), 0, 0, w, h))
        SHAPES[key] = len(MODULES) - 1
    return SHAPES[key]


def part(mod, dx=0, dy=0): return mod << 20 | (dx + 512) << 10 | (dy + 512)
def anchor(dx, dy): return part(HIDE, dx, dy)          # a point only (findPoint), never drawn
def meta(atk=NONE_ATK, box=0, tick=1): return 0xFF000000 | tick << 19 | atk << 8 | box


def frame(*parts):
    FRAMES.append(list(parts))
    return len(FRAMES) - 1


def frame_images(f):
    return {MODULES[p >> 20 & 4095][0] for p in FRAMES[f] if (p >> 24 & 255) != 255}


# colours (r, g, b)
RED, GREEN, BLUE, GOLD = (210, 60, 50), (60, 170, 70), (60, 110, 220), (230, 180, 40)
PURPLE, CYAN, ORANGE, GREY = (150, 80, 200), (60, 200, 210), (240, 130, 30), (130, 130, 140)
WHITE, PINK, BROWN, DARK = (240, 240, 240), (240, 120, 170), (120, 80, 50), (40, 44, 60)

# images (and modules) 2, 3 and 4 are special to drawStringSprites: a damage-number frame's parts are
# the digit positions, and their image picks the itemSet digit frame (2 -> 11, 3 -> 12, 4 -> 13, else 7)
MARK = [shape(14, 20, c, 'box') for c in (GREY, WHITE, RED, GREEN, GOLD)]


DIGITS = '0123456789%-+'      # sprite glyph index -> character (drawDigits maps '@' to 10, '/' ':' to 11)
# The code's glyph for a character (drawDigits, drawTextRow, drawTextSprites): a digit is its own, '%' and '@'
# 10, '-' '/' ':' 11, '+' '*' 12 (glyphs 13-17 draw as 12; '$' and others are a blank advance). Each strip's
# glyphs 10-12 are the marks its calls mean there (see each strip), and its cells are as wide as the calls'
# advance, so a number's digits stand together (the font's blank 4th column is the gap).
SLASH = '0123456789%/+'       # value/max and percents: the role sheet, recipe amounts, the skill tree


def digits(w, h, rgb, chars=DIGITS, top=False, left=False, shift=(0, 0)):
    """A frame whose parts 0-17 are the digit glyphs (drawDigits, drawTextRow, drawTextSprites),
    cut from one strip image; `chars` gives other looks to glyphs 10-12 (an entry may be a word).
    With `top` each glyph's top-left is on its point, as the lines of text and the gold and diamond
    icons they follow; with `left` its left edge (the callers that centre a number shift it half an
    advance a digit), its middle height; `shift` moves every glyph by (dx, dy) from there."""
    img = image(w * len(chars), h, rgb, ('strip', tuple(chars)))
    for i in range(len(chars)):
        MODULES.append((img, i * w, 0, w, h))
    first = len(MODULES) - len(chars)
    at = ((w // 2 if top or left else 0) + shift[0], (h // 2 if top else 0) + shift[1])
    return frame(*[part(first + min(i, 12), *at) for i in range(18)])


def label(w, h, rgb, text, kind='rect', scale=None):
    return shape(w, h, rgb, ('label', text, kind) + ((scale,) if scale else ()))


def generic(n=48, rgb=GREY, size=16):
    """A layout frame for menus whose art is not defined: part 2k sits up-left, 2k+1 down-right,
    so any (2k, 2k+1) pair spans a box and every index up to n-1 exists for findPoint."""
    m = shape(size, size, rgb, alpha=160)
    return frame(*[part(m, -360 + 10 * (i // 2), -200 + 8 * (i // 2)) if i % 2 == 0 else
                   part(m, 360 - 10 * (i // 2), 200 - 8 * (i // 2)) for i in range(n)])


def fill(rgb, size=40, alpha=255, two=False):
    """drawFrame fill tile: part 0 (and part 1 for fill frames > 8) with its top-left on the point."""
    m = shape(size, size, rgb, 'flat', alpha)
    return frame(part(m, size // 2, size // 2), part(m, size // 2, size // 2)) if two else \
        frame(part(m, size // 2, size // 2))


def border(rgb):
    """drawFrame border: parts 0-3 corners (tl, tr, br, bl), 4 top, 5 left, 6 bottom, 7 right."""
    c, hz, vt = shape(10, 10, rgb), shape(20, 4, rgb, 'flat'), shape(4, 20, rgb, 'flat')
    return frame(part(c), part(c), part(c), part(c), part(hz), part(vt), part(hz), part(vt))


# ---------------------------------------------------------------- UI sprite sets (resUI.bin)
# Set index = the loadSprites index GameScreen uses; each set is its frame sequence. Positions are
# relative to the point the caller draws at (mostly the screen centre, 400,240).
UI = {}
small = shape(20, 20, GREY)
cursor = shape(16, 16, GOLD, 'oval')
spark = [frame(part(shape(10 * k, 10 * k, GOLD, 'box'))) for k in (1, 2, 3, 2)]

# item icons: the icon column of the item tables is a part index of itemSet frame 9
ICON = {k: i for i, k in enumerate('sword bow staff armour helmet hp mp gem scroll stone bag travel '
                                   'gel fang ore fruit'.split())}
ICONS = [shape(30, 30, c, k) for c, k in (
    (WHITE, 'rect'), (BROWN, 'rect'), (PURPLE, 'rect'), (GREY, 'rect'), (GREY, 'oval'), (RED, 'oval'),
    (BLUE, 'oval'), (PINK, 'oval'), (GOLD, 'rect'), (CYAN, 'rect'), (ORANGE, 'oval'), (GREEN, 'rect'),
    (GREEN, 'oval'), (WHITE, 'oval'), (BROWN, 'oval'), (PINK, 'rect'))]
ICONS += [small] * (55 - len(ICONS)) + [shape(30, 30, DARK, 'box')] + [small] * 8 + \
    [shape(14, 14, GOLD, 'oval'), small, shape(14, 14, CYAN), small] + ICONS[:9]  # 55 empty, 64 gold,
# 66 diamond (top-left on the point, their count 25 px on), 68-76 the craft categories
icon = [shape(40, 40, c, 'oval') for c in (RED, GREEN, BLUE, GOLD)]       # skill icons by class


PAPER, DUSK = (215, 200, 160), (120, 105, 80)   # panels for dark text / for mixed text


def layout(pts=(), panels=()):
    """A menu layout frame (smallGlyphs frames 0-13, one per menu group). Parts 0-63 are anchor
    points: 0 panel corner, 1 close corner (its 140x70 area above-left is "back"), (2,3) and (4,5)
    the left and right boxes, 8+ spread over the panel; `pts` overrides them. Then the backdrop and
    one visible panel per (top-left part, bottom-right part, colour) in `panels`."""
    at = {0: (-390, -190), 1: (395, -125), 2: (-380, -170), 3: (-10, 200), 4: (10, -170), 5: (380, 200),
          6: (10, -170), 7: (380, 60)}
    at.update({i: (-350 + (i - 8) % 8 * 100, -150 + (i - 8) // 8 * 50) for i in range(8, 64)})
    at.update(dict(pts))
    boxes = [part(shape(at[b][0] - at[a][0], at[b][1] - at[a][1], c, 'rect', 230),
                  (at[a][0] + at[b][0]) // 2, (at[a][1] + at[b][1]) // 2) for a, b, c in panels]
    return frame(*[anchor(*at[i]) for i in range(64)], part(shape(800, 480, (25, 30, 50), 'flat', 235)), *boxes)


def row(first, x, y, dx=0, dy=30, n=11):
    return {first + k: (x + dx * k, y + dy * k) for k in range(n)}


# per menu group: 0 role sheet, 1 items, 2 skills, 3 upgrade, 4 craft, 5 tasks, 6 achievements,
# 7 options, 8 guide, 9 paid shop, 10 gold shop, 11 warehouse, 12 world map, 13 spirit
# The stat list of the item and craft pages (BattleMenu.drawStats, 11 points from a base: 17 items, 15
# craft) is read from group 0 before OK and group 1 after it, whatever the page: so the item page's
# list is group 0's and 1's 17-27 (the role sheet's list, 16-26, one on; 27 is also the role sheet's text
# box corner), the craft page's 15-25 (15 in group 0 is the role sheet's 4th attribute, 15/16 in group 1
# the item page's bag grid corners). A grid (5x3 cells of 55) is drawn centred between its two corners
# and touched from the first + (15, -5): the second corner is the first + (309, 155) so both agree.
MENU_LAYOUTS = {
    # role sheet: 11 the class name, right of the class tile at 3 (where the code's frame 12 value, a world-map
    # point, draws nothing); 4-6 the HP, MP and EXP rows (itemSet frame 1 parts 17-19 label, value, bar under
    # it), 40 apart
    0: layout({11: (-150, -115), 2: (-240, -150), 3: (-240, -115), 4: (-280, -84), 5: (-280, -44),
               6: (-280, -4), **{7 + k: (-360 + 90 * k, 40) for k in range(4)},
               **{12 + k: (-360 + 90 * k, 40) for k in range(4)}, **row(16, 20, -160, 0, 32, 6),
               **row(22, 210, -160, 0, 32, 5), 27: (20, 32), 28: (380, 130), 57: (-300, 160), 58: (-120, 160),
               59: (40, 170), 60: (220, 170)}, [(27, 28, PAPER)]),
    1: layout({2: (-130, -30), **{3 + k: (-360 + 70 * (k % 3), -150 + 70 * (k // 3)) for k in range(9)},
               **row(17, 20, -128, 0, 32, 5), **row(22, 210, -160, 0, 32, 5), 27: (20, 32), 13: (20, 50), 14: (380, 200),
               15: (-385, 40), 16: (-76, 195), 53: (110, 100), 54: (290, 100), 55: (30, 222), 12: (200, 222)},
              [(13, 14, DUSK)]),
    2: layout({**{4 + k: (-340 + 100 * k, -120) for k in range(4)}, **{8 + k: (-290 + 100 * k, -10) for k in range(3)},
               11: (40, -155), 12: (250, -155), 13: (20, -120), 14: (380, 110), 15: (120, 170), 16: (280, 170)},
              [(13, 14, DUSK)]),
    # craft: 59/60 a panel under the smith level and its label (drawn in black)
    4: layout({**{2 + k: (-372 + 44 * k, -160) for k in range(9)}, 11: (-395, -125), 12: (-86, 30),
               13: (30, 25), 14: (390, 145), **row(15, 20, 40, 0, 26, 4), **row(19, 170, 40, 0, 26, 4),
               **row(23, 290, 40, 0, 26, 3), 51: (110, 178), 52: (290, 178), 53: (-322, 165), 56: (-300, 140),
               57: (30, 222), 58: (200, 222), 59: (-330, 85), 60: (-210, 142)}, [(13, 14, DUSK), (59, 60, DUSK)]),
    # skill stars: 4-15 the twelve cells (touch 60x60), 16/17 the description box, 18/19 the gold and
    # diamond buttons, 43/44 the gold and diamond counts
    3: layout({**{4 + k: (-340 + 90 * (k % 4), -105 + 85 * (k // 4)) for k in range(12)}, 16: (20, -115),
               17: (380, 100), 18: (110, 160), 19: (290, 160), 43: (-360, 170), 44: (-200, 170)}, [(16, 17, DUSK)]),
    5: layout(panels=[(2, 3, DUSK), (4, 5, DUSK)]),
    # achievements: 2/3 the list, 4/5 the goal text (iconSet frame 17, its banner, sits above 4)
    6: layout({2: (-385, -170), 3: (-30, 225), 4: (15, -110), 5: (385, 225)}, [(2, 3, DUSK), (4, 5, DUSK)]),
    # options: 2/3 the tab buttons, 4/5 the settings rows and the help text (clipped 3 px in): 347 px tall,
    # 11 rows of 31 (the font's row height) and 6 over, so the 12th row, which the code still draws, stays
    # below the clip; the top is under the MORE key (its bottom 78 px down the screen)
    7: layout({2: (-380, -160), 3: (-10, 187), 4: (10, -160), 5: (380, 187)}, [(2, 3, PAPER), (4, 5, PAPER)]),
    # paid shop: 22-27 offer cells (touch 140x60 around), 28-33 their two text lines, 40-51 cell
    # boxes, 36 milestone icon (texts to its right), 37 claim button, 52/53 milestone panel
    9: layout({**{22 + k: (-290 + 210 * (k % 2), -100 + 95 * (k // 2)) for k in range(6)},
               **{28 + k: (-390 + 210 * (k % 2), -130 + 95 * (k // 2)) for k in range(6)},
               **{40 + 2 * k + e: (-390 + 200 * e + 210 * (k % 2), -140 + 80 * e + 95 * (k // 2))
                  for k in range(6) for e in (0, 1)},
               36: (80, -80), 37: (200, 40), 52: (40, -140), 53: (380, 130)},
              [(40 + 2 * k, 41 + 2 * k, DUSK) for k in range(6)] + [(52, 53, DUSK)]),
    # gold shop (and its challenge list): the item's title (black or by quality, top at 6) and text (from
    # 7's y) on a panel from 4 to 5, below the MORE key
    10: layout({4: (10, -150), 6: (10, -150), 7: (380, -110)}, [(4, 5, DUSK)]),
    # guide: 4-7 the travel buttons (smallGlyphs frame 25 part 0, touch 64x40), one row each
    8: layout({**{4 + k: (280, -120 + 80 * k) for k in range(4)}, **{8 + 2 * k + e: (-360 + 720 * e, -150 + 80 * k + 60 * e)
               for k in range(4) for e in (0, 1)}}, [(8 + 2 * k, 9 + 2 * k, DUSK) for k in range(4)]),
    # warehouse: 2/3 the bag's grid, 4/5 the warehouse's (5x3 cells of 55, centred in each); the chosen
    # item's name centred on 8-9 (top at 8), its text from 9 down to 7 (x from 6 + 20): a panel over the
    # grids, left of the back corner (1); 16 the unseen touch for a further warehouse row (80x24 right of
    # it) stays above the bag's grid
    11: layout({2: (-380, -60), 3: (-10, 225), 4: (10, -60), 5: (380, 225), 6: (-380, -225), 7: (250, -75),
                8: (-380, -222), 9: (250, -190), 16: (-350, -35)}, [(2, 3, PAPER), (4, 5, PAPER), (6, 7, DUSK)]),
    # spirit: 29 the spirit, 12 level, 13-16 its HP, MP and rates, 28 points, 18-21 its four stats
    # and 23-26 their buttons (22 the summon switch, touch 22x22 down-right), 27 reset, 6/7 the
    # fruit grid (4x2 cells of 35), 8/9 the fruit text; three panels
    13: layout({29: (-260, -50), 12: (-365, -160), **row(13, -365, 40, 0, 35, 4), 28: (-365, 185),
                **row(18, -100, -110, 0, 50, 4), 22: (-60, -160), **row(23, 60, -110, 0, 50, 4), 27: (-100, 100),
                6: (160, -160), 7: (301, -113), 8: (145, -80), 9: (380, 215), 2: (-385, -185), 3: (-135, 225),
                4: (-125, -185), 5: (125, 225), 10: (135, -185), 11: (385, 225)},
               [(2, 3, DUSK), (4, 5, DUSK), (10, 11, DUSK)]),
    # world map: 2/3 the map's frame and clip (the frame is as wide as 2's x mirrored, so 3's x mirrors
    # it), under the tab bar; the view stays centred on the screen's centre. 1: the place name's top is
    # 25 above it, the MORE key (70x30) 67 above it, left of it: both below the map
    12: layout({1: (385, 233), 2: (-385, -186), 3: (385, 158)}),
}


# 0 titleSprites (only its presence is tested) and 5 (unused)
UI[0] = [frame(part(shape(360, 60, GOLD), 0, -170))]
UI[5] = [generic(4)]

# 1 iconSet: borders 0-3, widgets 4 (arrows 0-3, cells 4/5/8/9, sockets 12-17), fills 5-12 for
# drawFrame, 10 "more" arrow, 13/14 the world map's browse cursor (a ring round the browsed node at the
# screen's centre, two looks as it blinks), 15 spare, 16 popup backdrop, 17 the achievement banner (drawn at
# the screen's centre x on the goal text's top: it sits above that box, right of the list), 18 the save slots'
# class discs (SaveMenu, by class: drawn 20 left of a slot's centre on its top edge, so set down-left into the
# slot, clear of its frame and of 等级n right of it)
# the side arrows 0/1 are narrow and set outward: the options draw them 22 from a value's centre, and
# the world-map page 11 inside its clip. Widget 5, the chosen cell's frame, is drawn on a cell's centre
# (cell + 8): it reaches 2 px further right and down than round, so it also takes in the count that
# the bag, shop and warehouse grids draw top-left at cell + 21, + 17 (widget 4's corner) instead of
# crossing it
side = shape(8, 18, CYAN, 'oval')
arrow = [part(side, -6), part(side, 6)] + [part(shape(18, 18, CYAN, 'oval'))] * 2
UI[1] = [border(GOLD), border(WHITE), border(CYAN), border(GREY),
         frame(*arrow, part(shape(34, 34, (70, 70, 90), 'box')), part(shape(42, 42, GOLD, 'box'), 2, 2),
               part(small), part(small), part(shape(36, 36, (60, 60, 80))), part(shape(34, 34, RED, 'box', 160)),
               part(label(70, 40, ORANGE, 'SKIP'), -40, -25), part(small),
               *[part(shape(10, 10, GREY, 'oval'), -12 + 12 * k, 14) for k in range(3)],
               *[part(shape(10, 10, PINK, 'oval'), -12 + 12 * k, 14) for k in range(3)],
               *[part(small)] * 6),
         fill((100, 110, 160)), fill((30, 60, 45)), fill((0, 0, 0), alpha=170), fill((30, 36, 90)),
         fill((70, 50, 30), 26, two=True), frame(part(shape(16, 16, WHITE, 'oval'))),
         fill((90, 30, 30), 26, two=True), fill((50, 50, 50), 26, two=True),
         frame(part(shape(40, 40, GOLD, 'box'))), frame(part(shape(44, 44, ORANGE, 'box'))),
         frame(part(shape(600, 300, (90, 70, 40)))),
         frame(part(shape(420, 300, (30, 30, 60), 'rect', 230))),
         frame(part(label(320, 40, (120, 90, 30), 'ACHIEVEMENT'), 200, -22)),
         frame(*[part(shape(36, 36, c, 'oval'), -20, 22) for c in (RED, GREEN, BLUE)])]

# 2 itemSet. Frame 0 is the play HUD: its parts are offsets from a screen corner (positive = from
# the left/top edge, negative = from the right/bottom), so drawing it at each corner shows that
# corner's parts; findPointWrap maps the same offsets from the centre.
hud = [anchor(80, 14), anchor(80, 34), anchor(80, 54),               # 0-2 HP, MP, EXP bar origins
       anchor(-230, -60), anchor(-190, -150), anchor(-100, -200),    # 3-5 skill buttons
       part(shape(110, 110, ORANGE, 'box'), -90, -90),               # 6 attack button ring
       anchor(110, -110),                                            # 7 joystick centre
       part(shape(64, 64, DARK), 38, 38),                            # 8 portrait frame
       anchor(20, 66), anchor(-420, -40), anchor(-330, -40),         # 9 level number, 10/11 potion buttons
       part(label(60, 40, BLUE, 'MENU'), -40, 30),                   # 12 menu button (top right)
       part(label(60, 40, GOLD, 'SHOP'), -110, 30), part(label(60, 40, GREY, 'SHOP'), -320, 30),  # 13, 14
       anchor(-180, 30), anchor(250, 30), anchor(-250, 30), anchor(160, 80)]        # 15-18
bar = lambda c: part(shape(134, 15, c, 'flat'), 67, 7)
frame_box = part(shape(136, 17, WHITE, 'box'), 67, 7)
# 4-7: the role sheet's HP, MP and EXP bars full (4-6; 6 also the craft page's smith bar) and empty (7), 147 x 12
# with the top-left on their point (the code draws them 39,12 from the row's point and clips the full one to
# the value); 17-19 the role sheet's HP, MP and EXP labels on the row's point, left of the value text (drawn
# 48,-5 from it) and the bar, whose rows are 40 apart (smallGlyphs frame 0 points 4-6)
wide = lambda c, kind='flat': part(shape(147, 12, c, kind), 73, 6)
hud_items = {0: bar(RED), 1: bar(BLUE), 2: bar(GOLD), 3: part(shape(320, 30, DARK, alpha=200), 0, 15),
             4: wide(RED), 5: wide(BLUE), 6: wide(GOLD), 7: wide((70, 72, 95), 'rect'),
             **{17 + k: part(label(40, 20, c, t), 16, 6) for k, (c, t) in enumerate(((RED, 'HP'), (BLUE, 'MP'),
                                                                                    (GOLD, 'EXP')))},
             8: part(label(90, 90, ORANGE, 'ATK', 'oval')), 9: part(label(90, 90, (255, 200, 80), 'ATK', 'oval')),
             12: frame_box, 13: frame_box, 14: frame_box, 15: part(shape(56, 56, RED)),
             16: part(shape(56, 56, GREEN)), 51: part(shape(56, 56, BLUE)),
             22: part(shape(64, 64, GREY, 'box')), 23: part(shape(64, 64, CYAN, 'oval', 200)),
             25: part(shape(70, 70, WHITE, 'box')), 33: part(shape(141, 7, DARK, 'flat'), 70, 3),
             34: part(shape(141, 7, RED, 'flat'), 70, 3), 42: part(label(30, 30, CYAN, 'R')),
             **{35 + k: part(label(64, 40, (GOLD, (255, 215, 110))[k // 2], 'GUIDE')) for k in range(4)},  # 35-38 the
             **{k: part(shape(24, 24, GOLD, 'oval')) for k in (39, 40, 41)},   # HUD guide button's 4 looks, 39-41
             43: part(label(30, 30, PURPLE, 'W')), 44: part(label(30, 30, BLUE, 'S')), 45: part(label(30, 30, GREY, 'Z')),
             48: part(shape(84, 58, WHITE, 'box'), 12, 0), 49: part(shape(32, 50, RED)), 50: part(shape(32, 50, BLUE)),
             **{k: part(label(90, 26, c, t))
                for k, c, t in ((21, RED, 'WARRIOR'), (20, GREEN, 'ARCHER'), (52, BLUE, 'MAGE'))},
             54: part(shape(150, 150, WHITE, 'box', 140)), 55: part(shape(60, 60, WHITE, 'oval', 160))}
# the alert badge's; 48-50 potion buttons (frame, red, blue; the frame reaches right over the count, its last digit's
# left edge 34 on), 54/55 joystick; 21/20/52 the role sheet's class name at its point 11 for class 0/1/2 (the
# code's 'difficulty', which a new game sets to the chosen hero), as the HUD's portrait is 15/16/51
ACTIONS = ['EQUIP', 'REMOVE', 'USE', 'LEARN', 'REFINE', 'SOCKET', 'ENCHANT', 'SET', 'STORE', 'TAKE', 'INFO',
           'DROP', 'BUY', 'SELL', 'BACK', 'PRICE', 'GOLD']           # itemSet frame 22: popup actions
# A popup draws action k on x = 400, rows 30 (spirit page) or 50 apart, its cursor just right of 400 and
# OK/BACK (itemSet frame 5 parts 0/1, drawn from 44 above the box's bottom) under the last row: each label
# fits a 30 px row left of the cursor and the keys the box's last 30 px. PRICE/GOLD, the quantity popup's
# labels, have their top-left on their point and their value 72 px on.
# The cursor (frame 5 part 2) sits 20 px above its point: the task and achievement lists put the point 20 px
# into their row's text (5 below its top), the item sub-lists on their centred text and the options page on
# its button, so the dot rides just above the chosen row's text, right of a popup's labels, on a node's or
# slot's top edge.
OPTIONS = ['SAVE', 'SETTINGS', 'HELP', 'TITLE', 'MUSIC', 'SOUND', 'AUTO HP', 'AUTO MP']   # OptionsMenu tabs, settings rows
UI[2] = [frame(*hud),
         frame(*[hud_items.get(i, part(small)) for i in range(56)]),
         frame(part(shape(16, 40, CYAN), -10, 0)), frame(part(shape(16, 40, CYAN), 10, 0)),      # 2, 3 side arrows
         frame(*[part(shape(36, 36, c, 'box')) for c in (GREY, GOLD, GREEN, RED)] * 6,    # 4: 0-23 skill cells,
               *[part(shape(8, 8, c, 'oval'), -15 + 10 * k, 24) for c in (GREY, GOLD) for k in range(4)],
               part(shape(46, 46, GOLD, 'box'))),                  # 24-31 stars under a cell, 32 four stars
         frame(part(label(60, 26, GREEN, 'OK'), 30, 27), part(label(60, 26, RED, 'BACK'), 30, 27), part(cursor, 0, -20),
               part(small), part(small), part(label(70, 30, BLUE, 'MORE'), 35, 15)),             # 5 soft keys, cursor
         digits(10, 15, WHITE, SLASH, left=True),    # 6 (advance 10): the role sheet's "hp/max", "mp/max", "exp%" and
         # stat list, the skill tree's "level/max", the spirit page's values, rates "n%" and fruit counts
         digits(35, 40, WHITE, [*'0123456789', 'HIT', ':', '+']),  # 7 (advance 35): the play view's hit count "n@"
         # ('@' a HIT word); the countdown "mm:ss" (no script of the data starts one) has its own overlapping x's
         frame(*[part(icon[min(i // 6, 3)]) for i in range(48)]),                               # 8 skill icons
         frame(*[part(m, *((7, 8) if i in (64, 66) else (0, 0))) for i, m in enumerate(ICONS)]),  # 9 item icons
         digits(16, 20, WHITE, left=True),   # 10 (advance 16, digits only): the HUD's level and potion counts, lock
         # levels (skill tree, skill stars), skill points, the smith level, the spirit's stats and points, the role
         # sheet's level and attributes (a number centred by shifting it 8 px a digit: each digit's left edge on x)
         digits(14, 20, RED), digits(14, 20, GREEN), digits(16, 24, GOLD),  # 11-13 damage numbers (advance 14)
         digits(10, 12, WHITE, SLASH, top=True, shift=(0, 2)),   # 14 (advance 10): gold and gem counts, the stat list's values
         # and "n%" ("$$%": the '%' left of 17/18's mark), recipe amounts "have/need", the shop's quantity, price and
         # fees (2 px low and 12 tall: the challenge list's fees at + 27 stay clear of its heading 金钱 at + 2)
         frame(part(shape(32, 32, WHITE, 'box')), part(shape(24, 24, DARK, 'box')),     # 15 map nodes: 0 the party's
               *[part(shape(16, 16, c, k)) for c, k in ((GREEN, 'rect'), (ORANGE, 'rect'), (CYAN, 'rect'),  # ring, 1 a
                                                        (PINK, 'oval'), (RED, 'oval'), (GOLD, 'oval'))]),  # quest's, 2-7 kinds
         frame(*[part(label(24, 24, c, t)) for c, t in zip([RED, BLUE, ORANGE, CYAN, GREEN, GOLD, PURPLE, PINK] * 4,
                                                            'HMADSIVCPREGHLKXTUWYZBFJNOQ12345')]),  # 16 stat icons
         digits(10, 14, GREEN, '0123456789\u25b2/+', top=True),  # 17, 18 (advance 10): the stat list's previewed
         digits(10, 14, RED, '0123456789\u25bc/+', top=True),    # value "n@" / "n$@": '@' a gain (up) or loss (down)
         digits(16, 20, GOLD, '0123456789+-+', left=True),  # 19, 20 (advance 16): a training roll "5%3": '%' is its
         digits(16, 20, RED, '0123456789--+', left=True),   # sign (+ / -); placed as frame 10, the value before a roll
         digits(8, 12, WHITE, SLASH, top=True),   # 21 (advance 8): bag and warehouse counts, the GOLD/GEM buttons'
         # rates "n%" and prices
         frame(*[part(label(78, 22, BLUE, t), -42, -2) for t in ACTIONS[:15]],
               *[part(label(66, 22, BLUE, t), 33, 11) for t in ACTIONS[15:]],  # 22; 17-19 the skill
               part(shape(120, 50, WHITE, 'box')), part(label(110, 42, BLUE, 'HOT KEY')),  # page's buttons: 17 the
               part(label(110, 42, GREEN, 'LEARN')), *[part(small)] * 8),                  # rim, 18 hot key, 19 learn
         *[frame(part(label(126, 32, (60, 80, 130), t), -54, 12)) for t in OPTIONS[:4]],        # 23-26 options tabs,
         *[frame(part(label(150, 34, (60, 80, 130), t))) for t in OPTIONS[4:]],                 # 27-30 settings rows
         generic(), generic(),                                                                   # 31, 32
         *[frame(part(shape(d, d, GOLD, 'oval'))) for d in (16, 20, 24, 20, 16) * 3]]            # 33-47
# 33-47: the gold shop's blink beside its discount button (BattleScreen state 2 draws frame timers[0] / 2 % 15 + 33),
# three plain pulses. Frame 16 parts 13/14 are the spirit page's four stat buttons (with points / none; touch 22 x 22
# down-right of the point, where they sit), part 23 the reset button of the skill page (touch 80 x 30 from 20,4
# up-left of its point) and of the spirit page (80 x 24 from 10,12 up-left), which draws it over part 22: each
# only the button's.
FRAMES[UI[2][16]][13:15] = [part(label(26, 24, c, 'UP'), 11, 11) for c in (GREEN, (90, 90, 105))]
FRAMES[UI[2][16]][23] = part(label(72, 26, ORANGE, 'RESET'), 22, 0)

# frame 16 parts the code draws beside others: 2 the ATK icon, also the fight log's HP icons (BattleScreen
# state 6: at list + 10 before the enemy's bar at + 27, and at + 85 between the spirit's name 艾莫斯,
# about 72 px from + 10, and its bar at + 102), so it is narrower and set 6 px right; 12 the options tab
# button's plate (drawn 6 px above the word, OptionsMenu; both 12 px down, so the first stays inside its
# panel), both left of the cursor dot at + 25; 30 and 31 the slot under each attribute icon and the frame
# round the chosen one, drawn on the icon's centre on the role sheet (UpgradePanel2) but 5 px up-left of it
# on the spirit page (PetScreen): 30 shows nothing (an icon covers any slot that fits both), 31 is set 2 px
# right and down so it rings the icon on both pages
FRAMES[UI[2][16]][2] = part(label(20, 20, ORANGE, 'A'), 6)
FRAMES[UI[2][16]][12] = part(shape(136, 40, (35, 45, 80)), -54, 18)
FRAMES[UI[2][16]][30] = anchor(0, 0)
FRAMES[UI[2][16]][31] = part(shape(40, 40, GOLD, 'box'), 2, 2)
# words on controls: 21 the skill page's point label (the count 60 px right of it); 27/28 the spirit page's
# summon switch, off and on, drawn 15 px left of its point but touched 22 x 22 down-right of it; 26 the goods
# page's discount card (BattleScreen state 2, touched 80 x 24 from 8 px left of its point), drawn over part 22,
# which also lies under the spirit page's RESET (part 23) and so shows nothing
FRAMES[UI[2][16]][21] = part(label(60, 24, GOLD, 'POINTS'), 24)
FRAMES[UI[2][16]][27:29] = [part(label(44, 24, c, t), 26, 11) for c, t in (((90, 90, 105), 'OFF'), (GREEN, 'ON'))]
FRAMES[UI[2][16]][26] = part(label(80, 24, ORANGE, 'DISCOUNT'), 32, 12)
FRAMES[UI[2][16]][22] = anchor(0, 0)
# frame 8 part 21 is the dimming disc over a skill node that is not learned or is locked (SkillPanel, and the
# ATTR page's cells): wider than the 40 px icon, so a two-digit lock level (its first digit 16 px left of the
# centre) sits on it, not on the link line
FRAMES[UI[2][8]][21] = part(shape(52, 52, DARK, 'oval', 170))

# 3 menuSprites: 0 title menu (parts 5-11 are its entries, one a line of its menu text: start, settings,
# help, exit, more games (off: a point below the screen), notice, load), 1 save slots of the new-game
# screen, 2 digit glyphs
title_btn = [label(220, 50, c, t) for c, t in ((GREEN, 'START'), (BLUE, 'SETTINGS'), (PURPLE, 'HELP'),
                                               (RED, 'EXIT'))]
slot = []
for s_ in range(3):          # parts 4-12 (+9 per slot): panel, delete, name, tier 0, tier 1, class 0-2, level
    x = -250 + 250 * s_
    slot += [part(shape(180, 300, (50, 60, 90)), x, 0), part(label(120, 36, RED, 'DELETE'), x, 150),
             part(shape(150, 30, DARK), x, -130), part(shape(40, 20, GREY), x, -80),
             part(shape(40, 20, GOLD), x, -80), *[part(icon[c], x, -10) for c in range(3)], anchor(x - 40, 80)]
UI[3] = [frame(part(label(420, 70, GOLD, 'TITLE'), 0, -150), anchor(0, 0), anchor(0, 0), anchor(0, 0),
               anchor(0, 0), *[part(m, 0, -30 + 60 * i) for i, m in enumerate(title_btn)], anchor(0, 400),
               part(label(220, 50, ORANGE, 'NOTICE'), -260, 60), part(label(220, 50, CYAN, 'LOAD'), 260, 60)),
         frame(*[part(shape(200, 360, (40, 50, 80), 'box'), -250 + 250 * s_, 0) for s_ in range(3)],
               part(label(300, 36, GOLD, 'SAVE SLOTS'), 0, -215), *slot,
               *[part(shape(40, 20, PURPLE), -250 + 250 * s_, -80) for s_ in range(3)]),
         digits(16, 20, WHITE, left=True)]      # 2 (drawDigits, advance 16): the save slots' hero levels

# 4 smallGlyphs: the menu layouts (frame = menu group 0-13), 17 the tab points (0-7 tabs, 8 bag alert,
# 9 skill alert), 18 the skill-star page's class art (2 parts a class), 19 and 26 digits (below), 20 the gold
# and gem buttons (0/1 their word, right of the rate and price drawn on the left; 4-7 outlines; on the
# training and skill-star pages 2/3 train, under the price, and 8/9 apply and discard the roll, left),
# 21-24 a sparkle, 25 part 0 the guide's travel button, part 9 the paid shop's active claim button, 27 a
# title box, 28 the paid shop's milestone icon (1) and greyed claim (2)
TABS = ['ROLE', 'ITEM', 'SKILL', 'ATTR', 'CRAFT', 'TASK', 'HONOR', 'SYSTEM']
UI[4] = [MENU_LAYOUTS.get(g) or layout() for g in range(14)] + [generic(), generic(), generic(),
         frame(*[anchor(-350 + 100 * k, -215) for k in range(8)], anchor(-208, -227), anchor(-108, -227)),
         frame(*[part(m, -205, y) for c, t in ((RED, 'WARRIOR'), (GREEN, 'ARCHER'), (BLUE, 'MAGE'))
                 for m, y in ((shape(360, 270, c, 'rect', 90), -20), (label(160, 30, c, t), -160))]),
         digits(10, 14, CYAN, '0123456789X/+'),    # 19: the HUD draws parts 10 and 1 at its point 18: "X1"
         frame(part(label(56, 36, GOLD, 'GOLD'), 30), part(label(56, 36, CYAN, 'GEM'), 30),
               *[part(label(70, 28, c, 'TRAIN'), -43, 24) for c in (GOLD, CYAN)],
               *[part(shape(120, 40, c, 'box')) for c in (GOLD, CYAN) * 2],
               part(label(70, 36, GREEN, 'APPLY'), -43), part(label(70, 36, RED, 'DISCARD'), -43)),
         *spark, generic(), digits(12, 15, WHITE, '0123456789+/+', shift=(-4, -7)),   # 26 (drawTextRow, advance
         frame(part(shape(160, 26, GOLD))),                  # 12): a worn slot's refine level, part 10 ('+') before it
         frame(anchor(0, 0), part(shape(50, 50, CYAN, 'oval')), part(label(90, 40, GREY, 'CLAIM')))]
FRAMES[UI[4][25]][9] = part(label(90, 40, GOLD, 'CLAIM'))
FRAMES[UI[4][25]][0] = part(label(64, 40, GREEN, 'GO'))
FRAMES[UI[4][19]][10] += -10 << 10          # the X one advance left of the 1 drawn on the same point
# frame 26: the refine level is drawn 25 above a worn slot's centre, its last digit 16 right: 4 px left and 7 up, it
# stands clear above the slot and its icon (the icon's top is 22 above the centre), ending inside the slot's right side
# Nothing draws frame 17 (its points are only read): the tab bar is drawn with the layouts of the
# eight tab pages, the world-map page and the spirit page, which take tab touches (handleCharacterTouch); a page's own tab lit.
# The tab words are 3x scale (at most 69 px of the 90), so the 24 px alert badges (itemSet frame 1 parts 39-41)
# on frame 17's points 8 and 9 overhang ITEM's and SKILL's top-right corners (42 right of and 12 above their
# centres) without covering a letter.
for g in (0, 1, 2, 3, 4, 5, 6, 7, 12, 13):
    FRAMES[UI[4][g]] += [part(label(90, 34, GOLD if k == g else (70, 80, 120), t, scale=3), -350 + 100 * k, -215)
                         for k, t in enumerate(TABS)]
UI[6] = [frame(*[part(MARK[2], 14 * k, -6 * f) for k in range(8)]) for f in range(6)]   # damage numbers
UI[7] = [frame(*[part(MARK[4], 14 * k, -6 * f) for k in range(8)]) for f in range(6)]   # critical hits
dot = shape(12, 12, WHITE, 'oval')
UI[8] = [frame(part(dot, (0, 15, 26, 30, 26, 15, 0, -15, -26, -30, -26, -15)[i], -20)) for i in range(12)]
UI[9] = [frame(part(shape(60 * k, 24 * k, GOLD, 'box'))) for k in (1, 2, 3, 4, 5, 4)]
# 10-12 hero class portraits on the new-game screen (class 0 red, 1 green, 2 blue)
for n, c, t in ((10, RED, 'WARRIOR'), (11, GREEN, 'ARCHER'), (12, BLUE, 'MAGE')):
    body, name = shape(120, 220, c, 'oval'), label(260, 40, c, t)
    UI[n] = [frame(part(body), part(name, 0, 150)), frame(part(body, 0, -6), part(name, 0, 150))]
# 13-16 the intro: three frames per phase
for n, c in ((13, GOLD), (14, ORANGE), (15, RED), (16, PURPLE)):
    m = shape(200, 120, c, 'oval')
    UI[n] = [frame(part(m, -100 + 100 * k, 0)) for k in range(3)]


# ---------------------------------------------------------------- object types (res.png mapIds/mapTiles)
# A type = kind (flags bits 4-9) + animation rows (frame sequences). Tiles draw row 0 centred on the
# cell centre; units stand with their feet on their point (the cell centre). Kinds: 1 hero, 2..44
# enemy side, 3..8 also tile draw layers (5 floor, 3 wall: drawn with the units), 45 NPC, 46 door,
# 47 spirit, 11/31/32/52..63 effects (looked up by kind in the map's unit list).
PARAMS = []              # paramTable (getSpriteParam): collision bounds and attack boxes


def param(*words):
    PARAMS.extend(words)
    return len(PARAMS) - len(words)


def bounds(l, t, r, b): return param((l + 128) << 24 | (t + 128) << 16 | (r + 128) << 8 | (b + 128))
def attack(x1, y1, x2, y2): return param(1 << 27 | (x1 + 512) << 16 | (y1 + 512), (x2 + 512) << 16 | (y2 + 512))


TYPES = []


def typ(kind, rows):
    TYPES.append((kind << 4, rows))
    return len(TYPES) - 1


def tile(rgb, kind):
    return typ(kind, [[frame(part(shape(T, T, rgb)))]])


def unit(kind, w, h, rgb, role='npc', look='rect'):
    """127 rows (BattleUnit.frames[state[7]]): even rows face left, odd rows right. Heroes walk
    on rows 2-3, die on 8-9, attack on 10-17 and cast skills on 18-39; enemies die on 10-11 and attack on 12-19; 95-96 hurt."""
    body, flash = shape(w, h, rgb, look), shape(w, h, WHITE, look)
    eye, arm = shape(8, 8, DARK, 'oval'), shape(w // 2 + 12, 8, GOLD if role == 'hero' else WHITE)
    box = bounds(-w // 2, -h, w // 2, 0)
    hit = (attack(-w // 2 - 44, -h, 0, 0), attack(0, -h, w // 2 + 44, 0))
    seqs = []
    for face, s in ((0, -1), (1, 1)):
        def fr(m, dy=0, swing=False, strike=False):
            ps = [part(m, 0, -h // 2 + dy), part(eye, s * w // 4, -h * 3 // 4 + dy)]
            ps += [part(arm, s * (w // 2 + 6), -h // 2)] if swing else []
            return frame(*ps, meta(hit[face] if strike else NONE_ATK, box))
        idle = [fr(body)]
        seqs.append(dict(idle=idle, walk=[fr(body), fr(body, -3)], hurt=[fr(flash), fr(body)],
                         die=[fr(flash), fr(flash, 3), fr(flash, 6)],
                         attack=[fr(body, 0, True), fr(body, 0, True, True), fr(body)]))
    roles = {'hero': {2: 'walk', 8: 'die', **{r: 'attack' for r in range(10, 40, 2)}},   # 18-39 skills
             'enemy': {2: 'walk', 10: 'die', 12: 'attack', 14: 'attack', 16: 'attack', 18: 'attack'},
             'npc': {}, 'walker': {2: 'walk'}}[role]
    rows = []
    for r in range(127):              # partCount is read as a signed byte: at most 127 rows
        if r in (95, 96):
            rows.append(seqs[r - 95]['hurt'])
        else:
            rows.append(seqs[r % 2][roles.get(r - r % 2, 'idle')])
    return typ(kind, rows)


def effect(kind, rgb):
    """8 rows of a growing ring; its frames carry a wide attack box for spells."""
    box, hit = bounds(-30, -30, 30, 30), attack(-40, -40, 40, 40)
    fs = [frame(part(shape(16 * k, 16 * k, rgb, 'box')), meta(hit, box)) for k in (1, 2, 3)]
    return typ(kind, [fs] * 8)


HERO = [unit(1, 30, 46, c, 'hero') for c in (RED, GREEN, BLUE)]     # hero classes 0, 1, 2
GRASS, FX, PATH = tile((80, 150, 80), 5), effect(52, GOLD), tile((185, 165, 115), 5)
HIT = effect(52, WHITE)
WALL, TREE = tile((110, 105, 120), 3), tile((30, 95, 45), 3)
SLIME, WOLF = unit(2, 36, 26, PURPLE, 'enemy', 'oval'), unit(4, 44, 30, BROWN, 'enemy')
ELDER, MERCHANT = unit(45, 30, 46, GOLD), unit(45, 30, 46, ORANGE)
DOOR, SPIRIT, SUMMON = unit(46, 44, 48, (150, 90, 40)), unit(47, 22, 22, PINK, 'walker', 'oval'), \
    unit(3, 30, 40, CYAN, 'walker')
EFFECTS = [effect(k, c) for k, c in ((11, GREEN), (53, WHITE), (54, GOLD), (58, RED), (60, BLUE),
                                     (61, PURPLE), (63, WHITE), (31, CYAN), (32, WHITE))]
KEEPER, MASTER = unit(45, 30, 46, PINK), unit(45, 30, 46, WHITE)     # village NPCs: spirits, challenges
STORE, MAPPER = unit(45, 30, 46, BROWN), unit(45, 30, 46, BLUE)      # and the warehouse, the world-map page
# map list 0: cell tile value t draws TILE_LIST[t-1]; [0] and [1] are also the hit and critical-hit
# effects (BattleUnit reads rows 0-3 of [0] and 0-2 of [1], all of one length), so tiles start at 3
TILE_LIST = [HIT, FX, GRASS, PATH, WALL, TREE]
UNIT_LIST = HERO + [SLIME, WOLF, ELDER, MERCHANT, DOOR, SPIRIT, SUMMON, FX] + EFFECTS + [KEEPER, MASTER, STORE, MAPPER]   # map list 1
G, P, WL, TR = 3, 4, 5, 6                            # tile values


# ---------------------------------------------------------------- strings (res.png GameScreen.strings)
# Lines are split on '\n' where the code reads one line (never leave a line empty). strings[18 + k] is
# task k: title, giver, text (progress is appended to it), hint.
STRINGS = ['-'] * 19
STRINGS[0] = '开始游戏\n游戏设置\n游戏帮助\n退出游戏\n更多游戏'         # title menu (more games on)
STRINGS[11] = '开始游戏\n游戏设置\n游戏帮助\n退出游戏\n更多游戏\n游戏公告\n读取存档'  # title menu: line = action 0..6
STRINGS[3] = ('【操作】左下角摇杆移动，右下角按钮攻击，技能按钮释放技能。\n'
              '【对话】面对人物按攻击键交谈。\n【菜单】左上角按钮打开菜单：物品、属性、技能、合成、精灵、任务、成就。\n'
              '【商店】右上角按钮打开商城。\n【存档】在菜单的设置里保存游戏。\n'
              '【继续】开始游戏时选择用过的存档，即可继续游戏。\n【升级】打倒怪物获得经验，升级后获得属性点。\n'
              '【属性】力量提高攻击，体质提高生命，敏捷提高命中和闪避，智力提高魔法。\n'
              '【技能】在技能菜单里学习技能，设置快捷键后按屏幕下方的按钮释放。\n'
              '【装备】在物品菜单里穿戴装备，装备可以精炼、镶嵌宝石和附魔。\n'
              '【合成】收集材料后在合成菜单里制作新的装备。\n【精灵】精灵会跟随你战斗，喂食精灵果可以提高它的属性。\n'
              '【任务】和村民交谈接受任务，完成后回去领取奖励。\n【成就】完成特定目标获得成就点数。\n'
              '【地图】世界地图里可以前往去过的地方。\n【设置】可以开关音乐和音效，设置自动补血和补蓝。\n'
              '【返回】按返回键可以退出游戏。')  # long enough to scroll
STRINGS[4] = ('确定\n取消\n读取存档失败\n读取成功\n保存成功\n保存失败\n覆盖这个存档吗？\n你被打败了\n'
              '读取这个存档吗？\n在这里保存游戏吗？\n这个存档是空的')       # notices by line
STRINGS[7] = '野外\n新手村\n山洞\n城堡' + '\n未开放' * 10 + '\n大地图\n' + '\n'.join([   # map names by map index,
    '东林', '林间小屋', '南林', '猎人营地', '北林', '古树林', '密林', '林中湖', '伐木场', '西林', '林边村',   # then the world
    '蘑菇林', '草原', '风车村', '石岭', '落石坡', '鹰嘴岩', '矿坑', '青石峰', '山腰村', '断崖', '云雾峰',    # map's nodes
    '山顶神庙', '山泉', '泥沼', '黑水潭', '芦苇荡', '毒沼', '沼泽村', '迷雾湖', '岩洞', '龙脊峰', '大道',     # 15-74 (MapScreen
    '集市镇', '河口', '渡口', '农庄', '小树林', '松林', '山脚', '石桥', '采石场', '荒山', '沼泽边', '西岭',    # shows the line of
    '驿站', '古林', '雾沼', '雪原', '冰湖', '雪松林', '冰洞', '雪山口', '冰川', '冰封神殿', '雪狼谷',         # the browsed node)
    '寒冰峰', '东岭', '石林', '港口'])
STRINGS[9] = '\n'.join(['打倒怪物可以获得经验和金钱。', '药水可以在商店买到。', '升级后记得分配属性点。',
                        '技能需要消耗魔法。', '材料可以合成装备。', '精灵会帮助你战斗。', '宝石可以镶嵌在装备上。',
                        '附魔卷轴让武器更强。', '精炼石可以提升装备。', '记得经常存档。'])
STRINGS[12] = '【公告】欢迎来到这个小小的世界。\n这是测试用的数据：两张地图、几个怪物、一个商店和一个任务。\n' + '\n'.join('第%d条：祝你游戏愉快。' % k for k in range(1, 15))  # long enough to scroll
STRINGS[13] = '\n'.join([       # challenges (BattleScreen lists 8 rows): name|price|HP atk def speed magic resist luck|reward kind|arg
    '史莱姆王|100|50|5|3|2|1|1|1|3|0', '野狼首领|200|80|8|5|3|2|2|2|5|0', '石像守卫|300|120|10|8|3|2|2|2|4|200',
    '树精|400|150|12|9|4|3|3|3|2|10', '山贼头目|500|180|14|10|5|3|3|3|1|3', '火焰蜥蜴|600|220|16|11|6|4|4|4|3|4',
    '冰霜巨人|800|260|18|13|6|4|4|4|4|500', '暗影骑士|1000|300|20|15|7|5|5|5|1|5'])
STRINGS[14] = '关于\n版本 1.0\n测试数据'                                 # about
STRINGS[16] = '3\n1\n5\n8' + '\n0' * 10 + '\n1'                                              # suggested level by map
STRINGS[17] = '力量：提高攻击力\n体质：提高生命上限\n敏捷：提高命中和闪避\n智力：提高魔法上限'
# quests (res.png shortTable, 4 shorts each): kind (GameState2.quests[q][1]; 2 = a kill counter that
# scripts raise), item, goal ([3]), 0. Scripts set status 2 (accepted); strings[18 + q] is its text.
QUESTS = [(2, 0, 3, 0)]
STRINGS[18] = '消灭史莱姆\n村长的委托\n村外出现了史莱姆，消灭三只。\n完成后回去找村长。'      # task 0

# strings[1]: the world's message texts, one per line (GameState2.texts); no line may be empty,
# since GameScreen.splitLines stops at an empty line.
TEXTS = ['-'] * 103
TEXTS[39:42] = ['背包已满', '物品数量已达上限', '金钱']
TEXTS[55:58] = ['技能一', '技能二', '技能三']
TEXTS[81:87] = ['空存档', '存档一', '存档二', '存档三', '金钱不足', '出售获得金钱']
TEXTS[88], TEXTS[91], TEXTS[93], TEXTS[94], TEXTS[96] = \
    '合成成功，', '确定使用吗？', '技能点不足，需要', '技能已满级', '请先学习这个技能'
TEXTS[99], TEXTS[100], TEXTS[102] = '升级了！等级', '级', '获得'
STRINGS[1] = '\n'.join(TEXTS)


# ---------------------------------------------------------------- data sets (resDataSets.bin)
# A table is named columns (a name in TEXT is a text column) and rows of {column: value}; every
# column not given is 0 or ''. getOptionValue(set, row, sub) reads column `sub`.
TEXT = {'name', 'links', 'nav', 'desc', 'needs', 'boxes', 'skills', 'box'}


def table(cols, rows):
    return cols.split(), rows


EQUIP = table('name type statmask v0 v1 v2 c6 c7 effmask e0 e1 price shop quality icon look setpieces '
              'setid setmask s0 s1 c21 classes level', [
    dict(name='木剑/剑士的入门武器', type=1, statmask=2, v0=5, c6=5, price=100, shop=1, quality=1, icon=ICON['sword'], c21=1, classes=1, level=1),
    dict(name='短弓/弓手的入门武器', type=1, statmask=2, v0=4, c6=4, price=100, shop=1, quality=1, icon=ICON['bow'], c21=1, classes=2, level=1),
    dict(name='木杖/法师的入门武器', type=1, statmask=2, v0=3, c6=3, price=100, shop=1, quality=1, icon=ICON['staff'], c21=1, classes=4, level=1),
    dict(name='布甲/简单的布制护甲', type=2, statmask=4, v0=3, c7=3, price=80, shop=1, icon=ICON['armour'], classes=7, level=1),
    dict(name='皮帽/挡风的皮帽', type=3, statmask=4, v0=1, c7=1, price=50, shop=1, icon=ICON['helmet'], classes=7, level=1),
    dict(name='铁剑/锋利的铁剑/卓越的铁剑，比普通的更锋利', type=1, statmask=2, v0=12, c6=12, price=600, quality=2, icon=ICON['sword'], classes=1, level=5)])

# types: 9 HP potion (v1 = amount/10), 10 MP potion, 11 gem, 12 enchant scroll, 13 refine stone,
# 14 lucky bag (c2..c10 = kind, value, chance x3), 15 travel (c2 x, c3 y, c4 map, c5 flag).
# Rows 0-3 are HP potions and 4-7 MP potions: the HUD's red and blue buttons count those rows
# (MapScene.drawScene); 1-3 and 5-7 no one gives. A new hero gets ten of rows 0 and 4 (MapScene).
ITEMS = table('name type c2 c3 c4 c5 c6 c7 c8 c9 c10 price shop quality icon', [
    *[dict(name='%s%s药水/恢复%d点%s' % (size, colour, 50 * m, what), type=t, c3=5 * m, price=20 * m,
           shop=int(m == 1), icon=ICON[i]) for t, colour, what, i in ((9, '红', '生命', 'hp'), (10, '蓝', '魔法', 'mp'))
      for size, m in (('', 1), ('大', 2), ('特', 4), ('超', 8))],
    dict(name='红宝石/镶嵌后攻击+5', type=11, c2=1, c3=5, price=200, shop=1, quality=1, icon=ICON['gem']),
    dict(name='火焰卷轴/武器附魔：火焰伤害', type=12, c2=1, c4=5, c5=5, price=300, shop=1, quality=1, icon=ICON['scroll']),
    dict(name='精炼石/提升装备的精炼等级', type=13, c3=1, price=150, shop=1, icon=ICON['stone']),
    dict(name='福袋/打开获得随机物品', type=14, c2=3, c3=0, c4=100, c5=4, c6=100, c7=50, price=50, icon=ICON['bag']),
    dict(name='回城卷轴/回到新手村', type=15, c2=3, c3=6, c4=1, price=30, shop=1, icon=ICON['travel'])])

MATERIALS = table('name c1 type price rank shop icon', [
    dict(name='史莱姆胶/史莱姆掉落的材料', type=17, price=5, rank=11, icon=ICON['gel']),
    dict(name='狼牙/野狼掉落的材料', type=17, price=8, rank=12, icon=ICON['fang']),
    dict(name='铁矿石/合成装备用的矿石', type=17, price=10, rank=10, shop=1, icon=ICON['ore'])])

GOODS = table('name type price shop rank b0 b1 b2 b3 b4 icon', [          # spirit fruits (b1..b4 stats)
    dict(name='精灵果/精灵的力量+2', type=16, price=50, shop=1, rank=1, b1=2, icon=ICON['fruit']),
    dict(name='精灵花/精灵的体质+2', type=16, price=50, rank=1, b3=2, icon=ICON['fruit'])])

# skills: rows 7g..7g+6 belong to hero class g (a skill page), rows 21-23 are shared; the player's
# skills[k + 21] is the learned level of row k. level = unlock level, mp = base MP cost, cool =
# cooldown, links = '/'-list of linked rows (lines in the skill tree), nav = the node to go to for
# down/right/up/left on the page, e0..e2 = effect per level (GameState2.skillValue). type = skill kind:
# 9 + 7g + k casts action 14 + 7g + k (ItemHandler.useItem; hero rows 18-39 hold the attack frames).
SKILL_NAMES = [('重斩', '旋风斩'), ('连射', '穿云箭'), ('火球', '冰箭'), ('强身', '疾行')]
NAV = ['4/1/0/0', '5/2/1/0', '6/3/2/1', '6/3/3/2', '4/5/0/4', '5/6/1/4', '6/6/2/5']
SKILLS = table('name type level mp cool links nav desc c8 maxlevel needs e0 e1 e2', [
    dict(name=SKILL_NAMES[g][k] if k < 2 else '%s%d' % (('剑技', '箭技', '法术', '通用')[g], k + 1),
         type=9 + 7 * g + k if g < 3 else 1 + g, level=1 + 2 * k, mp=5 + 2 * k, cool=20, links='' if k in (0, 4) else str(7 * g + k - 1),
         nav=NAV[k], desc='消耗魔法的技能，等级越高威力越大。', maxlevel=5, needs='-1/0', e0=10, e1=5, e2=5)
    for g in range(4) for k in range(7)][:24])

# units: rows 0-2 are the hero classes. digits = 1000*A + 100*B + 10*C + D -> state[23..26]
# (A 3 = stands still, B 2 = attacks on sight, C 2 = boss). boxes = AI rules: hit-box ids %
# range % 0 % chance % priority (one '/'-list per field). drops: (kind, id or amount, chance) x4,
# kind as ItemHandler.applyBuffs reads it (0 gold, 1 equipment, 2 material, 3 item, 4 spirit goods, 5 souls).
UNITS = table('name digits hp mp atk dfn agi wis c8 gold c10 sight delay step d0 d1 d2 d3 d4 d5 d6 d7 d8 '
              'd9 d10 d11 exp tier boxes skills c30', [
    dict(name='剑士/力量型', skills='0/1%1/1', hp=120, mp=40, atk=12, dfn=8, agi=5, wis=5, c8=5, c10=5, delay=2, step=6, d0=1, d1=4),
    dict(name='弓手/敏捷型', skills='7/8%1/1', hp=100, mp=50, atk=10, dfn=6, agi=8, wis=5, c8=5, c10=5, delay=2, step=6, d0=2, d1=4),
    dict(name='法师/智力型', skills='14/15%1/1', hp=90, mp=80, atk=8, dfn=5, agi=6, wis=10, c8=5, c10=5, delay=2, step=6, d0=3, d1=4),
    dict(name='史莱姆/软软的怪物', digits=200, hp=40, atk=6, dfn=2, agi=2, c8=8, gold=5, c10=2, sight=4, delay=3,
         step=3, d0=2, d1=0, d2=60, d3=0, d4=10, d5=80, exp=20, boxes='0%1%0%80%5'),
    dict(name='野狼/凶猛的野兽', digits=200, hp=70, atk=10, dfn=4, agi=5, c8=12, gold=10, c10=3, sight=5, delay=2,
         step=4, d0=2, d1=1, d2=50, d3=3, d4=0, d5=30, exp=35, boxes='0%1%0%80%5'),
    dict(name='村长/新手村的村长', digits=3000, hp=100, delay=4, step=2),
    dict(name='商人/卖东西的商人', digits=3000, hp=100, delay=4, step=2),
    dict(name='小精灵/会帮你战斗的精灵', hp=50, mp=20, atk=5, dfn=3, agi=5, wis=5, delay=2, step=5),
    dict(name='门/通往别处', digits=3000, hp=1, delay=4),
    dict(name='精灵使/照看精灵的村民', digits=3000, hp=100, delay=4, step=2),
    dict(name='教头/安排挑战的武师', digits=3000, hp=100, delay=4, step=2),
    dict(name='仓库管理员/替你保管物品的村民', digits=3000, hp=100, delay=4, step=2),
    dict(name='向导/熟悉世界地图的村民', digits=3000, hp=100, delay=4, step=2)])

# recipes (CraftPanel; MapScene.initUnit lists the rows): product kind, id, smith level, then up to three
# materials (kind, id, amount; kinds as BattleMenu.getRewards: 1 equipment, 2 material, 3 item, 4 souls),
# smith exp, gold price, gold success %, diamond price, diamond success % (BattleMenu.loadEntryTimes)
RECIPES = table('kind id level t0 i0 n0 t1 i1 n1 t2 i2 n2 exp gold goldrate diamonds diamondrate', [
    dict(kind=1, id=5, level=1, t0=2, i0=0, n0=2, t1=2, i1=2, n1=2, exp=20, gold=50, goldrate=100, diamonds=5,
         diamondrate=100)])                              # iron sword = 2 slime gel (drops) + 2 iron ore (shop)
HIT_BOXES = table('box', [dict(box='1%10%12%4%10%0%0%0%0%0%0%0%0%0')])    # 14 numbers per AI hit-box record:
# kind 1 melee, wait 10 ticks, row facing + 12 (mode 4) = the enemy attack rows, damage 10/10 of attack
SKILL_LEVELS = table('name c1 level', [dict(name=r['name'], level=r['level']) for r in SKILLS[1]])  # level to learn
DATA_SETS = [EQUIP, ITEMS, MATERIALS, GOODS, SKILLS, UNITS, RECIPES, HIT_BOXES, SKILL_LEVELS,
             table('name', [dict(name='')])]


# ---------------------------------------------------------------- maps (resmap<n>.bin)
# Cell = tile value (bits 0-7, into TILE_LIST) | floor << 8 (1 walkable, 2 wall). Table 0 (ints) holds
# the units, 7 ints each: x, y, UNIT_LIST index, unit table row, script id, unit id, level.
# Table k >= 1 is script k: instructions (ScriptRunner) and its texts.
CELLS = {'#': WL | 2 << 8, '.': G | 1 << 8, '=': P | 1 << 8, 'T': TR | 2 << 8}
DOWN, RIGHT, UP, LEFT = range(4)               # GameState2.DIR_OFFSETS


def op(trigger, code, payload, cond=0): return trigger << 28 | cond << 24 | code << 20 | payload
def say(trig, text): return [op(trig, 12, text << 14)]                    # dialog: title + option lines
def warp(trig, m, x, y, d): return [op(trig, 1, m << 10), op(trig, 1, 1 << 18 | x << 10 | y << 2 | d)]
def quest(trig, q, status): return [op(trig, 10, 1 << 17 | q << 10 | status << 2)]
def progress(trig, q, n): return [op(trig, 10, 3 << 17 | q << 10 | n << 2)]
def shop(trig, n): return [op(trig, 10, 1 << 17 | n << 10 | 1 << 2)]
def event(trig, v): return [op(trig, 4, 2 << 17 | v << 10)]       # 12 spirits open, 14 spirit page (+fruits 0, 1),
                                                                  # 15 HUD guide button (GameScreen.featureFlagA)
def picker(trig, mode): return [op(trig, 4, 1 << 17 | mode << 5)]  # mode 7: the world-map page (state 18); else the
# warehouse (state 17) and menuMode = mode, the state of the BattleScreen a shop() after it opens (5 = challenge list)
def teach(trig): return [op(trig, 4, 7 << 17 | k << 10 | 3 << 5) for k in range(21)]   # opens the 3 classes' skills


TALK, BUMP, DEATH = 7, 4, 2
MAPS = [
    dict(name='野外', start=(1, 3, RIGHT), grid='''
################
#..............#
#..TT.......=..#
...........===.#
#.............=#
#..........TT..#
#..............#
#.....====.....#
#..............#
################''', units=[(0, 3, DOOR, 8, 1, 2), (11, 2, WOLF, 4, 0, 3), (6, 4, SLIME, 3, 0, 4),
                           (12, 7, SLIME, 3, 0, 5), (3, 6, SPIRIT, 7, 0, 6)],
         scripts={1: (warp(BUMP, 1, 18, 5, LEFT), [])}),
    dict(name='新手村', start=(2, 5, RIGHT), grid='''
####################
#..................#
#..###.............#
#..###.....TT......#
#..........T.......#
#==================.
#..................#
#..................#
#....TT............#
#.....T............#
#..................#
####################''', units=[(6, 4, ELDER, 5, 1, 2), (8, 7, MERCHANT, 6, 3, 3), (19, 5, DOOR, 8, 2, 4),
                              (14, 3, SLIME, 3, 4, 5), (16, 7, SLIME, 3, 4, 6), (12, 9, SLIME, 3, 4, 7),
                              (17, 9, WOLF, 4, 0, 8), (2, 4, KEEPER, 9, 5, 9), (2, 6, MASTER, 10, 6, 10),
                              (4, 6, STORE, 11, 7, 11), (10, 4, MAPPER, 12, 8, 12)],
         scripts={1: (say(TALK, 0) + say(BUMP, 0) + teach(TALK) + teach(BUMP) + quest(TALK, 0, 2) + quest(BUMP, 0, 2)
                      + event(TALK, 15) + event(BUMP, 15), ['村长：我教你几招技能，东边的史莱姆越来越多了，帮我消灭三只吧！\n好的']),
                  2: (warp(BUMP, 0, 1, 3, RIGHT), []),
                  3: (say(TALK, 0) + say(BUMP, 0) + picker(TALK, 0) + picker(BUMP, 0) + shop(TALK, 0) + shop(BUMP, 0),
                      ['商人：要买点什么吗？\n看看']),
                  4: (progress(DEATH, 0, 1), []),
                  5: ([i for t in (TALK, BUMP) for i in say(t, 0) + event(t, 12) + event(t, 14)],
                      ['精灵使：这只小精灵就交给你照顾了。\n好的']),   # the spirit page; its tutorial plays once
                  6: (say(TALK, 0) + say(BUMP, 0) + picker(TALK, 5) + picker(BUMP, 5) + shop(TALK, 0) + shop(BUMP, 0),
                      ['教头：去和怪物切磋一下吧！\n好的']),
                  7: (say(TALK, 0) + say(BUMP, 0) + picker(TALK, 0) + picker(BUMP, 0), ['仓库管理员：东西可以先存在我这里。\n存取']),
                  8: (say(TALK, 0) + say(BUMP, 0) + picker(TALK, 7) + picker(BUMP, 7), ['向导：来看看世界地图吧。\n好的'])})]
# Map 14 is the world map (大地图) the code travels to: MapScene.rewardTable {3,3,14,1} (HUD "return to
# the world map", death retreat) and {112,7,14,1} (GuideScreen), so it is 114 tiles wide with a road
# joining both points and a door back to the village; maps 2..13 are 1x1 fillers (never entered;
# GameScreen.loadMapStates reads every map up to the last).
MAPS += [dict(name='未开放', start=(0, 0, DOWN), grid='.', units=[], scripts={}) for _ in range(2, 14)]
MAPS.append(dict(name='大地图', start=(3, 3, RIGHT), grid='\n'.join(
    ['#' * 114, '#' + '.' * 112 + '#', '#' + '.' * 112 + '#', '.' + '=' * 112 + '#', '#' + '.' * 108 + '=' * 4 + '#',
     '#' + '.' * 108 + '=' * 4 + '#', '#' + '.' * 108 + '=' * 4 + '#', '#' + '.' * 108 + '=' * 4 + '#',
     '#' + '.' * 112 + '#', '#' * 114]), units=[(0, 3, DOOR, 8, 1, 2)], scripts={1: (warp(BUMP, 1, 18, 5, LEFT), [])}))


# ---------------------------------------------------------------- writing
GEAR = image(8, 8, GOLD)                 # swap-slot image (spriteFrames); no frame draws it
# Android key code -> game key (soft keys -6/-7, digits 48-57, arrows -1..-4, fire -5)
KEYS = [(1, -6), (2, -7)] + [(7 + d, 48 + d) for d in range(10)] + \
    [(19, -1), (20, -2), (21, -3), (22, -4), (23, -5), (66, -5), (82, -6)]
def type_frames(t): return sorted({f for seq in TYPES[t][1] for f in seq})


def write_tables(sets, put):
    """Writes each set after the other; returns the byte offset of each (resourceCounts)."""
    o, offsets = Out(), []
    for s in sets:
        offsets.append(len(o.b))
        put(o, s)
    return o.b, offsets


def put_ui(o, seq):
    o.arr('short', sorted(set().union(*(frame_images(f) for f in seq))))
    o.arr('short', sorted(set(seq)))
    o.arr('short', seq)


def put_data(o, tab):
    cols, rows = tab
    texts = [c for c in cols if c in TEXT]
    ints = [c for c in cols if c not in TEXT]
    o.short(len(cols))
    o.short(len(rows))
    for c in cols:
        o.utf(c)
    for c in cols:      # layout: type (0 text, 1 int) | column << 8 | shift 0 | width 32 << 24
        o.int((0 | texts.index(c) << 8) if c in TEXT else (1 | ints.index(c) << 8) | 32 << 24)
    o.short(len(texts))
    o.short(len(ints))
    for r in rows:
        for c in texts:
            o.utf(r.get(c, ''))
        for c in ints:
            o.int(r.get(c, 0))


def put_map(o, m):
    types = TILE_LIST + UNIT_LIST
    frames = sorted(set().union(*(type_frames(t) for t in types)))
    o.utf(m['name'])
    o.arr('short', sorted(set().union(*(frame_images(f) for f in frames))))
    o.arr('short', frames)
    o.arr('utf', [])
    o.arr('int', [v for x, y, t, row, script, uid in m['units']
                  for v in (x, y, UNIT_LIST.index(t), row, script, uid, 1)])
    for b in (0, 8, 0, 0, 0, 0, T, 0, T, 0, T, T):          # regionFlags = tileMetrics/tileShifts
        o.byte(b)
    for v in (15, 255) + m['start']:                         # mapHeaderInts = tileMasks, start x y dir
        o.int(v)
    o.short(2)                                               # tileRules: floor 1 walkable, 2 wall
    for v in (0, 0, 0, 1):
        o.short(v)
    for lst in (TILE_LIST, UNIT_LIST):                       # triggerLists 0 and 1
        o.arr('short', lst)
    n = max(m['scripts'], default=0)
    o.short(n)
    for k in range(1, n + 1):
        code, texts = m['scripts'].get(k, ([], []))
        o.arr('utf', texts)
        o.arr('int', code)
    rows = m['grid'].strip('\n').split('\n')
    o.byte(len(rows[0]))
    o.byte(len(rows))
    for line in rows:
        assert len(line) == len(rows[0]), line
        for ch in line:
            o.int(CELLS[ch])


def main():
    os.makedirs(OUT, exist_ok=True)
    for name in os.listdir(OUT):             # drop images of earlier runs
        if name[0].isdigit() and name.endswith('.png'):
            os.remove(os.path.join(OUT, name))

    def save(name, data):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)

    frames = Out()
    for parts in FRAMES:
        frames.arr('int', parts)
    ui, ui_offsets = write_tables([UI[i] for i in range(17)], put_ui)
    data, data_offsets = write_tables(DATA_SETS, put_data)
    for n, m in enumerate(MAPS):
        o = Out()
        put_map(o, m)
        save('resmap%d.bin' % n, o.b)

    o = Out()
    counts = [[0], data_offsets, [0], [0] * len(IMAGES), ui_offsets, [0] * len(MAPS), [0] * len(FRAMES)]
    o.int(len(counts) << 24 | 1 << 23)
    for c in counts:
        o.arr('int', c)
    o.utf('')
    o.arr('utf', STRINGS)
    o.arr('int', [])                                         # indexA: no start script
    o.arr('int', PARAMS)
    o.arr('short', [v for q in QUESTS for v in q])           # shortTable: quest definitions
    o.short(len(MODULES))
    for img, x, y, w, h in MODULES:
        o.int(img << 22 | (x + 1024) << 11 | (y + 1024))
        o.int(w << 12 | h)
    o.short(len(TYPES))
    for flags, rows in TYPES:
        o.int(flags)
        o.byte(len(rows))
        for seq in rows:
            o.arr('short', seq)
    o.byte(0)                                                # extra block: mode, screen size, key remap
    o.short(W)
    o.short(H)
    o.byte(len(KEYS))
    for pair in KEYS:
        o.byte(pair[0])
        o.byte(pair[1])
    o.short(5)                                               # swap slots (5 x 21 image ids)
    for _ in range(5):
        o.arr('short', [GEAR] * 21)

    save('res.png', o.b)
    save('resFrame.bin', frames.b)
    save('resUI.bin', ui)
    save('resDataSets.bin', data)
    for i, (w, h, rgba, kind) in enumerate(IMAGES):
        save('%d.png' % i, png(w, h, rgba, kind))
    save('cover.png', png(W, H, (30, 40, 80, 255), 'flat'))
    save('logolast.png', png(W, H, (20, 20, 20, 255), 'flat'))


if __name__ == '__main__':
    main()
