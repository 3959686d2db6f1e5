package com.melrolin.v251;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import applethost.AppletHost;

public class AudioStreamTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	AppletHost host;

	@After
	public void close() {
		if (host != null) {
			host.close();
		}
	}

	/** The file the sun.audio.AudioPlayer stand-in appends its mu-law bytes to. */
	static File soundFile() throws IOException {
		String path = System.getProperty("sun.audio.file");
		if (path == null) {
			File file = File.createTempFile("sound", ".u");
			file.deleteOnExit();
			path = file.getPath();
			System.setProperty("sun.audio.file", path);
		}
		return new File(path);
	}

	/** The sound file's bytes from offset from on. */
	static byte [] played(File file, long from) throws IOException {
		RandomAccessFile in = new RandomAccessFile(file, "r");
		byte [] bytes = new byte[(int) (in.length() - from)];
		in.seek(from);
		in.readFully(bytes);
		in.close();
		return bytes;
	}

	static int indexOf(byte [] data, byte [] part, int from) {
		for (int i = from; i + part.length <= data.length; i++) {
			int n = 0;
			while (n < part.length && data[i + n] == part[n]) {
				n++;
			}
			if (n == part.length) {
				return i;
			}
		}
		return -1;
	}

	/** What a fresh SunAudioStream at this volume hands the player for mu-law or coded data. */
	static byte [] expected(byte [] data, boolean coded, int volume, int count) {
		SunAudioStream stream = new SunAudioStream();
		stream.setVolume(volume);
		for (int i = 0; i < data.length; i += coded ? 65 : 320) {
			if (coded) {
				stream.loadFrame(data, i, 65);
			} else {
				stream.decodeUlaw(data, i, Math.min(320, data.length - i));
			}
		}
		byte [] out = new byte[count];
		stream.read(out, 0, count);
		return out;
	}

	static void until(BooleanSupplier done) throws InterruptedException {
		for (int n = 0; n < 1000 && !done.getAsBoolean(); n++) {
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	ImPlayer start(ImPlayer player, File movie) {
		host = AppletHost.open(player, new String [] {"FILE=" + movie.getPath(), "WIDTH=200", "HEIGHT=150"});
		return player;
	}

	@Test
	public void moviePlaysSoundsOnBothChannelsAtThePlayersVolume() throws Exception {
		File sound = soundFile();
		long from = sound.length();
		byte [] tone = new byte[1600];
		for (int i = 0; i < tone.length; i++) {
			tone[i] = (byte) (0x10 + i % 0x60);
		}
		Movie.Bytes score = new Movie.Bytes().b(16).varint(200).varint(150).b(11).varint(20);
		score.b(9, 1).varint(1).b(20, 1).b(17);
		score.b(10, 2).varint(2).b(17).b(17).b(17).b(17);
		score.b(29).b(27);
		File movie = new Movie().put(1, 0, score)
			.put(8, 2, new Movie.Bytes().b(8).varint(1600).bytes(tone))
			.put(9, 2, new Movie.Bytes().b(0).varint(640).bytes(new byte[130]))
			.write(folder.getRoot(), "sound");
		ImPlayer player = new ImPlayer();
		player.setVolume(128);
		start(player, movie);
		until(() -> player.getPosition() >= 1);
		long first = System.currentTimeMillis();
		ImPlayerTest.waitFor(player, 2);
		// op 20 holds frame 1 until the 1600 samples (200 ms) have played
		assertTrue(System.currentTimeMillis() - first >= 150);
		ImPlayerTest.waitFor(player, 6);
		assertFalse(player.isSoundBusy(0) || player.isSoundBusy(1));
		byte [] halfTone = expected(tone, false, 128, 1600);
		byte [] halfCoded = expected(new byte[130], true, 128, 640);
		until(() -> {
			try {
				byte [] out = played(sound, from);
				return indexOf(out, halfCoded, Math.max(0, indexOf(out, halfTone, 0))) > 0;
			} catch (IOException e) {
				return false;
			}
		});
	}

	static Movie.Bytes script(int... code) {
		return new Movie.Bytes().i32(38).i32(0).u16(0).u16(0).b(code);
	}

	@Test
	public void scriptsStartStopAndAskAboutSounds() throws Exception {
		Movie.Bytes score = new Movie.Bytes().b(16).varint(200).varint(150).b(11).varint(10);
		score.b(8).varint(0).varint(5).b(17).b(8).varint(0).varint(6).b(27);
		File movie = new Movie().put(1, 0, score)
			.put(9, 2, new Movie.Bytes().b(8).varint(8000).bytes(new byte[8000]))
			.put(10, 8, Movie.text(50, 20, 3, 0, "-"))
			.put(11, 8, Movie.text(50, 20, 3, 0, "-"))
			// frame 1: sound member 2 on channel 2; its busy flag into field 3
			.put(12, 2, script(40, 2, 40, 2, 7, 63, 2, 40, 2, 7, 131, 1, 40, 3, 41, 44))
			// frame 2: stop channel 2; its busy flag into field 4
			.put(13, 2, script(40, 2, 7, 73, 1, 40, 2, 7, 131, 1, 40, 4, 41, 44))
			.write(folder.getRoot(), "script");
		ImPlayer player = start(new ImPlayer(), movie);
		ImPlayerTest.waitFor(player, 2);
		until(() -> "0".equals(player.loadText(11)));
		assertEquals("1", player.loadText(10));
		assertFalse(player.isSoundBusy(1));
	}

	@Test
	public void muLawExpandsAndEncodesBack() {
		SunAudioStream stream = new SunAudioStream();
		stream.decodeUlaw(new byte [] {(byte) 0xff, 0x7f, 0, (byte) 0x80, 0x70}, 0, 5);
		int [] samples = new int[5];
		for (int i = 0; i < 5; i++) {
			samples[i] = stream.buffer[2 * i] << 8 | stream.buffer[2 * i + 1] & 0xff;
		}
		assertArrayEquals(new int [] {0, 0, -32124, 32124, -120}, samples);
		// every byte comes back as it went in, but for 0x7f: silence encodes as 0xff
		byte [] all = new byte[256];
		for (int i = 0; i < 256; i++) {
			all[i] = (byte) i;
		}
		stream.readPos = stream.writePos;
		stream.decodeUlaw(all, 0, 256);
		for (int i = 0; i < 256; i++) {
			assertEquals(i == 0x7f ? 0xff : i, stream.read());
		}
		// an empty buffer plays silence rather than ending the stream
		assertEquals(0xff, stream.read());
		stream.setVolume(128);
		stream.decodeUlaw(new byte [] {(byte) 0x80}, 0, 1);
		assertEquals(0x90, stream.read());
	}

	static int [] decode(AudioStream stream, byte [] frame, int n) {
		int start = stream.writePos;
		stream.loadFrame(frame, 0, frame.length);
		int [] out = new int[n];
		for (int i = 0; i < n; i++) {
			out[i] = stream.buffer[start + 2 * i] << 8 | stream.buffer[start + 2 * i + 1] & 0xff;
		}
		return out;
	}

	@Test
	public void codedFramesDecode() {
		// All-zero bits are not silence: the lowest pulses (-28 every third sample) through the
		// filters give this quiet start (the same as libgsm's GSM 06.10 decoder on this frame).
		assertArrayEquals(new int [] {-56, -56, -64, -120, -120, -128, -184, -184},
			decode(new SunAudioStream(), new byte[33], 8));
		// the decoder keeps its filter state across frames; a fresh stream decodes alike every time
		byte [] frame = new byte[65];
		for (int i = 0; i < frame.length; i++) {
			frame[i] = (byte) (i * 37 + 11);
		}
		int [] once = decode(new SunAudioStream(), frame, 320);
		assertArrayEquals(once, decode(new SunAudioStream(), frame, 320));
		// 65 bytes hold 320 samples, 33 hold 160, and no other length is taken
		SunAudioStream stream = new SunAudioStream();
		stream.loadFrame(frame, 0, 65);
		stream.loadFrame(frame, 0, 33);
		assertEquals(960, stream.writePos);
		try {
			stream.loadFrame(frame, 0, 64);
			fail("64 bytes are no frame");
		} catch (Error e) {
			assertEquals(960, stream.writePos);
		}
	}

	@Test
	public void ringBufferCountsFreeSamplesAndResyncs() {
		SunAudioStream stream = new SunAudioStream();
		assertEquals(31999, stream.availableSamples());
		stream.readPos = 100;
		stream.writePos = 40;
		assertEquals(29, stream.availableSamples());
		stream.readPos = 40;
		stream.writePos = 100;
		assertEquals(31969, stream.availableSamples());
		// 2000 samples buffered at position 1000: forward to 200 ms (1600) skips 600 of them
		stream.readPos = 0;
		stream.writePos = 4000;
		stream.position = 1000;
		stream.resync(200);
		assertEquals(1200, stream.readPos);
		assertEquals(4000, stream.writePos);
		assertEquals(1600, stream.position);
		// a forward jump past what is buffered empties it
		stream.resync(1000);
		assertEquals(stream.readPos, stream.writePos);
		assertEquals(8000, stream.position);
		// back empties the buffer
		stream.writePos = 3000;
		stream.resync(100);
		assertEquals(0, stream.readPos);
		assertEquals(0, stream.writePos);
		assertEquals(800, stream.position);
	}
}
