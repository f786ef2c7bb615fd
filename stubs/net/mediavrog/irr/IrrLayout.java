// Stand-in for the rating-request layout of net.mediavrog.irr (served by no registry): it asks
// whether the user enjoys the app, then offers a store rating (yes) or feedback (no), reports the
// answers to its listeners and evaluates its rule engine again.
package net.mediavrog.irr;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.mediavrog.ruli.RuleEngine;

/**
 * The first button press stores enjoysApp and tells the decision listener; the second calls
 * onDismiss for No, otherwise onRate or onFeedback by the first answer, then hides both buttons.
 * Both listeners must be set before any press, as neither is null-checked.
 */
public class IrrLayout extends LinearLayout {
    public interface OnUserDecisionListener {
        void onUserDecision(Context context, boolean enjoysApp);
    }

    public interface OnUserActionListener {
        void onRate(Context context);

        void onFeedback(Context context);

        void onDismiss(Context context);
    }

    private final TextView question;
    private final Button yesButton;
    private final Button noButton;
    private Boolean enjoysApp = null;
    private RuleEngine engine;
    private OnUserActionListener actionListener;
    private OnUserDecisionListener decisionListener;

    public IrrLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        question = new TextView(context);
        question.setText("Do you enjoy the app?");
        yesButton = new Button(context);
        yesButton.setText("Yes");
        yesButton.setOnClickListener(v -> answer(true));
        noButton = new Button(context);
        noButton.setText("No");
        noButton.setOnClickListener(v -> answer(false));
        addView(question);
        addView(yesButton);
        addView(noButton);
    }

    private void answer(boolean yes) {
        if (enjoysApp == null) {
            enjoysApp = yes;
            decisionListener.onUserDecision(getContext(), yes);
            question.setText(yes ? "Would you rate it in the store?" : "Would you tell us what to improve?");
            return;
        }
        if (!yes) {
            actionListener.onDismiss(getContext());
        } else if (enjoysApp) {
            actionListener.onRate(getContext());
        } else {
            actionListener.onFeedback(getContext());
        }
        question.setText("Thank you!");
        yesButton.setVisibility(GONE);
        noButton.setVisibility(GONE);
        if (engine != null) {
            engine.evaluate();
        }
    }

    public void setRuleEngine(RuleEngine engine) {
        this.engine = engine;
    }

    public void setOnUserActionListener(OnUserActionListener listener) {
        this.actionListener = listener;
    }

    public void setOnUserDecisionListener(OnUserDecisionListener listener) {
        this.decisionListener = listener;
    }
}
