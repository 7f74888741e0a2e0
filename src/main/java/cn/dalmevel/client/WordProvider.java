/*
 * Exposes files through the support library FileProvider, inheriting all of its behavior
 * unchanged.
 */
package cn.dalmevel.client;

import android.support.v4.content.FileProvider;

public class WordProvider extends FileProvider {
}
