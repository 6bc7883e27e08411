import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The battle of one campaign (level 0 to 18, pack entry 14 + level): a map of 16-px tiles and
 * both armies. The player acts by taps, the enemy in update(); getNextState asks the canvas for
 * another screen: 1 the next campaign, 2 game over, 3 the ending, 5 help, 6 the main menu.
 */
public final class BattleScreen {

	// A unit is an int[] of these fields; SIDE to PROVISIONS come from the level data.
	private static final int SIDE = 0;
	private static final int TYPE = 1;
	private static final int X = 2;
	private static final int Y = 3;
	private static final int FORCE = 4;
	private static final int COMMAND = 5;
	private static final int MILITARY = 6;
	private static final int PHYSICAL = 7;
	private static final int PROVISIONS = 8;
	private static final int MORALE = 9;
	private static final int EXPERIENCE = 10;
	private static final int DONE = 11;
	private static final int MOVED = 1;
	private static final int ACTED = 2;
	private static final int ATTACK_COST = 10;
	private static final int FULL_PROVISIONS = 10;
	private static final int MAP_Y = 20;
	private static final String[] typeNames = { "INFANTRY", "HALBERDIER", "ARCHERS", "SPEAR CAVALRY", "ARCHER CAVALRY", "GIANTS" };
	// The letter drawn on a unit's placeholder sprite.
	private static final String typeLetters = "IHASCG";
	// Bit d of advantages[a] is set when type a has the advantage over type d.
	private static final byte[] advantages = { 4, 24, 26, 1, 2, 63 };
	private static final byte[] moves = { 3, 3, 3, 5, 5, 3 };
	// Move points to enter plain, forest, mountain and water (0: no way), a row a type.
	private static final byte[][] terrainCosts = { { 1, 2, 2, 0 }, { 1, 2, 2, 0 }, { 1, 1, 1, 0 }, { 1, 2, 4, 0 }, { 1, 2, 4, 0 }, { 1, 1, 1, 0 } };
	// The unit fields that save records 2, 3 and 4 hold; record 5 holds the granaries' stocks.
	private static final byte[][] recordFields = { { X, Y, DONE }, { FORCE, MORALE }, { EXPERIENCE, PHYSICAL, PROVISIONS } };
	private static final String[] menuItems = { "RESUME", "SAVE PROGRESS ONE", "SAVE PROGRESS TWO", "MUSIC", "HELP", "MAIN MENU" };
	private static Random random = new Random();
	private int levelId;
	private int nextState;
	private int option;
	private int turn;
	private boolean enemyTurn;
	private int enemyIndex;
	private int ticks;
	private int selected;
	private boolean pkMode;
	private String message;
	private int messageTicks;
	private int dragX;
	private int dragY;
	private int mapWidth;
	private int mapHeight;
	private byte[] terrain;
	private int[][] granaries;
	private int[][] units;
	private int[] reach;
	private int[] armyExperience = new int[16];
	private Image playerSprites;
	private Image enemySprites;

	public void setLevelId(int id) {
		levelId = id;
	}

	public int getLevelId() {
		return levelId;
	}

	public int getNextState() {
		return nextState;
	}

	public void showOption(int id) {
		option = id;
		nextState = 0;
	}

	public void initSession() {
		nextState = 0;
		option = 0;
		turn = 0;
		enemyTurn = false;
		messageTicks = 0;
		select(-1);
	}

	/**
	 * Level data: width and height, a terrain code a tile, the granaries (x, y, stock) and the
	 * units (side, type, x, y, force, command, military force, physical force, provisions).
	 */
	public void loadLevel() {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(HanDynastyCanvas.loadResource(14 + levelId)));
			mapWidth = HanDynastyCanvas.readU8(in);
			mapHeight = HanDynastyCanvas.readU8(in);
			terrain = new byte[mapWidth * mapHeight];
			in.readFully(terrain);
			granaries = new int[HanDynastyCanvas.readU8(in)][3];
			for (int i = 0; i < granaries.length; i++) {
				granaries[i][0] = HanDynastyCanvas.readU8(in);
				granaries[i][1] = HanDynastyCanvas.readU8(in);
				granaries[i][2] = HanDynastyCanvas.readU16(in);
			}
			units = new int[HanDynastyCanvas.readU8(in)][DONE + 1];
			for (int i = 0; i < units.length; i++) {
				for (int f = SIDE; f <= PROVISIONS; f++) {
					units[i][f] = f == FORCE ? HanDynastyCanvas.readVarShort(in) : HanDynastyCanvas.readU8(in);
				}
				units[i][MORALE] = 50;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void resetState() {
		armyExperience = new int[16];
	}

	/**
	 * The player's units of the next campaign take the experience of the last one's, in order.
	 */
	public void resetProgress() {
		carryExperience(false);
	}

	/**
	 * Reads back a slot written by saveProgress. A prelude save (midTurn false) holds the level as
	 * loaded with the saved army's experience, so the same read starts the campaign afresh.
	 */
	public void loadGame(int slot, boolean midTurn) {
		try {
			RecordStore store = RecordStore.openRecordStore("ki", true);
			for (int r = 1; r < 6; r++) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(slot * 6 + r + 1)));
				for (int i = 0; r < 4 && i < units.length; i++) {
					for (int f = 0; f < recordFields[r - 1].length; f++) {
						units[i][recordFields[r - 1][f]] = HanDynastyCanvas.readU16(in);
					}
				}
				for (int i = 0; r == 4 && i < granaries.length; i++) {
					granaries[i][2] = HanDynastyCanvas.readU16(in);
				}
				if (r == 5) {
					turn = HanDynastyCanvas.readU8(in);
				}
			}
			store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Six records a slot: the level id, the units' fields in three records, the granaries' stocks
	 * and the turn. Slot two first gets an empty slot one in front of it.
	 */
	private void saveProgress(int slot) {
		try {
			RecordStore store = RecordStore.openRecordStore("ki", true);
			while (store.getNumRecords() < slot * 6) {
				store.addRecord(new byte[] { -1 }, 0, 1);
			}
			for (int r = 0; r < 6; r++) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				if (r == 0) {
					out.writeByte(levelId);
				}
				for (int i = 0; r > 0 && r < 4 && i < units.length; i++) {
					for (int f = 0; f < recordFields[r - 1].length; f++) {
						out.writeShort(units[i][recordFields[r - 1][f]]);
					}
				}
				for (int i = 0; r == 4 && i < granaries.length; i++) {
					out.writeShort(granaries[i][2]);
				}
				if (r == 5) {
					out.writeByte(turn);
				}
				byte[] data = bytes.toByteArray();
				if (slot * 6 + r + 1 <= store.getNumRecords()) {
					store.setRecord(slot * 6 + r + 1, data, 0, data.length);
				} else {
					store.addRecord(data, 0, data.length);
				}
			}
			store.closeRecordStore();
			showMessage(slot == 0 ? "PROGRESS ONE SAVED" : "PROGRESS TWO SAVED");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The unit sheet holds one 16-px sprite a type; the enemy's get their battleColors.
	 */
	public void loadImages() {
		byte[] data = HanDynastyCanvas.loadResource(33);
		playerSprites = HanDynastyCanvas.createImage(data);
		enemySprites = HanDynastyCanvas.decodeImage(data);
	}

	/**
	 * loadResource releases what it hands out, so the next battle reads the pack again.
	 */
	public static void clearCaches() {
		HanDynastyCanvas.resourceCache = null;
	}

	public static void flushBuffers() {
		System.gc();
	}

	/**
	 * The enemy's units act one after another, one every 10 ticks; then the player's turn begins.
	 */
	public void update() {
		if (messageTicks > 0) {
			messageTicks--;
		}
		if (enemyTurn && ++ticks % 10 == 0) {
			while (enemyIndex < units.length && (units[enemyIndex][SIDE] == 0 || units[enemyIndex][FORCE] == 0)) {
				enemyIndex++;
			}
			if (enemyIndex < units.length) {
				enemyAct(enemyIndex++);
			} else {
				turn++;
				startTurn(0);
			}
		}
	}

	private void enemyAct(int u) {
		select(u);
		if (units[u][PROVISIONS] > 0) {
			findReach(u);
			int best = units[u][Y] * mapWidth + units[u][X];
			for (int t = 0; t < reach.length; t++) {
				if (reach[t] > 0 && distanceToPlayer(t) < distanceToPlayer(best)) {
					best = t;
				}
			}
			units[u][X] = best % mapWidth;
			units[u][Y] = best / mapWidth;
			reach = null;
		}
		for (int i = 0; i < units.length; i++) {
			if (units[i][SIDE] == 0 && units[i][FORCE] > 0 && inRange(u, i)) {
				attack(u, i);
				break;
			}
		}
	}

	private int distanceToPlayer(int tile) {
		int nearest = 999;
		for (int i = 0; i < units.length; i++) {
			if (units[i][SIDE] == 0 && units[i][FORCE] > 0) {
				nearest = Math.min(nearest, Math.abs(units[i][X] - tile % mapWidth) + Math.abs(units[i][Y] - tile / mapWidth));
			}
		}
		return nearest;
	}

	/**
	 * A side's turn: each of its units may move and act again, spends a provision and refills at
	 * a granary from its stock.
	 */
	private void startTurn(int side) {
		enemyTurn = side == 1;
		enemyIndex = 0;
		ticks = 0;
		select(-1);
		for (int i = 0; i < units.length; i++) {
			if (units[i][SIDE] == side && units[i][FORCE] > 0) {
				units[i][DONE] = 0;
				if (units[i][PROVISIONS] > 0) {
					units[i][PROVISIONS]--;
				}
				for (int j = 0; j < granaries.length; j++) {
					if (granaries[j][0] == units[i][X] && granaries[j][1] == units[i][Y]) {
						int taken = Math.min(granaries[j][2], FULL_PROVISIONS - units[i][PROVISIONS]);
						units[i][PROVISIONS] += taken;
						granaries[j][2] -= taken;
					}
				}
			}
		}
	}

	private void select(int u) {
		selected = u;
		reach = null;
		if (u >= 0 && units[u][SIDE] == 0 && (units[u][DONE] & MOVED) == 0 && units[u][PROVISIONS] > 0) {
			findReach(u);
		}
	}

	/**
	 * reach[t] is 1 plus the move points left on tile t, 0 where the unit can't go: water and
	 * other units stop it, and each terrain costs its type its own points.
	 */
	private void findReach(int u) {
		reach = new int[terrain.length];
		reach[units[u][Y] * mapWidth + units[u][X]] = moves[units[u][TYPE]] + 1;
		boolean changed = true;
		while (changed) {
			changed = false;
			for (int t = 0; t < reach.length; t++) {
				for (int d = 0; d < 4 && reach[t] > 1; d++) {
					int x = t % mapWidth + (d == 0 ? 1 : d == 1 ? -1 : 0);
					int y = t / mapWidth + (d == 2 ? 1 : d == 3 ? -1 : 0);
					if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight && unitAt(x, y) < 0) {
						int cost = terrainCosts[units[u][TYPE]][terrain[y * mapWidth + x]];
						if (cost > 0 && reach[t] - cost > reach[y * mapWidth + x]) {
							reach[y * mapWidth + x] = reach[t] - cost;
							changed = true;
						}
					}
				}
			}
		}
	}

	private int unitAt(int x, int y) {
		for (int i = 0; i < units.length; i++) {
			if (units[i][FORCE] > 0 && units[i][X] == x && units[i][Y] == y) {
				return i;
			}
		}
		return -1;
	}

	private int distance(int a, int b) {
		return Math.abs(units[a][X] - units[b][X]) + Math.abs(units[a][Y] - units[b][Y]);
	}

	/**
	 * Archers and archer cavalry shoot two tiles far, the others fight next to the enemy.
	 */
	private boolean inRange(int a, int b) {
		return distance(a, b) <= (units[a][TYPE] == 2 || units[a][TYPE] == 4 ? 2 : 1);
	}

	/**
	 * Battle effectiveness: force times command, morale and ten a level, over 200.
	 */
	private int effectiveness(int u) {
		return units[u][FORCE] * (units[u][COMMAND] + units[u][MORALE] + units[u][EXPERIENCE] / 100 * 10) / 200;
	}

	/**
	 * The defender loses half the attacker's effectiveness in soldiers, three quarters where the
	 * attacker's type has the advantage. The officer spends physical force; below the cost the
	 * attack does not start.
	 */
	private void attack(int a, int d) {
		if (units[a][PHYSICAL] < ATTACK_COST) {
			showMessage("NOT ENOUGH PHYSICAL FORCE");
			return;
		}
		units[a][PHYSICAL] -= ATTACK_COST;
		units[a][DONE] |= ACTED;
		units[a][EXPERIENCE] += 20;
		int lost = effectiveness(a) * ((advantages[units[a][TYPE]] >> units[d][TYPE] & 1) == 1 ? 3 : 2) / 4;
		units[d][FORCE] -= lost;
		showMessage(new StringBuffer().append('-').append(lost).toString());
		if (units[d][FORCE] <= 0) {
			defeat(d, a);
		}
	}

	/**
	 * Each round physical force decides who lands a hit and military force whether it wounds;
	 * four wounds end the duel.
	 */
	private void duel(int a, int b) {
		units[a][DONE] |= ACTED;
		int[] wounds = new int[2];
		while (wounds[0] < 4 && wounds[1] < 4) {
			int hitter = random.nextInt(units[a][PHYSICAL] + units[b][PHYSICAL] + 2) <= units[a][PHYSICAL] ? 0 : 1;
			if (random.nextInt(101) <= units[hitter == 0 ? a : b][MILITARY]) {
				wounds[1 - hitter]++;
			}
		}
		showMessage(wounds[1] == 4 ? "PK WON" : "PK LOST");
		if (wounds[1] == 4) {
			defeat(b, a);
		} else {
			defeat(a, b);
		}
	}

	/**
	 * The loser leaves the field and its army's morale falls; the winner gains morale and
	 * experience.
	 */
	private void defeat(int loser, int winner) {
		units[loser][FORCE] = 0;
		if (loser == selected) {
			select(-1);
		}
		units[winner][MORALE] = Math.min(100, units[winner][MORALE] + 10);
		units[winner][EXPERIENCE] += 30;
		for (int i = 0; i < units.length; i++) {
			if (units[i][SIDE] == units[loser][SIDE]) {
				units[i][MORALE] = Math.max(0, units[i][MORALE] - 10);
			}
		}
		if (count(1) == 0) {
			carryExperience(true);
			if (levelId == 18) {
				nextState = 3;
			} else {
				levelId++;
				nextState = 1;
			}
		} else if (count(0) == 0) {
			nextState = 2;
		}
	}

	private int count(int side) {
		int n = 0;
		for (int i = 0; i < units.length; i++) {
			if (units[i][SIDE] == side && units[i][FORCE] > 0) {
				n++;
			}
		}
		return n;
	}

	private void carryExperience(boolean keep) {
		int k = 0;
		for (int i = 0; i < units.length; i++) {
			if (units[i][SIDE] == 0) {
				if (keep) {
					armyExperience[k] = units[i][FORCE] > 0 ? units[i][EXPERIENCE] : 0;
				} else {
					units[i][EXPERIENCE] = armyExperience[k];
				}
				k++;
			}
		}
	}

	private void showMessage(String text) {
		message = text;
		messageTicks = 30;
	}

	public void handleInput(int dragX, int dragY, int releasedX, int releasedY) {
		this.dragX = dragX;
		this.dragY = dragY;
		if (releasedX < 0 || enemyTurn) {
			return;
		}
		if (option == 19) {
			for (int i = 0; i < menuItems.length; i++) {
				if (HanDynastyCanvas.isInside(releasedX, releasedY, 40, 70 + i * 30, 160, 20)) {
					option = i == 3 || i == 4 ? 19 : 0;
					if (i == 1 || i == 2) {
						saveProgress(i - 1);
					} else if (i == 3) {
						HanDynastyCanvas.toggleSound();
					} else if (i == 4) {
						nextState = 5;
					} else if (i == 5) {
						nextState = 6;
					}
				}
			}
		} else if (HanDynastyCanvas.isInside(releasedX, releasedY, 200, 248, 36, 24)) {
			option = 19;
		} else if (turn == 0) {
			turn = 1;
			startTurn(0);
		} else if (HanDynastyCanvas.isInside(releasedX, releasedY, 200, 272, 36, 24)) {
			pkMode = !pkMode;
		} else if (HanDynastyCanvas.isInside(releasedX, releasedY, 200, 296, 36, 24)) {
			startTurn(1);
		} else if (releasedY >= MAP_Y && releasedY < MAP_Y + mapHeight * 16) {
			int x = releasedX / 16;
			int y = (releasedY - MAP_Y) / 16;
			int u = unitAt(x, y);
			int s = selected;
			if (s >= 0 && units[s][SIDE] == 0 && (units[s][DONE] & ACTED) == 0 && u >= 0 && units[u][SIDE] == 1
					&& (pkMode ? distance(s, u) == 1 : inRange(s, u))) {
				if (pkMode) {
					duel(s, u);
				} else {
					attack(s, u);
				}
			} else if (s >= 0 && u < 0 && reach != null && reach[y * mapWidth + x] > 0) {
				units[s][X] = x;
				units[s][Y] = y;
				units[s][DONE] |= MOVED;
				reach = null;
			} else {
				select(u);
			}
			pkMode = false;
		}
	}

	public void paint(Graphics g) {
		g.setFont(HanDynastyCanvas.textFont);
		HanDynastyCanvas.drawTitleBar(g, new StringBuffer().append("CAMPAIGN ").append(levelId + 1).append(turn == 0 ? "  PRELUDE" : "  TURN ").append(turn == 0 ? "" : String.valueOf(turn)).toString(), 9);
		for (int t = 0; t < terrain.length; t++) {
			HanDynastyCanvas.drawTileRegion(g, terrain[t] * 16, 0, 16, 16, 0, t % mapWidth * 16, MAP_Y + t / mapWidth * 16);
		}
		for (int i = 0; i < granaries.length; i++) {
			HanDynastyCanvas.drawTileRegion(g, 64, 0, 16, 16, 0, granaries[i][0] * 16, MAP_Y + granaries[i][1] * 16);
		}
		g.setClip(0, 0, 240, 320);
		g.setColor(16777215);
		for (int t = 0; reach != null && t < reach.length; t++) {
			if (reach[t] > 0) {
				g.drawRect(t % mapWidth * 16 + 1, MAP_Y + t / mapWidth * 16 + 1, 13, 13);
			}
		}
		for (int i = 0; i < units.length; i++) {
			if (units[i][FORCE] > 0) {
				int x = units[i][X] * 16;
				int y = MAP_Y + units[i][Y] * 16;
				HanDynastyCanvas.drawImageClipFlipped(g, units[i][SIDE] == 0 ? playerSprites : enemySprites, units[i][TYPE] * 16, 0, 16, 16,
						HanDynastyCanvas.combineFlags(units[i][SIDE] == 1, false), x, y);
				g.setClip(0, 0, 240, 320);
				g.setColor(units[i][DONE] == 0 ? 16777215 : 8947848);
				g.drawChar(typeLetters.charAt(units[i][TYPE]), x + 8, y + 2, 17);
				if (i == selected) {
					g.setColor(16776960);
					g.drawRect(x, y, 15, 15);
				}
			}
		}
		HanDynastyCanvas.drawPanel(g, 0, 244, 240, 76, true, 0);
		if (selected >= 0) {
			int[] u = units[selected];
			TextDraw.drawText(g, u[SIDE] == 0 ? 1 : 2, new StringBuffer().append(typeNames[u[TYPE]]).append("  LV ").append(u[EXPERIENCE] / 100).toString(), 8, 250, 20);
			TextDraw.drawText(g, 0, new StringBuffer().append("FORCE ").append(u[FORCE]).append("  COMMAND ").append(u[COMMAND]).toString(), 8, 263, 20);
			TextDraw.drawText(g, 0, new StringBuffer().append("MORALE ").append(u[MORALE]).append("  EXP ").append(u[EXPERIENCE]).toString(), 8, 276, 20);
			TextDraw.drawText(g, 0, new StringBuffer().append("MILITARY ").append(u[MILITARY]).append("  PHYSICAL ").append(u[PHYSICAL]).toString(), 8, 289, 20);
			TextDraw.drawText(g, 0, new StringBuffer().append("PROVISIONS ").append(u[PROVISIONS]).toString(), 8, 302, 20);
		}
		HanDynastyCanvas.drawButton(g, "MENU", 200, 248);
		HanDynastyCanvas.drawButton(g, "PK", 200, 272);
		HanDynastyCanvas.drawButton(g, "END", 200, 296);
		if (pkMode) {
			g.setColor(16711680);
			g.drawRect(200, 272, 36, 24);
		}
		if (turn == 0) {
			HanDynastyCanvas.drawOutlinedText(g, new StringBuffer().append("CAMPAIGN ").append(levelId + 1).toString(), 120, 120, 16777215, 0, 17);
			HanDynastyCanvas.drawOutlinedText(g, "TAP TO BEGIN", 120, 140, 16777215, 0, 17);
		} else if (enemyTurn) {
			HanDynastyCanvas.drawOutlinedText(g, "ENEMY TURN", 120, 120, 16711680, 0, 17);
		}
		if (messageTicks > 0) {
			HanDynastyCanvas.drawOutlinedText(g, message, 120, 160, 16776960, 0, 17);
		}
		if (option == 19) {
			HanDynastyCanvas.drawPanel(g, 32, 56, 176, 196, true, 0);
			for (int i = 0; i < menuItems.length; i++) {
				String text = i == 3 ? (HanDynastyCanvas.isSoundOn() ? "MUSIC ON" : "MUSIC OFF") : menuItems[i];
				TextDraw.drawText(g, HanDynastyCanvas.isInside(dragX, dragY, 40, 70 + i * 30, 160, 20) ? 2 : 1, text, 120, 74 + i * 30, 17);
			}
		}
	}
}
