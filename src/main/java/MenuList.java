/*
 * Builds the main menu with three entries with icons, whose order fixes the indices that Main's
 * commandAction switches on; a missing icon throws IOException.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

final class MenuList extends List {

    MenuList(final Main main, String title, int options) throws IOException {
        super(title,List.IMPLICIT);
        append("Искать в Вики", Image.createImage("/res/find.png"));
        append("О программе", Image.createImage("/res/about.png"));
        append("Выход", Image.createImage("/res/exit.png"));
    }
}
