/*
 * Pairs a list of service UUIDs with a device name, both set once by the constructor; only the
 * name has a getter.
 */
package com.dorrivex.sofo.app2.control;

import java.util.List;
import java.util.UUID;

/**
 * 广播数据解析结果：服务UUID列表 + 设备名称
 */
public class BleAdvertisedData {
    private List<UUID> uuids;
    private String name;

    public BleAdvertisedData(List<UUID> uuids, String name) {
        this.uuids = uuids;
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
