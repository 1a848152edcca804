/*
 * Stand-in for the LiveKit FFI library (liblivekit_ffi), for running the DorlaLix mod here.
 * No LiveKit media server exists in this setup: connecting fails with an error that says so, and
 * publishing fails because no room is joined. What does work is the local part the mod drives
 * before and without a room: video and audio sources, local tracks, capture frames (read and
 * counted), streams over track handles, and the handle table behind all of them.
 *
 * It speaks the stand-in protocol in stubs/src/main/proto (ffi.proto and the files it imports):
 * requests and replies are decoded and encoded here by hand, only the fields used. The field
 * numbers below must stay equal to the ones in those .proto files.
 *
 * Entry points:
 *   void     livekit_ffi_initialize(callback, capture_logs, sdk, sdk_version)
 *   uint64_t livekit_ffi_request(data, len, &res_ptr, &res_len)   -> handle owning the reply
 *   bool     livekit_ffi_drop_handle(handle)
 *   void     livekit_ffi_dispose(void)
 * Asynchronous answers (FfiEvent bytes) are delivered through the callback from one worker
 * thread, after the request that caused them has returned.
 */
#include <pthread.h>
#include <stdbool.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef void (*ffi_callback_fn)(const uint8_t *data, size_t len);

/* ---- FfiRequest / FfiResponse oneof cases (ffi.proto) ---- */
enum {
    REQ_CONNECT = 1,
    REQ_DISCONNECT = 2,
    REQ_PUBLISH_TRACK = 3,
    REQ_UNPUBLISH_TRACK = 4,
    REQ_SET_SUBSCRIBED = 5,
    REQ_GET_SESSION_STATS = 6,
    REQ_NEW_VIDEO_SOURCE = 7,
    REQ_CREATE_VIDEO_TRACK = 8,
    REQ_CAPTURE_VIDEO_FRAME = 9,
    REQ_NEW_VIDEO_STREAM = 10,
    REQ_NEW_AUDIO_SOURCE = 11,
    REQ_CREATE_AUDIO_TRACK = 12,
    REQ_CAPTURE_AUDIO_FRAME = 13,
    REQ_NEW_AUDIO_STREAM = 14
};

/* ---- FfiEvent oneof cases (ffi.proto) ---- */
enum {
    EV_CONNECT = 4,
    EV_DISCONNECT = 5,
    EV_PUBLISH_TRACK = 6,
    EV_UNPUBLISH_TRACK = 7,
    EV_GET_SESSION_STATS = 8,
    EV_CAPTURE_AUDIO_FRAME = 9
};

/* TrackKind (track.proto) */
enum { KIND_AUDIO = 1, KIND_VIDEO = 2 };

/* ================= handle table ================= */

enum handle_kind {
    H_REPLY, H_VIDEO_SOURCE, H_AUDIO_SOURCE, H_VIDEO_TRACK, H_AUDIO_TRACK, H_VIDEO_STREAM,
    H_AUDIO_STREAM
};

static const char *const kind_names[] = {
    "reply", "video source", "audio source", "video track", "audio track", "video stream",
    "audio stream"
};

struct handle {
    uint64_t id;
    enum handle_kind kind;
    uint8_t *bytes;         /* H_REPLY: the encoded reply */
    uint64_t frames;        /* sources: capture frames accepted */
    struct handle *next;
};

static pthread_mutex_t table_lock = PTHREAD_MUTEX_INITIALIZER;
static struct handle *handles;
static uint64_t next_handle_id = 1;
static uint64_t next_async_id = 1;

static uint64_t handle_new(enum handle_kind kind, uint8_t *bytes)
{
    struct handle *h = calloc(1, sizeof *h);
    if (!h) return 0;
    pthread_mutex_lock(&table_lock);
    h->id = next_handle_id++;
    h->kind = kind;
    h->bytes = bytes;
    h->next = handles;
    handles = h;
    pthread_mutex_unlock(&table_lock);
    return h->id;
}

/* Must be called with table_lock held. */
static struct handle *handle_find(uint64_t id)
{
    for (struct handle *h = handles; h; h = h->next)
        if (h->id == id) return h;
    return NULL;
}

static bool handle_is(uint64_t id, enum handle_kind kind)
{
    pthread_mutex_lock(&table_lock);
    struct handle *h = handle_find(id);
    bool ok = h && h->kind == kind;
    pthread_mutex_unlock(&table_lock);
    return ok;
}

/* Counts one capture frame on a source; returns the new count, 0 when the handle is no such source. */
static uint64_t source_count_frame(uint64_t id, enum handle_kind kind)
{
    pthread_mutex_lock(&table_lock);
    struct handle *h = handle_find(id);
    uint64_t n = (h && h->kind == kind) ? ++h->frames : 0;
    pthread_mutex_unlock(&table_lock);
    return n;
}

static uint64_t new_async_id(void)
{
    pthread_mutex_lock(&table_lock);
    uint64_t id = next_async_id++;
    pthread_mutex_unlock(&table_lock);
    return id;
}

/* ================= protobuf wire: reading ================= */

struct reader { const uint8_t *p, *end; };

static bool read_varint(struct reader *r, uint64_t *out)
{
    uint64_t v = 0;
    for (int shift = 0; shift < 64 && r->p < r->end; shift += 7) {
        uint8_t b = *r->p++;
        v |= (uint64_t)(b & 0x7f) << shift;
        if (!(b & 0x80)) { *out = v; return true; }
    }
    return false;
}

/*
 * Reads the next field. For varints *value holds the number; for length-delimited fields
 * sub is set to the bytes. Fixed-width fields are skipped over but still reported.
 */
static bool next_field(struct reader *r, uint32_t *field, uint32_t *wire, uint64_t *value,
                       struct reader *sub)
{
    uint64_t key;
    if (r->p >= r->end || !read_varint(r, &key)) return false;
    *field = (uint32_t)(key >> 3);
    *wire = (uint32_t)(key & 7);
    switch (*wire) {
    case 0:
        return read_varint(r, value);
    case 1:
        if (r->end - r->p < 8) return false;
        r->p += 8;
        return true;
    case 2: {
        uint64_t len;
        if (!read_varint(r, &len) || (uint64_t)(r->end - r->p) < len) return false;
        sub->p = r->p;
        sub->end = r->p + len;
        r->p += len;
        return true;
    }
    case 5:
        if (r->end - r->p < 4) return false;
        r->p += 4;
        return true;
    default:
        return false;
    }
}

/* The varint field `want` of a message, or 0 when absent (proto3 default). */
static uint64_t get_varint(struct reader msg, uint32_t want)
{
    uint32_t f, w;
    uint64_t v, found = 0;
    struct reader sub;
    while (next_field(&msg, &f, &w, &v, &sub))
        if (f == want && w == 0) found = v;
    return found;
}

/* The length-delimited field `want` of a message; an empty reader when absent. */
static struct reader get_bytes(struct reader msg, uint32_t want)
{
    uint32_t f, w;
    uint64_t v;
    struct reader sub, found = { NULL, NULL };
    while (next_field(&msg, &f, &w, &v, &sub))
        if (f == want && w == 2) found = sub;
    return found;
}

/* ================= protobuf wire: writing ================= */

struct writer { uint8_t *buf; size_t len, cap; bool failed; };

static void put_raw(struct writer *w, const void *data, size_t n)
{
    if (w->failed) return;
    if (w->len + n > w->cap) {
        size_t cap = w->cap ? w->cap * 2 : 64;
        while (cap < w->len + n) cap *= 2;
        uint8_t *grown = realloc(w->buf, cap);
        if (!grown) { w->failed = true; return; }
        w->buf = grown;
        w->cap = cap;
    }
    memcpy(w->buf + w->len, data, n);
    w->len += n;
}

static void put_varint_raw(struct writer *w, uint64_t v)
{
    uint8_t tmp[10];
    size_t n = 0;
    do {
        uint8_t b = v & 0x7f;
        v >>= 7;
        tmp[n++] = b | (v ? 0x80 : 0);
    } while (v);
    put_raw(w, tmp, n);
}

static void put_varint(struct writer *w, uint32_t field, uint64_t v)
{
    put_varint_raw(w, (uint64_t)field << 3 | 0);
    put_varint_raw(w, v);
}

static void put_bytes(struct writer *w, uint32_t field, const void *data, size_t n)
{
    put_varint_raw(w, (uint64_t)field << 3 | 2);
    put_varint_raw(w, n);
    put_raw(w, data, n);
}

static void put_string(struct writer *w, uint32_t field, const char *s)
{
    put_bytes(w, field, s, strlen(s));
}

/* Appends `inner` as the sub-message `field` of `w`, then frees it. */
static void put_message(struct writer *w, uint32_t field, struct writer *inner)
{
    if (inner->failed) w->failed = true;
    put_bytes(w, field, inner->buf ? inner->buf : (const uint8_t *)"", inner->len);
    free(inner->buf);
    *inner = (struct writer){ 0 };
}

/* FfiOwnedHandle { id = 1 } as field `field` of `w`. */
static void put_owned_handle(struct writer *w, uint32_t field, uint64_t id)
{
    struct writer h = { 0 };
    put_varint(&h, 1, id);
    put_message(w, field, &h);
}

/* ================= event delivery ================= */

struct event { uint8_t *bytes; size_t len; struct event *next; };

static pthread_mutex_t event_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t event_cond = PTHREAD_COND_INITIALIZER;
static struct event *event_head, *event_tail;
static ffi_callback_fn callback;
static bool worker_running;
static bool worker_stop;
static pthread_t worker;

static void *worker_main(void *arg)
{
    (void)arg;
    pthread_mutex_lock(&event_lock);
    for (;;) {
        while (!event_head && !worker_stop)
            pthread_cond_wait(&event_cond, &event_lock);
        if (worker_stop) break;
        struct event *e = event_head;
        event_head = e->next;
        if (!event_head) event_tail = NULL;
        ffi_callback_fn cb = callback;
        /* The callback runs unlocked so it may itself call livekit_ffi_request. */
        pthread_mutex_unlock(&event_lock);
        if (cb) cb(e->bytes, e->len);
        free(e->bytes);
        free(e);
        pthread_mutex_lock(&event_lock);
    }
    pthread_mutex_unlock(&event_lock);
    return NULL;
}

/* Queues FfiEvent { <field> = inner }; takes inner's bytes. */
static void post_event(uint32_t field, struct writer *inner)
{
    struct writer ev = { 0 };
    put_message(&ev, field, inner);
    struct event *e = calloc(1, sizeof *e);
    if (ev.failed || !e) { free(ev.buf); free(e); return; }
    e->bytes = ev.buf;
    e->len = ev.len;
    pthread_mutex_lock(&event_lock);
    if (!worker_running) {
        /* Not initialized (or disposed): nobody to tell. */
        pthread_mutex_unlock(&event_lock);
        free(e->bytes);
        free(e);
        return;
    }
    if (event_tail) event_tail->next = e; else event_head = e;
    event_tail = e;
    pthread_cond_signal(&event_cond);
    pthread_mutex_unlock(&event_lock);
}

/* A callback message { async_id = 1, error = 2 } (error omitted when NULL). */
static void post_async_result(uint32_t event_field, uint64_t async_id, const char *error)
{
    struct writer cb = { 0 };
    put_varint(&cb, 1, async_id);
    if (error) put_string(&cb, 2, error);
    post_event(event_field, &cb);
}

/* ================= requests ================= */

/* Answers { async_id = 1 } as FfiResponse case `field`. */
static void answer_async_id(struct writer *res, uint32_t field, uint64_t async_id)
{
    struct writer m = { 0 };
    put_varint(&m, 1, async_id);
    put_message(res, field, &m);
}

/* NewVideoSourceResponse / NewAudioSourceResponse / New*StreamResponse: { <owned>=1 { handle=1 } } */
static void answer_owned(struct writer *res, uint32_t field, uint64_t id)
{
    struct writer owned = { 0 }, m = { 0 };
    put_owned_handle(&owned, 1, id);
    put_message(&m, 1, &owned);
    put_message(res, field, &m);
}

/* Create{Video,Audio}TrackResponse { track = 1 { handle = 1, info = 2 { sid, name, kind } } } */
static void answer_track(struct writer *res, uint32_t field, uint64_t id, struct reader name,
                         int kind)
{
    struct writer info = { 0 }, track = { 0 }, m = { 0 };
    /* A local track has no sid until it is published, and it never is here. */
    put_bytes(&info, 2, name.p ? name.p : (const uint8_t *)"", (size_t)(name.end - name.p));
    put_varint(&info, 3, (uint64_t)kind);
    put_owned_handle(&track, 1, id);
    put_message(&track, 2, &info);
    put_message(&m, 1, &track);
    put_message(res, field, &m);
}

/* Reads the first and last byte of a capture buffer: the caller promised that memory. */
static void touch_buffer(uint64_t data_ptr, uint64_t size)
{
    if (!data_ptr || !size) return;
    volatile const uint8_t *p = (const uint8_t *)(uintptr_t)data_ptr;
    (void)p[0];
    (void)p[size - 1];
}

static const char NO_SERVER[] =
    "no LiveKit media server is reachable: this is the stand-in FFI library, it has no media server";
static const char NOT_CONNECTED[] = "not connected to a room (stand-in FFI library: no media server)";

static void handle_request(uint32_t which, struct reader msg, struct writer *res)
{
    switch (which) {
    case REQ_CONNECT: {
        struct reader url = get_bytes(msg, 1);
        uint64_t id = new_async_id();
        fprintf(stderr, "[livekit_ffi stand-in] connect to %.*s: no media server here\n",
                (int)(url.end - url.p), url.p ? (const char *)url.p : "");
        answer_async_id(res, REQ_CONNECT, id);
        post_async_result(EV_CONNECT, id, NO_SERVER);
        break;
    }
    case REQ_DISCONNECT: {
        /* DisconnectCallback has only the async id. */
        uint64_t id = new_async_id();
        answer_async_id(res, REQ_DISCONNECT, id);
        post_async_result(EV_DISCONNECT, id, NULL);
        break;
    }
    case REQ_PUBLISH_TRACK: {
        uint64_t id = new_async_id();
        answer_async_id(res, REQ_PUBLISH_TRACK, id);
        post_async_result(EV_PUBLISH_TRACK, id, NOT_CONNECTED);
        break;
    }
    case REQ_UNPUBLISH_TRACK: {
        uint64_t id = new_async_id();
        answer_async_id(res, REQ_UNPUBLISH_TRACK, id);
        post_async_result(EV_UNPUBLISH_TRACK, id, NOT_CONNECTED);
        break;
    }
    case REQ_GET_SESSION_STATS: {
        uint64_t id = new_async_id();
        answer_async_id(res, REQ_GET_SESSION_STATS, id);
        post_async_result(EV_GET_SESSION_STATS, id, NOT_CONNECTED);
        break;
    }
    case REQ_SET_SUBSCRIBED: {
        struct writer empty = { 0 };
        put_message(res, REQ_SET_SUBSCRIBED, &empty);
        break;
    }
    case REQ_NEW_VIDEO_SOURCE: {
        struct reader reso = get_bytes(msg, 2);
        uint64_t w = reso.p ? get_varint(reso, 1) : 0, h = reso.p ? get_varint(reso, 2) : 0;
        if (!w || !h) { fprintf(stderr, "[livekit_ffi stand-in] video source without a size\n"); break; }
        answer_owned(res, REQ_NEW_VIDEO_SOURCE, handle_new(H_VIDEO_SOURCE, NULL));
        break;
    }
    case REQ_NEW_AUDIO_SOURCE: {
        uint64_t rate = get_varint(msg, 2), channels = get_varint(msg, 3);
        if (!rate || !channels) { fprintf(stderr, "[livekit_ffi stand-in] audio source without a format\n"); break; }
        answer_owned(res, REQ_NEW_AUDIO_SOURCE, handle_new(H_AUDIO_SOURCE, NULL));
        break;
    }
    case REQ_CREATE_VIDEO_TRACK:
    case REQ_CREATE_AUDIO_TRACK: {
        bool video = which == REQ_CREATE_VIDEO_TRACK;
        uint64_t source = get_varint(msg, 2);
        if (!handle_is(source, video ? H_VIDEO_SOURCE : H_AUDIO_SOURCE)) {
            fprintf(stderr, "[livekit_ffi stand-in] create track: %llu is no %s\n",
                    (unsigned long long)source, kind_names[video ? H_VIDEO_SOURCE : H_AUDIO_SOURCE]);
            break;
        }
        uint64_t id = handle_new(video ? H_VIDEO_TRACK : H_AUDIO_TRACK, NULL);
        answer_track(res, which, id, get_bytes(msg, 1), video ? KIND_VIDEO : KIND_AUDIO);
        break;
    }
    case REQ_CAPTURE_VIDEO_FRAME: {
        uint64_t source = get_varint(msg, 1);
        struct reader buf = get_bytes(msg, 2);
        uint64_t height = buf.p ? get_varint(buf, 3) : 0, ptr = buf.p ? get_varint(buf, 4) : 0;
        uint64_t stride = buf.p ? get_varint(buf, 5) : 0;
        uint64_t n = source_count_frame(source, H_VIDEO_SOURCE);
        if (!n) break;
        touch_buffer(ptr, stride * height);
        if (n == 1 || n % 900 == 0)
            fprintf(stderr, "[livekit_ffi stand-in] video source %llu: %llu frames captured\n",
                    (unsigned long long)source, (unsigned long long)n);
        struct writer empty = { 0 };
        put_message(res, REQ_CAPTURE_VIDEO_FRAME, &empty);
        break;
    }
    case REQ_CAPTURE_AUDIO_FRAME: {
        uint64_t source = get_varint(msg, 1);
        struct reader buf = get_bytes(msg, 2);
        uint64_t ptr = buf.p ? get_varint(buf, 1) : 0, channels = buf.p ? get_varint(buf, 2) : 0;
        uint64_t samples = buf.p ? get_varint(buf, 4) : 0;
        uint64_t n = source_count_frame(source, H_AUDIO_SOURCE);
        if (!n) break;
        touch_buffer(ptr, samples * channels * 2);   /* s16 interleaved */
        if (n == 1 || n % 1500 == 0)
            fprintf(stderr, "[livekit_ffi stand-in] audio source %llu: %llu frames captured\n",
                    (unsigned long long)source, (unsigned long long)n);
        uint64_t id = new_async_id();
        answer_async_id(res, REQ_CAPTURE_AUDIO_FRAME, id);
        post_async_result(EV_CAPTURE_AUDIO_FRAME, id, NULL);
        break;
    }
    case REQ_NEW_VIDEO_STREAM:
    case REQ_NEW_AUDIO_STREAM: {
        bool video = which == REQ_NEW_VIDEO_STREAM;
        uint64_t track = get_varint(msg, 1);
        if (!handle_is(track, video ? H_VIDEO_TRACK : H_AUDIO_TRACK)) {
            fprintf(stderr, "[livekit_ffi stand-in] new stream: %llu is no %s\n",
                    (unsigned long long)track, kind_names[video ? H_VIDEO_TRACK : H_AUDIO_TRACK]);
            break;
        }
        /* No frames ever arrive on it: nothing is published to this room. */
        answer_owned(res, which, handle_new(video ? H_VIDEO_STREAM : H_AUDIO_STREAM, NULL));
        break;
    }
    default:
        fprintf(stderr, "[livekit_ffi stand-in] unknown request case %u\n", which);
        break;
    }
}

/* ================= entry points ================= */

void livekit_ffi_initialize(ffi_callback_fn cb, bool capture_logs, const char *sdk,
                            const char *sdk_version)
{
    (void)capture_logs;   /* no log forwarding in the stand-in */
    pthread_mutex_lock(&event_lock);
    callback = cb;
    if (!worker_running) {
        worker_stop = false;
        worker_running = pthread_create(&worker, NULL, worker_main, NULL) == 0;
    }
    pthread_mutex_unlock(&event_lock);
    fprintf(stderr, "[livekit_ffi stand-in] initialized for %s %s (no media server here)\n",
            sdk ? sdk : "?", sdk_version ? sdk_version : "?");
}

uint64_t livekit_ffi_request(const uint8_t *data, size_t len, const uint8_t **res_ptr,
                             size_t *res_len)
{
    struct reader req = { data, data ? data + len : data };
    struct writer res = { 0 };
    uint32_t f, w;
    uint64_t v;
    struct reader sub;
    /* FfiRequest carries exactly one oneof case; the last one wins as in protobuf. */
    uint32_t which = 0;
    struct reader msg = { NULL, NULL };
    while (data && next_field(&req, &f, &w, &v, &sub))
        if (w == 2) { which = f; msg = sub; }
    if (which) handle_request(which, msg, &res);

    if (res.failed) { free(res.buf); res = (struct writer){ 0 }; }
    /* An empty reply (no case set) tells the caller the request failed. */
    uint8_t *bytes = res.buf ? res.buf : malloc(1);
    uint64_t id = bytes ? handle_new(H_REPLY, bytes) : 0;
    if (!id) { free(bytes); bytes = NULL; res.len = 0; }
    if (res_ptr) *res_ptr = bytes;
    if (res_len) *res_len = res.len;
    return id;
}

bool livekit_ffi_drop_handle(uint64_t id)
{
    pthread_mutex_lock(&table_lock);
    struct handle **link = &handles;
    while (*link && (*link)->id != id) link = &(*link)->next;
    struct handle *h = *link;
    if (h) *link = h->next;
    pthread_mutex_unlock(&table_lock);
    if (!h) return false;
    free(h->bytes);
    free(h);
    return true;
}

void livekit_ffi_dispose(void)
{
    pthread_mutex_lock(&event_lock);
    bool running = worker_running;
    worker_stop = true;
    pthread_cond_signal(&event_cond);
    pthread_mutex_unlock(&event_lock);
    if (running) pthread_join(worker, NULL);

    pthread_mutex_lock(&event_lock);
    worker_running = false;
    callback = NULL;
    while (event_head) {
        struct event *e = event_head;
        event_head = e->next;
        free(e->bytes);
        free(e);
    }
    event_tail = NULL;
    pthread_mutex_unlock(&event_lock);

    pthread_mutex_lock(&table_lock);
    while (handles) {
        struct handle *h = handles;
        handles = h->next;
        free(h->bytes);
        free(h);
    }
    pthread_mutex_unlock(&table_lock);
}
