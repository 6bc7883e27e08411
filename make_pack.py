#!/usr/bin/env python3
"""Writes src/main/resources/p.dat (the resource pack) and the silent tracks 0.mid to 4.mid.

The pack is 51 entries, each a 5-digit ASCII length and that many bytes; each entry is stored
so that HanDynastyCanvas.descrambleResource gives back the bytes below. All art is blank
placeholder art: plain one-colour PNGs of the size the game draws them at."""
import os, random, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'src', 'main', 'resources')
UNIT_COLORS = [4182, 10095, 21658, 815793, 4041949]


def png(width, height, palette, index=lambda x, y: 0):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = b''.join(b'\0' + bytes(index(x, y) for x in range(width)) for y in range(height))
    plte = b''.join(struct.pack('>I', c)[1:] for c in palette)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', plte) + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def level(level_id):
    """Map 15x14 (a terrain code a tile: 0 plain, 1 forest, 2 mountain, 3 water), granaries
    (x, y, stock) and units (side, type, x, y, force, command, military force, physical force,
    provisions); the enemy grows with the campaign."""
    rnd = random.Random(level_id)
    terrain = [0 if y < 2 or y > 11 else rnd.choice([0] * 8 + [1, 1, 2, 3]) for y in range(14) for x in range(15)]
    granaries = [(rnd.randrange(15), rnd.randrange(4, 10), 20 + 5 * level_id) for _ in range(2)]
    for x, y, _ in granaries:
        terrain[y * 15 + x] = 0
    units = [(0, t, 3 + 2 * i, 12 + i % 2, 600, 70, 70, 100, 10) for i, t in enumerate([0, 1, 2, 3, 5])]
    for i in range(3 + level_id // 4):
        units.append((1, rnd.randrange(5), (1 + 3 * i) % 15, i // 5, 200 + 25 * level_id, 40 + 2 * level_id, 40 + 2 * level_id, 60 + 3 * level_id, 10))
    data = bytes([15, 14] + terrain + [len(granaries)])
    for x, y, stock in granaries:
        data += bytes([x, y]) + struct.pack('>H', stock)
    data += bytes([len(units)])
    for side, kind, x, y, force, command, military, physical, provisions in units:
        data += bytes([side, kind, x, y, 128 | force >> 8, force & 255, command, military, physical, provisions])
    return data


def tiles(x, y):
    # terrain tiles at 0 to 79 (plain, forest, mountain, water, granary), then the panel's
    # corner at 180, background at 198, side edge at 234 and top edge at 252
    for start, colour in ((0, 1), (16, 2), (32, 3), (48, 4), (64, 5), (180, 6), (198, 7), (234, 8), (252, 8)):
        if start <= x < start + 16:
            return colour
    return 0


def stored(data):
    """Undoes descrambleResource: its swap of the bytes at length-8 last, then its first-8 shuffle."""
    data = bytearray(data)
    end = len(data) - 8
    data[end:end + 4] = bytes([data[end + 1], data[end + 3], data[end], data[end + 2]])
    data[0:8] = bytes([data[1], data[3], data[5], data[7], data[0], data[2], data[4], data[6]])
    return bytes(data)


def main():
    blank = png(1, 1, [0])
    entries = [blank] * 51
    entries[0] = png(240, 320, [0x203040])
    for i in (6, 7, 8, 9, 10):
        entries[i] = png(176, 115, [0x102030 * (i - 5)])
    entries[12] = png(128, 128, [0xA02020])
    entries[13] = png(90, 90, [0x303030 + 0x181818 * r for r in range(6)], lambda x, y: y // 15)
    entries[50] = png(90, 90, [0x806020 + 0x141414 * r for r in range(6)], lambda x, y: y // 15)
    for level_id in range(19):
        entries[14 + level_id] = level(level_id)
    entries[33] = png(96, 16, UNIT_COLORS, lambda x, y: x // 16 % 5)
    entries[40] = png(268, 16, [0, 0x4C8C3C, 0x1E5A1E, 0x8C6E46, 0x2850B4, 0xC8A03C, 0x5A3C1E, 0x2A1E14, 0x7A5A30], tiles)
    entries[48] = png(176, 106, [0x400000])
    entries[49] = png(28, 12, [0x808080, 0x20C040], lambda x, y: x // 14)
    with open(os.path.join(OUT, 'p.dat'), 'wb') as f:
        for data in entries:
            f.write(b'%05d' % len(data) + stored(data))
    # silent tracks: a tempo, then the end of the track four bars later
    track = b'\0\xff\x51\x03\x07\xa1\x20\x8c\x00\xff\x2f\x00'
    for n in range(5):
        with open(os.path.join(OUT, '%d.mid' % n), 'wb') as f:
            f.write(b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)


main()
