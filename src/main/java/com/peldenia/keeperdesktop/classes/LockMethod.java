/*
 * Declares a generic callback whose single no-argument method returns a T value.
 */
package com.peldenia.keeperdesktop.classes;

public interface LockMethod<T> {
    T run();
}
