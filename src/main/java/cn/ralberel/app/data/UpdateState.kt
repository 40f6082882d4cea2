package cn.ralberel.app.data

/**
 * phase is one of idle, checking, current, available, downloading, ready; progress is a whole
 * percent.
 */
data class UpdateState(
    val phase: String = "idle",
    val release: AppRelease? = null,
    val progress: Int = 0,
    val message: String = "",
)
