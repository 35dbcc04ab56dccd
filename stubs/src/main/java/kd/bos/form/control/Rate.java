// Stand-in for the host platform's class: a star-rating control; the score and texts it is given are recorded.
package kd.bos.form.control;

import java.util.List;

import kd.bos.form.control.events.RateListener;
import standin.Trace;

public class Rate extends Control {
    private Number rateScore;

    public void addRateListener(RateListener listener) {
        addListener(listener);
    }

    public Number getRateScore() {
        return rateScore;
    }

    public void setRateScore(Number rateScore) {
        this.rateScore = rateScore;
        Trace.record("rateScore " + getKey() + ": " + rateScore);
    }

    /** The texts of the stars, worst first (not recorded: every rating of a form gets the same). */
    public void setRateTexts(List<String> texts) {
    }
}
