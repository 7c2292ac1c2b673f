/*
 * Checks what the record store keeps: a Dash score and the round reached survive a restart until
 * Reset records clears them, and changing athlete in a later round warns before restarting the
 * event from the heat.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class RecordsTest
{
	Phone phone;

	@After
	public void tearDown()
	{
		phone.stop();
	}

	@Test
	public void recordsAndRoundsOutlastARestartUntilRecordsAreReset()
	{
		phone = new Phone().toMainMenu();
		phone.play(1, 0);
		phone.tap(() -> GameData.paused);
		phone.goOn();
		phone.goOn();
		int score = phone.game.score;
		assertEquals(GameScreen.strings[68], phone.get("currentText"));
		phone.keys(Phone.SOFT1, Phone.SOFT2, Phone.SOFT2, Phone.SOFT2);
		phone.choose("Records");
		phone.choose("Dash");
		assertEquals(7 << 16 | 1, phone.screen());
		// The new score is entry 4 of the Dash records.
		assertEquals(score, ((int[]) phone.get("topScores"))[4]);
		phone.keys(Phone.SOFT2, Phone.SOFT2);
		phone.choose("Exit");
		phone.keys(Phone.UP, Phone.SOFT1);
		phone.restart();
		Phone.waitFor(() -> phone.screen() == (1 << 16 | 1), 15000);
		assertEquals(score, ((int[]) phone.get("topScores"))[4]);
		phone.keys(Phone.FIRE, Phone.DOWN, Phone.FIRE);
		assertEquals(5 << 16 | 22, phone.screen());
		// The round reached survives too: Dash now starts at difficulty 1.
		assertEquals(1, GameData.difficulty);
		phone.keys(Phone.SOFT2, Phone.SOFT2);
		phone.choose("Options");
		phone.choose("Reset records");
		phone.keys(Phone.UP, Phone.SOFT1);
		assertEquals(1 << 16 | 3, phone.screen());
		// Reset records puts back the empty value 15 << 24.
		assertEquals(15 << 24, ((int[]) phone.get("topScores"))[4]);
	}

	@Test
	public void changingAthleteInALaterRoundWarnsThenRestartsFromTheHeat() throws Exception
	{
		phone = new Phone().toMainMenu();
		// Slot 1 in round 1, so changing athlete there warns first.
		phone.restartInRound(1, 1);
		phone.keys(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.RIGHT, Phone.FIRE);
		assertEquals(6 << 16 | 23, phone.screen());
		assertTrue(GameScreen.containsEntry(phone.game.commands, 19));
		assertEquals("Changing from Nova starts this event again from the heat.", phone.get("currentText"));
		phone.key(Phone.SOFT2);
		assertEquals(5 << 16 | 22, phone.screen());
		phone.keys(Phone.RIGHT, Phone.FIRE, Phone.FIRE);
		assertEquals(6 << 16 | 15, phone.screen());
		// Starting over from the heat puts difficulty back to 0.
		assertEquals(0, GameData.difficulty);
		assertEquals(1, GameData.character);
	}
}
