/*
 * Two states: decoding normally, or awaiting a codec reset response.
 */
package com.dorsazo.library;

enum ADPCMManagerState
{
    NORMAL,
    CODEC_RESET_REQUESTED,
}
