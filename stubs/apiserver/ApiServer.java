/*
 * A stand-in for the app's API server, used by the start and the tests. It listens on 127.0.0.1
 * and answers GET|POST <base>?action=<kind>.<verb>&... in the {"data": [...]} envelope that the
 * app's parsing code reads. Records live in memory, seeded from a JSON file that maps each kind to
 * its records ({"event": [...], "event.person": [...], ...}); what the app sends changes them and
 * later answers read them back. A record of kind "feed.comment" is keyed by "feedCommentID"; a
 * kind "x.person" holds links {xID, personID, ...} that are answered as the person with the link's
 * fields, and whose fields also show on x's records (where these lack them) for the person asked
 * about (approved, present...). What the real server would ask of others (Facebook, LinkedIn,
 * Eventbrite, sending a sign-in code) is kept as records too: see socialSignIn, linkedIn, ticket
 * and sendCode. Files uploaded with file.create are served back at the url it answers, a video's
 * with a thumbnail (see placeholderFrame).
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

import java.awt.image.BufferedImage;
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
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {
    /** Parameters that are never stored in a record. */
    private static final Set<String> CONTROL = new HashSet<>(Arrays.asList("action", "tokenID", "appVersion", "lang", "authorization"));
    /** Parameters that shape an answer instead of picking records. */
    private static final Set<String> OPTIONS = new HashSet<>(Arrays.asList("limit", "offset", "selection", "query",
            "queryKey", "key", "value", "content", "categorized", "tiny", "quickMode", "rawValue", "withoutRoot",
            "mode", "clear", "minutes", "subsequent", "date", "accessCode"));
    /** Fields the app finds a person by instead of a personID. */
    private static final List<String> LOOKUPS = Arrays.asList("email", "qrCode", "nfc", "username");
    /** File names of videos, whose uploads are answered with a thumbnail too. */
    private static final Pattern VIDEO = Pattern.compile("(?i)\\.(mp4|m4v|3gp|3g2|webm|mkv|mov|avi)$");
    /** Kinds whose records show their author's name and picture. */
    private static final Set<String> AUTHORED = new HashSet<>(Arrays.asList("comment", "feed", "feed.comment", "question"));

    private final JsonObject store;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /** The bytes of each uploaded file, by fileID. */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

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
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/files/")) {
            serveFile(exchange, path.split("/")[2]);
            return;
        }
        try {
            Map<String, String> p = params(exchange);
            JsonElement data;
            synchronized (store) {
                data = answer(p);
            }
            // An object is an answer of its own (a stand-in's), sent as it is.
            body = data.isJsonObject() ? data
                    : "true".equals(p.get("withoutRoot")) ? withCount(data.getAsJsonArray()) : envelope("data", data);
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

    /** Keeps the bytes of a file record, served at the url that it is given. */
    private JsonObject serve(JsonObject file, byte[] bytes) {
        files.put(str(file, "fileID"), bytes);
        file.addProperty("url", "https://127.0.0.1:" + port() + "/files/" + str(file, "fileID") + "/" + str(file, "name"));
        return file;
    }

    /** A black 160x90 PNG: the frame answered as the thumbnail of every video. */
    private static byte[] placeholderFrame() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB), "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** GET /files/<fileID>/<name>: the bytes uploaded with file.create. */
    private void serveFile(HttpExchange exchange, String fileID) throws IOException {
        byte[] bytes = files.get(fileID);
        exchange.sendResponseHeaders(bytes == null ? 404 : 200, bytes == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (bytes != null) out.write(bytes);
        }
    }

    private JsonElement answer(Map<String, String> p) {
        String action = p.containsKey("action") ? p.get("action") : "";
        int dot = action.lastIndexOf('.');
        String kind = action.substring(0, Math.max(dot, 0)), verb = action.substring(dot + 1);
        // A crash report may come before anyone signs in, with the placeholder token that the app
        // sends: it is kept whoever sends it, as a crash reporter's endpoint does.
        if (action.equals("error.create")) p.remove("tokenID");
        JsonObject viewer = viewer(p.get("tokenID"));
        boolean personal = kind.equals("person") || kind.endsWith(".person");
        // Binding, dismissing, reading one's own person records and the person.x kinds act on the
        // caller by default.
        boolean mine = viewer != null && !p.containsKey("personID") && (verb.equals("bind") || verb.equals("dismiss")
                || kind.startsWith("person.") || (personal && !verb.equals("find") && Collections.disjoint(p.keySet(), LOOKUPS)));
        if (mine) p.put("personID", str(viewer, "personID"));

        switch (action) {
            case "person.signIn":
                return signIn(p);
            case "person.signInWithCode":
                if (account(p.get("username")) == null) throw new Failure(404, "No such account");
                return signedIn(account(p.get("username")), p.containsKey("code") ? p.get("code") : "");
            case "facebook.signIn":
                return socialSignIn("facebookToken", p);
            case "facebook.update":
                viewer.addProperty("facebookToken", p.get("facebookToken"));
                return views("person", one(viewer), viewer, p);
            case "linkedin.signIn":
                return socialSignIn("linkedInID", p);
            case "linkedin.authorize":
                JsonObject profile = linkedIn("code", p.get("code"));
                profile.addProperty("access_token", UUID.randomUUID().toString());
                JsonObject token = new JsonObject();
                token.add("access_token", profile.get("access_token"));
                return token;
            case "linkedin.get":
                JsonObject me = linkedIn("access_token", p.containsKey("authorization") ? p.get("authorization").replace("Bearer ", "") : null).deepCopy();
                me.remove("code");
                me.remove("access_token");
                return me;
            case "linkedin.update":
                String linkedInID = str(linkedIn("access_token", p.get("linkedInToken")), "id");
                for (JsonObject other : where("person", "linkedInID", linkedInID)) {
                    if (other != viewer) throw new Failure(406, "Already linked to someone else");
                }
                viewer.addProperty("linkedInID", linkedInID);
                viewer.addProperty("linkedIn", "https://www.linkedin.com/in/" + linkedInID);
                return views("person", one(viewer), viewer, p);
            case "person.signUp":
                // A taken username gets a code to sign in with (person.signInWithCode).
                if (account(p.get("username")) != null) sendCode(account(p.get("username")), "email");
            case "person.create":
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
            case "meeting.person.bind":
                // A guest takes a place of the meeting while it has one.
                JsonObject meeting = first("meeting", "meetingID", p.get("meetingID"));
                long places = number(str(meeting, "capacity"), 0);
                if (pick(kind, p, viewer).isEmpty() && places > 0 && where(kind, "meetingID", p.get("meetingID")).size() >= places) {
                    throw new Failure(406, "No place left");
                }
                for (JsonObject guest : bind(kind, p, viewer)) {
                    guest.addProperty("status", "1");
                    if (!guest.has("checkIn")) guest.addProperty("checkIn", "0");
                }
                return views("meeting", one(meeting), viewer, p);
            case "activity.find":
                JsonArray schedule = find(kind, p, viewer);
                // The event's schedule also holds the caller's meetings (as host or guest).
                if (!p.containsKey("sponsorID") && !p.containsKey("personID")) {
                    for (JsonObject m : where("meeting", "eventID", p.get("eventID"))) {
                        boolean takesPart = str(m, "personID").equals(str(viewer, "personID"));
                        for (JsonObject guest : where("meeting.person", "meetingID", str(m, "meetingID"))) {
                            takesPart |= str(guest, "personID").equals(str(viewer, "personID"));
                        }
                        if (takesPart) schedule.add(view("meeting", m, viewer, null));
                    }
                }
                return schedule;
            case "meeting.person.checkIn":
                return presence("meeting.person", p.get("meetingID"), p.get("personID"), true, viewer);
            case "person.favorite.bind":
            case "person.favorite.operate":
            case "person.favorite.dismiss":
                return favorite(p, verb, viewer);
            case "checklog.stats":
                return stats(p.get("eventID"), p.get("activityID"));
            case "lodging.invite.find":
            case "lodging.invite.create":
            case "lodging.invite.confirm":
            case "lodging.person.bind":
                return lodging(action, p, viewer);
            case "lodging.get":
                if (!p.containsKey("lodgingID")) return lodging(action, p, viewer);
                break;
            case "gamification.person.bind":
                // The caller has done the task; an organizer confirms it (confirmed "1").
                for (JsonObject done : bind(kind, p, viewer)) {
                    done.addProperty("done", "1");
                    done.addProperty("dateDone", System.currentTimeMillis() / 1000);
                    if (!done.has("confirmed")) done.addProperty("confirmed", "0");
                }
                return views("gamification", one(first("gamification", "gamificationID", p.get("gamificationID"))), viewer, p);
            case "gamification.ranking":
                return ranking(p.get("eventID"), viewer);
            case "analytics.get":
                return analytics(p.get("eventID"), viewer);
            case "person.badge.clear":
                for (JsonObject badge : pick("person.badge", p, viewer)) badge.addProperty("count", 0);
                return find("person.badge", p, viewer);
            case "person.tag.bind":
                // content: [{tagID}], the caller's tags (replacing theirs with clear=true).
                if ("true".equals(p.get("clear"))) for (JsonObject tag : where("person.tag", "personID", p.get("personID"))) all("person.tag").remove(tag);
                for (JsonElement tag : new JsonParser().parse(p.get("content")).getAsJsonArray()) {
                    Map<String, String> link = new LinkedHashMap<>();
                    link.put("personID", p.get("personID"));
                    link.put("tagID", str(tag.getAsJsonObject(), "tagID"));
                    create("person.tag", link, null);
                }
                return views("person", one(first("person", "personID", p.get("personID"))), viewer, p);
            case "feedback.respond":
                return respondFeedback(p, viewer);
            case "material.create":
                // A material of an activity belongs to its event; one of the event to no activity.
                if (p.containsKey("activityID")) p.put("eventID", str(first("activity", "activityID", p.get("activityID")), "eventID"));
                else p.put("activityID", "0");
                return views("material", one(create("material", p, viewer)), viewer, p);
            case "event.person.get":
                if (!p.containsKey("feedbackID")) break;
                // The person whose answer to that question of an event's form is value.
                JsonObject question = first("feedback", "feedbackID", p.remove("feedbackID"));
                p.put("personID", "");
                for (JsonObject answer : where("feedback.person", "feedbackID", str(question, "feedbackID"))) {
                    if (str(answer, "value").equals(p.get("value"))) p.put("personID", str(answer, "personID"));
                }
                p.put("eventID", str(question, "eventID"));
                break;
            case "activity.person.get":
                // Someone not enrolled in the activity is an empty answer: the scanner reads it so.
                if (pick(kind, p, viewer).isEmpty()) return new JsonArray();
                break;
            case "event.person.voucher":
                return voucher(p.get("eventID"), viewer);
            case "event.person.ticket":
                return ticket(p, viewer);
            case "news.create":
                // To the event, to an activity's people (activityID) or to one person (personID).
                Map<String, String> news = new LinkedHashMap<>(p);
                if (news.containsKey("personID")) news.put("receiverID", news.remove("personID"));
                news.put("senderID", str(viewer, "personID"));
                news.put("senderName", str(viewer, "name"));
                news.put("senderRole", "0");
                for (JsonObject link : where("event.person", "eventID", p.get("eventID"))) {
                    if (str(link, "personID").equals(str(viewer, "personID"))) news.put("senderRole", String.valueOf(number(str(link, "level"), 0)));
                }
                news.put("categoryType", "news");
                news.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                return views("news", one(create("news", news, null)), viewer, p);
            case "question.upvote":
            case "question.downvote":
                // One vote of the caller's, counted on the question (see view).
                p.put("personID", str(viewer, "personID"));
                for (JsonObject vote : pick("question.vote", p, viewer)) all("question.vote").remove(vote);
                if (verb.equals("upvote")) create("question.vote", p, viewer);
                return views("question", one(first("question", "questionID", p.get("questionID"))), viewer, p);
            case "quiz.respond":
                return respond(p, viewer);
            case "feed.report":
            case "feed.comment.report":
                // Kept as a report of the caller's, who no longer finds the post or comment; the
                // answer is the one reported.
                create(action, p, viewer);
                return views(kind, found(pick(kind, p, viewer)), viewer, p);
            case "event.person.print.find":
                JsonArray printed = new JsonArray();
                for (JsonObject print : where("event.person.print", "eventID", p.get("eventID"))) {
                    if (!printed.contains(print.get("personID"))) printed.add(print.get("personID"));
                }
                JsonObject list = new JsonObject();
                list.add("list", printed);
                return array(one(list));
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
                // The file comes base64-encoded, as a form field or as a multipart part (see params).
                byte[] bytes = Base64.getMimeDecoder().decode(p.containsKey("file") ? p.remove("file") : "");
                JsonObject file = serve(create("file", p, viewer), bytes);
                if (VIDEO.matcher(str(file, "name")).find()) {
                    // A video's thumbnail is one of its frames; this server can't decode video, so
                    // it answers a placeholder frame, a file of its own.
                    Map<String, String> frame = new LinkedHashMap<>();
                    frame.put("name", "thumbnail.png");
                    file.addProperty("thumbnail", str(serve(create("file", frame, viewer), placeholderFrame()), "url"));
                }
                return views("file", one(file), viewer, p);
            case "chat.create":
                JsonObject chat = create("chat", p, viewer);
                chat.addProperty("senderID", str(viewer, "personID"));
                chat.addProperty("receiverID", p.get("personID"));
                chat.addProperty("viewed", "0");
                return views("chat", one(chat), viewer, p);
            case "chat.find":
                return chats(p, viewer);
            case "chat.view":
                // The caller has read what personID sent them at the event.
                for (JsonObject message : where("chat", "eventID", p.get("eventID"))) {
                    if (str(message, "senderID").equals(p.get("personID")) && str(message, "receiverID").equals(str(viewer, "personID"))) {
                        message.addProperty("viewed", "1");
                    }
                }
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
            if (applied(v, p) >= 0 && selected(v, p.get("selection"), viewer) && searched(v, p) && addressed(v, viewer)
                    && !reported(kind, r, viewer)) found.add(v);
        }
        found = page(found, p);
        return "1".equals(p.get("categorized")) ? categorized(found) : array(found);
    }

    /** The part of a list that offset and limit ask for. */
    private static List<JsonObject> page(List<JsonObject> found, Map<String, String> p) {
        int offset = (int) Math.min(number(p.get("offset"), 0), found.size());
        return found.subList(offset, (int) Math.min(found.size(), offset + number(p.get("limit"), found.size())));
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

    /**
     * A person with twoFactor "1" is answered without a token until the code sent on the channel
     * asked for (twoFactor) comes back as twoFactorCode.
     */
    private JsonArray signIn(Map<String, String> p) {
        String username = p.get("username"), password = p.get("password");
        if (empty(username) || empty(password)) throw new Failure(409, "Empty fields");
        JsonObject person = account(username);
        if (person == null || !password.equals(str(person, "password"))) throw new Failure(401, "Wrong username or password");
        if (str(person, "twoFactor").equals("1") && !p.containsKey("twoFactorCode")) {
            if (p.containsKey("twoFactor")) sendCode(person, p.get("twoFactor"));
            return array(one(person(str(person, "personID"), null)));
        }
        return signedIn(person, p.get("twoFactorCode"));
    }

    /** The person with their token, if the code (when one is given) is the last one sent to them. */
    private JsonArray signedIn(JsonObject person, String code) {
        if (code != null) {
            List<JsonObject> sent = where("person.code", "personID", str(person, "personID"));
            if (sent.isEmpty() || !code.equals(str(sent.get(sent.size() - 1), "code"))) throw new Failure(403, "Wrong code");
            all("person.code").remove(sent.get(sent.size() - 1));
        }
        if (str(person, "tokenID").isEmpty()) person.addProperty("tokenID", UUID.randomUUID().toString());
        return array(one(view("person", person, person, null)));
    }

    /** "Sends" a sign-in code: it is kept as a person.code record, where a test reads it. */
    private void sendCode(JsonObject person, String channel) {
        Map<String, String> code = new LinkedHashMap<>();
        code.put("personID", str(person, "personID"));
        code.put("channel", channel);
        code.put("code", String.valueOf(100000 + new java.util.Random().nextInt(900000)));
        create("person.code", code, null);
    }

    /**
     * Facebook and LinkedIn can't be asked here: the person is the one that linked the token or
     * profile (facebook.update, linkedin.update), or has the e-mail given, or a new person.
     */
    private JsonArray socialSignIn(String key, Map<String, String> p) {
        if (empty(p.get(key))) throw new Failure(409, "Empty fields");
        List<JsonObject> people = where("person", key, p.get(key));
        if (people.isEmpty() && !empty(p.get("email"))) people = where("person", "email", p.get("email"));
        JsonObject person = people.isEmpty() ? null : people.get(0);
        if (person == null) {
            Map<String, String> fields = new LinkedHashMap<>(p);
            fields.remove("companyID");
            fields.put("name", ((p.containsKey("firstName") ? p.get("firstName") : "") + " "
                    + (p.containsKey("lastName") ? p.get("lastName") : "")).trim());
            if (p.containsKey("email")) fields.put("username", p.get("email"));
            if (p.containsKey("picture")) fields.put("image", fields.remove("picture"));
            if (p.containsKey("publicProfileUrl")) fields.put("linkedIn", fields.remove("publicProfileUrl"));
            person = create("person", fields, null);
        }
        person.addProperty(key, p.get(key));
        return signedIn(person, null);
    }

    /** The LinkedIn profile (a linkedin record) that an authorization code or access token names. */
    private JsonObject linkedIn(String key, String value) {
        List<JsonObject> profiles = where("linkedin", key, value == null ? "" : value);
        if (empty(value) || profiles.isEmpty()) throw new Failure(401, "Unknown LinkedIn " + key);
        return profiles.get(0);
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
        if (account(fields.get("username")) != null) throw new Failure(406, "Username already exists");
        fields.remove("personID");
        fields.remove("eventID");
        JsonObject person = create("person", fields, null);
        person.addProperty("tokenID", UUID.randomUUID().toString());
        return person;
    }

    /**
     * A favourite of the caller's (ownerID) at an event, named by personID or, for a sponsor's
     * lead, by the person's scanned code; it shows as "favorite" on the people the caller reads.
     */
    private JsonArray favorite(Map<String, String> p, String verb, JsonObject viewer) {
        JsonObject person = p.containsKey("code") ? first("person", "qrCode", p.remove("code")) : first("person", "personID", p.get("personID"));
        Map<String, String> key = new LinkedHashMap<>();
        key.put("eventID", p.get("eventID"));
        key.put("personID", str(person, "personID"));
        key.put("ownerID", str(viewer, "personID"));
        p.putAll(key);
        List<JsonObject> links = pick("person.favorite", key, viewer);
        if (!verb.equals("operate")) for (JsonObject link : links) all("person.favorite").remove(link);
        links = verb.equals("bind") ? one(create("person.favorite", p, viewer)) : verb.equals("operate") ? edit(found(links), p) : found(links);
        JsonObject v = person(key.get("personID"), viewer);
        for (Map.Entry<String, JsonElement> e : links.get(0).entrySet()) v.add(e.getKey(), e.getValue());
        return array(one(v));
    }

    /**
     * content: [{feedbackID, value}], the answers of the caller, or of personID when their
     * password is given instead of a token; kept as feedback.person links, read back as "value".
     */
    private JsonArray respondFeedback(Map<String, String> p, JsonObject viewer) {
        JsonObject person = viewer;
        if (person == null) {
            person = first("person", "personID", p.get("personID"));
            if (!str(person, "password").equals(p.get("password"))) throw new Failure(401, "Wrong password");
        }
        List<JsonObject> answered = new ArrayList<>();
        for (JsonElement answer : new JsonParser().parse(p.get("content")).getAsJsonArray()) {
            Map<String, String> link = new LinkedHashMap<>();
            link.put("feedbackID", str(answer.getAsJsonObject(), "feedbackID"));
            link.put("personID", str(person, "personID"));
            for (JsonObject old : pick("feedback.person", link, person)) all("feedback.person").remove(old);
            link.put("value", str(answer.getAsJsonObject(), "value"));
            create("feedback.person", link, null);
            answered.add(first("feedback", "feedbackID", link.get("feedbackID")));
        }
        return views("feedback", answered, person, p);
    }

    /** The people with points for the event's tasks that were confirmed, most first. */
    private JsonArray ranking(String eventID, JsonObject viewer) {
        Map<String, Long> points = new LinkedHashMap<>();
        for (JsonObject task : where("gamification", "eventID", eventID)) {
            for (JsonObject done : where("gamification.person", "gamificationID", str(task, "gamificationID"))) {
                if (str(done, "confirmed").equals("1")) points.merge(str(done, "personID"), number(str(task, "points"), 0), Long::sum);
            }
        }
        List<JsonObject> people = new ArrayList<>();
        for (Map.Entry<String, Long> e : points.entrySet()) {
            people.add(person(e.getKey(), viewer));
            people.get(people.size() - 1).addProperty("points", e.getValue());
        }
        return array(most(people, "points"));
    }

    /** analytics.get (page peopleRanking): the event's people by the share of its activities they attended. */
    private JsonArray analytics(String eventID, JsonObject viewer) {
        List<JsonObject> activities = where("activity", "eventID", eventID), people = new ArrayList<>();
        for (JsonObject enrolled : where("event.person", "eventID", eventID)) {
            int attended = 0;
            for (JsonObject activity : activities) {
                for (JsonObject link : where("activity.person", "activityID", str(activity, "activityID"))) {
                    if (str(link, "personID").equals(str(enrolled, "personID")) && str(link, "present").equals("1")) attended++;
                }
            }
            people.add(person(str(enrolled, "personID"), viewer));
            people.get(people.size() - 1).addProperty("engagement", activities.isEmpty() ? 0 : (double) attended / activities.size());
        }
        JsonObject analytics = new JsonObject();
        analytics.add("ranking", array(most(people, "engagement")));
        return array(one(analytics));
    }

    private static List<JsonObject> most(List<JsonObject> people, String key) {
        people.sort((a, b) -> Double.compare(b.get(key).getAsDouble(), a.get(key).getAsDouble()));
        return people;
    }

    /** The caller's voucher at an event: their ticket, and the flights, shuttles and lodging kept for them. */
    private JsonArray voucher(String eventID, JsonObject viewer) {
        String me = str(viewer, "personID");
        JsonObject voucher = null;
        for (JsonObject link : where("event.person", "eventID", eventID)) {
            if (str(link, "personID").equals(me)) voucher = view("event.person", link, viewer, me);
        }
        if (voucher == null) throw new Failure(403, "Not enrolled");
        for (String kind : Arrays.asList("flight", "shuttle")) {
            JsonArray items = new JsonArray();
            for (JsonObject item : where(kind, "eventID", eventID)) if (str(item, "personID").equals(me)) items.add(item);
            voucher.add(kind, items);
        }
        JsonArray lodging = new JsonArray();
        if (lodgingOf(eventID, me) != null) lodging.add(lodgingOf(eventID, me));
        voucher.add("lodging", lodging);
        return array(one(voucher));
    }

    /**
     * Rooms (lodging) of an event shared by its people: a lodging.person link is confirmed "1",
     * or "0" while it is an invitation. A person holds one confirmed room at an event.
     */
    private JsonArray lodging(String action, Map<String, String> p, JsonObject viewer) {
        String me = str(viewer, "personID");
        if (action.equals("lodging.get")) {
            boolean atEvent = false;
            for (JsonObject link : where("event.person", "eventID", p.get("eventID"))) atEvent |= str(link, "personID").equals(p.get("personID"));
            if (!atEvent) throw new Failure(403, "Not enrolled at this event");
            JsonObject held = lodgingOf(p.get("eventID"), p.get("personID"));
            return held == null ? new JsonArray() : views("lodging", one(held), viewer, p);
        }
        if (action.equals("lodging.invite.find")) {
            List<JsonObject> invited = new ArrayList<>();
            for (JsonObject room : where("lodging", "eventID", p.get("eventID"))) {
                JsonObject link = roomLink(room, me);
                if (link != null && str(link, "confirmed").equals("0")) invited.add(room);
            }
            return views("lodging", invited, viewer, p);
        }
        if (action.equals("lodging.invite.create")) {
            // The server picks a room with places for both.
            if (lodgingOf(p.get("eventID"), me) != null || lodgingOf(p.get("eventID"), p.get("personID")) != null) {
                throw new Failure(409, "Already has a room");
            }
            for (JsonObject room : where("lodging", "eventID", p.get("eventID"))) {
                if (number(str(room, "capacity"), 0) - where("lodging.person", "lodgingID", str(room, "lodgingID")).size() < 2) continue;
                join(room, me, "1");
                join(room, p.get("personID"), "0");
                return views("lodging", one(room), viewer, p);
            }
            throw new Failure(406, "No room with vacancy");
        }
        // lodging.invite.confirm and lodging.person.bind
        JsonObject room = first("lodging", "lodgingID", p.get("lodgingID"));
        JsonObject link = roomLink(room, me);
        int confirmed = 0;
        for (JsonObject l : where("lodging.person", "lodgingID", str(room, "lodgingID"))) if (str(l, "confirmed").equals("1")) confirmed++;
        if (action.equals("lodging.invite.confirm") && link == null) throw new Failure(404, "Not invited");
        if (lodgingOf(str(room, "eventID"), me) != null) throw new Failure(406, "Already has a room");
        long capacity = number(str(room, "capacity"), 0);
        if (link == null ? where("lodging.person", "lodgingID", str(room, "lodgingID")).size() >= capacity : confirmed >= capacity) {
            throw new Failure(409, "Room full");
        }
        join(room, me, "1");
        return views("lodging", one(room), viewer, p);
    }

    /** The room of the event where the person is confirmed, or null. */
    private JsonObject lodgingOf(String eventID, String personID) {
        for (JsonObject room : where("lodging", "eventID", eventID)) {
            JsonObject link = roomLink(room, personID);
            if (link != null && str(link, "confirmed").equals("1")) return room;
        }
        return null;
    }

    private JsonObject roomLink(JsonObject room, String personID) {
        for (JsonObject link : where("lodging.person", "lodgingID", str(room, "lodgingID"))) {
            if (str(link, "personID").equals(personID)) return link;
        }
        return null;
    }

    private void join(JsonObject room, String personID, String confirmed) {
        JsonObject link = roomLink(room, personID);
        if (link == null) {
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("lodgingID", str(room, "lodgingID"));
            fields.put("personID", personID);
            link = create("lodging.person", fields, null);
        }
        link.addProperty("confirmed", confirmed);
    }

    /**
     * Eventbrite can't be asked here: its tickets are ticket records of the event (status "placed"
     * once paid), named by the authorization code (ebCode) or token (ebToken) the app got from
     * Eventbrite, or else the caller's own. A ticket is the first caller's; 406 for anyone else.
     */
    private JsonArray ticket(Map<String, String> p, JsonObject viewer) {
        String me = str(viewer, "personID"), code = p.get("ebCode"), token = p.get("ebToken");
        for (JsonObject ticket : where("ticket", "eventID", p.get("eventID"))) {
            boolean named = empty(code) && empty(token) ? str(ticket, "personID").equals(me)
                    : str(ticket, "ebCode").equals(code) || str(ticket, "ebToken").equals(token);
            if (!named) continue;
            if (!str(ticket, "personID").isEmpty() && !str(ticket, "personID").equals(me)) throw new Failure(406, "Ticket in use");
            ticket.addProperty("personID", me);
            if (str(ticket, "ebToken").isEmpty()) ticket.addProperty("ebToken", UUID.randomUUID().toString());
            return array(one(ticket));
        }
        return new JsonArray();
    }

    /**
     * Records the caller's answer to a quiz of an activity they are enrolled in; an organizer of
     * the event (level with the admin bit 4) can't answer, and each person answers once.
     */
    private JsonArray respond(Map<String, String> p, JsonObject viewer) {
        JsonObject quiz = first("quiz", "quizID", p.get("quizID"));
        JsonObject activity = first("activity", "activityID", str(quiz, "activityID"));
        String me = str(viewer, "personID");
        for (JsonObject link : where("event.person", "eventID", str(activity, "eventID"))) {
            if (str(link, "personID").equals(me) && (number(str(link, "level"), 0) & 4) != 0) throw new Failure(401, "Organizers can't answer");
        }
        boolean enrolled = false;
        for (JsonObject link : where("activity.person", "activityID", str(activity, "activityID"))) enrolled |= str(link, "personID").equals(me);
        if (!enrolled) throw new Failure(403, "Not enrolled");
        for (JsonObject answer : where("quiz.answer", "quizID", str(quiz, "quizID"))) {
            if (str(answer, "personID").equals(me)) throw new Failure(406, "Already answered");
        }
        create("quiz.answer", p, viewer);
        return views("quiz", one(quiz), viewer, p);
    }

    /**
     * Checks a person in or out of an event, activity or meeting (flag checkIn) they are bound to;
     * the event's and activity's answers carry who is present now (ids).
     */
    private JsonArray presence(String links, String ownerID, String personID, boolean in, JsonObject viewer) {
        if (where("person", "personID", personID).isEmpty()) throw new Failure(404, "No such person");
        String flag = links.equals("meeting.person") ? "checkIn" : "present";
        for (JsonObject link : where(links, idKey(owner(links)), ownerID)) {
            if (!str(link, "personID").equals(personID)) continue;
            // A registration still waiting for approval is not on the event's list.
            if (links.equals("event.person") && str(link, "approved").equals("0")) break;
            if (in && !links.equals("event.person") && str(link, flag).equals("1")) throw new Failure(406, "Already present");
            link.addProperty(flag, in ? "1" : "0");
            JsonObject v = view(links, link, viewer, null);
            if (!links.equals("meeting.person")) {
                v.add("ids", stats(str(first(owner(links), idKey(owner(links)), ownerID), "eventID"),
                        links.equals("activity.person") ? ownerID : null).get(0).getAsJsonObject().get("ids"));
            }
            return array(one(v));
        }
        throw links.equals("event.person") ? new Failure(406, "Not on this event's list") : new Failure(403, "Not enrolled");
    }

    /** Who is present (ids), and the counts of the event and of each of its activities. */
    private JsonArray stats(String eventID, String activityID) {
        List<JsonObject> enrolled = where("event.person", "eventID", eventID);
        JsonArray ids = new JsonArray();
        for (JsonObject link : activityID == null ? enrolled : where("activity.person", "activityID", activityID)) {
            if (str(link, "present").equals("1")) ids.add(str(link, "personID"));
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

    /**
     * The caller's messages at an event with one person (personID), newest first; without
     * personID, one entry per person they talk with: the person, the last message (lastChat) and
     * how many of that person's messages are unread.
     */
    private JsonArray chats(Map<String, String> p, JsonObject viewer) {
        String me = str(viewer, "personID"), other = p.get("personID");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject chat : where("chat", "eventID", p.get("eventID"))) {
            String sender = str(chat, "senderID"), receiver = str(chat, "receiverID");
            if ((me.equals(sender) || me.equals(receiver)) && (other == null || other.equals(sender) || other.equals(receiver))) {
                found.add(0, chat);
            }
        }
        if (other != null) return array(page(found, p));
        Map<String, JsonObject> talks = new LinkedHashMap<>();
        for (JsonObject chat : found) {
            String person = str(chat, "senderID").equals(me) ? str(chat, "receiverID") : str(chat, "senderID");
            if (!talks.containsKey(person)) {
                talks.put(person, person(person, viewer));
                talks.get(person).add("lastChat", chat);
                talks.get(person).addProperty("unreadMessages", 0);
            }
            if (str(chat, "senderID").equals(person) && !str(chat, "viewed").equals("1")) {
                talks.get(person).addProperty("unreadMessages", talks.get(person).get("unreadMessages").getAsInt() + 1);
            }
        }
        return array(page(new ArrayList<>(talks.values()), p));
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
            if (kind.equals("list.person")) {
                // Whether the person is (still) enrolled at the list's event.
                v.addProperty("enrolled", 0);
                for (JsonObject link : where("event.person", "eventID", str(first("list", "listID", str(r, "listID")), "eventID"))) {
                    if (str(link, "personID").equals(str(r, "personID")) && str(link, "approved").equals("1")) v.addProperty("enrolled", 1);
                }
            }
            return v;
        }
        if (kind.equals("person")) return person(str(r, "personID"), viewer);
        JsonObject v = r.deepCopy();
        String id = str(r, idKey(kind));
        if (store.has(kind + ".person")) {
            List<JsonObject> links = where(kind + ".person", idKey(kind), id);
            for (JsonObject link : links) {
                if (str(link, "personID").equals(subject)) {
                    for (Map.Entry<String, JsonElement> e : link.entrySet()) if (!r.has(e.getKey())) v.add(e.getKey(), e.getValue());
                }
            }
            v.addProperty("entries", links.size());
            // An activity with no room left can't be enrolled in (the app shows it as full).
            long capacity = number(str(r, "capacity"), 0);
            if (kind.equals("activity") && capacity > 0 && links.size() >= capacity) v.addProperty("mayEnroll", "0");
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
            if (!v.has("placeID")) v.addProperty("placeID", 0);
        }
        if ((kind.equals("activity") || kind.equals("material")) && !v.has("tags")) v.add("tags", new JsonArray());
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
            // A post written in the app is a native one.
            if (!v.has("type")) v.addProperty("type", "feed");
        }
        if (kind.equals("meeting") || kind.equals("lodging")) {
            // Their people, with each one's link (status and checkIn; confirmed).
            JsonArray people = new JsonArray();
            int confirmed = 0;
            for (JsonObject link : where(kind + ".person", idKey(kind), id)) {
                JsonObject person = view(kind + ".person", link, viewer, null);
                if (kind.equals("meeting")) {
                    // As the meeting's page lists its guests.
                    person.add("personName", person.get("name"));
                    person.add("personImage", person.get("image"));
                    if (!person.has("checkIn")) person.addProperty("checkIn", "0");
                }
                people.add(person);
                if (str(link, "confirmed").equals("1") && str(link, "personID").equals(str(viewer, "personID"))) confirmed++;
            }
            long capacity = number(str(r, "capacity"), 0);
            v.add(kind.equals("meeting") ? "guests" : "people", people);
            v.addProperty("maySubscribe", capacity == 0 || people.size() < capacity ? "1" : "0");
            v.addProperty("subscriptions", people.size());
            v.addProperty("enrolled", confirmed > 0 ? "1" : "0");
        }
        if (kind.equals("question")) {
            // The votes that the record holds plus those cast here (question.vote).
            boolean upvoted = false;
            for (JsonObject vote : where("question.vote", "questionID", id)) upvoted |= str(vote, "personID").equals(str(viewer, "personID"));
            v.addProperty("votes", number(str(r, "votes"), 0) + where("question.vote", "questionID", id).size());
            v.addProperty("upvoted", upvoted ? "1" : "0");
        }
        if (kind.equals("quiz")) {
            // Its options, how many chose each, and the caller's answer.
            String answer = "0";
            for (JsonObject a : where("quiz.answer", "quizID", id)) if (str(a, "personID").equals(str(viewer, "personID"))) answer = str(a, "quizOptionID");
            JsonArray options = new JsonArray(), results = new JsonArray();
            for (JsonObject option : where("quiz.option", "quizID", id)) {
                JsonObject o = option.deepCopy();
                if (!o.has("image")) o.addProperty("image", "");
                options.add(o);
                JsonObject result = count(null, where("quiz.answer", "quizOptionID", str(option, "quizOptionID")).size());
                result.add("quizOptionID", option.get("quizOptionID"));
                results.add(result);
            }
            v.add("options", options);
            v.add("results", results);
            v.addProperty("hasAnswered", answer.equals("0") ? "0" : "1");
            v.addProperty("personAnswer", answer);
        }
        if (kind.equals("feedback") && !v.has("value")) v.addProperty("value", "");
        if (kind.equals("gamification")) {
            // Not yet done by the person asked about.
            for (String key : Arrays.asList("done", "confirmed", "dateDone", "dateConfirmed")) if (!v.has(key)) v.addProperty(key, 0);
        }
        return v;
    }

    /** A person without the password, and without the token unless it is the viewer's own. */
    private JsonObject person(String personID, JsonObject viewer) {
        List<JsonObject> people = where("person", "personID", personID);
        JsonObject v = people.isEmpty() ? new JsonObject() : people.get(0).deepCopy();
        v.remove("password");
        if (viewer == null || !str(v, "tokenID").equals(str(viewer, "tokenID"))) {
            v.remove("tokenID");
            v.remove("facebookToken");
        }
        if (!v.has("image")) v.addProperty("image", "");
        JsonArray tags = new JsonArray();
        for (JsonObject tag : where("person.tag", "personID", personID)) tags.addAll(array(where("tag", "tagID", str(tag, "tagID"))));
        if (tags.size() > 0 || !v.has("tags")) v.add("tags", tags);
        for (JsonObject favorite : where("person.favorite", "personID", personID)) {
            if (str(favorite, "ownerID").equals(str(viewer, "personID"))) v.addProperty("favorite", "1");
        }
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
            // A person without the code, card or address asked for is not the one found by it.
            if (values.isEmpty() && LOOKUPS.contains(key) && v.has("personID")) return -1;
            if (values.isEmpty()) continue;
            if (!values.contains(e.getValue())) return -1;
            n++;
        }
        return n;
    }

    /**
     * selection=all keeps all, enrolled keeps approved ones, approved+me also the caller's own, a
     * flag's name keeps those set.
     */
    private static boolean selected(JsonObject v, String selection, JsonObject viewer) {
        if (selection == null) return true;
        if (selection.equals("enrolled")) return str(v, "approved").equals("1");
        if (selection.equals("approved+me")) return selected(v, "approved", viewer) || str(v, "personID").equals(str(viewer, "personID"));
        return !v.has(selection) || str(v, selection).equals("1");
    }

    /** A record with a receiverID (a message to one person) is seen by its sender and receiver only. */
    private static boolean addressed(JsonObject v, JsonObject viewer) {
        String receiver = str(v, "receiverID"), me = str(viewer, "personID");
        return receiver.isEmpty() || viewer == null || receiver.equals(me) || str(v, "senderID").equals(me);
    }

    /** Whether the caller reported this record (feed.report, feed.comment.report). */
    private boolean reported(String kind, JsonObject r, JsonObject viewer) {
        if (!store.has(kind + ".report")) return false;
        for (JsonObject report : where(kind + ".report", idKey(kind), str(r, idKey(kind)))) {
            if (str(report, "personID").equals(str(viewer, "personID"))) return true;
        }
        return false;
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
        } else if (type != null && type.startsWith("multipart/form-data")) {
            // Each part is kept base64-encoded under its name (ISO-8859-1 keeps the bytes as they are).
            String body = new String(read(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
            for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
                int start = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
                if (start < 0 || !name.find() || name.start() > start) continue;
                byte[] content = part.substring(start + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                p.putIfAbsent(name.group(1), Base64.getEncoder().encodeToString(content));
            }
        } else if (type != null && type.startsWith("application/json")) {
            // A JSON body (a crash report) gives its fields, the nested ones as JSON text.
            JsonObject json = new JsonParser().parse(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                p.putIfAbsent(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
            }
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null) p.put("authorization", authorization);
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
