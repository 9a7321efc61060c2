/*
 * Plain holder that pairs a version string with a link string, both public fields.
 */
package com.dorrivex.sofo.app2.control2.Bean;

public class UpdateFileBean {
    public String version;

    public String link;
}
