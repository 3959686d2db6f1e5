/*
 * Tests the movie player end to end. Each test builds a movie in memory, with byte code from a
 * word notation made by code() and script(), writes it to a temporary folder and starts it through
 * ImPlayerTest. It then polls the player until a script has written its results as a list into
 * member 1. While polling, read() closes every error dialog the player opens and keeps its message
 * in reports, so tests can check both values and errors. JUnit makes a new instance per test, so
 * reports and dialogs start empty each time, and close() ends the started player after every test.
 */
package com.melrolin.v251;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Event;
import java.awt.Label;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImRantoTest {
	/**
	 * Gives each test a fresh folder for its movie files; goToAnotherMovieKeepsVariablesByName
	 * writes its second movie into the same folder as the first.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Starts players and gives access to the host frame, frame waits and pixel reads; close() ends
	 * the players it started.
	 */
	final ImPlayerTest players = new ImPlayerTest();
	/**
	 * Messages of error dialogs, in the order read() first saw them.
	 */
	final List<String> reports = new ArrayList<String>();
	/**
	 * Dialogs already reported, so each message is kept once even though read() meets the same
	 * window on many polls.
	 */
	final List<Window> dialogs = new ArrayList<Window>();

	@After
	public void close() {
		// Runs after every test, passed or failed, so no player outlives its test.
		players.close();
	}

	/** Opcode names by number; "?" is no opcode. */
	static final List<String> OPS = Arrays.asList(("? + and jz call ret sys ? & item line sub repl word / dup = ? >= go jmp > ? <= < mod"
		+ " * neg <> list plist new ? not or prop put void ? ? ? field frepl each end - rot member sound sprite ? param"
		+ " setparam global setglobal local setlocal ? zero").split(" "));

	/**
	 * Byte code from words: "text" (38; ' stands for "), a number 0..255 (40), #n a raw byte, an opcode name with
	 * its operand bytes after colons (call:handler:argc, sys:builtin:argc, list:n, local:n, ...).
	 */
	static Movie.Bytes code(String source) {
		Movie.Bytes out = new Movie.Bytes();
		// The quoted alternative is tried first, so spaces, colons and semicolons inside a text
		// stay in it; outside quotes, whitespace and ';' only separate words.
		Matcher m = Pattern.compile("\"([^\"]*)\"|[^\\s;]+").matcher(source);
		while (m.find()) {
			String [] word = m.group().split(":");
			if (m.group(1) != null) {
				// A text becomes 38, its length and its characters, so "ab" gives 38, 2, 'a', 'b'.
				out.b(38, m.group(1).length()).chars(m.group(1).replace('\'', '"'));
			} else if (word[0].matches("\\d+")) {
				// A plain number becomes 40 and its value, so 7 gives 40, 7.
				out.b(40, Integer.parseInt(word[0]));
			} else {
				// Otherwise the byte is the name's position in OPS, so call:150:1 gives 4, 150, 1;
				// "?" appears several times, so those numbers can only be written as #n.
				out.b(word[0].startsWith("#") ? Integer.parseInt(word[0].substring(1)) : OPS.indexOf(word[0]));
			}
			// The group(1) check stops a quoted text that contains colons from having its pieces
			// written as operand bytes.
			for (int i = 1; i < word.length && m.group(1) == null; i++) {
				out.b(Integer.parseInt(word[i]));
			}
		}
		return out;
	}

	/** A script resource from triples of event, parameter count and code; each handler has two locals. */
	static Movie.Bytes script(Object... handlers) {
		Movie.Bytes out = new Movie.Bytes();
		for (int i = 0; i < handlers.length; i += 3) {
			byte [] code = code((String) handlers[i + 2]).toByteArray();
			// Each header is 12 bytes: event, offset of the next handler, parameter count and a
			// local count of 2. A first handler with 10 code bytes therefore links to 22, and the
			// last links to 0.
			int next = i + 3 < handlers.length ? out.size() + 12 + code.length : 0;
			out.i32((Integer) handlers[i]).i32(next).u16((Integer) handlers[i + 1]).u16(2).bytes(code);
		}
		return out;
	}

	/** Code that writes the values of the ';'-separated parts, as a list, into member 1, and returns. */
	static String values(String parts) {
		// The list length is the count of ';'-separated parts, so "7 2 + ; 3 3 -" gives list:2; a
		// ';' inside quoted text would make the count too high.
		return parts + " list:" + parts.split(";").length + " 1 field end";
	}

	/**
	 * A movie of one waiting frame at 200 x 150 whose frame script (member 2) holds the handlers,
	 * with a text field as member 1 and globals a, b, c.
	 */
	static Movie movie(Object... handlers) {
		Movie.Bytes score = new Movie.Bytes().b(16).varint(200).varint(150).b(11, 20, 8, 0, 2, 27);
		// Resource 9 holds the handlers; tests add further scripts or members, or their own score,
		// with more put calls.
		return new Movie().put(1, 0, score).put(2, 0, Movie.names(new String [] {"a", "b", "c"}, new int[3]))
			.put(8, 8, Movie.text(180, 20, 3, 0, "-")).put(9, 0, script(handlers));
	}

	ImPlayer start(Movie movie, String name) throws Exception {
		// Writes the movie as a file named after the given name in the test's folder and starts
		// the player on that file.
		return players.start(movie.write(folder.getRoot(), name));
	}

	/** Plays the movie and returns what its scripts write into member 1. */
	String run(Movie movie) throws Exception {
		// '[' is the first character of the list that values() writes.
		return read(start(movie, "m"), "[");
	}

	/**
	 * Waits for member 1's text to start with the given text and returns it; error dialogs met on
	 * the way are closed and their messages kept in reports.
	 */
	String read(ImPlayer player, String start) throws InterruptedException {
		// Up to 1000 polls with 10 ms sleeps, about ten seconds, before failing.
		for (int n = 0; n < 1000; n++) {
			for (Window window : Window.getWindows()) {
				// Only dialogs owned by the host frame count.
				if (window instanceof ImDialog && window.getOwner() == players.host.frame) {
					if (window.isDisplayable() && !dialogs.contains(window)) {
						dialogs.add(window);
						// The message is the text of the dialog's first component, a Label.
						reports.add(((Label) ((ImDialog) window).getComponent(0)).getText());
					}
					// again each time: a dispose before show's modal loop began does not end it
					if (dialogs.contains(window)) {
						window.dispose();
					}
				}
			}
			// The tests treat this value as member 1's text, the one the scripts write through
			// field.
			Object text = player.lists[8].valueAt(8);
			if (text instanceof String && ((String) text).startsWith(start)) {
				return (String) text;
			}
			Thread.sleep(10);
		}
		// fail throws, so the return below is never reached; the message shows what member 1 held
		// at the end.
		fail("member 1 holds " + player.lists[8].valueAt(8));
		return null;
	}

	/** The pixel at x, y once it has the given colour, or after a second. */
	static int pixel(ImPlayer player, int x, int y, int rgb) throws InterruptedException {
		// Up to 100 tries of 10 ms. The last read is returned even without a match, so the
		// assertion shows the colour actually found.
		for (int n = 0; n < 100 && ImPlayerTest.pixel(player, x, y) != rgb; n++) {
			Thread.sleep(10);
		}
		return ImPlayerTest.pixel(player, x, y);
	}

	@Test
	public void scriptsComputeWriteMoveAndJump() throws Exception {
		Movie.Bytes score = new Movie.Bytes().b(16).varint(200).varint(150).b(18, 255, 255, 255, 11, 20);
		score.b(7, 1, 1).signed(10).signed(10).b(7, 2, 2).signed(20).signed(60).b(8, 0, 3, 17, 27, 8, 0, 0, 27);
		// Handler 38 passes global total to handler 150 and writes its text into member 1, then
		// puts 3 times total into property 11 of sprite 2; handler 47 in resource 11 sets total to
		// 6 * 7 = 42.
		Movie movie = new Movie().put(1, 0, score).put(2, 0, Movie.names(new String [] {"total"}, new int[1]))
			.put(3, 0, Movie.names(new String [] {"done"}, new int[] {3}))
			.put(8, 8, Movie.text(180, 20, 3, 0, "-")).put(9, 2, Movie.image(30, 30, 0xff0000))
			.put(10, 0, script(38, 0, "global:0 call:150:1 1 field 2 sprite 11 global:0 3 * put end",
				39, 0, "\"done\" void go end",
				150, 1, "\"Total \" param:0 & \", quarter \" & param:0 sys:95:1 4 / & \" \" & param:0 \"x\" list:2 & ret"))
			.put(11, 1, script(47, 0, "6 7 * setglobal:0 end"));
		ImPlayer player = start(movie, "job");
		ImPlayerTest.waitFor(player, 3);
		// sys:95 turns 42 into a float, so dividing by 4 gives 10.5 rather than 10; the last part
		// joins the list [42, "x"] by &.
		assertEquals("Total 42, quarter 10.5 [42, \"x\"]", read(player, "T"));
		// 126 is 42 * 3, put by handler 38 into field 11 of sprite 2.
		assertEquals(126, player.getEntryField(2, 11));
		assertEquals(0xff0000, pixel(player, 130, 70, 0xff0000));
		assertEquals(0xffffff, pixel(player, 25, 65, 0xffffff));
	}

	@Test
	public void arithmetic() throws Exception {
		// Traced: 7 2 / is 3, but after sys:95 it is 3.5; "7" 2 * converts the text to 14; -7 / 2
		// is -3 and -7 mod 2 is -1, so division truncates and mod keeps the dividend's sign; void
		// "x" & gives "x".
		assertEquals("[9, 3, 1, 14, 3.5, 5.0, 0, 0, -5, -1.5, 0, -3, -1, 5, 0, \"x\", \"ab\", \"12\"]", run(movie(38, 0, values(
			"7 2 + ; 7 2 / ; 7 2 mod ; \"7\" 2 * ; 7 sys:95:1 2 / ; \"2.5\" 2 * ; 3 3 - ; \"0.5\" 0 * ; 5 neg ; \"1.5\" neg ;"
			+ " zero ; 7 neg 2 / ; 7 neg 2 mod ; 5 neg sys:81:1 ; 3 3 - sys:81:1 ; void \"x\" & ; \"a\" \"b\" & ; \"1\" \"2\" &"))));
	}

	@Test
	public void comparisons() throws Exception {
		// Number-like texts compare as numbers, so "10" > "9" is 1; other texts ignore case, so
		// "abc" = "ABC" and "a" < "B" are both 1; void equals void and also 0.
		assertEquals("[1, 0, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 0]", run(movie(38, 0, values(
			"3 5 < ; 5 3 < ; \"10\" 9 > ; \"10\" \"9\" > ; \"1.5\" 2 < ; 2 sys:95:1 2 = ; \"abc\" \"ABC\" = ; \"abc\" \"ABD\" >= ;"
			+ " \"a\" \"B\" < ; \"[1, 2]\" sys:93:1 \"[1, 2]\" sys:93:1 = ; \"[1, 3]\" sys:93:1 \"[1, 2]\" sys:93:1 < ; void void = ; void \"a\" < ; void 0 = ;"
			+ " \"b\" void > ; 1 list:1 \"x\" list:1 ="))));
	}

	@Test
	public void chunks() throws Exception {
		// Chunk ranges count from 1, first to last: item 2 to 2 of "a,bb,c" is "bb" and 2 to 3 is
		// "bb,c"; a range running past the end is cut, 2 to 9 of "hello" giving "ello", while 9 to
		// 12 lies wholly past it and gives void.
		Movie movie = movie(38, 0, values("2 2 \"a,bb,c\" item sub ; 1 1 \"a,bb,c\" item sub ; 2 3 \"a,bb,c\" item sub ;"
			+ " 2 2 \"one\ntwo\" line sub ; 3 3 \"one two\tthree\" word sub ; 2 4 \"hello\" sub ; 2 9 \"hello\" sub ;"
			+ " 9 12 \"hello\" sub ; \"hello\" 2 4 sys:83:3 ; \"XY\" 2 3 \"hello\" repl ; \"XY\" 0 9 \"hello\" repl ;"
			+ " \"Z\" 2 2 \"a,bb,c\" item repl ; \"J\" 0 0 3 frepl \"ABC\" 1 3 3 frepl 3 sys:33:1 ; \"hello\" sys:108:1 ;"
			+ " \"A\" sys:84:1 ; 66 sys:119:1"));
		// The extra text resource holding "hello" is what the two frepl steps turn into "JABClo".
		assertEquals("[\"bb\", \"a\", \"bb,c\", \"two\", \"three\", \"ell\", \"ello\", void, \"ell\", \"hXYlo\", \"XY\","
			+ " \"a,Z,c\", \"JABClo\", 5, 65, \"B\"]", run(movie.put(10, 8, Movie.text(50, 20, 3, 0, "hello"))));
	}

	@Test
	public void lists() throws Exception {
		// Local 0 goes from [3, 1, 2] to [1, 2, 3], then gains 0 in front, 1 at the end and 9 at
		// position 2, loses position 1, and setting position 8 to 7 pads with void; it then counts
		// 8, position 2 is 1 and position 9 is void.
		assertEquals("[\"[3, 1, 2]\", \"[1, 2, 3]\", \"[0, 1, 2, 3]\", \"[0, 1, 2, 3, 1]\", \"[0, 9, 1, 2, 3, 1]\","
			+ " \"[9, 1, 2, 3, 1]\", \"[9, 1, 2, 3, 1, void, void, 7]\", 8, 1, void, 2, 0, \"[10:\"ten\", 20:\"twenty\"]\","
			+ " \"twenty\", 10, 2, \"[10:\"TEN\", 20:\"twenty\", 30:\"thirty\"]\", 6, 0]", run(movie(38, 0, values("3 1 2 list:3 dup setlocal:0 sys:133:1 ;"
			+ " local:0 sys:71:1 local:0 sys:133:1 ; local:0 0 sys:49:2 local:0 sys:133:1 ; local:0 1 sys:52:2 local:0 sys:133:1 ;"
			+ " local:0 2 9 sys:50:3 local:0 sys:133:1 ; local:0 1 sys:59:2 local:0 sys:133:1 ;"
			+ " local:0 8 7 sys:68:3 local:0 sys:133:1 ; local:0 sys:89:1 ; local:0 2 sys:98:2 ; local:0 9 sys:98:2 ;"
			+ " \"[5, 6, 7]\" sys:93:1 6 sys:100:2 ; local:0 42 sys:100:2 ; 10 \"ten\" 20 \"twenty\" plist:2 dup setlocal:1 sys:133:1 ;"
			+ " local:1 20 sys:97:2 ; local:1 \"ten\" sys:99:2 ; local:1 call:89:1 ;"
			+ " local:1 10 \"TEN\" sys:67:3 local:1 30 \"thirty\" sys:67:3 local:1 sys:133:1 ;"
			+ " local:0 void sys:100:2 ; local:1 \"none\" sys:99:2"))));
		// The only dialog comes from reading position 9 of the 8-element list.
		assertEquals(Arrays.asList("getAt out of range 8"), reports);
	}

	@Test
	public void valueAndString() throws Exception {
		String text = "[1, 'a b', [2, [3]], void, -4]";
		String keyed = "[10:'ten', 20:[1, 2], 30:void]";
		// Parsing with sys:93 or sys:137 and printing with sys:133 gives back the same text,
		// nested lists and void included; 3 made float and divided by 2 prints as "1.5".
		assertEquals(("['" + text + "', '" + keyed + "', 42, 2.5, 0.0, '3', '1.5']").replace('\'', '"'), run(movie(38, 0, values(
			"\"" + text + "\" sys:93:1 sys:133:1 ; \"" + keyed + "\" sys:137:1 sys:133:1 ; \"42\" sys:93:1 ;"
			+ " \"2.5\" sys:93:1 ; \"\" sys:93:1 ; 3 sys:133:1 ; 3 sys:95:1 2 / sys:133:1"))));
	}

	@Test
	public void rects() throws Exception {
		// The point 110, 25 lies on the right edge 110 and counts as outside (0), while 15, 25 is
		// inside (1); disjoint rects intersect to 0 0 0 0, and joining 0 0 0 0 with a rect returns
		// that rect unchanged.
		assertEquals("[\"[0:10, 1:20, 2:110, 3:220]\", \"[11:5, 12:6]\", \"[0:10, 1:20, 2:30, 3:40]\", 1, 0,"
			+ " \"[0:25, 1:25, 2:50, 3:50]\", 1, \"[0:1, 1:1, 2:20, 3:30]\", \"[0:5, 1:5, 2:20, 3:30]\"]", run(movie(38, 0, values(
			"10 20 110 220 sys:18:4 sys:133:1 ; 5 6 sys:125:2 sys:133:1 ; 10 20 sys:125:2 30 40 sys:125:2 sys:18:2 sys:133:1 ;"
			+ " 15 25 sys:125:2 10 20 110 220 sys:18:4 sys:102:2 ; 110 25 sys:125:2 10 20 110 220 sys:18:4 sys:102:2 ;"
			+ " 1 1 50 50 sys:18:4 25 25 99 99 sys:18:4 sys:104:2 sys:133:1 ;"
			+ " 1 1 5 5 sys:18:4 25 25 99 99 sys:18:4 sys:104:2 0 0 0 0 sys:18:4 = ;"
			+ " 1 1 10 10 sys:18:4 5 5 20 30 sys:18:4 sys:134:2 sys:133:1 ; 0 0 0 0 sys:18:4 5 5 20 30 sys:18:4 sys:134:2 sys:133:1"))));
	}

	@Test
	public void unknownOpcodesAndBuiltinsAreReported() throws Exception {
		// Each unknown opcode or handler is reported, and the code after it still runs, so 1, 2
		// and 3 still reach the list.
		assertEquals("[1, 2, 3, 1, 70]", run(movie(38, 0, values("#17 1 ; sys:65:0 2 ; call:66:0 3 ; #59 ; #128"))));
		assertEquals(Arrays.asList("opcode 17", "undefined handler 65", "undefined handler 66"), reports);
	}

	@Test
	public void objectsAndHandlers() throws Exception {
		// Handler 151 stores 7 in property 160 of the first object and returns it. The second
		// object gets the first as property 37, and handler 152, called on the second object,
		// still doubles 7 to 14.
		Movie movie = movie(38, 0, values("3 new 7 call:151:2 dup setlocal:0 160 prop ;"
			+ " 4 new dup setlocal:1 37 local:0 put local:1 call:152:1 ; local:1 call:153:1 ; 5 6 call:170:2"))
			.put(10, 10, script(151, 2, "param:0 160 param:1 put param:0 ret", 152, 1, "param:0 160 prop 2 * ret").u16(160).u16(1))
			.put(11, 10, script(153, 1, "\"b\" ret").u16(37).u16(1))
			.put(12, 1, script(170, 2, "sys:123:0 2 sys:122:1 param:0 param:1 - list:3 ret"));
		assertEquals("[7, 14, \"b\", [2, 6, -1]]", run(movie));
	}

	@Test
	public void goToAnotherMovieKeepsVariablesByName() throws Exception {
		// Movie two lists its globals as c, b, a, so its indices 2, 1 and 0 name a, b and c; it is
		// written to the same folder the first movie's go to "two" loads from.
		movie(38, 0, values("global:2 ; global:1 ; global:0")).put(2, 0, Movie.names(new String [] {"c", "b", "a"}, new int[3]))
			.write(folder.getRoot(), "two");
		// a = 5 and b = "x" survive the change because they are matched by name, not index, while
		// c was never set and reads void.
		assertEquals("[5, \"x\", void]", run(movie(38, 0, "5 setglobal:0 \"x\" setglobal:1 1 \"two\" go end")));
	}

	@Test
	public void frameAndMarkers() throws Exception {
		Movie.Bytes score = new Movie.Bytes().b(16).varint(200).varint(150).b(11, 20, 17, 8, 0, 2, 27, 8, 0, 0, 27, 27);
		// Labels a, b and c sit at frames 1, 3 and 4, and sys:96 reads 2. sys:112 gives 1 for 0,
		// gives 3 and 4 for 1 and 2, and gives 1 for -1. It holds 5 at the last label, 4, and
		// gives 0 for the unknown "zz".
		Movie movie = movie(38, 0, values("sys:96:0 ; 0 sys:112:1 ; 1 sys:112:1 ; 2 sys:112:1 ; 1 neg sys:112:1 ; 5 sys:112:1 ;"
			+ " \"c\" sys:112:1 ; \"zz\" sys:112:1 ; \"zz\" void go \"b\" void go sys:96:0"))
			.put(1, 0, score).put(3, 0, Movie.names(new String [] {"a", "b", "c"}, new int[] {1, 3, 4}));
		ImPlayer player = start(movie, "m");
		assertEquals("[2, 1, 3, 4, 1, 4, 4, 0, 3]", read(player, "["));
		// The go to the missing "zz" is reported without stopping the script, and the following go
		// to "b" makes sys:96 read 3.
		assertEquals(Arrays.asList("label not found zz 2"), reports);
		ImPlayerTest.waitFor(player, 3);
	}

	/** Hands the player an AWT 1.0 event, as its window does, and waits until a frame has taken a mouse event. */
	static void send(ImPlayer player, int id, int x, int y, int key, int modifiers) throws InterruptedException {
		player.handleEvent(new Event(player, 0, id, x, y, key, modifiers));
		// Waits up to five seconds while the player still flags a move, a pending click or a
		// release, and stops as soon as none is set.
		for (int n = 0; n < 500 && (player.mouseMoved || player.clickState == 2 || player.mouseReleased); n++) {
			Thread.sleep(10);
		}
	}

	@Test
	public void mouseAndKeys() throws Exception {
		byte [] image = Movie.image(40, 30, 0xff0000).toByteArray();
		image[10] = 4;
		String [] letters = {"E", "W", "L", "D"};
		Object [] handlers = new Object[15];
		for (int n = 0; n < 4; n++) {
			// Handlers for events 44, 46, 45 and 115 append E, W, L and D to global 0; the event
			// 43 handler below appends U, then writes its list.
			handlers[3 * n] = new int[] {44, 46, 45, 115}[n];
			handlers[3 * n + 1] = 0;
			handlers[3 * n + 2] = "global:0 \"" + letters[n] + "\" & setglobal:0 end";
		}
		handlers[12] = 43;
		handlers[13] = 0;
		handlers[14] = "global:0 \"U\" & setglobal:0 " + values("sys:116:0 ; sys:118:0 ; sys:85:0 ; sys:90:0 ; sys:117:0 ;"
			+ " 1 sys:128:1 ; 2 sys:128:1");
		// The frame script sets global 1 to 1, appends K on event 41 and writes its list on event
		// 42; resource 12 adds another event 43 handler that appends S.
		Movie movie = movie(40, 0, "1 setglobal:1 end", 41, 0, "global:0 \"K\" & setglobal:0 end", 42, 0, values("global:0 ;"
			+ " global:1 ; sys:105:0 ; sys:106:0 ; sys:86:0 ; sys:121:0")).put(10, 2, new Movie.Bytes().bytes(image))
			.put(11, 0, script(handlers)).put(12, 0, script(43, 0, "global:0 \"S\" & setglobal:0 end"))
			.put(1, 0, new Movie.Bytes().b(16).varint(200).varint(150).b(11, 20, 7, 1, 3).signed(20).signed(20)
			.b(7, 2, 3).signed(100).signed(20).b(8, 2, 5, 8, 0, 2, 27));
		ImPlayer player = start(movie, "m");
		ImPlayerTest.waitFor(player, 1);
		send(player, Event.MOUSE_MOVE, 30, 25, 0, 0);
		send(player, Event.MOUSE_DOWN, 30, 25, 0, 0);
		send(player, Event.MOUSE_UP, 30, 25, 0, 0);
		// This list comes from the U handler and starts with the mouse location 30, 25.
		assertEquals("[30, 25, 1, 1, 3, 1, 0]", read(player, "[30"));
		send(player, Event.MOUSE_MOVE, 150, 100, 0, 0);
		send(player, Event.MOUSE_UP, 110, 25, 0, 0);
		send(player, Event.KEY_PRESS, 0, 0, 'a', Event.CTRL_MASK);
		send(player, Event.KEY_RELEASE, 0, 0, 'a', Event.CTRL_MASK);
		// "EWDWUWLSK" records the order in which the handlers ran over all events sent; the key
		// then reads as "a", code 97, with 1 for the control flag.
		assertEquals("[\"EWDWUWLSK\", 1, \"a\", 97, 1, 0]", read(player, "[\""));
	}

	@Test
	public void soundsAndSprites() throws Exception {
		Movie.Bytes score = new Movie.Bytes().b(16).varint(200).varint(150).b(18, 255, 255, 255, 11, 20, 7, 2, 4).signed(20)
			.signed(60).b(8, 0, 2, 17, 7, 2, 4).signed(100).signed(60).b(8, 0, 0, 27);
		// Member 5 put into property 13 of sprite 2 reads back as 5 from property 14, and property
		// 11 reads 20; the sys:63 call with 3 raises the "sound 3" dialog.
		Movie movie = movie(38, 0, values("1 3 sys:63:2 1 sys:131:1 ; 2 sys:131:1 ; 1 0 sys:63:2 1 sys:131:1 ; 3 sys:131:1 ;"
			+ " 2 1 sys:64:2 2 sprite 13 5 member put 2 sprite 12 90 put 2 sprite 14 prop ; 2 sprite 11 prop"))
			.put(1, 0, score).put(10, 0, new Movie.Bytes().b(8).varint(8000).bytes(new byte[8000]))
			.put(11, 2, Movie.image(30, 30, 0xff0000)).put(12, 2, Movie.image(30, 30, 0x0000ff));
		ImPlayer player = start(movie, "m");
		assertEquals("[1, 0, 0, 0, 5, 20]", read(player, "["));
		assertEquals(Arrays.asList("sound 3"), reports);
		ImPlayerTest.waitFor(player, 2);
		// Once frame 2 is reached, blue is expected at 25, 95 and white at 105, 65.
		assertEquals(0x0000ff, pixel(player, 25, 95, 0x0000ff));
		assertEquals(0xffffff, pixel(player, 105, 65, 0xffffff));
	}
}
