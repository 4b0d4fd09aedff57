/*
 * Writes 700 repetitive bytes to test_file_1 and expects ClientTestForCpp mode "0" to leave a
 * smaller test_file_2. That output is copied back as input, and mode "1" must reproduce the
 * original bytes exactly.
 */
package com.fh.search.storage.client;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.Assert;
import org.junit.Test;

public class ClientTestForCppTest {

	@Test
	public void testCompressThenUncompress() throws Exception {
		File input = new File("test_file_1");
		File output = new File("test_file_2");
		byte[] data = StringUtils.repeat("snappy ", 100).getBytes("UTF-8");
		try {
			FileUtils.writeByteArrayToFile(input, data);
			ClientTestForCpp.main(new String[] {"0"});
			Assert.assertTrue(output.length() < data.length);
			FileUtils.copyFile(output, input);
			ClientTestForCpp.main(new String[] {"1"});
			Assert.assertArrayEquals(data, FileUtils.readFileToByteArray(output));
		} finally {
			// Runs even when an assertion fails, so neither file is left in the working directory.
			input.delete();
			output.delete();
		}
	}
}
