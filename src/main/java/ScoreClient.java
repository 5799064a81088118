/*
 * Sends requests to the score service and turns the text replies into arrays that the getters read
 * afterwards. Each public request method builds an operation name, a query and an optional form
 * body, and passes them to send. send stores them in fields and starts a thread, and run reads
 * those fields, does the HTTP exchange and splits the reply into lines. parse then replaces the
 * row or record arrays and the result code, so the getters reflect the last request that finished.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Client of the online score service (accounts, leaderboards, wait-screen records). Each call
 * sends one HTTP request on its own thread and answers through owner.notifySuccess(id) when the
 * first response line is "Ok", notifyCallbackError(id) for any other result code, and
 * notifyException(e) when the request fails. Responses are UTF-8 text: line 1 the result code,
 * then rows "rank TAB name TAB score [TAB hex data]" or, for records, one text per line.
 */
public final class ScoreClient implements Runnable {
	public MenuController owner;
	private String url;
	private int version;
	private int gameId;
	/** Name and password of the last create or login that returned "Ok"; used by later requests. */
	private String userName = "";
	private String userPass = "";

	private int requestId;
	private String requestPath;
	private String requestBody;
	private String sentName;
	private String sentPass;

	private String resultCode = "";
	private String[] names = new String[0];
	private int[] scores = new int[0];
	private int[] ranks = new int[0];
	private byte[][] datas = new byte[0][];
	private String[] records = new String[0];

	public ScoreClient(String url, int version, int gameId) {
		// A base without a trailing slash gets one, so the operation name joins as its own path
		// segment.
		this.url = url.endsWith("/") ? url : url + "/";
		this.version = version;
		this.gameId = gameId;
	}

	public final void createAccount(String name, long flags, String pass) {
		// name and pass are handed on with the request, so they become the session only if the
		// service answers "Ok".
		send(1, "create", null, "&name=" + encode(name) + "&pass=" + encode(pass), name, pass);
	}

	public final void checkLogin(String name, String pass) {
		send(3, "login", null, "&name=" + encode(name) + "&pass=" + encode(pass), name, pass);
	}

	public final void requestScores(int from, int max, int kind, int set) {
		// Id 22 is the one parse reads as plain text records instead of ranked rows.
		send(22, "records", "&set=" + set + "&from=" + from + "&max=" + max, null, null, null);
	}

	public final void requestTopScores(int board, int from, int count) {
		send(19, "top", "&board=" + board + "&from=" + from + "&count=" + count, null, null, null);
	}

	public final void requestScoreList(int board, int count) {
		send(17, "around", "&board=" + board + "&name=" + encode(userName) + "&count=" + count, null, null, null);
	}

	public final void requestNeighbors(int board, int count, String script) {
		send(20, "neighbors", "&board=" + board + "&name=" + encode(userName) + "&count=" + count, null, null, null);
	}

	public final void saveScores(int board, int score, byte[] data, String script) {
		StringBuffer hex = new StringBuffer();
		// Two lowercase hex digits per byte, high nibble first; the & 15 after the shift drops
		// sign extension, so byte -1 gives 15 and 15, written "ff".
		for (int i = 0; i < data.length; i++)
			hex.append("0123456789abcdef".charAt((data[i] >> 4) & 15)).append("0123456789abcdef".charAt(data[i] & 15));
		// The password stored by the last good login or create goes with every save.
		send(12, "save", "&board=" + board, "&name=" + encode(userName) + "&pass=" + encode(userPass) + "&score=" + score + "&data=" + hex, null, null);
	}

	/**
	 * query goes into the URL, body (if not null) is POSTed as a form; name and pass become the
	 * session when the answer is "Ok".
	 */
	private void send(int id, String op, String query, String body, String name, String pass) {
		requestId = id;
		requestPath = url + op + "?game=" + gameId + "&v=" + version + (query == null ? "" : query);
		// Every body starts with '&', which is dropped here: "&name=a&pass=b" becomes
		// "name=a&pass=b".
		requestBody = body == null ? null : body.substring(1);
		sentName = name;
		sentPass = pass;
		new Thread(this).start();
	}

	public void run() {
		// Reads the request that the latest send stored in the fields.
		int id = requestId;
		String path = requestPath;
		String body = requestBody;
		String name = sentName;
		String pass = sentPass;
		HttpConnection conn = null;
		try {
			conn = (HttpConnection) Connector.open(path);
			if (body != null) {
				byte[] out = body.getBytes("UTF-8");
				conn.setRequestMethod(HttpConnection.POST);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setRequestProperty("Content-Length", Integer.toString(out.length));
				OutputStream os = conn.openOutputStream();
				os.write(out);
				os.close();
			}
			// Any status other than 200 takes the exception path and reaches notifyException, not
			// notifyCallbackError.
			if (conn.getResponseCode() != HttpConnection.HTTP_OK)
				throw new Exception("HTTP " + conn.getResponseCode());
			InputStream is = conn.openInputStream();
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			byte[] buf = new byte[512];
			for (int n; (n = is.read(buf)) > 0; )
				all.write(buf, 0, n);
			is.close();
			String text = new String(all.toByteArray(), "UTF-8");
			Vector lines = new Vector();
			// Splits on '\n'; a final newline adds no empty line, so "Ok\n" gives the single line
			// "Ok".
			for (int start = 0, end; start < text.length(); start = end + 1) {
				end = text.indexOf('\n', start);
				if (end < 0)
					end = text.length();
				lines.addElement(text.substring(start, end));
			}
			if (lines.size() == 0)
				throw new Exception("empty response");
			parse(id, lines);
		} catch (Exception e) {
			// On failure the result code becomes empty, so getResultCode shows no code from the
			// failed call.
			resultCode = "";
			names = new String[0];
			datas = new byte[0][];
			records = new String[0];
			close(conn);
			owner.notifyException(e);
			return;
		}
		close(conn);
		if (resultCode.equals("Ok")) {
			// Only create and login pass a name, so only they change the session.
			if (name != null) {
				userName = name;
				userPass = pass;
			}
			owner.notifySuccess((short) id);
		} else
			owner.notifyCallbackError((short) id);
	}

	private void parse(int id, Vector lines) {
		int n = lines.size() - 1;
		// For id 22 the row arrays stay empty and every line after the first becomes a record; for
		// other ids the record array is empty.
		String[] rowNames = new String[id == 22 ? 0 : n];
		int[] rowScores = new int[rowNames.length];
		int[] rowRanks = new int[rowNames.length];
		byte[][] rowData = new byte[rowNames.length][];
		String[] recs = new String[id == 22 ? n : 0];
		for (int i = 0; i < n; i++) {
			String line = (String) lines.elementAt(i + 1);
			if (id == 22) {
				recs[i] = line;
				continue;
			}
			// t3 is -1 when the row has no data column, and the score then runs to the end of the
			// line: "3\tann\t120" gives rank 3, name "ann", score 120 and null data.
			int t1 = line.indexOf('\t');
			int t2 = line.indexOf('\t', t1 + 1);
			int t3 = line.indexOf('\t', t2 + 1);
			rowRanks[i] = Integer.parseInt(line.substring(0, t1));
			rowNames[i] = line.substring(t1 + 1, t2);
			rowScores[i] = Integer.parseInt(line.substring(t2 + 1, t3 < 0 ? line.length() : t3));
			if (t3 >= 0) {
				String hex = line.substring(t3 + 1);
				// Hex pairs are decoded two digits per byte; an odd last digit is ignored, since
				// the length is halved with rounding down.
				rowData[i] = new byte[hex.length() / 2];
				for (int j = 0; j < rowData[i].length; j++)
					rowData[i][j] = (byte) Integer.parseInt(hex.substring(2 * j, 2 * j + 2), 16);
			}
		}
		names = rowNames;
		scores = rowScores;
		ranks = rowRanks;
		datas = rowData;
		records = recs;
		// A malformed row throws before this point, and run's catch then reports it as an
		// exception.
		resultCode = (String) lines.elementAt(0);
	}

	private static void close(HttpConnection conn) {
		try {
			if (conn != null)
				conn.close();
		} catch (Exception e) {
		}
	}

	/** URL-encodes the UTF-8 bytes of s (CLDC has no URLEncoder). */
	private static String encode(String s) {
		StringBuffer sb = new StringBuffer();
		try {
			byte[] b = s.getBytes("UTF-8");
			for (int i = 0; i < b.length; i++) {
				// Masking makes the byte 0..255, so c >> 4 picks a digit from the table: a space
				// (32) becomes "%20".
				int c = b[i] & 0xFF;
				if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.')
					sb.append((char) c);
				else
					sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
			}
		} catch (Exception e) {
		}
		return sb.toString();
	}

	public final String getResultCode() {
		return resultCode;
	}

	public final int getRecordCount() {
		return records.length;
	}

	public final String getRecordName(int i) {
		return records[i];
	}

	public final String getPlayerName(int i) {
		// Past the last row this returns null, while the score and rank getters index their arrays
		// directly.
		return i < names.length ? names[i] : null;
	}

	public final int getPlayerScore(int i) {
		return scores[i];
	}

	public final int getPlayerRank(int i) {
		return ranks[i];
	}

	/** The 19-byte data of the first row (its pyramid progress), or null. */
	public final byte[] getScoreData() {
		return datas.length > 0 ? datas[0] : null;
	}
}
