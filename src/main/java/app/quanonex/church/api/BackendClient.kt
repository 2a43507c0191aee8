/*
 * Builds the Retrofit instance for backend calls and provides helpers for multipart uploads and
 * for translating HTTP errors. The constructor gives an OkHttp client the app-info interceptor,
 * then the optional authorization interceptor, three timeouts of 30 seconds by default and a Moshi
 * converter, and points Retrofit at apiEndpoint. The multipart helpers are member extensions of
 * MultipartBody.Builder, usable only inside BackendClient or a subclass, and return the builder
 * for chaining.
 */
package app.quanonex.church.api

import androidx.annotation.Keep

import app.quanonex.church.common.extension.java.io.mediaType
import app.quanonex.church.common.extension.json.moshi
import app.quanonex.church.common.extension.retrofit.toDonkeyApiException
import app.quanonex.church.model.Image
import app.quanonex.church.model.LinkPreview
import app.quanonex.church.model.LocalImageOrVideo
import app.quanonex.church.model.RemotePdf
import app.quanonex.church.model.Video
import app.quanonex.church.model.toRequestBody

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

import java.io.File
import java.util.concurrent.TimeUnit

@Keep
open class BackendClient(
    val baseUrl: String,
    authorizationInterceptor: AuthorizationInterceptor? = null,
    connectTimeoutInSeconds: Long = 30,
    writeTimeoutInSeconds: Long = 30,
    readTimeoutInSeconds: Long = 30
) {
    @Keep
    companion object {
        const val MAX_FILE_SIZE: Long = 50000000
        const val MAX_PDF_SIZE: Long = 10000000
    }

    /**
     * Built from baseUrl on each read: a base of B gives B/api/, and the trailing slash is what
     * Retrofit requires of a base URL. A baseUrl that already ends in a slash yields a double
     * slash.
     */
    val apiEndpoint: String
        get() = "$baseUrl/api/"

    private val appInfoInterceptor = AppInfoInterceptor()

    val retrofit: Retrofit

    init {
        // withNullSerialization makes Moshi write null properties as explicit JSON nulls instead
        // of dropping them.
        val converterFactory = MoshiConverterFactory.create(moshi).withNullSerialization()

        // Created but not attached to the client
        val loggingInterceptor = HttpLoggingInterceptor().also {
            it.level = HttpLoggingInterceptor.Level.BASIC
        }

        val okHttpClientBuilder = OkHttpClient.Builder().apply {
            interceptors().add(appInfoInterceptor)

            connectTimeout(connectTimeoutInSeconds, TimeUnit.SECONDS)
            writeTimeout(writeTimeoutInSeconds, TimeUnit.SECONDS)
            readTimeout(readTimeoutInSeconds, TimeUnit.SECONDS)

            if (authorizationInterceptor != null) {
                interceptors().add(authorizationInterceptor)
            }
        }

        val okHttpClient = okHttpClientBuilder.build()

        retrofit = Retrofit.Builder().run {
            baseUrl(apiEndpoint)

            converterFactories().add(converterFactory)

            client(okHttpClient)

            build()
        }
    }

    fun MultipartBody.Builder.addFormDataImageFiles(localImageFiles: List<File>): MultipartBody.Builder {
        localImageFiles.forEach {
            addFormDataPart(
                "imageFiles",
                it.name,
                it.asRequestBody(it.mediaType)
            )
        }

        return this
    }

    /**
     * Each PDF adds two parts in sequence, so the nth pdfFiles part and the nth pdfImageFiles part
     * come from the same item; video uploads follow the same pairing.
     */
    fun MultipartBody.Builder.addFormDataPdfFiles(localPdfFiles: List<LocalPdfFile>): MultipartBody.Builder {
        localPdfFiles.forEach {
            addFormDataPart(
                "pdfFiles",
                it.file.name,
                it.file.asRequestBody(it.file.mediaType)
            )

            addFormDataPart(
                "pdfImageFiles",
                it.thumbnailFile.name,
                it.thumbnailFile.asRequestBody(it.thumbnailFile.mediaType)
            )
        }

        return this
    }

    fun MultipartBody.Builder.addFormDataVideoFiles(localVideoFiles: List<LocalVideoFile>): MultipartBody.Builder {
        localVideoFiles.forEach {
            addFormDataPart(
                "videoFiles",
                it.file.name,
                it.file.asRequestBody(it.file.mediaType)
            )

            addFormDataPart(
                "videoImageFiles",
                it.thumbnailFile.name,
                it.thumbnailFile.asRequestBody(it.thumbnailFile.mediaType)
            )
        }

        return this
    }

    fun createRequestBody(
        localImageOrVideo: LocalImageOrVideo,
        file: File
    ): RequestBody {
        // The content type comes from the item's declared MIME type, not from the file, and
        // OkHttp's toMediaType throws IllegalArgumentException if that string is malformed.
        val mediaType = localImageOrVideo.mimeType.value.toMediaType()

        return file.asRequestBody(mediaType)
    }

    suspend fun <T> withExceptionHandler(request: suspend () -> T) =
        try {
            request()
        }
        catch (e: HttpException) {
            throw e.toDonkeyApiException() ?: e
        }

    suspend fun <T> withExceptionHandlerSupportingNoContent(request: suspend () -> Response<T>) {
        try {
            val response = request()

            // Only the status code is checked and the body is never read, so a 204 with no body
            // counts as success. Anything outside 2xx goes through the same conversion as in
            // withExceptionHandler.
            if (!response.isSuccessful) {
                throw HttpException(response)
            }
        }
        catch (e: HttpException) {
            throw e.toDonkeyApiException() ?: e
        }
    }

    fun MultipartBody.Builder.addFormDataImages(images: List<Image>): MultipartBody.Builder {
        // An empty list still sends one empty images[] field, while a non-empty list sends one
        // images[]{} part per image and no bare images[] field; pdfs and videos follow the same
        // rule.
        if (images.isEmpty()) {
            this.addFormDataPart("images[]", "")
        }
        else {
            images.forEach {
                this.addFormDataPart("images[]{}", it.toRequestBody())
            }
        }

        return this
    }

    fun MultipartBody.Builder.addFormDataLinkPreviews(linkPreviews: List<LinkPreview>): MultipartBody.Builder {
        // Unlike the other list helpers, an empty list here adds no part at all.
        linkPreviews.forEach {
            this.addFormDataPart("linkPreviews[]{}", moshi.adapter(LinkPreview::class.java).toJson(it))
        }

        return this
    }

    fun MultipartBody.Builder.addFormDataPdfs(remotePdfs: List<RemotePdf>): MultipartBody.Builder {
        if (remotePdfs.isEmpty()) {
            this.addFormDataPart("pdfs[]", "")
        }
        else {
            remotePdfs.forEach {
                this.addFormDataPart("pdfs[]{}", it.toRequestBody())
            }
        }

        return this
    }

    fun MultipartBody.Builder.addFormDataVideos(videos: List<Video>): MultipartBody.Builder {
        if (videos.isEmpty()) {
            this.addFormDataPart("videos[]", "")
        }
        else {
            videos.forEach {
                this.addFormDataPart("videos[]{}", it.toRequestBody())
            }
        }

        return this
    }

    fun createPartBody(
        name: String,
        fileName: String,
        requestBody: RequestBody
    ): MultipartBody.Part {
        return MultipartBody.Part.createFormData(name, fileName, requestBody)
    }
}
