/*
 * Drives the MIDlet end to end in MicroEmulator's headless mode. Each test launches a fresh
 * instance, then acts as a user would by selecting menu items and passing commands to the
 * emulator's display access. HTTP requests follow the JVM proxy properties to a local SearchServer
 * running on a daemon thread, and the result screen shows its replies. awaitScreen is the
 * synchronisation point: it queues a callSerially marker and waits for it before checking the
 * current title. Messages the emulator reports are collected so a test can check the URL it was
 * asked to open.
 */
import static org.junit.Assert.*;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Runs the MIDlet in MicroEmulator's headless mode and fires commands as the user does; the search
 * server's stand-in answers through the JVM's HTTP proxy setting.
 */
public class MainTest {

    private static final String MOSCOW = "Москва — столица России, крупнейший по численности населения город страны.";
    /**
     * Static because the listener is registered once for the class; start() clears it so each test
     * sees only its own messages.
     */
    private static final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();
    private static SearchServer server;

    @BeforeClass
    public static void startSearchServer() throws IOException {
        // Port 0 lets the system pick a free port, and start() reads the actual one through
        // port().
        server = new SearchServer(0);
        Thread serving = new Thread(server::serve);
        // Daemon, because serve() loops forever and would otherwise keep the JVM running after the
        // tests.
        serving.setDaemon(true);
        serving.start();
        Message.addListener((level, title, text, error) -> messages.add(text));
    }

    @Before
    public void start() throws Exception {
        // Set before each launch so the MIDlet's HTTP requests reach the local server; this also
        // restores the port that one test points elsewhere.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        messages.clear();
        // The memory option keeps record stores in memory rather than on disk.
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
        // Once the MIDlet is destroyed, the emulator no longer has a context for it.
        assertNull(MIDletBridge.getMIDletContext(main));
    }

    @Test
    public void okShowsTheArticleOrThatThereIsNone() throws Exception {
        search("ru", "Москва");
        assertEquals(MOSCOW, resultText());
        // Relaunches so the second search starts from the menu again.
        start();
        search("ru", "Атлантида");
        assertEquals("Информация отсутствует!", resultText());
    }

    @Test
    public void okWithoutALanguageStaysOnTheForm() throws Exception {
        Form form = search("", "Москва");
        assertSame(form, awaitScreen("Искать в Вики"));
        // Besides keeping the form on screen, an OK without a language must leave no record store
        // behind.
        assertNull(RecordStore.listRecordStores());
    }

    @Test
    public void theLanguageOfOkIsKeptForTheNextForm() throws Exception {
        search("en", "Moscow");
        assertEquals("Moscow is the capital and largest city of Russia.", resultText());
        fire("Назад");
        awaitScreen("Искать в Вики");
        fire("Назад");
        awaitScreen("WikiInfo");
        choose("Искать в Вики");
        assertEquals("en", ((TextField) ((Form) awaitScreen("Искать в Вики")).get(0)).getString());
    }

    @Test
    public void backOnTheResultReturnsToTheSearchForm() throws Exception {
        Form form = search("ru", "Москва");
        awaitScreen("Результат");
        fire("Назад");
        assertSame(form, awaitScreen("Искать в Вики"));
    }

    @Test
    public void wikipediaOpensTheMobileSiteAndShowsTheMenu() throws Exception {
        search("ru", "Язык C++");
        awaitScreen("Результат");
        fire("Wikipedia");
        String message = messages.poll(5, TimeUnit.SECONDS);
        // The query is percent-encoded as UTF-8 bytes, with the space written as %20 and each plus
        // as %2b.
        assertTrue(message, message.endsWith(" URL: http://ru.m.wikipedia.org/wiki/?search=%d0%af%d0%b7%d1%8b%d0%ba%20C%2b%2b"));
        awaitScreen("WikiInfo");
    }

    @Test
    public void aServerThatDoesNotAnswerNeitherHoldsTheFormNorHidesTheError() throws Exception {
        ServerSocket silent = new ServerSocket(0);
        System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
        // Runs on another thread with a time limit, so the test fails rather than hangs if OK
        // blocks while the server stays silent.
        Executors.newSingleThreadExecutor().submit(() -> search("ru", "Москва")).get(5, TimeUnit.SECONDS);
        awaitScreen("Результат");
        // command throws when a label is missing, so these calls check that the result screen
        // offers both commands while the request is still pending.
        command("Wikipedia");
        command("Назад");
        // Closing a socket that never accepted drops the pending connection, so the request fails
        // and the result shows an error.
        silent.close();
        assertTrue(resultText().startsWith("Ошибка: "));
    }

    static Form search(String language, String query) throws Exception {
        choose("Искать в Вики");
        Form form = (Form) awaitScreen("Искать в Вики");
        ((TextField) form.get(0)).setString(language);
        ((TextField) form.get(1)).setString(query);
        fire("OK");
        return form;
    }

    /** Waits for the reply that the result form appends. */
    static String resultText() throws Exception {
        Form result = (Form) awaitScreen("Результат");
        // Polls up to 50 times at 100 ms, about five seconds, because the reply is appended after
        // the screen is already showing.
        for (int i = 0; i < 50 && result.size() == 0; i++)
            Thread.sleep(100);
        return ((StringItem) result.get(0)).getText();
    }

    /**
     * Selects the item whose label matches, then sends SELECT_COMMAND as the select key would; an
     * unknown label leaves the selection unchanged.
     */
    static void choose(String item) {
        List menu = Main.mdl.menu;
        for (int i = 0; i < menu.size(); i++)
            if (menu.getString(i).equals(item))
                menu.setSelectedIndex(i, true);
        fire(List.SELECT_COMMAND, menu);
    }

    static void fire(String label) throws Exception {
        fire(command(label), Main.dsp.getCurrent());
    }

    static void fire(Command c, Displayable screen) {
        MIDletBridge.getMIDletAccess(Main.mdl).getDisplayAccess().commandAction(c, screen);
    }

    static Command command(String label) throws Exception {
        Displayable screen = Main.dsp.getCurrent();
        // Displayable keeps its commands private, so reflection reads them to find one by label;
        // the first match wins.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(screen))
            if (((Command) c).getLabel().equals(label))
                return (Command) c;
        throw new AssertionError("no command " + label + " on " + screen.getTitle());
    }

    /** Waits until the screens set so far have been shown, then checks the title of the current one. */
    static Displayable awaitScreen(String title) throws InterruptedException {
        CountDownLatch shown = new CountDownLatch(1);
        Main.dsp.callSerially(shown::countDown);
        // The five-second bound makes a stalled event thread fail the assertion instead of hanging
        // the test.
        assertTrue(shown.await(5, TimeUnit.SECONDS));
        assertEquals(title, Main.dsp.getCurrent().getTitle());
        return Main.dsp.getCurrent();
    }
}
