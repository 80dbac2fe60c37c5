/*
 * Lists the three ways a send can pick its model; ChatSendOptions defaults to AUTO.
 */
package ir.ralviren.chat.domain.chat

enum class ModelPickMode { AUTO, PREMIUM, MANUAL }
