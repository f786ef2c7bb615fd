// Stand-in for the ruli rule engine (served by no registry): it holds the rules that decide
// whether the rating request shows, and keeps the result of its last evaluation.
package net.mediavrog.ruli;

public class RuleEngine {
    public interface Rule {
        boolean evaluate();
    }

    private final Rule[] rules;
    private boolean lastResult = false;

    public RuleEngine(Rule... rules) {
        this.rules = rules;
    }

    public boolean evaluate() {
        boolean result = true;
        for (Rule rule : rules) {
            result = result && rule.evaluate();
        }
        lastResult = result;
        return result;
    }

    public boolean getLastResult() {
        return lastResult;
    }
}
