/*
 * Bundles three public, mutable collections: a header map, a list of row maps with object values,
 * and a list of string-valued row maps.
 */
package com.evbezo.trek.ble;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirmwareContent {
    public Map<String, Object> header;
    public List<Map<String, Object>> rowData;
    public List<Map<String, String>> rowIdArray;

    /**
     * Starts every field as an empty collection, so callers can add entries right after
     * construction.
     */
    public FirmwareContent() {
        header      = new HashMap<>();
        rowData     = new ArrayList<>();
        rowIdArray  = new ArrayList<>();
    }
}
