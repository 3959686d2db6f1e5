/*
 * Decodes packed speech frames into 16-bit big-endian samples at 8 samples per millisecond and
 * queues them in a 64000-byte ring buffer that subclasses drain to an audio device. Each
 * 160-sample block is unpacked bit by bit. Each of its four 40-sample segments is rebuilt from a
 * coded pulse grid plus a long-term prediction from earlier output. The block then goes through an
 * 8-stage lattice filter whose coefficients are blended with the previous block's, and a one-pole
 * filter shapes the final samples. Producers advance writePos, consumers advance readPos, and
 * writers sleep and call flushBuffer while the ring is full.
 */
package com.melrolin.v251;

import java.io.IOException;
import java.io.InputStream;

abstract class AudioStream extends InputStream {

    /**
     * Ring of 32000 two-byte samples, high byte first; writers always leave a gap, so a full ring
     * never looks empty.
     */
    byte[] buffer = new byte[64000];
    /**
     * Byte offsets into buffer, both even; equal values mean the ring is empty.
     */
    int readPos;
    int writePos;
    /**
     * Holds one packed frame: 33 bytes for 160 samples or 65 bytes for 320.
     */
    byte[] frameBuffer = new byte[65];
    boolean paused;
    /**
     * Sample count that subclasses advance as samples leave the ring; resync and setPosition move
     * it.
     */
    int position;
    int frameByteIndex;
    /**
     * While suspended or failed, readFrames still consumes frame bytes but decodes nothing.
     */
    boolean suspended;
    boolean failed;
    /**
     * Set to 255 by the constructor; SunAudioStream scales samples by volume/256 unless it is 255.
     */
    int volume;
    /**
     * Which of the two history rows takes this block's coefficients; synthesize flips it each
     * block.
     */
    private int bankIndex;
    /**
     * Last accepted long-term lag, reused when a coded lag falls outside 40 to 120.
     */
    private int pitchLag;
    private int bitsLeft;
    /**
     * Previous output of the one-pole filter in synthesizeFrame, carried across frames.
     */
    private int lastSample;

    private int[] ltpGainCodes = new int[4];
    private int[] workBuffer = new int[280];
    private int[] subframe = new int[40];
    private int[] shiftInfo = new int[2];
    private int[] larCodes = new int[8];
    private int[] scratch = new int[8];
    private int[][] history = new int[2][8];
    private int[] gridOffsets = new int[4];
    private int[] lagCodes = new int[4];
    private int[] synthesized = new int[160];
    /**
     * Lattice filter state shared by every synthesizeLoop call, so each run continues from the
     * previous one's last sample.
     */
    private int[] synthState = new int[9];
    private int[] residual = new int[160];
    private int[] maxAmps = new int[4];
    private int[] codebook = new int[52];
    private int[] tempFrame = new int[13];

    /**
     * Free space in samples minus one slot: the byte gap from writePos to readPos, wrapped into
     * 1..64000. With both at 0 the gap is 64000, giving 31999.
     */
    int availableSamples() {
        int i = readPos - writePos;
        if (i <= 0)
            i += 64000;
        return (i >> 1) - 1;
    }

    void release() {
        stopPlayback();
    }

    final boolean isEmpty() {
        return readPos == writePos;
    }

    /**
     * Reads and decodes i samples' worth of frames: 65 bytes per 320 samples while at least 320
     * remain, otherwise 33 bytes per 160. A remainder under 160 still reads one 33-byte frame,
     * because i just goes negative.
     */
    final void readFrames(InputStream inputstream, int i) throws IOException {
        while (i > 0) {
            int j1;
            int l;
            if (i >= 320) {
                j1 = 65;
                l = 320;
                i -= 320;
            } else {
                j1 = 33;
                l = 160;
                i -= 160;
            }
            // Short reads are retried until the frame is complete; a result of zero or less means
            // the stream ended mid-frame.
            for (int l1 = 0; j1 > 0;) {
                int i2 = inputstream.read(frameBuffer, l1, j1);
                if (i2 <= 0)
                    throw new IOException("eof");
                j1 -= i2;
                l1 += i2;
            }

            // Bytes are consumed even when decoding is skipped, which keeps the stream on frame
            // boundaries. The bit reader restarts at the top of byte 0.
            if (!suspended && !failed) {
                frameByteIndex = 0;
                bitsLeft = 8;
                synthesizeFrame(l);
            }
        }

    }

    /**
     * Decodes one frame from abyte0 at offset i. j must be 65 (320 samples) or 33 (160), and any
     * other length throws Error. Unlike readFrames, it decodes even when suspended or failed.
     */
    final void loadFrame(byte[] abyte0, int i, int j) {
        int k;
        if (j == 65)
            k = 320;
        else if (j == 33)
            k = 160;
        else
            throw new Error();
        System.arraycopy(abyte0, i, frameBuffer, 0, j);
        frameByteIndex = 0;
        bitsLeft = 8;
        synthesizeFrame(k);
    }

    // Expands mu-law bytes into 16-bit big-endian samples in the ring buffer.
    final void decodeUlaw(byte[] abyte0, int i, int j) {
        int k = writePos;
        for (; j > 0; j--) {
            int l = abyte0[i++];
            // After inversion, the low 4 bits are the step, bits 4 to 6 the shift and bit 7 the
            // sign. For example 0x00 inverts to all ones, giving (15*8+132) << 7 = 32256 and a
            // result of 132 - 32256 = -32124; 0xFF gives 0.
            l = ~l;
            int i1 = (l & 0xf) << 3;
            i1 += 132;
            i1 <<= (l & 0x70) >>> 4;
            if ((l & 0x80) != 0)
                l = 132 - i1;
            else
                l = i1 - 132;
            int k1 = k + 2;
            if (k1 == 64000)
                k1 = 0;
            // If the next slot would reach readPos the ring is full: publish what is written so
            // far, let flushBuffer drain it, and retry every 100 ms.
            for (; k1 == readPos; sleepMillis(100)) {
                writePos = k;
                flushBuffer();
            }

            buffer[k] = (byte) (l >> 8);
            buffer[k + 1] = (byte) l;
            k = k1;
        }

        writePos = k;
        flushBuffer();
    }

    abstract void clearBuffer();

    final int getPlayedMillis() {
        return getPlayedSamples() / 8;
    }

    abstract int getPlayedSamples();

    abstract void setPosition(int i);

    /**
     * Moves playback to i milliseconds, which is i * 8 samples. When the target is ahead of
     * position, up to that many buffered bytes are skipped and the rest are kept; otherwise, or
     * with nothing buffered, the ring stays cleared. Example: position 8000 and i 1100 give a
     * target of 8800, so 1600 bytes are skipped, and with 4000 bytes buffered from readPos 1000,
     * readPos becomes 2600 and writePos stays 5000.
     */
    final void resync(int i) {
        i *= 8;
        int j = (i - position) << 1;
        int k = readPos;
        int l = writePos;
        // The offsets were saved because clearBuffer zeroes them; restoring them below drops only
        // the skipped part.
        clearBuffer();
        if (j > 0) {
            int i1 = l - k;
            if (i1 < 0)
                i1 += 64000;
            if (i1 > j)
                i1 = j;
            if (i1 > 0) {
                int j1 = k + i1;
                if (j1 >= 64000)
                    j1 -= 64000;
                readPos = j1;
                writePos = l;
            }
        }
        setPosition(i);
    }

    void setVolume(int i) {
        volume = i;
    }

    abstract void startPlayback();

    abstract void stopPlayback();

    /**
     * Non-positive delays return at once, and an interrupt only ends the sleep early.
     */
    final void sleepMillis(int i) {
        if (i > 0)
            try {
                Thread.sleep(i);
            } catch (InterruptedException interruptedexception) {
            }
    }

    /**
     * Hook for subclasses that push buffered bytes to a device; the base does nothing.
     */
    void flushBuffer() {
    }

    /**
     * Adds and saturates to the 16-bit range, e.g. 30000 + 5000 gives 32767.
     */
    private static final int saturatedAdd(int i, int j) {
        i = i + j;
        if (i < Short.MIN_VALUE)
            i = Short.MIN_VALUE;
        else if (i > Short.MAX_VALUE)
            i = Short.MAX_VALUE;
        return i;
    }

    /**
     * Indexed by the 3-bit mantissa from normalize.
     */
    private static final int[] stepSizes = { 18431, 20479, 22527, 24575, 26623,
            28671, 30719, Short.MAX_VALUE };

    /**
     * Dequantizes 13 three-bit codes from ai[i..i+13) into ai1. Each code becomes an odd level, is
     * scaled by stepSizes[k], gets a half-step rounding term and is shifted right by 6 - j.
     * Example: code 7 with k 7 and j 0 gives 7 << 12 = 28672, scaled to 28671, plus 32, then >> 6
     * = 448.
     */
    private final void decodeSubframe(int[] ai, int i, int j, int k, int[] ai1) {
        int l = stepSizes[k], j1;
        int shift = diffSaturate(6, j);
        j1 = shiftLeft(1, diffSaturate(shift, 1));
        k = 0;
        for (int n = 13; n-- > 0;) {
            // Maps code 0..7 to -7, -5, ..., 7.
            j = (ai[i++] << 1) - 7;
            j <<= 12;
            j = mulRound(l, j) + j1;
            j = clamp(j);
            ai1[k++] = shiftRight(j, shift);
        }

    }

    /**
     * Shift whose amount saturates: 16 or more gives 0, -16 or less keeps only the sign, and a
     * negative amount shifts right instead.
     */
    private static final int shiftLeft(int i, int j) {
        if (j >= 16)
            return 0;
        if (j <= -16)
            return i >= 0 ? 0 : -1;
        if (j < 0)
            j = shiftRight(i, -j);
        else
            j = i << j;
        return j;
    }

    /**
     * Mirror of shiftLeft: 16 or more keeps only the sign, -16 or less gives 0, and a negative
     * amount shifts left.
     */
    private static final int shiftRight(int i, int j) {
        if (j >= 16)
            return i >= 0 ? 0 : -1;
        if (j <= -16)
            return 0;
        if (j < 0)
            j = i << -j;
        else
            j = i >> j;
        return j;
    }

    /**
     * Blends about 3/4 of ai with 1/4 of ai1. mixHalf gives 1/2 of each, and mixThreeQuarters
     * gives 1/4 and 3/4.
     */
    private static final void mixQuarter(int[] ai, int[] ai1, int[] ai2) {
        for (int i = 0; i < 8; i++) {
            ai2[i] = saturatedAdd(ai[i] >> 2, ai1[i] >> 2);
            ai2[i] = saturatedAdd(ai2[i], ai[i] >> 1);
        }

    }

    private static final void mixHalf(int[] ai, int[] ai1, int[] ai2) {
        for (int i = 0; i < 8; i++)
            ai2[i] = saturatedAdd(ai[i] >> 1, ai1[i] >> 1);

    }

    private static final void mixThreeQuarters(int[] ai, int[] ai1, int[] ai2) {
        for (int i = 0; i < 8; i++) {
            ai2[i] = saturatedAdd(ai[i] >> 2, ai1[i] >> 2);
            ai2[i] = saturatedAdd(ai2[i], ai1[i] >> 1);
        }

    }

    private static final void copyArray8(int[] ai, int[] ai1) {
        for (int i = 0; i < 8; i++)
            ai1[i] = ai[i];

    }

    /**
     * Maps each magnitude through three linear pieces and keeps the sign. Below 11059 it is
     * doubled, below 20070 it gets 11059 added, and otherwise it becomes a quarter plus 26112,
     * saturated. The pieces meet at both thresholds; e.g. 15000 gives 26059 and 30000 saturates to
     * 32767. Short.MIN_VALUE is taken as magnitude 32767.
     */
    private static final void toReflectionCoefficients(int[] ai) {
        for (int i = 0; i < 8; i++)
            if (ai[i] < 0) {
                int j = ai[i] != Short.MIN_VALUE ? -ai[i] : Short.MAX_VALUE;
                if (j < 0x2b33)
                    j <<= 1;
                else if (j < 0x4e66)
                    j += 0x2b33;
                else
                    j = saturatedAdd(j >> 2, 0x6600);
                ai[i] = -j;
            } else {
                int k = ai[i];
                if (k < 0x2b33)
                    k <<= 1;
                else if (k < 0x4e66)
                    k += 0x2b33;
                else
                    k = saturatedAdd(k >> 2, 0x6600);
                ai[i] = k;
            }

    }

    /**
     * Each code is centered by subtracting the midpoint of its bit width (32, 32, 16, 16, 8, 8, 4,
     * 4) and shifted left 10. Entries 2 to 7 also lose a per-entry bias, then each value is scaled
     * by a per-entry factor and doubled with saturation. Example: code 40 in entry 0 gives 8192,
     * mulRound with 0x3333 gives 3277, doubled to 6554.
     */
    private static final void decodeLar(int[] ai, int[] ai1) {
        int i = mulRound(0x3333, saturatedAdd(ai[0], -32) << 10);
        ai1[0] = saturatedAdd(i, i);
        i = mulRound(0x3333, saturatedAdd(ai[1], -32) << 10);
        ai1[1] = saturatedAdd(i, i);
        i = diffSaturate(saturatedAdd(ai[2], -16) << 10, 4096);
        i = mulRound(0x3333, i);
        ai1[2] = saturatedAdd(i, i);
        i = diffSaturate(saturatedAdd(ai[3], -16) << 10, -5120);
        i = mulRound(0x3333, i);
        ai1[3] = saturatedAdd(i, i);
        i = diffSaturate(saturatedAdd(ai[4], -8) << 10, 188);
        i = mulRound(0x4b17, i);
        ai1[4] = saturatedAdd(i, i);
        i = diffSaturate(saturatedAdd(ai[5], -8) << 10, -3584);
        i = mulRound(0x4444, i);
        ai1[5] = saturatedAdd(i, i);
        i = diffSaturate(saturatedAdd(ai[6], -4) << 10, -682);
        i = mulRound(0x7ade, i);
        ai1[6] = saturatedAdd(i, i);
        i = diffSaturate(saturatedAdd(ai[7], -4) << 10, -2288);
        i = mulRound(0x740c, i);
        ai1[7] = saturatedAdd(i, i);
    }

    /**
     * Decodes i samples, 160 per block. Fields are read from the current bit position, so a second
     * block continues mid-byte; callers reset the bit reader first.
     */
    private final void synthesizeFrame(int i) {
        int k1;
        int j2;

        // Each 160-sample block takes 260 bits: 36 for larCodes, 28 for lagCodes, 16 for
        // ltpGainCodes and gridOffsets, 24 for maxAmps and 156 for codebook. So 33 bytes hold one
        // block and 65 hold two.
        while (i >= 160) {
            unpackBits(larCodes, 0, 2, 6);
            unpackBits(larCodes, 2, 4, 5);
            unpackBits(larCodes, 4, 6, 4);
            unpackBits(larCodes, 6, 8, 3);

            unpackBits(lagCodes, 0, 4, 7);
            unpackBits(ltpGainCodes, 0, 4, 2);
            unpackBits(gridOffsets, 0, 4, 2);
            unpackBits(maxAmps, 0, 4, 6);
            unpackBits(codebook, 0, 52, 3);

            // Each 40-sample segment takes one entry of every per-segment field and 13 codebook
            // entries; its rebuilt samples are read from workBuffer[120..160).
            int i1 = 0;
            for (int j = 0; j < 4; j++) {
                decodeSegment(maxAmps[j], gridOffsets[j], codebook,
                        j * (52 / 4), subframe);
                updateHistory(lagCodes[j], ltpGainCodes[j], subframe, workBuffer);
                for (int k = 0; k < 40; k++)
                    residual[i1 + k] = workBuffer[120 + k];

                i1 += 40;
            }

            synthesize(larCodes, residual);

            int l = writePos;

            // Wait until the ring buffer has room for one decoded frame.
            int k2 = 100;
            for (;;) {
                int l2 = readPos - l;
                if (l2 <= 0)
                    l2 += 64000;
                // Proceed only when more than 320 bytes, one block, are free, so the writes below
                // never reach readPos.
                if (l2 > 2 * 160)
                    break;
                // If nothing has played after 100 waits of 100 ms, failed is set and the rest of
                // the frame is dropped.
                if (getPlayedSamples() == 0 && --k2 == 0) {
                    System.out.println("Audio not working");
                    failed = true;
                    return;
                }
                sleepMillis(100);
                flushBuffer();
            }

            for (k1 = 0; k1 < 160; k1++) {
                // One-pole recursion: the output is previous * 28180 / 32768 plus the input,
                // rounded and clamped.
                j2 = lastSample;
                j2 = mulRound(j2, 0x6e14);
                j2 += synthesized[k1];
                j2 = clamp(j2);
                lastSample = j2;
                // Doubles and clears the low 3 bits before saturating, e.g. 1001 becomes 2000.
                j2 += j2;
                j2 &= ~7;
                if (j2 < Short.MIN_VALUE)
                    j2 = Short.MIN_VALUE;
                else if (j2 > Short.MAX_VALUE)
                    j2 = Short.MAX_VALUE;

                buffer[l++] = (byte) (j2 >> 8);
                buffer[l++] = (byte) j2;
            }

            // Wrap is checked only after the whole block, which relies on writePos sitting on a
            // multiple of 320 bytes; 64000 holds exactly 200 blocks.
            if (l == 64000)
                l = 0;

            writePos = l;

            flushBuffer();

            i -= 160;
        }
    }

    /**
     * resetState calls setPosition before any subclass constructor body runs, so overrides must
     * cope with their own fields still unset.
     */
    AudioStream() {
        resetState();
        volume = 255;
    }

    /**
     * Clears paused, selects bank 0, sets pitchLag to 40 and position to 0; filter state, history
     * and lastSample are kept.
     */
    final void resetState() {
        paused = false;

        bankIndex = 0;

        pitchLag = 40;

        setPosition(0);
    }

    /**
     * Adds a long-term prediction to 40 new samples. The lag picks from the 120 samples kept in
     * dst[0..120), each is scaled by ltpGains[gainCode] in units of 1/32768, and each sum is
     * saturated into dst[120..160). With lag in 40..120 and k in 0..39, the read index stays in
     * 0..119, so the segment never reads its own output.
     */
    private final void updateHistory(int lag, int gainCode, int[] src, int[] dst) {
        if (lag < 40 || lag > 120)
            lag = pitchLag;
        pitchLag = lag;

        int gain = ltpGains[gainCode];
        for (int k = 0; k <= 40 - 1; k++) {
            int predicted = gain * dst[120 + (k - lag)] + 16384 >> 15;
            if (predicted < Short.MIN_VALUE)
                predicted = Short.MIN_VALUE;
            else if (predicted > Short.MAX_VALUE)
                predicted = Short.MAX_VALUE;

            int s = src[k] + predicted;
            if (s < Short.MIN_VALUE)
                s = Short.MIN_VALUE;
            else if (s > Short.MAX_VALUE)
                s = Short.MAX_VALUE;

            dst[120 + k] = s;
        }

        // Slides the newest 120 samples to the front for the next segment.
        System.arraycopy(dst, 40, dst, 0, 120);

    }

    /**
     * Gains in units of 1/32768; 32767 is just under 1.
     */
    private static final int[] ltpGains = { 3277, 11469, 21299, 32767 };

    /**
     * Multiplies a by b/32768, rounding halves up, and saturates; e.g. 16384 and 101 give 50.5,
     * which rounds to 51.
     */
    private static final int mulRound(int a, int b) {
        a = a * b + 16384 >> 15;
        if (a < Short.MIN_VALUE)
            a = Short.MIN_VALUE;
        else if (a > Short.MAX_VALUE)
            a = Short.MAX_VALUE;
        return a;
    }

    /**
     * Spreads 13 values over a 40-sample segment at every third slot, starting at shift (0..3),
     * with zeros elsewhere: shift leading zeros, the first value, 12 groups of two zeros and a
     * value, then 3 - shift trailing zeros. With shift 2 the values land at 2, 5, ..., 38 and slot
     * 39 is zero.
     */
    private static final void expandCodebook(int shift, int[] src, int[] dst) {
        int i1 = 0;
        int j1 = 0;
        int k1 = 13;

        // Cases fall through, so shift 3 writes three zeros before the first value.
        switch (shift) {
        case 3:
            dst[i1++] = 0;

        case 2:
            dst[i1++] = 0;

        case 1:
            dst[i1++] = 0;

        case 0:
            dst[i1++] = src[j1++];
            k1--;
        }

        while (k1-- > 0) {
            dst[i1++] = 0;
            dst[i1++] = 0;
            dst[i1++] = src[j1++];
        }

        for (int l1 = shift + 1; l1 < 4; l1++)
            dst[i1++] = 0;
    }

    /**
     * Splits maxamp into exponent and mantissa, dequantizes the 13 codes at srcOffset into
     * tempFrame, then places them on the grid that gain selects.
     */
    private final void decodeSegment(int maxamp, int gain, int[] src,
            int srcOffset, int buffer[]) {

        int gcl, em;

        normalize(shiftInfo, maxamp);
        gcl = shiftInfo[0];
        em = shiftInfo[1];

        decodeSubframe(src, srcOffset, gcl, em, tempFrame);
        expandCodebook(gain, tempFrame, buffer);
    }

    /**
     * Splits a 6-bit value into exponent ai[0] and mantissa ai[1] in 0..7. Values above 15 start
     * at exponent (maxamp >> 3) - 1, and a small remainder is scaled up by shifting in ones.
     * Examples: 20 gives exponent 1 and mantissa 4; 3 becomes 7 then 15, giving -2 and 7; 0 is
     * fixed at -4 and 7.
     */
    private final void normalize(int ai[], int maxamp) {
        int exp = 0;
        if (maxamp > 7 + 8)
            exp = (maxamp >> 3) - 1;

        int em = maxamp - (exp << 3);
        if (em != 0) {
            while (em <= 7) {
                em = em << 1 | 1;
                exp--;
            }

            em -= 8;
        } else {
            exp = -4;
            em = 7;
        }
        ai[0] = exp;
        ai[1] = em;
    }

    private static final int clamp(int i) {
        if (i < Short.MIN_VALUE)
            i = Short.MIN_VALUE;
        else if (i > Short.MAX_VALUE)
            i = Short.MAX_VALUE;
        return i;
    }

    /**
     * Banks alternate: current takes this frame's coefficients and previous holds last frame's.
     * Samples are filtered in runs of 13, 14 and 13 with blended sets, then 120 with the new set.
     */
    private final void synthesize(int[] codes, int[] in) {
        int[] coeffs = scratch;
        int[] current = history[bankIndex];
        int[] previous = history[bankIndex ^= 1];
        decodeLar(codes, current);

        mixQuarter(previous, current, coeffs);
        toReflectionCoefficients(coeffs);
        synthesizeLoop(coeffs, 13, in, synthesized, 0);

        mixHalf(previous, current, coeffs);
        toReflectionCoefficients(coeffs);
        synthesizeLoop(coeffs, 13 + 1, in, synthesized, 13);

        mixThreeQuarters(previous, current, coeffs);
        toReflectionCoefficients(coeffs);
        synthesizeLoop(coeffs, 13, in, synthesized, 2 * 13 + 1);

        copyArray8(current, coeffs);
        toReflectionCoefficients(coeffs);
        synthesizeLoop(coeffs, 40 * 3, in, synthesized, 40);
    }

    /**
     * Runs i samples from ai1[k..] through an 8-stage lattice filter with coefficients ai and
     * writes them to ai3[k..]. For each stage from 7 down to 0, the sample loses coeff *
     * state[stage], and state[stage + 1] becomes state[stage] + coeff * sample, in units of
     * 1/32768 with rounding and 16-bit saturation. The filtered sample then becomes state[0].
     */
    private final void synthesizeLoop(int ai[], int i, int[] ai1, int[] ai3,
            int k) {
        for (int j = k, m = k; i-- > 0;) {
            int i1 = ai1[j++];
            for (int k1 = 8 - 1; k1 >= 0; k1--) {
                int l1 = ai[k1];
                int i2 = l1 * synthState[k1] + 16384 >> 15;
                if (i2 < Short.MIN_VALUE)
                    i2 = Short.MIN_VALUE;
                else if (i2 > Short.MAX_VALUE)
                    i2 = Short.MAX_VALUE;
                i1 -= i2;
                if (i1 < Short.MIN_VALUE)
                    i1 = Short.MIN_VALUE;
                else if (i1 > Short.MAX_VALUE)
                    i1 = Short.MAX_VALUE;
                i2 = l1 * i1 + 16384 >> 15;
                if (i2 < Short.MIN_VALUE)
                    i2 = Short.MIN_VALUE;
                else if (i2 > Short.MAX_VALUE)
                    i2 = Short.MAX_VALUE;
                i2 += synthState[k1];
                if (i2 < Short.MIN_VALUE)
                    i2 = Short.MIN_VALUE;
                else if (i2 > Short.MAX_VALUE)
                    i2 = Short.MAX_VALUE;

                synthState[k1 + 1] = i2;
            }
            synthState[0] = i1;
            ai3[m++] = i1;
        }
    }

    /**
     * Subtracts and saturates to the 16-bit range.
     */
    private static final int diffSaturate(int a, int b) {
        return clamp(a - b);
    }

    /**
     * Reads MSB-first len-bit fields (len at most 8) into a[s..e). frameByteIndex and bitsLeft carry the
     * position across calls.
     */
    private final void unpackBits(int[] a, int s, int e, int len) {
        // Mask of the low len bits, e.g. 0x3f for a length of 6.
        int i = 0xff >> 8 - len;
        int c = frameBuffer[frameByteIndex];
        int bl = bitsLeft;
        for (int j = s; j < e; j++) {
            bl -= len;
            if (bl < 0) {
                // The field runs into the next byte, which is appended below the held bits.
                // Example: after a 6-bit field bl is 2, so the next 6-bit field takes 2 bits of
                // this byte and 4 of the next.
                c = c << 8 | frameBuffer[++frameByteIndex] & 0xff;
                bl += 8;
            }
            a[j] = c >> bl & i;
        }

        bitsLeft = bl;
    }

}
