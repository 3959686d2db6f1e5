/*
 * Runs ImPlayer through AppletHost on movies that Movie assembles, with helpers that feed AWT 1.0
 * events in and read pixels back out. start() passes FILE first and keeps the host for close();
 * pixel() and count() read the offscreen image, and screen() reads the real screen. waitFor() and
 * until() poll every 10 ms and assert once the wait runs out. sprite, link, image and runs append
 * score ops and member parts for the tests to combine. Besides playback, the tests cover links,
 * text editing, the error dialog, labels and URLs, rectangles and ImList, each bounded by the
 * 60-second Timeout rule.
 */
package com.melrolin.v251;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Scrollbar;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import applethost.AppletHost;

public class ImPlayerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	@Rule
	public Timeout timeout = Timeout.seconds(60);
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
		// Draws into a fresh RGB copy while holding the offscreen image's monitor; the mask drops
		// the alpha byte, and the whole image is copied on every call.
		BufferedImage copy = new BufferedImage(player.size.width, player.size.height, BufferedImage.TYPE_INT_RGB);
		synchronized (player.offscreen) {
			copy.getGraphics().drawImage(player.offscreen, 0, 0, null);
		}
		return copy.getRGB(x, y) & 0xffffff;
	}

	static void waitFor(ImPlayer player, int frame) throws InterruptedException {
		// Up to 500 polls of 10 ms, five seconds, before the assertion reports the frame actually
		// reached.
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

	static void until(String what, BooleanSupplier ok) throws InterruptedException {
		// Waits up to 1000 polls of 10 ms; what names the condition in the failure message.
		for (int n = 0; n < 1000 && !ok.getAsBoolean(); n++) {
			Thread.sleep(10);
		}
		assertTrue(what, ok.getAsBoolean());
	}

	/** Posts an event the way the 1.0 event model brings it to ImPlayer.handleEvent. */
	static void post(Component to, int id, int x, int y, int key) {
		// The arguments are target, when, id, x, y, key and modifiers, with when and modifiers 0.
		to.postEvent(new Event(to, 0, id, x, y, key, 0));
	}

	static void click(ImPlayer player, int x, int y) {
		post(player, Event.MOUSE_DOWN, x, y, 0);
		post(player, Event.MOUSE_UP, x, y, 0);
	}

	static void key(ImPlayer player, int id, int key) {
		post(player, id, 0, 0, key);
		// In AWT 1.0 the release id follows the press id: KEY_PRESS then KEY_RELEASE, KEY_ACTION
		// then KEY_ACTION_RELEASE.
		post(player, id + 1, 0, 0, key);
	}

	/** How many offscreen pixels in x0..x1, y0..y1 are of colour rgb. */
	static int count(ImPlayer player, int x0, int y0, int x1, int y1, int rgb) {
		int found = 0;
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				// Each pixel() copies the whole offscreen image, so a 100x20 area makes 2000
				// copies.
				found += pixel(player, x, y) == rgb ? 1 : 0;
			}
		}
		return found;
	}

	/** The screen's pixel at x, y of the applet. */
	static int screen(ImPlayer player, int x, int y) {
		try {
			Point at = player.getLocationOnScreen();
			// Robot reads what is really on screen, past the offscreen image; any failure, such as
			// a component not yet shown, gives -1, which matches no colour, so until() keeps
			// waiting.
			return new Robot().getPixelColor(at.x + x, at.y + y).getRGB() & 0xffffff;
		} catch (Exception e) {
			return -1;
		}
	}

	/** Score op 23: a sprite stretched to w x h and coloured. */
	static Movie.Bytes sprite(Movie.Bytes score, int id, int member, int x, int y, int w, int h, int rgb) {
		// The colour goes in as three bytes, red first: 0x0000ff becomes 0, 0, 255.
		return score.b(23).varint(id).varint(member).signed(x).signed(y).varint(w).varint(h)
			.b(rgb >> 16 & 0xff, rgb >> 8 & 0xff, rgb & 0xff);
	}

	/** A movie with this score and the name tables that every movie has. */
	static Movie movie(Movie.Bytes score) {
		return new Movie().put(1, 0, score).put(4, 0, Movie.names(new String [0], new int [0]));
	}

	static Movie.Bytes link(Movie.Bytes score, int op, int id, String link) {
		score.b(op);
		// Only op 0 carries a sprite id before the link; op 26, as used below, takes none.
		if (op == 0) {
			score.varint(id);
		}
		// The link is written as its length, then its characters.
		return score.varint(link.length()).chars(link);
	}

	static Movie.Bytes image(BufferedImage image, int kind, String format) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		// The image is encoded with ImageIO in the given format, png or gif here, and its bytes
		// follow the member header.
		return Movie.member(image.getWidth(), image.getHeight(), kind, 1, 0, 0, 0).bytes(out.toByteArray());
	}

	static Movie.Bytes runs(int width, int kind, String text, int... rgbAt) {
		Movie.Bytes member = Movie.member(width, 20, kind, 0, 0, 0, 0).b(255, 255, 255);
		for (int i = 0; i < rgbAt.length; i += 2) {
			int rgb = rgbAt[i];
			// Each colour and start pair becomes a run written at start + 1, so the call with red
			// at 0 and blue at 4 writes red at 1 and blue at 5; a 0 ends the runs before the text
			// bytes.
			member.varint(rgbAt[i + 1] + 1).b(2, 12, 0, rgb >> 16 & 0xff, rgb >> 8 & 0xff, rgb & 0xff, 9).chars("SansSerif");
		}
		return member.varint(0).bytes(text.getBytes());
	}

	@Test
	public void opensByNameJarAndLoadingScreen() throws Exception {
		Movie.Bytes score = new Movie.Bytes().b(16).varint(60).varint(40).b(18, 0, 0, 255).b(27);
		File movie = movie(score).write(folder.getRoot(), "blue");
		File jar = folder.newFile("blue.jar");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar));
		zip.putNextEntry(new ZipEntry("blue.imp"));
		zip.write(Files.readAllBytes(movie.toPath()));
		zip.close();
		// The same movie opens by a name without its .imp ending and from a jar that holds
		// blue.imp; 59,39 is the stage's last pixel.
		for (File file : new File [] {new File(folder.getRoot(), "blue"), jar}) {
			ImPlayer player = start(file);
			waitFor(player, 1);
			until("blue stage", () -> player.size.width == 60 && pixel(player, 59, 39) == 0x0000ff);
			host.close();
		}
		// A score with no frames yet keeps the loading screen in BGCOLOR, once the size is known.
		File empty = movie(new Movie.Bytes()).write(folder.getRoot(), "empty");
		ImPlayer player = start(empty, "BGCOLOR=ff0000");
		// The empty score gives no stage size, so the player is sized here for the loading screen
		// to show.
		player.setPlayerSize(100, 80);
		until("loading screen", () -> screen(player, 2, 2) == 0xff0000);
		// started stays false because no frame has been played.
		assertFalse(player.started);
	}

	@Test
	public void drawsEachMemberKind() throws Exception {
		BufferedImage halves = Movie.fill(20, 20, 0x00ff00);
		// Green left half, blue right half from x 10.
		halves.getGraphics().drawImage(Movie.fill(10, 20, 0x0000ff), 10, 0, null);
		BufferedImage red = new BufferedImage(20, 20, BufferedImage.TYPE_BYTE_INDEXED);
		// An indexed image, so the gif member holds a palette image.
		red.getGraphics().drawImage(Movie.fill(20, 20, 0xff0000), 0, 0, null);
		Movie movie = new Movie().put(8, 2, image(red, 1, "gif")).put(9, 2, image(halves, 2, "png"));
		for (int kind = 5; kind <= 13; kind++) {
			Movie.Bytes shape = Movie.member(20, 20, kind, 0, 0, 0, 0);
			// Kinds 12 and 13 get the three points (0,0), (20,0) and (0,20) after the header; the
			// other kinds get only the header.
			movie.put(kind + 5, 2, kind < 12 ? shape : shape.signed(0).signed(0).signed(20).signed(0).signed(0).signed(20));
		}
		movie.put(19, 2, Movie.member(20, 20, 14, 0, 0, 0, 0).varint(3).b(0, 0, 0, 0, 0)
			.signed(0).signed(10).signed(20).signed(10));
		movie.put(20, 8, runs(100, 3, "Red Blue", 0xff0000, 0, 0x0000ff, 4));
		Movie.Bytes score = new Movie.Bytes().b(16).varint(300).varint(100).b(18, 255, 255, 255);
		score.b(7).varint(1).varint(1).signed(0).signed(0);
		sprite(score, 2, 2, 30, 0, 40, 20, 0);
		score.b(24).varint(3).varint(2).signed(80).signed(0).varint(20).varint(20).varint(1024).varint(0).varint(2048).varint(1024);
		for (int kind = 5; kind <= 14; kind++) {
			// Kinds 5 to 14 go to sprites 4 to 13 at x 0, 30 and so on to 270, all at y 30 and
			// blue.
			sprite(score, kind - 1, kind - 2, (kind - 5) * 30, 30, 20, 20, 0x0000ff);
		}
		score.b(7).varint(14).varint(13).signed(0).signed(70).b(27);
		ImPlayer player = start(movie.put(1, 0, score).write(folder.getRoot(), "kinds"));
		waitFor(player, 1);
		until("text drawn", () -> count(player, 0, 70, 100, 90, 0x0000ff) > 0);
		assertEquals(0xff0000, pixel(player, 10, 10));
		assertEquals(0x00ff00, pixel(player, 35, 10));
		assertEquals("stretched", 0x0000ff, pixel(player, 65, 10));
		assertEquals("cropped", 0x0000ff, pixel(player, 85, 10));
		assertEquals("crop clipped", 0xffffff, pixel(player, 75, 10));
		assertEquals("line", 0x0000ff, pixel(player, 10, 40));
		for (int kind = 6; kind <= 13; kind++) {
			int x = (kind - 5) * 30;
			boolean filled = (kind & 1) != 0;
			// Odd kinds are filled and even ones outlined; the probe is the middle of the box, or
			// x + 4 inside the triangle for kinds 12 and 13. Kind 7 at x 60, for one, must be blue
			// at 70,34.
			assertEquals("kind " + kind, filled ? 0x0000ff : 0xffffff, pixel(player, x + (kind < 12 ? 10 : 4), 34));
			// A 20x20 box holds 400 pixels, so a filled shape must give more than 150 blue ones
			// and an outline more than 20.
			assertTrue("kind " + kind, count(player, x, 30, x + 20, 50, 0x0000ff) > (filled ? 150 : 20));
		}
		// The path sprite, kind 14 at x 270, is expected black at 280,40.
		assertEquals("path", 0, pixel(player, 280, 40));
		assertTrue("first style run", count(player, 0, 70, 30, 90, 0xff0000) > 0);
		assertEquals("Red Blue", player.loadText(20));
		// Hit testing runs from the top sprite down and passes outlined shapes by.
		assertEquals(3, player.hitTest(85, 10, 0));
		// 35,10 is in the green left half of sprite 2 at x 30.
		assertEquals(2, player.hitTest(35, 10, 0));
		assertEquals(-1, player.hitTest(100, 40, 0));
		// 70,40 is inside kind 7's filled shape at x 60, which is sprite 6; 100,40 above is inside
		// kind 8's outline at x 90, which the hit test passes by.
		assertEquals(6, player.hitTest(70, 40, 0));
		assertEquals(-1, player.hitTest(295, 95, 0));
	}

	@Test
	public void playsTransitionsDelaysAndGoTos() throws Exception {
		Movie.Bytes score = new Movie.Bytes().b(16).varint(80).varint(60).b(11).varint(4).b(18, 0, 0, 255).b(17);
		score.b(19, 1).varint(150).b(18, 255, 0, 0).b(21).varint(1).b(17);
		score.b(25, 25).varint(100).b(18, 0, 255, 0).b(3).varint(5).b(17).b(27).b(27);
		ImPlayer player = start(movie(score).write(folder.getRoot(), "timing"));
		waitFor(player, 1);
		long shown = System.currentTimeMillis();
		waitFor(player, 2);
		// Frame 1 must stay up for at least 200 ms.
		assertTrue("tempo", System.currentTimeMillis() - shown >= 200);
		shown = System.currentTimeMillis();
		until("frame 3", () -> player.getPosition() >= 3);
		assertTrue("delay", System.currentTimeMillis() - shown >= 900);
		waitFor(player, 5);
		until("green screen", () -> player.pendingTransition == 0 && screen(player, 40, 30) == 0x00ff00);
		BufferedImage both = new BufferedImage(80, 120, BufferedImage.TYPE_INT_RGB);
		both.getGraphics().drawImage(player.offscreen, 0, 0, null);
		// The copy is twice the stage's 80x60 height, so the part of the offscreen image below the
		// stage can be read at y 90.
		assertEquals("the dissolve ran in the lower half", 0x00ff00, both.getRGB(40, 90) & 0xffffff);
	}

	@Test
	public void followsLinks() throws Exception {
		Movie.Bytes score = new Movie.Bytes().b(16).varint(200).varint(100).b(18, 255, 255, 255);
		String [] links = {"#3", "Four", "/other", ":page.html", "^new.html"};
		for (int n = 0; n < links.length; n++) {
			// Sprite n + 1 carries links[n] and lies at x 30n, so clicks at x 5, 35, 65, 95 and
			// 125 hit the five links in order.
			link(sprite(score, n + 1, 1, n * 30, 0, 20, 20, 0xff0000), 0, n + 1, links[n]);
		}
		// A click at 150,80, outside every sprite, and the space key both follow this op 26 link
		// "#2".
		link(score, 26, 0, "#2").b(27, 27, 27, 27);
		movie(new Movie.Bytes().b(18, 0, 255, 0).b(27)).write(folder.getRoot(), "other");
		File movie = movie(score).put(3, 0, Movie.names(new String [] {"four"}, new int [] {4}))
			.put(8, 2, Movie.member(20, 20, 9, 0, 0, 0, 0)).write(folder.getRoot(), "links");
		ImPlayer player = start(movie);
		waitFor(player, 1);
		click(player, 5, 5);
		waitFor(player, 3);
		click(player, 35, 5);
		// "Four" reaches the frame labelled "four", since label lookup ignores case, as
		// findLabel("D") shows below.
		waitFor(player, 4);
		click(player, 150, 80);
		waitFor(player, 2);
		click(player, 5, 5);
		waitFor(player, 3);
		key(player, Event.KEY_PRESS, ' ');
		waitFor(player, 2);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			click(player, 95, 5);
			// The page requests appear on System.out with their window name, _self for ':' and
			// _blank for '^', so the output is captured until both show up.
			until("page", () -> out.toString().contains("page.html _self"));
			click(player, 125, 5);
			until("new window", () -> out.toString().contains("new.html _blank"));
		} finally {
			System.setOut(old);
		}
		click(player, 65, 5);
		// "/other" loads other.imp from the same folder, and its green background shows that the
		// new movie is drawn.
		until("other movie", () -> player.fileName.endsWith("other.imp") && pixel(player, 150, 80) == 0x00ff00);
	}

	@Test
	public void editsText() throws Exception {
		FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics(new Font("SansSerif", 0, 12));
		Movie.Bytes score = new Movie.Bytes().b(16).varint(200).varint(150).b(18, 255, 255, 255);
		for (int n = 1; n <= 4; n++) {
			// Four fields at y 0, 35, 70 and 105.
			score.b(7).varint(n).varint(n).signed(0).signed(n * 35 - 35);
		}
		File movie = movie(score.b(27)).put(8, 8, runs(100, 4, "ab", 0, 0))
			.put(9, 8, runs(100, 4, "xy", 0, 0)).put(10, 8, runs(80, 16, "1\n2\n3\n4\n5\n6\n7", 0xff0000, 0, 0x0000ff, 8))
			.put(11, 8, runs(metrics.stringWidth("one two") + 6, 3, "one two three", 0, 0)).write(folder.getRoot(), "edit");
		ImPlayer player = start(movie);
		waitFor(player, 1);
		// The first field gets the caret without a click once the frame shows.
		until("first field has the caret", () -> player.focusEntry == 1);
		click(player, 10, 40);
		until("click gives the caret", () -> player.focusEntry == 2 && player.caret == 2);
		Object [][] steps = {{'z', "xyz", 3}, {Event.LEFT, "xyz", 2}, {8, "xz", 1}, {Event.LEFT, "xz", 0},
			{127, "z", 0}, {Event.RIGHT, "z", 1}, {'q', "zq", 2}};
		for (Object [] step : steps) {
			// Each step is key, expected text, expected caret: 'z' appends to "xy", LEFT moves
			// back, 8 deletes before the caret, 127 deletes after it, RIGHT moves on.
			int k = step[0] instanceof Character ? (Character) step[0] : (Integer) step[0];
			// Event.LEFT and Event.RIGHT lie above 1000 and go as action keys; characters, 8 and
			// 127 go as plain key presses.
			key(player, k > 1000 ? Event.KEY_ACTION : Event.KEY_PRESS, k);
			until("typed " + k, () -> step[1].equals(player.getList(9).valueAt(8)) && player.caret == (Integer) step[2]);
		}
		until("scrollbar", () -> player.entries[3].objects[39] instanceof Scrollbar);
		// The blue run starts at character 8, the line "5", which stays below the 20-pixel field
		// at y 70 until it is scrolled to the end.
		assertEquals(0, count(player, 0, 70, 80, 100, 0x0000ff));
		Scrollbar bar = (Scrollbar) player.entries[3].objects[39];
		bar.setValue(bar.getMaximum());
		// setValue alone sends no event, so SCROLL_ABSOLUTE is posted for the player to pick up
		// the new value.
		post(bar, Event.SCROLL_ABSOLUTE, 0, 0, 0);
		until("scrolled", () -> count(player, 0, 70, 80, 100, 0x0000ff) > 0);
		// The last field wraps before "three" and grows to hold two lines.
		int line = metrics.getHeight();
		// Field 4 is 6 pixels wider than "one two", so "three" wraps, and the height read as a
		// short at 2 grows to about two lines.
		assertTrue(player.readShort(11, 2) >= 2 * line - 2);
		assertEquals(0, player.caretAt(4, 1, 106));
		assertEquals(4, player.caretAt(4, metrics.stringWidth("one ") + 1, 106));
		// Half a line into the second row the caret lands at 8, the index of "three" in "one two
		// three".
		assertEquals(8, player.caretAt(4, 1, 105 + line + line / 2));
	}

	@Test
	public void showsErrorDialog() throws Exception {
		for (int round = 0; round < 2; round++) {
			// A file that does not exist brings up the error dialog on the opener thread, whose
			// start() call stays busy until the modal dialog closes.
			Thread opener = new Thread(() -> start(new File(folder.getRoot(), "missing")));
			opener.start();
			ImDialog [] dialog = new ImDialog[1];
			until("dialog", () -> {
				for (Window window : Window.getWindows()) {
					if (window instanceof ImDialog && window.isShowing()) {
						dialog[0] = (ImDialog) window;
					}
				}
				return dialog[0] != null;
			});
			assertTrue(((Label) dialog[0].getComponent(0)).getText().startsWith("Cannot open "));
			Button ok = (Button) dialog[0].getComponent(dialog[0].getComponentCount() - 1);
			// Until the modal loop has begun, a close can come too early: repeat it.
			for (int n = 0; n < 100 && opener.isAlive(); n++) {
				// Round 0 closes with Enter on the OK button, round 1 with the button's action
				// event.
				if (round == 0) {
					post(ok, Event.KEY_PRESS, 0, 0, '\n');
				} else {
					ok.postEvent(new Event(ok, Event.ACTION_EVENT, "OK"));
				}
				opener.join(100);
			}
			assertFalse(opener.isAlive());
			assertFalse(dialog[0].isShowing());
			// After the error the player has no playback thread.
			assertNull(((ImPlayer) host.applet).thread);
			host.close();
		}
	}

	@Test
	public void keepsEditedTextWhileImagesComeAndGo() throws Exception {
		Movie.Bytes score = new Movie.Bytes().b(16).varint(200).varint(150).b(7).varint(1).varint(1).signed(0).signed(0);
		score.b(7).varint(2).varint(2).signed(0).signed(40).b(8, 0, 4).b(21).varint(0).b(17);
		score.b(7).varint(2).varint(3).signed(0).signed(40).b(27);
		// two images that together pass the cache's 4000000 bytes
		File movie = movie(score).put(8, 8, Movie.text(180, 20, 4, 0, "original"))
			.put(9, 2, Movie.image(1001, 1000, 0xff0000)).put(10, 2, Movie.image(40, 40, 0x0000ff))
			.put(11, 0, ImRantoTest.script(38, 0, "\"edited\" 1 field end")).write(folder.getRoot(), "cache");
		ImPlayer player = start(movie);
		waitFor(player, 1);
		// The frame's script replaces the field's text, which sits at index 8 of part 8.
		until("edited", () -> "edited".equals(player.getList(8).valueAt(8)));
		click(player, 50, 20);
		waitFor(player, 2);
		until("second image", () -> pixel(player, 10, 50) == 0x0000ff);
		// After the large image has come and gone, the edited text is still what loadText returns.
		assertEquals("edited", player.loadText(8));
	}

	@Test
	public void scriptsChangeTheFilesOfImages() throws Exception {
		File blue = new File(folder.getRoot(), "blue.png");
		ImageIO.write(Movie.fill(30, 30, 0x0000ff), "png", blue);
		Movie.Bytes score = new Movie.Bytes().b(16).varint(200).varint(150).b(7).varint(1).varint(1).signed(10).signed(10);
		score.b(7).varint(2).varint(2).signed(100).signed(10).b(8, 0, 3).b(27);
		// a file that cannot be loaded leaves its sprite out and the next one is still drawn
		File movie = movie(score).put(8, 2, Movie.image(30, 30, 0xff0000)).put(9, 2, Movie.image(30, 30, 0xff0000))
			.put(10, 0, ImRantoTest.script(38, 0, "1 member 26 \"missing.png\" put 2 member 26 \"" + blue.getPath() + "\" put end"))
			.write(folder.getRoot(), "files");
		ImPlayer player = start(movie);
		waitFor(player, 1);
		// pixel() needs the offscreen image, so that is checked first; 110,20 is inside sprite 2
		// at 100,10, which the script gave blue.png.
		until("blue", () -> player.offscreen != null && pixel(player, 110, 20) == 0x0000ff);
	}

	@Test
	public void readsPartsWhenNeeded() throws Exception {
		Movie.Bytes score = new Movie.Bytes().b(16).varint(60).varint(40).b(18, 255, 255, 255).b(21).varint(0).b(17);
		score.b(7).varint(1).varint(1).signed(0).signed(0).b(27);
		// The image is put into part 1, which is not read until frame 2 needs it.
		File movie = movie(score).put(8, 2, 1, Movie.image(20, 20, 0x0000ff)).write(folder.getRoot(), "parts");
		ImPlayer player = start(movie);
		waitFor(player, 1);
		Thread.sleep(300);
		assertEquals("waits for a click", 1, player.getPosition());
		// data[1] is still unread while frame 1 waits for the click.
		assertNull(player.data[1]);
		click(player, 50, 30);
		waitFor(player, 2);
		until("image of part 1", () -> pixel(player, 10, 10) == 0x0000ff);
	}

	@Test
	public void resolvesUrlsAndFindsLabels() throws Exception {
		String [] names = {"b", "d", "f"};
		movie(new Movie.Bytes().b(27)).put(3, 0, Movie.names(names, new int [] {2, 4, 6}))
			.write(folder.getRoot(), "labels");
		ImPlayer player = new ImPlayer();
		assertTrue(player.load(folder.getRoot().toURI().toURL(), "labels"));
		// Label lookup ignores case and gives 0 for a name that is no label.
		assertEquals(4, player.findLabel("D"));
		assertEquals(0, player.findLabel("e"));
		// Each case is position, marker and expected frame, with labels at 2, 4 and 6. Marker 0
		// gives the label at or before the position, or the first label when there is none. -1 and
		// +1 step one label back or on, and steps past the first label stop there, as at 7 with
		// -9.
		int [][] cases = {{1, 0, 2}, {4, 0, 4}, {4, -1, 2}, {4, 1, 6}, {5, 0, 4}, {5, 1, 6}, {7, 0, 6}, {7, -1, 4}, {7, -9, 2}};
		for (int [] c : cases) {
			player.position = c[0];
			assertEquals("marker " + c[1] + " at " + c[0], c[2], player.labelFrame(c[1]));
		}
		player.fileName = "dir\\sub/movie.imp";
		player.base = new URL("file:/www/");
		assertEquals("http://x/a", player.resolveUrl("http://x/a"));
		// Relative names are taken from the movie file's folder, dir/sub, with backslashes turned
		// into slashes, and ".." drops one folder.
		assertEquals("dir/sub/a/b.imp", player.resolveUrl("a\\b.imp"));
		assertEquals("dir/up.imp", player.resolveUrl("../up.imp"));
		// The web name comes before \001 and the local one after it; with a file: base an absolute
		// web name is used, and otherwise the local one.
		assertEquals("dir/sub/local", player.resolveUrl("web\001local"));
		assertEquals("http://web/x", player.resolveUrl("http://web/x\001local"));
		player.fileVersion = 514;
		assertEquals("dir/sub/local", player.resolveUrl("web\001..local"));
		player.base = new URL("http://host/dir/sub/");
		// With an http: base the web name is used.
		assertEquals("dir/sub/web", player.resolveUrl("web\001local"));
		// A name starting with / goes to the root of the http base's host.
		assertEquals("http://host/top.imp", player.resolveUrl("/top.imp"));
	}

	@Test
	public void joinsAndCutsRects() {
		ImPlayer player = new ImPlayer();
		ImList a = player.newRect();
		ImList b = player.newRect();
		ImList out = player.newRect();
		player.setRect(a, 0, 0, 10, 10);
		// Rects hold left, top, right and bottom, with the right and bottom edges outside, so a
		// and b overlap in 5,5 to 10,10.
		player.setRect(b, 5, 5, 20, 20);
		assertTrue(player.intersect(out, a, b));
		assertArrayEquals(new int [] {5, 5, 10, 10}, out.ints);
		player.unionRect(out, a, b);
		assertArrayEquals(new int [] {0, 0, 20, 20}, out.ints);
		player.setRect(b, 10, 0, 20, 10);
		// Touching at x 10 is no overlap, and 10,5 is outside a.
		assertFalse(player.intersect(out, a, b));
		assertTrue(player.containsPoint(a, 9, 0) && !player.containsPoint(a, 10, 5));
		player.setRect(b, 3, 3, 3, 9);
		// b now has zero width, and the union leaves it out in either order.
		player.unionRect(out, a, b);
		assertArrayEquals(new int [] {0, 0, 10, 10}, out.ints);
		player.unionRect(out, b, a);
		assertArrayEquals(new int [] {0, 0, 10, 10}, out.ints);
	}

	@Test
	public void keepsLists() {
		ImList list = new ImList();
		list.appendInt(1);
		list.appendObject("b");
		list.appendInt(3);
		list.insertAt(1, "x");
		// An index past the end appends, a negative one is ignored, and removeAt(7) beyond the
		// size changes nothing.
		list.insertAt(9, "end");
		list.insertAt(-1, "none");
		assertEquals(5, list.size);
		assertArrayEquals(new Object [] {1, "x", "b", 3, "end"}, values(list));
		list.removeAt(0);
		list.removeAt(7);
		assertArrayEquals(new Object [] {"x", "b", 3, "end"}, values(list));
		list.setSize(2);
		assertArrayEquals(new Object [] {"x", "b"}, values(list));
		list.setSize(30);
		// Growing to 30 keeps the size asked for.
		assertEquals(30, list.size);
		ImList props = new ImList();
		props.addIntEntry(7, 70);
		props.addObjectEntry(8, "eight");
		props.addIntEntry(7, 71);
		// With key 7 added twice, the first entry answers; once it is removed, the later 71 is
		// found.
		assertEquals(70, props.intForKey(7));
		assertEquals("eight", props.valueForKey(8));
		assertNull(props.valueForKey(9));
		// setIntForKey only changes a key that exists, and it reports whether it did.
		assertFalse(props.setIntForKey(9, 1));
		assertTrue(props.setIntForKey(8, 5));
		props.removeAt(0);
		assertEquals(5, props.intForKey(8));
		assertEquals(71, props.intForKey(7));
		props.addObjectEntry(9, "nine");
		assertEquals("nine", props.valueForKey(9));
	}

	static Object [] values(ImList list) {
		Object [] values = new Object[list.size];
		for (int i = 0; i < list.size; i++) {
			values[i] = list.valueAt(i);
		}
		return values;
	}

	@Test
	public void breaksDialogLines() {
		ImDialog dialog = new ImDialog(new Frame(), "t");
		String long1 = "0123456789012345678901234567890123456789012 45678 0123456789 1";
		dialog.addLabel("one line");
		dialog.addLabel("first\nsecond");
		dialog.addLabel(long1);
		String [] texts = new String[dialog.getComponentCount()];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = ((Label) dialog.getComponent(i)).getText();
		}
		// The line break splits the second label in two, and the long one is cut at the space at
		// index 43, which is dropped.
		assertArrayEquals(new String [] {"one line", "first", "second", long1.substring(0, 43), long1.substring(44)}, texts);
		dialog.dispose();
	}
}
