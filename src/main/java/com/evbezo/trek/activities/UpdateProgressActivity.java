/*
 * Drives a firmware upload as a chain of commands, where each device reply triggers the next
 * write. The activity binds BleService and registers as its OTA listener; once the OTA device is
 * connected it enables notifications, parses the firmware file and sends ENTER_BOOTLOADER. Each
 * reply arrives in otaUpdateHandler, which checks the silicon ID, selects the flash array, sends
 * each row in chunks, programs and verifies it, then checks the whole application and exits the
 * bootloader. The shared fields currentIndex, currentArrayId, currentRowNumber and
 * currentRowDataArray hold the position between replies. An error only changes the title and sends
 * nothing further, which stops the chain.
 */
package com.evbezo.trek.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evbezo.trek.R;
import com.evbezo.trek.ble.BleService;
import com.evbezo.trek.ble.FirmwareContent;
import com.evbezo.trek.ble.OtaConstants;
import com.evbezo.trek.ble.OtaFileParser;
import com.evbezo.trek.ble.OtaServiceListener;
import com.evbezo.trek.ble.OtaTrekDevice;
import com.evbezo.trek.enumerations.PopupNextPage;
import com.evbezo.trek.enumerations.PopupType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UpdateProgressActivity extends AppCompatActivity implements OtaServiceListener {
    private static final String TAG = UpdateProgressActivity.class.getSimpleName();
    private ProgressBar pbRunProgress;
    private RelativeLayout rlProgressBlock;
    private Button btnProgress;
    private TextView tvTitle;
    private ServiceConnection serviceConnection;
    private BleService bleService;
    private OtaTrekDevice otaTrekDevice;
    /**
     * Becomes true only in onServiceConnected, so onDestroy unbinds only a binding that actually
     * connected.
     */
    private boolean serviceBound = false;
    /**
     * Set when the device reports a valid application, just before EXIT_BOOTLOADER, so
     * otaConnectionState can tell a finished upload's disconnect from an unexpected one.
     */
    private boolean isOtaDone;

    /**
     * Parsed file header; the keys read here are CheckSumType, SiliconID and SiliconRev.
     */
    public Map<String, Object> fileHeaderDictionary;
    /**
     * One map per flash row, with hex-string values under ArrayID, RowNumber, DataArray, CheckSum
     * and DataLength; it stays null until a parse succeeds, which onResume relies on.
     */
    public List<Map<String, Object>> firmwareRowDataArray;
    private final OtaFileParser otaFileParser = new OtaFileParser();

    /**
     * Row number of the current row, decoded from its hex RowNumber; it is sent again with
     * PROGRAM_ROW and VERIFY_ROW.
     */
    public int currentRowNumber = 0;
    /**
     * Index into firmwareRowDataArray; it advances only after a row verifies, and it is also the
     * progress value.
     */
    public int currentIndex = 0;
    /**
     * Array ID last sent with GET_FLASH_SIZE; a row whose ArrayID differs must first resend it.
     */
    public String currentArrayId = "";
    /**
     * The current row map's own DataArray list, not a copy, so sent chunks are removed from the
     * parsed row itself.
     */
    public ArrayList<String> currentRowDataArray;

    /**
     * Counts parse starts; after an unexpected disconnect it only decides which message is logged.
     */
    private int otaAttempt;

    private void LogMessage(String msg) {
        Log.d(TAG, msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isOtaDone = false;
        otaAttempt = 0;
        setContentView(R.layout.activity_update_progress);
        initializeUI();

        // Posted so it runs after layout, because setupProgressBar places the button using view
        // widths and X positions, which are zero before measurement.
        rlProgressBlock.post(new Runnable() {
            @Override
            public void run() {
                setupProgressBar(0);
            }
        });
        tvTitle.setText(R.string.update_progress);

        // Create the service connection to this activity
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bleService = ((BleService.BleServiceBinder) binder).getService();
                // Routes OTA connection and command-reply callbacks to this activity.
                bleService.setOtaServiceListener(UpdateProgressActivity.this);
                serviceBound = true;

                // Get an instance of the current TrekDevice
                if(!bleService.isOtaConnected()) {
                    Intent popupIntent = new Intent(UpdateProgressActivity.this, PopupActivity.class);
                    popupIntent.putExtra("popupType", PopupType.ERROR);
                    popupIntent.putExtra("popupNext", PopupNextPage.HOME);
                    popupIntent.putExtra("popupHeader", getString(R.string.header_disconnect));
                    popupIntent.putExtra("popupBody", getString(R.string.body_disconnect));
                    startActivity(popupIntent);
                } else {
                    // Reuses the connection callback so the connected path stores the device,
                    // enables notifications and starts parsing.
                    otaConnectionState(bleService.getOtaTrekDevice(), true);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };
        Intent intent = new Intent(this, BleService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; the device is only known once
        // onServiceConnected runs.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogMessage("onResume called.");
        // otaTrekDevice is first set from the service connection, so this branch only matters for
        // a resume after the device is known but no file has been parsed yet.
        if(otaTrekDevice != null && firmwareRowDataArray == null) { // not while an update runs
            startParsingFirmwareFile();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogMessage("onDestroy called.");
        if(serviceBound) {
            unbindService(serviceConnection);
        }
    }

    @Override
    public void onBackPressed() {
        // Don't go back
    }

    private void initializeUI() {
        tvTitle = findViewById(R.id.title_label);
        btnProgress = findViewById(R.id.btn_trek_progress);
        pbRunProgress = findViewById(R.id.pb_run_progress);
        rlProgressBlock = findViewById(R.id.rl_progress_block);
        // Stretches the bar vertically to three times its height.
        pbRunProgress.setScaleY(3f);
    }

    // Implement the progress bar
    private void setupProgressBar(int progress) {

        // With parsed rows, progress counts finished rows; the button is centred over the fill
        // point at barX − buttonWidth/2 + barWidth × fraction. For example, 10 of 50 rows gives a
        // fraction of 0.2 and the label "20%". The float cast is needed, because integer division
        // would give 0 until the last row.
        if(firmwareRowDataArray != null && firmwareRowDataArray.size() > 0) {
            pbRunProgress.setProgress(progress);
            float fractionProgressBar = (float) progress / (firmwareRowDataArray.size());
            btnProgress.setX(pbRunProgress.getX() - (btnProgress.getWidth() / 2) + (pbRunProgress.getWidth() * fractionProgressBar));
            btnProgress.setText(String.format(Locale.US, "%d%%", (int)(fractionProgressBar * 100)));
        } else {
            // There's an issue with parsing the firmware file. Show an arbitrary progress.
            LogMessage("Use arbitrary progress.");
            // Without rows, progress is read as a percentage out of 100.
            pbRunProgress.setProgress(progress);
            float pFraction = progress / 100f;
            btnProgress.setX(pbRunProgress.getX() - (btnProgress.getWidth() / 2) + (pbRunProgress.getWidth() * pFraction));
            btnProgress.setText(String.format(Locale.US, "%d%%", (int)(pFraction * 100)));
        }
    }

    private void startParsingFirmwareFile() {
        LogMessage("Initiate OTA.");
        // Each call, including every reconnect, counts as one attempt and resets the bar to zero.
        otaAttempt++;
        setupProgressBar(0);

        // Parse firmware
        FirmwareContent firmwareContent = otaFileParser.parseFirmwareFile();
        // All four checks must pass; otherwise nothing is sent to the device and the screen stays
        // at 0%.
        if(firmwareContent != null && !firmwareContent.header.isEmpty() && firmwareContent.rowIdArray.size() > 0 && firmwareContent.rowData.size() > 0) {
            // Successfully parse the firmware
            fileHeaderDictionary = firmwareContent.header;
            firmwareRowDataArray = firmwareContent.rowData;
            // The bar's maximum is the row count, so setProgress(currentIndex) fills the bar
            // exactly after the last row.
            pbRunProgress.setMax(firmwareRowDataArray.size());
            initializeFileTransfer();
        } else {
            // Couldn't successfully parse the firmware file.
            LogMessage("Image didn't get parsed correctly.");
        }
    }

    private void initializeFileTransfer() {
        // Resetting the index restarts the upload from the first row whenever the file is parsed
        // again.
        currentIndex = 0;
        LogMessage("Initialize file transfer.");
        if(otaTrekDevice != null) {
            LogMessage("Enter bootloader");

            // Initialize the checksum type.
            if(fileHeaderDictionary.get("CheckSumType") != null && otaTrekDevice != null) {
                otaTrekDevice.setCheckSumType("crc_16");
            } else {
                otaTrekDevice.setCheckSumType("checkSum");
            }

            // ENTER_BOOTLOADER carries no payload; its reply comes back through otaUpdateHandler,
            // which continues the chain.
            byte[] enterBootBuffer = otaTrekDevice.createCommandPacketWithCommand(OtaConstants.ENTER_BOOTLOADER, 0, null);
            otaTrekDevice.writeValueToCharacteristicWithData(enterBootBuffer, OtaConstants.ENTER_BOOTLOADER);
        } else {
            // The device session somehow gets lost.
            LogMessage("Ota trek device is null.");
        }
    }

    private void handleError(int commandCode) {
        // Code −1 marks a row number outside the device's reported range; the other codes are the
        // command whose reply failed.
        LogMessage("Handle error for command code: " + commandCode);
        // Change title text and color.
        tvTitle.setText(R.string.title_error);
        tvTitle.setBackgroundResource(R.color.dynoOrange);
    }

    /**
     * Uses two passes per array change. If the row's ArrayID differs from currentArrayId, only
     * GET_FLASH_SIZE with the new ID is sent. Its reply calls this method again, which then finds
     * the IDs equal and moves on to the row.
     */
    private void writeFirmWareFileDataAtCurrentIndex() {
        if(firmwareRowDataArray != null && firmwareRowDataArray.size() > currentIndex && otaTrekDevice != null) {
            Map<String, Object> currentRow = firmwareRowDataArray.get(currentIndex);

            // Check the array Id of the current row with the last used.
            if(!currentRow.get("ArrayID").equals(currentArrayId)) {
                // ArrayIDs differ. Set the new array ID first.
                Map<String, Object> dataPacketMap = new HashMap<>();
                dataPacketMap.put("flashArrayID", currentRow.get("ArrayID"));
                byte[] writeArrayIdBuffer = otaTrekDevice.createCommandPacketWithCommand(OtaConstants.GET_FLASH_SIZE, 1, dataPacketMap);
                otaTrekDevice.writeValueToCharacteristicWithData(writeArrayIdBuffer, OtaConstants.GET_FLASH_SIZE);
                currentArrayId = currentRow.get("ArrayID").toString();
            } else {
                // Get the current row number.
                currentRowNumber = (int)otaFileParser.getLongFromHexString(currentRow.get("RowNumber").toString());

                // Make sure current row number is within the range reported
                if((currentRowNumber >= otaTrekDevice.getStartRowNumber()) && (currentRowNumber <= otaTrekDevice.getEndRowNumber())) {
                    currentRowDataArray = (ArrayList<String>) currentRow.get("DataArray");
                    // Begin writing row data bytes
                    writeCurrentRowDataArrayAtCurrentIndex();
                } else {
                    // Current row number is not in range. Abort
                    handleError(-1);
                }
            }
        }
    }

    /**
     * Sends one row in pieces. While more than MAX_DATA_SIZE entries remain, the first
     * MAX_DATA_SIZE go out as SEND_DATA, and each successful reply calls this method again. The
     * remainder goes out with PROGRAM_ROW, whose length adds 3 for the array ID and row number
     * that VERIFY_ROW also sends with length 3. With a limit of 100, a 250-entry row goes out as
     * 100, 100, then PROGRAM_ROW carrying 50 entries with length 53.
     */
    private void writeCurrentRowDataArrayAtCurrentIndex() {
        // write current row data array
        if(firmwareRowDataArray != null && firmwareRowDataArray.size() > currentIndex && otaTrekDevice != null) {
            Map<String, Object> currentRow = firmwareRowDataArray.get(currentIndex);

            // Breaking up current row data into packets
            // This happens when the row data is too big for a single packet
            if(currentRowDataArray.size() > OtaConstants.MAX_DATA_SIZE) {
                Map<String, Object> dataPacket = new HashMap<>();
                // The sublist is copied before the clear below, because subList is a view and
                // clearing it would empty the packet's data too.
                dataPacket.put("rowData", new ArrayList<String>(currentRowDataArray.subList(0, OtaConstants.MAX_DATA_SIZE)));
                byte[] dataPacketBuffer = otaTrekDevice.createCommandPacketWithCommand(OtaConstants.SEND_DATA, OtaConstants.MAX_DATA_SIZE, dataPacket);
                otaTrekDevice.writeValueToCharacteristicWithData(dataPacketBuffer, OtaConstants.SEND_DATA);
                currentRowDataArray.subList(0, OtaConstants.MAX_DATA_SIZE).clear();
            } else {
                // Write row data directly
                Map<String, Object> dataRowMap = new HashMap<>();
                dataRowMap.put("flashArrayID", currentRow.get("ArrayID"));
                dataRowMap.put("flashRowNumber", currentRowNumber);
                dataRowMap.put("rowData", currentRowDataArray);
                byte[] dataRowBuffer = otaTrekDevice.createCommandPacketWithCommand(OtaConstants.PROGRAM_ROW, (currentRowDataArray.size() + 3), dataRowMap);
                otaTrekDevice.writeValueToCharacteristicWithData(dataRowBuffer, OtaConstants.PROGRAM_ROW);
            }
        }
    }

    /**
     * Handles the reply to the command that just finished and writes the next one. Every branch
     * needs the header, the rows and the device to be present; otherwise the general error path
     * runs.
     */
    private void handleResponseFromCharacteristicForCommand(int commandCode) {

        if(fileHeaderDictionary != null && firmwareRowDataArray != null && otaTrekDevice != null) {
            if(commandCode == OtaConstants.ENTER_BOOTLOADER) {
                // Verify silicon ID and revision
                if(fileHeaderDictionary.get("SiliconID").equals(otaTrekDevice.getSiliconIdString()) && fileHeaderDictionary.get("SiliconRev").equals(otaTrekDevice.getSiliconRevString())) {
                    // Start writing the first array
                    Map<String, Object> currentRow = firmwareRowDataArray.get(currentIndex);

                    Map<String, Object> dataPacketMap = new HashMap<>();
                    dataPacketMap.put("flashArrayID", currentRow.get("ArrayID") != null ? currentRow.get("ArrayID") : "");
                    byte[] writeArrayIdBuffer = otaTrekDevice.createCommandPacketWithCommand(OtaConstants.GET_FLASH_SIZE, 1, dataPacketMap);
                    // Recording the ID here lets the GET_FLASH_SIZE reply go straight to the first
                    // row instead of resending the ID.
                    currentArrayId = currentRow.get("ArrayID").toString();
                    otaTrekDevice.writeValueToCharacteristicWithData(writeArrayIdBuffer, OtaConstants.GET_FLASH_SIZE);
                } else {
                    // Chip ID does not match.
                    handleError(commandCode);
                }

            } else if(commandCode == OtaConstants.GET_FLASH_SIZE) {
                // finished writing the array.
                writeFirmWareFileDataAtCurrentIndex();
            } else if(commandCode == OtaConstants.SEND_DATA) {
                // During writing the array row data in chunk sizes..

                if(otaTrekDevice.isWritePacketDataSuccess()) {
                    // write current row data array again.
                    writeCurrentRowDataArrayAtCurrentIndex();
                } else {
                    // A failed chunk stops the row; remaining chunks stay in currentRowDataArray.
                    handleError(commandCode);
                }
            } else if(commandCode == OtaConstants.PROGRAM_ROW) {
                // During writing the full row data
                if(otaTrekDevice.isWriteRowDataSuccess()) {
                    //Program data row
                    Map<String, Object> currentRow = firmwareRowDataArray.get(currentIndex);
                    // After a successful program, VERIFY_ROW asks the device for the row's
                    // checksum, carrying only the array ID and row number.
                    Map<String, Object> dataRowMap = new HashMap<>();
                    dataRowMap.put("flashArrayID", currentRow.get("ArrayID"));
                    dataRowMap.put("flashRowNumber", currentRowNumber);
                    byte[] dataRowBuffer = otaTrekDevice.createCommandPacketWithCommand(OtaConstants.VERIFY_ROW, 3, dataRowMap);
                    otaTrekDevice.writeValueToCharacteristicWithData(dataRowBuffer, OtaConstants.VERIFY_ROW);
                } else {
                    handleError(commandCode);
                }
            } else if(commandCode == OtaConstants.VERIFY_ROW) {
                // During the verification
                Map<String, Object> currentRow = firmwareRowDataArray.get(currentIndex);

                long checkSumFileByte = otaFileParser.getLongFromHexString(currentRow.get("CheckSum").toString());
                long arrayIdByte = otaFileParser.getLongFromHexString(currentRow.get("ArrayID").toString());
                // RowNumber must have at least four hex digits; the first two become the high byte
                // and the next two the low byte, so "0012" gives 0x00 and 0x12.
                long rowNumberHigh = otaFileParser.getLongFromHexString(currentRow.get("RowNumber").toString().substring(0, 2));
                long rowNumberLow = otaFileParser.getLongFromHexString(currentRow.get("RowNumber").toString().substring(2, 4));
                long dataLengthLow = otaFileParser.getLongFromHexString(currentRow.get("DataLength").toString());
                // DataLength is split into low and high bytes by the byte casts below: 0x0100
                // gives a low byte of 0x00 and a high byte of 0x01.
                long dataLengthHigh = dataLengthLow >> 8;

                byte[] currentRowData = new byte[]{
                        (byte) checkSumFileByte,
                        (byte) arrayIdByte,
                        (byte) rowNumberHigh,
                        (byte) rowNumberLow,
                        (byte) dataLengthLow,
                        (byte) dataLengthHigh
                };

                // Checksum over these six header bytes, which is compared with the value the
                // device reported.
                long calculatedCheckSum = OtaFileParser.calculateCheckSumVerifyRow(currentRowData.length, currentRowData);

                // Only the low 8 bits of each checksum are compared.
                if((calculatedCheckSum & 0xFF) == (otaTrekDevice.getCheckSum() & 0xFF)) {
                    // Row verification is good.
                    currentIndex++;
                    // The index is advanced before the progress update, so the bar shows rows
                    // already verified.
                    setupProgressBar(currentIndex);

                    // The next row goes through writeFirmWareFileDataAtCurrentIndex, so a new
                    // ArrayID triggers GET_FLASH_SIZE first.
                    if(currentIndex < firmwareRowDataArray.size()) {
                        // Write the next array
                        writeFirmWareFileDataAtCurrentIndex();
                    } else {
                        // Verification done.
                        byte[] applicationCheckSumBuffer = otaTrekDevice.createCommandPacketWithCommand(OtaConstants.VERIFY_CHECKSUM, 0, null);
                        // After the last row, the device is asked to check the whole application.
                        otaTrekDevice.writeValueToCharacteristicWithData(applicationCheckSumBuffer, OtaConstants.VERIFY_CHECKSUM);
                    }
                } else {
                    // Row verification failed
                    handleError(commandCode);
                }
            } else if(commandCode == OtaConstants.VERIFY_CHECKSUM) {
                // All verification is good. Exit the bootloader

                if(otaTrekDevice.isApplicationValid()) {
                    // Application is valid
                    isOtaDone = true;
                    // isOtaDone is already true when this is sent, so a later disconnect opens the
                    // done screen instead of the error path.
                    byte[] exitBootLoaderBuffer = otaTrekDevice.createCommandPacketWithCommand(OtaConstants.EXIT_BOOTLOADER, 0, null);
                    otaTrekDevice.writeValueToCharacteristicWithData(exitBootLoaderBuffer, OtaConstants.EXIT_BOOTLOADER);
                } else {
                    // Application is not valid
                    handleError(commandCode);
                }
            } else {
                // Unidentified command code
                LogMessage("Unidentified command code of " + commandCode);
                // An unknown code also stops the chain.
                handleError(commandCode);
            }
        } else {
            // HandleError for general error
            handleError(commandCode);
        }
    }

    @Override
    public void otaConnectionState(OtaTrekDevice trekDevice, boolean isConnected) {
        // Title changes are posted to the UI thread, because this callback is not only reached
        // from onServiceConnected.
        if(isConnected) {
            otaTrekDevice = trekDevice;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvTitle.setText(R.string.update_progress);
                    tvTitle.setBackgroundResource(R.color.pageBackground);
                }
            });
            if(otaTrekDevice != null) {
                LogMessage("Enable notification for the ota device.");
                otaTrekDevice.enableNotification(true);
            }
            // Each connect parses again and restarts from row 0, sending ENTER_BOOTLOADER once the
            // parse succeeds.
            startParsingFirmwareFile();
        } else {
            // The ota device is disconnected

            if(isOtaDone) {

                LogMessage("Bootloader disconnected due to completion.");
                Intent popup = new Intent(this, DoneActivity.class);
                popup.putExtra("doneHeader", getString(R.string.done_ota_title));
                popup.putExtra("doneBody", getString(R.string.done_ota_body));
                popup.putExtra("popupNext", PopupNextPage.HOME);
                startActivity(popup);

            } else {
                LogMessage("Bootloader disconnected unexpectedly. Try to connect to the same device.");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvTitle.setText(R.string.title_error);
                        tvTitle.setBackgroundResource(R.color.dynoOrange);
                    }
                });

                // Below three attempts a reconnect message is logged; otherwise the
                // maximum-attempts message is logged.
                if(otaAttempt < 3) {
                    LogMessage("Trek disconnected unexpectedly. Reconnecting.");
                } else {
                    LogMessage("You've reached the maximum attempt to update your device. Please contact support@vendor.example for more help.");
                }
            }
        }
    }

    @Override
    public void otaUpdateHandler(boolean isSuccess, int commandCode) {
        // Dispatches on the command code alone; the success checks are read from the device object
        // inside the handler.
        handleResponseFromCharacteristicForCommand(commandCode);
    }
}
