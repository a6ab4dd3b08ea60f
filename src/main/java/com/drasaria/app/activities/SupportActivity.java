/*
 * Shows a support chat for the current user's WhatsApp number. The chat is built as bubbles in
 * code from stored feedback rows, and the user can send a new question while none is open.
 * onScreenReady creates the DAO, reads the number, binds the views, wires up the input and then
 * calls loadChat, and onResume calls loadChat again. loadChat clears and rebuilds every bubble,
 * refreshes hasOpenQuestion and locks the input while a question is open. submitQuestion checks
 * that flag, saves through the DAO and calls loadChat to redraw. Dates are stored with dbFmt and
 * shown with dispFmt through formatDate.
 */
package com.drasaria.app.activities;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.drasaria.app.R;
import com.drasaria.app.base.BaseActivity;
import com.drasaria.app.dao.SupportDAO;
import com.drasaria.app.database.DatabaseHelper;
import com.drasaria.app.models.UserFeedback;
import com.drasaria.app.utils.AppErrorHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SupportActivity extends BaseActivity {

    private LinearLayout layoutChat, layoutOpenWarning;
    private EditText etQuestion;
    private TextView btnSend, tvCharCount;
    private ScrollView scrollChat;

    private String currentWhatsapp;
    /**
     * Set only by loadChat from the DAO and read by submitQuestion as its first guard; it starts
     * false, so sending is allowed until a load reports an open question.
     */
    private boolean hasOpenQuestion = false;
    private SupportDAO dao;

    /**
     * Pattern used both to write the submission time in submitQuestion and to parse it back in
     * formatDate, so changing it here affects both directions.
     */
    private final SimpleDateFormat dbFmt =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * Display pattern with an abbreviated month name, a 12-hour clock and an am/pm marker, in the
     * device's default locale.
     */
    private final SimpleDateFormat dispFmt =
            new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault());

    @Override
    protected int getScreenTitle() { return R.string.screen_title_support; }

    @Override
    protected int getContentLayoutId() { return R.layout.activity_support; }

    @Override
    protected void onScreenReady() {
        // The DAO must exist before the number lookup and loadChat, and bindViews must run before
        // setupInput and loadChat because both use the view fields.
        dao = new SupportDAO(DatabaseHelper.getInstance(this));
        // This may be null, in which case loadChat returns at once and the chat stays empty.
        currentWhatsapp = dao.getCurrentUserWhatsapp();
        bindViews();
        setupInput();
        loadChat();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadChat(); // refresh when returning to this screen
    }

    private void bindViews() {
        scrollChat        = findViewById(R.id.scrollChat);
        layoutChat        = findViewById(R.id.layoutChat);
        layoutOpenWarning = findViewById(R.id.layoutOpenWarning);
        etQuestion        = findViewById(R.id.etQuestion);
        btnSend           = findViewById(R.id.btnSend);
        tvCharCount       = findViewById(R.id.tvCharCount);
    }

    // ── INPUT SETUP ───────────────────────────────────────
    private void setupInput() {
        etQuestion.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The counter only displays the length against 1000; for example, 950 characters
                // shows "950 / 1000" in colorStatusDena, while exactly 900 keeps the secondary
                // colour because the test is strictly greater than 900.
                int len = s.toString().length();
                tvCharCount.setText(len + " / 1000");
                tvCharCount.setTextColor(getResources().getColor(
                        len > 900 ? R.color.colorStatusDena : R.color.colorTextSecondary));
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        btnSend.setOnClickListener(v -> submitQuestion());
    }

    // ── LOAD CHAT BUBBLES ────────────────────────────────
    private void loadChat() {
        if (currentWhatsapp == null) return;
        try {
            // Clearing first stops the repeated calls from onResume and after a submit from
            // stacking duplicate bubbles.
            layoutChat.removeAllViews();
            List<UserFeedback> questions = dao.getAllFeedback(currentWhatsapp);
            // The open flag comes from its own DAO query rather than from scanning the list just
            // loaded.
            hasOpenQuestion = dao.hasOpenQuestion(currentWhatsapp);

            if (questions.isEmpty()) {
                buildWelcomeBubble();
            } else {
                // Walk the list in reverse order
                for (int i = questions.size() - 1; i >= 0; i--) {
                    UserFeedback f = questions.get(i);
                    buildQuestionBubble(f);
                    // An answer bubble needs both the answered flag and non-empty answer text; an
                    // answered row with a null or empty answer shows only its question.
                    if (f.isAnswered() && f.getAnswer() != null && !f.getAnswer().isEmpty()) {
                        buildAnswerBubble(f);
                    }
                }
            }

            // Show/hide warning banner based on open question status
            layoutOpenWarning.setVisibility(hasOpenQuestion ? View.VISIBLE : View.GONE);
            // While a question is open, the field is disabled and the send button is dimmed to 0.4
            // alpha and made unclickable.
            etQuestion.setEnabled(!hasOpenQuestion);
            btnSend.setAlpha(hasOpenQuestion ? 0.4f : 1f);
            btnSend.setClickable(!hasOpenQuestion);

            // Scroll to bottom
            scrollChat.post(() -> scrollChat.fullScroll(View.FOCUS_DOWN));

        } catch (Exception e) {
            // Any exception, from the DAO or view building, goes to the handler, and the chat may
            // be left with only part of its bubbles.
            AppErrorHandler.handle(this, e, "SupportActivity.loadChat",
                    AppErrorHandler.ErrorType.DATABASE);
        }
    }

    // ── SUBMIT QUESTION ───────────────────────────────────
    private void submitQuestion() {
        // This relies on the flag from the most recent loadChat, not on a fresh DAO query.
        if (hasOpenQuestion) {
            Toast.makeText(this, getString(R.string.error_open_question_exists),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Trimming makes whitespace-only input count as empty, and the trimmed text is what gets
        // saved.
        String question = etQuestion.getText().toString().trim();
        if (question.isEmpty()) {
            Toast.makeText(this, getString(R.string.error_question_empty),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            String date = dbFmt.format(new Date());
            // The current time is stored as text in the dbFmt pattern, so formatDate can parse it
            // later.
            long result = dao.submitQuestion(currentWhatsapp, date, question);

            // A result of -1 is treated as a failed save; the typed text is kept so the user can
            // retry.
            if (result == -1) {
                Toast.makeText(this, getString(R.string.error_question_save_failed),
                        Toast.LENGTH_SHORT).show();
                return;
            }

            etQuestion.setText("");
            tvCharCount.setText("0 / 1000");
            Toast.makeText(this, getString(R.string.success_question_submitted),
                    Toast.LENGTH_LONG).show();

            // Reloading shows the new question and, if the DAO now reports it as open, locks the
            // input.
            loadChat(); // refresh chat

        } catch (Exception e) {
            AppErrorHandler.handle(this, e, "SupportActivity.submitQuestion",
                    AppErrorHandler.ErrorType.DATABASE);
        }
    }

    // ── BUBBLE BUILDERS ──────────────────────────────────

    private void buildWelcomeBubble() {
        // Left-aligned bubble shown when there are no rows; the 60dp right padding keeps it from
        // spanning the full width, and it reuses the answer background.
        LinearLayout wrapper = new LinearLayout(this);
        wrapper.setOrientation(LinearLayout.HORIZONTAL);
        wrapper.setGravity(Gravity.START);
        wrapper.setPadding(0, 0, dp(60), dp(8));

        LinearLayout bubble = new LinearLayout(this);
        bubble.setOrientation(LinearLayout.VERTICAL);
        bubble.setBackground(getResources().getDrawable(R.drawable.bg_answer_bubble));
        bubble.setPadding(dp(12), dp(10), dp(12), dp(10));
        bubble.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView sender = new TextView(this);
        sender.setText("💬 " + getString(R.string.app_name) + " Support");
        sender.setTextSize(14);
        sender.setTextColor(getResources().getColor(R.color.colorTextPrimary));
        sender.setTypeface(null, android.graphics.Typeface.BOLD);
        sender.setPadding(0, 0, 0, dp(4));
        bubble.addView(sender);

        TextView msg = new TextView(this);
        msg.setText(getString(R.string.label_no_questions));
        msg.setTextSize(14);
        msg.setTextColor(getResources().getColor(R.color.colorTextPrimary));
        bubble.addView(msg);

        wrapper.addView(bubble);
        layoutChat.addView(wrapper);
    }

    /**
     * Builds a right-aligned bubble with gravity END and a 60dp start margin, holding the question
     * text and a meta row with the formatted date and a status pill whose text and colours come
     * from isOpen.
     */
    private void buildQuestionBubble(UserFeedback f) {
        // Right-aligned question bubble (user's own message)
        LinearLayout wrapper = new LinearLayout(this);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.setGravity(Gravity.END);
        LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        wlp.bottomMargin = dp(6);
        wlp.setMarginStart(dp(60));
        wrapper.setLayoutParams(wlp);

        LinearLayout bubble = new LinearLayout(this);
        bubble.setOrientation(LinearLayout.VERTICAL);
        bubble.setBackground(getResources().getDrawable(R.drawable.bg_question_bubble));
        bubble.setPadding(dp(12), dp(10), dp(12), dp(10));
        bubble.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView q = new TextView(this);
        q.setText(f.getQuestion());
        q.setTextSize(14);
        q.setTextColor(getResources().getColor(R.color.colorTextPrimary));
        bubble.addView(q);

        // Date + status row at bottom of question bubble
        LinearLayout metaRow = new LinearLayout(this);
        metaRow.setOrientation(LinearLayout.HORIZONTAL);
        metaRow.setGravity(Gravity.END);
        metaRow.setPadding(0, dp(4), 0, 0);

        TextView dateTv = new TextView(this);
        dateTv.setText(formatDate(f.getDate()));
        dateTv.setTextSize(11);
        dateTv.setTextColor(getResources().getColor(R.color.colorTextSecondary));
        dateTv.setPadding(0, 0, dp(6), 0);
        metaRow.addView(dateTv);

        TextView status = new TextView(this);
        // The pill follows isOpen, while loadChat decides on an answer bubble from isAnswered;
        // these are separate flags on the model.
        status.setText(f.isOpen()
                ? getString(R.string.status_open_question)
                : getString(R.string.status_answered));
        status.setTextSize(10);
        status.setTypeface(null, android.graphics.Typeface.BOLD);
        status.setPadding(dp(6), dp(2), dp(6), dp(2));
        if (f.isOpen()) {
            status.setTextColor(getResources().getColor(R.color.colorOpenStatusText));
            status.setBackgroundResource(R.drawable.bg_status_open);
        } else {
            status.setTextColor(getResources().getColor(R.color.colorAnsweredStatusText));
            status.setBackgroundResource(R.drawable.bg_status_answered);
        }
        metaRow.addView(status);

        bubble.addView(metaRow);
        wrapper.addView(bubble);
        layoutChat.addView(wrapper);
    }

    /**
     * Builds a left-aligned reply with the sender label above and outside the bubble; its 12dp
     * bottom margin, against 6dp under questions, separates one question-and-answer pair from the
     * next.
     */
    private void buildAnswerBubble(UserFeedback f) {
        // Left-aligned answer bubble
        LinearLayout wrapper = new LinearLayout(this);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.setGravity(Gravity.START);
        LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        wlp.bottomMargin = dp(12);
        wlp.setMarginEnd(dp(60));
        wrapper.setLayoutParams(wlp);

        // Sender label
        TextView sender = new TextView(this);
        sender.setText("💬 " + getString(R.string.app_name));
        sender.setTextSize(11);
        sender.setTextColor(getResources().getColor(R.color.colorPrimary));
        sender.setTypeface(null, android.graphics.Typeface.BOLD);
        sender.setPadding(dp(4), 0, 0, dp(2));
        wrapper.addView(sender);

        LinearLayout bubble = new LinearLayout(this);
        bubble.setOrientation(LinearLayout.VERTICAL);
        bubble.setBackground(getResources().getDrawable(R.drawable.bg_answer_bubble));
        bubble.setPadding(dp(12), dp(10), dp(12), dp(10));
        bubble.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView ans = new TextView(this);
        ans.setText(f.getAnswer());
        ans.setTextSize(14);
        ans.setTextColor(getResources().getColor(R.color.colorTextPrimary));
        bubble.addView(ans);

        // Answered tick
        TextView tick = new TextView(this);
        tick.setText("✓ " + getString(R.string.status_answered));
        tick.setTextSize(11);
        tick.setTextColor(getResources().getColor(R.color.colorPrimary));
        tick.setPadding(0, dp(4), 0, 0);
        tick.setGravity(Gravity.END);
        bubble.addView(tick);

        wrapper.addView(bubble);
        layoutChat.addView(wrapper);
    }

    // ── HELPERS ──────────────────────────────────────────

    private String formatDate(String raw) {
        try {
            // A value that does not match dbFmt makes parse throw and is returned as stored; a
            // null from parse also falls back to the raw text.
            Date d = dbFmt.parse(raw);
            return d != null ? dispFmt.format(d) : raw;
        } catch (Exception e) { return raw; }
    }

    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        // Multiplies by display density and truncates toward zero; for example, dp(12) at density
        // 2.75 gives 33, and dp(6) at 1.75 gives 10.5, which becomes 10.
        return (int) (value * density);
    }
}
