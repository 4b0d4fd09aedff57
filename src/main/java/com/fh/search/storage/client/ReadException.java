package com.fh.search.storage.client;

/**
 * Occours when read overflows.
 *
 */
class ReadException extends Exception {

	/**
	 * Checked exception, so callers must catch or declare it.
	 */
	public ReadException(){
		super();
	}
	public ReadException(String msg){
		super(msg);
		
	}
}
