/*
 * Drives a GV57 device through two characteristics of one GATT service: requests are written as
 * text to RX in fixed-size chunks, and replies arrive as notifications on TX. After discovery it
 * enables TX notifications by writing the configuration descriptor, and that descriptor write
 * triggers the authentication message. A request is validated, arms a timeout tied to the current
 * transactionId and writes its first chunk; each successful write callback then sends the next
 * queued chunk. Notification fragments are joined until the text ends in }}, then parsed to answer
 * the pending callback. Address reads and writes are rejected as unsupported.
 */
package digital.moblab.rnble.devices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.Callback;

import digital.moblab.rnble.RNBleModule;
import digital.moblab.rnble.enums.BleCommands;
import digital.moblab.rnble.interfaces.Constants;
import digital.moblab.rnble.interfaces.Constants.ErrorCodes;
import digital.moblab.rnble.utils.Protocol;
import digital.moblab.rnble.utils.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class GV57Device extends DefaultDevice {
    /**
     * Chunks of the current message still to be sent. writeCharacteristic fills it, and each
     * successful onCharacteristicWrite removes one.
     */
    private final List<byte[]> writeQueue = new ArrayList<>();
    private String currentTXResponse = "";

    public GV57Device(Context context, BluetoothDevice bleDevice, RNBleModule baseModule) {
        super(context, bleDevice, baseModule);

        baseModule.log("Initialized GV57 device");
    }

    @Override
    public void sendCommand(int command, String message, Callback callback) {
        super.sendCommand(command, message, callback);
        BleCommands bleComm = BleCommands.getCmdByCode(command);
        String writeData;

        // Unknown codes and codes outside the GV57 set fail with different errors, and both fail
        // before any timer is armed.
        if (bleComm == null) {
            this.invokeCallback(Response.asJS(null, ErrorCodes.INVALID_COMMAND));
            return;
        }

        if (!Constants.SUPPORTED_GV57_COMMANDS.contains(bleComm)) {
            this.invokeCallback(Response.asJS(null, ErrorCodes.UNSUPPORTED_COMMAND));
            return;
        }

        writeData = Protocol.cmdCtrlCommand(command, message, this.userId);
        if (writeData == null) {
            this.invokeCallback(Response.asJS(null, ErrorCodes.INVALID_COMMAND));
            return;
        }

        // Armed before writing, so whichever comes first (a reply, a write error or the timer)
        // answers the callback, and the others find the slot empty.
        this.scheduleTimeout();

        if (!writeCharacteristic(this.bleCharacteristicRX, writeData)) {
            this.invokeCallback(Response.asJS(null, ErrorCodes.CHARACTERISTIC_WRITE_ERROR));
        }
    }

    @Override
    public void sendRawCommand(String message, Callback callback) {
        super.sendRawCommand(message, callback);
        // Skips the supported-command check and builds the payload with the fixed code 29.
        String writeData = Protocol.cmdCtrlCommand(29, message, this.userId);
        if (writeData == null) {
            this.invokeCallback(Response.asJS(null, ErrorCodes.INVALID_COMMAND));
            return;
        }

        this.scheduleTimeout();

        if (!writeCharacteristic(this.bleCharacteristicRX, writeData)) {
            this.invokeCallback(Response.asJS(null, ErrorCodes.CHARACTERISTIC_WRITE_ERROR));
        }
    }

    @Override
    public void readAddress(int address, Callback callback) {
        super.readAddress(address, callback);
        this.invokeCallback(Response.asJS(null, ErrorCodes.UNSUPPORTED_COMMAND));
    }

    @Override
    public void writeAddress(int address, String message, Callback callback) {
        super.writeAddress(address, message, callback);
        this.invokeCallback(Response.asJS(null, ErrorCodes.UNSUPPORTED_COMMAND));
    }

    /**
     * Strips every backslash, appends CRLF, encodes with the platform default charset and splits
     * the bytes into chunks of GV57_CHUNK_SIZE. With a chunk size of 20, a 45-byte message yields
     * chunks of 20, 20 and 5 bytes: the first is written now and the other two wait in writeQueue.
     * Returns false when encoding fails or the first write is refused; in the second case the
     * queue is emptied first. It is synchronized with the GATT callbacks, so the queue is not
     * drained while it is being filled.
     */
    public synchronized boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, String message) {
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        message = message.replace("\\", "");
        message = message + "\r\n";

        byte[] data;
        try {
            data = message.getBytes();
        } catch (Exception e) {
            return false;
        }

        int chunkSize = Constants.GV57_CHUNK_SIZE;
        int dataSize = chunkSize;
        int dataRemaining = data.length;

        List<byte[]> dataList = new ArrayList<>();

        // Split the payload into chunks; the first is written now, the rest are queued
        for (int i = 0; i < data.length;) {
            // The last chunk takes whatever remains, so no chunk is empty and no copy runs past
            // the end of the data.
            dataSize = dataRemaining > chunkSize ? chunkSize : dataRemaining;

            dataList.add(Arrays.copyOfRange(data, i, i + dataSize));

            i += dataSize;
            dataRemaining -= dataSize;
        }

        characteristic.setValue(dataList.get(0));

        dataList.remove(0);

        writeQueue.addAll(dataList);

        if (!this.bleGatt.writeCharacteristic(characteristic)) {
            writeQueue.clear();
            return false;
        }
        return true;
    }

    @Override
    public synchronized void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        // Fragments are appended as text read from offset 0, and the buffer counts as a complete
        // reply only when it ends in }}. For example, the fragments {"cmdctrl":{"error":0 and }}
        // complete on the second.
        String update = characteristic.getStringValue(0);

        this.currentTXResponse += update;

        if (update != null && this.currentTXResponse.endsWith("}}")) {
            this.log("TX update = " + this.currentTXResponse);

            JSONObject responseObject = this.getCharacteristicResponseObject(this.currentTXResponse);

            if (this.currentCallback != null) {
                this.invokeCallback(this.buildResultObject(responseObject));
            }

            // Both buffers are reset after each complete reply, so the next request starts from
            // empty text and any chunks not yet sent are dropped.
            this.currentTXResponse = "";
            this.writeQueue.clear();
        }
    }

    @Override
    public synchronized void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);

        // A successful write sends exactly one more chunk, which keeps the chunks in order. A
        // failed write discards the rest without answering the callback.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (writeQueue.size() > 0) {
                final byte[] dataToWrite = writeQueue.get(0);
                writeQueue.remove(0);
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                characteristic.setValue(dataToWrite);
                gatt.writeCharacteristic(characteristic);
            }
        } else {
            writeQueue.clear();
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);

        // Called when the notification descriptor write completes, so authentication is sent only
        // once replies can arrive. The status is not checked, and nothing is sent when Protocol
        // returns null. The reply to this message is what answers the callback stored by connect.
        new Handler(Looper.getMainLooper()).post(() -> {
            String packageAuth = Protocol.authenticateCommand(this.authPackage, this.userId);
            if (packageAuth != null) {
                writeCharacteristic(bleCharacteristicRX, packageAuth);
            }
        });
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        if (status == BluetoothGatt.GATT_SUCCESS) {
            for (BluetoothGattService service: gatt.getServices()) {
                if (service.getCharacteristic(Constants.GV57_RX_CHARACTERISTIC) != null) {
                    this.bleGattService = service;
                    break;
                }
            }

            if (this.bleGattService != null) {
                this.log("Discovered service");
                this.bleUuid = this.bleGattService.getUuid().toString();
                this.bleCharacteristicRX = this.bleGattService.getCharacteristic(Constants.GV57_RX_CHARACTERISTIC);
                this.bleCharacteristicTX = this.bleGattService.getCharacteristic(Constants.GV57_TX_CHARACTERISTIC);

                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        gatt.setCharacteristicNotification(this.bleCharacteristicTX, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        BluetoothGattDescriptor descriptor = this.bleCharacteristicTX.getDescriptor(clientCharacteristicConfigUuid());
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            } else {
                // Whether no matching service was found or discovery failed, the pending connect
                // callback is handed to disconnect and answered when the link goes down.
                this.disconnect(this.currentCallback);
            }
        } else {
            this.disconnect(this.currentCallback);
        }
    }

    /**
     * Captures the transactionId of the request being sent. After BLE_CMD_TIMEOUT, the timer
     * answers with TRANSACTION_TIMEOUT only if the id is unchanged and the callback is still
     * pending. For example, a timer armed at id 5 does nothing once another request has moved the
     * id to 6.
     */
    private void scheduleTimeout() {
        final int currentTransaction = this.transactionId;

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (currentTransaction == this.transactionId && this.currentCallback != null) {
                this.log("Transaction " + currentTransaction + " timed out");
                this.invokeCallback(Response.asJS(null, ErrorCodes.TRANSACTION_TIMEOUT));
            }
        }, Constants.BLE_CMD_TIMEOUT);
    }
}
