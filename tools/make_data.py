#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources: placeholder art (one-colour PNGs), cell
data, the font table, the texts, the game data (action tables, actor kinds, levels and their
spawns), the levels and short MIDI tracks. Run it from the repository root."""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
PX = 4096                 # world units per level pixel
TURN = 411776             # a full turn
MAX = 0x7fffffff
FAR = -(1 << 28)          # a minimum range that any overlap meets


def b(v): return struct.pack('>b', v)
def s(v): return struct.pack('>h', v)
def i(v): return struct.pack('>i', v)


def write(name, payload, header=True):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write((i(len(payload)) if header else b'') + payload)


def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def midi(note):
    track = bytes([0, 0x90, note, 100, 48, 0x80, note, 0, 0, 0xff, 0x2f, 0])
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


# Cells: colour and frames (width, height); frames but the floor's are centred on their point. Cell 0 also has
# one composite part built from its two frames, which buildFrames prerenders at the start.
CELLS = {
    0: ((60, 120, 255), [(12, 12), (4, 4)]),       # player
    1: ((30, 70, 30), [(16, 16)]),                 # floor tile
    2: ((128, 128, 128), [(320, 16), (16, 256), (48, 48)]),  # walls
    3: ((220, 40, 40), [(12, 12)]),                # chaser
    4: ((255, 120, 180), [(8, 8)]),                # health pickup
    5: ((255, 220, 0), [(8, 8)]),                  # score pickup
    6: ((255, 255, 255), [(4, 4)]),                # shot
    7: ((255, 140, 0), [(8, 8)]),                  # effects
    8: ((0, 200, 220), [(32, 32)]),                # exit
    9: ((150, 90, 40), [(24, 24)]),                # carrier
    10: ((160, 60, 200), [(8, 8)]),                # timer
    11: ((230, 0, 230), [(20, 20)]),               # circling boss
    12: ((150, 0, 40), [(20, 20)]),                # boss with the cycle
    13: ((255, 90, 90), [(10, 10)]),               # its children
}


def cell_data(cell, frames):
    out = i(-1) * 4 + s(len(frames))
    for w, h in frames:
        # floor tiles hang from their top left corner
        anchor = (0, 0) if cell == 1 else (w // 2, h // 2)
        out += s(0) + s(0) + s(w) + s(h) + s(anchor[0]) + s(anchor[1]) + b(0) + b(-1)
    if cell != 0:
        return out + s(0)
    # One part 12x12 made of frame 0 and frame 1 placed on it.
    return out + s(1) + s(12) + s(12) + s(6) + s(6) + s(2) + b(0) + b(-1) + s(6) + s(6) + b(0) + s(6) + s(2) + b(1)


# Action cells (bit i of the masks): the target action is 2i+1, the self action 2i.
EXIT, FIRE, BITE, SLAM, PICKUP, RIDE, SHOT_HIT, ENEMY_SHOT_HIT = 7, 13, 14, 19, 20, 23, 25, 27
ACTIONS = {
    # cell: (minTargets, maxTargets, minRange, maxRange, selfCooldown, targetCooldown)
    EXIT: (1, 1, FAR, 0, 0, 0),
    FIRE: (1, 1, FAR, MAX, 300, 0),
    BITE: (1, 1, FAR, 2 * PX, 1000, 0),
    SLAM: (1, 1, FAR, 4 * PX, 1500, 0),
    PICKUP: (1, 1, FAR, 0, 0, 0),
    RIDE: (1, 1, FAR, 0, 3000, 0),
    SHOT_HIT: (1, 1, FAR, 0, 0, 0),
    ENEMY_SHOT_HIT: (1, 1, FAR, 0, 0, 0),
}


def action_tables():
    attack = 1 << FIRE | 1 << BITE | 1 << SLAM
    move = 1 << EXIT | 1 << PICKUP | 1 << RIDE | 1 << SHOT_HIT | 1 << ENEMY_SHOT_HIT
    out = i(attack) + i(move) + b(0) + b(0)
    for cell in range(32):
        lo, hi, rmin, rmax, cself, ctarget = ACTIONS.get(cell, (0, 0, 0, 0, 0, 0))
        out += b(0) + i(lo) + i(hi) + i(rmin) + i(rmax) + s(cself) + s(ctarget)
    return out


def bit(*cells):
    v = 0
    for c in cells:
        v |= 1 << c
    return v


def kind(type_id, cell, behavior=0, traits=0, flags=0, health=1, min_health=0, power=0, ammo=0,
         life=0, revive=0, radius=4, reach=0, speed=0, turn=MAX, jump=0, arc=0, directions=TURN,
         stun=0, blink=0, exit_distance=0, exit_drop=0, pickup=(-1, 0), projectile=-1, death=-1,
         drop=-1, launch=-1, launch_offset=0, active=0, passive=0, states=(0, 1), frame=0, loop=400,
         state_flags=None):
    out = b(type_id) + b(behavior) + b(1) + i(traits) + i(flags) + s(health) + s(min_health) + s(power)
    for v in (ammo, life, revive, radius * PX, reach * PX, speed * PX, turn, jump * PX, arc, directions,
              1, 2, TURN // 8, 0, stun, blink, exit_distance * PX, exit_drop * PX, pickup[1],
              launch_offset * PX, 0, 0):
        out += i(v)
    out += b(pickup[0]) + b(projectile) + b(death) + b(drop) + b(launch) + b(0)
    out += i(active) + i(passive) + b(cell) + b(-1) + b(0) + b(-1) + b(0)
    count = max(states) + 1
    out += b(count)
    for st in range(count):
        out += (b(1) + b(1) + b(frame)) if st in states else b(0)
    # leave set, leave clear, duration, enter set, enter clear: one int per state each
    table = [[0] * count for _ in range(5)]
    for st in range(count):
        table[2][st] = loop
    for st, (enter_set, enter_clear, duration) in (state_flags or {}).items():
        table[3][st], table[4][st], table[2][st] = enter_set, enter_clear, duration
        table[1][st] = enter_set
    for row in table:
        for v in row:
            out += i(v)
    return out


PLAYER, EXIT_KIND, TIMER, HEALTH, SCORE, SHOT, ENEMY_SHOT, LAUNCH, BURST = 0, 10, 12, 20, 21, 30, 31, 40, 41
CARRIER, CHASER, CIRCLER, CYCLER, CHILD = 27, 61, 64, 71, 73
KINDS = [
    # player (drawn with the composite frame 2 of cell 0): special (traits 0 and 2), turn mode
    # (2), revivable (11); dies through state 2, whose end calls kill again to revive, and which
    # switches off its actions and keeps it from being targeted (bits 12 and 13) till then;
    # state 0 clears the dead bit 23 and the end-of-move kill bit 2 that an exit jump leaves;
    # state 3 (stun) ends by bit 0
    kind(PLAYER, 0, behavior=1, traits=1 | 4 | 1 << 11, health=100, power=10, revive=2000, radius=6,
         speed=60, turn=TURN, jump=120, arc=-2, blink=100, projectile=SHOT, launch=LAUNCH,
         launch_offset=8, active=bit(FIRE, EXIT, PICKUP, RIDE), passive=bit(BITE, SLAM, ENEMY_SHOT_HIT),
         states=(0, 1, 2, 3, 4, 6, 10), frame=2,
         state_flags={0: (0, 1 << 23 | 1 << 2, 400), 2: (1 << 1 | 3 << 12, 0, 600), 3: (1, 0, 300)}),
    # an exit: the jumper lands on the ground 40 pixels across it (no drop), where its last move
    # ends it (flag 2 from the jump)
    kind(EXIT_KIND, 8, radius=16, exit_distance=40, passive=bit(EXIT)),
    # runs out after 90 s and fails the level (trait 1, flag 30)
    kind(TIMER, 10, traits=1 << 1, flags=1 << 30, life=90000),
    kind(HEALTH, 4, radius=4, pickup=(0, 30), passive=bit(PICKUP)),
    kind(SCORE, 5, radius=4, pickup=(1, 5), passive=bit(PICKUP)),
    # shots end where they stop (flag 2) and burst on a hit
    kind(SHOT, 6, flags=1 << 2, power=10, radius=2, speed=160, death=BURST, active=bit(SHOT_HIT)),
    kind(ENEMY_SHOT, 6, flags=1 << 2, power=8, radius=2, speed=100, death=BURST, active=bit(ENEMY_SHOT_HIT)),
    # the launch effect follows its shot (behaviour 5); effects end with their animation (bit 1)
    kind(LAUNCH, 7, behavior=5, radius=1, states=(0,), state_flags={0: (1 << 1, 0, 200)}),
    kind(BURST, 7, radius=1, states=(0,), state_flags={0: (1 << 1, 0, 300)}),
    kind(CARRIER, 9, radius=12, speed=50, passive=bit(RIDE)),
    kind(CHASER, 3, behavior=2, health=30, power=5, radius=6, speed=30, directions=8, stun=300,
         drop=SCORE, active=bit(BITE), passive=bit(FIRE, SHOT_HIT)),
    # circles the player (behaviour 3) under continuous steering (flag 29), stepping round walls
    # (flag 28), until weakened
    kind(CIRCLER, 11, behavior=3, flags=1 << 29 | 1 << 28, health=40, min_health=10, power=10, radius=10,
         reach=80, speed=40, turn=TURN, directions=8, active=bit(SLAM), passive=bit(FIRE, SHOT_HIT)),
    kind(CYCLER, 12, behavior=4, health=50, min_health=10, radius=10, speed=200, turn=TURN, jump=200,
         projectile=ENEMY_SHOT, passive=bit(FIRE, SHOT_HIT)),
    kind(CHILD, 13, health=20, radius=5, speed=80, jump=100, passive=bit(FIRE, SHOT_HIT)),
]


def spawn(kind_id, x, y, heading=0, hit=(0, 0)):
    return b(kind_id) + i(x * PX) + i(y * PX) + i(heading) + i(hit[0] * PX) + i(hit[1] * PX)


LEVELS = [
    (90, [spawn(PLAYER, 40, 40), spawn(CHASER, 250, 60), spawn(CHASER, 260, 200),
          spawn(HEALTH, 60, 200), spawn(SCORE, 100, 200), spawn(SCORE, 120, 200),
          spawn(EXIT_KIND, 220, 130, 0, (16, 16)), spawn(CARRIER, 40, 170),
          spawn(TIMER, 300, 8), spawn(CIRCLER, 280, 230)]),
    (91, [spawn(PLAYER, 40, 200), spawn(CYCLER, 160, 60, TURN // 4), spawn(HEALTH, 290, 220)]),
]


# A 20x16 grid of 16-pixel cells: a border bitmap (shape kind 1) and, with block, a 3x3
# rectangle (shape kind 2), each drawn by a wall item.
def level(w, h, block):
    items = [(160, 8, 0), (160, 248, 0), (8, 128, 1), (312, 128, 1)] + ([(152, 120, 2)] if block else [])
    out = b(1) + b(0) + s(0) + s(len(items)) + s(0)
    for x, y, frame in items:
        out += s(x) + s(y) + b(2) + b(frame)
    out += s(w) + s(h) + i(16 * PX) + i(16 * PX)
    bits = bytearray((w * h + 7) >> 3)
    for y in range(h):
        for x in range(w):
            if x in (0, w - 1) or y in (0, h - 1):
                n = x + y * w
                bits[n >> 3] |= 0x80 >> (n & 7)
    out += b(2 if block else 1) + b(1) + bytes(bits)
    return out + (b(2) + s(8) + s(6) + s(3) + s(3) if block else b'')


def main():
    os.makedirs(OUT, exist_ok=True)
    for cell, (rgb, frames) in CELLS.items():
        write(str(cell), png(max(w for w, _ in frames), max(h for _, h in frames), rgb))
        write(str(31 + cell), cell_data(cell, frames))
    write('30', png(8, 8, (60, 120, 255)))
    write('font', b(1) + b(0) + b(0) + b(8), header=False)
    texts = [''] * 66
    texts[:9] = ['Score ', 'Lives ', 'Level won', 'Level lost', 'Game over', 'Game complete',
                 'Sound on', 'Sound off', 'Exit']
    texts[53], texts[62], texts[64], texts[65] = 'Boss beaten', 'Extra life', 'Turn mode on', 'Turn mode off'
    write('texts', s(len(texts)) + b''.join(s(len(t)) + t.encode() for t in texts))
    data = action_tables() + b(len(KINDS)) + b''.join(KINDS) + b(len(LEVELS))
    for res, spawns in LEVELS:
        data += s(res) + b(len(spawns)) + b''.join(spawns)
        write(str(res), level(20, 16, res == 90))
    write(str(100), data)
    for track in range(101, 115):
        write(str(track), midi(48 + track - 101))


main()
