// Stands in for the app server's /inter/user/, /inter/set/ and /inter/sign/ endpoints (accounts, profiles, follows, check-ins).
package stubserver;

import java.util.*;

import com.google.gson.*;

import static stubserver.StubServer.*;

class UserApi {
	static JsonObject handle(Req r) {
		String a = r.module + "/" + r.action;
		if (a.equals("user/login")) {
			JsonObject u = one("users", "uname", r.get("uname"));
			if (u == null) return err("用户不存在");
			if (s(u, "pwd").isEmpty() || !s(u, "pwd").equals(r.get("pwd"))) return err("密码错误");
			return login(u);
		}
		if (a.equals("user/lgbysina") || a.equals("user/lgbyqq")) {
			boolean qq = a.endsWith("qq");
			String id = r.get(qq ? "openid" : "id");
			if (id.isEmpty()) return err("授权失败");
			JsonObject u = one("users", "uname", (qq ? "qq_" : "sina_") + id);
			if (u == null) u = newUser((qq ? "qq_" : "sina_") + id, "", r.get(qq ? "nickname" : "screen_name"),
						r.get("gender").matches("1|m") ? "1" : "0");
			return login(u);
		}
		if (a.equals("user/reg")) {
			String name = r.get("uname");
			if (name.isEmpty() || r.get("pwd").isEmpty()) return err("用户名和密码不能为空");
			if (!r.get("pwd").equals(r.get("repwd"))) return err("两次密码不一致");
			if (one("users", "uname", name) != null) return err("用户名已存在");
			return ok(obj("success", true, "uid", s(newUser(name, r.get("pwd"), name, "1"), "uid")));
		}
		if (a.equals("set/addcmt")) {
			if (user(r.get("uid")) == null) return err("用户不存在");
			if (r.get("cmt").trim().isEmpty()) return ok(0);
			add("feedback", obj("uid", r.get("uid"), "cmt", r.get("cmt"), "ctime", now()));
			return ok(1);
		}
		if (a.equals("sign/doatten")) return follow(r.get("cuid"), r.get("uid"), true);
		JsonObject u = user(r.get("uid"));
		if (u == null) return err("用户不存在");
		String uid = s(u, "uid");
		switch (a) {
		case "user/info": {
			String mid = r.get("mid");
			JsonArray tk = new JsonArray(), ff = new JsonArray();
			for (JsonObject t : where("utickets", "uid", uid))
				if (s(t, "status").equals("9")) tk.add(obj("ticket_id", s(t, "ticket_id"), "t_cover", url("t" + s(t, "ticket_id") + ".png")));
			Set<String> seen = new LinkedHashSet<String>(follows(uid, "uid", "fuid"));
			seen.addAll(follows(uid, "fuid", "uid"));
			for (String f : seen) ff.add(obj("uid", f, "u_cover", face(user(f))));
			boolean to = one("follows", "uid", mid, "fuid", uid) != null, back = one("follows", "uid", uid, "fuid", mid) != null;
			JsonObject info = obj("nickname", s(u, "nickname"), "province", s(u, "province"), "city", s(u, "city"),
					"c_cover", url("ubg.png"), "sex", s(u, "sex"), "level", i(u, "level"), "score", i(u, "score"),
					"gold", i(u, "gold"), "wantgo", where("marks", "uid", uid, "type", "1").size(),
					"been", where("marks", "uid", uid, "type", "2").size(),
					"onroad", where("marks", "uid", uid, "type", "3").size(), "u_cover", face(u));
			return ok(obj("userInfo", info, "wbNum", where("posts", "uid", uid).size(), "tNum", tk.size(),
					"tklist", tk, "fflist", ff, "fstate", to ? (back ? "2" : "1") : "0"));
		}
		case "user/getwblist": {
			List<JsonObject> l = where("posts", "uid", uid);
			Collections.reverse(l);
			JsonArray page = r.page(l, 10), items = new JsonArray();
			for (JsonElement p : page) items.add(PostApi.item(p.getAsJsonObject()));
			return ok(items.size() == 0 ? "" : items);
		}
		case "user/ziliao":
			return ok(obj("u_cover", face(u), "nickname", s(u, "nickname"), "sex", s(u, "sex"), "province",
					s(u, "province"), "city", s(u, "city"), "summary", s(u, "summary")));
		case "user/changenick":
			if (r.get("nkname").trim().isEmpty()) return err("昵称不能为空");
			u.addProperty("nickname", r.get("nkname"));
			return ok(obj("rst", "1"));
		case "user/changesex":
			if (!r.get("sex").matches("[01]")) return err("性别有误");
			u.addProperty("sex", r.get("sex"));
			return ok(obj());
		case "user/changecity": {
			String city = r.get("cname");
			if (city.isEmpty()) return err("城市不能为空");
			JsonObject sp = one("spots", "city", city);
			u.addProperty("city", city);
			u.addProperty("province", sp == null ? "" : SpotApi.province(sp));
			return ok(obj());
		}
		case "user/tickets": {
			List<JsonObject> l = where("utickets", "uid", uid);
			Collections.reverse(l);
			JsonArray out = new JsonArray();
			for (JsonElement t : r.page(l, 10)) out.add(TicketApi.userTicket(t.getAsJsonObject()));
			return ok(out);
		}
		case "user/mytkdetail": {
			List<JsonObject> l = where("utickets", "uid", uid, "ticket_id", r.get("tid"));
			if (l.isEmpty()) return err("门票不存在");
			JsonObject t = TicketApi.userTicket(l.get(l.size() - 1));
			t.addProperty("status", i(t, "status"));
			return ok(t);
		}
		case "user/fans": {
			boolean fans = r.get("tp").equals("1");
			JsonArray out = new JsonArray();
			for (JsonElement f : r.page(fans ? follows(uid, "fuid", "uid") : follows(uid, "uid", "fuid"), 10))
				out.add(brief(user(f.getAsString())));
			return ok(obj(fans ? "fans" : "follows", out));
		}
		case "user/oplog": {
			String t = r.get("type");
			List<JsonObject> l = t.equals("0") || t.isEmpty() ? where("marks", "uid", uid) : where("marks", "uid", uid, "type", t);
			Collections.reverse(l);
			JsonArray out = new JsonArray();
			for (JsonElement m : r.page(l, 10)) {
				JsonObject o = m.getAsJsonObject(), sp = spot(s(o, "cid"));
				out.add(obj("cid", s(o, "cid"), "name", s(sp, "name"), "c_cover", url("c" + s(o, "cid") + ".png"),
						"type", s(o, "type"), "ctime", s(o, "ctime")));
			}
			return ok(out);
		}
		case "user/followuser":
			return follow(uid, r.get("fuid"), false);
		case "set/index":
			return ok(obj("is_cst", u.has("cid") ? "1" : "0", "cid", s(u, "cid")));
		case "set/avatar": {
			byte[] f = r.files.get("Filedata");
			if (f == null) return err("没有上传图片");
			u.addProperty("u_cover", store(f, ".jpg"));
			return ok(obj("u_cover", face(u)));
		}
		case "sign/dosign": {
			JsonObject sp = spot(r.get("cid"));
			String opt = r.get("opert");
			if (sp == null || !opt.matches("[123]")) return err("二维码无效");
			String type = opt.equals("1") ? "2" : opt.equals("2") ? "1" : "3"; // sign 1去过 2想去 3正在 -> mark 1想去 2去过 3途中
			if (one("marks", "uid", uid, "cid", r.get("cid"), "type", type) != null) return err("您已经签到过了");
			add("marks", obj("uid", uid, "cid", r.get("cid"), "type", type, "ctime", now()));
			inc(u, "gold", 1);
			return ok(obj("msg", "签到成功，视币 +1", "opt", opt, "cname", s(sp, "name"), "ccover", url("c" + r.get("cid") + ".png")));
		}
		}
		return err("未知接口");
	}

	static JsonObject login(JsonObject u) {
		return ok(obj("success", true, "uid", s(u, "uid"), "passwd", s(u, "pwd"), "city", s(u, "city"), "province",
				s(u, "province"), "domain", "", "nickname", s(u, "nickname"), "sex", s(u, "sex"), "username",
				s(u, "uname"), "gold", i(u, "gold"), "u_cover", face(u)));
	}

	static JsonObject newUser(String uname, String pwd, String nick, String sex) {
		return add("users", obj("uid", nextId("users", "uid"), "uname", uname, "pwd", pwd, "nickname", nick, "sex",
				sex, "province", "null", "city", "null", "gold", 0));
	}

	/** Ids on the other side of uid's follows: (uid, "uid", "fuid") = whom uid follows; (uid, "fuid", "uid") = uid's fans. */
	static List<String> follows(String uid, String me, String other) {
		List<String> l = new ArrayList<String>();
		for (JsonObject f : where("follows", me, uid)) l.add(s(f, other));
		return l;
	}

	static JsonObject brief(JsonObject u) {
		return obj("uid", s(u, "uid"), "nickname", s(u, "nickname"), "u_cover", face(u), "sex", s(u, "sex"), "city",
				s(u, "city"));
	}

	static JsonObject follow(String uid, String fuid, boolean qr) {
		JsonObject f = user(fuid);
		if (user(uid) == null || f == null) return err("用户不存在");
		if (uid.equals(fuid)) return err("不能关注自己");
		if (one("follows", "uid", uid, "fuid", fuid) != null) return err("已经关注过了");
		add("follows", obj("uid", uid, "fuid", fuid));
		return ok(qr ? obj("uname", s(f, "nickname"), "ucover", face(f)) : obj());
	}
}
