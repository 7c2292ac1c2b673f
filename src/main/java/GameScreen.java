/*
 * Drives a small event-based game from a GameCanvas. After the canvas first becomes visible, run()
 * shows timed splash images while resources load, then loops on one thread: each pass it repaints
 * and then hands queued keys to the update handlers listed in actionQueue. Every screen change
 * goes through switchScreen, which rebuilds commands (what paint draws, in array order),
 * actionQueue, the soft-key actions and the menu items together. keyPressed, called on the
 * system's event thread, fills a four-slot ring that only the handlers read. Settings, top scores
 * and per-event slot state are kept as records 1, 3 and 2 of one record store, and opponent data
 * comes from a bundled byte file.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

final class GameScreen extends GameCanvas implements Runnable
{
	/**
	 * Set only by screen action 3; the run loop then leaves its while loop and asks the MIDlet to
	 * destroy itself.
	 */
	private boolean stopped;
	// paint commands, each packed as type << 16 | param
	public int[] commands = new int[16];
	// update handlers, packed the same way as the paint commands
	private int[] actionQueue = new int[6];
	/**
	 * Set whenever a handler or paint command replaces the current screen. The update loop and
	 * paint both stop walking their arrays as soon as it is true, so leftover entries of the old
	 * screen are not handled or drawn in that pass.
	 */
	private boolean redrawPending;
	// string indices of the language names
	private int[] languageKeys = {58, 59, 60, 61, 62, 63, 64, 0, 0, 0};
	/**
	 * While true, run waits before starting and after a restart, and the in-game handler switches
	 * to the pause screen.
	 */
	volatile boolean suspended;
	/**
	 * Set by hideNotify and cleared by showNotify; run busy-waits while it is true, and the paint
	 * handshake stops waiting on it.
	 */
	private volatile boolean hidden;
	/**
	 * Raised by hideNotify or by the frame-gap check. Run clears it at the top of the next pass,
	 * stops audio, drops queued keys and waits until the canvas is visible again, skipping that
	 * pass's repaint.
	 */
	boolean restartRequested;
	/**
	 * True only for the loop pass in which a frame gap above three seconds was seen during play;
	 * the in-game handler reads it to pause, and it is cleared at the end of every pass.
	 */
	private boolean stalled;
	private volatile boolean alive;
	/**
	 * Handshake with paint: run sets it before repaint() and spins until paint clears it or the
	 * canvas hides, so update code never runs while a frame is being drawn.
	 */
	private volatile boolean painting;
	private Image menuBackground, splashImage, hubImage, logoImage;
	private Sprite cursorSprite, arrowSprite, iconSprite, eventSprite, characterSprite, cornerSprite, edgeSprite, sideSprite, medalSprite;
	public BitmapFont mainFont, titleFont;
	/**
	 * Frame indices into iconSprite for the two soft keys; paint draws element 1 at the left edge
	 * and element 0 at the right, and -1 draws nothing.
	 */
	private int[] softKeyIcons;
	/**
	 * Loaded from the language file by loadLanguage; the whole class reads it by fixed indices.
	 */
	public static String[] strings;
	private int frameCount;
	/**
	 * splashDeadline ends the current splash image, blinkTime toggles the hub marker, and
	 * repeatTime paces auto-scroll while a key is held.
	 */
	private long splashDeadline, blinkTime, repeatTime;
	private String version;
	private boolean soundOn, vibrationOn;
	private int language;
	/**
	 * Read from and written back to the settings record without being changed in this class.
	 */
	private long saveTime;
	private boolean upsellEnabled;
	private String upsellUrl;
	private int blinkCounter;
	boolean demoMode;
	private String demoUrl;
	private long demoElapsed;
	/**
	 * -1 means no time limit; otherwise the number of seconds of play after which the demo
	 * switches to screen 29.
	 */
	long demoDuration = -1L;
	/**
	 * Left at -1 when a duration is configured; otherwise set from its property or to 1, and only
	 * used to pick the demo text.
	 */
	private int demoLevels = -1;
	private int selectedSlot, selectedCharacter;
	/**
	 * Results shown by paint command 17; totalValue is recomputed there as itemCount times
	 * itemPoints.
	 */
	int totalValue, timePoints, itemCount, itemPoints, distancePoints, distanceMeters, elapsedSeconds, score;
	/**
	 * panelWidth stays 160; every panel command sets panelHeight to 180 before drawPanel uses it.
	 */
	private int panelWidth, panelHeight;
	private boolean showWarning, cursorVisible, atRootMenu, titleMusicPlayed;
	/**
	 * storageFull is raised once per run by writeRecord when the store is full; run then opens the
	 * overlay screen 24 after the handlers finish.
	 */
	private boolean storageFull, storageFullWarned;
	/**
	 * Wrapped line tables for each help page, rebuilt by loadLanguage so they match the current
	 * strings.
	 */
	private int[] aboutLines;
	private int[] dashHelpLines;
	private int[] longJumpHelpLines;
	private int[] lapRaceHelpLines;
	private int[] javelinHelpLines;
	private int[] discusHelpLines;
	private int[] controlsHelpLines;
	private int[] scoringHelpLines;
	/**
	 * Line descriptors from ResourceLoader.wrapText that index into currentText; paint passes both
	 * to the font, so they must always be replaced together.
	 */
	private int[] wrappedLines;
	private int[] demoPage;
	private int[] upsellPage;
	private String currentText;
	/**
	 * scrollOffset is the y of the first help line; it stays between scrollLimit, computed by
	 * paint command 8, and 37, the top of the text clip.
	 */
	private int scrollOffset, scrollLimit;
	private String pageTitle;
	private static boolean resetTiming;
	private static long lastFrameTime;
	private GameData gameState;
	private static int[] eventNameKeys;
	private int[] activeSlots;
	/**
	 * Help page id for each event kind, used as the param of screen action 11.
	 */
	private int[] eventHelpPages = {13, 9, 10, 11, 12};
	/**
	 * Four ints per slot (slot << 2 plus index), each holding a character in the top byte and a
	 * value in the low 24 bits. Entries 0 to 2 are the opponents, kept in rank order by
	 * insertRank; entry 3 is the player.
	 */
	private int[] slotStats;
	private static int[] characterNameKeys;
	/**
	 * Filled with 0 to 3 in order by initCharacterOrder, so a selection index equals a character
	 * number.
	 */
	private int[] characterOrder;
	private static int[] medalNameKeys;
	/**
	 * Screen x and y of the blinking event marker on the hub, one pair per event kind.
	 */
	private static final int[][] cursorPositions;
	private static int[] roundNameKeys;
	/**
	 * Indexed by GameData.difficulty (0 to 2) to colour panel headers and bodies.
	 */
	private static int[] backgroundColors;
	private static int[] fillColors;
	/**
	 * Difficulty 0 to 2 per slot; screens 13 and 14 advance it, wrapping to 0, once the slot's
	 * round was won.
	 */
	private short[] slotLevels;
	/**
	 * Bundled data in 11-byte blocks per event kind; bytes 2 to 10 of block k hold three opponent
	 * values for each of the three difficulties, read by randomizeSlot, and initStep copies a few
	 * other bytes into GameData.
	 */
	private byte[] recordData;
	/**
	 * Place 0 to 3 the player's score took among the slot's stats; below 3 marks a medal.
	 */
	private int rankIndex;
	private int previousCharacter;
	/**
	 * Set when the last round of the slot ended with a medal; the next start of that slot raises
	 * its difficulty and rerolls opponents.
	 */
	private boolean[] slotDone;
	/**
	 * Forces screen 13 to reroll opponents; raised when the hub opens and by screen 23.
	 */
	private boolean newOpponents;
	/**
	 * Four best scores per slot as character << 24 | score. A top byte of 15 (15 << 24 =
	 * 251658240) marks an unused entry and ends every scan of the table.
	 */
	private int[] topScores;
	/**
	 * Index into characterOrder last used for each slot; screen 22 compares the new choice with
	 * it.
	 */
	private int[] slotCharacter;
	/**
	 * Number of the last splash step that reached its deadline; the splash handler compares it
	 * with the step being waited on.
	 */
	private int splashStep;
	/**
	 * Packed screen << 16 | param run by the soft keys via switchScreen; -1 disables the key.
	 */
	private int rightAction;
	private int leftAction;
	/**
	 * Screen ids of open menu pages, indexed by stackDepth; it has four slots, so pages nest at
	 * most four deep.
	 */
	private int[] menuHistory;
	/**
	 * Selected item remembered for each stack depth, so returning to a page restores its cursor.
	 */
	private int[] savedSelection;
	private int stackDepth;
	/**
	 * Snapshot of the current menu, soft keys and text taken by screen 24 and restored by screen
	 * 25; only items 0 and 1 are saved because the overlay overwrites just those two.
	 */
	private int savedItemCount;
	private String savedItem0;
	private String savedItem1;
	private String savedText;
	private int[] savedWrappedLines;
	private int savedLeftAction;
	private int savedRightAction;
	private int savedLeftIcon;
	private int savedRightIcon;
	private int savedItemAction0;
	private int savedItemAction1;
	private static Random random;
	/**
	 * Labels and packed actions of the current menu, up to eight; the main menu with both demo and
	 * upsell options fills all eight.
	 */
	private String[] itemLabels;
	private int[] itemActions;
	private int menuItemCount;
	private int selectedItem;
	/**
	 * First visible menu row, moved by paint command 3 to keep the selection on screen.
	 */
	private int scrollTop;
	/**
	 * Ring of four key codes written by keyPressed and read by the handlers, both indices wrapping
	 * with & 3. It holds three unread keys; a fourth makes the indices equal and the ring reads as
	 * empty.
	 */
	private int[] keyQueue;
	private int keyWriteIndex;
	private int keyReadIndex;
	/**
	 * Physical hold state set by keyPressed and keyReleased: index 0 for -1/50, 1 for -2/56, 4 for
	 * -5/53. It drives auto-scroll and the in-game tap detection.
	 */
	private boolean[] keysHeld;
	AudioManager audioManager;
	/**
	 * Fixed string-key and layout tables shared by all instances; name-key arrays are indexed by
	 * event kind, character number, rank or difficulty.
	 */
	static
	{
		eventNameKeys = new int[] { 26, 22, 24, 23, 25 };
		characterNameKeys = new int[] { 28, 29, 30, 31 };
		medalNameKeys = new int[] { 32, 33, 34, -1 };
		cursorPositions = new int[][] { new int[] { 66, 43 }, new int[] { 5, 55 }, new int[] { 33, 88 }, new int[] { 141, 138 }, new int[] { 66, 180 } };
		roundNameKeys = new int[] { 35, 37, 38 };
		backgroundColors = new int[] { 6800943, 15190310, 16617594 };
		fillColors = new int[] { 11057784, 13688432, 14854327 };
		random = new Random();
	}

	/**
	 * Clears the four game input flag sets so a key from before a screen change does not reach the
	 * game on its first frame.
	 */
	private static void resetFlags()
	{
		for(int i = 0; i < 4; i++)
		{
			GameData.tappedKeys[i] = false;
			GameData.pressedKeys[i] = false;
			GameData.heldKeys[i] = false;
		}
	}

	/**
	 * Zero marks a free slot in every packed array, so clearing empties the whole list.
	 */
	private static void clearArray(int[] values)
	{
		for(int i = 0; i < values.length; i++)
			values[i] = 0;
	}

	/**
	 * Stores type << 16 | low 16 bits of value in the first zero slot and silently drops it when
	 * the array is full. Example: type 9, value 57 gives 9 * 65536 + 57 = 589881. Type 0 with
	 * value 0 would pack to zero and cannot be stored.
	 */
	public static void addEntry(int[] entries, int type, int value)
	{
		for(int i = 0; i < entries.length; i++)
		{
			if(entries[i] != 0)
				continue;
			entries[i] = (type << 16) | (value & 0xffff);
			return;
		}

	}

	/**
	 * Puts the new entry at index 0 and shifts the others right until the first free slot absorbs
	 * the last one; with no free slot the last entry is lost. Example: [A, B, 0] becomes [X, A,
	 * B]. Screen 24 uses it so its overlay runs before the screen underneath.
	 */
	private static void insertEntry(int[] entries, int type, int value)
	{
		int carry = entries[0];
		entries[0] = (type << 16) | (value & 0xffff);
		for(int i = 1; i < entries.length; i++)
		{
			if(entries[i] == 0)
			{
				entries[i] = carry;
				return;
			}
			int next = entries[i];
			entries[i] = carry;
			carry = next;
		}

	}

	/**
	 * Clears only the first entry of the given type, leaving a hole that addEntry later reuses.
	 */
	public static boolean removeEntry(int[] entries, int type)
	{
		for(int i = 0; i < entries.length; i++)
		{
			if(entries[i] == 0 || entries[i] >> 16 != type)
				continue;
			entries[i] = 0;
			return true;
		}

		return false;
	}

	/**
	 * Returns the old value read back as a signed short, or 0 when no entry has the type.
	 */
	private static int replaceEntry(int[] entries, int type, int value)
	{
		for(int i = 0; i < entries.length; i++)
		{
			if(entries[i] == 0 || entries[i] >> 16 != type)
				continue;
			short old = (short)entries[i];
			entries[i] = (type << 16) | (value & 0xffff);
			return old;
		}

		return 0;
	}

	/**
	 * Unlike removeEntry it does not skip free slots, so asking for type 0 matches any empty slot.
	 */
	public static boolean containsEntry(int[] entries, int type)
	{
		for(int i = 0; i < entries.length; i++)
			if(entries[i] >> 16 == type)
				return true;

		return false;
	}

	/**
	 * Callers read the value back with a cast to short, so any param from -32768 to 32767
	 * survives. Example: packEntry(22, 3) = 22 * 65536 + 3 = 1441795.
	 */
	static int packEntry(int type, int value)
	{
		return (type << 16) | (value & 0xffff);
	}

	/**
	 * Reads "<language>.lng": a short count followed by that many UTF strings. Any read failure is
	 * ignored and the already loaded strings stay. It then pre-wraps every help page to 162 pixels
	 * and fills in '@' placeholders, so it must run after mainFont exists.
	 */
	private void loadLanguage(int language)
	{
		String fileName = Integer.toString(language) + ".lng";
		try
		{
			DataInputStream stream;
			short count = (stream = ResourceLoader.openStream(fileName)).readShort();
			strings = new String[count];
			for(int i = 0; i < count; i++)
				strings[i] = stream.readUTF();

			stream.close();
		}
		catch(Exception ex) { }
		// Only the first array returned by wrapText, the line table, is kept.
		dashHelpLines = ResourceLoader.wrapText(strings[73], 162, 100, mainFont)[0];
		longJumpHelpLines = ResourceLoader.wrapText(strings[74], 162, 100, mainFont)[0];
		lapRaceHelpLines = ResourceLoader.wrapText(strings[75], 162, 100, mainFont)[0];
		javelinHelpLines = ResourceLoader.wrapText(strings[76], 162, 100, mainFont)[0];
		discusHelpLines = ResourceLoader.wrapText(strings[77], 162, 100, mainFont)[0];
		controlsHelpLines = ResourceLoader.wrapText(strings[78], 162, 100, mainFont)[0];
		scoringHelpLines = ResourceLoader.wrapText(strings[79], 162, 100, mainFont)[0];
		String text;
		int atIndex;
		// A '@' is replaced only when it is past position 0; the about text gets the MIDlet
		// version there.
		if((atIndex = (text = strings[80]).indexOf('@')) > 0)
			strings[80] = text.substring(0, atIndex) + version + text.substring(atIndex + 1);
		aboutLines = ResourceLoader.wrapText(strings[80], 162, 100, mainFont)[0];
		// In demo mode the info page uses text 95 with the duration in seconds, or text 94 with
		// the level count; initStep sets only one of the two limits, so the text chosen above
		// always matches the branch taken.
		if(demoMode)
		{
			String demoText = strings[95];
			if(demoLevels > -1)
				demoText = strings[94];
			int demoAt = demoText.indexOf('@');
			if(demoDuration > -1L)
			{
				if(demoAt > 0)
					strings[95] = demoText.substring(0, demoAt) + demoDuration + demoText.substring(demoAt + 1);
				demoPage = ResourceLoader.wrapText(strings[95], 162, 100, mainFont)[0];
			} else
			if(demoLevels > -1)
			{
				if(demoAt > 0)
					strings[94] = demoText.substring(0, demoAt) + demoLevels + demoText.substring(demoAt + 1);
				demoPage = ResourceLoader.wrapText(strings[94], 162, 100, mainFont)[0];
			}
			upsellPage = ResourceLoader.wrapText(strings[93], 162, 100, mainFont)[0];
		}
	}

	/**
	 * Sets both icons and both actions; -1 for an icon hides it, -1 for an action makes the key do
	 * nothing.
	 */
	public final void setActions(int leftIcon, int leftAct, int rightIcon, int rightAct)
	{
		setRightIcon(rightIcon);
		setLeftIcon(leftIcon);
		leftAction = leftAct;
		rightAction = rightAct;
	}

	public final void setRightIcon(int icon)
	{
		if(softKeyIcons[1] != icon)
			softKeyIcons[1] = icon;
	}

	public final void setLeftIcon(int icon)
	{
		if(softKeyIcons[0] != icon)
			softKeyIcons[0] = icon;
	}

	/**
	 * Central state machine: screen is an action type and param its argument, as packed in
	 * soft-key and item actions. Type 1 builds a menu page chosen by param; the other types change
	 * settings, open panels, start or pause play, or move through the menu stack, usually by
	 * clearing commands and actionQueue and then adding what the new screen needs.
	 */
	void switchScreen(int screen, int param)
	{
		switch(screen)
		{
		// Pages 3, 4 and 5 preload the hub image and event sprite. The hub (page 2) drops the menu
		// background and logo, which its own image replaces.
		case 1:
			if(param == 5 || param == 3 || param == 4)
			{
				hubImage = ResourceLoader.loadImage("Hub");
				if(eventSprite == null)
					eventSprite = new Sprite();
				eventSprite.load("events", 4, 1);
			}
			if(param == 2)
			{
				menuBackground = null;
				logoImage = null;
			} else
			{
				if(menuBackground == null)
					menuBackground = ResourceLoader.loadImage("MenuBG");
				if(logoImage == null)
					logoImage = ResourceLoader.loadImage("Logo");
			}
			// Rebuilding every list from empty keeps entries of the previous screen from being
			// drawn or handled; the background command goes first so it is painted under
			// everything else.
			resetKeyQueue();
			clearArray(commands);
			if(param != 2)
				addEntry(commands, 1, 0);
			// Audio is stopped on every page except the main menu, so title music keeps playing
			// there.
			if(param != 1)
				audioManager.stop();
			clearArray(actionQueue);
			redrawPending = true;
			menuItemCount = 0;
			scrollTop = 0;
			// The menu handler (type 1) gets the page id as its param; only param 32 changes its
			// behaviour.
			addEntry(actionQueue, 1, param);
			switch(param)
			{
			// Main menu. The demo and upsell items come first when enabled, and the left soft key
			// leads to the quit confirmation.
			case 1:
				if(demoMode)
					addItem(strings[99], 27, 27);
				if(demoMode)
					addItem(strings[98], 30, 35);
				else
					addItem(strings[8], 1, 2);
				if(upsellEnabled)
					addItem(strings[89], 26, 33);
				addItem(strings[14], 1, 4);
				addItem(strings[9], 1, 3);
				addItem(strings[10], 1, 5);
				addItem(strings[11], 11, 16);
				addItem(strings[7], 1, 6);
				setActions(3, packEntry(1, 6), 0, packEntry(5, 0));
				stackDepth = 0;
				// The main menu is always the bottom of the stack, so depth is reset to 0 here.
				menuHistory[stackDepth] = 1;
				selectedItem = savedSelection[stackDepth];
				if(selectedItem < 0 || selectedItem >= menuItemCount)
					selectedItem = 0;
				addEntry(commands, 3, 0);
				addEntry(commands, 14, 0);
				// titleMusicPlayed keeps the title sound to one play per run.
				if(!titleMusicPlayed)
				{
					playSound(0);
					titleMusicPlayed = true;
				}
				break;

			// Event hub: one item per active slot whose action opens character select (14) for
			// that slot index. newOpponents is raised so the next event start rerolls opponents.
			case 2:
				hubImage = ResourceLoader.loadImage("Hub");
				if(eventSprite == null)
					eventSprite = new Sprite();
				eventSprite.load("events", 4, 1);
				gameState.reset();
				for(int i = 0; i < activeSlots.length; i++)
					addItem(strings[eventNameKeys[activeSlots[i]]], 14, i);

				selectedItem = selectedSlot;
				// Pushing only when the page is not already on top keeps re-entries of the same
				// page from growing the four-slot stack.
				if(menuHistory[stackDepth] != 2)
					menuHistory[++stackDepth] = 2;
				setActions(1, packEntry(4, 0), 0, packEntry(5, 0));
				addEntry(commands, 12, 0);
				addEntry(commands, 13, 0);
				cursorVisible = true;
				blinkTime = System.currentTimeMillis() + 800L;
				newOpponents = true;
				break;

			// Options page; the sound and vibration labels end with the current on or off text and
			// are toggled in place by action 9.
			case 3:
				addItem((new StringBuffer()).append(strings[19]).append(soundOn ? strings[4] : strings[5]).toString(), 9, 30);
				addItem((new StringBuffer()).append(strings[20]).append(vibrationOn ? strings[4] : strings[5]).toString(), 9, 31);
				addItem(strings[57], 1, 7);
				addItem(strings[21], 1, 27);
				if(menuHistory[stackDepth] != 3)
					menuHistory[++stackDepth] = 3;
				selectedItem = savedSelection[stackDepth];
				setActions(1, packEntry(8, 0), 0, packEntry(5, 0));
				addEntry(commands, 3, 0);
				addEntry(commands, 14, 0);
				addEntry(commands, 9, 9);
				break;

			// High-score list: each item opens table screen 12 for its slot.
			case 4:
				initCharacterOrder();
				if(characterSprite == null)
					characterSprite = new Sprite();
				if(demoMode && demoDuration == -1L)
					characterSprite.load("Characters_demo", characterOrder.length, 1);
				else
					characterSprite.load("Characters", characterOrder.length, 1);
				for(int i = 0; i < activeSlots.length; i++)
					addItem(strings[eventNameKeys[activeSlots[i]]], 12, i);

				setActions(1, packEntry(4, 0), 0, packEntry(5, 0));
				if(menuHistory[stackDepth] != 4)
					menuHistory[++stackDepth] = 4;
				selectedItem = savedSelection[stackDepth];
				addEntry(commands, 3, 0);
				addEntry(commands, 14, 0);
				addEntry(commands, 9, 14);
				break;

			// Help list: the event items open their page id from eventHelpPages, and two extra
			// items open pages 14 and 15.
			case 5:
				for(int i = 0; i < activeSlots.length; i++)
					addItem(strings[eventNameKeys[activeSlots[i]]], 11, eventHelpPages[activeSlots[i]]);

				addItem(strings[15], 11, 14);
				addItem(strings[16], 11, 15);
				setActions(1, packEntry(4, 0), 0, packEntry(5, 0));
				if(menuHistory[stackDepth] != 5)
					menuHistory[++stackDepth] = 5;
				selectedItem = savedSelection[stackDepth];
				addEntry(commands, 3, 0);
				addEntry(commands, 14, 0);
				addEntry(commands, 9, 10);
				break;

			// Quit confirmation: the first item stops the game (action 3), the second goes back
			// (action 4), and the cursor starts on the second.
			case 6:
				setActions(1, packEntry(4, 0), 0, packEntry(5, 0));
				addItem(strings[1], 3, 0);
				addItem(strings[2], 4, 0);
				selectedItem = 1;
				stackDepth++;
				menuHistory[stackDepth] = 6;
				currentText = strings[0];
				wrappedLines = ResourceLoader.wrapText(currentText, 162, 100, mainFont)[0];
				addEntry(commands, 14, 0);
				addEntry(commands, 7, 0);
				break;

			// Language page. Language 1 is always first; each other id i+1 is listed only if bit
			// i+1 of 0xbe is set, so ids 2, 3, 4, 5 and 7 follow and id 6 is skipped. The current
			// language becomes the selection.
			case 7:
				selectedItem = 0;
				addItem(strings[languageKeys[0]], 2, 1);
				if(1 == language)
					selectedItem = 0;
				for(int i = 0; i < languageKeys.length; i++)
				{
					int lang;
					if((lang = i + 1) == 1 || (0xbe & 1 << lang) == 0)
						continue;
					addItem(strings[languageKeys[i]], 2, lang);
					if(lang == language)
						selectedItem = menuItemCount - 1;
				}

				if(selectedItem < 0 || selectedItem >= menuItemCount)
					selectedItem = 0;
				menuHistory[++stackDepth] = 7;
				// Depth 1 means the page was opened at first launch with an empty stack; it then
				// has no back key and uses the root layout with a half-height logo.
				if(stackDepth > 1)
				{
					setActions(1, packEntry(4, 0), 0, packEntry(5, 0));
					addEntry(commands, 14, 0);
				} else
				{
					setActions(-1, -1, 0, packEntry(5, 0));
					atRootMenu = true;
				}
				addEntry(commands, 3, 0);
				addEntry(commands, 9, 57);
				break;

			// Sound prompt after the first language choice: yes (action 7, param 1) or no (param
			// 0), with no back.
			case 8:
				addItem(strings[4], 7, 1);
				addItem(strings[5], 7, 0);
				selectedItem = 1;
				setActions(-1, -1, 0, packEntry(5, 0));
				addEntry(commands, 3, 0);
				addEntry(commands, 9, 18);
				break;

			// Score reset confirmation: yes runs action 16, no goes back.
			case 27:
				setActions(1, packEntry(4, 0), 0, packEntry(5, 0));
				addItem(strings[1], 16, 0);
				addItem(strings[2], 4, 0);
				selectedItem = 1;
				stackDepth++;
				menuHistory[stackDepth] = 27;
				currentText = strings[48];
				wrappedLines = ResourceLoader.wrapText(currentText, 162, 100, mainFont)[0];
				addEntry(commands, 14, 0);
				addEntry(commands, 7, 0);
				break;

			// Pause menu: resume (action 19), the shared help and option pages, and leaving via
			// the confirmation page 29. It replaces the whole stack.
			case 28:
				addItem(strings[13], 19, 0);
				addItem(strings[14], 1, 4);
				addItem(strings[9], 1, 3);
				addItem(strings[10], 1, 5);
				addItem(strings[11], 11, 16);
				addItem(strings[17], 1, 29);
				setActions(1, packEntry(19, 0), 0, packEntry(5, 0));
				stackDepth = 0;
				menuHistory[stackDepth] = 28;
				selectedItem = savedSelection[stackDepth];
				addEntry(commands, 3, 0);
				addEntry(commands, 14, 0);
				break;

			// Leave confirmation: yes abandons the game (18), or in demo mode opens the demo-over
			// page (29).
			case 29:
				if(demoMode)
					addItem(strings[1], 29, 0);
				else
					addItem(strings[1], 18, 0);
				addItem(strings[2], 4, 0);
				selectedItem = 1;
				menuHistory[++stackDepth] = 29;
				currentText = strings[49];
				wrappedLines = ResourceLoader.wrapText(currentText, 162, 100, mainFont)[0];
				addEntry(commands, 14, 0);
				addEntry(commands, 7, 0);
				setActions(1, packEntry(4, 0), 0, packEntry(5, 0));
				break;

			default:
				break;
			}
			// Every menu page draws the soft-key icons last, on top of everything else.
			addEntry(commands, 6, 0);
			return;

		// Loads the new strings only when the language really changes. With depth at most 1 this
		// is the first launch, so settings are saved and the sound prompt follows; otherwise
		// action 8 saves and returns to options.
		case 2:
			if(language != param)
			{
				loadLanguage(param);
				language = param;
			}
			if(stackDepth <= 1)
			{
				saveSettings();
				switchScreen(1, 8);
				return;
			}
			switchScreen(8, 0);
			return;

		case 3:
			stopped = true;
			return;

		// Back: forgets the cursor of the page being left, pops the stack and rebuilds the page
		// below with its remembered cursor.
		case 4:
			savedSelection[stackDepth] = 0;
			stackDepth--;
			switchScreen(1, menuHistory[stackDepth]);
			return;

		// Runs the selected item's packed action.
		case 5:
			switchScreen(itemActions[selectedItem] >> 16, (short)itemActions[selectedItem]);
			return;

		case 6:
			return;

		// Answer to the sound prompt: saves it, then starts the splash sequence at step 1 exactly
		// as run does when a language was already stored.
		case 7:
			if(param == 1)
				soundOn = true;
			else
				soundOn = false;
			saveSettings();
			clearArray(actionQueue);
			redrawPending = true;
			menuBackground = null;
			logoImage = null;
			splashImage = ResourceLoader.loadImage("Pub");
			addEntry(actionQueue, 2, 1);
			clearArray(commands);
			addEntry(commands, 4, 0);
			splashDeadline = System.currentTimeMillis() + 2000L;
			atRootMenu = false;
			return;

		// Back from options: same as action 4 but saves the settings first.
		case 8:
			saveSettings();
			savedSelection[stackDepth] = 0;
			stackDepth--;
			switchScreen(1, menuHistory[stackDepth]);
			return;

		// Toggles in place by rewriting the selected label. Turning sound on plays sound 1 as
		// feedback and turning vibration on buzzes for 100 ms; neither rebuilds the page.
		case 9:
			switch(param)
			{
			case 30:
				if(soundOn)
				{
					itemLabels[selectedItem] = (new StringBuffer()).append(strings[19]).append(strings[5]).toString();
					soundOn = false;
					audioManager.stop();
					return;
				}
				itemLabels[selectedItem] = (new StringBuffer()).append(strings[19]).append(strings[4]).toString();
				soundOn = true;
				playSound(1);
				return;

			case 31:
				if(vibrationOn)
				{
					itemLabels[selectedItem] = (new StringBuffer()).append(strings[20]).append(strings[5]).toString();
					vibrationOn = false;
					return;
				}
				itemLabels[selectedItem] = (new StringBuffer()).append(strings[20]).append(strings[4]).toString();
				vibrationOn = true;
				vibrate(100);
				break;
			}
			return;

		// Scrolls a help page by lineHeight - 2 pixels. Param 0 moves the text down, capped at 37;
		// param 1 moves it up, floored at scrollLimit. Example: lineHeight 14 gives a step of 12,
		// so offset 37 becomes 25 on param 1.
		case 10:
			BitmapFont font = mainFont;
			int step = font.lineHeight - 2;
			if(param == 0)
			{
				scrollOffset += step;
				if(scrollOffset > 37)
					scrollOffset = 37;
			}
			if(param == 1)
			{
				scrollOffset -= step;
				if(scrollOffset < scrollLimit)
					scrollOffset = scrollLimit;
			}
			return;

		// Scrolling text page for help page id param. scrollLimit starts at -220 until the first
		// paint of command 8 computes the real one.
		case 11:
			resetKeyQueue();
			clearArray(commands);
			addEntry(commands, 1, 0);
			clearArray(actionQueue);
			redrawPending = true;
			addEntry(actionQueue, 4, param);
			setActions(1, packEntry(4, 0), -1, -1);
			menuHistory[++stackDepth] = 11;
			scrollLimit = -220;
			switch(param)
			{
			case 9:
				pageTitle = strings[22];
				wrappedLines = dashHelpLines;
				currentText = strings[73];
				break;

			case 10:
				pageTitle = strings[24];
				wrappedLines = longJumpHelpLines;
				currentText = strings[74];
				break;

			case 11:
				pageTitle = strings[23];
				wrappedLines = lapRaceHelpLines;
				currentText = strings[75];
				break;

			case 12:
				pageTitle = strings[25];
				wrappedLines = javelinHelpLines;
				currentText = strings[76];
				break;

			case 13:
				pageTitle = strings[26];
				wrappedLines = discusHelpLines;
				currentText = strings[77];
				break;

			case 14:
				pageTitle = strings[15];
				wrappedLines = controlsHelpLines;
				currentText = strings[78];
				break;

			case 15:
				pageTitle = strings[16];
				wrappedLines = scoringHelpLines;
				currentText = strings[79];
				// The scoring page starts with a limit of 0 instead of -220.
				scrollLimit = 0;
				break;

			case 16:
				audioManager.stop();
				pageTitle = strings[11];
				wrappedLines = aboutLines;
				currentText = strings[80];
				break;
			}
			// 37 puts the first line at the top of the clip area used by paint command 8.
			scrollOffset = 37;
			addEntry(commands, 8, 0);
			addEntry(commands, 6, 0);
			return;

		// Top-score table for slot param. The type-7 handler steps between slots by calling this
		// again, and the stack grows only when entering from another page.
		case 12:
			resetKeyQueue();
			clearArray(commands);
			addEntry(commands, 1, 0);
			clearArray(actionQueue);
			redrawPending = true;
			addEntry(actionQueue, 7, param);
			setActions(1, packEntry(4, 0), -1, -1);
			if(menuHistory[stackDepth] != 12)
				stackDepth++;
			menuHistory[stackDepth] = 12;
			addEntry(commands, 10, param);
			addEntry(commands, 6, 0);
			addEntry(commands, 14, 0);
			return;

		// Starts the selected slot's event intro: stores the chosen character in GameData and in
		// the slot, then prepares the intro panel whose fire key runs action 15 through the type-6
		// handler.
		case 13:
			audioManager.stop();
			previousCharacter = GameData.character;
			GameData.character = characterOrder[selectedCharacter];
			if(selectedCharacter != slotCharacter[selectedSlot])
			{
				slotCharacter[selectedSlot] = selectedCharacter;
				saveSlots();
			}
			resetKeyQueue();
			clearArray(commands);
			addEntry(commands, 12, 0);
			clearArray(actionQueue);
			redrawPending = true;
			addEntry(actionQueue, 6, 15);
			setActions(1, packEntry(14, selectedSlot), 0, packEntry(15, 0));
			GameData.difficulty = slotLevels[selectedSlot];
			// A won slot moves to the next difficulty, 0 to 1 to 2 and back to 0, and gets new
			// opponents.
			if(slotDone[selectedSlot])
			{
				if(GameData.difficulty < 2)
					GameData.difficulty++;
				else
					GameData.difficulty = 0;
				slotLevels[selectedSlot] = (short)GameData.difficulty;
				randomizeSlot();
				slotDone[selectedSlot] = false;
				newOpponents = false;
				saveSlots();
			} else
			if(slotStats[0 + (selectedSlot << 2)] == 0 || previousCharacter != GameData.character || newOpponents)
			{
				// Also rerolls when the first stat is still 0, as after setupSlots, when the
				// player character changed, or when the hub asked for new opponents.
				randomizeSlot();
				newOpponents = false;
			}
			// On difficulty 2 the intro shows text 41 with panel variant 0 listing the three
			// opponents; otherwise text 40 with variant 1 showing only the third opponent's value.
			if(GameData.difficulty == 2)
			{
				wrappedLines = ResourceLoader.wrapText(strings[41], panelWidth - 14, 100, mainFont)[0];
				currentText = strings[41];
				addEntry(commands, 11, 0);
			} else
			{
				wrappedLines = ResourceLoader.wrapText(strings[40], panelWidth - 14, 100, mainFont)[0];
				currentText = strings[40];
				addEntry(commands, 11, 1);
			}
			addEntry(commands, 6, 0);
			// Event kind to GameData.mode: 0 to 3, 1 to 0, 2 to 2, 3 to 1, 4 to 4.
			switch(activeSlots[selectedSlot])
			{
			case 0:
				GameData.mode = 3;
				break;

			case 1:
				GameData.mode = 0;
				return;

			case 2:
				GameData.mode = 2;
				return;

			case 3:
				GameData.mode = 1;
				return;

			case 4:
				GameData.mode = 4;
				return;
			}
			return;

		// Character select for slot param, starting from the character last used in that slot; a
		// won slot is advanced here too so the panel shows the new difficulty.
		case 14:
			initCharacterOrder();
			if(characterSprite == null)
				characterSprite = new Sprite();
			if(demoMode && demoDuration == -1L)
				characterSprite.load("Characters_demo", characterOrder.length, 1);
			else
				characterSprite.load("Characters", characterOrder.length, 1);
			selectedSlot = param;
			selectedCharacter = slotCharacter[selectedSlot];
			GameData.difficulty = slotLevels[selectedSlot];
			if(slotDone[selectedSlot])
			{
				if(GameData.difficulty < 2)
					GameData.difficulty++;
				else
					GameData.difficulty = 0;
				slotLevels[selectedSlot] = (short)GameData.difficulty;
				randomizeSlot();
				slotDone[selectedSlot] = false;
				saveSlots();
			}
			resetKeyQueue();
			// Left returns to the hub, right confirms through action 22.
			setActions(1, packEntry(1, 2), 0, packEntry(22, selectedSlot));
			clearArray(commands);
			addEntry(commands, 12, 0);
			clearArray(actionQueue);
			redrawPending = true;
			addEntry(actionQueue, 5, 22);
			addEntry(commands, 15, 0);
			addEntry(commands, 6, 0);
			return;

		// Begins play: clears all results and input, starts GameData and queues the game handler
		// and game painter. resetTiming makes the first frame time 0.
		case 15:
			timePoints = 0;
			distancePoints = 0;
			itemCount = 0;
			totalValue = 0;
			elapsedSeconds = 0;
			distanceMeters = 0;
			score = 0;
			resetKeyQueue();
			resetFlags();
			gameState.startGame();
			resetTiming = true;
			setActions(2, packEntry(17, 0), -1, -1);
			clearArray(actionQueue);
			redrawPending = true;
			addEntry(actionQueue, 3, 0);
			clearArray(commands);
			addEntry(commands, 5, 0);
			addEntry(commands, 6, 0);
			// Clearing every remembered cursor makes each menu open on its first item after a
			// game.
			for(int i = 0; i < savedSelection.length; i++)
				savedSelection[i] = 0;

			return;

		// Confirmed score reset: pops back to options, clears all top scores to the empty marker
		// and saves them.
		case 16:
			stackDepth--;
			resetScores();
			saveScores();
			switchScreen(1, menuHistory[stackDepth]);
			return;

		// Pauses play by opening the pause menu; resetTiming keeps the pause from counting as
		// frame time when play resumes.
		case 17:
			resetTiming = true;
			resetFlags();
			switchScreen(1, 28);
			return;

		// Abandons the game and returns to the main menu with fresh cursors.
		case 18:
			gameState.reset();
			for(int i = 0; i < savedSelection.length; i++)
				savedSelection[i] = 0;

			switchScreen(1, 1);
			return;

		// Resumes play without restarting GameData and clears the menu stack opened by the pause.
		case 19:
			resetKeyQueue();
			resetFlags();
			resetTiming = true;
			setActions(2, packEntry(17, 0), -1, -1);
			clearArray(actionQueue);
			redrawPending = true;
			addEntry(actionQueue, 3, 0);
			stackDepth = 0;
			clearArray(commands);
			addEntry(commands, 5, 0);
			addEntry(commands, 6, 0);
			gameState.resumeGame();
			return;

		// End of an event: ranks the score against the slot's opponents, marks the slot won when
		// it placed 0 to 2, and shows the results table with a message and sound chosen by
		// outcome.
		case 21:
			medalSprite.load("medals", 3, 1);
			rankIndex = insertRank(score);
			slotDone[selectedSlot] = rankIndex < 3;
			saveSlots();
			resetKeyQueue();
			menuHistory[0] = 1;
			clearArray(commands);
			addEntry(commands, 1, 0);
			clearArray(actionQueue);
			addEntry(actionQueue, 8, 0);
			redrawPending = true;
			showWarning = false;
			// Read after insertRank has shifted the table, so this is the value now in third
			// place, with its character byte masked off.
			int bestScore = slotStats[2 + (selectedSlot << 2)] & 0xffffff;
			if(score >= bestScore)
			{
				// Difficulty 2 shows the medal table (variant 0), and the only key continues to
				// the hub. On lower difficulties the right key reruns the slot through action 13,
				// which advances the difficulty because slotDone was just set.
				if(GameData.difficulty == 2)
				{
					// insertScore reports whether the slot's top-score table changed; only then is
					// it saved and the matching text shown.
					if(insertScore(score))
					{
						wrappedLines = ResourceLoader.wrapText(strings[67], 162, 100, mainFont)[0];
						currentText = strings[67];
						saveScores();
					} else
					{
						wrappedLines = ResourceLoader.wrapText(strings[66], 162, 100, mainFont)[0];
						currentText = strings[66];
					}
					addEntry(commands, 18, 0);
					setActions(-1, -1, 0, packEntry(1, 2));
				} else
				{
					if(insertScore(score))
					{
						wrappedLines = ResourceLoader.wrapText(strings[68], 162, 100, mainFont)[0];
						currentText = strings[68];
						saveScores();
					} else
					{
						wrappedLines = ResourceLoader.wrapText(strings[69], 162, 100, mainFont)[0];
						currentText = strings[69];
					}
					addEntry(commands, 18, 1);
					setActions(-1, -1, 0, packEntry(13, selectedSlot));
				}
				playSound(3);
			} else
			{
				if(GameData.difficulty == 2)
				{
					wrappedLines = ResourceLoader.wrapText(strings[70], 162, 100, mainFont)[0];
					currentText = strings[70];
				} else
				{
					wrappedLines = ResourceLoader.wrapText(strings[71], 162, 100, mainFont)[0];
					currentText = strings[71];
				}
				// Failed round: shows warning string 72; left returns to the hub and right retries
				// the same difficulty.
				showWarning = true;
				setActions(3, packEntry(1, 2), 0, packEntry(13, selectedSlot));
				addEntry(commands, 18, 1);
				playSound(4);
			}
			addEntry(commands, 6, 0);
			return;

		// Changing character in a slot past difficulty 0 needs confirmation, because confirming
		// (action 23) resets the slot to difficulty 0. Otherwise the event starts at once.
		case 22:
			if(selectedCharacter != slotCharacter[selectedSlot] && GameData.difficulty != 0)
			{
				resetKeyQueue();
				setActions(1, packEntry(14, selectedSlot), 0, packEntry(23, 0));
				clearArray(commands);
				addEntry(commands, 12, 0);
				clearArray(actionQueue);
				redrawPending = true;
				String pageText;
				int atIndex;
				// The slot's previous character name replaces the '@' in text 87.
				if((atIndex = (pageText = strings[87]).indexOf('@')) > 0)
				{
					String joined = (new StringBuffer()).append(pageText.substring(0, atIndex)).append(strings[characterNameKeys[characterOrder[slotCharacter[selectedSlot]]]]).append(pageText.substring(atIndex + 1)).toString();
					wrappedLines = ResourceLoader.wrapText(joined, panelWidth - 14, 100, mainFont)[0];
					currentText = joined;
				} else
				{
					wrappedLines = ResourceLoader.wrapText(strings[87], panelWidth - 14, 100, mainFont)[0];
					currentText = strings[87];
				}
				addEntry(actionQueue, 6, 23);
				addEntry(commands, 19, 0);
				addEntry(commands, 6, 0);
				return;
			}
			switchScreen(13, selectedSlot);
			return;

		// Restarts the slot at difficulty 0 with new opponents, saves, and starts the event.
		case 23:
			slotLevels[selectedSlot] = 0;
			slotDone[selectedSlot] = false;
			newOpponents = true;
			saveSlots();
			switchScreen(13, selectedSlot);
			return;

		// Storage-full overlay opened over whatever screen is active: saves the soft keys, the
		// first two items and the text, then offers quit (action 3) or continue (action 25).
		case 24:
			resetKeyQueue();
			savedLeftAction = leftAction;
			savedRightAction = rightAction;
			savedRightIcon = softKeyIcons[1];
			savedLeftIcon = softKeyIcons[0];
			setActions(-1, 0, 0, packEntry(5, 0));
			savedItemCount = menuItemCount;
			savedItem0 = itemLabels[0];
			savedItem1 = itemLabels[1];
			savedItemAction0 = itemActions[0];
			savedItemAction1 = itemActions[1];
			menuItemCount = 0;
			addItem(strings[7], 3, 0);
			addItem(strings[13], 25, 0);
			savedText = currentText;
			savedWrappedLines = wrappedLines;
			selectedItem = 1;
			currentText = strings[88];
			wrappedLines = ResourceLoader.wrapText(currentText, 162, 100, mainFont)[0];
			// Front-inserted entries run and draw first. The menu handler with param 32 and paint
			// command 7 with param 1 both raise redrawPending, so the screen underneath is neither
			// handled nor drawn while the overlay is up.
			insertEntry(actionQueue, 1, 32);
			insertEntry(commands, 7, 1);
			insertEntry(commands, 6, 0);
			insertEntry(commands, 1, 0);
			return;

		// Closes the overlay by restoring the snapshot. removeEntry clears the first entry of each
		// type, which are the ones screen 24 put at the front.
		case 25:
			menuItemCount = savedItemCount;
			itemLabels[0] = savedItem0;
			itemLabels[1] = savedItem1;
			itemActions[0] = savedItemAction0;
			itemActions[1] = savedItemAction1;
			setActions(savedLeftIcon, savedLeftAction, savedRightIcon, savedRightAction);
			currentText = savedText;
			wrappedLines = savedWrappedLines;
			savedWrappedLines = null;
			removeEntry(actionQueue, 1);
			removeEntry(commands, 1);
			removeEntry(commands, 7);
			removeEntry(commands, 6);
			return;

		// Opens the upsell address and ends the MIDlet; does nothing unless upsell is enabled.
		case 26:
			if(upsellEnabled)
			{
				openUrl(upsellUrl);
				MIDletBasic.instance.notifyDestroyed();
				return;
			}
			break;

		case 27:
			if(demoMode)
			{
				if(audioManager != null)
					audioManager.stop();
				resetKeyQueue();
				clearArray(commands);
				addEntry(commands, 1, 0);
				clearArray(actionQueue);
				redrawPending = true;
				addEntry(actionQueue, 4, param);
				menuHistory[++stackDepth] = 27;
				scrollLimit = -220;
				pageTitle = strings[99];
				wrappedLines = upsellPage;
				// The page set up around these calls is built, but the MIDlet is asked to end
				// right after the platform request.
				openUrl(demoUrl);
				MIDletBasic.instance.notifyDestroyed();
				scrollOffset = 37;
				addEntry(commands, 8, 0);
				addEntry(commands, 6, 0);
				return;
			}
			break;

		// Demo only: opens the upsell address and ends the MIDlet.
		case 28:
			if(demoMode)
			{
				if(audioManager != null)
					audioManager.stop();
				resetKeyQueue();
				clearArray(commands);
				addEntry(commands, 1, 0);
				clearArray(actionQueue);
				redrawPending = true;
				openUrl(upsellUrl);
				MIDletBasic.instance.notifyDestroyed();
				return;
			}
			break;

		// Demo-over page using the upsell text: left returns to the main menu, right runs action
		// 28.
		case 29:
			if(demoMode)
			{
				resetKeyQueue();
				clearArray(commands);
				addEntry(commands, 1, 0);
				clearArray(actionQueue);
				redrawPending = true;
				addEntry(actionQueue, 4, param);
				menuHistory[++stackDepth] = 27;
				scrollLimit = -220;
				pageTitle = strings[99];
				wrappedLines = upsellPage;
				setActions(1, packEntry(1, 1), 0, packEntry(28, 0));
				currentText = strings[93];
				scrollOffset = 37;
				addEntry(commands, 8, 0);
				addEntry(commands, 6, 0);
				return;
			}
			break;

		// Demo info page with the duration or level text from loadLanguage; both soft keys lead
		// back to a menu page.
		case 30:
			if(demoMode)
			{
				resetKeyQueue();
				clearArray(commands);
				addEntry(commands, 1, 0);
				clearArray(actionQueue);
				redrawPending = true;
				addEntry(actionQueue, 4, param);
				menuHistory[++stackDepth] = 1;
				scrollLimit = -220;
				pageTitle = strings[97];
				wrappedLines = demoPage;
				if(demoDuration > -1L)
					currentText = strings[95];
				else
				if(demoLevels > -1)
					currentText = strings[94];
				setActions(1, packEntry(1, 1), 0, packEntry(1, 2));
				scrollOffset = 37;
				addEntry(commands, 8, 0);
				addEntry(commands, 6, 0);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Failures of the platform request are ignored.
	 */
	private static void openUrl(String url)
	{
		try
		{
			MIDletBasic.instance.platformRequest(url);
			return;
		}
		catch(Exception ex)
		{
			return;
		}
	}

	/**
	 * Loads resources in four steps. Step 0 runs at start; steps 1 to 3 are run by the splash
	 * handler, and each checks that its border sprite still has width 0, so a repeated call does
	 * nothing.
	 */
	private void initStep(int step)
	{
		switch(step)
		{
		// Settings come first so the stored language is known before the strings are loaded at the
		// end of this step.
		case 0:
			loadSettings();
			version = ResourceLoader.getProperty("MIDlet-Version");
			if(version == null)
				version = "1.0.0";
			cursorSprite.load("Cursor", 2, 1);
			iconSprite.load("Icons", 4, 1);
			arrowSprite.load("arrows", 1, 2);
			// Both fonts are built from the same glyph range string; only the resource name
			// differs.
			titleFont = new BitmapFont("F1", " ~\241\241\251\251\256\256\277\277\260\260\300\377\u0410\u042F\u0401\u0401\u0430\u044F\u0451\u0451", null, null);
			mainFont = new BitmapFont("F2", " ~\241\241\251\251\256\256\277\277\260\260\300\377\u0410\u042F\u0401\u0401\u0430\u044F\u0451\u0451", null, null);
			BitmapFont digitFont = mainFont;
			// give all digit glyphs the width of the widest one, centring the narrower ones
			byte maxWidth = 0;
			// Finds the widest glyph among the digit characters 0 to 9.
			for(int digit = 48; digit <= 57; digit++)
				if(maxWidth < digitFont.glyphWidths[digitFont.glyphIndex[digit] & 0xff])
					maxWidth = digitFont.glyphWidths[digitFont.glyphIndex[digit] & 0xff];

			for(int digit = 48; digit <= 57; digit++)
			{
				int glyph = digitFont.glyphIndex[digit] & 0xff;
				int pad;
				// Pad is half the width difference, rounded up. Example: widest 7 and a digit 4
				// wide gives (7 - 4 + 1) >> 1 = 2 pixels. Parts whose data is 0 are not moved, and
				// parts are indexed (glyph << 1) + k, so each glyph has at most two.
				if((pad = (maxWidth - digitFont.glyphWidths[glyph]) + 1 >> 1) > 0)
				{
					for(int k = 0; k < digitFont.glyphPartCount[glyph]; k++)
					{
						short idx = digitFont.glyphParts[(glyph << 1) + k];
						if(digitFont.partData[idx] != 0)
							digitFont.partOffsetX[(glyph << 1) + k] += pad;
					}

				}
				digitFont.glyphWidths[glyph] = maxWidth;
			}

			// Negative spacing draws the title font's letters closer together.
			titleFont.letterSpacing = -3;
			// Upsell is enabled only when its flag property is "true" and a URL property exists;
			// the demo settings below follow the same rule.
			String upsell = ResourceLoader.getProperty("Glu-Upsell-Enabled");
			upsellEnabled = false;
			String upsellUrlText;
			if(upsell != null && upsell.trim().equals("true") && (upsellUrlText = ResourceLoader.getProperty("Glu-Upsell-Url")) != null)
			{
				upsellUrl = upsellUrlText.trim();
				upsellEnabled = true;
			}
			String demo = ResourceLoader.getProperty("Glu-Demo-Enabled");
			demoMode = false;
			String demoUrlText;
			if(demo != null && demo.trim().equals("true") && (demoUrlText = ResourceLoader.getProperty("Glu-Demo-Url")) != null)
			{
				demoUrl = demoUrlText.trim();
				demoMode = true;
			}
			// A demo uses either a duration in seconds or a level count, never both; with neither
			// property the count is 1.
			if(demoMode)
			{
				String durationText;
				if((durationText = ResourceLoader.getProperty("ms-demoDuration")) != null)
				{
					demoDuration = Integer.valueOf(durationText).intValue();
				} else
				{
					String levelsText;
					if((levelsText = ResourceLoader.getProperty("ms-demoLevels")) != null)
						demoLevels = Integer.valueOf(levelsText);
					else
						demoLevels = 1;
				}
			}
			// Language 0 means none has been stored yet; language 1 is loaded so the language page
			// can show its text.
			loadLanguage(language != 0 ? language : 1);
			return;

		case 1:
			// Also creates GameData, which takes this screen as its owner.
			if(edgeSprite.width == 0)
			{
				edgeSprite.load("h", 1, 2);
				gameState = new GameData(this);
				return;
			}
			break;

		// Loads the corner sprite and the sounds.
		case 2:
			if(cornerSprite.width == 0)
			{
				cornerSprite.load("c", 2, 2);
				audioManager.load();
				return;
			}
			break;

		// Slot arrays must exist before the saved scores and slot states are read into them, so
		// setupSlots comes first.
		case 3:
			if(sideSprite.width == 0)
			{
				sideSprite.load("v", 2, 1);
				setupSlots();
				// Copies fixed bytes from the data file into GameData, scaling the two parTimes
				// bytes by 10.
				recordData = ResourceLoader.loadBytes("records.bin");
				GameData.runCounts[3] = recordData[1] & 0xff;
				GameData.parTimes[0] = (recordData[11] & 0xff) * 10;
				GameData.runCounts[0] = recordData[12] & 0xff;
				GameData.runCounts[2] = recordData[23] & 0xff;
				GameData.parTimes[1] = (recordData[33] & 0xff) * 10;
				GameData.runCounts[1] = recordData[34] & 0xff;
				GameData.runCounts[4] = recordData[45] & 0xff;
				byte[] bytes;
				if((bytes = readRecord("sog", 2)) != null)
				{
					ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
					DataInputStream stream = new DataInputStream(byteStream);
					try
					{
						// Four scores per slot; a shorter record stops at the first failed read
						// and leaves the remaining empty markers in place.
						for(int i = 0; i < (activeSlots.length << 2); i++)
							topScores[i] = stream.readInt();

					}
					catch(Exception ex) { }
					try
					{
						stream.close();
					}
					catch(Exception ex) { }
				}
				loadSlots();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Rebuilt on every use; always holds 0, 1, 2, 3 in order.
	 */
	private void initCharacterOrder()
	{
		characterOrder = new int[4];
		int index = 0;
		for(int i = 0; i < 4; i++)
			characterOrder[index++] = i;

	}

	/**
	 * Bit mask 31 has bits 0 to 4 set, so all five event kinds become slots 0 to 4 and the count
	 * is 5.
	 */
	private void setupSlots()
	{
		int count = 0;
		for(int i = 0; i < 5; i++)
			if((31 & 1 << i) != 0)
				count++;

		activeSlots = new int[count];
		int index = 0;
		for(int i = 0; i < 5; i++)
			if((31 & 1 << i) != 0)
				activeSlots[index++] = i;

		slotDone = new boolean[count];
		slotLevels = new short[count];
		slotStats = new int[count * 4];
		slotCharacter = new int[count];
		for(int i = 0; i < activeSlots.length; i++)
		{
			// Each stat starts as value 0 with character j, so element 0 of every slot is 0, which
			// screen 13 treats as no opponents chosen yet.
			for(int j = 0; j < 4; j++)
				slotStats[j + (i << 2)] = j << 24;

			slotLevels[i] = 0;
			slotDone[i] = false;
			slotCharacter[i] = 0;
		}

		topScores = new int[count * 4];
		// Every score entry starts as the empty marker 15 << 24.
		for(int i = 0; i < (activeSlots.length << 2); i++)
			topScores[i] = 251658240;

		selectedSlot = 0;
	}

	private void resetScores()
	{
		for(int i = 0; i < (activeSlots.length << 2); i++)
			topScores[i] = 251658240;

	}

	/**
	 * Picks the three characters other than the player, shuffles them with three random bits, and
	 * gives them this slot and difficulty's values from recordData times 100. The player's entry
	 * gets value 0.
	 */
	private void randomizeSlot()
	{
		int character = GameData.character;
		// Skips the player's number. Example: character 2 gives a = 0, b = 1, c = 3.
		int a = character <= 0 ? 1 : 0;
		int b = character <= 1 ? 2 : 1;
		int c = character <= 2 ? 3 : 2;
		int nextInt;
		// Bit 0 swaps a and c, bit 1 swaps a and b, bit 2 swaps b and c, applied in that order.
		if(((nextInt = random.nextInt()) & 1) != 0)
		{
			int t = a;
			a = c;
			c = t;
		}
		if((nextInt & 2) != 0)
		{
			int t = a;
			a = b;
			b = t;
		}
		if((nextInt & 4) != 0)
		{
			int t = b;
			b = c;
			c = t;
		}
		// Block of event kind k starts at k * 11 + 2, and each difficulty adds 3. Example: kind 1
		// on difficulty 2 reads bytes 19, 20 and 21; a byte of 45 becomes 4500.
		int first = (recordData[((activeSlots[selectedSlot] * 11 + 2) + GameData.difficulty * 3)] & 0xff) * 100;
		slotStats[0 + (selectedSlot << 2)] = a << 24 | first;
		int second = (recordData[((activeSlots[selectedSlot] * 11 + 2) + GameData.difficulty * 3) + 1] & 0xff) * 100;
		slotStats[1 + (selectedSlot << 2)] = b << 24 | second;
		int third = (recordData[((activeSlots[selectedSlot] * 11 + 2) + GameData.difficulty * 3) + 2] & 0xff) * 100;
		slotStats[2 + (selectedSlot << 2)] = c << 24 | third;
		slotStats[3 + (selectedSlot << 2)] = GameData.character << 24;
	}

	/**
	 * Inserts the player's value into the slot's descending stats and returns its place. Ties go
	 * above the opponent. Example: opponents 5000, 4000, 3000 and score 4000 give place 1 and the
	 * order 5000, player, 4000, 3000; the old player entry 3 is pushed out.
	 */
	private int insertRank(int value)
	{
		for(int i = 0; i < 3; i++)
		{
			if(value < (slotStats[i + (selectedSlot << 2)] & 0xffffff))
				continue;
			for(int j = 3; j > i; j--)
				slotStats[j + (selectedSlot << 2)] = slotStats[j - 1 + (selectedSlot << 2)];

			slotStats[i + (selectedSlot << 2)] = GameData.character << 24 | value;
			return i;
		}

		// Below all three opponents the player entry is simply overwritten and place 3 returned.
		slotStats[3 + (selectedSlot << 2)] = GameData.character << 24 | value;
		return 3;
	}

	/**
	 * Updates the slot's top-score table, which holds at most one entry per character, and returns
	 * whether it changed. The scan stops at the first empty marker, and i ends as the number of
	 * used entries.
	 */
	private boolean insertScore(int value)
	{
		int i;
		for(i = 0; topScores[i + (selectedSlot << 2)] >> 24 != 15; i++)
		{
			if(topScores[i + (selectedSlot << 2)] >> 24 != GameData.character)
				continue;
			// An existing entry for this character is replaced only by a higher score, then moved
			// up past every lower entry; a score that is not higher leaves the table unchanged and
			// returns false.
			if(value > (topScores[i + (selectedSlot << 2)] & 0xffffff))
			{
				topScores[i + (selectedSlot << 2)] = GameData.character << 24 | value;
				for(int j = i - 1; j >= 0; j--)
				{
					if(value <= (topScores[j + (selectedSlot << 2)] & 0xffffff))
						continue;
					topScores[j + 1 + (selectedSlot << 2)] = topScores[j + (selectedSlot << 2)];
					topScores[j + (selectedSlot << 2)] = GameData.character << 24 | value;
				}

				return true;
			}
			return false;
		}

		// A new character goes before the first entry with a lower score, shifting the rest down
		// into the empty entry at i. Example: A 900, B 500 and C scoring 700 give A 900, C 700, B
		// 500.
		for(int j = 0; j < i; j++)
		{
			if(value <= (topScores[j + (selectedSlot << 2)] & 0xffffff))
				continue;
			for(int k = i; k > j; k--)
				topScores[k + (selectedSlot << 2)] = topScores[k - 1 + (selectedSlot << 2)];

			topScores[j + (selectedSlot << 2)] = GameData.character << 24 | value;
			return true;
		}

		// Lower than every entry: the new score takes the empty entry at i.
		topScores[i + (selectedSlot << 2)] = GameData.character << 24 | value;
		return true;
	}

	/**
	 * Draws a pair of cursor frames mirrored about the screen centre (176 pixels wide), to the
	 * left of x and right of 176 - x, so they frame a centred label. flip swaps which frame goes
	 * on which side.
	 */
	private void drawCursorAt(Graphics graphics, int x, int y, boolean flip)
	{
		int offset;
		// Every 64 ms the phase (t >> 6 & 3) - 2 runs -2, -1, 0, 1, and its absolute value 2, 1,
		// 0, 1 makes the cursors bob outward and back.
		if((offset = ((int)System.currentTimeMillis() >> 6 & 3) - 2) < 0)
			offset = -offset;
		if(flip)
			cursorSprite.setFrame(0, 0);
		else
			cursorSprite.setFrame(1, 0);
		// Vertically centres the cursor on a mainFont text line starting at y.
		cursorSprite.draw(graphics, (x - cursorSprite.width) - 1 - offset, y + (mainFont.lineHeight - cursorSprite.height >> 1));
		if(flip)
			cursorSprite.setFrame(1, 0);
		else
			cursorSprite.setFrame(0, 0);
		cursorSprite.draw(graphics, (176 - x) + 1 + offset, y + (mainFont.lineHeight - cursorSprite.height >> 1));
	}

	/**
	 * Draws a panel panelWidth by panelHeight at x, y: a two-line header in the difficulty's
	 * background colour, the body in its fill colour, tiled edges, sides and corners outside the
	 * rectangle, then the round name and event name. Returns the y just below the header for the
	 * caller's text.
	 */
	private int drawPanel(Graphics graphics, int x, int y, int lineHeight)
	{
		// Colours, round names and the event name come from GameData.difficulty and selectedSlot,
		// so both must be set before any panel is drawn.
		graphics.setColor(backgroundColors[GameData.difficulty]);
		graphics.fillRect(x, y, panelWidth, lineHeight << 1);
		graphics.setColor(fillColors[GameData.difficulty]);
		graphics.fillRect(x, y + (lineHeight << 1), panelWidth, panelHeight - (lineHeight << 1));
		int width = panelWidth;
		int height = panelHeight;
		// Horizontal edges run between the inner sides of the corners.
		int leftEdge = (x - sideSprite.width) + cornerSprite.width;
		int rightEdge = (x + width + sideSprite.width) - cornerSprite.width;
		edgeSprite.setFrame(0, 0);
		// The last tile is placed flush with the end instead of overflowing. Example: span 150
		// with 16-pixel tiles draws tiles at 0 to 128 and the last one at 134, overlapping.
		for(int px = leftEdge; px < rightEdge; px += edgeSprite.width)
		{
			if(px + edgeSprite.width <= rightEdge)
			{
				edgeSprite.draw(graphics, px, y - edgeSprite.height);
				continue;
			}
			edgeSprite.draw(graphics, rightEdge - edgeSprite.width, y - edgeSprite.height);
		}

		edgeSprite.setFrame(0, 1);
		for(int px = leftEdge; px < rightEdge; px += edgeSprite.width)
		{
			if(px + edgeSprite.width <= rightEdge)
			{
				edgeSprite.draw(graphics, px, y + height);
				continue;
			}
			edgeSprite.draw(graphics, rightEdge - edgeSprite.width, y + height);
		}

		int sideTop = (y - edgeSprite.height) + cornerSprite.height;
		int sideBottom = ((y + height) + edgeSprite.height) - cornerSprite.height;
		sideSprite.setFrame(0, 0);
		for(int py = sideTop; py < sideBottom; py += sideSprite.height)
		{
			if(py + sideSprite.height <= sideBottom)
			{
				sideSprite.draw(graphics, x - sideSprite.width, py);
				continue;
			}
			sideSprite.draw(graphics, x - sideSprite.width, sideBottom - sideSprite.height);
		}

		sideSprite.setFrame(1, 0);
		for(int py = sideTop; py < sideBottom; py += sideSprite.height)
		{
			if(py + sideSprite.height <= sideBottom)
			{
				sideSprite.draw(graphics, x + width, py);
				continue;
			}
			sideSprite.draw(graphics, x + width, sideBottom - sideSprite.height);
		}

		// Corners are drawn last, over the ends of the edges and sides.
		cornerSprite.setFrame(0, 0);
		cornerSprite.draw(graphics, x - sideSprite.width, y - edgeSprite.height);
		cornerSprite.setFrame(1, 0);
		cornerSprite.draw(graphics, (x + width + sideSprite.width) - cornerSprite.width, y - edgeSprite.height);
		cornerSprite.setFrame(0, 1);
		cornerSprite.draw(graphics, x - sideSprite.width, ((y + height) + edgeSprite.height) - cornerSprite.height);
		cornerSprite.setFrame(1, 1);
		cornerSprite.draw(graphics, (x + width + sideSprite.width) - cornerSprite.width, ((y + height) + edgeSprite.height) - cornerSprite.height);
		int textX = x + (panelWidth >> 1);
		String title = strings[roundNameKeys[GameData.difficulty]];
		mainFont.drawString(graphics, title, textX - (mainFont.stringWidth(title) >> 1), y);
		int secondY = y + lineHeight;
		String subtitle = strings[eventNameKeys[activeSlots[selectedSlot]]];
		mainFont.drawString(graphics, subtitle, textX - (mainFont.stringWidth(subtitle) >> 1), secondY);
		int thirdY = secondY + lineHeight;
		return thirdY;
	}

	/**
	 * No bound check: callers must not add more than the eight slots of itemLabels.
	 */
	private void addItem(String label, int type, int value)
	{
		itemLabels[menuItemCount] = label;
		itemActions[menuItemCount] = (type << 16) | (value & 0xffff);
		menuItemCount++;
	}

	/**
	 * Passing false to GameCanvas keeps keyPressed and keyReleased receiving key events. Initial
	 * state turns sound and vibration on and uses a four-deep menu stack and an eight-item menu.
	 */
	public GameScreen()
	{
		super(false);
		alive = true;
		soundOn = true;
		vibrationOn = true;
		repeatTime = System.currentTimeMillis();
		panelWidth = 160;
		cursorSprite = new Sprite();
		arrowSprite = new Sprite();
		iconSprite = new Sprite();
		eventSprite = new Sprite();
		characterSprite = new Sprite();
		cornerSprite = new Sprite();
		edgeSprite = new Sprite();
		sideSprite = new Sprite();
		medalSprite = new Sprite();
		softKeyIcons = new int[2];
		showWarning = false;
		cursorVisible = true;
		atRootMenu = false;
		menuHistory = new int[4];
		savedSelection = new int[4];
		stackDepth = 0;
		itemLabels = new String[8];
		itemActions = new int[8];
		keyQueue = new int[4];
		keyWriteIndex = 0;
		keyReadIndex = 0;
		keysHeld = new boolean[5];
		audioManager = new AudioManager();
		setFullScreenMode(true);
	}

	/**
	 * Besides hiding, requests a restart so run stops audio, drops keys and waits for the canvas
	 * to return.
	 */
	public final void hideNotify()
	{
		hidden = true;
		restartRequested = true;
	}

	public final void showNotify()
	{
		hidden = false;
	}

	/**
	 * Worker thread body. It waits until the canvas is shown, runs init step 0, opens the language
	 * page or the splash sequence, then loops until stopped: repaint and wait for paint, run the
	 * queued update handlers, open the storage overlay if needed, and finally ask the MIDlet to
	 * end.
	 */
	public final void run()
	{
		// Sleeps in 16 ms steps until the canvas is shown and neither suspended nor hidden.
		while(!isShown() || suspended || hidden)
			ResourceLoader.sleep(16);
		clearArray(actionQueue);
		redrawPending = true;
		initStep(0);
		// A stored language of 0 means the first launch, so the language page comes before any
		// splash.
		if(language == 0)
			switchScreen(1, 7);
		else
		{
			splashImage = ResourceLoader.loadImage("Pub");
			addEntry(actionQueue, 2, 1);
			clearArray(commands);
			addEntry(commands, 4, 0);
			splashDeadline = System.currentTimeMillis() + 2000L;
		}
		long lastTime = System.currentTimeMillis();
		while(!stopped)
		{
			long now;
			// a long gap between frames while the game runs is treated as an interruption
			if((now = System.currentTimeMillis()) - lastTime > 3000L)
			{
				// Only a game handler entry with param 0 matches, which is what actions 15 and 19
				// add.
				boolean inEvent = false;
				int target = 3 << 16;
				int k = 0;
				do
				{
					if(k >= actionQueue.length)
						break;
					if(actionQueue[k] == target)
					{
						inEvent = true;
						break;
					}
					k++;
				} while(true);
				if(inEvent)
				{
					stalled = true;
					restartRequested = true;
				}
			}
			lastTime = now;
			if(restartRequested)
			{
				restartRequested = false;
				audioManager.stop();
				resetKeyQueue();
				// Always sleeps at least once, then until the canvas is back; the splash deadline
				// is extended so a splash in progress gets its full two seconds again.
				do
					ResourceLoader.sleep(16);
				while(suspended || hidden);
				splashDeadline = System.currentTimeMillis() + 2000L;
			} else
			{
				// frameCount grows once per handler dispatched, so this collection runs on some
				// handler passes, not on a fixed frame count.
				if(frameCount % 100 == 0)
					System.gc();
				painting = true;
				repaint();
				// Spins until paint clears the flag; serviceRepaints then makes sure the paint has
				// finished before handlers change state.
				while(painting && !hidden)
					ResourceLoader.sleep(1);
				serviceRepaints();
			}
			try
			{
				GameScreen s = this;
				// Cleared before the handlers run so only a screen change made in this pass stops
				// the loop below.
				redrawPending = false;
				for(int i = 0; i < s.actionQueue.length; i++)
				{
					if(s.actionQueue[i] == 0)
						continue;
					int type = s.actionQueue[i] >> 16;
					short param = (short)s.actionQueue[i];
					s.frameCount++;
					dispatch:
					switch(type)
					{
					// Menu handler: moves the selection with wrap-around and runs soft-key or item
					// actions, saving the cursor for the current depth first.
					case 1:
						while(s.keyReadIndex != s.keyWriteIndex)
						{
							int key = s.keyQueue[s.keyReadIndex];
							// & 3 wraps the read index around the four-slot ring.
							s.keyReadIndex = s.keyReadIndex + 1 & 3;
							switch(key)
							{
							default:
								continue;

							case -1:
							case 50:
								if(s.selectedItem > 0)
									s.selectedItem--;
								else
									s.selectedItem = s.menuItemCount - 1;
								continue;

							case -2:
							case 56:
								if(s.selectedItem < s.menuItemCount - 1)
									s.selectedItem++;
								else
									s.selectedItem = 0;
								continue;

							// keyPressed swaps -6 and -7, so this case and the -6 case each see
							// the other code from the device.
							case -7:
								s.savedSelection[s.stackDepth] = s.selectedItem;
								if(s.rightAction != -1)
									s.switchScreen(s.rightAction >> 16, (short)s.rightAction);
								continue;

							case -6:
							case -11:
								s.savedSelection[s.stackDepth] = s.selectedItem;
								if(s.leftAction != -1)
									s.switchScreen(s.leftAction >> 16, (short)s.leftAction);
								continue;

							case -5:
							case 53:
								s.savedSelection[s.stackDepth] = s.selectedItem;
								// Item selection requires the right soft key to be enabled, so the
								// hub disables events by setting rightAction to -1.
								if(s.rightAction != -1 && s.selectedItem != -1)
									s.switchScreen(s.itemActions[s.selectedItem] >> 16, (short)s.itemActions[s.selectedItem]);
								continue;
							}
						}

						// With upsell enabled the counter cycles 0 to 75; paint hides the upsell
						// label while it is below 7, making it blink.
						if(s.upsellEnabled && ++s.blinkCounter > 75)
							s.blinkCounter = 0;
						// Param 32 belongs to the storage overlay; raising redrawPending stops
						// later handlers of the screen underneath.
						if(param == 32)
							s.redrawPending = true;
						break;

					// Splash handler: param is the step being shown. Before the deadline it may
					// load that step early; at the deadline it records the step, runs it and moves
					// to the next image.
					case 2:
						// Early loading runs unless splashStep equals param - 1; the sprite-width
						// guards in initStep keep repeats from reloading.
						if(System.currentTimeMillis() < s.splashDeadline)
						{
							// load the next resources while the current splash is still shown
							switch(param)
							{
							case 1:
								if(s.splashStep != param - 1)
									s.initStep(1);
								break;

							case 2:
								if(s.splashStep != param - 1)
									s.initStep(2);
								break;

							case 3:
								if(s.splashStep != param - 1)
									s.initStep(3);
								break;

							default:
								break;
							}
							break;
						}
						s.splashStep = param;
						switch(param)
						{
						// Step 1 shows a second splash image and then step 4 if that image exists;
						// otherwise it goes straight to the third image with step 2.
						case 1:
							s.initStep(1);
							s.splashImage = ResourceLoader.loadImage("samsung");
							if(s.splashImage != null)
							{
								s.splashDeadline = System.currentTimeMillis() + 2000L;
								s.redrawPending = true;
								replaceEntry(s.actionQueue, 2, 4);
								break dispatch;
							}
							break;

						case 2:
							s.initStep(2);
							s.splashImage = ResourceLoader.loadImage("Title");
							s.redrawPending = true;
							s.splashDeadline = System.currentTimeMillis() + 2000L;
							replaceEntry(s.actionQueue, 2, 3);
							break dispatch;

						// Last step: loads slots, scores and data, clears the splash lists and
						// opens the main menu.
						case 3:
							s.initStep(3);
							s.splashImage = null;
							clearArray(s.commands);
							clearArray(s.actionQueue);
							s.redrawPending = true;
							s.switchScreen(1, 1);
							break dispatch;

						// Step 4 falls through to the shared code below, which shows the next
						// image and continues with step 2.
						case 4:
							break;

						default:
							break dispatch;
						}
						s.splashImage = ResourceLoader.loadImage("Dev");
						s.splashDeadline = System.currentTimeMillis() + 2000L;
						s.redrawPending = true;
						replaceEntry(s.actionQueue, 2, 2);
						break;

					// In-game handler: pauses on interruption, updates frame time, enforces the
					// demo time limit, turns queued keys into GameData input flags and runs one
					// GameData update.
					case 3:
					{
						// An interruption leads to the pause menu unless the game is already
						// paused.
						if((s.restartRequested || s.suspended || s.hidden || s.stalled) && !GameData.paused)
						{
							s.switchScreen(17, 0);
							break;
						}
						long nowFrame = System.currentTimeMillis();
						// frameTime is the real gap in ms, capped at 200 so a long delay does not
						// jump the game forward. Example: 350 ms becomes 200.
						if(resetTiming)
						{
							GameData.frameTime = 0;
							resetTiming = false;
						} else
						if((GameData.frameTime = (int)(nowFrame - lastFrameTime)) > 200)
							GameData.frameTime = 200;
						lastFrameTime = nowFrame;
						// The demo time is summed from frame times, so paused periods do not
						// count. Example: a duration of 60 ends play once 60000 ms have passed.
						if(s.demoMode && s.demoDuration > -1L)
						{
							s.demoElapsed += GameData.frameTime;
							if(s.demoElapsed >= s.demoDuration * 1000L)
							{
								s.demoElapsed = 0L;
								s.switchScreen(29, 0);
								break;
							}
						}
						boolean keepRunning = true;
						while(s.keyReadIndex != s.keyWriteIndex)
						{
							int key = s.keyQueue[s.keyReadIndex];
							s.keyReadIndex = s.keyReadIndex + 1 & 3;
							switch(key)
							{
							default:
								continue;

							case -1:
							case 50:
								GameData.heldKeys[0] = true;
								GameData.pressedKeys[0] = true;
								continue;

							case -2:
							case 56:
								GameData.heldKeys[1] = true;
								GameData.pressedKeys[1] = true;
								continue;

							case -5:
							case 53:
								GameData.heldKeys[2] = true;
								GameData.pressedKeys[2] = true;
								continue;

							// The right soft key only raises a one-frame press; the left soft key
							// opens pause instead of being passed to the game.
							case -7:
								GameData.pressedKeys[3] = true;
								continue;

							case -6:
							case -11:
								if(!GameData.paused)
								{
									keepRunning = false;
									s.switchScreen(17, 0);
								}
								continue;
							}
						}

						// A key still held in GameData but already released physically becomes a
						// tap, so a press shorter than one frame is still seen as held for one
						// frame. Fire uses keysHeld index 4.
						if(GameData.heldKeys[2] && !s.keysHeld[4])
							GameData.tappedKeys[2] = true;
						if(GameData.heldKeys[0] && !s.keysHeld[0])
							GameData.tappedKeys[0] = true;
						if(GameData.heldKeys[1] && !s.keysHeld[1])
							GameData.tappedKeys[1] = true;
						if(keepRunning)
							s.gameState.update();
						// After the update, tapped keys are released and all one-frame press flags
						// are cleared.
						for(int k = 0; k < 4; k++)
						{
							if(GameData.tappedKeys[k])
							{
								GameData.heldKeys[k] = false;
								GameData.tappedKeys[k] = false;
							}
							GameData.pressedKeys[k] = false;
						}

						break;
					}

					// Scrolling page handler: up and down scroll by one step, then while either
					// key stays held it scrolls again every 250 ms.
					case 4:
					{
						while(s.keyReadIndex != s.keyWriteIndex)
						{
							int key = s.keyQueue[s.keyReadIndex];
							s.keyReadIndex = s.keyReadIndex + 1 & 3;
							switch(key)
							{
							default:
								continue;

							case -1:
							case 50:
								s.switchScreen(10, 0);
								s.repeatTime = System.currentTimeMillis();
								continue;

							case -2:
							case 56:
								s.switchScreen(10, 1);
								s.repeatTime = System.currentTimeMillis();
								continue;

							case -7:
								if(s.rightAction != -1)
									s.switchScreen(s.rightAction >> 16, (short)s.rightAction);
								continue;

							case -6:
							case -11:
								if(s.leftAction != -1)
									s.switchScreen(s.leftAction >> 16, (short)s.leftAction);
								continue;
							}
						}

						long nowRepeat;
						if(!s.keysHeld[1] && !s.keysHeld[0] || (nowRepeat = System.currentTimeMillis()) - s.repeatTime <= 250L)
							break;
						s.repeatTime = nowRepeat;
						if(s.keysHeld[1])
							s.switchScreen(10, 1);
						if(s.keysHeld[0])
							s.switchScreen(10, 0);
						break;
					}

					// Character select handler: left and right cycle the characters with
					// wrap-around, and fire runs screen param with param 0.
					case 5:
						while(s.keyReadIndex != s.keyWriteIndex)
						{
							int key = s.keyQueue[s.keyReadIndex];
							s.keyReadIndex = s.keyReadIndex + 1 & 3;
							switch(key)
							{
							default:
								continue;

							case 54:
							case -4:
								if(s.selectedCharacter < s.characterOrder.length - 1)
									s.selectedCharacter++;
								else
									s.selectedCharacter = 0;
								continue;

							case 52:
							case -3:
								if(s.selectedCharacter > 0)
									s.selectedCharacter--;
								else
									s.selectedCharacter = s.characterOrder.length - 1;
								continue;

							case 53:
							case -5:
								// In a time-unlimited demo only character 0 can be confirmed.
								if(!s.demoMode || s.selectedCharacter == 0)
									s.switchScreen(param, 0);
								continue;

							case -7:
								if(s.rightAction != -1)
									s.switchScreen(s.rightAction >> 16, (short)s.rightAction);
								continue;

							case -6:
							case -11:
								if(s.leftAction != -1)
									s.switchScreen(s.leftAction >> 16, (short)s.leftAction);
								continue;
							}
						}

						break;

					// Confirmation handler: fire runs screen param, the soft keys run their
					// actions.
					case 6:
						while(s.keyReadIndex != s.keyWriteIndex)
						{
							int key = s.keyQueue[s.keyReadIndex];
							s.keyReadIndex = s.keyReadIndex + 1 & 3;
							switch(key)
							{
							default:
								continue;

							case -7:
								if(s.rightAction != -1)
									s.switchScreen(s.rightAction >> 16, (short)s.rightAction);
								continue;

							case -6:
							case -11:
								if(s.leftAction != -1)
									s.switchScreen(s.leftAction >> 16, (short)s.leftAction);
								continue;

							case -5:
							case 53:
								s.switchScreen(param, 0);
								continue;
							}
						}

						break;

					// Top-score table handler: left and right pick the next or previous slot and
					// immediately show its table.
					case 7:
						while(s.keyReadIndex != s.keyWriteIndex)
						{
							int key = s.keyQueue[s.keyReadIndex];
							s.keyReadIndex = s.keyReadIndex + 1 & 3;
							switch(key)
							{
							default:
								continue;

							case -4:
							case 54:
								if(s.selectedItem < s.menuItemCount - 1)
									s.selectedItem++;
								else
									s.selectedItem = 0;
								if(s.selectedItem != -1)
									s.switchScreen(s.itemActions[s.selectedItem] >> 16, (short)s.itemActions[s.selectedItem]);
								continue;

							case -3:
							case 52:
								if(s.selectedItem > 0)
									s.selectedItem--;
								else
									s.selectedItem = s.menuItemCount - 1;
								if(s.selectedItem != -1)
									s.switchScreen(s.itemActions[s.selectedItem] >> 16, (short)s.itemActions[s.selectedItem]);
								continue;

							case -6:
							case -11:
								// Saves the slot index into the parent list's depth, so the list
								// reopens on the last table viewed.
								s.savedSelection[s.stackDepth - 1] = s.selectedItem;
								if(s.leftAction != -1)
									s.switchScreen(s.leftAction >> 16, (short)s.leftAction);
								continue;
							}
						}
						break;

					// Results handler: fire acts like the right soft key.
					case 8:
						while(s.keyReadIndex != s.keyWriteIndex)
						{
							int key = s.keyQueue[s.keyReadIndex];
							s.keyReadIndex = s.keyReadIndex + 1 & 3;
							switch(key)
							{
							default:
								continue;

							case -11:
							case -6:
								if(s.leftAction != -1)
									s.switchScreen(s.leftAction >> 16, (short)s.leftAction);
								continue;

							case -7:
							case -5:
							case 53:
								if(s.rightAction != -1)
									s.switchScreen(s.rightAction >> 16, (short)s.rightAction);
								continue;
							}
						}

						break;

					default:
						break;
					}
					// Stops the pass once a handler changed the screen, so the new lists are first
					// used next pass.
					if(s.redrawPending)
						break;
				}

				// Opened after the handlers so the overlay goes on top of whatever screen they
				// left.
				if(s.storageFull)
				{
					s.storageFull = false;
					s.switchScreen(24, 0);
				}
			}
			catch(Throwable ex) { }
			// Cleared every pass, so a stall pauses the game only in the pass where it was
			// detected.
			stalled = false;
		}
		// Reached only after action 3 sets stopped.
		MIDletBasic.instance.notifyDestroyed();
	}

	/**
	 * Draws each entry of commands in order, later entries over earlier ones, with param as its
	 * argument. Exceptions are swallowed, and painting is always cleared at the end so run can
	 * continue.
	 */
	public final void paint(Graphics g)
	{
		painting = true;
		try
		{
			GameScreen s = this;
			redrawPending = false;
			for(int i = 0; i < s.commands.length; i++)
			{
				if(s.commands[i] != 0)
				{
					int type = s.commands[i] >> 16;
					short param = (short)s.commands[i];
					switch(type)
					{
					// Menu background. An image narrower than the 176-pixel screen is tiled across
					// with each tile lower down. Example: width 100 and height 260 give 2 tiles, a
					// step of 20, and tiles at (0, -40) and (100, -20).
					case 1:
					{
						if(s.menuBackground == null)
							s.menuBackground = ResourceLoader.loadImage("MenuBG");
						int width;
						if((width = s.menuBackground.getWidth()) < 176)
						{
							int height = s.menuBackground.getHeight();
							int tiles = ((width + 176) - 1) / width;
							int step = (height - 220) / tiles;
							int tileX = 0;
							int tileY = 220 - height;
							int t = 0;
							while(t < tiles)
							{
								g.drawImage(s.menuBackground, tileX, tileY, 20);
								t++;
								tileX += width;
								tileY += step;
							}
							break;
						}
						g.drawImage(s.menuBackground, 0, 0, 20);
						break;
					}

					// Menu list below the logo, leaving room for a title when command 9 is
					// present, scrolled so the selected row stays visible, with bobbing arrows
					// when rows are hidden above or below.
					case 3:
					{
						int listTop = 0 + (s.logoImage != null ? s.logoImage.getHeight() : 0);
						if(s.atRootMenu && s.logoImage != null)
							listTop >>= 1;
						int listY;
						if(containsEntry(s.commands, 9))
						{
							listY = listTop + s.titleFont.lineHeight + (s.mainFont.lineHeight >> 2);
						} else
						{
							listY = listTop + (s.mainFont.lineHeight >> 1);
						}
						int rowY = listY;
						boolean needMore = false;
						// Rows that fit above the soft-key icons. Example: list top 60, icon
						// height 20 and line height 14 give (220 - 60 - 20) / 14 = 10 rows.
						int visibleRows = ((220 - listY) - s.iconSprite.height) / s.mainFont.lineHeight;
						if(s.selectedItem < s.scrollTop)
							s.scrollTop = s.selectedItem;
						if(s.selectedItem >= s.scrollTop + visibleRows)
							s.scrollTop = (s.selectedItem - visibleRows) + 1;
						for(int row = s.scrollTop; row < s.menuItemCount; row++)
						{
							if(row >= s.scrollTop + visibleRows)
							{
								needMore = true;
								break;
							}
							int labelX = 176 - s.mainFont.stringWidth(s.itemLabels[row]) >> 1;
							boolean blinkOff = false;
							// Labels starting with the upsell text blink using blinkCounter.
							if(s.itemLabels[row].startsWith(strings[89]) && s.blinkCounter < 7)
								blinkOff = true;
							if(row == s.selectedItem && s.menuItemCount != 1)
							{
								if(!blinkOff)
									s.mainFont.drawString(g, s.itemLabels[row], labelX, rowY);
								s.drawCursorAt(g, labelX, rowY, true);
							} else
							{
								if(!blinkOff)
									s.mainFont.drawString(g, s.itemLabels[row], labelX, rowY);
							}
							rowY += s.mainFont.lineHeight;
						}

						int blinkPhase;
						if((blinkPhase = ((int)System.currentTimeMillis() >> 6 & 3) - 2) < 0)
							blinkPhase = -blinkPhase;
						if(s.scrollTop != 0)
						{
							s.arrowSprite.setFrame(0, 1);
							s.arrowSprite.draw(g, 176 - s.arrowSprite.width >> 1, (listY - s.arrowSprite.height) - blinkPhase);
						}
						if(needMore)
						{
							s.arrowSprite.setFrame(0, 0);
							s.arrowSprite.draw(g, 176 - s.arrowSprite.width >> 1, rowY + blinkPhase);
						}
						break;
					}

					// Splash: white screen with the image centred; in demo mode the title image
					// (step 2) also gets string 97 near the top.
					case 4:
						if(s.splashImage != null)
						{
							g.setColor(0xffffff);
							g.fillRect(0, 0, 176, 220);
							if(s.splashStep != 5)
							{
								g.drawImage(s.splashImage, 176 - s.splashImage.getWidth() >> 1, 220 - s.splashImage.getHeight() >> 1, 20);
								if(s.demoMode && s.splashStep == 2)
								{
									g.setColor(0xffffff);
									g.drawString(strings[97], 88, 13, 17);
								}
							}
						}
						break;

					case 5:
						s.gameState.paint(g);
						break;

					// Soft-key icons near the bottom edge; -1 hides one.
					case 6:
					{
						int rightX = 169 - s.iconSprite.width;
						if(s.softKeyIcons[1] != -1)
						{
							s.iconSprite.setFrame(s.softKeyIcons[1], 0);
							s.iconSprite.draw(g, 7, 218 - s.iconSprite.height);
						}
						if(s.softKeyIcons[0] != -1)
						{
							s.iconSprite.setFrame(s.softKeyIcons[0], 0);
							s.iconSprite.draw(g, rightX, 218 - s.iconSprite.height);
						}
						break;
					}

					// Message page: wrapped text centred line by line below the logo, then the
					// items one blank line further down. Param 1 ignores the logo and raises
					// redrawPending so later commands are not drawn.
					case 7:
					{
						int textY = 0 + (s.logoImage != null && param != 1 ? s.logoImage.getHeight() : 0) + (s.mainFont.lineHeight >> 1);
						for(int k = 0; k < s.wrappedLines.length; k++)
						{
							s.mainFont.drawLine(g, s.wrappedLines[k], s.currentText, 176 - s.mainFont.lineWidth(s.currentText, s.wrappedLines[k]) >> 1, textY);
							textY += s.mainFont.lineHeight;
						}

						for(int k = 0; k < s.menuItemCount; k++)
						{
							textY += s.mainFont.lineHeight;
							int labelX = 176 - s.mainFont.stringWidth(s.itemLabels[k]) >> 1;
							if(k == s.selectedItem && s.menuItemCount != 1)
							{
								s.mainFont.drawString(g, s.itemLabels[k], labelX, textY);
								s.drawCursorAt(g, labelX, textY, true);
							} else
							{
								s.mainFont.drawString(g, s.itemLabels[k], labelX, textY);
							}
						}

						if(param == 1)
							s.redrawPending = true;
						break;
					}

					// Help page: title at the top, then lines drawn inside the clip rectangle 7,
					// 37, 162 by 161 and only where they overlap the visible band. Afterwards the
					// clip is restored and scrollLimit is computed for action 10.
					case 8:
					{
						int titleX = 176 - s.titleFont.stringWidth(s.pageTitle) >> 1;
						s.titleFont.drawString(g, s.pageTitle, titleX, 3);
						int clipX = g.getClipX();
						int clipY = g.getClipY();
						int clipWidth = g.getClipWidth();
						int clipHeight = g.getClipHeight();
						g.setClip(7, 37, 162, 161);
						int step = s.mainFont.lineHeight - 2;
						int lineY = s.scrollOffset;
						int topMargin = s.mainFont.lineHeight >> 2;
						int bottomMargin = s.mainFont.lineHeight * 3 / 4;
						for(int k = 0; k < s.wrappedLines.length; k++)
						{
							if(lineY + step > topMargin + 37 && lineY < 198 - bottomMargin)
								s.mainFont.drawClippedLine(g, s.wrappedLines[k], s.currentText, 7, lineY, true);
							lineY += step;
						}

						g.setClip(clipX, clipY, clipWidth, clipHeight);
						// The lowest offset still fills whole steps of the view. Example: step 12
						// and 20 lines (240 pixels) give 37 + 13 * 12 - 240 = -47; short text caps
						// the limit at 37, so it cannot scroll.
						s.scrollLimit = 37 + 161 / step * step - (lineY - s.scrollOffset);
						if(s.scrollLimit > 37)
							s.scrollLimit = 37;
						if(s.scrollOffset < 37)
						{
							s.arrowSprite.setFrame(0, 1);
							s.arrowSprite.draw(g, 176 - s.arrowSprite.width >> 1, 37 - s.arrowSprite.height - (s.mainFont.lineHeight >> 3));
						}
						if(s.scrollOffset > s.scrollLimit)
						{
							s.arrowSprite.setFrame(0, 0);
							s.arrowSprite.draw(g, 176 - s.arrowSprite.width >> 1, 198 + (s.mainFont.lineHeight >> 3));
						}
						break;
					}

					// Page title from string param, below the logo, using the same half-logo rule
					// at the root as command 3.
					case 9:
					{
						int titleY = 0 + (s.logoImage != null ? s.logoImage.getHeight() : 0);
						if(s.atRootMenu && s.logoImage != null)
							titleY >>= 1;
						s.titleFont.drawString(g, strings[param], 176 - s.titleFont.stringWidth(strings[param]) >> 1, titleY);
						break;
					}

					// Top scores of slot param: the event name with cursors, then rows vertically
					// centred in the space left, each a character name and a right-aligned score.
					// Rows stop at the empty marker.
					case 10:
					{
						short slot = param;
						int lineH = s.mainFont.lineHeight;
						int y1 = (s.logoImage != null ? s.logoImage.getHeight() : 0) + 7;
						int x1 = 176 - s.mainFont.stringWidth(strings[eventNameKeys[s.activeSlots[slot]]]) >> 1;
						s.mainFont.drawString(g, strings[eventNameKeys[s.activeSlots[slot]]], x1, y1);
						s.drawCursorAt(g, x1, y1, false);
						int y2;
						int y3 = (y2 = y1 + s.mainFont.lineHeight) + (220 - y2 - s.iconSprite.height - 2 - s.characterOrder.length * lineH >> 1);
						for(int k = 0; k < 4 && s.topScores[k + (slot << 2)] >> 24 != 15; k++)
						{
							s.mainFont.drawString(g, strings[characterNameKeys[s.topScores[k + (slot << 2)] >> 24]], 7, y3);
							int topScore = s.topScores[k + (slot << 2)] & 0xffffff;
							s.mainFont.drawStringAnchored(g, String.valueOf(topScore), 169, y3, 2);
							y3 += lineH;
						}

						break;
					}

					// Event intro panel. Variant 0 lists the three opponents' values, variant 1
					// only the third opponent's value after string 39.
					case 11:
					{
						int lineH = s.mainFont.lineHeight;
						switch(param)
						{
						case 0:
						{
							s.panelHeight = 180;
							int panelX = 176 - s.panelWidth >> 1;
							int panelY;
							int panelBottom = (panelY = 220 - s.iconSprite.height - s.panelHeight >> 1) + s.panelHeight;
							// The stats block starts centred in the panel body but moves just
							// below the text when they would overlap or when it would run past the
							// panel bottom.
							int statsY = panelY + (lineH << 1) + (s.panelHeight - (lineH << 1) >> 1);
							int valueX = panelX + s.panelWidth - 7;
							int textY = s.drawPanel(g, panelX, panelY, lineH);
							textY += 5;
							for(int k = 0; k < s.wrappedLines.length; k++)
							{
								s.mainFont.drawLine(g, s.wrappedLines[k], s.currentText, panelX + 7, textY);
								textY += lineH;
							}

							if(statsY < textY || statsY + lineH * 3 > panelBottom)
								statsY = textY;
							for(int k = 0; k < 3; k++)
							{
								s.mainFont.drawString(g, strings[medalNameKeys[k]], panelX + 7, statsY);
								int value = s.slotStats[k + (s.selectedSlot << 2)] & 0xffffff;
								s.mainFont.drawStringAnchored(g, String.valueOf(value), valueX, statsY, 2);
								statsY += lineH;
							}

							break;
						}

						case 1:
						{
							s.panelHeight = 180;
							int panelX = 176 - s.panelWidth >> 1;
							int panelY = 220 - s.iconSprite.height - s.panelHeight >> 1;
							int statsY = panelY + (lineH << 1) + (s.panelHeight - (lineH << 1) >> 1);
							int valueX = panelX + s.panelWidth - 7;
							int textY = s.drawPanel(g, panelX, panelY, lineH) + (lineH >> 1);
							for(int k = 0; k < s.wrappedLines.length; k++)
							{
								s.mainFont.drawLine(g, s.wrappedLines[k], s.currentText, panelX + 7, textY);
								textY += lineH;
							}

							if(statsY < textY)
								statsY = textY;
							s.mainFont.drawString(g, strings[39], panelX + 7, statsY);
							int value = s.slotStats[2 + (s.selectedSlot << 2)] & 0xffffff;
							s.mainFont.drawStringAnchored(g, String.valueOf(value), valueX, statsY, 2);
							break;
						}

						default:
							break;
						}
						break;
					}

					case 12:
						g.drawImage(s.hubImage, 0, 0, 20);
						break;

					// Event hub overlay: the selected event's name with bobbing arrows above and
					// below, and the event's marker at its position, blinking 800 ms on and 200 ms
					// off.
					case 13:
					{
						// In a time-unlimited demo only event kinds 0 and 3 keep the select key;
						// others get rightAction -1, which the menu handler then ignores.
						if(s.demoMode && s.demoDuration == -1L)
						{
							if(s.activeSlots[s.selectedItem] != 3 && s.activeSlots[s.selectedItem] != 0)
								s.setActions(1, packEntry(4, 0), -1, -1);
							else
								s.setActions(1, packEntry(4, 0), 0, packEntry(5, 0));
						} else
						{
							s.setActions(1, packEntry(4, 0), 0, packEntry(5, 0));
						}
						int labelX = 176 - s.titleFont.stringWidth(s.itemLabels[s.selectedItem]) >> 1;
						s.titleFont.drawString(g, s.itemLabels[s.selectedItem], labelX, 3);
						int bob;
						if((bob = ((int)System.currentTimeMillis() >> 6 & 3) - 2) < 0)
							bob = -bob;
						int arrowX = labelX + (s.titleFont.stringWidth(s.itemLabels[s.selectedItem]) - s.arrowSprite.width >> 1);
						int arrowY = 3 + s.titleFont.lineHeight / 4;
						s.arrowSprite.setFrame(0, 1);
						s.arrowSprite.draw(g, arrowX, (arrowY - s.arrowSprite.height) - bob);
						s.arrowSprite.setFrame(0, 0);
						s.arrowSprite.draw(g, arrowX, arrowY + (s.titleFont.lineHeight * 7) / 10 + bob);
						switch(s.activeSlots[s.selectedItem])
						{
						case 0:
							s.eventSprite.setFrame(2, 0);
							break;

						case 1:
							s.eventSprite.setFrame(1, 0);
							break;

						case 2:
							s.eventSprite.setFrame(0, 0);
							break;

						case 3:
							s.eventSprite.setFrame(1, 0);
							break;

						case 4:
							s.eventSprite.setFrame(3, 0);
							break;
						}
						if(System.currentTimeMillis() > s.blinkTime)
						{
							s.cursorVisible = !s.cursorVisible;
							s.blinkTime = System.currentTimeMillis() + (s.cursorVisible ? 800 : 200);
						}
						if(s.cursorVisible)
							s.eventSprite.draw(g, cursorPositions[s.activeSlots[s.selectedItem]][0], cursorPositions[s.activeSlots[s.selectedItem]][1]);
						break;
					}

					case 14:
						if(s.logoImage != null)
							g.drawImage(s.logoImage, 176 - s.logoImage.getWidth() >> 1, 0, 20);
						break;

					// Character select panel: a caption, the character picture with bobbing
					// cursors on both sides, and the name. In a time-unlimited demo only character
					// 0 gets the confirm key.
					case 15:
					{
						if(s.demoMode && s.demoDuration == -1L && s.selectedCharacter != 0)
							s.setActions(1, packEntry(1, 2), -1, -1);
						else
							s.setActions(1, packEntry(1, 2), 0, packEntry(22, s.selectedSlot));
						s.panelHeight = 180;
						int lineH = s.mainFont.lineHeight;
						int panelX = 176 - s.panelWidth >> 1;
						int panelY = 220 - s.iconSprite.height - s.panelHeight >> 1;
						int textTop = s.drawPanel(g, panelX, panelY, lineH);
						int captionX = s.panelWidth - s.mainFont.stringWidth(strings[47]) >> 1;
						int captionY = textTop + (lineH >> 1);
						s.mainFont.drawString(g, strings[47], panelX + captionX, captionY);
						int charY = captionY + (lineH + (lineH >> 1));
						s.characterSprite.setFrame(s.selectedCharacter, 0);
						int charX = s.panelWidth - s.characterSprite.width >> 1;
						s.characterSprite.draw(g, panelX + charX, charY);
						int bob;
						if((bob = ((int)System.currentTimeMillis() >> 6 & 3) - 2) < 0)
							bob = -bob;
						s.cursorSprite.setFrame(1, 0);
						s.cursorSprite.draw(g, panelX + (charX >> 1) - bob, charY + (s.characterSprite.height >> 1));
						s.cursorSprite.setFrame(0, 0);
						s.cursorSprite.draw(g, panelX + charX + s.characterSprite.width + (charX >> 1) - s.cursorSprite.width + bob, charY + (s.characterSprite.height >> 1));
						int nameY = charY + s.characterSprite.height;
						s.mainFont.drawString(g, strings[characterNameKeys[s.characterOrder[s.selectedCharacter]]], panelX + (s.panelWidth - s.mainFont.stringWidth(strings[characterNameKeys[s.characterOrder[s.selectedCharacter]]]) >> 1), nameY);
						break;
					}

					// Panel listing three results from GameData.runResults, each labelled with
					// string 46 and its number.
					case 16:
					{
						s.panelHeight = 180;
						int lineH = s.mainFont.lineHeight;
						int panelX = 176 - s.panelWidth >> 1;
						int textTop = s.drawPanel(g, panelX, 220 - s.panelHeight >> 1, lineH);
						int valueX = (panelX + s.panelWidth) - 7;
						// Splits the body space left after the header and three lines into four
						// equal gaps, one above each line and one below.
						int gap = (s.panelHeight - (lineH << 1) - lineH * 3) / 4;
						switch(param)
						{
						case 0:
							int y1 = textTop + gap;
							s.mainFont.drawString(g, (new StringBuffer()).append(strings[46]).append(" 1:").toString(), panelX + 7, y1);
							s.mainFont.drawStringAnchored(g, GameData.runResults[0], valueX, y1, 2);
							int y2 = y1 + (lineH + gap);
							s.mainFont.drawString(g, (new StringBuffer()).append(strings[46]).append(" 2:").toString(), panelX + 7, y2);
							s.mainFont.drawStringAnchored(g, GameData.runResults[1], valueX, y2, 2);
							int y3 = y2 + (lineH + gap);
							s.mainFont.drawString(g, (new StringBuffer()).append(strings[46]).append(" 3:").toString(), panelX + 7, y3);
							s.mainFont.drawStringAnchored(g, GameData.runResults[2], valueX, y3, 2);
							break;

						default:
							break;
						}
						break;
					}

					// Score breakdown panel: items times points, then time or distance with its
					// points, then the total.
					case 17:
					{
						s.panelHeight = 180;
						int lineH = s.mainFont.lineHeight;
						// Item counts above 99 use a narrower inset and separator so the line
						// still fits.
						int inset = s.itemCount > 99 ? 3 : 7;
						int panelX = 176 - s.panelWidth >> 1;
						int textTop = s.drawPanel(g, panelX, 220 - s.panelHeight >> 1, lineH);
						int valueX = (panelX + s.panelWidth) - inset;
						int gap = (s.panelHeight - (lineH << 1) - lineH * 3) / 4;
						int rowY = textTop + gap;
						s.mainFont.drawString(g, strings[55], panelX + inset, rowY);
						s.mainFont.drawString(g, (new StringBuffer()).append(String.valueOf(s.itemCount)).append(s.itemCount > 99 ? "x" : " x ").append(String.valueOf(s.itemPoints)).toString(), panelX + inset + s.mainFont.stringWidth(strings[55]) + (s.itemCount > 99 ? s.mainFont.spaceWidth >> 1 : s.mainFont.spaceWidth), rowY);
						s.totalValue = s.itemCount * s.itemPoints;
						s.mainFont.drawStringAnchored(g, String.valueOf(s.totalValue), valueX, rowY, 2);
						rowY += lineH + gap;
						int slotKind;
						// Event kinds 1 and 3 show elapsed time; kinds 0, 2 and 4 show distance in
						// metres.
						if((slotKind = s.activeSlots[s.selectedSlot]) != 4 && slotKind != 0 && slotKind != 2)
						{
							s.mainFont.drawString(g, strings[51], panelX + inset, rowY);
							String secondsText;
							// Seconds are padded to two digits. Example: 65 seconds shows as 1:05.
							if((secondsText = String.valueOf(s.elapsedSeconds % 60)).length() == 1)
								secondsText = (new StringBuffer()).append("0").append(secondsText).toString();
							String clock = (new StringBuffer()).append(String.valueOf(s.elapsedSeconds / 60)).append(":").append(secondsText).toString();
							s.mainFont.drawString(g, clock, panelX + inset + s.mainFont.stringWidth(strings[51]) + s.mainFont.spaceWidth, rowY);
							s.mainFont.drawStringAnchored(g, String.valueOf(s.timePoints), valueX, rowY, 2);
						} else
						{
							s.mainFont.drawString(g, strings[52], panelX + inset, rowY);
							s.mainFont.drawString(g, (new StringBuffer()).append(String.valueOf(s.distanceMeters)).append("m").toString(), panelX + inset + s.mainFont.stringWidth(strings[52]) + s.mainFont.spaceWidth, rowY);
							s.mainFont.drawStringAnchored(g, String.valueOf(s.distancePoints), valueX, rowY, 2);
						}
						rowY += lineH + gap;
						s.mainFont.drawString(g, strings[56], panelX + inset, rowY);
						s.mainFont.drawStringAnchored(g, String.valueOf(s.score), valueX, rowY, 2);
						break;
					}

					// Results table under title string 65: the four slot stats, each with a
					// character name and value, and a star on the player's place. Variant 0 adds
					// medal names and a medal image, and the wrapped message follows.
					case 18:
					{
						int lineH = s.mainFont.lineHeight;
						// Names start after the star column, at least 7 pixels wide.
						int starWidth = Math.max(2 + s.mainFont.stringWidth("*"), 7);
						s.titleFont.drawString(g, strings[65], 176 - s.titleFont.stringWidth(strings[65]) >> 1, 0);
						int rowY = 0 + s.titleFont.lineHeight;
						switch(param)
						{
						case 0:
						{
							int labelW = s.mainFont.stringWidth(strings[30]);
							int valueW = s.mainFont.stringWidth(strings[33]);
							// Centres the medal name column in the space between the name column
							// and a five-digit value.
							int rowLabelX = starWidth + labelW + (169 - starWidth - labelW - s.mainFont.stringWidth("00000") - valueW >> 1);
							for(int k = 0; k < 4; k++)
							{
								if(k == s.rankIndex)
									s.mainFont.drawString(g, "*", 1, rowY);
								s.mainFont.drawString(g, strings[characterNameKeys[s.slotStats[k + (s.selectedSlot << 2)] >> 24]], starWidth, rowY);
								if(medalNameKeys[k] == -1)
									s.mainFont.drawString(g, "", rowLabelX, rowY);
								else
									s.mainFont.drawString(g, strings[medalNameKeys[k]], rowLabelX, rowY);
								s.mainFont.drawStringAnchored(g, String.valueOf(s.slotStats[k + (s.selectedSlot << 2)] & 0xffffff), 169, rowY, 2);
								rowY += lineH;
							}

							// Drawn only for places 0 to 2 and only after the medal sprite was
							// loaded by screen 21.
							if(s.rankIndex < 3 && s.medalSprite.width != 0)
							{
								s.medalSprite.setFrame(s.rankIndex, 0);
								s.medalSprite.draw(g, 176 - s.medalSprite.width >> 1, rowY);
							}
							break;
						}

						case 1:
							for(int k = 0; k < 4; k++)
							{
								if(k == s.rankIndex)
									s.mainFont.drawString(g, "*", 1, rowY);
								s.mainFont.drawString(g, strings[characterNameKeys[s.slotStats[k + (s.selectedSlot << 2)] >> 24]], starWidth, rowY);
								s.mainFont.drawStringAnchored(g, String.valueOf(s.slotStats[k + (s.selectedSlot << 2)] & 0xffffff), 169, rowY, 2);
								rowY += lineH;
							}

							break;

						default:
							break;
						}
						if(s.language != 6)
							rowY += lineH >> 1;
						for(int k = 0; k < s.wrappedLines.length; k++)
						{
							s.mainFont.drawLine(g, s.wrappedLines[k], s.currentText, 7, rowY);
							rowY += lineH;
						}

						if(s.showWarning)
							s.mainFont.drawString(g, strings[72], 176 - s.mainFont.stringWidth(strings[72]) >> 1, 220 - s.iconSprite.height - lineH);
						break;
					}

					// Warning panel showing the wrapped confirmation text.
					case 19:
					{
						int lineH = s.mainFont.lineHeight;
						s.panelHeight = 180;
						int panelX = 176 - s.panelWidth >> 1;
						int panelY = ((220 - s.iconSprite.height) - s.panelHeight) >> 1;
						int textY = s.drawPanel(g, panelX, panelY, lineH) + (lineH >> 1);
						for(int k = 0; k < s.wrappedLines.length; k++)
						{
							s.mainFont.drawLine(g, s.wrappedLines[k], s.currentText, panelX + 7, textY);
							textY += lineH;
						}

						break;
					}

					default:
						break;
					}
				}
				if(s.redrawPending)
					break;
			}
		}
		catch(Throwable ex) { }
		painting = false;
	}

	/**
	 * Swaps the two soft-key codes -6 and -7 before queueing, so all handlers see the swapped
	 * codes; held state is tracked for the up, down and fire keys.
	 */
	public final void keyPressed(int key)
	{
		if(key == -6)
			key = -7;
		else
		if(key == -7)
			key = -6;
		keyQueue[keyWriteIndex] = key;
		keyWriteIndex = keyWriteIndex + 1 & 3;
		switch(key)
		{
		default:
			return;

		case -1:
		case 50:
			keysHeld[0] = true;
			return;

		case -2:
		case 56:
			keysHeld[1] = true;
			return;

		case -5:
		case 53:
			keysHeld[4] = true;
			break;
		}
	}

	/**
	 * Receives unswapped codes but tracks only the keys whose codes keyPressed leaves unchanged.
	 */
	public final void keyReleased(int key)
	{
		switch(key)
		{
		default:
			return;

		case -1:
		case 50:
			keysHeld[0] = false;
			return;

		case -2:
		case 56:
			keysHeld[1] = false;
			return;

		case -5:
		case 53:
			keysHeld[4] = false;
			break;
		}
	}

	/**
	 * Empties the key ring and releases all held keys, so keys pressed before a screen change are
	 * not replayed after it.
	 */
	private void resetKeyQueue()
	{
		keyReadIndex = 0;
		keyWriteIndex = 0;
		for(int i = 0; i < keysHeld.length; i++)
			keysHeld[i] = false;

	}

	public final void pointerPressed(int x, int y)
	{
	}

	public final void pointerReleased(int x, int y)
	{
	}

	public final void pointerDragged(int x, int y)
	{
	}

	/**
	 * Settings record 1: language byte, sound and vibration booleans, then a long. Returns false
	 * when the record is missing; a short record leaves the remaining fields unchanged.
	 */
	private boolean loadSettings()
	{
		byte[] bytes;
		if((bytes = readRecord("sog", 1)) == null)
			return false;
		ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
		DataInputStream stream = new DataInputStream(byteStream);
		try
		{
			language = stream.readByte();
			soundOn = stream.readBoolean();
			vibrationOn = stream.readBoolean();
			saveTime = stream.readLong();
		}
		catch(Exception ex) { }
		try
		{
			stream.close();
		}
		catch(Exception ex) { }
		return true;
	}

	/**
	 * Slot record 2: all slot levels as shorts, then all characters as ints, then all won flags.
	 * The layout must match saveSlots, and slot arrays must exist first.
	 */
	private boolean loadSlots()
	{
		byte[] bytes;
		if((bytes = readRecord("sog", 3)) == null)
			return false;
		ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
		DataInputStream stream = new DataInputStream(byteStream);
		try
		{
			for(int i = 0; i < activeSlots.length; i++)
				slotLevels[i] = stream.readShort();

			for(int i = 0; i < activeSlots.length; i++)
				slotCharacter[i] = stream.readInt();

			for(int i = 0; i < activeSlots.length; i++)
				slotDone[i] = stream.readBoolean();

		}
		catch(Exception ex) { }
		try
		{
			stream.close();
		}
		catch(Exception ex) { }
		return true;
	}

	/**
	 * Writes the same layout that loadSettings reads; failures are ignored.
	 */
	private void saveSettings()
	{
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(byteStream);
		try
		{
			stream.writeByte(language);
			stream.writeBoolean(soundOn);
			stream.writeBoolean(vibrationOn);
			stream.writeLong(saveTime);
			writeRecord("sog", byteStream.toByteArray(), 1);
			return;
		}
		catch(Exception ex)
		{
			return;
		}
	}

	/**
	 * Writes four ints per slot as record 2, in the order the init step reads them.
	 */
	private void saveScores()
	{
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(byteStream);
		try
		{
			for(int i = 0; i < (activeSlots.length << 2); i++)
				stream.writeInt(topScores[i]);

			writeRecord("sog", byteStream.toByteArray(), 2);
			return;
		}
		catch(Exception ex)
		{
			return;
		}
	}

	/**
	 * Writes record 3 in the layout loadSlots reads.
	 */
	private void saveSlots()
	{
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(byteStream);
		try
		{
			for(int i = 0; i < activeSlots.length; i++)
				stream.writeShort(slotLevels[i]);

			for(int i = 0; i < activeSlots.length; i++)
				stream.writeInt(slotCharacter[i]);

			for(int i = 0; i < activeSlots.length; i++)
				stream.writeBoolean(slotDone[i]);

			writeRecord("sog", byteStream.toByteArray(), 3);
			return;
		}
		catch(Exception ex)
		{
			return;
		}
	}

	/**
	 * Opens the store without creating it, so a missing store or record returns null; the store is
	 * closed whenever it was opened.
	 */
	private static byte[] readRecord(String storeName, int recordId)
	{
		byte record[] = null;
		RecordStore store = null;
		try
		{
			record = (store = RecordStore.openRecordStore(storeName, false)).getRecord(recordId);
		}
		catch(Exception ex) { }
		if(store != null)
		{
			try
			{
				store.closeRecordStore();
			}
			catch(RecordStoreException ex) { }
		}
		return record;
	}

	/**
	 * Creates the store if needed. When it has fewer records than recordId, it adds empty records
	 * first so the new record gets that id. Example: writing id 3 into an empty store adds two
	 * empty records and then the data. A full store raises storageFull only once per run.
	 */
	private void writeRecord(String storeName, byte data[], int recordId)
	{
		RecordStore store = null;
		try
		{
			if((store = RecordStore.openRecordStore(storeName, true)).getNumRecords() < recordId)
			{
				while(store.getNumRecords() < recordId - 1)
					store.addRecord(null, 0, 0);
				store.addRecord(data, 0, data.length);
			} else
			{
				try
				{
					store.setRecord(recordId, data, 0, data.length);
				}
				catch(InvalidRecordIDException ex) { }
			}
		}
		catch(RecordStoreFullException ex)
		{
			if(!storageFullWarned)
			{
				storageFull = true;
				storageFullWarned = true;
			}
		}
		catch(Exception ex) { }
		if(store != null)
		{
			try
			{
				store.closeRecordStore();
			}
			catch(RecordStoreException ex) { }
		}
	}

	/**
	 * Plays only while sound is on.
	 */
	final void playSound(int sound)
	{
		if(soundOn)
			audioManager.play(sound);
	}

	/**
	 * Vibrates for duration ms only while vibration is on.
	 */
	final void vibrate(int duration)
	{
		if(vibrationOn)
			Display.getDisplay(MIDletBasic.instance).vibrate(duration);
	}

}
