/*
 * Starts the game with no JAD arguments and checks the start-up sequence: the language and sound
 * prompts on a first start, then the splash screens and the main menu. The second test exits and
 * restarts the game to show that a later start skips the prompts. It relies on the saved settings
 * from its own first run.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

public class StartTest
{
	Phone phone;

	@After
	public void tearDown()
	{
		phone.stop();
	}

	@Test
	public void firstStartAsksLanguageAndSoundThenShowsTheSplashesAndTheMainMenu() throws Exception
	{
		phone = new Phone();
		Phone.waitFor(() -> phone.screen() == (1 << 16 | 7), 10000);
		assertArrayEquals(new String[] {"English", "Français", "Deutsch", "Italiano", "Español", "Русский"}, phone.menu());
		// DOWN moves to Français, so the later checks expect French strings.
		phone.keys(Phone.DOWN, Phone.SOFT1);
		Phone.waitFor(() -> phone.screen() == (1 << 16 | 8), 5000);
		assertEquals("Activer le son ?", GameScreen.strings[18]);
		phone.keys(Phone.UP, Phone.SOFT1);
		List<Integer> screens = new ArrayList<Integer>();
		// Records each distinct nonzero screen in order until the main menu, 1 << 16 | 1, appears.
		Phone.waitFor(() ->
		{
			if(phone.screen() != 0 && !screens.contains(phone.screen()))
				screens.add(phone.screen());
			return phone.screen() == (1 << 16 | 1);
		}, 15000);
		// 131073, 131074 and 131075 are 2 << 16 | 1, 2 << 16 | 2 and 2 << 16 | 3, and 65537 is 1
		// << 16 | 1.
		assertEquals("[131073, 131074, 131075, 65537]", screens.toString());
		assertArrayEquals(new String[] {"Jouer", "Records", "Options", "Aide", "A propos", "Quitter"}, phone.menu());
		assertEquals(Boolean.TRUE, phone.get("soundOn"));
		// the store is closed again after reading the records that a first start lacks: an open one can't be deleted
		RecordStore.deleteRecordStore("sog");
	}

	@Test
	public void laterStartTakesLanguageAndSoundFromTheRecordStore()
	{
		phone = new Phone();
		Phone.waitFor(() -> phone.screen() == (1 << 16 | 7), 10000);
		// Two DOWN presses reach Deutsch, which is why the German entries Beenden and Spielen are
		// used below.
		phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitFor(() -> phone.screen() == (1 << 16 | 8), 5000);
		phone.keys(Phone.UP, Phone.FIRE);
		Phone.waitFor(() -> phone.screen() == (1 << 16 | 1), 15000);
		phone.choose("Beenden");
		phone.keys(Phone.UP, Phone.SOFT1);
		phone.restart();
		Phone.waitFor(() -> phone.screen() != 0, 10000);
		// After the restart, the first screen shown is 2 << 16 | 1 rather than the language menu 1
		// << 16 | 7.
		assertEquals(2 << 16 | 1, phone.screen());
		Phone.waitFor(() -> phone.screen() == (1 << 16 | 1), 15000);
		assertEquals("Spielen", phone.menu()[0]);
		assertEquals(Boolean.TRUE, phone.get("soundOn"));
	}
}
