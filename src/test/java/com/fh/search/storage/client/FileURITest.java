/*
 * Checks that FileURI.setFileID splits an ID into storeNode, date, type, clientNode, segment,
 * offset and size, and that it accepts trailing text after the size. It also checks that toString
 * rebuilds the canonical form, which ends with a slash.
 */
package com.fh.search.storage.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FileURITest {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testSetFileID() throws Exception {
		String fileID = "fhfs/v1/" +"abcd"+"/"+"20150331"+"/"+"http"+"/"+"abcdef"+"/8/"+"10240"+"/"+"10000";
		
		FileURI fileURI = new FileURI();
		fileURI.setFileID(fileID);
		
		assertEquals("abcd", fileURI.getStoreNode());
		assertEquals("20150331", fileURI.getDate());
		assertEquals("http", fileURI.getType());
		assertEquals("abcdef", fileURI.getClientNode());
		assertEquals(8, fileURI.getSegmentid());
		assertEquals(10240, fileURI.getOffset());
		assertEquals(10000, fileURI.getSize());
		
		// A slash and extra text after the size are matched by the pattern's optional separator
		// and ".*", then ignored.
		String fileID1 = "fhfs/v1/" +"abcd"+"/"+"20150331"+"/"+"http"+"/"+"abcdef"+"/8/"+"10240"+"/"+"10000/56896-58jhiut-ohpikfdlh.http";
		
		
		FileURI fileURI1 = new FileURI();
		fileURI1.setFileID(fileID1);
		
		assertEquals("abcd", fileURI1.getStoreNode());
		assertEquals("20150331", fileURI1.getDate());
		assertEquals("http", fileURI1.getType());
		assertEquals("abcdef", fileURI1.getClientNode());
		assertEquals(8, fileURI1.getSegmentid());
		assertEquals(10240, fileURI1.getOffset());
		assertEquals(10000, fileURI1.getSize());
		
		// Here the suffix follows the size with no slash. Because \d+ stops at "-", size still
		// parses as 10000.
		String fileID2 = "fhfs/v1/" +"abcd"+"/"+"20150331"+"/"+"http"+"/"+"abcdef"+"/8/"+"10240"+"/"+"10000-58jhiut-ohpikfdlh.http";
		
		FileURI fileURI2 = new FileURI();
		fileURI2.setFileID(fileID2);
		
		assertEquals("abcd", fileURI2.getStoreNode());
		assertEquals("20150331", fileURI2.getDate());
		assertEquals("http", fileURI2.getType());
		assertEquals("abcdef", fileURI2.getClientNode());
		assertEquals(8, fileURI2.getSegmentid());
		assertEquals(10240, fileURI2.getOffset());
		assertEquals(10000, fileURI2.getSize());
		
	}

	@Test
	public void testIsValid() {
		String fileID = "fhfs/v1/" +"abcd"+"/"+"20150331"+"/"+"http"+"/"+"abcdef"+"/8/"+"10240"+"/"+"10000";
		assertTrue(FileURI.isValid(fileID));
	}

	@Test
	public void testToString() throws Exception {
		String fileID = "fhfs/v1/abcd/20150331/http/abcdef/8/10240/10000";
		FileURI fileURI = new FileURI();
		fileURI.setFileID(fileID + "/a.http");
		// toString drops the "/a.http" suffix and always appends a slash after the size.
		assertEquals(fileID + "/", fileURI.toString());

		FileURI parsed = new FileURI();
		parsed.setFileID(fileURI.toString());
		// Parsing toString's own output gives the same string back, so the canonical form
		// round-trips.
		assertEquals(fileURI.toString(), parsed.toString());

		// 客户端编号不一定是6位
		FileURI uniq = new FileURI();
		uniq.setFileID("fhfs/v1/cchttp/20140312/bn/uniq/1/0/10224/");
		assertEquals("uniq", uniq.getClientNode());
		// An ID already in canonical form, trailing slash included, comes back unchanged.
		assertEquals("fhfs/v1/cchttp/20140312/bn/uniq/1/0/10224/", uniq.toString());
	}

}
