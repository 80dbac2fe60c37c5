/*
 * Checks ThinkingSteps.build. With no tools it gives prepare then write, and tools are placed in a
 * fixed order rather than their input order. create_pdf adds no step. Every step but the last has
 * a positive dwell time, and the last has zero.
 */
package ir.ralviren.chat.ui.chat

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ThinkingStepsTest {
    @Test
    fun stepsFollowAFixedOrderAndEndWithOneZeroDwellStep() {
        assertEquals(listOf("prepare", "write"), ThinkingSteps.build(emptyList(), false).map { it.id })

        val tools = listOf("ocr_scan", "create_video", "create_pdf", "web_search", "analyze_file")
        val text = ThinkingSteps.build(tools, false)
        assertEquals(listOf("prepare", "web_search", "analyze_file", "ocr_scan", "create_video", "write"), text.map { it.id })
        assertEquals(0L, text.last().dwellMs)
        assertTrue(text.dropLast(1).all { it.dwellMs > 0 })

        // Image output skips the video step and ends with the image step.
        assertEquals(
            listOf("prepare", "web_search", "analyze_file", "ocr_scan", "image"),
            ThinkingSteps.build(tools, true).map { it.id },
        )
    }
}
