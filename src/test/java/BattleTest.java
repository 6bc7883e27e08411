/*
 * Drives the battle screen through the running canvas, with taps at screen coordinates and with
 * reflection into private fields and methods, then checks unit fields one by one. units() returns
 * the screen's own arrays, so a test can move, retype or weaken a unit and the next tap or call
 * sees the change at once. Tiles are 16 px, the map starts 20 px down and is 15 tiles wide, and
 * the side buttons sit at x 200: MENU at y 248, PK at 272 and END at 296.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/**
 * Jobs 9 to 13, the battle itself, and the rules of the handbook it rests on. Level 1 has the
 * player's infantry, halberdier, archers, spear cavalry and giants as units 0 to 4, and three
 * enemy units after them.
 */
public class BattleTest extends Game {

	/** A new game in its first turn, every enemy but unit 5 gone, on plain ground. */
	int[][] firstTurn() throws Exception {
		toBattle();
		// Any tap in the prelude (turn 0) only sets turn 1 and starts the player's turn, which
		// costs each player unit one provision.
		tap(120, 150);
		assertEquals(1, get(battle(), "turn"));
		byte[] terrain = (byte[]) get(battle(), "terrain");
		// Code 0 is plain, which costs every type one move point, so reach depends only on each
		// type's moves.
		java.util.Arrays.fill(terrain, (byte) 0);
		int[][] units = units();
		// Unit 5 becomes the only enemy left, so defeating it ends the campaign.
		for (int i = 6; i < units.length; i++) {
			units[i][FORCE] = 0;
		}
		return units;
	}

	/**
	 * Changes only type and position; force, stats and DONE keep their values.
	 */
	void put(int[] unit, int type, int x, int y) {
		unit[TYPE] = type;
		unit[X] = x;
		unit[Y] = y;
	}

	@Test
	public void newGameLoadsTheFirstCampaignAfterItsStory() throws Exception {
		toMenu(false);
		choose(5);
		waitFor(4);
		waitFor(9);
		assertNotNull(get(canvas, "pages"));
		tap(226, 306);
		waitFor(5);
		assertEquals(0, call(battle(), "getLevelId"));
		assertEquals(0, get(battle(), "turn"));
		assertEquals(8, units().length);
		assertEquals("/1.mid", get(canvas, "musicPath"));
	}

	@Test
	public void battleSelectMoveAttackAndTheEnemyTurn() throws Exception {
		int[][] units = firstTurn();
		tapTile(3, 12);
		assertEquals(0, get(battle(), "selected"));
		// Infantry has 3 moves on plain: reach starts at 4 on (3,12) and falls to 1 on (3,9),
		// which is still above 0.
		tapTile(3, 9);
		assertEquals(9, units[0][Y]);
		put(units[5], 1, 3, 8);
		int force = units[5][FORCE];
		tapTile(3, 8);
		assertTrue(units[5][FORCE] < force);
		// One attack costs ATTACK_COST, so 100 falls to 90.
		assertEquals(90, units[0][PHYSICAL]);
		endTurn();
		assertEquals(2, get(battle(), "turn"));
		assertTrue(units[0][FORCE] < 600);
	}

	@Test
	public void battleWonLoadsTheNextCampaignWithTheVeterans() throws Exception {
		int[][] units = firstTurn();
		put(units[5], 0, 3, 11);
		units[5][FORCE] = 1;
		tapTile(3, 12);
		tapTile(3, 11);
		waitFor(4);
		waitFor(9);
		waitFor(5);
		assertEquals(1, call(battle(), "getLevelId"));
		// 20 for the attack plus 30 for the defeat, kept by carryExperience and given back to unit
		// 0 in order.
		assertEquals(50, units()[0][EXPERIENCE]);
		set(battle(), "levelId", Integer.valueOf(18));
		units = units();
		for (int i = 5; i < units.length; i++) {
			units[i][FORCE] = 0;
		}
		units[5][FORCE] = 1;
		// One tile above unit 0, within infantry's range of 1, and force 1, so one attack ends the
		// last campaign with the ending.
		put(units[5], 0, units[0][X], units[0][Y] - 1);
		tap(120, 150);
		tapTile(units[0][X], units[0][Y]);
		tapTile(units[5][X], units[5][Y]);
		waitFor(6);
		tap(226, 306);
		waitFor(2);
	}

	@Test
	public void battleLostShowsGameOverThenTheMainMenu() throws Exception {
		int[][] units = firstTurn();
		for (int i = 1; i < 5; i++) {
			units[i][FORCE] = 0;
		}
		units[0][FORCE] = 1;
		put(units[5], 0, 3, 11);
		// END starts the enemy turn; unit 5 is already next to unit 0, attacks, and the last
		// player unit's loss gives game over.
		tap(218, 308);
		waitFor(12);
		waitFor(2);
	}

	@Test
	public void battleMenuResumesTogglesMusicOpensHelpAndLeaves() throws Exception {
		toBattle();
		Object battle = battle();
		tap(218, 260);
		assertEquals(19, get(battle, "option"));
		// Row 0 of the battle menu spans y 70 to 90: RESUME closes it. Rows 3 and 4 (music, help)
		// keep option 19, as checked after help.
		tap(120, 74);
		assertEquals(0, get(battle, "option"));
		tap(218, 260);
		tap(120, 164);
		assertEquals(Boolean.TRUE, get(canvas, "soundEnabled"));
		tap(120, 194);
		waitFor(3);
		tap(226, 306);
		waitFor(5);
		Thread.sleep(150);
		assertEquals(19, get(battle, "option"));
		assertEquals(0, call(battle, "getNextState"));
		tap(120, 224);
		waitFor(2);
		assertEquals(4, get(canvas, "selectedItem"));
	}

	@Test
	public void typeAdvantageLevelAndMoraleDecideTheSoldiersLost() throws Exception {
		int[][] units = firstTurn();
		Object battle = battle();
		units[5][FORCE] = 5000;
		put(units[0], 0, 3, 8);
		put(units[5], 1, 3, 7);
		call(battle, "attack", 0, 5);
		// Force 600 times command plus morale 120, over 200, gives 360. Infantry (bits 4) has no
		// edge on halberdiers, so 2/4: 180 lost, leaving 4820.
		assertEquals(5000 - 600 * 120 / 200 * 2 / 4, units[5][FORCE]);
		units[5][TYPE] = 2;
		units[0][DONE] = 0;
		units[0][EXPERIENCE] = 100;
		units[0][MORALE] = 60;
		call(battle, "attack", 0, 5);
		// Level 1 adds 10 and morale 60 replaces 50: 70 + 60 + 10 = 140, so 420. Infantry beats
		// archers (bit 2), so 3/4: 315.
		assertEquals(4820 - 600 * 140 / 200 * 3 / 4, units[5][FORCE]);
		put(units[4], 5, 4, 7);
		call(battle, "attack", 4, 5);
		// Giants (63) beat every type; 360 times 3/4 is 270.
		assertEquals(4505 - 600 * 120 / 200 * 3 / 4, units[5][FORCE]);
	}

	@Test
	public void defeatRaisesTheWinnersMoraleAndExperienceAndLowersTheLosers() throws Exception {
		int[][] units = firstTurn();
		units[6][FORCE] = 100;
		put(units[5], 0, 3, 11);
		units[5][FORCE] = 1;
		call(battle(), "attack", 0, 5);
		assertEquals(0, units[5][FORCE]);
		assertEquals(60, units[0][MORALE]);
		assertEquals(50, units[0][EXPERIENCE]);
		// The loser's whole side loses 10 morale, so unit 6 drops to 40; it keeps the enemy alive,
		// so nextState stays 0.
		assertEquals(40, units[6][MORALE]);
		assertEquals(50, units[1][MORALE]);
		assertEquals(0, call(battle(), "getNextState"));
	}

	@Test
	public void belowTheMinimumPhysicalForceTheAttackDoesNotStart() throws Exception {
		int[][] units = firstTurn();
		put(units[5], 0, 3, 11);
		units[0][PHYSICAL] = 9;
		int force = units[5][FORCE];
		tapTile(3, 12);
		tapTile(3, 11);
		assertEquals(force, units[5][FORCE]);
		assertEquals(9, units[0][PHYSICAL]);
		// attack returns before setting ACTED, so the unit can still act.
		assertEquals(0, units[0][DONE]);
	}

	@Test
	public void terrainCostsEachTypeItsOwnAndWaterStopsAll() throws Exception {
		int[][] units = firstTurn();
		Object battle = battle();
		byte[] terrain = (byte[]) get(battle, "terrain");
		for (int x = 0; x < 15; x++) {
			// Width 15: row 10 becomes mountain (code 2), row 5 water (code 3) across the map.
			terrain[10 * 15 + x] = 2;
			terrain[5 * 15 + x] = 3;
		}
		tapTile(3, 12);
		assertTrue(((int[]) get(battle, "reach"))[10 * 15 + 3] > 0);
		// Infantry pays 2 for mountain: 4, 3, then 1 on the mountain; below 2 no neighbour is
		// tried.
		assertEquals(0, ((int[]) get(battle, "reach"))[9 * 15 + 3]);
		tapTile(7, 12);
		// A type paying 1 for mountain keeps 3, 2, then 1 on row 9.
		assertTrue(((int[]) get(battle, "reach"))[9 * 15 + 7] > 0);
		tapTile(9, 13);
		// Spear cavalry: 6, 5, 4, then mountain costs 4, leaving 0, which marks an unreachable
		// tile.
		assertEquals(0, ((int[]) get(battle, "reach"))[10 * 15 + 9]);
		tapTile(11, 12);
		assertTrue(((int[]) get(battle, "reach"))[9 * 15 + 11] > 0);
		put(units[4], 5, 7, 6);
		tapTile(7, 6);
		// Water costs 0 for every type, and with the whole row water nothing north of it is
		// reachable.
		assertEquals(0, ((int[]) get(battle, "reach"))[5 * 15 + 7]);
		assertEquals(0, ((int[]) get(battle, "reach"))[4 * 15 + 7]);
	}

	@Test
	public void provisionsRunOutAndGranariesRefillUntilEmpty() throws Exception {
		int[][] units = firstTurn();
		Object battle = battle();
		int[][] granaries = (int[][]) get(battle, "granaries");
		assertEquals(9, units[0][PROVISIONS]);
		units[0][PROVISIONS] = 0;
		tapTile(3, 12);
		// select only computes reach for units with provisions.
		assertNull(get(battle, "reach"));
		put(units[1], 1, granaries[0][0], granaries[0][1]);
		units[1][PROVISIONS] = 1;
		granaries[0][2] = 12;
		call(battle, "startTurn", 0);
		// 1 drops to 0, then min(12, 10 - 0) = 10 is taken, leaving 2 in stock.
		assertEquals(10, units[1][PROVISIONS]);
		assertEquals(2, granaries[0][2]);
		units[1][PROVISIONS] = 1;
		call(battle, "startTurn", 0);
		// 1 drops to 0, only the stock's 2 is left to take.
		assertEquals(2, units[1][PROVISIONS]);
		assertEquals(0, granaries[0][2]);
		call(battle, "startTurn", 0);
		assertEquals(1, units[1][PROVISIONS]);
	}

	@Test
	public void pkDuelRemovesTheLoserAndNeedsAnAdjacentEnemy() throws Exception {
		int[][] units = firstTurn();
		Object battle = battle();
		set(battle, "random", new Random(1));
		put(units[5], 0, 3, 10);
		units[0][PHYSICAL] = 0;
		tapTile(3, 12);
		tap(218, 284);
		// Two tiles away is too far for a duel even for a unit that could attack there; the tap
		// just selects the enemy and clears PK mode.
		tapTile(3, 10);
		assertEquals(Boolean.FALSE, get(battle, "pkMode"));
		assertTrue(units[5][FORCE] > 0);
		put(units[5], 0, 3, 11);
		// Index 6 is MILITARY: a 100 wounds with every hit.
		units[5][6] = 100;
		tapTile(3, 12);
		tap(218, 284);
		// With physical 0, unit 0 only hits when the draw is 0, so it loses; the selected loser is
		// deselected.
		tapTile(3, 11);
		assertEquals(0, units[0][FORCE]);
		assertEquals(2, units[0][DONE]);
		assertEquals(-1, get(battle, "selected"));
		units[2][PHYSICAL] = 1000;
		units[2][6] = 100;
		units[5][6] = 0;
		// Unit 0 has force 0, so unitAt ignores it and unit 2 can stand on its tile.
		put(units[2], 2, 3, 12);
		tapTile(3, 12);
		tap(218, 284);
		tapTile(3, 11);
		assertEquals(0, units[5][FORCE]);
	}

	@Test
	public void enemyUnitsMoveTowardsTheArmyAndAttackInTurn() throws Exception {
		int[][] units = firstTurn();
		put(units[5], 0, 3, 8);
		int physical = units[5][PHYSICAL];
		endTurn();
		assertEquals(3, units[5][X]);
		// From (3,8) with 3 moves on plain, (3,11) is the reachable tile nearest unit 0 on (3,12).
		assertEquals(11, units[5][Y]);
		assertEquals(physical - 10, units[5][PHYSICAL]);
		assertTrue(units[0][FORCE] < 600);
		// startTurn(1) spent one of the enemy's provisions; the enemy moves and attacks with the
		// rest.
		assertEquals(9, units[5][PROVISIONS]);
	}
}
