/*
 * Stand-in for the talk chat server: the socket.io server (path /talk) that IdolTalkFragment and
 * TalkChatRoomActivity reach at ApiPaths.HOST through socket.io-client 1.0.0. It runs on this machine
 * with netty-socketio (engine.io v3, as the client speaks), keeps its rooms and messages in memory and
 * checks each "auth" credential with the API server (ApiPaths.API_BASE_URL), as the real one does.
 *
 * Events the app emits and the answers it listens for:
 *   auth    {auth: "Basic base64(email:domain:token)"}  -> auth_success  true | false
 *   join    {channel}                                   -> join_ok       {name: the user's nickname, channel}
 *   leave   {channel}                                   -> (none)
 *   req_log {channel, limit, index: 0 | date}           -> log           {log: [messages, newest first]}
 *   send    {channel, msg, type: chat|meta, ts,
 *            url, imageUrl, desc, title (meta)}         -> receive       message, to everyone in the room
 *   delete  {channel, index: date}                      -> delete_success {success, index}, to the room
 * A message is {user: {id, nickname, image_url}, channel, type, msg, date, ts, title, desc, url, imageUrl};
 * its date (server time, unique) is the key that paging and delete use.
 */
package net.ib.mn;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ib.mn.remote.ApiPaths;

public class TalkStubServer {
    /** Seed history, read from this file when it exists (path relative to the project root). */
    private static final String SEED_FILE = "stubs/server/talk-seed.json";
    /** The API request that tells who a credential belongs to (answer: {success, objects: [user]}). */
    private static final String USER_SELF_PATH = "users/self/";
    /** Users whose heart is 10 or 30 may delete others' messages, as the app's context menu offers. */
    private static final int HEART_ADMIN = 10;
    private static final int HEART_MANAGER = 30;
    private static final int MAX_LIMIT = 100;

    private static final ObjectMapper JSON = new ObjectMapper();

    private final SocketIOServer server;
    private final int port;
    /** Messages of each channel, oldest first. */
    private final Map<Integer, List<Map<String, Object>>> channels = new LinkedHashMap<>();
    private long lastDate;

    private TalkStubServer(int port) {
        this.port = port;

        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setContext("/talk");
        server = new SocketIOServer(config);

        server.addEventListener("auth", Map.class, (client, data, ack) -> onAuth(client, data));
        server.addEventListener("join", Map.class, (client, data, ack) -> onJoin(client, data));
        server.addEventListener("leave", Map.class, (client, data, ack) -> client.leaveRoom(room(intOf(data.get("channel")))));
        server.addEventListener("req_log", Map.class, (client, data, ack) -> onRequestLog(client, data));
        server.addEventListener("send", Map.class, (client, data, ack) -> onSend(client, data));
        server.addEventListener("delete", Map.class, (client, data, ack) -> onDelete(client, data));
    }

    public static TalkStubServer start(int port) {
        TalkStubServer talk = new TalkStubServer(port == 0 ? freePort() : port);
        talk.seed();
        talk.server.start();
        return talk;
    }

    public int port() {
        return port;
    }

    public void stop() {
        server.stop();
    }

    private void onAuth(SocketIOClient client, Map<?, ?> data) {
        Map<String, Object> user = lookUpUser((String) data.get("auth"));
        if (user != null) {
            client.set("user", user);
        } else {
            client.del("user");
        }
        client.sendEvent("auth_success", user != null);
    }

    private void onJoin(SocketIOClient client, Map<?, ?> data) {
        Map<String, Object> user = client.get("user");
        if (user == null) {
            return;
        }
        int channel = intOf(data.get("channel"));
        client.joinRoom(room(channel));

        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("name", user.get("nickname"));
        answer.put("channel", channel);
        client.sendEvent("join_ok", answer);
    }

    /** index 0 (or none) asks for the newest page; otherwise the page of messages older than that date. */
    private void onRequestLog(SocketIOClient client, Map<?, ?> data) {
        int channel = intOf(data.get("channel"));
        if (!client.getAllRooms().contains(room(channel))) {
            return;
        }
        int limit = data.get("limit") == null ? 30 : Math.min(intOf(data.get("limit")), MAX_LIMIT);
        long index = data.get("index") == null ? 0 : ((Number) data.get("index")).longValue();

        List<Map<String, Object>> page = new ArrayList<>();
        synchronized (this) {
            List<Map<String, Object>> messages = messagesOf(channel);
            for (int i = messages.size() - 1; i >= 0 && page.size() < limit; i--) {
                Map<String, Object> message = messages.get(i);
                if (index == 0 || ((Long) message.get("date")) < index) {
                    page.add(message);
                }
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("log", page);
        client.sendEvent("log", answer);
    }

    private void onSend(SocketIOClient client, Map<?, ?> data) {
        Map<String, Object> user = client.get("user");
        int channel = intOf(data.get("channel"));
        String msg = (String) data.get("msg");
        if (user == null || !client.getAllRooms().contains(room(channel)) || msg == null || msg.trim().isEmpty()) {
            return;
        }

        Map<String, Object> sender = new LinkedHashMap<>();
        sender.put("id", user.get("id"));
        sender.put("nickname", user.get("nickname"));
        sender.put("image_url", user.get("image_url"));

        Map<String, Object> message = new LinkedHashMap<>();
        message.put("user", sender);
        message.put("channel", channel);
        message.put("type", data.get("type") == null ? "chat" : data.get("type"));
        message.put("msg", msg);
        message.put("ts", data.get("ts") == null ? 0L : ((Number) data.get("ts")).longValue());
        if ("meta".equals(message.get("type"))) {
            message.put("title", data.get("title"));
            message.put("desc", data.get("desc"));
            message.put("url", data.get("url"));
            message.put("imageUrl", data.get("imageUrl"));
        }
        synchronized (this) {
            message.put("date", nextDate(System.currentTimeMillis()));
            messagesOf(channel).add(message);
        }
        server.getRoomOperations(room(channel)).sendEvent("receive", message);
    }

    /** Writers delete their own messages; users with heart 10 or 30 delete anyone's. */
    private void onDelete(SocketIOClient client, Map<?, ?> data) {
        Map<String, Object> user = client.get("user");
        int channel = intOf(data.get("channel"));
        long index = data.get("index") == null ? 0 : ((Number) data.get("index")).longValue();

        boolean deleted = false;
        if (user != null) {
            synchronized (this) {
                List<Map<String, Object>> messages = messagesOf(channel);
                for (int i = 0; i < messages.size(); i++) {
                    Map<String, Object> message = messages.get(i);
                    if (((Long) message.get("date")) == index) {
                        Object writer = ((Map<?, ?>) message.get("user")).get("id");
                        int heart = user.get("heart") == null ? 0 : intOf(user.get("heart"));
                        if (intOf(writer) == intOf(user.get("id")) || heart == HEART_ADMIN || heart == HEART_MANAGER) {
                            messages.remove(i);
                            deleted = true;
                        }
                        break;
                    }
                }
            }
        }

        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", deleted);
        answer.put("index", index);
        if (deleted) {
            server.getRoomOperations(room(channel)).sendEvent("delete_success", answer);
        } else {
            client.sendEvent("delete_success", answer);
        }
    }

    /** Asks the API server whose credential this is, with it as the Authorization header; null if none. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> lookUpUser(String authorization) {
        if (authorization == null) {
            return null;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(ApiPaths.API_BASE_URL + USER_SELF_PATH).openConnection();
            connection.setRequestProperty("Authorization", authorization);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() != 200) {
                return null;
            }
            Map<String, Object> response;
            try (InputStream in = connection.getInputStream()) {
                response = JSON.readValue(in, Map.class);
            }
            List<Map<String, Object>> objects = (List<Map<String, Object>>) response.get("objects");
            if (!Boolean.TRUE.equals(response.get("success")) || objects == null || objects.isEmpty()) {
                return null;
            }
            return objects.get(0);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Seed file: {"messages": [{"channel", "user": {id, nickname}, "type", "msg", "minutes_ago"}, ...]}, oldest first.
     * Dates are set back from now by minutes_ago, so the history looks recent.
     */
    @SuppressWarnings("unchecked")
    private void seed() {
        File file = new File(SEED_FILE);
        if (!file.exists()) {
            return;
        }
        try {
            Map<String, Object> seed = JSON.readValue(file, Map.class);
            long now = System.currentTimeMillis();
            for (Map<String, Object> entry : (List<Map<String, Object>>) seed.get("messages")) {
                Map<String, Object> message = new LinkedHashMap<>();
                message.put("user", entry.get("user"));
                message.put("channel", intOf(entry.get("channel")));
                message.put("type", entry.get("type"));
                message.put("msg", entry.get("msg"));
                long date = nextDate(now - intOf(entry.get("minutes_ago")) * 60_000L);
                message.put("date", date);
                message.put("ts", date);
                messagesOf(intOf(entry.get("channel"))).add(message);
            }
        } catch (IOException e) {
            throw new IllegalStateException("bad " + SEED_FILE, e);
        }
    }

    private List<Map<String, Object>> messagesOf(int channel) {
        return channels.computeIfAbsent(channel, c -> new ArrayList<>());
    }

    /** Dates key the messages, so no two are the same. */
    private long nextDate(long time) {
        lastDate = Math.max(time, lastDate + 1);
        return lastDate;
    }

    private static String room(int channel) {
        return "channel-" + channel;
    }

    private static int intOf(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value));
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
