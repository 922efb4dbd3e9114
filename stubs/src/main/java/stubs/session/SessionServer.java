// Stand-in for the session server that cannot be had: it registers the tokens listed in a small
// file, answers the tokens and sessions endpoints in msgpack, and records and prints every event.
package stubs.session;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.Value;

public class SessionServer
{
    private final HttpServer mServer;
    /** Token -> its send flags (send_logs, send_checkpoints, send_crashes). */
    private final Map<String, Map<String, Boolean>> mTokens;
    private final List<Map<String, Object>> mEvents = new ArrayList<>();
    private final List<Map<String, Object>> mRegistrations = new ArrayList<>();

    private SessionServer(HttpServer server, Map<String, Map<String, Boolean>> tokens)
    {
        mServer = server;
        mTokens = tokens;
    }

    public static SessionServer start(int port, Path tokensFile) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        SessionServer session = new SessionServer(server, readTokens(tokensFile));
        server.createContext("/flightdeck/1.0/tokens.mpack", exchange -> session.handle(exchange, false));
        server.createContext("/flightdeck/1.0/sessions.mpack", exchange -> session.handle(exchange, true));
        server.start();
        return session;
    }

    public int getPort()
    {
        return mServer.getAddress().getPort();
    }

    public void stop()
    {
        mServer.stop(0);
    }

    public synchronized List<Map<String, Object>> getEvents()
    {
        return new ArrayList<>(mEvents);
    }

    public synchronized List<Map<String, Object>> getRegistrations()
    {
        return new ArrayList<>(mRegistrations);
    }

    /** Lines "TOKEN send_logs=true send_checkpoints=true send_crashes=true"; '#' starts a comment. */
    private static Map<String, Map<String, Boolean>> readTokens(Path file) throws IOException
    {
        Map<String, Map<String, Boolean>> tokens = new LinkedHashMap<>();
        for (String line : Files.readAllLines(file))
        {
            String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
            if (words[0].isEmpty())
            {
                continue;
            }
            Map<String, Boolean> flags = new LinkedHashMap<>();
            for (String flag : new String[] {"send_logs", "send_checkpoints", "send_crashes"})
            {
                flags.put(flag, false);
            }
            for (int i = 1; i < words.length; i++)
            {
                String[] pair = words[i].split("=", 2);
                flags.put(pair[0], pair.length > 1 && Boolean.parseBoolean(pair[1]));
            }
            tokens.put(words[0], flags);
        }
        return tokens;
    }

    private void handle(HttpExchange exchange, boolean sessions) throws IOException
    {
        try
        {
            Map<String, Object> answer = new LinkedHashMap<>();
            Object body = null;
            if ("POST".equals(exchange.getRequestMethod()))
            {
                try (InputStream in = exchange.getRequestBody())
                {
                    body = decode(in.readAllBytes());
                }
            }
            if (!(body instanceof Map))
            {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> request = (Map<String, Object>) body;
            Map<String, Boolean> flags = mTokens.get(request.get("application_token"));
            answer.put("valid", flags != null);
            if (!sessions)
            {
                synchronized (this)
                {
                    mRegistrations.add(request);
                }
                System.out.println("registration token=" + request.get("application_token") + " valid=" + (flags != null)
                        + " device_info=" + request.get("device_info") + " bundle_info=" + request.get("bundle_info"));
                if (flags != null)
                {
                    answer.putAll(flags);
                }
            }
            else if (flags != null && request.get("events") instanceof List)
            {
                for (Object item : (List<?>) request.get("events"))
                {
                    if (item instanceof Map)
                    {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> event = (Map<String, Object>) item;
                        synchronized (this)
                        {
                            mEvents.add(event);
                        }
                        System.out.println(describe(event));
                    }
                }
            }
            byte[] bytes = encode(answer);
            exchange.getResponseHeaders().set("Content-Type", "application/x-msgpack");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(bytes);
            }
        }
        finally
        {
            exchange.close();
        }
    }

    private static String describe(Map<String, Object> event)
    {
        StringBuilder line = new StringBuilder("event type=" + event.get("type") + " session=" + event.get("session_id")
                + " seq=" + event.get("sequence_number") + " timestamp=" + event.get("timestamp"));
        if (event.containsKey("checkpoint_id"))
        {
            line.append(" checkpoint_id=").append(event.get("checkpoint_id"));
        }
        if (event.get("log") instanceof List)
        {
            for (Object logLine : (List<?>) event.get("log"))
            {
                line.append(" log=").append(logLine instanceof Map ? ((Map<?, ?>) logLine).get("Message") : logLine);
            }
        }
        if (event.containsKey("exception"))
        {
            Object stacktrace = event.get("stacktrace");
            line.append(" exception=").append(event.get("exception"));
            if (stacktrace instanceof Map)
            {
                line.append(" thread=").append(((Map<?, ?>) stacktrace).get("primary_thread"));
            }
        }
        return line.toString();
    }

    /** Null when the bytes are not one msgpack value. */
    private static Object decode(byte[] bytes)
    {
        try (MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(bytes))
        {
            return toJava(unpacker.unpackValue());
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private static Object toJava(Value value)
    {
        switch (value.getValueType())
        {
            case BOOLEAN:
                return value.asBooleanValue().getBoolean();
            case INTEGER:
                return value.asIntegerValue().isInLongRange() ? (Object) value.asIntegerValue().toLong()
                        : value.asIntegerValue().toBigInteger();
            case FLOAT:
                return value.asFloatValue().toDouble();
            case STRING:
                return value.asStringValue().asString();
            case BINARY:
                return value.asBinaryValue().asByteArray();
            case ARRAY:
                List<Object> list = new ArrayList<>();
                for (Value item : value.asArrayValue())
                {
                    list.add(toJava(item));
                }
                return list;
            case MAP:
                Map<String, Object> map = new LinkedHashMap<>();
                for (Map.Entry<Value, Value> entry : value.asMapValue().entrySet())
                {
                    Object key = toJava(entry.getKey());
                    map.put(String.valueOf(key), toJava(entry.getValue()));
                }
                return map;
            default:
                return null;
        }
    }

    private static byte[] encode(Map<String, Object> map) throws IOException
    {
        try (MessageBufferPacker packer = MessagePack.newDefaultBufferPacker())
        {
            packer.packMapHeader(map.size());
            for (Map.Entry<String, Object> entry : map.entrySet())
            {
                packer.packString(entry.getKey());
                packer.packBoolean((Boolean) entry.getValue());
            }
            return packer.toByteArray();
        }
    }

    /** Runs until killed; main does not return, since exec:java would then unload the classes. */
    public static void main(String[] args) throws IOException, InterruptedException
    {
        SessionServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("session server stand-in listening on http://127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }
}
