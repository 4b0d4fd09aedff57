/*
 * Logs the client's success, failure, cache and drop figures every ten seconds through TestSend's
 * logger, each as a count and a byte total, in a loop that never exits.
 */
package com.fh.search.storage.client;

class PrintSpeedThread extends Thread{
	StorageClient client = null;
	public PrintSpeedThread(StorageClient client){
		this.client = client;
	}
	
	@Override
	public void run() {
		while(true){
			StringBuilder sb = new StringBuilder();
		
			sb.append("success count: " + client.getSuccessCount()).append(' ');
			sb.append("success bytes: " + client.getSuccessSize()).append(' ');
			sb.append("fail count: " + client.getFailCount()).append(' ');
			sb.append("fail bytes: " + client.getFailSize()).append(' ');
			sb.append("cache count: " + client.getCacheCount()).append(' ');
			sb.append("cache bytes: " + client.getCachedSize()).append(' ');
			sb.append("drop count: " + client.getDropCount()).append(' ');
			sb.append("drop bytes: " + client.getDropSize());
			TestSend.logger.info(sb.toString());
			try {
				// An interrupt is only printed and the loop goes on, so nothing inside run can
				// stop this thread.
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
