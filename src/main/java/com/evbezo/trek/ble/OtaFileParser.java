/*
 * Reads a bootloader firmware image as ASCII text lines and turns it into a FirmwareContent made
 * of header fields, one map per data row, and a row count per array id. parseFirmwareFile() opens
 * the bundled raw resource and passes the stream to the package-level overload. That overload
 * trims lines, drops blank ones, strips colons, checks the first line as the hex header and each
 * later line as a hex row. Each row is cut at fixed offsets by parseRowDataString, and any
 * malformed line makes the whole parse return null.
 */
package com.evbezo.trek.ble;

import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.util.Log;

import com.evbezo.trek.R;
import com.evbezo.trek.TrekApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.evbezo.trek.ble.OtaConstants.ARRAY_ID;
import static com.evbezo.trek.ble.OtaConstants.CHECKSUM_OTA;
import static com.evbezo.trek.ble.OtaConstants.CHECKSUM_TYPE;
import static com.evbezo.trek.ble.OtaConstants.CRC_16;
import static com.evbezo.trek.ble.OtaConstants.DATA_ARRAY;
import static com.evbezo.trek.ble.OtaConstants.DATA_LENGTH;
import static com.evbezo.trek.ble.OtaConstants.FILE_HEADER_MAX_LENGTH;
import static com.evbezo.trek.ble.OtaConstants.ROW_COUNT;
import static com.evbezo.trek.ble.OtaConstants.ROW_ID;
import static com.evbezo.trek.ble.OtaConstants.ROW_NUMBER;
import static com.evbezo.trek.ble.OtaConstants.SILICON_ID;
import static com.evbezo.trek.ble.OtaConstants.SILICON_REV;

public class OtaFileParser {
    private static final String TAG = OtaFileParser.class.getSimpleName();
    private FirmwareContent firmwareContent;

    private void LogDebugMessage(String message) {

        Log.d(TAG, message);
    }

    private void LogErrMessage(String message) {

        Log.e(TAG, message);
    }

    public OtaFileParser() {
        firmwareContent = new FirmwareContent();
    }

    /**
     * Blank lines are dropped before colons are stripped, so a line of only colons survives as an
     * empty string and is later rejected by the header or row length checks.
     */
    private List<String> removeEmptyRowsAndJunkDataFromArray(List<String> FilesRows) {
        List<String> parsedFileRows = new ArrayList<>();
        for (String row : FilesRows) {
            // if empty, then remove item
            if (!row.equals(""))
                parsedFileRows.add((row.replaceAll("([:]+)", "")));          // else strip ':' characters from the row
        }
        return parsedFileRows;
    }

    /**
     * Parses base 16 with no length limit, and non-hex text throws NumberFormatException, so
     * callers check the text is hex first.
     */
    public long getLongFromHexString(String HexValue) {
        return Long.parseLong(HexValue, 16);
    }

    /**
     * Sums the first length bytes as unsigned values, walking back from index length-1; for
     * example, bytes {0x01, 0xFF} with length 2 give 1 + 255 = 256, and a length of zero gives 0.
     */
    public static int calculateCheckSumVerifyRow(int length, byte[] rowDataArray) {
        int checkSum = 0;
        while (length > 0) {
            checkSum = checkSum + (rowDataArray[--length] & 0xff);
        }
        return checkSum;
    }

    /**
     * Row layout by character offset: 0-1 array id, 2-5 row number, 6-9 declared byte count, then
     * data, then the last two characters as the checksum. For example, "00" "0010" "0003" "AABBCC"
     * "7F" gives three data bytes, which matches the count 0x0003; a mismatch returns null.
     */
    @Nullable
    private Map<String, Object> parseRowDataString(String fileArrayRow) {
        Map<String, Object> rowDataMap = new HashMap<>();
        rowDataMap.put(ARRAY_ID, fileArrayRow.substring(0, 2));
        rowDataMap.put(ROW_NUMBER, fileArrayRow.substring(2, 6));
        rowDataMap.put(DATA_LENGTH, fileArrayRow.substring(6, 10));

        // With the caller's 12-character minimum, the data may be empty, which is accepted only
        // when the declared count is zero.
        String rowDataString = fileArrayRow.substring(10, fileArrayRow.length() - 2);
        long dataLengthLong = getLongFromHexString(rowDataMap.get(DATA_LENGTH).toString());

        //check if parsed data matches expected data length.
        int dataLength = rowDataString.length() / 2;
        if (dataLengthLong != dataLength) {
            return null;
        }

        List<String> dataArray = new ArrayList<>();
        for (int i = 0; i < rowDataString.length(); i += 2) {
            dataArray.add(rowDataString.substring(i, i + 2));
        }
        rowDataMap.put(DATA_ARRAY, dataArray);
        rowDataMap.put(CHECKSUM_OTA, fileArrayRow.substring(fileArrayRow.length() - 2));

        return rowDataMap;
    }

    /**
     * Parses the firmware image the app ships (a .cyacd bootloader file in res/raw).
     * @return FirmwareContent - its header, rows and arrays; null when the file is missing, empty or malformed.
     */
    @Nullable
    public FirmwareContent parseFirmwareFile() {
        // try-with-resources closes the stream, and a missing resource or read error is logged and
        // turned into null.
        try (InputStream in = TrekApplication.getContext().getResources().openRawResource(R.raw.trek_1_5_0)) {
            return parseFirmwareFile(in);
        } catch (Resources.NotFoundException | IOException ex) {
            LogErrMessage(OtaConstants.invalidFile);
            return null;
        }
    }

    /**
     * Reads the whole stream but does not close it, so the caller owns the stream.
     */
    @Nullable
    FirmwareContent parseFirmwareFile(InputStream in) throws IOException {
        List<String> fileRows = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            fileRows.add(line.trim());
        }
        List<String> rows = removeEmptyRowsAndJunkDataFromArray(fileRows);
        if (rows.isEmpty()) {
            LogErrMessage(OtaConstants.fileEmpty);
            return null;
        }

        // Header: silicon id (8 hex), silicon revision (2 hex), checksum type (2 hex: 00 sum, 01 CRC-16).
        String header = rows.remove(0);
        // The header must be exactly FILE_HEADER_MAX_LENGTH hex characters with at least one row
        // after it, so a file with only a header is rejected.
        if (header.length() != FILE_HEADER_MAX_LENGTH || !header.matches("[0-9A-Fa-f]+") || rows.isEmpty()) {
            LogErrMessage(OtaConstants.dataFormatInvalid);
            return null;
        }
        // A fresh object is needed; otherwise rows from an earlier parse would be appended to this
        // one.
        firmwareContent = new FirmwareContent();
        firmwareContent.header.put(SILICON_ID, header.substring(0, 8).toLowerCase(Locale.US));
        firmwareContent.header.put(SILICON_REV, header.substring(8, 10).toLowerCase(Locale.US));
        // Only type 1 sets CHECKSUM_TYPE, and any other value leaves the key absent.
        if (getLongFromHexString(header.substring(10, 12)) == 1) {
            firmwareContent.header.put(CHECKSUM_TYPE, CRC_16);
        }

        // Rows: array id, row number, data length, data, row checksum.
        Map<String, Integer> rowCounts = new LinkedHashMap<>();
        for (String row : rows) {
            // The length and hex test comes first because parseRowDataString takes fixed
            // substrings that need at least 12 characters.
            Map<String, Object> rowData = row.length() >= 12 && row.matches("[0-9A-Fa-f]+") ? parseRowDataString(row) : null;
            if (rowData == null) {
                LogErrMessage(OtaConstants.dataFormatInvalid);
                return null;
            }
            firmwareContent.rowData.add(rowData);
            String arrayId = rowData.get(ARRAY_ID).toString();
            // LinkedHashMap keeps ids in first-seen order and counts rows whether or not they are
            // contiguous; for example, ids 00, 00, 01, 00 give 00→3 and 01→1.
            rowCounts.put(arrayId, rowCounts.containsKey(arrayId) ? rowCounts.get(arrayId) + 1 : 1);
        }
        // Adds one ROW_ID/ROW_COUNT map per array, with the count stored as a decimal string.
        for (Map.Entry<String, Integer> array : rowCounts.entrySet()) {
            Map<String, String> rowId = new HashMap<>();
            rowId.put(ROW_ID, array.getKey());
            rowId.put(ROW_COUNT, String.valueOf(array.getValue()));
            firmwareContent.rowIdArray.add(rowId);
        }
        LogDebugMessage("Parsed " + firmwareContent.rowData.size() + " rows.");
        return firmwareContent;
    }
}
