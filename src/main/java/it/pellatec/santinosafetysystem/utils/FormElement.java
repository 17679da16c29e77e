/*
 * Binds one form field to an Android view, or to no view, and keeps its current value in sync so a
 * form can read and validate it. Each constructor casts the view and registers a listener chosen
 * by the view's exact runtime class (AppCompatEditText, AppCompatCheckBox or RadioGroup). Only
 * then does it call setValue, so pushing the initial value into the view already fires those
 * listeners. The listeners write user edits back into the shared value field, getValue reads it,
 * and hasRequiredValue checks it against the same exact-class cases. Edit texts hold Strings;
 * check boxes and radio groups hold Integers.
 */
package it.pellatec.santinosafetysystem.utils;

import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cz.msebera.android.httpclient.util.TextUtils;

/**
 * T is the type the view is cast to and Default the value type; both casts are unchecked, so the
 * caller must pick types that match the bound view.
 */
public class FormElement <T,Default>{

    public T elem; //if elem is null, the value isn't associated to a 'View'
    public String name;
    public String label;
    public boolean required;
    /**
     * Only read for required edit texts, where hasRequiredValue also runs the email pattern.
     */
    public boolean is_email;
    /**
     * Shared by the listeners, setValue, getValue and hasRequiredValue; it can be null until a
     * value is set or the user acts.
     */
    public Default value;

    public FormElement(View elem, String name, String label, boolean is_email) {
        this.elem = (T) elem;
        addEditTextListener();
        addOnClickCheckboxListener();
        addOnClickRadioGroupListener();
        this.name = name;
        this.label = label;
        this.required = false;
        this.value = null;
        this.is_email = is_email;
        // With an edit text, setText(null) shows empty text and the text watcher then stores "",
        // so value ends as "" rather than null.
        setValue(this.value);
    }

    public FormElement(View elem, String name, String label, boolean is_email, boolean required) {
        this.elem = (T) elem;
        addEditTextListener();
        addOnClickCheckboxListener();
        addOnClickRadioGroupListener();
        this.name = name;
        this.label = label;
        this.required = required;
        this.value = null;
        this.is_email = is_email;
        setValue(this.value);
    }

    /**
     * The only constructor taking an initial value; for an edit text it must be a String or null,
     * since setValue casts it.
     */
    public FormElement(View elem, String name, String label, boolean is_email, boolean required, Default value) {
        this.elem = (T) elem;
        addEditTextListener();
        addOnClickCheckboxListener();
        addOnClickRadioGroupListener();
        this.name = name;
        this.label = label;
        this.required = required;
        this.value = value;
        this.is_email = is_email;
        setValue(value);
    }

    /**
     * add a listener for edittext views
     */
    private void addEditTextListener() {
        // Exact class match: a plain EditText or another subclass gets no watcher.
        if (elem != null && elem.getClass() == AppCompatEditText.class) {
            EditText edt = (EditText) elem;
            edt.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                // Fires after every change, including the ones setValue makes through setText.
                public void afterTextChanged(Editable s) {
                    // The value is only overwritten when it is unset or already holds a String, so
                    // a non-null initial value fixes the stored type.
                    if (value == null || value.getClass() == String.class)
                        value = (Default) s.toString();
                }
            });
        }
    }

    /**
     * add a listener for checkbox view
     */
    private void addOnClickCheckboxListener() {
        if (elem != null && elem.getClass() == AppCompatCheckBox.class) {
            CheckBox chk = (CheckBox) elem;
            chk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked maps to 1 and unchecked to 0, the same numbers setValue and
                    // hasRequiredValue test for.
                    if (((CheckBox) v).isChecked()) {
                        value = (Default) Integer.valueOf(1);
                    } else
                        value = (Default) Integer.valueOf(0);
                }
            });
        }
    }

    /**
     * add a listener for radio group view
     */
    private void addOnClickRadioGroupListener() {
        if (elem != null && elem.getClass() == RadioGroup.class){
            RadioGroup radiogroup = (RadioGroup)elem;
            // The child count is read once here, so buttons added to the group after construction
            // are not scanned.
            final int count = radiogroup.getChildCount();
            Log.d("ELEMS", "elem: " + elem) ;
            radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    int selected = group.getCheckedRadioButtonId();
                    for(int i = 0; i < count; i++) {
                        View view = group.getChildAt(i);
                        if(view instanceof RadioButton) {
                            RadioButton radiobutton = (RadioButton)view;
                            if(radiobutton.getId()==selected){
                                // The selected button's text is parsed as an integer, so a button
                                // labelled "3" stores 3; text that is not a number makes
                                // Integer.valueOf throw NumberFormatException.
                                value = (Default) Integer.valueOf((String) radiobutton.getText());
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Null or empty input is invalid without running the pattern; otherwise the whole string must
     * match Patterns.EMAIL_ADDRESS.
     */
    private boolean validateEmail(String email) {
        boolean valid = false;
        if(!TextUtils.isEmpty(email)){
            valid = Patterns.EMAIL_ADDRESS.matcher(email).matches();
        }
        return valid;
    }

    /**
     * checks if this form element is empty
     * false if this is required and his hasn't a value
     * @return true if the element is not required or holds a valid value
     */
    public boolean hasRequiredValue() {
        // Starts true, so an element that is not required, or whose view is of any other class,
        // passes.
        boolean valid = true;
        if (required) {
            if (elem == null) {  // special case for a value not bound to a view
                if (value == null || value.equals(""))
                    valid = false;
                else
                    valid = true;
            } else if (elem.getClass() == AppCompatEditText.class) {
                boolean there_is_a_value = true;
                if (value == null || value.equals(""))
                    there_is_a_value = false;
                if (is_email) {
                    if ((!there_is_a_value) || (!validateEmail((String) value)))
                        valid = false;
                    else
                        valid = true;
                } else
                    valid = there_is_a_value;
            } else if (elem.getClass() == AppCompatCheckBox.class)
                if (value == null || ((Integer) value != 1))
                    valid = false;
                else
                    valid = true;
            else if (elem.getClass() == RadioGroup.class){
                // A required radio group passes only when value is non-null and its string form
                // equals one button's text, for example value 2 against a button labelled "2".
                RadioGroup radiogroup = (RadioGroup)elem;
                int count = radiogroup.getChildCount();
                String value_to_string = String.valueOf(value);
                boolean setted = false;
                for(int i = 0; i < count; i++) {
                    View view = radiogroup.getChildAt(i);
                    if(!(view instanceof RadioButton))
                        continue; // a child that is not a button has no label to match
                    RadioButton radiobutton = (RadioButton)view;
                    if(value_to_string.equals(radiobutton.getText())){
                        setted = true;
                        break;
                    }
                }
                return (value != null) && (setted);
            }

        }
        return valid;
    }

    public Default getValue() {
        return value;
    }

    /**
     * Stores the value and mirrors it into the bound view; the branch follows the view's exact
     * class, and for any other view class nothing is stored.
     */
    public void setValue(Default value) {
        if (elem == null)
            this.value = value;
        else
        if (elem.getClass() == AppCompatCheckBox.class) {
            CheckBox chk = (CheckBox) elem;
            this.value = value;
            // Only 1 checks the box. Any other integer, or no value, unchecks it.
            if (value != null && (Integer) value == 1)
                chk.setChecked(true);
            else
                chk.setChecked(false);
        } else if (elem.getClass() == AppCompatEditText.class) {
            EditText edt = (EditText) elem;
            this.value = value;
            // setText fires the text watcher, which stores the displayed text again.
            edt.setText((String)value);
        } else if (elem.getClass() == RadioGroup.class){
            RadioGroup radiogroup = (RadioGroup)elem;
            int count = radiogroup.getChildCount();
            // A null value becomes "null" here, so unless a button carries that text no button is
            // checked and the stored value stays as it was.
            String value_to_string = String.valueOf(value);
            for(int i = 0; i < count; i++) {
                View view = radiogroup.getChildAt(i);
                if(!(view instanceof RadioButton))
                    continue;
                RadioButton radiobutton = (RadioButton)view;
                if(value_to_string.equals(radiobutton.getText())){
                    // Checking the button fires the group's listener, which stores the parsed
                    // label; the next line overwrites it with the value passed in, keeping its
                    // type.
                    radiobutton.setChecked(true);
                    this.value = value;
                    break;
                }
            }
        }
    }

}
