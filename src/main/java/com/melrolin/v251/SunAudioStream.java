/*
 * Serves the ring buffer as an InputStream of 8-bit mu-law bytes, which the sun.audio player pulls
 * once startPlayback registers the stream. Each sample read advances readPos and position. Played
 * time is estimated from the wall clock at 8 samples per ms, capped at position. Start and stop
 * set failed if the player throws.
 */
package com.melrolin.v251;

import sun.audio.AudioPlayer;

class SunAudioStream extends AudioStream
{

    final void clearBuffer() {
        readPos = 0;
        writePos = 0;
    }

    int basePosition;
    long startTime;

    /**
     * Clock estimate since the last anchor, never beyond the samples actually read.
     */
    final int getPlayedSamples() {
        int i = (int) (System.currentTimeMillis() - startTime) * 8 + basePosition;
        if (position < i)
            i = position;
        return i;
    }

    final void setPosition(int i) {
        paused = false;
        position = i;
    }

    // Encodes the next 16-bit sample of the ring buffer as an 8-bit mu-law byte.
    public final int read() {
        int i = readPos;
        if (i != writePos) {
            int j = buffer[i] << 8 | buffer[i + 1] & 0xff;
            i += 2;
            if (i == 64000)
                i = 0;
            readPos = i;
            position++;
            if (volume != 255)
                j = j * volume >> 8;
            int k, l;
            // Adds 132 to the magnitude, picks a segment from its highest set bit, keeps the 4
            // bits below it, then applies the sign mask. Example: 0 becomes 132, code 0, and 0 ^
            // 255 = 255, the byte also returned for an empty ring; -100 gives 232, code 13, and 13
            // ^ 127 = 114.
            if (j < 0) {
                j = 132 - j;
                k = 127;
            } else {
                j = 132 + j;
                k = 255;
            }
            if (j <= 4095) {
                if (j <= 255)
                    l = 0 + (j >> 3 & 0xf);
                else if (j <= 511)
                    l = 0x10 + (j >> 4 & 0xf);
                else if (j <= 1023)
                    l = 0x20 + (j >> 5 & 0xf);
                else if (j <= 2047)
                    l = 0x30 + (j >> 6 & 0xf);
                else
                    l = 0x40 + (j >> 7 & 0xf);
            } else if (j <= 8191)
                l = 0x50 + (j >> 8 & 0xf);
            else if (j <= 16383)
                l = 0x60 + (j >> 9 & 0xf);
            else if (j <= 32767)
                l = 0x70 + (j >> 10 & 0xf);
            else
                l = 0x7f;
            l ^= k;
            return l & 0xff;
        } else {
            return 255;
        }
    }

    /**
     * On an empty ring it waits 10 ms and returns one 0xFF byte, the encoding of 0, and moves
     * startTime forward so the clock estimate does not advance during the gap.
     */
    public final int read(byte[] abyte0, int i, int j) {
        if (readPos == writePos) {
            sleepMillis(10);
            startTime += 10L;
            abyte0[i] = -1;
            return 1;
        }
        int k;
        for (k = 0; k < j; k++) {
            int b = read();
            if (b == -1) {
                k++;
                break;
            }
            abyte0[i++] = (byte) b;
        }

        // Every 32000 samples read, it pauses 50 ms and re-anchors the clock at the current
        // position.
        if (position - basePosition > 32000) {
            sleepMillis(50);
            basePosition = position;
            startTime = System.currentTimeMillis();
        }
        return k;
    }

    final void startPlayback() {
        if (!failed) {
            try {
                basePosition = position;
                AudioPlayer.player.start(this);
                startTime = System.currentTimeMillis();
            } catch (Throwable throwable) {
                failed = true;
            }
        }
    }

    final void stopPlayback() {
        if (!failed) {
            try {
                AudioPlayer.player.stop(this);
            } catch (Throwable throwable) {
                failed = true;
            }
        }
    }

}
