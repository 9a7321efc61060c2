/*
 * Checks the firmware frame builders against one shared envelope check. The `body` helper
 * validates every byte around a frame's payload and returns the payload, so each test only
 * compares the payload with a little-endian buffer built by hand. The fixed command frames and the
 * CRC check value go through the same envelope.
 */
package com.dorrivex.sofo.app2.control.Helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dorrivex.sofo.app2.control.Bluetooth.MassageCommand;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** The firmware frames: 0x55, length, group, command, header checksum, from, to, data, CRC16 (low byte first). */
public class ByteHelperTest {
    /**
     * The payload for data frames and the image whose CRC goes into the version frame. It is 16
     * bytes long.
     */
    private static final byte[] BIN = "a firmware image".getBytes();

    /** checks the frame's envelope and returns what it carries after the header */
    private static byte[] body(int group, int command, byte[] frame) {
        assertEquals(0x55, frame[0]);
        // The length byte counts the whole frame, from the 0x55 through both CRC bytes, so a frame
        // can be at most 255 bytes.
        assertEquals(frame.length, frame[1] & 0xFF);
        assertEquals(group, frame[2]);
        assertEquals(command, frame[3]);
        // The five header bytes must sum to zero modulo 256. If the first four sum to 0x5A, byte 4
        // must be 0xA6.
        assertEquals(0, (byte) (frame[0] + frame[1] + frame[2] + frame[3] + frame[4]));
        // The CRC covers everything before its own two bytes, header included.
        int crc = CRC16.check(Arrays.copyOf(frame, frame.length - 2));
        assertArrayEquals(new byte[]{(byte) crc, (byte) (crc >> 8)}, Arrays.copyOfRange(frame, frame.length - 2, frame.length));
        return Arrays.copyOfRange(frame, 5, frame.length - 2);
    }

    /**
     * Payload fields other than the version frame's tail are little-endian ints.
     */
    private static ByteBuffer le(int capacity) {
        return ByteBuffer.allocate(capacity).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void crc16IsTheOneOfTheChairsFixedFrames() {
        // 0x31C3 is the standard check value of CRC-16/XMODEM over "123456789".
        assertEquals(0x31C3, CRC16.check("123456789".getBytes())); // CRC-16/XMODEM
        for (MassageCommand command : MassageCommand.values())
            body(command.getValue()[2], command.getValue()[3], command.getValue());
    }

    @Test
    public void makeDataCarriesFromToAndTheData() {
        // The "to" field is the inclusive end address: 0x2C40 + 16 - 1 = 0x2C4F, so the payload is
        // 8 + 16 = 24 bytes.
        byte[] frame = ByteHelper.makeData((byte) 1, (byte) 1, 0x2C40, BIN);
        assertArrayEquals(le(8 + BIN.length).putInt(0x2C40).putInt(0x2C40 + BIN.length - 1).put(BIN).array(),
                body(1, 1, frame));
    }

    @Test
    public void verifyApImageCarriesTheStartAndTheLength() {
        assertArrayEquals(le(8).putInt(0x2C00).putInt(300).array(), body(2, 0, ByteHelper.getVerifyApImageCRC16(0x2C00, 300)));
    }

    @Test
    public void verifyApVersionCarriesTheImagesCrc16LengthAndVersion() {
        byte[] frame = ByteHelper.getVerifyAPVersion(ByteHelper.makeVerifyAPVersionPayload("V1.2", BIN), 0x2800);
        // The 20 bytes after from/to give to = 0x2800 + 20 - 1 = 0x2813. The CRC and length are
        // little-endian; the byte order switches to big-endian for the last three fields.
        assertArrayEquals(le(28).putInt(0x2800).putInt(0x2813).putInt(CRC16.check(BIN)).putInt(BIN.length)
                .order(ByteOrder.BIG_ENDIAN).putInt(0x08000000).put("V1.2".getBytes()).putInt(0).array(), body(1, 1, frame));
    }
}
