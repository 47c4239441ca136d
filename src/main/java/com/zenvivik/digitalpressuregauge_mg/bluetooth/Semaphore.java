/*
 * Counting permit holder whose tryAcquire never blocks; callers such as BaseBluetoothClient poll
 * it themselves.
 */
package com.zenvivik.digitalpressuregauge_mg.bluetooth;

/**
 * 信号量
 */
public final class Semaphore {
	/**
	 * 锁
	 */
	private int permits = 0;

	/**
	 * 构造，设置锁的数量
	 * @param permits   锁的数量
	 */
	public Semaphore(int permits) {
		this.permits = permits;
	}

	/**
	 * 尝试获取一个锁
     * @return 是否获取到
	 */
	public boolean tryAcquire() {
		boolean res;
		synchronized (this) {
			if (permits > 0) {
				permits--;
				res = true;
			} else {
				res = false;
			}
		}
		return res;
	}

	/**
	 * 释放
	 */
	public void release() {
		synchronized (this) {
			// No upper bound is checked, so an unmatched release raises the count above its
			// starting value.
			permits++;
		}
	}
}
