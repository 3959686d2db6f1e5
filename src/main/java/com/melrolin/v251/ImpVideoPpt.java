/*
 * Plays a scripted presentation that combines a menu of headings and subentries drawn as stage
 * sprites, a video clip, a slide movie in a child bean, and a transcript with highlighting and
 * search. init finds named sprites on the UI stage, with fixed fallback positions when a sprite is
 * missing. start launches the thread whose run reads the ".txt" script into nodes, resolves slide
 * frames and restores saved progress, then polls buffered input and video time on every tick.
 * handleEvent only records keys, pointer positions and scroll values in fields that run consumes
 * later. seek moves current, highlights the menu entry, positions slide and video, and sets the
 * next node's thresholds that advance relies on.
 */
package com.melrolin.v251;

import java.awt.Cursor;
import java.awt.Event;
import java.awt.Point;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class ImpVideoPpt extends ImBean
	implements Runnable {

/**
 * These colors are static, so loadHighlightColors overwrites them for every instance whenever the
 * stage supplies a "_transcript_highlight" color.
 */
static int menuHighlightColor = 0x00FFFF00;
static int menuDoneColor = 0x00C0C0FF;

static int	transcriptHighlightColor = 0x00FFFF00;
static int	transcriptSearchColor = 0x00C0C0FF;
static int	transcriptColor = 0x00FFFFFF;
static int	menuColor = 0x00FFFFFF;

/**
 * When set, jumpTo refuses a forward jump to a node that is not yet done, and menu clicks in run
 * apply the same rule.
 */
boolean		oneWay;
/**
 * Added to the vertical position of text sprites; init sets it to -2 when getJavaVersion reports
 * 103 or more.
 */
int		boundsOffset;
int		bulletMember;
int		contractMember;
int		nextMember;
int		highlightIndex;
int		completedCount;
String		fileName;
int		slideTarget;
/**
 * Filled by handleEvent and drained by run; the guard keeps keyCount below length - 1, so at most
 * 19 keys wait at once.
 */
int[]		keyBuffer = new int[20];
int		keyCount;
int		groupSprite;
String		suspendData;
boolean		loop;
boolean		isMac;
int		visibleCount;
int		lastScrollIndex;
int		scrollTop;
int		baseX;
int		baseY;
int		listHeight;
int		scrollbarOffsetX;
int		menuStart;
boolean		needsUpdate;
int		mouseX;
int		mouseY;
long		lastMoveTime;
boolean		paused;
Object		hoverTarget;
int		pointerX;
int		pointerY;
ImBean		slideBean;
boolean		atEnd;
int		slideX;
int		slideY;
String		baseUrl;
int		hoverSprite;
String		hoverName;
String		lowerScript;
String		scriptText;
Scrollbar	scrollbar;
boolean		textScrolled;
/**
 * Pairs of (end position of a result block in the search text, node index), appended by addHit and
 * read by seekHit.
 */
int[]		searchHits = new int[2];
int		searchMember;
int		hitCount;
boolean		searching;
TextField	searchField;
int		searchX;
int		searchY;
String		speedName;
int		speedSprite;
int		speedHeight;
int		speedMenuSprite;
String[]	speedNames = {"still", "64", "128"};
boolean		hasSpeed;
int		nextSprite;
boolean		demo;
StringBuffer	timeBuffer;
int		statusMember;
Thread		thread;
boolean		running;
int		nextStep;
int		timeMember;
int		lastTime;
boolean		tooltipShown;
int		tooltipSprite;
/**
 * Script nodes in file order; level 0 is a heading, level 1 a subentry, and level 2 a timing node
 * that has no menu row.
 */
ImpVideoPptNode[] nodes;
/**
 * Index of the node being played; it is changed only by seek and by the restore loop in run.
 */
int		current;
int		count;
String		timeSuffix;
int		transcriptMember;
int		transcriptSprite;
int		version;
URL		codeBase;
String		lastVideo;
int		videoMember;
int		videoSprite;
boolean		volumeDrag;
int		volumeSprite;
int		volumeMax;
int		volumeMin;
int		nextTime;
boolean		busy;

//-----------------------------------------------------------------------------
private final void changeMember(String memberName) {
	setSpriteMember(memberName);
	hoverSprite = 0;
	if (tooltipShown) {
		tooltipShown = false;
		setSprite(tooltipSprite);
		setSpriteLocH(-1000);
	}
	needsUpdate = true;
}

//-----------------------------------------------------------------------------
private final void restoreEntryColor(int index) {
	// Out-of-range indexes are ignored, so a caller may pass a stale or unset highlightIndex.
	if (index >= 0 && index < count) {
		setEntryColor(index, nodes[index].color);
	}
}

private final void setEntryColor(int index, int color) {
	setMember(nodes[index].textMember);
	setMemberTextColor(color);
}

/**
 * Commands are named after the clicked member; the 9-character "_rollover" suffix is stripped, so
 * a sprite showing its rollover runs the same command.
 */
private final void runCommand(int sprite, String name) {
	String s = name.toLowerCase();
	if (s.endsWith("_rollover"))
		s = s.substring(0, s.length() - 9);
	if (s.equals("back")) {
		int index2 = current - 1;
		if (index2 < 0)
			index2 = 0;
		jumpTo(index2);
	} else if (s.equals("contract") || s.equals("expand")) {
		for (int i = 0; i < count; i++) {
			ImpVideoPptNode node = nodes[i];
			// The clicked sprite is a heading's bullet, which directly follows its text sprite,
			// hence sprite - 1.
			if (node.textSprite == sprite - 1) {
				setSprite(sprite);
				boolean wasExpanded = node.expanded;
				if (wasExpanded) {
					changeMember("expand");
					node.expanded = false;
				} else {
					changeMember("contract");
					node.expanded = true;
				}
				int num = 0;
				// Counts only the level 1 rows up to the next heading, because those are the rows
				// that appear or disappear. The shared i then ends the outer loop through the
				// break.
				for (i++; i < count; i++) {
					node = nodes[i];
					if (node.level == 0) break;
					if (node.level == 1) num++;
				}
				if (num != 0) {
					if (wasExpanded)
						visibleCount = visibleCount - num;
					else
						visibleCount = visibleCount + num;
					refreshList(lastScrollIndex);
				}
				break;
			}
		}
	} else if (s.equals("forward")) {
		if (current < count - 1)
			jumpTo(current + 1);
	} else if (s.equals("mute")) {
		setSprite(volumeSprite);
		int x, volume;
		// The knob at the minimum (volumeMax - 42) means muted, so a click restores full volume
		// 255 at the maximum; anywhere else it drops to the minimum with volume 0.
		if (getSpriteLocH() == volumeMax - 42) {
			x = volumeMax;
			volume = 255;
		} else {
			x = volumeMax - 42;
			volume = 0;
		}
		setSpriteLocH(x);
		setSprite(videoSprite);
		setSpriteVolume(volume);
	} else if (s.equals("next")) {
		// Skips level 2 timing nodes so the jump lands on the next menu row.
		for (int i = current + 1; i < count; i++) {
			if (nodes[i].level < 2) {
				jumpTo(i);
				break;
			}
		}
	} else if (s.equals("pause")) {
		if (paused)
			resume();
		else
			pause();
	} else if (s.equals("play")) {
		resume();
	} else if (s.equals("previous")) {
		// Searches back from current - 1 for the nearest menu entry; from node 0 it stays at 0.
		int i = current - 1;
		if (i < 0)
			i = 0;
		for (; i >= 0; i--) {
			if (nodes[i].level < 2) {
				jumpTo(i);
				break;
			}
		}
	} else if (s.equals("search")) {
		if (searchField != null)
			searchText(searchField.getText());
		else {
			setMember(searchMember);
			searchText(getMemberText());
		}
	} else if (s.equals("speed")) {
		// Finds the index of the current speed. A click in the top half of the sprite steps
		// forward and one in the bottom half steps back, with wraparound: with three names at
		// "128" (index 2), a top-half click gives 3, which wraps to 0, "still".
		int i = 0;
		for (; i < speedNames.length; i++) {
			if (speedName.equals(speedNames[i]))
				break;
		}
		setSprite(sprite);
		if ((pointerY - getSpriteLocV()) <= (speedHeight >> 1))
			i++;
		else
			i--;
		if (i < 0)
			i = speedNames.length - 1;
		else if (i >= speedNames.length)
			i = 0;
		if (i >= 0 && i < speedNames.length) {
			setSpeedText(speedNames[i]);
			// Replaying the current node rebuilds the video file name with the new speed.
			jumpTo(current);
		}
	} else if (s.equals("volume")) {
		volumeDrag = true;
	} else if (s.equals("still")) {
		selectSpeed("still", "still");
	} else if (s.equals("64k")) {
		selectSpeed("64", "64k");
	} else if (s.equals("128k")) {
		selectSpeed("128", "128k");
	}
}

//-----------------------------------------------------------------------------
final void setHandCursor() {

	busy = false;
	if (version >= 101)
		setCursorType(2);
}

final void setDefaultCursor() {

	busy = false;
	if (version >= 101)
		setCursorType(0);
}

// 0: default cursor, 1: wait cursor, 2: hand cursor
final void setCursorType(int type) {

	try {
		if (type == 0) {
			setCursor(Cursor.getDefaultCursor());
		} else if (type == 1) {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		} else if (type == 2) {
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}
	} catch (Throwable t) {}
}

final void showSeeking() {

	setMember(statusMember);
	setMemberText("status: seeking");
	if (version >= 101)
		setCursorType(1);
}

public final void destroy() {

	stop();
	super.destroy();
	if (slideBean != null)
		slideBean.destroy();
}

//-----------------------------------------------------------------------------
private int findSprite(String name) {

	int i, number;

	setMemberName(name);
	number = getMember();
	if (number <= 0)
		return 0;
	for (i = 1; i < 100; i++) {
		setSprite(i);
		if (number == getSpriteMemberNum())
			return i;
	}
	return 0;
}

/**
 * Only records input for run to act on, and returns false so the event continues its normal
 * handling.
 */
public final boolean handleEvent(Event event) {

	switch (event.id) {

	case Event.KEY_PRESS:
	case Event.KEY_ACTION:
		// With a TextField present, typing goes to the field, so only Enter keys are buffered;
		// they trigger the search.
		if (keyCount < keyBuffer.length - 1 && (searchField == null || event.key == Event.ENTER || event.key == 13))
			keyBuffer[keyCount++] = event.key;
		break;

	case Event.MOUSE_DOWN:
		hoverTarget = event.target;
		pointerX = event.x;
		pointerY = event.y;
		needsUpdate = true;
		break;

	case Event.MOUSE_UP:
		volumeDrag = false;
		break;

	case Event.MOUSE_MOVE:
	case Event.MOUSE_ENTER:
	case Event.MOUSE_EXIT:
		hoverTarget = event.target;
		mouseX = event.x;
		mouseY = event.y;
		needsUpdate = true;
		break;

	case Event.MOUSE_DRAG:
		if (volumeDrag) {
			pointerX = event.x;
			pointerY = event.y;
		}
		break;

	case Event.SCROLL_LINE_UP:
	case Event.SCROLL_LINE_DOWN:
	case Event.SCROLL_PAGE_UP:
	case Event.SCROLL_PAGE_DOWN:
	case Event.SCROLL_ABSOLUTE:
		if (event.target == scrollbar) {
			// The scrollbar's value is the top row; run compares it with lastScrollIndex and
			// redraws the list when it differs.
			scrollTop = ((Integer) event.arg).intValue();
			break;
		}
		// Scroll events from any other component count as transcript scrolling, which run answers
		// by refreshing scrollbars.
		textScrolled = true;
		break;

	default:
		break;
	}
	return false;
}

//-----------------------------------------------------------------------------
public final void init() {

	version = getJavaVersion();
	if (version >= 103)
		boundsOffset = -2;
	else
		boundsOffset = 0;
	try	{
		isMac = System.getProperty("os.name").startsWith("Mac");
	} catch (Throwable t) {}

	timeBuffer = new StringBuffer();
	nodes = new ImpVideoPptNode[100];
	count = 0;
	lastVideo = "";
	String uiName = null;
	boolean multipleSpeeds = true;
	if (demo) {
		baseUrl = "file:///c:/devuser/impvideoppt/";
		try	{
			codeBase = new URL(baseUrl);
		} catch (MalformedURLException e) {
			codeBase = null;
			println ("bad url " + e);
		}
		fileName = "siebelcti";
		speedName = "64";
		uiName = "siebelmenu";
	} else {
		codeBase = getCodeBase();
		fileName = getParameter("FILE");
		if (fileName == null) {
			showError("Missing FILE parameter in HTML");
			return;
		}
		loadLms(getParameter("LMS"));
		uiName = getParameter("UI");
		// baseUrl is the directory part of FILE including the slash, e.g. "course/intro" gives
		// "course/"; it prefixes relative links and video paths.
		int slash = fileName.lastIndexOf("/");
		if (slash != -1)
			baseUrl = fileName.substring(0, slash + 1);
		else
			baseUrl = "";
		loop = getParameter("LOOP") != null;
		oneWay = getParameter("ONEWAY") != null;

		// A comma list replaces speedNames. "64,128" yields {"64","128"}, and a trailing comma
		// ends the list without an empty name. A single value without a comma turns the speed
		// choice off.
		speedName = getParameter("SPEED");
		if (speedName != null) {
			int marker = speedName.indexOf(',');
			if (marker == -1)
				multipleSpeeds = false;
			else {
				int speedCount = 0;
				int start = 0;
				do	{
					String[] newNames = new String[speedCount + 1];
					System.arraycopy(speedNames, 0, newNames, 0, speedCount);
					speedNames = newNames;
					speedNames[speedCount++] = speedName.substring(start, marker);
					start = marker + 1;
					marker = speedName.indexOf(',', start);
					if (marker == -1)
						marker = speedName.length();
				} while (start < marker);
			}
		}
		// Without DEFSPEED, the middle of three speeds is the default, otherwise the first.
		if (multipleSpeeds) {
			speedName = getParameter("DEFSPEED");
			if (speedName == null) {
				if (speedNames.length == 3)
					speedName = speedNames[1];
				else
					speedName = speedNames[0];
			}
		}
	}
	show();
	if (uiName == null)
		uiName = "oncuemenu";
	setAutoUpdate(false);
	setMovieURL(codeBase, uiName);

	// "_menu_text" is the template member; menu entries get copies in the members after menuStart,
	// starting at sprite nextSprite. The fallbacks are sprite 25 and member 50.
	nextSprite = findSprite("_menu_text");
	if (nextSprite == 0) {
		nextSprite = 25;
		menuStart = 50;
	} else {
		menuStart = getMember();
		setMemberText("");
	}
	nextMember = menuStart + 1;
	pointerX = -1;
	setMemberName("contract");
	contractMember = getMember();
	setMemberName("_menubullet");
	bulletMember = getMember();
	if (bulletMember == 0)
		bulletMember = contractMember;

	speedSprite = findSprite("speed");
	hasSpeed = speedSprite != 0;
	// A "speed" sprite means a text selector whose "_speed" text member sits in the next channel;
	// otherwise image members "still", "64k" and "128k" are swapped on one sprite.
	if (hasSpeed) {
		if (multipleSpeeds) {
			speedHeight = getMemberHeight();
			setSpeedText(speedName);
			int memberHeight = getMemberHeight();
			setSprite(speedSprite + 1);
			// Moves the text sprite by the difference between the speed member's height and the
			// "_speed" text height.
			setSpriteLocV(getSpriteLocV() + (speedHeight - memberHeight));
		} else {
			setSpriteMemberNum(0);
			setSprite(speedSprite + 1);
			setSpriteMemberNum(0);
		}
	} else {
		speedSprite = findSprite("64k");
		if (speedSprite == 0) {
			speedSprite = 14;
			setSprite(speedSprite);
		}
		if (multipleSpeeds) {
			if (speedName.equals("128"))
				setSpriteMember("128k");
			else if (speedName.equals("still"))
				setSpriteMember("still");
			speedHeight = getMemberHeight();
		} else
			setSpriteMemberNum(0);
		speedMenuSprite = findSprite("speedmenu");
	}

	// The "_ppt" placeholder only supplies the slide bean's position and is then blanked with
	// member 0.
	int num = findSprite("_ppt");
	if (num == 0) {
		slideX = 245;
		slideY = 179;
	} else {
		slideX = getSpriteLocH();
		slideY = getSpriteLocV();
		setSpriteMemberNum(0);
	}
	slideBean = new ImBean();
	add(slideBean);
	// When not on a Mac, a TextField replaces the stage's search member.
	boolean useTextField = !isMac;
	int fieldWidth, fieldHeight;
	num = findSprite("_search");
	if (num == 0) {
		if (!useTextField)
			showError("Cannot find _search");
		searchX = 598;
		searchY = 11;
		fieldWidth = 118;
		fieldHeight = 18;
	} else {
		searchMember = getMember();
		searchX = getSpriteLocH();
		searchY = getSpriteLocV();
		fieldWidth = getMemberWidth();
		fieldHeight = getMemberHeight();
		if (useTextField)
			setSpriteMemberNum(0);
	}
	if (useTextField) {
		searchField = new TextField();
		searchField.resize(fieldWidth, fieldHeight);
		add(searchField);
		searchField.requestFocus();
	}
	findSprite("_status");
	statusMember = getMember();
	if (statusMember == 0)
		statusMember = 14;
	else
		setSpriteLocV(getSpriteLocV() + boundsOffset);
	findSprite("_time");
	timeMember = getMember();
	if (timeMember == 0)
		timeMember = 15;
	else
		setSpriteLocV(getSpriteLocV() + boundsOffset);
	// The "_toc" placeholder gives the menu area: origin, width (where the scrollbar goes) and
	// height.
	if (findSprite("_toc") == 0) {
		baseX = 21;
		baseY = 42;
		scrollbarOffsetX = 191;
		listHeight = 480;
	} else {
		baseX = getSpriteLocH();
		baseY = getSpriteLocV();
		scrollbarOffsetX = getMemberWidth();
		listHeight = getMemberHeight();
		setSpriteMemberNum(0);
	}
	scrollbar = new Scrollbar(Scrollbar.VERTICAL);
	scrollbar.setLineIncrement(1);
	scrollbar.setPageIncrement(10);
	scrollbar.resize(16, listHeight);
	scrollbar.show(false);
	add(scrollbar);
	// The scrollbar keeps the full height, but the visible list is cut to whole 18-pixel rows: 480
	// becomes 468, i.e. 26 rows.
	listHeight = listHeight / 18 * 18;
	lastScrollIndex = 0;
	scrollTop = 0;
	transcriptSprite = findSprite("transcript");
	transcriptMember = getMember();
	setMemberText("");
	num = findSprite("_video");
	if (num == 0) {
		videoMember = 2;
		videoSprite = 2;
	} else {
		videoMember = getMember();
		videoSprite = num;
	}
	volumeSprite = findSprite("volume");
	volumeMax = getSpriteLocH();
	// The volume knob travels 42 pixels left of its starting position, which is full volume.
	volumeMin = volumeMax - 42;
	validate();
	if (!useTextField)
		requestFocus();
	loadHighlightColors();
}

/**
 * A zero "_transcript_highlight" color leaves all the defaults; otherwise all six colors are read
 * from stage members.
 */
private final void loadHighlightColors() {
	setMemberName("_transcript_highlight");
	int newColor = getMemberTextColor();
	if (newColor == 0)
		return;
	transcriptHighlightColor = newColor;

	setMember(transcriptMember);
	transcriptColor = getMemberTextColor();

	setMemberName("_transcript_search");
	transcriptSearchColor = getMemberTextColor();

	setMember(menuStart);
	menuColor = getMemberTextColor();

	setMemberName("_menu_highlight");
	menuHighlightColor = getMemberTextColor();

	setMemberName("_menu_done");
	menuDoneColor = getMemberTextColor();
}

//-----------------------------------------------------------------------------
public final void layout() {

	if (slideBean != null)
		slideBean.move(slideX, slideY);
	if (searchField != null)
		searchField.move(searchX, searchY);
	if (scrollbar != null)
		scrollbar.move(baseX + scrollbarOffsetX, baseY);
}

/**
 * Builds one character per node, 'd' for done and 'u' for not, with current in upper case: three
 * nodes with node 0 done and current 1 give "dUu". run reads the same letters back from
 * suspendData.
 */
final void reportState() {

	if (lms == null)
		return;
	int index;
	int max = count;
	char[] chars = new char[max];
	for (index = 0; index < max; index++) {
		if (nodes[index].done)
			chars[index] = 'd';
		else
			chars[index] = 'u';
	}
	if (current < max)
		chars[current] = Character.toUpperCase(chars[current]);
	lms.checkpoint(completedCount == max, new String(chars));
}

//-----------------------------------------------------------------------------
private final void refreshList(int scrollPosition) {
	int i, sprite, y, level, order, topIndex, topY, rows;
	boolean expanded;
	ImpVideoPptNode node;

	setAutoUpdate(false);
	expanded = true;
	topIndex = visibleCount - 1;
	topY = 0;
	y = 0;
	rows = 0;
	for (i = 0; i < count; i++) {
		node = nodes[i];
		level = node.level;
		if (level < 2) {
			if (!expanded && level != 0)
				node.rowY = -1000;
			else {
				// order briefly holds the row height here.
				order = node.rowHeight;
				if (rows == scrollPosition) {
					topIndex = i;
					topY = y;
				}
				node.rowY = y;
				y += order;
				rows++;
				if (level == 0)
					expanded = node.expanded;
			}
		} else
			node.rowY = -1000;
	}
	order = y - topY;
	// Example: 18-pixel rows, listHeight 468, 30 rows, scrollPosition 28 leaves 36 pixels below
	// the top; 24 earlier rows are added to reach 468, so scrollPosition becomes 4.
	while (topIndex > 0 && order < listHeight) {
		node = nodes[--topIndex];
		if (node.rowY >= 0) {
			order += node.rowHeight;
			if (order <= listHeight) {
				topY -= node.rowHeight;
				scrollPosition--;
			}
		}
	}
	rows = 0;
	for (i = 0; i < count; i++) {
		node = nodes[i];
		if (node.level >= 2)
			continue;
		order = node.rowY - topY;
		if (order >= 0 && order < listHeight) {
			rows++;
			order += baseY;
		} else
			order = -1000;
		node.rowY = order;
		sprite = node.textSprite;
		// Sprites follow addNode's order: text (with boundsOffset), the bullet for headings only,
		// then the fading line placed at the row's bottom edge.
		setSprite(sprite++);
		setSpriteLocV(order + boundsOffset);
		if (node.level == 0) {
			setSprite(sprite++);
			setSpriteLocV(order);
		}
		setSprite(sprite);
		setSpriteLocV(order + node.rowHeight);
	}
	// Value is the top row, the visible amount is the rows on screen, and the range spans all
	// visible menu rows; the bar shows only when scrolled or overfull.
	scrollbar.setValues(scrollPosition, rows, 0, visibleCount);
	scrollbar.show(scrollPosition != 0 || visibleCount > rows);
	setAutoUpdate(true);
}

/**
 * Counts the menu rows shown above index, leaving out subentries of collapsed headings and all
 * level 2 nodes; seek uses it as the scroll row.
 */
private int countVisibleBefore(int index) {
	int i, rows;
	ImpVideoPptNode node;
	boolean expanded = true;
	rows = 0;
	for (i = 0; i < count; i++) {
		if (i == index) break;
		node = nodes[i];
		if (node.level == 0) {
			expanded = node.expanded;
			rows++;
		} else if (node.level == 1 && expanded)
			rows++;
	}
	return rows;
}

//-----------------------------------------------------------------------------
private final void updateHover() {
	// With no new mouse input, a tooltip with hoverName appears once the pointer has rested over a
	// rollover sprite for more than 1000 ms, kept at least 40 pixels from the right edge.
	if (!needsUpdate) {
		if (hoverSprite != 0 && !tooltipShown) {
			if ((System.currentTimeMillis() - lastMoveTime) > 1000) {
				setSprite(tooltipSprite);
				setMember(getSpriteMemberNum());
				setMemberText(hoverName);
				setSpriteLocV(mouseY - 20);
				int tooltipX = getBounds().width - 40;
				if (mouseX < tooltipX)
					tooltipX = mouseX;
				setSpriteLocH(tooltipX);
				tooltipShown = true;
			}
		}
		return;
	}
	// New input hides the tooltip and restarts the rest timer before the hover is recomputed.
	if (tooltipShown) {
		tooltipShown = false;
		setSprite(tooltipSprite);
		setSpriteLocH(-1000);
	}
	lastMoveTime = System.currentTimeMillis();
	boolean clickable = false;
	int member;
	int rolloverSprite = 0;
	String hoverText = null;
	if (hoverTarget == slideBean) {
		clickable = findLinkAt(mouseX, mouseY) != null;
	} else {
		setPick(mouseX, mouseY);
		int sprite = getPick();
		if (sprite > 1) {
			setSprite(sprite);
			member = getSpriteMemberNum();
			setMember(member);
			hoverText = getMemberName();
			// Menu entry members are unnamed copies of the template, so nonempty text on a member
			// after menuStart marks a clickable menu row.
			if (hoverText == null) {
				hoverText = getMemberText();
				if (hoverText.length() != 0 && member > menuStart)
					clickable = true;
			} else if (hoverText.equals("transcript")) {
				if (searching)
					clickable = true;
			} else if (!hoverText.equals("volume") && hoverText.charAt(0) != '_')
				rolloverSprite = sprite;
			else if (hoverText.equals("_speed")) {
				hoverText = "speed";
				sprite--;
				setSprite(sprite);
				rolloverSprite = sprite;
			}
			// While the pointer stays on the image speed selector, the rollover follows the
			// vertical offset from the sprite's location: above 0 gives 128k, 0 to -13 gives 64k,
			// anything higher gives still.
			if (!hasSpeed && rolloverSprite == speedSprite && rolloverSprite == hoverSprite) {
				String name;
				int delta = mouseY - getSpriteLocV();
				if (delta > 0)
					name = "128k_rollover";
				else if (delta > -14)
					name = "64k_rollover";
				else
					name = "still_rollover";
				if (!hoverText.equals(name))
					setSpriteMember(name);
			}
		}
		// On a hover change, the new sprite gets "<name>_rollover" if such a member exists (member
		// -1 means none, so it is reverted). The old sprite is restored by trimming the
		// 9-character suffix, or for the image speed selector from speedName.
		if (hoverSprite != rolloverSprite) {
			if (rolloverSprite != 0) {
				if (sprite == speedSprite)
					hoverName = "speed";
				else if (sprite == volumeSprite)
					hoverName = "volume";
				else
					hoverName = hoverText;
				setSpriteMember(hoverText + "_rollover");
				if (getSpriteMemberNum() == -1) {
					setSpriteMember(hoverText);
					rolloverSprite = 0;
				}
			}
			if (hoverSprite != 0) {
				setSprite(hoverSprite);
				if (!hasSpeed && hoverSprite == speedSprite) {
					if (speedName.equals("still"))
						setSpriteMember("still");
					else if (speedName.equals("64"))
						setSpriteMember("64k");
					else
						setSpriteMember("128k");
				} else {
					setMember(getSpriteMemberNum());
					hoverText = getMemberName();
					setSpriteMember(hoverText.substring(0, hoverText.length() - 9));
				}
			}
			hoverSprite = rolloverSprite;
		}
	}
	if (clickable)
		setHandCursor();
	else
		setDefaultCursor();
	needsUpdate = false;
}

//-----------------------------------------------------------------------------
final String readScript() {
	int len, c, x, state;
	StringBuffer tagBuffer, buffer;
	InputStream is;
	String tag, s;
	visibleCount = 0;
	tagBuffer = new StringBuffer();
	buffer = new StringBuffer();
	state = 1;
	x = 1;
	setAutoUpdate(false);
	len = 0;
	try {
		URLConnection connection = new URL(codeBase, fileName + ".txt").openConnection();
		connection.setUseCaches(true);
		is = connection.getInputStream();
		for (;;) {
			if ((c = is.read()) == -1)
				break;
			if (c < ' ')
				c = ' ';
			if (c == ' ') {
				// runs of white space collapse to a single blank
				if (state == 0) {
					state = 1;
					buffer.append((char) c);
					len++;
				}
				continue;
			}
			if (c == '<') {
				tagBuffer.setLength(0);
				do {
					if ((c = is.read()) == -1)
						break;
					if (c == '=' || c == ' ' || c == '>')
						break;
					tagBuffer.append((char) c);
				} while (true);
				tag = tagBuffer.toString();
				tagBuffer.setLength(0);
				if (c == '=' || c == ' ') {
					do {
						if ((c = is.read()) == -1)
							break;
						if (c == '>')
							break;
						if (c != '^') {
							if (c != '"')
								tagBuffer.append((char) c);
						} else
							tagBuffer.append((char) is.read());
					} while (true);
				}
				s = tagBuffer.toString();
				if (x == 0) {
					state = 1;
					x = 1;
					buffer.append('\n');
					buffer.append('\n');
					len = 0;
				}
				// Each node's textStart is the transcript offset where its text starts, used for
				// highlighting and search.
				if (tag.equals("s"))
					addNode(s, 0, buffer.length());
				else if (tag.equals("ss"))
					addNode(s, 1, buffer.length());
				else if (tag.equals("t"))
					parseTime(s, buffer.length());
				else if (tag.equals("title")) {
					setMemberName("_title");
					if (getMember() == 0)
						setMember(17);
					setMemberText(s);
				} else if (tag.equals("url") || tag.equals("urlreplace")) {
					int index = count - 1;
					if (index >= 0) {
						if (s.indexOf(':') == -1)
							s = baseUrl + s;
						nodes[index].linkUrl = s;
						nodes[index].linkTarget = tag.equals("url") ? "_blank" : "_self";
					}
				} else if (tag.equals("video")) {
					int index = count - 1;
					if (index >= 0) {
						nodes[index].source = s;
						nodes[index].clipNumber = 0;
						nodes[index].clipStart = nodes[index].clipStart + nodes[index].clipTime;
						nodes[index].clipTime = 0;
					}
				} else if (!tag.equals("p") && !tag.startsWith("!"))
					println("Unknown tag <" + tag);
				continue;
			}
			// '^' escapes the next character
			if (c == '^')
				c = is.read();
			buffer.append((char) c);
			state = 0;
			x = 0;
		}
		is.close();
	} catch (IOException e) {
		println ("Error reading script: " + e);
	}

	// The total length is the last node's clipStart plus clipTime, shown after every time as " /
	// m:ss"; formatTime is called before timeSuffix is set, so the suffix does not repeat.
	if (count != 0)
		timeSuffix = " / " + formatTime(nodes[count - 1].clipStart + nodes[count - 1].clipTime);
	refreshList(lastScrollIndex);
	return buffer.toString();
}

/**
 * Grows the array by 100 when full. A menu entry copies the template member and rounds its height
 * up to whole 18-pixel rows: a height of 20 gives (20 + 17) / 18 * 18 = 36.
 */
final ImpVideoPptNode addNode(String text, int level, int textStart) {
	ImpVideoPptNode node;
	if (count == nodes.length) {
		ImpVideoPptNode array[] = new ImpVideoPptNode[count + 100];
		System.arraycopy(nodes, 0, array, 0, count);
		nodes = array;
	}
	node = new ImpVideoPptNode(text);
	nodes[count] = node;
	// Only menu entries advance clipNumber.
	if (count != 0) {
		node.clipNumber = nodes[count - 1].clipNumber;
		if (level < 2)
			node.clipNumber++;
		else
			node.clipStart = nodes[count - 1].clipStart;
		node.source = nodes[count - 1].source;
	}
	count++;
	node.level = level;
	node.textStart = textStart;
	// Menu entries (level 0 heading, 1 subentry) own consecutive sprites: text, then a bullet
	// for headings only, then the fading line. refreshList and the contract/expand command depend
	// on this order.
	if (level < 2) {
		visibleCount++;
		// The label is the entry's 1-based position among menu entries plus "-0", e.g. "1-0" for
		// the first; run looks it up as a frame in the slide movie.
		node.slideLabel = Integer.toString(nextMember - menuStart) + "-0";
		node.textSprite = nextSprite++;
		node.textMember = nextMember++;
		setMember(node.textMember);
		setMemberCopy(menuStart);
		setMemberText(text);
		node.rowHeight = (getMemberHeight() + 17) / 18 * 18;
		setSprite(node.textSprite);
		setSpriteMemberNum(node.textMember);
		setSpriteLocH(baseX);
		if (level == 0) {
			groupSprite = nextSprite;
			setSprite(nextSprite++);
			setSpriteMemberNum(bulletMember);
			setSpriteLocH(baseX);
		} else if (level == 1) {
			// A subentry switches the bullet of the most recent heading to the contract member, so
			// only headings with children show a toggle.
			setSprite(groupSprite);
			setSpriteMemberNum(contractMember);
		}
		setSprite(nextSprite++);
		setSpriteMember("_fading_line");
		setSpriteLocH(baseX);
	}
	return node;
}

final void parseTime(String token, int textStart) {
	int seconds = 0;
	boolean seenDot = false;
	int fieldLen = token.length();
	int minutes = 0;
	int fractionScale = 1;
	// A character other than digits, ':' and '.' logs and returns without adding a node; a second
	// '.' is logged but parsing continues.
	for (int index = 0; index < fieldLen; index++) {
		char ch = token.charAt(index);
		if (ch == ':') {
			minutes = minutes * 60 + seconds;
			seconds = 0;
		} else if (ch == '.') {
			if (seenDot)
				println("Bad time in script: " + token);
			seenDot = true;
		} else if (ch >= '0' && ch <= '9') {
			seconds = seconds * 10 + (ch - '0');
			if (seenDot)
				fractionScale *= 10;
		} else {
			println("Bad time in script: " + token);
			return;
		}
	}
	// Fields are joined base 60 and digits after the dot become a fraction, so "1:02.5" gives
	// 1*60*1000 + 25*1000/10 = 62500 ms; the result is the absolute script time.
	int outputMillis = minutes * 60 * 1000 + seconds * 1000 / fractionScale;
	// An out-of-sequence time is logged but still used.
	if (outputMillis < lastTime)
		println("Time out of sequence: " + token);
	lastTime = outputMillis;
	int index = count - 1;
	// A time directly after a menu entry's text, on an entry with no time yet, belongs to that
	// entry; any other time starts a level 2 timing node that inherits clipStart from the previous
	// node. At least one node must exist before the first time tag.
	if (textStart <= nodes[index].textStart && nodes[index].clipTime == 0 && nodes[index].clipStart == 0)
		;
	else {
		addNode(null, 2, textStart);
		index++;
	}
	// Only a menu entry's first time sets its clipStart; after that, clipTime holds the time since
	// that clipStart.
	if (nodes[index].clipStart == 0 && nodes[index].level < 2)
		nodes[index].clipStart = outputMillis;
	nodes[index].clipTime = outputMillis - nodes[index].clipStart;
}

//-----------------------------------------------------------------------------
final void pause() {
	if (!paused) {
		paused = true;
		setSprite(videoMember);
		setSpritePlaying(false);
	}
}

final void resume() {
	if (paused) {
		finishSearch();
		paused = false;
		setSprite(videoSprite);
		setSpritePlaying(true);
	}
}

/**
 * Converts to the slide bean's coordinates; only a button URL starting with ':' or '^' counts as a
 * link.
 */
final String findLinkAt(int x, int y) {
	Point point = slideBean.getLocation();
	slideBean.setPick(x - point.x, y - point.y);
	int sprite = slideBean.getPick();
	if (sprite != 0) {
		slideBean.setSprite(sprite);
		String url = slideBean.getSpriteButton();
		if (url != null && (url.startsWith(":") || url.startsWith("^")))
			return url;
	}
	return null;
}

public final void run() {
	setAutoUpdate(true);
	Thread thisThread = Thread.currentThread();
	thisThread.setPriority(thisThread.getPriority() - 1);
	int i, x;
	int startIndex = 0;
	String prefix;
	// The count check means a restart after stop resumes playback without reading the script
	// again.
	if (count == 0) {
		loadAll();
		try	{
			stream.close();
		}
		catch (IOException e) {}
		scriptText = readScript();
		slideBean.setMovieURL(codeBase, fileName);
		setMember(transcriptMember);
		setMemberText(scriptText);
		showRange(0, 0);
		lowerScript = scriptText.toLowerCase();
		tooltipSprite = nextSprite;
		setSprite(nextSprite);
		setSpriteLocH(-1000);
		setSpriteMember("_tooltip");
		x = 0;
		ImpVideoPptNode node;
		for (i = 0; i < count; i++) {
			node = nodes[i];
			if (node.slideLabel != null) {
				if ((node.slideFrame = slideBean.getMovieLabelFrame(node.slideLabel)) == 0)
					println("Missing ppt slide " + node.slideLabel);
				// Nodes before a menu entry that still have no frame take that entry's frame.
				// Trailing nodes get MAX_VALUE so slide stepping is never cut off at the end.
				for (int j = i - 1; j >= 0; j--) {
					if (nodes[j].slideFrame != 0)
						break;
					nodes[j].slideFrame = node.slideFrame;
				}
			}
		}
		for (i = count - 1; i >= 0; i--) {
			if (nodes[i].slideFrame != 0) break;
			nodes[i].slideFrame = Integer.MAX_VALUE;
		}
		// Replays the saved letters: 'U' and 'D' set the start node, and 'D' and 'd' mark nodes
		// completed; letters beyond count are ignored.
		prefix = suspendData;
		if (prefix != null) {
			suspendData = null;
			int max = prefix.length();
			if (max > count)
				max = count;
			for (i = 0; i < max; i++) {
				char letter = prefix.charAt(i);
				if (letter == 'U')
					startIndex = i;
				else if (letter == 'D') {
					startIndex = i;
					current = i;
					markCompleted();
				} else if (letter == 'd') {
					current = i;
					markCompleted();
				}
			}
		}
		jumpTo(startIndex);
	}
	if (isMac)
		fullUpdate();
	// The loop runs until stop clears thread, then stops the video and clears running, which stop
	// waits for.
	while (Thread.currentThread() == thread)  {
		if (keyCount != 0) {
			for (i = 0; i < keyCount; i++) {
				x = keyBuffer[i];
				if (x == Event.ENTER || x == 13)
					runCommand(0, "search");
				else
					setSpriteKey(x);
			}
			keyCount = 0;
		}
		// pointerX -1 means no click is pending; each click is handled once and then reset.
		if (pointerX > -1) {
			if (volumeDrag) {
				setSprite(volumeSprite);
				if (pointerX < volumeMin)
					pointerX = volumeMin;
				else if (pointerX > volumeMax)
					pointerX = volumeMax;
				setSpriteLocH(pointerX);
				// Maps the knob position to 0..255: with volumeMax 300, pointer 279 gives (279 -
				// 258) * 255 / 42 = 127.
				x = (pointerX - volumeMin) * 255 / (volumeMax - volumeMin);
				setSprite(videoSprite);
				setSpriteVolume(x);
			} else if (hoverTarget == slideBean) {
				String url = findLinkAt(pointerX, pointerY);
				if (url != null)
					followLink(url);
			} else {
				setPick(pointerX, pointerY);
				int sprite = getPick();
				if (sprite != 0) {
					setSprite(sprite);
					i = getSpriteMemberNum();
					setMember(i);
					String name = getMemberName();
					if (name == null) {
						String text;
						text = getMemberText();
						if (text.length() != 0 && i > menuStart) {
							for (int j = 0; j < count; j++) {
								if (nodes[j].text == text && (!oneWay || j <= current || nodes[j].done)) {
									showSeeking();
									pause();
									jumpTo(j);
									setDefaultCursor();
									break;
								}
							}
						}
					} else if (name.equals("transcript")) {
						if (searching)
							seekHit(pointerX, pointerY);
					} else
						runCommand(sprite, name);
				}
			}
			pointerX = -1;
		}

		if (lastScrollIndex != scrollTop) {
			lastScrollIndex = scrollTop;
			refreshList(lastScrollIndex);
		}

		if (textScrolled) {
			invalidateScrollbars();
			autoupdate();
		}

		updateHover();
		setSprite(videoSprite);
		boolean playing = isSpritePlaying() && !paused;
		int time = getSpriteTime();
		updateStatus(time);

		// While playing, each time video time passes nextStep the slide advances one step. step1
		// returns the delay to the next step, or 0 at the end, and stepping stops one frame before
		// slideTarget. Once video time passes the next node's clipTime, the node completes and
		// playback advances.
		if (playing) {
			if (time >= nextStep && time > 0 && !atEnd) {
				slideBean.setAutoUpdate(false);
				int delay = slideBean.step1();
				if (delay == 0)
					atEnd = true;
				else {
					nextStep += delay;
					if (slideBean.getMovieFrame() >= slideTarget) {
						atEnd = true;
						slideBean.setMovieFrame(slideTarget - 1);
					}
				}
				slideBean.setAutoUpdate(true);
			} else if (time > nextTime) {
				markCompleted();
				advance();
			}
		} else if (!paused) {
			markCompleted();
			advance();
		}

		slideBean.keepAlive();
		// About 41 ms pass between polls, plus the work done in each pass.
		sleep(41);
	}
	setSprite(videoMember);
	setSpritePlaying(false);
	running = false;
}

/**
 * For each match, node i - 1 is the node whose text span holds it; that span is copied into the
 * result with a separator and the matched letters in upper case. The next search starts at the
 * span's end, so each span appears at most once.
 */
final void searchText(String query) {
	int blockStart, start, hit, phraseStart, phraseEnd, i;
	StringBuffer buffer;

	if (query.length() == 0)
		return;
	pause();
	hitCount = 0;
	query = query.toLowerCase();
	buffer = new StringBuffer();
	start = 0;
	for (;;) {
		hit = lowerScript.indexOf(query, start);
		if (hit == -1)
			break;
		for (i = 0; i < count; i++) {
			if (hit >= nodes[i].textStart)
				continue;
			break;
		}

		if (i == count)
			phraseEnd = scriptText.length();
		else
			phraseEnd = nodes[i].textStart;
		// Drops one of the two paragraph-break newlines that readScript put before the next node.
		if (scriptText.charAt(phraseEnd - 2) == '\n')
			phraseEnd--;
		phraseStart = nodes[i - 1].textStart;
		blockStart = buffer.length();
		buffer.append(scriptText.substring(phraseStart, phraseEnd));
		if (scriptText.charAt(phraseEnd - 1) != '\n')
			buffer.append('\n');
		buffer.append("--------------------\n");
		addHit(i - 1, buffer.length());
		for (i = query.length() - 1; i >= 0; i--)
			buffer.setCharAt(hit + i - phraseStart + blockStart, Character.toUpperCase(query.charAt(i)));
		start = phraseEnd;
	}
	if (buffer.length() == 0)
		buffer.append("No matches found");
	searching = true;
	setMember(transcriptMember);
	setMemberTextColor(transcriptSearchColor);
	setMemberText(buffer.toString());
}

//-----------------------------------------------------------------------------
final void addHit(int index, int position) {
	if (hitCount == searchHits.length) {
		int newSearchHits[] = new int[hitCount + 10];
		System.arraycopy(searchHits, 0, newSearchHits, 0, hitCount);
		searchHits = newSearchHits;
	}
	searchHits[hitCount++] = position;
	searchHits[hitCount++] = index;
}

final void finishSearch() {
	if (searching) {
		searching = false;
		setMember(transcriptMember);
		setMemberTextColor(transcriptColor);
		setMemberText(scriptText);
		updateRange();
	}
}

/**
 * Maps the click to a text position and jumps to the first hit whose block ends after it; a click
 * at position 0 or after the last block ends the search.
 */
final void seekHit(int x, int y) {
	setSprite(transcriptSprite);
	int loc = getSpriteTextPos(pointerX, pointerY);
	int i;
	if (loc > 0) {
		for (i = 0; i < hitCount; i += 2) {
			if (loc < searchHits[i]) {
				showSeeking();
				jumpTo(searchHits[i + 1]);
				setDefaultCursor();
				return;
			}
		}
	}
	finishSearch();
}

/**
 * Numeric names get a "K" suffix for display: "64" shows as "64K", "still" as is.
 */
final void setSpeedText(String s) {
	speedName = s;
	setMemberName("_speed");
	char c = s.charAt(0);
	if (c >= '0' && c <= '9')
		s = s + "K";
	setMemberText(s);
}

/**
 * Highlights from the current node's text start to the next node's start; the last node runs to
 * the end of the text.
 */
final void updateRange() {
	int next;
	next = current + 1;
	int end = next == count ? Integer.MAX_VALUE : nodes[next].textStart;
	showRange(nodes[current].textStart, end);
}

final void showRange(int start, int end) {
	setAutoUpdate(false);
	setSprite(transcriptSprite);
	// Scrolls the transcript to start even when the range is empty and nothing is highlighted.
	setSpriteTextPos(start);
	if (start < end) {
		setMember(transcriptMember);
		setMemberTextColor(start, end, transcriptHighlightColor);
	}
	setAutoUpdate(true);
}

final void selectSpeed(String name, String memberName) {
	speedName = name;
	setSprite(speedSprite);
	changeMember(memberName);
	jumpTo(current);
}

//-----------------------------------------------------------------------------
public final void start() {
	// Without FILE, init stopped early, so nothing starts; only one thread exists at a time, and
	// lms.start supplies the progress string that run restores.
	if (fileName == null)
		return;
	if (thread == null) {
		if (lms != null)
			suspendData = lms.start(this);
		try	{
			running = true;
			thread = new Thread(this);
			thread.start();
		} catch (Throwable e) {}
	}
}

private void updateStatus(int time) {
	setMember(statusMember);
	if (paused) {
		if (searching)
			setMemberText("click search result");
		else
			setMemberText("status: paused");
	} else
		setMemberText("status: playing");
	// Sprite time is relative to the node's clipStart; this adds it back to show absolute time.
	time += nodes[current].clipStart;
	setMember(timeMember);
	setMemberText(formatTime(time));
}

//-----------------------------------------------------------------------------
final void markCompleted() {
	int index;
	boolean enabled;
	if (!nodes[current].done) {
		nodes[current].done = true;
		completedCount++;
	}
	index = current + 1;
	if (index == count || nodes[index].level < 2) {
		enabled = true;
		while (--index >= 0) {
			if (!nodes[index].done)
				enabled = false;
			if (nodes[index].level < 2)
				break;
		}
		if (enabled) {
			nodes[index].color = menuDoneColor;
			reportState();
		} else
			nodes[index].color = menuColor;
		restoreEntryColor(index);
		return;
	}
}

/**
 * Shows whole minutes and two-digit seconds: 62500 ms gives "1:02", plus timeSuffix when set.
 */
final String formatTime(int millis) {
	int seconds;
	seconds = millis / 1000;
	timeBuffer.setLength(0);
	timeBuffer.append(seconds / 60);
	timeBuffer.append(':');
	seconds %= 60;
	if (seconds < 10)
		timeBuffer.append('0');
	timeBuffer.append(seconds);
	if (timeSuffix != null)
		timeBuffer.append(timeSuffix);
	return timeBuffer.toString();
}

final void jumpTo(int i) {
	if (oneWay && i > current && !nodes[i].done)
		return;
	else {
		seek(i, true);
		return;
	}
}

/**
 * fromJump separates a user jump from a natural advance. A natural advance into a level 2 node
 * keeps the highlight and slide and only continues the video, while a jump highlights and rewinds
 * to the nearest earlier entry and lets playVideo seek.
 */
final void seek(int index, boolean fromJump) {
	int i;
	ImpVideoPptNode entryNode;
	this.current = index;
	i = index;
	ImpVideoPptNode node = nodes[index];
	if (node.level < 2)
		entryNode = node;
	else if (fromJump) {
		// highlight the nearest menu entry before this node
		entryNode = node;
		while (--i >= 0) {
			entryNode = nodes[i];
			if (entryNode.level < 2)
				break;
		}
	} else
		entryNode = null;
	if (entryNode != null) {
		restoreEntryColor(highlightIndex);
		setEntryColor(i, menuHighlightColor);
		highlightIndex = i;
		// A negative rowY means the entry is off screen, so the list scrolls to its row.
		if (entryNode.rowY < 0)
			scrollTop = countVisibleBefore(i);
		atEnd = false;
		nextStep = 0;
		slideBean.seekTo(entryNode.slideFrame);
		slideBean.step1();
	}

	if (node.source != null) {
		paused = false;
		playVideo(node.source, node.clipNumber, node.clipTime, fromJump);
	} else
		pause();
	// Sets the thresholds run waits for: the next node's slide frame and clip time. A clip time of
	// 0 becomes MAX_VALUE, so only the video ending advances.
	index++;
	if (index == count) {
		slideTarget = Integer.MAX_VALUE;
		nextTime = Integer.MAX_VALUE;
	} else {
		slideTarget = nodes[index].slideFrame;
		nextTime = nodes[index].clipTime;
		if (nextTime == 0)
			nextTime = Integer.MAX_VALUE;
	}
	updateRange();
	// A node with a link opens the page in its target frame and then pauses.
	if (node.linkUrl != null) {
		try	{
			URL url = new URL(codeBase, node.linkUrl);
			getAppletContext().showDocument(url, node.linkTarget);
		} catch (Exception e) {
			println("Could not show url " + node.linkUrl);
		}
		pause();
	}
}

/**
 * Past the last node, a looping presentation restarts at node 0 as a jump; otherwise it stays
 * paused.
 */
final void advance() {
	if (current < count - 1)
		seek(current + 1, false);
	else if (loop)
		seek(0, true);
	else
		paused = true;
}

/**
 * Clearing thread ends run's loop; the yield loop waits until run has stopped the video and
 * cleared running.
 */
public final void stop() {
	if (thread != null) {
		thread = null;
		if (lms != null) 
			lms.stop();
		while (running)
			Thread.yield();
	}
}

//-----------------------------------------------------------------------------
final void playVideo(String url, int clipNumber, int time, boolean fromJump) {
	// E.g. source "intro", speed "64", clipNumber 3 gives baseUrl + "video/intro-64-03".
	url = baseUrl + "video/" + url + "-" + speedName;
	if (clipNumber != 0) {
		url = url + "-";
		if (clipNumber < 10)
			url = url + "0";
		url = url + clipNumber;
	}
	// The member's file is replaced only when the URL changes, so nodes sharing a clip keep
	// playing it.
	if (!url.equals(lastVideo)) {
		lastVideo = url;
		setMember(videoMember);
		setMemberFileName(url);
	}
	setSprite(videoSprite);
	int timeDiff;
	// Seeks only when the jump is more than 250 ms away: at 10000 ms, a request for 10200 plays on
	// without seeking.
	if (fromJump) {
		timeDiff = getSpriteTime() - time;
		if (timeDiff < 0)
			timeDiff = -timeDiff;
		if (timeDiff > 250) {
			showSeeking();
			setSpriteTime(time);
			setDefaultCursor();
		}
	}
	setSpritePlaying(true);
	finishSearch();
}

final void println(String text) {

	System.out.println(text);
}

}
