/*
 * sssg.c: a plain stand-in for the maker's native sound and composition engine (libsssg).
 *
 * The real engine (synthesizer, sequencer, recorder and composer) cannot be had. This stand-in
 * implements every `native` method that the app's Java classes declare (Sssg, CPlayer,
 * MotifRecorder, Timbre, Composer, ReadCompositionDB, Motif, Song):
 *  - it makes no sound: MIDI messages sent to the synthesizer are accepted and dropped;
 *  - it keeps the engine's state (tempo, motif settings, motif, song, timbres) for the process;
 *  - it times playback and recording by the clock (CLOCK_MONOTONIC), polling the calling Java
 *    object's halt flags and writing its time and measure fields;
 *  - it reads and writes real files: Standard MIDI Files for motifs and songs, the recorder's
 *    16-bit mono WAV (turned into a motif by pitch detection), and a song exported as a WAV.
 *
 * Units: a measure is 16 sixteenth steps (4/4) lasting 240 / tempo seconds; pitches are MIDI note
 * numbers, -1 is a rest. Motif and song melodies are kept sorted, non-overlapping and split at
 * barlines, so every note lies inside one measure.
 *
 * Build: gcc -shared -fPIC -O2 -Wall -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o libsssg.so sssg.c -lm -lpthread
 */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define STEPS 16              /* sixteenth steps in a measure */
#define MAXM 64               /* measures a motif or song can hold */
#define MAXN (MAXM * STEPS)   /* notes a melody can hold */
#define MAXC 4                /* chords a measure can hold */
#define PMIN 48               /* pitch range kept (NoteHelper names 48..95) */
#define PMAX 95
#define NTRACK 16
#define TPQ 480               /* SMF ticks per quarter note */
#define TPS (TPQ / 4)         /* ticks per sixteenth step */
#define MAXSTAMP 4096
#define WAV_RATE 22050
#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif

typedef struct { int start, len, pitch; } Note;  /* start: absolute step */
typedef struct { Note n[MAXN]; int count, measures; } Seq;
typedef struct { int root, type, pos; } Chord;   /* pos: step + 2 (ScoreMaker's lyric slot) */
typedef struct {
    Seq mel;
    int section[MAXM];
    Chord chord[MAXM][MAXC];
    int nchord[MAXM];
} Song;
typedef struct { double t; int pitch, on; } Stamp;

static const int MOTIF_MEASURES[] = {1, 2, 4, 8};  /* compose_motif_length_nums, by index */
static const int DRAWABLE[] = {16, 12, 8, 6, 4, 3, 2, 1};
static const struct { int id; const char *name; } SECTIONS[] = {
    {1, "Intro"}, {2, "Bridge"}, {3, "Ending"}, {11, "A"}, {12, "B"}, {13, "C"}, {14, "D"}};
/* Chord progressions: {semitones above the key, ChordInfo type index} for four measures. */
static const int PROGS[][4][2] = {
    {{0, 0}, {7, 0}, {9, 1}, {5, 0}},   /* I  V  vim  IV  */
    {{0, 0}, {9, 1}, {5, 0}, {7, 2}},   /* I  vim  IV  V7 */
    {{0, 7}, {9, 3}, {2, 3}, {7, 2}},   /* IM7 vim7 iim7 V7 */
    {{9, 1}, {5, 0}, {7, 0}, {0, 0}},   /* vim IV  V  I   */
    {{5, 7}, {7, 2}, {4, 3}, {9, 3}},   /* IVM7 V7 iiim7 vim7 */
};
#define NPROG ((int)(sizeof PROGS / sizeof PROGS[0]))

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
#define LOCKED(...) do { pthread_mutex_lock(&lock); __VA_ARGS__; pthread_mutex_unlock(&lock); } while (0)

static struct {
    int tempo, length_index, sixteenth;
    Seq motif;
    Song song;
    int target[2];            /* selected note (index into the melody) of motif [0], song [1] */
    int play_start;
    double rec_t0;            /* recording: time 0, its tempo and motif measures, keyboard stamps */
    int rec_tempo, rec_measures, rec_grid, nstamp;
    Stamp stamp[MAXSTAMP];
    int timbre[NTRACK], mute[NTRACK];  /* track 0 is the melody, track 1 the chords */
    struct {                            /* composition settings (some are only kept) */
        int tempo, keep_tempo, key, key_flag, motif_part;
        int genre, concept, lock, obbligato[2][5], motif_key, prog;
        double jump, tension, change;
    } cfg;
} E = {
    .tempo = 120, .length_index = 1, .target = {-1, -1}, .rec_tempo = 120, .rec_measures = 2,
    .rec_grid = 2, .timbre = {0, 48, 33, 4, 73, 40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
    .cfg = {.tempo = 120, .keep_tempo = 1},
};

/* ---------------------------------------------------------------- helpers */

static double now_s(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec * 1e-9;
}

static void nap(void)
{
    struct timespec d = {0, 5000000};  /* 5 ms between polls */
    nanosleep(&d, NULL);
}

static int clampi(int v, int lo, int hi) { return v < lo ? lo : v > hi ? hi : v; }

static int fold(int p)  /* into [PMIN, PMAX] by octaves */
{
    while (p < PMIN) p += 12;
    while (p > PMAX) p -= 12;
    return p;
}

static int measure_count(void) { return MOTIF_MEASURES[E.length_index]; }

static int get(const int *v)  /* reads one engine value under the lock */
{
    int r;
    LOCKED(r = *v);
    return r;
}

static Seq *seq_of(int song) { return song ? &E.song.mel : &E.motif; }

static int cmp_note(const void *a, const void *b)
{
    const Note *x = a, *y = b;
    return x->start != y->start ? x->start - y->start : x->pitch - y->pitch;
}

static void seq_add(Seq *s, int start, int len, int pitch)
{
    if (s->count < MAXN && len > 0) s->n[s->count++] = (Note){start, len, pitch};
}

/* Sorts; a note is cut where the next begins (of notes on one step the highest stays), cut at
 * the melody's end, split at barlines, and its pitch folded into range. */
static void seq_normalize(Seq *s)
{
    static Note out[MAXN];
    int n = 0, end_all = s->measures * STEPS;
    qsort(s->n, s->count, sizeof(Note), cmp_note);
    for (int i = 0; i < s->count; i++) {
        int a = s->n[i].start, b = a + s->n[i].len;
        if (i + 1 < s->count && s->n[i + 1].start < b) b = s->n[i + 1].start;
        if (b > end_all) b = end_all;
        while (a >= 0 && a < b && n < MAXN) {
            int bar = (a / STEPS + 1) * STEPS, e = b < bar ? b : bar;
            out[n++] = (Note){a, e - a, fold(s->n[i].pitch)};
            a = e;
        }
    }
    memcpy(s->n, out, n * sizeof(Note));
    s->count = n;
}

/* Notes of measure m: returns their count, *first the index of the first. */
static int in_measure(const Seq *s, int m, int *first)
{
    int c = 0;
    *first = -1;
    for (int i = 0; i < s->count; i++)
        if (s->n[i].start / STEPS == m && c++ == 0) *first = i;
    return c;
}

/* ---------------------------------------------------------------- score and editing */

static void fill(int *pitch, int *len, int *st, int a, int b, int p)
{
    while (a < b) {
        int k = 0;
        while (DRAWABLE[k] > b - a) k++;
        for (int j = a; j < a + DRAWABLE[k]; j++) pitch[j] = p, len[j] = DRAWABLE[k], st[j] = a;
        a += DRAWABLE[k];
    }
}

/* The score entry sounding at (m, step): what 0 pitch (-1 rest), 1 length, 2 start step. */
static int score_at(const Seq *s, int m, int step, int what)
{
    int pitch[STEPS], len[STEPS], st[STEPS], f, cur = 0;
    if (m < 0 || m >= s->measures || step < 0 || step >= STEPS) return 0;
    int c = in_measure(s, m, &f);
    for (int i = f; i < f + c; i++) {
        int a = s->n[i].start % STEPS;
        fill(pitch, len, st, cur, a, -1);
        fill(pitch, len, st, a, a + s->n[i].len, s->n[i].pitch);
        cur = a + s->n[i].len;
    }
    fill(pitch, len, st, cur, STEPS, -1);
    return what == 0 ? pitch[step] : what == 1 ? len[step] : st[step];
}

static int note_order(const Seq *s, int m, int step)
{
    int f, c = in_measure(s, m, &f);
    for (int k = 0; k < c; k++) {
        int a = s->n[f + k].start % STEPS;
        if (a <= step && step < a + s->n[f + k].len) return k;
    }
    return -1;
}

static int note_index(const Seq *s, int m, int order)
{
    int f, c = in_measure(s, m, &f);
    return order >= 0 && order < c ? f + order : -1;
}

/* Moves note t by dp semitones or ds steps, inside its measure, never onto a neighbour. */
static void move_note(Seq *s, int t, int dp, int ds)
{
    if (t < 0 || t >= s->count) return;
    Note *x = &s->n[t];
    int a = x->start % STEPS;
    x->pitch = clampi(x->pitch + dp, PMIN, PMAX);
    if (ds < 0 && a > 0 && (t == 0 || s->n[t - 1].start + s->n[t - 1].len < x->start))
        x->start--;
    if (ds > 0 && a + x->len < STEPS && (t == s->count - 1 || s->n[t + 1].start > x->start + x->len))
        x->start++;
}

static void delete_note(Seq *s, int t)
{
    if (t < 0 || t >= s->count) return;
    memmove(&s->n[t], &s->n[t + 1], (s->count - t - 1) * sizeof(Note));
    s->count--;
}

/* Adds a note at a free step; it ends at the measure's end or the next note, whichever first. */
static void insert_note(Seq *s, int m, int step, int len, int pitch)
{
    int f, c;
    if (m < 0 || m >= s->measures || step < 0 || step >= STEPS || note_order(s, m, step) >= 0)
        return;
    int end = step + len;
    if (end > STEPS) end = STEPS;
    c = in_measure(s, m, &f);
    for (int i = f; i < f + c; i++) {
        int a = s->n[i].start % STEPS;
        if (a > step && a < end) end = a;
    }
    seq_add(s, m * STEPS + step, end - step, clampi(pitch, PMIN, PMAX));
    seq_normalize(s);
}

/* ---------------------------------------------------------------- recording to a motif */

/* The keyboard stamps after the count-in measure, on the grid, as the current motif. */
static void stamps_to_motif(void)
{
    double md = 240.0 / E.rec_tempo, sd = md / STEPS, end = md * (1 + E.rec_measures);
    int g = E.rec_grid, total = E.rec_measures * STEPS;
    Seq *s = &E.motif;
    s->count = 0;
    s->measures = E.rec_measures;
    for (int i = 0; i < E.nstamp; i++) {
        if (!E.stamp[i].on) continue;
        double off = end;
        for (int j = i + 1; j < E.nstamp; j++)  /* released, or struck again */
            if (E.stamp[j].pitch == E.stamp[i].pitch) { off = E.stamp[j].t; break; }
        if (off > end) off = end;
        int a = (int)lround((E.stamp[i].t - md) / sd / g) * g;
        int b = (int)lround((off - md) / sd / g) * g;
        if (a < 0 || a >= total) continue;
        if (b <= a) b = a + g;
        seq_add(s, a, (b > total ? total : b) - a, E.stamp[i].pitch);
    }
    seq_normalize(s);
}

static unsigned rd_le(const unsigned char *p, int n)
{
    unsigned v = 0;
    for (int i = n - 1; i >= 0; i--) v = v << 8 | p[i];
    return v;
}

static unsigned rd_be(const unsigned char *p, int n)
{
    unsigned v = 0;
    for (int i = 0; i < n; i++) v = v << 8 | p[i];
    return v;
}

static void wr_le(unsigned char *p, unsigned v, int n)
{
    for (int i = 0; i < n; i++) p[i] = v >> 8 * i;
}

/* Pitch of x[0..w) by normalized autocorrelation over lags lmin..lmax: a MIDI note, or -1. */
static int detect_pitch(const float *x, int w, int rate, int lmin, int lmax, double *r)
{
    int n = w - lmax, best = -1;
    if (n < 64) return -1;
    double e0 = 0, el = 0;
    for (int i = 0; i < n; i++) e0 += x[i] * x[i];
    for (int i = lmin - 1; i < lmin - 1 + n; i++) el += x[i] * x[i];
    for (int l = lmin - 1; l <= lmax; l++) {
        double c = 0;
        for (int i = 0; i < n; i++) c += x[i] * x[i + l];
        r[l] = e0 > 0 && el > 0 ? c / sqrt(e0 * el) : 0;
        if (l < lmax) el += x[l + n] * x[l + n] - x[l] * x[l];  /* window shifted by l + 1 */
        if (l >= lmin && (best < 0 || r[l] > r[best])) best = l;
    }
    if (best < 0 || r[best] < 0.5) return -1;
    for (int l = lmin; l < lmax; l++)  /* first peak near the best, against octave errors */
        if (r[l] >= 0.9 * r[best] && r[l] >= r[l - 1] && r[l] >= r[l + 1]) { best = l; break; }
    double d = best < lmax ? r[best - 1] - 2 * r[best] + r[best + 1] : 0;
    double lag = best + (d < 0 ? 0.5 * (r[best - 1] - r[best + 1]) / d : 0);
    return fold((int)lround(69 + 12 * log2((double)rate / lag / 440.0)));
}

/* The recorder's WAV as the current motif: a pitch per grid step, quiet steps rest, equal
 * neighbours joined. soundType (0 mic, 1 male voice, 2 female voice) sets the searched range. */
static int wav_to_motif(const char *path, int sound_type)
{
    static const double FRANGE[3][2] = {{60, 1000}, {70, 400}, {140, 1000}};
    unsigned char h[44];
    FILE *f = fopen(path, "rb");
    if (!f) return 0;
    if (fread(h, 1, 44, f) != 44 || memcmp(h, "RIFF", 4) || memcmp(h + 8, "WAVE", 4) ||
        rd_le(h + 22, 2) != 1 || rd_le(h + 34, 2) != 16 || rd_le(h + 24, 4) < 4000) {
        fclose(f);
        return 0;
    }
    int rate = (int)rd_le(h + 24, 4);
    long size = rd_le(h + 40, 4), flen;
    fseek(f, 0, SEEK_END);
    flen = ftell(f) - 44;
    fseek(f, 44, SEEK_SET);
    if (size == 0 || size > flen) size = flen;  /* size fields not filled in */
    long n = size > 0 ? size / 2 : 0;
    unsigned char *raw = malloc(n * 2 + 1);
    float *x = malloc((n + 1) * sizeof(float));
    n = raw && x ? (long)fread(raw, 2, n, f) : 0;
    fclose(f);
    for (long i = 0; i < n; i++) {
        int v = (int)rd_le(raw + 2 * i, 2);
        x[i] = v >= 32768 ? v - 65536 : v;
    }
    free(raw);

    const double *fr = FRANGE[clampi(sound_type, 0, 2)];
    int g = E.sixteenth ? 1 : 2, cells = measure_count() * STEPS / g;
    int lmin = (int)(rate / fr[1]), lmax = (int)(rate / fr[0]) + 1;
    long cell = lround(15.0 / E.tempo * g * rate);
    int w = (int)(cell < 2048 + lmax ? cell : 2048 + lmax);
    double *r = malloc((lmax + 2) * sizeof(double)), *rms = malloc(cells * sizeof(double)), top = 0;
    int *pitch = malloc(cells * sizeof(int));
    if (!x || !r || !rms || !pitch) {
        free(x), free(r), free(rms), free(pitch);
        return 0;
    }
    for (int c = 0; c < cells; c++) {  /* the window in the middle of each cell */
        long a = c * cell + (cell - w) / 2, e = 0;
        double sum = 0;
        for (long i = a; i < a + w && i < n; i++, e++) sum += x[i] * x[i];
        rms[c] = e ? sqrt(sum / e) : 0;
        if (rms[c] > top) top = rms[c];
    }
    for (int c = 0; c < cells; c++) {
        long a = c * cell + (cell - w) / 2;
        int quiet = rms[c] < 500 || rms[c] < 0.1 * top || a + w > n;
        pitch[c] = quiet ? -1 : detect_pitch(x + a, w, rate, lmin, lmax, r);
    }
    Seq *s = &E.motif;
    s->count = 0;
    s->measures = measure_count();
    for (int c = 0, run; c < cells; c += run) {
        for (run = 1; c + run < cells && pitch[c + run] == pitch[c]; run++) {}
        if (pitch[c] >= 0) seq_add(s, c * g, run * g, pitch[c]);
    }
    seq_normalize(s);
    free(x), free(r), free(rms), free(pitch);
    return 1;
}

/* ---------------------------------------------------------------- Standard MIDI Files */

typedef struct { unsigned char *b; size_t n, cap; unsigned last; int bad; } Buf;

static void put(Buf *b, const void *p, size_t n)
{
    if (b->n + n > b->cap) {
        size_t cap = (b->n + n) * 2 + 256;
        unsigned char *nb = realloc(b->b, cap);
        if (!nb) { b->bad = 1; return; }
        b->b = nb, b->cap = cap;
    }
    memcpy(b->b + b->n, p, n);
    b->n += n;
}

static void put_be(Buf *b, unsigned v, int bytes)
{
    unsigned char t[4];
    for (int i = 0; i < bytes; i++) t[i] = v >> 8 * (bytes - 1 - i);
    put(b, t, bytes);
}

static void vlq(Buf *b, unsigned v)
{
    unsigned char t[5];
    int k = 0;
    t[k++] = v & 0x7f;
    while (v >>= 7) t[k++] = 0x80 | (v & 0x7f);
    while (k) put(b, &t[--k], 1);
}

static void ev(Buf *t, unsigned tick, int s, int d1, int d2, int n)  /* channel message */
{
    unsigned char m[3] = {s, d1, d2};
    vlq(t, tick - t->last);
    t->last = tick;
    put(t, m, n);
}

static void meta(Buf *t, unsigned tick, int type, const void *d, int n)
{
    unsigned char m[2] = {0xff, type};
    vlq(t, tick - t->last);
    t->last = tick;
    put(t, m, 2);
    vlq(t, n);
    put(t, d, n);
}

static int chord_tones(int type, int *iv)
{
    static const int T[][5] = {
        {3, 0, 4, 7}, {3, 0, 3, 7}, {4, 0, 4, 7, 10}, {4, 0, 3, 7, 10}, {3, 0, 4, 7}, {3, 0, 4, 8},
        {3, 0, 5, 7}, {4, 0, 4, 7, 11}, {4, 0, 3, 6, 10}};  /* "", m, 7, m7, (dim), +, sus4, M7, m7b5 */
    const int *t = T[type >= 0 && type < 9 && type != 4 ? type : 0];
    memcpy(iv, t + 1, t[0] * sizeof(int));
    return t[0];
}

/* Writes a format 1 file: a conductor track (tempo, time signature, section markers), the
 * melody on channel 1 and, for a song, a chord track on channel 2 (a text event "chord <root>
 * <type>" and the chord's notes for each chord), each with its timbre's program change. */
static int write_smf(const char *path, const Song *sg, int is_song)
{
    Buf t[3] = {{0}}, out = {0};
    const Seq *s = &sg->mel;
    unsigned end = s->measures * STEPS * TPS, usq = 60000000u / E.tempo;
    unsigned char tempo[3] = {usq >> 16, usq >> 8, usq}, sig[4] = {4, 2, 24, 8};
    meta(&t[0], 0, 0x51, tempo, 3);
    meta(&t[0], 0, 0x58, sig, 4);
    for (int m = 0; is_song && m < s->measures; m++)
        for (size_t k = 0; k < sizeof SECTIONS / sizeof SECTIONS[0]; k++)
            if (SECTIONS[k].id == sg->section[m] && (m == 0 || sg->section[m - 1] != sg->section[m]))
                meta(&t[0], m * STEPS * TPS, 0x06, SECTIONS[k].name, strlen(SECTIONS[k].name));
    ev(&t[1], 0, 0xc0, E.timbre[0], 0, 2);
    for (int i = 0; i < s->count; i++) {
        ev(&t[1], s->n[i].start * TPS, 0x90, s->n[i].pitch, 100, 3);
        ev(&t[1], (s->n[i].start + s->n[i].len) * TPS, 0x80, s->n[i].pitch, 0, 3);
    }
    if (is_song) ev(&t[2], 0, 0xc1, E.timbre[1], 0, 2);
    for (int m = 0; is_song && m < s->measures; m++)
        for (int k = 0; k < sg->nchord[m]; k++) {
            const Chord *c = &sg->chord[m][k];
            unsigned a = (m * STEPS + c->pos - 2) * TPS, b = (m + 1) * STEPS * TPS;
            if (k + 1 < sg->nchord[m]) b = (m * STEPS + sg->chord[m][k + 1].pos - 2) * TPS;
            char txt[32];
            int iv[5], nt = chord_tones(c->type, iv);
            snprintf(txt, sizeof txt, "chord %d %d", c->root, c->type);
            meta(&t[2], a, 0x01, txt, strlen(txt));
            for (int j = 0; j < nt; j++) ev(&t[2], a, 0x91, 48 + c->root + iv[j], 80, 3);
            for (int j = 0; j < nt; j++) ev(&t[2], b, 0x81, 48 + c->root + iv[j], 0, 3);
        }
    int ntrk = is_song ? 3 : 2, bad = out.bad, ok;
    put(&out, "MThd", 4);
    put_be(&out, 6, 4);
    put_be(&out, 1, 2);
    put_be(&out, ntrk, 2);
    put_be(&out, TPQ, 2);
    for (int k = 0; k < ntrk; k++) {
        meta(&t[k], end > t[k].last ? end : t[k].last, 0x2f, "", 0);
        put(&out, "MTrk", 4);
        put_be(&out, t[k].n, 4);
        put(&out, t[k].b, t[k].n);
        bad |= t[k].bad | out.bad;
    }
    FILE *f = bad ? NULL : fopen(path, "wb");
    ok = f && fwrite(out.b, 1, out.n, f) == out.n;
    if (f && fclose(f)) ok = 0;
    for (int k = 0; k < 3; k++) free(t[k].b);
    free(out.b);
    return ok;
}

static int rd_vlq(const unsigned char *d, long *q, long end, unsigned *v)
{
    *v = 0;
    for (int k = 0; k < 4; k++) {
        if (*q >= end) return 0;
        unsigned char c = d[(*q)++];
        *v = *v << 7 | (c & 0x7f);
        if (!(c & 0x80)) return 1;
    }
    return 0;
}

/* Reads a file written by write_smf (or any SMF: channel 1 is the melody) into *sg and the
 * engine tempo. Returns 0 when the file is missing or not a readable SMF. */
static int read_smf(const char *path, Song *sg)
{
    FILE *f = fopen(path, "rb");
    if (!f) return 0;
    fseek(f, 0, SEEK_END);
    long len = ftell(f), p, tracks = 0, end_step = 0, ok = 1;
    fseek(f, 0, SEEK_SET);
    unsigned char *d = len >= 14 ? malloc(len) : NULL;
    if (!d || fread(d, 1, len, f) != (size_t)len || memcmp(d, "MThd", 4)) ok = 0;
    fclose(f);
    long div = ok ? (long)rd_be(d + 12, 2) : 0, hlen = ok ? (long)rd_be(d + 4, 4) : 0;
    int tempo = 0;
    if (!ok || div == 0 || div & 0x8000 || hlen < 6 || hlen > len - 8) { free(d); return 0; }
    int marker_at[MAXM];
    memset(sg, 0, sizeof *sg);
    for (int m = 0; m < MAXM; m++) marker_at[m] = 0;
    for (p = 8 + hlen; ok && p + 8 <= len;) {
        long clen = (long)rd_be(d + p + 4, 4);
        long q = p + 8, qend = q + clen;
        if (clen < 0 || qend > len) { ok = 0; break; }
        if (!memcmp(d + p, "MTrk", 4)) {
            long tick = 0, on[128];
            int status = 0;
            for (int k = 0; k < 128; k++) on[k] = -1;
            tracks++;
            while (ok && q < qend) {
                unsigned dt, l;
                if (!rd_vlq(d, &q, qend, &dt) || q >= qend) { ok = 0; break; }
                tick += dt;
                long step = (tick * 4 + div / 2) / div;
                int c = d[q];
                if (c == 0xff || c == 0xf0 || c == 0xf7) {
                    if (c == 0xff && q + 1 >= qend) { ok = 0; break; }
                    int type = c == 0xff ? d[++q] : 0;
                    q++;
                    if (!rd_vlq(d, &q, qend, &l) || q + (long)l > qend) { ok = 0; break; }
                    char txt[64];
                    int tl = l < sizeof txt - 1 ? (int)l : (int)sizeof txt - 1, r, t;
                    memcpy(txt, d + q, tl);
                    txt[tl] = 0;
                    if (c == 0xff && type == 0x51 && l == 3) {
                        long usq = (long)rd_be(d + q, 3);
                        if (usq > 0) tempo = clampi((int)lround(60000000.0 / usq), 20, 300);
                    } else if (c == 0xff && type == 0x06 && step / STEPS < MAXM) {
                        for (size_t k = 0; k < sizeof SECTIONS / sizeof SECTIONS[0]; k++)
                            if (!strcmp(txt, SECTIONS[k].name)) marker_at[step / STEPS] = SECTIONS[k].id;
                    } else if (c == 0xff && type == 0x01 && sscanf(txt, "chord %d %d", &r, &t) == 2 &&
                               step / STEPS < MAXM && sg->nchord[step / STEPS] < MAXC) {
                        int m = step / STEPS;
                        sg->chord[m][sg->nchord[m]++] = (Chord){clampi(r, 0, 11), clampi(t, 0, 27), step % STEPS + 2};
                    } else if (c == 0xff && type == 0x2f && step > end_step) {
                        end_step = step;
                    }
                    q += l;
                    continue;
                }
                if (c & 0x80) status = c, q++;
                if (!status) { ok = 0; break; }
                int hi = status & 0xf0, nd = hi == 0xc0 || hi == 0xd0 ? 1 : 2;
                if (q + nd > qend) { ok = 0; break; }
                int key = d[q] & 0x7f, vel = nd > 1 ? d[q + 1] : 0;
                q += nd;
                if ((status & 0x0f) != 0) continue;
                if (hi == 0x90 && vel > 0) {
                    if (on[key] < 0) on[key] = step;
                } else if ((hi == 0x80 || hi == 0x90) && on[key] >= 0) {
                    if (on[key] < MAXN) seq_add(&sg->mel, on[key], step > on[key] ? step - on[key] : 1, key);
                    on[key] = -1;
                    if (step > end_step) end_step = step;
                }
            }
        }
        p = qend;
    }
    free(d);
    if (!ok || !tracks) return 0;
    if (tempo) E.tempo = tempo;
    sg->mel.measures = clampi((int)((end_step + STEPS - 1) / STEPS), 1, MAXM);
    for (int m = 0, cur = 0; m < MAXM; m++) {
        if (marker_at[m]) cur = marker_at[m];
        sg->section[m] = m < sg->mel.measures ? cur : 0;
        if (m >= sg->mel.measures) sg->nchord[m] = 0;
    }
    seq_normalize(&sg->mel);
    return 1;
}

/* ---------------------------------------------------------------- composing and export */

/* The major key the motif fits best: most note length on its scale, then on its tonic. */
static int motif_key(const Seq *s)
{
    static const int SCALE[12] = {1, 0, 1, 0, 1, 1, 0, 1, 0, 1, 0, 1};
    int best = 0, best_score = -1;
    for (int k = 0; k < 12; k++) {
        int score = 0;
        for (int i = 0; i < s->count; i++) {
            int pc = (s->n[i].pitch - k + 120) % 12;
            score += s->n[i].len * (2 * SCALE[pc] + (pc == 0));
        }
        if (score > best_score) best = k, best_score = score;
    }
    return best;
}

static void copy_measure(Seq *dst, int dm, const Seq *src, int sm, int shift)
{
    int f, c = in_measure(src, sm, &f);
    for (int i = f; i < f + c; i++)
        seq_add(dst, dm * STEPS + src->n[i].start % STEPS, src->n[i].len, src->n[i].pitch + shift);
}

/* Intro (2), A, B, A (the motif repeated to at least 4 measures each), Ending (2). The melody is
 * the motif moved into the chosen key, or kept in its own when the key box is checked (B a fourth
 * higher unless the motif is locked); one chord a measure from the chosen progression, B starting
 * halfway through it; the ending V7 - I. */
static void compose(void)
{
    const Seq *mo = &E.motif;
    int M = mo->measures > 0 ? mo->measures : 1, L = M * ((4 + M - 1) / M);
    int key = E.cfg.key_flag ? E.cfg.motif_key : E.cfg.key, shift = ((key - E.cfg.motif_key) % 12 + 12) % 12, m = 0;
    const int form[5][2] = {{1, 2}, {11, L}, {12, L}, {11, L}, {3, 2}};
    const int (*prog)[2] = PROGS[E.cfg.prog];
    Song *sg = &E.song;
    if (shift > 6) shift -= 12;
    memset(sg, 0, sizeof *sg);
    for (int k = 0; k < 5; k++)
        for (int i = 0; i < form[k][1] && m < MAXM; i++, m++) {
            int id = form[k][0], deg = prog[(i + (id == 12 ? 2 : 0)) % 4][0];
            int type = prog[(i + (id == 12 ? 2 : 0)) % 4][1];
            if (id == 3) deg = i ? 0 : 7, type = i ? 0 : 2;
            sg->section[m] = id;
            sg->chord[m][0] = (Chord){(key + deg) % 12, type, 2};
            sg->nchord[m] = 1;
            if (id == 11 || id == 12)
                copy_measure(&sg->mel, m, mo, i % M, shift + (id == 12 && !E.cfg.lock ? 5 : 0));
            else if (id == 3 && i == 0)
                copy_measure(&sg->mel, m, mo, 0, shift);
            else if (id == 3)
                seq_add(&sg->mel, m * STEPS, STEPS, 60 + key);
        }
    sg->mel.measures = m;
    seq_normalize(&sg->mel);
    if (!E.cfg.keep_tempo) E.tempo = clampi(E.cfg.tempo, 20, 300);
    E.target[1] = -1;
}

/* The song's melody as sine tones, 16-bit mono, as long as the song plays at its tempo. */
static int export_wav(const char *path)
{
    const Seq *s = &E.song.mel;
    double sd = 15.0 / E.tempo;
    long n = lround(s->measures * 240.0 / E.tempo * WAV_RATE);
    unsigned char *pcm = calloc(n * 2 + 44, 1), *h = pcm;
    if (!pcm) return 0;
    for (int k = 0; k < s->count; k++) {
        double fq = 440.0 * pow(2.0, (s->n[k].pitch - 69) / 12.0);
        long a = lround(s->n[k].start * sd * WAV_RATE), b = lround((s->n[k].start + s->n[k].len) * sd * WAV_RATE);
        for (long i = a; i < b && i < n; i++) {
            double env = fmin(1.0, fmin((i - a) / (0.005 * WAV_RATE), (b - i) / (0.01 * WAV_RATE)));
            int v = (int)lround(0.3 * 32767 * env * sin(2 * M_PI * fq * (i - a) / WAV_RATE));
            wr_le(pcm + 44 + 2 * i, (unsigned)v, 2);
        }
    }
    memcpy(h, "RIFF\0\0\0\0WAVEfmt ", 16);
    wr_le(h + 4, 36 + n * 2, 4);
    wr_le(h + 16, 16, 4);             /* fmt chunk size */
    wr_le(h + 20, 1, 2);              /* PCM */
    wr_le(h + 22, 1, 2);              /* mono */
    wr_le(h + 24, WAV_RATE, 4);
    wr_le(h + 28, WAV_RATE * 2, 4);   /* bytes per second */
    wr_le(h + 32, 2, 2);              /* block align */
    wr_le(h + 34, 16, 2);             /* bits per sample */
    memcpy(h + 36, "data", 4);
    wr_le(h + 40, n * 2, 4);
    FILE *fp = fopen(path, "wb");
    int ok = fp && fwrite(pcm, 1, n * 2 + 44, fp) == (size_t)(n * 2 + 44);
    if (fp && fclose(fp)) ok = 0;
    free(pcm);
    return ok;
}

/* ---------------------------------------------------------------- JNI */

#define JF(ret, cls, name) \
    JNIEXPORT ret JNICALL Java_jp_co_dradania_emiapp_chordanacomposer_##cls##_##name
typedef int (*path_fn)(const char *path, int arg);

static int with_path(JNIEnv *env, jstring js, path_fn fn, int arg)
{
    const char *p = js ? (*env)->GetStringUTFChars(env, js, NULL) : NULL;
    int r = 0;
    if (!p) return 0;
    LOCKED(r = fn(p, arg));
    (*env)->ReleaseStringUTFChars(env, js, p);
    return r;
}

/* Blocks for the count-in measure and the motif's measures, writing recCurrentTime; false as
 * soon as recHalt is true. With callback, calls startRecCallback() when the count-in ends. */
static jboolean rec_thread(JNIEnv *env, jobject self, int callback)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID halt = (*env)->GetFieldID(env, cls, "recHalt", "Z");
    jfieldID time = halt ? (*env)->GetFieldID(env, cls, "recCurrentTime", "D") : NULL;
    jmethodID cb = time && callback ? (*env)->GetMethodID(env, cls, "startRecCallback", "()V") : NULL;
    double t0, md, total;
    if (!time || (callback && !cb)) return JNI_FALSE;
    LOCKED(t0 = E.rec_t0; md = 240.0 / E.rec_tempo; total = md * (1 + E.rec_measures));
    for (;;) {
        double el = now_s() - t0;
        if ((*env)->GetBooleanField(env, self, halt)) return JNI_FALSE;
        if (cb && el >= md) {
            (*env)->CallVoidMethod(env, self, cb);
            if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env), (*env)->ExceptionClear(env);
            cb = NULL;
        }
        (*env)->SetDoubleField(env, self, time, el < total ? el : total);
        if (el >= total) return JNI_TRUE;
        nap();
    }
}

static void start_rec(void)
{
    E.rec_t0 = now_s();
    E.rec_tempo = E.tempo;
    E.rec_measures = measure_count();
    E.rec_grid = E.sixteenth ? 1 : 2;
    E.nstamp = 0;
}

/* Sssg: the synthesizer makes no sound; its messages are accepted and dropped. */
JF(void, sssg_Sssg, createSSSG)(JNIEnv *env, jobject self) {}
JF(void, sssg_Sssg, putmidiSSSG)(JNIEnv *env, jobject self, jbyteArray midi) {}

/* CPlayer */
JF(void, player_CPlayer, nCreatePlayer)(JNIEnv *env, jobject self) { LOCKED(E.play_start = 0); }
JF(void, player_CPlayer, nStartPlayer)(JNIEnv *env, jobject self, jint target, jint measure)
{
    LOCKED(E.play_start = measure > 0 ? measure : 0);
}
JF(void, player_CPlayer, nResetMeasure)(JNIEnv *env, jobject self) { LOCKED(E.play_start = 0); }
JF(void, player_CPlayer, nSetTempo)(JNIEnv *env, jobject self, jint t) { LOCKED(E.tempo = clampi(t, 20, 300)); }
JF(jint, player_CPlayer, nGetTempo)(JNIEnv *env, jobject self) { return get(&E.tempo); }
JF(jint, player_CPlayer, nGetMotifLength)(JNIEnv *env, jobject self) { return get(&E.length_index); }
JF(jint, player_CPlayer, nGetMotifMeasure)(JNIEnv *env, jobject self) { return MOTIF_MEASURES[get(&E.length_index)]; }
JF(void, player_CPlayer, nSetMotifLength)(JNIEnv *env, jobject self, jint i)
{
    LOCKED(E.length_index = clampi(i, 0, 3));
}
JF(void, player_CPlayer, nSet16thNoteOn)(JNIEnv *env, jobject self, jboolean on) { LOCKED(E.sixteenth = on != 0); }
JF(jboolean, player_CPlayer, nIs16thNoteOn)(JNIEnv *env, jobject self) { return get(&E.sixteenth) ? JNI_TRUE : JNI_FALSE; }
JF(void, player_CPlayer, nStartRecorder)(JNIEnv *env, jobject self) { LOCKED(start_rec()); }
JF(jboolean, player_CPlayer, nRecMotifThread)(JNIEnv *env, jobject self) { return rec_thread(env, self, 0); }
JF(void, player_CPlayer, nPutRecBuffer)(JNIEnv *env, jobject self, jint pitch, jint on)
{
    double t = now_s();
    LOCKED(if (E.nstamp < MAXSTAMP) E.stamp[E.nstamp++] = (Stamp){t - E.rec_t0, pitch & 0x7f, on != 0});
}
JF(void, player_CPlayer, nRecBuffer2Sequence)(JNIEnv *env, jobject self) { LOCKED(stamps_to_motif(); E.target[0] = -1); }

/* Plays target 0 (song) or 1 (motif) from the start measure, writing playCurrentTime (seconds
 * from the target's start) and playCurrentMeasure; returns the measure where it stopped. */
JF(jint, player_CPlayer, nPlayThread)(JNIEnv *env, jobject self, jint target)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID halt = (*env)->GetFieldID(env, cls, "halt", "Z");
    jfieldID time = halt ? (*env)->GetFieldID(env, cls, "playCurrentTime", "D") : NULL;
    jfieldID meas = time ? (*env)->GetFieldID(env, cls, "playCurrentMeasure", "I") : NULL;
    int total, start;
    double md, t0 = now_s();
    if (!meas) return 0;
    LOCKED(total = seq_of(target == 0)->measures; start = E.play_start; md = 240.0 / E.tempo);
    for (;;) {
        double pos = start * md + (now_s() - t0);
        int m = (int)(pos / md);
        if (m >= total) {
            (*env)->SetDoubleField(env, self, time, total * md);
            (*env)->SetIntField(env, self, meas, total > 0 ? total - 1 : 0);
            return total;
        }
        if ((*env)->GetBooleanField(env, self, halt)) return m;
        (*env)->SetDoubleField(env, self, time, pos);
        (*env)->SetIntField(env, self, meas, m);
        nap();
    }
}

/* MotifRecorder */
static int convert_path(const char *p, int type)  /* an unreadable file gives an empty motif */
{
    E.target[0] = -1;
    if (wav_to_motif(p, type)) return 1;
    E.motif.count = 0;
    E.motif.measures = measure_count();
    return 0;
}
JF(void, player_MotifRecorder, nCreateMotifRecorder)(JNIEnv *env, jobject self) {}
JF(void, player_MotifRecorder, nSetTempo)(JNIEnv *env, jobject self, jint t) { LOCKED(E.tempo = clampi(t, 20, 300)); }
JF(jint, player_MotifRecorder, nGetTempo)(JNIEnv *env, jobject self) { return get(&E.tempo); }
JF(void, player_MotifRecorder, nStartRec)(JNIEnv *env, jobject self) { LOCKED(start_rec()); }
JF(jboolean, player_MotifRecorder, nRecThread)(JNIEnv *env, jobject self) { return rec_thread(env, self, 1); }
JF(void, player_MotifRecorder, nConvertToMotif)(JNIEnv *env, jobject self, jstring path, jint type)
{
    with_path(env, path, convert_path, type);
}

/* Timbre: kept per track, written into a saved song as each track's program change. */
JF(jint, player_Timbre, getTimbreNum)(JNIEnv *env, jobject self, jint t) { return t >= 0 && t < NTRACK ? get(&E.timbre[t]) : 0; }
JF(void, player_Timbre, setTimbreNum)(JNIEnv *env, jobject self, jint t, jint p)
{
    if (t >= 0 && t < NTRACK) LOCKED(E.timbre[t] = clampi(p, 0, 127));
}
JF(jboolean, player_Timbre, isMute)(JNIEnv *env, jobject self, jint t) { return t >= 0 && t < NTRACK && get(&E.mute[t]); }
JF(void, player_Timbre, setMute)(JNIEnv *env, jobject self, jint t, jboolean on)
{
    if (t >= 0 && t < NTRACK) LOCKED(E.mute[t] = on != 0);
}

/* Composer */
JF(void, compose_Composer, nSetParams)(JNIEnv *env, jobject self, jint genre, jint concept,
                                       jdouble jump, jdouble tension, jdouble change, jint lock_motif)
{
    LOCKED(E.cfg.genre = genre; E.cfg.concept = concept; E.cfg.jump = jump; E.cfg.tension = tension;
           E.cfg.change = change; E.cfg.lock = lock_motif != 0);
}
JF(void, compose_Composer, nSetTempoKey)(JNIEnv *env, jobject self, jint tempo, jboolean keep_tempo,
                                         jint key, jboolean key_flag, jint motif_part)
{
    LOCKED(E.cfg.tempo = tempo; E.cfg.keep_tempo = keep_tempo != 0; E.cfg.key = (key % 12 + 12) % 12;
           E.cfg.key_flag = key_flag != 0; E.cfg.motif_part = motif_part);
}
JF(void, compose_Composer, nSetObbligato)(JNIEnv *env, jobject self, jint track, jint part_a,
                                          jint part_b, jint part_c, jint fuga, jint variation)
{
    if (track == 0 || track == 1) {
        int v[5] = {part_a, part_b, part_c, fuga, variation};
        LOCKED(memcpy(E.cfg.obbligato[track], v, sizeof v));
    }
}
JF(void, compose_Composer, prepareCompose)(JNIEnv *env, jobject self) { LOCKED(E.cfg.motif_key = motif_key(&E.motif)); }
JF(void, compose_Composer, nCompose)(JNIEnv *env, jobject self) { LOCKED(compose()); }

/* ReadCompositionDB: the stand-in reads no asset database. */
JF(void, compose_ReadCompositionDB, nInit)(JNIEnv *env, jobject self, jobject assets) {}
JF(void, compose_ReadCompositionDB, nReadMochiefDB)(JNIEnv *env, jobject self, jobject assets) {}
JF(jboolean, compose_ReadCompositionDB, nReadUserMochief)(JNIEnv *env, jobject self, jobject assets, jstring name)
{
    return assets && name ? JNI_TRUE : JNI_FALSE;
}
JF(jint, compose_ReadCompositionDB, nChooseChordProg)(JNIEnv *env, jobject self, jobject assets)
{
    int p;
    LOCKED(p = E.cfg.prog = abs(E.cfg.genre + E.cfg.concept + (int)(E.cfg.tension / 34)) % NPROG);
    return p;
}
/* Track 0 is the song's melody, track 1 its chords; the stand-in has no drum track. */
JF(void, compose_ReadCompositionDB, nDelTrack)(JNIEnv *env, jobject self, jint drum, jint melo)
{
    LOCKED(if (melo == 0) E.song.mel.count = 0, E.target[1] = -1;
           if (melo == 1) memset(E.song.nchord, 0, sizeof E.song.nchord));
}

/* Motif and Song share the score and editing functions, on the motif or the song's melody. */
static int make_score(int song, int measures)
{
    Seq *s = seq_of(song);
    if (!song) s->measures = clampi(measures, 1, MAXM);
    seq_normalize(s);
    return s->measures > 0;
}
static int motif_save(const char *p, int unused) { static Song sg; sg.mel = E.motif; return write_smf(p, &sg, 0); }
static int motif_restore(const char *p, int unused)
{
    static Song sg;
    if (!read_smf(p, &sg)) return 0;
    E.motif = sg.mel;
    E.target[0] = -1;
    return 1;
}
static int song_save(const char *p, int unused) { return write_smf(p, &E.song, 1); }
static int song_restore(const char *p, int unused)
{
    static Song sg;
    if (!read_smf(p, &sg)) return 0;
    E.song = sg;
    E.target[1] = -1;
    return 1;
}
static int song_export(const char *p, int unused) { return export_wav(p); }

#define EDIT_FUNCS(cls, W)                                                                         \
    JF(void, cls, nMoveUpNote)(JNIEnv *env, jobject self) { LOCKED(move_note(seq_of(W), E.target[W], 1, 0)); } \
    JF(void, cls, nMoveDownNote)(JNIEnv *env, jobject self) { LOCKED(move_note(seq_of(W), E.target[W], -1, 0)); } \
    JF(void, cls, nMoveLeftNote)(JNIEnv *env, jobject self) { LOCKED(move_note(seq_of(W), E.target[W], 0, -1)); } \
    JF(void, cls, nMoveRightNote)(JNIEnv *env, jobject self) { LOCKED(move_note(seq_of(W), E.target[W], 0, 1)); } \
    JF(jint, cls, nGetScoreNoteNum)(JNIEnv *env, jobject self, jint m, jint s)                     \
    { int r; LOCKED(r = score_at(seq_of(W), m, s, 0)); return r; }                                 \
    JF(jint, cls, nGetScoreNoteLength)(JNIEnv *env, jobject self, jint m, jint s)                  \
    { int r; LOCKED(r = score_at(seq_of(W), m, s, 1)); return r; }                                 \
    JF(jint, cls, nGetScoreNoteStartBefore)(JNIEnv *env, jobject self, jint m, jint s)             \
    { int r; LOCKED(r = score_at(seq_of(W), m, s, 2)); return r; }                                 \
    JF(jint, cls, nGetNoteOrder)(JNIEnv *env, jobject self, jint m, jint s)                        \
    { int r; LOCKED(r = s >= 0 && s < STEPS ? note_order(seq_of(W), m, s) : -1); return r; }       \
    JF(void, cls, nSetEditTarget)(JNIEnv *env, jobject self, jint m, jint order)                   \
    { LOCKED(E.target[W] = note_index(seq_of(W), m, order)); }                                     \
    JF(void, cls, nResetEditTarget)(JNIEnv *env, jobject self) { LOCKED(E.target[W] = -1); }       \
    JF(void, cls, nDeleteNote)(JNIEnv *env, jobject self, jint m, jint order)                      \
    { LOCKED(delete_note(seq_of(W), note_index(seq_of(W), m, order)); E.target[W] = -1); }         \
    JF(void, cls, nInsertNote)(JNIEnv *env, jobject self, jint m, jint step, jint len, jint pitch) \
    { LOCKED(insert_note(seq_of(W), m, step, len, pitch); E.target[W] = -1); }

EDIT_FUNCS(motif_Motif, 0)
EDIT_FUNCS(song_Song, 1)

/* Motif */
JF(jint, motif_Motif, nSaveUserMotif)(JNIEnv *env, jobject self, jstring path) { return with_path(env, path, motif_save, 0); }
JF(jint, motif_Motif, nRestoreUserMotif)(JNIEnv *env, jobject self, jstring path) { return with_path(env, path, motif_restore, 0); }
JF(jint, motif_Motif, nMakeScoreData)(JNIEnv *env, jobject self, jint measures)
{
    int r;
    LOCKED(r = make_score(0, measures));
    return r;
}

/* Song */
JF(jint, song_Song, nSaveSong)(JNIEnv *env, jobject self, jstring path) { return with_path(env, path, song_save, 0); }
JF(jint, song_Song, nRestoreSong)(JNIEnv *env, jobject self, jstring path) { return with_path(env, path, song_restore, 0); }
JF(jint, song_Song, nExportWav)(JNIEnv *env, jobject self, jstring path) { return with_path(env, path, song_export, 0); }
JF(jint, song_Song, nMakeScoreData)(JNIEnv *env, jobject self)
{
    int r;
    LOCKED(r = make_score(1, 0));
    return r;
}
JF(jint, song_Song, nGetSongMeasureLength)(JNIEnv *env, jobject self) { return get(&E.song.mel.measures); }
JF(jint, song_Song, nGetElementId)(JNIEnv *env, jobject self, jint m)
{
    return m >= 0 && m < get(&E.song.mel.measures) ? get(&E.song.section[m]) : 0;
}
JF(jint, song_Song, nGetChordNum)(JNIEnv *env, jobject self, jint m)
{
    return m >= 0 && m < get(&E.song.mel.measures) ? get(&E.song.nchord[m]) : 0;
}
static int chord_field(int m, int i, int what)
{
    int r = -1;
    LOCKED(if (m >= 0 && m < E.song.mel.measures && i >= 0 && i < E.song.nchord[m])
               r = what == 0 ? E.song.chord[m][i].root : what == 1 ? E.song.chord[m][i].type
                                                                  : E.song.chord[m][i].pos);
    return r;
}
JF(jint, song_Song, nGetChordRootByNum)(JNIEnv *env, jobject self, jint m, jint i) { return chord_field(m, i, 0); }
JF(jint, song_Song, nGetChordTypeByNum)(JNIEnv *env, jobject self, jint m, jint i) { return chord_field(m, i, 1); }
JF(jint, song_Song, nGetChordPositionByNum)(JNIEnv *env, jobject self, jint m, jint i) { return chord_field(m, i, 2); }
