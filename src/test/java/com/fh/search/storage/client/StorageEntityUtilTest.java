/*
 * Unit tests that serialize StorageEntity objects through WrapByteArrayOutputStream and check that
 * StorageEntityUtil reads the file name, meta map, MIME type, content offset and content length
 * straight from the raw bytes. They also pin down its fixed-width big-endian integer encoding,
 * getArray and convert, and the round trip through compressed content with snappyUncompress.
 */
package com.fh.search.storage.client;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class StorageEntityUtilTest {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testGetMeta() throws Exception {
		StorageEntity file = new StorageEntity();
		file.setFileName("a.txt");
		file.setCapturetime(new Date(1000L));
		byte[] b = serialize(file);
		Map<String, String> meta = StorageEntityUtil.getMeta(b);
		// Setting the file name and capture time yields exactly two meta entries; capture time is
		// stored as epoch milliseconds in text, so Date(1000L) reads back as "1000".
		Assert.assertEquals(2, meta.size());
		Assert.assertEquals("1000", meta.get(StorageEntity.META_CAPTURETIME));
		Assert.assertEquals("a.txt", StorageEntityUtil.getFileName(b));
	}
	
	@Test
	public void testGetMimeType() throws Exception {
		StorageEntity file = new StorageEntity();
		Assert.assertEquals(StorageEntity.DEFAULT_MIMETYPE, StorageEntityUtil.getMimeType(serialize(file)));
		file.setMimeType(null);
		// A null MIME type reads back as an empty string, not null.
		Assert.assertEquals("", StorageEntityUtil.getMimeType(serialize(file)));
	}
	
	@Test
	public void testGetContentOffset() throws Exception {
		StorageEntity file = new StorageEntity();
		file.setFileName("a.txt");
		file.setContent("hello".getBytes("UTF-8"));
		byte[] b = serialize(file);
		int offset = StorageEntityUtil.getContentOffset(b);
		// Content is the last field: for the 5-byte "hello" it starts 5 bytes before the end of
		// the array.
		Assert.assertEquals(b.length - 5, offset);
		Assert.assertEquals("hello", new String(b, offset, StorageEntityUtil.getContentLen(b), "UTF-8"));
	}
	
	@Test
	public void testGetArray(){
		// getArray writes the value big-endian into a fixed width: 255 fills only the last byte,
		// 44031 is 0xABFF (ab ff) and 57343 is 0xDFFF (df ff), with leading bytes zero.
		byte[] b = StorageEntityUtil.getArray(255, 6);
		Assert.assertEquals((byte)0x00, b[0]);
		Assert.assertEquals((byte)0x00, b[1]);
		Assert.assertEquals((byte)0x00, b[2]);
		Assert.assertEquals((byte)0x00, b[3]);
		Assert.assertEquals((byte)0x00, b[4]);
		Assert.assertEquals((byte)0xff, b[5]);
		
		byte[] b1 = StorageEntityUtil.getArray(44031, 6);
		Assert.assertEquals((byte)0x00, b1[0]);
		Assert.assertEquals((byte)0x00, b1[1]);
		Assert.assertEquals((byte)0x00, b1[2]);
		Assert.assertEquals((byte)0x00, b1[3]);
		Assert.assertEquals((byte)0xab, b1[4]);
		Assert.assertEquals((byte)0xff, b1[5]);
		
		byte[] b2 = StorageEntityUtil.getArray(57343, 6);
		Assert.assertEquals((byte)0x00, b2[0]);
		Assert.assertEquals((byte)0x00, b2[1]);
		Assert.assertEquals((byte)0x00, b2[2]);
		Assert.assertEquals((byte)0x00, b2[3]);
		Assert.assertEquals((byte)0xdf, b2[4]);
		Assert.assertEquals((byte)0xff, b2[5]);
	}
	
	@Test
	public void testConvert(){
		byte[] a = new byte[]{0x10,0x7f};
		// convert reads bytes big-endian and unsigned: 0x10,0x7f is 16 × 256 + 127 = 4223.
		long actual = StorageEntityUtil.convert(a, 0, a.length);
		long expect = 4223;
		Assert.assertEquals(expect, actual);
		
		byte [] a1 = new byte[]{0x10,(byte)0xf4};
		long actual1 = StorageEntityUtil.convert(a1, 0, a1.length);
		// 0xf4 counts as 244, not negative, so 16 × 256 + 244 = 4340.
		long expect1 = 4340;
		Assert.assertEquals(expect1, actual1);

		byte[] b = StorageEntityUtil.getArray(57343, 6);
		Assert.assertEquals((byte)0x00, b[0]);
		Assert.assertEquals((byte)0x00, b[1]);
		Assert.assertEquals((byte)0x00, b[2]);
		Assert.assertEquals((byte)0x00, b[3]);
		Assert.assertEquals((byte)0xdf, b[4]);
		Assert.assertEquals((byte)0xff, b[5]);
		// convert reverses getArray across all six bytes.
		Assert.assertEquals(57343L, StorageEntityUtil.convert(b, 0, b.length));
		
		byte [] a2 = new byte[]{(byte) 0xff};
		long actual2 = StorageEntityUtil.convert(a2, 0, a2.length);
		long expect2 = 255;
		Assert.assertEquals(expect2, actual2);
	}
	
	@Test
	public void testDeflater() throws Exception {
		byte[] content = new byte[1000];
		Arrays.fill(content, (byte) 'a');
		StorageEntity file = new StorageEntity();
		// With both bounds 0 the 1000 repeated 'a' bytes are stored compressed, so the stored
		// length is below 1000 and snappyUncompress restores the original.
		file.setCompressSize(0, 0);
		file.setContent(content);
		byte[] b = serialize(file);
		Assert.assertTrue(StorageEntityUtil.getContentLen(b) < content.length);
		Assert.assertArrayEquals(content, StorageEntityUtil.snappyUncompress(b, StorageEntityUtil.getContentOffset(b), StorageEntityUtil.getContentLen(b)));
	}

	private static byte[] serialize(StorageEntity file) throws Exception {
		WrapByteArrayOutputStream os = new WrapByteArrayOutputStream();
		file.serialize(os);
		// toByteArray copies only the written bytes, so the unused buffer capacity is excluded.
		return os.toByteArray();
	}
}
