/*
 * Stand-in for the Klocwork server's web API (/review/api), which can't be had here. It serves the
 * projects under <dataDir>, one folder a project whose project.json holds its builds, issues and
 * Lucene documents, and at start writes each project's Lucene index under
 * <projectsRoot>/lucene_index. It checks no token: no sign-in is rebuilt.
 * Start: java -cp target/test-classes:target/KWInspectReport.jar kwstub.KwServer <dataDir> <port> <projectsRoot>
 */
package kwstub;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.IntField;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class KwServer {

	public static void main(String[] args) throws IOException {
		HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]), new File(args[2]));
		System.out.println("Klocwork server stand-in on port " + server.getAddress().getPort());
	}

	/** Port 0 takes a free port; the returned server tells which. */
	public static HttpServer start(File dataDir, int port, File projectsRoot) throws IOException {
		final Map<String, JSONObject> projects = new HashMap<String, JSONObject>();
		for (File dir : dataDir.listFiles()) {
			JSONObject project = new JSONObject(new String(Files.readAllBytes(new File(dir, "project.json").toPath()), StandardCharsets.UTF_8));
			projects.put(dir.getName(), project);
			writeIndex(project.getJSONObject("index"), new File(projectsRoot, "lucene_index"));
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/review/api", exchange -> answer(exchange, projects));
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, Map<String, JSONObject> projects) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(kv[0], kv.length < 2 ? "" : URLDecoder.decode(kv[1], "UTF-8"));
		}
		JSONObject project = projects.get(params.get("project"));
		String action = params.get("action");
		StringBuilder body = new StringBuilder();
		int status = 200;
		if (project == null) {
			status = 404;
			body.append("No such project: ").append(params.get("project")).append('\n');
		} else if ("builds".equals(action)) {
			List<JSONObject> builds = new ArrayList<JSONObject>();
			for (Object build : project.getJSONArray("builds")) {
				builds.add((JSONObject) build);
			}
			builds.sort((a, b) -> Long.compare(b.getLong("date"), a.getLong("date")));
			for (JSONObject build : builds) {
				body.append(new JSONObject(build, "id", "name", "date")).append('\n');
			}
		} else if ("search".equals(action)) {
			String query = params.containsKey("query") ? params.get("query").trim() : "";
			String[] terms = query.isEmpty() ? new String[0] : query.split("\\s+");
			for (Object issue : project.getJSONArray("issues")) {
				if (matches(project, (JSONObject) issue, terms)) {
					body.append(issue).append('\n');
				}
			}
		} else {
			status = 400;
			body.append("Unknown action: ").append(action).append('\n');
		}
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** An issue matches when, for every term key:v1,v2, its field equals one of the values; build: names the builds that hold it. */
	private static boolean matches(JSONObject project, JSONObject issue, String[] terms) {
		// Only exact key:values terms are understood here. Other Klocwork search forms, such as
		// ranges or negation, are not, and any issue fails such a term.
		for (String term : terms) {
			String[] kv = term.split(":", 2);
			if (kv.length < 2) {
				return false;
			}
			List<String> values = Arrays.asList(kv[1].split(","));
			boolean found = false;
			if (kv[0].equals("build")) {
				for (Object build : project.getJSONArray("builds")) {
					JSONObject b = (JSONObject) build;
					found |= values.contains(b.getString("name")) && b.getJSONArray("issues").toList().contains(issue.getInt("id"));
				}
			} else {
				found = issue.has(kv[0]) && values.contains(String.valueOf(issue.get(kv[0])));
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	/** id is an int field, start_time and end_time long fields, doc_type an indexed string; all else is stored only. */
	private static void writeIndex(JSONObject index, File lucene_index) throws IOException {
		for (String folder : index.keySet()) {
			IndexWriterConfig config = new IndexWriterConfig(null).setOpenMode(IndexWriterConfig.OpenMode.CREATE);
			try (IndexWriter writer = new IndexWriter(FSDirectory.open(new File(lucene_index, folder).toPath()), config)) {
				for (Object entry : index.getJSONArray(folder)) {
					JSONObject json = (JSONObject) entry;
					Document doc = new Document();
					for (String key : json.keySet()) {
						if (key.equals("id")) {
							doc.add(new IntField(key, json.getInt(key), Field.Store.YES));
						} else if (key.equals("start_time") || key.equals("end_time")) {
							doc.add(new LongField(key, json.getLong(key), Field.Store.YES));
						} else if (key.equals("doc_type")) {
							doc.add(new StringField(key, json.getString(key), Field.Store.YES));
						} else {
							doc.add(new StoredField(key, String.valueOf(json.get(key))));
						}
					}
					writer.addDocument(doc);
				}
			}
		}
	}
}
