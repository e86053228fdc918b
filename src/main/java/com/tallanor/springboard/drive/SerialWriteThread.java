/*
 * Runs one background thread that writes queued byte requests to one of several serial ports and
 * waits for each reply before the next write. The sendRequest methods mark the writer busy, queue
 * the request and wake the thread. The run loop drains the queue in order, writes each request
 * younger than five seconds, then waits until setBusy(false) clears the writing flag. Without a
 * reply within the request's timeout, it resends up to retryCount times and then posts a message
 * with what 84 to the Handler.
 */
package com.tallanor.springboard.drive;

import android.os.Handler;
import android.os.Message;

import android_serialport_api.SerialPortController;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.tallanor.springboard.engine.Logger2;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class SerialWriteThread extends Thread {

	private volatile boolean							running			= true;
	/**
	 * Set on enqueue and cleared by setBusy(false), a failed write or a reply timeout; together
	 * with queued it drives isBusy.
	 */
	private volatile boolean							busy			= false;
	private volatile boolean							writing			= false;
	private volatile boolean							queued			= false;// 队列中是否有数据在
	private volatile boolean							retrying		= false;
	/**
	 * Set by enqueue under this object's lock, so a request that arrives after the queue was
	 * drained keeps the loop from waiting.
	 */
	private volatile boolean							pending			= false;// 是否有新的任务来临
	private volatile boolean							enabled			= false;
	/**
	 * Number of resends after the first timeout; with 0, failure is reported as soon as the
	 * timeout passes.
	 */
	private volatile int								retryCount		= 0;
	private volatile long								timeoutMillis	= 600;// 600ms
	private volatile WriteRequest						current			= null;
	/**
	 * Last request handed to enqueue; the sendRequest methods refill it in place only while isBusy
	 * is false.
	 */
	private volatile WriteRequest						next			= null;
	private volatile CopyOnWriteArrayList< WriteRequest >	queue			= new CopyOnWriteArrayList<>();
	/**
	 * Reused buffer that snapshotQueue refills, so the loop iterates a copy while it removes
	 * entries from queue.
	 */
	private volatile CopyOnWriteArrayList< WriteRequest >	snapshot		= new CopyOnWriteArrayList<>();
	private Handler										handler			= null;

	public SerialWriteThread() {
		super();
		this.setName( "WriteThread" );// 写线程
	}

	/**
	 * 设置接收消息的Handler
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setRetryCount(int retry) {
		this.retryCount = retry;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Reports the busy flag, not whether the thread's loop is alive.
	 */
	public boolean isRunning() {
		return busy;
	}

	public boolean isBusy() {
		return busy || queued;// 任务中或有任务在等待执行
	}

	/**
	 * Clearing busy also clears writing, which is how a reply ends the run loop's wait for the
	 * current request.
	 */
	public void setBusy(boolean busy) {
		this.busy = busy;
		if (!busy) {// 板子状态空闲时
			writing = false;
		}
	}

	/**
	 * A request counts as expired 5000 ms after enqueue stamped its time. Expired requests are
	 * skipped and no longer resent, and null never counts as expired.
	 */
	public boolean isTimedOut(WriteRequest req) {
		if (req == null) {
			return false;
		}
		return (System.currentTimeMillis() - req.getTime()) > 5000;
	}

	/**
	 * 启动写线程
	 * */
	public void startWriter() {
		this.running = true;
		synchronized (this) {
			notify();
		}
		// Thread.start throws on a second call, so startWriter may run only once per instance.
		this.start();// 开始线程
	}

	/**
	 * 任务入队
	 */
	private void enqueue(WriteRequest item) {
		// Busy is raised before queuing, so the next sendRequest already sees isBusy true and
		// allocates a fresh request. The run loop holds the queue lock while it drains the queue
		// and waits for replies, so this call blocks until that pass ends.
		busy = true;// 入队即标记为忙
		synchronized (queue) {
			item.setTime( System.currentTimeMillis() );
			queue.add( item );
		}
		synchronized (this) {// 同步唤醒
			pending = true;
			notify();
		}
	}

	private boolean writeData(int portType, byte[] message, boolean holdOn) {
		boolean res = false;
		if ( message == null ) {
			Logger2.getInstance().logError( "WriteThread", "writeData data is null" );
			return res;
		}
		try {
			// Stays true after a successful write until setBusy(false) clears it. The run loop
			// waits on this flag for the reply. A portType other than 1 to 4, 6 or 7 writes nothing
			// but still returns true.
			writing = true;// 开始写入
			if (1 == portType)
				SerialPortController.getInstance().writeDataImmediately( message );
			else if (2 == portType)
				SerialPortController.getInstance().writeDataImmediatelyNew( message );
			else if (3 == portType)
				SerialPortController.getInstance().writeDataImmediatelyThird( message );
			else if (4 == portType)
				SerialPortController.getInstance().writeDataImmediatelyFourth( message );
			else if (6 == portType)
				SerialPortController.getInstance().writeDataImmediatelyMDB( message );
			else if (7 == portType)
				SerialPortController.getInstance().writeDataDgtDsp( message );
			res = true;
		} catch ( Exception ex ) {
			// Clearing writing here ends the run loop's reply wait at once.
			writing = false;
			busy = false;// 写入异常 ，也把busy清除为false,不然一直在同步等待
			Logger2.getInstance().logError( "WriteThread", "writeData e: " + ex );
		}
		return res;
	}

	/**
	 * 发送写入请求
	 */
	public void sendRequest(int portType, int cmdType, long milli, final byte[] msg, boolean holdon) {
		if ( msg == null ) {
			return;
		}

		/* 写入请求 排队 */
		// One WriteRequest object is reused while the writer is idle; a request sent while another
		// is queued or awaits its reply gets its own, so neither overwrites the other.
		if ( next == null || isBusy() ) {
			next = new WriteRequest( portType, cmdType, -1, milli, msg, holdon );
		} else {// 有请求在，清空,重用请求
			next.reset();
			next.set( portType, cmdType, -1, milli, msg, holdon );
		}
		enqueue( next );
	}

	public void sendRequest(int portType, int cmdType, long milli, final byte[] msg, boolean holdon, DriveCommand cmd) {
		if ( msg == null ) {
			return;
		}

		/* 写入请求 排队 */
		if ( next == null || isBusy() ) {
			next = new WriteRequest( portType, cmdType, -1, milli, msg, holdon, cmd );
		} else {// 有请求在，清空,重用请求
			next.reset();
			next.set( portType, cmdType, -1, milli, msg, holdon, cmd );
		}
		enqueue( next );
	}

	public void sendRequestWithId(int portType, int cmdType, int boardid, long milli, final byte[] msg) {
		if ( msg == null ) {
			return;
		}

		/* 写入请求 排队 */
		if ( next == null || isBusy() ) {
			next = new WriteRequest( portType, cmdType, boardid, milli, msg, false );
		} else {// 有请求在，清空,重用请求
			next.reset();
			next.set( portType, cmdType, boardid, milli, msg, false );
		}
		enqueue( next );
	}

	/**
	 * An interrupt is printed and swallowed, so the sleep may end early and the loop goes on.
	 */
	private void sleepQuietly(long milli) {
		try {
			sleep( milli );
		} catch ( InterruptedException e ) {
			ThrowableExtension.printStackTrace( e );
		}
	}

	/**
	 * Clears and refills the shared snapshot from the queue, so every call returns the same list
	 * object.
	 */
	private CopyOnWriteArrayList< WriteRequest > snapshotQueue() {
		snapshot.clear();
		if (queue == null) {
			return snapshot;
		}
		Iterator< WriteRequest > iterator = queue.iterator();
		while ( iterator.hasNext() ) {
			snapshot.add( iterator.next() );
		}
		return snapshot;
	}

	private boolean isOlderThanOneSecond(final long time) {
		return Math.abs( System.currentTimeMillis() - time ) > 1000;
	}

	private boolean isOlderThan(final long time, long milli) {
		return Math.abs( System.currentTimeMillis() - time ) > milli;
	}

	/**
	 * Does nothing without a Handler; with clear_pre_msg it first drops queued messages of the
	 * same what. The loop always passes false.
	 */
	private void sendMessage(boolean clear_pre_msg, int what, int arg1, int arg2, Object obj) {
		if ( handler == null ) {// 无接收端不发送消息
			return;
		}
		if ( clear_pre_msg ) {
			handler.removeMessages( what );// 清除之前同类消息
		}
		final Message msg = handler.obtainMessage();
		msg.what = what;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.obj = obj;
		handler.sendMessage( msg );
	}

	@Override
	public void run() {
		super.run();

		while (this.running) {// 一直运行,直到退出

			synchronized (queue) {
				// Repeats until the queue is empty, so requests left queued in one pass because a
				// reply was still pending are taken up in the next.
				while (queue.size() > 0) {// 队列中有任务时依次处理

					final CopyOnWriteArrayList< WriteRequest > snap = snapshotQueue();// 依次执行

					WriteRequest req;

					if (!queued) {// 标记队列中有任务在执行
						queued = true;
					}

					Iterator< WriteRequest > iterator = snap.iterator();
					while ( iterator.hasNext() ) {
						req = iterator.next();

						// While an earlier write still awaits its reply, this request is neither
						// written nor removed; it stays queued for the next pass.
						if (!writing) {// 写入状态时，不触发写操作

							long write_start = System.currentTimeMillis();
							while ( retrying ) {// 重试模式

								if (!writing) {
									if ( current != null ) {
										// 启动写入命令
										writeData( current.getPortType(), current.getData(), current.isHoldOn() );
										sleepQuietly( 100 );
									} else {
										retrying = false;
										sleepQuietly( 5 );
									}
								}

								final long start = System.currentTimeMillis();
								while ( writing ) {
									sleepQuietly( 5 );// 等待回复
									if ( isOlderThan( start, current.getTimeout() ) ) {
										// 超时

										for (int i = 0; i < retryCount; i++) {
											sleepQuietly( 5 );
											if (!writing) {
												break;
											}

											if (!isTimedOut( current )) {// 板子未回复 那么重发
												writeData( current.getPortType(), current.getData(), current.isHoldOn() );
												sleepQuietly( 300 );// 等待写入结束
											}
										}
										if ( writing ) {// 指令重发后等待回复 未果
											writing = false;// 标记可以写入下一条命令
											busy = false;// 写入超时也释放忙状态
											if ( req.getCommand() == null ) {
												sendMessage( false, 84, current.getArg1(), current.getArg2(), null );
											} else {
												Logger2.getInstance().logInfo( "WriteThread", "run 1 receive time out currentTimeMillis: " + System.currentTimeMillis() );
												sendMessage( false, 84, current.getArg1(), current.getArg2(), new DriveCommand( current.getCommand() ) );
											}
										}
									}
								}
								if ( isOlderThanOneSecond( write_start ) ) {
									retrying = false;
								}
							}

							// A request older than five seconds is dropped unwritten, with current
							// set to null.
							if (!isTimedOut( req )) {// 请求未过期则执行

								current = req;

								// 启动写入命令
								writeData( req.getPortType(), req.getData(), current.isHoldOn() );
								sleepQuietly( 100 );// 等待写入结束
							} else {
								current = null;
							}

							// Removal happens whether or not the request was written, so an
							// expired request is simply discarded.
							try {
								queue.remove( req );// 移除已处理的请求
								snap.remove( req );// 从快照中也移除
							} catch ( Exception e ) {
								// ignore
							}

						}

						final long write_req_start = System.currentTimeMillis();
						// Polls every 5 ms until setBusy(false) or a failed write clears writing.
						// After req.getTimeout() ms it resends up to retryCount times, 300 ms
						// apart, and stops early on a reply or once the request is five seconds
						// old. With timeout 600 and retryCount 2, failure is reported about 600 +
						// 2 × 305 = 1210 ms after the wait began.
						while ( writing ) {// 等待回复
							sleepQuietly( 5 );
							if ( isOlderThan( write_req_start, req.getTimeout() ) ) {
								for ( int retry = 0; retry < retryCount; retry++ ) {
									sleepQuietly( 5 );
									if (!writing) {
										break;
									}

									if (!isTimedOut( req )) {// 板子未回复 那么重发
										writeData( req.getPortType(), req.getData(), current.isHoldOn() );
										sleepQuietly( 300 );// 等待写入结束
									}
								}


								// Giving up clears writing and busy so the next request can go
								// out. It reports the request's arg1 and arg2, with a copy of its
								// command when it has one.
								if ( writing ) {// 指令重发后等待回复 未果
									writing = false;// 标记可以写入下一条命令
									busy = false;// 写入超时也释放忙状态
									if ( req.getCommand() == null ) {
										sendMessage( false, 84, req.getArg1(), req.getArg2(), null );
									} else {
										Logger2.getInstance().logInfo( "WriteThread", "run 2 receive time out currentTimeMillis: " + System.currentTimeMillis() );
										sendMessage( false, 84, req.getArg1(), req.getArg2(), new DriveCommand( req.getCommand() ) );
									}
								}
							}
						}
					}

					queued = false;// 标记队列中的请求已处理完毕
				}

				// Cleared under the queue lock, which enqueue also needs, so a request that
				// arrives meanwhile sets pending again only after this point and the wait below is
				// skipped.
				pending = false;
			}

			synchronized (this) {// 静止时挂起
				try {
					// Waits only when nothing new arrived; the notify in enqueue ends the wait.
					if (!pending) {// 没有新的请求时等待
						wait();// 静止等待中
					}
				} catch ( InterruptedException e ) {
					ThrowableExtension.printStackTrace( e );
				}
			}
		}
	}
}
