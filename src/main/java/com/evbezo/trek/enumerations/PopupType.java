/*
 * Two popup kinds, distinguished only by enum constant: error or success.
 */
package com.evbezo.trek.enumerations;

public enum PopupType {
    ERROR,
    SUCCESS
}
