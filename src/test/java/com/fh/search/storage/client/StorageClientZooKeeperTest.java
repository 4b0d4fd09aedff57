/*
 * Runs StorageClient against an in-process ZooKeeper server and a StorageNodeStub HTTP node
 * registered under the name "good". The static connect string, session and port set by
 * startZooKeeper are shared by the tests. The tests check that sends reach only that node despite
 * decoy entries, that a refresh waits through a ZooKeeper outage, and that init rejects a root
 * with no online nodes.
 */
package com.fh.search.storage.client;

import java.io.File;
import java.net.InetSocketAddress;

import org.apache.commons.io.FileUtils;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs.Ids;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class StorageClientZooKeeperTest {

	private static String zkConnect;
	private static ZooKeeper zk;
	private static int port;

	@BeforeClass
	public static void startZooKeeper() throws Exception {
		File zkDir = new File("target/zk");
		FileUtils.deleteQuietly(zkDir);
		// Port 0 lets the operating system pick a free port, and the connect string uses whichever
		// port was bound.
		zkConnect = "127.0.0.1:" + startServer(zkDir, 0).getLocalPort();
		File dataDir = new File("target/node-zk");
		port = StorageNodeStub.start(0, dataDir).getAddress().getPort();
		zk = StorageNodeStub.register(zkConnect, "good", port, dataDir);
	}

	private static ServerCnxnFactory startServer(File zkDir, int zkPort) throws Exception {
		// 60 caps client connections, and 2000 ms is the server tick time.
		ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", zkPort), 60);
		factory.startup(new ZooKeeperServer(zkDir, zkDir, 2000));
		return factory;
	}

	@Test
	public void testSendToOnlineNode() throws Exception {
		// 可用空间刚好够用（大于1G），不随本机磁盘变化
		zk.setData("/search/storage/option/127.0.0.1:" + port, "{\"capacity\": 2}".getBytes("UTF-8"), -1);
		// Decoys: node :1 is online with capacity 1, and node :2 is online with no option node;
		// every URL must still name the node "good".
		zk.create("/search/storage/online/127.0.0.1:1", "full".getBytes("UTF-8"), Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
		zk.create("/search/storage/option/127.0.0.1:1", "{\"capacity\": 1}".getBytes("UTF-8"), Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
		zk.create("/search/storage/online/127.0.0.1:2", "nooption".getBytes("UTF-8"), Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);

		StorageClient client = new StorageClient();
		client.setClusterManagerConnectionString(zkConnect);
		client.setReturnFlag(StorageClient.ReturnFlag.RETURN_URL);
		client.setReturnFileName(true);
		client.init();
		// 1980 is StorageNode's default port, not the port the node actually listens on.
		String prefix = "http://127.0.0.1:1980/fs/";
		for (int i = 0; i < 20; i++) {
			StorageEntity file = new StorageEntity();
			file.setFileName("a.txt");
			String url = client.sendFile(file);
			Assert.assertTrue(url, url.startsWith(prefix + "fhfs/v1/good/") && url.endsWith("/a.txt"));
			Assert.assertTrue(url, FileURI.isValid(url.substring(prefix.length())));
		}
	}

	@Test
	public void testRefreshWhileZooKeeperDown() throws Exception {
		// ZooKeeper停止：重连失败时每隔retryInterval重试，直到ZooKeeper重新启动
		final File zkDir = new File("target/zk-restart");
		FileUtils.deleteQuietly(zkDir);
		ServerCnxnFactory factory = startServer(zkDir, 0);
		final int zkPort = factory.getLocalPort();
		// Registers the same node on this separate server, then gives it capacity 2 as in the
		// other test.
		ZooKeeper node = StorageNodeStub.register("127.0.0.1:" + zkPort, "good", port, new File("target/node-zk"));
		node.setData("/search/storage/option/127.0.0.1:" + port, "{\"capacity\": 2}".getBytes("UTF-8"), -1);
		StorageClient client = new StorageClient();
		client.setClusterManagerConnectionString("127.0.0.1:" + zkPort);
		// A 1000 ms session timeout and a 10 ms retry interval keep the outage and reconnect
		// short.
		client.setClusterManagerConnectionSessionTimeout(1000);
		client.setRetryInterval(10);
		client.init();

		factory.shutdown();
		// ZooKeeper客户端断开后最多约2秒才进入CONNECTING状态，在此之前仍报告已连接
		Thread.sleep(3000);
		// Restarts the server after 3 s on the same port and directory, while
		// refreshOnlineStorageNodes below is expected to keep retrying until it is back.
		new Thread() {
			public void run() {
				try {
					Thread.sleep(3000);
					startServer(zkDir, zkPort);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}.start();
		client.refreshOnlineStorageNodes();
		// No return flag is set here, so the result is expected to start with the fhfs path
		// itself, not a URL.
		Assert.assertTrue(client.sendFile(new StorageEntity()).startsWith("fhfs/v1/good/"));
	}

	@Test
	public void testInitWithoutOnlineNode() throws Exception {
		// The chroot /empty holds an online path with no children, so init is expected to throw.
		StorageNodeStub.createPath(zk, "/empty/search/storage/online");
		StorageClient client = new StorageClient();
		client.setClusterManagerConnectionString(zkConnect + "/empty");
		try {
			client.init();
			Assert.fail();
		} catch (IllegalArgumentException e) {
			Assert.assertEquals("storage node is null!", e.getMessage());
		}
	}
}
