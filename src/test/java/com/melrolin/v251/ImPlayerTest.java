package com.melrolin.v251;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import applethost.AppletHost;

public class ImPlayerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	AppletHost host;

	@After
	public void close() {
		if (host != null) {
			host.close();
		}
	}

	/** Starts a movie file in ImPlayer through the applet host, as the README does. */
	ImPlayer start(File movie, String... params) {
		String [] all = new String[params.length + 1];
		all[0] = "FILE=" + movie.getPath();
		System.arraycopy(params, 0, all, 1, params.length);
		host = AppletHost.open(new ImPlayer(), all);
		return (ImPlayer) host.applet;
	}

	/** The offscreen image's pixel at x, y, without alpha. */
	static int pixel(ImPlayer player, int x, int y) {
		BufferedImage copy = new BufferedImage(player.size.width, player.size.height, BufferedImage.TYPE_INT_RGB);
		synchronized (player.offscreen) {
			copy.getGraphics().drawImage(player.offscreen, 0, 0, null);
		}
		return copy.getRGB(x, y) & 0xffffff;
	}

	static void waitFor(ImPlayer player, int frame) throws InterruptedException {
		for (int n = 0; n < 500 && player.getPosition() != frame; n++) {
			Thread.sleep(10);
		}
		assertEquals(frame, player.getPosition());
	}

	@Test
	public void playsAMovie() throws Exception {
		Movie.Bytes score = new Movie.Bytes();
		score.b(16).varint(200).varint(150).b(18, 0, 0, 128).b(11).varint(20);
		score.b(23).varint(1).varint(1).signed(20).signed(20).varint(40).varint(30).b(255, 0, 0);
		score.b(7).varint(2).varint(2).signed(150).signed(10).b(17);
		score.b(23).varint(1).varint(1).signed(60).signed(40).varint(40).varint(30).b(255, 0, 0).b(17);
		score.b(23).varint(1).varint(1).signed(100).signed(60).varint(40).varint(30).b(255, 0, 0).b(27);
		File movie = new Movie().put(1, 0, score)
			.put(8, 2, Movie.member(40, 30, 9, 0, 0, 0, 0))
			.put(9, 2, Movie.image(30, 30, 0x00ffff))
			.write(folder.getRoot(), "three");
		ImPlayer player = start(movie);
		waitFor(player, 3);
		Thread.sleep(100);
		assertEquals(0x000080, pixel(player, 5, 5));
		assertEquals(0xff0000, pixel(player, 110, 70));
		assertEquals(0x000080, pixel(player, 30, 30));
		assertEquals(0x00ffff, pixel(player, 160, 20));
		assertTrue(player.running);
	}
}
