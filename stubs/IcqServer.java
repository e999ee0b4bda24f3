// Stand-in for the ICQ login/BOS server, for local runs and tests only; it is NOT the real ICQ service.
// Start: java stubs/IcqServer.java PORT stubs/users.txt   (listens on 127.0.0.1:PORT, state kept in memory)
// Beyond the wire format the client shares with it: a user's privacy mode is the server-list item
// of type 4 whose TLV 0xCA holds the mode byte (1 visible to all, 2 visible list only, 3 all but the
// invisible list, 4 contact list only, 5 invisible to all), added with 13/08 and updated with 13/09.
// Status Invisible (0x100) shows the user to the visible list only.
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class IcqServer {
	static final Object LOCK = new Object();
	static final Map<String, User> users = new TreeMap<>(Comparator.comparing(String::length).thenComparing(Comparator.naturalOrder()));
	static final int[] TEXT_FIELDS = {340, 320, 330, 350, 400};
	static final int[] KEYWORD_FIELDS = {340, 320, 330, 350, 400, 600};
	static final int BUDDY = 0;
	static final int GROUP = 1;
	static final int VISIBLE = 2;
	static final int INVISIBLE = 3;
	static final int PRIVACY = 4;
	static final int IGNORE = 14;
	static final int STATUS_INVISIBLE = 0x100;

	/** An item of a server contact list. */
	static class Item {
		String name;
		int group;
		int id;
		int type;
		byte[] tlvs;

		Item(String name, int group, int id, int type, byte[] tlvs) {
			this.name = name;
			this.group = group;
			this.id = id;
			this.type = type;
			this.tlvs = tlvs;
		}
	}

	static class User {
		String uin;
		String password;
		String title = "";
		String message = "";
		Session session;
		/** Set once the session has sent its status. */
		boolean online;
		int status;
		int xStatus = -1;
		int lastItemId;
		Map<Integer, byte[]> info = new HashMap<>();
		/** The users this one has granted authorization to. */
		Set<String> authorized = new HashSet<>();
		/** The users this session has been told are online. */
		Set<String> shown = new HashSet<>();
		List<Item> items = new ArrayList<>();
	}

	static class Session {
		Socket socket;
		OutputStream out;
		int sequence;
		User user;
	}

	static class Writer extends ByteArrayOutputStream {
		Writer writeByte(int value) {
			write(value);
			return this;
		}

		Writer writeShort(int value) {
			return writeByte(value >> 8).writeByte(value);
		}

		Writer writeInt(int value) {
			return writeShort(value >> 16).writeShort(value);
		}

		Writer writeLittleShort(int value) {
			return writeByte(value).writeByte(value >> 8);
		}

		Writer writeLittleInt(int value) {
			return writeLittleShort(value).writeLittleShort(value >> 16);
		}

		Writer append(byte[] value) {
			write(value, 0, value.length);
			return this;
		}

		/** One byte of length, then the Latin-1 bytes (UINs). */
		Writer writeShortString(String value) {
			byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
			return writeByte(bytes.length).append(bytes);
		}

		/** Two bytes of length, then the UTF-8 bytes. */
		Writer writeString(String value) {
			byte[] bytes = utf8(value);
			return writeShort(bytes.length).append(bytes);
		}

		Writer writeTlv(int type, byte[] value) {
			return writeShort(type).writeShort(value.length).append(value);
		}

		Writer writeLittleTlv(int type, byte[] value) {
			return writeLittleShort(type).writeLittleShort(value.length).append(value);
		}

		byte[] bytes() {
			return toByteArray();
		}
	}

	static class Reader {
		byte[] data;
		int position;

		Reader(byte[] data) {
			this.data = data;
		}

		int remaining() {
			return data.length - position;
		}

		int readByte() {
			return data[position++] & 255;
		}

		int readShort() {
			return readByte() << 8 | readByte();
		}

		int readInt() {
			return readShort() << 16 | readShort();
		}

		int readLittleShort() {
			return readByte() | readByte() << 8;
		}

		int readLittleInt() {
			return readLittleShort() | readLittleShort() << 16;
		}

		byte[] readBytes(int count) {
			int start = position;
			position = Math.min(position + count, data.length);
			return Arrays.copyOfRange(data, start, position);
		}

		String readShortString() {
			return new String(readBytes(readByte()), StandardCharsets.ISO_8859_1);
		}

		String readString() {
			return remaining() < 2 ? "" : new String(readBytes(readShort()), StandardCharsets.UTF_8);
		}
	}

	static byte[] utf8(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	static int number(String uin) {
		return (int) Long.parseLong(uin);
	}

	static byte[] oneByte(int value) {
		return new byte[] {(byte) value};
	}

	public static void main(String[] args) throws Exception {
		for (String line : Files.readAllLines(Path.of(args[1]))) {
			String[] fields = line.split("\t", -1);
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			User user = users.get(fields[1]);
			switch (fields[0]) {
				case "U" -> {
					user = new User();
					user.uin = fields[1];
					user.password = fields[2];
					for (int i = 0; i < 5; i++) {
						user.info.put(TEXT_FIELDS[i], utf8(fields[3 + i]));
					}
					user.info.put(380, oneByte(Integer.parseInt(fields[8])));
					user.info.put(360, new Writer().writeLittleShort(Integer.parseInt(fields[9])).bytes());
					user.info.put(410, oneByte(Integer.parseInt(fields[10])));
					users.put(user.uin, user);
				}
				case "G" -> user.items.add(new Item(fields[3], Integer.parseInt(fields[2]), 0, GROUP, null));
				case "B" -> user.items.add(new Item(fields[3], Integer.parseInt(fields[2]), ++user.lastItemId, BUDDY, new Writer().writeTlv(0x131, utf8(fields[4])).bytes()));
				default -> throw new IOException("bad line: " + line);
			}
		}
		for (User user : users.values()) {
			Writer groupIds = new Writer();
			for (Item group : user.items) {
				if (group.type == GROUP) {
					Writer buddyIds = new Writer();
					for (Item buddy : user.items) {
						if (buddy.type == BUDDY && buddy.group == group.group) {
							buddyIds.writeShort(buddy.id);
						}
					}
					group.tlvs = new Writer().writeTlv(0xC8, buddyIds.bytes()).bytes();
					groupIds.writeShort(group.group);
				}
			}
			user.items.add(0, new Item("", 0, 0, GROUP, new Writer().writeTlv(0xC8, groupIds.bytes()).bytes()));
		}
		ServerSocket serverSocket = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("listening " + serverSocket.getLocalPort());
		System.out.flush();
		while (true) {
			Socket socket = serverSocket.accept();
			new Thread(() -> run(socket)).start();
		}
	}

	static void run(Socket socket) {
		Session session = new Session();
		session.socket = socket;
		try (socket) {
			socket.setTcpNoDelay(true);
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			session.out = socket.getOutputStream();
			while (in.readUnsignedByte() == 0x2A) {
				int channel = in.readUnsignedByte();
				in.readUnsignedShort();
				byte[] data = new byte[in.readUnsignedShort()];
				in.readFully(data);
				if (channel == 4) {
					break;
				}
				synchronized (LOCK) {
					try {
						if (!handle(session, channel, new Reader(data))) {
							break;
						}
					} catch (RuntimeException e) {
					}
				}
			}
		} catch (IOException e) {
		}
		synchronized (LOCK) {
			logout(session);
		}
	}

	static void sendFrame(Session session, int channel, byte[] data) {
		session.sequence = (session.sequence + 1) & 0xFFFF;
		try {
			session.out.write(new Writer().writeByte(0x2A).writeByte(channel).writeShort(session.sequence).writeShort(data.length).append(data).bytes());
		} catch (IOException e) {
		}
	}

	static void sendSnac(Session session, int family, int command, Writer payload) {
		// Every SNAC goes out with flags and request id zero, unlike an OSCAR server, which echoes
		// in its reply the request id of the client's SNAC.
		sendFrame(session, 2, new Writer().writeShort(family).writeShort(command).writeShort(0).writeInt(0).append(payload.bytes()).bytes());
	}

	static void logout(Session session) {
		User user = session.user;
		if (user == null || user.session != session) {
			return;
		}
		user.session = null;
		user.online = false;
		user.shown.clear();
		updatePresence(null);
	}

	/** The first item of the user's list of that type, group (-1 any), id (-1 any) and name (null any). */
	static Item findItem(User user, int type, int group, int id, String name) {
		for (Item item : user.items) {
			if (item.type == type && (group < 0 || item.group == group) && (id < 0 || item.id == id) && (name == null || item.name.equals(name))) {
				return item;
			}
		}
		return null;
	}

	/** The value of the TLV of that type, or null. */
	static byte[] findTlv(byte[] tlvs, int type) {
		Reader reader = new Reader(tlvs);
		while (reader.remaining() >= 4) {
			int tlvType = reader.readShort();
			byte[] value = reader.readBytes(reader.readShort());
			if (tlvType == type) {
				return value;
			}
		}
		return null;
	}

	static int privacyMode(User user) {
		Item item = findItem(user, PRIVACY, -1, -1, null);
		byte[] mode = item == null ? null : findTlv(item.tlvs, 0xCA);
		return mode == null || mode.length == 0 ? 1 : mode[0];
	}

	/** Whether watcher, online with user in its list, may see user online: the user's privacy decides. */
	static boolean sees(User watcher, User user) {
		if (!watcher.online || !user.online || watcher == user || findItem(watcher, BUDDY, -1, -1, user.uin) == null) {
			return false;
		}
		int mode = privacyMode(user);
		if (mode == 5) {
			return false;
		}
		if (mode == 2 || (user.status & STATUS_INVISIBLE) != 0) {
			return findItem(user, VISIBLE, -1, -1, watcher.uin) != null;
		}
		if (findItem(user, INVISIBLE, -1, -1, watcher.uin) != null) {
			return false;
		}
		return mode != 4 || findItem(user, BUDDY, -1, -1, watcher.uin) != null;
	}

	/**
	 * Tells each session what it may see now: 03/0B for a user that came into its view (and, for
	 * changed, its new status), 03/0C for a user that left it.
	 */
	static void updatePresence(User changed) {
		for (User watcher : users.values()) {
			if (watcher.session == null) {
				continue;
			}
			for (User user : users.values()) {
				if (sees(watcher, user)) {
					if (watcher.shown.add(user.uin) || user == changed) {
						sendSnac(watcher.session, 3, 0xB, presence(user));
					}
				} else if (watcher.shown.remove(user.uin)) {
					sendSnac(watcher.session, 3, 0xC, new Writer().writeShortString(user.uin));
				}
			}
		}
	}

	static Writer presence(User user) {
		Writer xStatus = new Writer().writeShort(user.xStatus).writeString(user.title).writeString(user.message);
		return new Writer().writeShortString(user.uin).writeShort(0).writeShort(2).writeTlv(6, new Writer().writeInt(user.status).bytes()).writeTlv(0x1D, xStatus.bytes());
	}

	/** The user, when it has a session. */
	static User connected(String uin) {
		User user = users.get(uin);
		return user != null && user.session != null ? user : null;
	}

	static boolean handle(Session session, int channel, Reader reader) {
		if (channel == 1) {
			return login(session, reader);
		}
		User user = session.user;
		if (channel != 2 || user == null) {
			return true;
		}
		int family = reader.readShort();
		int command = reader.readShort();
		int flags = reader.readShort();
		reader.readInt();
		if ((flags & 0x8000) != 0) {
			reader.readBytes(reader.readShort());
		}
		switch (family << 16 | command) {
			case 0x130005 -> {
				Writer list = new Writer().writeByte(0).writeShort(user.items.size());
				for (Item item : user.items) {
					list.writeString(item.name).writeShort(item.group).writeShort(item.id).writeShort(item.type).writeShort(item.tlvs.length).append(item.tlvs);
				}
				// The 13/06 reply stops after the items, without the last-change time an OSCAR
				// server appends. It is sent in full whatever time and count the 13/05 request
				// carried, where an OSCAR server can instead answer that the list is unchanged.
				sendSnac(session, 0x13, 6, list);
			}
			case 0x130008, 0x130009, 0x13000A -> {
				while (reader.remaining() > 0) {
					Item item = new Item(reader.readString(), reader.readShort(), reader.readShort(), reader.readShort(), null);
					item.tlvs = reader.readBytes(reader.readShort());
					sendSnac(session, 0x13, 0xE, new Writer().writeShort(edit(user, command, item)));
				}
				updatePresence(null);
			}
			case 0x01001E -> {
				while (reader.remaining() >= 4) {
					int type = reader.readShort();
					Reader value = new Reader(reader.readBytes(reader.readShort()));
					if (type == 6) {
						user.status = value.readInt();
					}
					if (type == 0x1D) {
						user.xStatus = (short) value.readShort();
						user.title = value.readString();
						user.message = value.readString();
					}
				}
				user.online = true;
				updatePresence(user);
			}
			case 0x130018 -> {
				User target = connected(reader.readShortString());
				String reason = reader.readString();
				if (target != null) {
					sendSnac(target.session, 0x13, 0x19, new Writer().writeShortString(user.uin).writeString(reason).writeShort(0));
				}
			}
			case 0x13001A -> {
				String asker = reader.readShortString();
				int granted = reader.remaining() > 0 ? reader.readByte() : 0;
				String reason = reader.readString();
				if (granted == 1) {
					user.authorized.add(asker);
				}
				User target = connected(asker);
				if (target != null) {
					sendSnac(target.session, 0x13, 0x1B, new Writer().writeShortString(user.uin).writeByte(granted).writeString(reason));
				}
			}
			case 0x040006 -> {
				byte[] cookieAndChannel = reader.readBytes(10);
				User target = connected(reader.readShortString());
				if (target != null && findItem(target, IGNORE, -1, -1, user.uin) == null) {
					sendSnac(target.session, 4, 7, new Writer().append(cookieAndChannel).writeShortString(user.uin).writeInt(0).append(reader.readBytes(reader.remaining())));
				}
			}
			case 0x020005 -> {
				reader.readShort();
				String uin = reader.readShortString();
				User target = users.get(uin);
				sendSnac(session, 2, 6, new Writer().writeShortString(uin).writeTlv(4, utf8(target == null ? "\n" : target.title + "\n" + target.message)));
			}
			case 0x150002 -> meta(session, reader);
			default -> {
			}
		}
		return true;
	}

	static boolean login(Session session, Reader reader) {
		if (session.user != null) {
			return true;
		}
		String uin = null;
		String password = "";
		// TLV 2 is compared as plain text, while an OSCAR login server expects the password in
		// roasted form.
		for (reader.position = 4; reader.remaining() >= 4;) {
			int type = reader.readShort();
			String value = new String(reader.readBytes(reader.readShort()), StandardCharsets.ISO_8859_1);
			if (type == 1) {
				uin = value;
			}
			if (type == 2) {
				password = value;
			}
		}
		if (uin == null) {
			return true;
		}
		User user = users.get(uin);
		if (user == null || !user.password.equals(password)) {
			sendFrame(session, 4, new Writer().writeTlv(8, new byte[] {0, 5}).bytes());
			return false;
		}
		if (user.session != null) {
			Session old = user.session;
			logout(old);
			try {
				old.socket.close();
			} catch (IOException e) {
			}
		}
		session.user = user;
		user.session = session;
		// An OSCAR login server answers a good login on channel 4 with a cookie and a BOS address,
		// and the client then reconnects. Here the session stays on this connection and gets only
		// this channel 1 frame.
		sendFrame(session, 1, new byte[] {0, 0, 0, 1});
		return true;
	}

	/** Meta requests: 3130 saves the user's info, 1375 searches the users. */
	static void meta(Session session, Reader reader) {
		User user = session.user;
		reader.readShort();
		Reader request = new Reader(reader.readBytes(reader.readShort()));
		request.position = 8;
		int sequence = request.readLittleShort();
		int subtype = request.readLittleShort();
		Map<Integer, byte[]> criteria = new HashMap<>();
		while (request.remaining() >= 4) {
			int type = request.readLittleShort();
			byte[] value = request.readBytes(request.readLittleShort());
			if (subtype == 3130) {
				user.info.put(type, value);
			} else {
				criteria.put(type, value);
			}
		}
		if (subtype == 3130) {
			sendMeta(session, sequence, 3135, 10, new Writer());
		}
		if (subtype != 1375) {
			return;
		}
		boolean found = false;
		for (User match : users.values()) {
			if (matches(match, criteria)) {
				found = true;
				Writer fields = new Writer().writeLittleTlv(310, new Writer().writeLittleInt(number(match.uin)).bytes());
				for (int type : TEXT_FIELDS) {
					fields.writeLittleTlv(type, match.info.getOrDefault(type, new byte[0]));
				}
				fields.writeLittleTlv(380, oneByte(byteField(match, 380))).writeLittleTlv(360, new Writer().writeLittleShort(age(match)).bytes()).writeLittleTlv(410, oneByte(byteField(match, 410)));
				for (int type : new int[] {570, 600}) {
					if (match.info.containsKey(type)) {
						fields.writeLittleTlv(type, match.info.get(type));
					}
				}
				sendMeta(session, sequence, 420, 10, fields);
			}
		}
		sendMeta(session, sequence, 430, found ? 10 : 0x32, new Writer());
	}

	static void sendMeta(Session session, int sequence, int subtype, int result, Writer fields) {
		byte[] data = new Writer().writeLittleShort(subtype).writeByte(result).append(fields.bytes()).bytes();
		Writer reply = new Writer().writeLittleShort(8 + data.length).writeLittleInt(number(session.user.uin)).writeLittleShort(2010).writeLittleShort(sequence).append(data);
		sendSnac(session, 0x15, 3, new Writer().writeTlv(1, reply.bytes()));
	}

	static int byteField(User user, int type) {
		byte[] value = user.info.get(type);
		return value == null || value.length == 0 ? 0 : value[0] & 255;
	}

	static int age(User user) {
		byte[] value = user.info.get(360);
		return value == null || value.length < 2 ? 0 : new Reader(value).readLittleShort();
	}

	static String textField(User user, int type) {
		return new String(user.info.getOrDefault(type, new byte[0]), StandardCharsets.UTF_8).toLowerCase();
	}

	static boolean matches(User user, Map<Integer, byte[]> criteria) {
		for (Map.Entry<Integer, byte[]> criterion : criteria.entrySet()) {
			int type = criterion.getKey();
			byte[] value = criterion.getValue();
			if (value.length == 0) {
				continue;
			}
			String text = new String(value, StandardCharsets.UTF_8).toLowerCase();
			Reader reader = new Reader(value);
			boolean ok = switch (type) {
				case 310 -> value.length >= 4 && reader.readLittleInt() == number(user.uin);
				case 340, 320, 330, 350, 400 -> textField(user, type).contains(text);
				case 550 -> {
					boolean any = false;
					for (int field : KEYWORD_FIELDS) {
						any |= textField(user, field).contains(text);
					}
					yield any;
				}
				case 380 -> value[0] == 0 || value[0] == byteField(user, 380);
				case 560 -> value[0] != 1 || user.online;
				case 360 -> value.length >= 4 && reader.readLittleShort() <= age(user) && age(user) <= reader.readLittleShort();
				default -> true;
			};
			if (!ok) {
				return false;
			}
		}
		return true;
	}

	/** Adds (8), updates (9) or deletes (10) an item of the user's list; the answer is the status word of 13/0E. */
	static int edit(User user, int command, Item item) {
		Item found = findItem(user, item.type, item.group, item.id, null);
		if (command == 9) {
			if (found != null) {
				found.name = item.name;
				found.tlvs = item.tlvs;
				return 0;
			}
			if (item.type != GROUP || item.group != 0) {
				return 2;
			}
			user.items.add(item);
			return 0;
		}
		if (command == 10) {
			if (found == null) {
				return 2;
			}
			user.items.remove(found);
			if (item.type == GROUP) {
				user.items.removeIf(buddy -> buddy.type == BUDDY && buddy.group == item.group);
			}
			return 0;
		}
		if (item.type == GROUP) {
			found = findItem(user, GROUP, item.group, -1, null);
			if (found != null && item.group != 0) {
				return 3;
			}
			user.items.remove(found);
		} else if (item.type == BUDDY || item.type == VISIBLE || item.type == INVISIBLE || item.type == PRIVACY || item.type == IGNORE) {
			if (findItem(user, item.type, item.type == BUDDY ? item.group : -1, -1, item.name) != null) {
				return 3;
			}
		} else {
			return 0xA;
		}
		if (user.items.size() >= 200) {
			return 0xC;
		}
		if (item.type == BUDDY) {
			User buddy = users.get(item.name);
			byte[] withoutAwaiting = withoutTlv(item.tlvs, 0x66);
			if (buddy != null && byteField(buddy, 410) != 0 && !buddy.authorized.contains(user.uin)) {
				if (withoutAwaiting.length == item.tlvs.length) {
					return 0xE;
				}
			} else {
				item.tlvs = withoutAwaiting;
			}
		}
		user.items.add(item);
		return 0;
	}

	static byte[] withoutTlv(byte[] tlvs, int type) {
		Reader reader = new Reader(tlvs);
		Writer writer = new Writer();
		while (reader.remaining() >= 4) {
			int tlvType = reader.readShort();
			byte[] value = reader.readBytes(reader.readShort());
			if (tlvType != type) {
				writer.writeTlv(tlvType, value);
			}
		}
		return writer.bytes();
	}
}
