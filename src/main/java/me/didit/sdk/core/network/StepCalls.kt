package me.didit.sdk.core.network

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.didit.sdk.DiditSdk
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException

/** Runs [request] on the session's service: the 2xx body, else an [ApiException]; I/O errors as thrown. */
internal suspend fun <T> callApi(request: suspend DiditApiService.() -> Response<T>): T =
    ApiClient.bodyOrThrow((DiditSdk.getApiService() ?: throw IllegalStateException("API service unavailable")).request())

/** The file at [uri] (from the system picker) as the multipart part [name]. */
internal suspend fun uriPart(context: Context, name: String, uri: Uri): MultipartBody.Part = withContext(Dispatchers.IO) {
    val resolver = context.contentResolver
    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: throw FileNotFoundException(uri.toString())
    MultipartBody.Part.createFormData(name, context.displayName(uri), bytes.toRequestBody(resolver.getType(uri)?.toMediaTypeOrNull()))
}

/** A picked file's name: its provider's, else the Uri's last segment. */
internal fun Context.displayName(uri: Uri): String =
    contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment ?: "document"

/** [bitmap] as the JPEG multipart part [name], compressed off the main thread. */
internal suspend fun jpegPart(name: String, fileName: String, bitmap: Bitmap): MultipartBody.Part = withContext(Dispatchers.Default) {
    val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    MultipartBody.Part.createFormData(name, fileName, jpeg.toRequestBody("image/jpeg".toMediaType()))
}
