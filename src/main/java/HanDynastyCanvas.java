/*
 * Runs the game's top-level screens on a 240x320 full-screen canvas. A state number picks what
 * paint draws, what updateInput does with the last pointer release, and what updateFrame advances
 * each tick. run drives a loop of updateInput, updateFrame, repaint and serviceRepaints, then
 * counts frameTicks and waits until at least 50 ms have passed. setState resets frameTicks and
 * loads what the new state needs, so timed steps in the splash and loading states fire at fixed
 * tick counts. Static helpers unpack resources from one packed file, recolor palette images, draw
 * framed panels and icons from shared sheets, and control one looping MIDI player.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class HanDynastyCanvas extends Canvas implements Runnable {

	/**
	 * Used only for its class, whose getResourceAsStream opens the packed data file and the music
	 * tracks by absolute path.
	 */
	private static String blankPrefix = "   ";
	/**
	 * Current screen; each of paint, updateInput and updateFrame switches on it, so a new screen
	 * needs a case in each where it acts.
	 */
	private short state;
	/**
	 * Written by setState before state changes; entering state 2 from 5 or 1 restarts the menu
	 * music because of it.
	 */
	private short previousState;
	private Image splashImage;
	private Image backgroundImage;
	private Image buttonImageOff;
	private Image buttonImageOn;
	private static Image iconSheet;
	private Image panelImage;
	private static Image tileImage;
	/**
	 * Tells the loading state 4 how to set up the battle: 0 starts at level 0, 1 resumes the slot
	 * held in pageIndex, 2 calls resetProgress.
	 */
	private int mode;
	/**
	 * Two ints per save slot, level id then turn, with -1 marking an empty slot; created at splash
	 * tick 11 and filled by loadProgress.
	 */
	private int[] savedProgress;
	private static byte statusByte;
	/**
	 * Parallel to battleColors: decodeImage replaces a palette entry equal to unitColors[j] with
	 * battleColors[j] at the same index.
	 */
	private static final int[] unitColors = { 4182, 10095, 21658, 815793, 4041949, 10083839 };
	private static final int[] battleColors = { 5636096, 7274496, 10092544, 11602956, 14499133, 10083839 };
	private static final byte[] creditsLine = { 7, 0, 8, 1, 9, 0, 11, 0, 12, -1, 13, 10, 14, -3, 15, 0, 17, 0, 19, 2, 21, 0, 28, 0 };
	/**
	 * Eight entries, one per credits segment, each the number of wrapped credit lines that segment
	 * shows.
	 */
	private static final byte[] creditsSectionLines = { 1, 1, 3, 1, 3, 1, 1, 1 };
	/**
	 * Index 0 is the help title and 1 and 3 its two entries; from 1 on, a title at i has its body
	 * text at i + 1, so 4 to 12 (even) are handbook topics. 14 is the credits text, and 15 and 16
	 * are the sound labels.
	 */
	private String[] menuTexts = { "HELP", "BASIC OPERATION", "$Click screen", "BATTLEFIELD HANDBOOK",
			"BATTLE EFFECTIVENESS", "$^SOLDIERS' EFFECTIVENESS $*Reflect the offensive and defensive ability of your army. &$#FORCE: $*The number of soldiers in the army. The higher the number, the stronger it is. &$#COMMAND: $*The military officer's ability to control the army. The higher the command ability, the stronger Battle effectiveness. &$#MORALE: $*Morale increases with the destruction of the enemy, however Morale will decrease when a retreat occurs or your army is defeated. &$#BATTLEFIELD EXPERIENCE: $*Battlefield experience for new soldiers is zero. Veteran soldiers experience is based on battle experience per battalion. &$^MILITARY OFFICER SKILL $*Each military officer has a certain amount of skill which limits the type of military force they can use. Each military officer has a set number of physical force points. Every time an officer uses physical force then points are required to start the battle. If the officer's physical force points falls below the minimum required to start a battle, the battle will not commence. ",
			"EXPERIENCE UPGRADE", "$For every 100 experience points gained a unit will increase a level. ",
			"INTRODUCTION OF MILITARY UNITS", "$^INFANTRY: $*Has the advantage over Archers. &$^HALBERDIER: $*Has the advantage over cavalry units. &$^ARCHERS: $*Adapt at moving in mountain areas and forest lands, have the advantage over halberdier and cavalry. &$^SPEAR CAVALRY: $*Affected by mountain areas, has the advantage over infantry. &$^ARCHER CAVALRY: $*Affected by mountain areas, has the advantage over halberdier. &$^GIANTS: $*Have strong adaptability against a variety of enemy units and terrain. ",
			"PROVISIONS AND GRANARIES",
			"$^PROVISIONS: $*Dictates the amount of rounds an army can operate, when the provisions are exhausted the army will lose the ability to move for the rest of the campaign. There are two types of provisions Rolling provisions and Granary provisions. &$^GRANARIES: $*A storage facility for a large amount of provisions. This facility can be used to replenish an army. After the granary is exhausted, rolling provisions can be used. ",
			"PK",
			"$You can invite an opponent's military officer to a duel. The loser will have to leave the battlefield immediately. &$^MILITARY FORCE: $*Chance of inflicting damage to opponent. &$^PHYSICAL FORCE: $*Chance of probability of hit. ",
			"$#PLANNING: *Alan Doe $#PROGRAMMER: *Ben Roe $#ART: *Cora Vale $#ART: *Dean Frost $#ART: *Ella Stone $#MUSIC: *Finn Brook $#TESTING: *Gina Moor $#TESTING: *Hugo Lane $#TESTING: *Iris Hale $#PRODUCER: *Jack Reed $#NORTHWIND STUDIO PRESENTS $*www.northwind.example " ,"ON","OFF" };
	/**
	 * 0 shows the top help list, 3 the handbook list, and 1 or an even index from 4 to 12 the
	 * reading view of menuTexts[menuIndex + 1].
	 */
	private int menuIndex;
	/**
	 * Entries 0 to 3 are intros for levels 0, 6, 11 and 13; entry 4 is the text that state 6
	 * scrolls.
	 */
	private String[] storyTexts = { "$A military wizard of his generation - Han Xin, joined Liu Bang after fleeing from Xiang Yu. Wanting more recognition he expected he could have great accomplishment, however, he couldn't achieve it. Han Xin left with much apathy and hatred but Xiao He - the most important officer of Liu Bang, discovered his betrayal and pursed him himself. This became the famous historical event:\"The moonlight chase of Han Xin\". &$Under the strong suggestion of the Xiao He, Liu Bang appointed Han Xin as commander-in-chief of his armed forces, in order to prepare for the war of central plains. The four years of Chu-Han contention was about to being. ", "$After got the message of the fall of Peng city to the enemy, Xiang Yu was so angry, he left Long Qie to settle the situation of Qi. Taking 3 million soldiers with him and met with Fan Zeng to attack Peng city, since Liu Bang had been turn his brain by victory he had no chance to defense, the situation turned against him immediately, the Han army fled. ", "$Under the suggestion of Zhang Liang, Liu Bang sent Sui He on a diplomatic mission to Jiujiang City, to meet Ying Bu and to oppose Xiang Yu, in order to shift his national strength. &$Sui He caught Ying Bu's animosity and was able to persuade him, the success turned the balance into Liu Bang's favor. ", "$Han Xin started the war in the east in Qi, the king of Qi asked for help from Xiang Yu, Long Qie took 20 million men to help Qi. The Han army could not continue against Long Qie for long since they are only 5 million men, the only way to win the war is to use a better strategy. Han Xin set a trap at Wei River, the rest of the military force of Long Qie was surrounded and trapped. ", "$Liu Bang was proclaimed emperor on February of 202 BC and called \"Han Gaozu\", the empire was called \"Han\" which the capital was set up in Luoyang. " };
	public static Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Wrapped lines from TextDraw.wrapPages, shared by the help, story and credits screens and set
	 * to null when a story screen closes.
	 */
	private byte[][] pages;
	/**
	 * Static loop flag; quitGame clears it, and run then leaves its loop and calls destroyApp.
	 */
	private static boolean running = true;
	private boolean paused = false;
	/**
	 * First wrapped line shown in the help reading view; in states 10 and 4 it instead holds the
	 * chosen save slot, 0 or 1.
	 */
	private int pageIndex;
	/**
	 * Main menu choice from 0 to 5; paint uses it to pick which 15 px row of the button image
	 * shows.
	 */
	private int selectedItem = 5;
	/**
	 * Lines per help page, set to 20 by setState(3); it matches the 20 lines drawTextPages fits in
	 * the reading view.
	 */
	private short pageSize;
	private static boolean soundEnabled;
	private BattleScreen battleScreen;
	/**
	 * Set while help was opened from battle, so OK on the top help list returns to battle instead
	 * of the main menu.
	 */
	private boolean helpFromBattle;
	/**
	 * Loop passes since the last setState. Each pass takes at least 50 ms, so 20 ticks are about
	 * one second or more.
	 */
	private long frameTicks;
	/**
	 * Zero until initCrcTable has filled crcTable on the first CRC request.
	 */
	private static int crcReady = 0;
	private static long[] crcTable;
	/**
	 * Holds the 51 unpacked resources from the first loadResource call; most slots are emptied
	 * after one read.
	 */
	public static byte[][] resourceCache;
	/**
	 * Position of the last pointer release, or -1 when none is pending; updateInput acts on it
	 * once and then clears it.
	 */
	private int releasedX = -1;
	private int releasedY = -1;
	/**
	 * Position while the pointer is held down, or -1; paint uses it only for hover highlights.
	 */
	private int dragX = -1;
	private int dragY = -1;
	public static Player musicPlayer;
	/**
	 * Track that startMusic opens, set just before the player is rebuilt.
	 */
	public static String musicPath;

	public static byte getStatusByte() {
		return statusByte;
	}

	/**
	 * Draws lines from pageIndex down while a 9 px line still fits inside lineHeight, passing the
	 * cursor returned by each TextDraw.drawLine into the next call. With lineHeight 262 and
	 * lineSpacing 4, lines sit 13 px apart, and offsets 0 to 247 pass, so 20 lines fit.
	 */
	private static void drawTextPages(Graphics g, byte[][] pageData, int x, int y, int lineHeight, int lineSpacing, int pageIndex, int color) {
		int cursor = 0;
		for (int offset = 0; offset + 9 < lineHeight && pageIndex < pageData.length; offset += 9 + lineSpacing) {
			cursor = TextDraw.drawLine(g, cursor, pageData[pageIndex++], x, y + offset, color);
		}
	}

	/**
	 * Reads both save slots from record store "ki": 6 records means only slot one exists, 12 means
	 * both. A slot's level is the first byte of its first record and its turn is the last byte of
	 * its sixth record. Any other count leaves savedProgress as it was, which is -1 after the
	 * splash.
	 */
	private void loadProgress() {
		RecordStore store;
		try {
			store = RecordStore.openRecordStore("ki", true);
			int recordCount = store.getNumRecords();
			byte[] data;
			if (recordCount == 6) {
				savedProgress[0] = store.getRecord(1)[0];
				data = store.getRecord(6);
				savedProgress[1] = data[data.length - 1];
			} else if (recordCount == 12) {
				savedProgress[0] = store.getRecord(1)[0];
				data = store.getRecord(6);
				savedProgress[1] = data[data.length - 1];
				savedProgress[2] = store.getRecord(7)[0];
				data = store.getRecord(12);
				savedProgress[3] = data[data.length - 1];
			}
			store.closeRecordStore();
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Draws lines lineHeight + 9 px apart from pageIndex until a line would start at or below y
	 * 320. The story screens pass 3, giving a 12 px step.
	 */
	private static void drawPageStrip(Graphics g, byte[][] pageData, int x, int y, int lineHeight, int pageIndex, int color) {
		g.setColor(16777215);
		int offset = 0;
		// Skip lines that have scrolled above the top edge
		if (y < 0) {
			// For y = -30 with a 12 px step, pageIndex moves on 2 lines and y becomes -6, since
			// Java's remainder keeps the sign.
			pageIndex -= y / (9 + lineHeight);
			y %= 9 + lineHeight;
		}
		for (; y + offset < 320 && pageIndex < pageData.length; offset += lineHeight + 9) {
			TextDraw.drawLine(g, 0, pageData[pageIndex++], x, y + offset, color);
		}
	}

	/**
	 * Draws the text in the outline color shifted one pixel left, right, up and down, then draws
	 * the fill color on top. The result is a one-pixel border without diagonal corners.
	 */
	public static void drawOutlinedText(Graphics g, String text, int x, int y, int fillColor, int outlineColor, int anchor) {
		g.setColor(outlineColor);
		for (int h = -1; h < 2; h++) {
			g.drawString(text, x + h, y, anchor);
		}
		for (int v = -1; v < 2; v++) {
			g.drawString(text, x, y + v, anchor);
		}
		g.setColor(fillColor);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * The splash image has to be loaded before state 0 begins, because paint draws it from the
	 * first tick.
	 */
	public HanDynastyCanvas() {
		setFullScreenMode(true);
		splashImage = loadImage(12);
		setState((short) 0);
	}

	public final void paint(Graphics g) {
		g.setFont(textFont);
		switch (state) {
		case 0:
			// The splash is drawn only for the first 55 ticks; updateFrame moves on to the sound
			// prompt at tick 63.
			if (frameTicks < 55L) {
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				g.drawImage(splashImage, 56, 96, 20);
			}
			return;
		case 1:
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			TextDraw.drawText(g, 1, "ENABLE SOUND?", 120, 160, 17);
			drawButton(g, "YES", 2, 296);
			drawButton(g, "NO", 202, 296);
			return;
		case 2:
			g.drawImage(backgroundImage, 0, 0, 20);
			// The clip limits drawing to the single 15 px button row. The button image is raised
			// by (5 - selectedItem) * 15, so item 5 shows its top row and item 0 is raised 75 px.
			g.setClip(0, 237, 240, 15);
			Image buttonImg;
			if (isInside(dragX, dragY, 72, 237, 90, 15)) {
				buttonImg = buttonImageOn;
			} else {
				buttonImg = buttonImageOff;
			}
			g.drawImage(buttonImg, 120, 237 - (5 - selectedItem) * 15, 17);
			g.setColor(0);
			g.fillTriangle(62, 242, 70, 234, 70, 250);
			g.fillTriangle(178, 242, 170, 234, 170, 250);
			// Each arrow turns blue while the pointer is held on it and is white otherwise.
			g.setColor(isInside(dragX, dragY, 64, 237, 6, 15) ? 255 : 16777215);
			g.fillTriangle(64, 242, 70, 236, 70, 248);
			g.setColor(isInside(dragX, dragY, 170, 237, 6, 15) ? 255 : 16777215);
			g.fillTriangle(176, 242, 170, 236, 170, 248);
			return;
		case 3:
			drawMenuScreen(g);
			return;
		case 4:
			g.setClip(0, 0, 240, 320);
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.setColor(7585317);
			// The bar grows one pixel per tick. Because updateFrame leaves this state at tick 80,
			// it reaches about the 80 px frame.
			g.fillRect(80, 311, (int) frameTicks + 1, 4);
			g.setColor(16777215);
			g.drawRect(80, 311, 80, 4);
			TextDraw.drawText(g, 1, "HAN DYNASTY II", 120, 160, 17);
			return;
		case 5:
			battleScreen.paint(g);
			return;
		case 6:
		case 9:
			g.setClip(0, 0, 240, 320);
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			if (pages != null) {
				// Text starts at the bottom edge and rises one pixel every two ticks. The modulo
				// wraps it after pages.length * 12 + 320 steps, so 20 lines give a 560 px cycle.
				drawPageStrip(g, pages, 8, 320 - (int) (frameTicks / 2L) % (pages.length * 12 + 320), 3, 0, 20);
			}
			g.setColor(0);
			g.setClip(0, 0, 240, 320);
			// The top 115 px is blanked after the text so that scrolled lines vanish behind the
			// picture area.
			g.fillRect(0, 0, 240, 115);
			if (panelImage != null) {
				g.drawImage(panelImage, 32, 0, 20);
			}
			break;
		case 7:
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			// creditsLine holds (x, y) pairs. The second-last value, 28, sets the width: 3 * 28 =
			// 84 px, centred from x 78.
			int totalWidth = 3 * creditsLine[creditsLine.length - 2];
			// Each segment lasts 84 / 5 + 75 = 91 ticks, one per creditsSectionLines entry, so a
			// full cycle is 91 * 8 = 728 ticks.
			int segmentPause = totalWidth / 5 + 75;
			int effectTicks = (int) (frameTicks % (segmentPause * creditsSectionLines.length) % segmentPause);
			// In the first totalWidth / 5 ticks of a segment the polyline is revealed 5 px per
			// tick through a widening clip. Each point is three times a creditsLine pair, with y
			// measured up from 160.
			if (effectTicks <= totalWidth / 5) {
				g.setColor(37119);
				int startX = (240 - totalWidth) / 2;
				int ySeed = 0;
				int xSeed = startX;
				int midY = 160;
				g.setClip(startX, 0, 5 * effectTicks, 320);
				for (int i = 0; i < creditsLine.length / 2; i++) {
					int px = startX + 3 * creditsLine[i * 2];
					int py = 160 - 3 * creditsLine[i * 2 + 1];
					g.drawLine(xSeed, midY, px, py);
					g.drawLine(xSeed, midY + 1, px, py + 1);
					if (px >= startX + 5 * effectTicks) {
						break;
					}
					xSeed = px;
					midY = py;
				}
			} else {
				// Multiples of 1118481 raise all three channels by the same step, so the segment
				// text fades in from black over 16 ticks, stays white, and fades back after tick
				// 59 of the text phase.
				if (effectTicks - totalWidth / 5 < 16) {
					g.setColor(1118481 * (effectTicks - totalWidth / 5));
				} else if (effectTicks - totalWidth / 5 < 60) {
					g.setColor(16777215);
				} else {
					g.setColor(16777215 - 1118481 * (effectTicks - 59 - totalWidth / 5));
				}
				int sectionY = 0;
				// sectionY is the first wrapped line of the current segment. The wrapped credits
				// need at least 12 lines, the sum of creditsSectionLines.
				for (int i = 0; i < frameTicks % (segmentPause * creditsSectionLines.length) / segmentPause; i++) {
					sectionY += creditsSectionLines[i];
				}
				byte sectionLines = creditsSectionLines[(int) (frameTicks % (segmentPause * creditsSectionLines.length) / segmentPause)];
				int startYOffset = (320 - ((sectionLines - 1) * 13 + 9)) / 2;
				for (int j = 0; j < sectionLines; j++) {
					TextDraw.drawLine(g, 0, pages[j + sectionY], 120, startYOffset + j * 13, 17);
				}
			}
			break;
		case 8:
			drawPanel(g, 0, 0, 240, 320, true, 0);
			// The whole MUSIC row lights up while it is pressed; releasing on the same box toggles
			// sound in updateInput.
			int style = isInside(dragX, dragY, 80, 158, 80, 9) ? 2 : 1;
			TextDraw.drawText(g, style, "MUSIC", 120, 160, 24);
			TextDraw.drawText(g, style, soundEnabled ? menuTexts[15] : menuTexts[16], 130, 160, 20);
			break;
		case 10:
			drawPanel(g, 0, 0, 240, 320, true, 0);
			int i = 0;
			while (i < 2) {
				g.setColor(16777215);
				// Each slot takes half the screen, 160 px, with slot two starting at y 160.
				if (savedProgress[i * 2] == -1) {
					TextDraw.drawText(g, 0, "Empty", 120, i * 320 / 2 + 20 + 9 + 4, 17);
				} else {
					// Ids above 18 are shown as the id minus 3 and the rest as the id plus 1, so
					// id 5 shows 6 and id 20 shows 17.
					int level = savedProgress[i * 2] > 18 ? savedProgress[i * 2] - 3 : savedProgress[i * 2] + 1;
					TextDraw.drawText(g, 0, new StringBuffer().append("   ").append(level).toString(), 120, i * 320 / 2 + 20 + 9 + 5, 20);
					if (savedProgress[i * 2 + 1] != 0) {
						TextDraw.drawText(g, 0, new StringBuffer().append("   ").append(savedProgress[i * 2 + 1]).toString(), 120, i * 320 / 2 + 20 + 26 + 1, 20);
					}
					TextDraw.drawText(g, 0, "Campaign", 120, i * 320 / 2 + 20 + 9 + 4, 24);
					// A turn of 0 is shown as the word Prelude with no number, using a different
					// anchor from the Turn label.
					TextDraw.drawText(g, 0, savedProgress[i * 2 + 1] == 0 ? "Prelude" : "Turn", 120, i * 320 / 2 + 20 + 26,
							16 | (savedProgress[i * 2 + 1] == 0 ? 1 : 8));
				}

				if (isInside(dragX, dragY, 16, 24 + i * 320 / 2, 206, 35)) {
					TextDraw.drawText(g, 2, new StringBuffer().append("PROGRESS").append(i == 0 ? " ONE" : " TWO").toString(), 24, i * 320 / 2 + 20, 20);
					// The pressed slot's frame switches between two colors every 5 ticks.
					g.setColor(frameTicks % 10L < 5L ? 16711680 : 16699249);
				} else {
					TextDraw.drawText(g, 1, new StringBuffer().append("PROGRESS").append(i == 0 ? " ONE" : " TWO").toString(), 24, i * 320 / 2 + 20, 20);
					g.setColor(8947848);
				}

				g.setClip(0, 0, 240, 320);
				g.fillRect(124, 24 + i * 320 / 2, 96, 2);
				g.fillRect(220, 24 + i * 320 / 2, 2, 35);
				g.fillRect(16, i * 320 / 2 + 59, 206, 2);
				g.fillRect(16, 24 + i * 320 / 2, 2, 35);
				g.fillRect(18, 24 + i * 320 / 2, 2, 2);
				i++;
			}
			break;
		case 12:
			g.setClip(0, 0, 240, 320);
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			if (panelImage != null) {
				g.drawImage(panelImage, 32, 107, 20);
				drawOutlinedText(g, "GAME OVER", 120, 160, Math.min(16777215, 1118481 * ((int) frameTicks / 4)), 0, 17);
			}
			break;
		default:
			return;
		}
		// Only states 6 to 10 and 12 reach this line; it draws the OK icon over the area that
		// isOkHit tests.
		drawIcon(g, 1, 219, 301);
	}

	/**
	 * Draws the help screens: two entries at menuIndex 0, five handbook topics 48 px apart from y
	 * 54 at menuIndex 3, and otherwise one page of text with arrows and a counter.
	 */
	private void drawMenuScreen(Graphics g) {
		drawPanel(g, 0, 0, 240, 320, false, 0);
		TextDraw.drawText(g, 1, menuTexts[menuIndex], 8, 8, 20);
		if (menuIndex == 0) {
			TextDraw.drawText(g, isInside(dragX, dragY, 0, 128, 240, 9) ? 1 : 2, menuTexts[1], 120, 130, 17);
			TextDraw.drawText(g, isInside(dragX, dragY, 0, 179, 240, 9) ? 1 : 2, menuTexts[3], 120, 190, 33);
		} else if (menuIndex == 3) {
			int fontStyle = 0;
			for (int i = 4; i < 14; i += 2) {
				fontStyle = isInside(dragX, dragY, 0, 54 + (i - 4) / 2 * 48 - 2, 240, 9) ? 1 : 2;
				TextDraw.drawText(g, fontStyle, menuTexts[i], 120, 54 + (i - 4) / 2 * 48, 17);
			}
		} else {
			g.setClip(0, 0, 240, 320);
			g.setColor(isInside(dragX, dragY, 88, 305, 16, 9) ? 65280 : 16777215);
			g.fillTriangle(95, 310, 100, 305, 100, 315);
			g.setColor(isInside(dragX, dragY, 136, 305, 16, 9) ? 65280 : 16777215);
			g.fillTriangle(140, 305, 140, 315, 145, 310);
			drawTextPages(g, pages, 8, 38, 262, 4, pageIndex, 20);
			// The page count rounds up, so 45 lines at 20 per page show pages "1 / 3", "2 / 3" and
			// "3 / 3".
			TextDraw.drawText(g, 0, new StringBuffer().append(pageIndex / pageSize + 1).append(" / ").append(pages.length / pageSize + (pages.length % pageSize == 0 ? 0 : 1)).toString(), 120, 316, 33);
		}
		drawIcon(g, 1, 219, 301);
	}

	public static void drawPanel(Graphics g, int x, int y, int width, int height, boolean useBackground, int bgColor) {
		// A 16 px border, the standard thickness for full-screen panels.
		drawFramedPanel(g, x, y, width, height, 16, useBackground, bgColor);
	}

	/**
	 * Fills the area with 16x16 tiles taken from tileImage at x 198, or with bgColor. It then lays
	 * edge tiles from x 252 (top and bottom) and x 234 (sides), and corner pieces from x 180.
	 * Transforms 1, 2 and 3 are the MIDP Sprite constants for mirror-with-rotate-180, mirror and
	 * rotate-180, so the bottom edge is flipped vertically and the right side horizontally. The
	 * clip is reset to the full screen at the end.
	 */
	public static void drawFramedPanel(Graphics g, int x, int y, int width, int height, int borderThickness, boolean useBackground, int bgColor) {
		int offsetX;
		int offsetY;
		if (useBackground) {
			offsetX = x;
			while (offsetX - x < width) {
				offsetY = y;
				while (offsetY - y < height) {
					g.setClip(offsetX, offsetY, Math.min(width - offsetX + x, 16), Math.min(height - offsetY + y, 16));
					g.drawImage(tileImage, offsetX - 198, offsetY, 20);
					offsetY += 16;
				}
				offsetX += 16;
			}
		} else {
			g.setClip(x, y, width, height);
			g.setColor(bgColor);
			g.fillRect(x, y, width, height);
		}
		int cornerSize;
		if (width > borderThickness * 2) {
			cornerSize = (width - borderThickness * 2) / 16;
			// When the inner length is not a multiple of 16, one more tile is placed flush against
			// the far border and overlaps the last full tile. A 36 px button with a 4 px border
			// has a 28 px inner length: one tile plus that extra tile.
			int remainder = (width - borderThickness * 2) % 16;
			for (offsetY = 0; offsetY < cornerSize; offsetY++) {
				drawImageClip(g, tileImage, 252, 0, 16, 16, 0, x + borderThickness + 16 * offsetY, y);
				drawImageClip(g, tileImage, 252, 0, 16, 16, 1, x + borderThickness + 16 * offsetY, y + height - 16);
			}
			if (remainder != 0) {
				drawImageClip(g, tileImage, 252, 0, 16, 16, 0, x + width - 16 - borderThickness, y);
				drawImageClip(g, tileImage, 252, 0, 16, 16, 1, x + width - 16 - borderThickness, y + height - 16);
			}
		}
		if (height > borderThickness * 2) {
			cornerSize = (height - borderThickness * 2) / 16;
			int remainder = (height - borderThickness * 2) % 16;
			for (offsetY = 0; offsetY < cornerSize; offsetY++) {
				drawImageClip(g, tileImage, 234, 0, 16, 16, 0, x, y + borderThickness + 16 * offsetY);
				drawImageClip(g, tileImage, 234, 0, 16, 16, 2, x + width - 16, y + borderThickness + 16 * offsetY);
			}
			if (remainder != 0) {
				drawImageClip(g, tileImage, 234, 0, 16, 16, 0, x, y + height - 16 - borderThickness);
				drawImageClip(g, tileImage, 234, 0, 16, 16, 2, x + width - 16, y + height - 16 - borderThickness);
			}
		}
		// Corners are squares as large as the border, but no larger than the panel height.
		cornerSize = Math.min(height, borderThickness);
		drawImageClip(g, tileImage, 180, 0, cornerSize, cornerSize, 0, x, y);
		drawImageClip(g, tileImage, 180, 0, cornerSize, cornerSize, 2, x + width - cornerSize, y);
		drawImageClip(g, tileImage, 180, 0, cornerSize, cornerSize, 1, x, y + height - cornerSize);
		drawImageClip(g, tileImage, 180, 0, cornerSize, cornerSize, 3, x + width - cornerSize, y + height - cornerSize);
		g.setClip(0, 0, 240, 320);
	}

	public static void drawTileRegion(Graphics g, int regionX, int regionY, int width, int height, int transform, int destX, int destY) {
		drawImageClip(g, tileImage, regionX, regionY, width, height, transform, destX, destY);
	}

	public static void drawIcon(Graphics g, int iconIndex, int x, int y) {
		// Icons sit side by side in the sheet, each 14x12 px, so icon n starts at x 14 * n.
		drawImageClip(g, iconSheet, iconIndex * 14, 0, 14, 12, 0, x, y);
	}

	public static boolean isOkHit(int x, int y) {
		// Bounds are inclusive, so this box covers 25x23 pixels at the bottom right.
		return isInside(x, y, 214, 296, 24, 22);
	}

	private static boolean isBackHit(int x, int y) {
		// Matches the left button placed at x 2, y 296 by drawButton, which is YES on the sound
		// prompt.
		return isInside(x, y, 2, 296, 36, 24);
	}

	private static boolean isNextHit(int x, int y) {
		// Matches the right button at x 202, y 296, which is NO on the sound prompt.
		return isInside(x, y, 202, 296, 36, 24);
	}

	public static void drawButton(Graphics g, String text, int x, int y) {
		drawFramedPanel(g, x, y, 36, 24, 4, true, 0);
		TextDraw.drawText(g, 1, text, x + 18, y + 8, 17);
	}

	/**
	 * With no transform, the whole sheet is drawn shifted so that only the clipped source
	 * rectangle lands at destX, destY; other transforms go through drawRegion.
	 */
	public static void drawImageClip(Graphics g, Image sourceImage, int srcX, int srcY, int width, int height, int transform, int destX, int destY) {
		g.setClip(destX, destY, width, height);
		if (transform == 0) {
			g.drawImage(sourceImage, destX - srcX, destY - srcY, 20);
		} else {
			g.drawRegion(sourceImage, srcX, srcY, width, height, transform, destX, destY, 20);
		}
	}

	/**
	 * Uses anchor 0 instead of 20. For transform 1 it draws source row srcY, unflipped, into the
	 * bottom destination row, then draws the first height - 1 source rows through drawRegion above
	 * it.
	 */
	public static void drawImageClipFlipped(Graphics g, Image sourceImage, int srcX, int srcY, int width, int height, int transform, int destX, int destY) {
		g.setClip(destX, destY, width, height);
		if (transform == 0) {
			g.drawImage(sourceImage, destX - srcX, destY - srcY, 0);
		} else {
			if (transform == 1) {
				g.setClip(destX, destY + height - 1, width, 1);
				g.drawImage(sourceImage, destX - srcX, destY - srcY + height - 1, 0);
				g.setClip(destX, destY, width, height);
				g.drawRegion(sourceImage, srcX, srcY, width, height - 1, transform, destX, destY, 0);
			} else {
				g.drawRegion(sourceImage, srcX, srcY, width, height, transform, destX, destY, 0);
			}
		}
	}

	public static void drawTitleBar(Graphics g, String text, int y) {
		// A 19 px high full-width panel centered on y, with the text 4 px above y.
		drawPanel(g, 0, y - 9, 240, 19, true, 0);
		TextDraw.drawText(g, 0, text, 120, y - 4, 17);
	}

	private void setState(short newState) {
		previousState = state;
		state = newState;
		// The reset restarts every tick-based schedule and animation for the new state.
		frameTicks = 0L;
		switch (state) {
		case 2:
			if (buttonImageOff == null) {
				buttonImageOn = loadImage(50);
				buttonImageOff = loadImage(13);
				backgroundImage = loadImage(0);
			}
			musicPath = "/0.mid";
			// Leaving a battle or the sound prompt rebuilds the player so that "/0.mid" replaces
			// any battle track. Stop and close come before start because startMusic only creates a
			// player when none exists.
			if (previousState == 5 || previousState == 1) {
				pauseMusic();
				stopMusic();
				startMusic();
			}
			if (soundEnabled) {
				resumeMusic();
			}
			break;
		case 3:
			menuIndex = 0;
			pageSize = 20;
			// Returns early: help always opens on its top list with 20-line pages.
			return;
		case 6:
			panelImage = loadImage(9);
			// The ending text is wrapped to 230 px, while the level intros use 224.
			pages = TextDraw.wrapPages(0, storyTexts[4], 230);
			break;
		case 7:
			pages = TextDraw.wrapPages(0, menuTexts[14], 240);
			break;
		case 10:
			loadProgress();
			break;
		case 12:
			panelImage = loadImage(48);
		}
	}

	/**
	 * Each pass handles input, advances the state, paints at once, and then yields until 50 ms
	 * have passed since the pass began. A 63-tick splash therefore lasts at least about 3.15 s.
	 * While paused is set, it only yields.
	 */
	public final void run() {
		long frameStart = System.currentTimeMillis();
		while (running) {
			if (paused) {
				Thread.yield();
			} else {
				updateInput();
				updateFrame();
				repaint();
				serviceRepaints();
				frameTicks += 1L;
				while (System.currentTimeMillis() - frameStart < 50L) {
					Thread.yield();
				}
				frameStart = System.currentTimeMillis();
			}
		}
		Kiel.instance.destroyApp(true);
	}

	private void updateFrame() {
		switch (state) {
		case 0:
			// Startup loading is spread over separate ticks while the splash is up, and the sound
			// prompt opens at tick 63.
			if (frameTicks == 11L) {
				savedProgress = new int[] { -1, -1, -1, -1 };
			} else if (frameTicks == 22L) {
				backgroundImage = loadImage(0);
			} else if (frameTicks == 33L) {
				buttonImageOff = loadImage(13);
				buttonImageOn = loadImage(50);
			} else if (frameTicks == 44L) {
				tileImage = loadImage(40);
				iconSheet = loadImage(49);
			} else if (frameTicks == 63L) {
				splashImage = null;
				setState((short) 1);
			}
			break;
		case 4:
			// The battle is built in fixed steps: level id and session at tick 11, level data and
			// new, resumed or reset progress at 22, images at 33, cache work at 44 and 55, story
			// text at 66, and the switch to the battle intro at 80.
			if (frameTicks == 11L) {
				if (battleScreen == null) {
					battleScreen = new BattleScreen();
				}
				if (mode == 0) {
					battleScreen.setLevelId(0);
				} else if (mode == 1) {
					battleScreen.setLevelId(savedProgress[pageIndex * 2]);
				}
				battleScreen.initSession();
			} else if (frameTicks == 22L) {
				battleScreen.loadLevel();
				if (mode == 0) {
					battleScreen.resetState();
				} else if (mode == 1) {
					// The resumed slot is pageIndex; the second argument says whether the saved
					// turn is past the prelude.
					battleScreen.loadGame(pageIndex, savedProgress[pageIndex * 2 + 1] != 0);
				} else if (mode == 2) {
					battleScreen.resetProgress();
				}
			} else if (frameTicks == 33L) {
				battleScreen.loadImages();
			} else if (frameTicks == 44L) {
				BattleScreen.clearCaches();
			} else if (frameTicks == 55L) {
				BattleScreen.flushBuffers();
			} else if (frameTicks == 66L) {
				// Resumed games skip the story. Otherwise levels 0, 6, 11 and 13 get an intro
				// picture and text, and any other level gets no text.
				if (mode == 1) {
					pages = null;
				} else if (battleScreen.getLevelId() == 0) {
					panelImage = loadImage(10);
					pages = TextDraw.wrapPages(0, storyTexts[0], 224);
				} else if (battleScreen.getLevelId() == 6) {
					panelImage = loadImage(8);
					pages = TextDraw.wrapPages(0, storyTexts[1], 224);
				} else if (battleScreen.getLevelId() == 11) {
					panelImage = loadImage(7);
					pages = TextDraw.wrapPages(0, storyTexts[2], 224);
				} else if (battleScreen.getLevelId() == 13) {
					panelImage = loadImage(6);
					pages = TextDraw.wrapPages(0, storyTexts[3], 224);
				} else {
					pages = null;
				}
			} else if (frameTicks == 80L) {
				setState((short) 9);
				// The track is "/" plus getMusicTrack of the level id, so level 6 plays "/3.mid".
				musicPath = new StringBuffer().append("/").append(getMusicTrack(battleScreen.getLevelId())).append(".mid").toString();
				pauseMusic();
				stopMusic();
				startMusic();
				if (soundEnabled) {
					resumeMusic();
				}
			}
			break;
		case 5:
			// The battle reports where to go next. Values 2, 6, 3, 1 and 5 lead to game over, main
			// menu, ending, reload and help; anything else runs one battle update.
			int nextState = battleScreen.getNextState();
			if (nextState == 2) {
				setState((short) 12);
			} else if (nextState == 6) {
				setState((short) 2);
				selectedItem = 4;
			} else if (nextState == 3) {
				setState((short) 6);
			} else if (nextState == 1) {
				// Mode 2 makes the loading state call resetProgress at tick 22, not resetState.
				mode = 2;
				setState((short) 4);
			} else if (nextState == 5) {
				// nextState 5 alternates. The first time it opens help and sets helpFromBattle; the
				// next time it shows option 19 and clears the flag.
				if (!helpFromBattle) {
					setState((short) 3);
					helpFromBattle = true;
				} else {
					battleScreen.showOption(19);
					helpFromBattle = false;
				}
			} else {
				battleScreen.update();
			}
			break;
		case 6:
			// The ending closes when OK has cleared panelImage or when frameTicks / 2 passes 215 +
			// 12 * lines. With 20 lines that is after tick 910, about 45 s.
			if (panelImage == null || frameTicks / 2L > 215 + pages.length * 12) {
				panelImage = null;
				pages = null;
				setState((short) 2);
				selectedItem = 5;
			}
			break;
		case 9:
			// Same end test as the ending, but it leads into the battle instead of the menu.
			if (panelImage == null || frameTicks / 2L > 215 + pages.length * 12) {
				panelImage = null;
				pages = null;
				setState((short) 5);
			}
			break;
		case 12:
			// Game over lasts 60 ticks, about 3 s, unless OK ends it sooner, then returns to the
			// main menu with Progress selected.
			if (panelImage == null || frameTicks > 60L) {
				panelImage = null;
				pages = null;
				setState((short) 2);
				selectedItem = 4;
			}
		}
	}

	/**
	 * Maps a level id to a MIDI track number from 1 to 4; ids not listed also get track 4.
	 */
	private static int getMusicTrack(int levelId) {
		switch (levelId) {
		case 1:
		case 2:
		case 4:
		case 9:
		case 11:
		case 13:
			return 2;
		case 6:
		case 7:
		case 12:
		case 15:
		case 17:
			return 3;
		case 0:
		case 5:
		case 8:
		case 14:
		case 20:
			return 1;
		case 3:
		case 10:
		case 16:
		case 18:
		case 19:
		default:
			return 4;
		}
	}
	
	/**
	 * Depends on loadResource, so most indexes give image bytes only on their first request.
	 */
	public static Image loadImage(int index) {
		byte[] data = loadResource(index);
		return Image.createImage(data, 0, data.length);
	}

	public static Image createImage(byte[] data) {
		return Image.createImage(data, 0, data.length);
	}

	// Swaps matching palette entries in the PLTE chunk and rewrites the chunk CRC
	public static Image decodeImage(byte[] data) {
		try {
			// Byte 25 is the PNG colour type in the IHDR chunk, right after the 8-byte signature,
			// the chunk header, width, height and bit depth. Only type 3, palette-indexed, is
			// recolored; the rest return null.
			if (data[25] != 3) {
				return null;
			}
			int paletteStart = 0;
			int i = 25;
			int entry;
			
			// Scans forward from byte 25 for the palette chunk's type tag and keeps the offset of
			// that tag.
			while (i < data.length) {
				if (data[i] == 80 && data[i + 1] == 76 && data[i + 2] == 84 && data[i + 3] == 69) {
					paletteStart = i;
					break;
				}
				i++;
			}
			
			// The four bytes before the tag are the big-endian chunk length, masked byte by byte
			// so that sign extension cannot leak into higher bits.
			int paletteLength = (0xFF000000 & data[paletteStart - 4] << 24) | (0xFF0000 & data[paletteStart - 3] << 16) | (0xFF00 & data[paletteStart - 2] << 8) | (0xFF & data[paletteStart - 1]);
			i = paletteStart;
			int next = 4;
			// Entries start 4 bytes after the tag and are 3 bytes apart, which is why the first
			// step is 4 and later ones 3. A 48-byte palette gives 16 entries, ending below
			// paletteStart + 52.
			while ((entry = next + i) < paletteStart + 4 + paletteLength) {
				// Only the first matching color is swapped for each entry, so an entry is
				// rewritten at most once.
				for (int j = 0; j < unitColors.length; j++) {
					if (data[entry] == extractChannel(unitColors[j], 0) && data[entry + 1] == extractChannel(unitColors[j], 1) && data[entry + 2] == extractChannel(unitColors[j], 2)) {
						data[entry] = extractChannel(battleColors[j], 0);
						data[entry + 1] = extractChannel(battleColors[j], 1);
						data[entry + 2] = extractChannel(battleColors[j], 2);
						break;
					}
				}
				i = entry;
				next = 3;
			}
			
			// The CRC comes right after the chunk data and covers the type tag and the data, as
			// PNG requires; without the rewrite, the changed palette would fail the checksum.
			i = paletteStart + paletteLength + 4;
			int crc = computeCrc32(data, paletteStart, paletteStart + paletteLength + 4);
			data[i] = (byte) (crc >>> 24);
			data[i + 1] = (byte) (crc >>> 16);
			data[i + 2] = (byte) (crc >>> 8);
			data[i + 3] = (byte) crc;
			return Image.createImage(data, 0, data.length);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Standard reflected CRC-32: start with all ones, look up one table entry per byte, and invert
	 * at the end. end is exclusive. A long keeps the arithmetic unsigned, and the & 255 drops the
	 * sign extension of negative bytes.
	 */
	private static int computeCrc32(byte[] data, int start, int end) {
		if (crcReady == 0) {
			initCrcTable();
		}
		long crc = 4294967295L;
		for (int i = start; i < end; i++) {
			crc = crcTable[(int) ((crc ^ data[i]) & 255L)] ^ crc >> 8;
		}
		return (int) (crc ^ 4294967295L);
	}

	/**
	 * Builds the 256-entry table with the reflected polynomial 3988292384, the one used by PNG and
	 * zlib, shifting each index right eight times.
	 */
	private static void initCrcTable() {
		crcTable = new long[256];
		for (int i = 0; i < 256; i++) {
			long crc = i;
			for (int j = 0; j < 8; j++) {
				if ((crc & 1L) == 1L) {
					crc = 3988292384L ^ crc >> 1;
				} else {
					crc >>= 1;
				}
			}
			crcTable[i] = crc;
		}
		crcReady = 1;
	}

	/**
	 * The first call reads all 51 entries from "/p.dat" into resourceCache. Each entry is a
	 * 5-character decimal length, so "00123" means 123 bytes, followed by that many bytes, which
	 * are then descrambled. If reading fails it returns null, and the partly filled cache stays in
	 * place, so later calls do not reread the file.
	 */
	public static byte[] loadResource(int index) {
		
		byte[] resource = null;
		byte[] lenBuf = new byte[5];
		if (resourceCache == null) {
			resourceCache = new byte[51][];
			DataInputStream stream = null;

			try {
				stream = new DataInputStream(blankPrefix.getClass().getResourceAsStream("/p.dat"));
				for (int i = 0; i < resourceCache.length; i++) {
					stream.readFully(lenBuf);
					int j = Integer.parseInt(new String(lenBuf));
					resourceCache[i] = new byte[j];
					stream.readFully(resourceCache[i]);
					descrambleResource(resourceCache[i], j);
				}

				stream.close();
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
		}
		resource = resourceCache[index];
		// These resources stay cached; all others are released after one use
		if (index != 6 && index != 7 && index != 8 && index != 9 && index != 10 && index != 48) {
			resourceCache[index] = null;
		}
		return resource;
	}

	/**
	 * Undoes a byte shuffle in place. The first 8 bytes are interleaved from the two halves, so
	 * source positions 4,0,5,1,6,2,7,3 fill 0 to 7. Then three swaps among the first four of the
	 * last eight bytes turn a, b, c, d into c, a, d, b. The data must be at least 8 bytes long.
	 */
	private static void descrambleResource(byte[] data, int length) {
		byte[] tmp = new byte[8];
		System.arraycopy(data, 0, tmp, 0, 8);
		data[0] = tmp[4];
		data[1] = tmp[0];
		data[2] = tmp[5];
		data[3] = tmp[1];
		data[4] = tmp[6];
		data[5] = tmp[2];
		data[6] = tmp[7];
		data[7] = tmp[3];
		byte temp = data[length - 8];
		data[length - 8] = data[length - 8 + 1];
		data[length - 8 + 1] = temp;
		temp = data[length - 8 + 2];
		data[length - 8 + 2] = data[length - 8 + 3];
		data[length - 8 + 3] = temp;
		temp = data[length - 8];
		data[length - 8] = data[length - 8 + 3];
		data[length - 8 + 3] = temp;
	}

	private void updateInput() {
		switch (state) {
		case 1:
			// The left button (YES) turns sound on, and the right one (NO) leaves it off; both
			// lead to the main menu.
			if (isBackHit(releasedX, releasedY)) {
				soundEnabled = true;
				setState((short) 2);
			} else if (isNextHit(releasedX, releasedY)) {
				soundEnabled = false;
				setState((short) 2);
			}
			break;
		case 2:
			if (isInside(releasedX, releasedY, 64, 237, 6, 15)) {
				// The left arrow steps up and the right arrow steps down through 0 to 5, wrapping
				// around, so going right from 0 gives 5.
				selectedItem = (1 + selectedItem) % 6;
			} else if (isInside(releasedX, releasedY, 170, 237, 6, 15)) {
				selectedItem = (selectedItem + 5) % 6;
			} else if (isInside(releasedX, releasedY, 72, 237, 90, 15)) {
				// 0 quits, 1 shows credits, 2 opens help, 3 opens sound options, 4 lists saved
				// games, and 5 starts a new campaign.
				switch (selectedItem) {
				case 0:
					quitGame();
					break;
				case 1:
					setState((short) 7);
					break;
				case 2:
					setState((short) 3);
					break;
				case 3:
					setState((short) 8);
					break;
				case 4:
					setState((short) 10);
					break;
				case 5:
					mode = 0;
					setState((short) 4);
				}
			}
			break;
		case 3:
			// OK goes back one level: from a topic to the handbook list, from the handbook list or
			// basic operation to the top list, and from the top list out to the battle or the main
			// menu.
			if (isOkHit(releasedX, releasedY)) {
				if (menuIndex == 0) {
					if (helpFromBattle) {
						setState((short) 5);
					} else {
						setState((short) 2);
					}
				} else if (menuIndex > 3) {
					menuIndex = 3;
				} else {
					menuIndex = 0;
				}
			} else if (menuIndex == 0) {
				if (isInside(releasedX, releasedY, 0, 128, 240, 9)) {
					menuIndex = 1;
					// menuIndex is set first, so this wraps menuTexts[2], the basic operation
					// body.
					pages = TextDraw.wrapPages(0, menuTexts[1 + menuIndex], 224);
					pageIndex = 0;
				} else if (isInside(releasedX, releasedY, 0, 179, 240, 9)) {
					menuIndex = 3;
				}
			} else if (menuIndex == 3) {
				for (int i = 4; i < 14; i += 2) {
					if (isInside(releasedX, releasedY, 0, 54 + (i - 4) / 2 * 48 - 2, 240, 9)) {
						menuIndex = i;
						pageIndex = 0;
						pages = TextDraw.wrapPages(0, menuTexts[1 + menuIndex], 224);
						break;
					}
				}
			} else if (isInside(releasedX, releasedY, 88, 305, 16, 9) && pageIndex - pageSize >= 0) {
				pageIndex -= pageSize;
			} else if (isInside(releasedX, releasedY, 136, 305, 16, 9) && pageIndex + pageSize <= pages.length - 1) {
				pageIndex += pageSize;
			}
			break;
		case 5:
			battleScreen.handleInput(dragX, dragY, releasedX, releasedY);
			break;
		case 6:
		case 9:
		case 12:
			// Clearing panelImage is enough: on the same pass, updateFrame sees it is null and
			// leaves the screen.
			if (isOkHit(releasedX, releasedY)) {
				panelImage = null;
				pages = null;
			}
			break;
		case 7:
			if (isOkHit(releasedX, releasedY)) {
				setState((short) 2);
			}
			break;
		case 8:
			if (isInside(releasedX, releasedY, 80, 158, 80, 9)) {
				toggleSound();
			} else if (isOkHit(releasedX, releasedY)) {
				setState((short) 2);
			}
			break;
		case 10:
			if (isOkHit(releasedX, releasedY)) {
				setState((short) 2);
			} else {
				for (int i = 0; i < 2; i++) {
					// Only a non-empty slot starts loading; it is passed on as mode 1 with
					// pageIndex set to the slot.
					if (isInside(releasedX, releasedY, 16, 24 + i * 320 / 2, 206, 35)
							&& savedProgress[i * 2] != -1) {
						mode = 1;
						pageIndex = i;
						setState((short) 4);
						break;
					}
				}
			}
		}
		// Clearing the released point after every pass makes each release act once.
		resetPointer();
	}

	/**
	 * Stops music only when sound is on, then clears running so run ends after the current pass.
	 */
	private static void quitGame() {
		if (soundEnabled) {
			pauseMusic();
			stopMusic();
		}
		running = false;
	}

	/**
	 * Both edges count as inside, so a box of width w covers w + 1 pixels. The -1 coordinates that
	 * mean no pointer fall outside every box whose origin is 0 or more.
	 */
	public static boolean isInside(int pointerX, int pointerY, int regionX, int regionY, int regionWidth, int regionHeight) {
		return pointerX - regionX >= 0 && pointerX - regionX <= regionWidth && pointerY - regionY >= 0 && pointerY - regionY <= regionHeight;
	}

	/**
	 * A new press drops any release not yet handled, so only the latest gesture is acted on.
	 */
	public final void pointerPressed(int x, int y) {
		dragX = x;
		dragY = y;
		releasedX = -1;
		releasedY = -1;
	}

	/**
	 * Releasing ends hover highlights by clearing the drag point and leaves the release for the
	 * next updateInput pass.
	 */
	public final void pointerReleased(int x, int y) {
		dragX = -1;
		dragY = -1;
		releasedX = x;
		releasedY = y;
	}

	public final void pointerDragged(int x, int y) {
		dragX = x;
		dragY = y;
	}

	private void resetPointer() {
		releasedX = -1;
		releasedY = -1;
	}

	/**
	 * Packs two flags into a two-bit value with flag1 as the high bit, so (true, false) gives 2.
	 */
	public static int combineFlags(boolean flag1, boolean flag2) {
		int result;
		if (flag1) {
			if (flag2) {
				result = 3;
			} else {
				result = 2;
			}
		} else if (flag2) {
			result = 1;
		} else {
			result = 0;
		}
		return result;
	}

	/**
	 * If the top bit of the first byte is clear, the value is its low 7 bits. Otherwise those 7
	 * bits are the high byte of a 15-bit value, so 0x05 gives 5 and 0x81, 0x02 gives 258.
	 */
	public static short readVarShort(DataInputStream in) throws Exception {
		short result = 0;
		int firstByte;
		if (((firstByte = in.readUnsignedByte()) & 128) == 0) {
			result = (short) (firstByte & 127);
		} else {
			result = (short) ((firstByte & 127) << 8 | readU8(in));
		}
		return result;
	}

	public static int readU16(DataInputStream in) throws Exception {
		return in.readUnsignedShort();
	}

	public static int readU8(DataInputStream in) throws Exception {
		return in.readUnsignedByte();
	}

	/**
	 * Channel 0 is bits 16 to 23, 1 is bits 8 to 15 and 2 is bits 0 to 7. The byte cast makes
	 * values above 127 negative, which matches the signed bytes they are compared with in
	 * decodeImage.
	 */
	private static byte extractChannel(int rgb, int channelIndex) {
		int result = 0;
		switch (channelIndex) {
		case 0:
			result = (rgb & 16711680) >> 16;
			break;
		case 1:
			result = (rgb & 65280) >> 8;
			break;
		case 2:
			result = rgb & 255;
		}
		return (byte) result;
	}

	/**
	 * Builds a player for musicPath only when none exists, set to loop without end and left
	 * prefetched but not started. Any failure is swallowed and leaves musicPlayer as it was.
	 */
	private static void startMusic() {
		if (musicPlayer == null) {
			try {
				InputStream stream = blankPrefix.getClass().getResourceAsStream(musicPath);
				musicPlayer = Manager.createPlayer(stream, "audio/midi");
				musicPlayer.realize();
				musicPlayer.prefetch();
				musicPlayer.setLoopCount(-1);
				stream.close();
				System.gc();
			} catch (Exception ex) {
			}
		}
	}

	private static void resumeMusic() {
		// A player closed by stopMusic is rebuilt here from the current musicPath.
		if (musicPlayer == null) {
			startMusic();
		}
		try {
			// An already started player is left alone. Exceptions, including a missing player, are
			// ignored.
			if (musicPlayer.getState() == Player.PREFETCHED) {
				musicPlayer.start();
			}
		} catch (Exception ex) {
		}
	}

	private static void pauseMusic() {
		if (musicPlayer != null) {
			try {
				// stop keeps the player, so a later start continues it; stopMusic is what releases
				// it.
				musicPlayer.stop();
			} catch (Exception ex) {
			}
		}
	}

	private static void stopMusic() {
		if (musicPlayer != null) {
			// Closing and nulling the player is what lets the next startMusic load a different
			// track.
			musicPlayer.close();
			musicPlayer = null;
		}
	}

	public static void toggleSound() {
		// Turning sound on starts the current track, building a player if needed; turning it off
		// stops and closes the player.
		soundEnabled = !soundEnabled;
		if (soundEnabled) {
			resumeMusic();
		} else {
			pauseMusic();
			stopMusic();
		}
	}

	public static boolean isSoundOn() {
		return soundEnabled;
	}

}
