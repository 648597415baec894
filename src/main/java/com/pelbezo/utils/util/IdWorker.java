/*
 * Builds text IDs from a prefix, the current time as yyyyMMddHHmmss and a two-digit random number;
 * main starts 1000 threads that each call all three builders.
 */
package com.pelbezo.utils.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.springframework.stereotype.Service;

/**
 * ID生成器
 */
@Service
public class IdWorker implements Runnable{
	
	public synchronized static String gethouseId(){
		System.out.println("gethouseId开始");
		 SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		 System.out.println("gethouseId结束");
		// Math.random() is in [0,1), so (r*9+1)*10 is in [10,100) and the cast gives 10 to 99,
		// e.g. r=0.5 gives 55; the result is FY- plus 14 digits plus 2.
		return "FY-"+dateFormat.format(new Date())+(int)((Math.random()*9+1)*10);
	}
	public synchronized static String getCustomersId(){
		System.out.println("getCustomersId开始");
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		System.out.println("getCustomersId结束");
		return "KY-"+dateFormat.format(new Date())+(int)((Math.random()*9+1)*10);
		}
	public synchronized static String getFormId(){
		System.out.println("getFormId开始");
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		System.out.println("getFormId结束");
		return "FORM-"+dateFormat.format(new Date())+(int)((Math.random()*9+1)*10);
		}
	public void run() {
		IdWorker.gethouseId();
		IdWorker.getCustomersId();
		IdWorker.getFormId();
	}
	 public static void main(String[] args) {
		for (int i = 0; i < 1000; i++) {
			Thread thread = new Thread(new IdWorker());
			thread.start();
		}
		 
	}
}
