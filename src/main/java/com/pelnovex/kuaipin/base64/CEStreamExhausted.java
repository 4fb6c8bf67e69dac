package com.pelnovex.kuaipin.base64;

import java.io.IOException;

/**
 * Thrown if a Base64 stream was improperly terminated.
 */
public class CEStreamExhausted extends IOException {
}
