/*
 * Holds the fixed Bluetooth LE UUIDs used to find GATT services, their characteristics and one
 * descriptor on the device. Each blank-line group starts with a service UUID and lists the
 * characteristic UUIDs that belong under it, so a characteristic is looked up on the service in
 * its own group. Every field is public static final, parsed once when the class loads and shared
 * by all callers.
 */
package com.evbezo.trek.ble;

import java.util.UUID;

public class BleConstants {
    /**
     * Built on the standard Bluetooth base UUID, so it is a 16-bit assigned number widened to the
     * 128-bit form that lookups compare against.
     */
    public final static UUID batteryServiceUUID =           UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB");            // OOB Battery service
    public final static UUID batteryCharUUID =              UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");            // OOB Battery char

    /**
     * Custom 128-bit service; the five characteristic UUIDs below it are read from this service,
     * not from the others.
     */
    public final static UUID trekInfoServiceUUID =          UUID.fromString("B080D9EB-726E-458F-824B-2FDE81B72584");
    public final static UUID tiDeviceInfoCharUUID =         UUID.fromString("08216769-A0D8-4DDC-88CA-CBCA6179F2F1");            // Trek bootloader device info
    public final static UUID tiTrekBloaderCharUUID =        UUID.fromString("CCC7728E-E2F3-4811-903B-BC38E3EB4886");
    public final static UUID tiDeviceStateCharUUID =        UUID.fromString("E170D0D5-D04A-407E-9FEA-AA6B11B40DA6");            // Trek device state
    public final static UUID tiOverCurrentCharUUID =        UUID.fromString("E5055CB2-4F22-11E8-9C2D-FA7AE01BBEBC");            // Trek current limiting characteristic
    public final static UUID tiCalibrationCharUUID =        UUID.fromString("E5054B32-4F22-11E8-9C2D-FA7AE01BBEBC");            // Trek current calibration characteristic

    public final static UUID trekButtonServiceUUID =        UUID.fromString("8A4590C7-6378-47CC-9492-51761FBA05DA");
    public final static UUID tbButtonCharUUID =             UUID.fromString("A8FC6784-FE06-4355-A39E-2411E23CE90D");

    /**
     * Groups three characteristic UUIDs under one custom service.
     */
    public final static UUID trekDataServiceUUID =          UUID.fromString("D6EE3FD4-9BD5-48D8-940F-A913971DADD8");
    public final static UUID tdLiveCharUUID =               UUID.fromString("90C22D8D-1CCF-48A2-9646-8FAC13BA9472");
    public final static UUID tdSimpleCharUUID =             UUID.fromString("8353FAE1-8A59-49CC-A4BA-F1BBA8706C39");
    public final static UUID tdNightCharUUID =              UUID.fromString("DA0FDCBC-D943-4669-81B4-60BEB8FDEC3B");

    public final static UUID trekStatusServiceUUID =        UUID.fromString("BDAA3336-ED09-4B11-B048-092A5723E7B6");
    public final static UUID tsHeartbeatCharUUID =          UUID.fromString("23515AEE-0DDB-4DD3-86C8-39675B779CCF");
    public final static UUID tsStepTriggerCharUUID =        UUID.fromString("676AD481-D48B-446E-A231-3161A87E4E9D");

    public final static UUID trekLedServiceUUID =           UUID.fromString("813B2F31-E460-475C-A654-16C3322BC81B");
    public final static UUID tlOnOffCharUUID =              UUID.fromString("3D1C3FD1-6607-43BE-97A1-BEB3B263F089");
    public final static UUID tlColorCharUUID =              UUID.fromString("B508E199-9715-4FBA-A829-1B4AEC443C2B");

    /**
     * Standard Client Characteristic Configuration descriptor, not a characteristic; under the
     * Bluetooth spec a client writes it on a characteristic to switch that characteristic's
     * notifications or indications on or off.
     */
    public final static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
}
