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

static int menuHighlightColor = 0x00FFFF00;
static int menuDoneColor = 0x00C0C0FF;

static int	transcriptHighlightColor = 0x00FFFF00;
static int	transcriptSearchColor = 0x00C0C0FF;
static int	transcriptColor = 0x00FFFFFF;
static int	menuColor = 0x00FFFFFF;

boolean		oneWay;
int		boundsOffset;
int		bulletMember;
int		contractMember;
int		nextMember;
int		currentIndex;
int		completedCount;
String		fileName;
int		slideTarget;
int[]		keyBuffer = new int[20];
int		keyCount;
int		groupSprite;
String		pendingKeys;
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
int		hoverIndex;
String		hoverName;
String		lowerScript;
String		scriptText;
Scrollbar	scrollbar;
boolean		titleChanged;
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
int		menuTextSprite;
boolean		demo;
StringBuffer	timeBuffer;
int		volumeMember;
Thread		thread;
boolean		running;
int		nextStep;
int		timeSprite;
int		lastTime;
boolean		tooltipShown;
int		tooltipSprite;
ImpVideoPptNode[] nodes;
int		current;
int		count;
String		timeSuffix;
int		transcriptMember;
int		transcriptSprite;
int		version;
URL		codeBase;
String		lastVideo;
int		videoPauseSprite;
int		videoPlaySprite;
boolean		volumeDrag;
int		volumeSprite;
int		volumeMax;
int		volumeMin;
int		nextTime;
boolean		busy;

//-----------------------------------------------------------------------------
private final void addLine(String text) {
	setSpriteMember(text);
	hoverIndex = 0;
	if (tooltipShown) {
		tooltipShown = false;
		setSprite(tooltipSprite);
		setSpriteLocH(-1000);
	}
	needsUpdate = true;
}

//-----------------------------------------------------------------------------
private final void applyAt(int index) {
	if (index >= 0 && index < count) {
		selectNode(index, nodes[index].defaultIndex);
	}
}

private final void selectNode(int index, int color) {
	setMember(nodes[index].index);
	setMemberTextColor(color);
}

private final void runCommand(int index, String s2) {
	String s = s2.toLowerCase();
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
			// hence index - 1.
			if (node.height == index - 1) {
				setSprite(index);
				boolean enabled = node.enabled;
				if (enabled) {
					addLine("expand");
					node.enabled = false;
				} else {
					addLine("contract");
					node.enabled = true;
				}
				int num = 0;
				// Counts the subentries up to the next heading; this reuses i, so the outer loop
				// must end through the break below.
				for (i++; i < count; i++) {
					node = nodes[i];
					if (node.fontSize == 0) break;
					if (node.fontSize == 1) num++;
				}
				if (num != 0) {
					if (enabled)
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
		// Toggles between the slider's lowest position with volume 0 and its highest with 255.
		if (getSpriteLocH() == volumeMax - 42) {
			x = volumeMax;
			volume = 255;
		} else {
			x = volumeMax - 42;
			volume = 0;
		}
		setSpriteLocH(x);
		setSprite(videoPlaySprite);
		setSpriteVolume(volume);
	} else if (s.equals("next")) {
		for (int i = current + 1; i < count; i++) {
			if (nodes[i].fontSize < 2) {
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
		int i = current - 1;
		if (i < 0)
			i = 0;
		for (; i >= 0; i--) {
			if (nodes[i].fontSize < 2) {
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
		int i = 0;
		for (; i < speedNames.length; i++) {
			if (speedName.equals(speedNames[i]))
				break;
		}
		setSprite(index);
		// A click in the upper half picks the next speed and the lower half the previous one,
		// wrapping around; the current node then restarts at that speed.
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

	setMember(volumeMember);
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

	// Leaves the named member selected even when no sprite shows it; callers read getMember()
	// afterwards. Only sprites 1 to 99 are searched, and 0 means not found.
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

public final boolean handleEvent(Event event) {

	switch (event.id) {

	case Event.KEY_PRESS:
	case Event.KEY_ACTION:
		// Keys are buffered for the run thread; with a TextField present only Enter is buffered,
		// because the field takes the typing. At most 19 keys wait, and later ones are dropped.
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
			scrollTop = ((Integer) event.arg).intValue();
			break;
		}
		titleChanged = true;
		break;

	default:
		break;
	}
	// Returning false lets AWT deliver the event on to other handlers.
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
		int slash = fileName.lastIndexOf("/");
		if (slash != -1)
			baseUrl = fileName.substring(0, slash + 1);
		else
			baseUrl = "";
		loop = getParameter("LOOP") != null;
		oneWay = getParameter("ONEWAY") != null;

		speedName = getParameter("SPEED");
		if (speedName != null) {
			// A comma list replaces the default speed names, e.g. "still,64,128". A single name
			// disables speed choice, and an empty item stops the list.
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
		if (multipleSpeeds) {
			speedName = getParameter("DEFSPEED");
			if (speedName == null) {
				// Without DEFSPEED the middle of three speeds is used, otherwise the first.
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

	menuTextSprite = findSprite("_menu_text");
	if (menuTextSprite == 0) {
		menuTextSprite = 25;
		menuStart = 50;
	} else {
		menuStart = getMember();
		setMemberText("");
	}
	// menuStart is the template member; generated entries are copied from it starting at the next
	// number.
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
	if (hasSpeed) {
		if (multipleSpeeds) {
			speedHeight = getMemberHeight();
			setSpeedText(speedName);
			int memberHeight = getMemberHeight();
			setSprite(speedSprite + 1);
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
	// mac is true when not on a Mac; then a TextField replaces the stage's search member.
	boolean mac = !isMac;
	int fieldWidth, fieldHeight;
	num = findSprite("_search");
	if (num == 0) {
		if (!mac)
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
		if (mac)
			setSpriteMemberNum(0);
	}
	if (mac) {
		searchField = new TextField();
		searchField.resize(fieldWidth, fieldHeight);
		add(searchField);
		searchField.requestFocus();
	}
	findSprite("_status");
	volumeMember = getMember();
	if (volumeMember == 0)
		volumeMember = 14;
	else
		setSpriteLocV(getSpriteLocV() + boundsOffset);
	findSprite("_time");
	timeSprite = getMember();
	if (timeSprite == 0)
		timeSprite = 15;
	else
		setSpriteLocV(getSpriteLocV() + boundsOffset);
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
	scrollbar = new Scrollbar(1);
	scrollbar.setLineIncrement(1);
	scrollbar.setPageIncrement(10);
	scrollbar.resize(16, listHeight);
	scrollbar.show(false);
	add(scrollbar);
	// Rounds down to whole 18 px rows, e.g. 490 becomes 486.
	listHeight = listHeight / 18 * 18;
	lastScrollIndex = 0;
	scrollTop = 0;
	transcriptSprite = findSprite("transcript");
	transcriptMember = getMember();
	setMemberText("");
	num = findSprite("_video");
	if (num == 0) {
		videoPauseSprite = 2;
		videoPlaySprite = 2;
	} else {
		videoPauseSprite = getMember();
		videoPlaySprite = num;
	}
	volumeSprite = findSprite("volume");
	volumeMax = getSpriteLocH();
	volumeMin = volumeMax - 42;
	validate();
	if (!mac)
		requestFocus();
	loadHighlightColors();
}

private final void loadHighlightColors() {
	setMemberName("_transcript_highlight");
	int newColor = getMemberTextColor();
	// Color 0 means no custom colors are given, so all the defaults stay.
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
 * Writes one letter per node, 'd' done or 'u' not done, with the current one capitalised, and
 * reports completion once every node is done.
 */
final void reportState() {

	if (lms == null)
		return;
	int index;
	int max = count;
	char[] chars = new char[max];
	for (index = 0; index < max; index++) {
		if (nodes[index].visible)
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
	int i, x, y, fontSize, order, startIndex, topOrder, top;
	boolean enabled;
	ImpVideoPptNode node;

	setAutoUpdate(false);
	enabled = true;
	// First pass: each shown entry gets its y offset in the list. Timing nodes and subentries of
	// collapsed headings get -1000.
	startIndex = visibleCount - 1;
	topOrder = 0;
	y = 0;
	top = 0;
	for (i = 0; i < count; i++) {
		node = nodes[i];
		fontSize = node.fontSize;
		if (fontSize < 2) {
			if (!enabled && fontSize != 0)
				node.order = -1000;
			else {
				order = node.depth;
				if (top == scrollPosition) {
					startIndex = i;
					topOrder = y;
				}
				node.order = y;
				y += order;
				top++;
				if (fontSize == 0)
					enabled = node.enabled;
			}
		} else
			node.order = -1000;
	}
	order = y - topOrder;
	// Moves the window up while the rows below it fill less than listHeight, so the list never
	// ends in blank space.
	while (startIndex > 0 && order < listHeight) {
		node = nodes[--startIndex];
		if (node.order >= 0) {
			order += node.depth;
			if (order <= listHeight) {
				topOrder -= node.depth;
				scrollPosition--;
			}
		}
	}
	top = 0;
	for (i = 0; i < count; i++) {
		node = nodes[i];
		if (node.fontSize >= 2)
			continue;
		order = node.order - topOrder;
		// Entries outside the window move to -1000, off screen.
		if (order >= 0 && order < listHeight) {
			top++;
			order += baseY;
		} else
			order = -1000;
		node.order = order;
		x = node.height;
		setSprite(x++);
		setSpriteLocV(order + boundsOffset);
		if (node.fontSize == 0) {
			setSprite(x++);
			setSpriteLocV(order);
		}
		setSprite(x);
		setSpriteLocV(order + node.depth);
	}
	// The scrollbar counts rows, not pixels: value is the top row and the visible amount is the
	// number of rows on screen.
	scrollbar.setValues(scrollPosition, top, 0, visibleCount);
	scrollbar.show(scrollPosition != 0 || visibleCount > top);
	setAutoUpdate(true);
}

/**
 * Returns the list row of a node: headings always count, subentries only under an expanded
 * heading.
 */
private int countVisibleBefore(int index) {
	int i, count2;
	ImpVideoPptNode node;
	boolean enabled = true;
	count2 = 0;
	for (i = 0; i < count; i++) {
		if (i == index) break;
		node = nodes[i];
		if (node.fontSize == 0) {
			enabled = node.enabled;
			count2++;
		} else if (node.fontSize == 1 && enabled)
			count2++;
	}
	return count2;
}

//-----------------------------------------------------------------------------
private final void updateHover() {
	if (!needsUpdate) {
		if (hoverIndex != 0 && !tooltipShown) {
			// The tooltip appears after one second without mouse movement, 20 px above the
			// pointer, with its left edge at most 40 px from the right.
			if ((System.currentTimeMillis() - lastMoveTime) > 1000) {
				setSprite(tooltipSprite);
				setMember(getSpriteMemberNum());
				setMemberText(hoverName);
				setSpriteLocV(mouseY - 20);
				int barWidth = getBounds().width - 40;
				if (mouseX < barWidth)
					barWidth = mouseX;
				setSpriteLocH(barWidth);
				tooltipShown = true;
			}
		}
		return;
	}
	if (tooltipShown) {
		tooltipShown = false;
		setSprite(tooltipSprite);
		setSpriteLocH(-1000);
	}
	lastMoveTime = System.currentTimeMillis();
	boolean willBeBusy = false;
	int spriteIndex;
	int pickIndex = 0;
	String hoverText = null;
	if (hoverTarget == slideBean) {
		willBeBusy = findLinkAt(mouseX, mouseY) != null;
	} else {
		setPick(mouseX, mouseY);
		int sprite = getPick();
		if (sprite > 1) {
			setSprite(sprite);
			spriteIndex = getSpriteMemberNum();
			setMember(spriteIndex);
			hoverText = getMemberName();
			if (hoverText == null) {
				hoverText = getMemberText();
				// Unnamed members past menuStart are generated menu entries and get the hand
				// cursor.
				if (hoverText.length() != 0 && spriteIndex > menuStart)
					willBeBusy = true;
			} else if (hoverText.equals("transcript")) {
				if (searching)
					willBeBusy = true;
			} else if (!hoverText.equals("volume") && hoverText.charAt(0) != '_')
				pickIndex = sprite;
			else if (hoverText.equals("_speed")) {
				hoverText = "speed";
				sprite--;
				setSprite(sprite);
				pickIndex = sprite;
			}
			if (!hasSpeed && pickIndex == speedSprite && pickIndex == hoverIndex) {
				String name;
				// In the three-choice speed sprite, the vertical offset picks which choice is
				// highlighted.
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
		if (hoverIndex != pickIndex) {
			if (pickIndex != 0) {
				if (sprite == speedSprite)
					hoverName = "speed";
				else if (sprite == volumeSprite)
					hoverName = "volume";
				else
					hoverName = hoverText;
				setSpriteMember(hoverText + "_rollover");
				// -1 means there is no rollover member, so the sprite keeps its normal member.
				if (getSpriteMemberNum() == -1) {
					setSpriteMember(hoverText);
					pickIndex = 0;
				}
			}
			if (hoverIndex != 0) {
				setSprite(hoverIndex);
				if (!hasSpeed && hoverIndex == speedSprite) {
					if (speedName.equals("still"))
						setSpriteMember("still");
					else if (speedName.equals("64"))
						setSpriteMember("64k");
					else
						setSpriteMember("128k");
				} else {
					setMember(getSpriteMemberNum());
					hoverText = getMemberName();
					// Strips the 9-character "_rollover" suffix to restore the normal member.
					setSpriteMember(hoverText.substring(0, hoverText.length() - 9));
				}
			}
			hoverIndex = pickIndex;
		}
	}
	if (willBeBusy)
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
			// Control characters become blanks; runs of blanks collapse and leading blanks are
			// dropped, since state starts at 1.
			if (c < ' ')
				c = ' ';
			if (c == 32) {
				// runs of white space collapse to a single blank
				if (state == 0) {
					state = 1;
					buffer.append((char) c);
					len++;
				}
				continue;
			}
			// A tag name ends at '=', blank or '>'. Its value runs to '>', with quotes dropped and
			// '^' keeping the next character literally.
			if (c == 60) {
				tagBuffer.setLength(0);
				do {
					if ((c = is.read()) == -1)
						break;
					if (c == 61 || c == 32 || c == 62)
						break;
					tagBuffer.append((char) c);
				} while (true);
				tag = tagBuffer.toString();
				tagBuffer.setLength(0);
				if (c == 61 || c == 32) {
					do {
						if ((c = is.read()) == -1)
							break;
						if (c == 62)
							break;
						if (c != 94) {
							if (c != 34)
								tagBuffer.append((char) c);
						} else
							tagBuffer.append((char) is.read());
					} while (true);
				}
				s = tagBuffer.toString();
				// Text since the previous tag is closed off with a blank line before the tag takes
				// effect.
				if (x == 0) {
					state = 1;
					x = 1;
					buffer.append('\n');
					buffer.append('\n');
					len = 0;
				}
				// Each node's endIndex is the transcript offset where its text starts, used for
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
						nodes[index].author = s;
						nodes[index].notes = tag.equals("url") ? "_blank" : "_self";
					}
				} else if (tag.equals("video")) {
					int index = count - 1;
					if (index >= 0) {
						nodes[index].source = s;
						nodes[index].startIndex = 0;
						nodes[index].top = nodes[index].top + nodes[index].width;
						nodes[index].width = 0;
					}
				} else if (!tag.equals("p") && !tag.startsWith("!"))
					println("Unknown tag <" + tag);
				continue;
			}
			// '^' escapes the next character
			if (c == 94)
				c = is.read();
			buffer.append((char) c);
			state = 0;
			x = 0;
		}
		is.close();
	} catch (IOException e) {
		println ("Error reading script: " + e);
	}

	// The suffix shows total length, e.g. " / 3:05".
	if (count != 0)
		timeSuffix = " / " + formatTime(nodes[count - 1].top + nodes[count - 1].width);
	refreshList(lastScrollIndex);
	return buffer.toString();
}

final ImpVideoPptNode addNode(String line, int fontSize, int endIndex) {
	ImpVideoPptNode node;
	if (count == nodes.length) {
		ImpVideoPptNode array[] = new ImpVideoPptNode[count + 100];
		System.arraycopy(nodes, 0, array, 0, count);
		nodes = array;
	}
	node = new ImpVideoPptNode(line);
	nodes[count] = node;
	// Only menu entries advance startIndex, which becomes the clip number in playVideo.
	if (count != 0) {
		node.startIndex = nodes[count - 1].startIndex;
		if (fontSize < 2)
			node.startIndex++;
		else
			node.top = nodes[count - 1].top;
		node.source = nodes[count - 1].source;
	}
	count++;
	node.fontSize = fontSize;
	node.endIndex = endIndex;
	// Menu entries (fontSize 0 heading, 1 subentry) own consecutive sprites: text, then a bullet
	// for headings only, then the fading line. refreshList and the contract/expand command depend
	// on this order.
	if (fontSize < 2) {
		visibleCount++;
		// The label is the member offset plus "-0", e.g. "1-0" for the first entry; run() looks it
		// up as a slide frame label.
		node.title = Integer.toString(nextMember - menuStart) + "-0";
		node.height = menuTextSprite++;
		node.index = nextMember++;
		setMember(node.index);
		setMemberCopy(menuStart);
		setMemberText(line);
		// Entry height is rounded up to whole 18 px rows, e.g. a 20 px member takes (20+17)/18*18
		// = 36.
		node.depth = (getMemberHeight() + 17) / 18 * 18;
		setSprite(node.height);
		setSpriteMemberNum(node.index);
		setSpriteLocH(baseX);
		if (fontSize == 0) {
			groupSprite = menuTextSprite;
			setSprite(menuTextSprite++);
			setSpriteMemberNum(bulletMember);
			setSpriteLocH(baseX);
		} else if (fontSize == 1) {
			setSprite(groupSprite);
			setSpriteMemberNum(contractMember);
		}
		setSprite(menuTextSprite++);
		setSpriteMember("_fading_line");
		setSpriteLocH(baseX);
	}
	return node;
}

final void parseTime(String token, int endOfCurrentLineIndex) {
	int month = 0;
	boolean seenDot = false;
	int fieldLen = token.length();
	int fieldStart = 0;
	int includedMilliseconds = 1;
	for (int index = 0; index < fieldLen; index++) {
		char ch = token.charAt(index);
		if (ch == ':') {
			fieldStart = fieldStart * 60 + month;
			month = 0;
		} else if (ch == '.') {
			if (seenDot)
				println("Bad time in script: " + token);
			seenDot = true;
		} else if (ch >= '0' && ch <= '9') {
			month = month * 10 + (ch - '0');
			if (seenDot)
				includedMilliseconds *= 10;
		} else {
			println("Bad time in script: " + token);
			return;
		}
	}
	// Fields are joined base 60 and digits after the dot become a fraction, so "1:02.5" gives
	// 1*60*1000 + 25*1000/10 = 62500 ms; the result is an offset from the owning node's top.
	int outputMillis = fieldStart * 60 * 1000 + month * 1000 / includedMilliseconds;
	if (outputMillis < lastTime)
		println("Time out of sequence: " + token);
	lastTime = outputMillis;
	int index = count - 1;
	// A time directly after a menu entry's text, on an entry with no time yet, belongs to that
	// entry; any other time starts a fontSize 2 timing node that inherits top from the previous
	// node. At least one node must exist before the first time tag.
	if (endOfCurrentLineIndex <= nodes[index].endIndex && nodes[index].width == 0 && nodes[index].top == 0)
		;
	else {
		addNode(null, 2, endOfCurrentLineIndex);
		index++;
	}
	// Only a menu entry's first time sets its top; after that, width holds the time since that
	// top.
	if (nodes[index].top == 0 && nodes[index].fontSize < 2)
		nodes[index].top = outputMillis;
	nodes[index].width = outputMillis - nodes[index].top;
}

//-----------------------------------------------------------------------------
final void pause() {
	if (!paused) {
		paused = true;
		setSprite(videoPauseSprite);
		setSpritePlaying(false);
	}
}

final void resume() {
	if (paused) {
		finishSearch();
		paused = false;
		setSprite(videoPlaySprite);
		setSpritePlaying(true);
	}
}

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
	// The script is only read on the first start; a restart after stop keeps the loaded nodes.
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
		tooltipSprite = menuTextSprite;
		setSprite(menuTextSprite);
		setSpriteLocH(-1000);
		setSpriteMember("_tooltip");
		x = 0;
		ImpVideoPptNode node;
		for (i = 0; i < count; i++) {
			node = nodes[i];
			if (node.title != null) {
				if ((node.left = slideBean.getMovieLabelFrame(node.title)) == 0)
					println("Missing ppt slide " + node.title);
				// Nodes with no frame take the frame of the next titled node; trailing nodes with
				// none get MAX_VALUE so slideTarget is never reached.
				for (int j = i - 1; j >= 0; j--) {
					if (nodes[j].left != 0)
						break;
					nodes[j].left = node.left;
				}
			}
		}
		for (i = count - 1; i >= 0; i--) {
			if (nodes[i].left != 0) break;
			nodes[i].left = Integer.MAX_VALUE;
		}
		// The LMS string has one letter per node: 'd' done, 'u' not done, capitals mark where to
		// resume; it has the same layout as reportState writes. Letters past count are ignored.
		prefix = pendingKeys;
		if (prefix != null) {
			pendingKeys = null;
			int max = prefix.length();
			if (max > count)
				max = count;
			for (i = 0; i < max; i++) {
				char cityLocation = prefix.charAt(i);
				if (cityLocation == 'U')
					startIndex = i;
				else if (cityLocation == 'D') {
					startIndex = i;
					current = i;
					markCompleted();
				} else if (cityLocation == 'd') {
					current = i;
					markCompleted();
				}
			}
		}
		jumpTo(startIndex);
	}
	if (isMac)
		fullUpdate();
	while (Thread.currentThread() == thread)  {
		if (keyCount != 0) {
			for (i = 0; i < keyCount; i++) {
				x = keyBuffer[i];
				if (x == 10 || x == 13)
					runCommand(0, "search");
				else
					setSpriteKey(x);
			}
			keyCount = 0;
		}
		if (pointerX > -1) {
			if (volumeDrag) {
				setSprite(volumeSprite);
				if (pointerX < volumeMin)
					pointerX = volumeMin;
				else if (pointerX > volumeMax)
					pointerX = volumeMax;
				setSpriteLocH(pointerX);
				// Maps slider position linearly to volume 0..255, e.g. min 100, max 142, x 121
				// gives 21*255/42 = 127.
				x = (pointerX - volumeMin) * 255 / (volumeMax - volumeMin);
				setSprite(videoPlaySprite);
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
								// Under oneWay, a menu click may only go to nodes at or before the
								// current one or already completed.
								if (nodes[j].text == text && (!oneWay || j <= current || nodes[j].visible)) {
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

		if (titleChanged) {
			invalidateScrollbars();
			autoupdate();
		}

		updateHover();
		setSprite(videoPlaySprite);
		boolean playing = isSpritePlaying() && !paused;
		int time = getSpriteTime();
		updateStatus(time);

		if (playing) {
			// Slide steps follow video time; atEnd stops stepping before the next node's slide
			// frame, which is kept back at slideTarget - 1.
			if (time >= nextStep && time > 0 && !atEnd) {
				slideBean.setAutoUpdate(false);
				int framesToKeepPlaying = slideBean.step1();
				if (framesToKeepPlaying == 0)
					atEnd = true;
				else {
					nextStep += framesToKeepPlaying;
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
		// About 24 passes per second.
		sleep(41);
	}
	setSprite(videoPauseSprite);
	setSpritePlaying(false);
	running = false;
}

final void searchText(String query) {
	int k, start, hit, phraseStart, phraseEnd, i;
	StringBuffer buffer;

	if (query.length() == 0)
		return;
	pause();
	hitCount = 0;
	query = query.toLowerCase();
	buffer = new StringBuffer();
	start = 0;
	for (;;) {
		// Case-insensitive search; each match lists the whole text block of its node, and
		// searching resumes after that block so a block appears only once.
		hit = lowerScript.indexOf(query, start);
		if (hit == -1)
			break;
		for (i = 0; i < count; i++) {
			if (hit >= nodes[i].endIndex)
				continue;
			break;
		}

		if (i == count)
			phraseEnd = scriptText.length();
		else
			phraseEnd = nodes[i].endIndex;
		if (scriptText.charAt(phraseEnd - 2) == '\n')
			phraseEnd--;
		phraseStart = nodes[i - 1].endIndex;
		k = buffer.length();
		buffer.append(scriptText.substring(phraseStart, phraseEnd));
		if (scriptText.charAt(phraseEnd - 1) != '\n')
			buffer.append('\n');
		buffer.append("--------------------\n");
		// The result's end offset and its node are stored in pairs for seekHit.
		addHit(i - 1, buffer.length());
		for (i = query.length() - 1; i >= 0; i--)
			buffer.setCharAt(hit + i - phraseStart + k, Character.toUpperCase(query.charAt(i)));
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
	// Pairs fill two slots, and length always stays even, so an exact match is the only full
	// state.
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

final void seekHit(int x, int y) {
	setSprite(transcriptSprite);
	int loc = getSpriteTextPos(pointerX, pointerY);
	int i;
	if (loc > 0) {
		for (i = 0; i < hitCount; i += 2) {
			// The first hit whose result block ends beyond the clicked character is the block
			// clicked on; a click anywhere else leaves search mode.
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

final void setSpeedText(String s) {
	speedName = s;
	setMemberName("_speed");
	// A numeric speed gains a "K", e.g. "64" shows as "64K".
	char c = s.charAt(0);
	if (c >= '0' && c <= '9')
		s = s + "K";
	setMemberText(s);
}

final void updateRange() {
	int j;
	j = current + 1;
	// At the last node the highlight runs to the end of the transcript.
	int max = j == count ? Integer.MAX_VALUE : nodes[j].endIndex;
	showRange(nodes[current].endIndex, max);
}

final void showRange(int start, int end) {
	setAutoUpdate(false);
	setSprite(transcriptSprite);
	setSpriteTextPos(start);
	if (start < end) {
		setMember(transcriptMember);
		setMemberTextColor(start, end, transcriptHighlightColor);
	}
	setAutoUpdate(true);
}

final void selectSpeed(String name, String status) {
	speedName = name;
	setSprite(speedSprite);
	addLine(status);
	jumpTo(current);
}

//-----------------------------------------------------------------------------
public final void start() {
	// A null fileName means init stopped early, so there is nothing to play.
	if (fileName == null)
		return;
	if (thread == null) {
		if (lms != null)
			pendingKeys = lms.start(this);
		try	{
			running = true;
			thread = new Thread(this);
			thread.start();
		} catch (Throwable e) {}
	}
}

private void updateStatus(int time) {
	setMember(volumeMember);
	if (paused) {
		if (searching)
			setMemberText("click search result");
		else
			setMemberText("status: paused");
	} else
		setMemberText("status: playing");
	// Sprite time is relative to the node's top; this adds it back to show absolute time.
	time += nodes[current].top;
	setMember(timeSprite);
	setMemberText(formatTime(time));
}

//-----------------------------------------------------------------------------
final void markCompleted() {
	int index;
	boolean enabled;
	// Each node counts toward completedCount at most once.
	if (!nodes[current].visible) {
		nodes[current].visible = true;
		completedCount++;
	}
	index = current + 1;
	// At the last node of a menu entry's span, the entry turns menuDoneColor only if every node in
	// the span is done.
	if (index == count || nodes[index].fontSize < 2) {
		enabled = true;
		while (--index >= 0) {
			if (!nodes[index].visible)
				enabled = false;
			if (nodes[index].fontSize < 2)
				break;
		}
		if (enabled) {
			nodes[index].defaultIndex = menuDoneColor;
			reportState();
		} else
			nodes[index].defaultIndex = menuColor;
		applyAt(index);
		return;
	}
}

/**
 * E.g. 62500 ms gives "1:02" plus timeSuffix.
 */
final String formatTime(int i) {
	int j;
	j = i / 1000;
	timeBuffer.setLength(0);
	timeBuffer.append(j / 60);
	timeBuffer.append(':');
	j %= 60;
	if (j < 10)
		timeBuffer.append('0');
	timeBuffer.append(j);
	if (timeSuffix != null)
		timeBuffer.append(timeSuffix);
	return timeBuffer.toString();
}

final void jumpTo(int i) {
	// With oneWay, forward jumps are allowed only to nodes already completed.
	if (oneWay && i > current && !nodes[i].visible)
		return;
	else {
		seek(i, true);
		return;
	}
}

final void seek(int index, boolean fromJump) {
	int i;
	ImpVideoPptNode node1;
	this.current = index;
	i = index;
	ImpVideoPptNode node = nodes[index];
	if (node.fontSize < 2)
		node1 = node;
	else if (fromJump) {
		// highlight the nearest menu entry before this node
		node1 = node;
		while (--i >= 0) {
			node1 = nodes[i];
			if (node1.fontSize < 2)
				break;
		}
	} else
		node1 = null;
	if (node1 != null) {
		applyAt(currentIndex);
		selectNode(i, menuHighlightColor);
		currentIndex = i;
		// A negative order means the entry is off screen, so the list scrolls to its row.
		if (node1.order < 0)
			scrollTop = countVisibleBefore(i);
		atEnd = false;
		nextStep = 0;
		slideBean.seekTo(node1.left);
		slideBean.step1();
	}

	if (node.source != null) {
		paused = false;
		playVideo(node.source, node.startIndex, node.width, fromJump);
	} else
		pause();
	index++;
	if (index == count) {
		slideTarget = Integer.MAX_VALUE;
		nextTime = Integer.MAX_VALUE;
	} else {
		slideTarget = nodes[index].left;
		nextTime = nodes[index].width;
		if (nextTime == 0)
			nextTime = Integer.MAX_VALUE;
	}
	updateRange();
	// Opening a url tag's link also pauses playback.
	if (node.author != null) {
		try	{
			URL url = new URL(codeBase, node.author);
			getAppletContext().showDocument(url, node.notes);
		} catch (Exception e) {
			println("Could not show url " + node.author);
		}
		pause();
	}
}

final void advance() {
	if (current < count - 1)
		seek(current + 1, false);
	else if (loop)
		seek(0, true);
	else
		paused = true;
}

public final void stop() {
	if (thread != null) {
		thread = null;
		if (lms != null) 
			lms.stop();
		// stop() waits until run() has left its loop and cleared running.
		while (running)
			Thread.yield();
	}
}

//-----------------------------------------------------------------------------
final void playVideo(String url, int startIndex, int time, boolean fromJump) {
	// E.g. source "intro", speed "64", startIndex 3 gives baseUrl + "video/intro-64-03".
	url = baseUrl + "video/" + url + "-" + speedName;
	if (startIndex != 0) {
		url = url + "-";
		if (startIndex < 10)
			url = url + "0";
		url = url + startIndex;
	}
	// The file reloads only when the clip name changes, so moving within one clip only seeks.
	if (!url.equals(lastVideo)) {
		lastVideo = url;
		setMember(videoPauseSprite);
		setMemberFileName(url);
	}
	setSprite(videoPlaySprite);
	int timeDiff;
	if (fromJump) {
		timeDiff = getSpriteTime() - time;
		if (timeDiff < 0)
			timeDiff = -timeDiff;
		// Seeks only when more than 250 ms away from the target, so small drifts do not trigger a
		// reseek.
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
