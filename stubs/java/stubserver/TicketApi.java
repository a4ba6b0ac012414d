// Stands in for the app server's /inter/ticket/ and /inter/cstmana/ endpoints (free tickets, exchange, checks, spot back office).
package stubserver;

import java.util.*;

import com.google.gson.*;

import static stubserver.StubServer.*;

class TicketApi {
	static JsonObject handle(Req r) {
		String a = r.module + "/" + r.action;
		switch (a) {
		case "ticket/list": {
			List<JsonObject> l = new ArrayList<JsonObject>();
			for (JsonObject t : all("tickets")) {
				JsonObject sp = spot(s(t, "cid"));
				if ((r.get("city").isEmpty() || s(sp, "city").equals(r.get("city")))
						&& (r.get("type").isEmpty() || s(t, "cate").equals(r.get("type"))) && s(t, "name").contains(r.get("tname")))
					l.add(0, t);
			}
			String oth = r.get("oth");
			Comparator<JsonObject> c = oth.equals("人气最高") ? (x, y) -> i(y, "hits") - i(x, "hits")
					: oth.equals("门票最多") ? (x, y) -> i(y, "num") - i(x, "num")
					: oth.equals("价值从高到低") ? (x, y) -> i(y, "price") - i(x, "price")
					: oth.equals("最新发布") ? (x, y) -> s(y, "ctime").compareTo(s(x, "ctime"))
					: oth.equals("即将结束") ? (x, y) -> s(x, "etime").compareTo(s(y, "etime"))
					: oth.equals("按距离") ? Comparator.comparingDouble(t -> SpotApi.km(r, spot(s(t, "cid")))) : null;
			if (c != null) l.sort(c);
			JsonArray out = new JsonArray();
			for (JsonElement t : r.page(l, 10)) out.add(ticket(t.getAsJsonObject()));
			return ok(out);
		}
		case "ticket/info": {
			JsonObject t = one("tickets", "ticket_id", r.get("tid"));
			return t == null ? err("门票不存在") : ok(ticket(t));
		}
		case "ticket/exchange": {
			JsonObject t = one("tickets", "ticket_id", r.get("id")), u = user(r.get("uid"));
			if (t == null || u == null) return err(t == null ? "门票不存在" : "用户不存在");
			if (one("utickets", "uid", s(u, "uid"), "ticket_id", s(t, "ticket_id")) != null) return err("您已兑换过此门票");
			if (i(t, "num") <= 0) return err("门票已兑换完");
			if (i(u, "gold") < i(t, "gold")) return err("金币不足");
			inc(u, "gold", -i(t, "gold"));
			inc(t, "num", -1);
			inc(t, "chg_num", 1);
			String log = nextId("utickets", "ticket_log_id");
			add("utickets", obj("ticket_log_id", log, "ticket_id", s(t, "ticket_id"), "uid", s(u, "uid"), "status", "9",
					"ticket_code", "TK" + (10000 + Integer.parseInt(log) * 7919 % 90000), "ctime", now(), "valid_time",
					s(t, "etime")));
			return ok(obj("gold", i(u, "gold")));
		}
		case "ticket/checkout":
			return check(one("utickets", "uid", r.get("uid"), "ticket_log_id", r.get("ticket_log_id"), "ticket_code",
					r.get("code")), r.get("cid"));
		case "cstmana/ticketcheck":
			return check(r.get("code").isEmpty() ? null : one("utickets", "ticket_code", r.get("code")), r.get("cid"));
		}
		// the spot's back office: uid must manage the spot
		JsonObject u = user(r.get("uid"));
		String cid = u == null ? "" : s(u, "cid");
		JsonObject sp = spot(cid);
		if (sp == null || a.equals("cstmana/index") && !cid.equals(r.get("cid"))) return err("您不是该景区的管理员");
		List<String> tids = new ArrayList<String>();
		for (JsonObject t : where("tickets", "cid", cid)) tids.add(s(t, "ticket_id"));
		List<JsonObject> sold = new ArrayList<JsonObject>(), costs = where("costs", "cid", cid);
		for (JsonObject t : all("utickets")) if (tids.contains(s(t, "ticket_id"))) sold.add(0, t);
		int cost = 0;
		for (JsonObject c : costs) cost += i(c, "money");
		switch (a) {
		case "cstmana/index": {
			List<JsonObject> posts = where("posts", "cid", cid);
			int photos = 0, blogs = 0;
			for (JsonObject p : posts) if (p.has("pic")) photos++; else if (!p.has("video")) blogs++;
			Set<String> fans = new LinkedHashSet<String>();
			for (JsonObject m : where("marks", "cid", cid)) fans.add(s(m, "uid"));
			return ok(obj("c_cover", url("c" + cid + ".png"), "mess_system", where("messages", "cid", cid).size(),
					"cstName", s(sp, "name"), "history_recharge", i(sp, "recharge"), "lavemoney", i(sp, "recharge") - cost,
					"cost", cost, "weiboNum", posts.size(), "blogNum", blogs, "photoNum", photos, "fans", PostApi.users(fans)));
		}
		case "cstmana/ticketlog": {
			int today = 0, left = 0;
			for (JsonObject t : sold) if (s(t, "ctime").startsWith(now().substring(0, 10))) today++;
			for (JsonObject t : where("tickets", "cid", cid)) left += i(t, "num");
			return ok(obj("daydhnum", today, "inventory", left, "tjpic", url("chart_ticket.png")));
		}
		case "cstmana/monthcost":
			return ok(obj("cost", cost, "tjpic", url("chart_cost.png")));
		case "cstmana/viewsvideo":
			return ok(obj("plays", where("plays", "cid", cid).size(), "tjpic", url("chart_video.png")));
		case "cstmana/ticketdetail": case "cstmana/costdetail": case "cstmana/playdetail": {
			List<JsonObject> l = a.endsWith("ticketdetail") ? sold : a.endsWith("costdetail") ? costs : where("plays", "cid", cid);
			if (!a.endsWith("ticketdetail")) Collections.reverse(l);
			JsonArray out = new JsonArray();
			for (JsonElement e : r.page(l, 10)) {
				JsonObject o = e.getAsJsonObject(), who = user(s(o, "uid"));
				JsonObject t = one("tickets", "ticket_id", s(o, "ticket_id"));
				String money = t != null ? s(t, "gold") + "视币" : o.has("money") ? s(o, "money") + "元" : "";
				out.add(obj("uid", who == null ? "0" : s(who, "uid"), "nickname", who == null ? "" : s(who, "nickname"),
						"content", (t == null ? s(o, "title") : s(t, "name")) + (money.isEmpty() ? "" : " " + money), "ctime", s(o, "ctime")));
			}
			return ok(out);
		}
		case "cstmana/messlist": {
			List<JsonObject> l = where("messages", "cid", cid);
			Collections.reverse(l);
			return ok(r.page(l, 10));
		}
		}
		return err("未知接口");
	}

	static JsonObject ticket(JsonObject t) {
		JsonObject sp = spot(s(t, "cid"));
		return obj("ticket_id", s(t, "ticket_id"), "name", s(t, "name"), "price", s(t, "price"), "type", i(t, "kind"),
				"cate", s(t, "cate"), "province", SpotApi.province(sp), "city", s(sp, "city"), "cid", s(t, "cid"), "gold",
				i(t, "gold"), "num", i(t, "num"), "chg_num", i(t, "chg_num"), "hits", i(t, "hits"), "ctime",
				s(t, "ctime"), "etime", s(t, "etime"), "t_cover", url("t" + s(t, "ticket_id") + ".png"));
	}

	/** A user's ticket row (MyTicketEntity) and detail; status "9" exchanged, "10" used. */
	static JsonObject userTicket(JsonObject ut) {
		JsonObject t = one("tickets", "ticket_id", s(ut, "ticket_id"));
		return obj("ticket_log_id", s(ut, "ticket_log_id"), "ticket_id", s(ut, "ticket_id"), "uid", s(ut, "uid"),
				"ticket_name", s(t, "name"), "name", s(t, "name"), "t_cover", url("t" + s(t, "ticket_id") + ".png"),
				"gold", i(t, "gold"), "status", s(ut, "status"), "ticket_code", s(ut, "ticket_code"), "exchanged",
				s(ut, "status").equals("10") ? 1 : 0, "ctime", s(ut, "ctime"), "valid_time", s(ut, "valid_time"));
	}

	/** Checks a user's ticket at spot cid: an exchanged ticket ("9") becomes used ("10"); a second check is refused. */
	static JsonObject check(JsonObject ut, String cid) {
		if (ut == null) return err("兑换码无效");
		JsonObject t = one("tickets", "ticket_id", s(ut, "ticket_id"));
		if (!s(t, "cid").equals(cid)) return err("不是本景区的门票");
		if (s(ut, "status").equals("10")) return err("该门票已使用");
		if (!s(ut, "status").equals("9")) return err("该门票还不可用");
		ut.addProperty("status", "10");
		return ok(obj("success", true, "msg", "验证成功：" + s(t, "name")));
	}
}
