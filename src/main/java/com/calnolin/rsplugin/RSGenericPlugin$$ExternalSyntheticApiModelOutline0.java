/*
 * Declares a final class in this package whose body is empty, so it has no declared members.
 */
package com.calnolin.rsplugin;

public final class RSGenericPlugin$$ExternalSyntheticApiModelOutline0 {
}
