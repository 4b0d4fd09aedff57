/*
 * Round-trips entities through serialize and reads the bytes back with StorageEntityUtil. The
 * checks cover the MIME type and metadata, and whether content is stored compressed under
 * different MIME types and size limits.
 */
package com.fh.search.storage.client;

import java.io.IOException;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class StorageEntityTest {


	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testSerialize() throws IOException {
		StorageEntity file = new StorageEntity();
	    file.setMimeType("text/html");
		file.setMeta("name", "名字");
		file.setContent("dfhdsfhsdfsdjhfsdjhfjhdfjshdf肯德基看见过".getBytes("UTF-8"));
		WrapByteArrayOutputStream os = new WrapByteArrayOutputStream();
		file.serialize(os);
		// The Chinese value is 6 bytes in UTF-8 but only 2 characters, so this check fails unless
		// the key and value lengths are written in bytes.
		Map<String,String> meta= StorageEntityUtil.getMeta(os.getByteArray());
		String mimeType = StorageEntityUtil.getMimeType(os.getByteArray());
		Assert.assertEquals("text/html", mimeType);
		Assert.assertEquals(1, meta.size());
		Assert.assertEquals("名字", meta.get("name"));
	}

	@Test
	public void testSetContentCompression() throws IOException {
		// 图片不压缩
		assertStored("image/png", 0, 0, 200, false);
		// 默认最小压缩尺寸110字节
		assertStored("text/plain", 0, 0, 110, false);
		// 110 bytes stays plain and 111 bytes is compressed, so content exactly at the minimum
		// does not trigger compression.
		assertStored("text/plain", 0, 0, 111, true);
		// 达到最大压缩尺寸不压缩
		assertStored("text/plain", 10, 100, 100, false);
	}

	private static void assertStored(String mimeType, long min, long max, int length, boolean compressed) throws IOException {
		StorageEntity file = new StorageEntity();
		file.setMimeType(mimeType);
		file.setCompressSize(min, max);
		file.setContent(new byte[length]);
		WrapByteArrayOutputStream os = new WrapByteArrayOutputStream();
		file.serialize(os);
		byte[] b = os.toByteArray();
		// Zero-filled content compresses well, so a compressed entity must also report a stored
		// length shorter than the input.
		Assert.assertEquals(compressed ? 1 : 0, StorageEntityUtil.getContentOption(b));
		Assert.assertEquals(compressed, StorageEntityUtil.getContentLen(b) < length);
	}
}
