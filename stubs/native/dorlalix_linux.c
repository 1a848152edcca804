/*
 * Stand-in for the mod's Linux capture library (libdorlalix_linux.so, loaded by JNA as
 * "dorlalix_linux" through com.dorlalix.client.capture.LinuxNativeLib). It implements every
 * function LinuxNativeLib and LinuxNativeAudioSink call, with the library's return codes, but
 * talks to no device: it lets the mod's capture, streaming and voice code run on a machine
 * without a camera, a desktop portal or a sound server.
 *
 *   webcam  two synthetic cameras; frames are a colour-bar test pattern with a moving white box,
 *           BGR (3 bytes/pixel) at the requested size and frame rate
 *   screen  one synthetic display; the "portal" restore token round-trips (a start without a
 *           token "shows the picker" and issues one, a start with one restores silently);
 *           frames like the webcam's (grey bars), BGR, as LinuxScreenCapture reports them
 *   audio   desktop audio: a 440 Hz tone, float32 LE, 48 kHz stereo
 *   mic     two microphones: 330 Hz / 523 Hz tones, float32 LE, 48 kHz mono
 *   play    playback: s16le written is "played" in real time (pending bytes drain by the clock);
 *           its level is printed on stderr as silent / non-silent
 *
 * Environment switches:
 *   DORLALIX_STANDIN_FAIL=dev:rc[:n][,...]     make a device fail with that return code
 *       dev is webcam, screen, portal, audio, mic or play (play_open returns -rc); with :n only
 *       the first n starts of that device fail, so a Retry afterwards can succeed
 *   DORLALIX_STANDIN_LOG=/path                  also append every message to that file
 */
#define _GNU_SOURCE
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define RC_OK 0
#define RC_UNAVAILABLE 1
#define RC_NO_DEVICE 2
#define RC_PERMISSION 3
#define RC_BUSY 4
#define RC_USER_DECLINED 5
#define RC_INVALID_ARG 10
#define RC_NO_DBUS 11
#define RC_NOT_STARTED 12
#define RC_BAD_FORMAT 13
#define RC_OTHER 99

/* Backend code reported for audio, mic and playback: 2 = "PipeWire" (0 would mean none). */
#define BACKEND_PIPEWIRE 2

/* ── helpers ─────────────────────────────────────────────────────────────────────── */

static double now_s(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static pthread_mutex_t log_mu = PTHREAD_MUTEX_INITIALIZER;

static void say(const char *fmt, ...) {
    char line[512];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    pthread_mutex_lock(&log_mu);
    fprintf(stderr, "[dorlalix_linux stand-in] %s\n", line);
    fflush(stderr);
    const char *path = getenv("DORLALIX_STANDIN_LOG");
    if (path && *path) {
        FILE *f = fopen(path, "a");
        if (f) {
            fprintf(f, "%s\n", line);
            fclose(f);
        }
    }
    pthread_mutex_unlock(&log_mu);
}

/* True when `name` is one of the comma-separated words of `list`, optionally followed by ':'. */
static const char *find_word(const char *list, const char *name) {
    size_t n = strlen(name);
    const char *p = list;
    while (p && *p) {
        while (*p == ',' || *p == ' ') p++;
        if (strncmp(p, name, n) == 0 && (p[n] == ':' || p[n] == ',' || p[n] == '\0' || p[n] == ' ')) return p + n;
        p = strchr(p, ',');
    }
    return NULL;
}

/* Return code forced by DORLALIX_STANDIN_FAIL for this device, or 0. */
static int forced_failure(const char *device) {
    static const char *const devices[] = {"webcam", "screen", "portal", "audio", "mic", "play"};
    static int checks[6];
    const char *env = getenv("DORLALIX_STANDIN_FAIL");
    if (!env) return 0;
    const char *rest = find_word(env, device);
    if (!rest) return 0;
    int rc = (*rest == ':') ? atoi(rest + 1) : RC_OTHER;
    /* An optional ":n" after the code (before the next entry) limits the failure to n checks. */
    const char *times = (*rest == ':') ? strchr(rest + 1, ':') : NULL;
    const char *next = strchr(rest, ',');
    if (times && (!next || times < next)) {
        for (int i = 0; i < 6; i++) {
            if (strcmp(devices[i], device) == 0 && __atomic_fetch_add(&checks[i], 1, __ATOMIC_SEQ_CST) >= atoi(times + 1)) {
                return 0;
            }
        }
    }
    return rc > 0 ? rc : RC_OTHER;
}

static void copy_cstr(char *dst, int cap, const char *src) {
    if (!dst || cap <= 0) return;
    snprintf(dst, (size_t)cap, "%s", src ? src : "");
}

const char *dorlalix_linux_version(void) {
    return "0.21.2-standin";
}

/* ── synthetic video (webcam and screen) ─────────────────────────────────────────── */

typedef struct {
    pthread_mutex_t mu;
    int running;
    int w, h, fps;
    double t0;
    long long drained; /* counter value of the last drained frame */
    long long last_counter;
    int grey; /* grey bars instead of colour bars */
} video_t;

static video_t webcam = { PTHREAD_MUTEX_INITIALIZER, 0, 0, 0, 0, 0, 0, 0, 0 };
static video_t screen = { PTHREAD_MUTEX_INITIALIZER, 0, 0, 0, 0, 0, 0, 0, 1 };

/* Frames produced so far: one at start, then fps per second. Caller holds the lock. */
static long long video_counter(video_t *v) {
    if (!v->running) return v->last_counter;
    double t = now_s() - v->t0;
    v->last_counter = 1 + (long long)(t * v->fps);
    return v->last_counter;
}

static void video_start(video_t *v, int w, int h, int fps, int defw, int defh, int maxw, int maxh) {
    v->w = w > 0 ? (w < maxw ? w : maxw) : defw;
    v->h = h > 0 ? (h < maxh ? h : maxh) : defh;
    v->fps = fps > 0 ? (fps < 120 ? fps : 120) : 30;
    v->t0 = now_s();
    v->drained = 0;
    v->last_counter = 0;
    v->running = 1;
}

/* Colour bars (or grey steps) with a white box moving left to right, one step per frame. */
static void render(const video_t *v, uint8_t *out, long long frame) {
    static const uint8_t bars[8][3] = { /* B, G, R */
        {255, 255, 255}, {0, 255, 255}, {255, 255, 0}, {0, 255, 0},
        {255, 0, 255},   {0, 0, 255},   {255, 0, 0},   {0, 0, 0} };
    int w = v->w, h = v->h;
    size_t stride = (size_t)w * 3;
    uint8_t *row = out;
    for (int x = 0; x < w; x++) {
        int b = x * 8 / w;
        if (v->grey) {
            uint8_t g = (uint8_t)(224 - b * 28);
            row[x * 3] = row[x * 3 + 1] = row[x * 3 + 2] = g;
        } else {
            row[x * 3] = bars[b][0];
            row[x * 3 + 1] = bars[b][1];
            row[x * 3 + 2] = bars[b][2];
        }
    }
    for (int y = 1; y < h; y++) memcpy(out + y * stride, row, stride);
    int box = h / 6 > 8 ? h / 6 : 8;
    if (box > w) box = w;
    int span = w - box > 0 ? w - box : 1;
    int bx = (int)((frame * 8) % (2 * span));
    if (bx >= span) bx = 2 * span - bx; /* bounce */
    int by = (h - box) / 2;
    for (int y = by; y < by + box && y < h; y++) {
        memset(out + y * stride + (size_t)bx * 3, 255, (size_t)box * 3);
    }
}

static int video_drain(video_t *v, void *buf, int len, int *out_w, int *out_h) {
    pthread_mutex_lock(&v->mu);
    long long c = video_counter(v);
    if (!v->running || c == v->drained) {
        pthread_mutex_unlock(&v->mu);
        return 0;
    }
    long need = (long)v->w * v->h * 3;
    if (!buf || len < need) {
        pthread_mutex_unlock(&v->mu);
        return -RC_INVALID_ARG;
    }
    render(v, (uint8_t *)buf, c);
    if (out_w) *out_w = v->w;
    if (out_h) *out_h = v->h;
    v->drained = c;
    pthread_mutex_unlock(&v->mu);
    return (int)need;
}

/* ── webcam ──────────────────────────────────────────────────────────────────────── */

static const char *cam_names[] = { "Stand-in Camera", "Stand-in Document Camera" };
static const char *cam_ids[] = { "standin:video0", "standin:video1" };

int dorlalix_webcam_get_device_count(void) {
    return 2;
}

int dorlalix_webcam_get_device_info(int index, char *name, int name_len, char *id, int id_len) {
    if (index < 0 || index >= 2) return RC_INVALID_ARG;
    copy_cstr(name, name_len, cam_names[index]);
    copy_cstr(id, id_len, cam_ids[index]);
    return RC_OK;
}

int dorlalix_webcam_start(const char *device_id, int width, int height, int fps) {
    int dev = -1;
    if (!device_id || !*device_id) dev = 0;
    for (int i = 0; i < 2 && dev < 0; i++) if (strcmp(device_id, cam_ids[i]) == 0) dev = i;
    if (dev < 0) {
        say("webcam: no device '%s'", device_id);
        return RC_NO_DEVICE;
    }
    int rc = forced_failure("webcam");
    if (rc) {
        say("webcam: start of %s fails with rc=%d (DORLALIX_STANDIN_FAIL)", cam_ids[dev], rc);
        return rc;
    }
    pthread_mutex_lock(&webcam.mu);
    if (webcam.running) {
        pthread_mutex_unlock(&webcam.mu);
        say("webcam: already open");
        return RC_BUSY;
    }
    video_start(&webcam, width, height, fps, 1280, 720, 1920, 1080);
    webcam.grey = dev == 1;
    say("webcam: %s started %dx%d BGR @ %d fps", cam_ids[dev], webcam.w, webcam.h, webcam.fps);
    pthread_mutex_unlock(&webcam.mu);
    return RC_OK;
}

int dorlalix_webcam_stop(void) {
    pthread_mutex_lock(&webcam.mu);
    int was = webcam.running;
    webcam.running = 0;
    pthread_mutex_unlock(&webcam.mu);
    if (was) say("webcam: stopped");
    return was ? RC_OK : RC_NOT_STARTED;
}

int dorlalix_webcam_drain_frame(void *buf, int len, int *out_w, int *out_h) {
    return video_drain(&webcam, buf, len, out_w, out_h);
}

int dorlalix_webcam_is_running(void) {
    pthread_mutex_lock(&webcam.mu);
    video_counter(&webcam);
    int r = webcam.running;
    pthread_mutex_unlock(&webcam.mu);
    return r;
}

long long dorlalix_webcam_get_frame_counter(void) {
    pthread_mutex_lock(&webcam.mu);
    long long c = video_counter(&webcam);
    pthread_mutex_unlock(&webcam.mu);
    return c;
}

/* ── screen (portal) ─────────────────────────────────────────────────────────────── */

static char restore_token[512];
static int token_serial;

int dorlalix_screen_init_portal(void) {
    int rc = forced_failure("portal");
    if (rc) say("portal: init fails with rc=%d (DORLALIX_STANDIN_FAIL)", rc);
    return rc ? rc : RC_OK;
}

int dorlalix_screen_get_display_count(void) {
    return 1;
}

int dorlalix_screen_get_display_info(int index, int *x, int *y, int *w, int *h, char *name, int name_len) {
    if (index != 0) return RC_INVALID_ARG;
    if (x) *x = 0;
    if (y) *y = 0;
    if (w) *w = 1920;
    if (h) *h = 1080;
    copy_cstr(name, name_len, "Stand-in Display");
    return RC_OK;
}

int dorlalix_screen_start(int display_index, int width, int height, int fps) {
    if (display_index != 0) return RC_INVALID_ARG;
    int rc = forced_failure("portal");
    if (!rc) rc = forced_failure("screen");
    if (rc) {
        say("screen: start fails with rc=%d (DORLALIX_STANDIN_FAIL)", rc);
        return rc;
    }
    pthread_mutex_lock(&screen.mu);
    if (screen.running) {
        pthread_mutex_unlock(&screen.mu);
        return RC_BUSY;
    }
    if (restore_token[0]) {
        say("screen: portal session restored from token '%s' (no picker)", restore_token);
    } else {
        snprintf(restore_token, sizeof restore_token, "standin-restore-%d-%d", (int)getpid(), ++token_serial);
        say("screen: portal picker shown (synthetic), user picked 'Stand-in Display'; new token '%s'", restore_token);
    }
    video_start(&screen, width, height, fps, 1920, 1080, 2880, 2160);
    say("screen: stream started %dx%d BGR @ %d fps", screen.w, screen.h, screen.fps);
    pthread_mutex_unlock(&screen.mu);
    return RC_OK;
}

int dorlalix_screen_stop(void) {
    pthread_mutex_lock(&screen.mu);
    int was = screen.running;
    screen.running = 0;
    pthread_mutex_unlock(&screen.mu);
    if (was) say("screen: stopped");
    return was ? RC_OK : RC_NOT_STARTED;
}

int dorlalix_screen_drain_frame(void *buf, int len, int *out_w, int *out_h) {
    return video_drain(&screen, buf, len, out_w, out_h);
}

/* Copies the token (NUL-terminated when it fits) and returns its length in bytes. */
int dorlalix_screen_get_restore_token(char *buf, int len) {
    if (!buf || len <= 0) return 0;
    pthread_mutex_lock(&screen.mu);
    int n = (int)strlen(restore_token);
    if (n > len - 1) n = len - 1;
    memcpy(buf, restore_token, (size_t)n);
    buf[n] = '\0';
    pthread_mutex_unlock(&screen.mu);
    return n;
}

int dorlalix_screen_set_restore_token(const char *token) {
    pthread_mutex_lock(&screen.mu);
    copy_cstr(restore_token, sizeof restore_token, token);
    pthread_mutex_unlock(&screen.mu);
    say("screen: restore token %s", restore_token[0] ? "set" : "cleared");
    return RC_OK;
}

int dorlalix_screen_is_running(void) {
    pthread_mutex_lock(&screen.mu);
    video_counter(&screen);
    int r = screen.running;
    pthread_mutex_unlock(&screen.mu);
    return r;
}

/* ── tones (desktop audio and mic) ───────────────────────────────────────────────── */

typedef struct {
    pthread_mutex_t mu;
    const char *kind;
    int running;
    int rate, channels;
    double freq, amp;
    double t0;
    long long produced; /* frames handed out since start */
} tone_t;

static tone_t desktop = { PTHREAD_MUTEX_INITIALIZER, "audio", 0, 48000, 2, 440.0, 0.25, 0, 0 };
static tone_t mic = { PTHREAD_MUTEX_INITIALIZER, "mic", 0, 48000, 1, 330.0, 0.3, 0, 0 };

static void tone_start(tone_t *t, double freq) {
    t->freq = freq;
    t->t0 = now_s();
    t->produced = 0;
    t->running = 1;
}

/* Float32 LE frames for the time elapsed since the last drain; at most half a second of backlog. */
static int tone_drain(tone_t *t, void *buf, int len) {
    pthread_mutex_lock(&t->mu);
    if (!t->running || !buf || len <= 0) {
        pthread_mutex_unlock(&t->mu);
        return 0;
    }
    long long due = (long long)((now_s() - t->t0) * t->rate);
    if (due - t->produced > t->rate / 2) t->produced = due - t->rate / 2;
    long long frames = due - t->produced;
    long long room = len / (4 * t->channels);
    if (frames > room) frames = room;
    float *out = (float *)buf;
    for (long long i = 0; i < frames; i++) {
        long long n = t->produced + i;
        float s = (float)(t->amp * sin(2.0 * M_PI * t->freq * (double)n / t->rate));
        for (int c = 0; c < t->channels; c++) out[i * t->channels + c] = s;
    }
    t->produced += frames;
    pthread_mutex_unlock(&t->mu);
    return (int)(frames * 4 * t->channels);
}

int dorlalix_audio_enumerate_sources(char *buf, int len) {
    copy_cstr(buf, len, "standin.monitor\tStand-in Desktop Audio (monitor of the default output)\n");
    return 1;
}

int dorlalix_audio_start(const char *device_id) {
    if (device_id && *device_id && strcmp(device_id, "standin.monitor") != 0) {
        say("audio: no source '%s'", device_id);
        return RC_NO_DEVICE;
    }
    int rc = forced_failure("audio");
    if (rc) {
        say("audio: start fails with rc=%d (DORLALIX_STANDIN_FAIL)", rc);
        return rc;
    }
    pthread_mutex_lock(&desktop.mu);
    tone_start(&desktop, 440.0);
    pthread_mutex_unlock(&desktop.mu);
    say("audio: desktop capture started (440 Hz tone, 48000 Hz, 2 ch, float32)");
    return RC_OK;
}

int dorlalix_audio_stop(void) {
    pthread_mutex_lock(&desktop.mu);
    int was = desktop.running;
    desktop.running = 0;
    pthread_mutex_unlock(&desktop.mu);
    if (was) say("audio: desktop capture stopped");
    return was ? RC_OK : RC_NOT_STARTED;
}

int dorlalix_audio_drain(void *buf, int len) {
    return tone_drain(&desktop, buf, len);
}

int dorlalix_audio_get_sample_rate(void) { return desktop.rate; }
int dorlalix_audio_get_channels(void) { return desktop.channels; }
int dorlalix_audio_get_backend(void) { return BACKEND_PIPEWIRE; }

static const char *mic_names[] = { "Stand-in Microphone", "Stand-in USB Headset" };
static const char *mic_ids[] = { "standin.mic0", "standin.mic1" };
static const double mic_freqs[] = { 330.0, 523.25 };

int dorlalix_mic_get_device_count(void) {
    return 2;
}

int dorlalix_mic_get_device_info(int index, char *name, int name_len, char *id, int id_len) {
    if (index < 0 || index >= 2) return RC_INVALID_ARG;
    copy_cstr(name, name_len, mic_names[index]);
    copy_cstr(id, id_len, mic_ids[index]);
    return RC_OK;
}

int dorlalix_mic_start(const char *device_id) {
    int dev = -1;
    if (!device_id || !*device_id) dev = 0;
    for (int i = 0; i < 2 && dev < 0; i++) if (strcmp(device_id, mic_ids[i]) == 0) dev = i;
    if (dev < 0) {
        say("mic: no device '%s'", device_id);
        return RC_NO_DEVICE;
    }
    int rc = forced_failure("mic");
    if (rc) {
        say("mic: start of %s fails with rc=%d (DORLALIX_STANDIN_FAIL)", mic_ids[dev], rc);
        return rc;
    }
    pthread_mutex_lock(&mic.mu);
    tone_start(&mic, mic_freqs[dev]);
    pthread_mutex_unlock(&mic.mu);
    say("mic: %s started (%.0f Hz tone, 48000 Hz, 1 ch, float32)", mic_ids[dev], mic_freqs[dev]);
    return RC_OK;
}

int dorlalix_mic_stop(void) {
    pthread_mutex_lock(&mic.mu);
    int was = mic.running;
    mic.running = 0;
    pthread_mutex_unlock(&mic.mu);
    if (was) say("mic: stopped");
    return was ? RC_OK : RC_NOT_STARTED;
}

int dorlalix_mic_drain(void *buf, int len) {
    return tone_drain(&mic, buf, len);
}

int dorlalix_mic_get_sample_rate(void) { return mic.rate; }
int dorlalix_mic_get_channels(void) { return mic.channels; }
int dorlalix_mic_get_backend(void) { return BACKEND_PIPEWIRE; }

/* ── playback ────────────────────────────────────────────────────────────────────── */

#define MAX_PLAY 16
#define QUANTUM_FRAMES 1024
#define MAX_QUEUE_SECONDS 2.0
#define SILENT_DBFS -60.0

typedef struct {
    int used;
    int rate, channels;
    double play_end;      /* when the queued audio will have been played */
    long long bytes;      /* total accepted */
    long long dropped;    /* bytes refused because the queue was full */
    double win_sq;        /* sum of squares in the current report window */
    long long win_n;      /* samples in the window */
    int win_peak;
    int all_peak;
    double nonsilent_s;   /* seconds of windows that were not silent */
    int last_state;       /* -1 unknown, 0 silent, 1 non-silent */
    double last_report;
} play_t;

static play_t plays[MAX_PLAY];
static pthread_mutex_t play_mu = PTHREAD_MUTEX_INITIALIZER;

static double dbfs(double v) {
    return v > 0 ? 20.0 * log10(v / 32768.0) : -120.0;
}

static double pending_seconds(const play_t *p, double now) {
    return p->play_end > now ? p->play_end - now : 0.0;
}

int dorlalix_audio_play_open(int sample_rate, int channels) {
    int rc = forced_failure("play");
    if (rc) {
        say("play: open fails with rc=%d (DORLALIX_STANDIN_FAIL)", rc);
        return -rc;
    }
    if (sample_rate <= 0 || channels <= 0 || channels > 8) return -RC_INVALID_ARG;
    pthread_mutex_lock(&play_mu);
    for (int h = 0; h < MAX_PLAY; h++) {
        if (plays[h].used) continue;
        memset(&plays[h], 0, sizeof plays[h]);
        plays[h].used = 1;
        plays[h].rate = sample_rate;
        plays[h].channels = channels;
        plays[h].last_state = -1;
        plays[h].last_report = now_s();
        pthread_mutex_unlock(&play_mu);
        say("play #%d: opened (%d Hz, %d ch, s16le)", h, sample_rate, channels);
        return h;
    }
    pthread_mutex_unlock(&play_mu);
    return -RC_BUSY;
}

/* Prints a window's level when it changes between silent and non-silent, and every 10 s. */
static void report_window(int h, play_t *p, double now) {
    double seconds = (double)p->win_n / ((double)p->rate * p->channels);
    double rms = p->win_n ? sqrt(p->win_sq / (double)p->win_n) : 0.0;
    int state = dbfs(p->win_peak) > SILENT_DBFS ? 1 : 0;
    if (state) p->nonsilent_s += seconds;
    if (state != p->last_state || now - p->last_report >= 10.0) {
        say("play #%d: %.2f s at rms %.1f dBFS, peak %.1f dBFS: %s", h, seconds, dbfs(rms),
            dbfs(p->win_peak), state ? "non-silent" : "silent");
        p->last_state = state;
        p->last_report = now;
    }
    p->win_sq = 0;
    p->win_n = 0;
    p->win_peak = 0;
}

int dorlalix_audio_play_write(int handle, const void *pcm, int len) {
    if (handle < 0 || handle >= MAX_PLAY || !pcm || len < 0) return -RC_INVALID_ARG;
    pthread_mutex_lock(&play_mu);
    play_t *p = &plays[handle];
    if (!p->used) {
        pthread_mutex_unlock(&play_mu);
        return -RC_INVALID_ARG;
    }
    double now = now_s();
    double bps = (double)p->rate * p->channels * 2;
    if (pending_seconds(p, now) + len / bps > MAX_QUEUE_SECONDS) {
        p->dropped += len;
        pthread_mutex_unlock(&play_mu);
        return 0;
    }
    /* An empty queue (underrun) starts playing the new block now. */
    if (p->play_end < now) p->play_end = now;
    p->play_end += len / bps;
    p->bytes += len;
    const uint8_t *b = (const uint8_t *)pcm;
    for (int i = 0; i + 1 < len; i += 2) {
        int s = (int16_t)(b[i] | (b[i + 1] << 8));
        int a = s < 0 ? -s : s;
        p->win_sq += (double)s * s;
        p->win_n++;
        if (a > p->win_peak) p->win_peak = a;
        if (a > p->all_peak) p->all_peak = a;
        if (p->win_n >= (long long)p->rate * p->channels) report_window(handle, p, now);
    }
    pthread_mutex_unlock(&play_mu);
    return len;
}

int dorlalix_audio_play_pending(int handle) {
    if (handle < 0 || handle >= MAX_PLAY) return -RC_INVALID_ARG;
    pthread_mutex_lock(&play_mu);
    play_t *p = &plays[handle];
    int r = p->used ? (int)(pending_seconds(p, now_s()) * p->rate * p->channels * 2) : -RC_INVALID_ARG;
    pthread_mutex_unlock(&play_mu);
    /* Whole samples only. */
    return r > 0 ? r & ~1 : r;
}

int dorlalix_audio_play_quantum_bytes(int handle) {
    if (handle < 0 || handle >= MAX_PLAY) return 0;
    pthread_mutex_lock(&play_mu);
    int q = plays[handle].used ? QUANTUM_FRAMES * plays[handle].channels * 2 : 0;
    pthread_mutex_unlock(&play_mu);
    return q;
}

int dorlalix_audio_play_close(int handle) {
    if (handle < 0 || handle >= MAX_PLAY) return RC_INVALID_ARG;
    pthread_mutex_lock(&play_mu);
    play_t *p = &plays[handle];
    if (!p->used) {
        pthread_mutex_unlock(&play_mu);
        return RC_INVALID_ARG;
    }
    if (p->win_n) report_window(handle, p, now_s());
    double total = p->bytes / ((double)p->rate * p->channels * 2);
    say("play #%d: closed after %.2f s written (%.2f s non-silent, peak %.1f dBFS, %lld bytes dropped): %s",
        handle, total, p->nonsilent_s, dbfs(p->all_peak), p->dropped,
        dbfs(p->all_peak) > SILENT_DBFS ? "non-silent" : "silent");
    p->used = 0;
    pthread_mutex_unlock(&play_mu);
    return RC_OK;
}

int dorlalix_audio_play_get_backend(void) {
    return BACKEND_PIPEWIRE;
}
