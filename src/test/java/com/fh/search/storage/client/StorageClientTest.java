/*
 * Runs StorageClient end to end against local servers: a stub node that writes received packages
 * into a directory, a closed port, and an HTTP server with no handlers. All tests share one static
 * client that starts with a fixed node and a 300 ms package age limit and is repointed with
 * setStorageAddrs. Its counters accumulate across tests, so the failure test expects running
 * totals.
 */
package com.fh.search.storage.client;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class StorageClientTest {

	/** 包队列是静态的：本类只初始化这一个客户端，计数不会混入别的客户端的包 */
	private static StorageClient client = new StorageClient();

	@BeforeClass
	public static void initClient() throws Exception {
		client.setStorageAddrs("node1:127.0.0.1");
		// Lets CheckPackageThread flush small packages after 300 ms instead of the default five
		// minutes.
		client.setMaxPackageCachedTime(300);
		// Passed to every new SendPackage, keeping retries against unreachable nodes short.
		client.setRetryInterval(10);
		client.init();
	}

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}
	
	@Test
	public void testGetRandomClientNode(){
		Random r = new Random(System.currentTimeMillis());
		
		System.out.println(r.nextInt());
		int round = 100000;
		for (int i = 0; i < round; i++) {
			String node = StorageClient.getRandomClientNode();
			Assert.assertEquals(6, node.length());
		}
		
	}

	@Test
	public void testSendToFixedNodes() throws Exception {
		File dataDir = new File("target/node-fixed");
		FileUtils.deleteQuietly(dataDir);
		// Port 0 lets the operating system choose a free port.
		int port = StorageNodeStub.start(0, dataDir).getAddress().getPort();
		client.setStorageAddrs("node1:127.0.0.1:" + port);
		// The 500-byte text exceeds the 110-byte minimum and is compressed, while hello stays
		// plain.
		byte[][] contents = {StringUtils.repeat("text ", 100).getBytes("UTF-8"), "hello".getBytes("UTF-8")};
		StorageEntity[] entities = {entity("a.txt", contents[0]), entity("b.txt", contents[1])};
		FileURI[] uris = {new FileURI(), new FileURI()};
		// Both files share node, day and type deft, so they land in one package, which the stub
		// stores as a single file.
		for (int i = 0; i < 2; i++) {
			uris[i].setFileID(client.sendFile(entities[i]));
		}
		// Waits up to 10 s (100 × 100 ms) for the background send.
		for (int i = 0; i < 100 && client.getSuccessCount() < 2; i++) {
			Thread.sleep(100);
		}
		File[] packages = dataDir.listFiles();
		Assert.assertEquals(1, packages.length);
		byte[] pkg = FileUtils.readFileToByteArray(packages[0]);
		StorageEntityReader reader = new StorageEntityReader(packages[0].getPath());
		for (int i = 0; i < 2; i++) {
			Assert.assertEquals("node1", uris[i].getStoreNode());
			WrapByteArrayOutputStream os = new WrapByteArrayOutputStream();
			entities[i].serialize(os);
			int offset = (int) uris[i].getOffset();
			// The offset and size in the URI must select exactly this entity's serialized bytes
			// inside the stored package.
			Assert.assertArrayEquals(os.toByteArray(), Arrays.copyOfRange(pkg, offset, offset + (int) uris[i].getSize()));
			StorageEntity read = reader.next();
			Assert.assertEquals(entities[i].getFileName(), read.getFileName());
			// Compares against the bytes passed to setContent, not the stored form.
			Assert.assertArrayEquals(contents[i], read.getContent());
		}
		reader.close();
		Assert.assertEquals(2L, (long) client.getSuccessCount());
		// Success size is the package's byte size, which here equals the stored file's length.
		Assert.assertEquals(pkg.length, (long) client.getSuccessSize());
	}

	@Test
	public void testSendErrors() throws Exception {
		// 缓存已满：抛弃
		StorageClient full = new StorageClient();
		// With a limit of 0, the first check in sendFile fails before any node or init() is
		// involved, and dropSize gets the 5 bytes of hello.
		full.setMaxCacheSize(0);
		try {
			full.sendFile(entity("a.txt", "hello".getBytes("UTF-8")));
			Assert.fail();
		} catch (Exception e) {
			Assert.assertEquals("Cache size exceed 0", e.getMessage());
		}
		Assert.assertEquals(1L, (long) full.getDropCount());
		Assert.assertEquals(5L, (long) full.getDropSize());

		// 存储节点拒绝连接：重试之后计为失败
		ServerSocket socket = new ServerSocket(0);
		// The port is bound and then released, so nothing listens there and connections are
		// refused.
		client.setStorageAddrs("down:127.0.0.1:" + socket.getLocalPort());
		socket.close();
		FileURI uri = new FileURI();
		uri.setFileID(client.sendFile(entity("a.txt", "hello".getBytes("UTF-8"))));
		for (int i = 0; i < 100 && client.getFailCount() < 1; i++) {
			Thread.sleep(100);
		}
		Assert.assertEquals(1L, (long) client.getFailCount());
		// Failed bytes equal the size of the single-file package, taken from the returned file ID.
		Assert.assertEquals(uri.getSize(), (long) client.getFailSize());

		// 存储节点返回错误状态（404）：计为失败
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// No context is registered, so every request gets 404.
		server.start();
		client.setStorageAddrs("error:127.0.0.1:" + server.getAddress().getPort());
		client.sendFile(entity("a.txt", "hello".getBytes("UTF-8")));
		for (int i = 0; i < 100 && client.getFailCount() < 2; i++) {
			Thread.sleep(100);
		}
		// The count is cumulative on the shared client, so 2 covers both failure cases.
		Assert.assertEquals(2L, (long) client.getFailCount());
	}

	/**
	 * setCompressSize(0, 0) keeps the 110-byte minimum and removes the upper bound, so content
	 * longer than 110 bytes is compressed.
	 */
	private static StorageEntity entity(String fileName, byte[] content) throws Exception {
		StorageEntity file = new StorageEntity();
		file.setMimeType("text/plain");
		file.setFileName(fileName);
		file.setCompressSize(0, 0);
		file.setContent(content);
		return file;
	}
}
