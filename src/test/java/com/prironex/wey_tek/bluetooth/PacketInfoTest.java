/*
 * Pins PacketInfo's byte layout and HexUtils' conversions using hand-built packets. A read packet
 * holds the command, then flags (unit in the low bits, over-capacity in bit 2), battery, an 8-byte
 * number and a last byte carrying alarm or module bits. The number's first byte holds the sign in
 * bit 7, a negative-exponent flag in bit 6 and the exponent in bits 0 to 4; the bytes after it
 * hold a little-endian magnitude. Write commands end with the low byte of their sum.
 */
package com.prironex.wey_tek.bluetooth;

import static com.prironex.wey_tek.bluetooth.PacketInfo.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prironex.wey_tek.helper.HexUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PacketInfoTest {

    /** A read packet: command, flags, battery, last byte, then the bytes of the number from 3 on. */
    private static byte[] packet(char command, int flags, int battery, int last, int... number) {
        // Number bytes fill from index 3; any byte not given stays 0, and the last byte is written
        // at index 11.
        byte[] packet = new byte[READ_PACKET_LENGTH];
        packet[0] = (byte) command;
        packet[1] = (byte) flags;
        packet[2] = (byte) battery;
        for (int i = 0; i < number.length; i++)
            packet[3 + i] = (byte) number[i];
        packet[11] = (byte) last;
        return packet;
    }

    @Test
    public void weightPacketsGiveUnitSignWeightAndOverCapacity() {
        // 12 lb 8 oz: 1208 * 10^-2
        byte[] lbOz = packet('W', 0, 3, 0, 0x42, 0xB8, 0x04);
        assertEquals('W', getReadCommand(lbOz));
        assertEquals(Scale.UNIT_POUNDS_AND_OUNCES, getWeightUnit(lbOz));
        // 0x42 gives exponent -2 and 0x04B8 = 1208, so 12.08, which in lb+oz reads as 12 lb 8 oz.
        assertEquals(12.08, getWeight(lbOz), 1e-9);
        assertFalse(hasNegativeSign(lbOz) || isWeightOverCapacity(lbOz));
        // Flags 1 select pounds.
        assertEquals(Scale.UNIT_POUNDS, getWeightUnit(packet('W', 1, 3, 0)));
        // 3 * 10^2 oz: a positive exponent
        byte[] oz = packet('W', 2, 3, 0, 0x02, 3);
        assertEquals(Scale.UNIT_OUNCES, getWeightUnit(oz));
        // 0x02 has bit 6 clear, so the exponent 2 is positive: 3 × 100 = 300.
        assertEquals(300, getWeight(oz), 1e-9);
        // -2.5 kg over capacity: the sign bit, and bit 2 beside the unit
        byte[] kg = packet('W', 0x04 | 3, 3, 0, 0xC1, 25);
        assertEquals(Scale.UNIT_KILOGRAMS, getWeightUnit(kg));
        assertTrue(hasNegativeSign(kg) && isWeightOverCapacity(kg));
        // 0xC1 sets the sign bit and a negative exponent of 1: -1 × 25 × 10^-1 = -2.5; flags 7 are
        // unit 3 plus bit 2.
        assertEquals(-2.5, getWeight(kg), 1e-9);
    }

    @Test
    public void alarmBitsAndBatteryStatus() {
        byte[] paused = packet('T', 0, 1, Scale.ALARM_STATUS_PAUSED | Scale.ALARM_STATUS_PRE_ALARM);
        // The alarm bits sit in the last byte; paused and pre-alarm together are expected to read
        // as 144.
        assertEquals(144, getAlarmStatus(paused));
        assertEquals(1, getBatteryStatus(paused));
        assertEquals(Scale.ALARM_STATUS_COMPLETE, getAlarmStatus(packet('W', 0, 0, 32)));
        assertEquals(0, getBatteryStatus(packet('W', 0, 0, 0)));
        // negative: the app disconnects
        assertEquals(-1, getBatteryStatus(packet('W', 0, 0xFF, 0)));
    }

    @Test
    public void informationPacketGivesFirmwareCalibrationAndModule() {
        // Number byte 0 is the calibration status and the rest is firmware text padded with
        // spaces, which the reader trims; last byte 1 marks the module.
        byte[] info = packet('I', 0, 3, 1, Scale.CALIBRATION_NEVER_CALIBRATED, '1', '.', '0', '4', ' ', ' ', ' ');
        assertEquals("1.04", getFirmwareVersion(info));
        assertEquals(Scale.CALIBRATION_NEVER_CALIBRATED, getCalibrationStatus(info));
        assertTrue(isModuleAvailable(info));
        assertFalse(isModuleAvailable(packet('I', 0, 3, 0)));
    }

    @Test
    public void commandsEndWithTheLowByteOfTheirSum() {
        // A command with no data is followed only by its checksum, which is the command itself.
        assertArrayEquals(new byte[]{'Z', 'Z'}, writeCommand(COMMAND_ZERO));
        // Unit 3 is kilograms, and 'U' + 3 is the checksum.
        assertArrayEquals(new byte[]{'U', 3, 'U' + 3}, writeUnit(Scale.UNIT_KILOGRAMS));
        // start alarm: the unit, then the set point as a read packet carries a number
        byte[] alarm = writeStartAlarm(-12.5, Scale.UNIT_POUNDS);
        assertEquals('S', alarm[0]);
        assertEquals(1, alarm[1]);
        byte[] read = new byte[READ_PACKET_LENGTH];
        // Copying bytes 2 to 9 to a read packet's offset 3 lets getWeight decode the set point.
        System.arraycopy(alarm, 2, read, 3, 8);
        assertEquals(-12.5, getWeight(read), 1e-9);
        // The sum runs over signed bytes, but its low byte matches the low byte of the unsigned
        // sum.
        int sum = 0;
        for (int i = 0; i < 10; i++)
            sum += alarm[i];
        assertEquals((byte) sum, alarm[10]);
        // high point, mean 40000 (0x9C40) little-endian; 50 + 0x40 + (byte) 0x9C = 14
        assertArrayEquals(new byte[]{'2', 0x40, (byte) 0x9C, 0, 0, 0, 0, 0, 0, 14},
                HexUtils.conversionForCalibration(40000, "32"));
        // The "31" command text gives '1' as the low calibration point's first byte.
        assertEquals('1', HexUtils.conversionForCalibration(20000, "31")[0]);
    }

    @Test
    public void floatAndDoubleHexAreTheirBits() {
        // IEEE 754 bits: 1.0f is 3F800000 and 1.0 is 3FF0000000000000, and -2.5f comes back
        // exactly from its hex.
        assertEquals("3F800000", HexUtils.convertIntegerToHexFloat(1.0f, 8));
        assertEquals(-2.5f, HexUtils.convertHexToFloatingPoints(HexUtils.convertIntegerToHexFloat(-2.5f, 8)), 0f);
        assertEquals("3FF0000000000000", HexUtils.convertIntegerToHexDouble(1.0, 16));
    }
}
