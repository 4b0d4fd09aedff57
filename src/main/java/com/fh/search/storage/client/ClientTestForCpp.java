/*
 * Reads test_file_1 and writes test_file_2 from it. The output is the Snappy-compressed data when
 * the first argument is "0".
 */
package com.fh.search.storage.client;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.xerial.snappy.Snappy;

/**
 * Test program for c++ interoperable.
 *
 */
public class ClientTestForCpp {
	public static void main(String[] args) throws Exception{
		byte[] data = FileUtils.readFileToByteArray(new File("test_file_1"));
		byte[] result;

		// Any other first argument selects decompression. With no arguments at all, this line
		// throws.
		if (args[0].equals("0")){
			//compression.
			result = Snappy.compress(data);
		}else{
			//decompression.
			result = Snappy.uncompress(data);
		}
		
		FileUtils.writeByteArrayToFile(new File("test_file_2"), result);
		
	}
}
