package com.fh.search.storage.client;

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
	public void testGetMeta() {
	}
	
	@Test
	public void testGetMimeType() {
	}
	
	@Test
	public void testGetContentOffset() {
	}
	
	@Test
	public void testGetArray(){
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
		long actual = StorageEntityUtil.convert(a, 0, a.length);
		long expect = 4223;
		Assert.assertEquals(expect, actual);
		
		byte [] a1 = new byte[]{0x10,(byte)0xf4};
		long actual1 = StorageEntityUtil.convert(a1, 0, a1.length);
		long expect1 = 4340;
		Assert.assertEquals(expect1, actual1);

		byte[] b = StorageEntityUtil.getArray(57343, 6);
		Assert.assertEquals((byte)0x00, b[0]);
		Assert.assertEquals((byte)0x00, b[1]);
		Assert.assertEquals((byte)0x00, b[2]);
		Assert.assertEquals((byte)0x00, b[3]);
		Assert.assertEquals((byte)0xdf, b[4]);
		Assert.assertEquals((byte)0xff, b[5]);
		Assert.assertEquals(57343L, StorageEntityUtil.convert(b, 0, b.length));
		
		byte [] a2 = new byte[]{(byte) 0xff};
		long actual2 = StorageEntityUtil.convert(a2, 0, a2.length);
		long expect2 = 255;
		Assert.assertEquals(expect2, actual2);
	}
	
	@Test
	public void testDeflater(){
	}
}
