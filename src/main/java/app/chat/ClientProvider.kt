/*
 * Returns a new OkHttpClient with default settings on every call, never a shared one.
 */
package app.chat

import okhttp3.OkHttpClient

/**
 * Makes the OkHttpClient of each connection; the connection owns it and stops it when it closes.
 */
class ClientProvider {
    fun okHttpClientFactory(): OkHttpClient = OkHttpClient()
}
