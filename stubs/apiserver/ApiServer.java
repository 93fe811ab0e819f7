/*
 * A stand-in for the app's API server, used by the start and the tests. It listens on 127.0.0.1
 * and answers GET|POST <base>?action=<kind>.<verb>&... in the {"data": [...]} envelope that the
 * app's parsing code reads. Records live in memory, seeded from a JSON file that maps each kind to
 * its records ({"event": [...], "event.person": [...], ...}); what the app sends changes them and
 * later answers read them back. A record of kind "feed.comment" is keyed by "feedCommentID"; a
 * kind "x.person" holds links {xID, personID, ...} that are answered as the person with the link's
 * fields, and that also show on x's records for the person asked about (approved, present...).
 */
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {
    /** Parameters that are never stored in a record. */
    private static final Set<String> CONTROL = new HashSet<>(Arrays.asList("action", "tokenID", "appVersion", "lang"));
    /** Parameters that shape an answer instead of picking records. */
    private static final Set<String> OPTIONS = new HashSet<>(Arrays.asList("limit", "offset", "selection", "query",
            "queryKey", "key", "value", "content", "categorized", "tiny", "quickMode", "rawValue", "withoutRoot",
            "mode", "clear", "minutes", "subsequent", "date", "accessCode"));
    /** Fields the app finds a person by instead of a personID. */
    private static final List<String> LOOKUPS = Arrays.asList("email", "qrCode", "nfc", "username");
    /** Kinds whose records show their author's name and picture. */
    private static final Set<String> AUTHORED = new HashSet<>(Arrays.asList("comment", "feed", "feed.comment", "question"));

    private final JsonObject store;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    private static class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private ApiServer(int port, String seedJson) throws IOException {
        store = new JsonParser().parse(seedJson).getAsJsonObject();
        // The app speaks TLS 1.2 only, so this answers over HTTPS with the certificate of
        // loopback.p12 (made for 127.0.0.1); its callers trust that file.
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        http = https;
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Where the certificate of this server lies; callers point their trust store at it. */
    public static final String KEYSTORE = "stubs/apiserver/loopback.p12";
    public static final String KEYSTORE_PASSWORD = "loopback";

    private static SSLContext tls() throws IOException {
        try (InputStream in = Files.newInputStream(Paths.get(KEYSTORE))) {
            java.security.KeyStore keys = java.security.KeyStore.getInstance("PKCS12");
            keys.load(in, KEYSTORE_PASSWORD.toCharArray());
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, KEYSTORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLSv1.2");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Starts on the port given, or on a free one for 0, with the records of seedJson. */
    public static ApiServer start(int port, String seedJson) {
        try {
            return new ApiServer(port, seedJson);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdown();
    }

    /** Arguments: [data file, default stubs/apiserver/seed.json] [port, default a free one]. */
    public static void main(String[] args) throws IOException {
        String seed = new String(Files.readAllBytes(Paths.get(args.length > 0 ? args[0] : "stubs/apiserver/seed.json")),
                StandardCharsets.UTF_8);
        System.out.println(start(args.length > 1 ? Integer.parseInt(args[1]) : 0, seed).port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonElement body;
        try {
            Map<String, String> p = params(exchange);
            JsonArray data;
            synchronized (store) {
                data = answer(p);
            }
            body = "true".equals(p.get("withoutRoot")) ? withCount(data) : envelope("data", data);
        } catch (Failure f) {
            status = f.status;
            body = error(f.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            body = error(e.toString());
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonArray answer(Map<String, String> p) {
        String action = p.containsKey("action") ? p.get("action") : "";
        int dot = action.lastIndexOf('.');
        String kind = action.substring(0, Math.max(dot, 0)), verb = action.substring(dot + 1);
        JsonObject viewer = viewer(p.get("tokenID"));
        boolean personal = kind.equals("person") || kind.endsWith(".person");
        // Binding, dismissing and reading one's own person records act on the caller by default.
        boolean mine = viewer != null && !p.containsKey("personID") && (verb.equals("bind") || verb.equals("dismiss")
                || (personal && !verb.equals("find") && Collections.disjoint(p.keySet(), LOOKUPS)));
        if (mine) p.put("personID", str(viewer, "personID"));

        switch (action) {
            case "person.signIn":
                return signIn(p);
            case "person.create":
            case "person.signUp":
                JsonObject created = signUp(p);
                return views("person", one(created), created, p);
            case "person.verifyAccount":
                if (account(p.get("username")) == null) throw new Failure(404, "No such account");
                return views("person", one(account(p.get("username"))), null, p);
            case "event.person.create":
                JsonObject person = signUp(p);
                JsonObject enrollment = create(kind, Collections.singletonMap("eventID", p.get("eventID")), person);
                enrollment.addProperty("approved", "1");
                return views(kind, one(enrollment), person, p);
            case "person.forgotPassword":
                if (empty(p.get("email"))) throw new Failure(409, "Empty fields");
                first("person", "email", p.get("email"));
                return views(action, one(create(action, p, null)), null, p);
            case "person.changePassword":
                if (empty(p.get("password"))) throw new Failure(409, "Empty fields");
                viewer.addProperty("password", p.get("password"));
                return views("person", one(viewer), viewer, p);
            case "checklog.checkIn":
            case "checklog.checkOut":
                return p.containsKey("activityID")
                        ? presence("activity.person", p.get("activityID"), p.get("code"), verb.equals("checkIn"), viewer)
                        : presence("event.person", p.get("eventID"), p.get("code"), verb.equals("checkIn"), viewer);
            case "meeting.person.checkIn":
                return presence("meeting.person", p.get("meetingID"), p.get("personID"), true, viewer);
            case "checklog.stats":
                return stats(p.get("eventID"), p.get("activityID"));
            case "event.checkAccessCode":
                return views("event", one(accessCode(p, 403)), viewer, p);
            case "event.person.bind":
                accessCode(p, 406);
                p.remove("accessCode");
                List<JsonObject> links = bind(kind, p, viewer);
                for (JsonObject link : links) link.addProperty("approved", "1");
                return views(kind, links, viewer, p);
            case "activity.person.bind":
            case "activity.person.dismiss":
                return enrollInActivity(p, verb.equals("bind"), viewer);
            case "activity.delay":
                return delay(p, viewer);
            case "file.create":
                JsonObject file = create("file", p, viewer);
                file.addProperty("url", "http://127.0.0.1:" + port() + "/files/" + str(file, "fileID") + "/" + str(file, "name"));
                return views("file", one(file), viewer, p);
            case "chat.create":
                JsonObject chat = create("chat", p, viewer);
                chat.addProperty("senderID", str(viewer, "personID"));
                chat.addProperty("receiverID", p.get("personID"));
                chat.addProperty("viewed", "0");
                return views("chat", one(chat), viewer, p);
            case "chat.find":
                return chats(p, viewer);
        }

        List<JsonObject> hits;
        switch (verb) {
            case "find":
                return find(kind, p, viewer);
            case "get":
                hits = pick(kind, p, viewer);
                if (hits.isEmpty()) throw mine && kind.endsWith(".person") ? new Failure(403, "Not enrolled") : new Failure(404, "Not found");
                return views(kind, hits.subList(0, 1), viewer, p);
            case "create":
                return views(kind, one(create(kind, p, viewer)), viewer, p);
            case "bind":
                return views(kind, bind(kind, p, viewer), viewer, p);
            case "edit":
            case "operate":
                return views(kind, edit(found(pick(kind, p, viewer)), p), viewer, p);
            case "remove":
            case "dismiss":
                hits = found(pick(kind, p, viewer));
                JsonArray removed = views(kind, hits, viewer, p);
                for (JsonObject hit : hits) all(kind).remove(hit);
                return removed;
            default:
                // Any other verb is kept as a record of its own action and answered with it.
                return views(action, one(create(action, p, viewer)), viewer, p);
        }
    }

    private JsonObject viewer(String tokenID) {
        if (tokenID == null || tokenID.isEmpty()) return null;
        List<JsonObject> people = where("person", "tokenID", tokenID);
        if (people.isEmpty()) throw new Failure(401, "Unknown token");
        return people.get(0);
    }

    /* -------------------- generic verbs -------------------- */

    private JsonArray find(String kind, Map<String, String> p, JsonObject viewer) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject r : records(kind)) {
            JsonObject v = view(kind, r, viewer, subject(p, viewer));
            if (applied(v, p) >= 0 && selected(v, p.get("selection")) && searched(v, p)) found.add(v);
        }
        int offset = (int) Math.min(number(p.get("offset"), 0), found.size());
        found = found.subList(offset, (int) Math.min(found.size(), offset + number(p.get("limit"), found.size())));
        return "1".equals(p.get("categorized")) ? categorized(found) : array(found);
    }

    /** The records that the parameters name (at least one of them must apply). */
    private List<JsonObject> pick(String kind, Map<String, String> p, JsonObject viewer) {
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject r : records(kind)) {
            if (applied(view(kind, r, viewer, subject(p, viewer)), p) > 0) hits.add(r);
        }
        return hits;
    }

    private JsonObject create(String kind, Map<String, String> p, JsonObject viewer) {
        JsonObject r = new JsonObject();
        long id = 0;
        for (JsonObject other : records(kind)) id = Math.max(id, number(str(other, idKey(kind)), 0));
        r.addProperty(idKey(kind), id + 1);
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (!CONTROL.contains(e.getKey())) r.addProperty(e.getKey(), e.getValue());
        }
        if (viewer != null && !r.has("personID")) r.addProperty("personID", str(viewer, "personID"));
        if (!r.has("date")) r.addProperty("date", System.currentTimeMillis() / 1000);
        all(kind).add(r);
        return r;
    }

    /** Updates the records the parameters name, or creates one. */
    private List<JsonObject> bind(String kind, Map<String, String> p, JsonObject viewer) {
        List<JsonObject> hits = pick(kind, p, viewer);
        if (hits.isEmpty()) return one(create(kind, p, viewer));
        for (JsonObject hit : hits) {
            for (Map.Entry<String, String> e : p.entrySet()) {
                if (!CONTROL.contains(e.getKey())) hit.addProperty(e.getKey(), e.getValue());
            }
        }
        return hits;
    }

    /** Sets key to value, or each {key, value} of the JSON array in content. */
    private static List<JsonObject> edit(List<JsonObject> hits, Map<String, String> p) {
        JsonArray changes = new JsonArray();
        if (p.containsKey("content")) {
            changes = new JsonParser().parse(p.get("content")).getAsJsonArray();
        } else if (p.containsKey("key")) {
            JsonObject change = new JsonObject();
            change.addProperty("key", p.get("key"));
            change.addProperty("value", p.get("value"));
            changes.add(change);
        }
        for (JsonObject hit : hits) {
            for (JsonElement change : changes) {
                hit.add(change.getAsJsonObject().get("key").getAsString(), change.getAsJsonObject().get("value"));
            }
        }
        return hits;
    }

    /* -------------------- what the app relies on beyond that -------------------- */

    private JsonArray signIn(Map<String, String> p) {
        String username = p.get("username"), password = p.get("password");
        if (empty(username) || empty(password)) throw new Failure(409, "Empty fields");
        JsonObject person = account(username);
        if (person == null || !password.equals(str(person, "password"))) throw new Failure(401, "Wrong username or password");
        if (str(person, "tokenID").isEmpty()) person.addProperty("tokenID", UUID.randomUUID().toString());
        return array(one(view("person", person, person, null)));
    }

    /** The person whose username or e-mail this is. */
    private JsonObject account(String username) {
        for (JsonObject person : records("person")) {
            if (str(person, "username").equalsIgnoreCase(username) || str(person, "email").equalsIgnoreCase(username)) return person;
        }
        return null;
    }

    /** A new person with a token, named by name or by firstName and lastName. */
    private JsonObject signUp(Map<String, String> p) {
        Map<String, String> fields = new LinkedHashMap<>(p);
        if (empty(fields.get("name"))) {
            fields.put("name", ((p.containsKey("firstName") ? p.get("firstName") : "") + " "
                    + (p.containsKey("lastName") ? p.get("lastName") : "")).trim());
        }
        if (empty(fields.get("username"))) fields.put("username", p.get("email"));
        if (empty(fields.get("name")) || empty(fields.get("username"))) throw new Failure(409, "Empty fields");
        if (!where("person", "username", fields.get("username")).isEmpty()) throw new Failure(406, "Username already exists");
        fields.remove("personID");
        fields.remove("eventID");
        JsonObject person = create("person", fields, null);
        person.addProperty("tokenID", UUID.randomUUID().toString());
        return person;
    }

    /** Checks a person in or out of an event, activity or meeting they are bound to. */
    private JsonArray presence(String links, String ownerID, String personID, boolean in, JsonObject viewer) {
        if (where("person", "personID", personID).isEmpty()) throw new Failure(404, "No such person");
        for (JsonObject link : where(links, idKey(owner(links)), ownerID)) {
            if (!str(link, "personID").equals(personID)) continue;
            if (in && !links.equals("event.person") && str(link, "present").equals("1")) throw new Failure(406, "Already present");
            link.addProperty("present", in ? "1" : "0");
            return array(one(view(links, link, viewer, null)));
        }
        throw links.equals("event.person") ? new Failure(406, "Not on this event's list") : new Failure(403, "Not enrolled");
    }

    /** Who is present (ids), and the counts of the event and of each of its activities. */
    private JsonArray stats(String eventID, String activityID) {
        List<JsonObject> enrolled = where("event.person", "eventID", eventID);
        JsonArray ids = new JsonArray();
        for (JsonObject link : activityID == null ? enrolled : where("activity.person", "activityID", activityID)) {
            if (str(link, "present").equals("1")) ids.add(number(str(link, "personID"), 0));
        }
        JsonArray event = new JsonArray();
        event.add(count("Enrolled", enrolled.size()));
        event.add(count("Present", present(enrolled)));
        JsonArray activity = new JsonArray();
        for (JsonObject a : where("activity", "eventID", eventID)) {
            activity.add(count(str(a, "name"), present(where("activity.person", "activityID", str(a, "activityID")))));
        }
        JsonObject stats = new JsonObject();
        stats.add("ids", ids);
        stats.add("event", event);
        stats.add("activity", activity);
        return array(one(stats));
    }

    /** The event, if the access code it asks for (if any) was given; status otherwise. */
    private JsonObject accessCode(Map<String, String> p, int status) {
        JsonObject event = first("event", "eventID", p.get("eventID"));
        String code = str(event, "accessCode");
        if (!code.isEmpty() && !code.equals(p.get("accessCode"))) throw new Failure(status, "Wrong access code");
        return event;
    }

    /** Enrolls the person in an activity of an event they are enrolled at, while it has room. */
    private JsonArray enrollInActivity(Map<String, String> p, boolean bind, JsonObject viewer) {
        JsonObject activity = first("activity", "activityID", p.get("activityID"));
        String personID = p.get("personID");
        List<JsonObject> links = where("activity.person", "activityID", str(activity, "activityID"));
        JsonObject link = null;
        for (JsonObject l : links) if (str(l, "personID").equals(personID)) link = l;
        if (bind && link == null) {
            boolean atEvent = false;
            for (JsonObject l : where("event.person", "eventID", str(activity, "eventID"))) atEvent |= str(l, "personID").equals(personID);
            if (!atEvent) throw new Failure(403, "Not enrolled at this event");
            long capacity = number(str(activity, "capacity"), 0);
            if (capacity > 0 && links.size() >= capacity) throw new Failure(406, "No vacancies left");
            create("activity.person", p, viewer).addProperty("approved", "1");
        } else if (!bind && link != null) {
            all("activity.person").remove(link);
        }
        return views("activity", one(activity), viewer, p);
    }

    /** Moves an activity (and, with subsequent=1, the later ones of its event) by some minutes. */
    private JsonArray delay(Map<String, String> p, JsonObject viewer) {
        JsonObject activity = first("activity", "activityID", p.get("activityID"));
        long shift = number(p.get("minutes"), 0) * 60, begin = number(str(activity, "dateBegin"), 0);
        List<JsonObject> moved = new ArrayList<>();
        for (JsonObject a : where("activity", "eventID", str(activity, "eventID"))) {
            if (a == activity || ("1".equals(p.get("subsequent")) && number(str(a, "dateBegin"), 0) > begin)) {
                a.addProperty("dateBegin", number(str(a, "dateBegin"), 0) + shift);
                a.addProperty("dateEnd", number(str(a, "dateEnd"), 0) + shift);
                moved.add(a);
            }
        }
        return views("activity", moved, viewer, p);
    }

    /** The caller's messages at an event, with one person when personID is given. */
    private JsonArray chats(Map<String, String> p, JsonObject viewer) {
        String me = str(viewer, "personID"), other = p.get("personID");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject chat : where("chat", "eventID", p.get("eventID"))) {
            String sender = str(chat, "senderID"), receiver = str(chat, "receiverID");
            if ((me.equals(sender) || me.equals(receiver)) && (other == null || other.equals(sender) || other.equals(receiver))) {
                found.add(chat);
            }
        }
        return views("chat", found, viewer, p);
    }

    /* -------------------- answers -------------------- */

    private JsonArray views(String kind, List<JsonObject> records, JsonObject viewer, Map<String, String> p) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : records) out.add(view(kind, r, viewer, subject(p, viewer)));
        return array(out);
    }

    /** A record as the app reads it, seen by viewer and about the person subject. */
    private JsonObject view(String kind, JsonObject r, JsonObject viewer, String subject) {
        if (kind.endsWith(".person")) {
            JsonObject v = person(str(r, "personID"), viewer);
            for (Map.Entry<String, JsonElement> e : r.entrySet()) v.add(e.getKey(), e.getValue());
            return v;
        }
        if (kind.equals("person")) return person(str(r, "personID"), viewer);
        JsonObject v = r.deepCopy();
        String id = str(r, idKey(kind));
        if (store.has(kind + ".person")) {
            List<JsonObject> links = where(kind + ".person", idKey(kind), id);
            for (JsonObject link : links) {
                if (str(link, "personID").equals(subject)) {
                    for (Map.Entry<String, JsonElement> e : link.entrySet()) v.add(e.getKey(), e.getValue());
                }
            }
            v.addProperty("entries", links.size());
        }
        if (AUTHORED.contains(kind)) {
            JsonObject author = person(str(r, "personID"), viewer);
            for (String key : Arrays.asList("name", "image", "headline", "username")) {
                if (!v.has(key) && author.has(key)) v.add(key, author.get(key));
            }
        }
        if (kind.equals("activity")) {
            JsonArray speakers = new JsonArray();
            for (JsonObject speaker : records("speaker")) {
                JsonArray activities = speaker.has("activities") ? speaker.getAsJsonArray("activities") : new JsonArray();
                for (JsonElement a : activities) {
                    if (str(a.getAsJsonObject(), "activityID").equals(id)) speakers.add(speaker.deepCopy());
                }
            }
            v.add("speakers", speakers);
            if (!v.has("tags")) v.add("tags", new JsonArray());
        }
        if (kind.equals("feed")) {
            JsonArray likers = new JsonArray();
            for (JsonObject like : where("feed.like", "feedID", id)) likers.add(person(str(like, "personID"), viewer));
            boolean liked = false;
            for (JsonElement liker : likers) liked |= str(liker.getAsJsonObject(), "personID").equals(str(viewer, "personID"));
            v.addProperty("likes", likers.size());
            v.addProperty("liked", liked ? "1" : "0");
            v.add("peopleLikes", likers);
            v.addProperty("comments", where("feed.comment", "feedID", id).size());
            v.addProperty("shares", where("feed.share", "feedID", id).size());
        }
        return v;
    }

    /** A person without the password, and without the token unless it is the viewer's own. */
    private JsonObject person(String personID, JsonObject viewer) {
        List<JsonObject> people = where("person", "personID", personID);
        JsonObject v = people.isEmpty() ? new JsonObject() : people.get(0).deepCopy();
        v.remove("password");
        if (viewer == null || !str(v, "tokenID").equals(str(viewer, "tokenID"))) v.remove("tokenID");
        return v;
    }

    /** The person asked about: personID when given, else the caller. */
    private static String subject(Map<String, String> p, JsonObject viewer) {
        return p.containsKey("personID") ? p.get("personID") : viewer == null ? null : str(viewer, "personID");
    }

    /**
     * -1 when a parameter contradicts the record, else how many parameters it matched. A record
     * that lists others (activities: [{activityID}]) matches an ID of any of them, and dateBegin
     * and dateEnd ask for records that overlap that time.
     */
    private static int applied(JsonObject v, Map<String, String> p) {
        int n = 0;
        for (Map.Entry<String, String> e : p.entrySet()) {
            String key = e.getKey();
            if (CONTROL.contains(key) || OPTIONS.contains(key)) continue;
            if (key.equals("dateBegin") || key.equals("dateEnd")) {
                long time = number(e.getValue(), 0), begin = number(str(v, "dateBegin"), time), end = number(str(v, "dateEnd"), begin);
                if (key.equals("dateBegin") ? end < time : begin > time) return -1;
                continue;
            }
            List<String> values = new ArrayList<>();
            if (v.has(key)) values.add(str(v, key));
            else for (Map.Entry<String, JsonElement> field : v.entrySet()) {
                if (!field.getValue().isJsonArray()) continue;
                for (JsonElement item : field.getValue().getAsJsonArray()) {
                    if (item.isJsonObject() && item.getAsJsonObject().has(key)) values.add(str(item.getAsJsonObject(), key));
                }
            }
            if (values.isEmpty()) continue;
            if (!values.contains(e.getValue())) return -1;
            n++;
        }
        return n;
    }

    /** selection=all keeps all, enrolled keeps approved ones, a flag's name keeps those set. */
    private static boolean selected(JsonObject v, String selection) {
        if (selection == null) return true;
        if (selection.equals("enrolled")) return str(v, "approved").equals("1");
        return !v.has(selection) || str(v, selection).equals("1");
    }

    private static boolean searched(JsonObject v, Map<String, String> p) {
        String query = p.get("query");
        if (empty(query)) return true;
        for (String key : p.get("queryKey") != null ? Collections.singletonList(p.get("queryKey")) : Arrays.asList("name", "email")) {
            if (str(v, key).toLowerCase().contains(query.toLowerCase())) return true;
        }
        return false;
    }

    /** Sponsors grouped by their category, as sponsor.find&categorized=1 answers. */
    private static JsonArray categorized(List<JsonObject> sponsors) {
        Map<String, JsonArray> groups = new LinkedHashMap<>();
        for (JsonObject sponsor : sponsors) {
            if (!groups.containsKey(str(sponsor, "category"))) groups.put(str(sponsor, "category"), new JsonArray());
            groups.get(str(sponsor, "category")).add(sponsor);
        }
        JsonArray out = new JsonArray();
        for (Map.Entry<String, JsonArray> group : groups.entrySet()) {
            JsonObject category = new JsonObject();
            category.addProperty("category", group.getKey());
            category.addProperty("index", out.size());
            category.add("sponsors", group.getValue());
            out.add(category);
        }
        return out;
    }

    /** A bare array led by {"count": n}, as withoutRoot=true asks. */
    private static JsonArray withCount(JsonArray data) {
        JsonArray out = new JsonArray();
        out.add(count(null, data.size()));
        out.addAll(data);
        return out;
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        return envelope("error", error);
    }

    /* -------------------- store -------------------- */

    private JsonArray all(String kind) {
        if (!store.has(kind)) store.add(kind, new JsonArray());
        return store.getAsJsonArray(kind);
    }

    private List<JsonObject> records(String kind) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : all(kind)) out.add(e.getAsJsonObject());
        return out;
    }

    private List<JsonObject> where(String kind, String key, String value) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : records(kind)) if (str(r, key).equals(value)) out.add(r);
        return out;
    }

    private JsonObject first(String kind, String key, String value) {
        return found(where(kind, key, value)).get(0);
    }

    private static List<JsonObject> found(List<JsonObject> hits) {
        if (hits.isEmpty()) throw new Failure(404, "Not found");
        return hits;
    }

    /** "feed.comment" is keyed by "feedCommentID". */
    private static String idKey(String kind) {
        StringBuilder key = new StringBuilder();
        for (String part : kind.split("\\.")) {
            key.append(key.length() == 0 ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1));
        }
        return key + "ID";
    }

    private static String owner(String links) {
        return links.substring(0, links.length() - ".person".length());
    }

    private static int present(List<JsonObject> links) {
        int n = 0;
        for (JsonObject link : links) if (str(link, "present").equals("1")) n++;
        return n;
    }

    private static JsonObject count(String name, int count) {
        JsonObject o = new JsonObject();
        if (name != null) o.addProperty("name", name);
        o.addProperty("count", count);
        return o;
    }

    private static JsonObject envelope(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static JsonArray array(List<JsonObject> list) {
        JsonArray out = new JsonArray();
        for (JsonObject o : list) out.add(o);
        return out;
    }

    private static List<JsonObject> one(JsonObject o) {
        return new ArrayList<>(Collections.singletonList(o));
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static long number(String s, long def) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    /* -------------------- requests -------------------- */

    /** Query and form parameters; the first value of a name wins. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        decode(exchange.getRequestURI().getRawQuery(), p);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            decode(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void decode(String encoded, Map<String, String> p) throws IOException {
        if (empty(encoded)) return;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            if (!p.containsKey(key)) p.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
