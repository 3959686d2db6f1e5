/*
 * Tests ImVideo, its ImVideoConsole subclass and its use as a sprite inside ImPlayer. Each test
 * writes .imv clips with Movie into a per-test temporary folder, opens them through AppletHost,
 * and reads back the offscreen image, frame counter, audio position and played sound. Colours
 * identify frames: every helper clip has 20 frames, red for 0 to 6, green for 7 to 13 and blue for
 * 14 to 19, so one pixel read tells which frame is showing. A test that opens an applet keeps its
 * host in host, and the After method closes it even when an assertion fails.
 */
package com.melrolin.v251;

import static com.melrolin.v251.AudioStreamTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import applethost.AppletHost;

public class ImVideoTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Stays null when a test never opens an applet, which close() checks for.
	 */
	AppletHost host;

	@After
	public void close() {
		if (host != null) {
			host.close();
		}
	}

	static final int RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff;

	/** 20 frames of 40 x 30 at 20 fps: 7 red, 7 green, 6 blue. */
	File clip(String name, boolean audio) throws IOException {
		BufferedImage [] frames = new BufferedImage[20];
		for (int n = 0; n < frames.length; n++) {
			// Colour boundaries: n = 6 is red, n = 7 green and n = 14 blue.
			frames[n] = Movie.fill(40, 30, n < 7 ? RED : n < 14 ? GREEN : BLUE);
		}
		// With audio, Movie.video adds silent coded audio after each frame, 8000 samples in all at
		// 20 fps, which pace the 20 frames.
		return write(name, Movie.video(20, audio, frames));
	}

	File write(String name, byte [] bytes) throws IOException {
		// The .imv extension is added here, so callers pass bare names.
		File file = new File(folder.getRoot(), name + ".imv");
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
		return file;
	}

	/**
	 * Copies the offscreen Image into an RGB buffer to read one pixel, and masks off the top byte
	 * so results compare with RED, GREEN and BLUE.
	 */
	static int pixel(ImVideo video, int x, int y) {
		Image image = video.offscreen;
		BufferedImage copy = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
		copy.getGraphics().drawImage(image, 0, 0, null);
		return copy.getRGB(x, y) & 0xffffff;
	}

	ImVideo open(ImVideo video, String... params) {
		host = AppletHost.open(video, params);
		return video;
	}

	@Test
	public void playsAClipInStepWithItsAudio() throws Exception {
		File sound = AudioStreamTest.soundFile();
		long from = sound.length();
		File clip = clip("clip", true).getAbsoluteFile();
		long start = System.currentTimeMillis();
		// FILE is passed without its .imv extension here, while the header test opens "check.imv"
		// with it.
		ImVideo video = open(new ImVideo(), "FILE=" + clip.getPath().replace(".imv", ""), "WIDTH=40", "HEIGHT=30");
		// offscreen is checked first so pixel is never called before the image exists.
		until(() -> video.offscreen != null && pixel(video, 20, 15) == GREEN);
		until(() -> pixel(video, 20, 15) == BLUE && !video.isReady());
		// 20 frames at 20 fps, paced by the 8000 samples of their audio
		assertTrue(System.currentTimeMillis() - start >= 800);
		assertEquals(19, video.currentFrame);
		byte [] played = AudioStreamTest.played(sound, from);
		// Counts the played bytes that are not -1, and at least 7500 of those must reach the sound
		// file after offset from.
		int silent = 0;
		for (byte b : played) {
			silent += b == -1 ? 1 : 0;
		}
		assertTrue(played.length - silent >= 7500);
	}

	@Test
	public void seeksBackAndForth() throws Exception {
		File clip = clip("seek", true);
		ImVideo video = open(new ImVideo(), "WIDTH=40", "HEIGHT=30");
		// The base URL is the folder and the name carries no extension, and open reports whether
		// the clip was accepted.
		assertTrue(video.open(clip.getParentFile().toURI().toURL(), "seek"));
		assertEquals(RED, pixel(video, 5, 5));
		// seekTo takes milliseconds at 20 fps: 800 ms is frame 16, which is blue; 100 ms is frame
		// 2, red; 500 ms is frame 10, green.
		video.seekTo(800);
		assertEquals(16, video.currentFrame);
		assertEquals(BLUE, pixel(video, 5, 5));
		video.seekTo(100);
		assertEquals(2, video.currentFrame);
		assertEquals(RED, pixel(video, 5, 5));
		video.seekTo(500);
		assertEquals(GREEN, pixel(video, 5, 5));
		// 4000 is 10 frames of 8000 / 20 = 400 samples, so the audio moved with the seek, and
		// isReady stays false after seeking.
		assertEquals(10 * 8 * 50, video.audio.position);
		assertFalse(video.isReady());
		// a seek past where a cut file ends stops at its last whole frame
		byte [] whole = java.nio.file.Files.readAllBytes(clip("cut", false).toPath());
		// Keeps only the first half of an audio-free clip, so its later frames are missing.
		write("cut", Arrays.copyOf(whole, whole.length / 2));
		assertTrue(video.open(clip.getParentFile().toURI().toURL(), "cut"));
		// Seeks on its own thread and joins for at most 5 seconds, so a seek that never returns
		// fails the test instead of hanging it.
		Thread seek = new Thread(() -> video.seekTo(900));
		seek.start();
		seek.join(5000);
		assertFalse(seek.isAlive());
		// 900 ms asks for blue frame 18, but the picture is still green, a frame from the first
		// half.
		assertEquals(GREEN, pixel(video, 5, 5));
	}

	/**
	 * Casts every component to Button, so the console must hold only buttons, and each button with
	 * the label gets one ActionEvent.
	 */
	static void press(ImVideoConsole console, String label) {
		for (java.awt.Component c : console.getComponents()) {
			if (((Button) c).getLabel().equals(label)) {
				c.dispatchEvent(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, label));
			}
		}
	}

	@Test
	public void consoleButtonsRewindPauseAndPlay() throws Exception {
		File clip = clip("console", false).getAbsoluteFile();
		ImVideoConsole console = (ImVideoConsole) open(new ImVideoConsole(),
			"FILE=" + clip.getPath(), "WIDTH=40", "HEIGHT=50");
		// The clip is 30 pixels high in a 50-pixel applet, and the first button must sit at y 34.
		assertEquals(34, console.getComponent(0).getY());
		until(() -> pixel(console, 5, 5) == GREEN);
		// "||" pauses: isReady turns false and currentFrame holds for 200 ms.
		press(console, "||");
		assertFalse(console.isReady());
		int paused = console.currentFrame;
		Thread.sleep(200);
		assertEquals(paused, console.currentFrame);
		// ">" plays on to the last frame, and "<<" then shows red frame 0 and plays again to blue.
		press(console, ">");
		assertTrue(console.isReady());
		until(() -> !console.isReady());
		assertEquals(19, console.currentFrame);
		press(console, "<<");
		assertEquals(RED, pixel(console, 5, 5));
		assertTrue(console.isReady());
		until(() -> !console.isReady());
		assertEquals(BLUE, pixel(console, 5, 5));
	}

	@Test
	public void movieShowsAVideoSpriteAndWaitsForIt() throws Exception {
		File sound = AudioStreamTest.soundFile();
		long from = sound.length();
		clip("clip", true);
		// Sets a 200 x 150 stage and places sprite 1 showing member 1 at 100, 75; resource 8 holds
		// that member, a video naming the clip "clip".
		Movie.Bytes score = new Movie.Bytes().b(16).varint(200).varint(150).b(11).varint(20);
		score.b(7).varint(1).varint(1).signed(100).signed(75).b(28, 1, 0).b(17);
		score.b(2).varint(1).b(27);
		File movie = new Movie().put(1, 0, score)
			.put(8, 2, Movie.member(40, 30, 15, 0, 20, 15, 0).b(4).chars("clip"))
			.write(folder.getRoot(), "movie");
		ImPlayer player = new ImPlayer();
		player.setVolume(128);
		host = AppletHost.open(player, new String [] {"FILE=" + movie.getPath(), "WIDTH=200", "HEIGHT=150"});
		until(() -> player.getVideo(1) != null);
		ImVideo video = (ImVideo) player.getVideo(1);
		// The member's anchor 20, 15 is subtracted from the sprite position 100, 75, giving 80,
		// 60.
		assertEquals(80, video.getX());
		assertEquals(60, video.getY());
		until(() -> video.offscreen != null && pixel(video, 20, 15) == GREEN);
		// The player stays on frame 1 while the clip plays, and once it reaches frame 2 the clip
		// must be on its last frame, 19.
		assertEquals(1, player.getPosition());
		ImPlayerTest.waitFor(player, 2);
		assertEquals(19, video.currentFrame);
		// The output expected for three 65-byte silent blocks at the volume 128 set above must
		// appear in what was played.
		byte [] half = AudioStreamTest.expected(new byte[65 * 3], true, 128, 960);
		assertTrue(AudioStreamTest.indexOf(AudioStreamTest.played(sound, from), half, 0) >= 0);
	}

	/** A version 1 PNG clip of 40 x 30 whose frames are given as x, y and image. */
	static byte [] frames(Object... parts) throws IOException {
		// Header laid out as in Movie.video, with 10 fps, no audio, and a check byte of 70 plus
		// the frame count, since width plus height is 40 + 30.
		Movie.Bytes out = new Movie.Bytes().b('I', 'M', 'V', '1').u16(40).u16(30).b(10, 0)
			.u16(parts.length / 3).b(0, 8, (70 + parts.length / 3) & 0xff);
		for (int i = 0; i < parts.length; i += 3) {
			BufferedImage image = (BufferedImage) parts[i + 2];
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			// Frames after the first leave out their first 29 PNG bytes, as Movie.video does.
			int skip = i == 0 ? 0 : 29;
			// Each frame record holds width, height, x and y as varints, then a u16 data length
			// and a zero byte.
			out.varint(image.getWidth()).varint(image.getHeight()).varint((Integer) parts[i]).varint((Integer) parts[i + 1]);
			out.u16(png.size() - skip).b(0).write(png.toByteArray(), skip, png.size() - skip);
		}
		return out.toByteArray();
	}

	/**
	 * The image as a GIF laid out as ImVideo reads one: a 256 colour global table, no extensions,
	 * so the image data starts at byte 792.
	 */
	static byte [] gif(BufferedImage image) throws IOException {
		BufferedImage indexed = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_INDEXED);
		indexed.getGraphics().drawImage(image, 0, 0, null);
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		ImageIO.write(indexed, "gif", written);
		byte [] b = written.toByteArray();
		// Skips the 13-byte header and, when bit 0x80 of byte 10 is set, a global table of 3 <<
		// (size + 1) bytes, for example 768 for size field 7.
		int at = 13 + ((b[10] & 0x80) != 0 ? 3 << ((b[10] & 7) + 1) : 0);
		// Skips each 0x21 extension: the introducer and label, then length-prefixed sub-blocks up
		// to a zero terminator.
		while (b[at] == 0x21) {
			for (at += 2; b[at] != 0; at += (b[at] & 0xff) + 1) {
			}
			at++;
		}
		// Skips the 10-byte image descriptor and any local colour table, leaving at on the image
		// data.
		at += 10 + ((b[at + 9] & 0x80) != 0 ? 3 << ((b[at + 9] & 7) + 1) : 0);
		int [] rgbs = new int[256];
		((java.awt.image.IndexColorModel) indexed.getColorModel()).getRGBs(rgbs);
		// Rewrites the header with flags 0xf7 and a 256-entry table from the indexed colour model,
		// so the data offset no longer depends on what ImageIO wrote.
		Movie.Bytes out = new Movie.Bytes().b('G', 'I', 'F', '8', '9', 'a').u16(image.getWidth()).u16(image.getHeight()).b(0xf7, 0, 0);
		for (int rgb : rgbs) {
			out.b(rgb >> 16 & 0xff, rgb >> 8 & 0xff, rgb & 0xff);
		}
		out.b(0x2c).u16(0).u16(0).u16(image.getWidth()).u16(image.getHeight()).b(0);
		return out.bytes(Arrays.copyOfRange(b, at, b.length)).toByteArray();
	}

	@Test
	public void opensAGifClipWithoutAudioAfterAPngClipWithAudio() throws Exception {
		clip("png", true);
		byte [] red = gif(Movie.fill(40, 30, RED));
		byte [] blue = gif(Movie.fill(40, 30, BLUE));
		// 20 fps, no audio, 20 frames, and a check byte of 90 = 40 + 30 + 20.
		Movie.Bytes out = new Movie.Bytes().b('I', 'M', 'V', '1').u16(40).u16(30).b(20, 0).u16(20).b(0, 8, 90);
		for (int n = 0; n < 20; n++) {
			byte [] frame = n < 10 ? red : blue;
			// Later frames drop the first 792 bytes, the fixed part that gif builds for every
			// image.
			int skip = n == 0 ? 0 : 792;
			out.varint(40).varint(30).varint(0).varint(0).u16(frame.length - skip).b(0).write(frame, skip, frame.length - skip);
		}
		write("gif", out.toByteArray());
		ImVideo video = open(new ImVideo(), "WIDTH=40", "HEIGHT=30");
		java.net.URL base = folder.getRoot().toURI().toURL();
		// The GIF clip is opened on the same video right after a clip with audio.
		assertTrue(video.open(base, "png"));
		assertTrue(video.open(base, "gif"));
		// a clip without sound takes a volume and keeps none
		video.setGain(0);
		assertEquals(RED, pixel(video, 5, 5));
		long start = System.currentTimeMillis();
		video.start();
		until(() -> !video.isReady());
		// 20 frames at 20 fps, timed by the clock
		assertTrue(System.currentTimeMillis() - start < 3000);
		assertEquals(19, video.currentFrame);
		assertEquals(BLUE, pixel(video, 5, 5));
	}

	@Test
	public void checksTheHeaderAndDrawsFrameRects() throws Exception {
		ImVideo video = open(new ImVideo(), "WIDTH=40", "HEIGHT=30");
		// A full red frame at 0, 0, then a 10 x 10 blue frame at 20, 10.
		byte [] good = frames(0, 0, Movie.fill(40, 30, RED), 20, 10, Movie.fill(10, 10, BLUE));
		java.net.URL base = folder.getRoot().toURI().toURL();
		// a frame wider than the video is skipped: only its width and height are in the file
		byte [] skipped = Arrays.copyOf(good, good.length + 2);
		// Byte 10 is the low byte of the frame count, set to 3, and byte 14 is the check byte,
		// raised to 70 + 3 to match.
		skipped[12 - 2] = 3;
		skipped[14] = (byte) (70 + 3);
		// The two appended bytes give the third frame width 41 and height 0, which is wider than
		// the 40-pixel video.
		skipped[good.length] = 41;
		write("rects", skipped);
		assertTrue(video.open(base, "rects"));
		assertNull(video.message);
		video.start();
		until(() -> !video.isReady());
		// Frame 2 is the skipped one, so the blue rect still shows over red: 25, 15 lies inside it
		// and 31, 15 lies past its right edge at 30.
		assertEquals(2, video.currentFrame);
		assertEquals(RED, pixel(video, 5, 5));
		assertEquals(BLUE, pixel(video, 25, 15));
		assertEquals(RED, pixel(video, 31, 15));
		byte [] bad = good.clone();
		// A wrong check byte still opens the clip but sets message.
		bad[14]++;
		write("check", bad);
		assertTrue(video.open(base, "check.imv"));
		assertNotNull(video.message);
		bad = good.clone();
		// A changed magic byte or version digit makes open fail, and after the failed open url is
		// null.
		bad[2] = 'W';
		write("magic", bad);
		assertFalse(video.open(base, "magic"));
		bad = good.clone();
		bad[3] = '3';
		write("version", bad);
		assertFalse(video.open(base, "version"));
		assertNull(video.url);
	}
}
