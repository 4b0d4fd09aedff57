/*
 * Makes sendCount passes over the given files, handing each file with this thread's settings to
 * TestSend.SendData. The counter returned by each call is fed into the next one. An IOException on
 * one file is printed and the loop moves on to the next file.
 */
package com.fh.search.storage.client;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *   发送线程.
 */
class SendThread extends Thread {
	public static Logger logger = LoggerFactory.getLogger(SendThread.class);
	StorageClient client = null;
	long sendCount = 0;
	long sendInteval = 0;
	File[] files = null;
	Map<String, byte[]> contentMap = null;
	long setMin_CompressSize = 0;
	String name = null;
	/**
	 * Starts from the constructor value and is replaced by each SendData result, so progress
	 * builds up across files and passes.
	 */
	long counter = 0;
	String fileID = null;
	long setMax_CompressSize = 0;

	public SendThread(StorageClient client, long sendCount, File[] files,
			Map<String, byte[]> contentMap, long sendInteval,
			long setMin_CompressSize, long setMax_CompressSize, String name,
			long counter, String fileID) {
		this.client = client;
		this.sendCount = sendCount;
		this.files = files;
		this.contentMap = contentMap;
		this.sendInteval = sendInteval;
		this.setMin_CompressSize = setMin_CompressSize;
		this.name = name;
		this.counter = counter;
		this.fileID = fileID;
		this.setMax_CompressSize = setMax_CompressSize;
	}
	
	@Override
	public void run() {
		logger.info("new thread ready to send...");
		// A sendCount of zero or less means no sends happen.
		for (int i = 0; i < sendCount; i++) {
			for (File f : files) {
				try {
					counter = TestSend.SendData(f, contentMap,
							fileID, sendInteval, name, counter,
							setMin_CompressSize, setMax_CompressSize);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
