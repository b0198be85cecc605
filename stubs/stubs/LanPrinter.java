// Stand-in for a LAN ESC/POS receipt printer (raw TCP, port 9100 on a real one) as Printers.sendTo
// uses it: the app connects, writes one job, flushes and closes; it reads no answer. One
// connection = one job. Each job is kept as readable text: printable bytes decoded in the code
// page chosen by ESC t (PC437 after power-on and ESC @), commands shown by name, e.g. [INIT],
// [ALIGN 1], [BOLD 1], [SIZE 17], [CODEPAGE 19], [CUT]; LF is a line break.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class LanPrinter implements AutoCloseable {
    /** ESC t n code tables (Epson numbering) that the stand-in can decode. */
    private static final Map<Integer, String> CODE_PAGES = Map.of(
        0, "IBM437", 2, "IBM850", 3, "IBM860", 4, "IBM863", 5, "IBM865",
        16, "windows-1252", 17, "IBM866", 18, "IBM852", 19, "IBM00858");

    private final ServerSocket server;
    private final Path outFile;
    private final List<String> jobs = new ArrayList<>();
    private final Thread acceptor;

    /** Listens on all interfaces at port (0 = any free port); each job is also appended to outFile if not null. */
    public LanPrinter(int port, Path outFile) throws IOException {
        this.outFile = outFile;
        server = new ServerSocket();
        server.bind(new InetSocketAddress(port));
        acceptor = new Thread(this::serve, "lan-printer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public LanPrinter(int port) throws IOException { this(port, null); }

    public int port() { return server.getLocalPort(); }

    /** The jobs received so far, rendered as text. */
    public synchronized List<String> jobs() { return new ArrayList<>(jobs); }

    /** Waits until at least count jobs have arrived or timeoutMillis passed; returns the jobs. */
    public synchronized List<String> awaitJobs(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        for (long left = timeoutMillis; jobs.size() < count && left > 0; left = end - System.currentTimeMillis()) wait(left);
        return new ArrayList<>(jobs);
    }

    public synchronized void clear() { jobs.clear(); }

    @Override public void close() throws IOException { server.close(); }

    /** One job per connection, one connection at a time, like a single-port printer. */
    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                String job = render(s.getInputStream().readAllBytes());
                synchronized (this) {
                    jobs.add(job);
                    if (outFile != null) Files.writeString(outFile, "=== Job " + jobs.size() + " ===\n" + job + "\n",
                        StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    notifyAll();
                }
            } catch (IOException e) {
                if (!server.isClosed()) System.err.println("lan-printer: " + e.getMessage());
            }
        }
    }

    /** Renders ESC/POS bytes as text with the commands named in brackets. */
    public static String render(byte[] b) {
        StringBuilder out = new StringBuilder();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        Charset cs = Charset.forName(CODE_PAGES.get(0));
        int i = 0;
        while (i < b.length) {
            int c = b[i++] & 0xff;
            if (c >= 0x20 && c != 0x7f || c == '\t') { text.write(c); continue; }
            out.append(new String(text.toByteArray(), cs));
            text.reset();
            if (c == '\n') { out.append('\n'); continue; }
            if (c == '\r') continue;
            if (c != 0x1b && c != 0x1d) { out.append(String.format("[0x%02X]", c)); continue; }
            int cmd = arg(b, i++);
            if (c == 0x1b) {
                switch (cmd) {
                    case '@': out.append("[INIT]"); cs = Charset.forName(CODE_PAGES.get(0)); break;
                    case 'a': out.append("[ALIGN ").append(arg(b, i++)).append(']'); break;
                    case 'E': out.append("[BOLD ").append(arg(b, i++)).append(']'); break;
                    case '-': out.append("[UNDERLINE ").append(arg(b, i++)).append(']'); break;
                    case '!': out.append("[MODE ").append(arg(b, i++)).append(']'); break;
                    case 'd': out.append("[FEED ").append(arg(b, i++)).append(']'); break;
                    case 'R': out.append("[INTL ").append(arg(b, i++)).append(']'); break;
                    case '2': out.append("[LINESPACING]"); break;
                    case '3': out.append("[LINESPACING ").append(arg(b, i++)).append(']'); break;
                    case 't': {
                        int n = arg(b, i++);
                        out.append("[CODEPAGE ").append(n).append(']');
                        cs = Charset.forName(CODE_PAGES.getOrDefault(n, CODE_PAGES.get(0)));
                        break;
                    }
                    case 'p': out.append("[DRAWER]"); i += 3; break;
                    default: out.append(cmd < 0 ? "[ESC]" : String.format("[ESC 0x%02X]", cmd));
                }
            } else {
                switch (cmd) {
                    case '!': out.append("[SIZE ").append(arg(b, i++)).append(']'); break;
                    case 'B': out.append("[INVERT ").append(arg(b, i++)).append(']'); break;
                    case 'V': {
                        int m = arg(b, i++);
                        if (m == 65 || m == 66) i++;  // function B: cut after feeding n
                        out.append("[CUT]");
                        break;
                    }
                    case '(': {
                        // GS ( fn pL pH data: QR code data (GS ( k, cn 49, fn 80) is shown, the rest skipped.
                        int fn = arg(b, i), len = Math.max(0, arg(b, i + 1) + 256 * arg(b, i + 2));
                        int from = i + 3, to = Math.min(b.length, from + len);
                        if (fn == 'k' && to - from >= 3 && arg(b, from) == 49 && arg(b, from + 1) == 80)
                            out.append("[QR ").append(new String(b, from + 3, to - from - 3, StandardCharsets.UTF_8)).append(']');
                        i = to;
                        break;
                    }
                    case 'v': {
                        // GS v 0 m xL xH yL yH: raster image, xL+xH*256 bytes per row.
                        int w = Math.max(0, arg(b, i + 2) + 256 * arg(b, i + 3)), h = Math.max(0, arg(b, i + 4) + 256 * arg(b, i + 5));
                        out.append("[IMAGE ").append(w * 8).append('x').append(h).append(']');
                        i = Math.min(b.length, i + 6 + w * h);
                        break;
                    }
                    default: out.append(cmd < 0 ? "[GS]" : String.format("[GS 0x%02X]", cmd));
                }
            }
        }
        out.append(new String(text.toByteArray(), cs));
        return out.toString();
    }

    private static int arg(byte[] b, int i) { return i < b.length ? b[i] & 0xff : -1; }

    /** java stubs.LanPrinter [port] [outFile] — prints each job to stdout as it arrives. */
    public static void main(String[] args) throws Exception {
        LanPrinter p = new LanPrinter(args.length > 0 ? Integer.parseInt(args[0]) : 9100,
            args.length > 1 ? Path.of(args[1]) : null);
        System.out.println("LanPrinter: port " + p.port());
        for (int seen = 0; ; seen++) {
            List<String> j = p.awaitJobs(seen + 1, Long.MAX_VALUE / 2);
            System.out.println("=== Job " + (seen + 1) + " ===\n" + j.get(seen));
        }
    }
}
