/*
 * Sleeps without throwing; on interrupt it restores the thread's interrupt flag and returns early.
 */
package com.dorrivex.sofo.app2.control.Helper;

/**
 * 线程辅助类
 */
public class ThreadHelper {

    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
