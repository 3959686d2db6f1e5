package com.melrolin.v251;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URL;

/**
  * JavaBean interface to the movie player.
  */

public class ImBean extends ImPlayer implements Externalizable {
/**
  * Whether changes redraw the display immediately
  */
	private boolean autoUpdate = true;
/**
  * Movie URL
  */
	private String movie = "file:///c:/";

	private String movieLabel = "";
/**
  * Member number in the cast
  */
	private int memberNumber = 1;
/**
  * Hit detection X and Y coordinates
  */
	private int pickX, pickY;
/**
  * Sprite number
  */
	private int spriteNumber = 1;

/**
  * Redraws the display if auto update is on.
  */
	public final void autoupdate() {
		if (autoUpdate) {
			updateScreen();
		}
	}
/**
  * Redraws the whole display.
  */
	public final void fullUpdate() {
		updateBounds();
		updateScreen();
	}
/**
  * Returns an enclosing rectangle for this Movie.
  */
	public final Rectangle getBounds() {
		return bounds();
	}

	public final int getJavaVersion() {
		return javaVersion;
	}

	public final int getMember() {
		return memberNumber;
	}

	public final String getMemberFileName() {
		// Cast slots are member numbers plus 7; every member accessor here applies the same
		// offset.
		ImList member = getList(memberNumber + 7);
		if (member != null)
			return (String) member.valueAt(1);
		else
			return "";
	}

	public final int getMemberHeight() {
		return readShort(memberNumber + 7, 2);
	}

	public final String getMemberName() {
		ImList member = getList(memberNumber + 7);
		if (member != null)
			return (String) member.valueAt(5);
		else
			return "";
	}

	public final String getMemberText() {
		String result = loadText(memberNumber + 7);
		if (result == null) {
			result = "";
		}
		return result;
	}
/**
  * Returns the RGB text color of the current member, or 0 if it has none.
  */
	public final int getMemberTextColor() {
		int slot = memberNumber + 7;
		ImList member = getList(slot);
		if (member == null) {
			return 0;
		}
		Object styleEntry = member.valueAt(15);
		if (styleEntry == null) {
			// loading the text fills in the style entry
			loadText(slot);
			styleEntry = member.valueAt(15);
		}
		if (styleEntry != null && styleEntry instanceof ImList) {
			ImList style = (ImList) styleEntry;
			// Style lists with fewer than 5 entries, or with a color space other than 2, report 0.
			if (style.size < 5) {
				return 0;
			}
			int colorSpace = style.intAt(1);
			if (colorSpace != 2) {
				return 0;
			}
			// Color.getRGB includes the alpha byte in the top 8 bits, so an opaque color comes
			// back as a negative int.
			return ((Color) style.valueAt(3)).getRGB();
		}
		return 0;
	}

	public final int getMemberWidth() {
		return readShort(memberNumber + 7, 0);
	}
/**
  * Gets the URL associated with the movie.
  */
	public final String getMovie() {
		return movie;
	}
/**
  * Gets the current frame number of the movie.
  */
	public final int getMovieFrame() {
		return getPosition();
	}
/**
  * Gets the last movie marker that was set.
  */
	public final String getMovieLabel() {
		return movieLabel;
	}
/**
  * Returns the frame number of a marker in the movie.
  */
	public final int getMovieLabelFrame(String frameLabel) {
		return findLabel(frameLabel);
	}

	public final int getMovieVersion() {
		return fileVersion;
	}
/**
  * Returns the sprite at the pick coordinates, or 0 if there is none.
  */
	public final int getPick() {
		int sprite = hitTest(pickX, pickY, 0);
		// hitTest returns -1 when nothing is hit; callers of getPick see 0 instead.
		if (sprite == -1) {
			sprite = 0;
		}
		return sprite;
	}

	public final int getSprite() {
		return spriteNumber;
	}
/**
  * Gets the button text associated with the sprite.
  */
	public final String getSpriteButton() {
		// spriteNumber must be a valid index into entries, or this throws
		// ArrayIndexOutOfBoundsException.
		ImList entry = entries[spriteNumber];
		return entry == null ? null : (String) entry.objects[31];
	}

	public final int getSpriteLocH() {
		return getEntryField(spriteNumber, 11);
	}

	public final int getSpriteLocV() {
		return getEntryField(spriteNumber, 12);
	}

	public final int getSpriteMemberNum() {
		return getRecord(spriteNumber);
	}

	public final int getSpriteTextPos(int x, int y) {
		return caretAt(spriteNumber, x, y);
	}

	public final int getSpriteTime() {
		AudioApplet video = getVideo(spriteNumber);
		return video == null ? 0 : video.getPosition();
	}

	public final boolean isAutoUpdate() {
		return autoUpdate;
	}
/**
  * Tests if the movie is running.
  */
	public final boolean isMovieRunning() {
		return isRunning();
	}

	public final boolean isSpritePlaying() {
		AudioApplet video = getVideo(spriteNumber);
		return video == null ? false : video.isReady();
	}

	public final void keepAlive() {
		super.prefetch();
	}

	/**
	 * Fields must be read in the same order writeExternal writes them: size first, then the movie
	 * URL.
	 */
	public final void readExternal(ObjectInput in)
	    throws IOException, ClassNotFoundException {
		size = (Dimension) in.readObject();
		movie = (String) in.readObject();
	}

	public final void setAutoUpdate(boolean autoUpdate) {
		// Only a real change acts. Turning auto update back on redraws at once to show changes
		// made while it was off.
		if (autoUpdate != this.autoUpdate) {
			this.autoUpdate = autoUpdate;
			if (autoUpdate) {
				autoupdate();
			}
		}
	}

	public final void setMember(int member) {
		memberNumber = member;
	}
/**
  * Copies the data of another cast member into the current member.
  */
	public final void setMemberCopy(int sourceMember) {
		// The source's raw data is appended to the end of the shared data buffer, and the current
		// member is pointed at that copy.
		ImList dest = createList(memberNumber + 7);
		int sourceSlot = sourceMember + 7;
		ImList source = getList(sourceSlot);
		if (dest == null || source == null) {
			return;
		}
		dest.setInt(9, source.intAt(9));
		// loadAll must run before partSizes is read, and pushRead must run before
		// getReadLength and readStart are used.
		loadAll();
		int targetPointer = partSizes[0];
		dest.setInt(11, targetPointer);
		pushRead(sourceSlot);
		int dataLength = getReadLength();
		dest.setInt(7, dataLength);
		// The buffer grows by the needed length plus 5000 spare bytes. For example, a 10000-byte
		// buffer with 9000 bytes used and a 3000-byte member grows to 18000.
		if (data[0].length - targetPointer < dataLength) {
			byte[] newData = new byte[data[0].length + (5000 + dataLength)];
			System.arraycopy(data[0], 0, newData, 0, data[0].length);
			data[0] = newData;
		}
		// Existing bytes are copied into the grown buffer first, so readStart still points
		// at the source data.
		System.arraycopy(data[0], readStart, data[0], targetPointer, dataLength);
		partSizes[0] += dataLength;
		partLoaded[0] = partSizes[0];
		popRead();
	}

	public final void setMemberFileName(String filename) {
		setResource(memberNumber, filename);
		autoupdate();
	}

	public final void setMemberName(String name) {
		setMember(findIndex(4, name));
	}
/**
  * Sets the text associated with this cast member.
  */
	public final void setMemberText(String text) {
		if (setItemText(memberNumber, text)) {
			autoupdate();
		}
	}

	public final void setMemberTextColor(int color) {
		setMemberTextColor(0, 134217727, color);
	}

	public final void setMemberTextColor(int start, int end, int color) {
		setItemColor(memberNumber, start, end, color);
		autoupdate();
	}
/**
  * Sets the URL associated with the movie.
  */
	public final void setMovie(String relURL) {
		stop();
		// URLs starting with "file:" are used as given. Anything else is resolved against the
		// document base.
		if (relURL.startsWith("file:")) {
			setMovieURL(null, relURL);
		} else {
			setMovieURL(getDocumentBase(), relURL);
		}
	}
/**
  * Jumps to the given frame of the movie.
  */
	public final void setMovieFrame(int startFrame) {
		stop();
		seekTo(startFrame);
		step1();
	}
/**
  * Sets the movie marker
  */
	public final void setMovieLabel(String frameLabel) {
		stop();
		movieLabel = frameLabel;
		setMovieFrame(findLabel(frameLabel));
	}

	public final void setMovieRunning(boolean running) {
		if (running) {
			super.start();
		} else {
			stopPlaying();
		}
	}
/**
  * Loads the movie at relURL, resolved against baseURL, if it differs from the current one.
  */
	public final void setMovieURL(URL baseURL, String relURL) {
		// Passing the current URL again does nothing, so the same movie is not reloaded. Null is
		// compared without throwing.
		if (movie == null ? relURL != null : !movie.equals(relURL)) {
			if (movie != null) {
				stop();
			}
			// The new URL is kept even if loading fails. Errors from loading are printed, not
			// rethrown.
			movie = relURL;
			if (movie != null) {
				try {
					if (load(baseURL, movie)) {
						step1();
					}
				} catch (Error e) {
					System.out.println("setMovieURL: " + e.getMessage());
				}
			}
		}
	}

	public final void setPick(int x, int y) {
		pickX = x;
		pickY = y;
	}

	public final void setSize(int width, int height) {
		setPlayerSize(width, height);
	}
/**
  * sets the current sprite for the other methods in the ImBean interface.
  */
	public final void setSprite(int sprite) {
		spriteNumber = sprite;
	}

	public final void setSpriteFocus(int cellID) {
		setFocus(cellID);
	}

	public final void setSpriteKey(int key) {
		typeKey(key);
		autoupdate();
	}
/**
  * sets the H position of the current sprite.
  */
	public final void setSpriteLocH(int x) {
		// Editing a sprite's position or member stops playback first. Text position and key
		// changes do not.
		stopPlaying();
		setEntryField(spriteNumber, 11, x);
		autoupdate();
	}
/**
  * Sets the V position of the current sprite
  */
	public final void setSpriteLocV(int y) {
		stopPlaying();
		setEntryField(spriteNumber, 12, y);
		autoupdate();
	}

	public final void setSpriteMember(String name) {
		setSpriteMemberNum(findIndex(4, name));
	}
/**
  * Sets the member number of the current sprite.
  */
	public final void setSpriteMemberNum(int member) {
		stopPlaying();
		setEntryField(spriteNumber, 14, member);
		autoupdate();
	}

	public final void setSpritePlaying(boolean playing) {
		AudioApplet video = getVideo(spriteNumber);
		// isReady is taken as the playing state, so start or stop is only called when the state
		// differs.
		if (video != null && video.isReady() != playing) {
			if (playing) {
				video.start();
			} else {
				video.stop();
			}
		}
	}

	public final void setSpriteTextPos(int pos) {
		setScrollValue(spriteNumber, pos);
		autoupdate();
	}

	public final void setSpriteTime(int time) {
		AudioApplet video = getVideo(spriteNumber);
		if (video != null) {
			video.seekTo(time);
		}
	}

	public final void setSpriteVolume(int vol) {
		AudioApplet video = getVideo(spriteNumber);
		if (video != null) {
			video.setGain(vol);
		}
	}
/**
  * Advances the movie one step.
  */
	public final int step() {
		if (runFrame()) {
			// Returns frameDelay after a successful advance, and 0 when the movie did not advance.
			return frameDelay;
		} else {
			return 0;
		}
	}
/**
  * Prepares the current frame and redraws it.
  */
	public final int step1() {
		super.readFrame();
		// Marks the frame for redraw. With auto update off, the redraw waits for a later update.
		started = true;
		autoupdate();
		return frameDelay;
	}
/**
  * Stops the movie if it is playing.
  */
	private void stopPlaying() {
		if (running) {
			super.stop();
		}
	}

	/**
	 * The write order must match readExternal.
	 */
	public final void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(size);
		out.writeObject(movie);
	}
}
