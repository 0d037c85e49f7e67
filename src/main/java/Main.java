/*
 * Entry point: the constructor publishes the MIDlet and its Display in static fields that
 * SearchForm uses to switch screens and open the browser, then builds the menu, which startApp
 * shows and commandAction dispatches on.
 */
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements CommandListener {

    /**
     * Static so other screens can reach them without a reference; they are set in the constructor,
     * so Main must exist before any SearchForm.
     */
    public static Main mdl;
    public static Display dsp;
    public List menu;
    
    public Main() throws IOException {
        mdl = this;
        dsp = Display.getDisplay(this);
        menu = new MenuList(this,"WikiInfo",List.IMPLICIT);
        menu.setCommandListener(this);
    }

    public void browser(String url) {
        try {
            // Callers pass host and path only; the scheme is prefixed here.
            platformRequest("http://" + url);
        } catch (ConnectionNotFoundException ex) {
        }
    }

    public void startApp() {
        dsp.setCurrent(menu);
    }

    public void pauseApp() {
        System.gc();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
 
    public void commandAction(Command c, Displayable d) {
        if (c == List.SELECT_COMMAND) {
            // Indices follow MenuList's append order: 0 search, 1 about, 2 exit.
            switch (menu.getSelectedIndex()) {
                case 0:{
                    dsp.setCurrent(new SearchForm(menu.getString(menu.getSelectedIndex())));
                    break;
                }
                case 1:{
                    Alert aboutAlert = new Alert(menu.getString(menu.getSelectedIndex()),
                            "Энциклопедия в кармане!\n(c) wikiauthor, Красноярск, 2011",
                            null, AlertType.INFO);
                    // FOREVER keeps the alert until it is dismissed, after which the display
                    // returns to the menu.
                    aboutAlert.setTimeout(Alert.FOREVER);
                    dsp.setCurrent(aboutAlert);
                    break;}
                case 2:{
                    destroyApp(true);
                    break;
                }
            }
        }
    }
    
}
