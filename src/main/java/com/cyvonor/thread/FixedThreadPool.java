/*
 * Provides one process-wide executor, created on the first getInstance call. Its thread count is
 * the processor count but at least 2, so 8 cores give 8 threads and 1 core gives 2. Callers submit
 * work straight to the returned ExecutorService.
 */
package com.cyvonor.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 全局固定大小的线程池(图片、语音等后台任务)
 */
public class FixedThreadPool {

	private static FixedThreadPool instance;
	private final ExecutorService fixedThreadPool;

	private FixedThreadPool() {
		fixedThreadPool = Executors.newFixedThreadPool(Math.max(2, Runtime.getRuntime().availableProcessors()));
	}

	/**
	 * Synchronized so that concurrent first calls still create only one pool.
	 */
	public static synchronized FixedThreadPool getInstance() {
		if (instance == null) {
			instance = new FixedThreadPool();
		}
		return instance;
	}

	public ExecutorService getFixedThreadPool() {
		return fixedThreadPool;
	}
}
