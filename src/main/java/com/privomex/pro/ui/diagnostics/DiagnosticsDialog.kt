/*
 * A modal help dialog shows the first diagnostic report from Diagnostics and lets the user start,
 * send, copy, summarize, delete or clear captures, with the whole layout built in code. onStart
 * launches a loop on the dialog's main-thread scope that calls refresh every 1.2 seconds unless an
 * action is running. refresh reads the library on the IO dispatcher, and render rebuilds the rows
 * only when the library's string form changes. Each action passes through confirm, which opens a
 * nested AlertDialog, and then perform, which runs the Diagnostics call on IO while the shared
 * busy flag blocks other work. In both dialogs, key handling pairs each activation press with its
 * release, so one press never acts twice.
 */
package com.privomex.pro.ui.diagnostics

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.privomex.launcher.ui.R
import com.privomex.pro.domain.diagnostics.DiagnosticLibrary
import com.privomex.pro.domain.diagnostics.DiagnosticSummary
import com.privomex.pro.domain.diagnostics.Diagnostics
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Help dialog for starting, sending and removing diagnostic captures. */
class DiagnosticsDialog(private val activity: Activity) : Dialog(activity) {
    /**
     * SupervisorJob keeps one failing child from cancelling the polling loop or other actions, and
     * Main.immediate runs UI updates without a redispatch when already on the main thread. The
     * dismiss listener cancels this scope and nothing recreates it, so coroutines launched after
     * dismissal do not run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Used only by dp to convert layout sizes to pixels.
     */
    private val density = activity.resources.displayMetrics.density
    private val gold = 0xFFE3C07C.toInt()
    private val white = 0xFFF1F4FA.toInt()
    private val muted = 0xFFA7B5C8.toInt()
    /**
     * Falls back to the system sans-serif face when loading the bundled font throws or yields
     * null.
     */
    private val font = runCatching { ResourcesCompat.getFont(activity, R.font.cytv_outfit) }.getOrNull()
        ?: Typeface.create("sans-serif", Typeface.NORMAL)
    /**
     * Captured during construction, before this dialog takes focus, so the dismiss listener can
     * hand focus back to the activity's view.
     */
    private val returnFocus = activity.currentFocus
    /**
     * Holds the rows that render clears and rebuilds; it sits inside scroll so long content
     * scrolls under a fixed header.
     */
    private val list = column()
    /**
     * Rewritten on every render and replaced by the read-failure text when refresh cannot load the
     * library.
     */
    private val notice = text("Carregando análises…", 12, muted)
    /**
     * Hidden until showFeedback first sets it; after that it stays visible with the latest
     * message.
     */
    private val feedback = text("", 12, gold)
    private val closeButton: TextView
    private val scroll = ScrollView(activity)
    /**
     * Shown only when there is no report and capture is not paused; perform disables it while an
     * operation runs.
     */
    internal val newButton: TextView
    /**
     * True while perform runs its operation; it pauses polling refreshes, blocks confirm and
     * ignores every button click except close.
     */
    internal var busy = false
    /**
     * Holds the library's string form from the last full rebuild, so render can skip rebuilding
     * rows that have not changed.
     */
    private var lastKey = ""
    /**
     * The single open confirmation; confirm refuses to open a second one while this is showing,
     * and the confirmation's own dismiss listener clears it.
     */
    private var confirmation: AlertDialog? = null
    /**
     * Set by a fresh activation press and cleared by its release; a release that arrives while it
     * is false is swallowed.
     */
    private var activationArmed = false

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Outside touches never dismiss; only the close button or Back closes the dialog.
        setCanceledOnTouchOutside(false)
        val root = column().apply {
            setPadding(dp(18), dp(14), dp(18), dp(12))
            background = surface(0xFF101A29.toInt(), 0xFF38475F.toInt(), 18)
        }
        val header = row()
        header.addView(text("Ajuda e diagnóstico", 21, white, true),
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // The key "close" lets this button act even while busy, because the click guard in button
        // exempts it.
        closeButton = button("✕", "close", 0xFFA63F45.toInt()) { dismiss() }.apply {
            contentDescription = "Fechar ajuda e diagnóstico"
            setPadding(0, 0, 0, 0)
        }
        header.addView(closeButton, LinearLayout.LayoutParams(dp(36), dp(36)))
        root.addView(header)
        root.addView(text("Uma coleta por vez. Inicie, reproduza o problema e envie; depois ela é removida do aparelho.", 12, muted).apply {
            setPadding(0, dp(7), 0, dp(8))
        })
        val actions = row()
        // Starting a capture needs two steps: the user confirms first, then perform runs
        // startCapture on IO and shows the follow-up text.
        newButton = button("Iniciar coleta", "new", gold, 0xFF101622.toInt()) {
            confirm("Iniciar coleta",
                "A coleta começa agora. Use o aparelho para reproduzir o problema e volte aqui para enviar a análise.",
                "Iniciar") {
                perform("Coleta iniciada. Use o aparelho e volte aqui para enviar.") { Diagnostics.startCapture() }
            }
        }
        actions.addView(newButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(38)))
        // The confirm action here is empty, so both buttons only close the explanation.
        actions.addView(button("Como reproduzir", "instructions") {
            confirm("Uma tentativa pode ser suficiente",
                "Tente reproduzir o problema na tela ou aplicativo onde ele acontece. Depois volte aqui para enviar a análise. Os registros disponíveis continuam salvos se algo fechar sozinho.",
                "Entendi") {}
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(38)).apply { leftMargin = dp(8) })
        root.addView(actions)
        root.addView(notice.apply { setPadding(0, dp(8), 0, dp(6)) })
        root.addView(feedback.apply {
            visibility = View.GONE
            setPadding(0, 0, 0, dp(6))
        })
        scroll.isFillViewport = false
        scroll.addView(list)
        // Height 0 with weight 1 makes the scroll view take the vertical space left after the
        // header, actions and notices, with full width.
        root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
        window?.apply {
            // A transparent window background lets the rounded root drawable define the visible
            // shape; the dim behind it is set to 0.78.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            attributes = attributes.apply { dimAmount = 0.78f }
            // Content is laid out edge to edge, matching onStart, which hides the system bars.
            WindowCompat.setDecorFitsSystemWindows(this, false)
        }
        setOnDismissListener {
            // Stop pending work so it cannot repopulate a dismissed dialog.
            confirmation?.dismiss()
            confirmation = null
            // Cancelling the scope stops the polling loop and any running perform, so late results
            // cannot touch a dismissed dialog.
            scope.cancel()
            // The focus request is posted and rechecked because the original view may have left
            // its window by the time this runs.
            returnFocus?.let { target -> target.post { if (target.isAttachedToWindow) target.requestFocus() } }
        }
    }

    /**
     * Sizes the window at each start: width is the smaller of 840dp and the screen width minus
     * 32dp, and height is the screen height minus 32dp. For example, at density 2 on a
     * 1920-pixel-wide screen, min(1680, 1856) gives 1680 pixels.
     */
    override fun onStart() {
        super.onStart()
        window?.apply {
            val m = activity.resources.displayMetrics
            val max = dp(840)
            setLayout(minOf(max, m.widthPixels - dp(32)), m.heightPixels - dp(32))
            WindowInsetsControllerCompat(this, decorView).apply {
                // Bars stay hidden, and a swipe reveals them only for a moment.
                hide(WindowInsetsCompat.Type.systemBars())
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }
        // Close gets the first focus, so an activation made on arrival cannot start or delete
        // anything.
        closeButton.requestFocus()
        // Polls until the scope is cancelled. Rounds are skipped while busy because perform
        // refreshes after its own operation.
        scope.launch {
            while (isActive) {
                if (!busy) refresh()
                delay(1_200)
            }
        }
    }

    // A press of an activation key owns one activation: its release passes through,
    // while key repeats and releases without a matching press are consumed.
    override fun dispatchKeyEvent(event: android.view.KeyEvent): Boolean {
        // A release whose press went to another window, such as the confirmation that just closed,
        // arrives unarmed and is consumed, so it does not click the newly focused button.
        if (event.keyCode in activationKeys) {
            if (event.action == android.view.KeyEvent.ACTION_DOWN) {
                // Repeats from a held key are consumed, so holding the key cannot trigger clicks
                // over and over.
                if (event.repeatCount > 0) return true
                activationArmed = true
            } else if (event.action == android.view.KeyEvent.ACTION_UP) {
                if (!activationArmed) return true
                activationArmed = false
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * A failed or throwing library read only updates the notice and leaves the existing rows and
     * lastKey unchanged.
     */
    private suspend fun refresh() {
        val library = withContext(Dispatchers.IO) {
            runCatching { Diagnostics.library() }.getOrNull()
        } ?: run {
            notice.text = "Não foi possível ler as análises. Feche a ajuda e tente novamente."
            return
        }
        render(library)
    }

    @SuppressLint("SetTextI18n")
    private fun render(library: DiagnosticLibrary) {
        // The first report in the list is treated as the current one; all others count only toward
        // the history button.
        val latest = library.reports.firstOrNull()
        // The notice is rebuilt on every call. A message from the library replaces the default
        // hint, while the paused and pending-deletion sentences still come before it.
        notice.text = buildString {
            if (latest == null) append("Nenhuma coleta em andamento. ") else {
                append("1 análise salva")
                if (library.totalBytes > 0) append(" · ${formatBytes(library.totalBytes)}")
                append(". ")
            }
            if (library.capturePaused) append("Gravação pausada. ")
            if (library.pendingDeletions > 0) append("${library.pendingDeletions} exclusão(ões) aguardando envio. ")
            append(library.message ?: if (latest == null) {
                "Inicie uma coleta quando quiser registrar um problema."
            } else {
                "Reproduza o problema e envie a análise."
            })
        }
        // Starting is offered only when no report exists and recording is not paused.
        newButton.visibility = if (latest == null && !library.capturePaused) View.VISIBLE else View.GONE
        val key = library.toString()
        // Equal string forms skip the rebuild, which keeps focus and scroll position steady across
        // polling rounds.
        if (key == lastKey) return
        lastKey = key
        // The focused view's tag, such as "send:<id>", and the scroll offset are saved so that the
        // rebuilt button with the same tag can take focus again.
        val focused = currentFocus?.tag
        val y = scroll.scrollY
        list.removeAllViews()
        // The retry button appears only while the library reports pending deletions.
        if (library.pendingDeletions > 0) {
            list.addView(button("Tentar exclusões pendentes", "retry-delete") {
                perform("As exclusões autorizadas serão tentadas novamente.") {
                    Diagnostics.retryPendingDeletions()
                }
            }, LinearLayout.LayoutParams(-1, dp(38)).apply { bottomMargin = dp(8) })
        }
        if (latest == null) {
            list.addView(text("Nenhuma coleta salva. Use Iniciar coleta para começar.", 13, muted))
        } else {
            list.addView(column().apply {
                background = surface(0xFF172333.toInt(), 0xFF2E3D52.toInt(), 12)
                setPadding(dp(12), dp(9), dp(12), dp(9))
                addView(text("Análise · ${DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(Date(latest.startedAt))}", 14, white, true))
                addView(text(
                    "Falhas nesta análise: ${latest.failureCount} · ${latest.occurrenceCount} ocorrência(s)",
                    12,
                    muted,
                ))
                addView(text(statusLabel(latest) + (latest.receipt?.let { " · $it" } ?: ""), 11,
                    if (latest.status == "sent") 0xFF8FD0AE.toInt() else gold))
                val actions = row().apply { setPadding(0, dp(6), 0, 0) }
                // While the report is sending or pending, the send button is disabled with a
                // progress label and the delete button is left out.
                val sending = latest.status in setOf("sending", "pending")
                // Recording offers a send, remote_unavailable offers a new copy, and any other
                // status offers a resend.
                actions.addView(button(
                    if (sending) "Enviando…" else if (latest.status == "recording") "Enviar análise"
                    else if (latest.status == "remote_unavailable") "Nova cópia" else "Enviar novamente",
                    "send:${latest.id}", gold, 0xFF101622.toInt()) {
                    // A report whose server copy is unavailable is duplicated through
                    // copyAnalysis; every other status goes through prepareSend.
                    if (latest.status == "remote_unavailable") {
                        confirm("Criar nova cópia?",
                            "A cópia no servidor foi removida. Uma nova análise será criada com os mesmos registros. A original continuará salva. Você ainda precisará confirmar o envio.",
                            "Criar cópia") {
                            perform("Nova cópia criada; selecione Enviar para transmiti-la.") {
                                Diagnostics.copyAnalysis(latest.id)
                            }
                        }
                    } else prepareSend(latest)
                }.apply { isEnabled = !sending }, LinearLayout.LayoutParams(-2, dp(36)))
                actions.addView(button("Resumo", "summary:${latest.id}") { showSummary(latest) },
                    LinearLayout.LayoutParams(-2, dp(36)).apply { leftMargin = dp(6) })
                // Cancel and Delete differ only in their wording; both remove the report from the
                // device through deleteLocal.
                if (!sending) actions.addView(button(
                    if (latest.status == "recording") "Cancelar" else "Excluir",
                    "delete:${latest.id}", 0xFF522832.toInt()) {
                    confirm(if (latest.status == "recording") "Cancelar coleta?" else "Excluir esta análise?",
                        "Ela será removida deste aparelho. A cópia no servidor, se existir, é preservada.",
                        if (latest.status == "recording") "Cancelar coleta" else "Excluir") {
                        perform("Análise removida deste aparelho.") { Diagnostics.deleteLocal(latest.id) }
                    }
                }, LinearLayout.LayoutParams(-2, dp(36)).apply { leftMargin = dp(6) })
                addView(actions)
            }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
        }
        // The history button appears only when more than one report exists, because
        // deleteAllButLatest keeps the current one.
        if (library.reports.size > 1) {
            list.addView(button("Limpar histórico", "cleanup-all", 0xFF522832.toInt()) {
                confirm("Limpar histórico?",
                    "Remove as análises antigas deste aparelho. As cópias já enviadas no servidor são preservadas; a análise atual não é alterada.",
                    "Limpar") {
                    perform("Histórico antigo removido deste aparelho.") { Diagnostics.deleteAllButLatest() }
                }
            }, LinearLayout.LayoutParams(-1, dp(38)).apply { topMargin = dp(4) })
        }
        // Posted so that scroll and focus are restored after the new rows have been laid out.
        scroll.post {
            scroll.scrollTo(0, y)
            focused?.let { list.findViewWithTag<View>(it)?.requestFocus() }
        }
    }

    /**
     * First, perform finishes the capture when it is still recording; for other statuses it runs
     * an empty operation and only refreshes. Then, with busy already released, the follow-up reads
     * the report again to show an up-to-date failure count. It returns quietly if the report is
     * gone, and otherwise asks for confirmation before a second perform authorizes the send. A
     * throw from this lookup reaches perform's catch branch and is reported there.
     */
    private fun prepareSend(report: DiagnosticSummary) {
        perform(null, {
            val latest = withContext(Dispatchers.IO) {
                Diagnostics.library().reports.firstOrNull { it.id == report.id }
            } ?: return@perform
            confirm("Enviar esta análise?",
                "Vamos enviar esta análise com versões, características do aparelho, etapas e ${latest.failureCount} falha(s) reconhecida(s). Não incluímos códigos de ativação, senhas, conteúdo assistido ou gravação de tela. Depois que o servidor confirmar, a análise será removida deste aparelho; a cópia no servidor é preservada.",
                "Enviar") {
                perform("Envio solicitado. A análise será removida do aparelho após a confirmação do servidor.") {
                    Diagnostics.authorizeSend(report.id)
                }
            }
        }) { if (report.status == "recording") Diagnostics.finish(report.id) }
    }

    /**
     * The end time reads as still recording when endedAt is null, areas fall back to a no-events
     * text, and the partial-coverage sentence is added only for partial reports. Since this goes
     * through confirm, the summary cannot open while busy.
     */
    private fun showSummary(report: DiagnosticSummary) {
        val started = DateFormat.getDateTimeInstance().format(Date(report.startedAt))
        val ended = report.endedAt?.let { DateFormat.getDateTimeInstance().format(Date(it)) } ?: "Em gravação"
        val status = statusLabel(report)
        val failures = report.failureCount
        val events = report.occurrenceCount
        val areas = report.areas.joinToString(", ") { areaLabel(it) }.ifBlank { "Ainda sem eventos" }
        val partial = if (report.partial) "Há registros indisponíveis ou limitados nesta análise." else ""
        confirm("Resumo da análise",
            "Início: $started\nFim: $ended\n$status\nFalhas reconhecidas: $failures\nOcorrências: $events\nÁreas: $areas\n\nA análise contém as evidências técnicas disponíveis. Zero falhas reconhecidas não prova ausência de problema. $partial",
            "Entendi") {}
    }

    /**
     * A call made while busy is dropped. Otherwise the steps run in order: the operation on IO,
     * optional feedback, refresh, release of busy, then the follow-up. A null message shows no
     * feedback.
     */
    private fun perform(message: String?, after: (suspend () -> Unit)? = null, operation: () -> Unit) {
        if (busy) return
        busy = true
        newButton.isEnabled = false
        var released = false
        scope.launch {
            try {
                withContext(Dispatchers.IO) { operation() }
                message?.let { showFeedback(it) }
                refresh()
                // Released before the follow-up so that it can open a confirmation.
                busy = false
                newButton.isEnabled = true
                released = true
                after?.invoke()
            } catch (cancellation: CancellationException) {
                // Rethrown so that cancelling the scope on dismiss ends the coroutine and is not
                // reported as a failed action. The java class is the one coroutines use for
                // cancellation on the JVM.
                throw cancellation
            } catch (error: Exception) {
                // On failure, a non-blank library message wins; next comes the exception message
                // if it is a listed one; otherwise the generic text is shown. The list is rendered
                // again whenever the library could be read.
                val library = withContext(Dispatchers.IO) {
                    runCatching { Diagnostics.library() }.getOrNull()
                }
                showFeedback(library?.message?.takeIf { it.isNotBlank() }
                    ?: error.message?.takeIf { it in managementMessages }
                    ?: "Não foi possível concluir esta ação. Tente novamente.")
                library?.let(::render)
            } finally {
                // Runs on every path, so busy is cleared even after a failure or a cancellation,
                // unless it was already released for the follow-up and may belong to a newer action.
                if (!released) {
                    busy = false
                    newButton.isEnabled = true
                }
            }
        }
    }

    private fun showFeedback(text: String) {
        feedback.text = text
        feedback.visibility = View.VISIBLE
    }

    /**
     * Does nothing while busy or while another confirmation is showing. The positive button runs
     * the action, and Voltar only closes.
     */
    private fun confirm(title: String, message: String, positive: String, action: () -> Unit) {
        if (busy || confirmation?.isShowing == true) return
        var consumeLeadingUp = false
        // Remembered so that closing the confirmation returns focus to the button that opened it.
        val returnTarget = currentFocus
        val dialog = AlertDialog.Builder(activity,
            android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton("Voltar", null)
            .setPositiveButton(positive) { _, _ -> action() }
            .create().apply { setCanceledOnTouchOutside(false) }
        // A release is consumed unless this dialog saw the matching fresh press, so the release of
        // the press that opened it cannot click its focused button. Repeats are consumed too.
        dialog.setOnKeyListener { _, code, event ->
            if (code in activationKeys) {
                if (event.action == android.view.KeyEvent.ACTION_DOWN) {
                    if (event.repeatCount == 0) consumeLeadingUp = true
                    event.repeatCount > 0
                } else if (event.action == android.view.KeyEvent.ACTION_UP) {
                    !consumeLeadingUp.also { consumeLeadingUp = false }
                } else false
            } else false
        }
        // Clearing the field is what allows the next confirm call to open a dialog.
        dialog.setOnDismissListener {
            confirmation = null
            returnTarget?.requestFocus()
        }
        dialog.setOnShowListener {
            // Focus starts on Voltar, so a stray activation closes the dialog without running the
            // action.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).requestFocus()
            dialog.window?.also {
                // The nested window gets its own system-bar hiding, matching the main dialog.
                WindowInsetsControllerCompat(it, it.decorView)
                    .hide(WindowInsetsCompat.Type.systemBars())
            }
        }
        dialog.show()
        confirmation = dialog
    }

    /**
     * The key is stored as the view tag. render uses it to restore focus after a rebuild, and the
     * click guard uses it to let close work while busy.
     */
    private fun button(label: String, key: String, color: Int = 0xFF223149.toInt(), ink: Int = white, action: () -> Unit): TextView {
        return text(label, 12, ink, true).apply {
            id = View.generateViewId()
            tag = key
            gravity = Gravity.CENTER
            setPadding(dp(12), 0, dp(12), 0)
            isFocusable = true
            // Not focusable in touch mode, so a tap fires the click at once instead of first
            // taking focus.
            isFocusableInTouchMode = false
            background = surface(color, 0xFF42536C.toInt(), 9)
            // Focus draws a 2dp gold border; without focus the border is a 1dp neutral line in the
            // same fill color.
            setOnFocusChangeListener { v, focused ->
                v.background = surface(color, if (focused) gold else 0xFF42536C.toInt(), 9, if (focused) 2 else 1)
            }
            setOnClickListener { if (!busy || key == "close") action() }
        }
    }

    /**
     * The size is given in scale-independent pixels, and the bold flag picks the style applied to
     * the shared font.
     */
    private fun text(value: CharSequence, size: Int, color: Int, bold: Boolean = false): TextView =
        TextView(activity).apply {
            text = value
            textSize = size.toFloat()
            setTextColor(color)
            typeface = Typeface.create(font, if (bold) Typeface.BOLD else Typeface.NORMAL)
            includeFontPadding = false
        }

    private fun row() = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    private fun column() = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
    }

    /**
     * Both radius and stroke are in dp and pass through dp before being applied.
     */
    private fun surface(color: Int, line: Int, radius: Int, stroke: Int = 1) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(radius).toFloat()
        setStroke(dp(stroke), line)
    }

    /**
     * Rounds to the nearest pixel: for example, 18dp at density 2.625 gives 47.25 plus 0.5, which
     * truncates to 47.
     */
    private fun dp(value: Int) = (value * density + 0.5f).toInt()
    /**
     * KB uses integer division and MB keeps one decimal with a dot separator: 1536 bytes give "1
     * KB", and 1572864 bytes give "1.5 MB".
     */
    private fun formatBytes(bytes: Long): String {
        return when {
            bytes >= 1024L * 1024L -> String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0))
            bytes >= 1024L -> "${bytes / 1024L} KB"
            else -> "$bytes B"
        }
    }

    // Maps area identifiers to user-facing labels; unknown areas get a generic label.
    private fun areaLabel(area: String): String = when (area) {
        "activation" -> "Ativação"
        "setup" -> "Configuração"
        "store" -> "Loja"
        "home" -> "Tela inicial"
        "container" -> "Aplicativos"
        "ota" -> "Atualizações"
        "diagnostics" -> "Diagnóstico"
        "host" -> "Sistema"
        else -> "Outra área"
    }

    /**
     * Any status not listed here shows the retry label.
     */
    private fun statusLabel(report: DiagnosticSummary): String = when (report.status) {
        "recording" -> "Em gravação"
        "ready" -> "Pronto para enviar"
        "partial" -> "Pronto · cobertura parcial"
        "sending" -> "Enviando"
        "pending" -> "Envio pendente"
        "remote_unavailable" -> "Cópia no servidor indisponível"
        "sent" -> "Enviado"
        else -> "Envio não concluído · tente novamente"
    }

    companion object {
        /**
         * Both key handlers use these keys to decide which presses and releases need pairing.
         */
        private val activationKeys = setOf(
            android.view.KeyEvent.KEYCODE_DPAD_CENTER,
            android.view.KeyEvent.KEYCODE_ENTER,
            android.view.KeyEvent.KEYCODE_NUMPAD_ENTER,
            android.view.KeyEvent.KEYCODE_BUTTON_A,
        )

        // Exception messages that may be shown as they are; any other failure
        // shows the generic action message.
        private val managementMessages = setOf(
            "Diagnóstico indisponível neste processo.",
            "Já existe uma análise. Envie ou exclua antes de iniciar outra.",
            "Não foi possível iniciar uma nova análise.",
            "Não foi possível concluir a análise selecionada.",
            "Não foi possível autorizar o envio da análise.",
            "Não foi possível excluir a análise selecionada.",
            "Não foi possível remover a análise deste aparelho.",
            "Não foi possível copiar a análise selecionada.",
            "Não foi possível retomar as exclusões pendentes.",
        )
    }
}
