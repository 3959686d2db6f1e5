/*
 * Plays a custom .imv movie inside an applet. open() parses the file header, picks an audio back
 * end and shows the first frame; start() then launches a reader thread and a player thread, and
 * both run this object's run(). The reader decodes each compressed frame into a 20-slot ring of
 * images and rectangles and advances writeIndex. The player takes slots at readIndex, draws each
 * rectangle into an offscreen image and repaints, pacing itself by the wall clock or by the audio
 * already played. open() and seekTo() both call stop() first and rely on it blocking until both
 * threads have cleared their own fields.
 */
package com.melrolin.v251;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;

public class ImVideo extends AudioApplet implements Runnable {

    // codec constants
    static private final int CODEC_GIF_PNG = 8;

    // buffer metrics
    static private final int FRAME_BUFFER_SIZE = 20;

    // file header
    URL url;
    ImStream stream;
    /**
     * Frames per second: frame n is at n*1000/timeScale ms, and each frame gets about
     * 8000/timeScale audio samples.
     */
    int timeScale;
    /**
     * Stream offset of the first frame record, 14 or 15 with the check byte; backward seeks rewind
     * here.
     */
    int dataStart;
    /**
     * Header digit 0..2; 0 gives each frame a fixed number of audio blocks, while 1 and 2 add a
     * check byte and round the audio cumulatively.
     */
    int formatVersion;

    // frame decoding
    int frameCount;
    /**
     * Number of the last frame rendered, -1 before any.
     */
    int currentFrame;
    /**
     * Number of the last frame read from the stream; it runs ahead of currentFrame by the frames
     * waiting in the ring.
     */
    int frameIndex;
    /**
     * Length of frame 0's GIF/PNG data that every later frame reuses as its header.
     */
    int headerSize;
    int codecType;
    /**
     * Reusable byte buffer per slot; slot 0 also supplies the shared header bytes copied into new
     * buffers.
     */
    byte[][] frameData = new byte[FRAME_BUFFER_SIZE][];
    /**
     * Set once frame 0 turns out to be PNG; later frames then carry 4 extra header bytes.
     */
    boolean pngFrames; // PNG only

    // display
    Image[] frameImages = new Image[FRAME_BUFFER_SIZE];
    /**
     * Target rectangle per slot; width 0 marks a frame that is counted but not drawn.
     */
    Rectangle[] frameRects = new Rectangle[FRAME_BUFFER_SIZE];

    // synchronization
    Image offscreen;
    /**
     * Cleared by the reader when it finishes; renderFrame takes null as the end of input, and
     * stop() waits for it.
     */
    Thread readerThread;
    /**
     * Non-null while playback runs; isReady() reports this, and the reader stops waiting for a
     * free slot once it is gone.
     */
    Thread playerThread;
    int writeIndex;
    int readIndex;
    boolean readerRunning;
    boolean running;
    /**
     * Suppresses repaints while seekTo renders the frames in between.
     */
    boolean seeking;
    boolean waiting;
    /**
     * While true, each drawn frame sets dirty so the player waits for paint; it is cleared once
     * such a wait times out.
     */
    boolean fullUpdate;
    /**
     * Set by renderFrame and cleared by paint; the player loop waits on it before decoding the
     * next frame.
     */
    boolean dirty;

    // audio
    int audioFlag;
    int javaVersion;
    /**
     * Total samples handed to audio so far; version 1+ files use it to round each frame's share to
     * whole 320-sample blocks.
     */
    int samplesQueued;
    AudioStream audio;

    // image metrics
    Dimension size;
    /**
     * Video dimensions from the header; rectangles are drawn in this space, while size may differ
     * and cause scaling.
     */
    int width;
    int height;

    // state
    String message;

    final void
    closeStream() {
        if (stream != null) {
            stream.close();
            stream = null;
        }
    }
    /**
     * Stops both threads before closing the stream they read from, then releases the audio and the
     * image memory.
     */
    public final void
    destroy() {
        stop();
        closeStream();
        if (audio != null) {
            audio.release();
            audio = null;
        }
        clearFrames();
        if (offscreen != null) {
            offscreen.flush();
            offscreen = null;
        }
    }
    private final void
    logError(String s) {
        System.out.println("ImVideo Error: " + s);
    }
    /**
     * Reads the next video record and then, when the file has audio, the audio samples stored
     * after it, so the two must be consumed in this order. Returns false when either read fails,
     * which also pauses audio.
     */
    private final boolean
    readFrame() {
        boolean read;

        try {
            read = readNextFrame();
        } catch (IOException e) {
            logError("frameRead " + e.getMessage());
            read = false;
        }
        if (audioFlag != 0) {
            if (read) {
                int blocksPerFrame;
                int frameNumber = frameIndex + 1;
                int samples;
                if (formatVersion == 0) {
                    // For example, with timeScale 10: 800/160 gives 5 blocks, so 800 samples per
                    // frame; a remainder below 160 is dropped.
                    blocksPerFrame = (8000/timeScale)/160;
                    samples = blocksPerFrame*160;
                } else {
                    // This rounds the gap to the frame's cumulative target up to a multiple of
                    // 320. At 15 fps, frame 1: (533-0+319)/320*320 = 640; frame 2: (1066-640+319)
                    // gives 640, for 1280 queued; frame 3: (1600-1280+319) gives 320, for 1600.
                    samples = (frameNumber*8000/timeScale - samplesQueued + 319) / 320*320;
                }
                samplesQueued += samples;
                try {
                    audio.readFrames(stream, samples);
                } catch (IOException e) {
                    // A failed audio read on the final frame is not logged; in either case reading
                    // ends and audio pauses.
                    if (frameNumber != frameCount) {
                        logError("frameRead " + e.getMessage());
                    }
                    read = false;
                    audio.paused = true;
                }
            } else if (audio != null) {
                audio.paused = true;
            }
        }
        return read;
    }
    /**
     * Consumes one ring slot. It draws the slot's image into the offscreen buffer, repaints unless
     * seeking, then advances readIndex and currentFrame. Returns false at the end of input or on a
     * missing image, which ends the player loop.
     */
    private final boolean
    renderFrame() {

        int index = readIndex;

        // wait for more frames to be read
        while (index == writeIndex && running) {
            // sync with audio if frames are done
            if (readerThread == null) {
                // The reader is gone and audio has nothing left, so playback is over; otherwise it
                // keeps waiting and calls flushBuffer on each pass.
                if (audio == null || audio.isEmpty()) {
                    return false;
                }
                audio.flushBuffer();
            }
            // wait for next frame
            pause(10);
        }
        // Created on the first render; if createImage gives null, true is returned and the slot is
        // left unconsumed.
        if (offscreen == null) {
            // set up the offscreen render buffer
            if (width > 0 && height > 0)
                offscreen = createImage(width, height);
            // if there's no offscreen then there's nothing to paint to so
            // nothing to decode.
            if (offscreen == null) {
                return true;
            }
        }

        Rectangle rectangle = frameRects[index];
        if (rectangle.width == 0) {
            // this frame doesn't get displayed
        } else {
            Image image = frameImages[index];
            if (image == null) {
                // frame is missing
                return false;
            }
            frameImages[index] = null;
            // wait until the current frame is fully loaded
            while ((Toolkit.getDefaultToolkit().checkImage(image, -1, -1, null) & (ImageObserver.ALLBITS | ImageObserver.ERROR | ImageObserver.ABORT)) == 0) {
                pause(1);
            }
            Graphics graphics = offscreen.getGraphics();
            // draw the frame rectangle into the frame buffer
            graphics.drawImage(image, rectangle.x, rectangle.y, null);
            graphics.dispose();
            // get rid of the image we just drew
            image.flush();

            // update the visible image if we're not seeking
            if (!seeking) {
                // flag a pending paint
                dirty = fullUpdate;
                // check to see if the image needs scaling
                if (size.width == width && size.height == height) {
                    repaint(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
                } else {
                    repaint();
                }
            }
        }
        // Wraps the ring: slot 19 is followed by slot 0.
        if (++index == FRAME_BUFFER_SIZE) {
            index = 0;
        }
        readIndex = index;
        ++currentFrame;
        return true;
    }
    /**
     * Returns the later of the video clock and the audio clock in ms. Audio runs at 8000 samples a
     * second, so samples/8 gives ms; at 15 fps, frame 30 gives 2000 ms.
     */
    final int
    getPosition() {
        int msecs = (timeScale == 0) ? 0 : currentFrame * 1000 / timeScale;
        if (audio != null) {
            int audioMsecs = audio.getPlayedSamples() / 8;
            if (audioMsecs > msecs) {
                msecs = audioMsecs;
            }
        }
        return msecs;
    }
    /**
     * Older-VM path: feeds the bytes through an ImProd producer, with the jpeg flag set for every
     * codec except GIF/PNG.
     */
    private final Image
    decodeImage(byte[] data, int length) {
        ImProd producer = new ImProd(url);
        producer.jpeg = codecType != CODEC_GIF_PNG; // false for GIF and PNG
        producer.input = new ByteArrayInputStream(data, 0, length);
        return Toolkit.getDefaultToolkit().createImage(producer);
    }
    private final Image
    imageFromBytes(byte[] data, int length) {
        return Toolkit.getDefaultToolkit().createImage(data, 0, length);
    }
    /**
     * Reads one frame record into the slot at writeIndex and starts decoding it. Returns false
     * past the last frame, or when the player stops while the ring is full. A record is a varint
     * width, then (unless the width is 0 or too large) varint height, x and y, a 24-bit payload
     * length and the payload. Frames after the first omit the header, which is copied from slot 0.
     */
    private final
    boolean readNextFrame()
    throws IOException
    {   // read a compressed frame
        Image image;
        int size;
        int off = 0;
        int max;
        int index;
        byte[] data;

        ++frameIndex;
        if (frameIndex >= frameCount) {
            // Undoes the increment so frameIndex still names the last frame read.
            frameIndex--;
            return false;
        }
        index = writeIndex + 1;
        if (index == FRAME_BUFFER_SIZE)
            index = 0;
        // The slot after writeIndex must not be readIndex, so one slot stays free.
        while (readIndex == index) {
            if (!isReady()) {
                return false;
            }
            pause(100);
        }
        Rectangle rectangle = frameRects[writeIndex];
        rectangle.width = readVarint();
        // A width larger than the video is treated as damaged: the height is consumed and the slot
        // becomes an undrawn frame.
        if (rectangle.width > width) {
            rectangle.width = 0;
            readVarint(); // read the damaged height for no really good reason.
        } else if (rectangle.width == 0) {
            // nada
        } else {
            rectangle.height = readVarint();
            rectangle.x = readVarint();
            rectangle.y = readVarint();
            max = readUInt24();
            if (codecType == CODEC_GIF_PNG) {
                off = headerSize;
            } else {
                // Non-GIF codecs store geometry in 8-pixel units; for example, x 3 becomes 24
                // pixels.
                rectangle.x *= 8;
                rectangle.y *= 8;
                rectangle.width *= 8;
                rectangle.height *= 8;
                off = 623;
            }
            // Frame 0 carries its own header and is read whole. Later frames read only the payload
            // after the copied header, so max grows to cover header plus payload.
            if (frameIndex == 0) {
                size = 0;
            } else {
                size = off;
                max += off;
            }
            data = frameData[writeIndex];
            if (data == null) {
                // A new buffer copies its header from slot 0, so slot 0 must already hold at least
                // that many bytes.
                if (size != 0 && (frameData[0] == null || frameData[0].length < off)) {
                    throw new IOException("bad frame");
                }
                data = new byte[max];
                frameData[writeIndex] = data;
                if (size != 0)
                    System.arraycopy(frameData[0], 0, data, 0, off);
            } else if (max > data.length) {
                byte[] temp = new byte[max];
                // Grows the buffer while keeping its header bytes.
                System.arraycopy(data, 0, temp, 0, Math.min(off, data.length));
                data = temp;
                frameData[writeIndex] = data;
            }

            // Offsets 29..32 hold the IHDR chunk's CRC in a PNG stream; each later PNG frame
            // supplies its own CRC from the stream, and these 4 bytes count against the payload
            // length.
            if (size != 0 && pngFrames) {
                if (data.length < 33) {
                    throw new IOException("bad frame");
                }
                // read 4 bytes from the stream into offsets 29..32
                int pos = 29;
                while (pos <= 32) {
                    data[pos] = (byte) stream.read();
                    ++pos;
                }
                max -= 4;
            }

            // read the frames data
            while (size < max) {
                off = stream.read(data, size, max - size);
                if (off == -1) {
                    throw new IOException("eof");
                }
                size += off;
            }

            // fix up the frame header
            if (codecType == CODEC_GIF_PNG) {
                // -119 is the byte 0x89 that starts the PNG signature.
                if (data[0] == -119) {
                    if (data.length < 39) {
                        throw new IOException("bad frame");
                    }
                    // if PNG, write the frame width/height into the header
                    pngFrames = true;
                    // Patches the IHDR width and height, big-endian at 16 and 20, to this frame's
                    // rectangle.
                    writeBigEndian(data, 16, rectangle.width, 4);
                    writeBigEndian(data, 20, rectangle.height, 4);
                    // check for PLTE chunk
                    if (data[37] == 'P' && data[38] == 'L') {
                        headerSize = 45 + ((data[35] & 0xFF) << 8) + (data[36] & 0xFF);
                    } else {
                        headerSize = 33;
                    }
                } else {
                    // GIF: writes the rectangle size little-endian into bytes 6..9, copies those
                    // four bytes to offset 786, and keeps the first 792 bytes as the shared
                    // header.
                    if (data.length < 790) {
                        throw new IOException("bad frame");
                    }
                    headerSize = 792;
                    data[6] = (byte) rectangle.width;
                    data[7] = (byte)(rectangle.width >> 8);
                    data[8] = (byte) rectangle.height;
                    data[9] = (byte)(rectangle.height >> 8);
                    // copy the dimensions to offset 786
                    System.arraycopy(data, 6, data, 786, 4);
                }
            } else {
                if (data.length < 167) {
                    throw new IOException("bad frame");
                }
                // Writes height then width, 2 bytes each, big-endian, into the fixed header.
                writeBigEndian(data, 163, rectangle.height, 2);
                writeBigEndian(data, 165, rectangle.width, 2);
            }

            // newer VMs decode the bytes directly, older ones use the producer
            if (javaVersion >= 101) {
                image = imageFromBytes(data, max);
            } else {
                image = decodeImage(data, max);
            }
            // Starts decoding in the background so renderFrame usually finds the image ready.
            Toolkit.getDefaultToolkit().prepareImage(image, -1, -1, null);
            frameImages[writeIndex] = image;
        }
        // writeIndex advances only after the slot is filled, since renderFrame uses a slot as soon
        // as readIndex differs from writeIndex.
        writeIndex = index;
        return true;
    }
    /**
     * Prepares the 20 rectangles and derives javaVersion from "java.version": "1.8.0" gives
     * 1*100+8 = 108. If parsing throws, the value stays 0, which selects the producer path and the
     * Sun audio class.
     */
    public
    ImVideo() {
        // create the decoded frame infos
        int index = 0;
        while (index < FRAME_BUFFER_SIZE) {
            frameRects[index] = new Rectangle();
            ++index;
        }
        // setup java version number
        try {
            String version = System.getProperty("java.version");
            javaVersion = ((version.charAt(0) - '0') * 100) + (version.charAt(2) - '0');
        } catch (Throwable e) {
        }
    }
    /**
     * Opens the file named by the FILE parameter relative to the code base; without it nothing
     * loads and start() does nothing.
     */
    public final void
    init() {
        String filename = getParameter("FILE");
        if (filename != null && !open(getCodeBase(), filename)) {
            logError("could not open " + filename);
        }
    }
    final boolean
    isReady() {
        return playerThread != null;
    }
    public final Dimension
    minimumSize() {
        return preferredSize();
    }
    /**
     * Stops playback, resets all frame state and opens filename (".imv" is appended if missing)
     * relative to codeBase. It then parses the header, prepares audio, and reads and renders frame
     * 0. On any I/O or header failure it returns false and leaves url null, so start() then does
     * nothing.
     */
    final boolean
    open(URL codeBase, String filename) {
        fullUpdate = true;
        if (!filename.endsWith(".imv")) {
            filename += ".imv";
        }
        try {
            stop();
            frameIndex = -1;
            currentFrame = -1;
            pngFrames = false;
            clearFrames();
            int index = 0;
            while (index < FRAME_BUFFER_SIZE) {
                frameData[index] = null;
                ++index;
            }
            closeStream();
            url = new URL(codeBase, filename);
            stream = new ImStream();
            stream.open(url);

            // file header
            if (readByte() != 'I' || readByte() != 'M' || readByte() != 'V') {
                throw new IOException();
            }
            // The version is one ASCII digit; '1' gives 1.
            formatVersion = readByte() - '0';
            if (formatVersion < 0 || formatVersion > 2) {
                throw new IOException();
            }
            // Both are little-endian 16-bit values.
            width = readUInt16();
            height = readUInt16();
            size = null;
            timeScale = readByte();
            audioFlag = readByte();
            frameCount = readUInt24();
            codecType = readByte();
            message = null;
            // The fixed header is 3 magic + 1 version + 2 width + 2 height + 1 timeScale + 1 audio
            // + 3 frames + 1 codec = 14 bytes.
            dataStart = 14;
            if (formatVersion >= 1) {
                int check = readByte();
                ++dataStart;
                // The check byte must equal the low 8 bits of width+height+frameCount: 160+120+100
                // = 380 gives 124.
                if (check != ((width + height + frameCount) & 0xFF)) {
                    // On a mismatch, each character of a fixed string is shifted down by one to
                    // form the message that paint draws over the video.
                    message = "";
                    filename = "xxx/jnqbujdb/dpn";
                    index = 0;
                    while (index < filename.length()) {
                        message += (char)(filename.charAt(index) - 1);
                        ++index;
                    }
                }
            }
            resize(width, height);

            if (audioFlag != 0) {
                samplesQueued = 0;
                if (audio == null) {
                    // VMs up to 1.2 (102) get the Sun audio class and newer ones the JavaSound
                    // class.
                    filename = (javaVersion <= 102)
                        ? "com.melrolin.v251.SunAudioStream"
                        : "com.melrolin.v251.JavaSoundStream";
                    try {
                        audio = (AudioStream) Class.forName(filename).newInstance();
                    } catch (Throwable e) {
                        // The == test works because filename holds the same interned literal
                        // chosen above; only a failed JavaSound load falls back to the Sun class.
                        if (filename == "com.melrolin.v251.JavaSoundStream") {
                            try {
                                audio = (AudioStream) Class.forName("com.melrolin.v251.SunAudioStream").newInstance();
                            } catch (Throwable ee) {
                                logError(ee.getMessage());
                            }
                        } else {
                            logError(e.getMessage());
                        }
                    }
                    // A file flagged with audio cannot open without a stream.
                    if (audio == null) {
                        throw new IOException();
                    }
                } else {
                    // The existing stream is reused: it is unpaused and resynced to time 0.
                    audio.paused = false;
                    audio.resync(0);
                }
            } else if (audio != null) {
                audio.release();
                audio = null;
            }
            // read and render initial frame
            boolean success = readFrame();
            if (success) {
                success = renderFrame();
            }
            return success;
        } catch (IOException e) {}
        url = null;
        return false;
    }
    /**
     * Scales the offscreen image to size. Clearing dirty releases the player loop waiting in
     * run().
     */
    public final void
    paint(Graphics graphics) {
        if (offscreen != null && size != null) {
            graphics.drawImage(offscreen, 0, 0, size.width, size.height, null);
            if (message != null) {
                graphics.setColor(Color.white);
                graphics.drawString(message, 4, 24);
            }
        }
        dirty = false;
    }
    /**
     * With no file loaded, width 0 becomes 160x120; the width and height fields are updated too.
     */
    public final Dimension
    preferredSize() {
        if (size == null) {
            if (width == 0) {
                width = 160;
                height = 120;
            }
            size = new Dimension(width, height);
        }
        return size;
    }
    /**
     * Reads 7-bit groups, most significant first, while the high bit is set: bytes 0x81 0x05 give
     * (1<<7)|5 = 133.
     */
    private final int
    readVarint()
    throws IOException {
        int value = readByte();
        int result = value & 0x7F;
        while ((value & 0x80) != 0) {
            value = readByte();
            result = (result << 7) | (value & 0x7F);
        }
        return result;
    }
    private final int
    readByte()
    throws IOException {
        int data = stream.read();
        if (data == -1) {
            throw new IOException("eof");
        }
        return data;
    }
    /**
     * Java evaluates the left operand first, so the first byte is the low one: 0x40 0x01 gives
     * 320.
     */
    private final int
    readUInt16()
    throws IOException {
        return readByte() | (readByte() << 8);
    }
    private final int
    readUInt24()
    throws IOException {
        return readByte() | (readByte() << 8) | (readByte() << 16);
    }
    /**
     * The buffered images belong to the old position, so the ring is emptied after moving the
     * stream.
     */
    private final void
    seekStream(int position)
    throws IOException {
        stream.seek(position);
        clearFrames();
    }
    /**
     * Empties the ring and frees its images; the frameData buffers are kept for reuse.
     */
    private final void
    clearFrames() {
        readIndex = 0;
        writeIndex = 0;
        int index = 0;
        while (index < FRAME_BUFFER_SIZE) {
            if (frameImages[index] != null) {
                frameImages[index].flush();
                frameImages[index] = null;
            }
            ++index;
        }
    }
    /**
     * Records size before the component resizes, so paint and renderFrame see the new display
     * size.
     */
    public void
    resize(int width, int height) {
        size = new Dimension(width, height);
        super.resize(width, height);
    }
    /**
     * Shared body of both threads, which are told apart by Thread.currentThread().
     */
    public final void
    run() {
        if (Thread.currentThread() == readerThread) {
            // frame reader thread
            while (readerRunning && readFrame()) ;
            // no more frames to read -- kill the thread.
            readerThread = null;
        } else if (Thread.currentThread() == playerThread) {
            // render thread.  this chunk sleeps for a certain amount of time
            // and then renders the next frame.
            if (audio != null) {
                // Audio playback starts with the player, not the reader.
                audio.startPlayback();
            }
            // calculate time elapsed given the current frame and time scale
            long startTime, now;
            // This sets the clock so that elapsed time matches the current frame: at timeScale 10
            // and currentFrame 5, targetTime is 500 and startTime is moved back 500 ms.
            int targetTime = 0;
            int baseTime = currentFrame * 1000;
            targetTime += baseTime/timeScale;
            startTime = System.currentTimeMillis();
            startTime -= targetTime;
            // animation loop
            while (running) {
                // calc millisecond target for the next frame
                baseTime += 1000;
                // Target for the next frame: baseTime 6000 at timeScale 10 gives 600 ms.
                targetTime = baseTime/timeScale;
                // Without working audio, it paces by the wall clock.
                if (audio == null || audio.failed) {
                    now = System.currentTimeMillis();
                    // sleep the time between target and the actual time
                    targetTime = targetTime - (int)(now - startTime);
                    // Behind schedule: it renders at once and restarts the clock from now, so
                    // missed time is not made up with a burst of frames.
                    if (targetTime < 0) {
                        targetTime = 0;
                        startTime = now;
                        baseTime = 0;
                    }
                } else {
                    // sleep until the audio catches up.
                    targetTime = targetTime - audio.getPlayedMillis();
                }
                // A zero or negative wait does not sleep.
                pause(targetTime);
                // wait for small dirty flag or drawing flag
                targetTime = 2500;
                while (((dirty && targetTime-- != 0) || waiting) && running) {
                    pause(2);
                }
                // Paint never came, so full updates stop and later frames no longer wait for
                // paint.
                if (dirty) {
                    dirty = false;
                    fullUpdate = false;
                }
                // decode and paint the next frame
                if (!renderFrame()) {
                    break;
                }
            }
            // player thread done -- shutting down.
            playerThread = null;
        }
        // Whichever thread finds both fields null stops audio playback.
        if (audio != null && readerThread == null && playerThread == null) {
            audio.stopPlayback();
        }
    }
    /**
     * Takes a time in ms and converts it to a frame: 2000 ms at 15 fps is frame 30, clamped to
     * 0..frameCount-1.
     */
    final void
    seekTo(int newFrame) {

        // millisecond -> frame
        newFrame = newFrame * timeScale / 1000;
        if (newFrame < 0) {
            newFrame = 0;
        } else if (newFrame >= frameCount) {
            newFrame = frameCount - 1;
        }
        if (url != null && stream != null) {
            stop();
            if (newFrame == currentFrame) {
                return;
            }
            try {
                // Frames can only be read in order, so going back rewinds to dataStart and replays
                // from frame 0.
                if (newFrame < currentFrame) {
                    seekStream(dataStart);
                    frameIndex = -1;
                    currentFrame = -1;
                    samplesQueued = 0;
                }
                seeking = true;
                if (audio != null) {
                    audio.suspended = true;
                    // Audio is held and moved to the target time in ms while the frames in between
                    // are replayed.
                    audio.resync(newFrame * 1000/timeScale);
                }
                // render up to the last frame just before the requested frame,
                // then render the requested frame.
                // A frame that cannot be read or shown ends the seek there.
                while (currentFrame < newFrame - 1) {
                    // The reader thread is stopped here, so a frame is read only when every frame
                    // already read has been rendered.
                    if (currentFrame == frameIndex && !readFrame()) {
                        break;
                    }
                    if (!renderFrame()) {
                        break;
                    }
                }
                // The target frame is read and rendered with seeking off, so it gets painted.
                seeking = false;
                if (audio != null) {
                    audio.suspended = false;
                }
                readFrame();
                renderFrame();
            } catch (IOException e) {
		logError("seek " + e);
            }
        }
    }
    /**
     * Writes the low bytes of value, most significant first, by filling from the end: 0x0140 in 2
     * bytes gives 0x01, 0x40.
     */
    final void
    writeBigEndian(byte[] buffer, int offset, int value, int bytes) {
        while (bytes-- != 0) {
            buffer[offset + bytes] = (byte) value;
            value >>= 8;
        }
    }
    final void
    setGain(int value) {
        if (audio != null) {
            audio.setVolume(value);
        }
    }
    /**
     * Does nothing until a file is open. Both flags are set before either thread starts, so
     * neither thread sees them false at launch.
     */
    public final void
    start() {
        waiting = false;
        if (url == null) {
            return;
        }
        readerThread = new Thread(this);
        readerRunning = true;
        playerThread = new Thread(this);
        running = true;
        readerThread.start();
        playerThread.start();
    }
    /**
     * Clears the flags, then polls every 1 ms until both threads have cleared their own fields in
     * run().
     */
    public final void
    stop() {
        // shut down the reader and player threads.  this function blocks until
        // it's actually complete.
        waiting = false;
        readerRunning = false;
        running = false;
        while (playerThread != null || readerThread != null) {
            pause(1);
        }
    }
    /**
     * Overrides AWT's default update, which clears the background first, so frames are drawn
     * straight over the previous image.
     */
    public final void
    update(Graphics graphics) {
        paint(graphics);
    }
    /**
     * Skips non-positive waits and ignores interruption.
     */
    private final void
    pause(int msecs) {
        if (msecs > 0) {
            try {
                Thread.sleep(msecs);
            } catch (InterruptedException e) {}
        }
    }
}
