package com.fh.search.storage.client;

import java.util.Random;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class StorageClientTest {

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
}
