/*
 * Drives up to two labelled slider panels found in a container view, each a SeekBar with minus and
 * plus buttons and min, max and current-value labels. Both panels start hidden and become visible
 * only when setFirstSlider or setSecondSlider configures them. Label values go through the
 * optional Formatable, else plain decimal text. The listeners read the step and the
 * firstAlwaysHiger flag when events arrive, so setStep and setFirstAlwaysHigher also take effect
 * after the sliders are set up.
 */
package com.welsaza.actreceiver.activities.mixer;

import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welsaza.actreceiver.R;

class ExtendedSliderHandler {

    /**
     * When true, the change listener stops the second slider from staying above the first.
     */
    private boolean firstAlwaysHiger;
    private Formatable formatable;
    private View first;
    /**
     * Amount each minus or plus button press moves a slider; defaults to 1.
     */
    private int step = 1;
    private View secnd;

    /**
     * Both panels are looked up in c, so its layout must contain extendedSlider1 and
     * extendedSlider2.
     */
    ExtendedSliderHandler(View c, Formatable formatable) {
        this.formatable = formatable;
        first = c.findViewById(R.id.extendedSlider1);
        secnd = c.findViewById(R.id.extendedSlider2);
        first.setVisibility(View.GONE);
        secnd.setVisibility(View.GONE);
    }


    void setFirstAlwaysHigher() {
        this.firstAlwaysHiger = true;
    }

    void setStep(int step) {
        this.step = step;
    }

    void setFirstSlider(int labelResID, int min, int max, int cur) {
        setTitle(first, labelResID);
        setSpinner(first, min, max, cur, true);
        setButtons(first);
        first.setVisibility(View.VISIBLE);
    }

    void setSecondSlider(int labelResID, int min, int max, int cur) {
        setTitle(secnd, labelResID);
        setSpinner(secnd, min, max, cur, false);
        setButtons(secnd);
        secnd.setVisibility(View.VISIBLE);
    }

    int getFirstProgress() {
        SeekBar progress = (SeekBar) first.findViewById(R.id.extendedSliderProgress);
        return progress.getProgress();
    }

    int getSecondProgress() {
        SeekBar progress = (SeekBar) secnd.findViewById(R.id.extendedSliderProgress);
        return progress.getProgress();
    }

    /**
     * Mirrors each slider within its own range, so progress p becomes max minus p; with max 100,
     * 30 becomes 70. Both panels are changed even if one was never configured.
     */
    void reverse() {
        SeekBar s1 = (SeekBar) first.findViewById(R.id.extendedSliderProgress);
        s1.setProgress(s1.getMax() - s1.getProgress());
        SeekBar s2 = (SeekBar) secnd.findViewById(R.id.extendedSliderProgress);
        s2.setProgress(s2.getMax() - s2.getProgress());
    }

    private void setTitle(View contentView, int titleRes) {
        TextView title = (TextView) contentView.findViewById(R.id.extendedSliderTitle);
        title.setText(titleRes);
    }

    /**
     * min only feeds the min label; the SeekBar itself always runs from 0 to max.
     */
    private void setSpinner(View c, int min, int max, int cur, boolean first) {
        TextView minLabel = (TextView) c.findViewById(R.id.extendedSliderMinLabel);
        setLabel(minLabel, min);
        TextView maxLabel = (TextView) c.findViewById(R.id.extendedSliderMaxLabel);
        setLabel(maxLabel, max);
        SeekBar progress = (SeekBar) c.findViewById(R.id.extendedSliderProgress);
        TextView prgLabel = (TextView) c.findViewById(R.id.extendedSliderProgressLabel);
        // The listener is attached before the initial setProgress, so that call can already update
        // the value label.
        progress.setOnSeekBarChangeListener(new ChangeListener(prgLabel, first));
        // max is set before progress because SeekBar clamps progress to its current max; a cur of
        // 150 set before raising a max of 100 would become 100.
        progress.setMax(max);
        progress.setProgress(cur);
    }

    private void setButtons(View c) {
        Button bSub = (Button) c.findViewById(R.id.extendedSliderSub);
        bSub.setOnClickListener(new SeekBarTuner(c, false));
        Button bAdd = (Button) c.findViewById(R.id.extendedSliderAdd);
        bAdd.setOnClickListener(new SeekBarTuner(c, true));
    }

    private void setLabel(TextView label, int value) {
        if (formatable == null) {
            label.setText(String.valueOf(value));
        } else {
            label.setText(formatable.format(value));
        }
    }


    private class ChangeListener implements SeekBar.OnSeekBarChangeListener {

        private final TextView progresLabel;
        private boolean first;

        public ChangeListener(TextView progresLabel, boolean first) {
            this.progresLabel = progresLabel;
            this.first = first;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Enforces the ordering only when the flag is set and the second slider now exceeds
            // the first; otherwise it just shows the new value.
            if (ExtendedSliderHandler.this.firstAlwaysHiger && getSecondProgress() > getFirstProgress()) {

                SeekBar s1 = (SeekBar) ExtendedSliderHandler.this.first.findViewById(R.id.extendedSliderProgress);
                SeekBar s2 = (SeekBar) secnd.findViewById(R.id.extendedSliderProgress);
                TextView l1 = (TextView) ExtendedSliderHandler.this.first.findViewById(R.id.extendedSliderProgressLabel);
                TextView l2 = (TextView) secnd.findViewById(R.id.extendedSliderProgressLabel);

                // The slider that moved is snapped to the other one's value: moving the first down
                // to 40 while the second is at 60 puts the first back at 60.
                if (first) {
                    int value = getSecondProgress();
                    s1.setProgress(value);
                    l1.setText(formatable != null ? formatable.format(value) : "" + value);
                } else {
                    int value = getFirstProgress();
                    s2.setProgress(value);
                    l2.setText(formatable != null ? formatable.format(value) : "" + value);
                }

            } else {
                setLabel(progresLabel, progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // nothing to do
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // nothing to do
        }

    }

    private class SeekBarTuner implements View.OnClickListener {

        private final SeekBar seekBar;
        private final TextView label;
        private final boolean increment;

        SeekBarTuner(View c, boolean increment) {
            this.seekBar = (SeekBar) c.findViewById(R.id.extendedSliderProgress);
            this.label = (TextView) c.findViewById(R.id.extendedSliderProgressLabel);
            this.increment = increment;
        }

        @Override
        public void onClick(View v) {
            // Clamps to 0..max, so with step 5, max 100 and progress 98 a plus press lands on 100.
            int curVal = seekBar.getProgress();
            if (increment) {
                seekBar.setProgress(Math.min(step + curVal, seekBar.getMax()));
            } else {
                seekBar.setProgress(Math.max(curVal - step, 0));
            }
            // Rereads the progress after setting it, so the label shows the clamped value.
            setLabel(label, seekBar.getProgress());
        }

    }

}
