/*
 * Checks that buildChatContext gives an empty string when nothing is stored. Fields that are blank
 * after trimming are dropped and the rest are trimmed. Each kept field is written as a heading
 * line plus its text, with blank lines between fields, always in one fixed order whatever the
 * content.
 */
package ir.ralviren.chat.data.user

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UserMemoryStoreTest {
    @Test
    fun chatContextSkipsBlankFieldsAndKeepsTheFixedOrder() {
        val store = UserMemoryStore(RuntimeEnvironment.getApplication())
        assertEquals("", store.buildChatContext())

        store.set(UserMemoryDto(globalInstructions = "  ", bio = " من علی هستم ", interests = "کتاب", preferences = "\n"))
        assertEquals("معرفی خود:\nمن علی هستم\n\nعلایق:\nکتاب", store.buildChatContext())

        // The five positional values come out in the order they are passed, each under its own
        // heading.
        store.set(UserMemoryDto("کوتاه بنویس", "دانشجو", "برنامه‌نویس", "موسیقی", "فهرست‌وار"))
        assertEquals(
            "دستورالعمل سراسری:\nکوتاه بنویس\n\nمعرفی خود:\nدانشجو\n\nشغل / حوزه کاری:\nبرنامه‌نویس\n\n" +
                "علایق:\nموسیقی\n\nترجیحات پاسخ:\nفهرست‌وار",
            store.buildChatContext(),
        )
    }
}
