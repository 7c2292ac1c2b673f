/*
 * Plays whole events through Phone: it taps fire to run, then steps through the runs panel
 * (command 16), the tally (command 17) and the results, checking scores against GameData.tally and
 * the rank thresholds in the slot's stats. Covers a race, a throw and its foul, pausing mid-run, a
 * failed round and a final.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class EventTest
{
	Phone phone;

	@After
	public void tearDown()
	{
		phone.stop();
	}

	@Test
	public void raceFromTheHubToTheResults()
	{
		phone = new Phone().toMainMenu();
		phone.play(1, 1);
		assertEquals(0, GameData.mode);
		assertEquals(1, GameData.character);
		int[] stats = (int[]) phone.get("slotStats");
		// Entries 4 to 6 of the stats hold the three rank thresholds in their low 24 bits.
		assertEquals("[3000, 2500, 2000]", "[" + (stats[4] & 0xffffff) + ", " + (stats[5] & 0xffffff) + ", " + (stats[6] & 0xffffff) + "]");
		phone.tap(() -> GameData.paused);
		assertTrue(GameData.runResults[0], GameData.runResults[0].matches("0:[01][0-9]"));
		assertTrue(GameScreen.containsEntry(phone.game.commands, 16));
		phone.goOn();
		assertTrue(GameScreen.containsEntry(phone.game.commands, 17));
		int seconds = phone.game.elapsedSeconds;
		// The par time here is 20 s, so 15 s gives (40 - 15) * 100 + 1000 = 3500.
		assertEquals(Math.max(0, 40 - seconds) * 100 + (seconds < 20 ? 1000 : 0), phone.game.timePoints);
		assertEquals(phone.game.itemCount * 50 + phone.game.timePoints, phone.game.score);
		phone.goOn();
		assertEquals(8 << 16, phone.screen());
		// Rank counts the thresholds the score falls short of, so 2700 gives rank 1 and 0 is best.
		int rank = (phone.game.score < 3000 ? 1 : 0) + (phone.game.score < 2500 ? 1 : 0) + (phone.game.score < 2000 ? 1 : 0);
		assertEquals(rank, phone.get("rankIndex"));
		assertEquals(1 << 24 | phone.game.score, stats[4 + rank]);
		phone.key(Phone.SOFT1);
		assertEquals(6 << 16 | 15, phone.screen());
		// Any rank but the last moves the slot on to difficulty 1.
		assertEquals(rank < 3 ? 1 : 0, GameData.difficulty);
	}

	@Test
	public void throwTakesOffBeforeTheBoardAndFoulsOnIt()
	{
		phone = new Phone().toMainMenu();
		phone.play(0, 0);
		assertEquals(3, GameData.mode);
		// Tapping stops 26 m along, about four metres before the 30 m board, so UP takes off
		// there.
		phone.tap(() -> phone.event("position") > 26000000);
		phone.key(Phone.UP);
		// At 11000 mm/s with 3.x m left that is 11000 * 55 / 10000 - 3 = 57 m.
		int result = phone.event("result");
		assertTrue(result > 40);
		Phone.waitFor(() -> GameData.paused, 3000);
		assertEquals(result + " m", GameData.runResults[0]);
		phone.goOn();
		// Without UP the athlete reaches the board, which records the foul text.
		phone.tap(() -> GameData.paused);
		assertEquals("Foul", GameData.runResults[1]);
		phone.goOn();
		// The foul leaves the first throw as the best, at 80 points a metre.
		assertEquals(result, phone.game.distanceMeters);
		assertEquals(result * 80, phone.game.distancePoints);
		assertEquals(phone.game.itemCount * 50 + result * 80, phone.game.score);
		Phone.sleep(700);
		phone.key(Phone.SOFT1);
		assertEquals(8 << 16, phone.screen());
	}

	@Test
	public void pauseKeepsTheRunWhereItWas()
	{
		phone = new Phone().toMainMenu();
		phone.play(1, 0);
		phone.tap(() -> phone.event("position") > 10000000);
		phone.key(Phone.SOFT2);
		assertEquals(1 << 16 | 28, phone.screen());
		assertArrayEquals(new String[] {"Continue", "Records", "Options", "Help", "About", "Quit"}, phone.menu());
		int position = phone.event("position");
		phone.choose("Records");
		phone.key(Phone.SOFT2);
		assertEquals(1 << 16 | 28, phone.screen());
		assertEquals(1, phone.get("selectedSlot"));
		phone.choose("Continue");
		assertEquals(3 << 16, phone.screen());
		assertEquals(position, phone.event("position"));
		Phone.waitFor(() -> phone.event("state") == 1, 4000);
		// Hiding and showing the canvas mid-run brings the pause menu back.
		phone.game.hideNotify();
		phone.game.showNotify();
		Phone.waitFor(() -> phone.screen() == (1 << 16 | 28), 2000);
		phone.choose("Quit");
		phone.keys(Phone.UP, Phone.SOFT1);
		assertEquals(1 << 16 | 1, phone.screen());
	}

	@Test
	public void noResultFailsTheRoundWhichIsTriedAgain()
	{
		phone = new Phone().toMainMenu();
		phone.play(0, 0);
		for(int run = 0; run < 2; run++)
		{
			Phone.waitFor(() -> phone.event("state") == 1, 4000);
			// UP at once, with no speed and all 30 m left, gives max(0, 0 - 30) = 0 m.
			phone.key(Phone.UP);
			Phone.waitFor(() -> GameData.paused, 3000);
			assertEquals("0 m", GameData.runResults[run]);
			phone.goOn();
		}
		assertEquals(phone.game.itemCount * 50, phone.game.score);
		// Two empty throws give a warning text and a retry at difficulty 0.
		phone.goOn();
		assertEquals(GameScreen.strings[71], phone.get("currentText"));
		assertEquals(Boolean.TRUE, phone.get("showWarning"));
		phone.key(Phone.SOFT1);
		assertEquals(6 << 16 | 15, phone.screen());
		assertEquals(0, GameData.difficulty);
		phone.keys(Phone.SOFT2, Phone.SOFT2, Phone.SOFT2);
		phone.choose("Exit");
		phone.keys(Phone.UP, Phone.SOFT1);
		phone.restart();
		Phone.waitFor(() -> phone.screen() == (1 << 16 | 1), 15000);
		int[] scores = (int[]) phone.get("topScores");
		// After the restart the first record still holds 15 << 24, the value Reset records also
		// leaves.
		assertEquals(15 << 24, scores[0]);
	}

	@Test
	public void finalWinsAMedalByRank() throws Exception
	{
		phone = new Phone().toMainMenu();
		// Slot 1 stored in round 2 makes this the final, at difficulty 2.
		phone.restartInRound(1, 2);
		phone.play(1, 0);
		assertEquals(2, GameData.difficulty);
		phone.tap(() -> GameData.paused);
		phone.goOn();
		phone.goOn();
		int score = phone.game.score;
		int rank = (score < 4200 ? 1 : 0) + (score < 3800 ? 1 : 0) + (score < 3400 ? 1 : 0);
		assertEquals(rank, phone.get("rankIndex"));
		assertTrue(GameScreen.containsEntry(phone.game.commands, 18));
		assertEquals(rank < 3 ? 18 << 16 : 18 << 16 | 1, phone.game.commands[1]);
		assertEquals(GameScreen.strings[rank < 3 ? 67 : 70], phone.get("currentText"));
		phone.key(Phone.SOFT1);
		phone.keys(Phone.DOWN, Phone.FIRE);
		// After a medal the event starts over at difficulty 0; without one the final stays.
		assertEquals(rank < 3 ? 0 : 2, GameData.difficulty);
	}
}
