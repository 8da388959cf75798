/*
 * Formats bytes as space-separated two-digit uppercase hex for log lines.
 */
package com.dorsazo.library;

/**
 * Byte conversions for logs.
 */
class ConvertUtils {

  static String byteArrayToHex(byte[] bytes) {
    StringBuilder hex = new StringBuilder();
    // A negative byte prints as its unsigned value, so {1, -1} gives "01 FF"; the trailing space
    // is trimmed, and an empty array gives "".
    for (byte b : bytes) hex.append(String.format("%02X ", b));
    return hex.toString().trim();
  }
}
