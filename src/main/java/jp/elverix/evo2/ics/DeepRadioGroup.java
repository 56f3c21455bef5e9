package jp.elverix.evo2.ics;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * A radio group whose RadioButtons may sit at any depth inside it, such as rows of buttons in
 * nested layouts. It keeps one of them checked, as RadioGroup does for its direct children.
 */
public class DeepRadioGroup extends LinearLayout {

	public interface OnCheckedChangeListener {
		void onCheckedChanged(DeepRadioGroup radioGroup, int checkedId);
	}

	private int checkedId = -1;
	// Raised while the group itself checks or unchecks a button, so that change is not taken for
	// a tap.
	private boolean protectFromCheckedChange = false;
	private OnCheckedChangeListener onCheckedChangeListener;

	private final CompoundButton.OnCheckedChangeListener childListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (protectFromCheckedChange || !isChecked) {
				return;
			}
			if (checkedId != -1) {
				setCheckedStateForView(checkedId, false);
			}
			setCheckedId(buttonView.getId());
		}
	};

	public DeepRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		attachButtons(this);
	}

	private void attachButtons(View view) {
		if (view instanceof RadioButton) {
			((RadioButton) view).setOnCheckedChangeListener(childListener);
			if (((RadioButton) view).isChecked()) {
				checkedId = view.getId();
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				attachButtons(group.getChildAt(i));
			}
		}
	}

	public void check(int id) {
		if (id != -1 && id == checkedId) {
			return;
		}
		if (checkedId != -1) {
			setCheckedStateForView(checkedId, false);
		}
		if (id != -1) {
			setCheckedStateForView(id, true);
		}
		setCheckedId(id);
	}

	public void clearCheck() {
		check(-1);
	}

	public int getCheckedRadioButtonId() {
		return checkedId;
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		onCheckedChangeListener = listener;
	}

	private void setCheckedId(int id) {
		checkedId = id;
		if (onCheckedChangeListener != null) {
			onCheckedChangeListener.onCheckedChanged(this, id);
		}
	}

	private void setCheckedStateForView(int id, boolean checked) {
		View view = findViewById(id);
		if (view instanceof CompoundButton) {
			protectFromCheckedChange = true;
			((CompoundButton) view).setChecked(checked);
			protectFromCheckedChange = false;
		}
	}
}
