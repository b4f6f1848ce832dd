package com.evbezo.trek.ble;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** The firmware image parser: the shipped image, and the files it refuses; and the bootloader packet's plain-sum checksum. */
@RunWith(RobolectricTestRunner.class)
public class OtaFileParserTest {

    private static FirmwareContent parse(String file) throws IOException {
        // The test files are hex text, so ASCII bytes suffice.
        return new OtaFileParser().parseFirmwareFile(new ByteArrayInputStream(file.getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void theShippedImageParsesIntoItsHeaderRowsAndArray() {
        FirmwareContent image = new OtaFileParser().parseFirmwareFile();
        assertEquals("1a2b3c4d", image.header.get(OtaConstants.SILICON_ID));
        assertEquals("00", image.header.get(OtaConstants.SILICON_REV));
        assertEquals(OtaConstants.CRC_16, image.header.get(OtaConstants.CHECKSUM_TYPE));
        assertEquals(4, image.rowData.size());
        assertEquals("0010", image.rowData.get(0).get(OtaConstants.ROW_NUMBER));
        assertEquals(128, ((List<?>) image.rowData.get(3).get(OtaConstants.DATA_ARRAY)).size());
        assertEquals(1, image.rowIdArray.size());
        assertEquals("4", image.rowIdArray.get(0).get(OtaConstants.ROW_COUNT));
    }

    @Test
    public void emptyAndMalformedFilesAreRefused() throws IOException {
        // An empty file gives null rather than an exception.
        assertNull(parse(""));
        // A header that is not 12 hex digits, or no rows after it.
        assertNull(parse("1A2B3C4D00\r\n:0000100001AAFF\r\n"));
        assertNull(parse("1A2B3C4D0001\r\n"));
        // A row whose length field disagrees with its data, or that is not hex.
        assertNull(parse("1A2B3C4D0001\r\n:0000100002AAFF\r\n"));
        assertNull(parse("1A2B3C4D0001\r\n:0000100001AXFF\r\n"));
        // The plain-sum checksum type leaves the CRC-16 key out.
        assertFalse(parse("1A2B3C4D0000\r\n:0000100001AAFF\r\n").header.containsKey(OtaConstants.CHECKSUM_TYPE));
    }

    @Test
    public void thePlainSumChecksumCountsBytesAsUnsigned() {
        // Building a packet needs no device, so both arguments can be null.
        OtaTrekDevice bootloader = new OtaTrekDevice(null, null);
        bootloader.setCheckSumType("checkSum");
        Map<String, Object> arrayId = new HashMap<>();
        arrayId.put("flashArrayID", "80");
        // 01 32 01 00 80 add up to 0xB4; its two's complement is 0xFF4C.
        assertArrayEquals(new byte[]{1, 0x32, 1, 0, (byte) 0x80, 0x4C, (byte) 0xFF, 0x17},
                bootloader.createCommandPacketWithCommand(OtaConstants.GET_FLASH_SIZE, 1, arrayId));
    }
}
