/*
 * Starts the MIDlet in the emulator and walks the canvas's screens with taps, waiting on state
 * numbers and reading private fields by reflection. TextDraw's wrapping and line drawing and the
 * canvas's pack and palette helpers are also called directly, to check their results byte by byte.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.zip.CRC32;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Jobs 1 to 7 and the story screen, and the rules they rest on: text wrapping, the pack, the
 * palette swap.
 */
public class CanvasTest extends Game {

	@Test
	public void startShowsTheSplashThenLoadsAndAsksForSound() throws Exception {
		start();
		// Straight after start the state is 0 with the splash image loaded; state 1 follows once
		// the tiles, icons and buttons are read.
		assertEquals(0, state());
		assertNotNull(get(canvas, "splashImage"));
		waitFor(1);
		assertNotNull(get(canvas, "tileImage"));
		assertNotNull(get(canvas, "iconSheet"));
		assertNotNull(get(canvas, "buttonImageOn"));
	}

	@Test
	public void soundPromptYesAndNoOpenTheMainMenu() throws Exception {
		toMenu(true);
		assertEquals(Boolean.TRUE, get(canvas, "soundEnabled"));
		assertEquals("/0.mid", get(canvas, "musicPath"));
		// Stopping lets the second run ask the sound question afresh.
		stop();
		toMenu(false);
		assertEquals(Boolean.FALSE, get(canvas, "soundEnabled"));
	}

	@Test
	public void mainMenuArrowsCycleSixItemsAndEachOpensItsScreen() throws Exception {
		toMenu(false);
		// The arrows step through six items and wrap, so one step from 0 gives 5.
		tap(66, 242);
		assertEquals(0, get(canvas, "selectedItem"));
		tap(172, 242);
		assertEquals(5, get(canvas, "selectedItem"));
		// Screen reached from each item, by index; item 0 quits and is tested on its own.
		int[] screens = { 0, 7, 3, 8, 10 };
		for (int item = 4; item > 0; item--) {
			choose(item);
			waitFor(screens[item]);
			tap(226, 306);
			waitFor(2);
		}
	}

	@Test
	public void quitStopsTheMusicAndDestroysTheMidlet() throws Exception {
		toMenu(true);
		choose(0);
		// Polls up to 40 times 50 ms for the emulator to drop the MIDlet's context.
		for (int i = 0; i < 40 && MIDletBridge.getMIDletContext(midlet) != null; i++) {
			Thread.sleep(50);
		}
		assertEquals(Boolean.FALSE, get(canvas, "running"));
		assertNull(get(canvas, "musicPlayer"));
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}

	@Test
	public void creditsWrapIntoTwelveLinesInTheOrderOfTheirSections() throws Exception {
		toMenu(false);
		choose(1);
		waitFor(7);
		byte[][] lines = (byte[][]) get(canvas, "pages");
		assertEquals(12, lines.length);
		// Each line keeps its style codes and the trailing space wrapPages appends after each
		// word.
		assertEquals("#PLANNING: *Alan Doe ", new String(lines[0]));
		assertEquals("#ART: *Ella Stone ", new String(lines[4]));
		assertEquals("#TESTING: *Iris Hale ", new String(lines[8]));
		assertEquals("*www.northwind.example ", new String(lines[11]));
		tap(226, 306);
		waitFor(2);
	}

	@Test
	public void helpOpensTopicsAsPagesAndOkStepsBack() throws Exception {
		toMenu(false);
		choose(2);
		waitFor(3);
		tap(120, 130);
		assertEquals(1, get(canvas, "menuIndex"));
		tap(226, 306);
		tap(120, 183);
		assertEquals(3, get(canvas, "menuIndex"));
		tap(120, 54);
		assertEquals(4, get(canvas, "menuIndex"));
		assertTrue(((byte[][]) get(canvas, "pages")).length > 20);
		// a held arrow turns no page until it is released, then one
		call(canvas, "pointerPressed", 142, 310);
		// Holding the arrow for 300 ms turns no page; only the release does.
		Thread.sleep(300);
		assertEquals(0, get(canvas, "pageIndex"));
		tap(142, 310);
		// Pages hold 20 lines; a second tap leaves index 20, so no further page opens.
		assertEquals(20, get(canvas, "pageIndex"));
		tap(142, 310);
		assertEquals(20, get(canvas, "pageIndex"));
		tap(94, 310);
		assertEquals(0, get(canvas, "pageIndex"));
		tap(226, 306);
		assertEquals(3, get(canvas, "menuIndex"));
		tap(226, 306);
		tap(226, 306);
		waitFor(2);
	}

	@Test
	public void musicOptionTogglesTheMusic() throws Exception {
		toMenu(true);
		choose(3);
		waitFor(8);
		// Turning music off also releases the player.
		tap(120, 160);
		assertEquals(Boolean.FALSE, get(canvas, "soundEnabled"));
		assertNull(get(canvas, "musicPlayer"));
		tap(120, 160);
		assertEquals(Boolean.TRUE, get(canvas, "soundEnabled"));
		tap(226, 306);
		waitFor(2);
	}

	@Test
	public void storyShowsPictureAndTextAndOkSkipsIt() throws Exception {
		toMenu(false);
		tap(120, 242);
		waitFor(9);
		assertNotNull(get(canvas, "panelImage"));
		assertTrue(((byte[][]) get(canvas, "pages")).length > 10);
		tap(226, 306);
		waitFor(5);
		assertNull(get(canvas, "pages"));
	}

	@Test
	public void wrappingBreaksAtMarkupAndWidthAndDrawLineCarriesTheStyle() throws Exception {
		start();
		// Traced: the leading "$" adds nothing, "^HEAD " ends at "$", "two" would pass 60 px and
		// starts a line, "&" ends that line and adds an empty one, and the end of text acts as a
		// final "$".
		byte[][] lines = (byte[][]) callStatic("TextDraw", "wrapPages", 0, "$^HEAD $*body one two three &$#LABEL: *x ", 60);
		String[] expected = { "^HEAD ", "*body one ", "two three ", "", "#LABEL: *x " };
		assertEquals(expected.length, lines.length);
		for (int i = 0; i < lines.length; i++) {
			assertEquals(expected[i], new String(lines[i]));
		}
		Image image = Image.createImage(240, 20);
		// Style codes inside the line switch to 1 and then 2, and 2 is returned; a line without
		// codes returns the style it was given.
		assertEquals(2, callStatic("TextDraw", "drawLine", image.getGraphics(), 0, "^A #B".getBytes(), 0, 0, 20));
		assertEquals(1, callStatic("TextDraw", "drawLine", image.getGraphics(), 1, "more".getBytes(), 0, 0, 20));
	}

	@Test
	public void packEntriesDescrambleAndAreReleasedAfterOneUseButSix() throws Exception {
		start();
		waitFor(1);
		set(canvas, "resourceCache", null);
		byte[] splash = (byte[]) callStatic("HanDynastyCanvas", "loadResource", 12);
		// The PNG signature at the start and the IEND chunk type before the last 4 CRC bytes show
		// the entry came back as a whole PNG.
		assertArrayEquals(new byte[] { -119, 'P', 'N', 'G', 13, 10, 26, 10 }, java.util.Arrays.copyOf(splash, 8));
		assertArrayEquals(new byte[] { 'I', 'E', 'N', 'D' }, java.util.Arrays.copyOfRange(splash, splash.length - 8, splash.length - 4));
		// Entry 12 is released after one read; entry 6 still answers twice.
		assertNull(callStatic("HanDynastyCanvas", "loadResource", 12));
		assertNotNull(callStatic("HanDynastyCanvas", "loadResource", 6));
		assertNotNull(callStatic("HanDynastyCanvas", "loadResource", 6));
	}

	@Test
	public void decodeImageSwapsEveryPaletteEntryAndRewritesTheCrc() throws Exception {
		start();
		waitFor(1);
		byte[] sheet = (byte[]) callStatic("HanDynastyCanvas", "loadResource", 33);
		assertNotNull(callStatic("HanDynastyCanvas", "decodeImage", sheet));
		int[] battleColors = (int[]) get(canvas, "battleColors");
		// 8 signature bytes plus the 25-byte IHDR chunk plus the 4-byte length give the offset of
		// the PLTE chunk type; its data starts 4 bytes later.
		int plte = 8 + 25 + 4;
		for (int i = 0; i < 5; i++) {
			// decodeImage writes into the array it is given, so the sheet's palette now holds the
			// battle colours.
			int rgb = (sheet[plte + 4 + 3 * i] & 255) << 16 | (sheet[plte + 5 + 3 * i] & 255) << 8 | sheet[plte + 6 + 3 * i] & 255;
			assertEquals(battleColors[i], rgb);
		}
		CRC32 crc = new CRC32();
		// The PNG CRC covers the chunk type and its 15 data bytes and is stored right after them.
		crc.update(sheet, plte, 4 + 15);
		int stored = (sheet[plte + 19] & 255) << 24 | (sheet[plte + 20] & 255) << 16 | (sheet[plte + 21] & 255) << 8 | sheet[plte + 22] & 255;
		assertEquals((int) crc.getValue(), stored);
		byte[] truecolor = sheet.clone();
		// Offset 25 is IHDR's colour type; 2 means truecolour, with no palette to swap.
		truecolor[25] = 2;
		assertNull(callStatic("HanDynastyCanvas", "decodeImage", truecolor));
	}
}
