import java.util.Random;

import javax.microedition.lcdui.Graphics;

// the event itself: a countdown, then runs of tapping fire for speed with rings to collect on the ground
// or in the air; races are timed laps, jumps and throws take off before a board; after each run the runs
// panel, after the last the tally, then GameScreen's results
final class GameData
{
	// up, down, fire, the soft key; filled and cleared by GameScreen every frame
	static boolean[] heldKeys = new boolean[4];
	static boolean[] pressedKeys = new boolean[4];
	static boolean[] tappedKeys = new boolean[4];
	static boolean paused;
	static int frameTime, character, difficulty, mode;
	static int[] runCounts = new int[5];
	static int[] parTimes = new int[2];
	static String[] runResults = new String[3];

	// by mode (0, 1 races, 2, 3, 4 jumps and throws): metres of a lap or of the run-up to the board,
	// metres of result for each m/s of take-off speed (tenths), points a metre of the best result
	private static final int[] runLengths = {150, 150, 40, 30, 35};
	private static final int[] flightFactors = {0, 0, 8, 55, 70};
	private static final int[] metrePoints = {0, 0, 600, 80, 60};
	private static final int RING_POINTS = 50;
	private static final int TOP_SPEED = 12000;
	private static final int TAP_SPEED = 1500;
	private static final int HOP_TIME = 600;
	private static final int FLIGHT_TIME = 1200;
	// a panel takes no key before this, so that the taps of a run do not skip it
	private static final int PANEL_TIME = 600;
	private static final int COUNTDOWN = 0, RUNNING = 1, FLIGHT = 2, RUNS_PANEL = 3, TALLY = 4, IDLE = 5;

	private GameScreen screen;
	private Sprite athlete = new Sprite();
	private Random random = new Random();
	private int state = IDLE;
	private int stateTime;
	private int run;
	// position in mm/s x ms (micrometres), speed in mm/s, times in ms
	private int position;
	private int speed;
	private int airTime;
	private int runTime;
	private int totalTime;
	private boolean[] ringInAir;
	private int nextRing;
	private int result;
	private int best;

	GameData(GameScreen screen)
	{
		this.screen = screen;
		athlete.load("Characters", 4, 1);
	}

	void reset()
	{
		state = IDLE;
		paused = false;
	}

	void startGame()
	{
		run = 0;
		best = 0;
		totalTime = 0;
		for(int i = 0; i < runResults.length; i++)
			runResults[i] = "-";

		startRun();
	}

	private void startRun()
	{
		position = 0;
		speed = 0;
		airTime = 0;
		runTime = 0;
		// Rings sit every 10 m, one fewer than the length allows, so none lands on the finish or
		// the board. For example, 150 m gives 14 rings at 10 to 140 m.
		ringInAir = new boolean[runLengths[mode] / 10 - 1];
		for(int i = 0; i < ringInAir.length; i++)
			ringInAir[i] = random.nextInt(2) == 0;

		nextRing = 0;
		resumeGame();
	}

	// a new countdown; the run goes on from where it stopped
	void resumeGame()
	{
		paused = false;
		state = COUNTDOWN;
		stateTime = 0;
		screen.playSound(6);
	}

	void update()
	{
		stateTime += frameTime;
		switch(state)
		{
		case COUNTDOWN:
			if(stateTime >= 3000)
			{
				// A jump or throw resumed mid-flight goes straight back to its flight.
				state = airTime > 0 && mode >= 2 ? FLIGHT : RUNNING;
				stateTime = 0;
			}
			return;

		case RUNNING:
		case FLIGHT:
			move();
			return;

		case RUNS_PANEL:
			// Both fire and the soft key close the panel.
			if(stateTime >= PANEL_TIME && (pressedKeys[2] || pressedKeys[3]))
			{
				GameScreen.removeEntry(screen.commands, 16);
				// runResults has three slots, so no mode's runCounts may exceed 3.
				if(++run < runCounts[mode])
					startRun();
				else
					tally();
			}
			return;

		case TALLY:
			if(stateTime >= PANEL_TIME && (pressedKeys[2] || pressedKeys[3]))
			{
				state = IDLE;
				paused = false;
				screen.switchScreen(21, 0);
			}
			return;
		}
	}

	private void move()
	{
		// The board or finish line in micrometres. For example, 30 m becomes 30,000,000.
		int board = runLengths[mode] * 1000000;
		if(state == RUNNING)
		{
			if(pressedKeys[2])
				speed = Math.min(TOP_SPEED, speed + TAP_SPEED);
			// Drag rounds up so that speed reaches 0 instead of lingering. For example, 12000 over
			// 20 ms loses 240, and 1 loses 1.
			speed -= (speed * frameTime + 999) / 1000;
			// A hop happens only in races and never restarts while one is in the air.
			if(pressedKeys[0] && mode < 2 && airTime <= 0)
				airTime = HOP_TIME;
			if(pressedKeys[0] && mode >= 2)
			{
				// the result grows with the speed and shrinks with the distance left to the board
				result = Math.max(0, speed * flightFactors[mode] / 10000 - (board - position) / 1000000);
				airTime = FLIGHT_TIME;
				state = FLIGHT;
				screen.playSound(5);
			}
			runTime += frameTime;
		}
		// Speed in mm/s times ms gives micrometres. For example, 10000 x 20 is 0.2 m.
		position += speed * frameTime;
		if(airTime > 0)
			airTime -= frameTime;
		// Several rings can pass in one long frame, and each is judged once.
		while(nextRing < ringInAir.length && position >= (nextRing + 1) * 10000000)
		{
			// Here > binds before ==, so a ring counts only when its height matches whether the
			// athlete is airborne.
			if(ringInAir[nextRing] == airTime > 0)
			{
				screen.itemCount++;
				screen.playSound(1);
			}
			nextRing++;
		}

		if(state == FLIGHT && airTime <= 0)
		{
			best = Math.max(best, result);
			showRun(result + " m");
		} else
		if(state == RUNNING && position >= board && mode < 2)
		{
			totalTime += runTime;
			screen.playSound(7);
			// The panel shows whole seconds, while totalTime keeps milliseconds for the tally.
			showRun(clock(runTime / 1000));
		} else
		if(state == RUNNING && position >= board)
			showRun(GameScreen.strings[43]);
	}

	private void showRun(String text)
	{
		runResults[run] = text;
		showPanel(RUNS_PANEL, 16);
	}

	private void showPanel(int panel, int command)
	{
		state = panel;
		stateTime = 0;
		paused = true;
		GameScreen.addEntry(screen.commands, command, 0);
	}

	private void tally()
	{
		screen.itemPoints = RING_POINTS;
		int points;
		if(mode < 2)
		{
			int par = parTimes[mode];
			int seconds = totalTime / 1000;
			screen.elapsedSeconds = seconds;
			// more for beating the par time
			points = screen.timePoints = Math.max(0, 2 * par - seconds) * 100 + (seconds < par ? 1000 : 0);
		} else
		{
			screen.distanceMeters = best;
			points = screen.distancePoints = best * metrePoints[mode];
		}
		screen.score = screen.itemCount * RING_POINTS + points;
		showPanel(TALLY, 17);
		screen.playSound(2);
	}

	private static String clock(int seconds)
	{
		// For example, 75 gives "1:15" and 65 gives "1:05".
		return seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60;
	}

	void paint(Graphics g)
	{
		BitmapFont font = screen.mainFont;
		g.setColor(0x80c0ff);
		g.fillRect(0, 0, 176, 120);
		g.setColor(0xc06040);
		g.fillRect(0, 120, 176, 100);
		// 8 pixels a metre, the athlete at x 40
		int metres = position / 1000000;
		g.setColor(0xffffff);
		for(int m = metres - 5; m <= metres + 18; m++)
			if(m % 5 == 0)
				g.fillRect(40 + m * 8 - position / 125000, 150, 2, 6);

		int length = runLengths[mode];
		if(mode >= 2)
			g.fillRect(40 + length * 8 - position / 125000, 140, 4, 30);
		g.setColor(0xffd000);
		for(int i = nextRing; i < ringInAir.length; i++)
			g.drawArc(34 + (i + 1) * 80 - position / 125000, ringInAir[i] ? 90 : 130, 12, 12, 0, 360);

		athlete.setFrame(character, 0);
		athlete.draw(g, 40 - (athlete.width >> 1), 148 - athlete.height - (airTime > 0 ? 30 : 0));
		font.drawString(g, GameScreen.strings[55] + " " + screen.itemCount, 4, 4);
		String status = mode < 2 ? clock(runTime / 1000) : speed / 1000 + " m/s";
		if(state == FLIGHT)
			status = result + " m";
		font.drawStringAnchored(g, status, 172, 4, 2);
		String count = null;
		if(state == COUNTDOWN)
			count = String.valueOf(3 - stateTime / 1000);
		else
		if(state == RUNNING && stateTime < 800)
			count = GameScreen.strings[42];
		if(count != null)
			screen.titleFont.drawString(g, count, 88 - (screen.titleFont.stringWidth(count) >> 1), 60);
	}
}
