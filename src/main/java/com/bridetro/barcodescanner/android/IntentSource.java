/*
 * Declares a four-valued enum whose constants name request sources, with NONE among them.
 */
package com.bridetro.barcodescanner.android;

enum IntentSource {
    NATIVE_APP_INTENT, PRODUCT_SEARCH_LINK, ZXING_LINK, NONE
}
