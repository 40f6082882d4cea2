package cn.ralberel.app.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import cn.ralberel.app.RalberelApp
import kotlinx.coroutines.CancellationException

/**
 * Runs Repository.sync for the account named in the input; a failed sync has already marked its
 * row and is retried with the request's backoff.
 */
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = try {
        (applicationContext as RalberelApp).repository.sync(inputData.getString("account"))
        Result.success()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Result.retry()
    }
}
