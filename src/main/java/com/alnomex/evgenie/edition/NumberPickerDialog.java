/*
 * Holds a dialog and three number pickers that are handed in through init, and reads the pickers'
 * current values. The class is abstract and declares View.OnClickListener without defining
 * onClick, so each subclass supplies the click handling.
 */
package com.alnomex.evgenie.edition;

import android.app.Dialog;
import android.view.View;
import android.widget.NumberPicker;

public abstract class NumberPickerDialog implements View.OnClickListener {
	
	private Dialog dialog;
	
	private NumberPicker pickerFirst;
	private NumberPicker pickerSecond;
	private NumberPicker pickerThird;
	
	/**
	 * Call this before any getter, because until then the fields are null.
	 */
	public final void init(Dialog dialog, NumberPicker pickerFirst, NumberPicker pickerSecond, NumberPicker pickerThird){
		this.dialog = dialog;
		this.pickerFirst = pickerFirst;
		this.pickerSecond = pickerSecond;
		this.pickerThird = pickerThird;
	}
	
	public final Dialog getDialog() {
		return dialog;
	}

	public final int getFirstValue(){
		return pickerFirst.getValue();
	}
	public final int getSecondValue(){
		return pickerSecond.getValue();
	}
	public final int getThirdValue(){
		return pickerThird.getValue();
	}
}
