/*
 * Stand-in for the data server that WaterfallApplet reads (its ajaxserver.php), which can't be had
 * here. It serves the datasets described by the *.properties files of one folder (keys: system,
 * project, calibration as "offset slope", info) on 127.0.0.1 and appends saved hits to hits.txt in
 * that folder. A dataset's id is its place in the name-sorted list plus one.
 *
 * Usage: WaterfallDataServer FOLDER [PORT]   (port 8080 by default; base URL http://127.0.0.1:PORT/)
 */
package de.dalrero.dataserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

public class WaterfallDataServer {

	private final File folder;

	public WaterfallDataServer(File folder) {
		this.folder = folder;
	}

	public static void main(String[] args) throws IOException {
		ServerSocket server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("Waterfall data server on http://127.0.0.1:" + server.getLocalPort() + "/ for " + args[0]);
	}

	/**
	 * Serves the folder on the given port (0: any free one) until the socket is closed. Like a web
	 * server it takes "//ajaxserver.php" as well, since the viewer adds "/" to a base URL ending in "/".
	 */
	public static ServerSocket start(File folder, int port) throws IOException {
		WaterfallDataServer data = new WaterfallDataServer(folder);
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket socket = server.accept()) {
					// request line: GET /ajaxserver.php?a=... HTTP/1.1, then the headers up to an empty line
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
					String target = in.readLine().split(" ")[1];
					for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine());
					byte[] reply = data.answer(target.contains("?") ? target.substring(target.indexOf('?') + 1) : null).getBytes(StandardCharsets.UTF_8);
					OutputStream out = socket.getOutputStream();
					out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Length: " + reply.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
					out.write(reply);
				} catch (IOException | RuntimeException e) {
					if (!server.isClosed()) e.printStackTrace();
				}
			}
		}, "WaterfallDataServer").start();
		return server;
	}

	/** The dataset names, sorted. */
	private List<String> names() {
		String[] files = folder.list((dir, name) -> name.endsWith(".properties"));
		List<String> names = new ArrayList<String>();
		for (String file : files == null ? new String[0] : files)
			names.add(file.substring(0, file.length() - ".properties".length()));
		names.sort(null);
		return names;
	}

	private Properties dataset(String name) throws IOException {
		Properties p = new Properties();
		try (Reader in = new FileReader(new File(folder, name + ".properties"))) {
			p.load(in);
		}
		return p;
	}

	final String answer(String rawQuery) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		List<String> names = names();
		StringBuilder reply = new StringBuilder();
		switch (q.getOrDefault("a", "")) {
		case "listsets":
			// without fetchall only the datasets of the chosen system and project
			for (String name : names) {
				Properties p = dataset(name);
				if (q.containsKey("fetchall") || (p.getProperty("system", "").equals(q.getOrDefault("system", p.getProperty("system", "")))
						&& p.getProperty("project", "").equals(q.getOrDefault("project", p.getProperty("project", "")))))
					reply.append(name).append('\n');
			}
			break;
		case "listsystems":
			TreeSet<String> systems = new TreeSet<String>(), projects = new TreeSet<String>();
			for (String name : names) {
				systems.add(dataset(name).getProperty("system", ""));
				projects.add(dataset(name).getProperty("project", ""));
			}
			reply.append(":===:\nsystem\n").append(String.join("\n", systems)).append("\n:===:\nproject\n").append(String.join("\n", projects)).append('\n');
			break;
		case "getstart":
			// id, the requested row count, calibration
			int id = names.indexOf(q.get("dataset")) + 1;
			reply.append(id).append('\n').append(q.getOrDefault("offset", "")).append('\n')
					.append(id > 0 ? dataset(names.get(id - 1)).getProperty("calibration", "0 1") : "0 1").append('\n');
			break;
		case "fileinfo":
			int fileId = Integer.parseInt(q.getOrDefault("fileid", "0"));
			if (fileId > 0 && fileId <= names.size())
				reply.append(names.get(fileId - 1)).append(": ").append(dataset(names.get(fileId - 1)).getProperty("info", "")).append('\n');
			break;
		case "savehit":
			try (Writer hits = new FileWriter(new File(folder, "hits.txt"), true)) {
				hits.write(q.get("fileid") + "\t" + q.get("rawdataid") + "\n");
			}
			break;
		default:
			reply.append("unknown request ").append(Arrays.toString(q.keySet().toArray())).append('\n');
		}
		return reply.toString();
	}
}
