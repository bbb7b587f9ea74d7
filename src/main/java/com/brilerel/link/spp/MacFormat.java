/*
 * Turns address bytes back into colon text with two uppercase hex digits per byte. %02X prints a
 * byte unsigned, so (byte) 0xF5 gives "F5", and {0xA0, 0x0B} gives "A0:0B".
 */
package com.brilerel.link.spp;

public final class MacFormat {

    // 转换为 "AA:BB:CC:DD:EE:FF"，与 BluetoothDevice.getAddress() 的格式一致
    public static String byte2String(byte[] mac) {

        StringBuilder builder = new StringBuilder();
        for (byte b : mac) {
            if (builder.length() > 0) {
                builder.append(':');
            }
            builder.append(String.format("%02X", b));
        }
        return builder.toString();

    }

}
