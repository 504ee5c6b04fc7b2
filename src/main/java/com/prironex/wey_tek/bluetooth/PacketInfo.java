package com.prironex.wey_tek.bluetooth;

import com.prironex.wey_tek.helper.HexUtils;
import com.prironex.wey_tek.helper.WeyTekFormula;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Layout of the packets exchanged with the scale over its GATT characteristic.
 *
 * Read packets (scale to app), 12 bytes:
 *   0      command character: 'A' previous transferred, 'I' scale information, 'L' alarm set
 *          point, 'R' calibration done, 'W' weight, 'T' alarm amount transferred, 'X' test-mode
 *          weight, 'x' test-mode raw reading, 'Z' scale turning off
 *   1      flags: bits 0-1 weight unit (0 lb+oz, 1 lb, 2 oz, 3 kg), bit 2 over capacity
 *   2      battery status, signed: above 1 good, 1 low, 0 empty, negative: the app disconnects
 *   3-10   an 8-byte number (HexUtils.convertHexToDouble): byte 3 holds the sign (bit 7), the
 *          exponent sign (bit 6) and a base-10 exponent (bits 0-4), bytes 4-10 (the payload) a
 *          little-endian magnitude. lb+oz values are pounds plus ounces/100.
 *          'I' has the calibration status (Scale.CALIBRATION_*) in byte 3 and the firmware text,
 *          ASCII padded with spaces, in bytes 4-10. 'x' has the raw ADC reading as the number.
 *   11     'W' and 'T': alarm status bits (Scale.ALARM_STATUS_*); 'I': 1 when a module is fitted
 *
 * Write packets (app to scale): byte 0 the command character, then its data, then one checksum
 * byte, the low byte of the sum of the signed bytes before it:
 *   'Z' zero                      no data
 *   'U' weight unit               1 byte unit
 *   'S' start alarm               1 byte unit, 8-byte number (as above)
 *   'P' pause alarm, 'N' unpause alarm, 'C' cancel alarm, 'E' exit alarm: no data
 *   'K' accept calibration        no data; the scale answers with 'x' raw readings
 *   'Q' exit calibration          no data
 *   '1' (49) low, '2' (50) high calibration point: 8-byte little-endian mean
 *                                 (HexUtils.conversionForCalibration); the scale answers '2' with 'R'
 *
 * Calibration (BluetoothHandler): after 'K' the app takes CALIBRATION_READINGS 'x' readings for a
 * point and sends their mean when it is in range: the low point's (empty scale) above 0, the high
 * point's (loaded) above the low one. After the low point the app writes 'Q', and the first 'W'
 * above 0 starts the high point with 'K'; the 'R' after the high point is answered with 'Q'.
 */
public class PacketInfo {

    public static final int READ_PACKET_LENGTH = 12;

    public static final char COMMAND_ZERO = 'Z';
    public static final char COMMAND_UNIT = 'U';
    public static final char COMMAND_START_ALARM = 'S';
    public static final char COMMAND_PAUSE_ALARM = 'P';
    public static final char COMMAND_UNPAUSE_ALARM = 'N';
    public static final char COMMAND_CANCEL_ALARM = 'C';
    public static final char COMMAND_EXIT_ALARM = 'E';
    public static final char COMMAND_ACCEPT_CALIBRATION = 'K';
    public static final char COMMAND_EXIT_CALIBRATION = 'Q';
    /** Raw readings averaged for one calibration point. */
    public static final int CALIBRATION_READINGS = 5;

    /**
     * Calibration flow state shared by BluetoothHandler and ActiveAcdFragment.
     */
    public static boolean isLowMeanValueCorrect = false;
    public static boolean isHighMeanValueCorrect = false;
    public static boolean isCalibrationExit = false;
    public static ArrayList<Integer> calibbratedLowValueList = new ArrayList<>();
    public static ArrayList<Integer> calibbratedHighValueList = new ArrayList<>();

    private PacketInfo() {
    }

    public static char getReadCommand(byte[] readBuf) {
        return (char) readBuf[0];
    }

    public static int getWeightUnit(byte[] readBuf) {
        return readBuf[1] & 0x03;
    }

    public static boolean isWeightOverCapacity(byte[] readBuf) {
        return (readBuf[1] & 0x04) != 0;
    }

    public static int getBatteryStatus(byte[] readBuf) {
        return readBuf[2];
    }

    public static double getWeight(byte[] readBuf) {
        return HexUtils.convertHexToDouble(WeyTekFormula.encodeHexString(Arrays.copyOfRange(readBuf, 3, 11)));
    }

    public static boolean hasNegativeSign(byte[] readBuf) {
        return (readBuf[3] & 0x80) != 0;
    }

    public static int getAlarmStatus(byte[] readBuf) {
        return readBuf[11] & 0xFF;
    }

    public static int getCalibrationStatus(byte[] readBuf) {
        return readBuf[3];
    }

    public static String getFirmwareVersion(byte[] readBuf) {
        return HexUtils.convertHexToAscii(WeyTekFormula.encodeHexString(BluetoothHandler.getPayload(readBuf)));
    }

    public static boolean isModuleAvailable(byte[] readBuf) {
        return readBuf[11] != 0;
    }

    /**
     * Encodes a value as the 8-byte number of the read layout, to four decimal places.
     */
    public static byte[] encodeNumber(double value) {
        byte[] number = new byte[8];
        long magnitude = Math.round(Math.abs(value) * 10000);
        number[0] = (byte) ((value < 0 ? 0x80 : 0) | 0x40 | 4);
        for (int i = 1; i < 8; i++) {
            number[i] = (byte) (magnitude & 0xFF);
            magnitude >>= 8;
        }
        return number;
    }

    /**
     * A write packet: the command, its data and the checksum byte.
     */
    public static byte[] writeCommand(char command, byte... data) {
        byte[] packet = new byte[data.length + 2];
        packet[0] = (byte) command;
        System.arraycopy(data, 0, packet, 1, data.length);
        int sum = 0;
        for (int i = 0; i < packet.length - 1; i++) {
            sum += packet[i];
        }
        packet[packet.length - 1] = (byte) sum;
        return packet;
    }

    public static byte[] writeUnit(int unit) {
        return writeCommand(COMMAND_UNIT, (byte) unit);
    }

    public static byte[] writeStartAlarm(double value, int unit) {
        byte[] data = new byte[9];
        data[0] = (byte) unit;
        System.arraycopy(encodeNumber(value), 0, data, 1, 8);
        return writeCommand(COMMAND_START_ALARM, data);
    }

    /**
     * The calibrate command: command 49 (low) or 50 (high), the 8-byte mean, and the low byte of
     * the checksum that HexUtils.conversionForCalibration computed.
     */
    public static byte[] writeCalibrateUnit(int command, byte[] mean, byte[] sum) {
        byte[] packet = new byte[10];
        packet[0] = (byte) command;
        System.arraycopy(mean, 0, packet, 1, 8);
        packet[9] = sum[0];
        return packet;
    }
}
