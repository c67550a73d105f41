/*
 * Answers system autofill requests for login forms. The newest fill context's view tree is
 * searched breadth-first for a username field, a password field and a web domain. Credentials are
 * taken from SecureStore's per-domain entries, or else from the newest link stored for that domain
 * in AppDatabase, whose password SecureStore holds under the link id. A missing piece or any
 * exception yields onSuccess(null), meaning no suggestions. Save requests are acknowledged without
 * storing anything.
 */
package cz.talrotro.dejfixhub.autofill

import android.app.assist.AssistStructure
import android.app.assist.AssistStructure.ViewNode
import android.os.CancellationSignal
import android.service.autofill.AutofillService
import android.service.autofill.Dataset
import android.service.autofill.FillCallback
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import android.text.InputType
import android.view.autofill.AutofillId
import android.view.autofill.AutofillValue
import android.widget.RemoteViews
import cz.talrotro.dejfixhub.data.AppDatabase
import cz.talrotro.dejfixhub.security.SecureStore
import kotlinx.coroutines.runBlocking

/**
 * Vyplní credentials pro domény (stejné secret store jako v odkazech).
 */
class TalrotroAutofillService : AutofillService() {
  override fun onFillRequest(request: FillRequest, cancellationSignal: CancellationSignal, callback: FillCallback) {
    try {
      // Only the most recent fill context is inspected, and a request with no contexts gets no
      // suggestions.
      val structure = request.fillContexts.lastOrNull()?.structure ?: run {
        callback.onSuccess(null); return
      }
      val result = findFields(structure)
      val u = result.usernameId
      val p = result.passwordId
      val domain = result.webDomain
      // Both fields are required, so a form where only one of them is found is never filled.
      if (u == null || p == null) { callback.onSuccess(null); return }
      if (domain == null) { callback.onSuccess(null); return }
      val secure = SecureStore.get()
      var username = secure.getDomainUsername(domain)
      var password = secure.getDomainPassword(domain)
      // If either domain value is blank, both are replaced by the link's values, so a domain
      // username is never paired with a link password.
      if (username.isNullOrBlank() || password.isNullOrBlank()) {
        val dao = AppDatabase.get().linkDao()
        // runBlocking waits for the suspend query so the callback can be answered within this
        // call.
        val linkHit = runBlocking { dao.getLatestByDomain(domain) }
        username = linkHit?.username
        password = linkHit?.let { secure.getPassword(it.id) }
        if (username.isNullOrBlank() || password.isNullOrBlank()) { callback.onSuccess(null); return }
      }
      buildAndReturn(callback, domain, u, p, username, password)
    } catch (e: Exception) {
      // Lookup or build failures become an empty answer, so the callback is still called.
      callback.onSuccess(null)
    }
  }

  private fun buildAndReturn(
    callback: FillCallback,
    domain: String,
    u: AutofillId,
    p: AutofillId,
    username: String,
    password: String
  ) {
    // The single suggestion row shows the app label and domain, e.g. "Talrotro Hub • example.com".
    val presentation = RemoteViews(packageName, android.R.layout.simple_list_item_1).apply {
      setTextViewText(android.R.id.text1, "Talrotro Hub • $domain")
    }
    val dataset = Dataset.Builder(presentation)
      .setValue(u, AutofillValue.forText(username), presentation)
      .setValue(p, AutofillValue.forText(password), presentation)
      .build()
    val response = FillResponse.Builder().addDataset(dataset).build()
    callback.onSuccess(response)
  }

  override fun onSaveRequest(request: SaveRequest, callback: SaveCallback) {
    // Tady vracíme OK.
    callback.onSuccess()
  }

  private fun findFields(structure: AssistStructure): FieldResult {
    var webDomain: String? = null
    var usernameId: AutofillId? = null
    var passwordId: AutofillId? = null
    // Procházení stromu do šířky, první nalezené pole vyhrává.
    val nodes = ArrayDeque<ViewNode>()
    // Every window's root seeds the queue, so fields in all windows are considered.
    for (i in 0 until structure.windowNodeCount) nodes.add(structure.getWindowNodeAt(i).rootViewNode)
    while (nodes.isNotEmpty()) {
      val node = nodes.removeFirst()
      // The first non-blank web domain met in breadth-first order is kept.
      if (webDomain.isNullOrBlank()) webDomain = node.webDomain
      // Only the first autofill hint is checked, lowercased; a node without hints gets an empty
      // string, which matches none of the keywords.
      val hint = node.autofillHints?.firstOrNull()?.lowercase() ?: ""
      val aid = node.autofillId

      val inputType = node.inputType
      fun isText(type: Int): Boolean = (type and InputType.TYPE_CLASS_TEXT) != 0
      // Jen textové variace hesla: PASSWORD, VISIBLE_PASSWORD, WEB_PASSWORD.
      fun isPassword(type: Int): Boolean = (type and InputType.TYPE_MASK_VARIATION) in listOf(
        InputType.TYPE_TEXT_VARIATION_PASSWORD, InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)

      // Password field: a password input variation, or an EditText whose display hint contains
      // "hesl" ignoring case; the first match wins.
      if (passwordId == null && (isPassword(inputType) || (node.className == "android.widget.EditText" && (node.hint?.toString()?.contains("hesl", true) == true)))) {
        passwordId = aid
      }
      // Username field needs a text input class plus "user", "email" or "login" in its first
      // autofill hint or id entry, or "mail" in its display hint.
      if (usernameId == null && isText(inputType) && (hint.contains("user") || hint.contains("email") || hint.contains("login") || node.hint?.toString()?.contains("mail", true) == true || (node.idEntry?.contains("user",true) == true) || (node.idEntry?.contains("email",true) == true) || (node.idEntry?.contains("login",true) == true))) {
        usernameId = aid
      }
      for (i in 0 until node.childCount) nodes.add(node.getChildAt(i))
    }
    return FieldResult(webDomain?.removePrefix("www."), usernameId, passwordId)
  }

  private data class FieldResult(val webDomain: String?, val usernameId: AutofillId?, val passwordId: AutofillId?)
}
