/*
 * Builds framed packets for a board. Each frame has start byte 0x55, a length byte, a group byte
 * and a command byte, then a header checksum. Optional little-endian start and end addresses
 * follow, then the data. A little-endian CRC16 of every earlier byte closes the frame. The class
 * also holds int and byte-array conversions that the frame builders use.
 */
package com.dorrivex.sofo.app2.control.Helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 字节数组辅助类
 */

public class ByteHelper {

    public static final byte START_CODE = (byte) 0x55;

    /**
     * A negative startAddress leaves out both address fields. Returns null only when writing to
     * the stream throws.
     */
    public static byte[] makeData(byte group, byte command, int startAddress, byte[] data) {

        // 7 counts start, length, group, command, header checksum and the two CRC bytes; the two
        // 4-byte addresses add 8. For example, startAddress 0 with 4 data bytes gives 15 + 4 = 19.
        int payloadDataLen = startAddress >= 0 ? 7 + 4 + 4 : 7;
        if (data != null)
            payloadDataLen += data.length;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(START_CODE);
            // write(int) keeps only the low 8 bits, so only totals up to 255 fit in this field.
            out.write(payloadDataLen);
            out.write(group);
            out.write(command);

            byte[] header = out.toByteArray();
            out.write(getHeaderChecksumByte(header));
            if (startAddress >= 0) {
                // The end address is inclusive; start 0 with 4 bytes gives end 3.
                int endAddress = startAddress + (data == null ? 0 : data.length) - 1;
                out.write(toByte(startAddress, true));
                out.write(toByte(endAddress, true));
            }
            if (data != null)
                out.write(data);

            byte[] payload = out.toByteArray();
            // The CRC is at most 0xFFFF, so only the two low bytes of the little-endian form are
            // sent, low byte first.
            byte[] payloadCheckBytes = ByteHelper.toByte(CRC16.check(payload), true);//封包校验码

            out.write(payloadCheckBytes[0]);
            out.write(payloadCheckBytes[1]);
            out.flush();

            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns the two's-complement negation of the byte sum, so the header plus this byte sums to
     * 0 mod 256. For example, 0x55+0x07+0x01+0x02 = 0x5F gives 0xA1, and 0x5F+0xA1 = 0x100.
     */
    private static byte getHeaderChecksumByte(byte[] data) {
        int sum = 0;
        for (int i = 0; i < data.length; i++)
            sum += data[i];

        sum = ~sum;
        sum++;

        return (byte) sum;

    }

    /**
     * Fixed frame with group 2, command 0 and no data, so the length is the constant 15 (7 + 8
     * address bytes).
     */
    public static byte[] getVerifyApImageCRC16(int startAddress, long endAddress) {

        ByteArrayOutputStream payload_stream = new ByteArrayOutputStream();
        try {
            payload_stream.write(START_CODE);

            payload_stream.write(15);
            payload_stream.write(2);
            payload_stream.write(0);//resv = 0

            byte[] header = payload_stream.toByteArray();
            byte headerCheckBytes = getHeaderChecksumByte(header);//头部校验码
            payload_stream.write(headerCheckBytes);

            payload_stream.write(toByte(startAddress, true));//起始位置
            // The long end address is narrowed to int, so only its low 32 bits are sent.
            payload_stream.write(toByte((int) endAddress, true));//结束位置

            byte[] payload = payload_stream.toByteArray();
            byte[] payloadCheckBytes = ByteHelper.toByte(CRC16.check(payload), true);
            payload_stream.write(payloadCheckBytes[0]);//校验码低字节
            payload_stream.write(payloadCheckBytes[1]);//校验码高字节
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                payload_stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return payload_stream.toByteArray();
    }


    /**
     * 组包验证（APP->板子）
     *
     * @return
     */
    public static byte[] getVerifyAPVersion(byte[] data, int startAddress) {
        // Gives the same layout as makeData with group 1, command 1 and a non-negative start
        // address. data must not be null.
        int lastAddress = startAddress + data.length - 1;
        int payloadLength = data.length + 15;
        ByteArrayOutputStream payload_stream = new ByteArrayOutputStream();
        try {
            payload_stream.write(START_CODE);
            payload_stream.write(payloadLength);
            payload_stream.write(1);
            payload_stream.write(1);

            byte[] header = payload_stream.toByteArray();
            payload_stream.write(getHeaderChecksumByte(header));

            payload_stream.write(toByte(startAddress, true));//起始位置
            payload_stream.write(toByte(lastAddress, true));//结束位置
            payload_stream.write(data);//发送的数据

            byte[] payload = payload_stream.toByteArray();
            byte[] payloadCheckBytes = ByteHelper.toByte(CRC16.check(payload), true);
            payload_stream.write(payloadCheckBytes[0]);//校验码低字节
            payload_stream.write(payloadCheckBytes[1]);//校验码高字节
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                payload_stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return payload_stream.toByteArray();
    }


    /**
     * 组包 APP->board
     *
     * @param data：包数据
     * @return
     */
    public static byte[] makeVerifyAPVersionPayload(String versionName, byte[] data) {
        // This address is written big-endian, while CRC and length are little-endian.
        int address = 0x08000000;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Each field here is 4 bytes long, so the 16-bit CRC takes two trailing zero bytes.
            out.write(ByteHelper.toByte(CRC16.check(data), true));//crc16校验码
            out.write(ByteHelper.toByte(data.length, true));//数据长度
            out.write(ByteHelper.toByte(address, false));//地址

            // getBytes() uses the platform default charset, and the name has no length prefix; the
            // four zero bytes written after it mark its end.
            out.write(versionName.getBytes());//文件名称

            out.write(ByteHelper.toByte(0, true));//结束数据
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return out.toByteArray();
    }

    //======================================以下是数据转换方法=======================================

    public static byte[] toByte(int number, boolean littleEndian) {
        // Little-endian puts the low byte first: 0x12345678 gives 78 56 34 12, and big-endian
        // gives 12 34 56 78.
        byte[] bytes = new byte[4];//int长度4个字节

        for (int i = 0; i < 4; i++) {
            // The multiplication binds before >>>, and & binds after it, so each step shifts by
            // index*8 and then masks to 8 bits.
            bytes[i] = (byte) (number >>> (littleEndian ? i : bytes.length - 1 - i) * 8 & 255);
        }
        return bytes;
    }

    /**
     * The one-argument form is big-endian.
     */
    public static byte[] toByte(int number) {
        return toByte(number, false);
    }


    /**
     * Null or empty input is returned as is. A start outside the array, or a non-positive count,
     * gives an empty array.
     */
    public static byte[] subArray(byte[] bytes, int startIndex, int byteCount) {
        if (bytes == null || bytes.length == 0)
            return bytes;
        if (startIndex < 0 || startIndex >= bytes.length || byteCount <= 0)
            return new byte[0];
        // The count is clipped to the bytes left: length 10, start 8 and count 5 give 2 bytes.
        byteCount = Math.min(bytes.length - startIndex, byteCount);
        if (byteCount <= 0)
            return new byte[0];
        byte[] result = new byte[byteCount];
        for (int i = 0; i < result.length; i++) {
            result[i] = bytes[startIndex];
            startIndex++;
        }
        return result;
    }

    /**
     * Copies from startIndex to the end of the array.
     */
    public static byte[] subArray(byte[] bytes, int startIndex) {
        return subArray(bytes, startIndex, bytes == null ? 0 : bytes.length);
    }

    /**
     * Reads up to four bytes big-endian, each taken as unsigned: {0x01, 0xFF} gives 511. Null or
     * empty gives 0.
     */
    public static int toInt(byte... byteArr) {
        if (byteArr == null || byteArr.length == 0)
            return 0;
        int result = 0;
        for (int j = 0; j < byteArr.length; j++)
            result += (byteArr[j] & 0xFF) << (byteArr.length - j - 1) * 8;
        return result;
    }

    /**
     * Prints the bytes to standard output as space-separated hex, such as "0x55 0x0F ".
     */
    public static void printByteArray(String name, byte[] bytes) {
        System.out.print(name + " = ");
        for (byte b : bytes) {
            System.out.printf("0x%02X ", b);
        }
        System.out.println();
    }
}
