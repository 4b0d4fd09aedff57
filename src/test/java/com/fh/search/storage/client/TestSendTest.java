/*
 * Starts a StorageNodeStub on a free port, points TestSend's shared client at it, and sends a
 * folder holding an .http page, a .png in a subfolder and an .hdr file. SendData must report 2 of
 * the three files. The node must then hold two packages, each with exactly one entity whose MIME
 * type and content match its file.
 */
package com.fh.search.storage.client;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.Assert;
import org.junit.Test;

public class TestSendTest {

	@Test
	public void testSendData() throws Exception {
		File dataDir = new File("target/node-testsend");
		FileUtils.deleteQuietly(dataDir);
		int port = StorageNodeStub.start(0, dataDir).getAddress().getPort();
		TestSend.client.setStorageAddrs("node1:127.0.0.1:" + port);
		TestSend.client.setMaxPackageCachedTime(300);
		TestSend.client.init();

		File folder = new File("target/testsend");
		byte[] page = StringUtils.repeat("GET / HTTP/1.1\r\n", 20).getBytes("UTF-8");
		byte[] image = StringUtils.repeat("png", 100).getBytes("UTF-8");
		FileUtils.writeByteArrayToFile(new File(folder, "a.http"), page);
		FileUtils.writeByteArrayToFile(new File(folder, "sub/b.png"), image);
		FileUtils.writeByteArrayToFile(new File(folder, "c.hdr"), page);
		Map<String, byte[]> contentMap = new HashMap<String, byte[]>();
		TestSend.SetConentMap(folder, contentMap);
		Assert.assertEquals(2, TestSend.SendData(folder, contentMap, null, 0, null, 0, 0, 0));
		// Polls up to 100 times at 100 ms, about 10 s in all, until the client reports two
		// successes.
		for (int i = 0; i < 100 && TestSend.client.getSuccessCount() < 2; i++) {
			Thread.sleep(100);
		}

		File[] packages = dataDir.listFiles();
		Assert.assertEquals(2, packages.length);
		for (File f : packages) {
			byte[] pkg = FileUtils.readFileToByteArray(f);
			StorageEntityReader reader = new StorageEntityReader(f.getPath());
			StorageEntity read = reader.next();
			Assert.assertNull(reader.next());
			reader.close();
			// Package names are expected to contain _http_ for the page and _deft_ for the image.
			if (f.getName().contains("_http_")) {
				Assert.assertEquals("application/http", read.getMimeType());
				Assert.assertArrayEquals(page, read.getContent());
			} else {
				Assert.assertTrue(f.getName().contains("_deft_"));
				Assert.assertEquals("image/png", read.getMimeType());
				Assert.assertEquals(0, StorageEntityUtil.getContentOption(pkg));
				Assert.assertArrayEquals(image, read.getContent());
			}
		}
	}
}
