import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SearchForm extends Form implements CommandListener {

    private TextField queryField, languageField;
    private Command backCommand, okCommand;
    private Form resultForm;
    private String language;

    public SearchForm(String title) {
        super(title);
        try {
            RecordStore r = RecordStore.openRecordStore("dataWiki", false);
            language = new String(r.getRecord(1));
            r.closeRecordStore();
        } catch (RecordStoreException e) {
            language = "ru";
        }
        okCommand = new Command("OK", Command.OK,0);
        addCommand(okCommand);
        addCommand(new Command("Назад", Command.BACK, 0));
        setCommandListener(this);
        languageField = new TextField("Ваш язык:", language, 10, TextField.ANY);
        queryField = new TextField("Запрос для поиска:", "", 1000, TextField.ANY);
        append(languageField);
        append(queryField);
    }

    private static String sendPost(String url, byte[] request) throws IOException {
        HttpConnection connection = null;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        InputStreamReader reader = null;
        String response = "";
        try {
            connection = (HttpConnection)Connector.open(url);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.1");
            outputStream = connection.openOutputStream();
            outputStream.write(request);
            outputStream.flush();
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpConnection.HTTP_OK)
                throw new IOException("HTTP response code: " + responseCode);
            inputStream = connection.openInputStream();
            reader = new InputStreamReader(inputStream, "utf-8");
            int ch = 0;
            while ((ch = reader.read()) != -1){
                response += (char)ch;
            }
        }
        catch (ClassCastException e) {
            throw new IllegalArgumentException("Not an HTTP URL");
        }
        finally {
            if (inputStream != null)
                inputStream.close();
            if (reader != null)
                reader.close();
            if (outputStream != null)
                outputStream.close();
            if (connection != null)
                connection.close();
        }
        return response;
    }

    // Percent-encodes reserved characters; non-ASCII characters are written as UTF-8 bytes
    private static String urlEncode(String s) {
	if (s == null)
	    return null;
	StringBuffer strBuf = new StringBuffer();
	for(int i = 0; i<s.length(); i++){
            char chr = s.charAt(i);
            switch(chr){
                case ' ': case '\u0000':{
                    strBuf.append("%20");
                    break;
                }
                case ':': {
                    strBuf.append("%3A");
                    break;
                }
                case ';': {
                    strBuf.append("%3B");
                    break;
                }
                case '<': {
                    strBuf.append("%3c");
                    break;
                }
                case '=': {
                    strBuf.append("%3d");
                    break;
                }
                case '>': {
                    strBuf.append("%3e");
                    break;
                }
                case '?': {
                    strBuf.append("%3F");
                    break;
                }
                case '[': {
                    strBuf.append("%5b");
                    break;
                }
                case '\\': {
                    strBuf.append("%5c");
                    break;
                }
                case ']': {
                    strBuf.append("%5d");
                    break;
                }
                case '^': {
                    strBuf.append("%5e");
                    break;
                }
                case '{': {
                    strBuf.append("%7b");
                    break;
                }
                case '}': {
                    strBuf.append("%7d");
                    break;
                }
                case '~': {
                    strBuf.append("%7E");
                    break;
                }
                case '.': {
                    strBuf.append("%2E");
                    break;
                }
                case '!': {
                    strBuf.append("%21");
                    break;
                }
                case '#': {
                    strBuf.append("%23");
                    break;
                }
                case '&': {
                    strBuf.append("%26");
                    break;
                }
                case '\'': {
                    strBuf.append("%27");
                    break;
                }
                case '+': {
                    strBuf.append("%2b");
                    break;
                }
                case '-': {
                    strBuf.append("%2D");
                    break;
                }
                case '/': {
                    strBuf.append("%2F");
                    break;
                }
                case '%': {
                    strBuf.append("%25");
                    break;
                }
                default:{
                    if (chr < '\u0080') {
                        strBuf.append(chr);
                    } else if (chr > '\u007F' && chr < '\u0800') {
                        strBuf.append('%').append(Integer.toHexString(0x100 + (0xc0 | (chr >> 6))).substring(1));
                        strBuf.append('%').append(Integer.toHexString(0x100 + (0x80 | (chr & 0x3f))).substring(1));
                    } else if (chr > '\u07FF') {
                        strBuf.append('%').append(Integer.toHexString(0x100 + (0xe0 | (chr >> 12))).substring(1));
                        strBuf.append('%').append(Integer.toHexString(0x100 + (0x80 | (chr >> 6 & 0x3f))).substring(1));
                        strBuf.append('%').append(Integer.toHexString(0x100 + (0x80 | (chr & 0x3f))).substring(1));
                    }
                }
            }
	}
	return strBuf.toString();
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            if ("".equals(languageField.getString())){
                return;
            }
            try {
                RecordStore.deleteRecordStore("dataWiki");
            } catch (RecordStoreException e) {
            }
            try {
                RecordStore r = RecordStore.openRecordStore("dataWiki", true);
                language = languageField.getString();
                byte[] data = language.getBytes();
                r.addRecord(data, 0, data.length);
                r.closeRecordStore();
            } catch (RecordStoreException e) {
            }
            resultForm = new ResultForm(this,"Результат");
            resultForm.setCommandListener(this);
            Main.dsp.setCurrent(resultForm);
        }else{
            Main.dsp.setCurrent(Main.mdl.menu);
        }
        if (c == backCommand)
            Main.dsp.setCurrent(this);
        else if (d == resultForm)
            Main.mdl.browser(this.language+".m.wikipedia.org/wiki/?search="+urlEncode(queryField.getString()));
    }

    // Accessors used by ResultForm
    static TextField getQueryField(SearchForm searchForm) {
        return searchForm.queryField;
    }

    static String encodeQuery(SearchForm searchForm, String s) {
        return SearchForm.urlEncode(s);
    }

    static Command setBackCommand(SearchForm searchForm, Command command) {
        return searchForm.backCommand = command;
    }

    static Command getBackCommand(SearchForm searchForm) {
        return searchForm.backCommand;
    }

    static String getLanguage(SearchForm searchForm) {
        return searchForm.language;
    }

    static String sendPostFor(SearchForm searchForm, String url, String content) throws IOException {
        return sendPost(url, content.getBytes());
    }

}
