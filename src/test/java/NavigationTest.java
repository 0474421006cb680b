import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Every screen of the main menu opens and is left again, with the keys and with touch. Main menu
 * items push the screen whose type is their action's arg: Play 87, (MIXT 97), Picks 67, Options
 * 80, Help 121, About 86, (buy 96), Exit 4.
 */
public class NavigationTest {
    private static final int[] MAIN = {87, 67, 80, 121, 86, 4};
    private static final int[] MAIN_WITH_OFFERS = {87, 97, 67, 80, 121, 86, 96, 4};

    private static Object item(Object screen, int i) {
        return ((Vector<?>) Emu.get(screen, "items")).elementAt(i);
    }

    /** Arg of the selected item's action (the screen it pushes), or -1 without a selection. */
    private static int selected() {
        int i = ((Integer) Emu.get(Ui.screen(), "selectedIndex")).intValue();
        return i < 0 ? -1 : ((Integer) Emu.get(item(Ui.screen(), i), "action.arg")).intValue();
    }

    private static void awaitSelected(final int target) {
        Emu.await("item " + target + " is selected (now " + selected() + ")", () -> selected() == target);
    }

    private static void keyTo(int code, int type) {
        Emu.key(code);
        Emu.awaitScreen(type);
    }

    /** Taps the item of the current screen that pushes screen type, once it is drawn. */
    private static void tapItem(int type) {
        for (Object it : (Vector<?>) Emu.get(Ui.screen(), "items")) {
            Object a = Emu.get(it, "action");
            if (a != null && (Integer) Emu.get(a, "kind") == 3 && (Integer) Emu.get(a, "arg") == type) {
                Emu.await("item " + type + " is drawn", () -> (Integer) Emu.get(it, "y") > 0);
                Emu.tap((Integer) Emu.get(it, "x") + 1, (Integer) Emu.get(it, "y") + 1);
                return;
            }
        }
        throw new AssertionError("no item pushes " + type);
    }

    @Test
    public void keysMoveTheSelectionTurnPagesTakeItemsAndGoBack() {
        final int[] main = MAIN_WITH_OFFERS;
        Emu.start("MIXT-URL-en", "http://mixt.example/", "HO-BuySetup", "Menu", "HO-URL-en", "http://buy.example/");
        Ui.toMainMenu("Yes");
        // Down walks the main menu (scrolling it) to Exit and stays there; up walks back to Play.
        for (int target : main) {
            Emu.key(-2);
            awaitSelected(target);
        }
        Emu.key(-2);
        Emu.key(-1);
        awaitSelected(96);
        for (int i = 0; i < main.length - 2; i++) {
            Emu.key(-1);
        }
        awaitSelected(87);

        // Each main menu screen opens with fire or the right soft key (-6) and is left with the
        // left soft key (-7) or back (-8); the menu keeps its selection.
        for (int i = 0; i < main.length; i++) {
            awaitSelected(main[i]);
            keyTo(i % 2 == 0 ? -5 : -6, main[i]);
            keyTo(i % 2 == 0 ? -7 : -8, 3);
            Emu.key(-2);
        }

        // Play's path: right and left turn the character pages, fire takes the default action.
        for (int i = 0; i < main.length; i++) {
            Emu.key(-1);
        }
        awaitSelected(87);
        keyTo(-5, 87);
        Emu.key(-4);
        Emu.await("the right arrow turns the page", () -> Emu.get(Ui.screen(), "leftAction") != null);
        Emu.key(-3);
        Emu.await("the left arrow turns it back", () -> Emu.get(Ui.screen(), "rightAction") != null);
        keyTo(-6, 89);
        keyTo(-5, 160);
        keyTo(-5, 161);
        keyTo(-8, 160);
        keyTo(-7, 3);
        assertTrue(Emu.errors().toString(), Emu.errors().isEmpty());
    }

    @Test
    public void tapsTakeItemsTheCornerGoesBackAndADragScrolls() {
        Emu.start();
        Ui.toMainMenu("Yes");
        for (int type : MAIN) {
            tapItem(type);
            Emu.awaitScreen(type);
            Emu.awaitFrames(1);
            if (type == 67) {
                // The last pick (item 25) lies below the screen until the list is dragged up from
                // its margin; a press on an item would take it.
                final Object last = item(Ui.screen(), 25);
                assertEquals(0, ((Integer) Emu.get(last, "y")).intValue());
                Emu.display().pointerPressed(5, 130);
                for (int y = 120; y >= 40; y -= 10) {
                    Emu.display().pointerDragged(5, y);
                    Emu.sync();
                }
                Emu.display().pointerReleased(5, 40);
                Emu.sync();
                Emu.await("the dragged list shows the last pick", () -> ((Integer) Emu.get(last, "y")).intValue() > 0);
            }
            if (type == 87) {
                // The bottom left corner takes the screen's action, the bottom right one goes back.
                Emu.tap(2, 157);
                Emu.awaitScreen(89);
            }
            Emu.tap(125, 157);
            Emu.awaitScreen(3);
        }
        assertTrue(Emu.errors().toString(), Emu.errors().isEmpty());
    }
}
