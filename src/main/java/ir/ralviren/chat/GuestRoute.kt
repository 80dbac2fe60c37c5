/*
 * Names the two screens shown before the user is signed in.
 */
package ir.ralviren.chat

enum class GuestRoute {
    Welcome,
    Auth,
}
