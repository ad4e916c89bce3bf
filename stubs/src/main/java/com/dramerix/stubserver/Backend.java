/*
 * Replacement for the app's API server, which can't be had here: the in-memory state and behaviour
 * behind ApiServer. Every answer is computed from the state below (seeded from stubserver/seed.json);
 * all entry points are synchronized on this object.
 */
package com.dramerix.stubserver;

import com.google.gson.Gson;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;

final class Backend {

    /** Refusals are code 500: the app's observer passes 0 and 500 to the screens, which handle a failure themselves. */
    static final int OK = 0, FAIL = 500, UNAUTHORIZED = 401;
    static final int TEAM_HOURS = 24, VIP_DAYS = 30;
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    // ---- seed / state types (field names follow seed.json) ----
    static final class Seed { Map<String, String> rules; List<BannerItem> banners; List<Merchant> merchants; List<Coupon> coupons; List<Session> sessions; List<User> users; }
    static final class BannerItem { int id; String img, link, remark; }
    static final class Reward { int id; String oneReward, twoReward, threeReward; }
    static final class Merchant {
        int id, barType; String barName, barProvince, barCity, barArea, barAddress, barStartDate, barEndDate,
                barServiceMobile, mobile, barLogo, images, createDate; Reward merchantReward;
    }
    /** type 1 = discount (merchant) coupon, 2 = free coupon (belongs to a grab session). */
    static final class Coupon {
        int id, merchantId, type, categoryType, amount, stockAmount, receivedAmount, validDays;
        String categoryTypeDesc, remark, useType, startUseDate, endUseDate, startDate, endDate;
    }
    static final class Session { String robDate; boolean begin; List<Integer> couponIds; }
    static final class User {
        int id; String mobile, password, nickName, headerImg, inviteCode, createDate;
        transient String vipPayDate = ""; transient LocalDate vipExpire; transient int shares;
    }
    /** A coupon a user holds; status 1 usable, 2 used, 3 expired. The seat team lives on it. */
    static final class Held { int id, userId, status = 1; Coupon coupon; String sign, createDate; LocalDateTime teamEnd; }
    static final class Order { String orderNo, platform, amount; int userId; boolean paid; }

    static final class ApiError extends RuntimeException {
        final int code;
        ApiError(int code, String message) { super(message); this.code = code; }
    }
    static final class Reply {
        final Object data; final String message;
        Reply(Object data, String message) { this.data = data; this.message = message; }
    }
    /** One request: args[i] is the value of the i-th parameter of the ApiService method of the same name. */
    static final class Call {
        final String[] args; final String token; final Map<String, ApiServer.Part> parts;
        Call(String[] args, String token, Map<String, ApiServer.Part> parts) { this.args = args; this.token = token; this.parts = parts; }
        String s(int i) { return i < args.length && args[i] != null ? args[i] : ""; }
        int i(int i) {
            try { return Integer.parseInt(s(i).trim()); } catch (NumberFormatException e) { throw new ApiError(FAIL, "参数错误"); }
        }
    }
    interface Handler { Object handle(Call c); }

    private final String baseUrl;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> rules = new HashMap<>();
    private final List<BannerItem> banners;
    private final Map<Integer, Merchant> merchants = new LinkedHashMap<>();
    private final Map<Integer, Coupon> coupons = new LinkedHashMap<>();
    private final List<Session> sessions;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final List<Held> held = new ArrayList<>();
    private final Map<String, String[]> smsCodes = new HashMap<>();  // mobile|type -> {code, expiry millis}
    private final Map<String, String> lastSms = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, ApiServer.Part> files = new HashMap<>();
    private String latestVersion; private int latestForceStatus = 2;
    private int nextUserId = 1, nextHeldId = 1;

    Backend(String seedJson, String baseUrl) {
        this.baseUrl = baseUrl;
        Seed seed = new Gson().fromJson(seedJson.replace("{base}", baseUrl), Seed.class);
        rules.putAll(seed.rules);
        banners = seed.banners;
        sessions = seed.sessions;
        for (Merchant m : seed.merchants) merchants.put(m.id, m);
        LocalDate today = LocalDate.now();
        for (Coupon c : seed.coupons) {
            if (c.startDate == null) c.startDate = today.format(DAY);
            if (c.endDate == null) c.endDate = today.plusDays(c.validDays > 0 ? c.validDays : 30).format(DAY);
            coupons.put(c.id, c);
        }
        for (User u : seed.users) { users.put(u.id, u); nextUserId = Math.max(nextUserId, u.id + 1); }
    }

    Map<String, Handler> handlers() {
        Map<String, Handler> h = new HashMap<>();
        h.put("login", c -> login(c.s(0), c.s(1)));
        h.put("smsLogin", c -> smsLogin(c.s(0), c.s(1)));
        h.put("smsSend", c -> smsSend(c.s(0), c.s(1)));
        h.put("userRegister", c -> register(c.s(0), c.s(1), c.s(2)));
        h.put("resetLoginPassword", c -> resetPassword(c.s(0), c.s(1), c.s(2)));
        h.put("userInfo", c -> userDetails(user(c), c.token));
        h.put("banner", c -> bannerList());
        h.put("index", c -> venues(c.s(0), c.i(1), null, c.i(2), c.i(3)));
        h.put("search", c -> venues(c.s(0), 0, c.s(1).trim(), c.i(2), c.i(3)));
        h.put("getMerchantInfo", c -> merchantInfo(merchant(c.i(0))));
        h.put("merchantCoupon", c -> merchantCoupons(merchant(c.i(0)), optionalUser(c), c.i(1), c.i(2)));
        h.put("getCoupon", c -> grab(user(c), c.i(0)));
        h.put("freeCouponHall", c -> freeHall(c.s(0), optionalUser(c)));
        h.put("couponDetails", c -> couponDetails(c.i(0), c.i(1), optionalUser(c)));
        h.put("getUseRule", c -> rule(c.s(0)));
        h.put("userIndex", c -> userIndex(user(c)));
        h.put("userCoupon", c -> userCoupons(user(c), c.i(0), c.i(1), c.i(2)));
        h.put("myCouponDetails", c -> myCouponDetails(held(user(c), c.i(0)), c.i(1)));
        h.put("user", c -> updateProfile(user(c), c.s(0), c.s(1)));
        h.put("fileUpload", c -> upload(user(c), c.parts.get("file")));
        h.put("userLogout", c -> logout(user(c), c.token));
        h.put("payVIP", c -> payVip(user(c), c.s(0)));
        h.put("userShare", c -> share(user(c)));
        h.put("getTeamInfo", c -> { user(c); return teamInfo(held(c.i(0))); });
        h.put("openTeam", c -> openTeam(user(c), held(c.i(0))));
        return h;
    }

    /** Runs a handler and wraps its result in the {code, message, data} envelope. */
    synchronized Map<String, Object> call(Handler handler, Call c) {
        try {
            Object r = handler.handle(c);
            Reply reply = r instanceof Reply ? (Reply) r : new Reply(r, "成功");
            return envelope(OK, reply.message, reply.data);
        } catch (ApiError e) {
            return envelope(e.code, e.getMessage(), null);
        }
    }

    static Map<String, Object> envelope(int code, String message, Object data) {
        return map("code", code, "message", message, "data", data);
    }

    // ---- accounts ----

    private Object smsSend(String mobile, String type) {
        checkMobile(mobile);
        boolean known = userByMobile(mobile) != null;
        switch (type) {
            case "REGISTER": if (known) throw new ApiError(FAIL, "该手机号已注册"); break;
            case "SMS_LOGIN": case "RESET_LOGIN_PASSWORD": if (!known) throw new ApiError(FAIL, "该手机号未注册"); break;
            default: throw new ApiError(FAIL, "验证码类型错误");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(mobile + "|" + type, new String[]{code, String.valueOf(System.currentTimeMillis() + 5 * 60_000)});
        lastSms.put(mobile, code);
        return new Reply("", "验证码已发送");
    }

    /** Checks and consumes the code issued for this mobile and purpose. */
    private void checkCode(String mobile, String type, String code) {
        String[] issued = smsCodes.get(mobile + "|" + type);
        if (issued == null || Long.parseLong(issued[1]) < System.currentTimeMillis()) throw new ApiError(FAIL, "验证码已失效，请重新获取");
        if (!issued[0].equals(code.trim())) throw new ApiError(FAIL, "验证码错误");
        smsCodes.remove(mobile + "|" + type);
    }

    private Object register(String mobile, String password, String code) {
        checkMobile(mobile);
        if (userByMobile(mobile) != null) throw new ApiError(FAIL, "该手机号已注册");
        checkPassword(password);
        checkCode(mobile, "REGISTER", code);
        User u = new User();
        u.id = nextUserId++;
        u.mobile = mobile;
        u.password = password;
        u.nickName = "用户" + mobile.substring(mobile.length() - 4);
        u.headerImg = "";
        u.inviteCode = Long.toString(Math.abs(random.nextLong()), 36).substring(0, 6).toUpperCase();
        u.createDate = LocalDateTime.now().format(TIME);
        users.put(u.id, u);
        return new Reply("", "注册成功");
    }

    private Object login(String mobile, String password) {
        User u = userByMobile(mobile);
        if (u == null || !u.password.equals(password)) throw new ApiError(FAIL, "手机号或密码错误");
        return new Reply(signIn(u), "登录成功");
    }

    private Object smsLogin(String mobile, String code) {
        User u = userByMobile(mobile);
        if (u == null) throw new ApiError(FAIL, "该手机号未注册");
        checkCode(mobile, "SMS_LOGIN", code);
        return new Reply(signIn(u), "登录成功");
    }

    private Map<String, Object> signIn(User u) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, u.id);
        return userDetails(u, token);
    }

    private Object resetPassword(String mobile, String password, String code) {
        User u = userByMobile(mobile);
        if (u == null) throw new ApiError(FAIL, "该手机号未注册");
        checkPassword(password);
        checkCode(mobile, "RESET_LOGIN_PASSWORD", code);
        u.password = password;
        return new Reply("", "密码重置成功");
    }

    private Object logout(User u, String token) {
        tokens.remove(token);
        return new Reply("", "已退出登录");
    }

    private Map<String, Object> userDetails(User u, String token) {
        return map("createDate", u.createDate, "delFlag", 0, "headerImg", u.headerImg, "id", u.id, "merchantStatus", 0,
                "inviteCode", u.inviteCode, "mobile", u.mobile, "nickName", u.nickName, "remark", "", "token", token);
    }

    private Object updateProfile(User u, String nickName, String headerImg) {
        if (nickName.trim().isEmpty()) throw new ApiError(FAIL, "昵称不能为空");
        if (headerImg.trim().isEmpty()) throw new ApiError(FAIL, "请上传头像");
        u.nickName = nickName.trim();
        u.headerImg = headerImg.trim();
        return new Reply("", "保存成功");
    }

    private Object upload(User u, ApiServer.Part part) {
        if (part == null || part.bytes.length == 0) throw new ApiError(FAIL, "请选择要上传的文件");
        String name = part.filename == null ? "" : part.filename;
        String ext = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.')).toLowerCase() : "";
        String stored = UUID.randomUUID().toString().replace("-", "") + ext;
        files.put(stored, part);
        return new Reply(baseUrl + "files/" + stored, "上传成功");
    }

    /** An uploaded file by its stored name, or null. */
    synchronized ApiServer.Part file(String name) { return files.get(name); }

    // ---- venues and coupons ----

    private Object bannerList() {
        List<Object> out = new ArrayList<>();
        for (BannerItem b : banners)
            out.add(map("createDate", "", "delFlag", 0, "id", b.id, "img", b.img, "link", b.link, "remark", b.remark, "updateDate", ""));
        return out;
    }

    /** A banner's remark, for its link page, or null. */
    synchronized String bannerText(int id) {
        for (BannerItem b : banners) if (b.id == id) return b.remark;
        return null;
    }

    /** Bars or KTVs of a city (barType 0 = both), optionally filtered by a keyword in name or address. */
    private Object venues(String city, int barType, String keyword, int pageIndex, int pageSize) {
        List<Object> out = new ArrayList<>();
        for (Merchant m : merchants.values()) {
            if (!m.barCity.equals(city) || (barType != 0 && m.barType != barType)) continue;
            if (keyword != null && !keyword.isEmpty() && !(m.barName + m.barArea + m.barAddress).contains(keyword)) continue;
            Map<String, Object> v = barFields(m);
            v.putAll(map("barType", m.barType, "businessLicenseSn", "", "businessLicenseUrl", "", "createDate", m.createDate,
                    "delFlag", 0, "id", m.id, "mobile", m.mobile, "remark", "", "status", 1, "updateDate", m.createDate, "userId", m.id));
            out.add(v);
        }
        return page(out, pageIndex, pageSize);
    }

    private Object merchantInfo(Merchant m) {
        Map<String, Object> v = barFields(m);
        v.putAll(map("barType", m.barType, "createDate", m.createDate, "images", m.images, "id", m.id));
        return v;
    }

    private Object merchantCoupons(Merchant m, User u, int pageIndex, int pageSize) {
        List<Object> out = new ArrayList<>();
        for (Coupon c : coupons.values()) {
            if (c.merchantId != m.id || c.type != 1) continue;
            out.add(map("id", c.id, "remark", c.remark, "categoryType", c.categoryTypeDesc, "amount", c.amount,
                    "stockAmount", c.stockAmount, "receivedType", holds(u, c) ? 2 : 1));
        }
        return page(out, pageIndex, pageSize);
    }

    /** The running grab session of a city and the coming ones; sessions without a coupon in the city are left out. */
    private Object freeHall(String city, User u) {
        Map<String, Object> grabbings = map("couponInfos", new ArrayList<>(), "robDate", "");
        List<Object> waitBegin = new ArrayList<>();
        for (Session s : sessions) {
            List<Object> infos = new ArrayList<>();
            for (int id : s.couponIds) {
                Coupon c = coupons.get(id);
                Merchant m = merchants.get(c.merchantId);
                if (!m.barCity.equals(city)) continue;
                infos.add(map("amount", c.amount, "barAddress", m.barAddress, "barArea", m.barArea, "barCity", m.barCity,
                        "barLogo", m.barLogo, "barName", m.barName, "barProvince", m.barProvince, "id", c.id,
                        "receivedAmount", c.receivedAmount, "remark", c.remark, "stockAmount", c.stockAmount,
                        "receivedType", holds(u, c) ? 2 : 1));
            }
            if (infos.isEmpty()) continue;
            if (s.begin && ((List<?>) grabbings.get("couponInfos")).isEmpty()) grabbings = map("couponInfos", infos, "robDate", s.robDate);
            else if (!s.begin) waitBegin.add(map("couponInfos", infos, "robDate", s.robDate, "isBegin", false));
        }
        return map("grabbings", grabbings, "waitBegin", waitBegin);
    }

    private Object couponDetails(int couponId, int type, User u) {
        Coupon c = coupons.get(couponId);
        if (c == null || c.type != type) throw new ApiError(FAIL, "优惠券不存在");
        Map<String, Object> v = barFields(merchants.get(c.merchantId));
        // 0: not claimable yet (its session has not begun), so the app's button follows "begin"
        int receivedType = holds(u, c) ? 2 : !begun(c) ? 0 : c.stockAmount <= 0 ? 3 : 1;
        v.putAll(map("categoryType", c.categoryType, "categoryTypeDesc", c.categoryTypeDesc, "id", c.id, "receivedType", receivedType,
                "remark", c.remark, "type", c.type, "begin", begun(c), "startDate", c.startDate, "endDate", c.endDate,
                "startUseDate", c.startUseDate, "endUseDate", c.endUseDate, "useType", c.useType));
        return v;
    }

    /** Takes one coupon from stock for the user. */
    private Object grab(User u, int couponId) {
        Coupon c = coupons.get(couponId);
        if (c == null) throw new ApiError(FAIL, "优惠券不存在");
        if (!begun(c)) throw new ApiError(FAIL, "抢券暂未开始");
        if (holds(u, c)) throw new ApiError(FAIL, "您已领取过该券");
        if (c.stockAmount <= 0) throw new ApiError(FAIL, "已经抢光啦！");
        c.stockAmount--;
        c.receivedAmount++;
        Held h = new Held();
        h.id = nextHeldId++;
        h.userId = u.id;
        h.coupon = c;
        h.createDate = LocalDateTime.now().format(TIME);
        do { h.sign = String.format("%06d%06d", random.nextInt(1000000), random.nextInt(1000000)); } while (heldBySign(h.sign) != null);
        held.add(h);
        return new Reply("", "领取成功");
    }

    private Object rule(String key) {
        String value = rules.get(key);
        if (value == null) throw new ApiError(FAIL, "规则不存在");
        return value;
    }

    // ---- the user's page, coupons and seat teams ----

    private Object userIndex(User u) {
        List<Object> vos = new ArrayList<>();
        for (Held h : heldOf(u, 2)) {
            Coupon c = h.coupon;
            Merchant m = merchants.get(c.merchantId);
            vos.add(map("barName", m.barName, "categoryType", c.categoryTypeDesc, "couponStatus", status(h), "createDate", h.createDate,
                    "id", h.id, "remark", c.remark, "mobile", m.barServiceMobile, "startDate", c.startDate, "endDate", c.endDate));
        }
        int days = u.vipExpire == null ? -1 : (int) ChronoUnit.DAYS.between(LocalDate.now(), u.vipExpire);
        return map("mobile", u.mobile, "nickName", u.nickName, "headerImg", u.headerImg, "vipExpireDay", days,
                "vipPayDate", u.vipPayDate, "vipExpireDate", u.vipExpire == null ? "" : u.vipExpire.format(DAY), "couponListVos", vos);
    }

    private Object userCoupons(User u, int type, int pageIndex, int pageSize) {
        List<Object> out = new ArrayList<>();
        for (Held h : heldOf(u, type)) {
            Coupon c = h.coupon;
            Merchant m = merchants.get(c.merchantId);
            out.add(map("barName", m.barName, "categoryType", c.categoryTypeDesc, "couponStatus", status(h), "createDate", h.createDate,
                    "id", h.id, "remark", c.remark, "sign", h.sign, "mobile", m.barServiceMobile, "endDate", c.endDate));
        }
        return page(out, pageIndex, pageSize);
    }

    private Object myCouponDetails(Held h, int type) {
        if (h.coupon.type != type) throw new ApiError(FAIL, "券不存在");
        Coupon c = h.coupon;
        Map<String, Object> v = barFields(merchants.get(c.merchantId));
        long expireSeconds = Math.max(0, ChronoUnit.SECONDS.between(LocalDateTime.now(), LocalDate.parse(c.endDate, DAY).plusDays(1).atStartOfDay()));
        v.putAll(map("couponStatus", status(h), "expireSeconds", expireSeconds, "id", h.id, "sign", h.sign,
                "categoryType", c.categoryTypeDesc, "categoryTypeDesc", c.categoryTypeDesc, "remark", c.remark,
                "startDate", c.startDate, "endDate", c.endDate, "startUseDate", c.startUseDate, "endUseDate", c.endUseDate, "useType", c.useType));
        return v;
    }

    /** Seat team of a held coupon: 0 not opened, 1 running (endSecond left), 2 ended, 3 the coupon expired unopened. */
    private Object teamInfo(Held h) {
        Coupon c = h.coupon;
        Merchant m = merchants.get(c.merchantId);
        LocalDateTime now = LocalDateTime.now();
        int status = h.teamEnd == null ? (status(h) == 3 ? 3 : 0) : now.isBefore(h.teamEnd) ? 1 : 2;
        long endSecond = h.teamEnd == null ? 0 : Math.max(0, ChronoUnit.SECONDS.between(now, h.teamEnd));
        User owner = users.get(h.userId);
        String mobile = owner.mobile.length() == 11 ? owner.mobile.substring(0, 3) + "****" + owner.mobile.substring(7) : owner.mobile;
        List<Object> one = new ArrayList<>();
        one.add(map("headerImg", owner.headerImg, "mobile", mobile, "userType", 1));
        Reward r = m.merchantReward;
        return map("couponVo", map("barLogo", m.barLogo, "barName", m.barName, "categoryType", c.categoryTypeDesc, "id", h.id, "remark", c.remark),
                "endSecond", endSecond, "nowDate", now.format(TIME), "endDate", h.teamEnd == null ? "" : h.teamEnd.format(TIME),
                "merchantReward", map("createDate", m.createDate, "delFlag", 0, "id", r.id, "oneReward", r.oneReward,
                        "threeReward", r.threeReward, "twoReward", r.twoReward, "updateDate", m.createDate, "userId", m.id),
                "oneUsers", one, "status", status, "twoUsers", new ArrayList<>(), "threeUsers", new ArrayList<>());
    }

    private Object openTeam(User u, Held h) {
        if (h.userId != u.id) throw new ApiError(FAIL, "只有发起人可以开启拼座");
        if (h.teamEnd != null) return new Reply("", LocalDateTime.now().isBefore(h.teamEnd) ? "拼座进行中" : "拼座已结束");
        if (status(h) != 1) throw new ApiError(FAIL, "该券已不可用");
        h.teamEnd = LocalDateTime.now().plusHours(TEAM_HOURS);
        return new Reply("", "拼座已开启");
    }

    private Object share(User u) {
        u.shares++;
        return new Reply("", "分享成功，已记录您的第" + u.shares + "次分享");
    }

    // ---- VIP ----

    /** Creates an unpaid order; with the price "0" the month is granted at once and data is null. */
    private Object payVip(User u, String platform) {
        if (!platform.equals("WECHAT") && !platform.equals("ALIPAY")) throw new ApiError(FAIL, "不支持的支付方式");
        String price = rules.getOrDefault("VIP_ONE_MONTH_PRICE", "0").trim();
        if (new BigDecimal(price).signum() == 0) {
            LocalDate today = LocalDate.now();
            LocalDate from = u.vipExpire != null && !u.vipExpire.isBefore(today) ? u.vipExpire : today;
            u.vipExpire = from.plusDays(VIP_DAYS);
            u.vipPayDate = LocalDateTime.now().format(TIME);
            return new Reply(null, "购买成功");
        }
        Order o = new Order();
        o.orderNo = "VIP" + System.currentTimeMillis() + String.format("%04d", random.nextInt(10000));
        o.platform = platform;
        o.amount = price;
        o.userId = u.id;
        orders.put(o.orderNo, o);
        if (platform.equals("WECHAT")) {
            // In WeChat Pay the prepayid comes from WeChat's unified order call. Here it is "wx"
            // plus random hex made locally, and appid and partnerid are fixed values.
            Map<String, Object> pay = map("appid", "wx5f0c0a8b7e3d2c11", "noncestr", hex(16), "package", "Sign=WXPay",
                    "partnerid", "1600000001", "prepayid", "wx" + hex(14), "timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            StringBuilder signed = new StringBuilder();
            for (Map.Entry<String, Object> e : new TreeMap<>(pay).entrySet()) signed.append(e.getKey()).append('=').append(e.getValue()).append('&');
            // WeChat Pay's app signature uses this same scheme: the fields sorted by key, joined
            // as key=value&, then key= and the merchant's API key, MD5, upper case. Here that key
            // is the fixed text stubserver instead of a merchant key.
            pay.put("sign", md5(signed + "key=stubserver").toUpperCase());
            pay.put("alipay", "");
            return new Reply(pay, "下单成功");
        }
        String biz = new Gson().toJson(map("out_trade_no", o.orderNo, "total_amount", price, "subject", "会员月卡", "product_code", "QUICK_MSECURITY_PAY"));
        String content = "app_id=2021000100000001&biz_content=" + enc(biz) + "&charset=utf-8&method=alipay.trade.app.pay"
                + "&sign_type=RSA2&timestamp=" + enc(LocalDateTime.now().format(TIME)) + "&version=1.0";
        // Alipay's RSA2 sign type means a SHA256withRSA signature made with the merchant's private
        // key. The sign appended here is only the MD5 hex of the already encoded content string,
        // URL-encoded once more.
        return new Reply(map("alipay", content + "&sign=" + enc(md5(content)), "appid", "", "noncestr", "", "package", "",
                "partnerid", "", "prepayid", "", "sign", "", "timestamp", ""), "下单成功");
    }

    // ---- app version (not in ApiService) ----

    synchronized Map<String, Object> appVersion(int appType, int type, String current) {
        boolean newer = latestVersion != null && compareVersions(latestVersion, current) > 0;
        String version = newer ? latestVersion : current;
        String now = LocalDateTime.now().format(TIME);
        // The named APK is served from files/, as an upload is: small bytes that stand for the package.
        String apk = "app-v" + version + ".apk";
        if (newer) files.put(apk, new ApiServer.Part("file", apk, "application/vnd.android.package-archive",
                ("app v" + version).getBytes(StandardCharsets.UTF_8)));
        return envelope(OK, "成功", map("createDate", now, "delFlag", 0, "forceStatus", newer ? latestForceStatus : 0, "id", 1,
                "path", newer ? baseUrl + "files/" + apk : "", "remark", newer ? "1. 修复已知问题\n2. 优化使用体验" : "",
                "status", 1, "type", type, "appType", appType, "updateDate", now, "versionName", version));
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? num(x[i]) : 0, q = i < y.length ? num(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int num(String s) {
        try { return Integer.parseInt(s.replaceAll("\\D", "")); } catch (NumberFormatException e) { return 0; }
    }

    // ---- test hooks ----

    synchronized String lastSmsCode(String mobile) { return lastSms.get(mobile); }
    synchronized void setRule(String key, String value) { rules.put(key, value); }
    synchronized void setLatestVersion(String versionName, int forceStatus) { latestVersion = versionName; latestForceStatus = forceStatus; }
    synchronized void setUserCouponStatus(int userCouponId, int status) { held(userCouponId).status = status; }
    synchronized int orderCount() { return orders.size(); }

    // ---- helpers ----

    private User user(Call c) {
        Integer id = c.token == null ? null : tokens.get(c.token);
        if (id == null) throw new ApiError(UNAUTHORIZED, "登录已失效，请重新登录");
        return users.get(id);
    }

    private User optionalUser(Call c) {
        Integer id = c.token == null ? null : tokens.get(c.token);
        return id == null ? null : users.get(id);
    }

    private User userByMobile(String mobile) {
        for (User u : users.values()) if (u.mobile.equals(mobile)) return u;
        return null;
    }

    private Merchant merchant(int id) {
        Merchant m = merchants.get(id);
        if (m == null) throw new ApiError(FAIL, "商家不存在");
        return m;
    }

    private Held held(int id) {
        for (Held h : held) if (h.id == id) return h;
        throw new ApiError(FAIL, "券不存在");
    }

    private Held held(User u, int id) {
        Held h = held(id);
        if (h.userId != u.id) throw new ApiError(FAIL, "券不存在");
        return h;
    }

    private Held heldBySign(String sign) {
        for (Held h : held) if (h.sign.equals(sign)) return h;
        return null;
    }

    /** The user's coupons of a type, newest first. */
    private List<Held> heldOf(User u, int type) {
        List<Held> out = new ArrayList<>();
        for (Held h : held) if (h.userId == u.id && h.coupon.type == type) out.add(0, h);
        return out;
    }

    private boolean holds(User u, Coupon c) {
        if (u == null) return false;
        for (Held h : held) if (h.userId == u.id && h.coupon == c) return true;
        return false;
    }

    /** A usable coupon past its end date counts as expired. */
    private static int status(Held h) {
        return h.status == 1 && LocalDate.parse(h.coupon.endDate, DAY).isBefore(LocalDate.now()) ? 3 : h.status;
    }

    /** Discount coupons are always open; a free coupon only while its session runs. */
    private boolean begun(Coupon c) {
        if (c.type != 2) return true;
        for (Session s : sessions) if (s.couponIds.contains(c.id)) return s.begin;
        return false;
    }

    private static Map<String, Object> barFields(Merchant m) {
        return map("barAddress", m.barAddress, "barArea", m.barArea, "barCity", m.barCity, "barEndDate", m.barEndDate,
                "barLogo", m.barLogo, "barName", m.barName, "barProvince", m.barProvince, "barServiceMobile", m.barServiceMobile,
                "barStartDate", m.barStartDate);
    }

    /** Page pageIndex (from 1) of size pageSize; past the end an empty list. */
    private static List<Object> page(List<Object> all, int pageIndex, int pageSize) {
        int size = pageSize > 0 ? pageSize : 10, from = (Math.max(pageIndex, 1) - 1) * size;
        return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    private static void checkMobile(String mobile) {
        if (!mobile.matches("1\\d{10}")) throw new ApiError(FAIL, "手机号码格式不正确");
    }

    private static void checkPassword(String password) {
        if (password.trim().length() < 6) throw new ApiError(FAIL, "密码长度不能少于6位");
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String enc(String s) {
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
