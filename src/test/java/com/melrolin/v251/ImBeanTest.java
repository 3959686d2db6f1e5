/*
 * Exercises ImBean against small movies that Movie builds and writes into a temporary folder; the
 * bean goes wherever ImPlayer is expected, so it is an ImPlayer subclass. Most tests call open(),
 * which shows the bean in a Frame and loads the movie by file: URL. They then pick a member with
 * setMember or setMemberName, or a sprite with setSprite, before calling the getters and setters
 * that act on that selection. Drawing is checked through ImPlayerTest.pixel and the local shows()
 * on the offscreen image, and close() disposes whichever of frame and host a test made.
 */
package com.melrolin.v251;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Scrollbar;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import applethost.AppletHost;

public class ImBeanTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Set by open() so close() can dispose it; null only in a test that never calls open().
	 */
	Frame frame;
	/**
	 * Set only when a test hosts a bean through AppletHost, which gives it a document base.
	 */
	AppletHost host;

	@After
	public void close() {
		if (frame != null) {
			frame.dispose();
		}
		if (host != null) {
			host.close();
		}
	}

	/**
	 * Stage 200x150, 10 fps. Frame 1: sprite 1 text "Hello" (member 1) at 10,10, sprite 2 a red
	 * image (member 2) at 100,50 with link "#3", sprite 3 field "abc" (member 3) at 10,100,
	 * sprite 4 a scrolling field (member 4) at 110,100. Frame 2 moves sprite 2 to 120,60; frame 3.
	 */
	private File movie(String name) throws Exception {
		Movie.Bytes score = new Movie.Bytes();
		score.b(16).varint(200).varint(150).b(18, 0, 0, 128).b(11).varint(10);
		score.b(7).varint(1).varint(1).signed(10).signed(10);
		score.b(7).varint(2).varint(2).signed(100).signed(50).b(0).varint(2).varint(2).chars("#3");
		score.b(7).varint(3).varint(3).signed(10).signed(100);
		score.b(7).varint(4).varint(4).signed(110).signed(100).b(17);
		score.b(7).varint(2).varint(2).signed(120).signed(60).b(17).b(17);
		// Parts 8 to 11 become members 1 to 4, member n being part n + 7 as the resources test
		// reads member 3 from getList(10); part 4 names them in that order, and part 3 gives the
		// labels "two" and "end" the frames 2 and 3.
		return new Movie().put(1, 0, score)
			.put(3, 0, Movie.names(new String[] {"two", "end"}, new int[] {2, 3}))
			.put(4, 0, Movie.names(new String[] {"title", "box", "field", "list"}, new int[] {1, 2, 3, 4}))
			.put(8, 8, Movie.text(80, 20, 3, 0x0000ff, "Hello"))
			.put(9, 2, Movie.image(40, 30, 0xff0000))
			.put(10, 8, Movie.text(80, 20, 4, 0x0000ff, "abc"))
			.put(11, 8, Movie.text(60, 20, 16, 0, "1\n2\n3\n4\n5\n6\n7"))
			.write(folder.getRoot(), name);
	}

	/** A bean in a shown Frame, as a calling program holds it, with the movie loaded by file: URL. */
	private ImBean open(File movie) throws Exception {
		ImBean bean = new ImBean();
		frame = new Frame();
		frame.add(bean);
		frame.setSize(300, 250);
		// The Frame is shown before setMovie, so the bean can already draw when the movie loads.
		frame.setVisible(true);
		bean.setMovie(movie.toURI().toURL().toString());
		return bean;
	}

	/** Whether the offscreen image holds the colour inside x, y, width, height. */
	private static boolean shows(ImPlayer player, int rgb, int x, int y, int width, int height) {
		// Scans column by column and stops at the first match; each pixel() call copies the whole
		// offscreen image, so an 80x20 miss costs 1600 copies.
		for (int i = x; i < x + width; i++) {
			for (int j = y; j < y + height; j++) {
				if (ImPlayerTest.pixel(player, i, j) == rgb) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void loadsAMovieByFileUrlOrByNameRelativeToTheDocumentBase() throws Exception {
		File file = movie("one");
		ImBean bean = open(file);
		assertEquals(file.toURI().toURL().toString(), bean.getMovie());
		assertEquals(515, bean.getMovieVersion());
		assertEquals(1, bean.getMovieFrame());
		assertEquals(0xff0000, ImPlayerTest.pixel(bean, 110, 60));
		// 195,5 lies right of sprite 1 (x 10 to 90) and above sprite 2 (from y 50), so no sprite
		// covers it and the stage background shows.
		assertEquals(0x000080, ImPlayerTest.pixel(bean, 195, 5));

		// the applet host's document base is the working folder
		String name = Paths.get(System.getProperty("user.dir")).relativize(movie("two").toPath()).toString();
		// No FILE parameter is given, so this bean loads nothing until setMovie, and hosting
		// supplies the document base that a plain name is resolved against.
		host = AppletHost.open(new ImBean(), new String[] {"WIDTH=200", "HEIGHT=150"});
		ImBean hosted = (ImBean) host.applet;
		// The name goes in without its .imp ending, and frame 1 with the red image still comes up.
		hosted.setMovie(name.replace("two.imp", "two"));
		assertEquals(1, hosted.getMovieFrame());
		assertEquals(0xff0000, ImPlayerTest.pixel(hosted, 110, 60));
	}

	@Test
	public void goesToFramesAndLabelsStepsRunsAndUpdates() throws Exception {
		ImBean bean = open(movie("m"));
		// The sprite selection outlives the frame change, so getSpriteLocH then reads sprite 2 as
		// frame 2 places it.
		bean.setSprite(2);
		bean.setMovieFrame(2);
		assertEquals(2, bean.getMovieFrame());
		assertEquals(120, bean.getSpriteLocH());
		// 155,85 is inside the image at its frame 2 place (120 to 160, 60 to 90) but outside its
		// frame 1 place (100 to 140, 50 to 80), so the redraw followed the move.
		assertEquals(0xff0000, ImPlayerTest.pixel(bean, 155, 85));
		bean.setMovieLabel("end");
		assertEquals(3, bean.getMovieFrame());
		assertEquals("end", bean.getMovieLabel());
		assertEquals(2, bean.getMovieLabelFrame("two"));

		bean.setMovieFrame(1);
		assertEquals(100, bean.getSpriteLocH());
		// At 10 frames a second step() returns 100 ms while it advances; at frame 3, the last, it
		// returns 0.
		assertEquals(100, bean.step());
		assertEquals(2, bean.getMovieFrame());
		assertEquals(100, bean.step1());
		assertEquals(3, bean.getMovieFrame());
		assertEquals(0, bean.step());

		bean.setAutoUpdate(false);
		// With auto update off, the move to y 0 is not drawn: 125,5 keeps the background until
		// fullUpdate() redraws sprite 2 (x 120 to 160) there.
		bean.setSpriteLocV(0);
		assertEquals(0x000080, ImPlayerTest.pixel(bean, 125, 5));
		bean.fullUpdate();
		assertEquals(0xff0000, ImPlayerTest.pixel(bean, 125, 5));
		bean.setAutoUpdate(true);

		bean.setMovieFrame(1);
		// Running starts from frame 1, and waitFor polls until the player itself reaches frame 3.
		bean.setMovieRunning(true);
		assertTrue(bean.isMovieRunning());
		ImPlayerTest.waitFor(bean, 3);
		bean.setMovieRunning(false);
		assertFalse(bean.isMovieRunning());
	}

	@Test
	public void readsAndChangesMembers() throws Exception {
		ImBean bean = open(movie("m"));
		bean.setMember(1);
		assertEquals("Hello", bean.getMemberText());
		assertEquals("title", bean.getMemberName());
		assertEquals(80, bean.getMemberWidth());
		// Selecting by name changes the current member, so getMember() turns to 2 and the size
		// getters read the 40x30 image.
		bean.setMemberName("box");
		assertEquals(2, bean.getMember());
		assertEquals(40, bean.getMemberWidth());
		assertEquals(30, bean.getMemberHeight());

		ImageIO.write(Movie.fill(40, 30, 0x00ff00), "png", new File(folder.getRoot(), "green.png"));
		// The bare file name is resolved next to the movie in the temporary folder; sprite 2 still
		// shows member 2, so its place at 110,60 turns green.
		bean.setMemberFileName("green.png");
		assertEquals("green.png", bean.getMemberFileName());
		assertEquals(0x00ff00, ImPlayerTest.pixel(bean, 110, 60));

		bean.setMemberName("field");
		// The member was written with 0x0000ff, and the getter hands it back with the alpha byte
		// set.
		assertEquals(0xff0000ff, bean.getMemberTextColor());
		bean.setMemberText("WWWW");
		assertEquals("WWWW", bean.getMemberText());
		assertTrue(shows(bean, 0x0000ff, 10, 100, 80, 20));
		bean.setMemberTextColor(0xff0000);
		assertTrue(shows(bean, 0xff0000, 10, 100, 80, 20));
		assertFalse(shows(bean, 0x0000ff, 10, 100, 80, 20));
		bean.setMemberTextColor(1, 2, 0x00ff00);
		assertTrue(shows(bean, 0x00ff00, 10, 100, 80, 20));
		assertTrue(shows(bean, 0x0000ff, 10, 100, 80, 20));

		bean.setMember(9);
		// No part was put for member 9; copying member 1 into it gives it the text and the
		// 80-pixel width, and putting it on sprite 2 draws blue text at 100,50.
		bean.setMemberCopy(1);
		assertEquals("Hello", bean.getMemberText());
		assertEquals(80, bean.getMemberWidth());
		bean.setSprite(2);
		bean.setSpriteMemberNum(9);
		assertTrue(shows(bean, 0x0000ff, 100, 50, 80, 20));
	}

	@Test
	public void readsAndChangesSprites() throws Exception {
		ImBean bean = open(movie("m"));
		bean.setSprite(2);
		assertEquals(100, bean.getSpriteLocH());
		assertEquals(50, bean.getSpriteLocV());
		assertEquals(2, bean.getSpriteMemberNum());
		assertEquals("#3", bean.getSpriteButton());
		bean.setSpriteLocH(20);
		bean.setSpriteLocV(30);
		assertEquals(0xff0000, ImPlayerTest.pixel(bean, 25, 35));
		// Picking at 25,35 finds sprite 2 after its move to 20,30.
		bean.setPick(25, 35);
		assertEquals(2, bean.getPick());
		bean.setSpriteMember("title");
		assertEquals(1, bean.getSpriteMemberNum());
		assertTrue(shows(bean, 0x0000ff, 20, 30, 80, 20));
		bean.setSpriteMemberNum(2);
		assertEquals(0xff0000, ImPlayerTest.pixel(bean, 25, 35));

		bean.setSprite(3);
		// The field sprite is at x 10, so x 11 falls in the first character (position 0) and 10 +
		// a + 1 lies just past 'a' (position 1).
		int a = bean.getFontMetrics(new java.awt.Font("SansSerif", 0, 12)).charWidth('a');
		assertEquals(0, bean.getSpriteTextPos(11, 105));
		assertEquals(1, bean.getSpriteTextPos(10 + a + 1, 105));
		// With the focus on sprite 3, the typed 'd' lands after "abc", and key 8 takes it out
		// again.
		bean.setSpriteFocus(3);
		bean.setSpriteKey('d');
		bean.setMember(3);
		assertEquals("abcd", bean.getMemberText());
		bean.setSpriteKey(8);
		assertEquals("abc", bean.getMemberText());

		bean.setSprite(4);
		// The field's scrollbar sits at index 39 of the entry's objects; it starts at the top and
		// moves once setSpriteTextPos(6) asks for character 6, the line "4".
		Scrollbar scrollbar = (Scrollbar) bean.entries[4].objects[39];
		assertEquals(0, scrollbar.getValue());
		bean.setSpriteTextPos(6);
		assertTrue(scrollbar.getValue() > 0);
	}

	@Test
	public void playsAVideoSprite() throws Exception {
		BufferedImage [] frames = new BufferedImage[40];
		Arrays.fill(frames, Movie.fill(16, 16, 0x00ff00));
		FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "clip.imv"));
		out.write(Movie.video(10, true, frames));
		out.close();
		Movie.Bytes score = new Movie.Bytes().b(16).varint(100).varint(80);
		score.b(7).varint(1).varint(1).signed(50).signed(40).b(27);
		Movie.Bytes video = Movie.member(16, 16, 15, 0, 8, 8, 0).b(4).chars("clip");
		ImBean bean = open(new Movie().put(1, 0, score).put(8, 2, video).write(folder.getRoot(), "v"));
		// a caller opens the clip by setting the file name, as ImpVideoPpt does
		bean.setMember(1);
		// Setting the file name opens clip.imv in the temporary folder, next to the movie.
		bean.setMemberFileName("clip.imv");
		bean.setSprite(1);
		assertFalse(bean.isSpritePlaying());
		bean.setSpritePlaying(true);
		// Polls up to 500 times at 10 ms until the sprite's time reaches 200.
		for (int n = 0; n < 500 && bean.getSpriteTime() < 200; n++) {
			Thread.sleep(10);
		}
		assertTrue(bean.isSpritePlaying());
		assertTrue(bean.getSpriteTime() >= 200);
		bean.setSpriteVolume(100);
		// The sprite volume is handed to the audio of the video that member 1 opened.
		assertEquals(100, ((ImVideo) bean.getVideo(1)).audio.volume);
		bean.setSpritePlaying(false);
		assertFalse(bean.isSpritePlaying());
		// While paused, the time is set directly and reads back unchanged.
		bean.setSpriteTime(1000);
		assertEquals(1000, bean.getSpriteTime());
		bean.setSpritePlaying(true);
		assertTrue(bean.isSpritePlaying());
	}

	@Test
	public void keepsSizeAndMovieThroughExternalization() throws Exception {
		ImBean bean = open(movie("m"));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(bean);
		out.close();
		// The copy is read back without being shown, yet it reports the movie URL and the 200x150
		// stage as its preferred size.
		ImBean copy = (ImBean) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(bean.getMovie(), copy.getMovie());
		assertEquals(new Dimension(200, 150), copy.preferredSize());
	}

	@Test
	public void membersAreResourcesPastSevenAndMissingOnesReadEmpty() throws Exception {
		ImBean bean = open(movie("m"));
		bean.setMember(3);
		// Member 3 is part 10, so its text shows up at index 8 of getList(10) and its file name at
		// index 1.
		bean.setMemberText("xyz");
		assertEquals("xyz", bean.getList(10).valueAt(8));
		bean.setMemberFileName("f");
		assertEquals("f", bean.getList(10).valueAt(1));
		// Member 0 does not exist: the text, name and file name getters answer with empty strings,
		// and the colour getter with 0.
		bean.setMember(0);
		assertEquals("", bean.getMemberText());
		assertEquals("", bean.getMemberName());
		assertEquals("", bean.getMemberFileName());
		assertEquals(0, bean.getMemberTextColor());
	}

	@Test
	public void memberCopyGrowsTheDataWithSpareRoom() throws Exception {
		ImBean bean = open(movie("m"));
		// Member 2's entry (part 9) keeps its data length at index 7 and its offset in data[0] at
		// index 11; partSizes[0] is how much of data[0] is in use.
		int length = bean.getList(9).intAt(7);
		int end = bean.partSizes[0];
		int capacity = bean.data[0].length;
		bean.setMember(20);
		// Copying into member 20 appends the bytes at the old end, grows data[0] by their length
		// plus 5000 spare bytes, and gives the new entry (part 27) that end as its offset.
		bean.setMemberCopy(2);
		assertEquals(capacity + 5000 + length, bean.data[0].length);
		assertEquals(end + length, bean.partSizes[0]);
		assertEquals(end, bean.getList(27).intAt(11));
		int start = bean.getList(9).intAt(11);
		assertArrayEquals(Arrays.copyOfRange(bean.data[0], start, start + length),
			Arrays.copyOfRange(bean.data[0], end, end + length));
		bean.setMember(21);
		// The second copy fits in the spare room, so the array keeps its length and only the used
		// size grows by the length again.
		bean.setMemberCopy(2);
		assertEquals(capacity + 5000 + length, bean.data[0].length);
		assertEquals(end + 2 * length, bean.partSizes[0]);
		bean.setMember(22);
		// Member 30 has nothing to copy, so the data stays as it was.
		bean.setMemberCopy(30);
		assertEquals(end + 2 * length, bean.partSizes[0]);
	}

	@Test
	public void pickIsZeroOnAMiss() throws Exception {
		ImBean bean = open(movie("m"));
		// No sprite covers 195,5, so the pick is 0.
		bean.setPick(195, 5);
		assertEquals(0, bean.getPick());
	}
}
