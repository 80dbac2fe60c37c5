package ir.ralviren.chat.ui.theme

/** انتخاب تم کاربر: پیروی از سیستم / روشن / تیره. */
enum class ThemeChoice { System, Light, Dark }
