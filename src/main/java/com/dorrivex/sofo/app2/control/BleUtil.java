package com.dorrivex.sofo.app2.control;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 对于小端模式: 例如4B2109代表数字为0x09214B
 * 每个广播数据段结构由以下结构构成
 * 偏移：0 长度：1 字节 描述：数据长度（包括Elemant Type） 单位：byte
 * 偏移：1 长度：1 字节 描述：广播数据元素类型单位：byte Byte Value Raw Data类型相关解释 0x01 Flag数据 定义了BLE通信的功能属性
 * 0x02 部分16bit UUID 所有支持的16bit UUID的列表 0x03 完整16bit UUID 所有支持的16bit UUID的列表 0x04 部分32bit UUID 所有支持的32bit UUID的列表 0x05
 * 完整32bit UUID 所有支持的32bit UUID的列表 0x06 部分128bit UUID 所有支持的128bit UUID的列表 0x07 完整128bit UUID 所有支持的128bit
 * UUID的列表 0xFF 厂商定制类型 制造商常用来作为提供特殊广播信息
 * <p/>
 * 偏移：2 长度：maxlen=31 Byte 描述：广播数据 单位：byte
 */
public final class BleUtil {
    private static final String TAG = "BleUtil";

    /**
     * Walks the advertising payload as length-type-data records. It collects 16-bit and 128-bit
     * service UUIDs and the complete local name. Null input gives an empty list and a null name.
     */
    public static BleAdvertisedData parseAdertisedData(byte[] advertisedData) {
        List<UUID> uuids = new ArrayList<UUID>();
        String name = null;
        if (advertisedData == null) {
            return new BleAdvertisedData(uuids, name);
        }

        ByteBuffer buffer = ByteBuffer.wrap(advertisedData).order(ByteOrder.LITTLE_ENDIAN);
        // 每次修改buffer的position
        while (buffer.remaining() > 2) {
            int length = buffer.get() & 0xFF;
            // A zero length marks the padding after the last record. A length past the end of the
            // buffer means a truncated record, and parsing stops there.
            if (length == 0)
                break;
            if (length > buffer.remaining())
                break;
            byte type = buffer.get();
            // The length byte counts the type byte, so the data is one byte shorter.
            int dataLength = length - 1;
            switch (type) {
                case 0x02:
                case 0x03: // 16bit uuid
                    while (dataLength >= 2) {
                        // Example: the bytes 03 03 0F 18 give length 3 and one 16-bit value,
                        // 0x180F, which becomes "0000180f-0000-1000-8000-00805f9b34fb".
                        uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", buffer.getShort())));
                        dataLength -= 2;
                    }
                    ((Buffer) buffer).position(buffer.position() + dataLength);
                    break;
                case 0x06:
                case 0x07: // 128bit uuid
                    while (dataLength >= 16) {
                        // In little-endian order the low 64 bits come first.
                        long lsb = buffer.getLong();
                        long msb = buffer.getLong();
                        uuids.add(new UUID(msb, lsb));
                        dataLength -= 16;
                    }
                    ((Buffer) buffer).position(buffer.position() + dataLength);
                    break;
                case 0x09:
                    // 完整名称
                    byte[] nameBytes = new byte[dataLength];
                    buffer.get(nameBytes);
                    try {
                        name = new String(nameBytes, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    // 跳过此段数据
                    ((Buffer) buffer).position(buffer.position() + dataLength);
                    break;
            }
        }
        return new BleAdvertisedData(uuids, name);
    }

}
