/*
 * Names the kind of output a send asks for; ChatSendOptions defaults to TEXT.
 */
package ir.ralviren.chat.domain.chat

enum class OutputKind { TEXT, IMAGE }
