/*
 * Drives ImpVideoPpt end to end. build writes a UI movie, a slide movie with three labels, a
 * tagged script and three clips per speed into a temporary folder, and start launches the applet
 * through AppletHost, then waits until the first node plays. Tests then send AWT mouse and key
 * events or set public fields, and read state back from the applet's fields, member texts and the
 * colour lists of text members. start swaps System.out for a stream that keeps printed lines in
 * printed, and close puts the original back.
 */
package com.melrolin.v251;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Event;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import applethost.AppletHost;

public class ImpVideoPptTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	AppletHost host;
	ImpVideoPpt ppt;
	/**
	 * The real standard output, saved before start replaces it and restored in close.
	 */
	PrintStream console = System.out;
	/**
	 * Holds everything the applet prints, which the progress and script tests search.
	 */
	ByteArrayOutputStream printed = new ByteArrayOutputStream();

	/**
	 * Yields four nodes: Intro at 0:00, its subsection Detail at 0:01, Second at 0:02, and a
	 * second timed part of Second at 0:02.3.
	 */
	static final String SCRIPT = "<title=Demo talk>\n<s=Intro><video=clip><t=0:00>Hello and  welcome.\n"
		+ "<ss=Detail><t=0:01>Alpha details here.\n<s=Second><t=0:02>Beta words.<t=0:02.3>More ^<beta^>.\n";

	/** UI members 1..29; sprites 1..22 show members 1..22 at x, y, and sprite 23 the last, _menu_text (menu entries follow it). */
	static final String [] NAMES = {"_video", "transcript", "_status", "_time", "_title", "_search", "_ppt", "_toc",
		"volume", "mute", "next", "previous", "pause", "play", "back", "forward", "search", "speed", "_speed",
		"still", "64k", "128k", "next_rollover", "contract", "expand", "_menubullet", "_fading_line", "_tooltip",
		"_menu_text"};
	/**
	 * Pairs at 2n and 2n + 1 give the position of sprite n + 1, and sprite 23 takes the last pair,
	 * 20, 30.
	 */
	static final int [] XY = {540, 120, 240, 200, 20, 440, 20, 460, 240, 2, 440, 2, 240, 30, 20, 30, 560, 220,
		500, 220, 460, 260, 500, 260, 540, 260, 580, 260, 460, 290, 500, 290, 590, 2, 460, 320, 495, 320, 460, 350,
		500, 350, 540, 350, 20, 30};

	/** Writes ui.imp, talk.imp (labels 1-0, 2-0, 3-0), talk.txt and video/clip-SPEED[-NN].imv. */
	private static File build(File dir, String script) throws IOException {
		Movie ui = new Movie();
		Movie.Bytes score = new Movie.Bytes().b(16).varint(640).varint(480).b(18, 255, 255, 255).b(11).varint(20);
		for (int n = 0; n < NAMES.length; n++) {
			String name = NAMES[n];
			// Sizes by index: transcript 190 x 140, _ppt 200 x 150, _toc 180 x 36, indexes 23 to
			// 26 10 x 8, and all others 30 x 18.
			int w = n == 1 ? 190 : n == 6 ? 200 : n == 7 ? 180 : n > 22 && n < 27 ? 10 : 30;
			int h = n == 1 ? 140 : n == 6 ? 150 : n == 7 ? 36 : n > 22 && n < 27 ? 8 : 18;
			// Padding the list and the name with spaces makes contains match whole names only, so
			// "speed" does not match "_speed".
			if (" transcript _status _time _title _search _speed _menu_text _tooltip ".contains(" " + name + " ")) {
				// Member n + 1 is stored as resource n + 8; text members narrower than 100 get
				// width 120, and the kind is 16 for transcript, 4 for _search and 3 for the rest.
				ui.put(n + 8, 8, Movie.text(w < 100 ? 120 : w, h, n == 1 ? 16 : n == 5 ? 4 : 3, 0, ""));
			} else {
				// _video is a 160 x 120 member of kind 15 anchored at its centre, 80, 60, and each
				// image gets one of five shades from n % 5.
				ui.put(n + 8, 2, n == 0 ? Movie.member(160, 120, 15, 0, 80, 60, 0).b(4).chars("none")
					: Movie.image(w, h, 0x203040 * (n % 5)));
			}
			if (n < 22 || n == 28) {
				// Adds sprites 1 to 22, plus sprite 23 for n = 28, whose XY index min(56, 44) puts
				// _menu_text at 20, 30.
				score.b(7).varint(Math.min(n + 1, 23)).varint(n + 1).signed(XY[Math.min(2 * n, 44)]).signed(XY[Math.min(2 * n + 1, 45)]);
			}
		}
		// Resource 4 names all 29 members with the numbers 1 to 29.
		ui.put(1, 0, score.b(27)).put(4, 0, Movie.names(NAMES, range(1, NAMES.length))).write(dir, "ui");
		Movie slides = new Movie().put(8, 2, Movie.member(200, 150, 9, 0, 0, 0, 0));
		score = new Movie.Bytes().b(16).varint(200).varint(150).b(11).varint(10);
		for (int k = 0; k < 6; k++) {
			// Each of the six frames fills sprite 1 with a 200 x 150 rectangle in its own colour.
			score.b(23).varint(1).varint(1).signed(0).signed(0).varint(200).varint(150).b(40 * k, 255 - 40 * k, 0).b(17);
		}
		// The labels 1-0, 2-0 and 3-0 carry the values 1, 3 and 5.
		slides.put(1, 0, score.b(27)).put(3, 0, Movie.names(new String [] {"1-0", "2-0", "3-0"}, new int [] {1, 3, 5}));
		File talk = slides.write(dir, "talk");
		write(new File(dir, "talk.txt"), script.getBytes());
		new File(dir, "video").mkdir();
		for (String speed : new String [] {"still", "64", "128"}) {
			for (int n = 0; n < 3; n++) {
				// For each speed this writes clip-SPEED, clip-SPEED-01 and clip-SPEED-02: six
				// frames at 10 fps with audio, where only the first frame's colour differs between
				// the three.
				write(new File(dir, "video/clip-" + speed + (n == 0 ? "" : "-0" + n) + ".imv"), Movie.video(10, true,
					Movie.fill(160, 120, 0x3000f0 * (n + 1)), Movie.fill(160, 120, 0x0f0f00), Movie.fill(160, 120, 0xf00f0f),
					Movie.fill(160, 120, 0), Movie.fill(160, 120, 0xffffff), Movie.fill(160, 120, 0x808080)));
			}
		}
		// The returned path has no extension, which is the form FILE takes.
		return new File(talk.getParent(), "talk");
	}

	/**
	 * Returns count consecutive ints starting at from, for example 1, 2, 3 for range(1, 3).
	 */
	static int [] range(int from, int count) {
		int [] values = new int[count];
		for (int i = 0; i < count; i++) {
			values[i] = from + i;
		}
		return values;
	}

	static void write(File file, byte [] bytes) throws IOException {
		FileOutputStream stream = new FileOutputStream(file);
		stream.write(bytes);
		stream.close();
	}

	/** Builds the inputs and starts ImpVideoPpt through the applet host, as the README does. */
	ImpVideoPpt start(String script, String... params) throws Exception {
		File talk = build(folder.getRoot(), script);
		String [] all = new String[params.length + 4];
		all[0] = "FILE=" + talk.getPath();
		all[1] = "UI=" + new File(talk.getParent(), "ui").getPath();
		all[2] = "WIDTH=640";
		all[3] = "HEIGHT=480";
		// The four fixed parameters come first and the caller's params follow them.
		System.arraycopy(params, 0, all, 4, params.length);
		// Only println(String) is echoed to the real console, but every write is kept in printed.
		System.setOut(new PrintStream(printed, true) {
			public void println(String s) {
				super.println(s);
				console.println(s);
			}
		});
		host = AppletHost.open(new ImpVideoPpt(), all);
		ppt = (ImpVideoPpt) host.applet;
		// Waits until the script has given at least one node and the video sprite is playing.
		waitUntil(() -> ppt.count > 0 && ppt.isSpritePlaying());
		return ppt;
	}

	@After
	public void close() {
		if (host != null) {
			host.close();
		}
		System.setOut(console);
	}

	static void waitUntil(Callable<Boolean> condition) throws Exception {
		// Polls every 10 ms up to 1000 times, about 10 seconds, then checks once more so that a
		// timeout fails as an assertion.
		for (int n = 0; n < 1000 && !condition.call(); n++) {
			Thread.sleep(10);
		}
		assertTrue(condition.call());
	}

	/** A mouse event at the middle of sprite n (or at x, y when n is 0), as AWT hands it to the applet. */
	void mouse(int id, int n, int x, int y) throws Exception {
		if (n != 0) {
			// Fields 11 and 12 read as a sprite's x and y in the hover test, and 5 pixels in lands
			// inside even the 10 x 8 icons.
			x = ppt.getEntryField(n, 11) + 5;
			y = ppt.getEntryField(n, 12) + 5;
		}
		ppt.handleEvent(new Event(ppt, 0, id, x, y, 0, 0));
		// After a press or a drag it waits for pointerX to read -1 again before returning.
		if (id == Event.MOUSE_DOWN || id == Event.MOUSE_DRAG) {
			waitUntil(() -> ppt.pointerX == -1);
		}
	}

	/**
	 * Sprite numbers follow NAMES: 9 volume, 10 mute, 11 next, 12 previous, 13 pause, 14 play, 15
	 * back, 16 forward, 17 search, 18 speed, 20 still.
	 */
	void click(int sprite) throws Exception {
		mouse(Event.MOUSE_DOWN, sprite, 0, 0);
	}

	/** A click on a menu entry's text, right of its bullet. */
	void clickEntry(int node) throws Exception {
		mouse(Event.MOUSE_DOWN, 0, ppt.baseX + 40, ppt.nodes[node].rowY + 5);
	}

	/** Reads member texts and sprites without setMember/setSprite, which the run thread uses too. */
	String memberText(int member) {
		// Member m is resource m + 7, matching build, which stores member n + 1 at n + 8.
		return ppt.loadText(member + 7);
	}

	/** The colour setItemColor last gave the text of member n (or of the node's entry, n < 0). */
	int color(int n) {
		// Entry 15 of the member's list holds the colour operations with the colour at index 8,
		// and ~n maps -1 to node 0 and -2 to node 1.
		ImList ops = (ImList) ppt.getList((n < 0 ? ppt.nodes[~n].textMember : n) + 7).valueAt(15);
		return ((java.awt.Color) ops.valueAt(8)).getRGB() & 0xffffff;
	}

	/** The colour that member n's text runs give the character at index at. */
	int colorAt(int n, int at) {
		ImList ops = (ImList) ppt.getList(n + 7).valueAt(15);
		java.awt.Color color = null;
		// Runs take five entries each, with the start index first and the colour at offset 3. The
		// loop stops at -1 or at a run that starts past at, so the last run starting at or before
		// at wins, and if none does, color stays null and getRGB throws.
		for (int i = 0; i < ops.size && ops.intAt(i) != -1 && ops.intAt(i) <= at; i += 5) {
			color = (java.awt.Color) ops.valueAt(i + 3);
		}
		return color.getRGB() & 0xffffff;
	}

	@Test
	public void playing() throws Exception {
		// With LOOP the talk comes back to node 0, and setting loop to false later lets it stop
		// paused on node 3.
		start(SCRIPT, "LOOP");
		assertEquals(4, ppt.count);
		assertEquals("Intro", memberText(ppt.nodes[0].textMember));
		assertEquals("Detail", memberText(ppt.nodes[1].textMember));
		assertEquals("Second", memberText(ppt.nodes[2].textMember));
		assertEquals(ImpVideoPpt.menuHighlightColor, color(~0));
		// With no speed parameter the 64 clips play, and later nodes switch to the numbered clip
		// files.
		assertTrue(ppt.lastVideo, ppt.lastVideo.endsWith("video/clip-64"));
		waitUntil(() -> ppt.slideBean.getMovieFrame() > 1);
		assertTrue(memberText(ppt.statusMember).equals("status: playing"));
		waitUntil(() -> memberText(ppt.timeMember).matches("0:00 / 0:02"));
		waitUntil(() -> ppt.current == 1 && ppt.lastVideo.endsWith("video/clip-64-01"));
		assertEquals(ImpVideoPpt.menuHighlightColor, color(~1));
		// Node 1's transcript text takes the highlight, while the text before it and node 2's text
		// share the plain colour.
		waitUntil(() -> colorAt(ppt.transcriptMember, ppt.nodes[1].textStart) == ImpVideoPpt.transcriptHighlightColor);
		assertEquals(colorAt(ppt.transcriptMember, ppt.nodes[1].textStart - 1), colorAt(ppt.transcriptMember, ppt.nodes[2].textStart));
		waitUntil(() -> memberText(ppt.timeMember).equals("0:01 / 0:02"));
		waitUntil(() -> ppt.current == 3 && ppt.lastVideo.endsWith("video/clip-64-02"));
		assertEquals(ImpVideoPpt.menuHighlightColor, color(~2));
		// Within node 3 the highlight moves off node 2's text and onto the end of the script.
		waitUntil(() -> ppt.current == 3 && colorAt(ppt.transcriptMember, ppt.nodes[2].textStart) != ImpVideoPpt.transcriptHighlightColor
			&& colorAt(ppt.transcriptMember, ppt.scriptText.length() - 1) == ImpVideoPpt.transcriptHighlightColor);
		waitUntil(() -> ppt.current == 0);
		ppt.loop = false;
		waitUntil(() -> ppt.current == 3 && ppt.paused);
	}

	@Test
	public void navigating() throws Exception {
		// ONEWAY keeps next, forward and clicks on later entries from moving ahead of current 0
		// until a node is marked done.
		start(SCRIPT, "ONEWAY");
		assertTrue(ppt.scrollbar.isVisible());
		// The list shows fewer rows than there are nodes, so node 2 starts out of view with rowY
		// -1000 and the scrollbar shows.
		assertEquals(-1000, ppt.nodes[2].rowY);
		click(11);
		assertEquals(0, ppt.current);
		ppt.handleEvent(new Event(ppt.scrollbar, Event.SCROLL_ABSOLUTE, Integer.valueOf(1)));
		// Scrolling to 1 hides node 0 and puts node 2 on the second row, at baseY + 18, since rows
		// are 18 pixels apart.
		waitUntil(() -> ppt.nodes[0].rowY == -1000 && ppt.nodes[2].rowY == ppt.baseY + 18);
		clickEntry(2);
		assertEquals(0, ppt.current);
		ppt.nodes[2].done = true;
		clickEntry(2);
		assertEquals(2, ppt.current);
		click(12);
		assertEquals(1, ppt.current);
		click(15);
		assertEquals(0, ppt.current);
		waitUntil(() -> ppt.nodes[0].rowY == ppt.baseY);
		// A click on the sprite after node 0's text sprite collapses node 0, hiding node 1 and
		// showing member 25, expand; a second click opens it again.
		mouse(Event.MOUSE_DOWN, ppt.nodes[0].textSprite + 1, 0, 0);
		waitUntil(() -> ppt.nodes[1].rowY == -1000 && ppt.nodes[2].rowY == ppt.baseY + 18);
		assertEquals(25, ppt.getRecord(ppt.nodes[0].textSprite + 1));
		mouse(Event.MOUSE_DOWN, ppt.nodes[0].textSprite + 1, 0, 0);
		waitUntil(() -> ppt.nodes[1].rowY == ppt.baseY + 18 && ppt.visibleCount == 3);
		click(16);
		assertEquals(0, ppt.current);
		ppt.oneWay = false;
		click(16);
		assertEquals(1, ppt.current);
		click(11);
		assertEquals(2, ppt.current);
		click(13);
		assertTrue(ppt.paused);
		assertFalse(ppt.isSpritePlaying());
		click(14);
		assertFalse(ppt.paused);
		assertTrue(ppt.isSpritePlaying());
	}

	@Test
	public void searching() throws Exception {
		start(SCRIPT);
		ppt.searchField.setText("BeTa");
		// Key 10, a newline, on the applet starts the search for the field's text.
		ppt.handleEvent(new Event(ppt, 0, Event.KEY_PRESS, 0, 0, 10, 0));
		waitUntil(() -> ppt.searching && memberText(ppt.transcriptMember).startsWith("BETA"));
		assertTrue(ppt.paused);
		// Hits are shown uppercased in their node's text, each followed by a line of dashes, and
		// searching pauses playback.
		assertEquals("BETA words.\n--------------------\nMore <BETA>. \n--------------------\n", memberText(ppt.transcriptMember));
		assertEquals(ImpVideoPpt.transcriptSearchColor, color(ppt.transcriptMember));
		// A click at 260, 206 lands inside the transcript sprite at 240, 200, on the first hit,
		// which moves to node 2 and leaves search.
		mouse(Event.MOUSE_DOWN, 0, 260, 206);
		waitUntil(() -> ppt.current == 2 && !ppt.searching);
		assertEquals(ppt.scriptText, memberText(ppt.transcriptMember));
		// The search button re-enters search mode, and play leaves it, restoring the full
		// transcript.
		click(17);
		assertTrue(ppt.searching);
		click(14);
		assertFalse(ppt.searching);
		assertEquals(ppt.scriptText, memberText(ppt.transcriptMember));
	}

	@Test
	public void volumeMuteAndSpeed() throws Exception {
		start(SCRIPT);
		AudioStream audio = ((ImVideo) ppt.getVideo(1)).audio;
		// A press on the volume sprite starts a drag, and dragging to x 539 gives volume 127 and
		// moves the sprite there.
		mouse(Event.MOUSE_DOWN, 9, 0, 0);
		assertTrue(ppt.volumeDrag);
		mouse(Event.MOUSE_DRAG, 0, 539, 225);
		waitUntil(() -> audio.volume == 127);
		assertEquals(539, ppt.getEntryField(9, 11));
		mouse(Event.MOUSE_UP, 0, 539, 225);
		// Mute sets volume 0, and a second press sets it to 255.
		click(10);
		assertEquals(0, audio.volume);
		click(10);
		assertEquals(255, audio.volume);
		// The speed button shows 128K in member 19, _speed, and loads the 128 clip, while still
		// loads the clip-still files.
		click(18);
		assertEquals("128K", memberText(19));
		waitUntil(() -> ppt.lastVideo.endsWith("video/clip-128"));
		click(20);
		waitUntil(() -> ppt.lastVideo.endsWith("video/clip-still"));
	}

	@Test
	public void hover() throws Exception {
		start(SCRIPT);
		// Hovering next swaps sprite 11 to member 23, next_rollover, and shows the tooltip near it
		// with member 28 reading "next".
		mouse(Event.MOUSE_MOVE, 11, 0, 0);
		waitUntil(() -> ppt.getRecord(11) == 23);
		waitUntil(() -> ppt.tooltipShown);
		assertEquals(465, ppt.getEntryField(ppt.tooltipSprite, 11));
		assertEquals(245, ppt.getEntryField(ppt.tooltipSprite, 12));
		assertEquals("next", memberText(28));
		// Moving away restores member 11 and moves the tooltip sprite to x -1000.
		mouse(Event.MOUSE_MOVE, 0, 300, 470);
		waitUntil(() -> !ppt.tooltipShown && ppt.getEntryField(ppt.tooltipSprite, 11) == -1000
			&& ppt.getRecord(11) == 11);
	}

	@Test
	public void progress() throws Exception {
		File lms = folder.newFile("lms");
		// The lms.file property points the LMS class at this file, and it is cleared only after
		// the second start has read it.
		System.setProperty("lms.file", lms.getPath());
		start(SCRIPT.replace("<s=Second>", "<s=Second><url=page.html>"), "LMS=com.melrolin.v251.ImLmsScorm");
		waitUntil(() -> ppt.current == 1);
		assertEquals(ImpVideoPpt.menuDoneColor, color(~0));
		// Reaching Second prints its url with target _blank and pauses, and the suspend data is
		// written as well.
		waitUntil(() -> printed.toString().contains("page.html _blank"));
		assertTrue(ppt.paused);
		assertTrue(printed.toString().contains("LMS LMSSetValue(cmi.suspend_data, dDuu)"));
		// The first applet closes before new suspend data is written, and the next start resumes
		// at node 2 with node 1 done.
		host.close();
		printed.reset();
		write(lms, "cmi.suspend_data=ddUu\n".getBytes());
		start(SCRIPT, "LMS=com.melrolin.v251.ImLmsScorm");
		System.clearProperty("lms.file");
		assertEquals(2, ppt.current);
		assertTrue(ppt.nodes[1].done);
		assertEquals(ImpVideoPpt.menuDoneColor, color(~0));
	}

	int call(String name, int arg) throws Exception {
		// Looks up a private method taking one int by name, and a null result from a void method
		// reads as 0.
		java.lang.reflect.Method method = ImpVideoPpt.class.getDeclaredMethod(name, int.class);
		method.setAccessible(true);
		Object result = method.invoke(ppt, arg);
		return result == null ? 0 : (Integer) result;
	}

	@Test
	public void parseTimeAndFormatTime() {
		// A bare applet that is never started, so parseTime and formatTime work on hand-set nodes.
		ImpVideoPpt p = new ImpVideoPpt();
		p.nodes = new ImpVideoPptNode [] {new ImpVideoPptNode("a"), null, null};
		p.count = 1;
		// 1:02.5 becomes 62 500 ms as node 0's start.
		p.parseTime("1:02.5", 0);
		assertEquals(62500, p.nodes[0].clipStart);
		// A second time with text start 7 appends node 1 at level 2, with clipStart 62 500 and
		// clipTime 2 500, the gap up to 1:05.
		p.parseTime("1:05", 7);
		assertEquals(2, p.count);
		assertEquals(2, p.nodes[1].level);
		assertEquals(62500, p.nodes[1].clipStart);
		assertEquals(2500, p.nodes[1].clipTime);
		assertEquals(7, p.nodes[1].textStart);
		// A malformed time adds no node.
		p.parseTime("1:0x", 9);
		assertEquals(2, p.count);
		p.timeBuffer = new StringBuffer();
		// formatTime drops the fraction, so 9 999 ms shows as 0:09, and timeSuffix is appended as
		// it stands.
		assertEquals("0:09", p.formatTime(9999));
		p.timeSuffix = " / 3:05";
		assertEquals("1:02 / 3:05", p.formatTime(62500));
	}

	@Test
	public void readScriptRefreshListAndSearchText() throws Exception {
		// Adds a urlreplace tag and an unknown <zz> tag to Detail, and an absolute url to Second.
		start(SCRIPT.replace("<ss=Detail>", "<ss=Detail><urlreplace=x.html><zz>").replace("<s=Second>", "<s=Second><url=http://h/p>"));
		ppt.stop();
		assertTrue(printed.toString().contains("Unknown tag <zz"));
		assertEquals("Demo talk", memberText(5));
		// Node texts are joined with " \n\n", the double space collapses, and ^< and ^> become <
		// and >.
		assertEquals("Hello and welcome. \n\nAlpha details here. \n\nBeta words.\n\nMore <beta>. ", ppt.scriptText);
		assertEquals("clip", ppt.nodes[2].source);
		assertEquals(2, ppt.nodes[2].clipNumber);
		assertEquals(1000, ppt.nodes[1].clipStart);
		assertEquals(2000, ppt.nodes[3].clipStart);
		assertEquals(300, ppt.nodes[3].clipTime);
		// 13 is the length of "Beta words.\n\n", the text of node 2.
		assertEquals(ppt.nodes[2].textStart + 13, ppt.nodes[3].textStart);
		// urlreplace resolves against baseUrl with target _self, while url keeps its absolute link
		// with target _blank.
		assertEquals(ppt.baseUrl + "x.html", ppt.nodes[1].linkUrl);
		assertEquals("_self", ppt.nodes[1].linkTarget);
		assertEquals("http://h/p", ppt.nodes[2].linkUrl);
		assertEquals("_blank", ppt.nodes[2].linkTarget);
		assertEquals(" / 0:02", ppt.timeSuffix);

		// refreshList(1) makes node 1 the first row with two rows shown, and puts nodes 0 and 3 at
		// -1000.
		call("refreshList", 1);
		assertEquals(-1000, ppt.nodes[0].rowY);
		assertEquals(ppt.baseY, ppt.nodes[1].rowY);
		assertEquals(ppt.baseY + 18, ppt.nodes[2].rowY);
		assertEquals(-1000, ppt.nodes[3].rowY);
		call("refreshList", 2);
		assertEquals(1, ppt.scrollbar.getValue());
		assertEquals(2, ppt.scrollbar.getVisibleAmount());
		assertEquals(ppt.baseY + 18, ppt.nodes[2].rowY);
		// Collapsing node 0 hides node 1, so the visible count before node 2 drops from 2 to 1.
		assertEquals(2, call("countVisibleBefore", 2));
		ppt.nodes[0].expanded = false;
		assertEquals(1, call("countVisibleBefore", 2));
		assertEquals(2, call("countVisibleBefore", 3));

		ppt.searchText("zz");
		assertEquals("No matches found", memberText(ppt.transcriptMember));
		// "e" gives 8 hits, and each matched letter is uppercased in the shown text.
		ppt.searchText("e");
		assertEquals(8, ppt.hitCount);
		assertEquals(3, ppt.searchHits[7]);
		assertEquals(memberText(ppt.transcriptMember).length(), ppt.searchHits[6]);
		assertTrue(memberText(ppt.transcriptMember).startsWith("HEllo and welcome. \n---"));
	}
}
