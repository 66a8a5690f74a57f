# Media generators (Matroska stream with PCM audio + PGS subtitles, PNG logos) for the stand-in TV server, for development and tests.
import array
import math
import struct
import sys
import zlib


# ---------------------------------------------------------------- PNG

def png(width, height, rgb):
    """A solid-colour RGB PNG."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    row = b"\x00" + bytes(rgb) * width  # filter type 0 per row
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height))
            + chunk(b"IEND", b""))


def hex_rgb(value):
    value = value.lstrip("#")
    return tuple(int(value[i:i + 2], 16) for i in (0, 2, 4))


# ---------------------------------------------------------------- EBML

def vint(n):
    """EBML variable-size integer (element data size)."""
    for length in range(1, 9):
        if n < (1 << (7 * length)) - 1:
            return (n | (1 << (7 * length))).to_bytes(length, "big")
    raise ValueError("size too large")


def el(ident, payload):
    """One element: id bytes, size, payload (bytes, str, int or float)."""
    if isinstance(payload, str):
        payload = payload.encode("utf-8")
    elif isinstance(payload, float):
        payload = struct.pack(">d", payload)
    elif isinstance(payload, int):
        payload = payload.to_bytes(max(1, (payload.bit_length() + 7) // 8), "big")
    return ident.to_bytes((ident.bit_length() + 7) // 8, "big") + vint(len(payload)) + payload


def master(ident, *children):
    return el(ident, b"".join(children))


EBML, SEGMENT, INFO, TRACKS, TRACK_ENTRY, CLUSTER = 0x1A45DFA3, 0x18538067, 0x1549A966, 0x1654AE6B, 0xAE, 0x1F43B675
SIMPLE_BLOCK, TIMECODE, AUDIO = 0xA3, 0xE7, 0xE1
CUES, CUE_POINT, CUE_TIME, CUE_TRACK_POSITIONS, CUE_TRACK, CUE_CLUSTER_POSITION = 0x1C53BB6B, 0xBB, 0xB3, 0xB7, 0xF7, 0xF1


# ---------------------------------------------------------------- PGS

def ycrcb(rgb, alpha):
    """BT.601 full-range conversion, the inverse of what PGS decoders apply."""
    r, g, b = rgb
    y = 0.299 * r + 0.587 * g + 0.114 * b
    clamp = lambda v: max(0, min(255, int(round(v))))
    return bytes([clamp(y), clamp(128 + (r - y) / 1.402), clamp(128 + (b - y) / 1.772), alpha])


def rle_line(pixels):
    """PGS run-length coding of one row of palette indexes, ending with 00 00."""
    out, i = bytearray(), 0
    while i < len(pixels):
        colour, run = pixels[i], 1
        while i + run < len(pixels) and pixels[i + run] == colour and run < 16383:
            run += 1
        if colour != 0 and run < 3:
            out += bytes([colour]) * run
        else:
            flags = (0x80 if colour else 0) | (0x40 if run > 63 else 0)
            out += bytes([0, flags | (run >> 8 if run > 63 else run)])
            if run > 63:
                out.append(run & 0xFF)
            if colour:
                out.append(colour)
        i += run
    return bytes(out + b"\x00\x00")


def segment(kind, data):
    return bytes([kind]) + struct.pack(">H", len(data)) + data


def pgs_display_set(plane, number, label=None):
    """A PGS display set: composition, window, (palette, object), end.
    With label=(w, h, fill_rgb, border_rgb) a framed rectangle is shown at the bottom centre;
    with None the screen is cleared."""
    pw, ph = plane
    if label is None:
        return (segment(0x16, struct.pack(">HHBHBBBB", pw, ph, 0x10, number, 0x00, 0, 0, 0))
                + segment(0x80, b""))
    w, h, fill, border = label
    x, y = (pw - w) // 2, ph - h - 60
    comp = struct.pack(">HHBHBBBB", pw, ph, 0x10, number, 0x80, 0, 0, 1) + struct.pack(">HBBHH", 0, 0, 0, x, y)
    window = struct.pack(">BBHHHH", 1, 0, x, y, w, h)
    palette = b"\x00\x00" + b"\x00" + ycrcb((0, 0, 0), 0) + b"\x01" + ycrcb(fill, 255) + b"\x02" + ycrcb(border, 255)
    rows = []
    for row in range(h):
        edge = row < 3 or row >= h - 3
        rows.append(rle_line([2] * w if edge else [2] * 3 + [1] * (w - 6) + [2] * 3))
    rle = b"".join(rows)
    obj = struct.pack(">HBB", 0, 0, 0xC0) + (len(rle) + 4).to_bytes(3, "big") + struct.pack(">HH", w, h) + rle
    return (segment(0x16, comp) + segment(0x17, window) + segment(0x14, palette)
            + segment(0x15, obj) + segment(0x80, b""))


# ---------------------------------------------------------------- Matroska stream

class MkvStream:
    """A Matroska file: two PCM audio tracks (sine tones) and one PGS subtitle track,
    one 1-second Cluster per second, built lazily. All sizes are known, so the total length is too, and
    Cues ahead of the first Cluster (one per subtitle period) make the file seekable."""
    BLOCKS_PER_SECOND = 4

    def __init__(self, cfg, duration_s=None):
        self.cfg = cfg
        self.duration = int(duration_s or cfg["stream"]["duration_s"])
        s = cfg["stream"]
        self.rate, self.audio = s["sample_rate"], s["audio"]
        self.sub_track = len(self.audio) + 1
        self.every, self.show = s["subtitle_every_s"], s["subtitle_show_s"]
        w, h = s["subtitle_size"]
        self.label = (w, h, hex_rgb(s["subtitle_colour"]), hex_rgb(s["subtitle_border"]))
        self.second = [self._tone(a["tone_hz"], s["amplitude"]) for a in self.audio]
        self.sizes = self._cluster_sizes()
        self.header = self._header()

    def _tone(self, hz, amplitude):
        # An integer frequency fits whole periods into one second, so this buffer repeats seamlessly.
        samples = array.array("h", (int(amplitude * math.sin(2 * math.pi * hz * n / self.rate)) for n in range(self.rate)))
        if sys.byteorder == "big":
            samples.byteswap()
        return samples.tobytes()

    def _header(self):
        tracks = []
        for i, a in enumerate(self.audio, 1):
            tracks.append(master(TRACK_ENTRY, el(0xD7, i), el(0x73C5, i), el(0x83, 2), el(0x86, "A_PCM/INT/LIT"),
                                 el(0x22B59C, a["lang"]), el(0x88, 1 if i == 1 else 0), el(0x9C, 0),
                                 master(AUDIO, el(0xB5, float(self.rate)), el(0x9F, 1), el(0x6264, 16))))
        tracks.append(master(TRACK_ENTRY, el(0xD7, self.sub_track), el(0x73C5, self.sub_track), el(0x83, 0x11),
                             el(0x86, "S_HDMV/PGS"), el(0x22B59C, self.cfg["stream"]["subtitle_lang"]),
                             el(0x88, 1), el(0x9C, 0)))
        info = master(INFO, el(0x2AD7B1, 1_000_000), el(0x4489, float(self.duration * 1000)),
                      el(0x4D80, "velrevel stub"), el(0x5741, "velrevel stub"))
        head = info + master(TRACKS, *tracks)
        # Cluster positions count from the Segment's data, which the Cues precede; a position takes
        # a fixed 8 bytes, so the Cues' size does not depend on the positions in it.
        return head + self._cues(len(head) + len(self._cues(0)))

    def _cues(self, first_cluster):
        points, pos = [], first_cluster
        for sec, size in enumerate(self.sizes):
            if sec % self.every == 0:
                points.append(master(CUE_POINT, el(CUE_TIME, sec * 1000),
                                     master(CUE_TRACK_POSITIONS, el(CUE_TRACK, 1), el(CUE_CLUSTER_POSITION, pos.to_bytes(8, "big")))))
            pos += size
        return master(CUES, *points)

    @staticmethod
    def _block(track, rel_ms, data):
        return el(SIMPLE_BLOCK, bytes([0x80 | track]) + struct.pack(">hB", rel_ms, 0x80) + data)

    def cluster(self, sec):
        parts = [el(TIMECODE, sec * 1000)]
        if sec % self.every == 0:
            parts.append(self._block(self.sub_track, 0, pgs_display_set((1280, 720), (sec // self.every * 2) & 0xFFFF, self.label)))
        elif sec % self.every == self.show:
            parts.append(self._block(self.sub_track, 0, pgs_display_set((1280, 720), (sec // self.every * 2 + 1) & 0xFFFF)))
        step, size = 1000 // self.BLOCKS_PER_SECOND, len(self.second[0]) // self.BLOCKS_PER_SECOND
        for b in range(self.BLOCKS_PER_SECOND):
            for t, pcm in enumerate(self.second, 1):
                parts.append(self._block(t, b * step, pcm[b * size:(b + 1) * size]))
        return master(CLUSTER, *parts)

    def _cluster_sizes(self):
        # Cluster sizes depend only on the subtitle kind and the timecode's byte length, so a few
        # sample clusters give the size of all of them without building 200 MB.
        known, sizes = {}, []
        for sec in range(self.duration):
            r = sec % self.every
            key = (0 if r == 0 else 1 if r == self.show else 2, len(el(TIMECODE, sec * 1000)))
            if key not in known:
                known[key] = len(self.cluster(sec))
            sizes.append(known[key])
        return sizes

    def _body_length(self):
        return len(self.header) + sum(self.sizes)

    def length(self):
        body = self._body_length()
        return len(self._ebml_header()) + 4 + len(vint(body)) + body

    @staticmethod
    def _ebml_header():
        return master(EBML, el(0x4286, 1), el(0x42F7, 1), el(0x42F2, 4), el(0x42F3, 8),
                      el(0x4282, "matroska"), el(0x4287, 4), el(0x4285, 2))

    def chunks(self):
        """Yields the file piece by piece: headers, then one Cluster per second."""
        yield self._ebml_header() + SEGMENT.to_bytes(4, "big") + vint(self._body_length()) + self.header
        for sec in range(self.duration):
            yield self.cluster(sec)
