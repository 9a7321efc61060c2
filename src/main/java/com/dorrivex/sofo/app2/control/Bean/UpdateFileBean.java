/*
 * Plain holder pairing an update's version string with its download link.
 */
package com.dorrivex.sofo.app2.control.Bean;

public class UpdateFileBean {
    public String version;
    /**
     * 下载地址
     */
    public String link;
}
