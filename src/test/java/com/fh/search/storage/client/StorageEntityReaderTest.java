package com.fh.search.storage.client;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class StorageEntityReaderTest {


	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testNext() throws Exception{
		WrapByteArrayOutputStream os = new WrapByteArrayOutputStream();
		// Paths are relative, so this test must run from the project root.
		File file = new File("src/log4j.properties");
		StorageEntity fileEntity=new StorageEntity();
		fileEntity.setMimeType("text/plain");
		byte[] contentByte = FileUtils.readFileToByteArray(file);
		fileEntity.setContent(contentByte);
		fileEntity.setFileName(file.getName());
		fileEntity.setMeta("name", file.getName());
		Date date = new Date(); 
		@SuppressWarnings("unused")
		String capturetime = String.valueOf(date.getTime());
		fileEntity.setCapturetime(date);
		
		
		
		File nextfile = new File("pom.xml");
		StorageEntity nextfileEntity=new StorageEntity();
		nextfileEntity.setMimeType("text/plain");
		byte[] xcontentByte = FileUtils.readFileToByteArray(nextfile);
		nextfileEntity.setContent(xcontentByte);
		nextfileEntity.setFileName(nextfile.getName());
		nextfileEntity.setMeta("name", nextfile.getName());
		Date nextdate = new Date(); 
		@SuppressWarnings("unused")
		String nextcapturetime = String.valueOf(nextdate.getTime());

		nextfileEntity.setCapturetime(nextdate);
		
		//write to os
		fileEntity.serialize(os);
		nextfileEntity.serialize(os);
		byte[] bytes = os.toByteArray();
		

		//write to disk
		File target = new File("target/reader.block");
		
		if (target.exists()) {
			target.delete();
		}
		target.createNewFile();
		FileOutputStream fos = new FileOutputStream(target);
        fos.write(bytes);
        fos.flush();
        fos.close();
		
		String path = target.getAbsolutePath();
		StorageEntityReader reader = new StorageEntityReader(path);
		StorageEntity storageEntity = reader.next();
		StorageEntity nextstorageEntity = reader.next();
		reader.close();
		
		Assert.assertEquals("log4j.properties", storageEntity.getFileName());
		Assert.assertEquals("text/plain", storageEntity.getMimeType());
		Assert.assertEquals(contentByte.length, storageEntity.getContent().length);
		
		Assert.assertEquals("pom.xml", nextstorageEntity.getFileName());
		Assert.assertEquals("text/plain", nextstorageEntity.getMimeType());
		Assert.assertEquals(xcontentByte.length, nextstorageEntity.getContent().length);
		
		
		  target.delete();
		  os.close();
	} 
	
	@Test
	public void testNextException() throws Exception {
		String capturetime;
		StorageEntity storageEntity;
		byte[] contentByte;
		byte[] bytes;
		byte[] wbytes;
		byte[] wbytes1;
			
		File file = new File("src/log4j.properties");
		StorageEntity fileEntity=new StorageEntity();
		contentByte = FileUtils.readFileToByteArray(file);
		fileEntity.setContent(contentByte);
		fileEntity.setFileName(file.getName());
		WrapByteArrayOutputStream wos = new WrapByteArrayOutputStream();
		fileEntity.setMimeType("text/plain");
		fileEntity.setMeta("name", file.getName());
		Date date = new Date(); 
		
		
		fileEntity.setCapturetime(date);
		
		// A stray byte 2 ahead of the entity misaligns the stream; ReadException is the expected
		// failure.
		wos.write(2);
		fileEntity.serialize(wos);
		wbytes = wos.toByteArray();
				
		//write to disk
		File wtarget = new File("target/reader.block");
		if (wtarget.exists()) {
			wtarget.delete();
		}
		wtarget.createNewFile();
		FileOutputStream wfos = new FileOutputStream(wtarget);
        wfos.write(wbytes);
        wfos.flush();
        wfos.close();
		
		String wpath = wtarget.getAbsolutePath();
		StorageEntityReader wreader = new StorageEntityReader(wpath);

		StorageEntity wstorageEntity = null;
		try{
		wstorageEntity = wreader.next();
			    
		}catch(Exception e){
	    	Assert.assertEquals(e.getClass(), new ReadException().getClass());
		}
		
		wreader.close();
	    wtarget.delete();
		wos.close();
		
		
		WrapByteArrayOutputStream wos1 = new WrapByteArrayOutputStream();
		fileEntity.setMimeType("text/plain");
		// An empty file name is expected to read back as null.
		fileEntity.setFileName("");
		
		fileEntity.serialize(wos1);

		wbytes1 = wos1.toByteArray();

		//write to disk
		File wtarget1 = new File("target/reader.block");
		if (wtarget1.exists()) {
			wtarget1.delete();
		}
		wtarget1.createNewFile();
		FileOutputStream wfos1 = new FileOutputStream(wtarget1);
        wfos1.write(wbytes1);
        wfos1.flush();
        wfos1.close();
		
		String wpath1 = wtarget1.getAbsolutePath();
		StorageEntityReader wreader1 = new StorageEntityReader(wpath1);
		StorageEntity wstorageEntity1 = wreader1.next();
		Assert.assertEquals(null, wstorageEntity1.getFileName());
		Assert.assertEquals("text/plain", wstorageEntity1.getMimeType());
		Assert.assertEquals(contentByte.length, wstorageEntity1.getContent().length);	    
	    wreader1.close();
	    wtarget1.delete();
	   
		wos1.close();
		
		
		WrapByteArrayOutputStream wos2 = new WrapByteArrayOutputStream();
		
		fileEntity.setMimeType("text/plain");
		fileEntity.setMeta("name", file.getName());
		fileEntity.setFileName(file.getName());
		
		date = new Date();
		capturetime = String.valueOf(date.getTime());
		fileEntity.setCapturetime(date);
		
		fileEntity.serialize(wos2);
		
		// A stray byte after a complete entity: the first next() still succeeds, the second is
		// expected to throw ReadException.
		wos2.write(2);

		bytes = wos2.toByteArray();

		//write to disk
		File target = new File("target/reader.block");
		if (target.exists()) {
			target.delete();
		}
		target.createNewFile();
		FileOutputStream fos = new FileOutputStream(target);
        fos.write(bytes);
        fos.flush();
        fos.close();
		
		String path = target.getAbsolutePath();
		StorageEntityReader reader = new StorageEntityReader(path);
		storageEntity = reader.next();
		
		StorageEntity wstorageEntity2 = null;
		try{
		wstorageEntity2 = reader.next();
			    
		}catch(Exception e){
	    	Assert.assertEquals(e.getClass(), new ReadException().getClass());
		}
				
		reader.close();
		Assert.assertEquals("log4j.properties", storageEntity.getFileName());
		Assert.assertEquals("text/plain", storageEntity.getMimeType());
		// Capture time must round-trip to the millisecond.
		Assert.assertEquals(capturetime, String.valueOf(storageEntity.getCapturetime().getTime()));
		Assert.assertEquals(contentByte.length, storageEntity.getContent().length);
	    target.delete();
		wos2.close();
		
		
		WrapByteArrayOutputStream wos3 = new WrapByteArrayOutputStream();
		// Through the reader a null MIME type comes back as null, while
		// StorageEntityUtil.getMimeType on the raw bytes gives "".
		fileEntity.setMimeType(null);
		fileEntity.setFileName(file.getName());
		fileEntity.setMeta("name", file.getName());
		date = new Date();
		
		capturetime = String.valueOf(date.getTime());
		fileEntity.setCapturetime(date);
		
		fileEntity.serialize(wos3);
		
		
		bytes = wos3.toByteArray();

		//write to disk
		File target1 = new File("target/reader.block");
		if (target1.exists()) {
			target1.delete();
		}
		target1.createNewFile();
		FileOutputStream fos1 = new FileOutputStream(target1);
		fos1.write(bytes);
		fos1.flush();
		fos1.close();
		
		String path1 = target1.getAbsolutePath();
		StorageEntityReader reader1 = new StorageEntityReader(path1);
		StorageEntity storageEntity1 = reader1.next();
		
	
		reader1.close();
		
		Assert.assertEquals("log4j.properties", storageEntity1.getFileName());
		Assert.assertEquals(null, storageEntity1.getMimeType());
		Assert.assertEquals(contentByte.length, storageEntity1.getContent().length);
		
		
		  target1.delete();
		wos3.close();
	}

	@Test
	public void testNextAfterHeader() throws Exception {
		WrapByteArrayOutputStream os = new WrapByteArrayOutputStream();
		os.write("ST".getBytes("UTF-8"));
		// An 8-byte header, "ST" plus six zero bytes, ahead of the first entity must be skipped.
		os.write(new byte[6]);
		StorageEntity entity = new StorageEntity();
		entity.setFileName("a.txt");
		entity.setContent("hello".getBytes("UTF-8"));
		entity.serialize(os);
		File block = new File("target/header.block");
		FileUtils.writeByteArrayToFile(block, os.toByteArray());

		StorageEntityReader reader = new StorageEntityReader(block.getPath());
		StorageEntity read = reader.next();
		Assert.assertEquals("a.txt", read.getFileName());
		Assert.assertArrayEquals("hello".getBytes("UTF-8"), read.getContent());
		// At the end of the file next() gives null, not an exception.
		Assert.assertNull(reader.next());
		reader.close();
	}

	@Test
	public void testRollSave() throws Exception {
		WrapByteArrayOutputStream os = new WrapByteArrayOutputStream();
		// Entity i holds the text of i, so each saved file shows which entity it came from.
		String[] names = {null, "a.txt", "a.txt", "b.png"};
		for (int i = 0; i < names.length; i++) {
			StorageEntity entity = new StorageEntity();
			if (names[i] != null) {
				entity.setFileName(names[i]);
			}
			entity.setContent(String.valueOf(i).getBytes("UTF-8"));
			entity.serialize(os);
		}
		File block = new File("target/export.block");
		FileUtils.writeByteArrayToFile(block, os.toByteArray());
		File targetDir = new File("target/export");
		FileUtils.deleteQuietly(targetDir);

		// The extension list holds only txt.
		StorageEntityReaderUtil.rollSave(block.getPath(), targetDir.getPath(), Arrays.asList("txt"));
		// The second a.txt gets the suffix "(1)" instead of overwriting the first.
		Assert.assertEquals("1", FileUtils.readFileToString(new File(targetDir, "0/a.txt"), "UTF-8"));
		Assert.assertEquals("2", FileUtils.readFileToString(new File(targetDir, "0/a.txt(1)"), "UTF-8"));
		// Only the two a.txt entities land in directory 0; neither the unnamed entity nor b.png is
		// there.
		Assert.assertEquals(2, new File(targetDir, "0").list().length);
	}
}
