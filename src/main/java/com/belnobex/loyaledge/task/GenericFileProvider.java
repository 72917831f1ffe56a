package com.belnobex.loyaledge.task;

import android.support.v4.content.FileProvider;

/**
 * Empty shell of a FileProvider
 */
public class GenericFileProvider extends FileProvider {

}
