// Stand-in for the com.umeng.socialize share library, written from this app's calls.
package com.umeng.socialize.media;

import android.content.Context;

/**
 * An image to share, held as its encoded bytes.
 */
public class UMImage {
    private final byte[] data;

    public UMImage(Context context, byte[] data) {
        this.data = data;
    }

    public byte[] toByte() {
        return data;
    }
}
