// Stand-in for the JDK's internal sun.audio.AudioPlayer (removed after Java 8): a daemon thread
// that pulls 8 kHz mu-law bytes from the playing streams, mixes them and plays the mix.
// This is a stand-in, not the JDK class. With -Dsun.audio.file=PATH it also appends the mix
// to PATH as mu-law bytes.
package sun.audio;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Every 50 ms the thread reads 8 bytes per elapsed millisecond, capped at 400 (a 50 ms tick gives
 * exactly 400), from each playing stream. It drops any stream whose read fails or ends, sums the
 * decoded samples and clamps them to 16 bits. It then writes the mix to a line that is opened on
 * the first output, and to the file when one is set.
 */
public class AudioPlayer extends Thread {
    public static final AudioPlayer player;
    static {
        player = new AudioPlayer();
        player.setDaemon(true);
        player.start();
    }

    private final List<InputStream> playing = new ArrayList<InputStream>();
    private SourceDataLine line;
    private boolean lineTried;
    private OutputStream file;
    private boolean fileTried;

    private AudioPlayer() { super("AudioPlayer"); }

    public synchronized void start(InputStream in) {
        if (in != null && !playing.contains(in)) playing.add(in);
    }

    public synchronized void stop(InputStream in) { playing.remove(in); }

    public void run() {
        long last = System.currentTimeMillis();
        byte[] buf = new byte[400];
        while (true) {
            try { Thread.sleep(50); } catch (InterruptedException e) { }
            long now = System.currentTimeMillis();
            int due = (int) Math.min(400, Math.max(1, (now - last) * 8));
            last = now;
            InputStream[] streams;
            synchronized (this) { streams = playing.toArray(new InputStream[0]); }
            if (streams.length == 0) continue;
            int[] mix = new int[400];
            int[] count = new int[400];
            byte[] only = new byte[400];
            int len = 0;
            for (InputStream in : streams) {
                int n;
                try { n = in.read(buf, 0, due); } catch (Throwable t) { n = -1; }
                if (n < 0) { stop(in); continue; }
                for (int i = 0; i < n && i < 400; i++) {
                    mix[i] += ulawToLinear(buf[i]);
                    count[i]++;
                    only[i] = buf[i];
                }
                len = Math.max(len, Math.min(n, 400));
            }
            if (len > 0) output(mix, count, only, len);
        }
    }

    private void output(int[] mix, int[] count, byte[] only, int len) {
        byte[] pcm = new byte[len * 2];
        byte[] ulaw = new byte[len];
        for (int i = 0; i < len; i++) {
            int s = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mix[i]));
            pcm[2 * i] = (byte) (s >> 8);
            pcm[2 * i + 1] = (byte) s;
            // one stream: keep its byte as read (0x7F and 0xFF both decode to 0)
            ulaw[i] = count[i] == 1 ? only[i] : linearToUlaw(s);
        }
        try {
            if (!lineTried) {
                lineTried = true;
                AudioFormat f = new AudioFormat(8000f, 16, 1, true, true);
                line = AudioSystem.getSourceDataLine(f);
                line.open(f, 8000);
                line.start();
            }
            if (line != null) line.write(pcm, 0, pcm.length);
        } catch (Throwable t) { line = null; }
        try {
            String path = System.getProperty("sun.audio.file");
            if (!fileTried && path != null) { fileTried = true; file = new FileOutputStream(path, true); }
            if (file != null) { file.write(ulaw); file.flush(); }
        } catch (Throwable t) { file = null; }
    }

    static int ulawToLinear(byte b) {
        int u = ~b & 0xFF;
        int t = (((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4);
        return (u & 0x80) != 0 ? 0x84 - t : t - 0x84;
    }

    static byte linearToUlaw(int s) {
        int mask = s < 0 ? 0x7F : 0xFF;
        int m = Math.min(Math.abs(s), 32635) + 0x84;
        int seg = 0;
        while (seg < 7 && (m >> (seg + 8)) != 0) seg++;
        return (byte) (((seg << 4) | ((m >> (seg + 3)) & 0x0F)) ^ mask);
    }
}
