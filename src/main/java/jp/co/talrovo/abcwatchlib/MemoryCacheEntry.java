/*
 * Pairs an image URL with its bytes as a rewindable stream for the in-memory cache.
 */
package jp.co.talrovo.abcwatchlib;

import java.io.ByteArrayInputStream;

/*
 * インメモリキャッシュのエントリ。
 * Activityを保持しないよう、画像データはByteArrayInputStreamのまま保持し、
 * Drawableへの変換は利用時に行う。
 */
public class MemoryCacheEntry {

	String url;
	ByteArrayInputStream data;
}
