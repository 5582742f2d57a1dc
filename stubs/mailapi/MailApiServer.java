/*
 * Keeps all state in memory, read from the data file when a server is built: accounts, sessions,
 * per-session unlocked folders and ad hit counts. start() first stops any running server and
 * builds a new handler, so all of that state goes back to the file's contents on each start. Each
 * request runs under the handler's lock, so requests are answered one at a time.
 */
package mailapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the mail API, the push server and the ad server the app talks to. It listens on
 * 127.0.0.1 only and keeps the accounts of stubs/mailapi/mailbox.json in memory (changes are not
 * written back). Start: main(port [, data file]) or start(port) / stop() in process.
 *
 * <p>Requests: GET or POST; parameters in the query, a form-encoded body or a multipart body (file
 * parts become attachments / the avatar). Repeated parameters ("id") give lists. The session token
 * from sign-in goes in the cookie "Mpop=TOKEN" or the parameter "access_token". Device parameters
 * and md5_signature are ignored.
 *
 * <p>Replies of api/v1/...: HTTP 200 with {"status":S,"body":B}. S=200 done (B below); S=403 with
 * B "token" (no or unknown session), "user" (wrong login or password at sign-in, or an "email"
 * parameter naming another or no account), "folder" (the folder is password-protected and not
 * unlocked in this session); S=400 with B {"param":"reason"} for a bad parameter; S=404 with B
 * "message" or "folder" for an unknown id. cgi-bin/... reply as the legacy web handlers: a JSON
 * array whose [2] is {"Error":"","ShowSecurityImage":0,...}; with no session they answer HTTP 403.
 *
 * <p>Data: folder ids 0 inbox, 950 spam, 500000 sent, 500001 drafts, 500002 bin, 500009 archive,
 * others user folders; -2 (all unread) and -3 (all flagged) list across folders. Message ids are
 * strings. Addresses are "Name &lt;email&gt;" strings, several joined with ", ". Dates are unix
 * seconds. A header H is {"id","folder","subject","from","to","cc","date","snippet","unread",
 * "flagged","replied","forwarded","priority","attach_count"}. A folder F is {"id","name","parent",
 * "messages","unread","protected"}. A filter R is {"id","name","from":[addresses or parts],
 * "folder","read"}: mail delivered here from a matching sender goes to "folder", read if "read".
 *
 * <pre>
 * path (session needed unless marked *)      parameters                      body B of status 200
 * api/v1/auth/login *                       login, password                 {"token","email"}
 * api/v1/auth/logout                        -                               "ok"  (ends this session)
 * api/v1/auth/sessions/terminate            -                               {"terminated":n} (ends the other sessions)
 * api/v1/folders/list                       -                               [F...]
 * api/v1/folders/add                        name, parent?, password?        {"id"}   400 {"name":"exists"}
 * api/v1/folders/edit                       id, name                        F        400 {"id":"system"}
 * api/v1/folders/delete                     id                              {"id"}   (its mail goes to the bin)
 * api/v1/folders/clear                      id                              {"removed":n}
 * api/v1/folders/login                      id, password                    {"id"}   400 {"password":"invalid"}
 * api/v1/folders/logins/clear               -                               "ok"  (locks all folders again)
 * api/v1/messages/list                      folder, offset=0, count=60      {"total","messages":[H...]} newest first
 * api/v1/messages/get                       id                              H + {"reply_to","body_html","body_plain",
 *                                                                           "attachments":[{"id","name","type","size"}],
 *                                                                           "link_group","link_due_date","links":[{"name",
 *                                                                           "size","url"}] (the group's files, no file ids),
 *                                                                           "cloud":[{"name","size","path"}]}
 * api/v1/messages/attach                    id (MESSAGE_ATTACH, as get numbers them)  the file itself; HTTP 404 if none,
 *                                           403 "folder" when locked, 403 with no session
 * api/v1/messages/links                     uid                             [{"name","size","file_id","url"}] the files of
 *                                                                           the account's link group (urls: cloud/get/...)
 * api/v1/cloud/url                          -                               {"url"} where cloud files are got (cloud/get)
 * cloud/get/PATH *                          -                               the cloud file at PATH (HTTP 404 if none)
 * api/v1/messages/search                    q_query ("*" all), q_flag, q_read (2 yes, 1 no), q_from, q_to,
 *                                           q_subj, offset=0, count=60      {"total","messages":[H...]}
 *                                                                           (spam, bin and locked folders left out)
 * api/v1/messages/mark                      id..., flagged=0|1?, unread=0|1?  {"updated":n}
 * api/v1/messages/move                      id..., folder                   {"moved":n} (moving bin to bin deletes)
 * api/v1/messages/spam                      id..., spam=1|0                 {"moved":n} (to spam 950 / inbox 0)
 * api/v1/suggest/people                     folder...? (all)                [{"name","email"}] most frequent first
 * api/v1/suggest/labels                     q                               [{"text","count"}] subjects holding q
 * api/v1/contacts/list                      -                               [{"name","email","phone"}]
 * api/v1/filters/list                       -                               [R...]
 * api/v1/filters/add                        filter (R as JSON, no id)       {"id"}   400 "over_limit"
 * api/v1/filters/edit                       filter (R as JSON with id)      {"id"}   400 {"id":"invalid"}
 * api/v1/filters/delete                     id... (id or name)              {"deleted":n}
 * api/v1/filters/exists                     filter (R as JSON)              {"exists","id"} another filter with a same sender
 * api/v1/user/get                           -                               P = {"email","first_name","last_name","phone","avatar"}
 * api/v1/user/name/edit                     first_name, last_name           P
 * api/v1/user/avatar/upload                 multipart file part             P   400 {"avatar":"invalid"} (no PNG, JPEG or GIF)
 * api/v1/user/avatar *                      email                           the image (HTTP 404 if none)
 * api/v1/tokens/send                        phone, target (delete_account|check_phone|change_phone), name?
 *                                                                           {"sent_to"}  400 {"phone":"invalid"}
 *                                           (the code is the account's sms_code; it is printed, not sent)
 * api/v1/tokens/check                       reg_token, lang                 the phone checked
 * api/v1/user/mobile/phone/change/confirm-current   email, lang             {"phone"}
 * api/v1/user/mobile/phone/change           reg_token, phone (new)          {"sent_to"} (a code goes to the new phone)
 * api/v1/user/mobile/phone/change/confirm   reg_token, phone (new)          {"phone"} (the new phone is set)
 * api/v1/user/delete                        -                               {"phone"} (where the code may be sent)
 * api/v1/user/delete/confirm                reg_token                       "deleted" (account and sessions removed)
 *                                           a wrong or unsent code: 400 {"reg_token.value":"invalid"}
 * api/v1/push/settings *                    settings = [{"email","enabled","push_token"}]  {"saved":n}
 * api/v1/push/token/check *                 push_token                      {"same"} true when an account holds it
 * mail_filter * (push host)                 -                               raw JSON array of service sender domains
 * cgi-bin/sentmsg                           to, cc?, bcc?, subject, body, html=1?, draft=1?, draft_id?,
 *                                           reply_id?, forward_id?, file parts?, forward_attach...? (files of
 *                                           forward_id to copy, numbered as messages/attach numbers them)
 *     stores the mail in sent (or drafts when draft=1, replacing draft_id), puts a copy in the inbox
 *     of each local recipient (through their filters), marks reply_id replied / forward_id forwarded;
 *     ["AjaxResponse","OK",{"Error":"","ShowSecurityImage":0,"MessageId"}], no recipient: "Error" set
 * cgi-bin/spamabuse                         id..., folder, spamabuse, spam, delorig, toblacklist, confirm
 *     moves the ids to spam (950); ["AjaxResponse","OK",{"Error":""}]
 * api/v1/ads/chunk *                        -                               {"mgslist":{banners,settings,statistics}}
 *                                                                           (AdvertisingFactory JSON; URLs on this server)
 * ads/stat *                                banner, type                    counts the hit; text "ok"
 * ads/click *                               banner                          counts; HTTP 302 to ads/stat?...type=click
 * ads/icon *                                banner                          PNG
 * ads/stats *                               -                               {"banner:type":hits} (raw JSON)
 * </pre>
 */
public class MailApiServer implements HttpHandler {

    public static final String DATA_FILE = "stubs/mailapi/mailbox.json";

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    private static final List<Long> SYSTEM_FOLDERS = Arrays.asList(0L, 950L, 500000L, 500001L, 500002L, 500009L);
    private static final long SPAM = 950L, SENT = 500000L, DRAFTS = 500001L, BIN = 500002L;

    private static HttpServer sServer;

    private final Map<String, Map<String, Object>> accounts = new LinkedHashMap<String, Map<String, Object>>();
    private final Map<String, String> sessions = new HashMap<String, String>();
    private final Map<String, Set<Long>> unlocked = new HashMap<String, Set<Long>>();
    private final Map<String, Integer> adHits = new TreeMap<String, Integer>();
    private final Map<String, Object> data;
    private long nextId;

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: MailApiServer PORT [DATA_FILE]");
            System.exit(2);
        }
        start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : DATA_FILE);
        System.out.println("mail API stand-in on http://127.0.0.1:" + args[0]);
    }

    public static void start(int port) throws IOException {
        start(port, DATA_FILE);
    }

    public static synchronized void start(int port, String dataFile) throws IOException {
        stop();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new MailApiServer(dataFile));
        server.start();
        sServer = server;
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }

    MailApiServer(String dataFile) throws IOException {
        data = map(Json.parse(new String(Files.readAllBytes(Paths.get(dataFile)), UTF8)));
        for (Object a : list(data.get("accounts"))) {
            Map<String, Object> account = map(a);
            accounts.put(str(account, "email").toLowerCase(), account);
            for (Map<String, Object> m : maps(account, "messages")) {
                nextId = Math.max(nextId, Long.parseLong(str(m, "id")));
                List<Map<String, Object>> files = maps(m, "attachments");
                for (int i = 0; i < files.size(); i++) {
                    files.get(i).put("id", String.valueOf(i + 1));
                    files.get(i).put("bytes", str(files.get(i), "data").getBytes(UTF8));
                }
            }
        }
    }

    // ---- HTTP

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req req = read(ex);
            synchronized (this) {
                reply = route(req);
            }
        } catch (BadParam e) {
            reply = status(400, obj(e.getMessage(), "invalid"));
        } catch (RuntimeException e) {
            reply = status(400, obj("request", String.valueOf(e.getMessage())));
        }
        if (reply.location != null) {
            ex.getResponseHeaders().set("Location", reply.location);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = ex.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    private Reply route(Req req) {
        String p = req.path;
        switch (p) {
            case "api/v1/auth/login": return login(req);
            case "api/v1/user/avatar": {
                Map<String, Object> account = accounts.get(String.valueOf(req.p("email")).toLowerCase());
                Object avatar = account == null ? null : account.get("avatar");
                return avatar == null ? text(404, "")
                        : new Reply(200, str(map(avatar), "type"), (byte[]) map(avatar).get("bytes"));
            }
            case "api/v1/push/settings": return pushSettings(req);
            case "api/v1/push/token/check": {
                boolean same = false;
                for (Map<String, Object> account : accounts.values()) {
                    same |= account.get("push") != null && req.p("push_token") != null
                            && req.p("push_token").equals(map(account.get("push")).get("push_token"));
                }
                return ok(obj("same", same));
            }
            case "mail_filter": return json(Json.write(data.get("push_services")));
            case "api/v1/ads/chunk":
                return json("{\"status\":200,\"body\":{\"mgslist\":"
                        + Json.write(data.get("ads")).replace("{base}", "http://" + req.host) + "}}");
            case "ads/stat": count(adHits, req.p("banner") + ":" + req.p("type")); return text(200, "ok");
            case "ads/click": {
                count(adHits, req.p("banner") + ":redirect");
                Reply reply = text(302, "");
                reply.location = "http://" + req.host + "/ads/stat?banner=" + enc(req.p("banner")) + "&type=click";
                return reply;
            }
            case "ads/icon": return new Reply(200, "image/png", Base64.getDecoder().decode(str(data, "ads_icon")));
            case "ads/stats": return json(Json.write(adHits));
            default:
        }
        if (p.startsWith("cloud/get/")) {
            Object file = map(data.get("cloud")).get(p.substring("cloud/get/".length()));
            return file == null ? text(404, "") : new Reply(200, str(map(file), "type"), str(map(file), "data").getBytes(UTF8));
        }
        String email = req.token == null ? null : sessions.get(req.token);
        Map<String, Object> acc = email == null ? null : accounts.get(email);
        if (acc == null) {
            return p.startsWith("cgi-bin/") || p.equals("api/v1/messages/attach") ? text(403, "") : status(403, "token");
        }
        if (req.p("email") != null && !req.p("email").equalsIgnoreCase(email)) {
            return status(403, "user");
        }
        Set<Long> open = unlocked.get(req.token);
        switch (p) {
            case "api/v1/auth/logout":
                sessions.remove(req.token);
                unlocked.remove(req.token);
                return ok("ok");
            case "api/v1/auth/sessions/terminate": {
                int n = 0;
                for (Iterator<Map.Entry<String, String>> it = sessions.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, String> e = it.next();
                    if (e.getValue().equals(email) && !e.getKey().equals(req.token)) {
                        it.remove();
                        unlocked.remove(e.getKey());
                        n++;
                    }
                }
                return ok(obj("terminated", n));
            }
            case "api/v1/folders/list": {
                List<Object> out = new ArrayList<Object>();
                for (Map<String, Object> f : maps(acc, "folders")) {
                    out.add(folderOut(acc, f));
                }
                return ok(out);
            }
            case "api/v1/folders/add": return addFolder(req, acc);
            case "api/v1/folders/edit":
            case "api/v1/folders/delete":
            case "api/v1/folders/clear":
            case "api/v1/folders/login": return folderOp(req, acc, p.substring(p.lastIndexOf('/') + 1));
            case "api/v1/folders/logins/clear":
                unlocked.remove(req.token);
                return ok("ok");
            case "api/v1/messages/list": {
                long folder = num(req, "folder", 0);
                if (folder >= 0 && folder(acc, folder) == null) {
                    return status(404, "folder");
                }
                if (locked(acc, open, folder)) {
                    return status(403, "folder");
                }
                List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> m : maps(acc, "messages")) {
                    long in = (Long) m.get("folder");
                    if (folder >= 0 ? in == folder : searchable(acc, open, in)
                            && (folder == -2 ? bool(m, "unread") : folder == -3 && bool(m, "flagged"))) {
                        found.add(m);
                    }
                }
                return ok(page(found, req));
            }
            case "api/v1/messages/get": {
                Map<String, Object> m = message(acc, req.p("id"));
                if (m == null) {
                    return status(404, "message");
                }
                if (locked(acc, open, (Long) m.get("folder"))) {
                    return status(403, "folder");
                }
                Map<String, Object> out = header(m);
                out.put("reply_to", m.containsKey("reply_to") ? m.get("reply_to") : m.get("from"));
                out.put("body_html", str(m, "body"));
                out.put("body_plain", plain(str(m, "body")));
                List<Object> files = new ArrayList<Object>();
                for (Map<String, Object> f : maps(m, "attachments")) {
                    files.add(obj("id", f.get("id"), "name", f.get("name"), "type", f.get("type"), "size", ((byte[]) f.get("bytes")).length));
                }
                out.put("attachments", files);
                out.put("link_group", m.get("link_group"));
                out.put("link_due_date", m.get("link_due_date"));
                List<Object> links = new ArrayList<Object>();
                for (Object path : linkGroup(acc, m.get("link_group"))) {
                    links.add(cloudFile(path, "url", "http://" + req.host + "/cloud/get/" + path));
                }
                out.put("links", links);
                List<Object> cloud = new ArrayList<Object>();
                for (Object path : list(m.get("cloud"))) {
                    cloud.add(cloudFile(path, "path", path));
                }
                out.put("cloud", cloud);
                return ok(out);
            }
            case "api/v1/messages/attach": {
                String[] ids = String.valueOf(req.p("id")).split("_", 2);
                Map<String, Object> m = message(acc, ids[0]);
                if (m != null && locked(acc, open, (Long) m.get("folder"))) {
                    return text(403, "folder");
                }
                for (Map<String, Object> f : m == null || ids.length < 2 ? Collections.<Map<String, Object>>emptyList() : maps(m, "attachments")) {
                    if (f.get("id").equals(ids[1])) {
                        return new Reply(200, str(f, "type"), (byte[]) f.get("bytes"));
                    }
                }
                return text(404, "");
            }
            case "api/v1/messages/links": {
                List<Object> out = new ArrayList<Object>();
                for (Object path : linkGroup(acc, req.p("uid"))) {
                    Map<String, Object> f = cloudFile(path, "file_id", path);
                    f.put("url", "http://" + req.host + "/cloud/get/" + path);
                    out.add(f);
                }
                return ok(out);
            }
            case "api/v1/cloud/url": return ok(obj("url", "http://" + req.host + "/cloud/get"));
            case "api/v1/messages/search": return ok(page(search(req, acc, open), req));
            case "api/v1/messages/mark": {
                int n = 0;
                for (Map<String, Object> m : messages(acc, req)) {
                    if (req.p("flagged") != null) {
                        m.put("flagged", "1".equals(req.p("flagged")));
                    }
                    if (req.p("unread") != null) {
                        m.put("unread", "1".equals(req.p("unread")));
                    }
                    n++;
                }
                return ok(obj("updated", n));
            }
            case "api/v1/messages/move": return move(acc, messages(acc, req), num(req, "folder", -1));
            case "api/v1/messages/spam": return move(acc, messages(acc, req), "0".equals(req.p("spam")) ? 0 : SPAM);
            case "cgi-bin/spamabuse":
                move(acc, messages(acc, req), SPAM);
                return legacy("OK", obj("Error", ""));
            case "cgi-bin/sentmsg": return send(req, acc);
            case "api/v1/suggest/people": return people(req, acc, open, email);
            case "api/v1/suggest/labels": {
                String q = String.valueOf(req.p("q")).toLowerCase();
                Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
                for (Map<String, Object> m : search(null, acc, open)) {
                    if (str(m, "subject").toLowerCase().contains(q)) {
                        count(counts, str(m, "subject"));
                    }
                }
                List<Object> out = new ArrayList<Object>();
                for (String text : byCount(counts)) {
                    out.add(obj("text", text, "count", counts.get(text)));
                }
                return ok(out);
            }
            case "api/v1/contacts/list": return ok(acc.get("contacts"));
            case "api/v1/filters/list": return ok(acc.get("filters"));
            case "api/v1/filters/add":
            case "api/v1/filters/edit":
            case "api/v1/filters/exists": return filter(req, acc, p.substring(p.lastIndexOf('/') + 1));
            case "api/v1/filters/delete": {
                int n = 0;
                for (Iterator<Map<String, Object>> it = maps(acc, "filters").iterator(); it.hasNext(); ) {
                    Map<String, Object> f = it.next();
                    if (req.all("id").contains(str(f, "id")) || req.all("id").contains(str(f, "name"))) {
                        it.remove();
                        n++;
                    }
                }
                return ok(obj("deleted", n));
            }
            case "api/v1/user/get": return ok(profile(req, acc));
            case "api/v1/user/name/edit":
                acc.put("first_name", required(req, "first_name"));
                acc.put("last_name", req.p("last_name") == null ? "" : req.p("last_name"));
                return ok(profile(req, acc));
            case "api/v1/user/avatar/upload":
                String magic = req.files.isEmpty() ? "" : new String((byte[]) req.files.get(0).get("bytes"), LATIN1);
                if (!magic.startsWith("\u0089PNG") && !magic.startsWith("\u00ff\u00d8") && !magic.startsWith("GIF8")) {
                    throw new BadParam("avatar");
                }
                acc.put("avatar", req.files.get(0));
                return ok(profile(req, acc));
            default:
                return codes(req, acc, email);
        }
    }

    // ---- accounts and sessions

    private Reply login(Req req) {
        String login = req.p("login") != null ? req.p("login") : req.p("email");
        Map<String, Object> account = login == null ? null : accounts.get(login.toLowerCase());
        if (account == null || !str(account, "password").equals(req.p("password"))) {
            return status(403, "user");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, login.toLowerCase());
        return ok(obj("token", token, "email", login.toLowerCase()));
    }

    private Map<String, Object> profile(Req req, Map<String, Object> acc) {
        String email = str(acc, "email");
        return obj("email", email, "first_name", acc.get("first_name"), "last_name", acc.get("last_name"), "phone", acc.get("phone"),
                "avatar", acc.get("avatar") == null ? null : "http://" + req.host + "/api/v1/user/avatar?email=" + enc(email));
    }

    /**
     * The SMS code flows. The code is the account's sms_code; "pending" remembers what it was
     * sent for and "pending_phone" where.
     */
    private Reply codes(Req req, Map<String, Object> acc, String email) {
        String code = str(acc, "sms_code");
        Object pending = acc.get("pending");
        boolean codeOk = pending != null && code.equals(req.p("reg_token"));
        switch (req.path) {
            case "api/v1/tokens/send": {
                String target = required(req, "target");
                if (!Arrays.asList("delete_account", "check_phone", "change_phone").contains(target)) {
                    throw new BadParam("target");
                }
                if (!str(acc, "phone").equals(req.p("phone"))) {
                    throw new BadParam("phone");
                }
                return sendCode(acc, target, req.p("phone"));
            }
            case "api/v1/user/mobile/phone/change/confirm-current":
            case "api/v1/user/delete":
                return ok(obj("phone", acc.get("phone")));
            case "api/v1/tokens/check":
                if (!codeOk) {
                    return badCode();
                }
                acc.remove("pending");
                return ok(acc.get("pending_phone"));
            case "api/v1/user/mobile/phone/change":
                if (!codeOk || !"change_phone".equals(pending)) {
                    return badCode();
                }
                return sendCode(acc, "change_phone_confirm", required(req, "phone"));
            case "api/v1/user/mobile/phone/change/confirm":
                if (!codeOk || !"change_phone_confirm".equals(pending) || !acc.get("pending_phone").equals(req.p("phone"))) {
                    return badCode();
                }
                acc.remove("pending");
                acc.put("phone", req.p("phone"));
                return ok(obj("phone", req.p("phone")));
            case "api/v1/user/delete/confirm":
                if (!codeOk || !"delete_account".equals(pending)) {
                    return badCode();
                }
                accounts.remove(email);
                sessions.values().removeAll(Collections.singleton(email));
                return ok("deleted");
            default:
                return text(404, "no such endpoint");
        }
    }

    private Reply sendCode(Map<String, Object> acc, String target, String phone) {
        acc.put("pending", target);
        acc.put("pending_phone", phone);
        System.out.println("mailapi: code " + str(acc, "sms_code") + " for " + str(acc, "email") + " sent to " + phone);
        return ok(obj("sent_to", phone));
    }

    private static Reply badCode() {
        return status(400, obj("reg_token.value", "invalid"));
    }

    private Reply pushSettings(Req req) {
        int n = 0;
        for (Object o : list(Json.parse(required(req, "settings")))) {
            Map<String, Object> s = map(o);
            Map<String, Object> account = accounts.get(String.valueOf(s.get("email")).toLowerCase());
            if (account != null) {
                account.put("push", obj("enabled", Boolean.TRUE.equals(s.get("enabled")), "push_token", s.get("push_token")));
                n++;
            }
        }
        return ok(obj("saved", n));
    }

    // ---- folders

    private Reply addFolder(Req req, Map<String, Object> acc) {
        String name = required(req, "name");
        long id = 1;
        for (Map<String, Object> f : maps(acc, "folders")) {
            if (str(f, "name").equalsIgnoreCase(name)) {
                return status(400, obj("name", "exists"));
            }
            long fid = (Long) f.get("id");
            if (!SYSTEM_FOLDERS.contains(fid)) {
                id = Math.max(id, fid + 1);
            }
        }
        maps(acc, "folders").add(obj("id", id, "name", name, "parent", num(req, "parent", -1), "password", req.p("password")));
        return ok(obj("id", id));
    }

    private Reply folderOp(Req req, Map<String, Object> acc, String op) {
        long id = num(req, "id", -1);
        Map<String, Object> f = folder(acc, id);
        if (f == null) {
            return status(404, "folder");
        }
        if (op.equals("login")) {
            if (f.get("password") == null || !f.get("password").equals(req.p("password"))) {
                return status(400, obj("password", "invalid"));
            }
            if (!unlocked.containsKey(req.token)) {
                unlocked.put(req.token, new HashSet<Long>());
            }
            unlocked.get(req.token).add(id);
            return ok(obj("id", id));
        }
        if (op.equals("clear")) {
            int n = 0;
            for (Iterator<Map<String, Object>> it = maps(acc, "messages").iterator(); it.hasNext(); ) {
                if (it.next().get("folder").equals(id)) {
                    it.remove();
                    n++;
                }
            }
            return ok(obj("removed", n));
        }
        if (SYSTEM_FOLDERS.contains(id)) {
            return status(400, obj("id", "system"));
        }
        if (op.equals("edit")) {
            f.put("name", required(req, "name"));
            return ok(folderOut(acc, f));
        }
        for (Map<String, Object> m : maps(acc, "messages")) {
            if (m.get("folder").equals(id)) {
                m.put("folder", BIN);
            }
        }
        maps(acc, "folders").remove(f);
        return ok(obj("id", id));
    }

    private Map<String, Object> folderOut(Map<String, Object> acc, Map<String, Object> f) {
        int total = 0, unread = 0;
        for (Map<String, Object> m : maps(acc, "messages")) {
            if (m.get("folder").equals(f.get("id"))) {
                total++;
                unread += bool(m, "unread") ? 1 : 0;
            }
        }
        return obj("id", f.get("id"), "name", f.get("name"), "parent", f.containsKey("parent") ? f.get("parent") : -1L,
                "messages", total, "unread", unread, "protected", f.get("password") != null);
    }

    private static Map<String, Object> folder(Map<String, Object> acc, long id) {
        for (Map<String, Object> f : maps(acc, "folders")) {
            if (f.get("id").equals(id)) {
                return f;
            }
        }
        return null;
    }

    private static boolean locked(Map<String, Object> acc, Set<Long> open, long id) {
        Map<String, Object> f = folder(acc, id);
        return f != null && f.get("password") != null && (open == null || !open.contains(id));
    }

    /** Folders searches and the virtual folders look in: not spam, bin or locked ones. */
    private static boolean searchable(Map<String, Object> acc, Set<Long> open, long id) {
        return id != SPAM && id != BIN && !locked(acc, open, id);
    }

    // ---- messages

    private static Map<String, Object> message(Map<String, Object> acc, String id) {
        for (Map<String, Object> m : maps(acc, "messages")) {
            if (m.get("id").equals(id)) {
                return m;
            }
        }
        return null;
    }

    private static List<Map<String, Object>> messages(Map<String, Object> acc, Req req) {
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (String id : req.all("id")) {
            Map<String, Object> m = message(acc, id);
            if (m != null) {
                found.add(m);
            }
        }
        return found;
    }

    private Reply move(Map<String, Object> acc, List<Map<String, Object>> found, long to) {
        if (folder(acc, to) == null) {
            throw new BadParam("folder");
        }
        for (Map<String, Object> m : found) {
            if (to == BIN && m.get("folder").equals(BIN)) {
                maps(acc, "messages").remove(m);
            } else {
                m.put("folder", to);
            }
        }
        return ok(obj("moved", found.size()));
    }

    /** Matches of the q_* parameters, all of them together; req null gives all searchable mail. */
    private static List<Map<String, Object>> search(Req req, Map<String, Object> acc, Set<Long> open) {
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> m : maps(acc, "messages")) {
            if (!searchable(acc, open, (Long) m.get("folder"))) {
                continue;
            }
            if (req != null) {
                String q = req.p("q_query");
                String all = (str(m, "from") + " " + str(m, "to") + " " + str(m, "subject") + " " + plain(str(m, "body"))).toLowerCase();
                if (q != null && !q.equals("*") && !containsAll(all, q)
                        || req.p("q_flag") != null && bool(m, "flagged") != "2".equals(req.p("q_flag"))
                        || req.p("q_read") != null && bool(m, "unread") != "2".equals(req.p("q_read"))
                        || req.p("q_from") != null && !containsAll(str(m, "from").toLowerCase(), req.p("q_from"))
                        || req.p("q_to") != null && !containsAll((str(m, "to") + " " + str(m, "cc")).toLowerCase(), req.p("q_to"))
                        || req.p("q_subj") != null && !containsAll(str(m, "subject").toLowerCase(), req.p("q_subj"))) {
                    continue;
                }
            }
            found.add(m);
        }
        return found;
    }

    private static boolean containsAll(String text, String words) {
        for (String word : words.toLowerCase().trim().split("\\s+")) {
            if (!text.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, Object> page(List<Map<String, Object>> found, Req req) {
        Collections.sort(found, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                int byDate = ((Long) b.get("date")).compareTo((Long) a.get("date"));
                return byDate != 0 ? byDate : Long.valueOf(str(b, "id")).compareTo(Long.valueOf(str(a, "id")));
            }
        });
        int from = (int) Math.min(found.size(), Math.max(0, num(req, "offset", 0)));
        int to = (int) Math.min(found.size(), from + Math.max(0, num(req, "count", 60)));
        List<Object> headers = new ArrayList<Object>();
        for (Map<String, Object> m : found.subList(from, to)) {
            headers.add(header(m));
        }
        return obj("total", found.size(), "messages", headers);
    }

    /** The name and size of the cloud file at path, with one more key. */
    private Map<String, Object> cloudFile(Object path, String key, Object value) {
        Map<String, Object> f = map(map(data.get("cloud")).get(path));
        return obj("name", f.get("name"), "size", str(f, "data").getBytes(UTF8).length, key, value);
    }

    /** The cloud paths of the account's link group. */
    private static List<Object> linkGroup(Map<String, Object> acc, Object group) {
        return list(acc.get("link_groups") == null ? null : map(acc.get("link_groups")).get(group));
    }

    private static Map<String, Object> header(Map<String, Object> m) {
        String snippet = plain(str(m, "body")).replaceAll("\\s+", " ");
        return obj("id", m.get("id"), "folder", m.get("folder"), "subject", str(m, "subject"), "from", str(m, "from"),
                "to", str(m, "to"), "cc", str(m, "cc"), "date", m.get("date"),
                "snippet", snippet.length() > 100 ? snippet.substring(0, 100) : snippet,
                "unread", bool(m, "unread"), "flagged", bool(m, "flagged"), "replied", bool(m, "replied"),
                "forwarded", bool(m, "forwarded"), "priority", m.containsKey("priority") ? m.get("priority") : 3L,
                "attach_count", maps(m, "attachments").size());
    }

    private Reply send(Req req, Map<String, Object> acc) {
        boolean draft = "1".equals(req.p("draft"));
        List<String> recipients = new ArrayList<String>();
        for (String field : new String[] {"to", "cc", "bcc"}) {
            for (String address : addresses(str(req.params, field))) {
                recipients.add(email(address));
            }
        }
        if (!draft && recipients.isEmpty()) {
            return legacy("Error", obj("Error", "no recipients", "ShowSecurityImage", 0));
        }
        String body = req.p("body") == null ? "" : req.p("body");
        if (!"1".equals(req.p("html"))) {
            body = body.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
        }
        List<Map<String, Object>> files = new ArrayList<Map<String, Object>>(req.files);
        Map<String, Object> forwarded = message(acc, req.p("forward_id"));
        for (Map<String, Object> f : forwarded == null ? Collections.<Map<String, Object>>emptyList() : maps(forwarded, "attachments")) {
            if (req.all("forward_attach").contains(str(forwarded, "id") + "_" + str(f, "id"))) {
                files.add(new LinkedHashMap<String, Object>(f));
            }
        }
        for (int i = 0; i < files.size(); i++) {
            files.get(i).put("id", String.valueOf(i + 1));
        }
        Map<String, Object> m = obj("id", String.valueOf(++nextId), "folder", draft ? DRAFTS : SENT, "date", System.currentTimeMillis() / 1000,
                "from", str(acc, "first_name") + " " + str(acc, "last_name") + " <" + str(acc, "email") + ">",
                "to", str(req.params, "to"), "cc", str(req.params, "cc"), "subject", req.p("subject") == null ? "" : req.p("subject"),
                "body", body, "attachments", files);
        Map<String, Object> old = message(acc, req.p("draft_id"));
        if (old != null && old.get("folder").equals(DRAFTS)) {
            maps(acc, "messages").remove(old);
        }
        maps(acc, "messages").add(m);
        if (!draft) {
            for (String to : new HashSet<String>(recipients)) {
                Map<String, Object> account = accounts.get(to);
                if (account != null) {
                    deliver(account, m);
                }
            }
            mark(message(acc, req.p("reply_id")), "replied");
            mark(message(acc, req.p("forward_id")), "forwarded");
        }
        return legacy("OK", obj("Error", "", "ShowSecurityImage", 0, "MessageId", m.get("id")));
    }

    private static void mark(Map<String, Object> m, String flag) {
        if (m != null) {
            m.put(flag, true);
        }
    }

    /** Puts a copy of m into the account's inbox, or where its first matching filter says. */
    private void deliver(Map<String, Object> account, Map<String, Object> m) {
        Map<String, Object> copy = new LinkedHashMap<String, Object>(m);
        copy.put("id", String.valueOf(++nextId));
        copy.put("folder", 0L);
        copy.put("unread", true);
        String sender = email(str(m, "from"));
        for (Map<String, Object> f : maps(account, "filters")) {
            if (matches(f, sender) && folder(account, (Long) f.get("folder")) != null) {
                copy.put("folder", f.get("folder"));
                copy.put("unread", !bool(f, "read"));
                break;
            }
        }
        maps(account, "messages").add(copy);
    }

    private static boolean matches(Map<String, Object> filter, String sender) {
        for (Object from : list(filter.get("from"))) {
            if (sender.contains(email(String.valueOf(from)))) {
                return true;
            }
        }
        return false;
    }

    private Reply people(Req req, Map<String, Object> acc, Set<Long> open, String self) {
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        Map<String, String> names = new HashMap<String, String>();
        for (Map<String, Object> m : maps(acc, "messages")) {
            long folder = (Long) m.get("folder");
            if (req.all("folder").isEmpty() ? !searchable(acc, open, folder)
                    : !req.all("folder").contains(String.valueOf(folder)) || locked(acc, open, folder)) {
                continue;
            }
            for (String address : addresses(str(m, "from") + "," + str(m, "to") + "," + str(m, "cc"))) {
                String email = email(address);
                if (!email.equals(self)) {
                    count(counts, email);
                    String name = address.contains("<") ? address.substring(0, address.indexOf('<')).replace("\"", "").trim() : "";
                    if (!name.isEmpty() || !names.containsKey(email)) {
                        names.put(email, name.isEmpty() ? email : name);
                    }
                }
            }
        }
        List<Object> out = new ArrayList<Object>();
        for (String email : byCount(counts)) {
            out.add(obj("name", names.get(email), "email", email));
        }
        return ok(out);
    }

    private static List<String> byCount(final Map<String, Integer> counts) {
        List<String> keys = new ArrayList<String>(counts.keySet());
        Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return counts.get(b) - counts.get(a);
            }
        });
        return keys;
    }

    // ---- filters

    private Reply filter(Req req, Map<String, Object> acc, String op) {
        Object parsed = Json.parse(required(req, "filter"));
        Map<String, Object> in = parsed instanceof Map ? map(parsed) : obj();
        if (!(in.get("from") instanceof List) || list(in.get("from")).isEmpty() || !(in.get("folder") instanceof Long)
                || folder(acc, (Long) in.get("folder")) == null) {
            throw new BadParam("filter");
        }
        String id = in.get("id") == null ? null : String.valueOf(in.get("id"));
        List<Map<String, Object>> filters = maps(acc, "filters");
        if (op.equals("exists")) {
            for (Map<String, Object> f : filters) {
                if (!str(f, "id").equals(id)) {
                    for (Object from : list(in.get("from"))) {
                        if (matches(f, email(from.toString()))) {
                            return ok(obj("exists", true, "id", f.get("id")));
                        }
                    }
                }
            }
            return ok(obj("exists", false, "id", null));
        }
        Map<String, Object> f = null;
        if (op.equals("add")) {
            if (filters.size() >= (Long) data.get("filter_limit")) {
                return status(400, "over_limit");
            }
            long next = 1;
            for (Map<String, Object> other : filters) {
                next = Math.max(next, Long.parseLong(str(other, "id")) + 1);
            }
            id = String.valueOf(next);
            f = obj("id", id);
            filters.add(f);
        } else {
            for (Map<String, Object> other : filters) {
                if (str(other, "id").equals(id)) {
                    f = other;
                }
            }
            if (f == null) {
                throw new BadParam("id");
            }
        }
        f.put("name", in.get("name") == null ? "" : in.get("name"));
        f.put("from", in.get("from"));
        f.put("folder", in.get("folder"));
        f.put("read", Boolean.TRUE.equals(in.get("read")));
        return ok(obj("id", id));
    }

    // ---- replies

    private static Reply ok(Object body) {
        return status(200, body);
    }

    private static Reply status(int status, Object body) {
        return json(Json.write(obj("status", status, "body", body)));
    }

    private static Reply legacy(String state, Map<String, Object> result) {
        return json(Json.write(Arrays.asList("AjaxResponse", state, result)));
    }

    private static Reply json(String text) {
        return new Reply(200, "application/json; charset=utf-8", text.getBytes(UTF8));
    }

    private static Reply text(int code, String text) {
        return new Reply(code, "text/plain", text.getBytes(UTF8));
    }

    private static void count(Map<String, Integer> counts, String key) {
        counts.put(key, counts.containsKey(key) ? counts.get(key) + 1 : 1);
    }

    // ---- small helpers

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        if (o == null) {
            return new ArrayList<Object>();
        }
        return (List<Object>) o;
    }

    /** The list of objects under key, created empty when missing. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> maps(Map<String, Object> owner, String key) {
        if (!(owner.get(key) instanceof List)) {
            owner.put(key, new ArrayList<Object>());
        }
        return (List<Map<String, Object>>) owner.get(key);
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    /** A string value; a missing one (or a list of strings' first) as "". */
    private static String str(Map<String, ?> m, String key) {
        Object v = m.get(key);
        if (v instanceof List) {
            v = ((List<?>) v).isEmpty() ? null : ((List<?>) v).get(0);
        }
        return v == null ? "" : v.toString();
    }

    private static boolean bool(Map<String, Object> m, String key) {
        return Boolean.TRUE.equals(m.get(key));
    }

    private static long num(Req req, String name, long fallback) {
        String v = req == null ? null : req.p(name);
        try {
            return v == null || v.isEmpty() ? fallback : Long.parseLong(v);
        } catch (NumberFormatException e) {
            throw new BadParam(name);
        }
    }

    private static String required(Req req, String name) {
        String v = req.p(name);
        if (v == null || v.trim().isEmpty()) {
            throw new BadParam(name);
        }
        return v;
    }

    /** The addresses of a list separated by "," or ";" outside quotes. */
    private static List<String> addresses(String text) {
        List<String> out = new ArrayList<String>();
        for (String address : text.split("[,;](?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
            if (!address.trim().isEmpty()) {
                out.add(address.trim());
            }
        }
        return out;
    }

    /** The address in "Name <a@b>" or "a@b", lower-cased. */
    private static String email(String address) {
        Matcher m = Pattern.compile("<([^>]*)>").matcher(address);
        return (m.find() ? m.group(1) : address).trim().toLowerCase();
    }

    /** The text of an HTML body: a line ends at <br> (the source's own line break after it is no second one) and at </p>. */
    private static String plain(String html) {
        return html.replaceAll("(?i)<br\\s*/?>\\n?|</p>", "\n").replaceAll("<[^>]*>", "").replace("&nbsp;", " ")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&").trim();
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(String.valueOf(s), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class BadParam extends RuntimeException {
        BadParam(String param) {
            super(param);
        }
    }

    private static final class Reply {
        final int code;
        final String type;
        final byte[] body;
        String location;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    /** A request: its path without the leading "/", parameters, file parts, session and host. */
    private static final class Req {
        String path;
        String token;
        String host;
        final Map<String, List<String>> params = new HashMap<String, List<String>>();
        final List<Map<String, Object>> files = new ArrayList<Map<String, Object>>();

        String p(String name) {
            List<String> v = params.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        List<String> all(String name) {
            return params.containsKey(name) ? params.get(name) : Collections.<String>emptyList();
        }

        void add(String name, String value) {
            if (!params.containsKey(name)) {
                params.put(name, new ArrayList<String>());
            }
            params.get(name).add(value);
        }
    }

    private static Req read(HttpExchange ex) throws IOException {
        Req req = new Req();
        req.path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        req.host = ex.getRequestHeaders().getFirst("Host");
        addForm(req, ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            String boundary = value(type, "boundary=\"?([^\";]+)");
            String[] parts = new String(body, LATIN1).split(Pattern.quote("--" + boundary));
            for (int i = 1; i < parts.length; i++) {
                int split = parts[i].indexOf("\r\n\r\n");
                if (split < 0) {
                    continue;
                }
                String head = parts[i].substring(0, split);
                String content = parts[i].substring(split + 4, Math.max(split + 4, parts[i].length() - 2));
                String name = value(head, "name=\"([^\"]*)\"");
                String filename = value(head, "filename=\"([^\"]*)\"");
                if (filename == null) {
                    req.add(name, new String(content.getBytes(LATIN1), UTF8));
                } else {
                    String fileType = value(head, "(?i)Content-Type:\\s*([^\\r\\n]+)");
                    req.files.add(obj("name", filename, "type", fileType == null ? "application/octet-stream" : fileType.trim(),
                            "bytes", content.getBytes(LATIN1)));
                }
            }
        } else if (body.length > 0) {
            addForm(req, new String(body, UTF8));
        }
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        for (String cookie : cookies == null ? new String[0] : cookies.split(";\\s*")) {
            if (cookie.startsWith("Mpop=")) {
                req.token = cookie.substring(5);
            }
        }
        if (req.p("access_token") != null) {
            req.token = req.p("access_token");
        }
        return req;
    }

    private static String value(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : null;
    }

    private static void addForm(Req req, String form) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            req.add(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
