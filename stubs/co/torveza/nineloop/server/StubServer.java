// Stand-in for the app's REST server, which can't be had here: an in-memory replacement of every
// endpoint the app calls (LoginService, TokenService, MemberService, GroupService, DealService,
// ManageService), answering in the JSON the app's domain classes read (HAL "_embedded" lists, 404
// where a search finds nothing). Beside them: OAuth2 password and refresh tokens that expire, an
// SMS gateway stand-in that logs the code it makes, the store side of a deal (POST /dealOffer
// pushes the offer into the Firebase database stand-in), a store page with the app's current store
// version, store images, and the collector of the io.draveza SDK. It listens on loopback.
package co.torveza.nineloop.server;

import co.torveza.nineloop.domain.Account;
import co.torveza.nineloop.domain.Deal;
import co.torveza.nineloop.domain.DealOffer;
import co.torveza.nineloop.domain.Group;
import co.torveza.nineloop.domain.Member;
import co.torveza.nineloop.domain.MemberFcmToken;
import co.torveza.nineloop.domain.Store;

import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    /** A grey 1x1 PNG: what every store image is. */
    private static final byte[] IMAGE = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mO4c+fOfwAIVQOtR7gF7wAAAABJRU5ErkJggg==");
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    private final Gson gson = new GsonBuilder().setDateFormat(DATE_FORMAT).create();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;

    /** Seconds an access token lives. */
    public volatile long tokenSeconds = 3600;
    /** The version name the store page lists. */
    public volatile String storeVersion = "1.0.0";
    /** The status the collector answers. */
    public volatile int collectorStatus = 200;
    /** While down, every connection is dropped unanswered. */
    public volatile boolean down;
    /** Each batch the collector took, as JSON. */
    public final List<String> collected = new CopyOnWriteArrayList<>();
    /** Each batch the collector refused. */
    public final List<String> refused = new CopyOnWriteArrayList<>();
    /** Each SMS the gateway sent: phone number and code. */
    public final Map<String, String> smsCodes = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    private final Map<String, String> members = new HashMap<>();
    private final Map<String, Object[]> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, MemberFcmToken> fcmTokens = new HashMap<>();
    private final Map<Integer, Group> groups = new LinkedHashMap<>();
    private final Map<Integer, Deal> deals = new LinkedHashMap<>();
    private final Map<Integer, Store> stores = new HashMap<>();
    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final List<Integer> failNext = new ArrayList<>();
    private int nextUid = 1;

    private StubServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.createContext("/", this::handle);
        http.start();
    }

    public static StubServer start() throws IOException {
        return new StubServer();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Points the app's settings at this server. */
    public StubServer setProperties() {
        System.setProperty("nineloop.baseUrl", url());
        System.setProperty("nineloop.storeImageBaseUrl", url() + "/images/");
        System.setProperty("nineloop.marketUrl", url() + "/store/apps/details");
        System.setProperty("nineloop.collectorUrl", url() + "/collect");
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** The next call to the API or the token endpoint is answered with this status. */
    public synchronized void failNext(int status) {
        failNext.add(status);
    }

    /** Every access token is expired from now on. */
    public synchronized void expireAccessTokens() {
        for (Object[] token : accessTokens.values()) {
            token[1] = 0L;
        }
    }

    /** Refresh tokens are refused from now on. */
    public synchronized void revokeRefreshTokens() {
        refreshTokens.clear();
    }

    public synchronized MemberFcmToken fcmToken(String memberUid) {
        return fcmTokens.get(memberUid);
    }

    public synchronized List<Group> groups() {
        return new ArrayList<>(groups.values());
    }

    public synchronized List<Deal> deals() {
        return new ArrayList<>(deals.values());
    }

    public synchronized List<Account> accounts() {
        return new ArrayList<>(accounts.values());
    }

    private static class Answer {
        final int status;
        final String type;
        final byte[] body;

        Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private Answer json(int status, Object value) {
        return new Answer(status, "application/json; charset=utf-8", value == null ? new byte[0] : gson.toJson(value).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private Answer error(int status) {
        return json(status, Collections.singletonMap("error", status));
    }

    private static Map<String, List<String>> params(String encoded) throws IOException {
        Map<String, List<String>> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }
        return params;
    }

    private static String first(Map<String, List<String>> params, String key) {
        List<String> values = params.get(key);
        return values == null ? null : values.get(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (down) {
            exchange.close();
            return;
        }
        Answer answer;
        try {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            String body = bytes.toString("UTF-8");
            synchronized (this) {
                answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        params(exchange.getRequestURI().getRawQuery()), body, exchange.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer = error(500);
        }
        exchange.getResponseHeaders().set("Content-Type", answer.type);
        exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        if (answer.body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(answer.body);
            out.close();
        }
        exchange.close();
    }

    private Answer route(String method, String path, Map<String, List<String>> query, String body, String authorization) throws Exception {
        String call = method + " " + path;
        Matcher m;
        if (call.equals("POST /member/requestSmsAuth")) {
            String phone = first(params(body), "phone");
            String code = String.format("%05d", random.nextInt(100000));
            smsCodes.put(phone, code);
            System.out.println("[SMS gateway] to " + phone + ": 9roup 인증번호 [" + code + "]");
            return json(200, true);
        }
        if (call.equals("POST /member/checkSmsAuth")) {
            Map<String, List<String>> form = params(body);
            String code = smsCodes.get(first(form, "phone"));
            return json(200, code != null && code.equals(first(form, "authNo")));
        }
        if (call.equals("GET /store/apps/details")) {
            return new Answer(200, "text/html; charset=utf-8", ("<html><body><h1>" + first(query, "id")
                    + "</h1><div itemprop=\"softwareVersion\"> " + storeVersion + " </div></body></html>").getBytes("UTF-8"));
        }
        if (method.equals("GET") && path.startsWith("/images/")) {
            return new Answer(200, "image/png", IMAGE);
        }
        if (call.equals("POST /collect")) {
            (collectorStatus / 100 == 2 ? collected : refused).add(body);
            return json(collectorStatus, Collections.singletonMap("status", collectorStatus));
        }
        if (call.equals("POST /dealOffer")) {
            return dealOffer(gson.fromJson(body, DealOffer.class));
        }

        if (!failNext.isEmpty()) {
            return error(failNext.remove(0));
        }
        if (call.equals("POST /oauth/token")) {
            return token(params(body));
        }
        String memberUid = bearer(authorization);
        if (memberUid == null) {
            return error(401);
        }
        if (call.equals("GET /member/getMember")) {
            return json(200, new Member(memberUid));
        }
        if (call.equals("POST /memberFcmToken")) {
            MemberFcmToken token = gson.fromJson(body, MemberFcmToken.class);
            token.setUpdateDate(new Date());
            fcmTokens.put(String.valueOf(token.getMemberUid()), token);
            return json(201, token);
        }
        if (call.equals("POST /group")) {
            Group group = gson.fromJson(body, Group.class);
            group.setGroupUid(nextUid++);
            groups.put(group.getGroupUid(), group);
            return json(201, group);
        }
        if (method.equals("PUT") && (m = Pattern.compile("/group/(\\d+)").matcher(path)).matches()) {
            Group old = groups.get(Integer.valueOf(m.group(1)));
            if (old == null) {
                return error(404);
            }
            Group group = gson.fromJson(body, Group.class);
            group.setGroupUid(old.getGroupUid());
            if (group.getMemberEntities() == null) {
                group.setMemberEntities(old.getMemberEntities());
            }
            groups.put(group.getGroupUid(), group);
            return json(200, group);
        }
        if (call.equals("GET /group/search/findByMemberEntitiesMemberUid")) {
            List<Group> found = new ArrayList<>();
            for (Group group : groups.values()) {
                if (group.getMemberEntities() != null && group.getMemberEntities().contains(new Member(first(query, "memberUid")))) {
                    found.add(group);
                }
            }
            return json(200, embedded(found));
        }
        if (method.equals("DELETE") && (m = Pattern.compile("/memberGroupRel/(\\w+)_(\\d+)").matcher(path)).matches()) {
            Group group = groups.get(Integer.valueOf(m.group(2)));
            if (group == null || !group.getMemberEntities().remove(new Member(m.group(1)))) {
                return error(404);
            }
            return json(204, null);
        }
        if (call.equals("POST /deal")) {
            Deal deal = gson.fromJson(body, Deal.class);
            deal.setDealUid(nextUid++);
            deal.setDealStatus(0);
            deal.setCreateDate(new Date());
            deal.setUpdateDate(deal.getCreateDate());
            deals.put(deal.getDealUid(), deal);
            return json(201, deal);
        }
        if (method.equals("PUT") && (m = Pattern.compile("/deal/(\\d+)").matcher(path)).matches()) {
            return decide(deals.get(Integer.valueOf(m.group(1))), gson.fromJson(body, Deal.class));
        }
        if (call.equals("GET /deal/search/findByGroupUidAndDealStatusAndUpdateDateGreaterThan")) {
            Integer groupUid = Integer.valueOf(first(query, "groupUid"));
            Integer status = Integer.valueOf(first(query, "dealStatus"));
            Date after = new SimpleDateFormat(DATE_FORMAT).parse(first(query, "updateDate"));
            Deal newest = null;
            for (Deal deal : deals.values()) {
                if (deal.getGroupUid().equals(groupUid) && deal.getDealStatus().equals(status) && deal.getUpdateDate().after(after)
                        && (newest == null || !deal.getUpdateDate().before(newest.getUpdateDate()))) {
                    newest = deal;
                }
            }
            return newest == null ? error(404) : json(200, newest);
        }
        if (call.equals("POST /accountBook")) {
            Account account = gson.fromJson(body, Account.class);
            account.setAccountUid(nextUid++);
            account.setCreateDate(new Date());
            accounts.put(account.getAccountUid(), account);
            return json(201, account);
        }
        if ((m = Pattern.compile("/accountBook/(\\d+)").matcher(path)).matches()) {
            Integer accountUid = Integer.valueOf(m.group(1));
            Account old = accounts.get(accountUid);
            if (old == null) {
                return error(404);
            }
            if (method.equals("GET")) {
                return json(200, old);
            }
            if (method.equals("DELETE")) {
                accounts.remove(accountUid);
                return json(204, null);
            }
            Account account = gson.fromJson(body, Account.class);
            account.setAccountUid(accountUid);
            account.setUpdateDate(new Date());
            accounts.put(accountUid, account);
            return json(200, account);
        }
        if (path.startsWith("/accountBook/search/") && method.equals("GET")) {
            List<Account> found = new ArrayList<>();
            Integer groupUid = Integer.valueOf(first(query, "groupUid"));
            List<String> statuses = query.get("accountStatus");
            for (Account account : accounts.values()) {
                if (account.getGroupUid() == groupUid && statuses != null && statuses.contains(String.valueOf(account.getAccountStatus()))) {
                    found.add(account);
                }
            }
            found.sort(new Comparator<Account>() {
                @Override
                public int compare(Account a, Account b) {
                    return b.getTransactionDate().compareTo(a.getTransactionDate());
                }
            });
            if (path.equals("/accountBook/search/findByGroupUidAndAccountStatusInOrderByTransactionDateDesc")) {
                return json(200, embedded(found));
            }
            if (path.equals("/accountBook/search/findFirstByGroupUidAndAccountStatusInOrderByTransactionDateDesc")) {
                return found.isEmpty() ? error(404) : json(200, found.get(0));
            }
        }
        return error(404);
    }

    private static Map<String, Object> embedded(List<?> list) {
        return Collections.<String, Object>singletonMap("_embedded", Collections.singletonMap("list", list));
    }

    /** The member a valid bearer token belongs to, or null. */
    private String bearer(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        Object[] token = accessTokens.get(authorization.substring(7));
        return token != null && (Long) token[1] > System.currentTimeMillis() ? (String) token[0] : null;
    }

    private Answer token(Map<String, List<String>> form) {
        String memberUid;
        if ("password".equals(first(form, "grant_type"))) {
            String phone = first(form, "username");
            String code = smsCodes.get(phone);
            if (code == null || !code.equals(first(form, "password"))) {
                return json(400, Collections.singletonMap("error", "invalid_grant"));
            }
            memberUid = members.get(phone);
            if (memberUid == null) {
                memberUid = String.valueOf(nextUid++);
                members.put(phone, memberUid);
            }
        } else if ("refresh_token".equals(first(form, "grant_type"))) {
            memberUid = refreshTokens.remove(first(form, "refresh_token"));
            if (memberUid == null) {
                return json(400, Collections.singletonMap("error", "invalid_grant"));
            }
        } else {
            return json(400, Collections.singletonMap("error", "unsupported_grant_type"));
        }
        String accessToken = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, new Object[]{memberUid, System.currentTimeMillis() + tokenSeconds * 1000});
        refreshTokens.put(refreshToken, memberUid);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("access_token", accessToken);
        answer.put("token_type", "bearer");
        answer.put("refresh_token", refreshToken);
        answer.put("expires_in", tokenSeconds);
        return json(200, answer);
    }

    /** The store side: keeps the store and pushes the offer to /dealOffer/{dealUid}. */
    private Answer dealOffer(DealOffer offer) {
        Deal deal = deals.get(offer.getDealUid());
        if (deal == null || deal.getDealStatus() != 0) {
            return error(404);
        }
        if (offer.getStoreByStoreUid() != null) {
            offer.getStoreByStoreUid().setStoreUid(offer.getStoreUid());
            stores.put(offer.getStoreUid(), offer.getStoreByStoreUid());
        }
        offer.setStoreByStoreUid(stores.get(offer.getStoreUid()));
        if (offer.getStoreByStoreUid() == null) {
            return error(404);
        }
        FirebaseDatabase.getInstance().getReference("/dealOffer").child(String.valueOf(offer.getDealUid())).push().setValue(offer);
        return json(201, offer);
    }

    /** Status 1 confirms the deal with a store and adds its account-book entry; 2 cancels both. */
    private Answer decide(Deal deal, Deal change) {
        if (deal == null) {
            return error(404);
        }
        deal.setDealStatus(change.getDealStatus());
        deal.setUpdateDate(new Date());
        if (change.getDealStatus() == 1) {
            Store store = stores.get(change.getStoreUid());
            if (store == null) {
                return error(404);
            }
            deal.setStoreUid(store.getStoreUid());
            deal.setStoreByStoreUid(store);
            deal.setDecideOffer(change.getDecideOffer());
            deal.setArrivalTime(change.getArrivalTime());
            Account account = new Account(deal.getGroupUid(), store.getStoreClass(), store.getStoreName(), 0, new Date());
            account.setAccountUid(nextUid++);
            account.setDealUid(deal.getDealUid());
            account.setDecideOffer(deal.getDecideOffer());
            account.setAccountStatus(1);
            account.setCreateDate(new Date());
            accounts.put(account.getAccountUid(), account);
        } else if (change.getDealStatus() == 2) {
            accounts.values().removeIf(account -> deal.getDealUid().equals(account.getDealUid()));
        }
        return json(200, null);
    }
}
