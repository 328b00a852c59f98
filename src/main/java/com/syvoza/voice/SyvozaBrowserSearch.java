/*
 * Runs a web search in a hidden WebView attached to an activity's content view, and reports its
 * progress as JSON for polling. start() advances a generation ticket and resets the shared static
 * fields. It then builds the WebView on the main thread, loads the search page, and schedules
 * extraction attempts and a 22-second timeout. extract() runs a page script, filters up to three
 * results and calls finish(), which tears the view down and sets the final state. Each step
 * compares its ticket with the current generation, so work left from an older or stopped search
 * does nothing.
 */
package com.syvoza.voice;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class SyvozaBrowserSearch {
    /**
     * All WebView work is posted through this handler, because a WebView has to be created and
     * used on the main thread.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Each start() or stop() increments this counter. Any posted task or callback that still holds
     * an older value returns without acting.
     */
    private static final AtomicInteger generation = new AtomicInteger();
    /**
     * Only read or written on the main thread: by start's posted task, by extract and by cleanup.
     */
    private static WebView browser;
    /**
     * These are the fields reported by poll(). payload holds a JSON array string, and url holds
     * the last page requested.
     */
    private static volatile String id = "", state = "idle", error = "", payload = "[]", query = "", url = "", summary = "";

    private SyvozaBrowserSearch() {}

    /**
     * Accepts only https URIs with no user info, the default port or 443, and one of three exact
     * hosts. For example, the same host on port 8443 is rejected. This check blocks navigation
     * away from the search site and decides whether a finished page gets extracted.
     */
    public static boolean searchHost(Uri uri) {
        String host = uri.getHost();
        return "https".equals(uri.getScheme()) && uri.getUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && ("cn.bing.com".equals(host) || "www.bing.com".equals(host) || "bing.com".equals(host));
    }

    /**
     * Rejects null, blank, multi-line or over-160-character queries with IllegalArgumentException.
     * The length limit is checked before trimming. A valid query is then trimmed and URL-encoded,
     * so " weather " becomes q=weather.
     */
    public static String searchUrl(String candidate) {
        if (candidate == null || candidate.trim().isEmpty() || candidate.length() > 160
        || candidate.indexOf('\n') >= 0 || candidate.indexOf('\r') >= 0) {
            throw new IllegalArgumentException("Search query");
        }
        return "https://cn.bing.com/search?q=" + Uri.encode(candidate.trim()) + "&form=SYVOZA";
    }

    /**
     * Synchronized with stop() and finish(), so the new ticket and the reset fields are published
     * together. The browser work itself runs later, on the main thread.
     */
    public static synchronized void start(Activity activity, String requestId, String searchQuery, String localeTag) {
        int ticket = generation.incrementAndGet();
        id = requestId;
        state = "loading";
        // The fields are reset before the posted task runs. A poll made right after start
        // therefore reports loading with empty results, not the previous search.
        error = ""; payload = "[]"; summary = ""; query = searchQuery;
        main.post(() -> {
            // A later start or stop made before this task runs makes this one stale.
            if (ticket != generation.get()) return;
            // Removes any WebView left over from an earlier search before a new one is created.
            cleanup();
            try {
                // searchLanguage throws for an unsupported locale tag. That exception lands in the
                // catch below, which reports BROWSER_SEARCH_UNAVAILABLE.
                url = searchUrl(searchQuery) + "&setlang=" + VoiceLocale.searchLanguage(localeTag);
                if (activity.isFinishing()) throw new IllegalStateException();

                browser = new WebView(activity);
                WebSettings settings = browser.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setDomStorageEnabled(true);
                settings.setAllowFileAccess(false);
                settings.setAllowContentAccess(false);
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                settings.setGeolocationEnabled(false);
                settings.setSupportMultipleWindows(false);
                // The view is added to the layout but kept invisible, unfocusable and hidden from
                // accessibility, so the page loads without being shown.
                browser.setVisibility(View.INVISIBLE);
                browser.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                browser.setFocusable(false);
                ViewGroup content = activity.findViewById(android.R.id.content);
                if (content == null) throw new IllegalStateException("Search host unavailable");
                content.addView(browser, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                browser.setWebChromeClient(new WebChromeClient() {
                    @Override public void onPermissionRequest(PermissionRequest request) {
                        // Every page request for device resources, such as the camera or
                        // microphone, is denied.
                        request.deny();
                    }
                });
                browser.setWebViewClient(new WebViewClient() {
                    // Returning true cancels the navigation, so links that leave the accepted
                    // hosts are not followed.
                    @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        return !searchHost(request.getUrl());
                    }

                    @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                        // Only https requests load normally. Every other scheme gets an empty
                        // text/plain response.
                        if ("https".equals(request.getUrl().getScheme())) return null;
                        return new WebResourceResponse(
                                "text/plain", "UTF-8", new ByteArrayInputStream(new byte[0])
                        );
                    }

                    @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError sslError) {
                        // The load is cancelled on any certificate error, and the search is marked
                        // failed. finish() ignores the call if the ticket is stale.
                        handler.cancel();
                        if (state.equals("loading")) finish(ticket, "error", "BROWSER_SEARCH_FAILED");
                    }

                    @Override public void onReceivedError(
                            WebView view, WebResourceRequest request, WebResourceError resourceError
                    ) {
                        // Only a main-frame failure ends the search; failed subresources are
                        // ignored.
                        if (request.isForMainFrame() && state.equals("loading")) {
                            finish(ticket, "error", "BROWSER_SEARCH_FAILED");
                        }
                    }

                    @Override public void onPageFinished(WebView view, String finishedUrl) {
                        // Extraction starts only when a page on an accepted host finishes loading,
                        // so a redirect elsewhere never triggers it.
                        if (ticket == generation.get() && state.equals("loading")
                        && searchHost(Uri.parse(finishedUrl))) {
                            extract(ticket, 0);
                        }
                    }
                });
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept-Language", VoiceLocale.acceptLanguage(localeTag));
                browser.loadUrl(url, headers);
                // A second extraction chain starts 2 seconds after loading begins, whether or not
                // onPageFinished has fired. Whichever chain stores results first sets the state to
                // done, and the other chain then stops at its state check.
                main.postDelayed(() -> extract(ticket, 0), 2_000);
                // Gives up after 22 seconds if nothing has finished the search. For comparison,
                // the 2-second chain makes its twelfth retry at about 14 seconds plus script time.
                main.postDelayed(() -> {
                    if (ticket == generation.get() && state.equals("loading")) {
                        finish(ticket, "error", "BROWSER_SEARCH_NO_RESULT");
                    }
                }, 22_000);
            } catch (Exception ignored) {
                // Any failure while building the view ends the search as unavailable; this
                // includes a finishing activity or a missing content view.
                finish(ticket, "error", "BROWSER_SEARCH_UNAVAILABLE");
            }
        });
    }

    /**
     * Runs a page script that collects an optional summary and up to three result rows, then
     * validates them in Java. Returns at once if the search is stale, stopped or already finished.
     */
    private static void extract(int ticket, int attempts) {
        if (ticket != generation.get() || browser == null || !state.equals("loading")) return;
        // The script returns a JSON string, and evaluateJavascript hands that string back
        // JSON-encoded a second time. The summary comes from the first answer card whose text
        // matches both of the script's patterns; its lines are joined and cut to 350 characters.
        // Result rows need a link and a non-empty snippet.
        browser.evaluateJavascript("(()=>{const out=[];let summary='';for(const card of document.querySelectorAll('#b_results > li.b_ans')){const text=card.innerText;if(/MSN|\u5929\u6c14|\u5929\u6c23|Weather/.test(text)&&/\u00b0[CF]|\u2103/.test(text)){summary=text.split('\\n').map(x=>x.trim()).filter(Boolean).slice(0,12).join('\uff0c').slice(0,350);break}}for(const row of document.querySelectorAll('#b_results > li.b_algo')){const h=row.querySelector('h2'),a=row.querySelector('h2 a')||h?.closest('a')||row.querySelector('.b_algoheader a, .b_title a, a[href]'),p=row.querySelector('.b_caption p, .b_caption, .b_snippet, p');if(a&&p&&p.innerText.trim()){out.push({title:(h?.innerText||a.innerText).slice(0,120),snippet:p.innerText.replace(/\\s+/g,' ').trim().slice(0,350),url:a.href});if(out.length>=3)break}}return JSON.stringify({summary,results:out})})()", result -> {
            if (ticket != generation.get() || !state.equals("loading")) return;
            try {
                Object value = new JSONTokener(result).nextValue();
                JSONObject page = new JSONObject(String.valueOf(value));
                JSONArray source = page.getJSONArray("results");
                JSONArray safe = new JSONArray();
                // Examines at most three entries. An entry is kept only if its title and snippet
                // are not blank and its link is https with a host, no user info and at most 2048
                // characters.
                for (int i = 0; i < Math.min(3, source.length()); i++) {
                    JSONObject item = source.getJSONObject(i);
                    String title = item.optString("title");
                    String snippet = item.optString("snippet");
                    String link = item.optString("url");
                    Uri parsed = Uri.parse(link);
                    if (!title.trim().isEmpty() && !snippet.trim().isEmpty()
                    && "https".equals(parsed.getScheme()) && parsed.getHost() != null
                    && parsed.getUserInfo() == null && link.length() <= 2048) {
                        safe.put(new JSONObject()
                        .put("title", title).put("snippet", snippet).put("url", link));
                    }
                }
                // If no entry survives, or if parsing throws, control falls through to the retry
                // below instead of finishing.
                if (safe.length() > 0) {
                    synchronized (SyvozaBrowserSearch.class) {
                        // Checked again under the lock that start() holds, so a newer search keeps its fields.
                        if (ticket != generation.get()) return;
                        // Results are stored only after the ticket is confirmed current under the
                        // lock, so a newer search's fields are not overwritten.
                        payload = safe.toString();
                        summary = page.optString("summary", "").trim();
                        if (summary.length() > 350) summary = summary.substring(0, 350);
                        finish(ticket, "done", "");
                    }
                    return;
                }
            } catch (Exception ignored) {}
            // Results may still be rendering; retry a limited number of times.
            if (attempts < 12) main.postDelayed(() -> extract(ticket, attempts + 1), 1_000);
        });
    }

    /**
     * Reads the volatile fields without taking the lock, and returns "{}" if building the JSON
     * throws.
     */
    public static String poll() {
        try {
            return new JSONObject()
                    .put("id", id).put("state", state).put("error", error).put("query", query)
                    .put("engine", "Bing").put("summary", summary).put("results", new JSONArray(payload))
                    .toString();
        } catch (Exception ignored) {
            return "{}";
        }
    }

    /**
     * Advancing the ticket voids every pending task and callback of the current search. The
     * WebView is then removed on the main thread, unless a newer start has already posted work
     * that will do its own cleanup.
     */
    public static synchronized void stop() {
        int ticket = generation.incrementAndGet();
        state = "cancelled";
        main.post(() -> {
            if (ticket == generation.get()) cleanup();
        });
    }

    /**
     * Opens a result link in another app only if it passes the same https, host, user-info and
     * length checks as extracted results. Failures, such as no activity able to handle the link,
     * are swallowed.
     */
    public static void openSource(Activity activity, String sourceUrl) {
        Uri uri = Uri.parse(sourceUrl);
        if ("https".equals(uri.getScheme()) && uri.getHost() != null
        && uri.getUserInfo() == null && sourceUrl.length() <= 2048) {
            activity.runOnUiThread(() -> {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception ignored) {}
            });
        }
    }

    /**
     * Synchronized and ticket-checked, so a stale caller cannot overwrite a newer search's state.
     * The view is destroyed before the state and error change.
     */
    private static synchronized void finish(int ticket, String nextState, String nextError) {
        if (ticket != generation.get()) return;
        cleanup();
        error = nextError;
        state = nextState;
    }

    /**
     * Clears the static reference first, so later calls see no browser. It then stops loading,
     * detaches the view from its parent and destroys it. Does nothing when no view exists.
     */
    private static void cleanup() {
        WebView view = browser;
        if (view == null) return;
        browser = null;
        view.stopLoading();
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view.destroy();
    }
}
