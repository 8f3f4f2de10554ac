/*
 * Builds a two-button dialog from the values collected in DialogBuilderStep. The step stores
 * title, message, button texts, colours and listeners through chained setters, and build hands the
 * step to the private constructor, which inflates dialog_builder and copies those values into its
 * views. Each button runs its listener first and then dismisses the dialog, so a listener still
 * runs while the dialog is showing.
 */
package garmera.lib.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import garmera.installer.R;

/**
 * Dialog with a title, a message and two buttons. A button shows its text in its colour; a click
 * runs its listener and dismisses the dialog.
 */
public class DialogBuilder extends Dialog {

    /**
     * Private, so every dialog comes from a filled DialogBuilderStep through build.
     */
    private DialogBuilder(DialogBuilderStep step) {
        super(step.context);
        // Must come before setContentView, because the platform rejects window features requested
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_builder);
        ((TextView) findViewById(R.id.tv_dialog_title)).setText(step.title);
        ((TextView) findViewById(R.id.tv_dialog_message)).setText(step.message);
        // Unset texts and listeners arrive as null; the button is still bound and still closes the
        // dialog.
        bindButton(R.id.btn_dialog_negative, step.negativeText, step.negativeColor, step.negativeListener);
        bindButton(R.id.btn_dialog_positive, step.positiveText, step.positiveColor, step.positiveListener);
    }

    private void bindButton(int id, String text, Integer color, final View.OnClickListener listener) {
        Button button = findViewById(id);
        button.setText(text);
        // A null colour leaves the text colour the layout gives the button.
        if (color != null) {
            button.setTextColor(color);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener still lets the button close the dialog.
                if (listener != null) {
                    listener.onClick(v);
                }
                dismiss();
            }
        });
    }

    /**
     * Collects the dialog's values; every setter returns the step so calls can be chained before
     * build.
     */
    public static class DialogBuilderStep {
        private final Context context;
        private String title;
        private String message;
        private String negativeText;
        private String positiveText;
        /**
         * Boxed so null can mean that no colour was set; the int setters box their argument.
         */
        private Integer negativeColor;
        private Integer positiveColor;
        private View.OnClickListener negativeListener;
        private View.OnClickListener positiveListener;

        public DialogBuilderStep(Context context) {
            this.context = context;
        }

        public DialogBuilderStep setTitle(String title) {
            this.title = title;
            return this;
        }

        public DialogBuilderStep setMessage(String message) {
            this.message = message;
            return this;
        }

        public DialogBuilderStep setNegativeText(String negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public DialogBuilderStep setPositiveText(String positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public DialogBuilderStep setNegativeColor(int negativeColor) {
            this.negativeColor = negativeColor;
            return this;
        }

        public DialogBuilderStep setPositiveColor(int positiveColor) {
            this.positiveColor = positiveColor;
            return this;
        }

        public DialogBuilderStep setNegativeListener(View.OnClickListener negativeListener) {
            this.negativeListener = negativeListener;
            return this;
        }

        public DialogBuilderStep setPositiveListener(View.OnClickListener positiveListener) {
            this.positiveListener = positiveListener;
            return this;
        }

        /**
         * Each call makes a new dialog from the current values, so one step can build several
         * dialogs.
         */
        public DialogBuilder build() {
            return new DialogBuilder(this);
        }
    }
}
