package com.fh.search.storage.client;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

	/**
	 * storeNode = cchttp, 
		date = 20140312, 
		type = bn, 
		clientNode = uniq, 
		segmentid = 1, 
		offset = 0, 
		length = 10224
		
		=>
		fileID = fhfs/v1/cchttp/20140312/bn/uniq/1/0/10224/
		
	 */
	public class FileURI {
		
		/**
		 * File ID param separator: /
		 */
		public static final String FILE_ID_SEPARATER = "/";
		/**
		 * File ID schema: fhfs
		 */
		public static final String FILE_ID_SCHEMA = "fhfs";
		/**
		 * Version of the ID.
		 */
		public static final String FILE_ID_VERSION = "v1";
		/**
		 * Groups 1 to 9 are schema, version, storeNode, an 8-digit date, type, clientNode,
		 * segmentid, offset and size. \w+ cannot hold a slash, so names must not contain the
		 * separator. The trailing separator is optional, and anything after the size is accepted
		 * and ignored.
		 */
		private static final String fileIDRegex = 
				"("+ FILE_ID_SCHEMA +")" + FILE_ID_SEPARATER + 
				"(" + FILE_ID_VERSION + ")" + FILE_ID_SEPARATER +
				"(\\w+)" + FILE_ID_SEPARATER + 
				"(\\d{8})" + FILE_ID_SEPARATER + 
				"(\\w+)" + FILE_ID_SEPARATER + 
				"(\\w+)" + FILE_ID_SEPARATER + 
				"(\\d+)" + FILE_ID_SEPARATER +
				"(\\d+)" + FILE_ID_SEPARATER + 
				"(\\d+)" + FILE_ID_SEPARATER + "?.*"; 
		private static final Pattern fileIDPattern = Pattern.compile(fileIDRegex);
		/**
		 * Equals the number of capturing groups in fileIDRegex; adding or removing a group in the
		 * regex requires changing this too.
		 */
		private static final int FILE_ID_PARTS = 9;
		
        /**
         * 主机名
         */
		private String storeNode = null;
		
		/**
		 * 客户端编号
		 */
		private String clientNode = null;

		/**
		 * 日期 
		 */
		private String date = null;
		
		/**
		 * 类型 
		 */
		private String type = null;
		
		/**
		 * 段编号
		 */
		private long segmentid = -1;
		
		/**
		 * 文件偏移 
		 */
		private long offset	= -1;
		
		/**
		 * 文件长度 
		 */
		private long size = -1;
		/**
		 * @return the storeNode
		 */
		public String getStoreNode() {
			return storeNode;
		}
		/**
		 * @param storeNode the storeNode to set
		 */
		public void setStoreNode(String storeNode) {
			this.storeNode = storeNode;
		}
		/**
		 * @return the clientNode
		 */
		public String getClientNode() {
			return clientNode;
		}
		/**
		 * @param clientNode the clientNode to set
		 */
		public void setClientNode(String clientNode) {
			this.clientNode = clientNode;
		}
		/**
		 * @return the date
		 */
		public String getDate() {
			return date;
		}
		/**
		 * @param date the date to set
		 */
		public void setDate(String date) {
			this.date = date;
		}
		/**
		 * @return the type
		 */
		public String getType() {
			return type;
		}
		/**
		 * @param type the type to set
		 */
		public void setType(String type) {
			this.type = type;
		}
		/**
		 * @return the segmentid
		 */
		public long getSegmentid() {
			return segmentid;
		}
		/**
		 * @param segmentid the segmentid to set
		 */
		public void setSegmentid(long segmentid) {
			this.segmentid = segmentid;
		}
		/**
		 * @return the offset
		 */
		public long getOffset() {
			return offset;
		}
		/**
		 * @param offset the offset to set
		 */
		public void setOffset(long offset) {
			this.offset = offset;
		}
		/**
		 * @return the size
		 */
		public long getSize() {
			return size;
		}
		/**
		 * @param size the size to set
		 */
		public void setSize(long size) {
			this.size = size;
		}
		
		/**
		 * Validates before assigning, so an invalid ID throws and leaves every field unchanged. A
		 * number longer than a long can hold passes the regex but makes Long.valueOf throw
		 * NumberFormatException, after some fields are already set.
		 */
		public void setFileID(String fileID) throws Exception{
			if (!isValid(fileID)){
				throw new Exception("Invalid format, should like "+fileIDRegex);
			}
			Matcher m = fileIDPattern.matcher(fileID);
			//get parts.
			m.matches();
			
			storeNode = m.group(3);
			date = m.group(4);
			type = m.group(5);
			clientNode = m.group(6);
			segmentid = Long.valueOf(m.group(7));
			offset = Long.valueOf(m.group(8));
			size = Long.valueOf(m.group(9));
		}
		
		public static boolean isValid(String fileID){
			Matcher m = fileIDPattern.matcher(fileID);
			// groupCount() comes from the pattern alone, so only matches() depends on the input.
			if (m.matches() && m.groupCount() == FILE_ID_PARTS){
				return true;
			}else{
				return false;
			}
		}
		
		/**
		 * Ends with the separator, e.g. fhfs/v1/cchttp/20140312/bn/uniq/1/0/10224/, and can be
		 * read back by setFileID. Unset fields print as null and -1, which isValid rejects.
		 */
		@Override
		public String toString(){
			StringBuilder sb = new StringBuilder();
			sb.append(getFileIDPrefix(storeNode, date, type, clientNode, segmentid)).append(FILE_ID_SEPARATER);
			sb.append(offset).append(FILE_ID_SEPARATER);
			sb.append(size).append(FILE_ID_SEPARATER);
			
			return sb.toString();
			
		}
		
		/**
		 * Get the prefix of the file id to store.
		 * regardless of offset/size.
		 * @param storeNode
		 * @param date
		 * @param type
		 * @param clientNode
		 * @param segmentID
		 * @return
		 */
		public static String getFileIDPrefix(String storeNode, String date, String type, String clientNode, long segmentID){
			// No trailing separator, e.g. fhfs/v1/cchttp/20140312/bn/uniq/1; callers append the
			// rest.
			StringBuilder sb = new StringBuilder();
			sb.append(FILE_ID_SCHEMA).append(FILE_ID_SEPARATER);
			sb.append(FILE_ID_VERSION).append(FILE_ID_SEPARATER);
			sb.append(storeNode).append(FILE_ID_SEPARATER);
			sb.append(date).append(FILE_ID_SEPARATER);
			sb.append(type).append(FILE_ID_SEPARATER);
			sb.append(clientNode).append(FILE_ID_SEPARATER);
			sb.append(segmentID);
			
			return sb.toString();
		}
	}
