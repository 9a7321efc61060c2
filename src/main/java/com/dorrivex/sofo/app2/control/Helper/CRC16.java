/*
 * Computes a 16-bit CRC with polynomial 0x1021, initial value 0, most significant bit first and no
 * final XOR. ByteHelper uses it to close its packets.
 */
package com.dorrivex.sofo.app2.control.Helper;

/**
 * CRC16 校验和计算
 */
public class CRC16 {

    private static final int CRC_16_POLYNOMIALS = 0x1021;

    /**
     * 计算CRC16
     * @param bytes 要校验的数据
     * @return CRC16校验和
     */
    public static int check(byte[] bytes) {
        // Null or empty input gives 0, which is the same as the initial value.
        if (bytes == null || bytes.length == 0)
            return 0;
        int crc = 0x0000;
        for (int i = 0; i < bytes.length; i++)
            crc = calcByte(crc, bytes[i]);
        return crc;
    }

    //单个字节计算CRC16
    private static int calcByte(int crc, int b) {
        // A negative byte sign-extends and sets bits above 15. Those bits only move further left
        // and never reach the low 16 bits, and the final mask removes them.
        crc = crc ^ (b << 8);
        for (int i = 0; i < 8; i++)
            if ((crc & 0x8000) == 0x8000)
                crc = (crc << 1) ^ CRC_16_POLYNOMIALS;
            else
                crc = crc << 1;
        return crc & 0xFFFF;
    }
}
