// Stand-in for the ICQ login/BOS server, for local runs and tests only; it is NOT the real ICQ service.
// Start: java stubs/IcqServer.java PORT stubs/users.txt   (listens on 127.0.0.1:PORT, state kept in memory)
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class IcqServer {
	static final Object L = new Object();
	static final Map<String, U> users = new TreeMap<>(Comparator.comparing(String::length).thenComparing(Comparator.naturalOrder()));
	static final int[] STR = {340, 320, 330, 350, 400}, KW = {340, 320, 330, 350, 400, 600};

	static class It {
		String n; int g, id, t; byte[] v;
		It(String n, int g, int id, int t, byte[] v) { this.n = n; this.g = g; this.id = id; this.t = t; this.v = v; }
	}
	static class U {
		String uin, pw, ti = "", me = ""; S s; boolean st; int stat, xs = -1, nid;
		Map<Integer, byte[]> info = new HashMap<>(); Set<String> gr = new HashSet<>(); List<It> items = new ArrayList<>();
	}
	static class S { Socket k; OutputStream o; int seq; U u; }
	static class W extends ByteArrayOutputStream {
		W b(int v) { write(v); return this; }
		W s(int v) { return b(v >> 8).b(v); }
		W i(int v) { return s(v >> 16).s(v); }
		W l(int v) { return b(v).b(v >> 8); }
		W li(int v) { return l(v).l(v >> 16); }
		W a(byte[] v) { write(v, 0, v.length); return this; }
		W s1(String v) { byte[] x = v.getBytes(StandardCharsets.ISO_8859_1); return b(x.length).a(x); }
		W s2(String v) { byte[] x = utf(v); return s(x.length).a(x); }
		W t(int t, byte[] v) { return s(t).s(v.length).a(v); }
		W lt(int t, byte[] v) { return l(t).l(v.length).a(v); }
		byte[] x() { return toByteArray(); }
	}
	static class R {
		byte[] b; int p;
		R(byte[] b) { this.b = b; }
		int left() { return b.length - p; }
		int u8() { return b[p++] & 255; }
		int u16() { return u8() << 8 | u8(); }
		int i32() { return u16() << 16 | u16(); }
		int l16() { return u8() | u8() << 8; }
		int l32() { return l16() | l16() << 16; }
		byte[] n(int k) { return Arrays.copyOfRange(b, p, p = Math.min(p + k, b.length)); }
		String s1() { return new String(n(u8()), StandardCharsets.ISO_8859_1); }
		String s2() { return left() < 2 ? "" : new String(n(u16()), StandardCharsets.UTF_8); }
	}

	static byte[] utf(String s) { return s.getBytes(StandardCharsets.UTF_8); }
	static int num(String u) { return (int) Long.parseLong(u); }
	static byte[] b1(int v) { return new byte[] {(byte) v}; }

	public static void main(String[] a) throws Exception {
		for (String l : Files.readAllLines(Path.of(a[1]))) {
			String[] p = l.split("\t", -1);
			if (l.isBlank() || l.startsWith("#")) continue;
			U u = users.get(p[1]);
			switch (p[0]) {
				case "U" -> {
					u = new U(); u.uin = p[1]; u.pw = p[2];
					for (int i = 0; i < 5; i++) u.info.put(STR[i], utf(p[3 + i]));
					u.info.put(380, b1(Integer.parseInt(p[8])));
					u.info.put(360, new W().l(Integer.parseInt(p[9])).x());
					u.info.put(410, b1(Integer.parseInt(p[10])));
					users.put(u.uin, u);
				}
				case "G" -> u.items.add(new It(p[3], Integer.parseInt(p[2]), 0, 1, null));
				case "B" -> u.items.add(new It(p[3], Integer.parseInt(p[2]), ++u.nid, 0, new W().t(0x131, utf(p[4])).x()));
				default -> throw new IOException("bad line: " + l);
			}
		}
		for (U u : users.values()) {
			W r = new W();
			for (It g : u.items) if (g.t == 1) {
				W b = new W();
				for (It x : u.items) if (x.t == 0 && x.g == g.g) b.s(x.id);
				g.v = new W().t(0xC8, b.x()).x();
				r.s(g.g);
			}
			u.items.add(0, new It("", 0, 0, 1, new W().t(0xC8, r.x()).x()));
		}
		ServerSocket ss = new ServerSocket(Integer.parseInt(a[0]), 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("listening " + ss.getLocalPort());
		System.out.flush();
		while (true) {
			Socket k = ss.accept();
			new Thread(() -> run(k)).start();
		}
	}

	static void run(Socket k) {
		S s = new S();
		s.k = k;
		try (k) {
			k.setTcpNoDelay(true);
			DataInputStream in = new DataInputStream(new BufferedInputStream(k.getInputStream()));
			s.o = k.getOutputStream();
			while (in.readUnsignedByte() == 0x2A) {
				int ch = in.readUnsignedByte();
				in.readUnsignedShort();
				byte[] d = new byte[in.readUnsignedShort()];
				in.readFully(d);
				if (ch == 4) break;
				synchronized (L) {
					try { if (!handle(s, ch, new R(d))) break; } catch (RuntimeException e) {}
				}
			}
		} catch (IOException e) {}
		synchronized (L) { logout(s); }
	}

	static void frame(S s, int ch, byte[] d) {
		s.seq = (s.seq + 1) & 0xFFFF;
		try { s.o.write(new W().b(0x2A).b(ch).s(s.seq).s(d.length).a(d).x()); } catch (IOException e) {}
	}
	static void snac(S s, int f, int c, W p) { frame(s, 2, new W().s(f).s(c).s(0).i(0).a(p.x()).x()); }

	static void logout(S s) {
		U u = s.u;
		if (u == null || u.s != s) return;
		if (u.st) {
			u.st = false;
			for (U w : users.values()) if (watches(w, u)) snac(w.s, 3, 0xC, new W().s1(u.uin));
		}
		u.s = null;
	}

	static It find(U u, int t, int g, int id, String n) {
		for (It x : u.items)
			if (x.t == t && (g < 0 || x.g == g) && (id < 0 || x.id == id) && (n == null || x.n.equals(n))) return x;
		return null;
	}
	static boolean watches(U w, U u) { return w.st && find(w, 0, -1, -1, u.uin) != null && find(u, 3, -1, -1, w.uin) == null; }
	static W on(U u) {
		return new W().s1(u.uin).s(0).s(2).t(6, new W().i(u.stat).x()).t(0x1D, new W().s(u.xs).s2(u.ti).s2(u.me).x());
	}
	static U online(String uin) { U b = users.get(uin); return b != null && b.s != null ? b : null; }

	static boolean handle(S s, int ch, R r) {
		if (ch == 1) {
			if (s.u != null) return true;
			String uin = null, pw = "";
			for (r.p = 4; r.left() >= 4;) {
				int t = r.u16();
				String v = new String(r.n(r.u16()), StandardCharsets.ISO_8859_1);
				if (t == 1) uin = v;
				if (t == 2) pw = v;
			}
			if (uin == null) return true;
			U u = users.get(uin);
			if (u == null || !u.pw.equals(pw)) {
				frame(s, 4, new W().t(8, new byte[] {0, 5}).x());
				return false;
			}
			if (u.s != null) {
				S o = u.s;
				logout(o);
				try { o.k.close(); } catch (IOException e) {}
			}
			s.u = u;
			u.s = s;
			frame(s, 1, new byte[] {0, 0, 0, 1});
			return true;
		}
		U u = s.u;
		if (ch != 2 || u == null) return true;
		int fam = r.u16(), cmd = r.u16(), fl = r.u16();
		r.i32();
		if ((fl & 0x8000) != 0) r.n(r.u16());
		switch (fam << 16 | cmd) {
			case 0x130005 -> {
				W w = new W().b(0).s(u.items.size());
				for (It i : u.items) w.s2(i.n).s(i.g).s(i.id).s(i.t).s(i.v.length).a(i.v);
				snac(s, 0x13, 6, w);
			}
			case 0x130008, 0x130009, 0x13000A -> {
				while (r.left() > 0) {
					It i = new It(r.s2(), r.u16(), r.u16(), r.u16(), null);
					i.v = r.n(r.u16());
					snac(s, 0x13, 0xE, new W().s(edit(u, cmd, i)));
				}
			}
			case 0x01001E -> {
				while (r.left() >= 4) {
					int t = r.u16();
					R v = new R(r.n(r.u16()));
					if (t == 6) u.stat = v.i32();
					if (t == 0x1D) { u.xs = (short) v.u16(); u.ti = v.s2(); u.me = v.s2(); }
				}
				if (!u.st) {
					u.st = true;
					Set<String> seen = new HashSet<>();
					for (It i : u.items) {
						U b = users.get(i.n);
						if (i.t == 0 && b != null && b != u && seen.add(i.n) && watches(u, b) && b.st) snac(s, 3, 0xB, on(b));
					}
				}
				for (U w : users.values()) if (watches(w, u)) snac(w.s, 3, 0xB, on(u));
			}
			case 0x130018 -> {
				U b = online(r.s1());
				String why = r.s2();
				if (b != null) snac(b.s, 0x13, 0x19, new W().s1(u.uin).s2(why).s(0));
			}
			case 0x13001A -> {
				String t = r.s1();
				int f = r.left() > 0 ? r.u8() : 0;
				String why = r.s2();
				if (f == 1) u.gr.add(t);
				U b = online(t);
				if (b != null) snac(b.s, 0x13, 0x1B, new W().s1(u.uin).b(f).s2(why));
			}
			case 0x040006 -> {
				byte[] ck = r.n(10);
				U b = online(r.s1());
				if (b != null && find(b, 14, -1, -1, u.uin) == null)
					snac(b.s, 4, 7, new W().a(ck).s1(u.uin).i(0).a(r.n(r.left())));
			}
			case 0x020005 -> {
				r.u16();
				String t = r.s1();
				U b = users.get(t);
				snac(s, 2, 6, new W().s1(t).t(4, utf(b == null ? "\n" : b.ti + "\n" + b.me)));
			}
			case 0x150002 -> {
				r.u16();
				R m = new R(r.n(r.u16()));
				m.p = 8;
				int q = m.l16(), sub = m.l16();
				Map<Integer, byte[]> c = new HashMap<>();
				while (m.left() >= 4) {
					int t = m.l16();
					byte[] v = m.n(m.l16());
					if (sub == 3130) u.info.put(t, v); else c.put(t, v);
				}
				if (sub == 3130) meta(s, q, 3135, 10, new W());
				if (sub != 1375) return true;
				boolean any = false;
				for (U b : users.values()) if (match(b, c)) {
					any = true;
					W t = new W().lt(310, new W().li(num(b.uin)).x());
					for (int k : STR) t.lt(k, b.info.getOrDefault(k, new byte[0]));
					t.lt(380, b1(byt(b, 380))).lt(360, new W().l(age(b)).x()).lt(410, b1(byt(b, 410)));
					for (int k : new int[] {570, 600}) if (b.info.containsKey(k)) t.lt(k, b.info.get(k));
					meta(s, q, 420, 10, t);
				}
				meta(s, q, 430, any ? 10 : 0x32, new W());
			}
			default -> {}
		}
		return true;
	}

	static void meta(S s, int q, int sub, int res, W t) {
		byte[] d = new W().l(sub).b(res).a(t.x()).x();
		snac(s, 0x15, 3, new W().t(1, new W().l(8 + d.length).li(num(s.u.uin)).l(2010).l(q).a(d).x()));
	}
	static int byt(U b, int t) { byte[] x = b.info.get(t); return x == null || x.length == 0 ? 0 : x[0] & 255; }
	static int age(U b) { byte[] x = b.info.get(360); return x == null || x.length < 2 ? 0 : new R(x).l16(); }
	static String str(U b, int t) { return new String(b.info.getOrDefault(t, new byte[0]), StandardCharsets.UTF_8).toLowerCase(); }

	static boolean match(U b, Map<Integer, byte[]> c) {
		for (Map.Entry<Integer, byte[]> e : c.entrySet()) {
			int t = e.getKey();
			byte[] v = e.getValue();
			if (v.length == 0) continue;
			String q = new String(v, StandardCharsets.UTF_8).toLowerCase();
			R r = new R(v);
			boolean ok = switch (t) {
				case 310 -> v.length >= 4 && r.l32() == num(b.uin);
				case 340, 320, 330, 350, 400 -> str(b, t).contains(q);
				case 550 -> { boolean f = false; for (int k : KW) f |= str(b, k).contains(q); yield f; }
				case 380 -> v[0] == 0 || v[0] == byt(b, 380);
				case 560 -> v[0] != 1 || b.st;
				case 360 -> v.length >= 4 && r.l16() <= age(b) && age(b) <= r.l16();
				default -> true;
			};
			if (!ok) return false;
		}
		return true;
	}

	static int edit(U u, int c, It i) {
		It f = find(u, i.t, i.g, i.id, null);
		if (c == 9) {
			if (f != null) { f.n = i.n; f.v = i.v; return 0; }
			if (i.t != 1 || i.g != 0) return 2;
			u.items.add(i);
			return 0;
		}
		if (c == 10) {
			if (f == null) return 2;
			u.items.remove(f);
			if (i.t == 1) u.items.removeIf(x -> x.t == 0 && x.g == i.g);
			if (i.t == 3) priv(u, f.n, 0xB);
			return 0;
		}
		if (i.t == 1) {
			f = find(u, 1, i.g, -1, null);
			if (f != null && i.g != 0) return 3;
			u.items.remove(f);
		} else if (i.t == 0 || i.t == 2 || i.t == 3 || i.t == 14) {
			if (find(u, i.t, i.t == 0 ? i.g : -1, -1, i.n) != null) return 3;
		} else return 0xA;
		if (u.items.size() >= 200) return 0xC;
		if (i.t == 0) {
			U b = users.get(i.n);
			byte[] v = drop(i.v, 0x66);
			if (b != null && byt(b, 410) != 0 && !b.gr.contains(u.uin)) {
				if (v.length == i.v.length) return 0xE;
			} else i.v = v;
		}
		u.items.add(i);
		if (i.t == 3) priv(u, i.n, 0xC);
		return 0;
	}
	static byte[] drop(byte[] v, int t) {
		R r = new R(v);
		W w = new W();
		while (r.left() >= 4) {
			int k = r.u16();
			byte[] x = r.n(r.u16());
			if (k != t) w.t(k, x);
		}
		return w.x();
	}
	static void priv(U u, String wn, int cmd) {
		U w = online(wn);
		if (u.st && w != null) snac(w.s, 3, cmd, cmd == 0xB ? on(u) : new W().s1(u.uin));
	}
}
