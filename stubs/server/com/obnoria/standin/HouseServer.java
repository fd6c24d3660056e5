package com.obnoria.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN for the app's own backend, which is not part of this project and cannot be reached
 * here: the "communityProperty" API that house/http/IHttpService.kt calls (userApi, homeApi,
 * commonApi, commonsApi, auth/*), its app-update check (commonApi/checkUpdate) and update package
 * download, the Aliyun OSS bucket the app uploads to (path-style PUT/GET of /bucket/key with the
 * STS credentials it hands out), the image host (MyApp.baseImgUrl()) and the mortgage-calculator
 * page PropertyFragment opens. It never sends an SMS (codes go to this server's log) and never
 * takes money: payment is billing, so pay parameters are made but orders stay unpaid.
 *
 * Real logic on in-memory state: the seed (stubs/server/seed.json) is loaded at start, everything
 * else is made by requests. Answers are ResultBean envelopes {code: 200 on success, msg, data};
 * a refused request answers another code with a msg, a wrong apiSecret answers HTTP 400, a
 * missing or unknown token on a user's endpoint HTTP 401, a token replaced by a newer login HTTP
 * 441. Compiled only for the tests (pom: default-testCompile), never into the app.
 */
public final class HouseServer {
    public static final String API = "/communityProperty/";
    static final String COM_NAME = "obnoria-community";   // KeyUtils.comName(): signs every request
    static final String APP_NAME = "obnoria-house";       // KeyUtils.appName(): signs the SMS request
    static final String WECHAT_APP_ID = "wx_house_app_id"; // KeyUtils.WECHAT_ID()
    static final String PAY_KEY = "stand-in-pay-key";

    /** auth/* paths anyone may read without logging in; every other auth/* path acts for a user. */
    static final Set<String> PUBLIC = new HashSet<>(Arrays.asList(
            "auth/areaApi/findAreaList", "auth/HouseApi/getHouseList", "auth/HouseApi/getHouseDetail",
            "auth/houseTimeApi/findListByLimit", "auth/type/findTypeList", "auth/assetDealApi/getAssetDealList",
            "auth/assetDealApi/getAssetDealDetail", "auth/bannerApi/getBannerList", "auth/userLeaveApi/findListByLimit",
            "auth/goodsApi/getGoodsList", "auth/goodsApi/findGoodsDetail", "auth/commentApi/getCommentList",
            "auth/shopApi/getShopDetail", "auth/shopApi/getShopList", "auth/articleApi/findArticleList",
            "auth/articleApi/findArticleDetail", "auth/messageApi/findNoticeList", "auth/loginLogApi/openLog",
            "auth/propertyHouseApi/getPropertyHouseTypeList", "auth/propertyHouseApi/getPropertyHouseList"));
    /** Paths outside auth/ that still act for the logged-in user. */
    static final Set<String> USER = new HashSet<>(Arrays.asList(
            "userApi/auth/findUserInfo", "userApi/updateUserInfo", "homeApi/changeUserArea"));

    interface Handler { Object handle(Req r) throws Exception; }

    /** A refusal in the envelope (HTTP 200): {code, msg}. */
    static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
        Fail(String msg) { this(500, msg); }
    }

    /** A refusal by HTTP status (400 bad signature, 401 not logged in, 441 logged in elsewhere). */
    static final class Status extends RuntimeException {
        final int status;
        Status(int status, String msg) { super(msg); this.status = status; }
    }

    final class Req {
        final String method, path, body;
        final Map<String, String> p = new HashMap<>();
        final Headers headers;
        JsonObject user;
        Req(String method, String path, String body, Headers headers) {
            this.method = method; this.path = path; this.body = body; this.headers = headers;
        }
        String p(String k) { String v = p.get(k); return v == null || v.trim().isEmpty() ? null : v.trim(); }
        String need(String k, String msg) { String v = p(k); if (v == null) throw new Fail(msg); return v; }
        JsonObject me() { if (user == null) throw new Status(401, "请先登录"); return user; }
        String uid() { return str(me(), "id"); }
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer http;
    private final Map<String, Handler> routes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong seq = new AtomicLong(100000);
    private final String seedPath;
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    // seed (read-mostly) and state made by requests
    private JsonObject seed, app, conditions, constants;
    private JsonArray regions, regionOpts;
    private List<JsonObject> villages, banners, categories, shops, goods, houses, masters, articles, notices, codes,
            propertyTypes, propertyHouses;
    private List<JsonObject> users, carts, orders, refunds, addresses, collections, reviews, leaves, feedbacks,
            messages, flows, deals, listings, members, consults, propertyOrders, opens;
    private Map<String, String> tokens, retired;               // token -> user id
    private Map<String, String[]> smsCodes;                      // phone -> {code, issued ms}
    private Map<String, String> stamps;                          // phone -> timestamp handed out
    private Map<String, String[]> sts;                           // accessKeyId -> {secret, securityToken}
    private Map<String, byte[]> objects;                         // "bucket/key" -> bytes
    private Set<String> seedImages;

    private HouseServer(int port, String seedPath) throws IOException {
        this.seedPath = seedPath;
        reset();
        routes();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::exchange);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "house-stand-in");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        log("stand-in server on " + origin() + " (seed " + seedPath + ")");
    }

    /** Starts on 127.0.0.1 at the given port (0: a free one) with the seed file (null: stubs/server/seed.json). */
    public static HouseServer start(int port, String seedPath) throws IOException {
        return new HouseServer(port, seedPath != null ? seedPath : System.getProperty("house.server.seed", "stubs/server/seed.json"));
    }

    public static void main(String[] args) throws IOException {
        HouseServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, null);
        System.out.println("base URL " + s.baseUrl());
    }

    public void stop() { http.stop(0); }
    public int port() { return http.getAddress().getPort(); }
    public String origin() { return "http://127.0.0.1:" + port(); }
    /** The app's settings, each the value for its system property. */
    public String baseUrl() { return origin() + API; }                                   // house.baseUrl
    public String imageUrl() { return origin() + "/web/"; }                                // house.imgUrl
    public String ossEndpoint() { return origin(); }                                       // house.ossEndpoint
    public String updateUrl() { return baseUrl() + "commonApi/checkUpdate"; }              // house.updateUrl
    public String calcUrl() { return baseUrl() + "web/houseCal/index.html"; }              // house.calcUrl

    // ------------------------------------------------------------------ in-process hooks for tests

    /** The SMS code last made for this phone (null if none), as the log shows it. */
    public synchronized String smsCode(String phone) { String[] c = smsCodes.get(phone); return c == null ? null : c[0]; }
    public List<String> log() { return new ArrayList<>(log); }
    /** The stored bytes of an uploaded object, or null. */
    public synchronized byte[] object(String bucket, String key) { return objects.get(bucket + "/" + key); }
    public synchronized JsonObject user(String phone) { JsonObject u = find(users, "phone", phone); return u == null ? null : u.deepCopy(); }
    /** Back office: the consulting log, one JSON line per call to a housekeeper (userId, houseId, houseMasterId). */
    public synchronized List<String> consults() { List<String> out = new ArrayList<>(); for (JsonObject c : consults) out.add(c.toString()); return out; }
    /** How many app opens the open log (auth/loginLogApi/openLog) holds. */
    public synchronized int opens() { return opens.size(); }
    /** Offers an update: the next checkUpdate answers this version. */
    public synchronized void setAppVersion(int versionCode, String versionName, String content) {
        app.addProperty("versionCode", versionCode); app.addProperty("versionName", versionName); app.addProperty("content", content);
    }
    /** Back office: moves an order on (3 delivering/serving, 4 done, ...), stamping its times. */
    public synchronized void setOrderState(String orderId, int state) { moveOrder(byId(orders, orderId), state); }
    /** Back office: passes or rejects an identity attestation. */
    public synchronized void auditMember(String phone, boolean pass, String reason) {
        JsonObject u = find(users, "phone", phone), m = find(members, "userId", str(u, "id"));
        m.addProperty("state", pass ? 1 : 2); m.addProperty("description", pass ? null : reason);
        u.addProperty("auditState", pass ? 1 : 2);
        message(str(u, "id"), 2, null, pass ? 1 : 2, null, null, "实名认证", pass ? "您的实名认证已通过" : "您的实名认证未通过：" + reason);
    }
    /** Back office: passes or rejects a published idle item (assetDeal). */
    public synchronized void auditDeal(String id, boolean pass, String reason) {
        JsonObject d = byId(deals, id);
        d.addProperty("state", pass ? 1 : 2); d.addProperty("auditDescription", pass ? null : reason);
        message(str(d, "userId"), 3, 0, pass ? 1 : 2, pass ? 1 : 2, id, "闲置审核", str(d, "name") + (pass ? " 审核通过" : " 审核失败：" + reason));
    }
    /** Back office: passes or rejects a published house (asseHouse); a pass lists it publicly. */
    public synchronized void auditHouse(String id, boolean pass, String reason) {
        JsonObject l = byId(listings, id);
        l.addProperty("state", pass ? 1 : 2); l.addProperty("auditDescription", pass ? null : reason);
        houses.removeIf(h -> id.equals(str(h, "fkId")));
        if (pass) houses.add(listingHouse(l));
        boolean rent = "0".equals(str(l, "type"));
        message(str(l, "userId"), 3, rent ? 2 : 1, pass ? 1 : 2, pass ? 1 : 2, id, rent ? "出租审核" : "二手房审核",
                str(l, "title") + (pass ? " 审核通过" : " 审核失败：" + reason));
    }
    /** Back office: decides a refund; a pass gives points back for points orders. */
    public synchronized void auditRefund(String refundId, boolean pass, String reason) {
        JsonObject f = byId(refunds, refundId), o = byId(orders, str(f, "indentId"));
        f.addProperty("auditState", pass ? 1 : 2); f.addProperty("auditDescription", pass ? null : reason);
        JsonObject line = byId(lines(o), str(f, "indentIdSon"));
        line.addProperty("auditState", pass ? 1 : 2);
        o.addProperty("state", pass ? 6 : 7);
        if (pass && "integral".equals(str(o, "payType"))) points(byId(users, str(o, "userId")), dec(f, "money"), "退款退还积分");
        message(str(o, "userId"), 1, 3, pass ? 1 : 2, null, str(o, "id") + "," + str(line, "id"), "退款" + (pass ? "成功" : "失败"),
                str(line, "goodsName") + (pass ? " 退款成功" : " 退款失败：" + reason));
    }
    /** Back office: answers a feedback; the user gets a feedback message. */
    public synchronized void replyFeedback(String id, String html) {
        JsonObject f = byId(feedbacks, id);
        f.addProperty("backContent", html);
        message(str(f, "userId"), 4, null, null, null, id, "意见反馈回复", html);
    }
    /** The feedbacks a user sent, oldest first (copies). */
    public synchronized List<JsonObject> feedbacks(String phone) {
        String uid = str(find(users, "phone", phone), "id");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject f : feedbacks) if (uid.equals(str(f, "userId"))) out.add(f.deepCopy());
        return out;
    }

    /** Loads the seed again and forgets everything requests made. */
    public synchronized void reset() throws IOException {
        seed = JsonParser.parseString(new String(Files.readAllBytes(new File(seedPath).toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject s = seed.deepCopy();
        app = s.getAsJsonObject("app"); conditions = s.getAsJsonObject("conditions"); constants = s.getAsJsonObject("constants");
        regions = s.getAsJsonArray("regions"); regionOpts = s.getAsJsonArray("regionOpts");
        villages = list(s, "villages"); banners = list(s, "banners"); categories = list(s, "categories"); shops = list(s, "shops");
        goods = list(s, "goods"); houses = list(s, "houses"); masters = list(s, "masters"); articles = list(s, "articles");
        notices = list(s, "notices"); codes = list(s, "codes"); propertyTypes = list(s, "propertyTypes"); propertyHouses = list(s, "propertyHouses");
        users = new ArrayList<>(); carts = new ArrayList<>(); orders = new ArrayList<>(); refunds = new ArrayList<>();
        addresses = new ArrayList<>(); collections = new ArrayList<>(); reviews = new ArrayList<>(); leaves = new ArrayList<>();
        feedbacks = new ArrayList<>(); messages = new ArrayList<>(); flows = new ArrayList<>(); deals = new ArrayList<>();
        listings = new ArrayList<>(); members = new ArrayList<>(); consults = new ArrayList<>(); propertyOrders = new ArrayList<>();
        opens = new ArrayList<>();
        tokens = new HashMap<>(); retired = new HashMap<>(); smsCodes = new HashMap<>(); stamps = new HashMap<>();
        sts = new HashMap<>(); objects = new HashMap<>(); seedImages = new HashSet<>();
        collectImages(seed);
        for (JsonObject g : goods) if (!g.has("state")) g.addProperty("state", 1);
        for (JsonObject h : houses) h.addProperty("state", 1);
        for (JsonObject su : list(s, "users")) seedUser(su);
    }

    private void seedUser(JsonObject su) {
        JsonObject u = newUser(str(su, "phone"));
        for (String k : Arrays.asList("nickname", "headImg", "sex")) if (su.has(k)) u.add(k, su.get(k));
        if (su.has("integral")) points(u, dec(su, "integral").subtract(dec(u, "integral")), "历史积分");
        setArea(u, str(su, "areaId"));
        if (su.has("member")) {
            JsonObject m = su.getAsJsonObject("member");
            m.addProperty("id", id()); m.addProperty("userId", str(u, "id"));
            members.add(m); u.addProperty("auditState", intv(m, "state", 0));
        }
        for (JsonObject a : list(su, "addresses")) {
            a.addProperty("id", id()); a.addProperty("userId", str(u, "id"));
            addresses.add(fillAddress(a));
        }
        for (JsonObject d : list(su, "deals")) {
            d.addProperty("id", id()); d.addProperty("userId", str(u, "id")); d.addProperty("linkPhone", str(u, "phone"));
            d.addProperty("delFlag", 0); d.addProperty("createTime", now());
            d.addProperty("typeName", typeName(str(d, "type")));
            deals.add(d);
        }
        JsonObject address = find(addresses, "userId", str(u, "id"));
        for (JsonObject o : list(su, "orders")) {
            JsonObject[] pg = product(str(o, "productId"));
            List<JsonObject[]> items = new ArrayList<>();
            items.add(new JsonObject[]{pg[0], pg[1], num(intv(o, "num", 1))});
            String type = "2".equals(str(pg[1], "type")) ? "service" : "shop";
            for (JsonObject made : createOrders(u, items, type, "alipay", address, null)) moveOrder(made, intv(o, "state", 1));
        }
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] in = readAll(ex.getRequestBody());
            if (path.startsWith(API)) {
                String p = path.substring(API.length());
                if (p.equals("web/houseCal/index.html")) { send(ex, 200, "text/html;charset=UTF-8", CALCULATOR.getBytes(StandardCharsets.UTF_8)); return; }
                if (p.startsWith("app/")) { send(ex, 200, "application/vnd.android.package-archive", ("stand-in update package " + p).getBytes(StandardCharsets.UTF_8)); return; }
                api(ex, p, new String(in, StandardCharsets.UTF_8));
            } else if (path.startsWith("/web/")) {
                image(ex, path.substring("/web/".length()));
            } else {
                oss(ex, path, in);
            }
        } catch (Exception e) {
            log("error " + ex.getRequestURI() + ": " + e);
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String path, String body) throws IOException {
        Req r = new Req(ex.getRequestMethod(), path, body, ex.getRequestHeaders());
        parse(ex.getRequestURI().getRawQuery(), r.p);
        String type = r.headers.getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) parse(body, r.p);
        Object out;
        int status = 200;
        try {
            synchronized (this) {
                Handler h = routes.get(r.method + " " + path);
                if (h == null) throw new Status(404, "no such endpoint: " + r.method + " " + path);
                if (!path.equals("commonApi/checkUpdate")) checkSecret(r);
                authenticate(r);
                out = envelope(200, "操作成功", h.handle(r));
            }
        } catch (Fail f) {
            out = envelope(f.code, f.getMessage(), null);
        } catch (Status s) {
            status = s.status;
            out = envelope(s.status, s.getMessage(), null);
        } catch (Exception e) {
            status = 500;
            out = envelope(500, "服务器错误: " + e, null);
            log("error " + r.method + " " + path + ": " + e);
        }
        send(ex, status, "application/json;charset=UTF-8", gson.toJson(out).getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject envelope(int code, String msg, Object data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        if (data != null) o.add("data", data instanceof JsonElement ? (JsonElement) data : new Gson().toJsonTree(data));
        return o;
    }

    /** apiSecret must be MD5(MD5(timestamp + comName)), as HttpManager signs every request. */
    private void checkSecret(Req r) {
        String ts = r.headers.getFirst("timestamp"), secret = r.headers.getFirst("apiSecret");
        if (ts == null || secret == null || !secret.equalsIgnoreCase(md5(md5(ts + COM_NAME))))
            throw new Status(400, "签名错误");
    }

    private void authenticate(Req r) {
        String token = r.headers.getFirst("token");
        boolean auth = r.path.startsWith("auth/") || r.path.contains("/auth/");
        boolean needsUser = (auth && !PUBLIC.contains(r.path)) || USER.contains(r.path);
        if (token != null && !token.isEmpty()) {
            String uid = tokens.get(token);
            if (uid != null) { r.user = byId(users, uid); return; }
            if (retired.containsKey(token) && (auth || needsUser)) throw new Status(441, "账号已在其他设备登录");
            if (auth || needsUser) throw new Status(401, "登录已失效");
        } else if (needsUser) {
            throw new Status(401, "请先登录");
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }

    private void on(String method, String path, Handler h) { routes.put(method + " " + path, h); }

    // ------------------------------------------------------------------ endpoints

    private void routes() {
        account();
        areasAndCodes();
        shopping();
        cartAndOrders();
        housing();
        personal();
    }

    /** userApi: SMS code, login, profile. */
    private void account() {
        on("GET", "userApi/getCurSysTimestamp", r -> {
            String phone = r.need("phone", "请输入手机号"), ts = String.valueOf(System.currentTimeMillis());
            stamps.put(phone, ts);
            return ts;
        });
        on("GET", "userApi/getMsgCode", r -> {
            String phone = r.need("account", "请输入手机号");
            if (!phone.matches("1\\d{10}")) throw new Fail("请输入正确的手机号");
            String ts = stamps.get(phone);
            if (ts == null || !md5(phone + ts + APP_NAME).equalsIgnoreCase(String.valueOf(r.p("secret")))) throw new Fail("验证码请求签名错误");
            String code = String.format("%06d", random.nextInt(1000000));
            smsCodes.put(phone, new String[]{code, String.valueOf(System.currentTimeMillis())});
            log("SMS code for " + phone + ": " + code + " (logged, not sent)");
            JsonObject m = new JsonObject();
            m.addProperty("content", "验证码已发送");
            return m;
        });
        on("POST", "userApi/login", r -> {
            String phone = r.need("account", "请输入手机号");
            useCode(phone, r.need("msgCode", "请输入验证码"));
            JsonObject u = find(users, "phone", phone);
            if (u == null) u = newUser(phone);
            for (Map.Entry<String, String> t : new ArrayList<>(tokens.entrySet()))
                if (t.getValue().equals(str(u, "id"))) { tokens.remove(t.getKey()); retired.put(t.getKey(), t.getValue()); }
            String token = hex(16);
            tokens.put(token, str(u, "id"));
            JsonObject v = userView(u);
            v.addProperty("token", token);
            return v;
        });
        on("GET", "userApi/auth/findUserInfo", r -> userView(r.me()));
        on("POST", "userApi/updateUserInfo", r -> {
            JsonObject u = r.me();
            if (r.p("phoneNow") != null) {
                String old = r.need("phone", "请输入旧手机号"), now = r.p("phoneNow");
                if (!old.equals(str(u, "phone"))) throw new Fail("旧手机号不正确");
                if (find(users, "phone", now) != null) throw new Fail("该手机号已注册");
                useCode(old, r.need("msgCode", "请输入验证码"));
                useCode(now, r.need("msgCodeNow", "请输入新手机验证码"));
                u.addProperty("phone", now);
            }
            for (String k : Arrays.asList("headImg", "nickname", "sex")) if (r.p(k) != null) u.addProperty(k, r.p(k));
            return "修改成功";
        });
        on("POST", "homeApi/changeUserArea", r -> { setArea(r.me(), village(r.need("areaId", "请选择小区")).get("id").getAsString()); return "切换成功"; });
        on("POST", "auth/loginLogApi/openLog", r -> { opens.add(obj("userId", r.user == null ? null : str(r.user, "id"), "createTime", now())); return "ok"; });
        on("POST", "auth/memberApi/saveMember", r -> {
            JsonObject u = r.me(), m = find(members, "userId", str(u, "id"));
            if (m != null && intv(m, "state", 0) == 0) throw new Fail("认证信息审核中，请勿重复提交");
            String idCard = r.need("idCard", "请输入身份证号码");
            if (!idCard.matches("\\d{17}[\\dXx]|\\d{15}")) throw new Fail("请输入正确的身份证号码");
            if (m == null) { m = obj("id", id(), "userId", str(u, "id")); members.add(m); }
            m.addProperty("name", r.need("name", "请输入姓名")); m.addProperty("idCard", idCard);
            m.addProperty("idCardZm", r.need("idCardZm", "请上传身份证人面像")); m.addProperty("idCardFm", r.need("idCardFm", "请上传身份证国徽像"));
            m.addProperty("state", 0); m.remove("description");
            u.addProperty("auditState", 0);
            return "提交成功，等待审核";
        });
        on("GET", "auth/memberApi/getMemberInfo", r -> {
            JsonObject m = find(members, "userId", r.uid());
            return m == null ? null : copy(m, "userId");
        });
    }

    /** commonApi / commonsApi: regions, villages, home, codes, conditions, update check, STS. */
    private void areasAndCodes() {
        on("GET", "commonApi/getRegionTreeList", r -> regions);
        on("GET", "commonApi/getRegionOptTreeList", r -> {
            String city = r.p("city");
            if (city == null) return regionOpts;
            JsonArray out = new JsonArray();
            for (JsonObject prov : objs(regionOpts))
                for (JsonObject c : objs(prov.getAsJsonArray("sonRegionOptList")))
                    if (city.equals(str(c, "id")) || city.equals(str(c, "name"))) {
                        JsonObject p = copy(prov, "sonRegionOptList");
                        JsonArray one = new JsonArray(); one.add(c); p.add("sonRegionOptList", one);
                        out.add(p);
                    }
            return out;
        });
        on("GET", "auth/areaApi/findAreaList", r -> {
            String region = r.p("regionId");
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject v : villages) if (region == null || region.equals(str(v, "regionId"))) out.add(villageView(v));
            return page(out, 1, Math.max(1, out.size()));
        });
        on("GET", "commonApi/getArea", r -> {
            JsonObject best = villages.get(0);
            if (r.p("lat") != null && r.p("lon") != null) {
                double lat = dbl(r.p("lat")), lon = dbl(r.p("lon")), min = Double.MAX_VALUE;
                for (JsonObject v : villages) {
                    double d = metres(lat, lon, dbl(str(v, "lat")), dbl(str(v, "lon")));
                    if (d < min) { min = d; best = v; }
                }
            }
            return villageView(best);
        });
        on("POST", "homeApi/findHome", r -> {
            String areaId = r.p("areaId");
            JsonObject h = new JsonObject();
            if (areaId != null && find(villages, "id", areaId) != null) h.add("area", villageView(village(areaId)));
            h.add("bannerListTop", banners("0", areaId));
            h.add("bannerListAdvertis", banners("2", areaId));
            h.add("bannerListArea", banners("1", areaId));
            h.add("typeList", arr(sorted(filter(categories, c -> "0".equals(str(c, "upId"))), "sort")));
            h.add("goodsListValue", arr(homeGoods(areaId, 1, r.user)));
            h.add("goodsListTime", arr(homeGoods(areaId, 0, r.user)));
            if (r.user != null) h.addProperty("messageNum", String.valueOf(unread(str(r.user, "id"))));
            return h;
        });
        on("GET", "commonApi/getCodeList", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject c : codes)
                if ((r.p("type") == null || r.p("type").equals(str(c, "type"))) && (r.p("codeKey") == null || r.p("codeKey").equals(str(c, "codeKey")))) out.add(c);
            return arr(out);
        });
        on("GET", "commonApi/getConstantList", r -> constants.has(String.valueOf(r.p("type"))) ? constants.get(r.p("type")) : new JsonArray());
        on("GET", "commonApi/getScreenList", r -> condition("screen", r.p("of")));
        on("GET", "commonApi/getHouseTypeList", r -> condition("houseType", r.p("of")));
        on("GET", "commonApi/getRentList", r -> {
            JsonObject rent = conditions.getAsJsonObject("rent");
            String key = r.p("of") + "-" + r.p("type");
            return rent.has(key) ? rent.get(key) : condition("rent", r.p("of"));
        });
        Handler update = r -> {
            JsonObject a = app.deepCopy();
            a.addProperty("url", baseUrl() + "app/house-" + str(app, "versionName") + ".apk");
            return a;
        };
        on("GET", "commonApi/checkUpdate", update);
        on("POST", "commonApi/checkUpdate", update);
        on("GET", "commonsApi/getSTSInfo", r -> {
            String keyId = "STS." + hex(8), secret = hex(16), token = hex(24);
            sts.put(keyId, new String[]{secret, token});
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            iso.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            return obj("accessKeyId", keyId, "accessKeySecret", secret, "securityToken", token,
                    "expiration", iso.format(new Date(System.currentTimeMillis() + 3600_000L)));
        });
        on("GET", "auth/bannerApi/getBannerList", r -> {
            List<JsonObject> out = objs(banners(r.p("position") == null ? "1" : r.p("position"), r.p("areaId")));
            return page(out, r);
        });
        on("GET", "auth/articleApi/findArticleList", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject a : sorted(articles, "createTime")) out.add(0, articleView(a));
            return page(out, r);
        });
        on("GET", "auth/articleApi/findArticleDetail", r -> {
            JsonObject a = find(articles, "id", r.need("id", "文章不存在"));
            if (a == null) throw new Fail(801, "文章不存在");
            a.addProperty("browseNum", intv(a, "browseNum", 0) + 1);
            return articleView(a);
        });
    }

    /** Goods, services, points goods, shops, reviews, collections. */
    private void shopping() {
        on("GET", "auth/type/findTypeList", r -> arr(sorted(filter(categories, c -> String.valueOf(r.p("upId")).equals(str(c, "upId"))), "sort")));
        on("GET", "auth/goodsApi/getGoodsList", r -> {
            String type = r.p("type"), areaId = r.p("areaId"), name = r.p("name");
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject g : goods) {
                boolean points = "0".equals(str(g, "type"));
                if (intv(g, "state", 1) != 1 || (type == null ? points : !type.equals(str(g, "type")))) continue;
                if (!eq(r.p("saleType"), str(g, "saleType")) || !eq(r.p("shopId"), str(g, "shopId"))
                        || !eq(r.p("goodsTypeIdOne"), str(g, "goodsTypeIdOne")) || !eq(r.p("goodsTypeIdTwo"), str(g, "goodsTypeIdTwo"))) continue;
                if (areaId != null && !points && !serves(shop(str(g, "shopId")), areaId)) continue;
                if (name != null && !str(g, "name").contains(name) && !str(shop(str(g, "shopId")), "name").contains(name)) continue;
                out.add(goodsView(g, r.user, null, null));
            }
            return page(out, r);
        });
        on("GET", "auth/goodsApi/findGoodsDetail", r -> {
            JsonObject g = find(goods, "id", String.valueOf(r.p("id")));
            if (g == null) throw new Fail(801, "该商品不存在");
            return goodsView(g, r.user, r.p("lat"), r.p("lon"));
        });
        on("GET", "auth/commentApi/getCommentList", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject v : reviews)
                if (String.valueOf(r.p("objId")).equals(str(v, "objId")) && eq(r.p("objType"), str(v, "objType"))) out.add(0, copy(v, "userId"));
            return page(out, r);
        });
        on("POST", "auth/commentApi/saveComment", r -> {
            JsonArray list = JsonParser.parseString(r.body).getAsJsonArray();
            Set<String> done = new HashSet<>();
            for (JsonObject e : objs(list)) {
                JsonObject o = find(orders, "id", str(e, "indentId"));
                if (o == null || !r.uid().equals(str(o, "userId"))) throw new Fail("订单不存在");
                if (intv(o, "state", 0) != 4 && intv(o, "state", 0) != 5) throw new Fail("当前订单不可评价");
                JsonObject v = obj("id", id(), "objId", str(e, "objId"), "userId", r.uid(), "nickname", str(r.user, "nickname"),
                        "headImg", str(r.user, "headImg"), "content", str(e, "content"), "imgs", str(e, "imgs"),
                        "indentId", str(o, "id"), "createTime", now());
                v.addProperty("objType", intv(e, "objType", 0));
                v.addProperty("grade", e.has("grade") && !e.get("grade").isJsonNull() ? e.get("grade").getAsFloat() : 10f);
                JsonObject line = str(e, "indentSonId") == null ? null : find(lines(o), "id", str(e, "indentSonId"));
                if (line != null) { v.addProperty("norms", str(line, "norms")); line.addProperty("commented", 1); }
                reviews.add(v);
                done.add(str(o, "id"));
            }
            for (String oid : done) moveOrder(byId(orders, oid), 8);
            return "评价成功";
        });
        on("GET", "auth/shopApi/getShopList", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject s : shops)
                if ((r.p("areaId") == null || serves(s, r.p("areaId"))) && (r.p("name") == null || str(s, "name").contains(r.p("name"))))
                    out.add(shopView(s, r.user, r.p("lat"), r.p("lon")));
            return page(out, r);
        });
        on("GET", "auth/shopApi/getShopDetail", r -> {
            JsonObject s = find(shops, "id", String.valueOf(r.p("id")));
            if (s == null) throw new Fail(801, "该商家不存在");
            return shopView(s, r.user, r.p("lat"), r.p("lon"));
        });
        on("POST", "auth/userCollectionApi/changeUserCollection", r -> {
            String objId = r.need("objId", "收藏对象不存在"), type = r.need("objType", "收藏类型不存在");
            if (collectable(type, objId) == null) throw new Fail("收藏对象不存在");
            JsonObject c = collection(r.uid(), type, objId);
            if (c != null) { collections.remove(c); return "已取消收藏"; }
            collections.add(obj("userId", r.uid(), "objType", type, "objId", objId, "createTime", now()));
            return "收藏成功";
        });
        on("POST", "auth/userCollectionApi/getUserCollectionGoodsList", r -> page(collected(r, "0"), r));
        on("POST", "auth/userCollectionApi/getUserCollectionServiceList", r -> page(collected(r, "1"), r));
        on("POST", "auth/userCollectionApi/getUserCollectionShopList", r -> page(collected(r, "2"), r));
        on("POST", "auth/userCollectionApi/getUserCollectionHouseList", r -> page(collected(r, "3"), r));
        on("POST", "auth/userCollectionApi/getUserCollectionAssetDealList", r -> page(collected(r, "4"), r));
    }

    /** Carts (0 goods, 1 services, 2 points), orders, refunds, property fees. */
    private void cartAndOrders() {
        on("POST", "auth/carApi/saveCar", r -> {
            JsonObject[] pg = product(r.need("productId", "请选择规格"));
            String type = r.need("type", "购物车类型不存在");
            if (!type.equals(cartType(pg[1]))) throw new Fail("商品类型与购物车不符");
            int n = intp(r.p("num"), 1);
            if (n < 1) throw new Fail("数量不能小于1");
            JsonObject line = null;
            for (JsonObject c : carts) if (r.uid().equals(str(c, "userId")) && str(pg[0], "id").equals(str(c, "productId"))) line = c;
            int total = n + (line == null ? 0 : intv(line, "num", 0));
            if (!"1".equals(type) && total > intv(pg[0], "repertory", 0)) throw new Fail("商品库存不足");
            if (line == null) carts.add(obj("id", id(), "userId", r.uid(), "type", type, "productId", str(pg[0], "id"), "goodsId", str(pg[1], "id"), "num", total, "createTime", now()));
            else line.addProperty("num", total);
            return "添加成功";
        });
        on("GET", "auth/carApi/getCarList", r -> {
            Map<String, JsonObject> byShop = new LinkedHashMap<>();
            for (JsonObject c : myCart(r.uid(), r.p("type"))) {
                JsonObject line = cartLine(c);
                String shopId = str(line, "shopId");
                JsonObject s = byShop.get(shopId);
                if (s == null) {
                    s = shopView(shop(shopId), r.user, null, null);
                    s.remove("goodsList"); s.addProperty("type", intp(r.p("type"), 0)); s.add("sonEntityList", new JsonArray());
                    byShop.put(shopId, s);
                }
                s.getAsJsonArray("sonEntityList").add(line);
            }
            return page(new ArrayList<>(byShop.values()), r);
        });
        on("GET", "auth/carApi/getCarIntegralList", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject c : myCart(r.uid(), r.p("type") == null ? "2" : r.p("type"))) out.add(cartLine(c));
            return page(out, r);
        });
        on("GET", "auth/carApi/countUserCarNum", r -> String.valueOf(myCart(r.uid(), r.p("type")).size()));
        on("POST", "auth/carApi/updateCar", r -> {
            JsonObject c = myCartLine(r.uid(), r.need("id", "购物车商品不存在"));
            int n = intp(r.p("num"), 0);
            if (n < 1) throw new Fail("数量不能小于1");
            JsonObject[] pg = product(str(c, "productId"));
            if (!"1".equals(str(c, "type")) && n > intv(pg[0], "repertory", 0)) throw new Fail("商品库存不足");
            c.addProperty("num", n);
            return "修改成功";
        });
        on("DELETE", "auth/carApi/deleteCar", r -> {
            int n = 0;
            for (String id : r.need("id", "至少选中一项").split(",")) if (!id.trim().isEmpty()) { carts.remove(myCartLine(r.uid(), id.trim())); n++; }
            if (n == 0) throw new Fail("至少选中一项");
            return "删除成功";
        });
        on("POST", "auth/indentApi/saveIndent", r -> {
            JsonObject[] pg = product(r.need("productId", "请选择规格"));
            String type = r.p("type") == null ? ("2".equals(str(pg[1], "type")) ? "service" : "shop") : r.p("type");
            List<JsonObject[]> items = new ArrayList<>();
            items.add(new JsonObject[]{pg[0], pg[1], num(intp(r.p("num"), 1))});
            return pay(createOrders(r.me(), items, type, payType(r), deliverTo(r), r), payType(r));
        });
        on("POST", "auth/indentApi/saveCarIndent", r -> {
            String buyType = r.need("buyType", "购物车类型不存在");
            String type = "2".equals(buyType) ? "sys" : "1".equals(buyType) ? "service" : "shop";
            List<JsonObject[]> items = new ArrayList<>();
            List<JsonObject> used = new ArrayList<>();
            for (String id : r.need("carIds", "请选择购物车商品").split(",")) {
                if (id.trim().isEmpty()) continue;
                JsonObject c = myCartLine(r.uid(), id.trim());
                if (!buyType.equals(str(c, "type"))) throw new Fail("购物车商品类型不符");
                JsonObject[] pg = product(str(c, "productId"));
                items.add(new JsonObject[]{pg[0], pg[1], num(intv(c, "num", 1))});
                used.add(c);
            }
            if (items.isEmpty()) throw new Fail("请选择购物车商品");
            Object answer = pay(createOrders(r.me(), items, type, payType(r), deliverTo(r), r), payType(r));
            carts.removeAll(used);
            return answer;
        });
        on("POST", "auth/indentApi/payIndent", r -> {
            JsonObject o = myOrder(r, r.need("id", "订单不存在"));
            if (intv(o, "state", 0) != 1) throw new Fail("订单不是待付款状态");
            o.addProperty("payType", payType(r));
            return pay(Collections.singletonList(o), payType(r));
        });
        on("POST", "auth/indentApi/cancelIndent", r -> {
            JsonObject o = myOrder(r, r.need("id", "订单不存在"));
            int state = intv(o, "state", 0);
            if (state != 1 && state != 2) throw new Fail("当前订单不可取消");
            for (JsonObject l : lines(o)) {
                JsonObject[] pg = product(str(l, "productId"));
                pg[0].addProperty("repertory", intv(pg[0], "repertory", 0) + intv(l, "number", 0));
            }
            if (state == 2 && "integral".equals(str(o, "payType"))) points(r.user, dec(o, "payMoney"), "取消兑换退还积分");
            moveOrder(o, 9);
            message(r.uid(), 1, orderSon(o), null, null, str(o, "id"), "订单已取消", "订单" + str(o, "indentNum") + "已取消");
            return "取消成功";
        });
        on("GET", "auth/indentApi/getIndentList", r -> {
            Set<String> states = r.p("states") == null ? null : new HashSet<>(Arrays.asList(r.p("states").split(",")));
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject o : orders)
                if (r.uid().equals(str(o, "userId")) && eq(r.p("type"), str(o, "type")) && (states == null || states.contains(str(o, "state"))))
                    out.add(0, copy(o, "userId"));
            return page(out, r);
        });
        on("GET", "auth/indentApi/getIndentRefundList", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject o : orders) {
                if (!r.uid().equals(str(o, "userId")) || !eq(r.p("type"), str(o, "type"))) continue;
                for (JsonObject l : lines(o))
                    if (l.has("auditState")) {
                        JsonObject v = copy(o, "userId", "indentSonList", "goodsList");
                        for (Map.Entry<String, JsonElement> e : l.entrySet()) v.add(e.getKey(), e.getValue());
                        v.addProperty("indentId", str(o, "id"));
                        JsonArray one = new JsonArray(); one.add(l.deepCopy()); v.add("indentSonList", one);
                        out.add(0, v);
                    }
            }
            return page(out, r);
        });
        on("GET", "auth/indentApi/getIndentDetail", r -> copy(myOrder(r, r.need("id", "订单不存在")), "userId"));
        on("POST", "auth/indentApi/applyIndentAudit", r -> {
            JsonObject o = myOrder(r, r.need("indentId", "订单不存在"));
            JsonObject l = find(lines(o), "id", r.need("indentIdSon", "订单商品不存在"));
            if (l == null) throw new Fail("订单商品不存在");
            int state = intv(o, "state", 0);
            if (state < 2 || state == 6 || state == 9) throw new Fail("当前订单不可退款");
            if (l.has("auditState") && intv(l, "auditState", 0) != 2) throw new Fail("该商品已申请退款");
            JsonObject f = obj("id", id(), "userId", r.uid(), "indentId", str(o, "id"), "indentIdSon", str(l, "id"),
                    "type", r.need("type", "请选择退款原因"), "description", r.need("description", "请输入退款原因"), "imgs", r.p("imgs"),
                    "goodsName", str(l, "goodsName"), "num", intv(l, "number", 0), "money", dec(l, "subtotal"), "createTime", now(), "auditState", 0);
            refunds.add(f);
            l.addProperty("auditState", 0); l.addProperty("refundId", str(f, "id"));
            o.addProperty("state", 5);
            message(r.uid(), 1, 3, null, null, str(o, "id") + "," + str(l, "id"), "退款申请", str(l, "goodsName") + " 退款申请已提交");
            return "提交成功";
        });
        on("POST", "auth/indentApi/getIndentAuditDetail", r -> {
            JsonObject f = r.p("id") == null ? null : find(refunds, "id", r.p("id"));
            if (f != null && !r.uid().equals(str(f, "userId"))) f = null;
            return f == null ? null : copy(f, "userId");
        });
        on("GET", "auth/propertyHouseApi/getPropertyHouseTypeList", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject t : propertyTypes) if (eq(r.p("areaId"), str(t, "areaId"))) out.add(with(t.deepCopy(), "pickerViewText", str(t, "name")));
            return arr(out);
        });
        on("GET", "auth/propertyHouseApi/getPropertyHouseList", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject h : propertyHouses)
                if (eq(r.p("areaId"), str(h, "areaId")) && eq(r.p("houseTypeId"), str(h, "houseTypeId"))) out.add(with(h.deepCopy(), "pickerViewText", str(h, "name")));
            return page(out, 1, Math.max(1, out.size()));
        });
        on("POST", "auth/indentPropertyApi/saveIndent", r -> {
            JsonObject h = find(propertyHouses, "id", r.need("propertyHouseId", "请选择户型"));
            if (h == null || !eq(r.p("areaId"), str(h, "areaId"))) throw new Fail("请选择户型");
            JsonObject t = find(propertyTypes, "houseTypeId", str(h, "houseTypeId"));
            int months = intp(r.p("num"), 0);
            if (months < 1) throw new Fail("数量不能小于1");
            BigDecimal money = dec(t, "priceArea").multiply(dec(h, "area")).multiply(BigDecimal.valueOf(months)).setScale(2, RoundingMode.HALF_UP);
            String areaName = str(village(str(h, "areaId")), "name");
            JsonObject o = obj("id", id(), "userId", r.uid(), "indentNum", orderNo(), "areaId", str(h, "areaId"), "propertyHouseId", str(h, "id"),
                    "name", r.need("name", "请输入户主姓名"), "houseNum", r.need("houseNum", "请输入房号"), "num", months, "money", money,
                    "payType", payType(r), "payState", 0, "state", 1, "remarks", r.p("remarks"),
                    "province", r.p("province"), "city", r.p("city"), "region", r.p("region"), "createTime", now());
            o.addProperty("content", String.format("%s %s %s %s 物业费%d个月 ¥%s 待支付", str(o, "createTime"), areaName,
                    str(o, "houseNum"), str(h, "name"), months, money.toPlainString()));
            propertyOrders.add(o);
            return payBean(payType(r), str(o, "indentNum"), money, "物业费");
        });
        on("GET", "auth/indentPropertyApi/getIndentList", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject o : propertyOrders) if (r.uid().equals(str(o, "userId"))) out.add(0, copy(o, "userId"));
            return page(out, r);
        });
    }

    /** New / second-hand / rental houses, their filters, managers, time line, comments; published listings. */
    private void housing() {
        on("GET", "auth/HouseApi/getHouseList", r -> {
            int type = intp(r.p("type"), 0);
            String of = type == 0 ? "3" : type == 1 ? "2" : "1";
            Double min = r.p("minPrice") == null ? null : dbl(r.p("minPrice")), max = r.p("maxPrice") == null ? null : dbl(r.p("maxPrice"));
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject h : houses) {
                if (intv(h, "type", -1) != type || intv(h, "state", 1) != 1 || !eq(r.p("cityId"), str(h, "cityId"))) continue;
                if (!inCsv(r.p("regionOptIdArea"), str(h, "regionOptIdArea")) || !inCsv(r.p("regionOptIdAreaStreets"), str(h, "regionOptIdAreaStreets"))
                        || !inCsv(r.p("regionOptIdMetroOnline"), str(h, "regionOptIdMetroOnline")) || !inCsv(r.p("regionOptIdMetroDepots"), str(h, "regionOptIdMetroDepots"))
                        || !inCsv(r.p("houseTypeIds"), str(h, "houseTypeId")) || !screened(of, r.p("houseScreenIds"), h)) continue;
                double price = housePrice(h, type, r.p("typePrice"));
                if ((min != null && price < min) || (max != null && price > max)) continue;
                out.add(houseView(h, r.user));
            }
            out.sort(houseOrder(type, r.p("orderBy")));
            return page(out, r);
        });
        on("GET", "auth/HouseApi/getHouseDetail", r -> {
            JsonObject h = r.p("id") != null ? find(houses, "id", r.p("id")) : r.p("fkId") != null ? find(houses, "fkId", r.p("fkId")) : null;
            if (h == null) throw new Fail(801, "该房源不存在");
            return houseView(h, r.user);
        });
        on("GET", "auth/houseMasterApi/findListByLimit", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject m : masters)
                if (r.p("houseId") == null || contains(m.getAsJsonArray("houseIds"), r.p("houseId")))
                    out.add(obj("id", str(m, "id"), "name", str(m, "name"), "linkPbone", str(m, "linkPbone"), "houseId", r.p("houseId")));
            return page(out, r);
        });
        on("POST", "auth/consultingLogApi/saveConsultingLog", r -> {
            consults.add(obj("id", id(), "userId", r.uid(), "houseId", r.p("houseId"), "houseMasterId", r.need("houseMasterId", "管家不存在"), "createTime", now()));
            return "ok";
        });
        on("GET", "auth/houseTimeApi/findListByLimit", r -> {
            JsonObject h = find(houses, "id", String.valueOf(r.p("houseId")));
            List<JsonObject> out = new ArrayList<>();
            if (h != null && h.has("times")) for (JsonObject t : objs(h.getAsJsonArray("times"))) out.add(0, t);
            return page(out, r);
        });
        on("POST", "auth/userLeaveApi/saveUserLeave", r -> {
            String objId = r.need("objId", "留言对象不存在"), type = r.need("objType", "留言对象不存在");
            if (("0".equals(type) ? find(houses, "id", objId) : find(articles, "id", objId)) == null) throw new Fail("留言对象不存在");
            leaves.add(obj("id", id(), "userId", r.uid(), "objId", objId, "objType", type, "content", r.need("content", "请输入留言"),
                    "nickname", str(r.user, "nickname"), "headImg", str(r.user, "headImg"), "createTime", now()));
            return "留言成功";
        });
        on("GET", "auth/userLeaveApi/findListByLimit", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject l : leaves) if (String.valueOf(r.p("objId")).equals(str(l, "objId")) && eq(r.p("objType"), str(l, "objType"))) out.add(0, copy(l, "userId"));
            return page(out, r);
        });
        Handler publishHouse = r -> {
            JsonObject l = r.p("id") == null ? null : mine(listings, r, r.p("id"));
            if (l != null && intv(l, "state", 0) == 0) throw new Fail("审核中的房源不可修改");
            String type = r.p("type") == null ? "1" : r.p("type");
            if (l == null) { l = obj("id", id(), "userId", r.uid(), "createTime", now()); listings.add(l); }
            l.addProperty("type", type); l.addProperty("title", r.need("title", "请输入房源标题"));
            l.addProperty("address", r.need("address", "请输入房源地址"));
            l.addProperty("img", r.p("img")); l.addProperty("certImg", r.p("certImg"));
            l.addProperty("state", 0); l.remove("auditDescription");
            return "发布成功，等待审核";
        };
        on("POST", "auth/asseHouseApi/changeAssetDeal", publishHouse);
        on("GET", "auth/asseHouseApi/getAsseHouseList", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject l : listings)
                if (r.uid().equals(str(l, "userId")) && eq(r.p("type"), str(l, "type"))) {
                    JsonObject v = copy(l, "userId"), h = find(houses, "fkId", str(l, "id"));
                    if (h != null) v.add("houseApiVO", houseView(h, r.user));
                    out.add(0, v);
                }
            return page(out, r);
        });
        on("GET", "auth/asseHouseApi/getAsseHouseDetail", r -> copy(mine(listings, r, r.need("id", "房源不存在")), "userId"));
        on("DELETE", "auth/asseHouseApi/deleteAsseHouse", r -> {
            JsonObject l = mine(listings, r, r.need("id", "房源不存在"));
            listings.remove(l);
            houses.removeIf(h -> str(l, "id").equals(str(h, "fkId")));
            return "删除成功";
        });
        on("POST", "auth/assetDealApi/changeAssetDeal", r -> {
            JsonObject d = r.p("id") == null ? null : mine(deals, r, r.p("id"));
            if (d != null && intv(d, "state", 0) == 0) throw new Fail("审核中的物品不可修改");
            String phone = r.need("linkPhone", "请输入联系方式"), price = r.need("price", "请输入价格");
            if (!phone.matches("1\\d{10}")) throw new Fail("请输入正确的联系方式");
            if (!price.matches("\\d+(\\.\\d{1,2})?")) throw new Fail("请输入正确的价格");
            String type = r.need("type", "请选择类别");
            if (typeName(type) == null) throw new Fail("请选择类别");
            if (d == null) { d = obj("id", id(), "userId", r.uid(), "delFlag", 0, "createTime", now()); deals.add(d); }
            d.addProperty("name", r.need("name", "请输入标题")); d.addProperty("description", r.need("description", "请输入物品描述"));
            d.addProperty("price", new BigDecimal(price)); d.addProperty("linkPhone", phone); d.addProperty("type", type);
            d.addProperty("typeName", typeName(type)); d.addProperty("img", r.need("img", "请上传物品图片"));
            d.addProperty("state", 0); d.remove("auditDescription");
            return "发布成功，等待审核";
        });
        on("GET", "auth/assetDealApi/getAssetDealList", r -> {
            String owner = r.p("userId");
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject d : deals)
                if (intv(d, "delFlag", 0) == 0 && (owner == null ? intv(d, "state", 0) == 1 : owner.equals(str(d, "userId"))))
                    out.add(0, dealView(d, r.user));
            return page(out, r);
        });
        on("GET", "auth/assetDealApi/getAssetDealDetail", r -> {
            JsonObject d = find(deals, "id", String.valueOf(r.p("id")));
            boolean own = d != null && r.user != null && r.uid().equals(str(d, "userId"));
            if (d == null || intv(d, "delFlag", 0) == 1 || (!own && intv(d, "state", 0) != 1)) throw new Fail(801, "该商品不存在");
            JsonObject v = dealView(d, r.user);
            JsonArray more = new JsonArray();
            for (JsonObject o : deals)
                if (more.size() < 4 && o != d && intv(o, "state", 0) == 1 && intv(o, "delFlag", 0) == 0) more.add(dealView(o, r.user));
            v.add("assetDealVOList", more);
            return v;
        });
        on("DELETE", "auth/assetDealApi/deleteAssetDeal", r -> { mine(deals, r, r.need("id", "物品不存在")).addProperty("delFlag", 1); return "删除成功"; });
    }

    /** Addresses, messages, notices, feedback, points history. */
    private void personal() {
        on("GET", "auth/addressApi/getAddressList", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject a : addresses) if (r.uid().equals(str(a, "userId"))) out.add(0, copy(a, "userId"));
            return page(out, r);
        });
        on("POST", "auth/addressApi/saveAddress", r -> {
            JsonObject a = r.p("id") == null ? null : mine(addresses, r, r.p("id"));
            String linkMan = r.need("linkMan", "请输入联系人"), phone = r.need("linkPnone", "请输入联系方式");
            JsonObject v = village(r.need("areaId", "请输入小区"));
            if (a == null) { a = obj("id", id(), "userId", r.uid()); addresses.add(a); }
            a.addProperty("linkMan", linkMan); a.addProperty("linkPnone", phone); a.addProperty("areaId", str(v, "id"));
            a.addProperty("address", r.need("address", "请输入详细地址"));
            fillAddress(a);
            return "保存成功";
        });
        on("DELETE", "auth/addressApi/deleteAddress", r -> { addresses.remove(mine(addresses, r, r.need("id", "地址不存在"))); return "删除成功"; });
        on("GET", "auth/messageApi/findMessageList", r -> {
            List<JsonObject> all = new ArrayList<>();
            for (JsonObject m : messages) if (r.uid().equals(str(m, "userId")) && eq(r.p("type"), str(m, "type"))) all.add(0, m);
            JsonObject page = page(all, r);
            for (JsonObject m : all) if (contains(page.getAsJsonArray("list"), m)) m.addProperty("read", 1);
            JsonArray list = new JsonArray();
            for (JsonObject m : objs(page.getAsJsonArray("list"))) list.add(copy(m, "userId", "read"));
            page.add("list", list);
            return page;
        });
        on("GET", "auth/messageApi/findMessageListCount", r -> {
            JsonObject c = new JsonObject();
            String[] keys = {null, "indentNum", "systemNum", "auditNum", "feedbackNum"};
            for (int i = 1; i < keys.length; i++) c.addProperty(keys[i], 0);
            for (JsonObject m : messages)
                if (r.uid().equals(str(m, "userId")) && intv(m, "read", 0) == 0) {
                    String k = keys[intv(m, "type", 2)];
                    c.addProperty(k, c.get(k).getAsInt() + 1);
                }
            c.addProperty("noticeNum", unreadNotices(r.user));
            return c;
        });
        on("GET", "auth/messageApi/findNoticeList", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject n : sorted(notices, "createTime")) out.add(0, n);
            JsonObject page = page(out, r);
            if (r.user != null) {
                JsonArray read = r.user.has("readNotices") ? r.user.getAsJsonArray("readNotices") : new JsonArray();
                for (JsonObject n : objs(page.getAsJsonArray("list"))) if (!contains(read, str(n, "id"))) read.add(str(n, "id"));
                r.user.add("readNotices", read);
            }
            return page;
        });
        on("POST", "auth/feedbackApi/saveFeedback", r -> {
            feedbacks.add(obj("id", id(), "userId", r.uid(), "name", r.need("name", "请输入联系人"), "linkPhone", r.need("linkPhone", "请输入联系方式"),
                    "content", r.need("content", "请填写您的建议"), "imgs", r.p("imgs"), "createTime", now()));
            return "提交成功";
        });
        on("GET", "auth/feedbackApi/getFeedback", r -> copy(mine(feedbacks, r, r.need("id", "反馈不存在")), "userId"));
        on("GET", "auth/flowLogApi/getFlowLogList", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject f : flows) if (r.uid().equals(str(f, "userId")) && eq(r.p("type"), str(f, "type"))) out.add(0, copy(f, "userId"));
            return page(out, r);
        });
    }

    // ------------------------------------------------------------------ domain logic

    private JsonObject newUser(String phone) {
        JsonObject u = obj("id", id(), "phone", phone, "nickname", "用户" + phone.substring(Math.max(0, phone.length() - 4)), "createTime", now());
        u.addProperty("integral", BigDecimal.ZERO);
        users.add(u);
        int bonus = seed.has("signupPoints") ? seed.get("signupPoints").getAsInt() : 0;
        if (bonus > 0) points(u, BigDecimal.valueOf(bonus), "注册赠送积分");
        for (JsonObject m : list(seed, "systemMessages")) message(str(u, "id"), 2, null, null, null, null, str(m, "title"), str(m, "content"));
        return u;
    }

    private void useCode(String phone, String code) {
        String[] c = smsCodes.get(phone);
        if (c == null || !c[0].equals(code)) throw new Fail("验证码错误");
        if (System.currentTimeMillis() - Long.parseLong(c[1]) > 10 * 60_000L) throw new Fail("验证码已过期");
        smsCodes.remove(phone);
    }

    private void setArea(JsonObject u, String areaId) {
        if (areaId == null) return;
        u.addProperty("areaId", areaId);
        u.addProperty("areaName", str(village(areaId), "name"));
    }

    /** Adds (or, when negative, takes) points and writes the points history. */
    private void points(JsonObject u, BigDecimal amount, String remarks) {
        u.addProperty("integral", dec(u, "integral").add(amount));
        JsonObject f = obj("id", id(), "userId", str(u, "id"), "remarks", remarks, "createTime", now());
        f.addProperty("type", amount.signum() < 0 ? 1 : 0);
        f.addProperty("integral", amount.abs());
        flows.add(f);
    }

    private void message(String userId, int type, Integer typeSon, Integer typeState, Integer typeRealState, String objId, String title, String content) {
        JsonObject m = obj("id", id(), "userId", userId, "objId", objId, "title", title, "content", content, "createTime", now(), "read", 0);
        m.addProperty("type", type);
        if (typeSon != null) m.addProperty("typeSon", typeSon);
        if (typeState != null) m.addProperty("typeState", typeState);
        if (typeRealState != null) m.addProperty("typeRealState", typeRealState);
        messages.add(m);
    }

    private int unread(String userId) {
        int n = 0;
        for (JsonObject m : messages) if (userId.equals(str(m, "userId")) && intv(m, "read", 0) == 0) n++;
        return n;
    }

    private int unreadNotices(JsonObject u) {
        JsonArray read = u != null && u.has("readNotices") ? u.getAsJsonArray("readNotices") : new JsonArray();
        int n = 0;
        for (JsonObject x : notices) if (!contains(read, str(x, "id"))) n++;
        return n;
    }

    private static String payType(Req r) {
        String t = r.p("payType");
        if (t == null) throw new Fail("请选择支付方式");
        if (!Arrays.asList("alipay", "wechat", "integral").contains(t)) throw new Fail("不支持的支付方式");
        return t;
    }

    /** The delivery address: the user's saved address (addressId), or the text the points order sends. */
    private JsonObject deliverTo(Req r) {
        if (r.p("addressId") != null) return mine(addresses, r, r.p("addressId"));
        if (r.p("address") == null) return null;
        return obj("linkMan", r.need("linkMan", "请输入联系人"), "linkPnone", r.need("linkPhone", "请输入联系方式"), "text", r.p("address"));
    }

    /**
     * Makes one order per shop for the lines (each {product, goods, {num}}): checks stock and the
     * address, reserves stock, prices each line (a running promotion, saleType 0, charges
     * priceOriginal, anything else price), adds the shop's delivery fee below its free-delivery
     * amount. Points orders ("sys") are paid at once with the user's points; others stay unpaid.
     */
    private List<JsonObject> createOrders(JsonObject u, List<JsonObject[]> items, String type, String payType, JsonObject address, Req r) {
        boolean sys = "sys".equals(type);
        if (sys != "integral".equals(payType)) throw new Fail(sys ? "积分商品只能积分兑换" : "请选择支付方式");
        if (address == null && !"service".equals(type)) throw new Fail("请添加收货地址");
        Map<String, List<JsonObject[]>> byShop = new LinkedHashMap<>();
        for (JsonObject[] it : items) {
            JsonObject p = it[0], g = it[1];
            int n = intv(it[2], "num", 1);
            if (sys != "0".equals(str(g, "type"))) throw new Fail("商品类型不符");
            if (("shop".equals(type) && !"1".equals(str(g, "type"))) || ("service".equals(type) && !"2".equals(str(g, "type")))) throw new Fail("商品类型不符");
            if (intv(g, "state", 1) != 1) throw new Fail(str(g, "name") + " 已下架");
            if (n < 1) throw new Fail("数量不能小于1");
            if (n > intv(p, "repertory", 0)) throw new Fail(str(g, "name") + " 库存不足");
            if (!sys && address != null && address.has("areaId") && !serves(shop(str(g, "shopId")), str(address, "areaId")))
                throw new Fail("当前收货地址不在服务范围内，请重新选择收货地址");
            byShop.computeIfAbsent(str(g, "shopId"), k -> new ArrayList<>()).add(it);
        }
        BigDecimal all = BigDecimal.ZERO;
        List<JsonObject> made = new ArrayList<>();
        String batch = orderNo();
        for (Map.Entry<String, List<JsonObject[]>> e : byShop.entrySet()) {
            JsonObject s = shop(e.getKey());
            JsonObject o = obj("id", id(), "userId", str(u, "id"), "indentNum", orderNo(), "batch", batch, "type", type, "payType", payType,
                    "shopId", e.getKey(), "shopUserId", e.getKey(), "shopName", str(s, "name"), "logo", str(s, "logo"), "createTime", now());
            if (address != null) {
                o.addProperty("linkMan", str(address, "linkMan")); o.addProperty("linkPhone", str(address, "linkPnone"));
                o.addProperty("address", address.has("text") ? str(address, "text")
                        : String.join(" ", str(address, "province"), str(address, "city"), str(address, "region"), str(address, "areaNme"), str(address, "address")));
                if (address.has("areaId")) o.addProperty("areaId", str(address, "areaId"));
            }
            JsonArray sons = new JsonArray();
            BigDecimal total = BigDecimal.ZERO;
            for (JsonObject[] it : e.getValue()) {
                JsonObject p = it[0], g = it[1];
                int n = intv(it[2], "num", 1);
                BigDecimal unit = intv(g, "saleType", 1) == 0 && intv(g, "isValid", 0) >= 1 ? dec(p, "priceOriginal") : dec(p, "price");
                BigDecimal sub = unit.multiply(BigDecimal.valueOf(n));
                JsonObject l = obj("id", id(), "indentId", str(o, "id"), "goodsId", str(g, "id"), "productId", str(p, "id"), "goodsName", str(g, "name"),
                        "goodsImg", p.has("img") ? str(p, "img") : first(str(g, "imgs")), "norms", normsText(p), "price", unit, "number", n, "subtotal", sub);
                sons.add(l);
                total = total.add(sub);
            }
            BigDecimal full = dec(s, "moneyFull"), fee = sys ? BigDecimal.ZERO : dec(s, "moneyDistribution");
            if (full.signum() > 0 && total.compareTo(full) >= 0) fee = BigDecimal.ZERO;
            o.add("indentSonList", sons);
            o.addProperty("distributionMoney", fee);
            o.addProperty("totalMoney", total.add(fee));
            o.addProperty("payMoney", total.add(fee));
            o.addProperty("state", 1);
            o.addProperty("payState", 0);
            all = all.add(total.add(fee));
            made.add(o);
        }
        if (sys) {
            if (dec(u, "integral").compareTo(all) < 0) throw new Fail("积分余额不足");
            points(u, all.negate(), "积分兑换");
        }
        for (JsonObject[] it : items) it[0].addProperty("repertory", intv(it[0], "repertory", 0) - intv(it[2], "num", 1));
        for (JsonObject o : made) {
            orders.add(o);
            if (sys) moveOrder(o, 2);
            message(str(u, "id"), 1, orderSon(o), null, null, str(o, "id"), "订单已提交",
                    "订单" + str(o, "indentNum") + (sys ? "已兑换成功" : "已提交，等待付款"));
        }
        return made;
    }

    private static int orderSon(JsonObject o) { return "service".equals(str(o, "type")) ? 2 : 1; }

    private void moveOrder(JsonObject o, int state) {
        o.addProperty("state", state);
        if (state >= 2 && state != 9 && !o.has("buyTime")) {
            o.addProperty("buyTime", now()); o.addProperty("payState", 1);
            for (JsonObject l : lines(o)) {
                JsonObject g = product(str(l, "productId"))[1];
                g.addProperty("salesNum", intv(g, "salesNum", 0) + intv(l, "number", 0));
            }
        }
        if (state >= 3 && state != 9 && !o.has("sendTime")) o.addProperty("sendTime", now());
        if (state >= 4 && state != 9 && !o.has("completeTime")) o.addProperty("completeTime", now());
    }

    /** Orders made: unpaid ones get pay parameters for their sum; points orders need none. */
    private Object pay(List<JsonObject> made, String payType) {
        if ("integral".equals(payType)) return obj("orderId", str(made.get(0), "id"));
        BigDecimal total = BigDecimal.ZERO;
        for (JsonObject o : made) total = total.add(dec(o, "payMoney"));
        return payBean(payType, made.size() == 1 ? str(made.get(0), "indentNum") : str(made.get(0), "batch"), total, str(made.get(0), "shopName"));
    }

    /** BaseBean<PayBean>: {payParams: ...}. Payment is billing: these go to the pay SDKs, nothing is charged. */
    private JsonObject payBean(String payType, String tradeNo, BigDecimal amount, String subject) {
        JsonObject p = new JsonObject();
        String ts = String.valueOf(System.currentTimeMillis() / 1000);
        if ("alipay".equals(payType)) {
            String biz = gson.toJson(obj("out_trade_no", tradeNo, "total_amount", amount.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                    "subject", subject, "product_code", "QUICK_MSECURITY_PAY"));
            String content = "app_id=2021000000000000&biz_content=" + enc(biz) + "&charset=utf-8&format=json&method=alipay.trade.app.pay"
                    + "&notify_url=" + enc(baseUrl() + "payApi/alipayNotify") + "&sign_type=RSA2&timestamp=" + enc(now()) + "&version=1.0";
            // sign_type names RSA2, which Alipay checks as an RSA signature over SHA-256, but the
            // sign here is a Base64 SHA-256 digest of the content followed by PAY_KEY, so Alipay
            // would not verify it.
            p.addProperty("payParamsAlipay", content + "&sign=" + enc(Base64.getEncoder().encodeToString(sha256(content + PAY_KEY))));
        } else {
            TreeMap<String, String> w = new TreeMap<>();
            w.put("appid", WECHAT_APP_ID); w.put("partnerid", "1900000109"); w.put("prepayid", "wx" + hex(14));
            w.put("package", "Sign=WXPay"); w.put("noncestr", hex(8)); w.put("timestamp", ts);
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : w.entrySet()) sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
            for (Map.Entry<String, String> e : w.entrySet()) p.addProperty(e.getKey(), e.getValue());
            p.addProperty("sign", md5(sb + "key=" + PAY_KEY).toUpperCase());
        }
        p.addProperty("outTradeNo", tradeNo);
        return obj("payParams", p);
    }

    private JsonObject myOrder(Req r, String id) {
        JsonObject o = find(orders, "id", id);
        if (o == null || !r.uid().equals(str(o, "userId"))) throw new Fail(801, "订单不存在");
        return o;
    }

    private List<JsonObject> myCart(String uid, String type) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : carts) if (uid.equals(str(c, "userId")) && eq(type, str(c, "type"))) out.add(c);
        return out;
    }

    private JsonObject myCartLine(String uid, String id) {
        JsonObject c = find(carts, "id", id);
        if (c == null || !uid.equals(str(c, "userId"))) throw new Fail("购物车商品不存在");
        return c;
    }

    /** A cart line as CommodityBean: the goods, with the chosen product's price, norms and stock. */
    private JsonObject cartLine(JsonObject c) {
        JsonObject[] pg = product(str(c, "productId"));
        JsonObject v = goodsView(pg[1], null, null, null);
        v.remove("productList");
        v.addProperty("carId", str(c, "id")); v.addProperty("goodsId", str(pg[1], "id")); v.addProperty("productId", str(pg[0], "id"));
        v.addProperty("num", intv(c, "num", 1)); v.addProperty("price", dec(pg[0], "price")); v.addProperty("priceOriginal", dec(pg[0], "priceOriginal"));
        v.addProperty("norm", normsText(pg[0])); v.addProperty("norms", normsText(pg[0])); v.addProperty("repertory", intv(pg[0], "repertory", 0));
        if (pg[0].has("img")) v.addProperty("img", str(pg[0], "img"));
        v.addProperty("isGoodsValid", intv(pg[1], "state", 1) == 1 && ("1".equals(str(c, "type")) || intv(pg[0], "repertory", 0) > 0) ? 1 : 0);
        return v;
    }

    private static String cartType(JsonObject g) { String t = str(g, "type"); return "0".equals(t) ? "2" : "2".equals(t) ? "1" : "0"; }

    /** {product, goods} for a product id. */
    private JsonObject[] product(String productId) {
        for (JsonObject g : goods)
            for (JsonObject p : objs(g.getAsJsonArray("products")))
                if (str(p, "id").equals(productId)) return new JsonObject[]{p, g};
        throw new Fail("商品规格不存在");
    }

    private static String normsText(JsonObject p) { return p.has("norms") ? p.get("norms").toString() : ""; }

    private JsonObject collection(String uid, String type, String objId) {
        for (JsonObject c : collections) if (uid.equals(str(c, "userId")) && type.equals(str(c, "objType")) && objId.equals(str(c, "objId"))) return c;
        return null;
    }

    private boolean collected(JsonObject user, String type, String objId) { return user != null && collection(str(user, "id"), type, objId) != null; }

    private JsonObject collectable(String type, String objId) {
        switch (type) {
            case "0": case "1": return find(goods, "id", objId);
            case "2": return find(shops, "id", objId);
            case "3": return find(houses, "id", objId);
            case "4": return find(deals, "id", objId);
            default: return null;
        }
    }

    private List<JsonObject> collected(Req r, String type) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : collections) {
            if (!r.uid().equals(str(c, "userId")) || !type.equals(str(c, "objType"))) continue;
            JsonObject o = collectable(type, str(c, "objId")), v;
            if (o == null) v = obj("state", 0, "delFlag", 1);
            else if (type.equals("2")) v = shopView(o, r.user, null, null);
            else if (type.equals("3")) v = houseView(o, r.user);
            else if (type.equals("4")) v = dealView(o, r.user);
            else { v = goodsView(o, r.user, null, null); v.add("saleNum", v.get("salesNum")); } // the collection lists read saleNum
            v.addProperty("objId", str(c, "objId"));
            out.add(0, v);
        }
        return out;
    }

    private JsonObject goodsView(JsonObject g, JsonObject user, String lat, String lon) {
        JsonObject v = copy(g, "products", "norm", "goodsTypeIdOne", "goodsTypeIdTwo");
        v.addProperty("img", first(str(g, "imgs")));
        if (g.has("norm") && g.getAsJsonArray("norm").size() > 0) v.addProperty("norm", g.get("norm").toString());
        JsonArray products = new JsonArray();
        BigDecimal pmin = null, pmax = null, omin = null, omax = null;
        int stock = 0;
        for (JsonObject p : objs(g.getAsJsonArray("products"))) {
            JsonObject pv = obj("id", str(p, "id"), "goodsId", str(g, "id"), "norms", normsText(p), "img", str(p, "img"));
            pv.addProperty("price", dec(p, "price")); pv.addProperty("priceOriginal", dec(p, "priceOriginal"));
            pv.addProperty("repertory", intv(p, "repertory", 0));
            products.add(pv);
            stock += intv(p, "repertory", 0);
            pmin = min(pmin, dec(p, "price")); pmax = max(pmax, dec(p, "price"));
            omin = min(omin, dec(p, "priceOriginal")); omax = max(omax, dec(p, "priceOriginal"));
        }
        v.add("productList", products);
        v.addProperty("repertoryNum", stock);
        v.addProperty("priceMin", pmin); v.addProperty("priceMax", pmax); v.addProperty("price", pmin);
        v.addProperty("priceOriginalMin", omin); v.addProperty("priceOriginalMax", omax); v.addProperty("priceOriginal", omin);
        v.addProperty("isGoodsValid", intv(g, "state", 1));
        if (!v.has("isValid")) v.addProperty("isValid", 0);
        JsonObject s = shop(str(g, "shopId"));
        v.addProperty("shopName", str(s, "name")); v.addProperty("logo", str(s, "logo")); v.addProperty("address", str(s, "address"));
        v.add("lat", s.get("lat")); v.add("lon", s.get("lon"));
        v.addProperty("moneyFull", dec(s, "moneyFull")); v.addProperty("moneyDistribution", dec(s, "moneyDistribution"));
        if (lat != null && lon != null && s.has("lat")) v.addProperty("distance", distance(lat, lon, s));
        int count = 0, good = 0;
        float sum = 0;
        for (JsonObject rv : reviews)
            if (str(g, "id").equals(str(rv, "objId")) && !"2".equals(str(rv, "objType"))) {
                count++; sum += rv.get("grade").getAsFloat(); if (rv.get("grade").getAsFloat() >= 6) good++;
            }
        v.addProperty("commentNum", String.valueOf(count));
        v.addProperty("score", count == 0 ? 10 : Math.round(sum / count));
        v.addProperty("scoreRatio", count == 0 ? 100 : good * 100 / count);
        v.addProperty("isCollection", collected(user, "2".equals(str(g, "type")) ? "1" : "0", str(g, "id")) ? 1 : 0);
        return v;
    }

    private JsonObject shop(String id) {
        if ("sys".equals(id)) return obj("id", "sys", "name", "积分商城", "moneyFull", 0, "moneyDistribution", 0);
        return byId(shops, id);
    }

    private static boolean serves(JsonObject shop, String areaId) { return "sys".equals(str(shop, "id")) || contains(shop.getAsJsonArray("areaIds"), areaId); }

    private JsonObject shopView(JsonObject s, JsonObject user, String lat, String lon) {
        JsonObject v = copy(s, "areaIds");
        v.addProperty("shopName", str(s, "name"));
        v.addProperty("imgs", str(s, "logo"));
        int count = 0;
        float sum = 0;
        for (JsonObject rv : reviews) if (str(s, "id").equals(str(rv, "objId")) && "2".equals(str(rv, "objType"))) { count++; sum += rv.get("grade").getAsFloat(); }
        if (count > 0) v.addProperty("score", Math.round((sum + intv(s, "score", 10)) / (count + 1)));
        v.addProperty("scoreRatio", dec(s, "scoreRatio"));
        if (lat != null && lon != null) v.addProperty("distance", distance(lat, lon, s));
        v.addProperty("isCollection", collected(user, "2", str(s, "id")) ? 1 : 0);
        JsonArray list = new JsonArray();
        for (JsonObject g : goods) if (list.size() < 3 && str(s, "id").equals(str(g, "shopId")) && intv(g, "state", 1) == 1) list.add(goodsView(g, user, null, null));
        v.add("goodsList", list);
        return v;
    }

    private List<JsonObject> homeGoods(String areaId, int saleType, JsonObject user) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject g : goods)
            if (out.size() < 6 && !"0".equals(str(g, "type")) && intv(g, "state", 1) == 1 && intv(g, "saleType", 1) == saleType
                    && (saleType != 0 || intv(g, "isValid", 0) >= 1) && (areaId == null || serves(shop(str(g, "shopId")), areaId)))
                out.add(goodsView(g, user, null, null));
        return out;
    }

    private JsonArray banners(String position, String areaId) {
        JsonArray out = new JsonArray();
        for (JsonObject b : banners)
            if (position.equals(str(b, "position")) && (str(b, "areaId") == null || areaId == null || areaId.equals(str(b, "areaId"))))
                out.add(with(copy(b), "createTime", now()));
        return out;
    }

    private JsonElement condition(String kind, String of) {
        JsonObject c = conditions.getAsJsonObject(kind);
        return of != null && c.has(of) ? c.get(of) : new JsonArray();
    }

    private boolean screened(String of, String csv, JsonObject h) {
        if (csv == null) return true;
        Set<String> chosen = new HashSet<>(Arrays.asList(csv.split(",")));
        JsonArray has = h.has("screenIds") ? h.getAsJsonArray("screenIds") : new JsonArray();
        for (JsonElement group : condition("screen", of).getAsJsonArray()) {   // any within a group, every group
            boolean asked = false, hit = false;
            for (JsonObject t : objs(group.getAsJsonObject().getAsJsonArray("sonEntityList")))
                if (chosen.contains(str(t, "id"))) { asked = true; hit |= contains(has, str(t, "id")); }
            if (asked && !hit) return false;
        }
        return true;
    }

    /**
     * The price a filter compares: rentals their monthly rent; typePrice 1 the total in 元 (new
     * houses send 万 × 10000); otherwise the price each list shows (new houses 元/m², second-hand 万).
     */
    private static double housePrice(JsonObject h, int type, String typePrice) {
        if (type == 2) return dec(h, "priceAverage").doubleValue();
        if ("1".equals(typePrice)) return dec(h, "priceTotal").doubleValue() * 10000;
        return (type == 0 ? dec(h, "priceAverage") : dec(h, "priceTotal")).doubleValue();
    }

    /** orderBy as each list labels it: rentals 1 newest 2/3 price 4/5 area; second-hand also 6/7 unit price; new houses 6/7 unit price 8/9 opening. */
    private static Comparator<JsonObject> houseOrder(int type, String orderBy) {
        Comparator<JsonObject> byId = Comparator.comparing(h -> str(h, "id"));
        Comparator<JsonObject> newest = Comparator.comparing((JsonObject h) -> String.valueOf(str(h, "createTime"))).reversed();
        Comparator<JsonObject> total = Comparator.comparing(h -> dec(h, type == 2 ? "priceAverage" : "priceTotal"));
        Comparator<JsonObject> unit = Comparator.comparing(h -> dec(h, "priceAverage"));
        Comparator<JsonObject> area = Comparator.comparing(h -> dbl(str(h, "area")));
        Comparator<JsonObject> opening = Comparator.comparing(h -> String.valueOf(str(h, "opening")));
        switch (orderBy == null ? "0" : orderBy) {
            case "1": return newest;
            case "2": return total.reversed();
            case "3": return total;
            case "4": return area;
            case "5": return area.reversed();
            case "6": return type == 0 ? unit.reversed() : unit;
            case "7": return type == 0 ? unit : unit.reversed();
            case "8": return opening;
            case "9": return opening.reversed();
            default: return byId;
        }
    }

    private JsonObject houseView(JsonObject h, JsonObject user) {
        JsonObject v = copy(h, "screenIds", "times");
        int collectors = 0, notes = 0;
        for (JsonObject c : collections) if ("3".equals(str(c, "objType")) && str(h, "id").equals(str(c, "objId"))) collectors++;
        for (JsonObject l : leaves) if ("0".equals(str(l, "objType")) && str(h, "id").equals(str(l, "objId"))) notes++;
        v.addProperty("collectionNum", String.valueOf(collectors));
        v.addProperty("messageNum", String.valueOf(notes));
        v.addProperty("isCollection", collected(user, "3", str(h, "id")) ? 1 : 0);
        return v;
    }

    /** A passed listing as a public house (type 1 second-hand, 2 rental) that points back to it by fkId. */
    private JsonObject listingHouse(JsonObject l) {
        JsonObject u = byId(users, str(l, "userId"));
        String img = first(str(l, "img"));
        JsonObject v = find(villages, "id", str(u, "areaId"));
        JsonObject h = obj("id", id(), "fkId", str(l, "id"), "name", str(l, "title"), "title", str(l, "title"), "address", str(l, "address"),
                "img", img, "bannerImg", str(l, "img"), "village", v == null ? "" : str(v, "name"), "position", str(l, "address"),
                "lat", v == null ? null : str(v, "lat"), "lon", v == null ? null : str(v, "lon"), "createTime", now(), "detail", str(l, "title"));
        h.addProperty("type", "0".equals(str(l, "type")) ? 2 : 1);
        h.addProperty("state", 1);
        h.addProperty("priceAverage", BigDecimal.ZERO); h.addProperty("priceTotal", BigDecimal.ZERO);
        return h;
    }

    private JsonObject dealView(JsonObject d, JsonObject user) {
        JsonObject v = copy(d, "userId"), u = byId(users, str(d, "userId"));
        v.addProperty("imgs", str(d, "img"));
        v.addProperty("nickname", str(u, "nickname")); v.addProperty("headImg", str(u, "headImg")); v.addProperty("areaName", str(u, "areaName"));
        v.addProperty("isCollection", collected(user, "4", str(d, "id")) ? 1 : 0);
        return v;
    }

    private JsonObject articleView(JsonObject a) {
        JsonObject v = a.deepCopy();
        int n = 0;
        for (JsonObject l : leaves) if ("1".equals(str(l, "objType")) && str(a, "id").equals(str(l, "objId"))) n++;
        v.addProperty("commentNum", String.valueOf(n));
        v.addProperty("browseNum", String.valueOf(intv(a, "browseNum", 0)));
        return v;
    }

    private JsonObject userView(JsonObject u) {
        JsonObject v = copy(u, "readNotices");
        v.addProperty("account", str(u, "phone"));
        return v;
    }

    private JsonObject village(String id) {
        JsonObject v = find(villages, "id", id);
        if (v == null) throw new Fail("小区不存在");
        return v;
    }

    /** A village as AddressBean, with its province, city and district names. */
    private JsonObject villageView(JsonObject v) {
        JsonObject a = v.deepCopy();
        String[] names = regionNames(str(v, "regionId"));
        a.addProperty("province", names[0]); a.addProperty("city", names[1]); a.addProperty("region", names[2]);
        a.addProperty("provinceId", names[3]); a.addProperty("cityId", names[4]);
        a.addProperty("areaId", str(v, "id")); a.addProperty("areaNme", str(v, "name"));
        return a;
    }

    private JsonObject fillAddress(JsonObject a) {
        JsonObject v = villageView(village(str(a, "areaId")));
        for (String k : Arrays.asList("province", "city", "region", "provinceId", "cityId", "regionId", "areaNme")) a.add(k, v.get(k));
        return a;
    }

    /** {province, city, district, provinceId, cityId} of a district id. */
    private String[] regionNames(String regionId) {
        for (JsonObject p : objs(regions))
            for (JsonObject c : objs(p.getAsJsonArray("sonRegionList")))
                for (JsonObject d : objs(c.getAsJsonArray("sonRegionList")))
                    if (str(d, "id").equals(regionId)) return new String[]{str(p, "name"), str(c, "name"), str(d, "name"), str(p, "id"), str(c, "id")};
        return new String[]{"", "", "", "", ""};
    }

    private String typeName(String id) {
        if (id == null || !constants.has("2")) return null;
        JsonObject c = find(objs(constants.getAsJsonArray("2")), "id", id);
        return c == null ? null : str(c, "name");
    }

    private JsonObject mine(List<JsonObject> table, Req r, String id) {
        JsonObject o = find(table, "id", id);
        if (o == null || !r.uid().equals(str(o, "userId"))) throw new Fail(801, "记录不存在");
        return o;
    }

    // ------------------------------------------------------------------ OSS and images

    /** Path-style OSS: PUT /bucket/key stores (signed with issued STS credentials), GET/HEAD serves. */
    private void oss(HttpExchange ex, String path, byte[] body) throws Exception {
        String[] parts = path.substring(1).split("/", 2);
        if (parts.length < 2 || parts[1].isEmpty()) { ossError(ex, 400, "InvalidObjectName", "bucket and key expected"); return; }
        String bucket = parts[0], key = URLDecoder.decode(parts[1], "UTF-8"), method = ex.getRequestMethod();
        if (method.equals("PUT")) {
            String refusal = ossRefusal(ex, bucket, key, body);
            if (refusal != null) { ossError(ex, refusal.startsWith("Bad") ? 400 : 403, refusal, refusal); return; }
            synchronized (this) { objects.put(bucket + "/" + key, body); }
            ex.getResponseHeaders().set("ETag", "\"" + md5(body).toUpperCase() + "\"");
            ex.getResponseHeaders().set("x-oss-request-id", hex(12));
            ex.getResponseHeaders().set("x-oss-hash-crc64ecma", Long.toUnsignedString(crc64(body)));
            log("OSS stored " + bucket + "/" + key + " (" + body.length + " bytes)");
            send(ex, 200, "application/xml", new byte[0]);
        } else if (method.equals("GET") || method.equals("HEAD")) {
            byte[] data;
            synchronized (this) { data = objects.get(bucket + "/" + key); }
            if (data == null) { ossError(ex, 404, "NoSuchKey", "The specified key does not exist."); return; }
            ex.getResponseHeaders().set("x-oss-request-id", hex(12));
            send(ex, 200, contentType(key), method.equals("HEAD") ? new byte[0] : data);
        } else {
            // Every method but PUT, GET and HEAD answers 405 here, while OSS itself also handles
            // DELETE and other object requests.
            ossError(ex, 405, "MethodNotAllowed", method);
        }
    }

    /** Null when the PUT carries a valid signature of issued STS credentials and a matching Content-MD5. */
    private synchronized String ossRefusal(HttpExchange ex, String bucket, String key, byte[] body) throws Exception {
        Headers h = ex.getRequestHeaders();
        String auth = h.getFirst("Authorization");
        if (auth == null || !auth.startsWith("OSS ") || !auth.contains(":")) return "AccessDenied";
        String keyId = auth.substring(4, auth.lastIndexOf(':')), signature = auth.substring(auth.lastIndexOf(':') + 1);
        String[] cred = sts.get(keyId);
        // Issued credentials are never checked against the expiration that getSTSInfo hands out,
        // and the Date header is not checked for skew, whereas OSS itself refuses an expired
        // security token and a request whose Date is too far from its clock.
        if (cred == null || !cred[1].equals(h.getFirst("x-oss-security-token"))) return "InvalidAccessKeyId";
        String md5 = h.getFirst("Content-MD5");
        if (md5 != null && !md5.equals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(body)))) return "BadDigest";
        TreeMap<String, String> oss = new TreeMap<>();
        for (Map.Entry<String, List<String>> e : h.entrySet())
            if (e.getKey().toLowerCase().startsWith("x-oss-")) oss.put(e.getKey().toLowerCase(), e.getValue().get(0).trim());
        StringBuilder toSign = new StringBuilder("PUT\n").append(md5 == null ? "" : md5).append('\n')
                .append(h.getFirst("Content-Type") == null ? "" : h.getFirst("Content-Type")).append('\n')
                .append(h.getFirst("Date") == null ? "" : h.getFirst("Date")).append('\n');
        for (Map.Entry<String, String> e : oss.entrySet()) toSign.append(e.getKey()).append(':').append(e.getValue()).append('\n');
        toSign.append('/').append(bucket).append('/').append(key);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(cred[0].getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(toSign.toString().getBytes(StandardCharsets.UTF_8)));
        return expected.equals(signature) ? null : "SignatureDoesNotMatch";
    }

    private void ossError(HttpExchange ex, int status, String code, String message) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>" + hex(12) + "</RequestId><HostId>127.0.0.1</HostId></Error>";
        ex.getResponseHeaders().set("x-oss-request-id", hex(12));
        send(ex, status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    /** The image host: uploads (OssUtils stores them as Hgwy_Web/<name>) first, then the seed's pictures. */
    private void image(HttpExchange ex, String name) throws IOException {
        name = URLDecoder.decode(name, "UTF-8");
        byte[] data = null;
        synchronized (this) {
            for (Map.Entry<String, byte[]> e : objects.entrySet())
                if (e.getKey().endsWith("/Hgwy_Web/" + name) || e.getKey().endsWith("/" + name)) data = e.getValue();
            if (data == null && seedImages.contains(name)) data = png(name);
        }
        if (data == null) send(ex, 404, "text/plain", ("no image " + name).getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, contentType(name), data);
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
    }

    private void collectImages(JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) {
                String k = x.getKey();
                if (x.getValue().isJsonPrimitive() && Arrays.asList("img", "imgs", "banner", "bannerImg", "logo", "headImg", "idCardZm", "idCardFm").contains(k))
                    for (String s : x.getValue().getAsString().split(",")) if (!s.trim().isEmpty()) seedImages.add(s.trim());
                collectImages(x.getValue());
            }
        } else if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) collectImages(x);
        }
    }

    /** A 240×160 picture for a seed image name: its own colour with a lighter band, as PNG. */
    static byte[] png(String name) {
        int w = 240, h = 160, hash = name.hashCode();
        int r = 80 + (hash & 0x7f), g = 80 + ((hash >> 8) & 0x7f), b = 80 + ((hash >> 16) & 0x7f);
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0;
            boolean band = y > h / 3 && y < 2 * h / 3;
            for (int x = 0; x < w; x++) {
                raw[i++] = (byte) (band ? (r + 255) / 2 : r); raw[i++] = (byte) (band ? (g + 255) / 2 : g); raw[i++] = (byte) (band ? (b + 255) / 2 : b);
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw); d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        byte[] ihdr = {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0};
        chunk(out, "IHDR", ihdr); chunk(out, "IDAT", z.toByteArray()); chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        int n = data.length;
        out.write(new byte[]{(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n}, 0, 4);
        out.write(t, 0, 4); out.write(data, 0, n);
        CRC32 crc = new CRC32(); crc.update(t); crc.update(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c}, 0, 4);
    }

    /** CRC-64/XZ (ECMA-182, reflected), the x-oss-hash-crc64ecma OSS answers with. */
    static long crc64(byte[] data) {
        long crc = -1L;
        for (byte x : data) {
            crc ^= x & 0xff;
            for (int i = 0; i < 8; i++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xC96C5795D7870F42L : crc >>> 1;
        }
        return ~crc;
    }

    static final String CALCULATOR = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
            + "<title>房贷计算</title></head><body><h3>房贷计算器（等额本息）</h3>"
            + "<p>贷款金额（万）<input id=\"p\" value=\"100\"></p><p>年利率（%）<input id=\"r\" value=\"3.95\"></p>"
            + "<p>年限<input id=\"n\" value=\"30\"></p><button onclick=\"c()\">计算</button><p id=\"o\"></p>"
            + "<script>function c(){var P=document.getElementById('p').value*10000,i=document.getElementById('r').value/1200,"
            + "m=document.getElementById('n').value*12,a=i>0?P*i*Math.pow(1+i,m)/(Math.pow(1+i,m)-1):P/m;"
            + "document.getElementById('o').innerText='月供 '+a.toFixed(2)+' 元，总利息 '+(a*m-P).toFixed(2)+' 元';}c();</script></body></html>";

    // ------------------------------------------------------------------ small helpers

    private void log(String line) {
        String l = "[stand-in] " + line;
        log.add(l);
        System.out.println(l);
    }

    private String id() { return String.valueOf(seq.incrementAndGet()); }
    private String orderNo() { return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + seq.incrementAndGet(); }
    private static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String md5(String s) { return md5(s.getBytes(StandardCharsets.UTF_8)); }

    static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static byte[] sha256(String s) {
        try { return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String enc(String s) {
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static void parse(String query, Map<String, String> into) throws IOException {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v == null) continue;
            if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else o.addProperty((String) kv[i], String.valueOf(v));
        }
        return o;
    }

    private static JsonObject num(int n) { return obj("num", n); }
    private static JsonObject with(JsonObject o, String k, String v) { o.addProperty(k, v); return o; }

    static JsonObject copy(JsonObject o, String... drop) {
        JsonObject c = o.deepCopy();
        for (String k : drop) c.remove(k);
        return c;
    }

    static String str(JsonObject o, String k) {
        if (o == null || !o.has(k) || o.get(k).isJsonNull()) return null;
        JsonElement e = o.get(k);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int intv(JsonObject o, String k, int def) {
        String s = str(o, k);
        try { return s == null ? def : new BigDecimal(s).intValue(); } catch (NumberFormatException e) { return def; }
    }

    static BigDecimal dec(JsonObject o, String k) {
        String s = str(o, k);
        try { return s == null ? BigDecimal.ZERO : new BigDecimal(s); } catch (NumberFormatException e) { return BigDecimal.ZERO; }
    }

    static double dbl(String s) { try { return s == null ? 0 : Double.parseDouble(s); } catch (NumberFormatException e) { return 0; } }
    static int intp(String s, int def) { try { return s == null || s.trim().isEmpty() ? def : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return def; } }
    static BigDecimal min(BigDecimal a, BigDecimal b) { return a == null || b.compareTo(a) < 0 ? b : a; }
    static BigDecimal max(BigDecimal a, BigDecimal b) { return a == null || b.compareTo(a) > 0 ? b : a; }
    static String first(String csv) { return csv == null ? null : csv.split(",")[0].trim(); }
    /** A filter value matches when absent or equal. */
    static boolean eq(String filter, String value) { return filter == null || filter.equals(value); }

    /** A comma-list filter matches when absent, "不限", or when it holds the value. */
    static boolean inCsv(String csv, String value) {
        if (csv == null || csv.contains("不限")) return true;
        return value != null && Arrays.asList(csv.split(",")).contains(value);
    }

    static boolean contains(JsonArray a, Object v) {
        if (a == null) return false;
        for (JsonElement e : a) if (v instanceof JsonElement ? e.equals(v) : e.isJsonPrimitive() && e.getAsString().equals(v)) return true;
        return false;
    }

    static List<JsonObject> list(JsonObject o, String k) { return o.has(k) ? objs(o.getAsJsonArray(k)) : new ArrayList<JsonObject>(); }

    static List<JsonObject> objs(JsonArray a) {
        List<JsonObject> out = new ArrayList<>();
        if (a != null) for (JsonElement e : a) out.add(e.getAsJsonObject());
        return out;
    }

    static JsonArray arr(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) a.add(o);
        return a;
    }

    static JsonObject find(List<JsonObject> table, String k, String v) {
        if (v == null) return null;
        for (JsonObject o : table) if (v.equals(str(o, k))) return o;
        return null;
    }

    static JsonObject byId(List<JsonObject> table, String id) {
        JsonObject o = find(table, "id", id);
        if (o == null) throw new Fail(801, "记录不存在: " + id);
        return o;
    }

    static List<JsonObject> filter(List<JsonObject> table, Predicate<JsonObject> keep) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : table) if (keep.test(o)) out.add(o);
        return out;
    }

    static List<JsonObject> sorted(List<JsonObject> table, String k) {
        List<JsonObject> out = new ArrayList<>(table);
        out.sort(Comparator.comparing(o -> String.format("%20s", String.valueOf(str(o, k)))));
        return out;
    }

    static List<JsonObject> lines(JsonObject order) { return objs(order.getAsJsonArray("indentSonList")); }

    /** BaseBean: {total, list} of page pageNum (from 1) of size pageSize. */
    static JsonObject page(List<JsonObject> all, Req r) { return page(all, intp(r.p("pageNum"), 1), intp(r.p("pageSize"), 20)); }

    static JsonObject page(List<JsonObject> all, int pageNum, int pageSize) {
        int from = Math.max(0, (Math.max(pageNum, 1) - 1) * Math.max(pageSize, 1)), to = Math.min(all.size(), from + Math.max(pageSize, 1));
        JsonObject p = new JsonObject();
        p.addProperty("total", all.size());
        p.add("list", arr(from < to ? all.subList(from, to) : Collections.<JsonObject>emptyList()));
        return p;
    }

    static BigDecimal distance(String lat, String lon, JsonObject at) {
        return BigDecimal.valueOf(metres(dbl(lat), dbl(lon), dbl(str(at, "lat")), dbl(str(at, "lon")))).setScale(0, RoundingMode.HALF_UP);
    }

    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
