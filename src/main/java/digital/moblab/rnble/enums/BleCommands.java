/*
 * Pairs each BLE command with a fixed integer code, and getCmdByCode turns such a code back into
 * its constant.
 */
package digital.moblab.rnble.enums;

public enum BleCommands {
    UNLOCK_DOORS(1),
    LOCK_DOORS(2),
    BLOCK_VEHICLE(5),
    UNBLOCK_VEHICLE(6),
    RESET(7),
    AUTHENTICATE(21),
    SET_KEYHOLDER_TAG_NUMBER(22),
    GET_CURRENT_STATUS(23),
    CHECK_KEYHOLDER_TAG_PRESENCE(24),
    SET_KEYHOLDER_BEHAVIOR(25),
    CLEAR_IMUI(26),
    UNLOCK_SUPER_SOCO_SEAT(27),
    GET_CANBUS_DATA(28),
    SEND_AT_COMMAND(29);

    private final int code;

    private BleCommands(int code) {
        this.code = code;
    }

    /**
     * Scans values() in declaration order and returns the first match; a code with no constant,
     * such as 3 or 4, yields null, so callers must check for it.
     */
    public static BleCommands getCmdByCode(int code) {
        for (BleCommands cmd : BleCommands.values()) {
            if (cmd.code == code) {
                return cmd;
            }
        }
        return null;
    }
}
