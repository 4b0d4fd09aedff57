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
		Map<String,String> meta= StorageEntityUtil.getMeta(os.getByteArray());
		String mimeType = StorageEntityUtil.getMimeType(os.getByteArray());
		Assert.assertEquals("text/html", mimeType);
		Assert.assertEquals(1, meta.size());
		Assert.assertEquals("名字", meta.get("name"));
	}

}
