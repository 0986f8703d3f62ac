/*
 * Drives the main menu, screen switching, pausing and the record store through GameHarness, as a
 * player would with keys and taps. The private helpers read the menu's private state by
 * reflection, and tickUntil waits for a given Solitaire state. Some tests end one harness and
 * create another with keepStore true. That clears all statics, so any save or progress seen
 * afterwards must have come back from the record store. SolitaireTest's helpers are reused to
 * start an easy game past its intro.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** The start, the main menu, the world's switching, pausing and saving. */
public class WorldTest {

    /**
     * The menu's current list id; the tests see 0 for the main list and 1 for the Solitaire list
     * after one fire from the main list.
     */
    private static int list(GameHarness h) {
        return ((Integer) GameHarness.read(h.worldField("menu"), "list")).intValue();
    }

    /** The selected level's goal under a level list, its wrapped lines joined again. */
    private static String goal(GameHarness h) {
        // The goal is kept as wrapped lines; joining them with single spaces rebuilds the
        // unwrapped text, provided the wrap broke only at single spaces.
        String[] lines = (String[]) GameHarness.read(h.worldField("menu"), "goal");
        StringBuffer text = new StringBuffer(lines[0]);
        for (int i = 1; i < lines.length; i++) {
            text.append(' ').append(lines[i]);
        }
        return text.toString();
    }

    private static void tickUntil(GameHarness h, int solitaireState) {
        SolitaireGame game = (SolitaireGame) h.worldField("solitaire");
        // At most 200 ticks, then the assert fails, so a game that never reaches the state ends
        // the test instead of hanging.
        for (int i = 0; i < 200 && game.state != solitaireState; i++) {
            h.tick();
        }
        assertEquals(solitaireState, game.state);
    }

    /** Solitaire > New game > Easy, past the intro popup. */
    private static SolitaireGame newSolitaire(GameHarness h) {
        // The first tick shows the menu, as SolitaireTest.fresh does, before the menu keys are
        // sent.
        h.tick();
        return SolitaireTest.newEasyGame(h);
    }

    @Test
    public void menuEntriesReachWhatTheyNameAndBackLeavesEachList() {
        GameHarness h = new GameHarness();
        h.tick();
        assertEquals(World.MENU, h.shownScreen());
        h.fire();
        assertEquals(1, list(h));
        h.down();
        h.down();
        h.fire(); // Quest
        h.down(); // level 2, locked
        String quest = goal(h);
        h.leftSoftKey();
        h.down();
        h.fire(); // Continue, closed while there is no save
        assertEquals(1, list(h));
        h.down();
        h.down();
        h.fire(); // Tutorial
        assertEquals(World.SOLITAIRE, h.shownScreen());
        assertTrue(GameConfig.tutorialMode);
        tickUntil(h, 8);
        h.leftSoftKey(); // Exit
        h.tick();
        assertEquals(World.MENU, h.shownScreen());
        assertEquals(0, list(h));
        h.down();
        h.fire();
        assertEquals(4, list(h));
        h.down();
        h.fire(); // New 1P game
        assertEquals(5, list(h));
        h.leftSoftKey();
        assertEquals(4, list(h));
        h.fire(); // Campaign
        h.down();
        String campaign = goal(h);
        h.leftSoftKey();
        // The goal texts shown for locked quest level 2 and for campaign entry 1 must equal what
        // each game builds for index 1.
        assertArrayEquals(new String[] {((SolitaireGame) h.worldField("solitaire")).makeQuestText(1, false),
            ((CheckersGame) h.worldField("checkers")).slotLabel(1)}, new String[] {quest, campaign});
        h.up();
        h.up();
        h.fire(); // New 2P game, up from the first entry round the end
        assertEquals(World.CHECKERS, h.shownScreen());
        assertEquals(1, GameConfig.savedMenuSelection);
        assertFalse(GameConfig.tutorialMode);
    }

    @Test
    public void exitWritesTheSaves() throws Exception {
        GameHarness h = new GameHarness();
        h.tick();
        GameConfig.saveData[4] = new byte[] {1, 2, 3};
        // Up from the first entry wraps to the last one; firing it must clear running.
        h.up();
        h.fire();
        assertEquals(Boolean.FALSE, h.get("running"));
        // This harness resets statics without deleting the store, so the three bytes can only have
        // come back from the record store written on exit.
        new GameHarness(true);
        assertArrayEquals(new byte[] {1, 2, 3}, GameConfig.saveData[4]);
    }

    @Test
    public void leaveToMenuAndResume() {
        GameHarness h = new GameHarness();
        SolitaireGame game = newSolitaire(h);
        CardPile pile = game.piles[3];
        int cards = pile.size();
        h.leftSoftKey();
        assertEquals(World.MENU, h.shownScreen());
        assertTrue(GameConfig.gameSuspended);
        assertTrue(GameConfig.saveData[4] != null);
        h.fire(); // Resume, the first entry while a game is suspended
        assertEquals(World.SOLITAIRE, h.shownScreen());
        assertSame(pile, game.piles[3]);
        assertEquals(cards, pile.size());
        assertEquals(5, game.state);
    }

    @Test
    public void pauseHoldsTheGameUntilOk() throws Exception {
        GameHarness h = new GameHarness();
        SolitaireGame game = newSolitaire(h);
        h.ticks(2);
        // The right key while paused must not move the selection; the 300 ms sleep lets wall time
        // pass, and after OK less than 150 ms has been added, so the paused time is not counted as
        // play.
        h.view.pauseGame();
        long played = game.elapsedTime;
        int selected = SolitaireGame.selectedPile;
        h.right();
        Thread.sleep(300);
        h.tick();
        assertEquals(selected, SolitaireGame.selectedPile);
        h.rightSoftKey(); // OK
        assertEquals(Boolean.FALSE, h.get("paused"));
        // The clock restarts: the paused time is not played time.
        assertTrue(game.elapsedTime - played < 150);
        h.right();
        assertEquals((selected + 1) % 7, SolitaireGame.selectedPile);
    }

    @Test
    public void savesOfThisVersionComeBackAndOthersAreDropped() throws Exception {
        GameHarness h = new GameHarness();
        h.tick();
        GameConfig.saveData[7] = new byte[] {7};
        Progress.levels[3][2] = 10;
        h.view.saveData();
        // saveData wrote slot 7 and the level progress, and the new harness must load both back.
        new GameHarness(true);
        assertArrayEquals(new byte[] {7}, GameConfig.saveData[7]);
        assertEquals(10, Progress.levels[3][2]);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(out);
        // A record whose leading version string is "0.0.1", followed by the world's own data, is
        // written as record 1; loading must drop it, leaving slot 7 empty and the progress at 0.
        dos.writeUTF("0.0.1");
        h.world.save(dos);
        h.view.openStore();
        h.view.writeRecord(out.toByteArray(), 1);
        h.view.closeStore();
        new GameHarness(true);
        assertNull(GameConfig.saveData[7]);
        assertEquals(0, Progress.levels[3][2]);
    }

    @Test
    public void anUnlockOpensTheGamesListAndTapsWork() {
        GameHarness h = new GameHarness();
        newSolitaire(h);
        Object menu = h.worldField("menu");
        // Sets the statics that mark a new unlock, then one tick must open the Solitaire list with
        // entry 2 selected and a popup shown.
        GameConfig.newUnlock = true;
        GameConfig.unlockMessage = "Open";
        GameConfig.menuIndex = 2;
        GameConfig.currentScreen = World.MENU;
        h.tick();
        assertEquals(1, list(h));
        assertEquals(2, ((Integer) GameHarness.read(menu, "selection")).intValue());
        assertTrue(Popups.instance.active);
        h.tap(88, 100);
        assertFalse(Popups.instance.active);
        assertEquals(1, list(h));
        // Levels open one by one: only level 1 now, level 2 once level 1 is done.
        int top = ((Integer) GameHarness.read(menu, "top")).intValue();
        int line = ((Integer) GameHarness.read(menu, "lineHeight")).intValue();
        // The middle of the third row: for example, with top 40 and lineHeight 20, y is 40 + 40 +
        // 10 = 90.
        h.tap(88, top + 2 * line + line / 2); // Quest
        assertEquals(3, list(h));
        boolean[] open = (boolean[]) GameHarness.read(menu, "open");
        assertTrue(open[0]);
        assertFalse(open[1]);
        h.leftSoftKey();
        Progress.levels[0][2] = 10;
        h.down();
        h.down();
        h.fire();
        assertTrue(((boolean[]) GameHarness.read(menu, "open"))[1]);
        assertFalse(((boolean[]) GameHarness.read(menu, "open"))[2]);

        // A tap starts the tutorial; its release lands on the game before it has dealt.
        h = new GameHarness();
        h.tick();
        menu = h.worldField("menu");
        top = ((Integer) GameHarness.read(menu, "top")).intValue();
        h.tap(88, top + line / 2); // Solitaire
        top = ((Integer) GameHarness.read(menu, "top")).intValue();
        // The press opens the tutorial, and the tick switches to the game before the release
        // arrives; the release must not leave the tutorial or the Solitaire screen.
        h.view.pointerPressed(88, top + 3 * line + line / 2);
        h.tick();
        h.view.pointerReleased(88, top + 3 * line + line / 2);
        assertEquals(World.SOLITAIRE, h.shownScreen());
        assertTrue(GameConfig.tutorialMode);
    }
}
