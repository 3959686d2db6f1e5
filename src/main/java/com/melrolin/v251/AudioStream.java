package com.melrolin.v251;

import java.io.IOException;
import java.io.InputStream;

/**
 * Ring buffer of 16-bit big-endian samples. readPos == writePos means empty, so writers always
 * stop one sample short of readPos.
 */
abstract class AudioStream extends InputStream {

    byte[] buffer = new byte[64000];
    int readPos;
    int writePos;
    byte[] frameBuffer = new byte[65];
    boolean paused;
    int position;
    int frameByteIndex;
    boolean suspended;
    boolean failed;
    int volume;
    private int bankIndex;
    private int pitchLag;
    private int bitsLeft;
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
    private int[] synthState = new int[9];
    private int[] residual = new int[160];
    private int[] maxAmps = new int[4];
    private int[] codebook = new int[52];
    private int[] tempFrame = new int[13];

    /**
     * Free space in samples, with one held back. For example, readPos 100 and writePos 40 leave 60
     * bytes, so 29; an empty buffer gives 31999.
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
     * Consumes the frames for the given number of samples: 65 bytes per 320 samples, 33 per 160.
     * Bytes are read even while suspended or failed, so the stream stays frame-aligned.
     */
    final void prefill(InputStream in, int samples) throws IOException {
        while (samples > 0) {
            int frameBytes;
            int frameSamples;
            if (samples >= 320) {
                frameBytes = 65;
                frameSamples = 320;
                samples -= 320;
            } else {
                frameBytes = 33;
                frameSamples = 160;
                samples -= 160;
            }
            for (int offset = 0; frameBytes > 0;) {
                int n = in.read(frameBuffer, offset, frameBytes);
                if (n <= 0)
                    throw new IOException("eof");
                frameBytes -= n;
                offset += n;
            }

            if (!suspended && !failed) {
                frameByteIndex = 0;
                bitsLeft = 8;
                synthesizeFrame(frameSamples);
            }
        }

    }

    /**
     * length must be 65 (two 160-sample blocks) or 33 (one); anything else throws Error.
     */
    final void loadFrame(byte[] data, int offset, int length) {
        int samples;
        if (length == 65)
            samples = 320;
        else if (length == 33)
            samples = 160;
        else
            throw new Error();
        System.arraycopy(data, offset, frameBuffer, 0, length);
        frameByteIndex = 0;
        bitsLeft = 8;
        synthesizeFrame(samples);
    }

    // Expands mu-law bytes into 16-bit big-endian samples in the ring buffer.
    final void decodeUlaw(byte[] data, int offset, int count) {
        int pos = writePos;
        for (; count > 0; count--) {
            // Example: byte 0xFF complements to 0, giving 132 - 132 = 0, which is silence.
            int l = data[offset++];
            l = ~l;
            int magnitude = (l & 0xf) << 3;
            magnitude += 132;
            magnitude <<= (l & 0x70) >>> 4;
            if ((l & 0x80) != 0)
                l = 132 - magnitude;
            else
                l = magnitude - 132;
            int next = pos + 2;
            if (next == 64000)
                next = 0;
            // While full, publish what is written so far and let it drain, retrying every 100 ms
            // with no limit.
            for (; next == readPos; sleepMillis(100)) {
                writePos = pos;
                flushBuffer();
            }

            buffer[pos] = (byte) (l >> 8);
            buffer[pos + 1] = (byte) l;
            pos = next;
        }

        writePos = pos;
        flushBuffer();
    }

    abstract void clearBuffer();

    final int getPlayedBytes() {
        return getPlayedBits() / 8;
    }

    abstract int getPlayedBits();

    abstract void setPosition(int samples);

    /**
     * A forward move within buffered data skips that many samples. For example, position 1000 and
     * i 200 give 1600, a 1200-byte skip, capped at what is buffered. Backward moves leave the
     * buffer empty. clearBuffer zeros the pointers, so it must run before they are restored.
     */
    final void resync(int i) {
        i *= 8;
        int skipBytes = (i - position) << 1;
        int oldRead = readPos;
        int oldWrite = writePos;
        clearBuffer();
        if (skipBytes > 0) {
            int buffered = oldWrite - oldRead;
            if (buffered < 0)
                buffered += 64000;
            if (buffered > skipBytes)
                buffered = skipBytes;
            if (buffered > 0) {
                int newRead = oldRead + buffered;
                if (newRead >= 64000)
                    newRead -= 64000;
                readPos = newRead;
                writePos = oldWrite;
            }
        }
        setPosition(i);
    }

    void setVolume(int level) {
        volume = level;
    }

    abstract void startPlayback();

    abstract void stopPlayback();

    final void sleepMillis(int millis) {
        if (millis > 0)
            try {
                Thread.sleep(millis);
            } catch (InterruptedException interruptedexception) {
            }
    }

    void flushBuffer() {
    }

    private static final int saturatedAdd(int i, int j) {
        i = i + j;
        if (i < Short.MIN_VALUE)
            i = Short.MIN_VALUE;
        else if (i > Short.MAX_VALUE)
            i = Short.MAX_VALUE;
        return i;
    }

    private static final int[] stepSizes = { 18431, 20479, 22527, 24575, 26623,
            28671, 30719, Short.MAX_VALUE };

    /**
     * Code c becomes the odd level 2c-7 (-7..7), scaled by stepSizes[k] and shifted right by 6-j
     * with rounding. k must be 0..7.
     */
    private final void decodeSubframe(int[] codes, int i, int j, int k, int[] out) {
        int step = stepSizes[k], rounding;
        int shift = diffSaturate(6, j);
        rounding = shiftLeft(1, diffSaturate(shift, 1));
        k = 0;
        for (int n = 13; n-- > 0;) {
            j = (codes[i++] << 1) - 7;
            j <<= 12;
            j = mulRound(step, j) + rounding;
            j = clamp(j);
            out[k++] = shiftRight(j, shift);
        }

    }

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
     * Blends about 3/4 of older with 1/4 of newer. mixHalf gives 1/2 of each, and
     * mixThreeQuarters gives 1/4 and 3/4.
     */
    private static final void mixQuarter(int[] older, int[] newer, int[] out) {
        for (int i = 0; i < 8; i++) {
            out[i] = saturatedAdd(older[i] >> 2, newer[i] >> 2);
            out[i] = saturatedAdd(out[i], older[i] >> 1);
        }

    }

    private static final void mixHalf(int[] older, int[] newer, int[] out) {
        for (int i = 0; i < 8; i++)
            out[i] = saturatedAdd(older[i] >> 1, newer[i] >> 1);

    }

    private static final void mixThreeQuarters(int[] older, int[] newer, int[] out) {
        for (int i = 0; i < 8; i++) {
            out[i] = saturatedAdd(older[i] >> 2, newer[i] >> 2);
            out[i] = saturatedAdd(out[i], newer[i] >> 1);
        }

    }

    private static final void copyArray8(int[] ai, int[] ai1) {
        for (int i = 0; i < 8; i++)
            ai1[i] = ai[i];

    }

    /**
     * Piecewise on magnitude, with the sign kept: below 0x2b33 it is doubled, below 0x4e66 it
     * gains 0x2b33, else it becomes x/4 + 0x6600. The pieces meet: 0x2b33 maps to 0x5666 and
     * 0x4e66 to 0x7999 either way.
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
     * Each code loses its midpoint (32, 16, 8 and 4 for the 6- to 3-bit fields), then takes a
     * bias, a Q15 scale and a saturated doubling.
     */
    private static final void decodeLar(int[] codes, int[] out) {
        int i = mulRound(0x3333, saturatedAdd(codes[0], -32) << 10);
        out[0] = saturatedAdd(i, i);
        i = mulRound(0x3333, saturatedAdd(codes[1], -32) << 10);
        out[1] = saturatedAdd(i, i);
        i = diffSaturate(saturatedAdd(codes[2], -16) << 10, 4096);
        i = mulRound(0x3333, i);
        out[2] = saturatedAdd(i, i);
        i = diffSaturate(saturatedAdd(codes[3], -16) << 10, -5120);
        i = mulRound(0x3333, i);
        out[3] = saturatedAdd(i, i);
        i = diffSaturate(saturatedAdd(codes[4], -8) << 10, 188);
        i = mulRound(0x4b17, i);
        out[4] = saturatedAdd(i, i);
        i = diffSaturate(saturatedAdd(codes[5], -8) << 10, -3584);
        i = mulRound(0x4444, i);
        out[5] = saturatedAdd(i, i);
        i = diffSaturate(saturatedAdd(codes[6], -4) << 10, -682);
        i = mulRound(0x7ade, i);
        out[6] = saturatedAdd(i, i);
        i = diffSaturate(saturatedAdd(codes[7], -4) << 10, -2288);
        i = mulRound(0x740c, i);
        out[7] = saturatedAdd(i, i);
    }

    private final void synthesizeFrame(int samples) {
        int k1;
        int sample;

        // Each 160-sample block takes 260 bits: 36 for larCodes, 28 for lagCodes, 16 for
        // ltpGainCodes and gridOffsets, 24 for maxAmps and 156 for codebook. So 33 bytes hold one
        // block and 65 hold two.
        while (samples >= 160) {
            unpackBits(larCodes, 0, 2, 6);
            unpackBits(larCodes, 2, 4, 5);
            unpackBits(larCodes, 4, 6, 4);
            unpackBits(larCodes, 6, 8, 3);

            unpackBits(lagCodes, 0, 4, 7);
            unpackBits(ltpGainCodes, 0, 4, 2);
            unpackBits(gridOffsets, 0, 4, 2);
            unpackBits(maxAmps, 0, 4, 6);
            unpackBits(codebook, 0, 52, 3);

            int offset = 0;
            for (int j = 0; j < 4; j++) {
                decodeSegment(maxAmps[j], gridOffsets[j], codebook,
                        j * (52 / 4), subframe);
                updateHistory(lagCodes[j], ltpGainCodes[j], subframe, workBuffer);
                for (int k = 0; k < 40; k++)
                    residual[offset + k] = workBuffer[120 + k];

                offset += 40;
            }

            synthesize(larCodes, residual);

            int pos = writePos;

            // Wait until the ring buffer has room for one decoded frame.
            int tries = 100;
            for (;;) {
                int free = readPos - pos;
                if (free <= 0)
                    free += 64000;
                // More than 320 bytes must be free, so writing one block never makes writePos
                // reach readPos.
                if (free > 2 * 160)
                    break;
                // Gives up after 100 waits (about 10 s), but only while nothing has played.
                if (getPlayedBits() == 0 && --tries == 0) {
                    System.out.println("Audio not working");
                    failed = true;
                    return;
                }
                sleepMillis(100);
                flushBuffer();
            }

            for (k1 = 0; k1 < 160; k1++) {
                sample = lastSample;
                // Computes y = x + y_prev * 0x6e14 / 32768 (about 0.86), then doubles it, clears
                // the low three bits and clamps.
                sample = mulRound(sample, 0x6e14);
                sample += synthesized[k1];
                sample = clamp(sample);
                lastSample = sample;
                sample += sample;
                sample &= ~7;
                if (sample < Short.MIN_VALUE)
                    sample = Short.MIN_VALUE;
                else if (sample > Short.MAX_VALUE)
                    sample = Short.MAX_VALUE;

                buffer[pos++] = (byte) (sample >> 8);
                buffer[pos++] = (byte) sample;
            }

            // Wrap is tested only after the whole 320-byte block, so pos must start on a multiple
            // of 320; 64000 is 200 blocks.
            if (pos == 64000)
                pos = 0;

            writePos = pos;

            flushBuffer();

            samples -= 160;
        }
    }

    AudioStream() {
        resetState();
        volume = 255;
    }

    final void resetState() {
        paused = false;

        bankIndex = 0;

        pitchLag = 40;

        setPosition(0);
    }

    /**
     * Lags outside 40..120 keep the last valid one. A lag of 40..120 keeps index 120 + k - lag
     * within 0..119, so only earlier samples are read. History then slides by 40.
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

        System.arraycopy(dst, 40, dst, 0, 120);

    }

    private static final int[] ltpGains = { 3277, 11469, 21299, 32767 };

    private static final int mulRound(int a, int b) {
        a = a * b + 16384 >> 15;
        if (a < Short.MIN_VALUE)
            a = Short.MIN_VALUE;
        else if (a > Short.MAX_VALUE)
            a = Short.MAX_VALUE;
        return a;
    }

    /**
     * Places 13 pulses every third sample from offset shift (0..3), with zeros elsewhere: shift +
     * 1 + 36 + (3 - shift) = 40. Falling through writes the shift leading zeros.
     */
    private static final void expandCodebook(int shift, int[] src, int[] dst) {
        int dstIndex = 0;
        int srcIndex = 0;
        int remaining = 13;

        switch (shift) {
        case 3:
            dst[dstIndex++] = 0;

        case 2:
            dst[dstIndex++] = 0;

        case 1:
            dst[dstIndex++] = 0;

        case 0:
            dst[dstIndex++] = src[srcIndex++];
            remaining--;
        }

        while (remaining-- > 0) {
            dst[dstIndex++] = 0;
            dst[dstIndex++] = 0;
            dst[dstIndex++] = src[srcIndex++];
        }

        for (int l1 = shift + 1; l1 < 4; l1++)
            dst[dstIndex++] = 0;
    }

    private final void decodeSegment(int maxamp, int gridOffset, int[] src,
            int srcOffset, int dst[]) {

        int exp, mant;

        normalize(shiftInfo, maxamp);
        exp = shiftInfo[0];
        mant = shiftInfo[1];

        decodeSubframe(src, srcOffset, exp, mant, tempFrame);
        expandCodebook(gridOffset, tempFrame, dst);
    }

    /**
     * Splits maxamp into an exponent and a 3-bit mantissa: 20 gives {1, 4}, 5 gives {-1, 3}, and 0
     * gives {-4, 7}. mant always ends in 0..7.
     */
    private final void normalize(int out[], int maxamp) {
        int exp = 0;
        if (maxamp > 7 + 8)
            exp = (maxamp >> 3) - 1;

        int mant = maxamp - (exp << 3);
        if (mant != 0) {
            while (mant <= 7) {
                mant = mant << 1 | 1;
                exp--;
            }

            mant -= 8;
        } else {
            exp = -4;
            mant = 7;
        }
        out[0] = exp;
        out[1] = mant;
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
     * Eighth-order lattice over count samples from offset start. synthState keeps the filter
     * memory across calls and frames.
     */
    private final void synthesizeLoop(int coeffs[], int count, int[] in, int[] out,
            int start) {
        for (int j = start, m = start; count-- > 0;) {
            int sample = in[j++];
            for (int k1 = 8 - 1; k1 >= 0; k1--) {
                int coeff = coeffs[k1];
                int t = coeff * synthState[k1] + 16384 >> 15;
                if (t < Short.MIN_VALUE)
                    t = Short.MIN_VALUE;
                else if (t > Short.MAX_VALUE)
                    t = Short.MAX_VALUE;
                sample -= t;
                if (sample < Short.MIN_VALUE)
                    sample = Short.MIN_VALUE;
                else if (sample > Short.MAX_VALUE)
                    sample = Short.MAX_VALUE;
                t = coeff * sample + 16384 >> 15;
                if (t < Short.MIN_VALUE)
                    t = Short.MIN_VALUE;
                else if (t > Short.MAX_VALUE)
                    t = Short.MAX_VALUE;
                t += synthState[k1];
                if (t < Short.MIN_VALUE)
                    t = Short.MIN_VALUE;
                else if (t > Short.MAX_VALUE)
                    t = Short.MAX_VALUE;

                synthState[k1 + 1] = t;
            }
            synthState[0] = sample;
            out[m++] = sample;
        }
    }

    private static final int diffSaturate(int a, int b) {
        return clamp(a - b);
    }

    /**
     * Reads MSB-first len-bit fields (len at most 8) into a[s..e). frameByteIndex and bitsLeft
     * carry the position across calls.
     */
    private final void unpackBits(int[] a, int s, int e, int len) {
        int mask = 0xff >> 8 - len;
        int bits = frameBuffer[frameByteIndex];
        int bl = bitsLeft;
        for (int j = s; j < e; j++) {
            bl -= len;
            if (bl < 0) {
                bits = bits << 8 | frameBuffer[++frameByteIndex] & 0xff;
                bl += 8;
            }
            a[j] = bits >> bl & mask;
        }

        bitsLeft = bl;
    }

}
