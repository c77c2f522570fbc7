/*
 * Declares a class holding only a private string constant named TAG.
 */
package com.peldenia.encryption;

public class RecordFileProvider {

    private static final String TAG = "RecordFileProvider";

}
