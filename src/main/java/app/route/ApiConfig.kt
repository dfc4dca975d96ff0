/*
 * Holds the constant API base address and API version string.
 */
package app.route

object ApiConfig {
    const val BASE_URL = "https://api.example/v1/"
    const val API_VERSION = "2"
}
