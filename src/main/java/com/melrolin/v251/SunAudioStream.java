package com.melrolin.v251;

import sun.audio.AudioPlayer;

/**
 * Pulled by the sun.audio player, which reads mu-law bytes through read().
 */
class SunAudioStream extends AudioStream
{

    final void clearBuffer() {
        readPos = 0;
        writePos = 0;
    }

    int basePosition;
    long startTime;

    /**
     * Estimated from wall time at 8 per millisecond, and never past position, the count already
     * handed out.
     */
    final int getPlayedBits() {
        int played = (int) (System.currentTimeMillis() - startTime) * 8 + basePosition;
        if (position < played)
            played = position;
        return played;
    }

    final void setPosition(int samples) {
        paused = false;
        position = samples;
    }

    // Encodes the next 16-bit sample of the ring buffer as an 8-bit mu-law byte.
    public final int read() {
        int pos = readPos;
        if (pos != writePos) {
            int sample = buffer[pos] << 8 | buffer[pos + 1] & 0xff;
            pos += 2;
            if (pos == 64000)
                pos = 0;
            readPos = pos;
            position++;
            if (volume != 255)
                sample = sample * volume >> 8;
            int mask, code;
            // Adds a bias of 132, picks the segment by magnitude and clips to 0x7f, then XORs with
            // 0xff if positive or 0x7f if negative. So 0 encodes to 0xFF.
            if (sample < 0) {
                sample = 132 - sample;
                mask = 127;
            } else {
                sample = 132 + sample;
                mask = 255;
            }
            if (sample <= 4095) {
                if (sample <= 255)
                    code = 0 + (sample >> 3 & 0xf);
                else if (sample <= 511)
                    code = 0x10 + (sample >> 4 & 0xf);
                else if (sample <= 1023)
                    code = 0x20 + (sample >> 5 & 0xf);
                else if (sample <= 2047)
                    code = 0x30 + (sample >> 6 & 0xf);
                else
                    code = 0x40 + (sample >> 7 & 0xf);
            } else if (sample <= 8191)
                code = 0x50 + (sample >> 8 & 0xf);
            else if (sample <= 16383)
                code = 0x60 + (sample >> 9 & 0xf);
            else if (sample <= 32767)
                code = 0x70 + (sample >> 10 & 0xf);
            else
                code = 0x7f;
            code ^= mask;
            return code & 0xff;
        } else {
            // 255 encodes silence, so an empty buffer plays quiet rather than ending the stream.
            return 255;
        }
    }

    public final int read(byte[] data, int offset, int length) {
        // On a stall, returns one silent byte and adds the 10 ms slept to startTime so the time
        // estimate skips it.
        if (readPos == writePos) {
            sleepMillis(10);
            startTime += 10L;
            data[offset] = -1;
            return 1;
        }
        int count;
        for (count = 0; count < length; count++) {
            int b = read();
            if (b == -1) {
                count++;
                break;
            }
            data[offset++] = (byte) b;
        }

        // Re-anchors the time estimate every 32000 samples.
        if (position - basePosition > 32000) {
            sleepMillis(50);
            basePosition = position;
            startTime = System.currentTimeMillis();
        }
        return count;
    }

    /**
     * Any Throwable from the player sets failed, after which both methods do nothing.
     */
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
