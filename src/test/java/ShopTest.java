/*
 * Drives the game through a Phone wrapper started from three test JAD files and checks the shop
 * and demo flows: which menu entries appear, how the demo limits play, and which URLs the game
 * emits. listen() registers a MessageListener that appends each message text to requests, and the
 * URL checks search that list's string form. Each test builds its own phone, and tearDown stops it
 * after the test. Screens are compared as codes packed as high << 16 | low.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class ShopTest
{
	Phone phone;
	List<String> requests = new ArrayList<String>();

	@After
	public void tearDown()
	{
		phone.stop();
	}

	// the URLs that the game hands to the phone
	void listen()
	{
		Message.addListener(new MessageListener()
		{
			public void showMessage(int level, String title, String text, Throwable thrown)
			{
				requests.add(text);
			}
		});
	}

	@Test
	public void upsellItemBlinksAndOpensItsUrl()
	{
		listen();
		phone = new Phone("--propertiesjad", "src/test/resources/upsell.jad").toMainMenu();
		assertArrayEquals(new String[] {"Play", "More games", "Records", "Options", "Help", "About", "Exit"}, phone.menu());
		// The counter is captured before waiting, so the wait passes only once the More games
		// entry has advanced it at least once.
		int blink = (Integer) phone.get("blinkCounter");
		Phone.waitFor(() -> (Integer) phone.get("blinkCounter") != blink, 2000);
		phone.choose("More games");
		Phone.waitFor(() -> requests.toString().contains("http://localhost/more-games"), 2000);
	}

	@Test
	public void demoEndsOnItsTimeLimitWithTheUpsellPage()
	{
		listen();
		phone = new Phone("--propertiesjad", "src/test/resources/demo.jad").toMainMenu();
		assertArrayEquals(new String[] {"Buy the game", "Play demo", "Records", "Options", "Help", "About", "Exit"}, phone.menu());
		phone.choose("Play demo");
		assertEquals("This demo lasts 4 seconds of play. Buy the full game to play without a limit.", phone.get("currentText"));
		phone.key(Phone.SOFT1);
		phone.keys(Phone.DOWN, Phone.FIRE, Phone.FIRE);
		// 6 << 16 | 15 is 393231; the wait stops as soon as screen() returns exactly that value.
		Phone.waitFor(() -> phone.screen() == (6 << 16 | 15), 5000);
		phone.key(Phone.FIRE);
		// Only the high half is compared, so any screen 3 << 16 | n passes.
		Phone.waitFor(() -> phone.screen() >> 16 == 3, 5000);
		// The clock starts once screen group 3 is reached, so the check below measures only the
		// time spent in it.
		long start = System.currentTimeMillis();
		Phone.waitFor(() -> phone.screen() == 4 << 16, 8000);
		// The demo text promises 4 seconds, so reaching 4 << 16 after more than 3500 ms shows the
		// limit ended play.
		assertTrue(System.currentTimeMillis() - start > 3500);
		assertEquals("Buy the game", phone.get("pageTitle"));
		// The expected text comes from entry 93 of GameScreen.strings rather than a literal.
		assertEquals(GameScreen.strings[93], phone.get("currentText"));
		phone.key(Phone.SOFT2);
		phone.choose("Buy the game");
		Phone.waitFor(() -> requests.toString().contains("http://localhost/buy"), 2000);
	}

	@Test
	public void levelDemoLocksAllButTwoEventsAndTheFirstAthlete()
	{
		phone = new Phone("--propertiesjad", "src/test/resources/demo-levels.jad").toMainMenu();
		phone.choose("Play demo");
		assertEquals("This demo has 1 level. Buy the full game for every event and athlete.", phone.get("currentText"));
		phone.key(Phone.SOFT1);
		phone.keys(Phone.DOWN, Phone.FIRE);
		assertEquals(1 << 16 | 2, phone.screen());
		phone.keys(Phone.UP, Phone.FIRE);
		assertEquals(5 << 16 | 22, phone.screen());
		phone.keys(Phone.RIGHT, Phone.FIRE);
		// RIGHT then FIRE leaves the screen at 5 << 16 | 22, showing that the second choice is
		// locked.
		assertEquals(5 << 16 | 22, phone.screen());
		phone.keys(Phone.LEFT, Phone.FIRE);
		assertEquals(6 << 16 | 15, phone.screen());
	}
}
