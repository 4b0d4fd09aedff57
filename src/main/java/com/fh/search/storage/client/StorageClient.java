/*
 * Buffers files in memory, groups them into packages keyed by storage node, capture day and type,
 * and sends those packages to storage nodes over HTTP from background threads. sendFile picks a
 * node by weighted random choice and appends the file to the open package for its key while
 * holding packageLockObject. It moves that package to the send queue once the package reports
 * itself ready. CheckPackageThread repeats the readiness check every 500 ms so that idle packages
 * still leave, and SendPackageThread workers drain the queue and update the counters. Nodes come
 * from setStorageAddrs or, if that was not called, from ZooKeeper, refreshed every 30 s. The
 * package maps, the queue and the segment counters are static, so every instance in the JVM shares
 * them; init() must follow the setters because it fixes the thread count and pool size from them.
 */
package com.fh.search.storage.client;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.CollectionUtils;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.zookeeper.FHZooKeeper;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 从本地缓存向服务端发送WACT文件的客户端。将本地内存缓存的若干个文件打包成为一个网络package发送给存储节点。
 **/
public class StorageClient {
	private static Logger logger = LoggerFactory.getLogger(StorageClient.class);
	// 创建链接池
	private PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
	
	///////////////////////////////////////////HTTP连接参数//////////////////
	private int maxRetryNumber = 3;
	/**
	 * Also used as the sleep between ZooKeeper reconnect attempts in refreshOnlineStorageNodes.
	 */
	private int retryInterval = 10000;
	private int connectTimeout = 5000;
	private int soTimeout = 10000;

	// 存储节点地址列表
	private List<StorageNode> storageAddrList = new ArrayList<StorageNode>();

	//用来记录每个包的segmentID
	private static Map<String, Long> segmentIDMap = new HashMap<String, Long>();
	/**
	 * Key shared by segmentIDMap and packageReadyToAdd, e.g. node1/<yyyyMMdd>/deft; files that
	 * agree on all three parts are added to the same open package.
	 */
	private static String generatePackageKey(String storeNode, String date,
			String type) {
		return storeNode + "/" + date + "/" + type;
	}
	// 待发送的包的缓存
	private static ConcurrentLinkedQueue<SendPackage> packageReadyToSend = new ConcurrentLinkedQueue<SendPackage>();
	/**
	 * Guards packageReadyToAdd and segmentIDMap. sendFile and CheckPackageThread both hold it
	 * while moving a package into packageReadyToSend, so a package gains no file after it has been
	 * queued.
	 */
	private static Object packageLockObject = new Object();
	// 待添加到包的文件缓存
	private static Map<String, SendPackage> packageReadyToAdd = new HashMap<String, SendPackage>();

	/**
	 * Set only at the end of init(), so an init() that threw can be called again.
	 */
	private Boolean isInited = false;

	/** 生成客户端标识所用的字符集，标识生成之后不变。 */
	private static final String CLIENT_NODE_STRING = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	/**
	 * Six characters from the 62-symbol set give 62^6, about 5.7e10, possible client identifiers.
	 */
	private static final int CLIENT_NODE_LENGTH = 6;
	private String clientNode = null;

	////////////////////////////////FHZooKeeper相关//////////////////
	private String zooKeeperConnectionString = null;
	private int zooKeeperSessionTimeout = 30000;
	private FHZooKeeper zooKeeper = null;
	/**
	 * Used by init() and refreshOnlineStorageNodes(); its reconnect() replaces the zooKeeper
	 * field.
	 */
	SessionWatcher watcher = new SessionWatcher();
	/**
	 * Each child under this path is named ip:port and holds the node name as UTF-8 data.
	 */
	private static final String STORAGE_ONLINE_PATH_PREFIX = "/search/storage/online";
	
	///////////////////////并发相关参数//////////////////////////////
	private static final int DEFAULT_SEND_THREAD_COUNT = 4;
	private int sendThreadCount = DEFAULT_SEND_THREAD_COUNT;

	/**
	 * 获得当前并发发送客户的线程数量
	 * @return 发送客户端个数
	 */
	public int getSendThreadCount() {
		return sendThreadCount;
	}

	/**
	 * 设置当前发送客户端的线程数
	 * @param sendThreadCount 发送客户端线程数
	 */
	public void setSendThreadCount(int sendThreadCount) {
		this.sendThreadCount = sendThreadCount;
	}

	//////////////////////////存储节点管理相关参数////////////////////////
	private static final int DEFAULT_MAX_CONNECTION_PER_HOST = 3;
	private static final String STORAGE_OPTION_PATH_PREFIX = "/search/storage/option";
	private static final String OPTION_CAPACITY = "capacity";
	private static final int DANGERCAPACITY = 1;//存储节点的可用空间（单位：G）必须大于这个值
	private int maxConnectionPerHost = DEFAULT_MAX_CONNECTION_PER_HOST;

	///////////////////////// WACT相关元数据 ////////////////////////////
	/** 打包之后，网络发送的最小包大小 */
	protected long minPackageSize = 4 * 1024 * 1024;

	/** 这个客户端最大能占用多少内存 */
	protected long maxCacheSize = 1024 * 1024 * 1024;

	/** 同一个文件最大缓存时长 */
	protected long maxPackageCachedTime = 5 * 60 * 1000;

	// 已发送文件数量
	private AtomicLong successCount = new AtomicLong();
	// 已发送字节数量
	private AtomicLong successSize = new AtomicLong();
	// 发送失败文件数量
	private AtomicLong failCount = new AtomicLong();
	// 发送失败字节数量
	private AtomicLong failSize = new AtomicLong();
	// 被抛弃文件数量
	private AtomicLong dropCount = new AtomicLong();
	// 被抛弃字节数量
	private AtomicLong dropSize = new AtomicLong();
	//缓存文件数量
	private AtomicLong cacheCount = new AtomicLong();
	//缓存字节数量
	private AtomicLong cacheSize = new AtomicLong();
	
	/**
	 * 返回发送失败的字节数量
	 * @return 发送失败的字节数量
	 */
	public Long getFailSize() {
		return failSize.longValue();
	}

	/**
	 * 返回发送失败的文件数量
	 * @return 返回发送失败的文件数量
	 */
	public Long getFailCount() {
		return failCount.longValue();
	}

	/**
	 * 返回被抛弃的文件数量
	 * @return 返回被抛弃的文件数量
	 */
	public Long getDropCount() {
		return dropCount.longValue();
	}

	/**
	 * 返回被抛弃的字节数量
	 * @return 返回被抛弃的字节数量
	 */
	public Long getDropSize() {
		return dropSize.longValue();
	}

	/**
	 * 返回成功发送的文件数量
	 * @return 返回成功发送的文件数量
	 */
	public Long getSuccessCount() {
		return successCount.longValue();
	}

	/**
	 * 返回成功发送的字节数量
	 * @return 返回成功发送的字节数量
	 */
	public Long getSuccessSize() {
		return successSize.longValue();
	}
	/**
	 * 返回已缓存文件数量
	 * @return 返回已缓存文件数量
	 */
	public Long getCacheCount(){
		return cacheCount.longValue();
	}
	
	/**
	 * 返回缓存字节数量
	 * @return 返回缓存字节数量
	 */
	public Long getCachedSize(){
		return cacheSize.longValue();
	}

	/**
	 * 直接设置存储节点列表
	 * @param storageAddrs 存储节点列表([storenode:ip:port,]* 或 [storenode:ip,]*)
	 * @throws IllegalArgumentException 参数格式有错
	 */
	public void setStorageAddrs(String storageAddrs) throws IllegalArgumentException {
		String[] storageAddrsArray = storageAddrs.split(",");
		synchronized (storageAddrList) {
			// The list is cleared first, so if a later entry throws, the list keeps only the
			// entries parsed before it.
			storageAddrList.clear();
			for (String s : storageAddrsArray) {
				String[] storageNodeArray = s.split(":");
				if (storageNodeArray.length == 3) {
					StorageNode node = new StorageNode();
					node.setName(storageNodeArray[0]);
					node.setIp(storageNodeArray[1]);
					// A non-numeric port makes Integer.valueOf throw NumberFormatException, itself
					// an IllegalArgumentException.
					node.setPort(Integer.valueOf(storageNodeArray[2]));
					node.setWeight(1);
					storageAddrList.add(node);
				} else if (storageNodeArray.length == 2) {
					//未指定端口时，默认端口号为1980
					StorageNode node = new StorageNode();
					node.setName(storageNodeArray[0]);
					node.setIp(storageNodeArray[1]);
					node.setPort(1980);
					node.setWeight(1);
					storageAddrList.add(node);
				} else {
					throw new IllegalArgumentException(
							"storageAddr should be like storenode:ip:port,storenode:ip:port");
				}
			}
		}
	}

	/**
	 * 打包之后，网络发送的最小包大小。
	 * @param size 最小包大小(字节)
	 */
	public void setMinPackageSize(long size) {
		this.minPackageSize = size;
	}

	/**
	 * 返回打包之后，网络发送的最小包大小。
	 * @return 最小包大小
	 */
	public long getMinPackageSize() {
		return minPackageSize;
	}

    /** 返回文件ID或URL，表明文件的存放位置 */
	public String sendFile(final StorageEntity file) throws Exception {
		// The limit is checked before the file is added, so a file is accepted whenever the cached
		// total is still below maxCacheSize, even if that file takes the total past it. With
		// maxCacheSize 0 every file is dropped.
		if (cacheSize.longValue() >= maxCacheSize) {
			dropCount.getAndIncrement();
			byte[] content = file.getContent();
			if (content != null && content.length > 0) {
				dropSize.addAndGet(content.length);
			}
			throw new Exception("Cache size exceed " + maxCacheSize);
		}

		
		// A node is picked afresh on each call, so successive files may go to different nodes and
		// therefore into different packages.
		StorageNode storeNode = getRandomStoreNode();

		if (storeNode == null) {
			dropCount.getAndIncrement();
			byte[] content = file.getContent();
			if (content != null && content.length > 0) {
				dropSize.addAndGet(content.length);
			}
			throw new Exception("No valid storage node online!");
		}
		// Formatted in the JVM default time zone, so files captured on one local calendar day
		// share a key.
		String dateString = new SimpleDateFormat("yyyyMMdd").format(file.getCapturetime());
		String segmentIDKey = generatePackageKey(storeNode.getName(), dateString, file.getType());
		SendPackage sendPackage = null;
		synchronized (packageLockObject) {
			long segmentID = 0;
			// An open package for the key is reused; otherwise a new one takes the next segment
			// number. For example, the first package for a key gets 0 and leaves 1 in the map, and
			// the next one gets 1.
			if (packageReadyToAdd.containsKey(segmentIDKey)) {
				sendPackage = packageReadyToAdd.get(segmentIDKey);
			}else {
			    if (segmentIDMap.containsKey(segmentIDKey)) {
			    	segmentID = segmentIDMap.get(segmentIDKey);
			    }
			    segmentIDMap.put(segmentIDKey, segmentID + 1);
		        sendPackage = new SendPackage(cm, maxRetryNumber, retryInterval,
					connectTimeout, soTimeout);
		        sendPackage.setClientNode(clientNode);
		        sendPackage.setDate(dateString);
				sendPackage.setStoreNode(storeNode);
				sendPackage.setSegmentID(segmentID);
				sendPackage.setType(file.getType());
				packageReadyToAdd.put(segmentIDKey, sendPackage);
			}
			
			// ret.size is what cacheSize grows by, and ret.toString() becomes the tail of the
			// returned file ID.
			AddResult ret = sendPackage.add(file);

			// Checked right after adding, so a package that reaches its limit leaves at once
			// instead of waiting for CheckPackageThread. Removing it from the map makes the next
			// file with this key start a new segment.
			if (sendPackage.shouldSend(minPackageSize, maxPackageCachedTime)) {
				packageReadyToAdd.remove(segmentIDKey);
				packageReadyToSend.add(sendPackage);
			}
			// SendPackageThread takes these amounts back once the package has been sent or has
			// failed.
			cacheCount.getAndIncrement();
			cacheSize.addAndGet(ret.size);
			String fileID = sendPackage.getFileIDPrefix() + "/" + ret.toString();
			String fileName = file.getFileName();
			if (returnFlag.equals(ReturnFlag.RETURN_FILEID)) {
				if(returnFileName && (null != fileName)){
					return fileID + "/" + fileName;
				}
				return fileID;
			} else {
				// The file is already in a package and counted in the cache when this throws, so
				// it is still sent even though the caller gets an exception.
				if (null == domainName) {
					throw new Exception(
							"domainName is null,please set zookeeperAddress or domainName.");
				} else {
					if(returnFileName && (null != fileName)){
						return "http://" + domainName + "/fs/" + fileID + "/" + fileName;
					}
					return "http://" + domainName + "/fs/" + fileID;
				}
			}
		}
		

	}

	/**
	 * Weighted random choice over a snapshot of the node list. With weights 1 and 3 the sum is 4:
	 * randomNum 0 picks the first node, and 1 to 3 pick the second. Returns null for an empty
	 * list.
	 */
	private StorageNode getRandomStoreNode() {
		
		List<StorageNode> nodes = null;
		synchronized (storageAddrList) {
			if (storageAddrList.isEmpty()) {
				return null;
			}
			// The copy is made under the lock, so the sums below run on a list that
			// setStorageAddrs or a refresh cannot change midway.
			nodes = new ArrayList<StorageNode>(storageAddrList);
		}
		int sum = 0;
		for (StorageNode node : nodes) {
			sum += node.getWeight();
		}
		Random r = new Random();
		int randomNum = r.nextInt(sum);
		// 随机数落在哪个区间，就用哪个
		int tempNum = 0;
		for (int i = 0; i < nodes.size(); i++) {
			tempNum += nodes.get(i).getWeight();
			if (randomNum < tempNum) {
				synchronized (storageAddrList) {
					return nodes.get(i);
				}
			}
		}
		return null;

	}

	/**
	 * On an expired session it opens a fresh connection; disconnects and successful connects are
	 * only logged.
	 */
	class SessionWatcher implements Watcher {

		@Override
		public void process(WatchedEvent event) {
			synchronized (zooKeeper) {
				if (event.getState().equals(Watcher.Event.KeeperState.Expired)) {
					logger.warn("connection to zk expired, reconnect...");
					reconnect();
				} else if (event.getState().equals(
						Watcher.Event.KeeperState.Disconnected)) {
					logger.warn("connection to zk broken.");
				} else if (event.getState().equals(
						Watcher.Event.KeeperState.SyncConnected)) {
					logger.info("connect to zk ok");
				}
			}

		}

		/**
		 * Closes any old client, opens a new one with this watcher and returns the new client's
		 * isConnected() right away.
		 */
		public boolean reconnect() {
			if (zooKeeper != null) {
				try {
					zooKeeper.close();
				} catch (InterruptedException e) {
					logger.error("close connection to zk error", e);
				}
			}
			try {
				zooKeeper = new FHZooKeeper(zooKeeperConnectionString,
						zooKeeperSessionTimeout, this);
				logger.info("reconnect to zk...");
				return zooKeeper.isConnected();
			} catch (IOException e) {
				logger.error("reconnect to zk error", e);
				return false;
			}
		}

	}

	/**
	 * 初始化客户端，开发者应该在所有参数设置好之后调用本方法一次.
	 * 
	 * @throws InterruptedException 构造函数发生异常
	 * @throws IOException 构造函数发生异常
	 * @throws KeeperException 构造函数发生异常
	 */
	public synchronized void init() throws IOException, KeeperException,
			InterruptedException {
		// Later calls return here, so each instance starts its threads once. Because the queues
		// are static, the threads of several initialised instances all serve the same queues.
		if (isInited) {
			return;
		}
		this.clientNode = getRandomClientNode();

		// Without addresses from setStorageAddrs, nodes are discovered from ZooKeeper. If none
		// qualify, the session is closed and IllegalArgumentException is thrown.
		if (CollectionUtils.isEmpty(storageAddrList)) {
			try {
				zooKeeper = new FHZooKeeper(zooKeeperConnectionString,
						zooKeeperSessionTimeout, watcher);
			} catch (IOException e) {
				throw e;
			}
			refreshOnlineStorageNodes();
			if (CollectionUtils.isEmpty(storageAddrList)) {
				zooKeeper.close();
				throw new IllegalArgumentException("storage node is null!");
			}

			// The refresh thread runs only in ZooKeeper mode; a list set by setStorageAddrs stays
			// until it is replaced by another call.
			new GetStorageNodeThread().start();
		}

		new CheckPackageThread().start();

		cm.setDefaultMaxPerRoute(maxConnectionPerHost);
		// The pool total is maxConnectionPerHost × max(3, node count) × 10, e.g. 3 × max(3, 5) ×
		// 10 = 150 for five nodes. The node count used is the one known at init time.
		cm.setMaxTotal(maxConnectionPerHost
				* Math.max(DEFAULT_MAX_CONNECTION_PER_HOST,
						storageAddrList.size()) * 10);
		// The pool is configured before any SendPackageThread starts, so no send runs on the
		// default limits.
		for (int i = 0; i < sendThreadCount; i++) {
			SendPackageThread t = new SendPackageThread();
			t.start();
		}
		isInited = true;
	}

	@Override
	public String toString() {
		return super.toString();
	}

	/**
	 * 返回一个6位的随机字符串用来标记客户端
	 * @return clientNode
	 */
	protected static String getRandomClientNode() {
		StringBuilder sb = new StringBuilder(CLIENT_NODE_LENGTH);
		Random r = new Random();
		for (int i = 0; i < CLIENT_NODE_LENGTH; i++) {
			sb.append(CLIENT_NODE_STRING.charAt(r.nextInt(CLIENT_NODE_STRING
					.length())));
		}
		return sb.toString();
	}

	/**
	 * Each online child ip:port becomes a node whose weight is the capacity read from its option
	 * znode. Children with a malformed name, missing option data or a capacity of 1 or less are
	 * skipped.
	 */
	void refreshOnlineStorageNodes() throws KeeperException,
			InterruptedException, UnsupportedEncodingException {
		List<StorageNode> tempList = new ArrayList<StorageNode>();
		try {
			synchronized (zooKeeper) {
				// Blocks until a new session reports connected, sleeping retryInterval ms between
				// attempts, so this can wait indefinitely while ZooKeeper is unreachable.
				if (!zooKeeper.isConnected()) {
					while (watcher.reconnect() == false) {
						Thread.sleep(retryInterval);
					}
				}
				List<String> storageNodeList = zooKeeper.getChildren(
						STORAGE_ONLINE_PATH_PREFIX, false);
				for (String s : storageNodeList) {
					StorageNode node = new StorageNode();
					node.setName(new String(zooKeeper.getData(STORAGE_ONLINE_PATH_PREFIX + "/" + s, false, null), "UTF-8"));
					String[] storageNodeArray = s.split(":");
					if (storageNodeArray.length == 2) {
						node.setIp(storageNodeArray[0]);
						node.setPort(Integer.valueOf(storageNodeArray[1]));
					} else {
						logger.warn("wrong storage node format found:" + s);
						continue;
					}
					byte[] data = null;
					try {
						data = zooKeeper.getData(STORAGE_OPTION_PATH_PREFIX + "/" +s, false,
										null);
					} catch (Exception e) {
						logger.warn("the node "+ STORAGE_OPTION_PATH_PREFIX + "/" +s + " does not exist.");
						continue;
					}
					if (null == data) {
						logger.warn("avaliable storage space of the storage node "+STORAGE_OPTION_PATH_PREFIX + "/" +s + " is null.");
						continue;
					}
					// The option data is JSON such as {"capacity":"500"}. A missing key or a
					// non-numeric value makes parseLong throw, which ends this refresh; the
					// finally block still installs any nodes collected before that.
					long capacity = Long.parseLong(JSONObject
							.parseObject(new String(data, "UTF-8"))
							.getString(OPTION_CAPACITY));
					// A capacity of 1 is skipped. A capacity of 500 gives weight 500, so that node
					// is picked 500 times as often as a weight-1 node.
					if (capacity <= DANGERCAPACITY) {
						logger.warn("the storage node " + storageNodeArray[0] +",is lack of available capacity(1G).");
						continue;
					}
					node.setWeight(capacity);
					tempList.add(node);
				}
			}
		} finally {
			// An empty result keeps the previous list, whether nothing qualified or an exception
			// came before any node was collected, so an outage does not empty the node list.
			synchronized (storageAddrList) {
				if (!tempList.isEmpty()) {
					storageAddrList = tempList;
				}
			}
		}
	}

	class GetStorageNodeThread extends Thread {

		@Override
		public void run() {
			while (true) {
				try {
					// Sleeps first because init() has just refreshed. Every exception is logged,
					// so the loop keeps running.
					Thread.sleep(30000);
					refreshOnlineStorageNodes();
				} catch (KeeperException e) {
					logger.error("", e);
				} catch (InterruptedException e) {
					logger.error("", e);
				}  catch (Exception e) {
					logger.error("", e);
				}
			}
		}

	}

	/**
	 * Flushes packages that became due without receiving new files. Since it runs every 500 ms, a
	 * package can wait about that long after it first qualifies.
	 */
	class CheckPackageThread extends Thread {
		@Override
		public void run() {
			while (true) {
				synchronized (packageLockObject) {
                    Iterator<Map.Entry<String, SendPackage>> it = packageReadyToAdd.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<String, SendPackage> entry = it.next();
						SendPackage sendPackage = entry.getValue();
						if (sendPackage.shouldSend(minPackageSize, maxPackageCachedTime)) {
							// Removal goes through the iterator; removing through the map during
							// iteration would throw ConcurrentModificationException.
							it.remove();
							packageReadyToSend.add(sendPackage);
						}
					}
				}

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
			}

		}
	}

	/**
	 * With the default of four workers, up to four packages are sent at once.
	 */
	class SendPackageThread extends Thread {
		@Override
		public void run() {
			SendPackage sendPackage = null;
			while (true) {
				// poll never blocks, so an empty queue is handled by the 50 ms sleep below.
				sendPackage = packageReadyToSend.poll();
				if (sendPackage != null) {
					try {
						sendPackage.send();
						// The counters grow by the file count and byte size of the package, not by
						// one per package.
						successCount.addAndGet(sendPackage.fileNum());
						successSize.addAndGet(sendPackage.size());
					} catch (ClientProtocolException e) {
						logger.error("send file error", e);
						failCount.addAndGet(sendPackage.fileNum());
						failSize.addAndGet(sendPackage.size());
					} catch (IOException e) {
						logger.error("send file error", e);
						failCount.addAndGet(sendPackage.fileNum());
						failSize.addAndGet(sendPackage.size());
					}finally{
						// Runs on both success and failure, returning the package's bytes to the
						// cache budget that sendFile checks.
						cacheCount.addAndGet(0-sendPackage.fileNum());
						cacheSize.addAndGet(0-sendPackage.size());
					}
				} else {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						logger.warn("sleep was interrupted", e);
					}
				}
			}

		}
	}

	public  enum ReturnFlag{
		RETURN_FILEID,
		RETURN_URL
	}
	private boolean returnFileName = false;
	/**
	 * 设定数据发送到存储节点后，是否需要返回文件名
	 * @param returnFileName 是否返回filename
	 */
	public void setReturnFileName(boolean returnFileName){
		this.returnFileName = returnFileName;
	}
	/**
	 * 获得当然是否返回文件名
	 * @return 获得当然是否返回文件名
	 */
	public boolean getReturnFileName(){
		return returnFileName;
	}
	private ReturnFlag returnFlag = ReturnFlag.RETURN_FILEID;
	/**
	 * 设定返回的标志
	 * @param returnFlag 
	 */
	public void setReturnFlag(ReturnFlag returnFlag){
		this.returnFlag = returnFlag;
		// The fallback domain is the first host of the connection string with port 1980, e.g.
		// zk1:2181,zk2:2181 gives zk1:1980. It is derived only when no domain was given and the
		// connection string is already set, so call this after setClusterManagerConnectionString.
		if (returnFlag.equals(ReturnFlag.RETURN_URL) && (null == this.domainName)
				&& (null != this.zooKeeperConnectionString)) {
			this.domainName = this.zooKeeperConnectionString.split(":")[0] + ":"
					+ 1980;
		}
	}

	/**
	 *  获得当然的返回文件标志位
	 * @return 返回的文件标志位
	 */
	public ReturnFlag getReturnFlag() {
		return returnFlag;
	}
	private String domainName = null;
	/**
	 * 设定返回的域名
	 * @param domainName 
	 */
	public void setDomainName(String domainName){
		this.domainName = domainName;
	}

	/**
	 * 获得当前的域名
	 * @return 获得当前的域名
	 */
	public String getDomainName(){
		return domainName;
	}
	/**
	 * 获得ClusterManager集群的连接
	 * @return ClusterManager集群的连接
	 */
	public String getClusterManagerConnectionString(){
		return zooKeeperConnectionString;
	}

	/**
	 * 设置ClusterManager集群的连接，比如<br>
	 * 203.0.113.1:1980,203.0.113.2:1980,203.0.113.3:1980
	 * @param connectionString 集群连接
	 */
	public void setClusterManagerConnectionString(String connectionString) {
		this.zooKeeperConnectionString = connectionString;
	}
	
	/**
	 * 获得ClusterManager集群的连接超时时间
	 * @return ClusterManager集群的连接超时时间
	 */
	public int getClusterManagerConnectionSessionTimeout() {
		return zooKeeperSessionTimeout;
	}
	
	/**
	 * 设定clusterManager集群的连接超时时间
	 * @param sessionTimeout clusterManager集群的连接超时时间
	 */
	public void setClusterManagerConnectionSessionTimeout(int sessionTimeout) {
		this.zooKeeperSessionTimeout = sessionTimeout;
	}

	
	/**
	 * 返回HTTP连接的连接超时时间(单位:毫秒)
	 * @return HTTP连接的连接超时时间(单位:毫秒)
	 */
	public int getConnectTimeout() {
		return connectTimeout;
	}

	/**
	 * 设置HTTP连接的连接超时时间(单位:毫秒)
	 * @param connectTimeout HTTP连接的连接超时时间(单位:毫秒)
	 */
	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	/**
	 * 返回HTTP连接的数据发送超时时间(单位:毫秒)
	 * @return HTTP连接的数据发送超时时间(单位:毫秒)
	 */
	public int getSoTimeout() {
		return soTimeout;
	}

	/**
	 * 设置HTTP连接的数据发送超时时间(单位:毫秒)
	 * @param soTimeout HTTP连接的数据发送超时时间(单位:毫秒)
	 */
	public void setSoTimeout(int soTimeout) {
		this.soTimeout = soTimeout;
	}

	/**
	 * 返回HTTP连接发送最大重试次数
	 * @return HTTP连接发送最大重试次数
	 */
	public int getMaxRetryNumber() {
		return maxRetryNumber;
	}

	/**
	 * 设置HTTP连接发送最大重试次数
	 * @param maxRetryNumber HTTP连接发送最大重试次数
	 */
	public void setMaxRetryNumber(int maxRetryNumber) {
		this.maxRetryNumber = maxRetryNumber;
	}

	/**
	 * 返回HTTP连接发送时的重试间隔，单位是毫秒
	 * @return HTTP连接发送时的重试间隔，单位是毫秒
	 */
	public int getRetryInterval() {
		return retryInterval;
	}

	/**
	 * 设置HTTP连接发送时的重试间隔，单位是毫秒
	 * @param retryInterval HTTP连接发送时的重试间隔，单位是毫秒
	 */
	public void setRetryInterval(int retryInterval) {
		this.retryInterval = retryInterval;
	}

	/**
	 * 返回最大缓存大小
	 * @return 返回最大缓存大小
	 */
	public long getMaxCacheSize() {
		return maxCacheSize;
	}

	/**
	 * 设置最大缓存空间
	 * @param maxCacheSize 最大缓存空间(单位字节数)
	 */
	public void setMaxCacheSize(long maxCacheSize) {
		this.maxCacheSize = maxCacheSize;
	}

	/**
	 * 返回与单个上传服务器的最大并发连接数
	 * @return 返回与单个上传服务器的最大并发连接数
	 */
	public int getMaxConnectionPerHost() {
		return maxConnectionPerHost;
	}

	/**
	 * 设置与单个上传服务器的最大并发连接数，默认为3。
	 * @param maxConnectionPerHost 与单个上传服务器的最大并发连接数
	 */
	public void setMaxConnectionPerHost(int maxConnectionPerHost) {
		this.maxConnectionPerHost = maxConnectionPerHost;
	}

	
	/**
	 * 设定文件最长缓存时间
	 * @param maxTimeout 文件最长缓存时间
	 */
	public void setMaxPackageCachedTime(long maxTimeout){
		this.maxPackageCachedTime = maxTimeout;
	}
	
	/**
	 * 返回文件最长缓存时间
	 * @return 返回文件最长缓存时间
	 */
	public long getMaxPackageCachedTime(){
		return maxPackageCachedTime;
	}
}
