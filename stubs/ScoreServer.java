import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's online score server, written from MainScreen.uploadScore and
 * submitScores. It listens on this machine only and keeps what is submitted in memory.
 *
 * Start it with: java stubs/ScoreServer.java PORT [KEY]
 *
 * A request body is int mode (1 submit, 2 list), UTF portal code, UTF game code, then, masked
 * byte by byte with the client's key (byte i ^= key[i % key.length], i counted from the start of
 * the body), UTF "playerName", UTF name, UTF "score", UTF value. The answer is long time, int
 * status 1, int rank (-1 where none), UTF message, int count, then count x (UTF name, UTF score),
 * best first.
 */
public class ScoreServer {
	private static final List<String[]> scores = new ArrayList<String[]>();

	public static void main(String[] args) throws IOException {
		final byte[] key = (args.length > 1 ? args[1] : "SCORE_KEY_PLACEHOLDER").getBytes();
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> answer(exchange, key));
		server.start();
		System.out.println("score server on port " + server.getAddress().getPort());
	}

	private static void answer(HttpExchange exchange, byte[] key) throws IOException {
		byte[] body = readAll(exchange.getRequestBody());
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		int mode = in.readInt();
		String portal = in.readUTF(), game = in.readUTF();
		int header = 4 + 2 + portal.getBytes("UTF-8").length + 2 + game.getBytes("UTF-8").length;
		for (int i = header; i < body.length; i++)
			body[i] ^= key[i % key.length];
		in = new DataInputStream(new ByteArrayInputStream(body, header, body.length - header));
		in.readUTF();
		String name = in.readUTF();
		in.readUTF();
		String score = in.readUTF();

		int rank = -1;
		synchronized (scores) {
			if (mode == 1) {
				int at = 0;
				while (at < scores.size() && Long.parseLong(scores.get(at)[1]) >= Long.parseLong(score))
					at++;
				scores.add(at, new String[] { name, score });
				rank = at + 1;
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeLong(System.currentTimeMillis());
			out.writeInt(1);
			out.writeInt(rank);
			out.writeUTF("");
			out.writeInt(scores.size());
			for (String[] entry : scores) {
				out.writeUTF(entry[0]);
				out.writeUTF(entry[1]);
			}
			exchange.sendResponseHeaders(200, bytes.size());
			exchange.getResponseBody().write(bytes.toByteArray());
		}
		exchange.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) != -1;)
			bytes.write(buffer, 0, n);
		return bytes.toByteArray();
	}
}
