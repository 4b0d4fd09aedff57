/*
 * Holds one file to store, made up of a MIME type, string metadata and binary content, and writes
 * it in the length-prefixed binary layout that packages carry. Capture time and file name live in
 * the meta map under reserved keys, so they are serialized with the other metadata. setContent
 * decides once whether to compress the bytes, based on the MIME type and size bounds in force at
 * that call, and records the result in contentOption. serialize then writes the content as stored.
 */
package com.fh.search.storage.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

/**
 * 需要存储的实体，包含文件属性以及内容
 */
public class StorageEntity {
	public static final String DEFAULT_TYPE = "deft";
	public static final String DEFAULT_MIMETYPE = "application/octet-stream";
	/**
	 * Reserved meta keys: the file name, and the capture time as epoch milliseconds in decimal
	 * text.
	 */
	public static final String META_FILE_NAME = "_fn";
	public static final String META_CAPTURETIME = "_ctm";
	private String type = DEFAULT_TYPE;
	private String mimeType = DEFAULT_MIMETYPE;
	private static final byte ZERO_BYTE = 0;
	static final int PREFIX_LENGTH_BYTES = 2;
	static final int VERSION_LENGTH_BYTES = 1;
	static final int MIMETYPE_LENGTH_BYTES = 1;
	static final int META_COUNT_BYTES = 2;
	static final int KEY_LENGTH_BYTES = 2;
	static final int VALUE_LENGTH_BYTES = 2;
	static final int CONTENT_LENGTH_BYTES = 6;
	static final int CELL_TYPE_BYTES = 1;
	static final int CONTENT_OPTION_BYTES = 1;
	static final String DEFAULT_CHARSET = "UTF-8";
	private Map<String, String> meta = new HashMap<String, String>();
	private byte cellType = 1;
	private byte contentOption = 0;
	
	public StorageEntity() {
		super();
	}
	
	/**
	 * Keeps the given map itself, which must not be null. A _ctm entry must parse as a long, or
	 * parseLong throws. The content is kept as given, with no compression, and contentOption stays
	 * 0.
	 */
	public StorageEntity(String mimeType, Map<String, String> meta, byte[] content) {
		super();
		this.mimeType = mimeType;
		this.meta = meta;
		this.content = content;
		if (meta.containsKey(META_CAPTURETIME)) {
			this.capturetime = new Date(Long.parseLong(meta.get(META_CAPTURETIME)));
		}
	}

	public byte getContentOption() {
		return contentOption;
	}

	public void setContentOption(byte contentOption) {
		this.contentOption = contentOption;
	}
	/**
	 * While maxCompressSize is 0, no content is compressed, because setContent needs length <
	 * maxCompressSize. setCompressSize(x, 0) lifts that bound to Long.MAX_VALUE.
	 */
	private long minCompressSize = 110;
	private long maxCompressSize = 0;
	/**
	 * 设置最小及最大压缩尺寸
	 * @param minCompressSize 最小压缩尺寸
	 * @param maxCompressSize 最大压缩尺寸
	 */
	public void setCompressSize(long minCompressSize, long maxCompressSize){
		// A 0 minimum leaves the current one in place.
		if(0 != minCompressSize)
			this.minCompressSize = minCompressSize;
		if(0 != maxCompressSize){
			this.maxCompressSize = maxCompressSize;
		}
		
		else
			this.maxCompressSize = Long.MAX_VALUE;
		
	}
	

	/** 存储的二进制方式内容 */
	private byte[] content = null;
	/** 捕获时间 */
	private Date capturetime = new Date();

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setFileName(String fileName) {
		meta.put(META_FILE_NAME, fileName);
	}

	public String getFileName() {
		return meta.get(META_FILE_NAME);
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public Date getCapturetime() {
		return capturetime;
	}

	public void setCapturetime(Date capturetime) {
		this.capturetime = capturetime;
		// capturetime作为固定属性，内部转化为meta
		meta.put(META_CAPTURETIME, String.valueOf(capturetime.getTime()));
	}

	/**
	 * 设置Meta列的键值
	 * 
	 * @param key
	 *            meta的键
	 * @param value
	 *            meta的值
	 */
	public void setMeta(String key, String value) {
		meta.put(key, value);
	}

	/**
	 * 获得meta列的属性
	 * 
	 * @param key
	 *            meta的键
	 * @return meta的值
	 */
	public String getMeta(String key) {
		return meta.get(key);
	}

	/**
	 * 删除meta列的属性
	 * 
	 * @param key
	 *            meta列的属性
	 * @return meta的值
	 */
	public String removeMeta(String key) {
		return meta.remove(key);
	}

	/**
	 * 获得meta串列表
	 * @return meta串列表
	 */
	public final Map<String, String> getMeta() {
		// Returns the live map, so changes made through it are serialized.
		return meta;
	}

	/**
	 * 设置Content内容，字节流
	 * @param b 字节流
	 * @throws IOException 压缩数据发生异常
	 */
	public void setContent(byte[] b) throws IOException {
		//只要是图片就不传压缩标志位,否则就自己压缩。
		if ("image/jpeg".equals(mimeType) || "image/pjpeg".equals(mimeType) || "image/png".equals(mimeType)|| "image/bmp".equals(mimeType) || "image/tiff".equals(mimeType)) {
			this.content = b;
		} else {
			// Compression happens only when minCompressSize < length < maxCompressSize. After
			// setCompressSize(0, 0), 5 bytes stay plain and 500 bytes are compressed. mimeType is
			// read here, so set it before calling setContent.
			if (b.length > minCompressSize) {
				if(b.length < maxCompressSize){
				    this.content = StorageEntityUtil.snappyCompress(b);
				    // Bit 0 of contentOption marks compressed content and is written out by
				    // serialize.
				    contentOption |= 1;
				    this.setContentOption(contentOption);
			    }else{
			    	this.content = b;
			    }    	
			}else{
				this.content = b;
			}
		}
	}

	/**
	 * 获得内容
	 * @return 字节内容
	 */
	public final byte[] getContent() {
		return content;
	}

	/**
	 * 序列化成二进制数组
	 * @param os 字节数组
	 * @return 字节数组长度
	 * @throws IOException 写入数组异常
	 */
	long serialize(ByteArrayOutputStream os) throws IOException {
		// Returns the bytes appended, found by comparing the stream size before and after. For
		// text/plain, meta {_fn=b.txt} and 5 content bytes the total is 11 + 2 + 5 + 7 + 2 + 11 =
		// 38 bytes.
		long currentSize = os.size();
		// mime类型
		if (mimeType == null || mimeType.isEmpty()) {
			os.write(ZERO_BYTE);
		} else {
			byte[] buf = mimeType.getBytes(DEFAULT_CHARSET);
			os.write(StorageEntityUtil.getArray(buf.length, MIMETYPE_LENGTH_BYTES));
			os.write(buf);
		}
		// meta键值对
		if (MapUtils.isEmpty(meta)) {
			os.write(ZERO_BYTE);
			os.write(ZERO_BYTE);
		} else {
			int metaCount = meta.size();
			os.write(StorageEntityUtil.getArray(metaCount, META_COUNT_BYTES));
			for (Map.Entry<String, String> entry : meta.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				// Lengths count UTF-8 bytes, not characters; a null key or value throws
				// NullPointerException here.
				byte[] keyBytes = key.getBytes(DEFAULT_CHARSET);
				os.write(StorageEntityUtil.getArray(keyBytes.length, KEY_LENGTH_BYTES));
				os.write(keyBytes);
				byte[] valueBytes = value.getBytes(DEFAULT_CHARSET);
				os.write(StorageEntityUtil.getArray(valueBytes.length,
						VALUE_LENGTH_BYTES));
				os.write(valueBytes);
			}
		}
		// 内容存储元数据
		os.write(cellType);
		os.write(contentOption);
		// 内容为空时写入全0长度
		if (content == null || content.length == 0) {
			for (int i = 0; i < CONTENT_LENGTH_BYTES; i++) {
				os.write(ZERO_BYTE);
			}
		} else {
			os.write(StorageEntityUtil.getArray(content.length, CONTENT_LENGTH_BYTES));
			os.write(content);
		}
		
		return os.size() - currentSize;
	}
}
