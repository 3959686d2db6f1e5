/*
 * Writes the ring buffer to a Java Sound output line opened for 8000 Hz, 16-bit, mono, signed
 * big-endian samples. flushBuffer moves bytes to the line and counts them into position.
 * getPlayedSamples follows the line's frame position, or the wall clock when that position has not
 * moved. Without a line, line stays null and device calls do nothing or report 0.
 */
package com.melrolin.v251;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

class JavaSoundStream extends AudioStream
{
    SourceDataLine line;
    int lastHwPos;
    int lineOffset;
    int basePosition;
    long startTime;
    FloatControl gainControl;
    static final AudioFormat FORMAT = new AudioFormat(8000F, 16, 1, true, true);

    /**
     * The smaller of ring free space and the line's free room, both counted in samples.
     */
    final int availableSamples() {
        if (line != null) {
            int i = super.availableSamples();
            int j = line.available() >> 1;
            if (i < j)
                j = i;
            return j;
        } else {
            return 0;
        }
    }

    final void release() {
        super.release();
        if (line != null) {
            line.close();
            line = null;
        }
    }

    protected final void finalize() {
        release();
    }

    /**
     * Recording the frame position after the flush lets getPlayedSamples see that the line has not
     * moved since.
     */
    final void clearBuffer() {
        if (line != null) {
            line.flush();
            lastHwPos = line.getFramePosition();
        }
        readPos = 0;
        writePos = 0;
    }

    JavaSoundStream() {
        DataLine.Info info = new DataLine.Info(SourceDataLine.class, FORMAT);
        try {
            line = (SourceDataLine) AudioSystem.getLine(info);
            // Opens a 65536-byte line buffer; the gain starts at +6 dB where the control exists.
            line.open(FORMAT, 0x10000);
            // A line without a master gain keeps gainControl null.
            if(line.isControlSupported(FloatControl.Type.MASTER_GAIN))
                gainControl = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
            if(gainControl != null)
                gainControl.setValue(6F);
        } catch (LineUnavailableException lineunavailableexception) {
            line = null;
        }
    }

    /**
     * While the frame position still equals lastHwPos, the count is extrapolated from basePosition
     * at 8 samples per ms, and lineOffset is re-derived so later line readings continue from it.
     * Example: basePosition 8000 and 500 ms elapsed give 12000.
     */
    final int getPlayedSamples() {
        if (line == null)
            return 0;
        int i = line.getFramePosition();
        if (i == lastHwPos) {
            i = basePosition + (int) ((System.currentTimeMillis() - startTime) * 8000L / 1000L);
            lineOffset = i - lastHwPos;
        } else {
            i += lineOffset;
        }
        return i;
    }

    final void setPosition(int i)
    {
        position = i;
        if(line != null)
            lineOffset = position - line.getFramePosition();
    }

    public final int read() {
        return -1;
    }

    /**
     * Volume 0 mutes at -80 dB; other values map linearly from -10 dB up to +6 dB at 255, e.g. 128
     * gives about -2 dB.
     */
    final void setVolume(int i)
    {
        if(gainControl == null)
            return;
        float f;
        if(i == 0)
            f = -80F;
        else
            f = -10F + (16F * i) / 255F;
        gainControl.setValue(f);
    }

    final void startPlayback() {
        if (line != null)
            line.start();
        basePosition = position;
        startTime = System.currentTimeMillis();
    }

    final void stopPlayback() {
        if (line != null)
            line.stop();
    }

    /**
     * Writes one contiguous run starting at readPos and stops at the ring's end, so a wrapped run
     * goes out on the next call. The bytes the line accepts advance readPos and add half their
     * count to position.
     */
    final void flushBuffer() {
        if (line == null)
            return;
        int i = readPos;
        int j = writePos - i;
        if (j < 0)
            j += 64000;
        if (j == 0)
            return;
        int k = 64000 - i;
        if (j > k)
            j = k;
        k = line.write(buffer, i, j);
        position += k >> 1;
        j = i + k;
        if (j == 64000)
            j = 0;
        readPos = j;
    }
}
