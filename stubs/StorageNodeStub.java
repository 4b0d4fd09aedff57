/*
 * Stand-in for the storage node, the maker's server, which can't be had here.
 * It saves each package that SendPackage.send() POSTs to /fs as <dataDir>/<package name>,
 * a run of serialized entities that StorageEntityReader reads, and, given a ZooKeeper
 * connect string and a node name, registers itself where StorageClient looks for nodes.
 *
 * java -cp 'target/classes:target/dependency/*' stubs/StorageNodeStub.java <port> <dataDir> [<zkConnect> <nodeName>]
 */
package com.fh.search.storage.client;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.FHZooKeeper;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs.Ids;
import org.apache.zookeeper.ZooKeeper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StorageNodeStub {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		File dataDir = new File(args[1]);
		start(port, dataDir);
		if (args.length == 4) {
			register(args[2], args[3], port, dataDir);
		}
		System.out.println("storage node stand-in on 127.0.0.1:" + port + ", data in " + dataDir);
	}

	/**
	 * 接收存储包，保存为dataDir/包名
	 */
	static HttpServer start(int port, final File dataDir) throws IOException {
		dataDir.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/fs", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
				String boundary = "\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9);
				byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
				// ISO-8859-1: one char per byte, so string offsets are byte offsets
				String text = new String(body, "ISO-8859-1");
				int nameStart = text.indexOf("filename=\"") + 10;
				String name = text.substring(nameStart, text.indexOf('"', nameStart));
				int start = text.indexOf("\r\n\r\n", nameStart) + 4;
				int end = text.indexOf(boundary, start);
				FileUtils.writeByteArrayToFile(new File(dataDir, name), Arrays.copyOfRange(body, start, end));
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	/**
	 * 登记为在线存储节点，容量为dataDir的可用空间（单位：G）
	 */
	static ZooKeeper register(String zkConnect, String nodeName, int port, File dataDir) throws Exception {
		FHZooKeeper zk = new FHZooKeeper(zkConnect, 30000, new Watcher() {
			public void process(WatchedEvent event) {
			}
		});
		zk.isConnected();
		String address = "127.0.0.1:" + port;
		createPath(zk, "/search/storage/online");
		createPath(zk, "/search/storage/option");
		zk.create("/search/storage/online/" + address, nodeName.getBytes("UTF-8"), Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
		String option = "/search/storage/option/" + address;
		byte[] capacity = ("{\"capacity\": " + dataDir.getUsableSpace() / 1024 / 1024 / 1024 + "}").getBytes("UTF-8");
		if (zk.exists(option, false) == null) {
			zk.create(option, capacity, Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
		} else {
			zk.setData(option, capacity, -1);
		}
		return zk;
	}

	static void createPath(ZooKeeper zk, String path) throws Exception {
		String current = "";
		for (String part : path.substring(1).split("/")) {
			current += "/" + part;
			if (zk.exists(current, false) == null) {
				zk.create(current, new byte[0], Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			}
		}
	}
}
