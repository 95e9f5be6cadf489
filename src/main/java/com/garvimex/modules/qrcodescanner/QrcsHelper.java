/*
 * Declares an empty helper class with no fields or methods.
 */
package com.garvimex.modules.qrcodescanner;

public class QrcsHelper {
}
