/*
 * Both public methods wrap the task in a CallbackRunnable and append it to a queue guarded by
 * lock. The worker thread started in the constructor polls that queue in FIFO order.
 * executeAndWait also blocks its caller on a semaphore that the task's completion callback
 * releases.
 */
package com.ixrora.video360editor.common;

import android.util.Log;

import com.ixrora.video360editor.util.AppUtils;

import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.Semaphore;

/**
 * Runs queued tasks one after another on a single named worker thread,
 * so they are not racing against each others
 */
public class TaskManager {

	private Queue<Runnable> taskQueue;
	private final Object lock = new Object();
	private boolean stopped = false;
	private String threadName;

	public TaskManager(String threadName) {
		this.threadName = threadName;
		taskQueue = new LinkedList<Runnable>();
		startThread();
	}

	public void executeAndWait(Runnable task){
		final Semaphore semaphore = new Semaphore(0);

		enqueue(new CallbackRunnable(task, new CompletionCallback(){
			@Override
			public void onComplete(){
				semaphore.release();
			}
		}));

		try{
			// Returns only after the worker has run the task, so it must not be called from a task
			// already running on this manager's thread, which would then wait on itself.
			semaphore.acquire();
		}catch (InterruptedException e){
			AppUtils.logAndThrow(e.getMessage());
		}
	}

	public void execute(Runnable task) {
		enqueue(new CallbackRunnable(task, new CompletionCallback() {
			@Override
			public void onComplete() {

			}
		}));
	}

	private void enqueue(Runnable task) {
		synchronized (lock) {
			taskQueue.add(task);
			lock.notifyAll();
		}
	}

	private void startThread() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				processQueue();
			}
		});
		thread.setName(threadName);
		thread.start();
	}

	private void processQueue() {

		while (!stopped) {
			try {
				Runnable task = null;
				synchronized (lock) {
					// The wait is not in a loop; if it wakes with the queue still empty, poll
					// returns null and the null check below skips the turn.
					if (taskQueue.isEmpty()) {
						lock.wait();
					}
					try {
						task = taskQueue.poll();
					} catch (NoSuchElementException e) {
						Log.e("TaskManager", "multithreading error with task queue");
					}
				}

				if (task != null) {
					// Runs outside the lock so other threads can keep enqueuing while a task is
					// running.
					task.run();
				}
			} catch (InterruptedException e) {
				AppUtils.logAndThrow(e.getMessage());
			}
		}
	}
}
