import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator as a player does (Kiel in the emulator's MIDlet class loader,
 * the record store in memory), taps its canvas and reads its fields. Each test gets a fresh game.
 */
public abstract class Game {

	// the fields of a battle unit
	static final int SIDE = 0, TYPE = 1, X = 2, Y = 3, FORCE = 4, PHYSICAL = 7, PROVISIONS = 8, MORALE = 9, EXPERIENCE = 10, DONE = 11;
	MIDlet midlet;
	Object canvas;

	void start() throws Exception {
		Headless.main(new String[] { "--resizableDevice", "240", "320", "Kiel" });
		midlet = MIDletBridge.getCurrentMIDlet();
		while ((canvas = Display.getDisplay(midlet).getCurrent()) == null) {
			Thread.sleep(20);
		}
	}

	/** Starts the game and answers the sound prompt. */
	void toMenu(boolean sound) throws Exception {
		start();
		waitFor(1);
		tap(sound ? 20 : 220, 308);
		waitFor(2);
	}

	/** A new game from the main menu, past the first story, in its prelude. */
	void toBattle() throws Exception {
		toMenu(false);
		tap(120, 242);
		waitFor(9);
		tap(226, 306);
		waitFor(5);
	}

	@After
	public void stop() throws Exception {
		set(canvas, "running", Boolean.FALSE);
		// the next game starts once the emulator has destroyed this one and shows its launcher
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
			Thread.sleep(20);
		}
	}

	/** Taps between two frames, so that the frame's own reset of the pointer does not eat it. */
	void tap(int x, int y) throws Exception {
		Object ticks = get(canvas, "frameTicks");
		while (ticks.equals(get(canvas, "frameTicks"))) {
			Thread.sleep(2);
		}
		call(canvas, "pointerPressed", x, y);
		call(canvas, "pointerReleased", x, y);
		Thread.sleep(150);
	}

	/** Taps the right arrow of the main menu until the item is selected, then the item. */
	void choose(int item) throws Exception {
		while (((Integer) get(canvas, "selectedItem")).intValue() != item) {
			tap(172, 242);
		}
		tap(120, 242);
	}

	int state() throws Exception {
		return ((Short) get(canvas, "state")).intValue();
	}

	void waitFor(int state) throws Exception {
		for (int i = 0; i < 300 && state() != state; i++) {
			Thread.sleep(50);
		}
		assertEquals(state, state());
	}

	Object battle() throws Exception {
		return get(canvas, "battleScreen");
	}

	int[][] units() throws Exception {
		return (int[][]) get(battle(), "units");
	}

	/** Taps END and waits for the enemy's turn to pass. */
	void endTurn() throws Exception {
		tap(218, 308);
		assertEquals(Boolean.TRUE, get(battle(), "enemyTurn"));
		for (int i = 0; i < 100 && get(battle(), "enemyTurn") == Boolean.TRUE; i++) {
			Thread.sleep(50);
		}
	}

	/** Taps the map tile (x, y) of the battle. */
	void tapTile(int x, int y) throws Exception {
		tap(x * 16 + 8, 20 + y * 16 + 8);
	}

	static Object get(Object target, String name) throws Exception {
		return field(target, name).get(target);
	}

	static void set(Object target, String name, Object value) throws Exception {
		field(target, name).set(target, value);
	}

	static Field field(Object target, String name) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Calls a method of the game's own classes by name, private ones too. */
	static Object call(Object target, String name, Object... args) throws Exception {
		return invoke(target.getClass(), target, name, args);
	}

	/** A static method of one of the game's classes, as the emulator loaded it. */
	Object callStatic(String className, String name, Object... args) throws Exception {
		return invoke(canvas.getClass().getClassLoader().loadClass(className), null, name, args);
	}

	static Object invoke(Class<?> type, Object target, String name, Object... args) throws Exception {
		for (Method method : type.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				method.setAccessible(true);
				return method.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
