// Stand-in for the ad server, an ad service that cannot be had: it knows the GUIDs listed in a small
// file, answers GET /ad?guid=...&s=... with a plain HTML ad sized for the slot, and limits fetches a minute.
package stubs.ads;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdServer
{
    private static final long MINUTE = 60000;
    /** Slot -> width and height of its ad; 0 fills the screen. */
    private static final Map<String, int[]> SLOTS = Map.of("mb", new int[] {320, 50}, "mr", new int[] {300, 250},
            "lb", new int[] {728, 90}, "fs", new int[] {0, 0});

    private final HttpServer mServer;
    /** GUID -> fetches it may make a minute. */
    private final Map<String, Integer> mGuids;
    private final Map<String, Deque<Long>> mFetches = new HashMap<>();
    private final List<String> mQueries = new ArrayList<>();

    private AdServer(HttpServer server, Map<String, Integer> guids)
    {
        mServer = server;
        mGuids = guids;
    }

    public static AdServer start(int port, Path guidsFile) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        AdServer ads = new AdServer(server, readGuids(guidsFile));
        server.createContext("/ad", ads::handle);
        server.start();
        return ads;
    }

    public int getPort()
    {
        return mServer.getAddress().getPort();
    }

    public void stop()
    {
        mServer.stop(0);
    }

    public synchronized List<String> getQueries()
    {
        return new ArrayList<>(mQueries);
    }

    /** Lines "GUID FETCHES_A_MINUTE"; '#' starts a comment. */
    private static Map<String, Integer> readGuids(Path file) throws IOException
    {
        Map<String, Integer> guids = new HashMap<>();
        for (String line : Files.readAllLines(file))
        {
            String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
            if (words.length == 2)
            {
                guids.put(words[0], Integer.parseInt(words[1]));
            }
        }
        return guids;
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String query = exchange.getRequestURI().getRawQuery();
            Map<String, String> params = new HashMap<>();
            if (query != null)
            {
                for (String pair : query.split("&"))
                {
                    String[] kv = pair.split("=", 2);
                    params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
            synchronized (this)
            {
                mQueries.add(query == null ? "" : query);
            }
            String guid = params.get("guid");
            int[] size = SLOTS.get(params.getOrDefault("s", ""));
            if (guid == null || !mGuids.containsKey(guid))
            {
                answer(exchange, 403, null, query);
                return;
            }
            long retryAfter = fetch(guid);
            if (retryAfter > 0)
            {
                exchange.getResponseHeaders().set("Retry-After", Long.toString(retryAfter));
                answer(exchange, 429, null, query);
            }
            else if (size == null)
            {
                answer(exchange, 204, null, query);
            }
            else
            {
                answer(exchange, 200, html(params.get("s"), size), query);
            }
        }
        finally
        {
            exchange.close();
        }
    }

    /** Counts a fetch of the GUID; answers 0, or the seconds until its minute window frees. */
    private synchronized long fetch(String guid)
    {
        long now = System.currentTimeMillis();
        Deque<Long> times = mFetches.computeIfAbsent(guid, key -> new ArrayDeque<>());
        while (!times.isEmpty() && times.peekFirst() <= now - MINUTE)
        {
            times.removeFirst();
        }
        if (times.size() >= mGuids.get(guid))
        {
            return Math.max(1, (times.peekFirst() + MINUTE - now + 999) / 1000);
        }
        times.addLast(now);
        return 0;
    }

    private static String html(String slot, int[] size)
    {
        String box = size[0] == 0 ? "width:100%;height:100%" : "width:" + size[0] + "px;height:" + size[1] + "px";
        return "<!DOCTYPE html>\n<html><head><meta name=\"viewport\" content=\"width=device-width\">\n"
                + "<style>html,body{margin:0;padding:0;height:100%}</style>\n"
                + "<script>\n"
                + "var RAC = {close: function() { FullscreenController.close(); }};\n"
                + "var EventHandler = {events: [], broadcastEvent: function(name) {\n"
                + "  var args = Array.prototype.slice.call(arguments, 1);\n"
                + "  EventHandler.events.push([name].concat(args));\n"
                + "  Log.d('ad event ' + name + ' ' + args.join(', '));\n"
                + "}};\n"
                + "var AccelerometerHandler = {reading: null, onSensorChanged: function(xyz) {\n"
                + "  AccelerometerHandler.reading = xyz;\n"
                + "}};\n"
                + "</script></head>\n"
                + "<body><div id=\"ad\" style=\"" + box + ";background:#1565c0;color:#fff;text-align:center\">\n"
                + "<a href=\"http://example.com/landing\" style=\"color:#fff\">Ad stand-in (" + slot + ")</a>\n"
                + "</div></body></html>\n";
    }

    private static void answer(HttpExchange exchange, int status, String body, String query) throws IOException
    {
        System.out.println("GET /ad?" + query + " -> " + status);
        if (body == null)
        {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException
    {
        AdServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("ad server stand-in listening on http://127.0.0.1:" + server.getPort() + "/ad");
    }
}
