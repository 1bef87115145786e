/*
 * Holds the settings the module shares: command and scan timeouts, the chunk size and RX/TX
 * characteristic UUIDs for each hardware type, and the commands each type accepts. HwTypes and
 * ErrorCodes are nested annotation types used only to group int constants, which are implicitly
 * public static final. The error codes fall into ranges: 1000 onward for BLE setup and input
 * checks, 2000 onward for response parsing and transaction timeouts, and 3000 onward for stack and
 * characteristic write status.
 */
package digital.moblab.rnble.interfaces;

import digital.moblab.rnble.enums.BleCommands;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public interface Constants {
    /* BLE Transaction Config */
    long BLE_CMD_TIMEOUT = 6000;
    long BLE_SCAN_TIMEOUT = 10000;

    /* HW Config */
    int STARLINK_CHUNK_SIZE  =  20;
    /**
     * Each hardware type has its own chunk size: 20 for Starlink and 228 for GV57.
     */
    int GV57_CHUNK_SIZE =  228;

    /* BLE Definitions */
    UUID STARLINK_RX_CHARACTERISTIC = UUID.fromString("52d8bc41-5e09-11ea-bc55-0242ac130003");
    UUID STARLINK_TX_CHARACTERISTIC = UUID.fromString("52d8bc42-5e09-11ea-bc55-0242ac130003");
    /**
     * The GV57 UUIDs have the same values as the Starlink ones, so both hardware types use the
     * same RX and TX characteristics.
     */
    UUID GV57_RX_CHARACTERISTIC = UUID.fromString("52d8bc41-5e09-11ea-bc55-0242ac130003");
    UUID GV57_TX_CHARACTERISTIC = UUID.fromString("52d8bc42-5e09-11ea-bc55-0242ac130003");

    /* BLE Command Definitions */
    List<BleCommands> SUPPORTED_STARLINK_COMMANDS = Arrays.asList(
            BleCommands.UNLOCK_DOORS,
            BleCommands.LOCK_DOORS,
            BleCommands.BLOCK_VEHICLE,
            BleCommands.UNBLOCK_VEHICLE,
            BleCommands.RESET,
            BleCommands.AUTHENTICATE,
            BleCommands.SET_KEYHOLDER_TAG_NUMBER,
            BleCommands.GET_CURRENT_STATUS,
            BleCommands.CHECK_KEYHOLDER_TAG_PRESENCE,
            BleCommands.SET_KEYHOLDER_BEHAVIOR,
            BleCommands.CLEAR_IMUI,
            BleCommands.UNLOCK_SUPER_SOCO_SEAT,
            BleCommands.GET_CANBUS_DATA
    );

    /**
     * GV57 accepts five commands. SEND_AT_COMMAND is the only command in this list that is not in
     * the Starlink list, and the Starlink list holds every other BleCommands constant.
     */
    List<BleCommands> SUPPORTED_GV57_COMMANDS = Arrays.asList(
            BleCommands.BLOCK_VEHICLE,
            BleCommands.UNBLOCK_VEHICLE,
            BleCommands.GET_CURRENT_STATUS,
            BleCommands.RESET,
            BleCommands.SEND_AT_COMMAND
    );

    /**
     * Only the numbers 5 and 6 matter here; an annotation type is used so the values sit under one
     * name.
     */
    @interface HwTypes {
        int STARLINK = 5;
        int GV57 = 6;
    }

    @interface ErrorCodes {
        /* BLE Errors */
        int EMPTY_BLE_UUID = 1000;
        int INVALID_HW_TYPE = 1001;
        int EMPTY_AUTH_PACKAGE = 1002;
        int EMPTY_USER_ID = 1003;
        int PERMISSIONS_NOT_GRANTED = 1004;
        int DEVICE_ALREADY_CONNECTED = 1005;
        int NO_DEVICE_CONNECTED = 1006;
        int SCANNING_IN_PROGRESS = 1007;
        int SCANNING_FAILED = 1008;
        int DEVICE_NOT_FOUND = 1009;
        int BLUETOOTH_DISABLED = 1010;
        int INVALID_MEMORY_ADDRESS = 1011;
        int INVALID_COMMAND = 1012;
        int UNSUPPORTED_COMMAND = 1013;

        /* Starlink Response Parser Errors */
        int RESPONSE_PARSING_ERROR = 2000;
        int TRANSACTION_TIMEOUT = 2001;

        /* Status */
        int BLE_STACK_ERROR = 3000;
        int CHARACTERISTIC_WRITE_ERROR = 3001;
    }
}
