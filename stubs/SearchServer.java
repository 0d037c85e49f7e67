/*
 * Stand-in for the search server behind http://search.example, which can't be had here. It answers
 * a POSTed "text=<title>&lang=<language>" with the text of that article from articles.txt beside it
 * (one article a line: language, title and text, split by tabs), or with an empty body where the
 * file has none. The app reaches it through the JVM settings -Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=<port>, so requests arrive in absolute form and are read off a plain socket.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class SearchServer {

    private final ServerSocket socket;

    public SearchServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void serve() {
        while (true) {
            try (Socket client = socket.accept()) {
                answer(client);
            } catch (IOException e) {
                System.err.println("search server: " + e);
            }
        }
    }

    private static void answer(Socket client) throws IOException {
        DataInputStream in = new DataInputStream(client.getInputStream());
        int length = 0;
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in))
            if (line.toLowerCase().startsWith("content-length:"))
                length = Integer.parseInt(line.substring(15).trim());
        byte[] body = new byte[length];
        in.readFully(body);
        String text = "", lang = "";
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
            if (kv[0].equals("text"))
                text = value;
            else if (kv[0].equals("lang"))
                lang = value;
        }
        byte[] article = find(lang, text).getBytes(StandardCharsets.UTF_8);
        OutputStream out = client.getOutputStream();
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: "
                + article.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(article);
        out.flush();
    }

    private static String readLine(DataInputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b == -1)
                throw new IOException("request ended early");
            if (b != '\r')
                line.write(b);
        }
        return line.toString("ISO-8859-1");
    }

    private static String find(String lang, String title) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs", "articles.txt"), StandardCharsets.UTF_8)) {
            String[] article = line.split("\t", 3);
            if (article.length == 3 && article[0].equals(lang) && article[1].equalsIgnoreCase(title))
                return article[2];
        }
        return "";
    }

    public static void main(String[] args) throws IOException {
        new SearchServer(Integer.parseInt(args[0])).serve();
    }
}
