#!/usr/bin/env python3
"""Writes src/main/resources/: data.spg (the resource pack), cUItext_en.bin (the texts) and the MIDI
files. The art is plain placeholder drawing. Run from the repo root: python3 tools/make_resources.py"""
import base64, math, os, random, re, struct, zlib

SRC, OUT, PACK, T, DARK = 'src/main/java/unnamed/', 'src/main/resources/', 239098, -1, 0x202020
CH = [0xE04040, 0x3070E0, 0xF0B020, 0x30A040]  # the four characters
# 5x7 font, chars 32..126: 5 column bytes each, bit 0 = top row
FONT = base64.b64decode(
    'AAAAAAAAAF8AAAAHAAcAFH8UfxQkKn8qEiMTCGRiNklVIlAABQMAAAAcIkEAAEEiHAAUKhwqFAgIPggIAFAwAAAICAgICABgYAAAIBAIBAI+'
    'UUlFPgBCf0AAQmFRSUYhQUVLMRgUEn8QJ0VFRTk8SklJMAFxCQUDNklJSTYGSUkpHgA2NgAAAFY2AAAIFCJBABQUFBQUAEEiFAgCAVEJBjJJ'
    'eUE+fhEREX5/SUlJNj5BQUEif0FBIhx/SUlJQX8JCQEBPkFBUTJ/CAgIfwBBf0EAIEBBPwF/CBQiQX9AQEBAfwIEAn9/BAgQfz5BQUE+fwkJ'
    'CQY+QVEhXn8JGSlGRklJSTEBAX8BAT9AQEA/HyBAIB9/IBggf2MUCBRjAwR4BANhUUlFQwB/QUEAAgQIECAAQUF/AAQCAQIEQEBAQEAAAQIE'
    'ACBUVFR4f0hERDg4REREIDhEREh/OFRUVBgIfgkBAgxSUlI+fwgEBHgARH1AACBARD0AAH8QKEQAQX9AAHwEGAR4fAgEBHg4REREOHwUFBQI'
    'CBQUGHx8CAQECEhUVFQgBD9EQCA8QEAgfBwgQCAcPEAwQDxEKBAoRAxQUFA8RGRUTEQACDZBAAAAfwAAAEE2CAACAQIEAg==')


def glyph(ch):
    g = list(FONT[(ord(ch) - 32) * 5:][:5])
    while g and not g[0]: g.pop(0)
    while g and not g[-1]: g.pop()
    return g or [0, 0, 0]


def tw(s, k=1): return sum((len(glyph(c)) + 1) * k for c in s) - k


def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))


class Img:
    """Palette image; a colour is 0xRRGGBB, or a << 24 | 0xRRGGBB with alpha a in 1..254, or T."""
    def __init__(s, w, h, bg=T):
        s.w, s.h, s.pal, s.p = w, h, [], bytearray(w * h)
        s.ix(bg)

    def ix(s, c):
        t = (0, 0, 0, 0) if c < 0 else (c >> 16 & 255, c >> 8 & 255, c & 255, c >> 24 or 255)
        if t not in s.pal: s.pal.append(t)
        return s.pal.index(t)

    def rect(s, x, y, w, h, c):
        i, x0, x1 = s.ix(c), max(x, 0), min(x + w, s.w)
        for yy in range(max(y, 0), min(y + h, s.h)):
            if x1 > x0: s.p[yy * s.w + x0:yy * s.w + x1] = bytes([i]) * (x1 - x0)

    def box(s, x, y, w, h, c, t=1):
        s.rect(x, y, w, t, c); s.rect(x, y + h - t, w, t, c); s.rect(x, y, t, h, c); s.rect(x + w - t, y, t, h, c)

    def oval(s, cx, cy, rx, ry, c, t=0):  # filled, or a ring t thick
        e = lambda x, y, a, b: a > 0 and ((x + .5 - cx) / a) ** 2 + ((y + .5 - cy) / b) ** 2 <= 1
        for y in range(max(int(cy - ry), 0), min(int(cy + ry) + 1, s.h)):
            for x in range(max(int(cx - rx), 0), min(int(cx + rx) + 1, s.w)):
                if e(x, y, rx, ry) and not (t and e(x, y, rx - t, ry - t)): s.p[y * s.w + x] = s.ix(c)

    def disc(s, cx, cy, r, c, t=0): s.oval(cx, cy, r, r, c, t)

    def poly(s, pts, c):
        i, ys = s.ix(c), [p[1] for p in pts]
        for y in range(max(int(min(ys)), 0), min(int(max(ys)) + 1, s.h)):
            xs = sorted(x1 + (y + .5 - y1) * (x2 - x1) / (y2 - y1)
                        for (x1, y1), (x2, y2) in zip(pts, pts[1:] + pts[:1]) if (y1 <= y + .5) != (y2 <= y + .5))
            for a, b in zip(xs[::2], xs[1::2]):
                for x in range(max(round(a), 0), min(round(b), s.w)): s.p[y * s.w + x] = i

    def text(s, x, y, t, c, k=1, centre=False):
        x -= tw(t, k) // 2 if centre else 0
        for ch in t:
            for cx, col in enumerate(glyph(ch)):
                for r in range(7):
                    if col >> r & 1: s.rect(x + cx * k, y + r * k, k, k, c)
            x += (len(glyph(ch)) + 1) * k

    def png(s):
        n = len(s.pal)
        grey = s.pal == [(0, 0, 0, 0), (0, 0, 0, 255)]  # black on clear: 1-bit grey, 1 = clear (AWT shows white grey as black)
        bd = 1 if grey else 4 if n <= 16 else 8  # AWT shows the clear colour of 1- and 2-bit palettes as black
        raw = bytearray()
        for y in range(s.h):
            v = m = 0
            raw.append(0)
            for px in s.p[y * s.w:(y + 1) * s.w]:
                v, m = v << bd | px ^ grey, m + bd
                if m == 8: raw.append(v); v = m = 0
            if m: raw.append(v << (8 - m))
        al = [c[3] for c in s.pal]
        while al and al[-1] == 255: al.pop()
        z = min([(lambda o: o.compress(bytes(raw)) + o.flush())(zlib.compressobj(9, 8, 15, 9, st)) for st in range(4)], key=len)
        return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', s.w, s.h, bd, 0 if grey else 3, 0, 0, 0))
                + (chunk(b'tRNS', b'\0\1') if grey else chunk(b'PLTE', b''.join(bytes(c[:3]) for c in s.pal))
                   + (chunk(b'tRNS', bytes(al)) if al else b'')) + chunk(b'IDAT', z) + chunk(b'IEND', b''))


def png(im): return 1, im.png()


def spr(im, frames):
    t = struct.pack('>h', len(frames)) + b''.join(struct.pack('>6h', *f) for f in frames)
    return 11, struct.pack('>I', len(t)) + t + im.png()


def strip(n, fw, fh, fn, anchor=None):  # n frames side by side, drawn by fn(img, x, i)
    im = Img(n * fw, fh)
    for i in range(n): fn(im, i * fw, i)
    return im, [(i * fw, 0, fw, fh) + (anchor or (fw // 2, fh // 2)) for i in range(n)]


def font(last, k, h, c, skip=''):  # chars in skip show the '?' glyph
    chars = [chr(i) for i in range(32, last + 1)]
    ws = {ch: 3 * k if ch == ' ' else len(glyph(ch)) * k for ch in chars}
    own = [ch for ch in chars if ch not in skip]
    im, x, pos = Img(sum(ws[ch] for ch in own), h), 0, {}
    for ch in own:
        im.text(x, 0, ch.strip(), c, k)
        pos[ch] = x; x += ws[ch]
    return spr(im, [(pos.get(ch, pos['?']), 0, ws[ch if ch in pos else '?'], h, 0, 0) for ch in chars])


def face(im, cx, cy, r, c, dx=0, eyes=True):
    im.disc(cx, cy, r + 1.5, DARK); im.disc(cx, cy, r, c); im.disc(cx - r / 3, cy - r / 3, r / 4, 0xFFFFFF)
    for e in (-1, 1) if eyes else ():
        im.disc(cx + dx + e * r / 3, cy, r / 5, 0xFFFFFF); im.disc(cx + dx + e * r / 3, cy, r / 10 + .5, DARK)


LIGHT = 0xD8E4F8


def panel(w, h, a=0xB0, c=0x183060):  # rounded panel with a light border
    im = Img(w, h)
    im.rect(2, 0, w - 4, h, a << 24 | c); im.rect(0, 2, w, h - 4, a << 24 | c); im.box(3, 3, w - 6, h - 6, 0x80A0E0)
    return im


def art():
    """The images and fonts of every table, in table order (levels come later)."""
    R = {'splashImages': []}
    for bg, fg in ((0x2050A0, 0xFFFFFF), (0xF0F0F0, 0xF08020)):  # splash screens
        im = Img(240, 320, bg)
        im.box(4, 4, 232, 312, fg, 3); im.disc(120, 160, 40, fg, 12 + 28 * (fg > bg))
        R['splashImages'].append(png(im))
    im = Img(160, 60)  # logo
    im.rect(2, 2, 156, 56, DARK); im.rect(5, 5, 150, 50, 0xF08020); im.rect(5, 5, 150, 10, 0xF8B060)
    for i, c in enumerate(CH): face(im, 35 + i * 30, 33, 10, c, 0, False)
    R['bootResources'] = [font(126, 2, 14, 0), font(126, 1, 9, 0), font(90, 1, 7, 0, '#$%&*@'), 0, 0, png(im)]
    im = Img(16, 16)  # loading bar tile
    im.rect(0, 0, 16, 2, 0x305080); im.rect(0, 14, 16, 2, 0x305080); im.rect(7, 2, 2, 12, 0x80FFFFFF)
    R['bootResources'].append(png(im))
    M = R['menuResources'] = [0, png(strip(2, 48, 48, lambda im, x, i: (im.disc(x + 24, 24, 23, 0x60FFFFFF), im.disc(
        x + 24, 24, 23, [0x808080, 0xFFD000][i], 4), im.disc(x + 24, 24, 19, DARK, 1)))[0])]
    im = Img(240, 320, 0x50A040)  # title background
    for b in range(12): im.rect(0, b * 20, 240, 20, (0x60 + b * 8) << 16 | (0xA0 + b * 5) << 8 | 0xF0)
    im.rect(0, 240, 240, 4, 0x306020)
    for x in (40, 120, 200): im.disc(x, 250, 30, 0x60B050)
    im.rect(0, 250, 240, 70, 0x50A040)
    M += [png(im), png(panel(240, 40, 0x90, 0x305080)), png(panel(200, 30, 0, LIGHT))]
    im = Img(32 * 29, 32)  # menu icons: a shape, a colour and a label each
    for i, lab in enumerate('1P 2P 3P 4P MUS SFX V0 V1 V2 V3 VIB REC SUM YES NO 1 P VS OPT END ? I DEL GO W1 W2 W3 ! B'.split()):
        x, c, k = i * 32, [0xD04040, 0x4060D0, 0x40A040, 0xE0A020, 0x9040C0, 0x20A0A0][i % 6], 2 if len(lab) < 3 else 1
        for d, cc in ((0, DARK), (2, c)): im.disc(x + 16, 16, 15 - d, cc) if i % 2 else im.rect(x + 1 + d, 1 + d, 30 - 2 * d, 30 - 2 * d, cc)
        im.text(x + 16, 16 - 7 * k // 2, lab, 0xFFFFFF, k, True)
    M += [spr(im, [(i * 32, 0, 32, 32, 16, 16) for i in range(29)]), png(strip(4, 40, 40, lambda im, x, i: face(im, x + 20, 20, 16, CH[i]))[0])]
    im = Img(140, 16)  # path dots: 7 styles active, then inactive
    for f in range(14):
        im.rect(f * 10, 0, 10, 9, [0xE09030, 0xA0A0A0, 0xD8C088, 0x80C8F0, 0xF080C0, 0xB07850, 0x8890A0][f % 7] | (0xA0 << 24) * (f > 6))
        im.rect(f * 10, 9, 10, 3, 0x805030); im.rect(f * 10 + 4, 0, f % 7 == 5, 9, 0x604020)
    G = R['stageResources'] = [png(im), spr(*strip(4, 16, 16, lambda im, x, i: (im.disc(x + 8, 9, 6.5, 0xA07000), im.disc(
        x + 8, 9, 5.5, 0xFFD020), im.rect(x + 8, 1, 3, 3, 0x30A030), im.disc(x + 6 + i % 2 * 2, 7 + i // 2 * 2, 1.5, 0xFFFFFF)))),
        spr(*strip(4, 24, 32, lambda im, x, i: (im.rect(x + 4, 2, 2, 30, 0x604020), im.poly(
            [(x + 6, 3), (x + 22, 5 + i % 2 * 2), (x + 22, 15 + i % 2 * 2), (x + 6, 17)], 0xE02020))))]
    im = Img(48, 108)  # 6 kinds of block, each left cap, body, right cap
    for k in range(18):
        x, y, a, w = k % 3 * 16, k // 3 * 18, 4 * (k % 3 == 0), 16 - 5 * (k % 3 != 1)
        im.rect(x + a - 1, y + 2, w + 1, 16, DARK); im.rect(x + a, y + 3, w, 14, [0xC08040, 0x909090, 0x4080C0, 0xC04040, 0x40A040, 0xC0A020][k // 3])
        im.rect(x + a, y + 3, w, 3, 0xFFFFFF)
    G += [png(im), font(90, 1, 8, 0), png(strip(4, 16, 16, lambda im, x, i: face(im, x + 8, 8, 6, CH[i], 0, False))[0]), png(panel(120, 28, 0, LIGHT))]
    im = Img(16, 12)  # badge
    im.poly([(8, 0), (16, 6), (8, 12), (0, 6)], DARK); im.poly([(8, 2), (14, 6), (8, 10), (2, 6)], 0xFFE060)
    G.append(png(im))
    im = Img(116, 34)  # markers: sparkle, ring, arrow, target, exclamation, icon
    im.text(1, 0, '*', 0xFFF080, 2); im.disc(29, 17, 17, 0xFF3030, 3); im.text(49, 1, '^', 0xFF8000, 2)
    im.oval(72, 5, 10, 5, 0xFF2020, 3); im.text(85, 1, '!', 0xFF2020, 2); face(im, 104, 12, 10, 0xFFD000, 0, False)
    G += [spr(im, [(0, 0, 12, 12, 6, 6), (12, 0, 34, 34, 0, 0), (46, 0, 16, 16, 8, 8), (62, 0, 20, 10, 10, 5), (82, 0, 10, 16, 5, 8), (92, 0, 24, 24, 0, 0)]),
          png(strip(4, 46, 13, lambda im, x, i: (im.rect(x, 0, 46, 13, DARK), im.rect(x + 1, 1, 44, 11, 0xFFD020),
                                                  im.text(x + 23, 3, ['>', '>>', '>>>', '!'][i], DARK, 1, True)))[0])]

    def belt(im, x, i):  # conveyor: start cap, body, end cap, each in 3 steps
        x0, w = x + 3 * (i < 3), 16 - 3 * (i < 3 or i > 5)
        im.rect(x0, 2, w, 12, DARK); im.rect(x0, 4, w, 8, 0x505050)
        for sx in range(16):
            if (sx - i % 3 * 2) % 6 < 2 and x0 <= x + sx < x0 + w: im.rect(x + sx, 5, 1, 6, 0xF0C000)
    im = Img(104, 12)  # spring pad and its shadow
    im.oval(26, 6, 24, 6, DARK); im.oval(26, 6, 22, 4.5, 0xC02020); im.oval(26, 4, 16, 2, 0xFF8080); im.oval(78, 6, 22, 5, 0x70 << 24)
    pad = lambda c: png(strip(2, 24, 24, lambda im, x, i: (face(im, x + 12, 12, 9.5, [c, 0xFFE040][i], 0, False), im.disc(x + 12, 12, 5, DARK, 1.5)))[0])
    G += [spr(*strip(9, 16, 16, belt, (0, 8))), png(im), pad(0x3060C0)]
    im = Img(20, 20)  # hint: a down arrow
    im.poly([(6, 0), (14, 0), (14, 9), (19, 9), (10, 19), (1, 9), (6, 9)], 0xFF3020)
    G += [png(im), png(strip(4, 32, 32, lambda im, x, i: ([im.poly([(x + 16 + u * math.cos(a) - v * math.sin(a), 16 + u * math.sin(a) + v * math.cos(a))
                                                                    for u, v in ((-15, -3), (15, -3), (15, 3), (-15, 3))], 0xB02020) for a in (i * .39, i * .39 + 1.57)],
                                                          im.disc(x + 16, 16, 5, DARK), im.disc(x + 16, 16, 3, 0xE0E0E0)))[0]),
          pad(0x30A040), png(panel(128, 16, 0, LIGHT)),
          png(strip(2, 20, 20, lambda im, x, i: (face(im, x + 10, 10, 8, 0x4060D0, 0, False), im.text(x + 10, 7, '=?'[i], 0xFFFFFF, 1, True)))[0])]
    im = Img(32, 32)  # background tile
    im.disc(8, 8, 3, 0x40FFFFFF); im.disc(24, 24, 3, 0x40FFFFFF)
    G.append(png(im))
    for w, (g, e, h) in enumerate([(0x58B048, 0x3C8A30, 0x70C060), (0x3A7BD5, 0x2A5AA0, 0xE8D890), (0xB05A30, 0x804020, 0xD08050)]):
        im = Img(240, 160)  # world background: hills, ground band
        for x in range(-20, 260, 70): im.disc(x + 35 * w, 120, 55 - 10 * w, h)
        im.rect(0, 110, 240, 50, g); im.rect(0, 110, 240, 3, e)
        for x in range(0, 240, 30): im.rect(x + 10 * w, 130 + x % 20, 12, 4, e)
        d = Img(48, 24)  # decoration: cloud, bubbles, rock
        if w == 2: d.poly([(0, 24), (10, 6), (24, 2), (40, 10), (48, 24)], 0x905030); d.poly([(10, 6), (24, 2), (30, 8)], 0xC07848)
        for x, r in ((12, 8), (24, 11), (36, 8)) if w < 2 else ():
            d.disc(x, 13, r, 0xFFFFFF) if w == 0 else d.disc(x, 13, r - 2, 0xC0E0F0FF, 1.5)
        R[('firstWorldScenery', 'secondWorldScenery', 'thirdWorldScenery')[w]] = [png(im), png(d)]
    R['characterSprites'], R['ballSprites'] = [], []
    for n in range(4):  # characters: 7 rows (animations) of 8 steps, a dot circling the body; balls: 16 steps
        im = Img(192, 168)
        for f in range(56):
            r, s = divmod(f, 8)
            face(im, s * 24 + 12, r * 24 + 13, 8, CH[n] if r != 6 else 0x909090, r % 3 - 1)
            im.disc(s * 24 + 12 + 10 * math.cos(s * .785), r * 24 + 13 + 10 * math.sin(s * .785), 1.6, 0xFFE000 if r == 3 else 0xFFFFFF)
        R['characterSprites'].append(spr(im, [(f % 8 * 24, f // 8 * 24, 24, 24, 12, 20) for f in range(56)]))
        R['ballSprites'].append(png(strip(16, 17, 17, lambda im, x, i: (im.disc(x + 8.5, 8.5, 8.3, 0x50 << 24 | CH[n]), im.disc(
            x + 8.5, 8.5, 8.3, 0xC0 << 24 | CH[n], 1.5), im.disc(x + 8.5 + 4.5 * math.cos(i * .39), 8.5 + 4.5 * math.sin(i * .39), 1.8, 0xFFFFFF)))[0]))
    return R


# levels
def enc(cells):
    b = bytearray([len(cells)])
    for t, x, y, d, p in cells:  # laid out upward from y 0; the camera follows only at y >= 0: shift down
        b += struct.pack('>bhhb%dhb%dh' % (len(d), 2 * len(p)), t, x, y + 1300, len(d), *d, len(p), *sum(((a, c + 1300) for a, c in p), ()))
    return bytes(b)


def build(i, nr):  # cells: start, routes, goal, bounds, features, pickups; returns them, how many to keep, length
    w, j = divmod(i, 15)
    R, conv = random.Random(i), w >= 1 and 0 < j < 11
    if j > 10:  # bonus: a pickup-rich loop
        rx, ry, a0 = 70 + 20 * (j - 11) + 10 * w, 120 - 15 * (j - 11), (j - 11) * .8
        pts = [(300 + round(rx * math.sin(a0 + k * 2.8 / nr)), 60 + round(ry * math.cos(a0 + k * 2.8 / nr))) for k in range(2 * nr + 1)]
        routes = [pts[2 * c:2 * c + 3] for c in range(nr)]
    else:  # every segment climbs (y falls), so the path never crosses itself
        x, y, hd, routes = 300, 240, R.choice((-1, 1)), []
        for c in range(nr):
            pl = [(x, y)]
            for _ in range(1 if c % 2 or conv and c == 2 else 2):
                side = conv and c == 2 or R.random() > .6 and not (conv and c == 1)
                if not 60 < x + hd * 110 < 540: hd, side = -hd, conv and c == 2  # turn back only after a climb
                if side: x, y = x + hd * (90 if conv and c == 2 else R.randint(60, 110)), y - (0 if conv and c == 2 else R.randint(20, 40))
                else: x, y = x + R.randint(-30, 30), y - R.randint(70, 130)
                pl.append((x, max(-1150, y)))
                y = pl[-1][1]
            routes.append(pl)
    E = lambda t, p, d=(), k=(): (t, *p, list(d), list(k))
    cells = [E(1, routes[0][0], [1])]
    for c, pl in enumerate(routes):  # flags: twin rails (group 1), crumbling, connector, styles
        fl = 264 if w == 2 and j in (8, 9) and c in (4, 5) else 64 if w == 2 and 0 < j < 11 and c == nr - 2 else \
            128 if w == 2 and 5 < j < 11 and c == 3 else [0, 1, 16, 2][j % 4] * (c == 1)
        cells.append(E(2, pl[0], [c + 2 if c < nr - 1 else -1, 0, fl, 0, 0], pl))
    allp = [q for pl in routes for q in pl[:-1]] + [routes[-1][-1]]
    (gx, gy), xs, ys = allp[-1], [q[0] for q in allp], [q[1] for q in allp]
    cells += [E(4, allp[-1])] + [E(7, (x, y)) for x in (min(xs) - 60, max(xs) + 60) for y in (min(ys) - 60, max(ys) + 60)][::3 if w < 1 else 1]
    ex, mid, p = [E(16, (gx + 40, gy), range(16, 49, 8), [(gx + 40, gy)])], allp[len(allp) // 2], routes[1][0]  # stairs by the goal: the off-screen arrow's target
    q = (p[0] + (60 if p[0] < 300 else -60), p[1] - 40)
    for lo, hi, e in () if j > 10 or w < 1 else (
            (1, 0, E(12, allp[1], [j % 4, 3])), (1, 1, E(18, routes[2][0], [40 - j % 2 * 80], routes[2][:2])),
            (1, 2, E(19, allp[-2])), (1, 3, E(6, routes[nr // 2][0])), (2, 0, E(15, (mid[0] + 40, mid[1]))),
            (2, 2, E(20, routes[3][0], [5], routes[3][:2])),
            (2, 4, E(11, routes[nr - 2][0])), (2, 5, E(5, p, [4, 0, 0, 0, 0], [p, q, (q[0], q[1] - 60)])),
            (2, 6, E(21, (allp[0][0] + 50, allp[0][1] - 20), [0, 0, 0]))):
        if w >= lo and j >= hi: ex.append(e)
    pk = [((a[0] + b[0]) // 2, (a[1] + b[1]) // 2) for pl in routes for a, b in zip(pl, pl[1:])] + (allp[1:-1] if j > 10 else [])
    cells += ex + [E(3, q) for q in pk]
    return cells, len(cells) - len(pk), sum(math.dist(a, b) for pl in routes for a, b in zip(pl, pl[1:]))


def levels(rooms):
    maps, table, thr = [], b'', b''
    tips = {0: 1, 1: 2, 2: 3, 3: 4, 15: 5, 16: 6, 17: 7, 30: 8, 31: 9, 32: 10}
    for i in range(45):
        w, j = divmod(i, 15)
        nr = [[3, 4, 3, 4, 5], [5, 6, 8], [8, 10, 12]][w][j % (5 - 2 * (w > 0))] if j < 11 else 3 + w
        while True:  # drop pickups, then route cells, until the map fits its room
            cells, keep, L = build(i, nr)
            while len(enc(cells)) > rooms[i] and len(cells) > keep + 1: cells.pop()
            if len(enc(cells)) <= rooms[i]: break
            nr -= 1
        maps.append(enc(cells))
        t = min(6000, max(2000, int(1000 + L * 2.5)))  # star time, 10 ms units
        table += struct.pack('>BBbB', 3 if j > 10 else w, min(120, max(60, t // 50 + 10)), tips.get(i, -1),
                             1 if j > 10 else 3 if j % 5 == 4 else 2 if j % 7 == 6 else 0)
        thr += struct.pack('>h', t)
    return maps, table, thr


# texts: "id words", '|' = line feed
TEXT = '''2 Yes
3 No
4 OK
5 Back
6 Exit
7 Select
8 Continue?
9 Loading...
11 Resume
12 About
14 Are you sure?
16 Main Menu
17 wins!
18 Options
19 Help
22 Off
23 On
27 Play
28 Records
29 Single
31 Challenge
32 Green Hills
33 Blue Lagoon
34 Red Canyon
35 All clear!
36 Earn more stars
37 Bonus
38 Next up
39 Choose world
40 Play level
41 Ready?
42 Go!
43 Goal!
44 Time up!
45 Fall out!
46 Play
48 Game over
49 Extra ball!
50 Hurry up!
51 Your turn!
52 Perfect!
53 New record!
55 Quit the game?
58 Start
59 World clear!
61 Enter your name
63 Players
68 Vs best
69 Vs target
70 Distance
71 Speed
72 Cells
73 Fruit
74 Party
75 Saved game
76 Continue
77 New game
79 Paused
81 Sound FX
82 On
83 Reset data
85 Results
87 Fruit bonus
90 Time bonus
96 Press any key
97 x
98 =
99 Ball bonus
100 Total score
101 KM/H
102 Stars won
103 Totals
104 Records
105 Play time
106 Fruit
107 Stage time
108 Goals
109 Erase all data?
111 Music volume
112 Sound volume
113 Vibration
114 Info
115 Character
116 Ruby
117 Blue
118 Sunny
119 Moss
122 Delete
123 Time attack
128 Pick a character
129 Demo mode
130 Reach the goal!
131 Get all the fruit!
132 Beat the clock!
134 Your time
135 Target time
141 No sound
151 Music: on
152 Music: off
155 Off
156 Low
157 Medium
158 High
160 Music
161 Off
164 Play again?
165 Next
166 Bonus time
167 Falls
168 Bounces
169 Extra balls
170 One player
171 2 to 4 players
172 Locked
173 Challenge mode is now open!
174 More games
175 Try it now?
176 Stars
222 About
223 A ball rolling game.|Version #
226 Controls
227 The arrow keys tilt the floor: the ball rolls the way you press.|The right soft key pauses.
228 Goal
229 Reach the goal flag before time runs out.|The more time is left, the more stars: 1 to 3.
230 Fruit
231 Fruit gives bonus points.|Enough fruit wins an extra ball.
232 The path
233 Stay on the path! Roll off the edge and you lose a ball.
234 Helpers
235 Signs speed you up, springs bounce you, belts carry you.|Pads save your place.
236 Modes
237 Single: one by one.|Party: 2-4 players take turns.|Versus: race on one level.|Challenge: 15 random levels.
238 Worlds
239 Stars open the next world. Bonus levels are full of fruit.
241 Small taps keep the ball on the path.
242 Slow down before sharp bends.
243 Fruit is worth extra points.
244 Beat the target time for a star.
245 Signs push you the way they point.
246 Belts carry you along.
247 Springs bounce you high!
248 Keep away from spinners.
249 Cracked paths crumble. Keep moving!
250 Roll straight over bridges.
251 Careful! Narrow path ahead.'''
TX = {int(k): v.replace('|', '\n') for k, v in (l.split(' ', 1) for l in TEXT.split('\n'))}
for n in range(4): TX[64 + n], TX[124 + n], TX[137 + n] = '%d Player%s' % (n + 1, 's' * (n > 0)), 'Player %d' % (n + 1), 'P%d' % (n + 1)
for n, name in enumerate(  # level names, 177..221
        'First Roll,Gentle Bend,Zig Zag,Up the Hill,Fruit Trail,Secret Garden,Long Climb,Twin Turns,Narrow Way,Hilltop,'
        'Grand Tour,Bonus Ring,Bonus Loop,Bonus Square,Bonus Orchard,Boost Start,Belt Ride,Spring Jump,Checkpoint,'
        'Side Step,Hidden Cove,Fast Lane,Back and Forth,Jump Around,High Tide,Lagoon Tour,Bonus Wave,Bonus Shell,'
        'Bonus Reef,Bonus Pearl,Spin Zone,Crumble Road,Bridge Run,Stairway,Switch Pads,Secret Ledge,Side Track,'
        'Sign Post,Twin Rails,Canyon Edge,Final Climb,Bonus Dust,Bonus Mesa,Bonus Cactus,Bonus Sunset'.split(',')):
    TX[177 + n] = name


def texts():
    b = b''.join(struct.pack('>H', len(TX.get(i, ''))) + TX.get(i, '').encode('ascii') for i in range(252))
    assert len(b) < 10240 and TX[223].count('#') == 1
    return b


# music: type-0 MIDI, 96 ticks a quarter, 120 bpm; tracks 0-4 loop (16 eighths = 4 s), the rest are jingles
def midi(k):  # jingles: 4 voices, cursor, lose, win, extra ball, bounce
    R = random.Random(k)
    notes = [60 + k % 5 * 2 + R.choice((0, 2, 4, 7, 9, 12)) for _ in range(16)] if k < 5 else \
        [60 + k + int(c, 36) for c in ('047', '047', '047', '047', 'o', 'c70', '047c', 'gjsoz', '0c')[k - 5]]
    ev = b'\x00\xff\x51\x03\x07\xa1\x20\x00\xc0' + bytes([[0, 73, 11, 46, 12, 13][min(k, 5)]])
    for i, n in enumerate(notes): ev += bytes([0, 0x90, n, 100, 48 if k < 5 else 24 + 72 * (i == len(notes) - 1), 0x80, n, 0])
    ev += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


# the pack
def main():
    src = open(SRC + 'DataTables.java').read()
    num = lambda t: [int(v) for v in re.findall(r'-?\d+(?=L)', t)]
    tabs = {m[1]: num(m[2]) for m in re.finditer(r'public static final long\[\] (\w+) = \{([^}]*)\}', src)}
    tabs['secondWorldScenery'] = num(re.search(r'initSecondWorldScenery\(\) \{.*?return new long\[\] \{([^}]*)\}', src, re.S)[1])
    # rooms end at the next offset of ANY id in the file (the local tables of initSecondWorldScenery too)
    ends = sorted({v >> 32 for v in num(src) if v > 0} | {PACK})
    room = lambda v: ends[ends.index(v >> 32) + 1] - (v >> 32) - 9
    maps, ltab, lthr = levels([room(v) for v in tabs['levelMaps']])
    roles, E = art(), {}
    roles['bootResources'][3:5], roles['levelMaps'] = ((2, ltab), (2, lthr)), [(2, m) for m in maps]
    names = {}
    for k, l in roles.items():
        for i, (v, e) in enumerate(zip(tabs[k], l)):
            if e: E[v], names[v] = e, '%s[%d]' % (k, i)
    pack = bytearray(PACK)
    print('%-16s %7s %6s %6s' % ('entry', 'offset', 'size', 'room'))
    for v in sorted(E):
        (t, d), o = E[v], v >> 32
        print('%-16s %7d %6d %6d' % (names[v], o, len(d), room(v)))
        assert len(d) <= room(v), names[v] + ' does not fit'
        pack[o:o + 9 + len(d)] = struct.pack('>iIB', len(d), v & 0xffffffff, t) + d
    os.makedirs(OUT, exist_ok=True)
    open(OUT + 'data.spg', 'wb').write(pack)
    open(OUT + 'cUItext_en.bin', 'wb').write(texts())
    mids = re.findall(r'"/(\w+\.mid)"', open(SRC + 'MusicPlayer.java').read())
    for k, f in enumerate(mids): open(OUT + f, 'wb').write(midi(k))
    check(E, names, len(mids))


def check(E, names, nmid):  # read everything back
    p, sig = open(OUT + 'data.spg', 'rb').read(), b'\x89PNG\r\n\x1a\n'
    assert len(p) == PACK
    for v, (t, e) in E.items():
        assert struct.unpack_from('>iIB', p, v >> 32) == (len(e), v & 0xffffffff, t), names[v]
        d = p[(v >> 32) + 9:][:len(e)]
        tb, n = struct.unpack_from('>ih', d)
        assert d[:8] == sig if t == 1 else t != 11 or tb == 2 + 12 * n and d[4 + tb:12 + tb] == sig, names[v]
        if names[v].startswith('levelMaps'):  # a level: walk the cells, then the route chain from the start to the goal
            pos, cells = 1, []
            for _ in range(d[0]):
                ty, x, y, nd = struct.unpack_from('>bhhb', d, pos)
                np, pos = d[pos + 6 + 2 * nd], pos + 7 + 2 * nd
                cells.append((ty, (x, y), struct.unpack_from('>%dh' % nd, d, pos - 1 - 2 * nd), struct.unpack_from('>%dh' % (2 * np), d, pos)))
                pos += 4 * np
            c = cells[cells[0][2][0]]
            while c[2][0] != -1:
                assert cells[c[2][0]][0] == 2 and cells[c[2][0]][3][:2] == c[3][-2:], names[v]
                c = cells[c[2][0]]
            assert pos == len(d) and cells[0][0] == 1 and sum(c[0] == 7 for c in cells) > 1 and (4, c[3][-2:]) in [x[:2] for x in cells], names[v]
    tx, pos = open(OUT + 'cUItext_en.bin', 'rb').read(), 0
    for _ in range(252): pos += 2 + struct.unpack_from('>H', tx, pos)[0]
    assert pos == len(tx) < 10240
    print('ok: %d entries, pack %d bytes, texts %d bytes, %d midi files' % (len(E), len(p), len(tx), nmid))


if __name__ == '__main__':
    main()
