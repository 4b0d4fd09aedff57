package com.fh.search.storage.client;

class AddResult {

	/**
	 * Offset on which the file is saved in the SendPackage.
	 */
	public long offset;
	/**
	 * Size of the file length.
	 */
	public long size;
	
	@Override
	public String toString(){
		// Renders as offset/size, e.g. offset 0 and size 10224 give "0/10224".
		return offset + "/" + size; 
	}
}
