/*
 * Holds one process-wide set of three fixed-size executors, created together when getInstance
 * first builds the singleton: image (2 threads), IO (4) and compute (one per available processor).
 * Callers fetch a pool and submit work. After shutdown, only the image pool is rebuilt, on its
 * next request.
 */
package com.cyvonor.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolManager {
	
	// 使用volatile确保多线程可见性，防止指令重排序导致的 NPE 风险
	private static volatile ThreadPoolManager instance;
	// 定义不同类型任务的线程池
	private ExecutorService mImageThreadPool;   // 图片专属（小规模固定）
	private ExecutorService mIoThreadPool;      // 数据库/文件IO专属
	private ExecutorService mComputeThreadPool; // 计算专属（按CPU核心数创建）

	/**
	 * 私有构造方法，禁止外部创建对象（单例核心）
	 */
	private ThreadPoolManager() {
		// 初始化各类型线程池
		initThreadPools();
	}
	
	/**
	 * 单例 线程池管理器  双重校验锁式（DCL）
	 */
	public static ThreadPoolManager getInstance() {
		// Double-checked locking on the volatile field creates exactly one instance, even when
		// threads race on the first call.
		if (instance == null) {
			synchronized (ThreadPoolManager.class) {
				if (instance == null) {
					instance = new ThreadPoolManager();
				}
			}
		}
		return instance;
	}

	/**
	 * 初始化所有类型的线程池
	 */
	private void initThreadPools() {
		// 1. 图片线程池：固定2个线程
		mImageThreadPool = Executors.newFixedThreadPool(2);
		// 2. IO线程池：固定4个线程（适配数据库/文件读写场景）
		mIoThreadPool = Executors.newFixedThreadPool(4);
		// 3. 计算线程池：按CPU核心数创建（多线程计算，最大化CPU利用率）
		mComputeThreadPool = Executors.newFixedThreadPool(
				Runtime.getRuntime().availableProcessors()
		);
	}


	/**
	 * 获取图片专属线程池（带空值校验，避免线程池被关闭后无法使用）
	 */
	public ExecutorService getImageThreadPool() {
		if (mImageThreadPool == null || mImageThreadPool.isShutdown()) {
			// Locks on ExecutorService.class rather than ThreadPoolManager.class, and replaces
			// only a null or shut-down image pool.
			synchronized (ExecutorService.class) {
				if (mImageThreadPool == null || mImageThreadPool.isShutdown()) {
					mImageThreadPool = Executors.newFixedThreadPool(2);
				}
			}
		}
		return mImageThreadPool;
	}
	/**
	 * 获取IO线程池
	 */
	public ExecutorService getIoThreadPool() {
		// The IO and compute pools are never rebuilt, so after shutdown they reject new tasks.
		return mIoThreadPool;
	}
	/**
	 * 获取计算线程池
	 */
	public ExecutorService getComputeThreadPool() {
		return mComputeThreadPool;
	}

	/**
	 * 提交图片任务
	 */
	public void executeImageTask(Runnable task) {
		getImageThreadPool().execute(task);
	}

	/**
	 * 销毁所有线程池
	 */
	public void shutdown() {
		// shutdown lets queued tasks finish but refuses new ones.
		if (mImageThreadPool != null && !mImageThreadPool.isShutdown()) {
			mImageThreadPool.shutdown();
		}
		if (mIoThreadPool != null && !mIoThreadPool.isShutdown()) {
			mIoThreadPool.shutdown();
		}
		if (mComputeThreadPool != null && !mComputeThreadPool.isShutdown()) {
			mComputeThreadPool.shutdown();
		}
	}
}
