/*
 * A stand-in for the platform's API server (the real one can't be had), for tests and the local start:
 * it answers the app's protocol over HTTP on 127.0.0.1, computing every reply from an in-memory store
 * seeded from data.json.
 */
package com.valteza.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class ApiServer {
	private static final int PAGE = 10;
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");
	private static final Set<String> LOGIN = Set.of("collects", "attentionColumns", "collect", "cancelCollect",
			"sendPostColumns", "post", "comment");

	record User(int id, String userName, String password, String name) {}
	record Teacher(int id, String name) {}
	record Column(int id, int parent, String name, List<Integer> teachers, List<Integer> posters) {}
	record Collect(int user, int type, int id) {}
	record Attach(String name, byte[] bytes) {}
	record Post(int id, int column, int user, String title, String content, List<Integer> at, List<Attach> attachs) {}
	record Entry(int user, String time, String content) {}
	record Resource(int id, int type, String name, String memo, String fileName, long size, List<Entry> comments,
			List<Entry> watches) {}
	record Exam(int category, int id, int num, String name) {}
	record Score(int paper, int user, int score) {}
	record Operate(Integer user, String operate) {}

	static class Store {
		List<User> users;
		List<Teacher> teachers;
		List<Column> columns;
		List<Collect> collects;
		List<Post> posts;
		List<Resource> resources;
		List<Exam> exams;
		List<Score> scores;
		final Map<String, Integer> tokens = new HashMap<>();
		final List<Operate> operates = new ArrayList<>();
	}

	private final Store s;
	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "api-stub");
		t.setDaemon(true);
		return t;
	});

	private ApiServer(int port) throws IOException {
		try (Reader in = new InputStreamReader(ApiServer.class.getResourceAsStream("/com/valteza/stub/data.json"), UTF_8)) {
			s = GSON.fromJson(in, Store.class);
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
	}

	public static ApiServer start(int port) {
		try {
			return new ApiServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	private void handle(HttpExchange x) throws IOException {
		try (x) {
			Map<String, String> p = new HashMap<>();
			Object r;
			Integer u = null;
			try {
				form(x.getRequestURI().getRawQuery(), p);
				form(new String(x.getRequestBody().readAllBytes(), UTF_8), p);
				synchronized (s) {
					u = s.tokens.get(p.get("token"));
					r = call(x.getRequestURI().getPath().substring(1), p, u);
				}
			} catch (IllegalArgumentException e) {
				r = fail("参数错误");
			}
			if (r instanceof Resource f) {
				download(x, f, u);
				return;
			}
			byte[] b = r instanceof byte[] a ? a : GSON.toJson(r).getBytes(UTF_8);
			x.getResponseHeaders().set("Content-Type", r instanceof byte[] ? "application/octet-stream" : "application/json; charset=utf-8");
			x.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
			x.getResponseBody().write(b);
		}
	}

	private void download(HttpExchange x, Resource f, Integer u) throws IOException {
		String range = x.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : RANGE.matcher(range);
		long from = m != null && m.matches() ? Long.parseLong(m.group(1)) : 0;
		x.getResponseHeaders().set("Content-Type", "application/octet-stream");
		x.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (from >= f.size()) {
			x.getResponseHeaders().set("Content-Range", "bytes */" + f.size());
			x.sendResponseHeaders(416, -1);
			return;
		}
		if (from == 0 && f.type() == 1 && u != null) {
			synchronized (s) {
				f.watches().add(new Entry(u, now(), null));
			}
		}
		if (from > 0) {
			x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (f.size() - 1) + "/" + f.size());
		}
		x.sendResponseHeaders(from > 0 ? 206 : 200, f.size() - from);
		OutputStream out = x.getResponseBody();
		byte[] buf = new byte[65536];
		for (long i = from; i < f.size(); i += buf.length) {
			int n = (int) Math.min(buf.length, f.size() - i);
			for (int k = 0; k < n; k++) {
				buf[k] = (byte) (f.id() + i + k);
			}
			out.write(buf, 0, n);
		}
	}

	private Object call(String name, Map<String, String> p, Integer u) {
		if (LOGIN.contains(name) && u == null) {
			return fail("未登录");
		}
		switch (name) {
		case "login":
			return login(p);
		case "userOperate":
			s.operates.add(new Operate(u, p.get("operate")));
			return ok();
		case "columns": {
			int parent = num(p, "category");
			return list(columns(u, c -> c.parent() == parent), p);
		}
		case "searchColumns": {
			String key = p.getOrDefault("key", "");
			return list(columns(u, c -> c.name().contains(key)), p);
		}
		case "collects": {
			int type = num(p, "type");
			return list(s.collects.stream().filter(c -> c.user() == u && c.type() == type)
					.map(c -> obj("id", c.id(), "type", c.type())).toList(), p);
		}
		case "attentionColumns":
			return list(columns(u, c -> s.collects.contains(new Collect(u, 2, c.id()))), p);
		case "collect": {
			Collect c = new Collect(u, num(p, "type"), num(p, "id"));
			if (s.collects.contains(c)) {
				return fail("已关注");
			}
			if (c.type() == 2 && column(c.id()) == null) {
				return fail("不存在");
			}
			s.collects.add(c);
			return ok();
		}
		case "cancelCollect":
			return s.collects.remove(new Collect(u, num(p, "type"), num(p, "id"))) ? ok() : fail("未关注");
		case "sendPostColumns":
			return page(columns(u, c -> postable(c, u)), 1, Integer.MAX_VALUE);
		case "post":
			return post(p, u);
		case "postDetail": {
			int id = num(p, "id");
			Post q = s.posts.stream().filter(o -> o.id() == id).findFirst().orElse(null);
			if (q == null) {
				return fail("不存在");
			}
			JsonObject o = post(q);
			o.addProperty("resultCode", 0);
			return o;
		}
		case "attach": {
			int id = num(p, "post"), i = num(p, "index");
			Post q = s.posts.stream().filter(o -> o.id() == id).findFirst().orElse(null);
			return q == null || i < 0 || i >= nn(q.attachs()).size() ? fail("不存在") : q.attachs().get(i).bytes();
		}
		case "posts": {
			int column = num(p, "column");
			return list(s.posts.stream().filter(q -> q.column() == column)
					.sorted(Comparator.comparingInt(Post::id).reversed()).map(this::post).toList(), p);
		}
		case "resource": {
			Resource r = resource(p);
			return r == null ? fail("不存在") : obj("resultCode", 0, "data", obj("id", r.id(), "type", r.type(),
					"name", r.name(), "memo", r.memo(), "fileName", r.fileName()));
		}
		case "comments":
		case "watchHistory": {
			Resource r = resource(p);
			if (r == null) {
				return fail("不存在");
			}
			List<JsonObject> rows = new ArrayList<>();
			for (Entry e : name.equals("comments") ? r.comments() : r.watches()) {
				rows.add(obj("userName", user(e.user()).name(), "time", e.time(), "content", e.content()));
			}
			Collections.reverse(rows);
			return list(rows, p);
		}
		case "comment": {
			Resource r = resource(p);
			String content = p.getOrDefault("content", "");
			if (content.isBlank()) {
				return fail("评论内容不能为空");
			}
			if (r == null) {
				return fail("不存在");
			}
			r.comments().add(new Entry(u, now(), content));
			return ok();
		}
		case "download": {
			Resource r = resource(p);
			return r == null ? fail("不存在") : r;
		}
		case "exams": {
			int category = num(p, "category");
			return list(s.exams.stream().filter(e -> e.category() == category).map(e -> obj("examinationPaperId", e.id(),
					"examinationPaperNum", e.num(), "name", e.name())).toList(), p);
		}
		case "rank":
			return rank(p, u);
		default:
			return fail("不存在");
		}
	}

	private Object login(Map<String, String> p) {
		for (User v : s.users) {
			if (v.password() != null && v.password().equals(p.get("password")) && v.userName().equals(p.get("userName"))) {
				String token = UUID.randomUUID().toString();
				s.tokens.put(token, v.id());
				return obj("resultCode", 0, "message", "登录成功", "userId", v.id(), "userName", v.userName(), "name", v.name(),
						"picUrl", "", "token", token);
			}
		}
		return fail("用户名或密码错误");
	}

	private Object post(Map<String, String> p, int u) {
		String title = p.getOrDefault("title", ""), content = p.getOrDefault("content", "");
		if (title.isBlank() || content.isBlank()) {
			return fail("标题或者内容不能为空");
		}
		Column c = column(num(p, "category"));
		if (c == null || !postable(c, u)) {
			return fail("不能在此栏目发帖");
		}
		List<Attach> attachs = new ArrayList<>();
		for (int i = 0; p.containsKey("fileName" + i); i++) {
			attachs.add(new Attach(p.get("fileName" + i), Base64.getDecoder().decode(p.getOrDefault("file" + i, ""))));
		}
		List<Integer> at = new ArrayList<>();
		for (String t : p.getOrDefault("at", "").split(",")) {
			if (!t.isBlank()) {
				at.add(Integer.parseInt(t.trim()));
			}
		}
		int id = s.posts.stream().mapToInt(Post::id).max().orElse(0) + 1;
		s.posts.add(new Post(id, c.id(), u, title, content, at, attachs));
		return obj("resultCode", 0, "id", id);
	}

	private JsonObject post(Post q) {
		List<JsonObject> attachs = new ArrayList<>();
		for (int i = 0; i < nn(q.attachs()).size(); i++) {
			String name = q.attachs().get(i).name();
			attachs.add(obj("name", name, "url", "/attach?post=" + q.id() + "&index=" + i,
					"type", name.toLowerCase().endsWith(".3gp") ? "3gp" : "image"));
		}
		return obj("id", q.id(), "title", q.title(), "content", q.content(), "userName", user(q.user()).name(), "attachs", attachs,
				"atNames", nn(q.at()).stream().map(this::teacher).filter(Objects::nonNull).map(Teacher::name).toList());
	}

	private JsonObject rank(Map<String, String> p, Integer u) {
		int paper = num(p, "paperId"), size = size(p), page = num(p, "page", 1);
		List<Score> scores = s.scores.stream().filter(o -> o.paper() == paper)
				.sorted(Comparator.comparingInt(Score::score).reversed().thenComparingInt(Score::user)).toList();
		List<JsonObject> rows = new ArrayList<>();
		int rank = 0;
		for (int i = 0; i < scores.size(); i++) {
			Score o = scores.get(i);
			if (i == 0 || o.score() != scores.get(i - 1).score()) {
				rank++;
			}
			rows.add(obj("userId", o.user(), "name", user(o.user()).name(), "rank", rank, "score", o.score()));
			if (page == -1 && u != null && o.user() == u) {
				page = i / size + 1;
			}
		}
		page = Math.max(page, 1);
		JsonObject r = page(rows, page, size);
		r.addProperty("startPage", page);
		r.addProperty("endPage", page);
		r.addProperty("currentPage", page);
		r.addProperty("totalPage", (rows.size() + (long) size - 1) / size);
		return r;
	}

	private List<JsonObject> columns(Integer u, Predicate<Column> filter) {
		return s.columns.stream().filter(filter).sorted(Comparator.comparingInt(Column::id)).map(c -> obj("id", c.id(),
				"name", c.name(), "isLeaf", leaf(c) ? 1 : 0,
				"isFocus", u != null && s.collects.contains(new Collect(u, 2, c.id())) ? 1 : 0,
				"principalInfo", nn(c.teachers()).stream().map(this::teacher).filter(Objects::nonNull).toList())).toList();
	}

	private boolean leaf(Column c) {
		return s.columns.stream().noneMatch(o -> o.parent() == c.id());
	}

	private boolean postable(Column c, int u) {
		return leaf(c) && (c.posters() == null || c.posters().contains(u));
	}

	private Column column(int id) {
		return s.columns.stream().filter(c -> c.id() == id).findFirst().orElse(null);
	}

	private Teacher teacher(int id) {
		return s.teachers.stream().filter(t -> t.id() == id).findFirst().orElse(null);
	}

	private User user(int id) {
		return s.users.stream().filter(v -> v.id() == id).findFirst().orElse(new User(id, null, null, "用户" + id));
	}

	private Resource resource(Map<String, String> p) {
		int id = num(p, "id"), type = num(p, "type", 0);
		return s.resources.stream().filter(r -> r.id() == id && (type == 0 || r.type() == type)).findFirst().orElse(null);
	}

	private static JsonObject list(List<?> rows, Map<String, String> p) {
		return page(rows, num(p, "page", 1), size(p));
	}

	private static JsonObject page(List<?> rows, int page, int size) {
		int from = (int) Math.min(Math.max(0, (page - 1L) * size), rows.size());
		List<?> data = rows.subList(from, (int) Math.min(from + (long) size, rows.size()));
		return obj("resultCode", 0, "data", data, "dataCount", rows.size(), "pagerCount", data.size(), "pageCount", data.size());
	}

	private static int size(Map<String, String> p) {
		int size = num(p, "size", PAGE);
		return size < 1 ? PAGE : size;
	}

	private static int num(Map<String, String> p, String key) {
		return Integer.parseInt(p.get(key));
	}

	private static int num(Map<String, String> p, String key, int absent) {
		String v = p.get(key);
		return v == null || v.isEmpty() ? absent : Integer.parseInt(v);
	}

	private static <T> List<T> nn(List<T> list) {
		return list == null ? List.of() : list;
	}

	private static String now() {
		return LocalDateTime.now().format(TIME);
	}

	private static void form(String query, Map<String, String> p) {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String pair : query.split("&")) {
			int i = pair.indexOf('=');
			p.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF_8));
		}
	}

	private static JsonObject obj(Object... pairs) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < pairs.length; i += 2) {
			o.add((String) pairs[i], GSON.toJsonTree(pairs[i + 1]));
		}
		return o;
	}

	private static JsonObject ok() {
		return obj("resultCode", 0);
	}

	private static JsonObject fail(String message) {
		return obj("resultCode", 1, "message", message);
	}
}
