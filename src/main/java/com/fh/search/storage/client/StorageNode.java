package com.fh.search.storage.client;

/**
 * 存储节点.
 *  serviceURL = http://ip:port/fs
 */
public class StorageNode {

	/**
	 * 节点名
	 */
	private String name = null;

	/**
	 * IP地址
	 */
	private String ip = null;

	/**
	 * 端口
	 */
	private int port = 1980;

	/**
	 * 权重，即可用空间（单位：G）
	 */
	private long weight = 1;

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param ip the ip to set
	 */
	public void setIp(String ip) {
		this.ip = ip;
	}

	/**
	 * @param port the port to set
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * @return the weight
	 */
	public long getWeight() {
		return weight;
	}

	/**
	 * @param weight the weight to set
	 */
	public void setWeight(long weight) {
		this.weight = weight;
	}

	/**
	 * Get the URL to which the package is posted.
	 * @return
	 */
	public String getServiceURL() {
		return "http://" + ip + ":" + port + "/fs";
	}
}
