/*
 * Collects serialized StorageEntity records in one in-memory byte buffer and uploads that buffer
 * as a single multipart HTTP POST to a storage node. add appends a record under a lock and reports
 * its offset and length within the buffer. shouldSend decides by size or age when the buffer is
 * due, and send posts the whole buffer under a name built from the package fields. storeNode must
 * be set before getFileIDPrefix or send is called. The HTTP client is built once in the
 * constructor, over the caller's pooled connection manager and with a retry policy.
 */
package com.fh.search.storage.client;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息包.
 *  PackageName = clientNode_date_type_segmentID_fileNum
 */
public class SendPackage {
	private final static Logger logger = LoggerFactory
			.getLogger(SendPackage.class);
	private CloseableHttpClient httpclient = null;
	
	/**
	 * Fixed at construction in epoch milliseconds; shouldSend measures the package's age from this
	 * value.
	 */
	private final Long generateTime = System.currentTimeMillis();
	/**
	 * Generation time.
	 * @return
	 */
	public Long getGenerateTime() {
		return generateTime;
	}

	/**
	 * Counts added entities and ends the package name, so the name changes after every add.
	 */
	private Long fileNum = 0L;
	
	/**
	 * Package name separator: _
	 */
	public static final String PACKAGE_NAME_SEPARATER = "_";
	
	/**
	 * Each package gets its own client over the shared pool. The connect and socket timeouts are
	 * in milliseconds and apply to every request it makes.
	 */
	public SendPackage(PoolingHttpClientConnectionManager cm,
			final int maxRetryNumber, final int retryInterval,
			int connectTimeout, int socketTimeout) {
		super();

		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(connectTimeout)
				.setSocketTimeout(socketTimeout).build();

		HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler() {
			public boolean retryRequest(IOException exception,
					int executionCount, HttpContext context) {
				// executionCount is the number of executions made so far. With maxRetryNumber 3, a
				// request can run up to four times before it is abandoned.
				if (executionCount > maxRetryNumber) {
					logger.error("trycount exceed " + maxRetryNumber
							+ ", abort send");
					return false;
				}
				try {
					logger.debug("try " + executionCount + "...");
					// Waits retryInterval milliseconds before each retry. An interrupt during the
					// wait is swallowed and the retry still happens.
					Thread.sleep(retryInterval);
				} catch (InterruptedException e) {
				}
				// All of these branches and the final return yield true, so every IOException type
				// is retried until the count limit is reached.
				if (exception instanceof InterruptedIOException) {
					return true;
				}
				if (exception instanceof UnknownHostException) {
					return true;
				}
				if (exception instanceof ConnectTimeoutException) {
					return true;
				}
				return true;
			}
		};

		this.httpclient = HttpClients.custom().setConnectionManager(cm)
				.setRetryHandler(retryHandler).setDefaultRequestConfig(config)
				.build();
	}

	private String clientNode=null;
	/**
	 * @return the clientNode
	 */
	public String getClientNode() {
		return clientNode;
	}

	/**
	 * @param clientNode
	 *            the clientNode to set
	 */
	public void setClientNode(String clientNode) {
		this.clientNode = clientNode;
	}

	private StorageNode storeNode=null;
	/**
	 * @return the storeNode
	 */
	public StorageNode getStoreNode() {
		return storeNode;
	}

	/**
	 * @param storeNode
	 *            the storeNode to set
	 */
	public void setStoreNode(StorageNode storeNode) {
		this.storeNode = storeNode;
	}

	/**
	 * @return the date
	 */
	public String getDate() {
		return date;
	}

	/**
	 * @param date
	 *            the date to set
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
	 * @param type
	 *            the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Example: clientNode "uniq", date "20140312", type "bn", segmentID 1 after three adds gives
	 * "uniq_20140312_bn_1_3". Unset string fields appear as "null".
	 */
	public String getPackageName() {
		StringBuilder sb = new StringBuilder();
		sb.append(clientNode).append(PACKAGE_NAME_SEPARATER); 
		sb.append(this.date).append(PACKAGE_NAME_SEPARATER);
		sb.append(this.type).append(PACKAGE_NAME_SEPARATER);
		sb.append(segmentID).append(PACKAGE_NAME_SEPARATER);
		sb.append(fileNum);

		return sb.toString();
	}

	/**
	 * Get the prefix of the file id.
	 * @return
	 */
	public String getFileIDPrefix(){
		// Throws NullPointerException if storeNode is unset. Offset and size are not part of this
		// prefix; they come from each add.
		return FileURI.getFileIDPrefix(storeNode.getName(), date, type, clientNode, segmentID);
	}
	
	private String date = null;
	private String type = StorageEntity.DEFAULT_TYPE;

	private long segmentID = 0;
	/**
	 * @return the segmentID
	 */
	public long getSegmentID() {
		return segmentID;
	}

	/**
	 * @param segmentID the segmentID to set
	 */
	public void setSegmentID(long segmentID) {
		this.segmentID = segmentID;
	}

	/**
	 * 添加文件
	 * 
	 * @param file
	 * @return 文件偏移/文件长度
	 * @throws IOException
	 */
	public AddResult add(StorageEntity file) throws IOException {
		// The lock keeps reading the offset and writing the record together, so concurrent adds
		// get separate ranges. For example, if the buffer holds 1000 bytes and serialize writes
		// and returns 200, the result is 1000/200 and the next add starts at 1200.
		synchronized (this) {
			AddResult ret = new AddResult();
			ret.offset = this.sendPackageStream.size();
			ret.size = file.serialize(this.sendPackageStream);

			this.fileNum++;
			return ret;
		}
	}

	/**
	 * Get the total size in bytes.
	 * 
	 * @return
	 */
	public long size() {
		return this.sendPackageStream.size();
	}

	/**
	 * Get the file number.
	 */
	public long fileNum() {
		return fileNum;
	}

	/**
	 * Whether send the package.
	 * 
	 * @param minPackageSize
	 * @param sendTimeout
	 * @return
	 */
	public boolean shouldSend(long minPackageSize, long sendTimeout) {
		// Either threshold is enough. With minPackageSize 1048576 and sendTimeout 5000, a 2 KB
		// package becomes due once it is five seconds old.
		return size() >= minPackageSize
				|| System.currentTimeMillis() - getGenerateTime() >= sendTimeout;
	}

	
	/**
	 * Written by add and read in full by size and send. send neither clears this buffer nor resets
	 * fileNum.
	 */
	private WrapByteArrayOutputStream sendPackageStream = new WrapByteArrayOutputStream();

	public void send() throws ClientProtocolException, IOException {

		try {
			HttpPost httppost = new HttpPost(storeNode.getServiceURL());

			// The package name serves as both the form field name and the file name of the single
			// binary part.
			HttpEntity reqEntity = MultipartEntityBuilder
					.create()
					.addBinaryBody(getPackageName(), sendPackageStream.toByteArray(),
							ContentType.APPLICATION_OCTET_STREAM,
							getPackageName()).build();

			httppost.setEntity(reqEntity);
			CloseableHttpResponse response = httpclient.execute(httppost);
			try {
				HttpEntity resEntity = response.getEntity();
				if (resEntity != null) {
					// Draining the body lets the pooled connection be reused by later requests.
					EntityUtils.consume(resEntity);
				}
				// Any status of 300 or above, redirects included, becomes an
				// HttpResponseException. The finally block still closes the response.
				if (response.getStatusLine().getStatusCode() >= 300) {
					throw new HttpResponseException(response.getStatusLine().getStatusCode(),
							response.getStatusLine().getReasonPhrase());
				}
			} finally {
				response.close();
			}
		} catch (ClientProtocolException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		}

	}
}
