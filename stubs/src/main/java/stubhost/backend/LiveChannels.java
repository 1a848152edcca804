// Stand-in for the mod's web API (the DorlaLix backend): the web-chat channel of ControlPoller.
// One channel per caller key, in memory. Viewers' messages come in through
// POST /live/{channelId}/inputs (what a web viewer page would send) or the stand-in's console
// ("chat <sender> <text>"); the mod drains them by long poll, pushes game chat, its owner and
// snapshots, and may delete a message.
package stubhost.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

final class LiveChannels {

    private static final int MAX_ITEMS_PER_DRAIN = 50;
    private static final int MAX_GAME_CHAT_PER_POST = 20;
    private static final int MAX_GAME_CHAT_TEXT = 256;
    private static final int MAX_INPUT_TEXT = 500;
    /** Game chat kept per channel for the viewer side; older lines fall off. */
    private static final int GAME_CHAT_KEPT = 200;

    /** A viewer's message as the drain hands it out. */
    record Item(long id, String sender, String sourceId, String text, String kind) {
        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("sender", sender);
            o.addProperty("sourceId", sourceId);
            o.addProperty("text", text);
            o.addProperty("kind", kind);
            return o;
        }
    }

    static final class Channel {
        final String id;
        final String caller;
        String secret;
        String ownerUuid;
        String ownerName;
        long nextItemId = 1;
        /** Not yet drained, oldest first. */
        final Deque<Item> pending = new ArrayDeque<>();
        /** Every message not deleted, drained or not, by id: what the web chat shows. */
        final Map<Long, Item> messages = new LinkedHashMap<>();
        final Deque<JsonObject> gameChat = new ArrayDeque<>();
        JsonElement snapshot;

        Channel(String id, String caller) {
            this.id = id;
            this.caller = caller;
        }
    }

    private final Logger log;
    private final long drainWaitMillis;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Channel> byId = new HashMap<>();
    private final Map<String, Channel> byCaller = new HashMap<>();

    LiveChannels(Logger log, long drainWaitMillis) {
        this.log = log;
        this.drainWaitMillis = drainWaitMillis;
    }

    void handle(HttpCall call) throws IOException, InterruptedException {
        if (call.segments.size() == 2 && "register".equals(call.segment(1))) {
            call.requireMethod("POST");
            register(call);
            return;
        }
        Channel channel = channel(call.segment(1));
        if (call.segments.size() == 2) {
            call.requireMethod("GET");
            view(call, channel);
            return;
        }
        String action = call.segment(2);
        if ("inputs".equals(action) && call.segments.size() == 3) {
            call.requireMethod("POST");
            viewerInput(call, channel);
            return;
        }
        // Everything else is the mod's side of the channel: only the caller it belongs to.
        String caller = call.requireCaller();
        if (!channel.caller.equals(caller)) {
            throw new HttpCall.Refusal(403, "forbidden", "This channel belongs to another server.");
        }
        String route = call.segments.size() == 3 ? action
            : call.segments.size() == 4 && "inputs".equals(action) ? "inputs/{id}" : "";
        switch (route) {
            case "drain" -> {
                call.requireMethod("GET");
                drain(call, channel);
            }
            case "game-chat" -> {
                call.requireMethod("POST");
                gameChat(call, channel);
            }
            case "owner" -> {
                call.requireMethod("POST");
                owner(call, channel);
            }
            case "snapshot" -> {
                call.requireMethod("POST");
                snapshot(call, channel);
            }
            case "inputs/{id}" -> {
                call.requireMethod("DELETE");
                delete(call, channel, call.segment(3));
            }
            default -> throw new HttpCall.Refusal(404, "not_found", "No such channel call.");
        }
    }

    /** POST /live/register: {secret}. The caller's channel, made on its first register. */
    private void register(HttpCall call) throws IOException {
        String caller = call.requireCaller();
        String secret = HttpCall.requireString(call.jsonBody(), "secret");
        Channel channel;
        boolean created = false;
        synchronized (this) {
            channel = byCaller.get(caller);
            if (channel == null) {
                String id;
                do {
                    id = "ch-" + Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
                } while (byId.containsKey(id));
                channel = new Channel(id, caller);
                byId.put(id, channel);
                byCaller.put(caller, channel);
                created = true;
            }
        }
        synchronized (channel) {
            // A restarted mod instance comes with a new secret; it takes the channel over.
            channel.secret = secret;
        }
        log.info("live: {} channel {}", created ? "opened" : "re-registered", channel.id);
        JsonObject answer = new JsonObject();
        answer.addProperty("channelId", channel.id);
        call.json(200, answer);
    }

    /**
     * GET /live/{id}/drain: hands out the waiting viewer messages, waiting a while for one when
     * none is there (a long poll; ControlPoller allows 35 s).
     */
    private void drain(HttpCall call, Channel channel) throws IOException, InterruptedException {
        List<Item> out = new ArrayList<>();
        synchronized (channel) {
            long deadline = System.currentTimeMillis() + drainWaitMillis;
            long left;
            while (channel.pending.isEmpty() && (left = deadline - System.currentTimeMillis()) > 0) {
                channel.wait(left);
            }
            while (out.size() < MAX_ITEMS_PER_DRAIN && !channel.pending.isEmpty()) {
                out.add(channel.pending.poll());
            }
        }
        if (!out.isEmpty()) log.info("live: {} drained {} message(s)", channel.id, out.size());
        JsonArray items = new JsonArray();
        out.forEach(item -> items.add(item.toJson()));
        JsonObject answer = new JsonObject();
        answer.add("items", items);
        call.json(200, answer);
    }

    /** POST /live/{id}/game-chat: {items:[{name, text}]}, at most 20 lines of up to 256 chars. */
    private void gameChat(HttpCall call, Channel channel) throws IOException {
        JsonElement itemsElement = call.jsonBody().get("items");
        if (itemsElement == null || !itemsElement.isJsonArray()) {
            throw new HttpCall.Refusal(400, "bad_request", "The field items must be an array.");
        }
        JsonArray items = itemsElement.getAsJsonArray();
        if (items.size() > MAX_GAME_CHAT_PER_POST) {
            throw new HttpCall.Refusal(400, "bad_request",
                "At most " + MAX_GAME_CHAT_PER_POST + " game-chat lines per post.");
        }
        List<JsonObject> lines = new ArrayList<>();
        for (JsonElement element : items) {
            if (!element.isJsonObject()) {
                throw new HttpCall.Refusal(400, "bad_request", "Each game-chat line must be an object.");
            }
            JsonObject line = element.getAsJsonObject();
            String name = HttpCall.requireString(line, "name");
            String text = HttpCall.requireString(line, "text");
            if (text.length() > MAX_GAME_CHAT_TEXT) {
                throw new HttpCall.Refusal(400, "bad_request",
                    "A game-chat line holds at most " + MAX_GAME_CHAT_TEXT + " characters.");
            }
            JsonObject kept = new JsonObject();
            kept.addProperty("name", name);
            kept.addProperty("text", text);
            lines.add(kept);
        }
        synchronized (channel) {
            for (JsonObject line : lines) {
                channel.gameChat.addLast(line);
                if (channel.gameChat.size() > GAME_CHAT_KEPT) channel.gameChat.removeFirst();
            }
        }
        for (JsonObject line : lines) {
            log.info("live: {} game chat <{}> {}", channel.id, HttpCall.string(line, "name"), HttpCall.string(line, "text"));
        }
        call.empty(204);
    }

    /** POST /live/{id}/owner: {uuid, name?}, the streamer who may moderate the channel. */
    private void owner(HttpCall call, Channel channel) throws IOException {
        JsonObject body = call.jsonBody();
        String uuid = HttpCall.requireUuid(body, "uuid").toString();
        String name = HttpCall.string(body, "name");
        synchronized (channel) {
            channel.ownerUuid = uuid;
            channel.ownerName = name;
        }
        log.info("live: {} owner is now {} ({})", channel.id, name, uuid);
        call.empty(204);
    }

    /** POST /live/{id}/snapshot: any JSON document, kept as the channel's latest snapshot. */
    private void snapshot(HttpCall call, Channel channel) throws IOException {
        JsonElement snapshot;
        try {
            snapshot = JsonParser.parseString(call.bodyText());
        } catch (JsonParseException e) {
            throw new HttpCall.Refusal(400, "bad_request", "A snapshot must be JSON.");
        }
        if (snapshot.isJsonNull()) {
            throw new HttpCall.Refusal(400, "bad_request", "A snapshot must be JSON.");
        }
        synchronized (channel) {
            channel.snapshot = snapshot;
        }
        log.info("live: {} snapshot updated", channel.id);
        call.empty(204);
    }

    /** DELETE /live/{id}/inputs/{messageId}: 204 when removed, 404 when it is already gone. */
    private void delete(HttpCall call, Channel channel, String messageId) throws IOException {
        long id;
        try {
            id = Long.parseLong(messageId);
        } catch (NumberFormatException e) {
            throw new HttpCall.Refusal(404, "not_found", "No such message.");
        }
        boolean removed;
        synchronized (channel) {
            removed = channel.messages.remove(id) != null;
            channel.pending.removeIf(item -> item.id() == id);
        }
        if (!removed) throw new HttpCall.Refusal(404, "not_found", "No such message.");
        log.info("live: {} message #{} deleted", channel.id, id);
        call.empty(204);
    }

    /** POST /live/{id}/inputs: a viewer's message {sender, sourceId?, text, kind?}. */
    private void viewerInput(HttpCall call, Channel channel) throws IOException {
        JsonObject body = call.jsonBody();
        String text = HttpCall.requireString(body, "text");
        if (text.length() > MAX_INPUT_TEXT) {
            throw new HttpCall.Refusal(400, "bad_request", "A message holds at most " + MAX_INPUT_TEXT + " characters.");
        }
        Item item = post(channel, HttpCall.string(body, "sender"), HttpCall.string(body, "sourceId"),
            text, HttpCall.string(body, "kind"));
        JsonObject answer = new JsonObject();
        answer.addProperty("id", item.id());
        call.json(201, answer);
    }

    /** GET /live/{id}: the channel as its web page would show it. */
    private void view(HttpCall call, Channel channel) throws IOException {
        call.json(200, describe(channel));
    }

    // ---- console and read-back ----

    /** A viewer message into every open channel; answers how many channels got it. */
    int postToAll(String sender, String text) {
        List<Channel> channels;
        synchronized (this) {
            channels = new ArrayList<>(byId.values());
        }
        for (Channel channel : channels) post(channel, sender, "console", text, "chat");
        return channels.size();
    }

    synchronized JsonArray describeAll() {
        JsonArray out = new JsonArray();
        for (Channel channel : byId.values()) out.add(describe(channel));
        return out;
    }

    private Item post(Channel channel, String sender, String sourceId, String text, String kind) {
        Item item;
        synchronized (channel) {
            item = new Item(channel.nextItemId++, sender, sourceId, text, kind != null ? kind : "chat");
            channel.pending.addLast(item);
            channel.messages.put(item.id(), item);
            channel.notifyAll();
        }
        log.info("live: {} viewer message #{} <{}> {}", channel.id, item.id(), sender, text);
        return item;
    }

    private static JsonObject describe(Channel channel) {
        synchronized (channel) {
            JsonObject o = new JsonObject();
            o.addProperty("channelId", channel.id);
            o.addProperty("ownerUuid", channel.ownerUuid);
            o.addProperty("ownerName", channel.ownerName);
            JsonArray messages = new JsonArray();
            channel.messages.values().forEach(item -> messages.add(item.toJson()));
            o.add("messages", messages);
            o.addProperty("undrained", channel.pending.size());
            JsonArray gameChat = new JsonArray();
            channel.gameChat.forEach(line -> gameChat.add(line.deepCopy()));
            o.add("gameChat", gameChat);
            o.add("snapshot", channel.snapshot != null ? channel.snapshot.deepCopy() : null);
            return o;
        }
    }

    private synchronized Channel channel(String id) {
        Channel channel = id != null ? byId.get(id) : null;
        if (channel == null) throw new HttpCall.Refusal(404, "no_channel", "No such channel.");
        return channel;
    }
}
