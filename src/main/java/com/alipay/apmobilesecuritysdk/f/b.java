package com.alipay.apmobilesecuritysdk.f;

import java.util.LinkedList;

public final class b
{
  private static b instance = new b();
  Thread workerThread = null;
  LinkedList<Runnable> taskQueue = new LinkedList<>();

  public static b a()
  {
    return instance;
  }

  // Drops the worker reference so the next submitted task starts a new thread.
  static Thread clearWorker(b executor)
  {
    executor.workerThread = null;
    return null;
  }

  /**
   * Queues the task and starts a worker only when none is running; the queue and the worker check
   * share this lock, so concurrent calls never start two workers.
   */
  public final synchronized void a(Runnable task)
  {
    this.taskQueue.add(task);
    if (this.workerThread == null)
    {
      this.workerThread = new Thread(new c(this));
      this.workerThread.start();
    }
  }
}
