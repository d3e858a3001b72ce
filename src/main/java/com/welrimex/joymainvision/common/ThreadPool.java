/*
 * Runs download jobs on a fixed pool of five threads; further jobs wait in the executor's queue
 * until a thread is free.
 */
package com.welrimex.joymainvision.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 自定义的线程池,保证线程不多于5个
 */
public class ThreadPool {

	private static ExecutorService es = Executors.newFixedThreadPool(5);
	
	public static void execute(Runnable runnable){
		es.execute(runnable);
	}
}
