"""Makes the sample WAVs (res/raw preset 1), preset zips 2 and 3, icons, banners and preview files.
Run from the repo root: python3 stubs/server/make_content.py"""
import io, math, random, struct, wave, zipfile, zlib, os
SR, RAW, C = 22050, 'src/main/res/raw', 'stubs/server/content'

def synth(kind, f, dur, seed=1):
    rnd, n, out, prev, ph = random.Random(seed), int(SR * dur), [], 0.0, 0.0
    for i in range(n):
        t = i / SR
        if kind == 'kick':   # sine sweeping from 3f down to f
            ph += 2 * math.pi * (f + 2 * f * math.exp(-t * 30)) / SR; v = math.sin(ph) * math.exp(-t * 9)
        elif kind == 'noise':  # f = decay rate; high-passed when f > 30
            x = rnd.uniform(-1, 1); v = (x - prev if f > 30 else x) * math.exp(-t * f); prev = x
        elif kind == 'snare':
            v = (0.6 * rnd.uniform(-1, 1) + 0.5 * math.sin(2 * math.pi * f * t)) * math.exp(-t * 18)
        elif kind == 'clap':
            v = rnd.uniform(-1, 1) * math.exp(-((t % 0.03) if t < 0.09 else t - 0.06) * 40)
        elif kind == 'loop':  # steady chord, whole cycles, for looping
            v = 0.4 * sum(math.sin(2 * math.pi * f * k * t) for k in (1, 1.5, 2))
        else:  # 'tone': note with a harmonic, decaying
            v = (math.sin(2 * math.pi * f * t) + 0.3 * math.sin(4 * math.pi * f * t)) * math.exp(-t * 7)
        v *= 1 if kind == 'loop' else min(1, (n - i) / 110)  # 5 ms fade-out, no click
        out.append(int(max(-1, min(1, 0.8 * v)) * 32767))
    b = io.BytesIO()
    with wave.open(b, 'wb') as w:
        w.setnchannels(1); w.setsampwidth(2); w.setframerate(SR); w.writeframes(struct.pack('<%dh' % n, *out))
    return b.getvalue()

def png(rgb, w=64, h=64):
    ch = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    return b'\x89PNG\r\n\x1a\n' + ch(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) + ch(b'IDAT', zlib.compress(raw)) + ch(b'IEND', b'')

P1 = [('kick', 50, .35), ('snare', 190, .25), ('noise', 60, .15), ('noise', 12, .4), ('clap', 0, .3), ('tone', 110, .35),
      ('tone', 165, .3), ('tone', 55, .4), ('tone', 262, .3), ('tone', 330, .3), ('tone', 392, .3), ('loop', 220, .4)]
P2 = [('dh_kick', 'kick', 45, .4), ('dh_clap', 'clap', 0, .25), ('dh_hat', 'noise', 80, .15), ('dh_ohat', 'noise', 9, .35),
      ('dh_shaker', 'noise', 40, .2), ('dh_bass1', 'tone', 65, .4), ('dh_bass2', 'tone', 73, .4), ('dh_bass3', 'tone', 87, .4),
      ('dh_chord1', 'tone', 294, .35), ('dh_chord2', 'tone', 349, .35), ('dh_chord3', 'tone', 440, .35), ('dh_pad', 'loop', 150, .4)]
P3 = [('tl_808', 'kick', 38, .4), ('tl_snare', 'snare', 240, .2), ('tl_hat', 'noise', 120, .15), ('tl_roll', 'noise', 30, .2),
      ('tl_rim', 'tone', 880, .15), ('tl_perc', 'tone', 523, .2), ('tl_bell1', 'tone', 659, .3), ('tl_bell2', 'tone', 784, .3),
      ('tl_sub1', 'tone', 49, .4), ('tl_sub2', 'tone', 58, .4), ('tl_lead', 'tone', 988, .25), ('tl_drone', 'loop', 100, .4)]

if __name__ == '__main__':
    for i, (k, f, d) in enumerate(P1):
        open('%s/preset1_pad%02d.wav' % (RAW, i + 1), 'wb').write(synth(k, f, d, i))
    for sub in ('presets', 'icons', 'previews'):
        os.makedirs('%s/%s' % (C, sub), exist_ok=True)
    for pid, pads in (('2', P2), ('3', P3)):
        with zipfile.ZipFile('%s/presets/%s.zip' % (C, pid), 'w', zipfile.ZIP_DEFLATED) as z:
            for i, (name, k, f, d) in enumerate(pads):
                z.writestr(name + '.wav', synth(k, f, d, 50 + i))
    for name, rgb in (('icons/1', (40, 90, 220)), ('icons/2', (140, 60, 200)), ('icons/3', (220, 50, 50)),
                      ('previews/1', (40, 90, 220)), ('previews/2', (140, 60, 200)), ('previews/3', (220, 50, 50))):
        open('%s/%s.png' % (C, name), 'wb').write(png(rgb))
    for i, rgb in enumerate(((30, 160, 90), (230, 190, 40), (230, 120, 30), (30, 150, 200))):
        open('%s/previews/banner%d.png' % (C, i + 1), 'wb').write(png(rgb, 128, 48))
    open('%s/previews/demo.wav' % C, 'wb').write(synth('tone', 440, .5, 0))
