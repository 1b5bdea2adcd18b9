/*
 * Pulls tasks from the executor's taskQueue one at a time and runs them on the current thread
 * until it finds the queue empty.
 */
package com.alipay.apmobilesecuritysdk.f;

/**
 * Worker of b: runs the queued tasks in order and, once the queue is empty, clears the worker under
 * the executor's lock so the next submitted task starts a new thread.
 */
final class c implements Runnable
{
  private final b executor;

  c(b executor)
  {
    this.executor = executor;
  }

  public final void run()
  {
    for (;;)
    {
      Runnable task;
      synchronized (this.executor)
      {
        task = this.executor.taskQueue.poll();
        if (task == null)
        {
          b.clearWorker(this.executor);
          return;
        }
      }
      // Tasks run outside the lock, and an Exception from one task is printed so the tasks after
      // it still run.
      try
      {
        task.run();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
}
