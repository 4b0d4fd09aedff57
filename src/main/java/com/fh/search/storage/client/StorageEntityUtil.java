/*
 * Parses the binary layout of a serialized entity by walking fixed-width big-endian length fields:
 * a 1-byte MIME type length followed by the MIME bytes, then a 2-byte metadata count, then for
 * each entry a 2-byte key length, the key, a 2-byte value length and the value. After the metadata
 * come a 1-byte cell type, a 1-byte content option, two more bytes, a 4-byte content length and
 * the content. Each getter re-walks the header from offset 0, so none of them depends on another
 * being called first.
 */
package com.fh.search.storage.client;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.xerial.snappy.Snappy;

public class StorageEntityUtil {
	/**
	 * Keys and values are decoded as UTF-8, and a repeated key keeps its last value.
	 */
	public static Map<String, String> getMeta(byte[] b) throws UnsupportedEncodingException{
		Map<String, String> meta = new HashMap<String, String>();
		int readOffset = 0;
		int mimeTypeLen = (int) convert(b, readOffset, 1);
		readOffset += 1;
		readOffset += mimeTypeLen;
		int metaCount=(int) convert(b, readOffset, 2);
		readOffset += 2;
		for(int i = 0 ; i< metaCount ; i++){
			int keyLen = (int) convert(b, readOffset, 2);
			String key = new String(b, readOffset + 2, keyLen, "UTF-8");
			readOffset += 2 + keyLen;
			int valueLen = (int) convert(b, readOffset, 2);
			String value = new String(b, readOffset + 2, valueLen, "UTF-8");
			readOffset += 2 + valueLen;
			meta.put(key, value);
		}
		return meta;
	}

	public static int getCellType(byte[] b) throws UnsupportedEncodingException{
		int readOffset = 0;
		int mimeTypeLen = (int) convert(b, readOffset, 1);
		readOffset += 1;
		readOffset += mimeTypeLen;
		int metaCount=(int) convert(b, readOffset, 2);
		readOffset += 2;
		for(int i = 0 ; i< metaCount ; i++){
			int keyLen = (int) convert(b, readOffset, 2);
			readOffset += 2 + keyLen;
			int valueLen = (int) convert(b, readOffset, 2);
			readOffset += 2 + valueLen;
		}
		return (int) convert(b, readOffset,1);
	}
	public static int getContentOption(byte[] b) throws UnsupportedEncodingException{
		int readOffset = 0;
		int mimeTypeLen = (int) convert(b, readOffset, 1);
		readOffset += 1;
		readOffset += mimeTypeLen;
		int metaCount=(int) convert(b, readOffset, 2);
		readOffset += 2;
		for(int i = 0 ; i< metaCount ; i++){
			int keyLen = (int) convert(b, readOffset, 2);
			readOffset += 2 + keyLen;
			int valueLen = (int) convert(b, readOffset, 2);
			readOffset += 2 + valueLen;
		}
		readOffset+=1;
		// The content option is the byte right after the cell type; the tests expect 1 for
		// compressed content and 0 for content stored plain.
		return (int) convert(b, readOffset,1);
	}
	
	public static String getMimeType(byte[] b) throws UnsupportedEncodingException{
		int readOffset = 0;
		int mimeTypeLen = (int) convert(b, readOffset, 1);
			
		readOffset += 1;
		String mimeType = new String(b, readOffset , mimeTypeLen, "UTF-8");
		return mimeType;
	}
	
	public static String getFileName(byte[] b) throws Exception {
		Map<String, String> meta= getMeta(b);
		return getFileName(meta);
	}
	public static String getFileName(Map<String, String> meta){
		return meta.get(StorageEntity.META_FILE_NAME);
	}

	public static int getContentOffset(byte[] b){
		int readOffset = 0;
		int mimeTypeLen = (int) convert(b, readOffset, 1);
		readOffset += 1;
		readOffset += mimeTypeLen;
		int metaCount=(int) convert(b, readOffset, 2);
		readOffset += 2;
		for(int i = 0 ; i< metaCount ; i++){
			int keyLen = (int) convert(b, readOffset, 2);
			readOffset += 2 + keyLen;
			int valueLen = (int) convert(b, readOffset, 2);
			readOffset += 2 + valueLen;
		}
		// Skips the 8 bytes of cell type, content option, the two further bytes and the 4-byte
		// length, which lands on the first content byte.
		readOffset+=8;
		return readOffset;
	}
	public static int getContentLen(byte[] b){
		
		int readOffset = 0;
		int mimeTypeLen = (int) convert(b, readOffset, 1);
		readOffset += 1;
		readOffset += mimeTypeLen;
		int metaCount=(int) convert(b, readOffset, 2);
		readOffset += 2;
		for(int i = 0 ; i< metaCount ; i++){
			int keyLen = (int) convert(b, readOffset, 2);
			readOffset += 2 + keyLen;
			int valueLen = (int) convert(b, readOffset, 2);
			readOffset += 2 + valueLen;
		}
		readOffset+=2;
		// The length sits 2 bytes past the option byte, and readOffset + 6 is where the content
		// starts, so -1 means the declared length runs past the end of the array.
		int contentLen = (int)convert(b, readOffset+2,4);
		if(readOffset+6+contentLen>b.length ){
			return -1;
		}else{
			return contentLen;
		}
	}

	
	public static byte[] getArray(long value, int arrayLen) {
		byte[] b = new byte[arrayLen];
		for (int i = 0; i < arrayLen; i++) {
			// Big-endian encoding, the inverse of convert: a value of 258 with arrayLen 2 gives
			// {0x01, 0x02}, and bytes above arrayLen are dropped.
			b[i] = (byte) ((value >> 8 * (arrayLen - i - 1)) & 0xFF);
		}
		return b;
	}
	
	public static long convert(byte[] byteArray, int offSet, int len) {
		long value = 0L;
		for (int i = 0; i < len; ++i) {
			// Reads len bytes as an unsigned big-endian number: {0x01, 0x02} with len 2 gives
			// 1*256 + 2 = 258.
			value += (long) ((byteArray[offSet + i] & 0xFF) << (8 * (len - i - 1)));
		}
		return value;
	}
	
	public static byte[] snappyCompress(byte[] byteArray) throws IOException {
		return Snappy.compress(byteArray);
	}

	public static byte[] snappyUncompress(byte[] byteArray, int contentOffset, int contentLength) throws Exception {
		// Snappy records the uncompressed size in its header, and that size is used to allocate
		// the result array before the slice is decoded.
		int uncompressedLength = Snappy.uncompressedLength(byteArray, contentOffset, contentLength);
		byte[] result = new byte[uncompressedLength];
		Snappy.uncompress(byteArray, contentOffset, contentLength, result, 0);
		return result;
	}
	
	
}
