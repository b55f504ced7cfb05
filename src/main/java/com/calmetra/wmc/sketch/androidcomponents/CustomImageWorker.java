/*
 * Declares an empty abstract base type with no members.
 */
package com.calmetra.wmc.sketch.androidcomponents;

public abstract class CustomImageWorker {
}
