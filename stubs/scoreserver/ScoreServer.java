package scoreserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for Micro Kakuro's high-score server, which cannot be had: a small
 * HTTP server on this machine that keeps aliases and scores in memory and
 * answers the game's Connector (request: type byte, user code, body; answer:
 * status byte, then the rest). Start: java -cp target/classes scoreserver.ScoreServer [port]
 */
public class ScoreServer {
	// user code -> alias
	private final Map<String, String> aliases = new HashMap<String, String>();
	// user code -> per level: best score, its time
	private final Map<String, int[][]> scores = new HashMap<String, int[][]>();
	private final HttpServer server;

	public ScoreServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/scores", exchange -> answer(exchange));
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
		new ScoreServer(port);
		System.out.println("Score server stand-in on http://localhost:" + port + "/scores");
	}

	private synchronized void answer(HttpExchange exchange) throws IOException {
		DataInputStream in = new DataInputStream(exchange.getRequestBody());
		int type = in.readByte();
		String user = in.readUTF();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		if (type == 3) {
			// alias check: 4 and the alias this user already has, else 0
			String alias = aliases.get(user);
			out.writeByte(alias == null ? 0 : 4);
			if (alias != null) {
				writeString(out, alias);
			}
		} else if (type == 2) {
			register(user, new String(readAll(in), "ISO-8859-1").trim().toUpperCase(), out);
		} else if (type == 0) {
			score(user, in, out);
		} else if (type == 1) {
			out.writeByte(0);
			rankings(user, out);
		} else {
			out.writeByte(1);
		}
		exchange.sendResponseHeaders(200, bytes.size());
		exchange.getResponseBody().write(bytes.toByteArray());
		exchange.close();
	}

	private String holderOf(String alias) {
		for (Map.Entry<String, String> entry : aliases.entrySet()) {
			if (entry.getValue().equals(alias)) {
				return entry.getKey();
			}
		}
		return null;
	}

	private void register(String user, String alias, DataOutputStream out) throws IOException {
		String holder = holderOf(alias);
		if (alias.length() < 3) {
			out.writeByte(2);
		} else if (holder != null && !holder.equals(user)) {
			// taken: suggest the alias with the first number that makes it free
			String suggestion = alias;
			for (int n = 2; holderOf(suggestion) != null; n++) {
				String number = String.valueOf(n);
				suggestion = alias.substring(0, Math.min(alias.length(), 8 - number.length())) + number;
			}
			out.writeByte(3);
			writeString(out, suggestion);
		} else {
			aliases.put(user, alias);
			out.writeByte(0);
		}
	}

	private void score(String user, DataInputStream in, DataOutputStream out) throws IOException {
		in.readByte();
		in.readByte();
		in.readByte();
		in.readLong();
		in.readByte();
		byte[] name = new byte[in.readByte()];
		in.readFully(name);
		in.readByte();
		int score = in.readInt();
		int time = in.readInt();
		int level = in.readByte();
		if (!new String(name, "ISO-8859-1").equals(aliases.get(user))) {
			out.writeByte(7);
			return;
		}
		if (!scores.containsKey(user)) {
			scores.put(user, new int[20][2]);
		}
		int[] best = scores.get(user)[level - 1];
		if (score > best[0]) {
			best[0] = score;
			best[1] = time;
		}
		out.writeByte(0);
		rankings(user, out);
	}

	private int[] total(String user) {
		int[] total = new int[2];
		for (int[] level : scores.get(user)) {
			total[0] += level[0];
			total[1] += level[1];
		}
		return total;
	}

	/**
	 * Count, the asking user's rank (0 when not ranked), then the top five rows
	 * and the asking user's row last when ranked below them.
	 */
	private void rankings(String user, DataOutputStream out) throws IOException {
		List<String> ranked = new ArrayList<String>(scores.keySet());
		ranked.sort((a, b) -> total(b)[0] != total(a)[0] ? total(b)[0] - total(a)[0] : total(a)[1] - total(b)[1]);
		int rank = ranked.indexOf(user) + 1;
		List<String> rows = new ArrayList<String>(ranked.subList(0, Math.min(5, ranked.size())));
		if (rank > 5) {
			rows.add(user);
		}
		out.writeByte(rows.size());
		if (rows.isEmpty()) {
			return;
		}
		out.writeInt(rank);
		for (String row : rows) {
			writeString(out, aliases.get(row));
			out.write(row.substring(0, 3).getBytes("ISO-8859-1"));
			out.writeInt(total(row)[0]);
			out.writeInt(total(row)[1]);
		}
	}

	private static byte[] readAll(DataInputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int b = in.read(); b != -1; b = in.read()) {
			bytes.write(b);
		}
		return bytes.toByteArray();
	}

	private static void writeString(DataOutputStream out, String text) throws IOException {
		byte[] bytes = text.getBytes("ISO-8859-1");
		out.writeByte(bytes.length);
		out.write(bytes);
	}
}
