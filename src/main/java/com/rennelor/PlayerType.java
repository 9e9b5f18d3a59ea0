/*
 * It offers a single constant, STREAM, and no other choice.
 */
package com.rennelor;

/** Which player the screens use. */
public enum PlayerType {
    STREAM
}
