#!/usr/bin/env python3
"""Stand-in for the app's backend, which can't be had here: a small working replacement on this
machine, serving the contract the app's ServerClient, AuthManager and health check speak.

- Noise jobs: multipart upload, a queue with progress, dedupe on clientJobId, results as 16-bit
  PCM WAV (ffmpeg decodes any upload; ffmpeg's afftdn gives the denoised voice, the residual is
  the background, the voice split at its pauses gives one stem per speaker).
- Generate: speech through espeak-ng, music synthesised from the prompt by ffmpeg.
- Accounts: HS256 JWTs from the auth endpoints, checked on every bearer call; credits from a
  ledger (monthly free allowance, 1 credit per 10 s of audio).
- Packs and the stock library from data files; brand kits per user; a health endpoint.

Play purchases and ad rewards are verified by Google's services, which are not rebuilt: purchase
verification always refuses, and no reward is ever granted.

usage: python3 stubs/server/server.py [--port 8787] [--host 127.0.0.1]
The app is pointed here with the Java system property noiseremover.server=http://127.0.0.1:8787.
"""
import argparse
import array
import base64
import hashlib
import hmac
import json
import math
import os
import queue
import secrets
import shutil
import struct
import subprocess
import tempfile
import threading
import time
import urllib.parse
import wave
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
LIBRARY_TSV = os.path.join(HERE, "..", "..", "src", "main", "assets", "library-index.tsv")
DEEP_LINK = "noiseremover://auth"
FREE_MONTHLY = 60            # credits, i.e. 10 minutes of audio
SECONDS_PER_CREDIT = 10
REWARD_CREDITS, REWARDS_PER_DAY = 30, 3
MAX_UPLOAD = 512 * 1024 * 1024
PAGE_SIZE = 30
PRODUCTS = {"credits_small": 100, "credits_large": 600, "minutes_60": 360, "minutes_300": 1800}
PRICES = {"credits_small": "€1.99", "credits_large": "€8.99", "minutes_60": "€4.99",
          "minutes_300": "€19.99", "unlimited_monthly": "€9.99"}

SECRET = os.environ.get("NR_SERVER_SECRET", "").encode() or secrets.token_bytes(32)
WORK = tempfile.mkdtemp(prefix="nr-server-")
LOCK = threading.RLock()
USERS = {}          # sub -> account
JOBS = {}           # job id -> job
DEDUPE = {}         # (sub, clientJobId) -> job id
PENDING = []        # job ids waiting, in order
RUNNING = []        # the job id being worked on
WORK_QUEUE = queue.Queue()


class HttpError(Exception):
    def __init__(self, code, message, **extra):
        super().__init__(message)
        self.code, self.body = code, dict(error=message, **extra)


def now_ms():
    return int(time.time() * 1000)


# ---------------------------------------------------------------- tokens

def b64url(data):
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode()


def unb64url(text):
    return base64.urlsafe_b64decode(text + "=" * (-len(text) % 4))


def issue_token(sub, name, days=30):
    head = b64url(json.dumps({"alg": "HS256", "typ": "JWT"}).encode())
    body = b64url(json.dumps({"sub": sub, "name": name, "exp": int(time.time()) + days * 86400}).encode())
    sig = b64url(hmac.new(SECRET, f"{head}.{body}".encode(), hashlib.sha256).digest())
    with LOCK:
        account(sub)["name"] = name
    return f"{head}.{body}.{sig}"


def check_token(token):
    """The claims of a token this server signed and that has not expired, else None."""
    try:
        head, body, sig = token.split(".")
        want = b64url(hmac.new(SECRET, f"{head}.{body}".encode(), hashlib.sha256).digest())
        if not hmac.compare_digest(want, sig):
            return None
        if json.loads(unb64url(head)).get("alg") != "HS256":
            return None
        claims = json.loads(unb64url(body))
        return claims if claims.get("exp", 0) > time.time() and claims.get("sub") else None
    except Exception:
        return None


# ---------------------------------------------------------------- credits

def account(sub):
    return USERS.setdefault(sub, {"name": "", "ledger": [], "owned": set(), "brand": None,
                                  "tokens": set(), "unlimitedUntil": 0})


def month_of(ms):
    return time.strftime("%Y-%m", time.gmtime(ms / 1000))


def wallet(acc):
    balance = free_used = used_seconds = rewards_today = 0
    month, today = month_of(now_ms()), time.strftime("%Y-%m-%d", time.gmtime())
    for row in acc["ledger"]:
        balance += row["credits"] if row["kind"] in ("purchase", "reward") else -row.get("fromBalance", 0)
        if row["kind"] == "spend" and month_of(row["at"]) == month:
            free_used += row.get("fromFree", 0)
            used_seconds += row.get("seconds", 0)
        if row["kind"] == "reward" and time.strftime("%Y-%m-%d", time.gmtime(row["at"] / 1000)) == today:
            rewards_today += 1
    unlimited = acc["unlimitedUntil"] > now_ms()
    return {"balance": balance, "freeLeft": max(0, FREE_MONTHLY - free_used), "freeMonthly": FREE_MONTHLY,
            "rewardCredits": REWARD_CREDITS, "rewardsLeftToday": max(0, REWARDS_PER_DAY - rewards_today),
            "unlimitedUntil": acc["unlimitedUntil"], "unlimited": unlimited,
            "prices": PRICES, "products": PRODUCTS, "usedSeconds": used_seconds}


def usage(acc):
    w = wallet(acc)
    return {"usedSeconds": w["usedSeconds"], "freeSeconds": FREE_MONTHLY * SECONDS_PER_CREDIT,
            "extraSeconds": w["balance"] * SECONDS_PER_CREDIT, "unlimited": w["unlimited"]}


def charge(acc, credits, note, seconds=0, short_error=None):
    """Spends free credits first, then the balance; unlimited accounts spend nothing."""
    w = wallet(acc)
    row = {"at": now_ms(), "kind": "spend", "credits": -credits, "note": note, "seconds": seconds,
           "fromFree": 0, "fromBalance": 0}
    if not w["unlimited"]:
        if w["freeLeft"] + w["balance"] < credits:
            raise HttpError(402, short_error or "Not enough credits", needed=credits,
                            balance=w["freeLeft"] + w["balance"])
        row["fromFree"] = min(credits, w["freeLeft"])
        row["fromBalance"] = credits - row["fromFree"]
    else:
        row["credits"] = 0
    acc["ledger"].append(row)


def credits_for_seconds(seconds):
    return max(1, math.ceil(seconds / SECONDS_PER_CREDIT))


def verify_with_play(product_id, purchase_token):
    """Google Play's purchase verification is not rebuilt: nothing is ever verified as paid."""
    return False


# ---------------------------------------------------------------- audio

def ffmpeg(*args):
    r = subprocess.run(["ffmpeg", "-v", "error", "-y", *args], capture_output=True)
    if r.returncode != 0:
        raise RuntimeError(r.stderr.decode(errors="replace")[-400:])


def read_wav(path):
    with wave.open(path, "rb") as w:
        rate, ch = w.getframerate(), w.getnchannels()
        data = array.array("h", w.readframes(w.getnframes()))
    return rate, ch, data


def write_wav(path, rate, ch, samples):
    with wave.open(path, "wb") as w:
        w.setnchannels(ch)
        w.setsampwidth(2)
        w.setframerate(rate)
        w.writeframes(samples.tobytes())


def decode(src, dst):
    """Any format ffmpeg reads, to 16-bit PCM WAV, mono or stereo at the source rate."""
    ffmpeg("-i", src, "-vn", "-af", "aformat=sample_fmts=s16:channel_layouts=mono|stereo",
           "-c:a", "pcm_s16le", dst)


def noise_floor_db(path):
    """The level of the quietest tenth of the file's 50 ms windows, in dBFS."""
    rate, ch, data = read_wav(path)
    win = max(1, rate // 20) * ch
    levels = sorted(math.sqrt(sum(s * s for s in data[i:i + win]) / max(1, len(data[i:i + win])))
                    for i in range(0, len(data), win))
    quiet = levels[len(levels) // 10] if levels else 0
    return 20 * math.log10(max(quiet, 1) / 32768)


def filter_delay(rate, chain):
    """How many samples the filter chain delays its output: measured on a click at this rate."""
    click = array.array("h", bytes(rate))                     # half a second
    for i in range(rate // 4, rate // 4 + rate // 100):
        click[i] = 20000 if (i // 20) % 2 else -20000
    probe, out = os.path.join(WORK, f"click-{rate}.wav"), os.path.join(WORK, f"click-{rate}-out.wav")
    write_wav(probe, rate, 1, click)
    ffmpeg("-i", probe, "-af", chain, "-c:a", "pcm_s16le", out)
    _, _, heard = read_wav(out)
    onset = next((i for i, v in enumerate(heard) if abs(v) > 10000), rate // 4)
    return max(0, onset - rate // 4)


def denoise(src, dst, quality):
    """ffmpeg's FFT denoiser, told the noise floor measured in the file itself; its output is
    shifted back by the filter's own delay, so the voice lines up with the original."""
    reduction = {"fast": 12, "balanced": 24, "best": 36}.get(quality, 24)
    floor = max(-80, min(-20, round(noise_floor_db(src))))
    chain = f"afftdn=nr={reduction}:nf={floor}"
    with wave.open(src, "rb") as w:
        lag = filter_delay(w.getframerate(), chain)
    ffmpeg("-i", src, "-af", f"{chain},atrim=start_sample={lag},asetpts=PTS-STARTPTS,apad=pad_len={lag}",
           "-c:a", "pcm_s16le", dst)


def residual(src, voice, dst):
    rate, ch, a = read_wav(src)
    _, _, b = read_wav(voice)
    n = min(len(a), len(b))
    out = array.array("h", (max(-32768, min(32767, x - y)) for x, y in zip(a[:n], b[:n])))
    write_wav(dst, rate, ch, out)


def split_speakers(voice, speakers, out_paths):
    """Cuts the voice at its pauses and hands the phrases to the speakers in turn."""
    rate, ch, data = read_wav(voice)
    frame = ch
    win = max(1, rate // 20) * frame                       # 50 ms windows
    energies = []
    for i in range(0, len(data), win):
        chunk = data[i:i + win]
        energies.append(math.sqrt(sum(s * s for s in chunk) / max(1, len(chunk))))
    loud = max(energies) if energies else 0
    voiced = [e > max(loud * 0.05, 30) for e in energies]
    min_pause = 6                                            # 300 ms of quiet ends a phrase
    owners, speaker, quiet, started = [], -1, min_pause, False
    for v in voiced:
        if v:
            if quiet >= min_pause or not started:
                speaker = (speaker + 1) % speakers
            started, quiet = True, 0
        else:
            quiet += 1
        owners.append(speaker if started else 0)
    for s, path in enumerate(out_paths):
        out = array.array("h", bytes(len(data) * 2))
        for w, owner in enumerate(owners):
            if owner == s:
                out[w * win:(w + 1) * win] = data[w * win:(w + 1) * win]
        write_wav(path, rate, ch, out)


def music_expression(prompt, seconds):
    seed = int(hashlib.sha256(prompt.encode()).hexdigest(), 16)
    tempo = 70 + seed % 60
    beat = 60.0 / tempo
    root = 110.0 * 2 ** ((seed >> 8) % 12 / 12)
    minor = "sad" in prompt.lower() or "dark" in prompt.lower() or (seed >> 16) % 2 == 0
    steps = [0, 5, 7, 3] if minor else [0, 5, 7, 9]
    third = 3 if minor else 4
    chord = "+".join(f"{s}*eq(ld(0),{i})" for i, s in enumerate(steps))
    voices = []
    for interval, amp in ((0, 0.16), (third, 0.11), (7, 0.11), (12, 0.06)):
        voices.append(f"{amp}*sin(2*PI*t*{root:.3f}*pow(2,(({chord})+{interval})/12))")
    env = f"(0.55+0.45*exp(-5*mod(t,{beat:.4f})))"
    fade = f"min(1,t/0.5)*min(1,({seconds}-t)/1.0)"
    return f"st(0,mod(floor(t/{beat * 4:.4f}),4));({'+'.join(voices)})*{env}*{fade}"


# ---------------------------------------------------------------- placeholders

def colour_of(key):
    h = hashlib.sha256(key.encode()).digest()
    return h[0] // 2 + 64, h[1] // 2 + 64, h[2] // 2 + 64


def png(width, height, rgb):
    raw = b"".join(b"\x00" + bytes(rgb) * width for _ in range(height))
    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def tone_wav(key, seconds=3, rate=44100):
    f = 220 + int(hashlib.sha256(key.encode()).hexdigest(), 16) % 440
    samples = array.array("h", (int(9000 * math.sin(2 * math.pi * f * i / rate)) for i in range(seconds * rate)))
    path = os.path.join(WORK, f"tone-{key}.wav")
    write_wav(path, rate, 1, samples)
    with open(path, "rb") as fh:
        return fh.read()


def clip_mp4(key):
    path = os.path.join(WORK, f"clip-{key}.mp4")
    if not os.path.exists(path):
        r, g, b = colour_of(key)
        ffmpeg("-f", "lavfi", "-i", f"color=c=0x{r:02x}{g:02x}{b:02x}:s=320x180:d=3:r=25",
               "-f", "lavfi", "-i", "sine=f=440:d=3", "-c:v", "libx264", "-pix_fmt", "yuv420p",
               "-c:a", "aac", "-shortest", path)
    with open(path, "rb") as fh:
        return fh.read()


def cube_glb():
    positions = struct.pack("<24f", *[c for v in [(x, y, z) for x in (-1, 1) for y in (0, 2) for z in (-1, 1)] for c in v])
    indices = struct.pack("<36H", 0, 1, 3, 0, 3, 2, 4, 6, 7, 4, 7, 5, 0, 4, 5, 0, 5, 1,
                          2, 3, 7, 2, 7, 6, 0, 2, 6, 0, 6, 4, 1, 5, 7, 1, 7, 3)
    gltf = {"asset": {"version": "2.0"}, "scene": 0, "scenes": [{"nodes": [0]}], "nodes": [{"mesh": 0}],
            "meshes": [{"primitives": [{"attributes": {"POSITION": 0}, "indices": 1}]}],
            "buffers": [{"byteLength": len(positions) + len(indices)}],
            "bufferViews": [{"buffer": 0, "byteLength": len(positions)},
                            {"buffer": 0, "byteOffset": len(positions), "byteLength": len(indices)}],
            "accessors": [{"bufferView": 0, "componentType": 5126, "count": 8, "type": "VEC3",
                           "min": [-1, 0, -1], "max": [1, 2, 1]},
                          {"bufferView": 1, "componentType": 5123, "count": 36, "type": "SCALAR"}]}
    js = json.dumps(gltf).encode()
    js += b" " * (-len(js) % 4)
    binary = positions + indices
    binary += b"\x00" * (-len(binary) % 4)
    total = 12 + 8 + len(js) + 8 + len(binary)
    return (struct.pack("<III", 0x46546C67, 2, total) + struct.pack("<II", len(js), 0x4E4F534A) + js
            + struct.pack("<II", len(binary), 0x004E4942) + binary)


def placeholder(key, ext):
    if ext in ("png", "jpg", "jpeg", "webp"):
        return png(320, 180, colour_of(key)), "image/png"
    if ext in ("wav", "mp3", "m4a", "ogg"):
        return tone_wav(key), "audio/wav"
    if ext in ("mp4", "mov", "webm"):
        return clip_mp4(key), "video/mp4"
    if ext == "glb":
        return cube_glb(), "model/gltf-binary"
    return key.encode(), "application/octet-stream"


# ---------------------------------------------------------------- data files

def load_library(path):
    with open(path, encoding="utf-8") as fh:
        lines = fh.read().split("\n")
    vocab = [c for c in lines[1].split("\t") if c] if len(lines) > 1 else []
    items = []
    for line in lines[2:]:
        p = line.split("\t")
        if len(p) < 6:
            continue
        try:
            ordinal = int(p[4])
        except ValueError:
            ordinal = -1
        items.append({"id": p[0], "type": {"v": "video", "a": "audio", "m": "model"}.get(p[1][:1], "image"),
                      "ext": p[2], "sizeBytes": max(0, int(p[3] or 0)) * 1024,
                      "category": vocab[ordinal] if 0 <= ordinal < len(vocab) else "", "title": p[5],
                      "glbId": p[6] if len(p) > 6 else "", "thumbId": p[7] if len(p) > 7 else ""})
    return vocab, items


VOCAB, LIBRARY = load_library(LIBRARY_TSV)
with open(os.path.join(HERE, "catalogue.json"), encoding="utf-8") as fh:
    CATALOGUE = json.load(fh)
PACKS = {p["packId"]: p for p in CATALOGUE["packs"]}
ITEM_BYTES = {"png": 1200, "wav": 264644, "mp4": 40000}


def pack_doc(pack, full):
    doc = {k: v for k, v in pack.items() if full or k not in ("items", "templates")}
    doc["counts"] = {"items": len(pack.get("items", [])), "templates": len(pack.get("templates", [])),
                     "bytes": sum(ITEM_BYTES.get(i["ext"], 1000) for i in pack.get("items", []))}
    with LOCK:
        doc["stats"] = {"sales": sum(1 for a in USERS.values() if pack["packId"] in a["owned"]), "makes": 0}
    return doc


def owned_ids(acc):
    return set(PACKS) if wallet(acc)["unlimited"] else set(acc["owned"])


# ---------------------------------------------------------------- jobs

def new_job(sub, client_job_id, kind, **fields):
    job_id = secrets.token_hex(12)
    job = {"id": job_id, "owner": sub, "kind": kind, "status": "queued", "progress": 0.0, "error": "",
           "statusText": "", "seconds": 0, "tookMs": 0, "stems": [], "files": {}, "dir": os.path.join(WORK, job_id)}
    job.update(fields)
    os.makedirs(job["dir"])
    JOBS[job_id] = job
    DEDUPE[(sub, client_job_id)] = job_id
    PENDING.append(job_id)
    WORK_QUEUE.put(job_id)
    return job


def run_job(job):
    d = job["dir"]
    started = time.time()

    def step(progress, text):
        with LOCK:
            job["progress"], job["statusText"] = progress, text

    if job["kind"] == "noise":
        src = os.path.join(d, "decoded.wav")
        voice = os.path.join(d, "vocals.wav")
        step(0.1, "Removing noise")
        denoise(src, voice, job["quality"])
        files = {"vocals": voice}
        if job["keep"] in ("instrumental", "both"):
            step(0.6, "Separating the background")
            files["instrumental"] = os.path.join(d, "instrumental.wav")
            residual(src, voice, files["instrumental"])
        if job["keep"] == "speakers":
            step(0.6, "Splitting speakers")
            n = max(1, job["speakers"] or 2)
            paths = [os.path.join(d, f"speaker{i + 1}.wav") for i in range(n)]
            split_speakers(voice, n, paths)
            files = {f"speaker{i + 1}": p for i, p in enumerate(paths)}
        stems = {"both": ["vocals", "instrumental"], "speakers": list(files)}.get(job["keep"], [])
        default = {"instrumental": "instrumental"}.get(job["keep"], stems[0] if stems else "vocals")
        if job.get("format") == "MP3" and not stems:   # one file back, in the format asked for
            wav, files[default] = files[default], os.path.join(d, default + ".mp3")
            ffmpeg("-i", wav, files[default])
    elif job["kind"] == "tts":
        step(0.3, "Speaking")
        raw = os.path.join(d, "speech-raw.wav")
        r = subprocess.run(["espeak-ng", "-w", raw, "--", job["prompt"]], capture_output=True)
        if r.returncode != 0:
            raise RuntimeError("Speech synthesis failed")
        files = {"result": os.path.join(d, "speech.wav")}
        decode(raw, files["result"])
        stems, default = [], "result"
    else:
        step(0.3, "Composing")
        files = {"result": os.path.join(d, "music.wav")}
        ffmpeg("-f", "lavfi", "-i", f"aevalsrc='{music_expression(job['prompt'], job['seconds'])}'"
               f":s=44100:c=stereo:d={job['seconds']}", "-c:a", "pcm_s16le", files["result"])
        stems, default = [], "result"
    with LOCK:
        job.update(files=files, stems=stems, default=default, status="done", progress=1.0,
                   statusText="Done", tookMs=int((time.time() - started) * 1000))


def worker():
    while True:
        job_id = WORK_QUEUE.get()
        with LOCK:
            job = JOBS.get(job_id)
            if job_id in PENDING:
                PENDING.remove(job_id)
            if job is None:
                continue
            RUNNING[:] = [job_id]
            job["status"] = "running"
        try:
            run_job(job)
        except Exception as e:
            with LOCK:
                job.update(status="error", error=f"Processing failed: {str(e)[:200]}")
        finally:
            with LOCK:
                RUNNING.clear()


# ---------------------------------------------------------------- HTTP

def parse_multipart(body, content_type):
    boundary = None
    for piece in content_type.split(";"):
        piece = piece.strip()
        if piece.startswith("boundary="):
            boundary = piece[len("boundary="):].strip('"')
    if not boundary:
        raise HttpError(400, "Expected a multipart upload")
    fields, files = {}, {}
    for part in body.split(b"--" + boundary.encode())[1:]:
        if part.startswith(b"--"):
            break
        head, _, data = part.partition(b"\r\n\r\n")
        data = data[:-2] if data.endswith(b"\r\n") else data
        disposition = {}
        for line in head.decode("utf-8", "replace").split("\r\n"):
            if line.lower().startswith("content-disposition:"):
                for item in line.split(";")[1:]:
                    k, _, v = item.strip().partition("=")
                    disposition[k] = v.strip('"')
        if "filename" in disposition:
            files[disposition.get("name", "")] = (disposition["filename"], data)
        else:
            fields[disposition.get("name", "")] = data.decode("utf-8", "replace")
    return fields, files


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        if os.environ.get("NR_SERVER_LOG"):
            super().log_message(fmt, *args)

    # -- plumbing
    def send(self, code, body=b"", ctype="application/json", headers=None):
        if isinstance(body, (dict, list)):
            body = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        if n > MAX_UPLOAD:
            raise HttpError(413, f"The file is too large (over {MAX_UPLOAD // (1024 * 1024)} MB)")
        return self.rfile.read(n) if n else b""

    def json_body(self):
        try:
            return json.loads(self.body() or b"{}")
        except ValueError:
            raise HttpError(400, "Expected JSON")

    def user(self, required=True):
        auth = self.headers.get("Authorization", "")
        claims = check_token(auth[7:]) if auth.startswith("Bearer ") else None
        if claims is None and required:
            raise HttpError(401, "Please sign in")
        if claims is None:
            return None, None
        with LOCK:
            return claims["sub"], account(claims["sub"])

    def route(self, method):
        url = urllib.parse.urlsplit(self.path)
        parts = [p for p in url.path.split("/") if p]
        query = {k: v[-1] for k, v in urllib.parse.parse_qs(url.query).items()}
        for pattern, name in ROUTES:
            if pattern[0] != method or len(pattern) - 1 != len(parts):
                continue
            args = []
            for want, got in zip(pattern[1:], parts):
                if want == "*":
                    args.append(got)
                elif want != got:
                    break
            else:
                return getattr(self, name)(query, *args)
        raise HttpError(404, "Not found")

    def handle_method(self, method):
        try:
            self.route(method)
        except HttpError as e:
            self.send(e.code, e.body)
        except Exception as e:
            self.send(500, {"error": f"Server error: {str(e)[:200]}"})

    def do_GET(self):
        self.handle_method("GET")

    def do_HEAD(self):
        self.handle_method("GET")

    def do_POST(self):
        self.handle_method("POST")

    def do_PUT(self):
        self.handle_method("PUT")

    def do_DELETE(self):
        self.handle_method("DELETE")

    # -- health and sign-in
    def health(self, q):
        self.send(200, {"version": "stand-in 1", "separator": "up", "speaker": "up"})

    def auth_google(self, q):
        id_token = str(self.json_body().get("idToken", ""))
        if not id_token:
            raise HttpError(400, "idToken is required")
        claims = {}
        try:
            claims = json.loads(unb64url(id_token.split(".")[1]))
        except Exception:
            pass
        subject = str(claims.get("sub") or id_token)
        name = claims.get("name") or claims.get("email") or "Google user"
        token = issue_token("g-" + hashlib.sha256(subject.encode()).hexdigest()[:16], name)
        self.send(200, {"ok": True, "token": token, "user": {"name": name}})

    def auth_humanoid(self, q):
        name = q.get("name", "Humanoid user")
        token = issue_token("h-" + hashlib.sha256(name.encode()).hexdigest()[:16], name)
        location = f"{DEEP_LINK}#token={token}&name={urllib.parse.quote(name)}&state={urllib.parse.quote(q.get('state', ''))}"
        self.send(302, b"", "text/plain", {"Location": location})

    # -- jobs
    def create_job(self, q):
        sub, acc = self.user()
        fields, files = parse_multipart(self.body(), self.headers.get("Content-Type", ""))
        client_job_id = fields.get("clientJobId", "")
        with LOCK:
            if client_job_id and DEDUPE.get((sub, client_job_id)) in JOBS:   # a deleted job starts anew
                return self.send(200, {"jobId": DEDUPE[(sub, client_job_id)]})
        if "audio" not in files:
            raise HttpError(400, "No audio in the upload")
        filename, data = files["audio"]
        staging = tempfile.mkdtemp(dir=WORK)
        src = os.path.join(staging, "upload" + os.path.splitext(filename)[1][:8])
        with open(src, "wb") as fh:
            fh.write(data)
        decoded = os.path.join(staging, "decoded.wav")
        try:
            decode(src, decoded)
            with wave.open(decoded, "rb") as w:
                seconds = w.getnframes() / float(w.getframerate())
        except Exception:
            shutil.rmtree(staging, ignore_errors=True)
            raise HttpError(415, "Unsupported audio format — send WAV, MP3, M4A, FLAC or OGG")
        if seconds <= 0:
            shutil.rmtree(staging, ignore_errors=True)
            raise HttpError(415, "Unsupported audio: the file holds no sound")
        keep = fields.get("keep", "vocals")
        if keep not in ("vocals", "instrumental", "both", "speakers"):
            keep = "vocals"
        with LOCK:
            charge(acc, credits_for_seconds(seconds), f"Noise removal: {fields.get('name', filename)}",
                   seconds=math.ceil(seconds),
                   short_error="You're out of free minutes and credits — buy credits to continue")
            job = new_job(sub, client_job_id, "noise", keep=keep, quality=fields.get("quality", "balanced"),
                          speakers=int(fields.get("speakers", "0") or 0), seconds=math.ceil(seconds),
                          name=fields.get("name", filename), format=fields.get("format", "WAV"))
            shutil.move(decoded, os.path.join(job["dir"], "decoded.wav"))
        shutil.rmtree(staging, ignore_errors=True)
        self.send(200, {"jobId": job["id"]})

    def generate(self, q):
        sub, acc = self.user()
        body = self.json_body()
        client_job_id = str(body.get("clientJobId", ""))
        kind, prompt = body.get("type"), str(body.get("prompt", "")).strip()
        with LOCK:
            if client_job_id and DEDUPE.get((sub, client_job_id)) in JOBS:   # a deleted job starts anew
                return self.send(200, {"jobId": DEDUPE[(sub, client_job_id)]})
        if kind not in ("tts", "music"):
            raise HttpError(400, "Generation type not configured: " + str(kind))
        if not prompt:
            raise HttpError(400, "Write something to generate from")
        seconds = max(10, min(60, int(body.get("seconds") or 10))) if kind == "music" \
            else max(1, math.ceil(len(prompt.split()) / 2.5))
        with LOCK:
            charge(acc, credits_for_seconds(seconds), f"Generated {kind}: {body.get('name', '')}", seconds=seconds,
                   short_error="You're out of free minutes and credits — buy credits to continue")
            job = new_job(sub, client_job_id, kind, prompt=prompt, seconds=seconds, name=body.get("name", ""))
        self.send(200, {"jobId": job["id"]})

    def poll(self, q, job_id):
        with LOCK:
            job = JOBS.get(job_id)
            if job is None:
                return self.send(200, {"status": "error", "error": "This job is no longer on the server"})
            ahead = PENDING.index(job_id) + len(RUNNING) if job_id in PENDING else 0
            out = {k: job[k] for k in ("status", "progress", "error", "statusText", "seconds", "tookMs", "stems")}
        out["queuedAhead"] = ahead
        self.send(200, out)

    def result(self, q, job_id):
        with LOCK:
            job = JOBS.get(job_id)
        if job is None:
            raise HttpError(404, "This job is no longer on the server")
        if job["status"] != "done":
            raise HttpError(409, "Not finished yet")
        path = job["files"].get(q.get("stem") or job["default"])
        if path is None:
            raise HttpError(404, "No such stem: " + q.get("stem", ""))
        with open(path, "rb") as fh:
            self.send(200, fh.read(), "audio/mpeg" if path.endswith(".mp3") else "audio/wav")

    def delete_job(self, q, job_id):
        with LOCK:
            job = JOBS.pop(job_id, None)
            if job_id in PENDING:
                PENDING.remove(job_id)
        if job:
            shutil.rmtree(job["dir"], ignore_errors=True)
        self.send(200, {"ok": True})

    # -- credits
    def credits(self, q):
        _, acc = self.user()
        with LOCK:
            w = wallet(acc)
        w.pop("usedSeconds")
        self.send(200, w)

    def ledger(self, q):
        _, acc = self.user()
        limit = max(1, min(500, int(q.get("limit", "50") or 50)))
        with LOCK:
            rows = [{k: r[k] for k in ("at", "kind", "credits", "note")} for r in reversed(acc["ledger"])][:limit]
        self.send(200, {"rows": rows})

    def usage(self, q):
        _, acc = self.user()
        with LOCK:
            self.send(200, usage(acc))

    def verify_purchase(self, q):
        _, acc = self.user()
        body = self.json_body()
        product, token = str(body.get("productId", "")), str(body.get("purchaseToken", ""))
        with LOCK:
            if token in acc["tokens"]:
                return self.send(200, usage(acc))
        if not verify_with_play(product, token):
            raise HttpError(402, "This purchase could not be verified with Google Play")
        with LOCK:
            acc["tokens"].add(token)
            if product == "unlimited_monthly":
                acc["unlimitedUntil"] = max(acc["unlimitedUntil"], now_ms()) + 30 * 86400 * 1000
            elif product in PRODUCTS:
                acc["ledger"].append({"at": now_ms(), "kind": "purchase", "credits": PRODUCTS[product],
                                      "note": "Purchase: " + product})
            self.send(200, usage(acc))

    # -- packs
    def sync(self, q):
        _, acc = self.user()
        with LOCK:
            owned = owned_ids(acc)
            pro = wallet(acc)["unlimited"]
        self.send(200, {"now": now_ms(), "pro": pro,
                        "categories": CATALOGUE["categories"],
                        "catalogue": [pack_doc(p, False) for p in CATALOGUE["packs"]],
                        "ownedIds": sorted(owned),
                        "owned": [pack_doc(PACKS[i], True) for i in sorted(owned)]})

    def pack(self, q, pack_id):
        _, acc = self.user(required=False)
        if pack_id not in PACKS:
            raise HttpError(404, "No such pack")
        with LOCK:
            owned = acc is not None and pack_id in owned_ids(acc)
        self.send(200, {"pack": pack_doc(PACKS[pack_id], True), "owned": owned})

    def buy_pack(self, q, pack_id):
        _, acc = self.user()
        pack = PACKS.get(pack_id)
        if pack is None:
            raise HttpError(404, "No such pack")
        with LOCK:
            if pack_id not in owned_ids(acc):
                price = max(0, int(pack.get("priceCredits", 0)))
                if price > 0:
                    charge(acc, price, "Pack: " + pack["title"], short_error="Not enough credits for this pack")
                acc["owned"].add(pack_id)
            w = wallet(acc)
        self.send(200, {"ok": True, "owned": True, "balance": w["balance"], "freeLeft": w["freeLeft"]})

    def pack_item(self, q, pack_id, item_id):
        _, acc = self.user(required=False)
        pack = PACKS.get(pack_id)
        item = next((i for i in (pack or {}).get("items", []) if i["id"] == item_id), None)
        if item is None:
            raise HttpError(404, "No such item")
        with LOCK:
            allowed = item.get("sample") or (acc is not None and pack_id in owned_ids(acc))
        if not allowed:
            raise HttpError(403, "Get this pack to download that item")
        data, ctype = placeholder(item_id, item["ext"])
        self.send(200, data, ctype)

    # -- library
    def library(self, q):
        kind, category = q.get("type", ""), q.get("category", "")
        needle = q.get("search", "").strip().lower()
        page = max(1, int(q.get("page", "1") or 1))
        matched, counts = [], {}
        for item in LIBRARY:
            if kind and item["type"] != kind:
                continue
            if needle and needle not in item["title"].lower():
                continue
            if item["category"]:
                counts[item["category"]] = counts.get(item["category"], 0) + 1
            if category and item["category"] != category:
                continue
            matched.append(item)
        pages = max(1, math.ceil(len(matched) / PAGE_SIZE))
        page = min(page, pages)
        items = [{k: i[k] for k in ("id", "title", "type", "ext", "category", "sizeBytes")}
                 for i in matched[(page - 1) * PAGE_SIZE:page * PAGE_SIZE]]
        self.send(200, {"items": items, "page": page, "pages": pages, "total": len(matched),
                        "categories": VOCAB, "categoryCounts": {c: counts[c] for c in VOCAB if c in counts}})

    def library_file(self, q, item_id):
        for item in LIBRARY:
            if item_id == item["glbId"]:
                return self.send(200, *placeholder(item_id, "glb"))
            if item_id == item["id"] and item["type"] != "model":
                return self.send(200, *placeholder(item_id, item["ext"]))
        raise HttpError(404, "No such library item")

    def library_thumb(self, q, item_id):
        for item in LIBRARY:
            if item_id in (item["id"], item["thumbId"], item["glbId"]):
                if item["type"] == "audio":
                    return self.send(204)
                return self.send(200, png(160, 90, colour_of(item["id"])), "image/png")
        raise HttpError(404, "No such library item")

    def characters(self, q):
        self.send(200, {"characters": [
            {"id": i["id"], "name": i["title"], "glbId": i["glbId"], "thumbId": i["thumbId"],
             "status": "ready", "category": i["category"]} for i in LIBRARY if i["type"] == "model"]})

    # -- brand kit
    def get_brand(self, q):
        _, acc = self.user()
        with LOCK:
            self.send(200, {"kit": acc["brand"]})

    def put_brand(self, q):
        _, acc = self.user()
        kit = self.json_body().get("kit")
        with LOCK:
            acc["brand"] = kit
        self.send(200, {"ok": True})


ROUTES = [
    (("GET", "api", "health"), "health"),
    (("POST", "api", "auth", "google"), "auth_google"),
    (("GET", "api", "auth", "humanoid", "start"), "auth_humanoid"),
    (("POST", "v1", "jobs"), "create_job"),
    (("POST", "v1", "generate"), "generate"),
    (("GET", "v1", "jobs", "*"), "poll"),
    (("GET", "v1", "jobs", "*", "result"), "result"),
    (("DELETE", "v1", "jobs", "*"), "delete_job"),
    (("GET", "v1", "credits"), "credits"),
    (("GET", "v1", "credits", "ledger"), "ledger"),
    (("GET", "v1", "usage"), "usage"),
    (("POST", "v1", "purchases", "verify"), "verify_purchase"),
    (("GET", "v1", "sync"), "sync"),
    (("GET", "v1", "packs", "*"), "pack"),
    (("POST", "v1", "packs", "*", "buy"), "buy_pack"),
    (("GET", "v1", "packs", "*", "items", "*", "file"), "pack_item"),
    (("GET", "v1", "library"), "library"),
    (("GET", "v1", "library", "*", "file"), "library_file"),
    (("GET", "v1", "library", "*", "thumb"), "library_thumb"),
    (("GET", "v1", "characters"), "characters"),
    (("GET", "v1", "brand"), "get_brand"),
    (("PUT", "v1", "brand"), "put_brand"),
]


def main():
    ap = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=8787)
    args = ap.parse_args()
    threading.Thread(target=worker, daemon=True).start()
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    print(f"stand-in server on http://{args.host}:{args.port}", flush=True)
    try:
        server.serve_forever()
    finally:
        shutil.rmtree(WORK, ignore_errors=True)


if __name__ == "__main__":
    main()
