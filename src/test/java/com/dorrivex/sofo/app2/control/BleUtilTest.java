/*
 * Feeds raw advertisement bytes to BleUtil.parseAdertisedData and reads the private uuids list
 * through reflection. Each element is a length byte, a type byte and length-1 data bytes; the
 * tests use type 0x03 for 16-bit UUIDs, 0x07 for 128-bit UUIDs and 0x09 for the name.
 */
package com.dorrivex.sofo.app2.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

public class BleUtilTest {

    @SuppressWarnings("unchecked")
    private static List<UUID> uuids(BleAdvertisedData data) throws Exception {
        Field uuids = BleAdvertisedData.class.getDeclaredField("uuids");
        uuids.setAccessible(true);
        return (List<UUID>) uuids.get(data);
    }

    private static UUID uuid16(String hex) {
        // Puts a 16-bit UUID into the Bluetooth base UUID, e.g. "fff0" gives
        // 0000fff0-0000-1000-8000-00805f9b34fb.
        return UUID.fromString("0000" + hex + "-0000-1000-8000-00805f9b34fb");
    }

    @Test
    public void readsTheUuidsAndTheName() throws Exception {
        BleAdvertisedData data = BleUtil.parseAdertisedData(new byte[]{
                2, 0x01, 0x06,
                5, 0x03, (byte) 0xF0, (byte) 0xFF, 0x0D, 0x18,
                17, 0x07, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
                5, 0x09, 'S', 'O', 'F', 'O',
                0, 0, 0});
        assertEquals("SOFO", data.getName());
        // Both sizes are little endian: F0 FF reads as fff0, and bytes 0 to 15 reversed give
        // 0f0e0d0c-...-0100.
        assertEquals(List.of(uuid16("fff0"), uuid16("180d"), UUID.fromString("0f0e0d0c-0b0a-0908-0706-050403020100")),
                uuids(data));
    }

    @Test
    public void stopsAtATruncatedElement() throws Exception {
        // The name element claims 8 bytes after its type but only 3 remain, so parsing stops there
        // with no name, while the UUID read before it stays.
        BleAdvertisedData data = BleUtil.parseAdertisedData(new byte[]{3, 0x03, 0x0D, 0x18, 9, 0x09, 'S', 'O', 'F'});
        assertNull(data.getName());
        assertEquals(List.of(uuid16("180d")), uuids(data));
    }
}
