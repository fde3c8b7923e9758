/*
 * Builds a text field and a send button in code; send passes the trimmed text, with a subject from
 * the "feedback_subject" string, to the system share chooser and then closes the screen.
 */
package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * 反馈：用户填写意见，交给系统分享（邮件等）发送。
 */
public class FeedbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        final EditText content = new EditText(this);
        content.setHint(getResources().getIdentifier("feedback_hint", "string", getPackageName()));
        root.addView(content);
        Button send = new Button(this);
        send.setText(getResources().getIdentifier("feedback_send", "string", getPackageName()));
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = content.getText().toString().trim();
                // Blank or whitespace-only input does nothing and keeps the screen open, so an
                // empty message is never sent.
                if (TextUtils.isEmpty(text)) {
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(getResources()
                        .getIdentifier("feedback_subject", "string", getPackageName())));
                intent.putExtra(Intent.EXTRA_TEXT, text);
                // A null title gives the chooser its default title; finish runs right after the
                // chooser starts, so going back from the mail app does not return to this form.
                startActivity(Intent.createChooser(intent, null));
                finish();
            }
        });
        root.addView(send);
        setContentView(root);
    }
}
