package cn.ralberel.app.data

/**
 * Each check returns the message to show, or null when the input is accepted.
 */
object Validation {
    fun credentials(username: String, password: String): String? = when {
        !username.matches(Regex("[A-Za-z0-9_]{3,32}")) -> "用户名应为 3–32 位字母、数字或下划线"
        password.length !in 8..128 -> "密码应为 8–128 个字符"
        else -> null
    }

    fun eventText(text: String): String? = when {
        text.isBlank() -> "请先填写线索内容"
        text.trim().length > 10_000 -> "线索内容不能超过 10000 字"
        else -> null
    }
}
