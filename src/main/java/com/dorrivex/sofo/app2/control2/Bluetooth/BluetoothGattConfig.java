package com.dorrivex.sofo.app2.control2.Bluetooth;

/**
 * Read by BluetoothManager.onServicesDiscovered. A negative serviceIndex counts from the end, so
 * -1 picks the last service.
 */
public class BluetoothGattConfig {

    /** 服务索引(负数为从后往前排序) **/
    public int serviceIndex = 0;
    /** 使用 writeCharacteristicUUID 与 readCharacteristicUUID 来初始化 **/
    public boolean isGetCharacteristicByUUID = false;
    /** 写Characteristic索引 **/
    public int writeCharacteristicIndex = 0;
    /** 读Characteristic索引 **/
    public int readCharacteristicIndex = 0;

    /**
     * 写Characteristic UUID
     * 需要设置 isGetCharacteristicByUUID = true
     **/
    public String writeCharacteristicUUID;
    /**
     * 读Characteristic UUID
     * 需要设置 isGetCharacteristicByUUID = true
     **/
    public String readCharacteristicUUID;
}
