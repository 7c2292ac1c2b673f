/*
 * Drives the menus of a started MIDlet through Phone: moving and opening the main menu, the option
 * toggles, a language choice that outlasts a restart, help pages and their scrolling, the About
 * text, the exit confirmation, a save that fails for lack of storage, and the sound played when
 * sound is turned on.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

public class MenuTest
{
	Phone phone;

	@After
	public void tearDown()
	{
		phone.stop();
	}

	@Test
	public void mainMenuMovesWithUpAndDownAndOpensWithFireOrSoftKey()
	{
		phone = new Phone().toMainMenu();
		assertArrayEquals(new String[] {"Play", "Records", "Options", "Help", "About", "Exit"}, phone.menu());
		// UP from the first item wraps to the sixth.
		phone.key(Phone.UP);
		assertEquals(5, phone.get("selectedItem"));
		// Three DOWNs from Exit wrap through Play and Records to Options.
		phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN);
		assertEquals(2, phone.get("selectedItem"));
		phone.key(Phone.FIRE);
		assertEquals(1 << 16 | 3, phone.screen());
		phone.key(Phone.SOFT2);
		assertEquals(1 << 16 | 1, phone.screen());
		// The selection stays on Options, so two DOWNs reach About.
		phone.keys(Phone.DOWN, Phone.DOWN, Phone.SOFT1);
		assertEquals(4 << 16 | 16, phone.screen());
	}

	@Test
	public void optionsToggleSoundAndVibration()
	{
		phone = new Phone().toMainMenu();
		phone.choose("Options");
		assertArrayEquals(new String[] {"Sound: Off", "Vibration: On", "Language", "Reset records"}, phone.menu());
		// Sound starts off, as toMainMenu answers on a first start.
		phone.choose("Sound: Off");
		assertEquals("Sound: On", phone.menu()[0]);
		assertEquals(Boolean.TRUE, phone.get("soundOn"));
		phone.choose("Vibration: On");
		assertEquals("Vibration: Off", phone.menu()[1]);
		assertEquals(Boolean.FALSE, phone.get("vibrationOn"));
		// FIRE toggles the selected item just as SOFT1 does.
		phone.key(Phone.FIRE);
		assertEquals("Vibration: On", phone.menu()[1]);
	}

	@Test
	public void languageChosenInOptionsLoadsItsFileAndHoldsAfterRestart()
	{
		phone = new Phone().toMainMenu();
		phone.choose("Options");
		phone.choose("Language");
		phone.choose("Italiano");
		// Choosing a language returns to the options menu, already in Italian.
		assertEquals(1 << 16 | 3, phone.screen());
		assertArrayEquals(new String[] {"Audio: No", "Vibrazione: Sì", "Lingua", "Azzera record"}, phone.menu());
		phone.key(Phone.SOFT2);
		phone.choose("Esci");
		phone.keys(Phone.UP, Phone.SOFT1);
		// The choice is stored, so the restarted MIDlet opens in Italian.
		phone.restart();
		Phone.waitFor(() -> phone.screen() == (1 << 16 | 1), 15000);
		assertEquals("Gioca", phone.menu()[0]);
	}

	@Test
	public void helpPagesScroll()
	{
		phone = new Phone().toMainMenu();
		phone.choose("Help");
		assertArrayEquals(new String[] {"Discus", "Dash", "Long Jump", "Lap Race", "Javelin", "Controls", "Scoring"}, phone.menu());
		phone.choose("Dash");
		assertEquals(4 << 16 | 9, phone.screen());
		assertEquals("Dash", phone.get("pageTitle"));
		phone.key(Phone.SOFT2);
		phone.choose("Controls");
		assertEquals(4 << 16 | 14, phone.screen());
		phone.key(Phone.DOWN);
		// DOWN scrolls the text up by a line less two pixels from its start at 37.
		assertEquals(37 - phone.game.mainFont.lineHeight + 2, phone.get("scrollOffset"));
		phone.key(Phone.UP);
		assertEquals(37, phone.get("scrollOffset"));
		phone.key(Phone.SOFT2);
		assertEquals(1 << 16 | 5, phone.screen());
	}

	@Test
	public void aboutShowsTheVersion()
	{
		// Starts the MIDlet with the application properties of this JAD file.
		phone = new Phone("--propertiesjad", "src/test/resources/upsell.jad").toMainMenu();
		phone.choose("About");
		assertEquals("About", phone.get("pageTitle"));
		assertTrue((String) phone.get("currentText"), ((String) phone.get("currentText")).contains("Version 2.5.1"));
	}

	@Test
	public void exitAsksFirst()
	{
		phone = new Phone().toMainMenu();
		phone.choose("Exit");
		assertArrayEquals(new String[] {"Yes", "No"}, phone.menu());
		// SOFT1 on the preselected answer goes back to the main menu; UP then SOFT1 ends the
		// MIDlet, whose game loop then stops.
		phone.key(Phone.SOFT1);
		assertEquals(1 << 16 | 1, phone.screen());
		phone.choose("Exit");
		phone.keys(Phone.UP, Phone.SOFT1);
		Phone.waitFor(() -> !Phone.running(), 5000);
	}

	@Test
	public void fullStorageShowsAWarningThatContinuesWhereItWas() throws Exception
	{
		phone = new Phone();
		Phone.waitFor(() -> phone.screen() == (1 << 16 | 7), 10000);
		// A record store manager that reports no free space makes the next save fail.
		MemoryRecordStoreManager full = new MemoryRecordStoreManager()
		{
			public int getSizeAvailable(RecordStoreImpl store)
			{
				return 0;
			}
		};
		full.init(MIDletBridge.getMicroEmulator());
		((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(full);
		// SOFT1 on the first-start screen saves, and the failure shows the storage warning.
		phone.key(Phone.SOFT1);
		Phone.waitFor(() -> phone.screen() == (1 << 16 | 32), 5000);
		assertEquals(GameScreen.strings[88], phone.get("currentText"));
		assertArrayEquals(new String[] {"Exit", "Continue"}, phone.menu());
		// the failed save closed the store: an open one can't be deleted
		RecordStore.deleteRecordStore("sog");
		phone.key(Phone.FIRE);
		// FIRE goes on to the next first-start question, an On/Off menu.
		assertEquals(1 << 16 | 8, phone.screen());
		assertArrayEquals(new String[] {"On", "Off"}, phone.menu());
	}

	@Test
	public void turningSoundOnPlaysASound() throws Exception
	{
		phone = new Phone().toMainMenu();
		// Watches the second player of the audio manager for its end of media.
		Player player = ((Player[]) Phone.get(phone.get("audioManager"), "players"))[1];
		List<String> events = new ArrayList<String>();
		player.addPlayerListener(new PlayerListener()
		{
			public void playerUpdate(Player source, String event, Object data)
			{
				events.add(event);
			}
		});
		phone.choose("Options");
		phone.choose("Sound: Off");
		Phone.waitFor(() -> events.contains(PlayerListener.END_OF_MEDIA), 5000);
	}
}
