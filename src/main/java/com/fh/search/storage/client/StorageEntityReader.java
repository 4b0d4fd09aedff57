package com.fh.search.storage.client;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads entities one at a time from a block file. Every failed read closes the stream before it
 * throws ReadException.
 */
public class StorageEntityReader {

	private FileInputStream fis = null;
	private static final String MIMETYPE = "mimeType";
	private static final String METACOUNT = "metaCount";
	private static final String CELLTYPE = "cellType";
	private static final String CONTENTOPTION = "contentOption";
	private static final String CONTENTLENGTH = "contentLength";
	private static final String KEYLEN = "keyLen";
	private static final String VALUELEN = "valueLen";
	private static final String KEY = "meta key";
	private static final String VALUE = "meta value";
	private static final byte ONE_BYTE = 1;
	
	/**
	 * A file that starts with the "ST" prefix has that prefix and the next six bytes skipped. Any
	 * other file is reopened, so the first entity is read from byte 0.
	 */
	public StorageEntityReader(String blockFilePath) throws Exception{
		fis = new FileInputStream(blockFilePath);
		byte[] prefix_b = new byte[StorageEntity.PREFIX_LENGTH_BYTES];
		fis.read(prefix_b, 0, prefix_b.length);
		String prefix = new String(prefix_b, 0, prefix_b.length);
		if (prefix.equals("ST")) {
			fis.skip(6);
		} else {
			close();
			fis = new FileInputStream(blockFilePath);
		}
	}
	
	/**
	 * Returns null only when the stream ends exactly before an entity's one-byte mime type length.
	 * Running out of bytes anywhere later in the entity throws ReadException. Fields are read in
	 * this order: mime type length, mime type, meta count, key/value pairs, cell type, content
	 * option, content length, content.
	 */
	public StorageEntity next() throws Exception {
		Map<String, String> meta = new HashMap<String, String>();
		int returnValue = 0;
		byte[] mtypeLenArray = new byte[1];
		returnValue = fis.read(mtypeLenArray, 0, mtypeLenArray.length);
		if (returnValue == -1) {
			return null;
		} else {
			if (returnValue != mtypeLenArray.length) {
				close();
				throw new ReadException("read mtypeLen length error.");
			}
		}

		int mtypeLen = (int)StorageEntityUtil.convert(mtypeLenArray, 0, mtypeLenArray.length);
		String mimeType = readBytes2String(mtypeLen, MIMETYPE);
		int metaCount = readBytes2Int(StorageEntity.META_COUNT_BYTES, METACOUNT);
		// A key that repeats keeps the value read last.
		for (int i = 0; i < metaCount; ++i) {
			int keyLen = readBytes2Int(StorageEntity.KEY_LENGTH_BYTES, KEYLEN);
			String key = readBytes2String(keyLen, KEY);
			int valueLen = readBytes2Int(StorageEntity.VALUE_LENGTH_BYTES, VALUELEN);
			String value = readBytes2String(valueLen, VALUE);
			meta.put(key, value);
		}
		
		// cell type is read past but not used
		readBytes2Int(StorageEntity.CELL_TYPE_BYTES, CELLTYPE);
		int contentOption = readBytes2Int(StorageEntity.CONTENT_OPTION_BYTES, CONTENTOPTION);
		// Only the lowest bit selects snappy decompression. For example, option 3 is decompressed
		// and option 2 is not.
		int option = contentOption & ONE_BYTE;
		int contentLength = readBytes2Int(StorageEntity.CONTENT_LENGTH_BYTES, CONTENTLENGTH);
		if(contentLength > Integer.MAX_VALUE) {
			close();
			throw new ReadException("read content,length is bigger than 4G,too large.");
		}
		
		byte[] contentArray = new byte[contentLength];
		returnValue = fis.read(contentArray,0, contentArray.length);
		if (returnValue != contentArray.length) {
			close();
			throw new ReadException("read content error.");
		}
		if (option == 1) {
			contentArray = StorageEntityUtil.snappyUncompress(contentArray, 0, contentArray.length);
		}
		return new StorageEntity(mimeType, meta, contentArray);
	}
	
	public void close() throws IOException {
		if (null != fis) {
			fis.close();
		}
	}
	
	private int readBytes2Int(int fieldLength, String fieldName) throws IOException, ReadException {
		int returnValue = 0;
		// A field of zero width reads nothing and yields 0.
		if(fieldLength <= 0){
			return 0;
		}
		byte[] fieldArray = new byte[fieldLength];
		returnValue = fis.read(fieldArray, 0, fieldArray.length);
		if (returnValue != fieldArray.length) {
			close();
			throw new ReadException("read " + fieldName + " length error.");
		}
		return (int)StorageEntityUtil.convert(fieldArray, 0, fieldLength);
	}
	
	private String readBytes2String(int fieldLength, String fieldName) throws IOException, ReadException {
		int returnValue = 0;
		// A zero length yields null, not an empty string, so the mime type or a meta key or value
		// can be null.
		if (fieldLength <= 0) {
			return null;
		}
		byte[] fieldArray = new byte[fieldLength];
		returnValue = fis.read(fieldArray, 0, fieldArray.length);
		if (returnValue != fieldArray.length) {
			close();
			throw new ReadException("read " + fieldName + " error.");
		}
		return new String(fieldArray, 0, fieldLength, "UTF-8");
	}
	
}
