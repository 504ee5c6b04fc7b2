/*
 * Converts between numbers, hex text, ASCII text and byte arrays, and computes checksums over
 * bytes. Most methods are independent static helpers with no shared state.
 * conversionForCalibration chains several of them: it encodes a mean as little-endian bytes with
 * decimalToHex, sums those bytes after a hex command prefix with calculateSumByte, encodes that
 * sum the same way, and hands both arrays to PacketInfo.writeCalibrateUnit. The hex parsers read
 * two characters per byte, with the first character as the high nibble.
 */
package com.prironex.wey_tek.helper;

import android.util.Log;

import com.prironex.wey_tek.bluetooth.PacketInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class HexUtils {

    /**
     * Left-pads with zeros to at least size uppercase digits but never truncates, so (255, 1)
     * gives "FF"; a negative int prints its 32-bit two's complement, so (-1, 4) gives "FFFFFFFF".
     */
    public static String convertIntegerToHex(int integer, int size) {
        return String.format("%0" + size + "X", integer);

    }

    /**
     * Same padding rule for a Long; calculateCRC32 relies on it with size 8.
     */
    public static String convertIntegerToHexLong(
            Long value, int size) {
        return String.format("%0" + size + "X", value);

    }

    /**
     * Prints the IEEE 754 bits, the form convertHexToFloatingPoints reads: (1.0f, 8) gives
     * "3F800000".
     */
    public static String convertIntegerToHexFloat(float value, int size) {
        return String.format("%0" + size + "X", Float.floatToIntBits(value));

    }

    /**
     * Prints the IEEE 754 64-bit pattern of the double, so (1.0, 16) gives "3FF0000000000000".
     */
    public static String convertIntegerToHexDouble(double value, int size) {
        return String.format("%0" + size + "X", Double.doubleToLongBits(value));

    }

    /**
     * Reverses the order of two-character byte pairs, so "A1B2C3" becomes "C3B2A1"; with an odd
     * length the leading character is dropped, so "ABC" gives "BC".
     */
    public static String formatHexToLittleIndian(String hexVal) {
        StringBuilder sb = new StringBuilder(hexVal.length());
        for (int i = hexVal.length(); i > 1; i -= 2) {
            String str = hexVal.substring(i - 2, i);
            sb.append(str);
        }
        return sb.toString();
    }

    /**
     * Renders just the byte at index as two lowercase hex digits, for example 0x0A gives "0a".
     */
    public static String extractDataFromByteArray(byte[] packet_info, int index) {
        byte[] data = {packet_info[index]};
        return formatHexString(data);
    }

    public static String formatHexString(byte[] source) {
        return formatHexString(source, false);
    }

    /**
     * Null or empty input returns null. Each byte is masked to 0..255 and zero-padded, so -1 gives
     * "ff" and 10 gives "0a"; with whitespace the bytes are space-separated and trim removes the
     * trailing space.
     */
    public static String formatHexString(byte[] source, boolean insertWhitespace) {
        if (source == null || source.length < 1)
            return null;
        StringBuilder sb = new StringBuilder();
        String stmp = "";

        for (byte b : source) {
            stmp  = Integer.toHexString(b  & 0xFF);
            stmp = stmp.length() == 1? "0" + stmp : stmp;
            sb.append(stmp);
            if (insertWhitespace)
                sb.append(" ");
        }
        return sb.toString().trim();
    }

    public static int convertHexToInteger(String value) {
        return Integer.parseInt(value, 16);
    }

    /**
     * Any parse failure, including null, empty text or a value above 7FFFFFFF, yields -1, which is
     * also the result for the input "-1".
     */
    public static int convertHexToIntegerSafe(String hex) {
        int result = -1;
        try {
            result = Integer.parseInt(hex, 16);
        } catch (Exception ex) {
            // EMPTY
        }
        return result;

    }

    // Multiple types of variations for integer
    public static Integer convertHexToSignedIntegerTwosComp(String hexString) {
        int hexVal = Integer.parseInt(hexString , 16);
        if(hexVal>32767){
            hexVal = hexVal - 65536;
        }
        return hexVal;
    }

    /**
     * Parses through long so that patterns with the top bit set, such as "BF800000", fit; the cast
     * then keeps the low 32 bits, and that example gives -1.0f.
     */
    public static float convertHexToFloatingPoints(String hexData) {
        return Float.intBitsToFloat((int) (Long.parseLong(hexData, 16)));
    }

    /**
     * Left-pads the binary text with zeros to 32 characters, so "A" gives 28 zeros then "1010";
     * wider values are not cut.
     */
    public static String convertHexToBinary(String hex) {
        BigInteger bigInteger = new BigInteger(hex, 16);
        return String.format("%32s", bigInteger.toString(2)).replace(" ",
                "0");
    }

    public static byte[] convertStringToByte(String string){
        return string.getBytes(StandardCharsets.UTF_8);
    }

    public static String convertByteToString(byte[] bytes){
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Trimming and upper-casing let charToByte find lowercase digits; a trailing odd character is
     * ignored, and a character outside 0-9/A-F makes indexOf return -1.
     */
    public static byte[] convertHexStringToBytes(String hex) {
        if (hex == null || hex.equals("")) {
            return null;
        }

        hex = hex.trim().toUpperCase();
        int hexLen = hex.length() / 2;
        char[] hexChars = hex.toCharArray();
        byte[] bytes = new byte[hexLen];

        for (int i = 0; i < hexLen; i++) {
            int pos = i * 2;
            bytes[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return bytes;
    }

    private static byte charToByte(char ch) {
        return (byte) "0123456789ABCDEF".indexOf(ch);
    }

    /**
     * Has no null check and no trimming; Character.digit accepts both cases, and an odd length
     * throws on the missing second character.
     */
    public static byte[] convertHexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Each hex pair becomes one char code 0..255, so "4869" gives "Hi"; the result is trimmed of
     * leading and trailing whitespace and control characters.
     */
    public static String convertHexToAscii(String str) {
        StringBuilder output = new StringBuilder("");
        for (int i = 0; i < str.length(); i += 2) {
            String s = str.substring(i, i + 2);
            output.append((char) Integer.parseInt(s, 16));
        }
        return output.toString().trim();
    }

    /**
     * Adds no zero padding, so characters below 0x10 produce a single hex digit; "Hi" gives
     * "4869".
     */
    public static String convertAsciiToHex(String value) {
        char[] chars = value.toCharArray();
        StringBuilder hex = new StringBuilder();
        for (char aChar : chars) {
            hex.append(Integer.toHexString(aChar));
        }
        return hex.toString();

    }

    // byte-wise CRC-16 with start value 0xFFFF
    public static int calculateCrc16(byte bytes[]) {
        int crc = 0XFFFF;
        int offset = 0;
        int length = bytes.length;
        for (int i = 0; i < length; i++) {
            int temp = ((crc << 8 | crc >>> 8) & 0xffff) ^ (bytes[offset + i] & 0xFF);
            temp ^= (temp & 0xff) >> 4;
            temp ^= (temp << 12) & 0xffff;
            crc = temp ^ (((temp & 0xff) << 5) & 0xffff);
        }
        return crc & 0xffff;
    }

    /**
     * Computes the java.util.zip CRC-32 of the whole array and prints it as eight uppercase hex
     * digits.
     */
    public static String calculateCRC32(byte data[]) {
        Checksum crc32 = new CRC32();
        crc32.update(data, 0, data.length);
        return convertIntegerToHexLong(crc32.getValue(), 8);
    }

    /**
     * Keeps each pair as an unsigned int from 0 to 255 rather than a signed byte, which
     * convertHexToDouble's arithmetic needs.
     */
    private static int[] convertHexStringToIntArray(String hex) {
        int len = hex.length();
        int[] data = new int[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i+1), 16);
        }
        return data;
    }

    /**
     * Requires at least 16 hex digits. Bytes 1 to 7 form a little-endian unsigned magnitude; byte
     * 0 holds the sign in bit 7, the exponent sign in bit 6 and a base-10 exponent in its low five
     * bits. For example, "4205000000000000" has byte 0 = 0x42, so the power is -2 and the
     * magnitude is 5, giving 0.05.
     */
    public static double convertHexToDouble(String hex) {

        int[] dataBytes = convertHexStringToIntArray(hex);
        double value = (dataBytes[1] ) +
                (dataBytes[2]*  Math.pow(256,1)) + (dataBytes[3] * Math.pow(256,2)) +
                (dataBytes[4] * Math.pow(256,3))  + (dataBytes[5] * Math.pow(256,4)) +
                (dataBytes[6] * Math.pow(256,5)) + (dataBytes[7] * Math.pow(256,6));

        if((dataBytes[0] & 0x80) == 0x80) {
            value *= -1.0;
        }

        int power = dataBytes[0] & 0x1f;

        if((dataBytes[0] & 0x40) == 0x40) {
            power *= -1;
        }

        value *= Math.pow(10.0, power);

        return value;
    }

    /**
     * Returns the integer mean truncated toward zero, so [1, 2] gives 1; an empty list returns 0.
     */
    public static int calculateAverage(List<Integer> value) {
        int sum = 0;
        if(!value.isEmpty()) {
            for (Integer v : value) {
                sum += v;
            }
            Log.d("sum","::"+sum);
            return sum / value.size();
        }

        return sum;
    }

    /**
     * Writes the int little-endian into the first four bytes of an 8-byte array and leaves the
     * last four as zero, so 300 gives [44, 1, 0, 0, 0, 0, 0, 0].
     */
    public static byte[] decimalToHex(int deci) {
        ByteBuffer bb = ByteBuffer.allocate(8);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(deci);
       return bb.array();
    }

    /**
     * Sums the signed prefix bytes followed by the given bytes, so any byte above 0x7F subtracts.
     * For example, prefix "32" (50) plus [44, 1, 0, ...] gives 95.
     */
    public static int calculateSumByte(byte[] bytes, String prefixHex) throws IOException {
        byte[] temp = HexUtils.convertHexStringToByteArray(prefixHex);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write(temp);
        outputStream.write(bytes);
        byte[] c = outputStream.toByteArray();
        int total = 0;
        if(c.length <= 0){
            return 0;
        }
        for (byte aByte : c) {
            total += aByte;
        }
        return total;
    }

    /**
     * commandHex is used twice: as the prefix in the checksum and to pick the unit code passed to
     * writeCalibrateUnit.
     */
    public static byte[] conversionForCalibration(int mean, String commandHex){
        byte[]meanBytes = decimalToHex(mean);
        Log.d("bytevalue","::"+Arrays.toString(meanBytes));
        Log.d("lowMeanhex","::"+ WeyTekFormula.encodeHexString(meanBytes));
        int byteSum = 0;
        // If the write fails, byteSum stays 0 and that zero sum is still encoded.
        try {
            byteSum = calculateSumByte(meanBytes,commandHex);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d("spliparts","::"+byteSum);
        byte[] sumBytes = decimalToHex(byteSum);
        Log.d("totalDecimalHighMean","::"+Arrays.toString(sumBytes));
        Log.d("totalDecimalHighMeanhex","::"+ WeyTekFormula.encodeHexString(sumBytes));
        byte[] data;
        // 50 is 0x32, the same value as the command tested; any other command gets 49 (0x31).
        if(commandHex.equalsIgnoreCase("32")){
           data= PacketInfo.writeCalibrateUnit(50, meanBytes, sumBytes);
        }else {
            data= PacketInfo.writeCalibrateUnit(49, meanBytes, sumBytes);
        }
        return data;
    }

    /**
     * Joins two bytes big-endian as unsigned values, so (0x12, 0xFF) gives 0x12FF = 4863.
     */
    public static int uint16(byte b1, byte b2) {
        int u1 = b1 & 0xFF;
        int u2 = b2 & 0xFF;
        return ((u1 << 8) | u2);
    }

}
