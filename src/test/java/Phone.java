import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// the real MIDlet started in MicroEmulator's headless mode, driven by GameScreen's keys
class Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
	GameScreen game;

	// a new phone with an empty record store; extra options such as --propertiesjad FILE
	Phone(String... options)
	{
		// Three fixed options come first and the MIDlet class comes last.
		String[] args = new String[options.length + 4];
		args[0] = "--usesystemclassloader";
		args[1] = "--rms";
		args[2] = "memory";
		System.arraycopy(options, 0, args, 3, options.length);
		args[args.length - 1] = "MIDletBasic";
		// Cleared so that attach waits for this start's instance and not an earlier test's.
		MIDletBasic.instance = null;
		Headless.main(args);
		attach();
	}

	// the MIDlet started again in the same emulator, on the same record store, once the last one has exited
	void restart()
	{
		waitFor(() -> !running(), 10000);
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		attach();
	}

	private void attach()
	{
		// The instance appears before its canvas, so both are waited for.
		waitFor(() -> MIDletBasic.instance != null && get(MIDletBasic.instance, "gameCanvas") != null, 10000);
		game = (GameScreen) get(MIDletBasic.instance, "gameCanvas");
	}

	// whether the game loop still runs
	static boolean running()
	{
		// The loop counts as running while any thread is inside GameScreen.run.
		for(StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for(StackTraceElement frame : stack)
				if(frame.getClassName().equals("GameScreen") && frame.getMethodName().equals("run"))
					return true;

		return false;
	}

	// ends the game loop, whose last step notifies the emulator; a game that was hidden (by the emulator's
	// launcher after notifyDestroyed) is shown again first
	void stop()
	{
		set("stopped", Boolean.TRUE);
		set("hidden", Boolean.FALSE);
		waitFor(() -> !running(), 5000);
	}

	void key(int code)
	{
		game.keyPressed(code);
		// The pauses let the game loop see the key held for a frame and released before the next
		// key.
		sleep(40);
		game.keyReleased(code);
		sleep(60);
	}

	void keys(int... codes)
	{
		for(int code : codes)
			key(code);
	}

	// first start: English, sound off, then the splashes up to the main menu
	Phone toMainMenu()
	{
		waitFor(() -> screen() == (1 << 16 | 7), 10000);
		// The defaults of both questions are taken: English, then sound off.
		keys(SOFT1, SOFT1);
		waitFor(() -> screen() == (1 << 16 | 1), 15000);
		return this;
	}

	// from the main menu: exits, sets the event in this slot to this round in the record store (record 3 as
	// saveSlots writes it), and starts again
	void restartInRound(int slot, int round) throws Exception
	{
		choose(GameScreen.strings[7]);
		keys(UP, SOFT1);
		waitFor(() -> !running(), 5000);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// This layout must match what saveSlots reads: five round shorts, five ints, then five
		// booleans.
		for(int i = 0; i < 5; i++)
			out.writeShort(i == slot ? round : 0);
		for(int i = 0; i < 5; i++)
			out.writeInt(0);
		for(int i = 0; i < 5; i++)
			out.writeBoolean(false);
		RecordStore store = RecordStore.openRecordStore("sog", true);
		// Record ids start at 1 and setRecord needs record 3 to exist, so empty records fill the
		// gap.
		while(store.getNumRecords() < 3)
			store.addRecord(null, 0, 0);
		store.setRecord(3, bytes.toByteArray(), 0, bytes.size());
		store.closeRecordStore();
		restart();
		waitFor(() -> screen() == (1 << 16 | 1), 15000);
	}

	// from the main menu through the hub (down presses to the event) and character select (right presses) into the event
	void play(int event, int character)
	{
		key(FIRE);
		waitFor(() -> screen() == (1 << 16 | 2), 5000);
		for(int i = 0; i < event; i++)
			key(DOWN);
		key(FIRE);
		for(int i = 0; i < character; i++)
			key(RIGHT);
		key(FIRE);
		waitFor(() -> screen() == (6 << 16 | 15), 5000);
		key(FIRE);
		waitFor(() -> screen() >> 16 == 3, 5000);
	}

	// fire on a panel of the event, once it takes keys
	void goOn()
	{
		// 700 ms is longer than the panel's 600 ms of ignoring keys.
		sleep(700);
		key(FIRE);
	}

	// taps fire until the condition holds
	void tap(Condition until)
	{
		// Tapping gives up after 40 s without failing, and the assertions that follow catch it.
		long end = System.currentTimeMillis() + 40000;
		try
		{
			while(!until.holds() && System.currentTimeMillis() < end)
			{
				game.keyPressed(FIRE);
				sleep(15);
				game.keyReleased(FIRE);
				sleep(15);
			}
		}
		catch(Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	// a field of the event in progress
	int event(String name)
	{
		return (Integer) get(get("gameState"), name);
	}

	// the handler that runs now, packed as type << 16 | param
	int screen()
	{
		// The first non-zero entry in the queue is the current handler.
		for(int entry : (int[]) get("actionQueue"))
			if(entry != 0)
				return entry;

		return 0;
	}

	String[] menu()
	{
		String[] labels = new String[(Integer) get("menuItemCount")];
		System.arraycopy((String[]) get("itemLabels"), 0, labels, 0, labels.length);
		return labels;
	}

	// selects the menu item with this label
	void choose(String label)
	{
		while(!menu()[(Integer) get("selectedItem")].equals(label))
			key(DOWN);
		key(SOFT1);
	}

	Object get(String name)
	{
		return get(game, name);
	}

	void set(String name, Object value)
	{
		try
		{
			Field field = GameScreen.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(game, value);
		}
		catch(Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	static Object get(Object owner, String name)
	{
		try
		{
			// Only fields declared on the owner's own runtime class are found.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		}
		catch(Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	interface Condition
	{
		boolean holds() throws Exception;
	}

	static void waitFor(Condition condition, long millis)
	{
		long end = System.currentTimeMillis() + millis;
		try
		{
			while(!condition.holds())
			{
				// A timeout stays an AssertionError, while other exceptions are wrapped.
				if(System.currentTimeMillis() > end)
					throw new AssertionError("timed out");
				sleep(20);
			}
		}
		catch(AssertionError error)
		{
			throw error;
		}
		catch(Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch(InterruptedException ex) { }
	}
}
