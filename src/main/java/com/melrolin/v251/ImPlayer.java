/*
 * Plays a frame-by-frame presentation file: openFile reads the header into per-resource ImList
 * records and byte-array parts, then a worker thread keeps calling runFrame. Each runFrame decodes
 * one frame's opcodes from resource 1 with readFrame, redraws changed display entries into a
 * double-height offscreen image in updateScreen, and polls input, audio and waits until the
 * frame's delay is spent. Sequential reads share one cursor (readRes, readPos, readStart,
 * readLength) that pushRead saves and popRead restores, so callers pair them. AWT events only set
 * fields that the worker thread consumes. Handlers are found in resource tables by dispatch and
 * run by the interpreter.
 */
package com.melrolin.v251;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipInputStream;

/**
 * The applet is its own Runnable: start hands this object to a new thread, and run keeps looping
 * only while that thread is still the one stored in thread, which stop clears.
 */
public class ImPlayer extends Applet
    implements Runnable
{

    /**
     * Sets defaults before any file is loaded; resource, entry and rectangle lists are built from
     * the contiguous field-number arrays made by range, for example range(25, 34) gives the ten
     * numbers 25 to 34.
     */
    public ImPlayer()
    {
        splashColor = Color.white;
        spinnerColor = 0xffff9a;
        startTime = System.currentTimeMillis();
        readStack = new int[50];
        background = Color.white;
        resourceFields = range(25, 34);
        globalHandlers = new ImList();
        // Puts the pointer far off-screen so no hit test matches an entry until a real mouse event
        // arrives.
        mouseX = -1000;
        mouseY = -1000;
        positionFields = range(11, 12);
        rectFields = range(0, 3);
        scratchRect = newRect();
        entryFields = range(0, 23);
        // Entry slot 0 is never used by the per-entry loops, which start at 1; getEntry grows the
        // array when a higher number is used.
        entryCount = 10;
        entries = new ImList[entryCount];
        frameTime = System.currentTimeMillis();
        try
        {
            String version = System.getProperty("java.version");
            // Combines the first and third characters of the version string: "1.1.8" gives 1 * 100
            // + 1 = 101 and "1.0.2" gives 100; any exception leaves the field at 0. Later code
            // compares this against 100, 101 and 102 to pick cursor, image and audio paths.
            javaVersion = (version.charAt(0) - 48) * 100 + (version.charAt(2) - 48);
        }
        catch(Throwable throwable) { }
        screenRect = newRect();
        dirtyRect = newRect();
        // audioStates is created by its field initializer, which runs before this body, so
        // initAudio can fill both channel slots here.
        initAudio();
    }

    /**
     * Forces a redraw of every entry currently showing resource id; setting ints[25] to -1 makes
     * updateScreen see a changed resource on its next pass.
     */
    final void refreshResource(int id)
    {
        for(int n = 1; n < entryCount; n++)
        {
            ImList entry = entries[n];
            if(entry != null && entry.ints[14] == id)
                markDirty(n);
        }

    }

    /**
     * Recolours a run of characters by rewriting the text op list of resource id + 7. The list
     * alternates a character index and an op with its arguments, and a style op (2) is followed by
     * font, colour and style before the next index. Only the first style op (five values) is kept;
     * a style op at start with a null font (drawTextRun keeps the current font) and the new colour
     * is added, then one at end restoring the first op's colour, then -1, which no character index
     * equals.
     */
    final void setItemColor(int id, int start, int end, int rgb)
    {
        ImList list = getList(id + 7);
        if(list == null)
            return;
        Object value = list.valueAt(15);
        if(value == null || !(value instanceof ImList))
            return;
        ImList ops = (ImList)value;
        // Fewer than five values means the list holds no leading style op to keep and copy the
        // colour from.
        if(ops.size < 5)
            return;
        if(ops.intAt(1) != 2)
            return;
        // The first style op's colour becomes the colour restored at end.
        Color color = (Color)ops.valueAt(3);
        ops.setSize(5);
        ops.appendInt(start);
        ops.appendInt(2);
        ops.appendObject(null);
        ops.appendObject(new Color(rgb));
        ops.appendInt(0);
        ops.appendInt(end);
        ops.appendInt(2);
        ops.appendObject(null);
        ops.appendObject(color);
        ops.appendInt(0);
        ops.appendInt(-1);
        refreshResource(id);
    }

    /**
     * Replaces the text of resource id + 7 and re-measures it; returns false when the resource is
     * missing, the text is unchanged, or no offscreen image can be made for measuring.
     */
    final boolean setItemText(int id, String text)
    {
        int res = id + 7;
        ImList list = getList(res);
        if(list == null)
            return false;
        Object value = list.valueAt(8);
        if((value instanceof String) && text.equals(value))
            return false;
        // loadText only parses the op list while the text slot is still empty, so it must run
        // before the new text is stored or the ops would never be built.
        if(list.valueAt(15) == null)
            loadText(res);
        list.setObject(8, text);
        if(offscreen == null)
        {
            // The offscreen image is twice the player height; updateScreen keeps the previous
            // screen in the lower half for transitions.
            offscreen = createImage(size.width, 2 * size.height);
            if(offscreen == null)
                return false;
            updateBounds();
        }
        // A measuring pass (draw false) can grow the width and height written in the resource
        // header, or store the content height of a scrolling text box in ints[13].
        layoutText(offscreen.getGraphics(), res, 0, 0, false, -1, null);
        refreshResource(id);
        return true;
    }

    /**
     * Returns the player to an empty state: clears entry locks and rewinds, stops sound, marks all
     * entries for redraw, releases every cached image and closes the file stream.
     */
    final void unload()
    {
        resetStates();
        stopAllAudio();
        for(int n = 1; n < entryCount; n++)
            if(entries[n] != null)
                entries[n].ints[25] = -1;

        while(evictImage()) ;
        evictIndex = 0;
        if(stream != null)
        {
            try
            {
                stream.close();
            }
            catch(IOException ioexception) { }
            stream = null;
            rawInput = null;
            // currentPart -1 matches no part, so a later ensureLoaded does not treat any part as
            // the open one.
            currentPart = -1;
        }
    }

    /**
     * Shows the hand cursor only over an entry that has a link, its own handler, or a resource
     * whose header names a handler; callers invoke this only when javaVersion is at least 101, and
     * any exception from setCursor is ignored.
     */
    private void showHandCursor(int n)
    {
        ImList entry = entries[n];
        if(entry.objects[31] == null && entry.ints[19] == 0 && getHandler(entry.ints[14] + 7) == 0)
            return;
        try
        {
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
        catch(Exception exception) { }
    }

    private void showDefaultCursor()
    {
        try
        {
            setCursor(Cursor.getDefaultCursor());
        }
        catch(Exception exception) { }
    }

    /**
     * The worker thread is stopped first so it is no longer reading resources or audio when unload
     * closes the stream and releases images.
     */
    public void destroy()
    {
        stop();
        unload();
        if(offscreen != null)
        {
            offscreen.flush();
            offscreen = null;
        }
        closeAudio();
    }

    /**
     * Reports a message both in a modal dialog and on standard output.
     */
    final void showError(String s)
    {
        showErrorDialog(s);
        System.out.println("Error: " + s);
    }

    /**
     * Throwables without a message are described by toString instead, so the text after the
     * semicolon is never the word null.
     */
    final void showException(String s, Throwable throwable)
    {
        String message = throwable.getMessage();
        if(message == null)
            message = throwable.toString();
        showError(s + "; " + message);
    }

    /**
     * Fires event 38 to the current frame's handler; the method is not final, so a subclass can
     * react to the entered frame number.
     */
    void frameEntered(int frame)
    {
        fireEvent(frameHandler, 38);
    }

    final int getPosition()
    {
        return position;
    }

    /**
     * Moves playback so that the next runFrame shows the given frame. Going backwards rewinds to
     * frame 0, first dropping the lock bits of entries that got their resource after the target.
     * Frames are then replayed with running false, so wait opcodes do not set waitMode. After
     * reading the target frame, the cursor is put back on its end opcode and position is lowered,
     * so runFrame re-reads that opcode and fires the frame events. For example, seekTo(5) from 0
     * replays frames 1 to 4, reads frame 5, then leaves position at 4.
     */
    final void seekTo(int frame)
    {
        if(frame < position)
        {
            for(int n = 1; n < entryCount; n++)
            {
                ImList entry = entries[n];
                if(entry != null)
                {
                    int fields[] = entry.ints;
                    // ints[28] holds the frame in which the entry first received a resource (set
                    // by readFrame), so entries that appear only after the target lose their
                    // locks.
                    if(frame < fields[28])
                        fields[24] = 0;
                }
            }

            rewind();
        }
        // Converts the target to the number of frames that must be fully read before the target
        // frame itself.
        frame--;
        int previous = position - 1;
        boolean wasRunning = running;
        running = false;
        for(; position < frame && !atEnd(); readFrame())
            previous = position;

        // Transitions decoded while replaying are dropped so the jump does not animate every
        // skipped frame.
        transition = 0;
        running = wasRunning;
        // Sounds queued by skipped frames are discarded; only those queued by the target frame
        // remain for startQueued.
        clearQueued();
        if(position <= frame && !atEnd())
        {
            previous = position;
            readFrame();
            // Unless the jump came from an '&' link, a channel that is still playing but has
            // nothing queued for the target frame is stopped.
            if(!silentSeek)
            {
                for(int channel = 0; channel < 2; channel++)
                    if(getAudioField(channel, 6) == 0 && isSoundBusy(channel))
                        stopAudio(channel);

            }
        }
        silentSeek = false;
        if(position != 0)
        {
            // frameOffset points at the end opcode of the last frame read, so seeking there makes
            // the next readFrame finish that frame again.
            seek(frameOffset);
            position = previous;
        }
        remainingDelay = 0;
    }

    /**
     * Looks up a label by name in resource 3; a missing label yields frame 0 rather than -1.
     */
    final int findLabel(String s)
    {
        int frame = findIndex(3, s);
        if(frame == -1)
            frame = 0;
        return frame;
    }

    /**
     * Returns the frame of a label relative to the current one. Resource 3 holds a count followed
     * by 8-byte pairs of name offset and frame. The loop finds the first label at or after
     * position and steps back one if it lies beyond, giving the label at or before position.
     * offset is added and the result clamped to the table. With labels at frames 1, 10 and 20 and
     * position 12, offset +1 returns 20 and offset -1 returns 1.
     */
    final int labelFrame(int offset)
    {
        pushRead(3);
        int count = readIntLE();
        int frame = position;
        int n = 0;
        do
        {
            if(n >= count)
                break;
            readIntLE();
            frame = readIntLE();
            if(frame >= position || n == count - 1)
                break;
            n++;
        } while(true);
        if(frame > position)
            n--;
        int target = offset + n;
        if(target < 0)
            target = 0;
        else
        if(target >= count)
            target = count - 1;
        // Each pair is 8 bytes after a 4-byte count; the extra 4 skips the name offset to reach
        // the frame number.
        seek(4 + target * 8 + 4);
        int result = readIntLE();
        popRead();
        return result;
    }

    /**
     * Unlocks and shows every entry before rewinding, so clearEntry, which keeps entries with
     * ints[16] or ints[24] set, can clear them all.
     */
    final void resetStates()
    {
        for(int n = 1; n < entryCount; n++)
        {
            ImList entry = entries[n];
            if(entry != null)
            {
                int fields[] = entry.ints;
                fields[24] = 0;
                fields[16] = 0;
                fields[23] = 1;
            }
        }

        rewind();
    }

    /**
     * Returns to the start of the frame stream; seek only moves the cursor when a resource is
     * being read, because seek works relative to the current resource.
     */
    final void rewind()
    {
        frameHandler = 0;
        clearEntries();
        if(readRes != 0)
            seek(0);
        position = 0;
        frameOffset = 0;
        clearQueued();
    }

    /**
     * Plays one frame and returns false only when the frame stream is exhausted. It reads the
     * frame, waits out any delay left from the previous frame, fires frame events and redraws. It
     * then polls every 20 ms for clicks, hover, keys, scrolling, media waits and pausing until the
     * frame's delay runs out and no wait is active. A goto requested during the frame is performed
     * at the end.
     */
    protected final boolean runFrame()
    {
        // The frame number is taken before readFrame advances position, so handlers see the frame
        // being entered.
        int next = position + 1;
        if(atEnd())
            return false;
        gotoFrame = 0;
        readFrame();
        // Event 47 goes to the global handlers once per loaded file; openFile resets introShown.
        if(!introShown)
        {
            introShown = true;
            fireEvent(0, 47);
        }
        // Time still owed from the previous frame: with a 66 ms delay and 40 ms already spent,
        // this sleeps 26 ms before the new frame is shown.
        int wait = remainingDelay - (int)(System.currentTimeMillis() - frameTime);
        if(wait > 0)
            sleep(wait);
        frameEntered(next);
        frameTime = System.currentTimeMillis();
        remainingDelay = frameDelay;
        started = true;
        updateScreen();
        // Queued sounds start after the frame is drawn so audio and picture begin together.
        startQueued();
        long left;
        do
        {
            // Wait mode 2, set by a zero-second pause opcode, ends on the first mouse release or
            // key release.
            if(waitMode != 0 && waitMode == 2 && (mouseReleased || keyReleases != 0))
                waitMode = 0;
            // clickState 2 is set by a mouse press; the press is dispatched once as event 115 at
            // the press point, then marked handled.
            if(clickState == 2)
            {
                hitTest(pressX, pressY, 115);
                clickState = 1;
            }
            if(mouseReleased)
            {
                // A release is dispatched as event 43 at the current pointer position; hitTest
                // also follows the entry's link or the default link.
                hitTest(mouseX, mouseY, 43);
                mouseReleased = false;
                clickState = 0;
            }
            if(mouseMoved)
            {
                mouseMoved = false;
                // Event 0 only finds the top entry under the pointer without dispatching anything.
                int hit = hitTest(mouseX, mouseY, 0);
                // Leaving the previously hovered entry fires event 45 and restores the cursor;
                // entering a new one fires 44, and every move over an entry fires 46.
                if(hoverEntry != 0 && hoverEntry != hit)
                {
                    fireEntryEvent(hoverEntry, 45);
                    hoverEntry = 0;
                    if(javaVersion >= 101)
                        showDefaultCursor();
                }
                if(hit != -1)
                {
                    if(hit != hoverEntry)
                    {
                        hoverEntry = hit;
                        fireEntryEvent(hit, 44);
                        if(javaVersion >= 101)
                            showHandCursor(hit);
                    }
                    fireEntryEvent(hit, 46);
                }
            }
            // Presses are counted, but only the last key is applied to the focused text before
            // event 41 is fired.
            if(keyPresses != 0)
            {
                keyPresses = 0;
                typeKey(lastKey);
                fireEvent(frameHandler, 41);
            }
            if(keyReleases != 0)
            {
                keyReleases = 0;
                fireEvent(frameHandler, 42);
                // Releasing the space bar (code 32) follows the frame's default link.
                if(lastKey == 32 && defaultLink != null)
                    followLink(defaultLink);
            }
            // Set by scrollbar events in handleEvent; invalidating makes every scrolled text box
            // redraw with its new offset.
            if(layoutChanged)
            {
                layoutChanged = false;
                invalidateScrollbars();
                updateScreen();
            }
            // Event 40 is fired on every polling pass, roughly every 20 ms while the frame lasts.
            fireEvent(frameHandler, 40);
            // A non-empty dirty area ends the frame's delay at once so the change is drawn
            // promptly by the next frame's updateScreen.
            if(dirtyRect.ints[2] != 0)
                remainingDelay = 0;
            if(gotoFrame != 0)
            {
                remainingDelay = 0;
                // A goto cancels both the stop-at-frame wait (3) and the media wait (4).
                if(waitMode == 3 || waitMode == 4)
                {
                    waitMode = 0;
                    waitTarget = 0;
                }
            }
            // Media wait: target 255 waits for channel 0, 254 for channel 1, a positive value for
            // the video of that entry, and 0 for any sound or any video; a video counts as busy
            // while isReady() returns true.
            if(waitMode == 4)
            {
                boolean waiting;
                if(waitTarget == 255)
                    waiting = isSoundBusy(0);
                else
                if(waitTarget == 254)
                    waiting = isSoundBusy(1);
                else
                if(waitTarget > 0)
                {
                    waiting = false;
                    if(hasVideo)
                    {
                        AudioApplet video = getVideo(waitTarget);
                        if(video != null)
                            waiting = video.isReady();
                    }
                } else
                {
                    waiting = isSoundBusy(0) || isSoundBusy(1);
                    if(!waiting && hasVideo)
                    {
                        for(int n = 1; n < entryCount; n++)
                        {
                            AudioApplet video = getVideo(n);
                            if(video == null || !video.isReady())
                                continue;
                            waiting = true;
                            break;
                        }

                    }
                }
                if(!waiting)
                {
                    waitMode = 0;
                    waitTarget = 0;
                }
            }
            // On pausing, the unspent delay is kept in remainingDelay and wait mode 5 holds the
            // loop; on resuming, the saved wait mode returns and frameTime is reset so paused time
            // is not charged to the frame.
            if(paused != wasPaused)
            {
                if(paused)
                {
                    remainingDelay -= (int)(System.currentTimeMillis() - frameTime);
                    savedWaitMode = waitMode;
                    waitMode = 5;
                    pauseAudio(true);
                    stopVideos();
                } else
                {
                    waitMode = savedWaitMode;
                    pauseAudio(false);
                    startVideos();
                    frameTime = System.currentTimeMillis();
                }
                wasPaused = paused;
            }
            // Audio buffers are topped up on every pass so playback keeps going across long
            // frames.
            if(!paused)
                feedAudio();
            // Loops while at least 20 ms remain or a wait is active; while waiting or with more
            // than 500 ms left, spare time downloads more of the file.
            left = remainingDelay - (System.currentTimeMillis() - frameTime);
            if(left >= 20L || waitMode != 0)
            {
                if(waitMode != 0 || left > 500L)
                    prefetch();
                sleep(20);
            }
        } while(running && (waitMode != 0 || left >= 20L));
        // Event 39 marks leaving the frame, before any requested jump is carried out.
        fireEvent(frameHandler, 39);
        if(gotoFrame != 0)
        {
            seekTo(gotoFrame);
            prefetch();
        }
        return true;
    }

    /**
     * Decodes opcodes from the frame stream until an end-of-frame opcode (13, 17 or 27) or the end
     * of the resource. Entry numbers, resource numbers and lengths are varints, coordinates are
     * sign-in-low-bit varints, and colours are three unsigned bytes. A zero-second pause opcode
     * can only affect the frame being read, since extraDelay is local.
     */
    final void readFrame()
    {
        int extraDelay = 0;
        do
        {
            if(atEnd())
                break;
            int op = readUByte();
            switch(op)
            {
            // Sets or clears an entry's link text; files of version 514 store the length in one
            // byte, later versions as a varint.
            case 0:
            {
                ImList entry = getEntry(readVarInt2());
                int length;
                if(fileVersion == 514)
                    length = readUByte();
                else
                    length = readVarInt2();
                if(length == 0)
                    entry.objects[31] = null;
                else
                    entry.objects[31] = readString(length);
                break;
            }

            case 2:
            {
                int id = readVarInt2();
                // 22528 is 0x4000 + 0x1000 + 0x800, the three lock bits tested when an entry is
                // placed, so the entry can be cleared and repositioned.
                clearFlags(id, 22528);
                clearEntry(id);
                break;
            }

            case 3:
                // Jump request, carried out at the end of runFrame.
                gotoFrame = readVarInt2();
                break;

            // Places an entry: opcode 23 adds a scaled size and a fill colour, 24 adds a scaled
            // size and four crop values in 1024ths, and plain 7 drops any scaling (forcing a
            // redraw if it was scaled).
            case 7:
            case 23:
            case 24:
            {
                int id = readVarInt2();
                int res = readVarInt2();
                int x = readSigned();
                int y = readSigned();
                ImList entry = getEntry(id);
                int fields[] = entry.ints;
                Color color = null;
                if(op == 23)
                {
                    fields[22] = readVarInt2();
                    fields[8] = readVarInt2();
                    fields[20] = 1;
                    int red = readUByte();
                    int green = readUByte();
                    int blue = readUByte();
                    // The existing Color object is reused when its RGB matches, so an unchanged
                    // colour does not force a redraw; a different one sets ints[25] to -1.
                    if(entry.objects[4] instanceof Color)
                    {
                        color = (Color)entry.objects[4];
                        if(color.getRed() != red || color.getGreen() != green || color.getBlue() != blue)
                        {
                            color = null;
                            fields[25] = -1;
                        }
                    }
                    if(color == null)
                        color = new Color(red, green, blue);
                } else
                if(op == 24)
                {
                    fields[22] = readVarInt2();
                    fields[8] = readVarInt2();
                    fields[20] = 1;
                    fields[33] = readVarInt2();
                    fields[34] = readVarInt2();
                    fields[35] = readVarInt2();
                    fields[36] = readVarInt2();
                } else
                if(fields[20] != 0)
                {
                    fields[20] = 0;
                    fields[25] = -1;
                }
                entry.objects[4] = color;
                // ints[16] non-zero freezes the entry; otherwise the lock bits in ints[24] keep x
                // (0x800), y (0x1000) or the resource (0x4000) from being overwritten by the file.
                if(fields[16] == 0)
                {
                    int locks = fields[24];
                    if((locks & 0x800) == 0)
                        fields[11] = x;
                    if((locks & 0x1000) == 0)
                        fields[12] = y;
                    // Records the frame in which a blank entry first gets a resource; seekTo uses
                    // it to drop locks when jumping back before that frame.
                    if(fields[14] == 0 && res != 0)
                        fields[28] = position + 1;
                    if((locks & 0x4000) == 0)
                    {
                        fields[14] = res;
                        res += 7;
                        // Resource numbers in the file are offset by 7 in lists; out-of-range
                        // numbers leave the cached resource record untouched.
                        if(res < lists.length)
                            entry.objects[13] = lists[res];
                    }
                    entry.objects[31] = null;
                }
                break;
            }

            case 8:
            {
                int id = readVarInt2();
                int value = readVarInt2();
                // Entry 0 stands for the frame itself, whose handler receives the frame events.
                if(id == 0)
                    frameHandler = value;
                else
                    getEntry(id).setInt(19, value);
                break;
            }

            case 9:
            case 10:
            {
                // Channels are stored 1-based in the file; opcode 10 queues the sound to loop, and
                // resource 0 queues nothing because queueSound ignores zero-length resources.
                int channel = readUByte() - 1;
                int res = readVarInt2();
                if(res != 0)
                    res += 7;
                queueSound(channel, res, op == 10);
                break;
            }

            case 11:
                setFrameRate(readVarInt2());
                break;

            case 13:
            {
                // Frame ends holding for several frame times: frameOffset marks this opcode byte
                // for seekTo, and for example 3 frames at 66 ms give a 198 ms delay plus any
                // pause.
                frameOffset = getReadOffset() - 1;
                int frames = readVarInt2();
                position += frames;
                frameDelay = frames * frameMillis + extraDelay;
                return;
            }

            case 16:
                setPlayerSize(readVarInt2(), readVarInt2());
                break;

            // Frame ends after one frame time; frameOffset points at this opcode byte so seekTo
            // can return to it.
            case 17:
                frameOffset = getReadOffset() - 1;
                position++;
                frameDelay = frameMillis + extraDelay;
                return;

            case 18:
                setBackground(new Color(readUByte(), readUByte(), readUByte()));
                break;

            case 25:
                // Forces a full-screen redraw, then reads the transition like opcode 19.
                updateBounds();
                // fall through

            case 19:
                // Transition number and duration in milliseconds, used for the next redraw.
                transition = readUByte();
                transitionTime = readVarInt2();
                break;

            case 20:
            {
                // Waits for a sound channel: file channel 1 maps to target 255 (channel 0) and 2
                // to 254 (channel 1); nothing is set while replaying during a seek.
                int channel = readUByte();
                if(running)
                {
                    waitMode = 4;
                    if(channel == 1)
                        waitTarget = 255;
                    else
                    if(channel == 2)
                        waitTarget = 254;
                }
                break;
            }

            case 21:
                // Pause in whole seconds added to this frame: 3 gives 3000 ms; 0 means wait for a
                // click or key (mode 2).
                extraDelay = readVarInt2();
                if(extraDelay == 0)
                    waitMode = 2;
                else
                    extraDelay *= 1000;
                break;

            case 26:
            {
                int length;
                if(fileVersion == 514)
                    length = readUByte();
                else
                    length = readVarInt2();
                if(length == 0)
                    defaultLink = null;
                else
                    defaultLink = readString(length);
                break;
            }

            // Stop frame: no delay, and while running the player waits (mode 3) until a goto
            // arrives; the last frame also marks the presentation finished.
            case 27:
                frameOffset = getReadOffset() - 1;
                position++;
                frameDelay = 0;
                if(running)
                    waitMode = 3;
                if(atEnd())
                    finished = true;
                return;

            case 28:
            {
                // Waits for the video of the given entry; the second byte is read to keep the
                // stream aligned.
                int target = readUByte();
                readUByte();
                if(running)
                {
                    waitMode = 4;
                    waitTarget = target;
                }
                break;
            }

            case 29:
                if(running)
                    stopAllAudio();
                break;

            default:
                // Unknown opcodes are reported and reading carries on with the next byte.
                showError("fop");
                break;
            }
        } while(true);
    }

    /**
     * Acts on a link by its first character: '#' jumps to a frame number, '&' and '*' jump to the
     * label after the mark ('&' also keeps sounds playing across the jump), '/' loads another
     * file, ':' opens a page in the same window and '^' in a new one. Any other first character is
     * part of a label name: "#12" sets frame 12, while "intro" looks up the label "intro".
     */
    public final void followLink(String link)
    {
        char kind = link.charAt(0);
        String rest = link.substring(1);
        switch(kind)
        {
        case '#':
            gotoFrame = Integer.parseInt(rest);
            break;

        case '&':
            silentSeek = true;
            // fall through

        case '*':
            link = rest;
            // fall through

        default:
            gotoFrame = findLabel(link);
            break;

        case '/':
            // When an interpreter exists the jump is handed to it instead of loading directly.
            if(interpreter != null)
            {
                interpreter.jumpTo(1, null, rest);
                break;
            }
            load(base, resolveUrl(rest));
            gotoFrame = 1;
            break;

        case ':':
            showDocument(rest, null);
            break;

        case '^':
            showDocument(rest, "_blank");
            break;
        }
    }

    final boolean isAbsolute(String s)
    {
        int colon = s.indexOf(':');
        if(colon == -1)
            return false;
        int slash = s.indexOf('/');
        return slash == -1 || colon < slash;
    }

    /**
     * Turns a link path into an absolute URL or a path relative to the file's location.
     * Backslashes become slashes. A \001 separates two forms: the first is used for absolute links
     * or web bases, otherwise the text after it (skipping 3 characters in version 514 files, 1
     * otherwise). Paths starting with '/' get the base's scheme and host. Other relative paths are
     * joined to the directory of fileName, each leading "../" climbing one level.
     */
    final String resolveUrl(String s)
    {
        String baseText = base.toString();
        String path = s.replace('\\', '/');
        boolean absolute = isAbsolute(path);
        int split = path.indexOf('\001');
        if(split != -1)
            if(absolute || baseText.startsWith("http:"))
                path = path.substring(0, split);
            else
            if(fileVersion == 514)
                path = path.substring(split + 3);
            else
                path = path.substring(split + 1);
        if(absolute)
            return path;
        if(path.startsWith("/"))
        {
            int slash = baseText.indexOf('/');
            if(slash != -1)
            {
                slash++;
                if(baseText.startsWith("http:"))
                    slash++;
                int hostEnd = baseText.indexOf('/', slash);
                if(hostEnd != -1)
                    path = baseText.substring(0, hostEnd) + path;
            }
            return path;
        }
        String file = fileName.replace('\\', '/');
        int dir;
        // dir finds the last slash of the file name; a name without one leaves the path unchanged.
        for(dir = file.length() - 1; dir >= 0 && file.charAt(dir) != '/'; dir--);
        if(dir < 0)
            return path;
        // Example: fileName "a/b/show.imp" and path "../img.gif" climb from "a/b/" to "a/", giving
        // "a/img.gif"; climbing above the top returns the path without any directory.
        do
        {
            if(!path.startsWith("../"))
                break;
            int parent;
            for(parent = dir - 1; parent >= 0 && file.charAt(parent) != '/'; parent--);
            path = path.substring(3);
            dir = parent;
        } while(dir >= 0);
        if(dir >= 0)
            path = file.substring(0, dir + 1) + path;
        return path;
    }

    /**
     * Opens a page through the applet context; relative results are resolved against base, and any
     * failure shows a dialog naming the path.
     */
    final void showDocument(String s, String target)
    {
        String path = resolveUrl(s);
        if(target == null)
            target = "_self";
        try
        {
            URL url;
            if(isAbsolute(path))
                url = new URL(path);
            else
                url = new URL(base, path);
            getAppletContext().showDocument(url, target);
        }
        catch(Exception exception)
        {
            showErrorDialog("gotonetpage " + path);
        }
    }

    /**
     * Runs on the AWT thread and only records input for runFrame to consume; returning false lets
     * normal event processing continue. Nothing is recorded while playback is stopped.
     */
    public boolean handleEvent(Event event)
    {
        if(!running)
            return false;
        switch(event.id)
        {
        default:
            break;

        case Event.KEY_PRESS:
        case Event.KEY_ACTION:
            lastKey = event.key;
            // Key presses are counted; only lastKey, the last one, is typed into text.
            keyPresses++;
            modifiers = event.modifiers;
            break;

        case Event.KEY_RELEASE:
        case Event.KEY_ACTION_RELEASE:
            keyReleases++;
            modifiers = event.modifiers;
            break;

        case Event.MOUSE_DOWN:
            mouseMoved = true;
            // clickState 2 tells runFrame a press is waiting to be dispatched.
            clickState = 2;
            mouseX = event.x;
            mouseY = event.y;
            pressX = mouseX;
            pressY = mouseY;
            break;

        case Event.MOUSE_UP:
            mouseMoved = true;
            mouseReleased = true;
            mouseX = event.x;
            mouseY = event.y;
            break;

        case Event.MOUSE_MOVE:
        case Event.MOUSE_DRAG:
            mouseMoved = true;
            mouseX = event.x;
            mouseY = event.y;
            break;

        case Event.SCROLL_LINE_UP: // scrollbar events
        case Event.SCROLL_LINE_DOWN:
        case Event.SCROLL_PAGE_UP:
        case Event.SCROLL_PAGE_DOWN:
        case Event.SCROLL_ABSOLUTE:
            layoutChanged = true;
            break;
        }
        return false;
    }

    /**
     * Overwrites the first four header bytes (width and height, little-endian) in the loaded
     * resource data, so later reads of the header see the new size.
     */
    final void writeSize(int res, int width, int height)
    {
        pushRead(res);
        writeShort(width);
        writeShort(height);
        popRead();
    }

    /**
     * Reads one byte of a resource by offset without moving the shared cursor, downloading up to
     * that byte first if needed; unknown resources read as 0.
     */
    final int readByte(int res, int offset)
    {
        if(res >= resourceCount)
            return 0;
        ImList list = lists[res];
        if(list == null)
            return 0;
        int fields[] = list.ints;
        int part = fields[10];
        int pos = fields[11] + offset;
        if(pos >= partLoaded[part])
            ensureLoaded(part, pos + 1, remote);
        return data[part][pos] & 0xff;
    }

    final int readShort(int res, int offset)
    {
        // Little-endian: bytes 0x34 then 0x12 give 0x1234.
        return readByte(res, offset) | readByte(res, offset + 1) << 8;
    }

    final int readInt(int res, int offset)
    {
        return readShort(res, offset) | readShort(res, offset + 2) << 16;
    }

    /**
     * Reads a polygon resource: a source width and height, then from offset 12 sign-in-low-bit x,y
     * pairs until the end, scaled to the target box. A source 100 wide drawn 50 wide scales each x
     * by 0.5.
     */
    final Polygon readPolygon(int res, int x, int y, int width, int height)
    {
        pushRead(res);
        int sourceWidth = readUShort();
        int sourceHeight = readUShort();
        float scaleX = (float)width / (float)sourceWidth;
        float scaleY = (float)height / (float)sourceHeight;
        seek(12);
        Polygon polygon = new Polygon();
        do
        {
            if(atEnd())
                break;
            polygon.addPoint(x + (int)((float)readSigned() * scaleX), y + (int)((float)readSigned() * scaleY));
        } while(true);
        popRead();
        return polygon;
    }

    final int resourceLength(int res)
    {
        if(res > 0 && res < lists.length)
        {
            ImList list = lists[res];
            if(list != null)
                return list.ints[7];
        }
        return 0;
    }

    /**
     * Returns the text of a text resource (type 8), parsing it on first use. Byte 4 equal to 4
     * marks the text editable (ints[0]). From offset 15, records give a varint character index
     * plus one and an op with its arguments, and a zero index ends them. The remaining bytes are
     * the characters, one byte each. Parsed ops go in slot 15 and the text in slot 8, so later
     * calls return immediately.
     */
    final String loadText(int res)
    {
        ImList list = lists[res];
        if(list == null || list.ints[9] != 8)
            return null;
        if(list.valueAt(8) == null)
        {
            pushRead(res);
            seek(4);
            if(readUByte() == 4)
                list.setInt(0, 1);
            ImList ops = new ImList();
            // The op list is stored before the text, so the setItemText call below sees ops
            // present and does not call back into loadText.
            list.setObject(15, ops);
            seek(15);
            do
            {
                int end = readVarInt2();
                // Stores the index minus one; the terminating 0 becomes -1, which no character
                // index matches.
                ops.appendInt(end - 1);
                if(end == 0)
                {
                    int offset = getReadOffset();
                    // Builds the string from single bytes with a zero high byte; setItemText
                    // stores it and measures it, and the cursor is restored here before leaving
                    // the loop.
                    setItemText(res - 7, new String(data[list.intAt(10)], 0, list.intAt(11) + offset, list.intAt(7) - offset));
                    popRead();
                    break;
                }
                int op = readUByte();
                ops.appendInt(op);
                switch(op)
                {
                case 2:
                {
                    int fontSize = readUByte();
                    int style = readUByte();
                    Color color = new Color(readUByte(), readUByte(), readUByte());
                    String fontName = readString(readUByte());
                    // Only the bold and italic bits of the style byte go to the Font; the full
                    // byte is kept for underline and alignment.
                    ops.appendObject(new Font(fontName, style & (Font.BOLD | Font.ITALIC), fontSize));
                    ops.appendObject(color);
                    ops.appendInt(style);
                    break;
                }

                case 4:
                    ops.appendInt(readVarInt2());
                    ops.appendInt(readVarInt2());
                    break;

                case 10:
                    ops.appendInt(readSigned());
                    break;
                }
            } while(true);
        }
        return (String)list.valueAt(8);
    }

    final int getType(int res)
    {
        if(res > 0 && res < lists.length)
        {
            ImList list = lists[res];
            if(list != null)
                return list.ints[9];
        }
        return 0;
    }

    /**
     * Clock-style eviction over lists starting after evictIndex: an image drawn since the last
     * sweep (ints[12] set) gets its flag cleared and is skipped once. Returns false when nothing
     * is cached, or when a full sweep finds no image and no flag was cleared.
     */
    private boolean evictImage()
    {
        if(cacheBytes == 0)
            return false;
        int n = evictIndex;
        boolean recentlyUsed = false;
        int length = lists.length;
        do
        {
            if(++n == length)
                n = 0;
            // Back at the starting slot: another sweep is worth doing only if some image was
            // spared by its flag in this one.
            if(n == evictIndex)
            {
                if(!recentlyUsed)
                    return false;
                recentlyUsed = false;
            }
            ImList list = lists[n];
            // Only images are let go; text and handler tables stay.
            if(list == null || !(list.valueAt(8) instanceof Image))
                continue;
            // Images drawn since the last pass get a second chance.
            if(list.ints[12] != 0)
            {
                recentlyUsed = true;
                list.ints[12] = 0;
                continue;
            }
            releaseImage(n);
            evictIndex = n;
            return true;
        } while(true);
    }

    /**
     * Points resource id + 7 at a new file name. Images are reloaded from that URL relative to
     * base, their real size is written into the header and the whole screen is marked for redraw.
     * A video resource reopens the video of every entry showing it. Exceptions are ignored.
     */
    final void setResource(int id, String name)
    {
        int res = id + 7;
        try
        {
            ImList list = getList(res);
            if(list == null)
                return;
            String old = (String)list.valueAt(1);
            if(old != null && old.equals(name))
                return;
            list.setObject(1, name);
            int kind = getKind(res);
            if(kind == 1 || kind == 2)
            {
                Image image = Toolkit.getDefaultToolkit().getImage(new URL(base, name));
                list.setObject(8, image);
                // The new image is already in slot 8, so loadImage skips decoding and only blocks
                // until it is loaded and its size is known.
                loadImage(res);
                writeSize(res, image.getWidth(null), image.getHeight(null));
                updateBounds();
            } else
            if(kind == 15)
            {
                for(int n = 1; n < entryCount; n++)
                {
                    if(getRecord(n) != id)
                        continue;
                    AudioApplet video = getVideo(n);
                    if(video != null)
                    {
                        video.stop();
                        if(video.open(base, name))
                        {
                            if(running)
                                video.start();
                        } else
                        {
                            showErrorDialog("Cannot find " + name);
                        }
                    }
                }

            }
        }
        catch(Exception exception) { }
    }

    /**
     * Empties slot 8; only Image values change the cache counters, since the same slot also holds
     * text strings and handler tables.
     */
    final void releaseImage(int res)
    {
        ImList list = lists[res];
        Object value = list.valueAt(8);
        if(value == null)
        {
            return;
        } else
        {
            list.setObject(8, null);
            if(value instanceof Image)
            {
                Image image = (Image)value;
                cacheBytes -= imageBytes(res);
                cachedImages--;
                image.flush();
            }
            return;
        }
    }

    /**
     * Image bytes follow the 12-byte resource header.
     */
    final Image decodeImage(int res, ImList list)
    {
        loadResource(res);
        return Toolkit.getDefaultToolkit().createImage(data[list.intAt(10)], list.intAt(11) + 12, list.intAt(7) - 12);
    }

    /**
     * Returns the cached image of a resource, decoding it when absent. Before adding, images are
     * evicted until the cache is within 4,000,000 counted bytes and 100 images. Runtimes of
     * version 1.1 or later decode from the byte array; older ones feed an ImProd producer with the
     * resource bytes after the header. Each call sets the drawn flag that evictImage checks.
     */
    final Image cacheImage(int res)
    {
        ImList list = lists[res];
        Image image = (Image)list.valueAt(8);
        if(image == null)
        {
            for(; cacheBytes > 4000000 || cachedImages > 100;)
                if(!evictImage())
                    break;

            if(javaVersion >= 101)
            {
                image = decodeImage(res, list);
            } else
            {
                ImProd producer = new ImProd(fileUrl);
                pushRead(res);
                readUShort();
                readUShort();
                // Header byte 4 equal to 2 is passed to the producer as its jpeg flag.
                producer.jpeg = readUByte() == 2;
                seek(12);
                producer.input = openImageStream();
                popRead();
                image = Toolkit.getDefaultToolkit().createImage(producer);
            }
            cacheBytes += imageBytes(res);
            cachedImages++;
            list.setObject(8, image);
        }
        list.setInt(12, 1);
        return image;
    }

    private final boolean isImageDone(Image image)
    {
        return (Toolkit.getDefaultToolkit().checkImage(image, -1, -1, null) & (ImageObserver.ALLBITS | ImageObserver.ERROR | ImageObserver.ABORT)) != 0;
    }

    /**
     * Blocks the calling thread until imageUpdate reports the image complete, failed or aborted;
     * prepareImage returning true means it is already ready and no wait happens.
     */
    final Image loadImage(int res)
    {
        Image image = cacheImage(res);
        if(!isImageDone(image))
        {
            synchronized(this)
            {
                if(!Toolkit.getDefaultToolkit().prepareImage(image, -1, -1, this))
                    try
                    {
                        wait();
                    }
                    catch(InterruptedException interruptedexception) { }
            }
        }
        return image;
    }

    /**
     * Wakes the thread blocked in loadImage once loading ends; returning false asks the toolkit
     * for no further updates.
     */
    public final boolean imageUpdate(Image image, int flags, int x, int y, int width, int height)
    {
        if((flags & (ImageObserver.ALLBITS | ImageObserver.ERROR | ImageObserver.ABORT)) != 0)
        {
            synchronized(this)
            {
                notify();
            }
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * Reads applet parameters: BGCOLOR is hex RGB for the splash screen (the spinner uses its
     * complement unless it is white), LMS optionally names a tracking class, and FILE is loaded
     * relative to the code base.
     */
    public void init()
    {
        String color = getParameter("BGCOLOR");
        if(color != null)
        {
            int rgb = Integer.parseInt(color, 16);
            splashColor = new Color(rgb);
            if(rgb != 0xffffff)
                spinnerColor = ~rgb;
        }
        loadLms(getParameter("LMS"));
        String file = getParameter("FILE");
        if(file != null)
        {
            try
            {
                if(!load(getCodeBase(), file))
                    showError("Cannot open " + file);
            }
            catch(Throwable throwable)
            {
                showException("Cannot open " + file, throwable);
            }
        }
    }

    /**
     * Downloads at most 120 more bytes of part 0 per call so runFrame's polling stays responsive;
     * once part 0 is complete it checks whether the raw stream has ended.
     */
    void prefetch()
    {
        if(!remote)
            return;
        int loaded = partLoaded[0];
        int missing = partSizes[0] - loaded;
        if(missing > 0)
        {
            if(missing > 120)
                missing = 120;
            ensureLoaded(0, loaded + missing, false);
        } else
        {
            pollStreamEnd();
        }
    }

    /**
     * Reads one byte of the raw stream; at end of stream or on error the stream references are
     * dropped.
     */
    final void pollStreamEnd()
    {
        if(rawInput != null)
            try
            {
                if(rawInput.read() == -1)
                {
                    rawInput.close();
                    stream = null;
                    rawInput = null;
                }
            }
            catch(IOException ioexception)
            {
                stream = null;
                rawInput = null;
            }
    }

    /**
     * Empty so added video and scrollbar components keep the places set by move and resize.
     */
    public void layout()
    {
    }

    // Variable-length integer, 7 bits per byte, high bit marks continuation.
    private final int readStreamVarInt()
        throws IOException
    {
        int value = 0;
        int b;
        do
        {
            b = stream.read();
            if(b == -1)
                throw new IOException("eof");
            // Every header byte is counted so ensureLoaded can skip the header when it reopens the
            // file.
            headerSize++;
            // Example: bytes 0x81 then 0x05 give (1 << 7) | 5 = 133.
            value = value << 7 | b & 0x7f;
        } while((b & 0x80) != 0);
        return value;
    }

    /**
     * Opens a presentation and reads its directory; returns false on any IOException. A null URL
     * with a name starting "/" reads from the class path; otherwise ".imp" is appended unless the
     * name ends in ".jar" or ".imp", and a jar is read from its first zip entry. The first two
     * bytes must be 68 and 75 and the little-endian version at least 514. Only after those checks
     * is the old file unloaded. Each directory record holds an id, a type byte and a length; an id
     * of 0 ends a part, and two in a row end the directory.
     */
    private final boolean openFile(URL url, String name)
    {
        try
        {
            InputStream in;
            InputStream raw;
            URL location;
            if(url == null && name.startsWith("/"))
            {
                in = getClass().getResourceAsStream(name);
                if(in == null)
                    throw new IOException("not found");
                remote = false;
                raw = null;
                location = null;
            } else
            {
                name = name.replace('\\', '/');
                boolean jar = name.endsWith(".jar");
                if(!jar && !name.endsWith(".imp"))
                    name = name + ".imp";
                location = new URL(url, name);
                URLConnection connection = location.openConnection();
                connection.setUseCaches(true);
                in = connection.getInputStream();
                raw = in;
                if(jar)
                {
                    ZipInputStream zip = new ZipInputStream(in);
                    zip.getNextEntry();
                    in = zip;
                }
                // Non-file URLs count as remote, which makes reads download on demand.
                remote = !location.getProtocol().equals("file");
            }
            int first = in.read();
            if(first == -1)
            {
                in.close();
                throw new IOException("not found");
            }
            int second = in.read();
            fileVersion = in.read() | in.read() << 8;
            if(first != 68 || second != 75 || fileVersion < 514)
            {
                in.close();
                throw new IOException("wrong file type or version");
            }
            unload();
            fileUrl = location;
            stream = in;
            rawInput = raw;
            currentPart = 0;
            // For an absolute name with no base URL, the base becomes the directory of the file's
            // URL.
            if(url == null && location != null)
            {
                String text = location.toString();
                int slash = text.lastIndexOf('/');
                if(slash != -1)
                    text = text.substring(0, slash + 1);
                try
                {
                    location = new URL(text);
                }
                catch(IOException ioexception) { }
                url = location;
            }
            base = url;
            fileName = name;
            String encoded = "Fwbmvbujpo!pomz!xxx/jnqbujdb/dpn";
            int extra = in.read();
            headerSize = 5;
            // A non-zero byte is the length of extra header data, skipped along with one more
            // byte; a zero byte turns on the banner.
            if(extra != 0)
            {
                headerSize += extra + 1;
                for(; extra >= 0; extra--)
                    in.read();

            } else
            {
                bannerText = "";
                // The banner text is derived from the constant by subtracting one from every
                // character; render draws it over each frame.
                for(int n = 0; n < encoded.length(); n++)
                    bannerText += (char)(encoded.charAt(n) - 1);

                bannerFont = new Font("helvetica", 1, 18);
            }
            int parts = readStreamVarInt();
            if(parts <= 0)
                throw new IOException("wrong file type or version");
            data = new byte[parts][];
            partSizes = new int[parts];
            partLoaded = new int[parts];
            resourceCount = readStreamVarInt() + 1;
            if(resourceCount <= 0)
                throw new IOException("wrong file type or version");
            lists = new ImList[resourceCount];
            globalHandlers.setSize(0);
            int offset = 0;
            int part = 0;
            do
            {
                int id = readStreamVarInt();
                if(id == 0)
                {
                    // A part's size is the sum of the lengths of its resources.
                    partSizes[part] = offset;
                    id = readStreamVarInt();
                    if(id == 0)
                    {
                        // Only part 0 gets a buffer now; ensureLoaded allocates other parts when
                        // it switches to them.
                        data[0] = new byte[partSizes[0]];
                        introShown = false;
                        return true;
                    }
                    part++;
                    if(part >= parts)
                        throw new IOException("wrong file type or version");
                    offset = 0;
                }
                // Rejects ids that would overflow when createList adds spare slots.
                if(id < 0 || id == Integer.MAX_VALUE)
                    throw new IOException("wrong file type or version");
                ImList list = createList(id);
                int type = stream.read();
                headerSize++;
                // Type 1 resources are handler tables consulted by dispatch for any event; handler
                // numbers are resource numbers minus 7.
                if(type == 1)
                    globalHandlers.appendInt(id - 7);
                list.ints[9] = type;
                int length = readStreamVarInt();
                // offset + length < offset catches integer overflow of the running offset.
                if(length < 0 || offset + length < offset)
                    throw new IOException("wrong file type or version");
                list.ints[7] = length;
                // Each resource records its part, offset within the part and length; all readers
                // locate bytes through these three fields.
                list.ints[10] = part;
                list.ints[11] = offset;
                offset += length;
            } while(true);
        }
        catch(IOException ioexception)
        {
            return false;
        }
    }

    /**
     * Blocks until at least needed bytes of a part are downloaded. Only one stream is open:
     * switching parts first finishes the current part, then opens "<fileName>.<part>" relative to
     * base. When greedy, it reads everything available up to the part's size, not just the
     * shortfall: needing 500 with 300 loaded, 2000 available and a 1200-byte part reads 900. The
     * lock on the stream serialises the worker thread and other callers.
     */
    final void ensureLoaded(int part, int needed, boolean greedy)
    {
        while(needed > partLoaded[part])
        {
            try
            {
                synchronized(stream)
                {
                    if(currentPart != part)
                    {
                        ensureLoaded(currentPart, partSizes[currentPart], true);
                        stream.close();
                        data[part] = new byte[partSizes[part]];
                        stream = (new URL(base, fileName + "." + String.valueOf(part))).openStream();
                        currentPart = part;
                    }
                    int count = needed - partLoaded[part];
                    if(count < 0)
                        return;
                    if(greedy)
                    {
                        int ready = stream.available();
                        if(ready > count)
                        {
                            count = ready;
                            if(partLoaded[part] + count > partSizes[part])
                                count = partSizes[part] - partLoaded[part];
                        }
                    }
                    int read = stream.read(data[part], partLoaded[part], count);
                    if(read < 0)
                        throw new IOException("eof");
                    partLoaded[part] += read;
                }
            }
            catch(IOException ioexception)
            {
                // A message containing neither "20" nor "eof" is shown and the read is retried;
                // otherwise fileUrl is reopened without caches and the header plus already-loaded
                // bytes are skipped, so reading resumes at the same byte.
                String message = ioexception.getMessage();
                if(message.indexOf("20") == -1 && !message.equals("eof"))
                {
                    showError(message);
                    continue;
                }
                // Reopen the file and skip to where reading stopped.
                try
                {
                    stream.close();
                    fileUrl = new URL(fileUrl.toString());
                    URLConnection connection = fileUrl.openConnection();
                    connection.setUseCaches(false);
                    // A content length shorter than header plus part means the rest cannot arrive;
                    // the error is shown but reading still resumes.
                    if(connection.getContentLength() < headerSize + partSizes[part])
                        showError("Web site dropped connection");
                    stream = connection.getInputStream();
                    // skip may skip fewer bytes than asked, so it is repeated until the whole
                    // distance is covered.
                    for(long skip = headerSize + partLoaded[part]; skip > 0L; skip -= stream.skip(skip));
                }
                catch(IOException ioexception1)
                {
                    showException("libStreamNeed", ioexception1);
                }
            }
        }
    }

    final void loadAll()
    {
        ensureLoaded(0, partSizes[0], true);
    }

    /**
     * Makes a whole resource available; remote files read greedily.
     */
    final void loadResource(int res)
    {
        int fields[] = lists[res].ints;
        ensureLoaded(fields[10], fields[11] + fields[7], remote);
    }

    /**
     * Instantiates the named class with its no-argument constructor; a failure only shows an error
     * and leaves lms unset.
     */
    final void loadLms(String className)
    {
        if(className != null)
            try
            {
                lms = (ImLmsInterface)Class.forName(className).newInstance();
            }
            catch(Throwable throwable)
            {
                showError("Cannot load " + className);
            }
    }

    /**
     * Bounds-checked lookup; resource 0 and numbers beyond the table give null.
     */
    final ImList getList(int res)
    {
        if(res > 0 && res < resourceCount)
            return lists[res];
        else
            return null;
    }

    /**
     * Grows the table to 20 slots beyond res when needed and stores the handler-style number (res
     * - 7) in ints[6].
     */
    final ImList createList(int res)
    {
        ImList list = new ImList(13, resourceFields, 16);
        if(res >= resourceCount)
        {
            ImList grown[] = new ImList[res + 20];
            System.arraycopy(lists, 0, grown, 0, resourceCount);
            lists = grown;
            resourceCount = res + 20;
        }
        lists[res] = list;
        list.ints[6] = res - 7;
        return list;
    }

    public final Dimension minimumSize()
    {
        return size;
    }

    /**
     * On success, resets the read stack and leaves resource 1, the frame stream, as the current
     * read; readNames pushes and pops around it. The frame rate starts at 15, giving 66 ms frames,
     * and the first frame plays without delay.
     */
    public boolean load(URL url, String name)
    {
        if(openFile(url, name))
        {
            defaultLink = null;
            resetRead();
            pushRead(1);
            readNames();
            setFrameRate(15);
            frameDelay = frameRate;
            remainingDelay = 0;
            return true;
        } else
        {
            return false;
        }
    }

    public void paint(Graphics g)
    {
        render(g, false);
    }

    /**
     * Resource headers start with width (bytes 0-1), height (2-3), kind (4), an opaque flag (5),
     * anchor x and y (6-9) and a handler number (10-11).
     */
    final int resourceHeight(int res)
    {
        return readShort(res, 2);
    }

    private final boolean isOpaqueImage(int res)
    {
        return readByte(res, 5) != 0;
    }

    final int getHandler(int res)
    {
        return readShort(res, 10);
    }

    final int resourceWidth(int res)
    {
        return readShort(res, 0);
    }

    /**
     * Cache cost estimate used by eviction: a kind 2 image counts 4 bytes per pixel, others one
     * per pixel plus 768; a 100 by 50 image counts 20000 or 5768.
     */
    private final int imageBytes(int res)
    {
        int pixels = resourceWidth(res) * resourceHeight(res);
        int bytes;
        if(getKind(res) == 2)
            bytes = pixels * 4;
        else
            bytes = pixels + 768;
        return bytes;
    }

    final int getKind(int res)
    {
        return readByte(res, 4);
    }

    public Dimension preferredSize()
    {
        return size;
    }

    /**
     * Inclusive range: range(0, 3) gives {0, 1, 2, 3}.
     */
    final int[] range(int from, int to)
    {
        int values[] = new int[(to - from) + 1];
        for(int n = from; n <= to; n++)
            values[n - from] = n;

        return values;
    }

    /**
     * Finds a handler for the event without falling back to system calls; when found, dispatch has
     * set up the interpreter frame and positioned the cursor, and execute runs it.
     */
    final boolean fireEvent(int handler, int event)
    {
        if(dispatch(handler, event, 0, null, true))
        {
            getInterpreter().execute();
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Looks up an event in a handler table and, on success, leaves the table pushed on the read
     * stack with the cursor at the handler's code. A table is a chain of records: event number,
     * offset of the next record (0 ends), then code. On first use the chain is turned into an
     * array cached in slot 8: table[0] is the lowest event and slot event - lowest + 1 holds the
     * code offset. Events 40 and 42 give a 4-slot array with 42 at slot 3.
     */
    final boolean findHandler(int handler, int event)
    {
        int res = handler + 7;
        ImList list = lists[res];
        int table[] = (int[])list.valueAt(8);
        if(table == null)
        {
            // Build a table from event number to code offset.
            int highest = 0;
            int lowest = Integer.MAX_VALUE;
            pushRead(res);
            do
            {
                int tableEvent = readIntLE();
                if(tableEvent < lowest)
                    lowest = tableEvent;
                if(tableEvent > highest)
                    highest = tableEvent;
                int next = readIntLE();
                if(next == 0)
                {
                    if(highest == 0)
                        lowest = 0;
                    table = new int[(highest - lowest) + 2];
                    table[0] = lowest;
                    seek(0);
                    do
                    {
                        int slot = readIntLE() - lowest + 1;
                        // The code begins just after the next-record offset, 4 bytes past the
                        // position reached here.
                        table[slot] = getReadOffset() + 4;
                        int following = readIntLE();
                        if(following == 0)
                            break;
                        seek(following);
                    } while(true);
                    popRead();
                    list.setObject(8, table);
                    break;
                }
                seek(next);
            } while(true);
        }
        int lowest = table[0];
        // Events outside the table's range or without a record are not handled, and the cursor is
        // left untouched.
        if(event < lowest || event > (lowest + table.length) - 2)
        {
            return false;
        } else
        {
            int offset = table[event - lowest + 1];
            if(offset == 0)
                return false;
            pushRead(res);
            seek(offset);
            return true;
        }
    }

    /**
     * Finds a handler and builds its call frame. Search order: scope objects with a negative tag
     * (each naming script -tag, chained through key 37), then the given handler, then each global
     * handler except the given one. With nothing found, events 49 to 142 become interpreter system
     * calls unless noBuiltin is set. Otherwise the parameter count pads missing arguments with
     * nulls, the argument count and old frame base are pushed, and the locals are reserved.
     */
    final boolean dispatch(int handler, int event, int args, ImList scope, boolean noBuiltin)
    {
        int found = 0;
        while(scope != null && scope.tag < 0)
        {
            found = -scope.tag;
            if(findHandler(found, event))
                break;
            found = 0;
            Object parent = scope.valueForKey(37);
            if(parent instanceof ImList)
                scope = (ImList)parent;
            else
                scope = null;
        }
        if(found == 0 && handler != 0 && findHandler(handler, event))
            found = handler;
        if(found == 0)
        {
            for(int n = 0; n < globalHandlers.size; n++)
            {
                found = globalHandlers.ints[n];
                if(found != handler && findHandler(found, event))
                    break;
                found = 0;
            }

        }
        if(found == 0)
        {
            if(!noBuiltin && event >= 49 && event <= 142)
            {
                getInterpreter().executeSystemCall(event, args);
                return true;
            } else
            {
                return false;
            }
        }
        ImRanto interp = getInterpreter();
        interp.currentScript = found;
        int paramCount = readUShort();
        // Example: one argument passed to a handler declaring three parameters pushes two nulls,
        // and args becomes 3 before it is pushed.
        for(; paramCount > args; args++)
            interp.push(null);

        interp.pushInt(args);
        interp.pushInt(interp.frameBase);
        interp.frameBase = interp.stack.size;
        int locals = readUShort();
        while(locals-- != 0)
            interp.push(null);
        return true;
    }

    /**
     * The interpreter is created on first use and kept for the rest of the applet's life.
     */
    final ImRanto getInterpreter()
    {
        if(interpreter == null)
            interpreter = new ImRanto(this);
        return interpreter;
    }

    /**
     * Streams the current resource from the cursor to its end.
     */
    private final ByteArrayInputStream openImageStream()
    {
        return new ByteArrayInputStream(data[readPart], readPos, readLength - (readPos - readStart));
    }

    /**
     * The stack holds pairs of resource number and offset within it; the absolute position is
     * rebuilt from the resource's current start. An empty stack leaves the cursor as it is.
     */
    final void popRead()
    {
        if(stackSize == 0)
            return;
        readPos = readStack[--stackSize];
        readRes = readStack[--stackSize];
        int fields[] = lists[readRes].ints;
        readStart = fields[11];
        readPos += readStart;
        readPart = fields[10];
        readLength = fields[7];
    }

    protected final boolean atEnd()
    {
        return readPos >= readStart + readLength;
    }

    // Sign in the lowest bit, magnitude in the bits above.
    protected final int readSigned()
    {
        // Example: 4 gives 2 and 5 gives -2.
        int value = readVarInt2();
        int result;
        if((value & 1) != 0)
            result = -(value >> 1);
        else
            result = value >> 1;
        return result;
    }

    /**
     * The high byte is sign-extended, so bytes 0x10 then 0xFF read as -240.
     */
    final int readShortLE()
    {
        return readUByte() | data[readPart][readPos++] << 8;
    }

    /**
     * Each character is a varint, so codes above 127 fit.
     */
    protected final String readString(int length)
    {
        char chars[] = new char[length];
        for(int n = 0; n < length; n++)
            chars[n] = (char)readVarInt2();

        return new String(chars);
    }

    /**
     * A byte with its high bit set continues the value, high 7-bit groups first: 0x81 then 0x05
     * give 133, and a single 0x7F gives 127.
     */
    protected final int readVarInt2()
    {
        int value = data[readPart][readPos++];
        if(value < 0)
        {
            value &= 0x7f;
            byte b;
            do
            {
                b = data[readPart][readPos++];
                value = value << 7 | b & 0x7f;
            } while(b < 0);
        }
        return value;
    }

    protected final int readUByte()
    {
        return data[readPart][readPos++] & 0xff;
    }

    final int readUShort()
    {
        return readUByte() | readUByte() << 8;
    }

    final int readIntLE()
    {
        byte bytes[] = data[readPart];
        return (bytes[readPos++] & 0xff) + ((bytes[readPos++] & 0xff) << 8) + ((bytes[readPos++] & 0xff) << 16) + ((bytes[readPos++] & 0xff) << 24);
    }

    /**
     * Empties the read stack; the next pushRead will not save the old position, since readRes is
     * 0.
     */
    final void resetRead()
    {
        readRes = 0;
        stackSize = 0;
    }

    /**
     * Makes res the current read, saving the previous resource and its relative offset when there
     * was one. The whole resource is downloaded first, blocking on remote files. A missing
     * resource gets length 0.
     */
    final void pushRead(int res)
    {
        if(readRes != 0)
        {
            readStack[stackSize++] = readRes;
            readStack[stackSize++] = readPos - readStart;
        }
        readRes = res;
        ImList list = lists[res];
        if(list == null)
        {
            readLength = 0;
        } else
        {
            int fields[] = list.ints;
            readPos = fields[11];
            readStart = readPos;
            readPart = fields[10];
            readLength = fields[7];
            ensureLoaded(readPart, readPos + readLength, remote);
        }
    }

    protected final int getReadOffset()
    {
        return readPos - readStart;
    }

    /**
     * Writes into the loaded bytes at the cursor, so later reads of the same resource see the new
     * value.
     */
    final void writeByte(int value)
    {
        data[readPart][readPos] = (byte)value;
        readPos++;
    }

    final void writeShort(int value)
    {
        writeByte(value & 0xff);
        writeByte(value >> 8 & 0xff);
    }

    /**
     * Offsets are relative to the start of the current resource.
     */
    protected final void seek(int offset)
    {
        readPos = readStart + offset;
    }

    final int getReadLength()
    {
        return readLength;
    }

    final void skip(int count)
    {
        readPos += count;
    }

    final boolean sameRect(ImList rect, ImList other)
    {
        return rect.matches(other);
    }

    /**
     * Rectangles are stored as left, top, right, bottom, with right and bottom exclusive.
     */
    final boolean containsPoint(ImList rect, int x, int y)
    {
        int fields[] = rect.ints;
        return x >= fields[0] && x < fields[2] && y >= fields[1] && y < fields[3];
    }

    /**
     * Writes the overlap into result and returns whether it is non-empty; (0,0,10,10) and
     * (5,5,20,20) give (5,5,10,10). Without horizontal overlap, the top and bottom of result are
     * left unchanged.
     */
    final boolean intersect(ImList result, ImList first, ImList second)
    {
        int out[] = result.ints;
        int a[] = first.ints;
        int b[] = second.ints;
        int left1 = a[0];
        int left2 = b[0];
        out[0] = left1 >= left2 ? left1 : left2;
        int right1 = a[2];
        int right2 = b[2];
        out[2] = right1 < right2 ? right1 : right2;
        if(out[0] < out[2])
        {
            int top1 = a[1];
            int top2 = b[1];
            out[1] = top1 >= top2 ? top1 : top2;
            int bottom1 = a[3];
            int bottom2 = b[3];
            out[3] = bottom1 < bottom2 ? bottom1 : bottom2;
            return out[1] < out[3];
        }
        return false;
    }

    final ImList newRect()
    {
        return new ImList(18, rectFields);
    }

    final void copyRect(ImList target, ImList source)
    {
        System.arraycopy(source.ints, 0, target.ints, 0, 4);
    }

    final void setRect(ImList rect, int left, int top, int right, int bottom)
    {
        int fields[] = rect.ints;
        fields[0] = left;
        fields[1] = top;
        fields[2] = right;
        fields[3] = bottom;
    }

    /**
     * An empty rectangle is ignored: a cleared dirty area (0,0,0,0) joined with (5,5,10,10) gives
     * (5,5,10,10).
     */
    final void unionRect(ImList result, ImList first, ImList second)
    {
        int out[] = result.ints;
        int a[] = first.ints;
        int b[] = second.ints;
        int left1 = a[0];
        int left2 = b[0];
        if(left1 < a[2] && a[1] < a[3])
        {
            if(left2 < b[2] && b[1] < b[3])
            {
                out[0] = left1 < left2 ? left1 : left2;
                int right1 = a[2];
                int right2 = b[2];
                out[2] = right1 >= right2 ? right1 : right2;
                int top1 = a[1];
                int top2 = b[1];
                out[1] = top1 < top2 ? top1 : top2;
                int bottom1 = a[3];
                int bottom2 = b[3];
                out[3] = bottom1 >= bottom2 ? bottom1 : bottom2;
            } else
            {
                copyRect(result, first);
            }
        } else
        {
            copyRect(result, second);
        }
    }

    /**
     * Clips to the screen before growing the dirty area, so it never extends past the player.
     */
    final void addDirty(ImList rect)
    {
        if(intersect(scratchRect, rect, screenRect))
            unionRect(dirtyRect, dirtyRect, scratchRect);
    }

    /**
     * Paints the screen. Until the first frame has been shown it draws a rotating loading spinner.
     * Once a frame exists it copies the offscreen image, playing the pending transition when
     * animate is set, and draws the banner text if one was set.
     */
    final void render(Graphics g, boolean animate)
    {
        if(splashColor != null)
        {
            // Loading spinner until the first frame is shown.
            if(size == null)
                return;
            int width = size.width;
            int height = size.height;
            if(started)
            {
                splashColor = null;
                repaint(0, 0, width, height);
                return;
            }
            // The first spinner calls clear the whole area to the splash colour.
            if(spinnerStep <= 1)
            {
                repaint(0, 0, width, height);
                g.setColor(splashColor);
                g.fillRect(0, 0, width, height);
            }
            int cx = width >> 1;
            int cy = height >> 1;
            int dot = 2;
            int half = dot >> 1;
            g.fillOval(cx - half, cy - half, dot, dot);
            int radius = 30;
            int xs[] = new int[3];
            int ys[] = new int[3];
            int red = spinnerColor >> 16 & 0xff;
            int green = spinnerColor >> 8 & 0xff;
            int blue = spinnerColor & 0xff;
            // Each call advances the spinner by 30 degrees; its 12 wedges are spread 30 degrees
            // apart, and their green and blue components drop by 14 per wedge, wrapping below 0.
            double angle = spinnerStep++ * (Math.PI / 6);
            // Reduces to (half + 1) / radius, so each wedge tip spans 2 / 30 radians on each side.
            double spread = (2 * Math.PI) * ((half + 1) / ((2 * Math.PI) * radius));
            for(int n = 0; n < 12; n++)
            {
                g.setColor(new Color(red, green, blue));
                green -= 14;
                if(green < 0)
                    green += 255;
                blue -= 14;
                if(blue < 0)
                    blue += 255;
                double cos = Math.cos(angle);
                double sin = Math.sin(angle);
                g.fillOval((int)(cx + radius * cos + 0.5D) - half, (int)(cy + radius * sin + 0.5D) - half, dot, dot);
                int inner = 6;
                xs[0] = (int)(cx + inner * cos + 0.5D);
                ys[0] = (int)(cy + inner * sin + 0.5D);
                double cos1 = Math.cos(angle - spread);
                double sin1 = Math.sin(angle - spread);
                xs[1] = (int)(cx + radius * cos1 + 0.5D);
                ys[1] = (int)(cy + radius * sin1 + 0.5D);
                double cos2 = Math.cos(angle + spread);
                double sin2 = Math.sin(angle + spread);
                xs[2] = (int)(cx + radius * cos2 + 0.5D);
                ys[2] = (int)(cy + radius * sin2 + 0.5D);
                g.fillPolygon(new Polygon(xs, ys, 3));
                angle += Math.PI / 6;
            }

            // Sleeping and then asking for a repaint of just the spinner square keeps the
            // animation running through repeated paint calls.
            sleep(125);
            repaint(cx - radius - 1, cy - radius - 1, radius + radius + 4, radius + radius + 4);
        } else
        if(offscreen != null)
        {
            // updateScreen draws into the offscreen image under the same lock, so a frame is never
            // copied half-drawn.
            synchronized(offscreen)
            {
                g.clipRect(0, 0, size.width, size.height);
                if(animate)
                    playTransition(g);
                else
                    g.drawImage(offscreen, 0, 0, null);
                if(bannerText != null)
                {
                    g.setColor(Color.black);
                    // XOR drawing is only used on runtimes newer than 1.0.
                    if(javaVersion > 100)
                        g.setXORMode(Color.white);
                    g.setFont(bannerFont);
                    g.drawString(bannerText, (size.width - 307) / 2, (size.height - 14) / 2);
                }
            }
        }
        // Lets updateScreen, which waits while painting is set, start the next redraw.
        painting = false;
    }

    /**
     * Brings the offscreen image up to date. First, for each entry whose resource, position,
     * visibility or size differs from the values cached at the last draw, it recomputes bounds and
     * adds the old and new bounds to the dirty area. Then it redraws every visible entry
     * overlapping the dirty area in entry order, so higher entries cover lower ones, and asks AWT
     * to repaint that area.
     */
    final void updateScreen()
    {
        if(offscreen == null)
        {
            if(size == null)
                return;
            offscreen = createImage(size.width, 2 * size.height);
            if(offscreen == null)
                return;
            updateBounds();
        }
        for(int n = 1; n < entryCount; n++)
        {
            ImList entry = entries[n];
            if(entry == null)
                continue;
            int fields[] = entry.ints;
            int res = fields[14];
            if(fields[25] != res || fields[26] != fields[11] || fields[27] != fields[12] || fields[32] != fields[23] || fields[37] != fields[22] || fields[38] != fields[8])
            {
                ImList bounds = entry.listAt(18);
                // ints[32] is the visibility at the last draw; if the entry was visible, its old
                // bounds need repainting.
                if(fields[32] != 0)
                {
                    addDirty(bounds);
                    if(fields[25] != res && fields[25] != -1 && entry.objects[39] != null)
                        removeComponent(entry);
                }
                int resId = res + 7;
                int kind;
                if(res == 0)
                    kind = 0;
                else
                    kind = getType(resId);
                // No resource or an unknown type gives a zero-size entry.
                if(kind == 0)
                {
                    fields[22] = 0;
                    fields[8] = 0;
                } else
                if(res != fields[25] || fields[20] != 0)
                {
                    if(kind == 8)
                    {
                        loadText(resId);
                        // The first editable text shown takes the focus when none is set.
                        if(focusEntry == 0)
                        {
                            ImList text = getList(resId);
                            if(text != null && text.intAt(0) != 0)
                                setFocus(n);
                        }
                    }
                    pushRead(resId);
                    int width = readUShort();
                    int height = readUShort();
                    kind = readUByte();
                    skip(1);
                    int anchorX = readShortLE();
                    int anchorY = readShortLE();
                    // Kind 15 is a video: its file name, stored after the header, is read once and
                    // kept in slot 1; with no base URL it is taken relative to fileName's
                    // directory.
                    if(kind == 15)
                    {
                        ImList resource = lists[resId];
                        String name = (String)resource.valueAt(1);
                        if(name == null)
                        {
                            readUShort();
                            name = readString(readUByte());
                            if(base == null)
                            {
                                String path = fileName;
                                int slash = path.lastIndexOf('/');
                                String dir = path.substring(0, slash + 1);
                                name = dir + name;
                            }
                            resource.setObject(1, name);
                        }
                        AudioApplet video = (AudioApplet)entry.valueAt(39);
                        boolean play = running;
                        if(video == null)
                        {
                            try
                            {
                                // The video component is loaded by name, added as a child and
                                // centred on the entry's position; it is only opened while
                                // playing.
                                video = (AudioApplet)Class.forName("com.melrolin.v251.ImVideo").newInstance();
                                add(video);
                                video.move(fields[11] - width / 2, fields[12] - height / 2);
                                entry.setObject(39, video);
                                if(play)
                                {
                                    if(video.open(base, resolveUrl(name)))
                                    {
                                        if(volume != 255)
                                            video.setGain(volume);
                                        // Each video counts 80 bytes per pixel against the image
                                        // cache, so images are evicted to make room;
                                        // removeComponent subtracts the same amount.
                                        cacheBytes += 80 * width * height;
                                        while((cacheBytes > 4000000 || cachedImages > 100) && evictImage()) ;
                                    } else
                                    {
                                        remove(video);
                                        video = null;
                                        play = false;
                                    }
                                }
                                hasVideo = true;
                            }
                            catch(Exception exception)
                            {
                                video = null;
                                play = false;
                            }
                        } else
                        {
                            // An existing video is only started if isReady() returns false, and it
                            // follows the entry's position.
                            play &= !video.isReady();
                            video.move(fields[11] - width / 2, fields[12] - height / 2);
                        }
                        if(video != null)
                        {
                            Dimension dimension = video.preferredSize();
                            if((dimension.width != width || dimension.height != height) && width != 0 && height != 0)
                                video.resize(width, height);
                        }
                        if(play)
                            video.start();
                    }
                    popRead();
                    // Scaled entries scale the anchor too: anchor x 20 of a 40-wide resource drawn
                    // 80 wide becomes 40.
                    if(fields[20] != 0)
                    {
                        if(width != 0)
                            fields[29] = (fields[22] * anchorX) / width;
                        if(height != 0)
                            fields[30] = (fields[8] * anchorY) / height;
                    } else
                    {
                        fields[22] = width;
                        fields[8] = height;
                        fields[29] = anchorX;
                        fields[30] = anchorY;
                    }
                }
                int left;
                int top;
                // Lines are placed by their top-left corner instead of by the anchor.
                if(kind == 5)
                {
                    left = fields[11];
                    top = fields[12];
                } else
                {
                    left = fields[11] - fields[29];
                    top = fields[12] - fields[30];
                }
                int right = left + fields[22];
                int bottom = top + fields[8];
                fields[0] = left;
                fields[1] = top;
                fields[2] = right;
                fields[3] = bottom;
                // Outlined shapes can draw one pixel beyond their bounds.
                if((kind >= 5 && kind <= 14) || kind == 17 || kind == 18)
                {
                    // Padding the bounds by one pixel lets the dirty area cover the outline.
                    left--;
                    top--;
                    right++;
                    bottom++;
                }
                setRect(bounds, left, top, right, bottom);
                if(fields[23] != 0)
                    addDirty(bounds);
                ImList origin = entry.listAt(10);
                origin.ints[0] = fields[11];
                origin.ints[1] = fields[12];
                // Caches the drawn state so the next pass can tell whether anything changed.
                fields[25] = res;
                fields[26] = fields[11];
                fields[27] = fields[12];
                fields[32] = fields[23];
                fields[37] = fields[22];
                fields[38] = fields[8];
            }
        }

        int dirty[] = dirtyRect.ints;
        int x = dirty[0];
        int y = dirty[1];
        int width = dirty[2] - x;
        int height = dirty[3] - y;
        if(width <= 0 || height <= 0)
            return;
        // Waits while render is copying or a transition has yet to play, so the image being shown
        // is not overwritten.
        for(; painting || pendingTransition != 0; sleep(12));
        synchronized(offscreen)
        {
            painting = true;
            Graphics g = offscreen.getGraphics();
            // Transition 51 is played like 25; for 23, 25 and 48 the old contents of the dirty
            // area are first copied into the lower half, where the transition reads them.
            if(transition == 51)
                transition = 25;
            if(transition == 23 || transition == 25 || transition == 48)
                g.copyArea(x, y, width, height, 0, size.height);
            g.clipRect(x, y, width, height);
            int right = (x + width) - 1;
            int bottom = (y + height) - 1;
            // The background is filled once, before the first entry drawn, unless that entry is
            // opaque and exactly covers the dirty area; if no entry is drawn it is filled after
            // the loop.
            boolean clearPending = true;
            for(int n = 1; n < entryCount; n++)
            {
                ImList entry = entries[n];
                if(entry == null)
                    continue;
                int fields[] = entry.ints;
                int res = fields[14];
                // Skips entries with no resource, hidden entries and entries outside the dirty
                // area.
                if(res == 0 || fields[23] == 0 || !intersect(scratchRect, dirtyRect, entry.listAt(18)))
                    continue;
                res += 7;
                if(clearPending)
                {
                    clearPending = false;
                    if(!isOpaqueImage(res) || !sameRect(dirtyRect, scratchRect))
                    {
                        g.setColor(background);
                        g.fillRect(x, y, width, height);
                    }
                }
                int ex = fields[0];
                int ey = fields[1];
                int ew = fields[22];
                int eh = fields[8];
                Object fill = entry.valueAt(4);
                // The fill colour from placement opcode 23 becomes the drawing colour for shapes.
                if(fill != null && (fill instanceof Color))
                    g.setColor((Color)fill);
                int kind = getKind(res);
                switch(kind)
                {
                case 1:
                case 2:
                {
                    int dx = ex;
                    int dy = ey;
                    int dw = ew;
                    int dh = eh;
                    // Crop values are in 1024ths of the entry size: a crop x of 256 and width of
                    // 512 on a 100-wide entry draw from ex - 25 at width 50, clipped to the entry.
                    if(fields[20] != 0)
                    {
                        if(fields[35] != 0)
                        {
                            dx = ex - (int)(ew * (fields[33] / 1024D));
                            dw = (int)(ew * (fields[35] / 1024D));
                        }
                        if(fields[36] != 0)
                        {
                            dy = ey - (int)(eh * (fields[34] / 1024D));
                            dh = (int)(eh * (fields[36] / 1024D));
                        }
                    }
                    Image image = loadImage(res);
                    if(image != null && ew > 0 && eh > 0)
                    {
                        if(fields[20] != 0)
                        {
                            Graphics cropped = g.create();
                            cropped.clipRect(ex, ey, ew, eh);
                            // drawImage returns false while the image is still loading, so it is
                            // retried until it draws or loading ends.
                            while(!cropped.drawImage(image, dx, dy, dw, dh, null) && !isImageDone(image))
                                sleep(13);
                            cropped.dispose();
                            continue;
                        }
                        while(!g.drawImage(image, dx, dy, dw, dh, null) && !isImageDone(image))
                            sleep(14);
                    }
                    continue;
                }

                // Scrolling text: a vertical scrollbar 16 pixels wide is created once beside the
                // box, then drawing continues as text.
                case 16:
                {
                    Object scroll = entry.objects[39];
                    if(!(scroll instanceof Scrollbar))
                        scroll = null;
                    if(scroll == null)
                    {
                        Component scrollbar = new Scrollbar(Scrollbar.VERTICAL, 0, 0, 0, 0);
                        scrollbar.move(ex + ew, ey);
                        scrollbar.resize(16, eh);
                        add(scrollbar);
                        entry.objects[39] = scrollbar;
                    }
                }
                    // fall through

                case 3:
                    // Kinds 3 and 16 cannot hold focus, so they are drawn without a caret; kind 4
                    // keeps it.
                    if(n == focusEntry)
                        focusEntry = 0;
                    break;

                case 4:
                    break;

                case 5:
                    // For a line, ints[30] selects the diagonal: 0 draws top-left to bottom-right,
                    // anything else bottom-left to top-right.
                    if(fields[30] == 0)
                    {
                        g.drawLine(ex, ey, ex + ew - 1, ey + eh - 1);
                        continue;
                    }
                    g.drawLine(ex, (ey + eh) - 1, ex + ew - 1, ey);
                    continue;

                case 6:
                    // Shapes are drawn one pixel smaller than the entry because AWT outlines cover
                    // width + 1 pixels.
                    g.drawOval(ex, ey, ew - 1, eh - 1);
                    continue;

                case 7:
                    g.fillOval(ex, ey, ew - 1, eh - 1);
                    continue;

                case 8:
                    g.drawRect(ex, ey, ew - 1, eh - 1);
                    continue;

                case 9:
                    g.fillRect(ex, ey, ew - 1, eh - 1);
                    continue;

                case 10:
                    g.drawRoundRect(ex, ey, ew - 1, eh - 1, 16, 16);
                    continue;

                case 11:
                    g.fillRoundRect(ex, ey, ew - 1, eh - 1, 16, 16);
                    continue;

                case 12:
                case 17:
                    // Kinds 17 and 18 draw nothing here.
                    if(kind == 12)
                        g.drawPolygon(readPolygon(res, ex, ey, ew, eh));
                    continue;

                case 13:
                case 18:
                    if(kind == 13)
                        g.fillPolygon(readPolygon(res, ex, ey, ew, eh));
                    continue;

                case 14:
                    drawPath(g, res, ex, ey, ew, eh);
                    continue;

                default:
                    continue;
                }
                int caretPos;
                // Only the focused entry shows the caret.
                if(n == focusEntry)
                    caretPos = caret;
                else
                    caretPos = -1;
                Object scroll = entry.objects[39];
                if(!(scroll instanceof Scrollbar))
                    scroll = null;
                layoutText(g, res, ex, ey, true, caretPos, (Scrollbar)scroll);
            }

            if(clearPending)
            {
                g.setColor(background);
                g.fillRect(x, y, width, height);
            }
            g.dispose();
        }
        // The transition is handed to update through pendingTransition; repaint leads to render
        // with animate set.
        pendingTransition = transition;
        transition = 0;
        repaint(x, y, width, height);
        // The dirty area is cleared only after the repaint request, ready for the next frame.
        setRect(dirtyRect, 0, 0, 0, 0);
    }

    /**
     * Worker thread body: if the first frame cannot be played, it seeks to frame 1 and continues.
     * It runs frames until stop clears thread or the stream ends. For remote files it then keeps
     * reading the raw stream until it ends, and finally stops sound and video.
     */
    public void run()
    {
        if(!runFrame())
            seekTo(1);
        while(Thread.currentThread() == thread) 
            if(!runFrame())
            {
                finished = true;
                break;
            }
        if(remote)
        {
            while(Thread.currentThread() == thread && rawInput != null) 
                pollStreamEnd();
        }
        stopAllAudio();
        stopVideos();
        thread = null;
    }

    final boolean isRunning()
    {
        return running;
    }

    /**
     * Only an actual change of colour triggers a full redraw.
     */
    public final void setBackground(Color color)
    {
        if(color.equals(background))
        {
            return;
        } else
        {
            background = color;
            super.setBackground(color);
            updateBounds();
            return;
        }
    }

    /**
     * Marks the whole screen dirty; before a size is known it does nothing.
     */
    final void updateBounds()
    {
        if(size == null)
        {
            return;
        } else
        {
            setRect(dirtyRect, 0, 0, size.width, size.height);
            return;
        }
    }

    /**
     * A rate of 0 is treated as 1; 15 frames per second gives 1000 / 15 = 66 ms per frame.
     */
    final void setFrameRate(int rate)
    {
        if(rate == 0)
            rate = 1;
        frameRate = rate;
        frameMillis = 1000 / rate;
    }

    /**
     * Draws a path resource. After the size header, offset 12 holds a line width varint, an RGB
     * colour, a closed flag and a filled flag, then sign-in-low-bit points scaled to the box. The
     * fill uses the colour already on g, which is the entry's fill colour, before the line colour
     * is set.
     */
    final void drawPath(Graphics g, int res, int x, int y, int width, int height)
    {
        pushRead(res);
        int sourceWidth = readUShort();
        int sourceHeight = readUShort();
        float scaleX = (float)width / (float)sourceWidth;
        float scaleY = (float)height / (float)sourceHeight;
        seek(12);
        int lineWidth = readVarInt2();
        Color color = new Color(readUByte(), readUByte(), readUByte());
        boolean closed = readUByte() == 1;
        boolean filled = readUByte() == 1;
        Polygon polygon = new Polygon();
        do
        {
            if(atEnd())
                break;
            polygon.addPoint(x + (int)(scaleX * (float)readSigned()), y + (int)(scaleY * (float)readSigned()));
        } while(true);
        popRead();
        if(filled)
            g.fillPolygon(polygon);
        g.setColor(color);
        if(lineWidth == 1)
        {
            if(!closed)
            {
                for(int n = 1; n < polygon.npoints; n++)
                    g.drawLine(polygon.xpoints[n - 1], polygon.ypoints[n - 1], polygon.xpoints[n], polygon.ypoints[n]);

            } else
            {
                g.drawPolygon(polygon);
            }
        } else
        if(lineWidth > 1)
        {
            // Thick lines are drawn as quads with round joints.
            int xs[] = new int[4];
            int ys[] = new int[4];
            for(int n = 0; n < polygon.npoints; n++)
            {
                int next = n + 1;
                if(next == polygon.npoints)
                {
                    // An open path stops at its last point, drawing no segment back to the start.
                    if(!closed)
                        return;
                    next = 0;
                }
                int x1 = polygon.xpoints[n];
                int y1 = polygon.ypoints[n];
                int x2 = polygon.xpoints[next];
                int y2 = polygon.ypoints[next];
                double angle = Math.atan2((double)y2 - y1, (double)x2 - x1) + (Math.PI / 2);
                // The offset is half the line width along the segment's normal: a horizontal
                // segment with width 4 gives dx 0 and dy 2.
                double dx = Math.cos(angle) * lineWidth / 2D;
                double dy = Math.sin(angle) * lineWidth / 2D;
                xs[0] = (int)Math.round((double)x1 + dx);
                ys[0] = (int)Math.round((double)y1 + dy);
                xs[1] = (int)Math.round((double)x1 - dx);
                ys[1] = (int)Math.round((double)y1 - dy);
                xs[2] = (int)Math.round((double)x2 - dx);
                ys[2] = (int)Math.round((double)y2 - dy);
                xs[3] = (int)Math.round((double)x2 + dx);
                ys[3] = (int)Math.round((double)y2 + dy);
                g.fillPolygon(xs, ys, 4);
                if(closed || next < polygon.npoints)
                    g.fillOval((int)Math.round((double)x1 - lineWidth / 2D), (int)Math.round((double)y1 - lineWidth / 2D), lineWidth, lineWidth);
            }

        }
    }

    /**
     * A channel is busy while it has a playing resource (state[3]); once playback is not paused
     * and the played samples reach the expected total (state[8]), it is stopped and cleared. With
     * audio unavailable nothing is busy.
     */
    final boolean isSoundBusy(int channel)
    {
        if(audioFailed)
            return false;
        boolean busy = false;
        int state[] = audioStates[channel].ints;
        if(state[3] != 0)
        {
            busy = true;
            AudioStream audio = getAudio(channel);
            if(!audio.paused && audio.getPlayedSamples() >= state[8])
            {
                audio.stopPlayback();
                state[3] = 0;
                busy = false;
            }
        }
        return busy;
    }

    /**
     * Releases each channel's player if one was created.
     */
    final void closeAudio()
    {
        for(int channel = 0; channel < 2; channel++)
        {
            AudioStream audio = (AudioStream)audioStates[channel].objects[1];
            if(audio != null)
                audio.release();
        }

    }

    /**
     * Creates a channel's player on first use: runtimes up to 1.02 get SunAudioStream, later ones
     * JavaSoundStream. If JavaSoundStream cannot be loaded, javaVersion is lowered to 101 and the
     * older class is tried. A second failure disables audio for good.
     */
    final AudioStream getAudio(int channel)
    {
        if(audioFailed)
            return null;
        AudioStream audio = (AudioStream)audioStates[channel].objects[1];
        if(audio == null)
        {
            String className;
            if(javaVersion <= 102)
                className = "com.melrolin.v251.SunAudioStream";
            else
                className = "com.melrolin.v251.JavaSoundStream";
            try
            {
                audio = (AudioStream)Class.forName(className).newInstance();
                if(volume != 255)
                    audio.setVolume(volume);
                audioStates[channel].objects[1] = audio;
            }
            catch(Throwable throwable)
            {
                if(className == "com.melrolin.v251.JavaSoundStream")
                {
                    javaVersion = 101;
                    return getAudio(channel);
                }
                audioFailed = true;
                showErrorDialog("Cannot start audio " + className);
            }
        }
        return audio;
    }

    /**
     * Streams sound data into each playing channel. A sound resource holds a format byte, a varint
     * sample count and then data; state[4] is the next byte to send. While the player has at least
     * 320 free samples, it sends u-law data (format 8) in chunks of up to 320 bytes and other
     * formats in 65-byte frames, with a shorter remainder sent as it is.
     */
    final void feedAudio()
    {
        if(audioFailed)
            return;
        for(int channel = 0; channel < 2; channel++)
        {
            int state[] = audioStates[channel].ints;
            int res = state[3];
            if(res != 0)
            {
                int info[] = lists[res].ints;
                int length = info[7];
                int done = state[4];
                int left = length - done;
                if(left > 0)
                {
                    int part = info[10];
                    int offset = info[11];
                    boolean ulaw = state[2] == 8;
                    AudioStream audio = getAudio(channel);
                    if(audio == null)
                        continue;
                    int chunk;
                    for(; audio.availableSamples() >= 320 && left > 0; left -= chunk)
                    {
                        chunk = left;
                        if(chunk >= 65)
                            if(ulaw)
                            {
                                if(chunk > 320)
                                    chunk = 320;
                            } else
                            {
                                chunk = 65;
                            }
                        // Each chunk is downloaded before it is decoded, so remote files play as
                        // they arrive.
                        ensureLoaded(part, offset + done + chunk, remote);
                        if(ulaw)
                            audio.decodeUlaw(data[part], offset + done, chunk);
                        else
                            audio.loadFrame(data[part], offset + done, chunk);
                        done += chunk;
                    }

                    audio.flushBuffer();
                    state[4] = done;
                    continue;
                }
                // When all data is sent, a looping sound rewinds to its data start (state[5]).
                if(state[7] != 0)
                {
                    state[4] = state[5];
                    continue;
                }
                if(!isSoundBusy(channel))
                    continue;
                AudioStream audio = getAudio(channel);
                if(audio != null)
                    audio.flushBuffer();
            }
        }

    }

    /**
     * Channel state ints: 2 format, 3 playing resource, 4 next byte, 5 data start, 6 queued
     * resource, 7 loop flag, 8 total samples; objects[1] holds the player.
     */
    final int getAudioField(int channel, int field)
    {
        return audioStates[channel].ints[field];
    }

    final void initAudio()
    {
        int fields[] = range(36, 36);
        for(int channel = 0; channel < 2; channel++)
            audioStates[channel] = new ImList(35, fields, 9);

        volume = 255;
    }

    final void pauseAudio(boolean pause)
    {
        for(int channel = 0; channel < 2; channel++)
            if(isSoundBusy(channel))
            {
                AudioStream audio = getAudio(channel);
                if(pause)
                    audio.stopPlayback();
                else
                    audio.startPlayback();
            }

    }

    final void setAudioField(int channel, int field, int value)
    {
        audioStates[channel].ints[field] = value;
    }

    /**
     * Queues a sound for startQueued; resource 0 or an empty resource leaves the channel's queue
     * unchanged.
     */
    final void queueSound(int channel, int res, boolean loop)
    {
        if(audioFailed)
            return;
        if(resourceLength(res) != 0)
        {
            setAudioField(channel, 6, res);
            setAudioField(channel, 7, loop ? 1 : 0);
        }
    }

    final void clearQueued()
    {
        for(int channel = 0; channel < 2; channel++)
            setAudioField(channel, 6, 0);

    }

    final void stopAllAudio()
    {
        for(int channel = 0; channel < 2; channel++)
            stopAudio(channel);

        clearQueued();
    }

    /**
     * Only a channel with a playing resource is stopped; its player is also resynchronised to 0.
     */
    final void stopAudio(int channel)
    {
        if(getAudioField(channel, 3) != 0)
        {
            setAudioField(channel, 3, 0);
            AudioStream audio = getAudio(channel);
            if(audio != null)
            {
                audio.stopPlayback();
                audio.resync(0);
            }
        }
    }

    /**
     * Starts the sounds queued by the frame just shown. A queued sound equal to a finished,
     * non-looping one is restarted. A new sound has its header parsed with readByte, so the shared
     * cursor is untouched. Without a pending transition, up to 200 ms are spent waiting for
     * painting to finish. The old sound is stopped, state set up and the first data fed before
     * playback starts. The queue slot is then cleared.
     */
    final void startQueued()
    {
        if(audioFailed)
            return;
        for(int channel = 0; channel < 2; channel++)
        {
            int res = getAudioField(channel, 6);
            if(res != 0)
            {
                int state[] = audioStates[channel].ints;
                if(res == state[3] && state[7] == 0 && !isSoundBusy(channel))
                    state[3] = 0;
                if(res != state[3])
                {
                    int format = readByte(res, 0);
                    int samples = 0;
                    int offset = 1;
                    int value;
                    do
                    {
                        // Sample count as a big-endian varint after the format byte: 0x83 then
                        // 0x10 give 400, and offset ends at 3, the first data byte.
                        value = readByte(res, offset++);
                        samples = samples << 7 | value & 0x7f;
                    } while(value >= 128);
                    if(pendingTransition == 0)
                    {
                        for(int tries = 200; tries != 0 && painting; tries--)
                            sleep(1);

                    }
                    if(state[3] != 0)
                        stopAudio(channel);
                    if(lists[res].ints[7] != 0)
                    {
                        state[2] = format;
                        state[3] = res;
                        state[8] = samples;
                        state[4] = offset;
                        state[5] = offset;
                        feedAudio();
                        AudioStream audio = getAudio(channel);
                        if(audio != null)
                        {
                            audio.resetState();
                            audio.startPlayback();
                        }
                    } else
                    {
                        state[3] = 0;
                    }
                }
                state[6] = 0;
            }
        }

    }

    /**
     * Applies a new volume to both channels and, when present, every video; repeated values are
     * ignored.
     */
    final void setVolume(int level)
    {
        if(level == volume)
            return;
        volume = level;
        for(int channel = 0; channel < 2; channel++)
        {
            AudioStream audio = (AudioStream)audioStates[channel].objects[1];
            if(audio != null)
                audio.setVolume(level);
        }

        if(!hasVideo)
            return;
        for(int n = 1; n < entryCount; n++)
        {
            AudioApplet video = getVideo(n);
            if(video != null)
                video.setGain(level);
        }

    }

    /**
     * Uses the entry's own handler, or else the handler named in its resource header; eventSource
     * holds the entry number while the handler runs.
     */
    final void fireEntryEvent(int n, int event)
    {
        ImList entry = entries[n];
        int handler = entry.ints[19];
        if(handler == 0)
            handler = getHandler(entry.ints[14] + 7);
        if(handler != 0)
        {
            eventSource = n;
            fireEvent(handler, event);
            eventSource = 0;
        }
    }

    /**
     * -1 never equals a resource number, so updateScreen recomputes and redraws the entry.
     */
    final void markDirty(int n)
    {
        getEntry(n).setInt(25, -1);
    }

    final int getRecord(int n)
    {
        return getEntryField(n, 14);
    }

    /**
     * Clears an entry unless it is frozen (ints[16]) or has lock bits (ints[24]); any video or
     * scrollbar is removed with it.
     */
    final void clearEntry(int n)
    {
        if(n >= entries.length)
            return;
        ImList entry = entries[n];
        if(entry == null)
            return;
        int fields[] = entry.ints;
        if(fields[16] != 0 || fields[24] != 0)
            return;
        if(fields[14] != 0)
        {
            if(entry.objects[39] != null)
                removeComponent(entry);
            fields[14] = 0;
        }
        fields[19] = 0;
        entry.objects[13] = null;
        entry.objects[31] = null;
        if(fields[20] != 0)
        {
            fields[20] = 0;
            fields[25] = -1;
        }
    }

    /**
     * Removes an entry's child component. A video is stopped and moved off-screen before removal,
     * and the cache bytes charged for it are returned using the resource it last drew (ints[25]).
     * A removed scrollbar forces a redraw, which creates a new one.
     */
    private void removeComponent(ImList entry)
    {
        Object component = entry.objects[39];
        if(component != null)
        {
            if(component instanceof AudioApplet)
            {
                AudioApplet video = (AudioApplet)component;
                video.stop();
                video.move(-9999, -9999);
                remove(video);
                video.destroy();
                int res = entry.ints[25] + 7;
                cacheBytes -= 80 * resourceWidth(res) * resourceHeight(res);
            } else
            if(component instanceof Scrollbar)
            {
                remove((Scrollbar)component);
                entry.ints[25] = -1;
            }
            entry.objects[39] = null;
        }
    }

    final void clearEntries()
    {
        for(int n = 1; n < entryCount; n++)
            clearEntry(n);

    }

    final void clearFlags(int n, int mask)
    {
        getEntry(n).ints[24] &= ~mask;
    }

    /**
     * Moves focus and redraws both the old and the new entry; the caret starts at the end of the
     * text.
     */
    final void setFocus(int n)
    {
        if(focusEntry != n)
        {
            if(focusEntry != 0)
                markDirty(focusEntry);
            focusEntry = n;
            caret = loadText(getTextResource(n)).length();
            if(n != 0)
                markDirty(n);
        }
    }

    /**
     * Returns an entry, growing the array to 10 beyond n and creating the entry on demand; new
     * entries are visible and get a bounds rectangle and an origin list.
     */
    final ImList getEntry(int n)
    {
        if(n >= entryCount)
        {
            int count = n + 10;
            ImList grown[] = new ImList[count];
            System.arraycopy(entries, 0, grown, 0, entryCount);
            entries = grown;
            entryCount = count;
        }
        ImList entry = entries[n];
        if(entry == null)
        {
            entry = new ImList(24, entryFields, 40);
            entries[n] = entry;
            entry.setInt(23, 1);
            entry.setObject(18, newRect());
            entry.setObject(10, new ImList(125, positionFields));
        }
        return entry;
    }

    final int getEntryField(int n, int field)
    {
        if(n < entryCount)
        {
            ImList entry = entries[n];
            if(entry != null)
                return entry.ints[field];
        }
        return 0;
    }

    /**
     * Entry resource numbers are stored without the 7 offset; 0 means none and is returned
     * unchanged.
     */
    final int getTextResource(int n)
    {
        int res = getEntryField(n, 14);
        if(res != 0)
            res += 7;
        return res;
    }

    /**
     * Edits the focused text at the caret: backspace moves left and deletes there, delete removes
     * the character at the caret, left and right move, and Enter or codes 32 to 255 insert. With
     * "abc" and the caret at 2, backspace leaves "ac" with the caret at 1.
     */
    final void typeKey(int key)
    {
        if(focusEntry != 0)
        {
            int res = getTextResource(focusEntry);
            if(res != 0)
            {
                String text = (String)getList(res).valueAt(8);
                if(text == null)
                    text = "";
                int length = text.length();
                if(key == Event.BACK_SPACE || key == Event.LEFT)
                {
                    if(caret != 0)
                    {
                        caret--;
                        markDirty(focusEntry);
                    } else
                    {
                        // Backspace at the start becomes key 0 so nothing is deleted.
                        key = 0;
                    }
                } else
                if(key == Event.RIGHT && caret < length)
                {
                    markDirty(focusEntry);
                    caret++;
                }
                if(key == Event.BACK_SPACE || key == Event.DELETE)
                {
                    if(caret < length)
                    {
                        String head;
                        if(caret != 0)
                            head = text.substring(0, caret);
                        else
                            head = "";
                        text = head + text.substring(caret + 1, length);
                    }
                } else
                if(key == Event.ENTER || key >= 32 && key < 256)
                {
                    text = text.substring(0, caret) + (char)key + text.substring(caret, length);
                    caret++;
                }
                setItemText(res - 7, text);
            }
        }
    }

    /**
     * Finds the top entry under a point, from the highest number down, skipping hidden entries and
     * outline-only shapes (kinds 5, 6, 8, 10, 12). Any hit on editable text moves focus. With
     * event 0, or while stopped, the first hit is returned. Otherwise the handler is fired, and a
     * release (43) follows the entry's link. An entry that does neither lets lower entries try.
     * Unhandled presses and releases go to the global handlers, and a release also follows the
     * default link.
     */
    final int hitTest(int x, int y, int event)
    {
        for(int n = entryCount - 1; n > 0; n--)
        {
            ImList entry = entries[n];
            if(entry == null || entry.ints[23] == 0)
                continue;
            if(containsPoint(entry.listAt(18), x, y))
            {
                int res = entry.ints[14] + 7;
                int kind = getKind(res);
                if(kind == 5 || kind == 6 || kind == 8 || kind == 10 || kind == 12)
                    continue;
                int handler = entry.ints[19];
                if(handler == 0)
                    handler = getHandler(res);
                ImList resource = getList(res);
                if(resource != null && resource.intAt(0) != 0)
                    setFocus(n);
                if(event != 0 && running)
                {
                    if(handler != 0)
                    {
                        activeIndex = n;
                        eventSource = n;
                        if(fireEvent(handler, event))
                        {
                            eventSource = 0;
                            return n;
                        }
                    }
                    if(event == 43)
                    {
                        String link = (String)entry.objects[31];
                        if(link != null)
                        {
                            followLink(link);
                            mouseReleased = false;
                            return n;
                        }
                    }
                } else
                {
                    return n;
                }
            }
        }

        if(event == 43 || event == 115)
        {
            fireEvent(0, event);
            if(event == 43 && defaultLink != null)
                followLink(defaultLink);
        }
        activeIndex = 0;
        return -1;
    }

    final void setEntryField(int n, int field, int value)
    {
        getEntry(n).ints[field] = value;
    }

    /**
     * Lets the tracking object choose a starting frame (text that is not a number is ignored),
     * then starts the worker thread if a file is loaded and none is running.
     */
    public void start()
    {
        if(lms != null)
        {
            String frame = lms.start(this);
            try
            {
                seekTo(Integer.parseInt(frame));
            }
            catch(Exception exception) { }
        }
        if(thread == null && lists != null)
        {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Reports the current frame to the tracking object, then interrupts the worker and waits for
     * it in 100 ms steps. painting is cleared on each step so a worker waiting in updateScreen can
     * reach the end of its loop. Wait, pause and transition state is reset afterwards.
     */
    public void stop()
    {
        if(!running)
            return;
        if(lms != null)
        {
            lms.checkpoint(finished, Integer.toString(position));
            lms.stop();
        }
        running = false;
        Thread worker = thread;
        if(worker == null)
            return;
        thread = null;
        try
        {
            worker.interrupt();
        }
        catch(Throwable throwable) { }
        try
        {
            for(; worker.isAlive(); worker.join(100L))
                painting = false;

        }
        catch(InterruptedException interruptedexception) { }
        painting = false;
        waitMode = 0;
        waitTarget = 0;
        wasPaused = false;
        remainingDelay = 0;
        transition = 0;
    }

    /**
     * Resource 4 holds a count and 8-byte entries of name offset and resource number; the int
     * after each entry, the next entry's offset, marks where its name ends. Names are stored in
     * each resource's slot 5.
     */
    private final void readNames()
    {
        pushRead(4);
        if(getReadLength() != 0)
        {
            int count = readIntLE();
            for(int n = 0; n < count; n++)
            {
                seek(4 + n * 8);
                int start = readIntLE();
                int res = readIntLE() + 7;
                int length = readIntLE() - start;
                if(res < lists.length)
                {
                    ImList list = lists[res];
                    if(list != null)
                    {
                        seek(start);
                        list.objects[5] = readString(length);
                    }
                }
            }

        }
        popRead();
    }

    /**
     * Compares a table entry's name with name, ignoring case and reading one byte per character;
     * names of different length fail at once.
     */
    final boolean nameMatches(int index, String name)
    {
        seek(4 + index * 8);
        int start = readIntLE();
        skip(4);
        int length = readIntLE() - start;
        if(length != name.length())
            return false;
        seek(start);
        int n;
        for(n = 0; n < length && Character.toLowerCase(name.charAt(n)) == Character.toLowerCase((char)readUByte()); n++);
        if(n == length)
            return true;
        else
            return false;
    }

    /**
     * Returns the value paired with the first matching name, or -1 when the table is empty or
     * nothing matches.
     */
    final int findIndex(int res, String name)
    {
        int result = -1;
        pushRead(res);
        if(getReadLength() != 0)
        {
            int count = readIntLE();
            for(int n = 0; n < count; n++)
            {
                if(!nameMatches(n, name))
                    continue;
                result = indexValue(n);
                break;
            }

        }
        popRead();
        return result;
    }

    final int indexValue(int index)
    {
        seek(4 + index * 8 + 4);
        return readIntLE();
    }

    /**
     * Lays out a text resource and, when draw is set, paints it. Header bytes 12 to 14 give the
     * box colour, filled when byte 5 is set. For scrolling text (kind 16) measuring stops at the
     * box, and a measuring pass stores the full height in ints[13] for the scrollbar. Other kinds
     * grow the width and height in the header when the text needs more room. caretPos -2 makes the
     * pass record the character under hitX and hitY.
     */
    final void layoutText(Graphics g, int res, int x, int y, boolean draw, int caretPos, 
            Scrollbar scrollbar)
    {
        pushRead(res);
        int width = readUShort();
        int height = readUShort();
        int kind = readUByte();
        boolean filled = readUByte() != 0;
        skip(6);
        Color color = new Color(readUByte(), readUByte(), readUByte());
        if(draw)
        {
            if(filled)
            {
                g.setColor(color);
                g.fillRect(x, y, width, height);
            }
            g.setColor(Color.black);
        }
        if(kind == 16 && (draw || caretPos == -2))
            measuring = false;
        else
            measuring = true;
        textHeight = height;
        textWidth = width;
        firstIndent = 0;
        nextIndent = 0;
        verticalAlign = 0;
        textTop = y;
        ImList list = lists[res];
        if(list == null)
            return;
        textOps = (ImList)list.valueAt(15);
        if(textOps == null)
        {
            textOps = new ImList();
            textOps.appendInt(-1);
        }
        // tag serves as the read position in the op list, so every layout starts from its first
        // entry.
        textOps.tag = 0;
        String text = (String)list.valueAt(8);
        if(text == null)
            text = "";
        int nextOp = textOps.intAt(textOps.tag++);
        int scroll = 0;
        if(scrollbar != null)
        {
            // Scrollbar range is 0 to the measured content height with one box height visible; its
            // value shifts the text up.
            int contentHeight = list.intAt(13);
            if(contentHeight != scrollbar.getMaximum())
                scrollbar.setValues(0, height, 0, contentHeight);
            scroll = -scrollbar.getValue();
            g = g.create();
            g.clipRect(x, y, width, height);
        }
        drawTextRun(g, text, 0, nextOp, x, scroll, 0, 0, 0, width, 0, draw, caretPos, false);
        if(scrollbar != null)
            g.dispose();
        if(!draw && measuring)
            if(kind == 16)
            {
                list.setInt(13, textHeight);
            } else
            {
                if(textWidth > width)
                {
                    seek(0);
                    writeShort(textWidth);
                }
                if(textHeight > height)
                {
                    seek(2);
                    writeShort(textHeight);
                }
            }
        popRead();
    }

    // Lays out, and when drawing also paints, text from start on; returns ascent << 16 | line width.
    private final int drawTextRun(Graphics g, String s, int start, int nextOp, int x, int lineY, int indent, int ascent, 
            int descent, int maxWidth, int align, boolean draw, int caretPos, boolean underline)
    {
        // Each call draws or measures the text from start to the end of its line, then recurses
        // for the next line when drawing, or carries on in the same loop when measuring. A style
        // op recurses for the styled run and then ends this loop, so this call draws only its own
        // part before the style change. The result packs ascent and width: ascent 12 and width 85
        // give (12 << 16) | 85.
        int caretHeight = 0;
        int caretX = -1;
        FontMetrics metrics = g.getFontMetrics();
        int fontDescent = metrics.getDescent();
        int fontAscent = metrics.getHeight() - fontDescent;
        int widths[] = metrics.getWidths();
        if(fontAscent > ascent)
            ascent = fontAscent;
        if(fontDescent > descent)
            descent = fontDescent;
        int startIndent = indent;
        int drawX = x + indent;
        int penX = indent;
        int breakIndex = start;
        int breakX = penX;
        int length = s.length();
        int n;
        for(n = start; n < length; n++)
        {
            if(caretPos == -2)
            {
                // For caretAt, the character whose 8-pixel cell and line contain the hit point is
                // recorded.
                if(lineY <= hitY && hitY < lineY + fontAscent + descent && penX <= hitX && hitX < penX + 8)
                    hitIndex = n;
            } else
            if(n == caretPos)
            {
                // The caret's line position is kept in hitX and hitY, which setScrollValue uses to
                // scroll to the caret.
                hitX = penX;
                hitY = lineY;
                caretX = penX;
                caretHeight = fontAscent;
            }
            if(n == nextOp)
            {
                int op = textOps.intAt(textOps.tag++);
                switch(op)
                {
                case 2:
                {
                    Color color = g.getColor();
                    Font font = g.getFont();
                    Font newFont = (Font)textOps.valueAt(textOps.tag++);
                    if(newFont != null)
                        g.setFont(newFont);
                    g.setColor((Color)textOps.valueAt(textOps.tag++));
                    int style = textOps.intAt(textOps.tag++);
                    // The upper bits of the style byte give the alignment and bit 4 underlines.
                    int result = drawTextRun(g, s, n, textOps.intAt(textOps.tag++), x, lineY, penX, ascent, descent, maxWidth, style >>> 4, draw, caretPos, (style & 4) != 0);
                    indent = result & 0xffff;
                    ascent = result >>> 16;
                    g.setColor(color);
                    g.setFont(font);
                    break;
                }

                case 4:
                    firstIndent = textOps.intAt(textOps.tag++);
                    nextIndent = textOps.intAt(textOps.tag++);
                    penX += firstIndent;
                    break;

                case 5:
                    ascent += fontAscent >> 1;
                    break;

                case 6:
                    ascent -= fontAscent >> 1;
                    break;

                case 7:
                    verticalAlign = 2;
                    break;

                case 8:
                    verticalAlign = 1;
                    break;

                case 10:
                    penX += textOps.intAt(textOps.tag++);
                    break;

                default:
                    showError("text op");
                    break;
                }
                if(op == 2)
                    break;
                nextOp = textOps.intAt(textOps.tag++);
            }
            char ch = s.charAt(n);
            // Any character up to space is a possible line break.
            if(ch <= ' ')
            {
                breakIndex = n;
                breakX = penX;
            }
            penX += widths[ch];
            // A line ends when the text overflows the width or at a carriage return or newline.
            if(penX > maxWidth || ch == '\r' || ch == '\n')
            {
                // A word wider than the whole line is split at the overflowing character, or after
                // it when it is the first character of the line.
                if(breakX == 0 && ch > ' ')
                {
                    if(n == start)
                    {
                        breakX = penX;
                        breakIndex = n + 1;
                    } else
                    {
                        breakX = penX - widths[ch];
                        breakIndex = n;
                    }
                }
                n = breakIndex;
                if(s.charAt(n) <= ' ')
                    breakIndex++;
                indent = breakX;
                if(measuring && indent > maxWidth)
                    maxWidth = indent;
                if(breakIndex >= length)
                    break;
                int lineIndent;
                // Aligned lines get no indent; a wrapped line uses the continuing indent and a
                // line after a hard break uses the first-line indent.
                if(align != 0)
                    lineIndent = 0;
                else
                if(ch != '\r' && ch != '\n')
                    lineIndent = nextIndent;
                else
                    lineIndent = firstIndent;
                int nextY = lineY + ascent + descent;
                // Except when measuring, lines starting at or below the box height are not laid
                // out.
                if(!measuring && nextY >= textHeight)
                    break;
                // Lines more than 100 pixels above the top of a scrolled box are stepped over in
                // this loop instead of being drawn.
                if(draw && nextY > -100)
                {
                    drawTextRun(g, s, breakIndex, nextOp, x, nextY, lineIndent, 0, 0, maxWidth, align, draw, caretPos, underline);
                    break;
                }
                n = breakIndex - 1;
                lineY = nextY;
                indent = lineIndent;
                ascent = fontAscent;
                descent = fontDescent;
                penX = indent;
                breakX = indent;
                if(!draw)
                {
                    if(maxWidth > textWidth)
                        textWidth = maxWidth;
                    int bottom = lineY + ascent + descent;
                    if(bottom > textHeight)
                        textHeight = bottom;
                }
            }
        }

        if(draw)
        {
            if(n == length)
            {
                indent = penX;
                // Vertical alignment moves all text down by the spare height (2, bottom) or half
                // of it (1, middle).
                if(verticalAlign != 0)
                {
                    int extra = textHeight - (lineY + ascent + descent);
                    if(extra > 0)
                    {
                        if(verticalAlign == 1)
                            extra >>= 1;
                        textTop += extra;
                    }
                }
            }
            // With a 200-pixel width and a 120-pixel line, centring adds 40 and right alignment
            // adds 80.
            if(align == 1)
                drawX += (maxWidth - indent) / 2;
            else
            if(align == 2)
                drawX += maxWidth - indent;
            if(start != n)
            {
                int baseline = textTop + lineY + ascent;
                // Lines wholly above the visible area are not drawn.
                if(baseline > -descent)
                {
                    g.drawString(s.substring(start, n), drawX, baseline);
                    if(underline)
                    {
                        baseline += 2;
                        g.drawLine(drawX, baseline, drawX + indent - startIndent, baseline);
                    }
                }
            }
            if(start <= caretPos && caretPos <= n)
            {
                int cx;
                if(caretX == -1)
                {
                    caretHeight = fontAscent;
                    cx = drawX + indent;
                } else
                {
                    cx = caretX + drawX;
                }
                // A caret exactly at the right edge moves one pixel left to stay visible.
                if(cx == maxWidth)
                    cx--;
                g.drawLine(cx, textTop + lineY + ascent - caretHeight + 1, cx, textTop + lineY + ascent + 1);
            }
        } else
        {
            if(maxWidth > textWidth)
                textWidth = maxWidth;
            int bottom = lineY + ascent + descent;
            if(bottom > textHeight)
                textHeight = bottom;
        }
        return ascent << 16 | indent;
    }

    /**
     * Converts a point to a character index in an entry's text by running a hit-test layout;
     * returns -1 for unknown entries or before the offscreen image exists, and -2 when no
     * character is under the point.
     */
    final int caretAt(int n, int x, int y)
    {
        ImList entry = null;
        int result = -1;
        if(n < entryCount)
            entry = entries[n];
        if(entry == null)
            return result;
        if(offscreen == null)
            return result;
        int res = entry.ints[14];
        if(res != 0)
        {
            res += 7;
            hitX = x - entry.ints[11];
            hitY = y - entry.ints[12];
            hitIndex = -2;
            layoutText(offscreen.getGraphics(), res, 0, 0, false, -2, (Scrollbar)entry.objects[39]);
            result = hitIndex;
        }
        return result;
    }

    public final void invalidateScrollbars()
    {
        for(int n = 1; n < entryCount; n++)
        {
            ImList entry = entries[n];
            if(entry != null && (entry.objects[39] instanceof Scrollbar))
                entry.ints[25] = -1;
        }

    }

    /**
     * Scrolls a text box to a character by laying it out up to that position, which records the
     * caret's line in hitY, and marks the entry for redraw; entries without a scrollbar or
     * resource are left alone.
     */
    public final void setScrollValue(int n, int caretPos)
    {
        ImList entry = null;
        if(n < entryCount)
            entry = entries[n];
        if(entry == null)
            return;
        Object component = entry.objects[39];
        if(component == null || !(component instanceof Scrollbar))
            return;
        Scrollbar scrollbar = (Scrollbar)component;
        int res = entry.ints[14] + 7;
        if(offscreen == null)
            return;
        if(res == 7)
        {
            return;
        } else
        {
            layoutText(offscreen.getGraphics(), res, 0, 0, false, caretPos, null);
            scrollbar.setValue(hitY);
            entry.ints[25] = -1;
            return;
        }
    }

    /**
     * Resizes the player; the offscreen image is dropped so updateScreen recreates it at twice the
     * new height, and the whole screen is marked dirty.
     */
    public final void setPlayerSize(int width, int height)
    {
        if(size != null && width == size.width && height == size.height)
        {
            return;
        } else
        {
            size = new Dimension(width, height);
            setRect(screenRect, 0, 0, width, height);
            if(offscreen != null)
            {
                offscreen.flush();
                offscreen = null;
            }
            updateBounds();
            resize(width, height);
            return;
        }
    }

    /**
     * Returns the entry's video component, or null for entries without one or out of range.
     */
    final AudioApplet getVideo(int n)
    {
        AudioApplet video = null;
        if(n > 0 && n < entryCount)
        {
            ImList entry = entries[n];
            if(entry != null)
            {
                Object component = entry.objects[39];
                if(component != null && (component instanceof AudioApplet))
                    video = (AudioApplet)component;
            }
        }
        return video;
    }

    final void startVideos()
    {
        if(!hasVideo)
            return;
        for(int n = 1; n < entryCount; n++)
        {
            Applet applet = getVideo(n);
            if(applet != null)
                applet.start();
        }

    }

    final void stopVideos()
    {
        if(!hasVideo)
            return;
        for(int n = 1; n < entryCount; n++)
        {
            Applet applet = getVideo(n);
            if(applet != null)
                applet.stop();
        }

    }

    /**
     * Skips the default background clear to avoid flicker, and plays a pending transition.
     */
    public void update(Graphics g)
    {
        render(g, pendingTransition != 0);
    }

    /**
     * Interruptions only end the sleep early; stop relies on that to cut sleeps in the worker
     * short.
     */
    public final void sleep(int millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch(InterruptedException interruptedexception) { }
    }

    /**
     * Uses the enclosing Frame as the dialog's owner, or a new Frame when the applet has none.
     */
    final void showErrorDialog(String s)
    {
        Component component = getParent();
        for(; component != null && !(component instanceof Frame); component = component.getParent());
        Frame frame;
        if(component == null)
            frame = new Frame();
        else
            frame = (Frame)component;
        ImDialog dialog = new ImDialog(frame, "Error");
        dialog.addLabel(s);
        dialog.addOkButton();
        dialog.showCentered();
    }

    /**
     * Copies the new frame from the offscreen image to the screen in 16 steps paced over
     * transitionTime ms (250 when unset), within g's clip. The lower half of the offscreen image
     * holds the old contents for the modes that need them. Mode numbers select wipes, centre and
     * edge splits, a growing box, bars, dissolves, line or column orders, zooms or none; unknown
     * numbers use the column dissolve. The full frame is drawn at the end so the screen is always
     * complete.
     */
    private final void playTransition(Graphics g)
    {
        transitionStart = System.currentTimeMillis();
        int steps = 16;
        int order[] = LINEAR_ORDER;
        int screenHeight = size.height;
        Rectangle clip = g.getClipRect();
        int x = clip.x;
        int y = clip.y;
        int width = clip.width;
        int height = clip.height;
        if(transitionTime == 0)
            transitionTime = 250;
        switch(pendingTransition)
        {
        case 1:
            wipe(g, x, y, width, height, 1, 0, true);
            break;

        case 2:
            wipe(g, x, y, width, height, -1, 0, true);
            break;

        case 3:
            wipe(g, x, y, width, height, 0, 1, true);
            break;

        case 4:
            wipe(g, x, y, width, height, 0, -1, true);
            break;

        case 5:
        {
            int half = width / 2;
            for(int step = 0; step <= half; step++)
            {
                // Splits outward: each step reveals one column on each side of the centre.
                blit(g, (x + half) - step, y, 1, height, 0, 0);
                blit(g, x + half + step + 1, y, 1, height, 0, 0);
                pace(step, half);
            }

            break;
        }

        case 6:
        {
            int half = width / 2;
            for(int step = 1; step <= half; step++)
            {
                // Closes inward: each step reveals one column from each edge.
                blit(g, x + step, y, 1, height, 0, 0);
                blit(g, (x + width) - step, y, 1, height, 0, 0);
                pace(step, half);
            }

            break;
        }

        case 7:
        {
            int half = height / 2;
            for(int step = 0; step <= half; step++)
            {
                blit(g, x, (y + half) - step, width, 1, 0, 0);
                blit(g, x, y + half + step + 1, width, 1, 0, 0);
                pace(step, half);
            }

            break;
        }

        case 8:
        {
            int half = height / 2;
            for(int step = 1; step <= half; step++)
            {
                blit(g, x, y + step, width, 1, 0, 0);
                blit(g, x, (y + height) - step, width, 1, 0, 0);
                pace(step, half);
            }

            break;
        }

        case 9:
            for(int step = 0; step < steps; step++)
            {
                int w = (width * (step + 1)) / steps;
                int h = (height * (step + 1)) / steps;
                blit(g, x + (width - w) / 2, y + (height - h) / 2, w, h, 0, 0);
                pace(step, steps);
            }

            break;

        case 10:
        {
            int parts = steps * 2;
            int barWidth = width / parts + 1;
            int barHeight = height / parts + 1;
            for(int step = 0; step < steps; step++)
            {
                int dx = (width * step) / parts;
                int dy = (height * step) / parts;
                blit(g, x + dx, y, barWidth, height, 0, 0);
                blit(g, (x + width) - dx, y, barWidth, height, 0, 0);
                blit(g, x, y + dy, width, barHeight, 0, 0);
                blit(g, x, (y + height) - dy, width, barHeight, 0, 0);
                pace(step, steps);
            }

            break;
        }

        case 23:
            // Transition 23 uses the same dissolve at a fixed 13 ms in total.
            transitionTime = 13;
            // fall through

        case 25:
        {
            // Dissolve in 4x4 cells from the old image kept in the lower half.
            int dither[] = DITHER_ORDER;
            Graphics buffer = offscreen.getGraphics();
            // The area is split into 16-pixel blocks of sixteen 4 by 4 cells; each step copies one
            // cell per block from the new image onto the old one, rotating the cell order from
            // block to block, then shows the lower half.
            for(int step = 0; step < steps; step++)
            {
                int cell = step;
                for(int cy = y; cy < y + height; cy += steps)
                {
                    for(int cx = x; cx < x + width; cx += steps)
                    {
                        int pos = dither[cell];
                        cell = (cell + 1) % steps;
                        buffer.copyArea(cx + (pos % 4) * 4, cy + (pos & 0xc), 4, 4, 0, screenHeight);
                    }

                }

                g.drawImage(offscreen, 0, -screenHeight, null);
                pace(step, steps);
            }

            buffer.dispose();
            break;
        }

        case 27:
            order = DITHER_ORDER;
            // fall through

        case 37:
            for(int step = 0; step < steps; step++)
            {
                // Reveals every 16th line per step, starting from each offset in order; 27 uses
                // the scattered order.
                for(int line = order[step]; line < height; line += steps)
                    blit(g, x, y + line, width, 1, 0, 0);

                pace(step, steps);
            }

            break;

        case 29:
            wipe(g, x, y, width, height, 0, 1, false);
            break;

        case 30:
            wipe(g, x, y, width, height, -1, 1, false);
            break;

        case 31:
            wipe(g, x, y, width, height, 1, 1, false);
            break;

        case 32:
            wipe(g, x, y, width, height, -1, 0, false);
            break;

        case 33:
            wipe(g, x, y, width, height, 1, 0, false);
            break;

        case 34:
            wipe(g, x, y, width, height, 0, -1, false);
            break;

        case 35:
            wipe(g, x, y, width, height, -1, -1, false);
            break;

        case 47:
            for(int step = 0; step < steps; step++)
            {
                int scale = step + 1;
                int w = (width * scale) / steps;
                int h = (height * scale) / steps;
                try
                {
                    int left = x + (width - w) / 2;
                    int top = y + (height - h) / 2;
                    // Zooms the new frame out from the centre, 1/16 larger each step; the scaling
                    // drawImage is tried first, and a plain scaled draw is used if it throws.
                    g.drawImage(offscreen, left, top, left + w, top + h, x, y, x + width, y + height, null);
                }
                catch(Exception exception)
                {
                    g.drawImage(offscreen, x + (width - w) / 2, y + (height - h) / 2, w, h, null);
                }
                pace(step, steps);
            }

            break;

        case 48:
            for(int step = 0; step < steps; step++)
            {
                int scale = steps - step - 1;
                int w = (width * scale) / steps;
                int h = (height * scale) / steps;
                int left = x + (width - w) / 2;
                int top = y + (height - h) / 2;
                try
                {
                    // Shrinks the old contents from the lower half toward the centre, over the new
                    // frame drawn below it.
                    g.drawImage(offscreen, left, top, left + w, top + h, x, y + screenHeight, x + width, y + height + screenHeight, null);
                }
                catch(Exception exception) { }
                pace(step, steps);
            }

            break;

        default:
            order = DITHER_ORDER;
            // fall through

        case 49:
            for(int step = 0; step < steps; step++)
            {
                for(int column = order[step]; column < width; column += steps)
                    blit(g, x + column, y, 1, height, 0, 0);

                pace(step, steps);
            }

            break;

        case 51:
            break;
        }
        // Draws the complete frame, which also covers any pixels the steps missed, and clears the
        // pending transition.
        g.drawImage(offscreen, 0, 0, null);
        pendingTransition = 0;
    }

    /**
     * Runs a 16-step wipe in direction dirX, dirY. When revealing, the image stays put and the
     * clip grows; otherwise the image moves with the clip edge so the frame slides in. At step 7
     * of a 320-wide rightward slide, w is 160 and offsetX -160, so the right half of the new frame
     * shows at the left.
     */
    private final void wipe(Graphics g, int x, int y, int width, int height, int dirX, int dirY, boolean reveal)
    {
        for(int step = 0; step < 16; step++)
        {
            int w;
            int left;
            int offsetX;
            if(dirX == 0)
            {
                w = width;
                left = x;
                offsetX = 0;
            } else
            {
                w = ((step + 1) * width) / 16;
                if(dirX > 0)
                {
                    left = x;
                    offsetX = w - width;
                } else
                {
                    left = (x + width) - w;
                    offsetX = width - w;
                }
            }
            int h;
            int top;
            int offsetY;
            if(dirY == 0)
            {
                h = height;
                top = y;
                offsetY = 0;
            } else
            {
                h = ((step + 1) * height) / 16;
                if(dirY > 0)
                {
                    top = y;
                    offsetY = h - height;
                } else
                {
                    top = (y + height) - h;
                    offsetY = height - h;
                }
            }
            if(reveal)
            {
                offsetX = 0;
                offsetY = 0;
            }
            blit(g, left, top, w, h, offsetX, offsetY);
            pace(step, 16);
        }

    }

    /**
     * Draws the offscreen image, shifted by the offset, through a clip of the given rectangle.
     */
    private final void blit(Graphics g, int x, int y, int width, int height, int offsetX, int offsetY)
    {
        Graphics clipped = g.create();
        clipped.clipRect(x, y, width, height);
        clipped.drawImage(offscreen, offsetX, offsetY, null);
        clipped.dispose();
    }

    /**
     * Step i should end at (i + 1) / steps of the duration: with 250 ms, step 3 of 16 targets 62
     * ms, so 40 ms elapsed means a 22 ms sleep; a late step does not sleep.
     */
    private final void pace(int step, int steps)
    {
        int elapsed = (int)(System.currentTimeMillis() - transitionStart);
        int wait = ((step + 1) * transitionTime) / steps - elapsed;
        if(wait > 0)
            sleep(wait);
    }

    /**
     * 2 means a press waits to be dispatched, 1 that it has been, 0 that the button is up.
     */
    int clickState;
    boolean mouseReleased;
    int activeIndex;
    Color background;
    Dimension size;
    /**
     * Handler of the current frame, set by opcode 8 with entry 0 and cleared on rewind.
     */
    int frameHandler;
    boolean remote;
    int javaVersion;
    int lastKey;
    private int keyPresses;
    int modifiers;
    private int keyReleases;
    Font bannerFont;
    String bannerText;
    Color splashColor;
    int spinnerColor;
    boolean started;
    int spinnerStep;
    ImLmsInterface lms;
    boolean finished;
    boolean mouseMoved;
    int mouseX;
    int mouseY;
    int pressX;
    int pressY;
    ImList globalHandlers;
    /**
     * 0 runs normally, 2 waits for input, 3 waits for a goto, 4 waits for media and 5 holds while
     * paused.
     */
    int waitMode;
    int waitTarget;
    int savedWaitMode;
    boolean paused;
    boolean wasPaused;
    int positionFields[];
    ImRanto interpreter;
    ImList scratchRect;
    int rectFields[];
    boolean running;
    Thread thread;
    private long frameTime;
    private long startTime;
    int fileVersion;
    boolean hasVideo;
    /**
     * Length of the current frame in ms, set by the frame-ending opcodes.
     */
    int frameDelay;
    /**
     * Delay still owed before the next frame; runFrame sets it to frameDelay and counts it down
     * against frameTime.
     */
    int remainingDelay;
    String defaultLink;
    /**
     * Number of frames read so far; the frame shown is this number.
     */
    int position;
    int gotoFrame;
    boolean introShown;
    int frameRate;
    int frameMillis;
    /**
     * Offset of the last frame-ending opcode in resource 1, used by seekTo.
     */
    int frameOffset;
    /**
     * Counted size of cached images and videos, kept under 4,000,000 by eviction.
     */
    int cacheBytes;
    private int cachedImages;
    private int evictIndex;
    String fileName;
    /**
     * Bytes before part 0's data, skipped when the file is reopened.
     */
    int headerSize;
    transient InputStream stream;
    transient InputStream rawInput;
    int currentPart;
    /**
     * One byte array per part; partLoaded counts the bytes downloaded so far and partSizes the
     * full length.
     */
    byte data[][];
    int partSizes[];
    int partLoaded[];
    URL base;
    URL fileUrl;
    /**
     * Resource records indexed by resource number: ints[7] length, ints[9] type, ints[10] part and
     * ints[11] offset; slot 8 caches an image, text or handler table.
     */
    ImList lists[];
    int resourceCount;
    int resourceFields[];
    int readStart;
    int readRes;
    int readPos;
    int readPart;
    int readLength;
    int stackSize;
    /**
     * Pairs of resource number and relative offset saved by pushRead; 50 ints allow 25 nested
     * reads.
     */
    int readStack[];
    ImList audioStates[] = new ImList[2];
    boolean silentSeek;
    boolean audioFailed;
    int volume;
    int entryFields[];
    /**
     * Display entries: ints[11], ints[12] position, ints[14] resource, ints[22], ints[8] size,
     * ints[23] visible, ints[25] to [27] the last drawn state, objects[18] bounds and objects[39]
     * a child component.
     */
    ImList entries[];
    int eventSource;
    int hoverEntry;
    int focusEntry;
    int caret;
    int entryCount;
    boolean measuring;
    ImList textOps;
    int hitIndex;
    int hitX;
    int hitY;
    int textHeight;
    int firstIndent;
    int nextIndent;
    boolean layoutChanged;
    int textWidth;
    int verticalAlign;
    int textTop;
    /**
     * Double-height drawing buffer: the top half is the current frame, the bottom half old
     * contents for transitions.
     */
    Image offscreen;
    /**
     * Set while updateScreen draws and cleared when render finishes; updateScreen waits on it.
     */
    protected boolean painting;
    ImList screenRect;
    /**
     * Area needing redraw, clipped to screenRect; right edge 0 means nothing to draw.
     */
    private ImList dirtyRect;
    private int transition;
    private int transitionTime;
    private long transitionStart;
    /**
     * Transition chosen for the last redraw, waiting to be played by update; 0 means none.
     */
    protected int pendingTransition;
    /**
     * Scattered order of the sixteen step offsets used by the dissolves.
     */
    private static final int DITHER_ORDER[] = {
        0, 11, 2, 6, 14, 7, 4, 9, 15, 1, 
        10, 5, 12, 3, 8, 13 };
    /**
     * Straight order of the sixteen step offsets for line and column reveals.
     */
    private static final int LINEAR_ORDER[] = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 
        10, 11, 12, 13, 14, 15 };

}
