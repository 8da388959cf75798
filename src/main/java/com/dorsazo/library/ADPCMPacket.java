/*
 * Serializable holder for one packet's raw bytes, stored as given.
 */
package com.dorsazo.library;

import java.io.Serializable;

public class ADPCMPacket implements Serializable {
    public byte[] bytes;
    public ADPCMPacket(byte[] value){
        bytes = value;
    }
}
