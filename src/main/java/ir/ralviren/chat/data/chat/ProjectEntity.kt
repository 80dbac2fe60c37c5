package ir.ralviren.chat.data.chat

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * sortOrder falls back to 0 and updatedAt to the time of construction; every other field is required.
 */
@Entity(tableName = "projects")
data class ProjectEntity(
    @PrimaryKey val id: String,
    val name: String,
    val icon: String,
    val instructions: String,
    val sortOrder: Int = 0,
    val updatedAt: Long = System.currentTimeMillis(),
)
