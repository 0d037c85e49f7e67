import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator's headless mode and fires commands as the user does. */
public class MainTest {

    @Before
    public void start() throws Exception {
        Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "Main"});
        awaitScreen("WikiInfo");
    }

    @Test
    public void startShowsTheMenu() {
        List menu = (List) Main.dsp.getCurrent();
        assertEquals(3, menu.size());
        assertEquals("Искать в Вики", menu.getString(0));
        assertEquals("О программе", menu.getString(1));
        assertEquals("Выход", menu.getString(2));
    }

    @Test
    public void aboutShowsAnAlertUntilDismissed() throws Exception {
        choose("О программе");
        Alert about = (Alert) awaitScreen("О программе");
        assertEquals("Энциклопедия в кармане!\n(c) wikiauthor, Красноярск, 2011", about.getString());
        assertEquals(Alert.FOREVER, about.getTimeout());
        fire(Alert.DISMISS_COMMAND, about);
        awaitScreen("WikiInfo");
    }

    @Test
    public void searchOpensTheFormWithTheDefaultLanguage() throws Exception {
        choose("Искать в Вики");
        Form search = (Form) awaitScreen("Искать в Вики");
        assertEquals("ru", ((TextField) search.get(0)).getString());
        fire("Назад");
        awaitScreen("WikiInfo");
    }

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        Main main = Main.mdl;
        choose("Выход");
        await(() -> MIDletBridge.getMIDletContext(main) == null);
    }

    static void choose(String item) {
        List menu = Main.mdl.menu;
        for (int i = 0; i < menu.size(); i++)
            if (menu.getString(i).equals(item))
                menu.setSelectedIndex(i, true);
        fire(List.SELECT_COMMAND, menu);
    }

    static void fire(String label) throws Exception {
        Displayable screen = Main.dsp.getCurrent();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(screen))
            if (((Command) c).getLabel().equals(label)) {
                fire((Command) c, screen);
                return;
            }
        fail("no command " + label + " on " + screen.getTitle());
    }

    static void fire(Command c, Displayable screen) {
        MIDletBridge.getMIDletAccess(Main.mdl).getDisplayAccess().commandAction(c, screen);
    }

    static Displayable awaitScreen(String title) throws InterruptedException {
        await(() -> Main.dsp.getCurrent() != null && title.equals(Main.dsp.getCurrent().getTitle()));
        return Main.dsp.getCurrent();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }
}
