/*
 * Finds the first web URL in edited text and fetches a link preview for it, pushing every state
 * and response change to the delegate. textChanged cancels any running fetch, picks the URL,
 * stores it in detectedLinkUrl and calls the debounced handler. getLinkPreview then starts one job
 * that calls LinkPreviewApi and moves state from LOADING to SUCCEEDED or FAILED. After
 * linkPreviewDeleted, no new preview is fetched until the text holds no URL. initialise restores a
 * saved state and response.
 */
package app.quanonex.church.linkpreview

import android.annotation.SuppressLint
import androidx.core.util.PatternsCompat
import app.quanonex.church.common.extension.core.debounceHandler
import app.quanonex.church.common.extension.core.isEmail
import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.common.extension.core.launchWithSupervisorScopeAndReturnJob
import app.quanonex.church.common.extension.core.matches
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

class LinkPreviewHandler(
    private val linkPreviewApi: LinkPreviewApi = AndroidLinkPreviewApi(),
    private val coroutineScope: CoroutineScope,
) {

    /**
     * Both callbacks fire on every assignment, even when the value is unchanged, because the
     * setters notify without comparing.
     */
    interface Delegate {
        fun onLinkPreviewStateUpdated(state: LinkPreviewState)
        fun onLinkPreviewResponseUpdated(linkPreviewResponse: LinkPreviewResponse?)
    }

    var delegate: Delegate? = null

    /**
     * While true, textChanged fetches nothing. It is reset only when a text change contains no URL
     * at all.
     */
    private var hasDeletedLinkPreview = false
    /**
     * Read when the debounced fetch runs, so only the latest URL set by textChanged is fetched.
     */
    private var detectedLinkUrl: String? = null

    var state: LinkPreviewState = LinkPreviewState.UNKNOWN
        private set(value) {
            field = value
            delegate?.onLinkPreviewStateUpdated(value)
        }

    var linkPreviewResponse: LinkPreviewResponse? = null
        private set(value) {
            field = value
            delegate?.onLinkPreviewResponseUpdated(value)
        }

    /**
     * The in-flight fetch. It is cancelled before another starts, so at most one job writes the
     * response and state.
     */
    private var linkPreviewJob: Job? = null

    /**
     * Wraps getLinkPreview with debounceHandler, using 300L and the shared scope.
     */
    private val debounceLinkPreviewHandler = debounceHandler(300L, coroutineScope) { getLinkPreview() }

    private fun getLinkPreview() {
        coroutineScope.launchWithSupervisorScope {
            // Copied once so that a later textChanged cannot swap the URL during this fetch.
            val urlToFetchPreviewFor = detectedLinkUrl
            if (urlToFetchPreviewFor != null) {
                val urlWithProtocol = originalUrlToUrlWithProtocolIfNeeded(urlToFetchPreviewFor)

                // cancelAndJoin waits for the old job to finish, so its result cannot land after
                // the LOADING state below.
                cancelCurrentWebLinkPreview()

                state = LinkPreviewState.LOADING
                linkPreviewJob = launchWithSupervisorScopeAndReturnJob {
                    try {
                        // Gets both the URL as typed and its https form. A null response gives
                        // FAILED.
                        val response = linkPreviewApi.getLinkPreview(
                            urlToFetchPreviewFor,
                            urlWithProtocol
                        )
                        linkPreviewResponse = response
                        state = if (linkPreviewResponse != null) {
                            LinkPreviewState.SUCCEEDED
                        } else {
                            LinkPreviewState.FAILED
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        state = LinkPreviewState.FAILED
                    }
                }
            }
        }
    }

    private suspend fun cancelCurrentWebLinkPreview() {
        linkPreviewJob?.cancelAndJoin()
        linkPreviewJob = null
    }

    private fun originalUrlToUrlWithProtocolIfNeeded(originalUrl: String): String {
        return when {
            originalUrl.startsWith("http://") -> {
                originalUrl.replaceFirst("http", "https")
            }
            originalUrl.startsWith("http://") || originalUrl.startsWith("https://") -> {
                originalUrl
            }
            else -> {
                "https://$originalUrl"
            }
        }
    }

    /**
     * Both values go through the setters, so the delegate hears the state first and then the
     * response.
     */
    fun initialise(linkPreviewState: LinkPreviewState, linkPreviewResponse: LinkPreviewResponse?) {
        state = linkPreviewState
        this.linkPreviewResponse = linkPreviewResponse
    }

    @SuppressLint("DefaultLocale")
    fun linkPreviewDeleted() {
        hasDeletedLinkPreview = true
        detectedLinkUrl = null
        // A plain cancel is used because this method is not suspending and cannot join.
        linkPreviewJob?.cancel()
        linkPreviewJob = null
        linkPreviewResponse = null
        state = LinkPreviewState.UNKNOWN
    }

    @SuppressLint("DefaultLocale")
    fun textChanged(text: String) {
        coroutineScope.launchWithSupervisorScope {
            // Cancel current Job to fetch a web link preview
            cancelCurrentWebLinkPreview()

            // Splits on spaces and newlines only, so "hi\nexample.com" yields ["hi",
            // "example.com"].
            val splitText = text.split(" ", "\n")
            // Email-like tokens are removed before URL matching, so an address is never previewed.
            val urls = splitText.filter { !it.isEmail() }.filter { it.matches(PatternsCompat.WEB_URL) }

            val currentUrl = urls.firstOrNull()
            if (currentUrl == null) {
                detectedLinkUrl = null
                linkPreviewResponse = null
                hasDeletedLinkPreview = false
                state = LinkPreviewState.UNKNOWN
            } else {
                // If the current preview is already for this URL, ignoring case, nothing is
                // refetched.
                if (linkPreviewResponse?.originalUrl?.equals(currentUrl, ignoreCase = true) == true) return@launchWithSupervisorScope
                if (hasDeletedLinkPreview) return@launchWithSupervisorScope

                detectedLinkUrl = currentUrl
                debounceLinkPreviewHandler()
            }
        }
    }
}
