/*
 * Extends the ZooKeeper client so a caller can wait for the session: isConnected polls every 50 ms
 * while the state is CONNECTING, for at most one session timeout, then reports the state.
 */
package org.apache.zookeeper;

import java.io.IOException;

/**
 * ZooKeeper客户端，可以查询会话是否已连接。
 */
public class FHZooKeeper extends ZooKeeper {

	private final int sessionTimeout;

	public FHZooKeeper(String connectString, int sessionTimeout, Watcher watcher)
			throws IOException {
		super(connectString, sessionTimeout, watcher);
		this.sessionTimeout = sessionTimeout;
	}

	/**
	 * 会话正在连接时最多等待一个会话超时时间
	 * @return 会话是否已连接
	 */
	public boolean isConnected() {
		long deadline = System.currentTimeMillis() + sessionTimeout;
		while (getState() == States.CONNECTING && System.currentTimeMillis() < deadline) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and stops waiting early.
				Thread.currentThread().interrupt();
				break;
			}
		}
		return getState().isConnected();
	}
}
