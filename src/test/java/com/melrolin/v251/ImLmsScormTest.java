/*
 * Tests ImLmsScorm, the class the LMS parameter names, against a Page that registers itself as
 * JSObject.page and answers the SCORM calls through its API object, recording each call. The first
 * test plays a movie twice with lms.file set: the first run's stop saves the frame and the status,
 * and the second run resumes there. The other two tests call start, checkpoint and stop directly.
 * close() clears JSObject.page and lms.file, so no test sees another's page or data file.
 */
package com.melrolin.v251;

import static org.junit.Assert.assertEquals;

import java.awt.Event;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import netscape.javascript.JSObject;

public class ImLmsScormTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	ImPlayerTest run = new ImPlayerTest();

	@After
	public void close() {
		run.close();
		JSObject.page = null;
		System.clearProperty("lms.file");
	}

	/** A page whose API object (none if init is null) answers LMSInitialize with init and records each call. */
	static final class Page extends JSObject {
		final List<String> calls = new ArrayList<String>();
		final JSObject api;

		Page(final String init) {
			api = init == null ? null : new JSObject() {
				public Object call(String name, Object [] args) {
					calls.add(name + Arrays.toString(args));
					// start returns what LMSGetValue answers, which is why it gives "12" below;
					// every other call answers "true".
					return name.equals("LMSInitialize") ? init : name.equals("LMSGetValue") ? "12" : "true";
				}
			};
			// The newest Page becomes the page, replacing any earlier one.
			page = this;
		}

		public Object getMember(String name) {
			// parent answers with the page itself, API with the API object if there is one, and
			// any other name with "undefined".
			return name.equals("API") && api != null ? api : name.equals("parent") ? this : "undefined";
		}
	}

	static String saved(File data) throws Exception {
		Properties p = new Properties();
		InputStream in = new FileInputStream(data);
		p.load(in);
		in.close();
		return p.getProperty("cmi.suspend_data") + " " + p.getProperty("cmi.core.lesson_status");
	}

	static void click(ImPlayer player) {
		player.handleEvent(new Event(player, Event.MOUSE_UP, null));
	}

	@Test
	public void aSecondRunResumesWhereTheFirstStopped() throws Exception {
		File data = new File(folder.getRoot(), "lms.properties");
		System.setProperty("lms.file", data.getPath());
		Movie.Bytes score = new Movie.Bytes();
		score.b(16).varint(200).varint(150).b(11).varint(30);
		for (int n = 1; n <= 4; n++) {
			score.b(7).varint(1).varint(1).signed(20 * n).signed(20);
			if (n % 2 == 1) {
				score.b(21).varint(0); // frames 1 and 3 wait for a click
			}
			score.b(n == 4 ? 27 : 17);
		}
		File movie = new Movie().put(1, 0, score).put(8, 2, Movie.member(20, 20, 9, 0, 0, 0, 0))
			.write(folder.getRoot(), "lesson");
		ImPlayer player = run.start(movie, "LMS=com.melrolin.v251.ImLmsScorm");
		ImPlayerTest.waitFor(player, 1);
		click(player);
		ImPlayerTest.waitFor(player, 3);
		run.close();
		// The first run stopped at frame 3 with the lesson unfinished, so "3" is saved as suspend
		// data with status incomplete.
		assertEquals("3 incomplete", saved(data));

		JSObject.page = null; // a new page: its data model comes from lms.file
		player = run.start(movie, "LMS=com.melrolin.v251.ImLmsScorm");
		ImPlayerTest.waitFor(player, 3); // not resumed, it would wait at frame 1 for a click
		click(player);
		ImPlayerTest.waitFor(player, 4);
		for (int n = 0; n < 500 && !player.finished; n++) {
			Thread.sleep(10);
		}
		run.close();
		assertEquals("4 completed", saved(data));
	}

	@Test
	public void checkpointReportsStatusDataAndSessionTime() {
		Page page = new Page("true");
		ImLmsScorm lms = new ImLmsScorm();
		assertEquals("12", lms.start(null));
		// 3723500 ms is 1 h 2 min 3.5 s and shows as 01:02:03 with the half second dropped; 100
		// hours keep all three hour digits.
		long [] elapsed = {-60000, 3723500, 100 * 3600000L}; // a clock set back counts as 0
		String [] shown = {"00:00:00", "01:02:03", "100:00:00"};
		for (int i = 0; i < 3; i++) {
			page.calls.clear();
			lms.startTime = System.currentTimeMillis() - elapsed[i];
			lms.checkpoint(i == 1, "7");
			assertEquals("[LMSSetValue[cmi.core.lesson_status, " + (i == 1 ? "completed" : "incomplete")
				+ "], LMSSetValue[cmi.suspend_data, 7], LMSSetValue[cmi.core.session_time, " + shown[i]
				+ "], LMSCommit[]]", page.calls.toString());
		}
	}

	@Test
	public void nothingIsReportedWithoutAnOpenSession() {
		Page page = new Page(null);
		ImLmsScorm lms = new ImLmsScorm();
		assertEquals("", lms.start(null));
		lms.checkpoint(true, "3");
		lms.stop();

		page = new Page("false");
		assertEquals("", lms.start(null));
		lms.checkpoint(true, "3");
		lms.stop();
		// When LMSInitialize answers "false" the session stays closed, and the checkpoint and stop
		// that follow send nothing.
		assertEquals("[LMSInitialize[]]", page.calls.toString());

		page = new Page("true");
		lms.start(null);
		lms.stop();
		// Once LMSFinish has gone out, the second stop and the later checkpoint send nothing.
		lms.stop();
		lms.checkpoint(false, "2");
		assertEquals("[LMSInitialize[], LMSGetValue[cmi.suspend_data], LMSFinish[]]", page.calls.toString());
	}
}
