package com.evbezo.trek.ble;

import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.evbezo.trek.ble.OtaConstants.ARRAY_ID;
import static com.evbezo.trek.ble.OtaConstants.CHECKSUM_OTA;
import static com.evbezo.trek.ble.OtaConstants.DATA_ARRAY;
import static com.evbezo.trek.ble.OtaConstants.DATA_LENGTH;
import static com.evbezo.trek.ble.OtaConstants.ROW_NUMBER;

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

    private List<String> removeEmptyRowsAndJunkDataFromArray(List<String> FilesRows) {
        List<String> parsedFileRows = new ArrayList<>();
        for (String row : FilesRows) {
            // if empty, then remove item
            if (!row.equals(""))
                parsedFileRows.add((row.replaceAll("([:]+)", "")));          // else strip ':' characters from the row
        }
        return parsedFileRows;
    }

    public long getLongFromHexString(String HexValue) {
        return Long.parseLong(HexValue, 16);
    }

    public static int calculateCheckSumVerifyRow(int length, byte[] rowDataArray) {
        int checkSum = 0;
        while (length > 0) {
            checkSum = checkSum + (rowDataArray[--length] & 0xff);
        }
        return checkSum;
    }

    @Nullable
    private Map<String, Object> parseRowDataString(String fileArrayRow) {
        Map<String, Object> rowDateMap = new HashMap<>();
        rowDateMap.put(ARRAY_ID, fileArrayRow.substring(0, 2));
        rowDateMap.put(ROW_NUMBER, fileArrayRow.substring(2, 6));
        rowDateMap.put(DATA_LENGTH, fileArrayRow.substring(6, 10));

        String rowDataString = fileArrayRow.substring(10, fileArrayRow.length() - 2);
        long dataLengthLong = getLongFromHexString(rowDateMap.get(DATA_LENGTH).toString());

        //check if parsed data matches expected data length.
        int dataLength = rowDataString.length() / 2;
        if (dataLengthLong != dataLength) {
            return null;
        }

        List<String> dataArray = new ArrayList<>();
        for (int i = 0; i < rowDataString.length(); i += 2) {
            dataArray.add(rowDataString.substring(i, i + 2));
        }
        rowDateMap.put(DATA_ARRAY, dataArray);
        rowDateMap.put(CHECKSUM_OTA, fileArrayRow.substring(fileArrayRow.length() - 2));

        return rowDateMap;
    }

    @Nullable
    public FirmwareContent parseFirmwareFile() {
        return null;
    }
}
