/*
 * Shows one numeric setting as a seek bar, with the current value, unit and range as text. The
 * bar's progress is always an offset from startValue. ControlSettingsOnChangeByType sets that
 * offset and the bar's max, so it has to run before setControlValue, which converts a value to
 * progress with them. After that, user drags and setControlValue both go through the shared
 * listener, which writes startValue + progress into the value text that getControlValue reads.
 */
package trak.spotem.location.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import trak.spotem.location.R;

/**
 * A labelled seek bar with its value, unit and range shown as text. Which setting it edits
 * follows from its own id in the layout (see ControlSettingsOnChangeByType). The value is read
 * back as the text shown, so setControlValue(n) followed by getControlValue() gives n, even when n
 * lies outside the bar's range (the bar then stops at the nearest end).
 */
public class SliderControl extends LinearLayout {
	/**
	 * Value shown at progress 0; the bar's max is endValue - startValue, so progress always covers
	 * the whole range.
	 */
	private int startValue = 0;
	private int endValue = 100;
	private TextView txtvwLabel = null;
	private TextView txtvwValue = null;
	private TextView txtvwUnit = null;
	private TextView txtvwStartValue = null;
	private TextView txtvwEndValue = null;
	private SeekBar seekBar = null;

	/**
	 * Until ControlSettingsOnChangeByType runs, startValue stays 0, so progress and the shown
	 * value are equal.
	 */
	public SliderControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);

		LayoutInflater.from(context).inflate(R.layout.mbfsslider_controlbox, this, true);
		txtvwLabel = (TextView) findViewById(R.id.txtvwslidertypelbl);
		txtvwValue = (TextView) findViewById(R.id.txtvwslidertypeval);
		txtvwUnit = (TextView) findViewById(R.id.txtvwslidertypeunit);
		txtvwStartValue = (TextView) findViewById(R.id.txtvwslidertypestartvalue);
		txtvwEndValue = (TextView) findViewById(R.id.txtvwslidertypeendvalue);
		seekBar = (SeekBar) findViewById(R.id.slidertypeseekbar);
		seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
	}

	/**
	 * Sets label, unit and range for the setting this control edits, chosen by its id:
	 * polling time 1-60 minutes, geo-pulling time 0-60 minutes, tracks shown 0-30 days.
	 * Any other id gives an unlabelled 0-100 range.
	 */
	public void ControlSettingsOnChangeByType() {
		int id = getId();
		String label = "";
		String unit = "";
		if (id == R.id.slidercntrl_pollingtime) {
			label = "Polling time";
			unit = "min";
			startValue = 1;
			endValue = 60;
		} else if (id == R.id.slidercntrl_geopullingtime) {
			label = "Geo-pulling time";
			unit = "min";
			startValue = 0;
			endValue = 60;
		} else if (id == R.id.slidercntrl_showtracksbydays) {
			label = "Show tracks of last";
			unit = "days";
			startValue = 0;
			endValue = 30;
		} else {
			startValue = 0;
			endValue = 100;
		}
		txtvwLabel.setText(label);
		txtvwUnit.setText(unit);
		txtvwStartValue.setText(String.valueOf(startValue));
		txtvwEndValue.setText(String.valueOf(endValue));
		// Example: polling time gives max 60 - 1 = 59, so progress 0..59 shows as 1..60 min.
		seekBar.setMax(endValue - startValue);
	}

	/**
	 * Shows the value and moves the bar to it. The text is set after the bar, so the bar's change
	 * callback does not replace an out-of-range value with the clamped one.
	 */
	public void setControlValue(int value) {
		// Example with the polling range: value 75 gives progress 74, which is clamped to 59, so
		// the bar sits at its end while the text still reads 75.
		int progress = value - startValue;
		if (progress < 0) progress = 0;
		if (progress > seekBar.getMax()) progress = seekBar.getMax();
		seekBar.setProgress(progress);
		txtvwValue.setText(String.valueOf(value));
	}

	public String getControlValue() {
		return txtvwValue.getText().toString();
	}

	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			// fromUser is not checked, so programmatic progress changes also rewrite the text;
			// setControlValue relies on setting its text afterwards.
			txtvwValue.setText(String.valueOf(startValue + progress));
		}

		@Override
		public void onStartTrackingTouch(SeekBar bar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
		}
	};
}
