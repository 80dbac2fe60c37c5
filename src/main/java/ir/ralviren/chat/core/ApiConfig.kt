/*
 * Holds the server base URL, read from a system property with a fixed fallback.
 */
package ir.ralviren.chat.core

object ApiConfig {
    val baseUrl: String = System.getProperty("ralviren.baseUrl", "https://chatapp.example")
}
