/*
 * Builds the page in code: for each index it adds a bold question TextView with top padding, then
 * a plain answer TextView, to the faq_content layout.
 */
package com.norvaria.headlines.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvaria.headlines.R;

/**
 * The frequently asked questions, opened from AboutActivity: each question of faq_questions
 * followed by its answer from faq_answers.
 */
public class FAQActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        setTitle(R.string.faq);

        LinearLayout content = (LinearLayout) findViewById(R.id.faq_content);
        String[] questions = getResources().getStringArray(R.array.faq_questions);
        String[] answers = getResources().getStringArray(R.array.faq_answers);
        int padding = getResources().getDimensionPixelSize(R.dimen.faq_item_padding);
        // Stops at the shorter array, so a question without an answer, or the reverse, is never
        // shown: with 5 questions and 4 answers only 4 pairs appear.
        for (int i = 0; i < questions.length && i < answers.length; i++) {
            TextView question = new TextView(this);
            question.setText(questions[i]);
            question.setTypeface(Typeface.DEFAULT_BOLD);
            // Only questions get top padding, which separates each pair from the answer above it.
            question.setPadding(0, padding, 0, 0);
            content.addView(question);

            TextView answer = new TextView(this);
            answer.setText(answers[i]);
            content.addView(answer);
        }
    }
}
